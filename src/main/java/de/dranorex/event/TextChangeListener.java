package de.dranorex.event;

/**
 * Notified by a TextLabel after its text is set.
 */
public interface TextChangeListener {

    /**
     * Takes no arguments, so a listener must read the new text from the label itself.
     */
    void onTextChanged();

}
