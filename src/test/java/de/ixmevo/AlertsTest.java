package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dranorex.gui.Container;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.Alert;
import java.net.URL;
import org.junit.Test;

public class AlertsTest {

	/** Get alerts (after creating a PIN) shows the received alerts (price and postage) and the bookings; an alert opens its item; stop an alert; clear the list. */
	@Test
	public void getOpenStopAndClearAlerts() throws Throwable {
		Phone.setUp();
		book("110000000102");
		book("120000000202"); // ends within the booked 120 minutes: "Ending soon"
		// alice bids first so that bob's higher bid outbids her.
		Phone.server.bid("alice", "110000000102", "31.00");
		Phone.server.bid("bob", "110000000102", "35.00"); // "Outbid"
		signInWithPin();

		Phone.key(Phone.LEFT); // My page: Update brings the bookings along
		Phone.waitFor(MyEbayPage.class);
		Phone.key(Phone.LEFT_SOFT, Phone.FIRE);
		Phone.waitForText("Mobile phone clamshell silver");
		Phone.key(Phone.RIGHT); // Alerts: new alerts are counted, so it fetches them at once
		AlertsScreen alerts = Phone.waitFor(AlertsScreen.class);
		Phone.waitForText("Digital camera 10 MP black boxed");
		String t = Phone.text();
		int bookings = t.indexOf(Strings.get("TEXT_MY_BOOKINGS"));
		assertTrue(t, t.indexOf(Strings.get("TEXT_MY_RECEIVED_ALERTS")) < t.indexOf("Digital camera 10 MP black boxed"));
		assertTrue(t, t.indexOf("Digital camera 10 MP black boxed") < bookings && t.indexOf("Mobile phone clamshell silver") < bookings);
		// Searching from the bookings heading shows the item is listed again under bookings, not
		// only as an alert.
		assertTrue(t, t.indexOf("Mobile phone clamshell silver", bookings) > bookings);
		// The child indices follow the row layout exactly; any change to how an alert row is built
		// breaks this path.
		Widget labels = ((TimedPanel) alerts.getFocused()).getChild(0).getChild(2), postage = ((Container) labels).getChild(2).getChild(1);
		assertTrue(((TextLabel) postage).getFullText().endsWith(" S&H")); // beside the price, within the row
		// The postage label, padding included, must fit within the width of its labels container.
		assertTrue(postage.getPadding() + postage.getWidth() <= labels.getWidth());

		// Read before FIRE, so the details screen is checked against the row that had the focus.
		String item = ((Alert) alerts.getFocused().getUserData()).getItemId();
		Phone.key(Phone.FIRE);
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText(item);
		// Menu entries are reached by counting DOWN presses, so reordering the menu breaks this
		// sequence.
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Go to > Alerts
		alerts = Phone.waitFor(AlertsScreen.class);
		Phone.waitForText("Digital camera 10 MP black boxed");

		item = ((Alert) alerts.getFocused().getUserData()).getItemId();
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Options > Item > Stop alerts
		Phone.waitForText(Strings.get("LOADING_ALERTS_STOPPED_MESSAGE"));
		// The pattern matches the one book() creates: all three flags set and 120 minutes. After
		// stopping, the server must no longer hold it.
		assertFalse(site("getmyebaystatus.do?username=alice&password=secret1").contains(item + "|1|1|1|120"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(AlertsScreen.class);
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Options > Clear alerts
		Phone.waitForText(Strings.get("TEXT_ALERTS_NO_ALERTS"));
	}

	/** From the home screen to Alerts, Get alerts: create the PIN 1234 and sign in once as alice. */
	static void signInWithPin() throws Exception {
		Phone.key(Phone.LEFT);
		Phone.waitFor(AlertsScreen.class);
		Phone.waitForText(Strings.get("TEXT_MY_BOOKINGS"));
		Phone.key(Phone.LEFT_SOFT, Phone.FIRE);
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		Phone.setPin("1234", "alice", "secret1");
		Phone.waitFor(AlertsScreen.class);
	}

	/** alice books all alerts for the item, "ending soon" at 120 minutes left. */
	static void book(String item) throws Exception {
		// The three booked=1 flags book every alert; beoalimit sets the minutes before the end.
		site("alertsubscribe.do?itemid=" + item + "&username=alice&password=secret1&outbidbooked=1&eoabooked=1&beoabooked=1&beoalimit=120");
	}

	static String site(String request) throws Exception {
		// Plain HTTP to the local test server. readAllBytes needs Java 9 or later.
		return new String(new URL("http://127.0.0.1:" + Phone.server.getPort() + "/" + request).openStream().readAllBytes(), "UTF-8");
	}
}
