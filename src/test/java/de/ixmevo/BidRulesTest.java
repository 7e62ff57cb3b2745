package de.ixmevo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BidRulesTest {

	/**
	 * Cancel at the PIN prompt: the bid goes with the user name and password, asked for after Yes; a bid below the
	 * minimum is refused with its message and the item stays as it was.
	 */
	@Test
	public void signInWithoutPinAndTooLowBidRefused() throws Throwable {
		Phone.setUp();
		Phone.openItem("model railway", "Model railway starter set");
		Phone.choose(Strings.get("MENU_PRODUCT_ACTIONS"), Strings.get("MENU_PLACE_BID"));
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		Phone.key(Phone.RIGHT_SOFT); // Cancel
		// After Cancel, the bid screen opens with 62.00 in the amount field.
		Phone.waitForText("GBP\n62.00\n");
		// 61 is above the current 60.00 but below the 62.00 the field started with, so the server
		// refuses it.
		Phone.key(Phone.RIGHT_SOFT, '6', '1', Phone.LEFT_SOFT); // Clear, 61, Place bid
		Phone.waitForText(Strings.get("TEXT_PLACE_BID") + "GBP 61.00?");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_LOGIN_MSG"));
		Phone.type("carol");
		Phone.key(Phone.DOWN);
		Phone.type("secret3");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_BID_TO_LOW_MESSAGE"));
		Phone.key(Phone.RIGHT_SOFT); // OK: the item again
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText(Strings.get("TEXT_ITEM_PAYMENT"));
		String t = Phone.text();
		// Bid count 10 and bob as high bidder show that the refused bid changed nothing.
		assertTrue(t, t.contains(Strings.get("TEXT_ITEM_CURRENTBID") + "\nGBP 60.00\n" + Strings.get("TEXT_ITEM_BIDCOUNT") + "\n10\n"
				+ Strings.get("TEXT_ITEM_HIGHBIDDER") + "\nbob\n"));
	}
}
