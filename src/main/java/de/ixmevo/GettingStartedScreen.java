package de.ixmevo;

import de.dranorex.gui.Container;
import de.dranorex.gui.Divider;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LocaleConfig;

public class GettingStartedScreen extends ServiceScreen {

	private String[] lines;

	public GettingStartedScreen(Object[] params) {
		super(Strings.get("TITLE_GETTING_STARTED"), -1, false);

		lines = new String[] { Strings.get("GETTING_STARTED_0_HEADER"),
				Strings.get("GETTING_STARTED_1"), Strings.get("GETTING_STARTED_2_HEADER"),
				Strings.get("GETTING_STARTED_3"), Strings.get("GETTING_STARTED_4"),
				Strings.get("GETTING_STARTED_5"), Strings.get("GETTING_STARTED_6"),
				Strings.get("GETTING_STARTED_7"), Strings.get("GETTING_STARTED_8_HEADER"),
				Strings.get("GETTING_STARTED_9"), Strings.get("GETTING_STARTED_10"),
				Strings.get("GETTING_STARTED_11") };

		// The tab widgets belong to the app, not to this screen. Their background and border
		// colours are set to -1 in place, so the change stays on those objects after this screen
		// is left.
		for (int i = 0; i < app.tabs.length; i++) {
			app.tabs[i].setBackgroundColor(-1);
			app.tabs[i].setBorderColor(-1);
		} // for i

		// If params is null or params[0] is not an Integer, the exception is swallowed and
		// lastScreenId keeps its inherited value.
		try {
			if (params.length >= 1) {
				lastScreenId = ((Integer) params[0]).intValue();
			}
		} catch (Exception e) {
		}

		Widget t;

		for (int i = 0; i < lines.length; i++) {

			// The header indices 0, 2 and 8 must match the entries whose keys end in _HEADER in
			// the lines array. Reordering that array without updating these cases mis-styles the
			// text.
			switch (i) {
			case 0:
			case 2:
			case 8:
				t = new TextLabel(lines[i], 0xffffff, grayColor, boldFont,
						contentWidth);
				break;

			default:
				t = new TextLabel(lines[i], 0x000000, 0xffffff, smallFont,
						contentWidth);
				break;
			} // switch

			t.setFocused(false);
			addWidget(t, margin, 5);

			if (i == 3) {
				// The tab is centered across the full screen width. For example, a 240-wide screen
				// and a 40-wide tab give x = (240 - 40) / 2 = 100.
				addWidget(app.tabs[0], (getWidth() - app.tabs[0].getWidth())
						/ 2, 5);
			}

			if (i == 4) {
				addWidget(app.tabs[1], (getWidth() - app.tabs[1].getWidth())
						/ 2, 5);
			}

			if (i == 5) {
				addWidget(app.tabs[2], (getWidth() - app.tabs[2].getWidth())
						/ 2, 5);
			}

			if (i == 6) {
				addWidget(app.tabs[3], (getWidth() - app.tabs[3].getWidth())
						/ 2, 5);
			}
			if (i == 8) {
				// show dummy "bid" screen
				Container c = new Container(contentWidth, -1, -1);
				c.setFocused(false);
				c.setGradient
				(ServiceScreen.colorFrame, 0xffffff, 200);
				c.setBorderColor(0x000000);
				LayoutPanel lp = new LayoutPanel(2);
				lp.addChild(app.bidIcon, 1);
				lp.addChild(new TextLabel(Strings.get("TEXT_PLACE_NEW_BID"), 0x000000,
						-1, smallFont, contentWidth - app.bidIcon.getWidth()),
						1);
				lp.setFocused(false);
				c.addChild(lp);
				lp = new LayoutPanel(1);
				lp.setFocused(false);
				lp.addChild(new Divider(1, contentWidth,
						1, 0x000000, dividerColor, -1),
						1);
				c.addChild(lp);
				TextLabel p = new TextLabel(Strings.get("TEXT_CURRENT_BID") + " 9.99",
						0x000000, -1, smallFont, contentWidth);
				p.setAlignment(2);
				lp = new LayoutPanel(1);
				lp.addChild(p, 1);
				c.addChild(lp);
				lp = new LayoutPanel(3);
				// The currency label is picked from currencyCodes by the index from
				// getSiteIndex(), so that array must have an entry for each site index.
				TextLabel h = new TextLabel(LocaleConfig.currencyCodes[AppConfig
						.getSiteIndex()], 0x000000, -1, smallFont, contentWidth / 4);
				h.setAlignment(3);
				// The amount box gets whatever width is left after the stepping icon, the currency
				// label and a 5-pixel gap. For example, 200 - 16 - 50 - 5 = 129.
				int ew = contentWidth - app.steppingIcon.getWidth() - h.getWidth() - 5;
				Widget e = new TextLabel("10.49", 0x000000, 0xffffff,
						0xffffff, 0, smallFont, ew); 
				lp.addChild(h,1);
				lp.addChild(e,1);
				lp.addChild(app.steppingIcon,1);
				e.setBorderColor(0x000000);
				c.addChild(lp);
				addWidget(c, margin, 5);
			}

			if (i == 9) {
				// show dummy "buy" screen
				Container c = new Container(contentWidth, -1, -1);
				c.setFocused(false);
				c.setGradient
				(ServiceScreen.colorFrame, 0xffffff, 200);
				c.setBorderColor(0x000000);
				LayoutPanel lp = new LayoutPanel(2);
				lp.addChild(app.bidIcon, 1);
				// The buy price text is assembled as prompt, space, currency code for the current
				// site, then " 4.21".
				lp.addChild(new TextLabel(Strings.get("TEXT_BUY_ITEM_NOW") + " " + LocaleConfig.currencyCodes[AppConfig.getSiteIndex()] + " 4.21",
						0x000000, -1, smallFont, contentWidth - app.bidIcon.getWidth()),
						1);
				lp.setFocused(false);
				c.addChild(lp);
				lp = new LayoutPanel(1);
				lp.setFocused(false);
				lp.addChild(new Divider(1, contentWidth,
						1, 0x000000, dividerColor, -1),
						1);
				c.addChild(lp);
				lp = new LayoutPanel(2);
				TextLabel p = new TextLabel("Enter PIN:",
						0x000000, -1, smallFont, contentWidth/3);
				p.setAlignment(3);
				// The PIN box fills what remains after the label and a 5-pixel gap. The label is a
				// third of contentWidth, so the box gets roughly two thirds minus 5.
				int pw = contentWidth - p.getWidth() - 5;
				Widget e = new TextLabel("****", 0x000000, 0xffffff,
						0xffffff, 0, smallFont, pw); 
				lp.addChild(p, 1);
				lp.addChild(e, 1);
				e.setBorderColor(0x000000);
				c.addChild(lp);
				addWidget(c, margin, 5);
			}

			if (AppConfig.carrierBranding.equals("1")) {
				if (i == 0) {
				t = new TextLabel(Strings.get("GETTING_STARTED_BRANDED"), 0x000000,
					0xffffff, smallFont, contentWidth);
				addWidget(t, margin, 5);
				} // if
			}

		} // for i

		setStatusText(cmdBack, -3);

	} // GettingStartedScreen ctor

	/**
	 * The right soft key always jumps to screen 0, whatever lastScreenId holds. All other keys go
	 * to the base screen.
	 */
	public void keyPressed(int code) {
		if (code == AppConfig.rightSoftKey) {
			app.showScreen(0, null);
		} else {
			super.keyPressed(code);
		} // if
	}

} // class GettingStartedScreen
