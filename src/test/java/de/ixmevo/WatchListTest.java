package de.ixmevo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class WatchListTest {

	/** Add to and remove from the watch list; an item the member already watches (from another phone) is refused with the stand-in's -143. */
	@Test
	public void addRemoveAndAlreadyWatched() throws Throwable {
		Phone.setUp();
		Phone.openItem("vinyl", "Vinyl record soul singles box of 50");
		String actions = Strings.get("MENU_PRODUCT_ACTIONS"), add = Strings.get("MENU_ADD_TO_WATCHLIST");
		Phone.choose(actions, add);
		Phone.waitForText(Strings.get("TEXT_REGISTER_PIN"));
		Phone.setPin("1234", "bob", "secret2");
		Phone.waitFor(ItemDetailsScreen.class);
		// The first add only leads through PIN registration as bob and does not put the item on
		// the list, since the second add at 98 succeeds instead of being refused.
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));

		Phone.choose(actions, add);
		Phone.waitForText(Strings.get("LOADING_WATCHL_ADD_SUC_MESSAGE").replace("<productTitle>", "Vinyl record soul singles box of 50"));
		assertEquals(Arrays.asList("130000000305"), Phone.server.watchList("bob"));
		Phone.key(Phone.RIGHT_SOFT); // OK
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));
		Phone.choose(actions, Strings.get("MENU_REMOVE_F_WATCHLIST"));
		Phone.waitForText(Strings.get("LOADING_WATCHL_REMOVE_SUCC_MESSAGE").replace("<productTitle>", "Vinyl record soul singles box of 50"));
		assertEquals(Collections.emptyList(), Phone.server.watchList("bob"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitShown(Strings.get("TEXT_ITEM_PAYMENT"));

		// Zero means the server accepted the add.
		assertEquals(0, Phone.server.watch("bob", "130000000305"));
		Phone.choose(actions, add);
		Phone.waitForText(Strings.get("144_MESSAGE"));
	}
}
