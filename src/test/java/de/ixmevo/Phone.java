package de.ixmevo;

import de.dranorex.gui.Container;
import de.dranorex.gui.Form;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import stubs.StubServer;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM (one per test class), against the stand-in
 * server, and drives it through the screen it shows: keys go to that screen, texts are read from its widgets.
 */
public class Phone {
	/**
	 * Key codes the host's device gives the soft keys, arrows and fire; digits and letters are
	 * sent as their characters, e.g. '1' is 49.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static StubServer server;

	/** Starts the stand-in and the MIDlet with an empty record store and waits for its first screen. */
	public static synchronized void start() throws Exception {
		// One start per JVM: later calls return at once and the running MIDlet goes on with the
		// state it has.
		if (server != null) return;
		server = StubServer.start(0, new File("stubs/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// A phone always names its locale; the headless host doesn't.
		System.setProperty("microedition.locale", "en-GB");
		File jad = new File("target/test.jad");
		Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("src/main/jad/ShopNow.jad")), "UTF-8")
				+ "stub-modulus: " + server.getModulus() + "\n").getBytes("UTF-8"));
		// An in-memory record store makes every JVM start empty; the system class loader lets the
		// tests read the MIDlet's statics (BaseScreen.app, AppConfig). It runs on its own thread
		// so start can go on and wait.
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader",
				"--propertiesjad", jad.getPath(), "de.ixmevo.EbayMain" })).start();
		// The toolkit's classes need the host's device before they load, and
		// Form first: it initialises BaseScreen's fonts on the way.
		while (org.microemu.device.DeviceFactory.getDevice() == null) Thread.sleep(50);
		Class.forName("de.dranorex.gui.Form");
		// Any Form counts as the first screen.
		waitFor(Form.class);
	}

	/** The form the display canvas shows now, or null. */
	public static Form screen() {
		// Both fields are private, so they are read by reflection.
		try {
			if (BaseScreen.app == null) return null;
			Field f = EbayMain.class.getDeclaredField("displayCanvas");
			f.setAccessible(true);
			Object canvas = f.get(BaseScreen.app);
			// Before the app has made its canvas there is no screen to return.
			if (canvas == null) return null;
			Field s = DisplayCanvas.class.getDeclaredField("screen");
			s.setAccessible(true);
			return (Form) s.get(canvas);
		} catch (ReflectiveOperationException e) {
			// A missing field (for example a renamed one) fails the test instead of returning
			// null.
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to 20 s for the shown screen to be of the given class. */
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		// 200 tries at 100 ms give the 20 s.
		for (int i = 0; i < 200; i++) {
			Form f = screen();
			if (type.isInstance(f)) return type.cast(f);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown; showing " + screen() + ": " + text());
	}

	/** Waits up to 20 s until the shown screen's texts contain the given text. */
	public static void waitForText(String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (text().contains(text)) return;
			Thread.sleep(100);
		}
		throw new AssertionError("'" + text + "' not shown on " + screen() + ": " + text());
	}

	/** Presses and releases each key on the shown screen, as the canvas would pass them on. */
	public static void press(int... keys) throws InterruptedException {
		for (int k : keys) {
			// The screen is looked up again for every key, since a key can change it.
			Form f = screen();
			f.keyPressed(k);
			f.keyReleased(k);
			// The 150 ms pause lets the screen act on a key before the next one.
			Thread.sleep(150);
		}
	}

	/** Every text the shown screen holds, its soft key labels included, one per line. */
	public static String text() {
		StringBuilder sb = new StringBuilder();
		Form f = screen();
		// Before there is a screen the text is empty, so the waits just go on polling.
		if (f == null) return "";
		// The order is header, items, then left and right soft labels, each ending in '\n'; tests
		// match strings that span lines, like "GBP\n62.00\n", and depend on it.
		collect(f.header, sb);
		Vector items = f.getItems();
		for (int i = 0; i < items.size(); i++) collect((Widget) items.elementAt(i), sb);
		collect(f.labelL, sb);
		collect(f.labelR, sb);
		return sb.toString();
	}

	private static void collect(Widget w, StringBuilder sb) {
		if (w instanceof TextLabel) {
			sb.append(((TextLabel) w).getFullText()).append('\n');
		} else if (w instanceof LayoutPanel) {
			// Children are read until getChild throws; any RuntimeException ends the walk, and
			// null children are skipped.
			for (int i = 0; ; i++) {
				Widget c;
				try {
					c = ((LayoutPanel) w).getChild(i);
				} catch (RuntimeException e) {
					break;
				}
				if (c != null) collect(c, sb);
			}
		} else if (w instanceof Container) {
			for (int i = 0; i < ((Container) w).getChildCount(); i++) collect(((Container) w).getChild(i), sb);
		}
	}

	/**
	 * Starts the phone and walks the first-run setup as a user would, to the home screen: language (FIRE on the
	 * focused one), site (FIRE on the one preset from the JAD), EULA (right soft key, Accept), pictures (FIRE),
	 * sound (FIRE), then waits for startup.do and confirms the success status (right soft key, OK).
	 */
	public static void setUp() throws Exception {
		// Calling start again returns at once, so a second setUp walks the setup on the MIDlet
		// that is already running.
		start();
		waitForText(Strings.get("TEXT_SETT_LANGUAGE"));
		press(FIRE);
		waitForText(Strings.get("TEXT_SETT_SITE"));
		press(FIRE);
		waitForText(Strings.get("EULA_LINK"));
		press(RIGHT_SOFT);
		waitForText(Strings.get("TEXT_SETT_PICDOWNLOAD"));
		press(FIRE);
		waitForText(Strings.get("TEXT_SETT_SOUND"));
		press(FIRE);
		waitForText(Strings.get("LOADING_REG_SUCCESS_MESSAGE"));
		press(RIGHT_SOFT);
		waitFor(HotItemsScreen.class);
	}

	/** The first record of this type in the program's record store, read past its type byte; null if none. */
	public static java.io.DataInputStream record(int type) throws Throwable {
		de.ixmevo.misc.RecordStorage store = new de.ixmevo.misc.RecordStorage();
		try {
			// A store that can't be opened without creating it, for example after a reset, gives
			// null.
			store.open(false);
		} catch (javax.microedition.rms.RecordStoreException e) {
			return null;
		}
		try {
			return store.readFirstRecord((byte) type);
		} finally {
			// The store is closed even when reading fails.
			store.close();
		}
	}

	/**
	 * Presses and releases each key as the keypad does: through the display's event queue, so the screen takes it
	 * on the event thread (press calls the screen from the test thread, where a repaint can race the emulator's
	 * event thread: NullPointerException in EventDispatcher.put).
	 */
	public static void key(int... keys) throws InterruptedException {
		// The display is looked up on every call, from the app running now.
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(BaseScreen.app).getDisplayAccess();
		for (int k : keys) {
			display.keyPressed(k);
			display.keyReleased(k);
			Thread.sleep(150);
		}
	}

	/** Opens the shown screen's options menu and chooses the entry with the given label. */
	public static void menu(String label) throws InterruptedException {
		press(LEFT_SOFT);
		// At most 10 DOWNs; if the label is never selected, FIRE chooses whatever entry is
		// selected then.
		for (int i = 0; i < 10 && !label.equals(((TextLabel) ((LayoutPanel) screen().menu.getSelectedItem()).getChild(0)).getFullText()); i++)
			press(DOWN);
		press(FIRE);
	}

	/** Types lower-case letters and digits on the focused field by multi-tap: a key once per place in its row, the same key again after the timeout. */
	public static void type(String text) throws InterruptedException {
		// The row index is the key's digit and the position in the row is the number of presses,
		// e.g. 's' at 3 in "pqrs7" is '7' four times and ' ' is '0' once.
		String[] rows = { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
		int last = -1;
		for (char c : text.toCharArray()) {
			for (int k = 0; k < rows.length; k++) {
				int at = rows[k].indexOf(c);
				if (at < 0) continue;
				// Two letters in a row on the same key need the timeout between them, or the
				// second presses go on cycling the first letter.
				if (k == last) Thread.sleep(1200);
				// '0' + k is the digit's character code, which is what key sends.
				for (int i = 0; i <= at; i++) key('0' + k);
				last = k;
			}
		}
		// The last letter is committed only after the timeout.
		Thread.sleep(1200);
	}

	/** Presses DOWN (at most 40 times) until the focused widget shows the given text. */
	public static void focus(String text) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			StringBuilder sb = new StringBuilder();
			// With nothing focused the text stays empty and DOWN is pressed.
			if (screen().getFocused() != null) collect(screen().getFocused(), sb);
			if (sb.toString().contains(text)) return;
			key(DOWN);
		}
		throw new AssertionError("'" + text + "' never focused on " + screen() + ": " + text());
	}

	/** Opens the options menu and chooses the entry with this label, then in its submenu the next label, and so on. */
	public static void choose(String... labels) throws Exception {
		key(LEFT_SOFT);
		// The menu is read once, after LEFT_SOFT has opened it; from then on each level's submenu
		// comes from its private field.
		de.dranorex.gui.Menu m = screen().menu;
		Field sub = de.dranorex.gui.Menu.class.getDeclaredField("submenu");
		sub.setAccessible(true);
		for (String label : labels) {
			// At most 12 DOWNs for each label before FIRE.
			for (int i = 0; i < 12 && !label.equals(((TextLabel) ((LayoutPanel) m.getSelectedItem()).getChild(0)).getFullText()); i++)
				key(DOWN);
			key(FIRE);
			m = (de.dranorex.gui.Menu) sub.get(m);
		}
	}

	/** From the home screen: Popular Keywords, the keyword, then the search result with this title; waits for its details. */
	public static ItemDetailsScreen openItem(String keyword, String title) throws Exception {
		focus("Popular Keywords");
		key(FIRE);
		waitFor(MerchListScreen.class);
		waitForText(keyword);
		focus(keyword);
		key(FIRE);
		waitFor(SearchResultsScreen.class);
		waitForText(title);
		focus(title);
		key(FIRE);
		ItemDetailsScreen item = waitFor(ItemDetailsScreen.class);
		// Waiting for the payment label, not just the class, makes sure the details have been
		// filled in.
		waitForText(Strings.get("TEXT_ITEM_PAYMENT"));
		return item;
	}

	/** At the prompt to set a PIN: sets this PIN and signs in with the member's name and password, then confirms. */
	public static void setPin(String pin, String user, String password) throws Exception {
		key(LEFT_SOFT);
		waitForText(Strings.get("TEXT_SETT_PIN_MSG"));
		// PIN digits are sent as their characters.
		for (char c : pin.toCharArray()) key(c);
		key(LEFT_SOFT);
		waitForText(Strings.get("TEXT_SETT_PW_MSG"));
		type(user);
		key(DOWN);
		type(password);
		key(LEFT_SOFT);
		waitForText(Strings.get("LOADING_PIN_CREATE_SUCC_MESSAGE"));
		key(RIGHT_SOFT);
	}

	/** Waits up to 20 s for the shown screen's texts to contain the text and the screen to take keys again. */
	public static void waitShown(String text) throws InterruptedException {
		waitForText(text);
		// Polls loaded only while the shown screen is a BaseScreen, for up to 200 × 100 ms; it
		// gives up without failing.
		for (int i = 0; i < 200 && screen() instanceof BaseScreen && !((BaseScreen) screen()).loaded; i++) Thread.sleep(100);
	}
}
