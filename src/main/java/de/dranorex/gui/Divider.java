package de.dranorex.gui;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontal rule; a line height above 1 is drawn as a filled bar, otherwise as a stroked line.
 */
public class Divider extends Widget {

	//~ Instance/static variables/initializers /////////////////////////////////

	private int strokeStyle;

	private int lineWidth;

	private int lineHeight;

	private int offset;

	private int color;

	private int bgColor;

	// widget to align with
	private Widget anchorItem;

	//~ Constructors ///////////////////////////////////////////////////////////

	public Divider( int strokeStyle, int lineWidth, int lineHeight, int offset, int color, int bgColor ) {
		super( bgColor );
		setWidth( lineWidth );
		super.setHeight( lineHeight );
		setFocused( false );
		this.strokeStyle = strokeStyle;
		this.lineWidth = lineWidth;
		this.lineHeight = lineHeight;
		this.offset = offset;
		this.color = color;
		this.bgColor = bgColor;
		this.anchorItem = null;
	} // end of Divider(int, int, int, int, int, int)

	//~ Methods ////////////////////////////////////////////////////////////////

	public void paint( Form form, Graphics g, int x, int y, boolean selected ) {
		// The graphics state is saved so that later widgets are drawn with their own stroke and
		// colour.
		int oldStrokeStyle = g.getStrokeStyle();
		int oldColor = g.getColor();

		// set alignments and styles
		g.setColor( color );

		int off = offset;

		if ( anchorItem != null ) {
			// When anchored, the divider aligns with that widget's left edge instead of the fixed
			// offset.
			off = anchorItem.getLeft();
		}

		if ( lineHeight > 1 ) {
			// Colour -1 means invisible: nothing is drawn, but the space is still taken up.
			if ( color != -1 ) {
				g.fillRect( x + off, y, lineWidth, lineHeight );
			} // end of if
		} // end of if
		else {
			g.setStrokeStyle( strokeStyle );

			if ( color != -1 ) {
				// The stroked line ends at x + off + lineWidth, one pixel wider than the filled
				// bar.
				g.drawLine( x + off, y, x + off + lineWidth, y );
			} // end of if

			g.setStrokeStyle( oldStrokeStyle );
		} // end of else

		// restore attributes
		g.setColor( oldColor );
	} // end of paint(Form, Graphics, int, int, boolean)

}
