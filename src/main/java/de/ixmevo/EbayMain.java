/*
 * Boots the MIDlet and switches between its screens. startApp runs initApp once: it copies
 * application properties into AppConfig, runs a splash canvas and advances its progress, restores
 * settings, PIN, ids and bookings from the record store, resolves the locale, loads the image sets
 * into static widgets and builds the clock label, then opens either the settings screen on a first
 * start or the hot-items screen. showScreen(int, ...) maps a screen number to a new ServiceScreen
 * held in currentScreen and hands it to the one DisplayCanvas. A clock thread rewrites the label
 * while running is true, and startDelayedTask waits for the previous DelayedTask before starting
 * the next.
 */
package de.ixmevo;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import de.dranorex.gui.Form;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AlertData;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleConfig;
import de.ixmevo.misc.RecordStorage;
import de.ixmevo.misc.RsaBase64Encoder;
import de.ixmevo.objects.BaseRecord;

public class EbayMain extends MIDlet {
	public static boolean debug = false;
	public static boolean active = true;

	public Thread clockThread = null;
	public int tabHeight = 0;

	/**
	 * Screen built by the latest showScreen(int, ...) call; it is set to null at the start of each
	 * call so the old screen can be collected, and it receives errors thrown while the new one is
	 * displayed.
	 */
	public static ServiceScreen currentScreen = null;
	/**
	 * Screen history, created in initApp; reinitialize empties it, so initApp must have run first.
	 */
	public static Stack screenStack = null;
	public static String networkErrorText = "Network Error";
	public ImageWidget tabs[];

	public static ImageWidget appLogo = null;
	public static ImageWidget noPicture = null;
	public static ImageWidget dummyPicture = null;
	public static ImageWidget errorSymbol = null;
	public static ImageWidget spareIcon1 = null;
	public static ImageWidget spareIcon2 = null;
	public static ImageWidget successSymbol = null;
	public static ImageWidget smileySymbol = null;
	public static ImageWidget fireSymbol = null;
	public static ImageWidget nextIcon = null;
	public static ImageWidget previousIcon = null;
	public static ImageWidget upSymbol = null;
	public static ImageWidget downSymbol = null;

	public static ImageWidget searchIcon = null;
	public static ImageWidget bidIcon = null;
	public static ImageWidget mobileIcon = null;
	public static ImageWidget alertIcon = null;
	public static ImageWidget infoIcon = null;
	public static ImageWidget statusIcon = null;
	public static ImageWidget bellIcon = null;
	public static ImageWidget submenuIcon = null;
	public static ImageWidget feedbackIcon = null;
	public static ImageWidget miniAlertIcon = null;
	public static ImageWidget saleIcon = null;
	public static ImageWidget steppingIcon = null;

	public static ImageWidget positiveIcon = null;
	public static ImageWidget negativeIcon = null;
	public static ImageWidget logo = null;

	public static Image radioOnImage = null;
	public static Image radioOffImage = null;

	public Image loadingSprite = null;
	/**
	 * Reset to false at the start of each showScreen(int, ...) call; if it becomes true while the
	 * new screen is being constructed, that screen is built but not displayed.
	 */
	public static boolean cancelShow = false;

	public static Image[] sectionIcons = null;

	public TextLabel clockLabel = null;
	/**
	 * True from startApp until pauseApp or destroyApp; the clock thread loops only while it is
	 * true.
	 */
	public static boolean running = false;

	public Thread alertPoller = null;

	public static AlertData alertData;
	/**
	 * Makes initApp run on the first startApp only; later resumes just restart the clock.
	 */
	private boolean initialized = false;

	boolean ready = false;
	private DisplayCanvas displayCanvas;
	

	public DelayedTask delayedTask = null;
	
	public EbayMain() {
		initialized = false;
	}

	public static boolean netReady = false;

	/**
	 * Plays four rising quarter-second tones at full volume; Manager.playTone takes a MIDI note, a
	 * duration in milliseconds and a volume from 0 to 100, and any failure is ignored.
	 */
	public void playTones() {
		try {
			try {
				Manager.playTone(70, 250, 100);
				Manager.playTone(80, 250, 100);
				Manager.playTone(90, 250, 100);
				Manager.playTone(100, 250, 100);
			} catch (Throwable t) {
			}

		} catch (Throwable t2) {
		}
	}

