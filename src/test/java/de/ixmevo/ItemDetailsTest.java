package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemDetailsTest {

	/**
	 * An item opened from the search results shows its summary, description, postage and payment; "Refresh item"
	 * fetches it again (a bid made meanwhile shows); its 4 pictures load on request and step across batches of 3.
	 */
	@Test
	public void detailsRefreshAndPictures() throws Exception {
		Phone.setUp();
		Phone.openItem("model railway", "Model railway starter set");
		String t = Phone.text();
		// One contiguous string checks the order of the rows, not just that each row is present.
		assertTrue(t, t.contains("Model railway starter set\n" + row("TEXT_ITEM_ITEMID", "160000000604")
				+ row("TEXT_ITEM_CURRENTBID", "GBP 60.00") + row("TEXT_ITEM_BIDCOUNT", "10")
				+ row("TEXT_ITEM_HIGHBIDDER", "bob") + row("TEXT_ITEM_SHIPPING", "GBP 10.00")
				+ row("TEXT_ITEM_SELLER", "toybox_trader") + row("TEXT_ITEM_FEEDBACK", "0") + row("TEXT_ITEM_SHIPSTO", "Europe")
				+ row("TEXT_ITEM_DESCRIPTION", "Starter set with oval track, engine, three wagons and controller.")
				+ row("TEXT_ITEM_SHIPANDHANDLING", "Sent within 5 working days, collection possible "
						+ Strings.get("TEXT_INSURANCE") + "Optional, 2.00")
				+ row("TEXT_ITEM_PAYMENT", "Bank transfer or cash on collection")));

		// The bid is made on the server directly, so only Refresh item can bring it onto the
		// screen.
		Phone.server.bid("carol", "160000000604", "62.00");
		Phone.choose(Strings.get("MENU_UPDATE_ITEM"));
		Phone.waitForText(row("TEXT_ITEM_CURRENTBID", "GBP 62.00") + row("TEXT_ITEM_BIDCOUNT", "11")
				+ row("TEXT_ITEM_HIGHBIDDER", "carol"));

		String picture = Strings.get("TEXT_PICTURE") + " ";
		assertFalse(Phone.text().contains(picture));
		// Bounded at 30 presses; the picture text appears only after moving one row past the
		// button.
		for (int i = 0; i < 30 && !Phone.text().contains(picture); i++) Phone.key(Phone.DOWN); // onto the button, then once more
		Phone.waitShown(picture + "1/4");
		for (String shown : new String[] { "2/4", "3/4", "4/4" }) { // the last one from the next batch
			Phone.key(Phone.RIGHT);
			Phone.waitShown(picture + shown);
		}
		for (String shown : new String[] { "3/4", "2/4", "1/4" }) { // the first one from the batch before
			Phone.key(Phone.LEFT);
			Phone.waitShown(picture + shown);
		}
	}

	/**
	 * Label and value each end with a line break, matching how the screen text joins rows.
	 */
	private static String row(String label, String value) {
		return Strings.get(label) + "\n" + value + "\n";
	}
}
