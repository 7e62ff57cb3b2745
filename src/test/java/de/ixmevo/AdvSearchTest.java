package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.ixmevo.misc.AppConfig;
import org.junit.Test;

public class AdvSearchTest {

	/**
	 * These two titles are checked for their order and presence in the results.
	 */
	private static final String DIVER = "Wrist watch quartz diver black", POCKET = "Pocket watch silver with chain";

	/**
	 * Advanced options for "watch": a price from 40 to 100 sorted lowest first gives the diver watch (49, buy it
	 * now only) before the pocket watch (75, ends in 8 hours); ending within 10 hours leaves the pocket watch; Back
	 * from the results keeps the options; with no end limit, auctions only again leave the pocket watch; an end
	 * limit of 8.5 hours is kept too.
	 */
	@Test
	public void optionsChangeTheResults() throws Throwable {
		Phone.setUp();
		Phone.key(Phone.RIGHT);
		Phone.waitFor(SearchScreen.class);
		Phone.waitForText("camera");
		Phone.key('9', '2', '8', '2', '2', '2', '4', '4'); // watch
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Options, Advanced search
		Phone.waitFor(AdvSearchOptions.class);
		// Rows are found by their value, not their position: 300 is the price-from row and 400 the
		// price-to row.
		focus(300);
		Phone.key('4', '0');
		focus(400);
		Phone.key('1', '0', '0');
		focus(202); // lowest price first
		Phone.key(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText(POCKET);
		assertTrue(Phone.text().indexOf(DIVER) < Phone.text().indexOf(POCKET));
		assertFalse(Phone.text().contains("Wrist watch automatic steel bracelet")); // 120

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(AdvSearchOptions.class);
		focus(600);
		Phone.key('1', '0', Phone.LEFT_SOFT);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText(POCKET);
		assertFalse(Phone.text().contains(DIVER));

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(AdvSearchOptions.class);
		// Each value is followed by a line break, so this proves Back kept the typed 40, not some
		// longer number.
		Phone.waitForText("40\n");
		Phone.waitForText("100\n");
		Phone.waitForText(Strings.get("TEXT_ADVS_ENDSIN") + "\n10\n");
		focus(600);
		// Two clears empty the two-digit 10, which removes the end limit.
		Phone.key(AppConfig.clearKey, AppConfig.clearKey);
		focus(100); // auctions
		Phone.key(Phone.FIRE, Phone.LEFT_SOFT);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText(POCKET);
		assertFalse(Phone.text().contains(DIVER));

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(AdvSearchOptions.class);
		focus(600);
		// '*' types the decimal point, giving 8.5.
		Phone.key('8', '*', '5', Phone.LEFT_SOFT);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText(POCKET);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(AdvSearchOptions.class);
		Phone.waitForText(Strings.get("TEXT_ADVS_ENDSIN") + "\n8.5\n");
	}

	/** Moves the focus down to the row with this value. */
	private static void focus(int value) throws InterruptedException {
		// Stops after 40 presses so a missing value cannot loop forever; the next key then goes to
		// whatever row has the focus.
		for (int i = 0; i < 40 && Phone.screen().getFocused().getValue() != value; i++) Phone.key(Phone.DOWN);
	}
}
