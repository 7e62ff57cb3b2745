/*
 * Shows a list of saved price filters as rows and opens the matching search screen for the chosen
 * one. The list either comes in through the constructor arguments or is fetched by loadData from
 * getmerchlist.do, with one PriceFilter per response line. Each row carries the value baseItemId
 * plus its item's index, which onComponent, onFocus and openItem map back to the items array.
 * Before leaving for another screen, the code copies items into args slot 3, pushes args onto
 * EbayMain.screenStack and clears items, so a return can rebuild the screen from args without a
 * new request.
 */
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
import de.ixmevo.objects.PriceFilter;

public class MerchListScreen extends ServiceScreen implements ComponentListener {

	private String[] menuItems = {
		Strings.get("MENU_SEARCH_ON_EBAY"), 
		Strings.get("MENU_GOTO"),
		Strings.get("MENU_SETTINGS"), 
		Strings.get("MENU_HELP"), 
		Strings.get("MENU_ABOUT"), 
		Strings.get("MENU_EXIT") };
	private String[] gotoMenuItems = {
		Strings.get("MENU_GOTO_HOTITEMS"),
		Strings.get("MENU_GOTO_SEARCH"),
		Strings.get("MENU_GOTO_MYEBAY"),
		Strings.get("MENU_GOTO_ALERTS") };

	private int pageNumber = 0;
	private String listId = "";
	private PriceFilter[] items = null;

	private Object[] args = null;
	/**
	 * Row values start here so they stay clear of the command values handled in onComponent (0 to
	 * 103) and of -3 in onFocus; row i gets 50000 + i.
	 */
	private int baseItemId = 50000;

	public MerchListScreen(Object[] args) {
		super(Strings.get("TITLE_MERCH_LIST"), -1, false);

		//args contains title, listid, fromScreenId, items, 1 merchlist is already loaded
		//loading in all other cases
		
		String backTitle = "no";
		
		this.args = args;
		
		// Any cast or index exception is swallowed, so fields read before it keep their values and
		// the rest stay at defaults; for example, a three-element args throws on args[3], items
		// stays null and the else branch below runs.
		try {
			
			//title - previous page
			if (args.length >= 0) backTitle = (String)args[0];
			
			//listId
			if (args.length >= 1) listId = (String)args[1];
			
			//show screen id
			if (args.length >= 2) lastScreenId = ((Integer)args[2]).intValue();
			
			//items
			if (args.length >= 3) items = (PriceFilter[])args[3];

		} catch (Exception e) {
			
		}
		
		setSubtitle(backTitle);
		setOptions(cmdOptions, menuItems);
		setSubOptions(gotoMenuItems, 1);

		setStatusText(cmdBack, -3);
		
		// With a list passed in, rows are built at once and loaded is set, so loadData returns
		// without a request.
		if (items != null) {
			
			for (int i = 0; i < items.length; i++) {
				addItemRow(items[i], baseItemId + i);
			}
			loaded = true;
			
		} else {
			app.showScreen(this);
		}
	}

	public void loadData() {

		// Returns early once the list is in place, whether from the constructor or from any
		// earlier loadData attempt, including a failed one.
		if (loaded) return;

		cancelled = false;
		
		try {

			showAlert(Strings.get("LOADING_MERCHLIST_TITLE"), Strings.get("LOADING_MERCHLIST_SUBTITLE"), Strings.get("LOADING_MERCHLIST_MESSAGE"), Strings.get("LOADING_MERCHLIST_INFO"), 5);
				
			//get merch list
			runRequest(AppConfig.baseUrl + "getmerchlist.do?appID=" + AppConfig.appId + "&listid=" + listId + "&width=" + AppConfig.listImageWidth);

			// The response has one PriceFilter line per item and a last line with the counter for
			// updateCounter; for example, four lines give three items with row values 50000 to
			// 50002.
			String[] lines = requestSender.readResponse();
			
			if (requestSender.getErrorCode() == 0) {
				
				updateCounter(Short.parseShort(lines[lines.length - 1]));
			} else {
				// A non-zero error code leaves items untouched and reaches showError through the
				// catch below.
				throw new ErrorCodeException(requestSender.getErrorCode());
			}

			// Counts every line except the trailing counter line.
			int itemlen = lines.length - 1;
			items = new PriceFilter[itemlen];

			// all lines
			for (int i = 0; i < itemlen; i++) {
				items[i] = new PriceFilter(lines[i]);
			}

			//add items
			for (int i = 0; i < items.length; i++) {
				addItemRow(items[i], baseItemId + i);
			}
			
			// Each step checks cancelled separately because onShow with event 4000 can set it while
			// the request runs.
			if (!cancelled) app.showScreen(this);
			if (!cancelled) EbayMain.currentScreen = this;
			if (!cancelled) refresh();
			
		} catch (Throwable t) {
			showError(t);
		} finally {
			// Runs after success, error or cancel, clearing the global loading flag and marking
			// the screen loaded in each case.
			stopLoading();
			AppConfig.loading = false;
			loaded = true;
			stopLoading();
		}

	}

