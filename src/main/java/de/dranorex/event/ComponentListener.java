package de.dranorex.event;

import de.dranorex.gui.Widget;

/**
 * Callback that receives the widget which emitted an event.
 */
public interface ComponentListener {

    /**
     * Dispatch event for an source specified by param
     */
    void onComponent(Widget source);

}
