package de.ixmevo;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import org.junit.Test;

public class PlaceBidTest {

	/**
	 * Place bid with no PIN asks to set one (and to sign in); then the bid box holds the minimum bid, up raises it by
	 * the increment, down not below the minimum; Yes asks the PIN (a wrong one refused); the item then shows the new
	 * price, bid count and the user as high bidder, and the bid list (record 5) holds it.
	 */
	@Test
	public void bidWithPin() throws Throwable {
		Phone.setUp();
		Phone.openItem("model railway", "Model railway starter set");
		String actions = Strings.get("MENU_PRODUCT_ACTIONS"), bid = Strings.get("MENU_PLACE_BID");
		Phone.choose(actions, bid);
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		// setPin also signs in as carol, who is then shown as high bidder.
		Phone.setPin("1234", "carol", "secret3");
		Phone.waitFor(ItemDetailsScreen.class);
		// waitShown keeps the menu keys that follow from reaching the item before it takes keys
		// again.
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));

		Phone.choose(actions, bid);
		// A current bid of 60.00 and a minimum bid of 62.00: the increment is 2.00.
		Phone.waitForText(Strings.get("TEXT_PLACE_NEW_BID") + "\n" + Strings.get("TEXT_CURRENT_BID") + " 60.00\nGBP\n62.00\n");
		Phone.key(Phone.UP);
		Phone.waitForText("GBP\n64.00\n");
		// 64.00, then 62.00, then still 62.00, because the second DOWN can't go below the minimum.
		Phone.key(Phone.DOWN, Phone.DOWN);
		Phone.waitForText("GBP\n62.00\n");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_PLACE_BID") + "GBP 62.00?");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_ENTER_PIN"));
		Phone.key('4', '3', '2', '1', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_WRONG_PIN"));
		// RIGHT_SOFT is pressed four times, once for each digit of 4321, before the right PIN is
		// typed.
		Phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, '1', '2', '3', '4', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_HIGH_BIDDER_MESSAGE") + "GBP 62.00");
		Phone.key(Phone.RIGHT_SOFT); // OK
		Phone.waitForText(Strings.get("TEXT_ITEM_GETALERT"));
		Phone.key(Phone.RIGHT_SOFT); // No: the item again
		Phone.waitForText(Strings.get("TEXT_ITEM_CURRENTBID") + "\nGBP 62.00\n" + Strings.get("TEXT_ITEM_BIDCOUNT") + "\n11\n"
				+ Strings.get("TEXT_ITEM_HIGHBIDDER") + "\ncarol\n");

		DataInputStream bids = Phone.record(5);
		// One bid in the list, then the item's id.
		assertEquals(1, bids.readByte());
		assertEquals("160000000604", bids.readUTF());
	}
}
