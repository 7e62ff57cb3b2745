package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dranorex.gui.Widget;
import de.ixmevo.misc.TimedPanel;
import java.util.Vector;
import org.junit.Test;

public class SearchResultsTest {

	/**
	 * A search for "e" matches 31 of the stand-in's items: page 1 holds 20 rows (thumbnail, title, price, time
	 * left) and a next-page control, Down on it loads page 2 (11 rows, a previous-page control), Up there loads page
	 * 1 again with its one control; a row opens that item; Back returns to the search screen.
	 */
	@Test
	public void pagesOpenAnItemAndGoBack() throws Throwable {
		Phone.setUp();
		Phone.key(Phone.RIGHT);
		Phone.waitFor(SearchScreen.class);
		Phone.waitForText("camera");
		Phone.key('3', '3', Phone.FIRE); // e
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText("Mobile phone slider black unlocked\n38.00 GBP\n" + Strings.get("TEXT_ENDS"));
		// 31 matches: 20 rows here and 11 on page 2.
		assertEquals("20 rows, 0 back, 1 next", page());

		// Up to 99 DOWNs until a row from page 2 shows.
		for (int i = 0; i < 99 && !Phone.text().contains("Acoustic guitar strings set of 3"); i++) Phone.key(Phone.DOWN);
		Thread.sleep(500); // the rows are still being added
		assertEquals("11 rows, 1 back, 0 next", page());
		Phone.key(Phone.DOWN); // onto the previous-page control
		// Up to 9 UPs until page 1's first row shows again.
		for (int i = 0; i < 9 && !Phone.text().contains("Mobile phone slider black unlocked"); i++) Phone.key(Phone.UP);
		Thread.sleep(500);
		assertEquals("20 rows, 0 back, 1 next", page());

		// Skips the paging controls onto a product row.
		for (int i = 0; i < 9 && !(Phone.screen().getFocused() instanceof TimedPanel); i++) Phone.key(Phone.DOWN);
		// Whatever text the row holds has to show on the item's details.
		String id = Phone.screen().getFocused().getText();
		Phone.key(Phone.FIRE);
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText(id);
		Phone.key(Phone.RIGHT_SOFT); // Back
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText("Mobile phone slider black unlocked");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(SearchScreen.class);
	}

	/** The product rows and the paging controls the results show. */
	private static String page() {
		int rows = 0, back = 0, next = 0;
		Vector items = Phone.screen().getItems();
		for (int i = 0; i < items.size(); i++) {
			Widget w = (Widget) items.elementAt(i);
			if (w instanceof TimedPanel) rows++;
			// The previous and next controls are known only by their widget values: backCommandId
			// and okCommandId.
			if (w.getValue() == ServiceScreen.backCommandId) back++;
			if (w.getValue() == ServiceScreen.okCommandId) next++;
		}
		return rows + " rows, " + back + " back, " + next + " next";
	}
}
