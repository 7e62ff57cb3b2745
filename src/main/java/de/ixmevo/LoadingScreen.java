/*
 * Builds a wait screen from positional params: [0] screen title, [1] title line, [2] subtitle, [3]
 * mode, [4] status text, [5] target ServiceScreen. params[0] and params[5] are read without a
 * guard, so the array needs at least six elements. Mode 5 shows an animated spinner with Cancel,
 * while other modes other than -1 show a static icon with OK. Confirming with the command or FIRE
 * hands control to the target through onShow.
 */
package de.ixmevo;

import de.dranorex.gui.AnimatedImage;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.LocaleConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class LoadingScreen extends ServiceScreen {

	private ImageWidget icon;
	private String title;
	private String subtitle;
	private String text;
	private int mode = -1;
	private ServiceScreen target = null;
	private TextLabel statusLabel = null;
	private boolean cancelRequested = false;

	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);

	public LoadingScreen(Object[] params) {
		super((String) params[0], -1, false);

		try {
			title = (String) params[1];
		} catch (Throwable t) {
			title = null;
		} // try-catch

		try {
			subtitle = (String) params[2];
		} catch (Throwable t) {
			subtitle = null;
		} // try-catch

		try {
			mode = ((Integer) params[3]).intValue();
		} catch (Throwable t) {
			mode = -1;
		} // try-catch

		try {
			text = (String) params[4];
		} catch (Throwable t) {
			text = null;
		} // try-catch

		// Only params[5] is null-checked before the cast. A value of the wrong type is caught and
		// leaves target null, which disables every handover.
		if (params[5] != null)
			try {
				target = (ServiceScreen) params[5];
			} catch (Throwable t) {
				target = null;
			} // try-catch

		TextLabel t;
		LayoutPanel l;

		if (title != null) {
			t = new TextLabel(title, 0x5f5f5f, -1, smallFont,
					contentWidth);
			t.setAlignment(2);
			addWidget(t, margin, 5);
		} // if

		if (subtitle != null) {
			t = new TextLabel(subtitle, 0x000000, -1, font, contentWidth);
			t.setFont(font);
			t.setAlignment(2);
			addWidget(t, margin, 5);
			t = null;
		} // if

		switch (mode) {
		case 5:
			// Both size arguments are one sixteenth of the sprite width. For example, a 320-wide
			// sprite gives 20.
			refresher = new AnimatedImage(app.loadingSprite, app.loadingSprite.getWidth() / 16, app.loadingSprite
					.getWidth() / 16, 16);
			l = new LayoutPanel(1);
			l.setWidth(contentWidth);
			l.addChild(refresher, 2);
			addWidget(l, margin, 5);
			l = null;
			break;

		default:
			if (mode != -1) {
				icon = selectIcon(mode);
				l = new LayoutPanel(1);
				l.addChild(icon, 2);
				l.setWidth(contentWidth);
				addWidget(l, margin, 5);
				l = null;
			}
			break;
		} // switch

		// When wait messages are on, they replace the text given in params[4]. If fetching one
		// fails, the params text is kept.
		if (app.showWaitMessages) {
			try {
				text = LocaleConfig.nextWaitMessage();
			} catch (Throwable t2) {
			}
		}

		// A single space stands in when there is no text, so the label always exists for onFocus
		// to overwrite with the cancel message.
		statusLabel = new TextLabel(text != null ? text : " ", 0x5f5f5f,
				-1, smallFont, contentWidth);
		statusLabel.setAlignment(2);
		addWidget(statusLabel, margin, 10);

		setOptions(null, null);
		if (mode == 5)
			setStatusText(cmdCancel, -3);
		else 
			setStatusText(cmdOk, -3);
	}

	/**
	 * Modes 1, 2 and 6 have their own icons, and any other value falls back to the error symbol.
	 */
	private ImageWidget selectIcon(int mode) {
		ImageWidget res = null;
		switch (mode) {
		case 1:
			res = app.errorSymbol;
			break;

		case 2:
			res = app.searchIcon;
			break;

		case 6:
			res = app.bellIcon;
			break;

		default:
			res = app.errorSymbol;
			break;
		} // switch
		return res;
	} // selectIcon

	public void onFocus(Widget w) {
		if (w.getValue() == pendingCommand
				&& target != null) {
			// handle "cancel" for scrolling loading screen
			if (mode == 5) {
				// The flag makes repeated presses start only one handover thread. onShow(4000)
				// then runs off the event thread while the label shows the cancel text.
				if (!cancelRequested) {
					cancelRequested = true;
					statusLabel.setText(Strings.get("LOADING_CANCEL"));
					new Thread() {
						public void run() {
							target.onShow(4000);
						}
					}.start();
				}

			} else {
				// move to target screen immediately
				target.onShow(1000);
			}
		}
	}

	public void keyPressed(int code) {
		int keyCode = 0;
		try {
			// getGameAction can throw for a key code with no game action. The caught case leaves
			// keyCode 0, which sends the key to the base screen.
			keyCode = getGameAction(code);
		} catch (Throwable t) {
		}
		// In mode 5, FIRE does not skip ahead. Cancelling there goes only through the command path
		// in onFocus.
		if (keyCode == Canvas.FIRE && target != null && mode != 5) {
			// "FIRE" key: move to target screen immediately
			target.onShow(1000);
		} else {
			super.keyPressed(code);
		}
	}

} // class LoadingScreen
