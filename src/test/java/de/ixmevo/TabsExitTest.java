/*
 * Walks the tabs with the Phone helper, left from the start screen to AlertsScreen and MyEbayPage,
 * then right back to HotItemsScreen. It then opens the Exit prompt twice: the right soft key
 * declines and leaves EbayMain.running true, and the left soft key accepts and clears it.
 */
package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TabsExitTest {

	/** Left and right go round the tabs; Exit asks first: No stays, Yes ends the MIDlet. */
	@Test
	public void tabsAndExit() throws Exception {
		Phone.setUp();
		Phone.waitForText("Cameras under 50");
		Phone.press(Phone.LEFT);
		Phone.waitFor(AlertsScreen.class);
		Phone.press(Phone.LEFT);
		Phone.waitFor(MyEbayPage.class);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(AlertsScreen.class);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(HotItemsScreen.class);

		Phone.menu(Strings.get("MENU_EXIT"));
		Phone.waitForText(Strings.get("TEXT_EXIT_CLIENT"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);
		assertTrue(EbayMain.running);
		Phone.menu(Strings.get("MENU_EXIT"));
		Phone.waitForText(Strings.get("TEXT_EXIT_CLIENT"));
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(EbayMain.running);
	}
}