	/**
	 * Each stage sits in its own try block, so a failure leaves AppConfig defaults in place; even
	 * the outer catch falls through to the screen choice at the end.
	 */
	private void initApp() {
		String country = "us";
		try {
			try {
				String property = null;

				property = getAppProperty("vodafone");
				if (property != null)
					AppConfig.carrierBranding = property;

				// getAppProperty returns null for a missing attribute, in which case the base URL
				// lookup below is skipped.
				country = getAppProperty("country");
				// Runs and tests point the request encryption at the stand-in server's key.
				RsaBase64Encoder.modulus = getAppProperty("stub-modulus");
			} catch (Throwable ex) {
			}

			ready = false;
			alertData = null;

			Form.display = Display.getDisplay(this);

			// The splash runs on its own thread; initApp sleeps a second and then blocks in join
			// until that thread's run returns, and the setProgress calls below go to the same
			// SplashCanvas afterwards.
			SplashCanvas sc = new SplashCanvas(country);
			Thread th = new Thread(sc);
			th.start();

			try {
				Thread.sleep(1000);
			} catch (Throwable tt8) {
			}

			try {
				th.join();
			} catch (Throwable t) {
			}

			th = null;

			Hashtable uriTable = new Hashtable();
			uriTable.put("it", "http://it.auctions.example/jb/01/");
			uriTable.put("uk", "http://uk.auctions.example/jb/01/");
			uriTable.put("es", "http://es.auctions.example/jb/01/");
			uriTable.put("de", "http://de.auctions.example/jb/01/");
			uriTable.put("fr", "http://fr.auctions.example/jb/01/");
			uriTable.put("ie", "http://ie.auctions.example/jb/01/");
			uriTable.put("eu", "http://eu.auctions.example/jb/01/");

			if (country != null) {
				// A country code not in the table sets baseUrl to null.
				AppConfig.baseUrl = (String) uriTable.get(country);
			}
			uriTable = null;

			screenStack = new Stack();
			sc.setProgress(20);

			try {
				AppConfig.versionBuild = getAppProperty("MIDlet-Version");
				// Integer.parseInt throws on a missing or non-numeric soft key value, which skips
				// every later assignment in this block, the locales list included.
				AppConfig.leftSoftKey = Integer.parseInt(getAppProperty("lsk"));
				AppConfig.rightSoftKey = Integer.parseInt(getAppProperty("rsk"));

				AppConfig.clearKey = Integer.parseInt(getAppProperty("dkey"));
				AppConfig.distribution = getAppProperty("distribution");

				// trim on a missing property throws the same way.
				AppConfig.handsetModel = getAppProperty("handset").trim().toLowerCase();
				AppConfig.useCommands = getAppProperty("usecmd").trim().toLowerCase();
				AppConfig.partnerId = getAppProperty("partner");
				

				AppConfig.iconSet = getAppProperty("iconset");
				AppConfig.symbolSet = getAppProperty("symbset");

				String property = null;
				property = getAppProperty("locales");

				if (property != null) {
					// The property is a ';'-separated list; without it the only locale is en_US,
					// and resolveLocale then takes that locale's index.
					AppConfig.locales = HttpRequest.splitString(property, ';');
				} else {
					AppConfig.locales = new String[] { "en_US" };
				}

			} catch (Exception e) {
			}

			displayCanvas = new DisplayCanvas();
			sc.setProgress(40);

			RecordStorage rs = null;
			DataInputStream dis = null;

			try {
				rs = new RecordStorage();
				rs.open(false);

				// Record type 7 holds language, locale, site and the picture and sound flags, and
				// must be read in exactly the order it was written.
				dis = rs.readFirstRecord((byte) 7);
				if (dis != null) {
					AppConfig.language = dis.readShort();
					AppConfig.locale = dis.readUTF();
					AppConfig.site = dis.readShort();
					AppConfig.pictureDownload = dis.readBoolean();
					AppConfig.sound = dis.readBoolean();
				}
				sc.setProgress(60);
				dis = rs.readFirstRecord((byte) 0);
				if (dis != null) {
					AppConfig.pin = transformText(dis.readUTF());
				}
				dis = rs.readFirstRecord((byte) 8);
				if (dis != null) {
					AppConfig.appId = dis.readUTF();
				}
				// without a site id the store is dropped and the settings screen forced
				if (AppConfig.appId == null) {
					rs.deleteStore();
					// The thrown exception lands in the catch below, which sets firstStart.
					throw new Exception();
				}

				dis = rs.readFirstRecord((byte) 15);
				if (dis != null) AppConfig.pinRegistered = dis.readBoolean();

				dis = rs.readFirstRecord((byte) 9);
				if (dis != null)
					AppConfig.userId = dis.readInt();

				dis = rs.readFirstRecord((byte) 11);
				if (dis != null) {
					AppConfig.updateChoice = dis.readByte();
					AppConfig.versionDist = dis.readUTF();
				}

				// A damaged category record does not force setup; any bookings read before the
				// failure stay in the list.
				try {
					dis = rs.readFirstRecord((byte) 12);
					if (dis != null) {
						// The count is a signed byte, so at most 127 bookings are read and a
						// negative count reads none.
						int nrCat = dis.readByte();
						BaseRecord br;
						for (int i = 0; i < nrCat; i++) {
							br = new BaseRecord();
							br.deserialize(dis);
							AppConfig.bookings.addElement(br);
						}
					}
				} catch (Throwable t) {
				}

				// Reached only when the site id was found, so firstStart is cleared only for a
				// store that holds one.
				AppConfig.firstStart = false;
				sc.setProgress(60);
			} catch (Throwable t) {
				// unreadable record store - force settings form
				AppConfig.firstStart = true;
			} finally {
				try {
					// Runs after the forced exception too; failures while closing, such as dis
					// being null when the last record was absent, are ignored.
					rs.close();
					rs = null;
					try {
						dis.close();
					} catch (Throwable t2) {
					}
					dis = null;
				} catch (Throwable t3) {
				}
			}

			sc.setProgress(60);
			// resolveLocale has to run after the stored locale is read, because it keeps
			// language unless that value is -1.
			resolveLocale();

			sc.setProgress(80);
			// preferred list image width, with a lower bound
			AppConfig.listImageWidth = Display.getDisplay(this).getBestImageWidth(Display.LIST_ELEMENT);
			// For example, on a 240-pixel-wide screen the floor is 240 * 15 / 100 = 36, so a
			// reported width of 32, 0 or less becomes 36.
			int minAvatarSize = Form.screenWidth * 15 / 100;
			if (AppConfig.listImageWidth <= 0) {
				AppConfig.listImageWidth = minAvatarSize;
			} else {
				if (AppConfig.listImageWidth < minAvatarSize) {
					AppConfig.listImageWidth = minAvatarSize;
				}
			}

			// A missing iconset or symbset property leaves null here, and the exception skips the
			// rest of set-up up to the screen choice.
			if (AppConfig.iconSet.equals("1")) {
				AppConfig.altIconSet = true;
			} else {
				AppConfig.altIconSet = false;
			}

			if (AppConfig.symbolSet.equals("1")) {
				AppConfig.altSymbolSet = true;
			} else {
				AppConfig.altSymbolSet = false;
			}

			// For example, 216 of 240 pixels.
			AppConfig.contentWidth = Form.screenWidth * 90 / 100;

			try {

				// Symbols come from the big set unless symbset is "1".
				String imageDir = AppConfig.symbolsBigPath;
				if (AppConfig.altSymbolSet) {
					imageDir = AppConfig.symbolsSmallPath;
				}
				tabs = new ImageWidget[4];
				tabs[0] = new ImageWidget(Image.createImage(imageDir + "navi1.png"));
				tabs[1] = new ImageWidget(Image.createImage(imageDir + "navi2.png"));
				tabs[2] = new ImageWidget(Image.createImage(imageDir + "navi3.png"));
				tabs[3] = new ImageWidget(Image.createImage(imageDir + "navi4.png"));

				appLogo = new ImageWidget(Image.createImage(imageDir + "applogo.png"));
				errorSymbol = new ImageWidget(Image.createImage(imageDir + "symbol_error.png"));
				dummyPicture = new ImageWidget(Image.createImage(imageDir + "dummy_picture.png"));
				noPicture = new ImageWidget(Image.createImage(imageDir + "no_picture.png"));
				nextIcon = new ImageWidget(Image.createImage(imageDir + "symbol_next.png"));
				previousIcon = new ImageWidget(Image.createImage(imageDir + "symbol_prev.png"));
				upSymbol = new ImageWidget(Image.createImage(imageDir + "symbol_up.png"));
				downSymbol = new ImageWidget(Image.createImage(imageDir + "symbol_down.png"));
				smileySymbol = new ImageWidget(Image.createImage(imageDir + "symbol_smilie.png"));
				successSymbol = new ImageWidget(Image.createImage(imageDir + "symbol_success.png"));
				fireSymbol = new ImageWidget(Image.createImage(imageDir + "symbol_fire.png"));

				// tabHeight follows the first navigation icon, so all four icons are expected to
				// be the same height.
				tabHeight = tabs[0].getHeight();

				// One icon per home section of the current language, named hotitem0.png,
				// hotitem1.png and so on, so language must already be a valid index.
				sectionIcons = new Image[LocaleConfig.homeSections[AppConfig.language].length];
				for (int i = 0; i < sectionIcons.length; i++) {
					sectionIcons[i] = Image.createImage(imageDir + "hotitem" + i + ".png");
				}

				// The remaining icons use the icon folders, chosen by iconset in the same way.
				imageDir = AppConfig.iconsBigPath;
				if (AppConfig.altIconSet) {
					imageDir = AppConfig.iconsSmallPath;
				}
				alertIcon = new ImageWidget(Image.createImage(imageDir + "alert.png"));
				bellIcon = new ImageWidget(Image.createImage(imageDir + "bell.png"));
				infoIcon = new ImageWidget(Image.createImage(imageDir + "bulb.png"));
				statusIcon = new ImageWidget(Image.createImage(imageDir + "clock.png"));
				mobileIcon = new ImageWidget(Image.createImage(imageDir + "mobile.png"));
				bidIcon = new ImageWidget(Image.createImage(imageDir + "money.png"));
				searchIcon = new ImageWidget(Image.createImage(imageDir + "search.png"));
				feedbackIcon = new ImageWidget(Image.createImage(imageDir + "star.png"));
				submenuIcon = new ImageWidget(Image.createImage(imageDir + "submenu.png"));
				saleIcon = new ImageWidget(Image.createImage(imageDir + "buyitnow.png"));
				steppingIcon = new ImageWidget(Image.createImage(imageDir + "stepping.png"));

				positiveIcon = new ImageWidget(Image.createImage(imageDir + "plus.png"));
				negativeIcon = new ImageWidget(Image.createImage(imageDir + "minus.png"));

				radioOnImage = Image.createImage(imageDir + "radio_c.png");
				radioOffImage = Image.createImage(imageDir + "radio_u.png");

				// These two come from the resource root whatever icon set is chosen.
				miniAlertIcon = new ImageWidget(Image.createImage("/minialert.png"));
				logo = new ImageWidget(Image.createImage("/logo.png"));
				loadingSprite = Image.createImage(imageDir + "loading_sprite.png");

			} catch (Exception e) {
				// A missing image shows a modal error alert with an ExitCommandListener; initApp
				// still carries on to the screen choice.
				Alert errorAlert = new Alert(Strings.get("LOADING_INIT_FAILURE_TITLE"),
						Strings.get("LOADING_INIT_FAILURE_MESSAGE"), null, AlertType.ERROR);
				errorAlert.setTimeout(Alert.FOREVER);
				errorAlert.setCommandListener(new ExitCommandListener(this));
				Display.getDisplay(this).setCurrent(errorAlert);
			}

			BaseScreen.app = this;

			// Spans the full screen width; "00:00" stays until the clock thread first writes the
			// time.
			clockLabel = new TextLabel("00:00", 0xffffff, BaseScreen.greenColor, BaseScreen.smallFont, Form.screenWidth);
			clockLabel.setGradient(BaseScreen.greenColor, ServiceScreen.colorTint, 100);
			clockLabel.setBorderColor(0);
			clockLabel.setBorderSide((short) 0);
			clockLabel.setAlignment(2);

			AppConfig.lastUpdate = -1;

			sc.setProgress(100);
		} catch (Exception e) {
		}

		if (AppConfig.firstStart) {
			// Screen numbers follow showScreen's switch: 10 is SettingsScreen and 0 is
			// HotItemsScreen.
			Object[] param = new Object[] { new Integer(10), new Short((short) 1) };
			showScreen(10, param);
		} else {
			showScreen(0, null);
		}
	}
	/**
	 * With exactly one configured locale, that locale overrides any stored one, and an unknown
	 * locale falls back to index 0. With several, the stored language is kept unless it is -1;
	 * then the device's microedition.locale is matched, again falling back to 0. With no list
	 * nothing changes. Strings are then loaded for AppConfig.locale, with en_GB tried if that
	 * fails.
	 */
	public void resolveLocale() {
		if (AppConfig.locales != null) {
			int i;
			if (AppConfig.locales.length == 1) {
				i = AppConfig.localeIndex(AppConfig.locales[0]);
				if (i != -1) {
					AppConfig.language = i;
				} else {
					AppConfig.language = 0;
				}
				AppConfig.locale = LocaleConfig.javaLocales[AppConfig.language];
			} else {
				if (AppConfig.language == -1) {
					i = AppConfig.localeIndex(System.getProperty("microedition.locale"));
					if (i != -1) {
						AppConfig.language = i;
						AppConfig.locale = LocaleConfig.javaLocales[AppConfig.language];
					} else {
						AppConfig.language = 0;
						AppConfig.locale = LocaleConfig.javaLocales[AppConfig.language];
					}
				}
			}
		}

		if (!Strings.loadLocale(AppConfig.locale)) {
			Strings.loadLocale("en_GB");
		}
	}

