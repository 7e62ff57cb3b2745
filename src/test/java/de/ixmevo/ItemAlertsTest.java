/*
 * Adds, changes and removes a before-the-end alert for carol on the model railway item, checking
 * the site's refusal of too few minutes and reading record 12 after each accepted change.
 */
package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import org.junit.Test;

public class ItemAlertsTest {

	/**
	 * Add an alert before the end (less than 5 minutes refused), change its minutes, remove it; record 12 keeps the
	 * booking: item, outbid, end of auction, before the end, minutes, bidder.
	 */
	@Test
	public void addChangeAndRemoveAnAlert() throws Throwable {
		Phone.setUp();
		Phone.openItem("model railway", "Model railway starter set");
		String actions = Strings.get("MENU_PRODUCT_ACTIONS"), change = Strings.get("MENU_CHANGE_ALERT");
		// The first Add alert only asks to register a PIN; once it is set, Add alert is chosen
		// again to reach the alert form.
		Phone.choose(actions, Strings.get("MENU_ADD_ALERT"));
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		Phone.setPin("1234", "carol", "secret3");
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));

		Phone.choose(actions, Strings.get("MENU_ADD_ALERT"));
		Phone.waitForText(Strings.get("TEXT_ALERT_BEOA"));
		Phone.key(Phone.FIRE, Phone.DOWN, '3', Phone.LEFT_SOFT); // tick, 3 minutes, Add alert
		// The refusal is built from the at-most text, the number 5, the minutes text and "!".
		Phone.waitForText(Strings.get("TEXT_DETAIL_AT_MOST") + 5 + Strings.get("TEXT_MINS") + "!");
		// The refused 3 stays in the field, so one more digit makes 30.
		Phone.key('0', Phone.LEFT_SOFT); // 30
		Phone.waitForText(Strings.get("LOADING_ALERTS_ADDED_MESSAGE"));
		assertBooking(30);

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));
		Phone.choose(actions, change);
		Phone.waitForText("\n30\n");
		// Down moves to the minutes field, where 0 is appended to the 30.
		Phone.key(Phone.DOWN, '0', Phone.LEFT_SOFT); // 300, Change
		Phone.waitForText(Strings.get("LOADING_ALERTS_ADDED_MESSAGE"));
		assertBooking(300);

		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));
		Phone.choose(actions, change);
		Phone.waitForText("\n300\n");
		Phone.key(Phone.FIRE); // untick
		// Unticking hides the minutes field at once, before anything is sent.
		assertFalse(Phone.text().contains("\n300\n"));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_ALERTS_ADDED_MESSAGE"));
		// With the only alert removed, the test expects Phone.record(12) to give null.
		assertNull(Phone.record(12));
	}

	/**
	 * Reads record 12 in field order: a byte equal to 1, the item id as a DataInput UTF string,
	 * three booleans, the minutes as an int and a last boolean. The fields are joined into one
	 * string so that a failure shows all of them. Only the third flag is expected true.
	 */
	private static void assertBooking(int minutes) throws Throwable {
		DataInputStream r = Phone.record(12);
		assertEquals(1, r.readByte());
		assertEquals("160000000604", r.readUTF());
		assertEquals("false false true " + minutes + " false",
				r.readBoolean() + " " + r.readBoolean() + " " + r.readBoolean() + " " + r.readInt() + " " + r.readBoolean());
	}
}
