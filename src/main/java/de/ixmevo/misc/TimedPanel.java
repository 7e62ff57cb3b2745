package de.ixmevo.misc;

import de.dranorex.gui.Container;

public class TimedPanel extends Container {

	/**
	 * Container that sets its value to 2000 when it is created.
	 */
	public TimedPanel(int top,int bottom,int left) {

		super(top,bottom,left);
		setValue(2000);
	}
}