	/** Divides every character code of the text by 20. */
	private String transformText(String text) {
		// Integer division drops the remainder: codes 1300 to 1319 all become 65.
		char c[] = new char[text.length()];
		text.getChars(0, text.length(), c, 0);
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (((int) c[i]) / 20);
		}
		return new String(c);
	}

	public void startApp() throws MIDletStateChangeException {
		running = true;

		if (!initialized) {
			initApp();
			initialized = true;
		}
		// startClock returns early while an earlier clock thread is still alive.
		startClock();

	}

	/**
	 * Synchronized, so calls from different threads reach the canvas one at a time; the canvas is
	 * made current only when something else, such as the splash or an alert, is on the display.
	 */
	public synchronized void showScreen(Form form) {
		if (displayCanvas == null) {
			displayCanvas = new DisplayCanvas();
		}
		if (Form.display.getCurrent() != displayCanvas) {
			Display.getDisplay(this).setCurrent(displayCanvas);
		}
		displayCanvas.setScreen(form);
	}

	public void pauseApp() {
		// Clearing running ends the clock loop after its current sleep; dropping the thread
		// references makes startClock create a new thread on resume.
		running = false;

		clockThread = null;
		alertPoller = null;

	}

	public void collectGarbage() {
		long freed = Runtime.getRuntime().freeMemory();
		System.gc();
		freed = Runtime.getRuntime().freeMemory() - freed;
	}

	public void destroyApp(boolean unconditional) {
		EbayMain.running = false;
		clockThread = null;
	}

	/**
	 * Negative and unlisted numbers both give HotItemsScreen, 17 and 44 both give
	 * SearchResultsScreen, and only screen 0 clears AppConfig.loading. If a constructor throws,
	 * currentScreen is still null from the reset, so that error is not shown.
	 */
	public void showScreen(int screen, Object[] params) {

		cancelShow = false;

		try {
			// Dropping the old screen first lets System.gc reclaim it before the next is built.
			currentScreen = null;
			System.gc();
		} catch (Throwable thx) {

		}

		try {
			if (screen < 0) {
				screen = 0;
			}

			switch (screen) {
				case 0:
					currentScreen = new HotItemsScreen();
					AppConfig.loading = false;
					break;

				case 2:
					currentScreen = new MyEbayPage();
					break;

				case 3:
					currentScreen = new AlertsScreen();
					break;

				case 1:
					currentScreen = new SearchScreen(params);
					break;

				case 10:
					currentScreen = new SettingsScreen(params);
					break;

				case 13:
					currentScreen = new LoadingScreen(params);
					break;

				case 15:
					currentScreen = new MerchListScreen(params);
					break;

				case 17:
					currentScreen = new SearchResultsScreen(params);
					break;

				case 23:
					currentScreen = new ItemDetailsScreen(params);
					break;

				case 44:
					currentScreen = new SearchResultsScreen(params);
					break;

				case 99:
					currentScreen = new HelpScreen(params);
					break;

				case 82:
					currentScreen = new AdvSearchOptions(params);
					break;
				case 83:
					currentScreen = new FeedbackScreen(params);
					break;

				case 84:
					currentScreen = new PrivacyStatementScreen(params);
					break;
				case 85:
					currentScreen = new GettingStartedScreen(params);
					break;

				default:
					currentScreen = new HotItemsScreen();
					break;
			}

			if (currentScreen == null) {
				currentScreen = new HotItemsScreen();
			}

			if (currentScreen != null) {
				if (!cancelShow) {
					showScreen(currentScreen);
				}
			}

		} catch (Throwable t) {
			if (currentScreen != null) {
				currentScreen.showError(t);
			}
		}
	}

	/**
	 * Starts the thread that keeps the clock label up to date.
	 */
	protected void startClock() {

		if ((clockThread != null) && clockThread.isAlive()) {
			return;
		}

		// The anonymous thread keeps the enclosing MIDlet in app and writes to its clockLabel.
		clockThread = new Thread() {
			private final EbayMain app;
			{
				app = EbayMain.this;
			};

			public void run() {
				Calendar cal = Calendar.getInstance();
				int hrs, min;
				while (EbayMain.running) {
					try {
						cal.setTime(new Date());
						hrs = cal.get(Calendar.HOUR_OF_DAY);
						min = cal.get(Calendar.MINUTE);
						// Minutes below ten get a leading zero, hours never do: 7:05 shows as
						// 7:05, not 07:05.
						if (min < 10) {
							app.clockLabel.setWrappedText("" + hrs + ":0" + min);
						} else {
							app.clockLabel.setWrappedText("" + hrs + ":" + min);


						}
						app.clockLabel.refresh();
						// A second short of a minute, so each new minute shows up within one
						// sleep; any exception, an interrupt included, just starts the next round.
						Thread.sleep(59000);
					} catch (Throwable tt0) {}
				}
			}

		};
		clockThread.start();
	}

	/**
	 * Waits for the previous DelayedTask to finish, unless the caller is that task, which would
	 * wait on itself forever, then starts a new task for the given screen; an interrupted join is
	 * ignored and the new task starts anyway.
	 */
	public void startDelayedTask(BaseScreen startingScreen) {
		if (delayedTask != null) {
			try {
				if (delayedTask.isAlive() && delayedTask != Thread.currentThread()) {
					delayedTask.join();
				}
			} catch (InterruptedException iie) {
			}
			delayedTask = null;
		}
		delayedTask = new DelayedTask(startingScreen);
		delayedTask.start();
	}

	/**
	 * The root screen shown last (hot items, search or my page). It receives the alert count of
	 * the AlertPoller, and UpdateDialog returns to it.
	 */
	public static ServiceScreen mainScreen = null;

	public Theme themeStore = new Theme();

	/** When set, LoadingScreen shows a rotating wait message instead of its status text. */
	public boolean showWaitMessages = false;

	public boolean loginShown = false;
	public boolean keyInputActive = false;

	/**
	 * Drops the state kept for the session after the stored data was reset: the screen history,
	 * the alert data, and what the start-up read from the deleted records or the member typed in.
	 */
	public void reinitialize() {
		screenStack.removeAllElements();
		alertData = null;
		AppConfig.pin = AppConfig.userName = AppConfig.password = null;
		AppConfig.pinRegistered = false;
		AppConfig.updateChoice = 0;
		AppConfig.sound = AppConfig.pictureDownload = true;
	}

	/**
	 * Repaints the screen shown, so the alert count badge in its title bar shows the new value.
	 */
	public void refreshCounter() {
		if (currentScreen != null) {
			currentScreen.requestRepaint();
		}
	}

	/**
	 * Forgets the delayed task of an earlier screen, so the next startDelayedTask does not wait
	 * for it; the caller's own task is kept.
	 */
	public void cancelPending() {
		if (delayedTask != Thread.currentThread()) {
			delayedTask = null;
		}
	}

}
