/*
 * Fills alice's watch list through the site, signs in on My page and works on its rows: hides the
 * first one, removes a watched item and pages on to later rows.
 */
package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.ixmevo.objects.Product;
import java.net.URL;
import org.junit.Test;

public class MyPageRowsTest {

	/** Hide a row (the menu closes after the submenu choice), remove a watched item on the site, then page on to the rest of 24 items. */
	@Test
	public void hideRemoveAndPageOn() throws Throwable {
		Phone.setUp();
		String[] watch = { "110000000102", "110000000103", "110000000104", "110000000105", "110000000107", "120000000201", "120000000202",
				"120000000203", "120000000204", "120000000205", "130000000303", "130000000304", "130000000305", "140000000402", "140000000403",
				"140000000404" };
		// Sixteen watched items, so the list spreads beyond its first page.
		for (String id : watch) site("addtowatchlist.do?itemid=" + id + "&username=alice&password=secret1");
		MyPageTest.openAndSignIn();
		Phone.waitForText("Vinyl record jazz quartet live 1962");
		MyEbayPage page = Phone.waitFor(MyEbayPage.class);
		assertFalse(Phone.text().contains("Digital camera 8 MP red spares or repair")); // won: on page 2

		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE); // Options > Item > Hide (the first row)
		// The menu must already be closed once the submenu choice is made.
		assertFalse(page.menu.isActive());
		assertFalse(Phone.text().contains("Vinyl record jazz quartet live 1962"));

		while (((Product) page.getFocused().getUserData()).getSection() != 1) Phone.key(Phone.DOWN);
		// The code of the first row in section 1 is kept, to look for it in the site's status.
		String watched = ((Product) page.getFocused().getUserData()).getCode();
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE); // Options > Item > Remove from watch list
		// Polls the status up to 100 times at 100 ms until the code is gone; the assertion after
		// it fails if it never goes.
		for (int i = 0; i < 100 && site("getmyebaystatus.do?username=alice&password=secret1").contains(watched); i++) Thread.sleep(100);
		assertFalse(site("getmyebaystatus.do?username=alice&password=secret1").contains(watched));
		Phone.key(Phone.RIGHT_SOFT); // OK

		Phone.waitFor(MyEbayPage.class);
		// Up to 80 Downs, until a row from page 2 appears.
		for (int i = 0; i < 80 && !Phone.text().contains("Digital camera 8 MP red spares or repair"); i++) Phone.key(Phone.DOWN);
		Phone.waitForText("Mobile phone candybar white");
		assertTrue(Phone.text().contains(Strings.get("TEXT_MYEBAY_HEADER_DWIN")));
	}

	/**
	 * Sends a GET to the local test server on its port and returns the whole body decoded as
	 * UTF-8.
	 */
	private static String site(String request) throws Exception {
		return new String(new URL("http://127.0.0.1:" + Phone.server.getPort() + "/" + request).openStream().readAllBytes(), "UTF-8");
	}
}
