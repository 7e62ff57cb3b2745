package de.ixmevo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

	/** With an empty record store the program starts into the first-run settings, asking for the language. */
	@Test
	public void firstStartOpensSetup() throws Exception {
		Phone.start();
		SettingsScreen settings = Phone.waitFor(SettingsScreen.class);
		Phone.waitForText(Strings.get("TEXT_SETT_LANGUAGE"));
		assertEquals(settings, EbayMain.currentScreen);
	}
}
