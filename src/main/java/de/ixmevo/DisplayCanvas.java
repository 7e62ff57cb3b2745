/*
 * Shows a full-screen canvas and hands painting and key events to whichever Form is set as the
 * current screen. Pointer events are ignored. setScreen hides the old form, binds the new one to
 * this canvas, repaints and then shows it. Only on one handset setting are two blank soft-key
 * commands added, and their events go to MenuCommandListener.
 */
package de.ixmevo;

import de.dranorex.gui.Form;
import de.ixmevo.misc.AppConfig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class DisplayCanvas extends Canvas {

	/**
	 * Forwards drawing and key events to the current screen.
	 */

	public DisplayCanvas() {
		setFullScreenMode(true);
		// Both config strings must match. The commands get a single-space label, so the soft keys
		// show no visible text.
		if(AppConfig.handsetModel.equals("mda") && AppConfig.useCommands.equals("1")) {
			setCommandListener(new MenuCommandListener(this));
			final Command LEFT_COMMAND = new Command(" ", Command.SCREEN, 1);
			final Command RIGHT_COMMAND = new Command(" ", Command.SCREEN, 2);
			addCommand(LEFT_COMMAND);
			addCommand(RIGHT_COMMAND);
		}
	}

	private Form screen;

	public void paint(Graphics g) {
		// Any Throwable raised by the form while painting is caught and dropped, so a failing form
		// does not end the paint call.
		try {
			if (screen != null)
				screen.paint(g);
		} catch (Throwable t) {
		}
	} // paint

	protected void keyPressed(int code) {
		if (screen != null) {
			screen.keyPressed(code);
		}
	}

	protected void keyReleased(int code) {
		if (screen != null) {
			screen.keyReleased(code);
		}
	}

	protected void keyRepeated(int code) {
		if (screen != null) {
			screen.keyRepeated(code);
		}
	}

	protected void pointerDragged(int x, int y) {

	}

	protected void pointerPressed(int x, int y) {

	}

	protected void pointerReleased(int x, int y) {

	}

	protected void showNotify() {
		super.showNotify();
		if (screen != null)
			screen.showNotify();
		repaint();
	}

	protected void hideNotify() {
		if (screen != null)
			screen.hideNotify();
		super.hideNotify();
	}

	public void setScreen(Form screen) {
		// Hiding comes before the swap so that the outgoing form receives hideNotify. The
		// showNotify call at the end then reaches the new form.
		hideNotify();
		this.screen = screen;
		// The argument is dereferenced here, so passing null throws NullPointerException.
		this.screen.setCanvas(this);
		repaint();
		showNotify();
	}

} // DisplayCanvas
