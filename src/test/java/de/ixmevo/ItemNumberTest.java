package de.ixmevo;

import de.ixmevo.misc.AppConfig;
import org.junit.Test;

public class ItemNumberTest {

	/**
	 * In the advanced options, eight digits are searched for (no match: the no-results notice, OK goes back); nine
	 * or more open that item directly; Back from it returns to the options with the number, and Back there to the
	 * search screen the options were opened from.
	 */
	@Test
	public void nineDigitsOpenTheItemAndBackReturns() throws Throwable {
		Phone.setUp();
		Phone.key(Phone.RIGHT);
		Phone.waitFor(SearchScreen.class);
		Phone.waitForText("camera");
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE); // Options, Advanced search
		Phone.waitFor(AdvSearchOptions.class);
		Phone.key(Phone.FIRE, Phone.DOWN); // digits only, then the keyword
		Phone.key('9', '9', '9', '9', '9', '9', '9', '9', Phone.LEFT_SOFT);
		// Eight nines match no item: eight digits are searched for, not opened as an item.
		Phone.waitForText(Strings.get("TEXT_NO_SEARCH_RESULTS"));
		Phone.key(Phone.RIGHT_SOFT); // OK
		Phone.waitFor(AdvSearchOptions.class);

		Phone.waitForText("99999999\n");
		Phone.key(Phone.FIRE, Phone.DOWN);
		// Eight clears remove the eight nines before the item number is typed.
		for (int i = 0; i < 8; i++) Phone.key(AppConfig.clearKey);
		// Twelve digits, which is nine or more, so the item opens directly instead of a search
		// running.
		Phone.key('1', '5', '0', '0', '0', '0', '0', '0', '0', '5', '0', '3', Phone.LEFT_SOFT);
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText("Wrist watch quartz diver black");
		Phone.key(Phone.RIGHT_SOFT); // Back
		Phone.waitFor(AdvSearchOptions.class);
		Phone.waitForText("150000000503");
		Phone.key(Phone.UP, Phone.RIGHT_SOFT); // Back (on the check box; on the keyword it clears)
		Phone.waitFor(SearchScreen.class);
	}
}
