package de.ixmevo;

import de.dranorex.event.ComponentListener;
import de.dranorex.gui.Container;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.Alert;
import de.ixmevo.objects.Product;
import de.ixmevo.objects.BaseRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class AlertsScreen extends ServiceScreen implements ComponentListener {
	
	private String[] mainMenuItems = {
			Strings.get("MENU_GET_ALERTS"),
			Strings.get("MENU_PRODUCT_ACTIONS"),
			Strings.get("MENU_CLEAR_ALERTS"),
			Strings.get("MENU_SETTINGS"),
			Strings.get("MENU_HELP"),
			Strings.get("MENU_ABOUT"),
			Strings.get("MENU_EXIT")
	};
	private String[] viewMenuItems = {
			Strings.get("MENU_OPEN"),
			Strings.get("MENU_HIDE"),
			Strings.get("MENU_STOP_ALERTS")
	};
	private int rangeIndex = 0;
	
	private short receivedCount = 0;
	private short bookingCount = 0;
	private short totalCount = 0;	
	private short receivedEnd = 0;
	private short bookingEnd = 0;	
	private short receivedStart = 0;
	private short bookingStart = 0;
	
	
	private final int modeHome = 0;
	private final int modeViewAlerts = 1;
	private final int modeViewBookings = 2;
	private final int modeRegister = 3;
	
	/**
	 * The first load shows the stored lists without contacting the server unless badges are
	 * pending.
	 */
	private int mode = modeViewBookings;
	
	private Alert selectedAlert = null;
	private Product selectedBooking = null;
	
	public AlertsScreen() {
		super(Strings.get("TITLE_ALERTS"), 3, true);
		setBackgroundColor(0xffffff);
		
		// alert views should remove all previous screens from the stack
		app.screenStack.removeAllElements();
		
		// show status overview for current alerts status/operation
		setStatusText("", -2);

		// flag this to be the current screen
		app.currentScreen = this;
	}

	public void loadData() {
		if(loaded) {
			return;
		}
		
		// reset the cancel flag
		cancelled = false;
		
		try {
			// apply options and tabs
			setOptions(Strings.get("CMD_OPTIONS"), mainMenuItems);
			setSubOptions(viewMenuItems, 1);
			
			// create the lists if missing
			if(AppConfig.receivedAlerts == null) {
				AppConfig.receivedAlerts = new Vector(0, 1);
			}
			if(AppConfig.bookings == null) {
				AppConfig.bookings = new Vector(0, 1);
			}
			
			if(mode == modeHome && (AppConfig.badgeCount > 0 || resumed)) {
				mode = modeHome;
			}

			// 0 = start with updating alerts from remote server
			if(AppConfig.badgeCount > 0) {
				mode = modeHome;
			}

			switch(mode) {
			case modeHome: // reload store
				// request a new list of alerts and bookings
				rangeIndex = 0;
				loadAlerts();
				
				// update the displayed alerts
				receivedCount = (short)AppConfig.receivedAlerts.size();
				bookingCount = (short)AppConfig.bookings.size();
				totalCount = (short)(receivedCount + bookingCount);
				updateRange((short)rangeIndex);
				
				// remove all previous widgets
				removeItemsOfClass(new TimedPanel(0, 0, 0));				
				break;
			case modeViewAlerts: // show alerts
				// remove the selected alert
				if(selectedAlert != null) {
					unsubscribeAlert();
				}
				if(selectedBooking != null) {
					// remove the selected booking
					unsubscribeAlert(selectedBooking, true);
					selectedBooking = null;
				}
				
				// update the displayed alerts
				receivedCount = (short)AppConfig.receivedAlerts.size();
				bookingCount = (short)AppConfig.bookings.size();
				totalCount = (short)(receivedCount + bookingCount);
				updateRange((short)rangeIndex);
				
				// remove all previous widgets
				removeItemsOfClass(new TimedPanel(0, 0, 0));
				break;
			case modeViewBookings: // show bookings
				// update the displayed alerts
				receivedCount = (short)AppConfig.receivedAlerts.size();
				bookingCount = (short)AppConfig.bookings.size();
				totalCount = (short)(receivedCount + bookingCount);
				updateRange((short)rangeIndex);
				
				// remove all previous widgets
				removeItemsOfClass(new TimedPanel(0, 0, 0));
				break;
			case modeRegister: // view register panel
				AppConfig.returnScreenId = 3;
				savedArgs = new Object[] { null, null };
				showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
				
				updateRange((short)rangeIndex);
				// Returns before the lists are built, but the finally block still runs.
				return; // do not display the alerts yet
			default:
				break;
			}

			// show the possible options
			if(AppConfig.receivedAlerts != null && AppConfig.bookings != null) {
				if(AppConfig.receivedAlerts.size() == 0 && AppConfig.bookings.size() == 0) {
					menu.selectItem(1);
					menu.hideItem(1);
				}
			} else {
				menu.selectItem(1);
				menu.hideItem(1);
			}
				
			// show the received alerts
			showReceivedAlerts();
			
			// show the bookings
			showBookings();
			
			// In the unsubscribe mode the screen is rebuilt in place and not shown again.
			if(mode != modeViewAlerts) {
				// flag this to be the current screen
				EbayMain.currentScreen = this;
				app.showScreen(this);
			}

		} catch(final Throwable t) {
			showError(t);
		} finally {
			// stop all loading progress
			stopLoading();
			
			AppConfig.loading = false;
			// The finally block marks the screen loaded even after a failure or the register early
			// return, so any later call returns at the guard above.
			loaded = true;
			resumed = false;
		}
	}
	
	private void showReceivedAlerts() {
		addSectionHeader(Strings.get("TEXT_MY_RECEIVED_ALERTS"));

		if(AppConfig.receivedAlerts != null) {
			if(AppConfig.receivedAlerts.isEmpty()) {
				// Item 2 (clear alerts) is only offered when there are received alerts.
				menu.hideItem(2);
				showNoAlerts();
			} else if(AppConfig.receivedAlerts.size() > 0) {
				// list the alerts in opposite order (latest first)
				for(int i = receivedEnd; i > receivedStart; i--) {
					addAlertRow((Alert)AppConfig.receivedAlerts.elementAt(i - 1));
				}
			} else {
				menu.hideItem(2);
				showNoAlerts();
			}
		} else {
			menu.hideItem(2);
			showNoAlerts();
		}
	}
	
	private void showNoAlerts() {
		Container p = new TimedPanel(contentWidth, -1, 0xffffff);
		LayoutPanel pl = new LayoutPanel(1);
		TextLabel tl = new TextLabel(Strings.get("TEXT_ALERTS_NO_ALERTS"),
				0, 0xffffff, smallFont, contentWidth);
		tl.setAlignment(2);
		pl.addChild(tl, 1);
		p.addChild(pl);
		
		addWidget(p, margin, 5);
	}
	
	private void showMessage(String msg) {
		Container p = new TimedPanel(contentWidth, -1, 0xffffff);
		LayoutPanel pl = new LayoutPanel(1);
		TextLabel tl = new TextLabel(Strings.get(msg),
				0, 0xffffff, smallFont, contentWidth);
		tl.setAlignment(2);
		pl.addChild(tl, 1);
		p.addChild(pl);
		
		addWidget(p, margin, 5);
	}
	
	
	private void showBookings() throws Throwable {
		addSectionHeader(Strings.get("TEXT_MY_BOOKINGS"));

		boolean foundItem = false;
		
		// list all bookings in opposite order (latest first)
		Product prd = null;
		if(AppConfig.bookings == null) {
			showMessage("TEXT_NO_ITEMS");
			return;
		} else if(AppConfig.bookings.isEmpty()) {
			showMessage("TEXT_NO_ITEMS");
			return;
		} else if(AppConfig.bookings.size() > 0) { 
			// list the alerts in opposite order (latest first)
			for(int i = bookingEnd; i > bookingStart; i--) {
				BaseRecord booking = ((BaseRecord)AppConfig.bookings.elementAt(i - 1));

				// Bookings whose item is not found by AppConfig.findItem are skipped. If none are
				// found, the "no items" message follows.
				prd = AppConfig.findItem(booking.getItemId());
				if(prd != null) {
					addItemRow(prd, true);
					foundItem = true;
				}
			}
		}
		
		// show an alert to tell no items have been in the list
		if(!foundItem) {
			showMessage("TEXT_NO_ITEMS");
		}
	}
	
	private void addAlertRow(Alert item) {
		// Marked alerts are hidden locally without any server request. See case 101 in
		// onComponent.
		if(item.isMarked() == true) {
			return;
		}
		// add new subscribed item to the list
		int width = 10;

		int imgwidth = 0;
		int imgheight = 0;
		
		// get the width of the icon
		imgwidth = app.infoIcon.getWidth();
		
		// add the text labels
		width = contentWidth - imgwidth - 10;
		TextLabel itemLabel = new TextLabel(item.getLabel(),
				COLOR_NOTICE, -1, boldFont, width);
		String titleLines[] = TextLabel.wrapText(item.getItemTitle(), smallFont, width - 5);
		// The title is cut to its first two wrapped lines.
		if(titleLines.length > 2) {
			String sub[] = new String[2];
			sub[0] = titleLines[0];
			sub[1] = titleLines[1];
			
			titleLines = sub;
		}
		TextLabel titleLabel = new TextLabel(titleLines,
				0, -1, smallFont, width);
		String price = item.getPrice();
		// The price and the postage share one line, each as wide as its text.
		TextLabel priceLabel = new TextLabel(price,
				greenColor, -1, boldFont);

		// get the shipping status
		TextLabel shippingLabel;
		// With no postage given, the label takes the full row width. Otherwise it is only as wide
		// as its text.
		if(item.getShipping().equals("") || item.getShipping().equals("-")) {
			shippingLabel = new TextLabel("", 0, -1, smallFont, width);
		} else {
			shippingLabel = new TextLabel(" + "+item.getShipping()+" S&H", 0,
					-1, smallFont);
		}

		// get the time to go
		String time = AppConfig.formatTimeLeft(HttpRequest.splitString(item.getTimeLeft(),'-'));
		TextLabel timeLabel = new TextLabel(time, 0,
				-1, smallFont, width - 5);

		// create the icon column
		int h;
		// The icon column is as tall as the four text rows together.
		h = itemLabel.getHeight() + titleLabel.getHeight() +
				priceLabel.getHeight() + timeLabel.getHeight();
		LayoutPanel p = new LayoutPanel(imgwidth, h, -1, 1);
		p.addChild(app.infoIcon, 3, 1);
		
		// create an extra field to fill remaining space
		Container pFill = new Container(imgwidth, h, -1);
		pFill.addChild(p);
		
		// create the label container
		LayoutPanel p1 = new LayoutPanel(1);
		p1.addChild(itemLabel, 1);
		LayoutPanel p2 = new LayoutPanel(1);
		p2.addChild(titleLabel, 1);
		LayoutPanel p3 = new LayoutPanel(2);
		p3.addChild(priceLabel, 1);
		p3.addChild(shippingLabel, 1);
		LayoutPanel p4 = new LayoutPanel(1);
		p4.addChild(timeLabel, 1);

		// create the label container
		Container q = new Container(width, -1, -1);
		q.addChild(p1);
		q.addChild(p2);
		q.addChild(p3);
		q.addChild(p4);
		
		// create the layout panel containing both rows
		LayoutPanel pr = new LayoutPanel(3);
		pr.addChild(pFill, 1);
		pr.addChild(new Container(10, -1, -1), 1);
		pr.addChild(q, 1);
		
		// create the row container
		TimedPanel pnl = new TimedPanel(contentWidth, -1, 0xffffff);
		pnl.setBackgroundColor(0xffffff);
		pnl.setFocusArcWidth(20);
		pnl.setFocusBorderColor(focusColor);
		pnl.setHighlight(colorFrame, 0xffffff, 200);
		pnl.addChild(pr);
		pnl.setFocused(true);

		// The user data set here is what onFocus and the item commands 100 to 102 read back.
		pnl.setText(item.getItemId());
		pnl.setListener(this);
		pnl.setUserData(item);
		
		// add the item to the container
		addWidget(pnl, margin, 10);
	}

	private void loadAlerts() throws Throwable {
		// scan for new alert messages
		showAlert(Strings.get("LOADING_ALERTS_TITLE"),
				Strings.get("LOADING_ALERTS_SUBTITLE"),
				Strings.get("LOADING_ALERTS_MESSAGE"),
				Strings.get("LOADING_ALERTS_INFO"),
				5);
		
		// Cancellation is checked before the request, after it and after reading. onShow sets the
		// flag, and the plain Exception thrown here ends up in loadData's catch block.
		if(cancelled) {
			throw new Exception(); // request has been cancelled
		}

		// request data from server
		runRequest(AppConfig.baseUrl + "getalerts.do?"+
				"appID="+AppConfig.appId+
				"&pin="+(AppConfig.pin == null ? "0" : AppConfig.pin)+
				"&username="+(AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName))+
				"&password="+(AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password))+
				"&page="+1+"&alertlimit="+AppConfig.historySize);

		if(cancelled) {
			throw new Exception(); // request has been cancelled
		}
		
		// read the response lines
		String list[] = requestSender.readResponse();
		
		int total = 0;
		
		// check cancel flag again
		if(cancelled) {
			throw new Exception(); // request has been cancelled
		}

		// Only a zero error code counts as success. The last response line holds the total alert
		// count and every earlier line is one alert, so an empty response fails on the index -1.
		if(requestSender.getErrorCode() == 0) {
			total = list.length - 1;
			
			// store the last response's value as the number of total alerts
			AppConfig.totalAlerts = Integer.parseInt(list[list.length - 1]);
			
			openConnection();

			// store the total number of alerts
			ByteArrayOutputStream baos = connection.createRecord((byte)9);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(AppConfig.totalAlerts);
			dos.flush();
			baos.flush();
			connection.saveRecord(baos.toByteArray(), (byte)9);
			dos.close();
			dos = null;
			baos.close();
			baos = null;

			closeConnection();
			
			// reset the pending alerts counter
			AppConfig.badgeCount = 0;
			
			// save the amount of alerts and load one by one then
			for(int i=0; i < total; i++) {
				// New alerts are appended to the existing vector, which is not cleared first.
				Alert a = new Alert(list[i]);
				AppConfig.receivedAlerts.addElement(a);
			}
		} else {
			// request failed
			throw new ErrorCodeException(requestSender.getErrorCode());
		}
	}

	private void unsubscribeAlert() throws Throwable {
		if(selectedAlert == null) return;

		// show the progress dialog
		showAlert(Strings.get("LOADING_STOP_ALERT_TITLE"),
				Strings.get("LOADING_STOP_ALERT_SUBTITLE"),
				Strings.get("LOADING_STOP_ALERT_MESSAGE")+" \""+selectedAlert.getItemTitle()+"\"",
				Strings.get("LOADING_STOP_ALERT_INFO"),
				5);

		if(cancelled) {
			throw new Exception(); // request has been cancelled
		}

		// request data from server
		runRequest(AppConfig.baseUrl + "alertunsubscribe.do?"+
				"appID="+AppConfig.appId+
				"&pin="+(AppConfig.pin == null ? "0" : AppConfig.pin)+
				"&username="+(AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName))+
				"&password="+(AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password))+
				"&itemid="+selectedAlert.getItemId());

		// read the response lines
		requestSender.readResponse();
		
		// On success the alert is dropped from both lists and saved. On failure selectedAlert
		// stays set, so the next unsubscribe-mode load tries again.
		if(requestSender.getErrorCode() == 0) {
			// operation successfully completed
			// show the user a status alert that the alert has been stopped
			showAlert(Strings.get("LOADING_ALERTS_STOPPED_TITLE"),
					Strings.get("LOADING_ALERTS_STOPPED_SUBTITLE"),
					Strings.get("LOADING_ALERTS_STOPPED_MESSAGE"),
					Strings.get("LOADING_ALERTS_STOPPED_INFO"),
					2);
			
			// remove the saved items from the received items and bookings list
			AppConfig.receivedAlerts.removeElement(selectedAlert);
			AppConfig.removeBooking(selectedAlert.getItemId());

			// save the recent items for later usage
			saveAlerts();

			// forget the stopped alert
			selectedAlert = null;
		} else {
			// request failed
			throw new ErrorCodeException(requestSender.getErrorCode());
		}
	}	

	public void onFocus(final Widget widget) {
		if(widget instanceof TimedPanel) {
			// open the page for the selected item
			try {
				Object object = widget.getUserData();

				if(object instanceof Alert) {
					Alert alert = (Alert)object;
					
					// A placeholder pair is pushed before switching screens. The trailing 3 is the
					// same id this screen stores in AppConfig.returnScreenId.
					app.screenStack.push(new Object[] { null, null });
					app.showScreen(23, new Object[] {
							alert.getItemTitle(),
							alert.getItemId(),
							new Integer(3)
					});
				}
				if(object instanceof Product) {
					Product prd = (Product)object;
					app.screenStack.push(new Object[] { null, null });
					app.showScreen(23, new Object[] {
							prd.getTitle(),
							prd.getCode(),
							new Integer(3)
					});
				}

			} catch(Exception e) {
			}
		} else {
			super.onFocus(widget);
		}
	}
	
	
	public void keyPressed(final int keyCode) {
		// Keys are dropped until the first load has finished.
		if(!loaded) {
			return; // prevent key events while loading
		}
		
		// check if the menu is active
		if(menu.isActive()) {
			menu.handleKey(keyCode);
		} else {
			super.keyPressed(keyCode);
		}
	}

	public void endLoginMode() {
		super.endLoginMode();
		// After login the screen is resumed in the mode set before the login form was shown. Case
		// 0 sets that mode to modeHome, so the alerts are fetched.
		resumeScreen();
	}

	public void onComponent(Widget widget) {
		Object selection = null;
		
		switch(widget.getValue()) {
		case 0: // get new alerts
			// Without a PIN, a registered user must log in first and an unregistered one must set
			// up a PIN. Both paths return before any request is made.
			if(AppConfig.pin == null) {
				AppConfig.nextStep = -10;

				if(AppConfig.pinRegistered) {
					mode = modeHome;
					saveFieldText();
					showLoginForm(0);
				} else {
					AppConfig.returnScreenId = 3;
					savedArgs = new Object[] { null, null };
					showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
				}
				return;
			}

			// request new alerts
			mode = modeHome;
			resumeScreen();
			break;

		case 2: // empty list
			if(AppConfig.receivedAlerts != null) {
				AppConfig.receivedAlerts.removeAllElements();
			}
			
			// redisplay the list
			mode = modeViewBookings;
			resumeScreen();
			break;

		case 3: // open settings
			app.screenStack.push(new Object[] { null, null });
			app.showScreen(10, new Object[] {
				new Integer(3),
				new Short((short)0)
			});
			AppConfig.returnScreenId = 3;
			break;

		case 4: // show help
			app.screenStack.push(new Object[] { null, null });
			app.showScreen(99, new Object[] {
					new Integer(3),
					new Short((short)6)
			});
			break;
			
		case 5: // show about dialog
			app.screenStack.push(new Object[] { null, null });
			app.showScreen(99, new Object[] {
					new Integer(3),
					new Short((short)7)
			});
			break;
			
		case 6: // exit client
			showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
			break;
		
		case 100: // show item
			Object userData = getFocused().getUserData();
			
			if(userData == null) {
				break;
			}
			
			try {
				if(userData instanceof Alert) {
					Alert alert = (Alert)userData;
					
					app.screenStack.push(new Object[] { null, null });
					app.showScreen(23, new Object[] {
							alert.getItemTitle(),
							alert.getItemId(),
							new Integer(3)
					});
				}
				if(userData instanceof Product) {
					Product prd = (Product)userData;
					app.screenStack.push(new Object[] { null, null });
					app.showScreen(23, new Object[] {
							prd.getTitle(),
							prd.getCode(),
							new Integer(3)
					});
				}
			} catch(Exception e) {
			}
			break;
		case 101: // remove from alerts
			userData = getFocused().getUserData();
			
			if(userData == null) {
				break;
			}
			
			try {
				if(userData instanceof Alert) {
					Alert alert = (Alert)userData;
					
					alert.mark();
				}
				if(userData instanceof Product) {
					Product prd = (Product)userData;
				}
				
				// modeHome makes the resumed load fetch alerts from the server again.
				mode = modeHome;
				setFocus(null);
				resumeScreen();
			} catch(Exception e) {
			}
			break;
			
		case 102: // delete alert subscription
			userData = getFocused().getUserData();
			
			if(userData == null) {
				break;
			}
			
			try {
				if(userData instanceof Alert) {
					// Only the selection is recorded here. The unsubscribe request runs in
					// loadData once the mode is modeViewAlerts.
					selectedAlert = (Alert)userData;
				}
				if(userData instanceof Product) {
					selectedBooking = (Product)userData;
				}
				
				mode = modeViewAlerts;
				setFocus(null);
				resumeScreen();
			} catch(Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Computes which slice of each list is shown so that received alerts plus bookings never
	 * exceed AppConfig.historySize rows. Received alerts fill the budget first and bookings get
	 * what is left. Example: historySize 10, 6 received, 8 bookings, index 0 gives receivedEnd 6,
	 * then rest 4, so bookingEnd 4. The start fields are always left at 0 here.
	 */
	private void updateRange(short relativeIndex) {
		// range is reset each time it's called
		receivedStart = 0;
		bookingStart = 0;
		receivedEnd = 0;			
		bookingEnd = 0;
		
		// abort the calculation if the limit covers the available alerts
		if(totalCount <= AppConfig.historySize) {
			receivedStart = 0;
			bookingStart = 0;
			receivedEnd = receivedCount;
			bookingEnd = bookingCount;
			return;
		}

		short rest = AppConfig.historySize;
		short index = relativeIndex;
		int diff = receivedCount - index;
		if(index <= 0) {
			index = 0;
		}
		boolean stop = false;
		
		if(diff > 0 && !stop && rest > 0) {
			if(diff > rest) {
				diff = index;
				receivedEnd = (short)(index + rest);
				stop = true;
			} else {
				receivedEnd = (short)(index + diff);
				rest -= diff;
			}
		}

		// prepare the start index for bookings view
		int bookingIndex = index - receivedCount;
		if(bookingIndex <= 0) {
			bookingIndex = 0;
		}
		
		diff = bookingCount - bookingIndex;	 
		
		if(diff > 0 && !stop && rest > 0) {
			if(diff > rest) {
				diff = bookingIndex;
				bookingEnd = (short)(bookingIndex + rest);
				stop = true;
			} else {
				bookingEnd = (short)(bookingIndex + diff);
				rest -= diff;
			}
		}
	}

	public void onShow(final int commandId) {
		// cancel the running request
		if(commandId == 4000) {
			cancelled = true;
			stopLoading();
		}
		
		// The parent always receives 0, whatever command arrived.
		super.onShow(0);
	}
}
