/*
 * Abstract base for the app's screens: it holds the static fonts, colors and application reference
 * that subclasses share, and sizes each screen's content area from the inherited screenWidth.
 * Subclasses override loadData to fill themselves.
 */
package de.ixmevo;

import javax.microedition.lcdui.Font;

import de.dranorex.gui.Form;

public abstract class BaseScreen extends Form
{
	
	public static Font smallFont = Font.getFont( 0, 0, Font.SIZE_SMALL );
	public static Font mediumFont = Font.getFont( 0, 0, Font.SIZE_MEDIUM );
	
	public static Font underlinedFont = Font.getFont( 0, Font.STYLE_UNDERLINED, Font.SIZE_SMALL );
	
	public static Font boldFont = Font.getFont( 0, Font.STYLE_BOLD, Font.SIZE_SMALL );
	public static Font boldUnderlinedFont = Font.getFont( 0, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL );
	
	public static Font monospaceFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	
	public boolean loaded = false;
	
	public boolean active;
	
	public int contentWidth;
	
	/**
	 * Integer percent of screenWidth, truncated: a 240-pixel screen gives 7 here and a
	 * contentWidth of 225.
	 */
	public int margin = screenWidth * 3 / 100;
	
	public static EbayMain app;
	
	public static int greenColor = 192784672;
	
	public static int grayColor = 8421504;
	
	public static int dividerColor = grayColor;
	
	
	
	public BaseScreen( int scrollBarStyle )
	{
		super( scrollBarStyle );
		
		contentWidth = screenWidth * 94 / 100;
	}
		
	public void showNotify()
	{
		super.showNotify();
	}
	
	public void loadData(){};
}
