/*
 * Form that forwards focus events to an assigned listener and gives the soft keys fixed roles: the
 * right one returns the display to returnScreen.
 */
package de.ixmevo;

import javax.microedition.lcdui.Command;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.gui.Form;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;

public class WrapperScreen extends Form implements ComponentFocusListener
{
	private static WrapperScreen sharedInstance = null;
	
	public Form returnScreen;
	
	public ComponentFocusListener listener;
	
	public WrapperScreen( int mode )
	{
		super( mode );
	}
	
	public void removeCommand( Command cmd ){}
	
	public void onFocus( Widget w )
	{
		if( listener != null )
		{
			listener.onFocus( w );
		}
		
	}
	
	public void keyPressed( int key )
	{
		if( key == AppConfig.leftSoftKey )
		{
			// The left soft key is dispatched as (-1, 8) and then also passed to the form below.
			dispatchKey( -1, 8 );
		}
		
		if( key == AppConfig.rightSoftKey )
		{
			display.setCurrent( returnScreen );
		}
		else
		{
			super.keyPressed( key );
		}
	}
	
	public void keyReleased( int key )
	{
	}
}
