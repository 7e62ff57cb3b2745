package de.ixmevo;

import static org.junit.Assert.assertTrue;

import de.ixmevo.misc.AppConfig;
import de.ixmevo.objects.Product;
import org.junit.Test;

public class MyPageTest {

	/** "Sign in and update" fetches the member's four lists; the next start shows them from the record store; a row opens its item. */
	@Test
	public void updateShowsTheListsTheNextStartReadsThemBackAndARowOpensItsItem() throws Throwable {
		Phone.setUp();
		Phone.server.bid("alice", "120000000204", "16.00"); // a bid the member placed on the site
		openAndSignIn();
		Phone.waitForText("Mobile phone with keyboard blue");
		assertLists(Phone.text());

		// next start: the lists come from records 4, 5, 13, 14 and 16
		AppConfig.biddingItems.removeAllElements();
		AppConfig.watchingItems.removeAllElements();
		AppConfig.wonItems.removeAllElements();
		AppConfig.dwinItems.removeAllElements();
		AppConfig.watchedItems.removeAllElements();
		// With the lists emptied and cacheLoaded false, the second assertLists can pass only if
		// the screen reads the lists back from the record store.
		AppConfig.cacheLoaded = false;
		// Opens the screen with index 2 directly, which waitFor shows to be My page, with no keys
		// and no new sign-in.
		BaseScreen.app.showScreen(2, null);
		MyEbayPage page = Phone.waitFor(MyEbayPage.class);
		Phone.waitForText("Mobile phone with keyboard blue");
		assertLists(Phone.text());

		// The row is kept before FIRE, so its code can be looked for on the item's details.
		Product row = (Product) page.getFocused().getUserData();
		Phone.key(Phone.FIRE);
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText(row.getCode());
	}

	/** From the home screen to My page, then "Sign in and update" with no PIN: sign in each time as alice. */
	static void openAndSignIn() throws Exception {
		// From the home screen, the first LEFT goes to AlertsScreen and the second to My page.
		Phone.key(Phone.LEFT);
		Phone.waitFor(AlertsScreen.class);
		Phone.waitForText(Strings.get("TEXT_MY_BOOKINGS"));
		Phone.key(Phone.LEFT);
		Phone.waitFor(MyEbayPage.class);
		Phone.waitForText(Strings.get("BUTTON_MY_LOGIN"));
		Phone.key(Phone.FIRE);
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		Phone.key(Phone.RIGHT_SOFT); // Cancel: no PIN
		Phone.waitForText(Strings.get("TEXT_LOGIN_MSG"));
		Phone.type("alice");
		// DOWN moves from the user name field to the password field.
		Phone.key(Phone.DOWN);
		Phone.type("secret1");
		Phone.key(Phone.LEFT_SOFT);
	}

	/** Each section holds the member's items as the stand-in's data has them (bidding, won, didn't win). */
	private static void assertLists(String t) {
		String[] inOrder = { Strings.get("TEXT_MYEBAY_HEADER_BIDDING"), "Vinyl record jazz quartet live 1962", "Mobile phone with keyboard blue",
				Strings.get("TEXT_MYEBAY_HEADER_WATCHING"), Strings.get("TEXT_MYEBAY_HEADER_WIN"), "Digital camera 8 MP red spares or repair",
				Strings.get("TEXT_MYEBAY_HEADER_DWIN"), "Mobile phone candybar white" };
		// Each search starts where the previous match began, so a string found only before it
		// fails the order check.
		int at = 0;
		for (String s : inOrder) {
			at = t.indexOf(s, at);
			assertTrue(s + " in order in " + t, at >= 0);
		}
	}
}
