package de.ixmevo;

import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;

public class HelpScreen extends ServiceScreen {

	/**
	 * The valid range is 0 to 7. Values 0 to 6 index helpTopics rows, and 7 selects the About
	 * page.
	 */
	private short section;

	// {title, line1, line2, ...}

	String[][] helpTopics = {
			// Hot Items
			{ Strings.get("TITLE_HELP_HOT_ITEM"), Strings.get("HELP_HOT_ITEM_0"),
					Strings.get("HELP_HOT_ITEM_1"), Strings.get("HELP_HOT_ITEM_2"),
					Strings.get("HELP_HOT_ITEM_3"), Strings.get("HELP_HOT_ITEM_4"),
					Strings.get("HELP_HOT_ITEM_5"), Strings.get("HELP_HOT_ITEM_6"),
					Strings.get("HELP_HOT_ITEM_7"), Strings.get("HELP_HOT_ITEM_8") },

			// Hot List
			{ Strings.get("TITLE_HELP_HOT_LIST"), Strings.get("HELP_HOT_LIST_0"),
					Strings.get("HELP_HOT_LIST_1"), Strings.get("HELP_HOT_LIST_2"),
					Strings.get("HELP_HOT_LIST_3"), Strings.get("HELP_HOT_LIST_4") },

			// Find It
			{ Strings.get("TITLE_HELP_FIND_IT"), Strings.get("HELP_FIND_IT_0"),
					Strings.get("HELP_FIND_IT_1"), Strings.get("HELP_FIND_IT_2"),
					Strings.get("HELP_FIND_IT_3"), Strings.get("HELP_FIND_IT_4"),
					Strings.get("HELP_FIND_IT_5"), Strings.get("HELP_FIND_IT_6"),
					Strings.get("HELP_FIND_IT_7"), Strings.get("HELP_FIND_IT_8"),
					Strings.get("HELP_FIND_IT_9"), Strings.get("HELP_FIND_IT_10"),
					Strings.get("HELP_FIND_IT_11") },

			// Search Results
			{ Strings.get("TITLE_HELP_SR"), Strings.get("HELP_SR_0"), Strings.get("HELP_SR_1"),
					Strings.get("HELP_SR_2"), Strings.get("HELP_SR_3"), Strings.get("HELP_SR_4"),
					Strings.get("HELP_SR_5"), Strings.get("HELP_SR_6"), Strings.get("HELP_SR_7"),
					Strings.get("HELP_SR_8") },

			// Item Detail
			{ Strings.get("TITLE_HELP_ITEM_DETAIL"), Strings.get("HELP_ITEM_DETAIL_0"),
					Strings.get("HELP_ITEM_DETAIL_1"), Strings.get("HELP_ITEM_DETAIL_2"),
					Strings.get("HELP_ITEM_DETAIL_3"), Strings.get("HELP_ITEM_DETAIL_4"),
					Strings.get("HELP_ITEM_DETAIL_5"), Strings.get("HELP_ITEM_DETAIL_6"),
					Strings.get("HELP_ITEM_DETAIL_7"), Strings.get("HELP_ITEM_DETAIL_8"),
					Strings.get("HELP_ITEM_DETAIL_9") },

			// My Ebay
			{ Strings.get("TITLE_HELP_MY_EBAY"), Strings.get("HELP_MY_EBAY_0"),
					Strings.get("HELP_MY_EBAY_1"), Strings.get("HELP_MY_EBAY_2"),
					Strings.get("HELP_MY_EBAY_3"), Strings.get("HELP_MY_EBAY_4"),
					Strings.get("HELP_MY_EBAY_5"), Strings.get("HELP_MY_EBAY_6"),
					Strings.get("HELP_MY_EBAY_7"), Strings.get("HELP_MY_EBAY_8"),
					Strings.get("HELP_MY_EBAY_9"), Strings.get("HELP_MY_EBAY_10"),
					Strings.get("HELP_MY_EBAY_11"), Strings.get("HELP_MY_EBAY_12") },

			 // Alerts
			{ Strings.get("TITLE_HELP_ALERTS"), Strings.get("HELP_ALERTS_0"),
					Strings.get("HELP_ALERTS_1"), Strings.get("HELP_ALERTS_2"),
					Strings.get("HELP_ALERTS_3"), Strings.get("HELP_ALERTS_4"),
					Strings.get("HELP_ALERTS_5"), Strings.get("HELP_ALERTS_6"),
					Strings.get("HELP_ALERTS_7"), Strings.get("HELP_ALERTS_8"),
					Strings.get("HELP_ALERTS_9"), Strings.get("HELP_ALERTS_10"),
					Strings.get("HELP_ALERTS_11"), Strings.get("HELP_ALERTS_12"),
					Strings.get("HELP_ALERTS_13") },

		};

