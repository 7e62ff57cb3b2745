package de.dranorex.gui;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Cycles the spinner frames "/ld1.png" to "/ld15.png" in the target image.
 */
class SpinnerTask extends TimerTask {

	//~ Instance/static variables/initializers /////////////////////////////////

	int frame = 1;

	private ImageWidget target = null;

	//~ Constructors ///////////////////////////////////////////////////////////

	/**
	 * Creates a new SpinnerTask object.
	 *
	 * @param target image widget that shows the animation frames
	 */
	public SpinnerTask( ImageWidget target ) {
		this.target = target;
	} // end of SpinnerTask()

	//~ Methods ////////////////////////////////////////////////////////////////

	/**
	 * Shows the next animation frame, cycling through frames 1 to 15.
	 */
	public void run() {
		if ( target == null ) {
			return;
		} // end of if (target == null)

		try {
			// Each frame is loaded from a resource on every tick; a failed load is skipped without
			// stopping the cycle.
			Image image = Image.createImage( "/ld" + String.valueOf( frame ) + ".png" );

			target.setImage( image );
			image = null;
		} // end of try
		catch ( Throwable e ) {
		} // end of catch

		frame++;

		if ( frame > 15 ) {
			frame = 1;
		} // end of if (frame > 15)
	} // end of run()
}
