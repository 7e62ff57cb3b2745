package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.ixmevo.misc.AppConfig;
import java.io.DataInputStream;
import org.junit.Test;

public class UpdatePollTest {

	/** The poll brings the alert count and offers a newer version; "never" is kept (record 11) and the next poll stays quiet. */
	@Test
	public void pollCountsAlertsAndANeverChoiceIsKept() throws Throwable {
		Phone.setUp();
		AlertsTest.site("register.do?appid=" + AppConfig.appId + "&username=alice&password=secret1&pin=1234"); // the device is alice's
		AlertsTest.book("110000000102");
		Phone.server.bid("alice", "110000000102", "31.00");
		// This higher bid outbids the device's member, which gives the one alert counted below.
		Phone.server.bid("bob", "110000000102", "35.00"); // "Outbid"
		Phone.server.setVersion("2.0", false);
		AppConfig.startTime = 1; // the poll interval has passed
		Phone.waitFor(UpdateDialog.class);
		Phone.waitForText(Strings.get("TEXT_UPDATE_NEVER"));
		Phone.waitForText(Strings.get("TEXT_UPDATE_TEXT_SHOULD"));
		assertEquals(1, AppConfig.badgeCount); // "Outbid"

		Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT); // Don't remind me again, OK
		Phone.waitFor(HotItemsScreen.class);
		DataInputStream choice = Phone.record(11);
		assertEquals(2, choice.readByte());
		assertEquals("2.0", choice.readUTF());

		AppConfig.startTime = 1;
		// Waits up to 200 × 100 ms = 20 s for the client to move startTime off 1 when it polls
		// again, then one more second for any dialog to appear.
		for (int i = 0; i < 200 && AppConfig.startTime == 1; i++) Thread.sleep(100);
		Thread.sleep(1000);
		assertFalse(Phone.screen() instanceof UpdateDialog);
	}
}
