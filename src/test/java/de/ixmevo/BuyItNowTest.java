/*
 * Buys the pocket watch with Buy It Now for alice and then refreshes the item to check the site's
 * new state.
 */
package de.ixmevo;

import org.junit.Test;

public class BuyItNowTest {

	/** Buy It Now: confirm, PIN, placebid.do with buyitnow=1; the item is bought: refreshed, it has ended with the user as buyer. */
	@Test
	public void buyItNow() throws Throwable {
		Phone.setUp();
		Phone.openItem("watch", "Pocket watch silver with chain");
		String actions = Strings.get("MENU_PRODUCT_ACTIONS"), buy = Strings.get("MENU_BUY_NOW");
		Phone.choose(actions, buy);
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		// The first Buy now stops at the PIN prompt, so the PIN 2468 is created here before the
		// item screen returns and Buy now is chosen again.
		Phone.setPin("2468", "alice", "secret1");
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));

		Phone.choose(actions, buy);
		Phone.waitForText(Strings.get("TEXT_BUY_ITEM_NOW") + "  GBP 150.00");
		Phone.key(Phone.LEFT_SOFT); // Yes
		Phone.waitForText(Strings.get("TEXT_ENTER_PIN"));
		// The PIN typed must be the one registered above.
		Phone.key('2', '4', '6', '8', Phone.LEFT_SOFT);
		// The bought message holds a <productTitle> placeholder, filled with the item title before
		// waiting for it.
		Phone.waitForText(Strings.get("LOADING_ITEM_BOUGHT_MESSAGE").replace("<productTitle>", "Pocket watch silver with chain"));
		Phone.key(Phone.RIGHT_SOFT); // OK
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));
		// The refresh must show the ended item with a price of 150.00, 6 bids and alice as high
		// bidder.
		Phone.choose(Strings.get("MENU_UPDATE_ITEM"));
		Phone.waitForText(Strings.get("TEXT_HAS_ENDED") + "\n");
		Phone.waitForText(Strings.get("TEXT_ITEM_CURRENTBID") + "\nGBP 150.00\n" + Strings.get("TEXT_ITEM_BIDCOUNT") + "\n6\n"
				+ Strings.get("TEXT_ITEM_HIGHBIDDER") + "\nalice\n");
	}
}