	/**
	 * Writes the loaded list back into args slot 3, so the args pushed onto screenStack rebuild
	 * the screen without reloading.
	 */
	private void saveArgs() {
		if (items == null) return;
		if (args == null) return;
		
		// Only an args array with a fourth slot can hold the list; shorter arrays are pushed
		// unchanged.
		if (args.length > 3) args[3] = items;
	}
	
	private void addItemRow(PriceFilter item, int itemId) {

		int spacerWidth = 10;
		int height = 0;
		int imgWidth = 0;
		
		int priceHeight = 0;
		int priceWidth = 0;
		int lableYPos = 0;

		//draw item image
		height = EbayMain.fireSymbol.getHeight();
		int scaleWidth = EbayMain.fireSymbol.getWidth();
		
		// The text column gets the width left after the symbol and a spacer of 10; for example,
		// contentWidth 240 and a symbol 32 wide leave 198.
		int width = contentWidth - scaleWidth - spacerWidth;
		
		//item description
		TextLabel lbDescript = new TextLabel(item.getKeyword(), 0x000000, -1, mediumFont, width);
		
		//renew height
		if (lbDescript.getHeight() > height) height = lbDescript.getHeight();
		
		//price range string
		String priceRangeString = item.describePriceRange();
		
		//price labels
		TextLabel lbPriceRange = null;

		// A price panel is added only when describePriceRange returns a non-empty string;
		// otherwise the text column holds just the description.
		if (priceRangeString.length() > 0) {
			
			lbPriceRange = new TextLabel(priceRangeString, grayColor, -1, smallFont, width);
			
			//renew height
			if (lbPriceRange.getHeight() > priceHeight) priceHeight = lbPriceRange.getHeight();
		}
		
		imgWidth = scaleWidth;

		//image
		LayoutPanel panImage = new LayoutPanel(imgWidth, height, -1, 1);
		panImage.addChild(EbayMain.fireSymbol, 3);

		Container imageColumn = new Container(imgWidth, -1, -1);
		imageColumn.addChild(panImage);

		//texts
		LayoutPanel panDescription = new LayoutPanel(width, height, -1, 1);

		panDescription.addChild(lbDescript, 1);
		LayoutPanel panPrice = null;
		
		if (lbPriceRange != null) {
			panPrice = new LayoutPanel(width, priceHeight, -1, 1);
			panPrice.addChild(lbPriceRange, 1);
		}
		
		Container textColumn = new Container(width, -1, -1);
		textColumn.addChild(panDescription);
		if (panPrice != null) textColumn.addChild(panPrice);
		
		//content
		LayoutPanel rowContent = new LayoutPanel(contentWidth, -1, -1, 2);
		rowContent.addChild(imageColumn, 1); //image
		rowContent.addChild(textColumn, 3); //texts

		//panel
		TimedPanel rowPanel = new TimedPanel(contentWidth, -1, 0xffffff);
		rowPanel.setBackgroundColor(0xffffff);
		rowPanel.setPadding(20);
		rowPanel.setFocusBorderColor(focusColor);
		rowPanel.setHighlight(ServiceScreen.colorFrame, 0xffffff, 200);
		rowPanel.addChild(rowContent);
		rowPanel.setBorderColor(0xffffff);
		rowPanel.setFocused(true);
		rowPanel.setListener(this);
		// The row's value is its item id, which onComponent and onFocus read to find the item;
		// openItem subtracts baseItemId to index items.
		rowPanel.setValue(itemId);
		rowPanel.setListener(this);

		addWidget(rowPanel, margin, 10);
	}
	
