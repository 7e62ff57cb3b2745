package de.ixmevo;

import static org.junit.Assert.assertEquals;

import de.ixmevo.misc.AppConfig;
import java.io.DataInputStream;
import org.junit.Test;

public class SettingsTest {

	/** Settings from the home screen's menu: Save sends changesettings.do and stores the change; Cancel keeps it. */
	@Test
	public void saveStoresTheChangesAndCancelKeepsThem() throws Throwable {
		Phone.setUp(); // site United Kingdom, pictures yes, sound yes
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.RIGHT_SOFT); // Options, Settings
		Phone.waitForText(Strings.get("TEXT_SETT_OVERVIEW"));
		// Site is the second entry of the overview.
		Phone.key(Phone.DOWN, Phone.FIRE); // site
		Phone.waitForText(Strings.get("TEXT_SETT_SITE"));
		Phone.key(Phone.DOWN, Phone.FIRE); // Germany
		Phone.waitForText(ServiceScreen.cmdSave);
		// Three DOWNs from the top of the overview reach the pictures entry.
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // pictures
		Phone.waitForText(Strings.get("TEXT_SETT_PICDOWNLOAD"));
		Phone.key(Phone.DOWN, Phone.FIRE); // no
		Phone.waitForText(ServiceScreen.cmdSave);
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // sound: stored at once
		Phone.waitForText(Strings.get("TEXT_SETT_SOUND"));
		Phone.key(Phone.DOWN, Phone.FIRE); // no
		Phone.waitForText(ServiceScreen.cmdSave);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_SAVE_SETT_SUCC_MESSAGE"));
		assertEquals("-23015", Phone.server.device(AppConfig.appId)[0]);
		assertSettings(-23015, false, false);

		Phone.key(Phone.RIGHT_SOFT); // OK
		Phone.waitForText(Strings.get("TEXT_SETT_OVERVIEW"));
		Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.waitForText(Strings.get("TEXT_SETT_SITE"));
		Phone.key(Phone.DOWN, Phone.FIRE); // France
		Phone.waitForText(ServiceScreen.cmdSave);
		Phone.key(Phone.RIGHT_SOFT); // Cancel
		Phone.waitFor(HotItemsScreen.class);
		assertEquals(-23015, AppConfig.site);
		assertEquals("-23015", Phone.server.device(AppConfig.appId)[0]);
		assertSettings(-23015, false, false);
	}

	/** Record 7 as the next start reads it. */
	private static void assertSettings(int site, boolean pictures, boolean sound) throws Throwable {
		DataInputStream in = Phone.record(7);
		// Record 7 holds a short, the locale, the site as a short, then pictures and sound; the
		// first two are skipped.
		in.readShort();
		in.readUTF();
		assertEquals(site, in.readShort());
		assertEquals(pictures, in.readBoolean());
		assertEquals(sound, in.readBoolean());
	}
}
