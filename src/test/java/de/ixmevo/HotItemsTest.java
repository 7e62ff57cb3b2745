package de.ixmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dranorex.gui.ImageWidget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LocaleConfig;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.Thumbnail;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;

public class HotItemsTest {

	/**
	 * The home screen shows the site's hot items, each with its own thumbnail, between the home sections, and keeps
	 * them (names and colours) in record 3: shown anew without the site, it reads them from there, while "New hot
	 * items" asks the site again and focuses the first row.
	 */
	@Test
	public void hotItemsComeFromTheSiteAndRecord3() throws Throwable {
		Phone.setUp();
		Phone.waitForText("Watches for collectors");
		for (String[] section : LocaleConfig.homeSections[AppConfig.language])
			assertTrue(Phone.text().contains(section[1]));
		int pictures = 0;
		for (Object row : Phone.screen().getItems()) {
			if (!(row instanceof TimedPanel)) continue;
			Object picture = ((ImageWidget) ((TimedPanel) row).getChild(0).getChild(0)).getImage();
			// Counts only rows whose image is neither the placeholder nor a section icon, i.e. a
			// fetched thumbnail.
			if (picture != EbayMain.noPicture.getImage() && !Arrays.asList(EbayMain.sectionIcons).contains(picture)) pictures++;
		}
		assertEquals(4, pictures);

		DataInputStream record = Phone.record(3);
		// The first byte of record 3 is the number of stored hot items.
		assertEquals(4, record.readByte());
		Thumbnail first = new Thumbnail();
		first.deserialize(record);
		assertEquals("Cameras under 50", first.getNote());
		// The two colours stored for the row are read back through getWidth and getHeight.
		assertEquals(0xFFE8B0, first.getWidth());
		assertEquals(0xA06000, first.getHeight());

		// DOWN focuses the next row each time, also one still partly below the list after the scroll
		de.dranorex.gui.Form home = Phone.screen();
		// The next row is asked of the form before each DOWN, and -1 ends the loop at the last
		// selectable row.
		for (int next; (next = home.findNextSelectable(javax.microedition.lcdui.Canvas.DOWN)) != -1; ) {
			Phone.key(Phone.DOWN);
			assertEquals(next, home.selectedIndex);
		}

		Phone.menu(Strings.get("MENU_NEW_HOTITEMS")); // the rows are built anew: the first one has the focus
		Phone.waitShown("Watches for collectors");
		// With the server stopped, home must rebuild its rows from record 3, while asking the site
		// again gives the 102 message.
		Phone.server.stop();
		Phone.press(Phone.FIRE);
		Phone.waitFor(GettingStartedScreen.class);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForText("Watches for collectors");
		Phone.menu(Strings.get("MENU_NEW_HOTITEMS"));
		Phone.waitForText(Strings.get("102_MESSAGE"));
	}
}
