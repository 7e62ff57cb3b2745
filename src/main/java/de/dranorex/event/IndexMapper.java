/*
 * Declares one callback that maps an int index to another int.
 */
package de.dranorex.event;

public interface IndexMapper {
    int mapIndex(int index);
}
