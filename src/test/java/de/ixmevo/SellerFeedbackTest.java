/*
 * Drives the seller feedback screen from an item through Phone's key presses and text reads: the
 * summary and comments on page 1, Down past the last row and Up above the first to switch pages,
 * the Show submenu to filter by negative or positive, then Help and Back. Expected text is built
 * with row so it matches the one-text-per-line output of Phone.text.
 */
package de.ixmevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SellerFeedbackTest {

	/**
	 * The seller's feedback from the item: summary, negative and positive comments; 54 ratings make two pages (next,
	 * previous); Show Negative / Positive from page 2 reload page 1 with only that section; Help and back; Back returns
	 * to the item.
	 */
	@Test
	public void sellerFeedbackPagesAndFilters() throws Throwable {
		Phone.setUp();
		Phone.openItem("watch", "Pocket watch silver with chain");
		Phone.choose(Strings.get("MENU_VIEW_DETAIL"), Strings.get("MENU_SELLER_FEEDBACK"));
		Phone.waitFor(FeedbackScreen.class);
		Phone.waitShown(row("TEXT_FEEDBACK_MPROFILE", "tick_tock") + row("TEXT_FEEDBACK_SCORE", "50")
				+ row("TEXT_FEEDBACK_POSPERCENT", "96.2%") + row("TEXT_FEEDBACK_POSITIVE", "52") + row("TEXT_FEEDBACK_NEGATIVE", "2")
				+ Strings.get("TEXT_FEEDBACK_HEAD_NEG") + "\nmark_d\nStrap broke after a week.\nnina_k\nArrived a week late.\n"
				+ Strings.get("TEXT_FEEDBACK_HEAD_POS") + "\ncarol\nBeautiful watch, runs perfectly.\n");
		// sam_u5 appears only on page 2, so its absence shows that page 1 holds only the first
		// page of ratings.
		assertFalse(Phone.text().contains("sam_u5"));

		// The loop stops as soon as sam_u5 shows, so it presses Down at most 80 times.
		for (int i = 0; i < 80 && !Phone.text().contains("sam_u5"); i++) Phone.key(Phone.DOWN); // past the last row: page 2
		Phone.waitShown(Strings.get("TEXT_FEEDBACK_HEAD_POS") + "\nsam_u5\n");
		// Page 2 has no summary rows, so the profile label is gone.
		assertFalse(Phone.text().contains(Strings.get("TEXT_FEEDBACK_MPROFILE")));
		for (int i = 0; i < 10 && !Phone.text().contains("mark_d"); i++) Phone.key(Phone.UP); // above the first: page 1
		Phone.waitShown(Strings.get("TEXT_FEEDBACK_MPROFILE"));

		for (int i = 0; i < 80 && !Phone.text().contains("sam_u5"); i++) Phone.key(Phone.DOWN);
		Phone.waitShown("sam_u5");
		Phone.choose(Strings.get("MENU_SHOW"), Strings.get("MENU_FEEDBACK_NEG"));
		Phone.waitShown("mark_d");
		String t = Phone.text();
		assertFalse(t, t.contains(Strings.get("TEXT_FEEDBACK_HEAD_POS")));
		Phone.choose(Strings.get("MENU_SHOW"), Strings.get("MENU_FEEDBACK_POS"));
		// The newlines around carol limit the match to a whole line of text.
		Phone.waitShown("\ncarol\n");
		t = Phone.text();
		assertTrue(t, t.contains(Strings.get("TEXT_FEEDBACK_HEAD_POS")) && !t.contains("mark_d"));

		Phone.choose(Strings.get("MENU_HELP"));
		Phone.waitFor(HelpScreen.class);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(FeedbackScreen.class);
		Phone.waitShown("tick_tock");
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(ItemDetailsScreen.class);
		Phone.waitForText("Pocket watch silver with chain");
	}

	/**
	 * Label and value each end with a newline, as Phone.text writes every label on its own line.
	 */
	private static String row(String label, String value) {
		return Strings.get(label) + "\n" + value + "\n";
	}
}
