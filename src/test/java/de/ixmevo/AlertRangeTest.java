/*
 * Books more items for alice than the Alerts screen's limit, lets bob outbid her twice, then signs
 * in with a PIN and opens Alerts. The test passes only if the received alerts still come before
 * the bookings heading and the bookings part is not empty.
 */
package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlertRangeTest {

	/** More entries than the alert limit (15): 2 alerts and 14 bookings still show the alerts and the bookings. */
	@Test
	public void alertsAndBookingsAboveTheLimitStillShow() throws Throwable {
		Phone.setUp();
		String[] items = { "130000000301", "140000000401", "150000000502", "160000000602", "110000000102", "110000000103", "110000000104",
				"110000000105", "110000000107", "120000000201", "120000000202", "120000000203", "120000000204", "120000000205" };
		for (String id : items) AlertsTest.book(id);
		Phone.server.bid("bob", "130000000301", "19.00"); // alice is outbid twice
		Phone.server.bid("bob", "140000000401", "4.50");
		AlertsTest.signInWithPin();
		// Left opens My page, where LEFT_SOFT then FIRE runs the first menu entry, as the Alerts
		// test does before Alerts is opened.
		Phone.key(Phone.LEFT);
		Phone.waitFor(MyEbayPage.class);
		Phone.key(Phone.LEFT_SOFT, Phone.FIRE);
		Phone.waitForText("Camera bag padded grey");
		Phone.key(Phone.RIGHT);
		Phone.waitFor(AlertsScreen.class);
		Phone.waitForText("Vinyl record jazz quartet live 1962");
		String t = Phone.text();
		// The bookings heading splits the screen text: one title must come before it, and the text
		// from it on must not hold the no-items notice.
		int bookings = t.indexOf(Strings.get("TEXT_MY_BOOKINGS"));
		assertTrue(t, t.indexOf("Cookery book of country kitchen recipes hardback") < bookings);
		assertFalse(t, t.substring(bookings).contains(Strings.get("TEXT_NO_ITEMS")));
	}
}
