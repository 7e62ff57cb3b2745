package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

public class SearchScreenTest {

	/**
	 * The search tab lists the stand-in's popular keywords; multi-tap typing (a key cycles its letters, a pause
	 * moves on, the clear key deletes) filters them; choosing one fills the field; the search opens the results
	 * for the field's words, which are added to the stored keywords (record 10).
	 */
	@Test
	public void typeFilterChooseAndSearch() throws Throwable {
		Phone.setUp();
		Phone.key(Phone.RIGHT);
		SearchScreen s = Phone.waitFor(SearchScreen.class);
		Phone.waitForText("model railway");
		assertEquals("camera|mobile phone|vinyl|watch|books|guitar|board game|model railway", shown(s));

		Phone.key('2', '2'); // b
		// Each pause lets the letter typed before it be committed before a new key starts the next
		// one.
		Thread.sleep(1300);
		Phone.key('6', '6', '6'); // o
		Thread.sleep(1300);
		Phone.key('2'); // a
		assertEquals("boa", typed(s));
		assertEquals("board game", shown(s));
		// The clear key removes the last letter: "boa" becomes "bo", which matches two keywords.
		Phone.key(AppConfig.clearKey);
		assertEquals("bo", typed(s));
		assertEquals("books|board game", shown(s));

		// Two DOWNs from the field reach the second match.
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE); // the second match
		Thread.sleep(500); // FIRE flashes the selection first
		assertEquals("board game", typed(s));
		// '0' once types a space; '7' four times types 's'.
		Phone.key('0', '7', '7', '7', '7'); // space, s
		assertEquals("board game s", typed(s));

		Phone.key(Phone.FIRE);
		Phone.waitFor(SearchResultsScreen.class);
		Phone.waitForText("Board game strategy edition complete");
		DataInputStream keywords = Phone.record(10);
		// A byte comes before the keywords string.
		keywords.readByte();
		// The stored keywords are joined by '|', with the new search last.
		assertTrue(keywords.readUTF().endsWith("|model railway|board game s"));
	}

	/** The keywords the list shows, in order. */
	private static String shown(SearchScreen s) {
		StringBuilder sb = new StringBuilder();
		Vector items = s.getItems();
		for (int i = 0; i < items.size(); i++) {
			Widget w = (Widget) items.elementAt(i);
			// Only visible widgets with value 2000 are counted, so the keywords the filter hid are
			// left out.
			if (w.getValue() == 2000 && w.isVisible()) sb.append(sb.length() > 0 ? "|" : "").append(((TextLabel) w).getFullText().trim());
		}
		return sb.toString();
	}

	private static String typed(SearchScreen s) throws ReflectiveOperationException {
		Field f = SearchScreen.class.getDeclaredField("inputField");
		f.setAccessible(true);
		return ((TextLabel) f.get(s)).getFullText();
	}
}
