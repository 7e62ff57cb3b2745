package de.dranorex.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text label preceded by a square box whose side equals the font height.
 */
public final class CheckBox extends TextLabel {
	private boolean boxChecked;
	private int crossColor; // default black

	private final int boxSize;
	public boolean hasFocus = false;

	//~ Constructors ///////////////////////////////////////////////////////////

	/**
	 * Creates a new CheckBox object.
	 */
	public CheckBox( String str, int textColor, int color, Font font ) {
		super( str, textColor, font );
		boxSize = font.getHeight();
		// Only the first and third constructors set the cross colour; the second leaves 0, which
		// is black.
		crossColor = color;
		setFocused( true );
	} // end of CheckBox(String, int, int, Font)

	/**
	 * Creates a new CheckBox object.
	 */
	public CheckBox( String str, int textColor, int bgColor, Font font, int width ) {
		// The label gets the width left beside the box.
		super( str, textColor, bgColor, font, width - font.getHeight() );
		boxSize = font.getHeight();
		setFocused( true );
	} // end of CheckBox(String, int, int, Font, int)

	/**
	 * Creates a new CheckBox object.
	 */
	public CheckBox( String str, int textColor, int bgColor, int color, Font font, int width ) {
		super( str, textColor, bgColor, font, width - font.getHeight() );
		crossColor = color;
		boxSize = font.getHeight();
		setFocused( true );
	} // end of CheckBox(String, int, int, int, Font, int)

	//~ Methods ////////////////////////////////////////////////////////////////

	public void paint( Form form, Graphics g, int x, int y, boolean focus ) {
		hasFocus = focus;

		int textX = x;


		// box
		g.setColor( 0xffffff );
		// The box is one pixel short of boxSize, e.g. a 12 px font gives an 11x11 fill.
		g.fillRect( x, y, boxSize - 1, boxSize - 1 );

		if ( focus ) {
			g.setColor( crossColor );
			g.drawRect( x, y, boxSize - 1, boxSize - 1 );
			// Focus is shown by a two-pixel border.
			g.drawRect( x + 1, y + 1, boxSize - 3, boxSize - 3 );
		} // end of if
		else {
			g.setColor( 0xA9A9A9 );
			g.drawRect( x, y, boxSize - 1, boxSize - 1 );
		} // end of else

		// cross
		if ( boxChecked ) {
			g.setColor( crossColor );
			g.drawLine( x, y, x + boxSize - 1, y + boxSize - 1 );
			g.drawLine( x + boxSize - 1, y, x, y + boxSize - 1 );
		} // end of if

		// text
		super.paint( form, g, textX + boxSize, y, false );
	} // end of paint()

	public void setChecked( boolean val ) {
		this.boxChecked = val;
		refresh();
	}

	public boolean isBoxChecked() {
		return boxChecked;
	}

	/**
	 * Text layout excludes the box column.
	 */
	protected int getContentWidth() {
		return getWidth() - boxSize;
	}
}
