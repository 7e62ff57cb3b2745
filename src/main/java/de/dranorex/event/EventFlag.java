/*
 * Declares an empty marker interface; implementers supply no methods at all.
 */
package de.dranorex.event;

public interface EventFlag {

}
