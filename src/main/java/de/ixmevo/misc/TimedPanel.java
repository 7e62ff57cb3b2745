/*
 * Builds a Container with the given size and background colour, then calls setValue(2000).
 */
package de.ixmevo.misc;

import de.dranorex.gui.Container;

public class TimedPanel extends Container {

	public TimedPanel(int width,int height,int bgColor) {

		super(width,height,bgColor);
		setValue(2000);
	}
}
