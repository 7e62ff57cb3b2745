package de.ixmevo;

import static org.junit.Assert.assertEquals;

import de.dranorex.gui.TextLabel;
import org.junit.Test;

public class KeywordListTest {

	/** The first Down focuses the first keyword; Down on the last one goes round to the first again. */
	@Test
	public void downOnTheLastKeywordWrapsToTheFirst() throws Throwable {
		Phone.setUp();
		Phone.key(Phone.RIGHT);
		Phone.waitFor(SearchScreen.class);
		Phone.waitForText("model railway");
		Phone.key(Phone.DOWN);
		assertEquals("camera", focused());
		// Seven more presses reach the last keyword, so the list holds eight keywords.
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("model railway", focused());
		// Down on the last keyword must wrap round to the first.
		Phone.key(Phone.DOWN);
		assertEquals("camera", focused());
	}

	private static String focused() {
		// trim drops the padding around the label text before comparing.
		return ((TextLabel) Phone.screen().getFocused()).getFullText().trim();
	}
}
