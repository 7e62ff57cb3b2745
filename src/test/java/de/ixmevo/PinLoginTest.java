package de.ixmevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.ixmevo.misc.AppConfig;
import org.junit.Test;

public class PinLoginTest {

	/** Create PIN (a short one refused), sign in (a wrong password refused), register.do; changing the PIN asks for the current one first. */
	@Test
	public void pinAndLoginRegisterAndAChangeNeedsTheCurrentPin() throws Throwable {
		Phone.setUp();
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.RIGHT_SOFT); // Options, Settings
		Phone.waitForText(Strings.get("TEXT_SETT_OVERVIEW"));
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Create PIN
		Phone.waitForText(Strings.get("TEXT_SETT_PIN_MSG"));
		// Three digits are refused as too short; the '4' that follows is added to the 123 already
		// typed, making 1234.
		Phone.key('1', '2', '3', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_PIN_TO_SHORT"));
		Phone.key('4', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_SETT_PW_MSG"));
		Phone.type("bob");
		Phone.key(Phone.DOWN);
		Phone.type("secret");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("108_MESSAGE")); // -107: wrong user name or password
		assertNull(Phone.server.device(AppConfig.appId)[1]);
		Phone.key(Phone.RIGHT_SOFT); // OK: the PIN is asked again
		Phone.waitForText(Strings.get("TEXT_SETT_PIN_MSG"));
		Phone.key('1', '2', '3', '4', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_SETT_PW_MSG"));
		Phone.type("bob");
		Phone.key(Phone.DOWN);
		Phone.type("secret2");
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_PIN_CREATE_SUCC_MESSAGE"));
		assertArrayEquals(new String[] { "-23014", "bob", "1234" }, Phone.server.device(AppConfig.appId));
		// '1' is 49, so the stored first character is 980.
		assertEquals('1' * 20, Phone.record(0).readUTF().charAt(0)); // the stored PIN, each digit times 20

		Phone.key(Phone.RIGHT_SOFT); // OK: back to the settings
		Phone.waitForText(Strings.get("BUTTON_SETT_CHANGE_PIN"));
		// The same settings entry, now labelled as changing the PIN.
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText(Strings.get("TEXT_SETT_PIN_MSG"));
		// The new PIN is typed first; Save then asks for the current one.
		Phone.key('5', '6', '7', '8', Phone.LEFT_SOFT);
		Phone.waitForText(ServiceScreen.cmdSave);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_SETT_REG_AGAIN"));
		Phone.key('9', '9', '9', '9', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("TEXT_WRONG_PIN"));
		// Four clear presses remove the four digits of the wrong 9999.
		Phone.key(AppConfig.clearKey, AppConfig.clearKey, AppConfig.clearKey, AppConfig.clearKey);
		Phone.key('1', '2', '3', '4', Phone.LEFT_SOFT);
		Phone.waitForText(Strings.get("LOADING_SAVE_SETT_SUCC_MESSAGE"));
		assertEquals("5678", Phone.server.device(AppConfig.appId)[2]);
	}
}
