/*
 * A timer task that refreshes a SearchScreen's filter when the input belongs to one, flags a
 * pending key and re-masks masked text.
 */
package de.ixmevo;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
	private MultiTapInput refreshState = null;

	public RefreshTask(MultiTapInput trg) {
		refreshState = trg;
	}

	public void run() {
		if (refreshState.owner instanceof SearchScreen) {
			((SearchScreen) refreshState.owner).updateFilter();
		}
		refreshState.newKeyPending = true;
		if (refreshState.target.isMasked()) {
			refreshState.maskText();
		}
	}
}
