package de.dranorex.event;

import de.dranorex.gui.Widget;

/**
 * Notified with the widget that focus is leaving when focus moves.
 */
public interface ComponentFocusListener {
    void onFocus(Widget from);
}
