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

	private DialogPanel dialog = null;

	//~ Constructors ///////////////////////////////////////////////////////////

	/**
	 * Creates a new SpinnerTask object.
	 *
	 * @param target image widget that shows the animation frames
	 * @param dialog dialog that shows the spinner
	 */
	public SpinnerTask( ImageWidget target, DialogPanel dialog ) {
		this.target = target;
		this.dialog = dialog;
	} // end of SpinnerTask()

	//~ Methods ////////////////////////////////////////////////////////////////

	/**
	 * Shows the next animation frame, cycling through frames 1 to 15.
	 */
	public void run() {
		if ( target == null ) {
			return;
		} // end of if (target == null)

		// A dialog its form no longer shows has been dismissed, so its spinner stops.
		if ( ( dialog.form != null ) && ( dialog.form.dialog != dialog ) ) {
			dialog.stopSpinner();
			return;
		} // end of if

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
