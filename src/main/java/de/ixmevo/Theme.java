package de.ixmevo;

/**
 * The colours of the look in force. The app has one look, so the store hands out this theme.
 */
public class Theme {

	/** Start colour of the splash progress bar, whose gradient ends in 0x99ccff. */
	public static int progressColor = 0x214ea1;

	/**
	 * Returns the theme in force.
	 */
	public Theme current() {
		// There is no lookup: the instance this is called on is the theme.
		return this;
	}
}
