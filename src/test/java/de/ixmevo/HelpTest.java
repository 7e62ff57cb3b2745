package de.ixmevo;

import static org.junit.Assert.assertTrue;

import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LocaleConfig;
import org.junit.Before;
import org.junit.Test;

public class HelpTest {
	/**
	 * Static, so setUp runs only once across the tests. Each test must therefore start and end on
	 * the home screen.
	 */
	private static boolean started;

	@Before
	public void home() throws Exception {
		if (!started) Phone.setUp();
		started = true;
		Phone.waitFor(HotItemsScreen.class);
		Phone.waitForText("Cameras under 50");
	}

	/** The first home section opens the tutorial, whose mock prices are in the site's currency; Back returns home. */
	@Test
	public void gettingStarted() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.waitFor(GettingStartedScreen.class);
		Phone.waitForText(Strings.get("GETTING_STARTED_8_HEADER"));
		// The currency comes from the site index, so the expected text holds for any configured
		// site.
		String currency = LocaleConfig.currencyCodes[AppConfig.getSiteIndex()];
		assertTrue(Phone.text().contains(Strings.get("TEXT_BUY_ITEM_NOW") + " " + currency + " 4.21"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);
	}

	/**
	 * Help from a screen's menu shows that screen's topic, About the client's version and the memory and record
	 * store sizes; Back returns to the screen that opened them.
	 */
	@Test
	public void helpAndAbout() throws Exception {
		Phone.menu(Strings.get("MENU_HELP"));
		Phone.waitForText(Strings.get("TITLE_HELP_HOT_ITEM"));
		Phone.waitForText(Strings.get("HELP_HOT_ITEM_0"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);

		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText("All cameras");
		Phone.menu(Strings.get("MENU_HELP"));
		Phone.waitForText(Strings.get("TITLE_HELP_HOT_LIST"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("All cameras");
		Phone.menu(Strings.get("MENU_ABOUT"));
		Phone.waitForText(Strings.get("TITLE_ABOUT"));
		// The build version must follow TEXT_VERSION directly, with nothing between them.
		Phone.waitForText(Strings.get("TEXT_VERSION") + AppConfig.versionBuild);
		Phone.waitForText(Strings.get("HEAP_SIZE"));
		Phone.waitForText(Strings.get("RMS_SIZE"));
		// Back from About returns to the screen whose menu opened it, not to Help.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(MerchListScreen.class);
		Phone.waitForText("All cameras");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);
	}
}
