package de.ixmevo;

/** 
 *  A class for a delayed screen change (loading, etc)
 */
class DelayedTask extends Thread {
	
	private BaseScreen target = null;
	
	public DelayedTask( BaseScreen screen ) {
		target = screen;
	}
	
	/**
	 * The short sleep lets the current screen change finish before loadData runs on this thread.
	 */
	public void run() {
		try { sleep( 10 ); } catch( InterruptedException e ) {}
		if ( target == null ) { 
			start();
		}
		else {
			target.loadData();
		}
	}
}
