package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.ixmevo.misc.AppConfig;
import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ForcedUpdateTest {

	/** A forced update offers only "now"; it resets the registration (reset.do), drops the store and hands the download URL to the platform. */
	@Test
	public void forcedUpdateResetsAndOpensTheDownload() throws Throwable {
		Phone.setUp();
		Vector<String> urls = new Vector<>();
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The proxy records each platformRequest URL instead of passing it on; every other call
		// goes to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class },
				(proxy, m, a) -> m.getName().equals("platformRequest") ? urls.add((String) a[0]) : m.invoke(host, a)));
		// Read before the update resets the registration, so the server can be checked for this
		// device afterwards.
		String device = AppConfig.appId;
		Phone.server.setVersion("3.0", true);
		AppConfig.startTime = 1; // the poll interval has passed
		Phone.waitFor(UpdateDialog.class);
		Phone.waitForText(Strings.get("TEXT_UPDATE_TEXT_FORCE"));
		assertFalse(Phone.text().contains(Strings.get("TEXT_UPDATE_LATER")));

		Phone.key(Phone.RIGHT_SOFT); // OK: update now, no question asked
		Phone.waitForText(Strings.get("LOADING_UPD_RESET_SUCCESS_MESSAGE"));
		assertNull(Phone.server.device(device));
		assertNull(Phone.record(8));
		Phone.key(Phone.RIGHT_SOFT); // OK
		// The URL may arrive from another thread, so this waits up to 10 seconds (100 × 100 ms).
		for (int i = 0; i < 100 && urls.isEmpty(); i++) Thread.sleep(100);
		assertEquals("[http://vendor.example/shopnow/]", urls.toString());
	}
}