	public HelpScreen(Object[] params) {
		super(Strings.get("TITLE_HELP"), -1, false);

		// Both values are parsed in one try. If params[1] is missing or is not a Short,
		// lastScreenId may already be set from params[0], but the catch resets it to 0 along with
		// section.
		try {
			lastScreenId = ((Integer) params[0]).intValue();
			section = ((Short) params[1]).shortValue();
		} catch (Throwable t) {
			lastScreenId = 0;
			section = 0;
		} // try-catch

		setStatusText(Strings.get("CMD_BACK"), -3);

		// The cases 0 to 6 rely on helpTopics having exactly seven rows. Adding a topic needs both
		// a new row and a new case here.
		switch (section) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			buildSection(section);
			break;

		case 7:
			setSubtitle(Strings.get("TITLE_ABOUT"));
			buildAboutInfo();
			break;

		// Returning here skips showScreen, the currentScreen assignment and refresh, so the
		// constructed object is never displayed.
		default:
			// unknown section: screen is not shown
			return;
		}

		app.showScreen(this);
		app.currentScreen = this;

		refresh();
	} // constructor

	/**
	 * Nothing is fetched here. The flag only turns later calls into no-ops.
	 */
	public void loadData() {
		if (loaded)
			return;

		loaded = true;
	}

	public void buildAboutInfo() {
		// app.logo is a shared widget, so its width and alignment are changed for every other
		// screen that shows it.
		app.logo.setWidth(contentWidth);
		app.logo.setAlignment(2);
		addWidget(app.logo, margin, 5);

		TextLabel t;

		t = new TextLabel(Strings.get("APP_NAME"), 0x000000, 0xffffff, boldFont,
				contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);

		t = new TextLabel(Strings.get("TEXT_VERSION") + AppConfig.versionBuild, 0x000000,
				0xffffff, smallFont, contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);

		t = new TextLabel(Strings.get("COPYRIGHT"),  0x000000, 0xffffff, smallFont,
				contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);

		t = new TextLabel(Strings.get("ABOUT_TEXT"), 0xa9a9a9,
				0xffffff, smallFont, contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);
		
		t = new TextLabel(Strings.get("SYS_INFO"), 0xffffff, grayColor,
                smallFont, contentWidth);
        t.setAlignment(2);
        addWidget(t, margin, 5);


		t = new TextLabel(Strings.get("HEAP_SIZE"), 0x000000, 0xffffff, boldFont,
				contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);

		// The number is inserted by replacing the "<bytes>" placeholder in the localized template.
		// For example, a totalMemory of 2097152 turns "<bytes>" into "2097152".
		t = new TextLabel(AppConfig.replaceAll(Strings.get("HEAP_TOTAL"), "<bytes>", ""
				+ Runtime.getRuntime().totalMemory()), 0x000000, 0xffffff,
				smallFont, contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);

		t = new TextLabel(AppConfig.replaceAll(Strings.get("HEAP_USED"), "<bytes>", ""
				+ Runtime.getRuntime().freeMemory()), 0x000000, 0xffffff,
				smallFont, contentWidth);
		t.setAlignment(2);
		addWidget(t, margin, 5);

		// If opening the connection or reading a size throws, the remaining storage lines are left
		// out without a message. The finally block still closes the connection either way.
		try {
			openConnection();

			t = new TextLabel(Strings.get("RMS_SIZE"), 0x000000, 0xffffff, boldFont,
					contentWidth);
			t.setAlignment(2);
			addWidget(t, margin, 5);

			t = new TextLabel(AppConfig.replaceAll(Strings.get("RMS_USED"), "<bytes>",
					"" + connection.getSize()), 0x000000, 0xffffff, smallFont,
					contentWidth);
			t.setAlignment(2);
			addWidget(t, margin, 5);

			t = new TextLabel(AppConfig.replaceAll(Strings.get("RMS_AVAILABLE"),
					"<bytes>", "" + connection.getSizeAvailable()), 0x000000, 0xffffff,
					smallFont, contentWidth);
			t.setAlignment(2);
			addWidget(t, margin, 5);
		} catch (Throwable ex) {
		} finally {
			closeConnection();
		} // try-catch
	}

	public void buildSection(short section) {

		setSubtitle(helpTopics[section][0]);

		TextLabel t;

		// The loop starts at 1 because slot 0 is the topic title, already used as the subtitle.
		for (int i = 1; i < helpTopics[section].length; i++) {
			t = new TextLabel(helpTopics[section][i], 0x000000, 0xffffff,
					smallFont, contentWidth);
			t.setAlignment(1);
			// Lines whose text is empty are skipped, so a topic can show fewer rows than its array
			// has entries.
			if (t.getFullText().length() > 0)
				addWidget(t, margin, 5);
		} // for

	}

	/**
	 * A widget value of -3 matches the status command registered in the constructor with
	 * setStatusText(..., -3), so that command leads back.
	 */
	public void onFocus(Widget w) {
		switch (w.getValue()) {
		case -3:
			goBack();
			break;
		}
	}

	public void keyPressed(int code) {
		super.keyPressed(code);
	}

} // class HelpScreen