	public void onComponent(Widget comp) {
		switch (comp.getValue()) {
		// open the focused item
		case 0:
			Widget wComp = getFocused();
			
			if (wComp instanceof TimedPanel) {
				int itemId = wComp.getValue();
				
				// Values below baseItemId belong to other widgets, and a null items means the list
				// was handed over before leaving the screen.
				if (itemId >= baseItemId && items != null) {
					openItem(itemId);
				}
			}
			
			break;
			
		// Settings
		case 2:
			// Settings, help and about share this order: store items in args, push args for the
			// way back, then clear items so that the item checks in onComponent and onFocus reject
			// rows and onShow calls goBack.
			saveArgs();
			items = null;
			EbayMain.screenStack.push(this.args);
			app.showScreen(10, new Object[] {new Integer(15), new Short((short)0)});
			AppConfig.returnScreenId = 1;
			break;

		// Help
		case 3:
			saveArgs();
			items = null;
			EbayMain.screenStack.push(this.args);
			app.showScreen(99, new Object[] {new Integer(15), new Short((short)1)});
			break;

		// About
		case 4:
			saveArgs();
			items = null;
			EbayMain.screenStack.push(this.args);
			app.showScreen(99, new Object[] {new Integer(15), new Short((short)7)});
			break;

		case 5:
			showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
			break;

		// Go to hot Items
		case 100:
			// The go-to entries switch screens without pushing args, so nothing is kept for a
			// return.
			app.showScreen(0, new Object[] { null });
			break;

		// Go to search
		case 101:
			app.showScreen(1, new Object[] { null });
			break;

		// Go to my eBay
		case 102:
			app.showScreen(2, new Object[] { null });
			break;

		// Go to alerts
		case 103:
			app.showScreen(3, new Object[] { null });
			break;
		}
	}

	public void onShow(int eventCode) {
		
		if (eventCode == 4000) {
			
			//abort loading and go back
			this.cancelled = true;
			
			stopLoading();
			goBack();
			
			return;
		} 
		
		// When shown without a list, for example after items were cleared on leaving, the screen
		// goes back.
		if (items == null) goBack();
		
	}

	public void keyPressed(int keyCode) {
		// While the options menu is open it takes every key; otherwise the keys go to
		// ServiceScreen.
		if (menu.isActive()) {
			menu.handleKey(keyCode);
		} else {
			super.keyPressed(keyCode);
		}

	}

	public void onFocus(Widget component) {
		switch (component.getValue()) {
		// -3 is the value passed with cmdBack to setStatusText in the constructor.
		case -3:
			goBack();
			break;

		default:
			int compValue = component.getValue();
			
			if (compValue >= baseItemId && items != null) {
				openItem(compValue);
			} else {
				super.onFocus(component);
			}
		}
	}

	public void openItem(int itemId) {
		
		// The index is itemId minus baseItemId, so 50002 reads items[2]; items without a label,
		// and types other than 1 and 2, open nothing.
		if (items[itemId - baseItemId].getLabel() != null) {
			
			//keyword search
			if (items[itemId - baseItemId].getType() == 1) {
				
				saveArgs();
				
				// Type 1 sends the URL-encoded keyword, the label and 15 to screen 23.
				Object[] argsTmp = new Object[] {
					HttpRequest.urlEncode(items[itemId - baseItemId].getKeyword()),
					items[itemId - baseItemId].getLabel(),
					new Integer(15) };
					
				EbayMain.screenStack.push(this.args);
				app.showScreen(23, argsTmp);
				
				// Cleared after the switch; args, filled by saveArgs, still holds the list for the
				// return.
				items = null;
			}
			
			//extended search
			else if (items[itemId - baseItemId].getType() == 2) {
				saveArgs();
				
				EbayMain.screenStack.push(this.args);
				
				// Type 2 passes the keyword unencoded, together with the region, the low and high
				// prices and the text, to screen 17.
				app.showScreen(17, new Object[] {
					items[itemId - baseItemId].getKeyword(),
					items[itemId - baseItemId].getLabel(),
					new Integer(15),
					items[itemId - baseItemId].getRegion(),
					items[itemId - baseItemId].getLowPrice(),
					items[itemId - baseItemId].getHighPrice(),
					items[itemId - baseItemId].getText()});
				
				items = null;
			}
		}
		
	}
}
