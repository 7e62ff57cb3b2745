/*
 * Declares one callback that receives a single int, passed as index.
 */
package de.dranorex.event;

public interface IntListener {
    void onValue(int index);
}
