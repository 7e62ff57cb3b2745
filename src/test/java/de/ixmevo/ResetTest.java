package de.ixmevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.ixmevo.misc.AppConfig;
import org.junit.Test;

public class ResetTest {

	/** Reset of a member with a PIN: confirm, reset.do, the store is deleted and the first-run setup runs again, with no PIN and nobody signed in. */
	@Test
	public void resetDeletesTheStoreAndSetupRunsAgain() throws Throwable {
		Phone.setUp();
		AlertsTest.signInWithPin();
		Phone.key(Phone.RIGHT);
		Phone.waitShown("Cameras under 50");
		String appId = AppConfig.appId;
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.RIGHT_SOFT); // Options, Settings
		Phone.waitForText(Strings.get("TEXT_SETT_OVERVIEW"));
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Reset
		Phone.waitForText(Strings.get("TEXT_RESET_CONFIRM"));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_RESET_SUCCESS_MESSAGE"));
		assertNull(Phone.server.device(appId));
		// Record 8 is gone because the whole store was deleted.
		assertNull(Phone.record(8));
		Phone.key(Phone.RIGHT_SOFT);
		// start returns at once; the running MIDlet shows the first-run setup again.
		Phone.setUp(); // the first-run setup again, to the home screen
		assertNotNull(Phone.server.device(AppConfig.appId));
		assertNotNull(Phone.record(8));
		// With no record 0 there is no stored PIN.
		assertNull(Phone.record(0)); // no PIN, nobody signed in
		assertNull(AppConfig.userName);
	}
}
