package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MerchListTest {

	/**
	 * A hot item opens its merchandise list: a search row (type 2, with its price range) opens the search results
	 * within that range, and Back returns to the same list, not fetched and doubled again, then home; an item row
	 * (type 1) opens the item; the advanced options of a row's results start from the row's query as words
	 * ("mobile+phone" reads "mobile phone") and find the same items again.
	 */
	@Test
	public void rowsOpenSearchOrItem() throws Exception {
		Phone.setUp();
		Phone.waitForText("Watches for collectors");
		// Key presses follow the home layout, so any change to the order of sections or items
		// shifts which row opens.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(MerchListScreen.class);
		Phone.waitForText("Watches under 100");
		assertTrue(Phone.text().contains("100.00"));
		int rows = Phone.screen().getItems().size();

		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitShown("Pocket watch silver with chain");
		assertFalse(Phone.text().contains("Wrist watch automatic steel bracelet")); // 120.00
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(MerchListScreen.class);
		// The wait gives any repeated fetch time to add rows before the count is compared.
		Thread.sleep(1500);
		assertEquals(rows, Phone.screen().getItems().size());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);

		Phone.waitForText("Phones ending soon");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Mobile phone slider black unlocked");
		Phone.press(Phone.FIRE);
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText("120000000201");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(MerchListScreen.class);
		// The row is found by its title rather than by counting presses after returning from the
		// item.
		Phone.focus("Mobile phones");
		Phone.press(Phone.FIRE);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitShown("Mobile phone clamshell silver");
		Phone.choose(Strings.get("MENU_ADVS_OPTIONS"));
		Phone.waitFor(AdvSearchOptions.class);
		// The row's query "mobile+phone" must show with a space, as words.
		Phone.waitForText("\nmobile phone\n");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitShown("Mobile phone clamshell silver");
	}
}
