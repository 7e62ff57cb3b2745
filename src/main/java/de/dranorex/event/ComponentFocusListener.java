package de.dranorex.event;

import de.dranorex.gui.Widget;

/**
 * Notified with the widget that is activated: FIRE on the focused widget, or a tap released on it.
 */
public interface ComponentFocusListener {
    void onFocus(Widget widget);
}
