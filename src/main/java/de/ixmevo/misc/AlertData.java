/*
 * Plain holder for a Vector of alert items and a title preset to "Achtung".
 */
package de.ixmevo.misc;

import java.util.Vector;

public class AlertData {

	public Vector items=new Vector();
	public String title="Achtung";
}
