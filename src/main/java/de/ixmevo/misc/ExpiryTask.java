/*
 * When the timer fires, it marks its HttpRequest cancelled, then closes it.
 */
package de.ixmevo.misc;

import java.util.TimerTask;

class ExpiryTask extends TimerTask {

	private HttpRequest owner=null;

	public ExpiryTask(HttpRequest owner) {

		this.owner=owner;
	}

	public synchronized void run() {

		if(owner!=null) {
			owner.cancelled=true;
			owner.close();
		}
	}
}
