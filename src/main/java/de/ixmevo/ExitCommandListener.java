/*
 * Handles any command by destroying the EbayMain application unconditionally and then notifying
 * the platform it is destroyed, regardless of which command or displayable triggered it.
 */
package de.ixmevo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
* is called when exit command is selected
*/
class ExitCommandListener implements CommandListener {

    private EbayMain app;
    
    public ExitCommandListener( EbayMain app ) {
        super();
        this.app = app;
    }
    
    public void commandAction( Command command, Displayable displayable ) {
       app.destroyApp(true);
       app.notifyDestroyed();
    } 
    
}
