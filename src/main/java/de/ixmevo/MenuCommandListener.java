/*
 * Turns screen-type commands into presses on the canvas, so that the command menu and the soft
 * keys go through the same key handling. A command with priority 1 is delivered as the right soft
 * key and one with priority 2 as the left one.
 */
package de.ixmevo;

import de.ixmevo.misc.AppConfig;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Forwards screen commands to the canvas as soft key presses.
 */
class MenuCommandListener implements CommandListener {
    
    private DisplayCanvas screen = null;
    
    public MenuCommandListener(DisplayCanvas scr) {
        screen = scr;
    }
    
    public void commandAction(Command command, Displayable d) {
        // Without a canvas there is nowhere to deliver the key, so the command is dropped.
        if (screen == null) return;

        int type = command.getCommandType();

        switch(type) {
            case Command.SCREEN:
                // Commands of any other type, and screen commands with any other priority, fall
                // through without effect.
                switch(command.getPriority()) {
                    case 1:
                        screen.keyPressed(AppConfig.rightSoftKey);
                        break;
                    case 2:
                        screen.keyPressed(AppConfig.leftSoftKey);
                        break;
                }
                break;
        }
    }
}
