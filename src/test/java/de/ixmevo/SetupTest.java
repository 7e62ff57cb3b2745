package de.ixmevo;

import static org.junit.Assert.assertEquals;

import de.ixmevo.misc.AppConfig;
import java.io.DataInputStream;
import org.junit.Test;

public class SetupTest {

	/** First run: language, site, EULA (both links and Decline looked at), pictures, sound, startup.do, home screen. */
	@Test
	public void firstRunRegistersAndStoresTheChoices() throws Throwable {
		// Only start: this test walks the setup itself instead of setUp.
		Phone.start();
		Phone.waitForText(Strings.get("TEXT_SETT_LANGUAGE"));
		Phone.key(Phone.FIRE);
		Phone.waitForText(Strings.get("TEXT_SETT_SITE"));
		Phone.key(Phone.DOWN, Phone.FIRE); // Germany, below the preset United Kingdom
		Phone.waitForText(Strings.get("EULA_LINK"));
		// FIRE on the first focused link opens the privacy statement.
		Phone.key(Phone.FIRE); // privacy statement
		Phone.waitFor(PrivacyStatementScreen.class);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForText(Strings.get("EULA_LINK"));
		Phone.key(Phone.DOWN, Phone.FIRE); // terms of use
		Phone.waitFor(PrivacyStatementScreen.class);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForText(Strings.get("EULA_LINK"));
		Phone.key(Phone.LEFT_SOFT); // Decline
		Phone.waitForText(Strings.get("TEXT_EXIT_CLIENT"));
		Phone.key(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT); // No, then Accept
		Phone.waitForText(Strings.get("TEXT_SETT_PICDOWNLOAD"));
		// DOWN moves off the preset yes, so pictures are off.
		Phone.key(Phone.DOWN, Phone.FIRE); // no pictures
		Phone.waitForText(Strings.get("TEXT_SETT_SOUND"));
		Phone.key(Phone.FIRE); // sound
		Phone.waitForText(Strings.get("LOADING_REG_SUCCESS_MESSAGE"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(HotItemsScreen.class);

		// what the next start reads (EbayMain.initApp)
		assertEquals("-23015", Phone.server.device(AppConfig.appId)[0]);
		DataInputStream settings = Phone.record(7);
		// A short 1, then the locale taken from microedition.locale, en-GB stored as en_GB.
		assertEquals(1, settings.readShort());
		assertEquals("en_GB", settings.readUTF());
		assertEquals(-23015, settings.readShort());
		// Pictures false and sound true, as chosen above.
		assertEquals(false, settings.readBoolean());
		assertEquals(true, settings.readBoolean());
		// Record 8 holds the app id and record 9 the user id, both as AppConfig has them.
		assertEquals(AppConfig.appId, Phone.record(8).readUTF());
		assertEquals(AppConfig.userId, Phone.record(9).readInt());
	}
}
