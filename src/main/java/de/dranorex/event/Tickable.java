package de.dranorex.event;

/**
 * Implemented by objects that must react on each tick.
 */
public interface Tickable {

    void onTick();

}
