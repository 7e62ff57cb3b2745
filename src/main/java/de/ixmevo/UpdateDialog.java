/*
 * Presents an update message with radio rows, one row when the update is mandatory and three
 * otherwise, and acts on the chosen row. Focusing a row stores its index in selected and swaps the
 * radio images. The right soft key applies the choice, except that the first option on an optional
 * update opens a confirmation that the left soft key then accepts. Choice 0 resumes the screen,
 * while choices 1 and 2 store the choice with the current version in record type 11 and return to
 * the main screen. loadData calls the reset service and may delete the record store; after it
 * succeeds, the next onShow opens the server URL and exits the application.
 */
package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;

public class UpdateDialog extends ServiceScreen {

    // Indicates whether this is an mandatory update
    private boolean mandatory = false;
    
    /**
     * Parallel arrays: rows[i] holds icons[i], and each row carries the value i, which onFocus
     * reads back as selected.
     */
    private LayoutPanel[] rows;
    private ImageWidget[] icons;

    private String[] choiceLabels = null;
    private int selected = 0;
    /**
     * Index of the row whose icon is currently shown as selected; refreshIcons skips its work
     * while it equals selected.
     */
    private int appliedIndex = 0;
    private boolean resetDone = false;
    private boolean backPressed = false;
    
    public UpdateDialog( String messageText, boolean mandatory ) {
		super( Strings.get( "TITLE_UPDATE" ), -1, false );
		
        choiceLabels = new String[] { 
            Strings.get( "TEXT_UPDATE_FORCE" ),
            Strings.get( "TEXT_UPDATE_LATER" ),
            Strings.get( "TEXT_UPDATE_NEVER" )
        };

		this.mandatory = mandatory;

		TextLabel labelUpdate = new TextLabel( messageText, 0xC60000, 
											   -1, smallFont, contentWidth );
		labelUpdate.setAlignment( 2 );
		addWidget( labelUpdate, margin, 5 );
		
		// A mandatory update offers only the first label, so every path leads to choice 0.
		if ( mandatory ) {
		    rows = new LayoutPanel[ 1 ];
		    icons = new ImageWidget[ 1 ];
		}
		else {
		    icons = new ImageWidget[ 3 ];
		    rows = new LayoutPanel[ 3 ];
		}
		
		int iconMaxSize = Math.max( app.radioOnImage.getWidth(), app.radioOffImage.getHeight() ); 
		
		for (int ii = 0; ii < rows.length; ii++ ) {
			// The label width leaves room for the larger of the two radio image measures so icon
			// and text fit within contentWidth.
			rows[ii] = new LayoutPanel( contentWidth, -1, -1, 2 );
			TextLabel labelOfEntry = new TextLabel( choiceLabels[ ii ], 0,
																		   -1, smallFont, contentWidth - iconMaxSize );

			if ( ii == selected ) {
				icons[ii] = new ImageWidget( app.radioOnImage );
			}
			else {
				icons[ii] = new ImageWidget( app.radioOffImage );
			}
			rows[ii].addChild( icons[ii], 1 );
			rows[ii].addChild( labelOfEntry, 1 );
			rows[ii].setListener( this );
			rows[ii].setCyclic( true );
			rows[ii].setFocusArcWidth( 10 );
		    rows[ii].setFocusBorderColor( focusColor );
		    rows[ii].setHighlight( colorFrame, 0xFFFFFF, 200 );
			rows[ii].setValue( ii );

			addWidget( rows[ii], margin, 5 );
        }  
		
		// set proper menu entries
		setOptions( null, null );
		setStatusText( cmdOk, -3 );
		// loadData (reset.do) runs only after choice 0 (applySelection), not on the first show
		active = true;
		
    }
    

    public void onFocus( Widget widget ) {
        // After refreshIcons, appliedIndex matches the focused row; if back (key code 8) was
        // pressed earlier, the left soft key is replayed, which applies the selection only while a
        // confirmation is open.
        selected = widget.getValue();
        refreshIcons();
        if ( appliedIndex == selected && backPressed ) {
	        keyPressed( getKeyCode( AppConfig.leftSoftKey ));
	    }
    }


	public void onShow( int transition ) {
		// resetDone is set only by a successful loadData, so the browser request and the
		// application exit happen on the first show after the reset.
		if (resetDone) {
			// open download URL in extra window
			try {
				app.platformRequest( AppConfig.serverUrl );
			}
			catch ( Throwable t ) {}

			app.destroyApp(true);
			app.notifyDestroyed();
		}
		else {
			super.onShow( transition );
		}
	}
    
    public void keyPressed( int keyCode ) {
                            
        if ( keyCode == AppConfig.rightSoftKey ) {

            if ( !confirmOpen ) { // no alert message -> Confirm Message
                
				// Mandatory update? -> Update Now !
				if ( selected == 0 && !mandatory ) {
					// Only the optional immediate update asks for confirmation; a mandatory update
					// or the other two choices are applied at once.
					showConfirm( Strings.get( "TEXT_UPDATE_CONFIRMATION" ));
				}
				else {
					applySelection();
				}
            }
            else {
                // in case there's an alert pending, let super.keyPressed 
                // hide the alert and show this screen
                super.keyPressed( keyCode );
            }
		}
		else if ( keyCode == AppConfig.leftSoftKey ) {
			// The left soft key does nothing unless the confirmation is open.
			if ( confirmOpen ) { // OK Button pressed -> Process confirm message
				applySelection();
			}
		}
		else if ( keyCode == 8 ) {
			// Key code 8 only records the back press; the onFocus check acts on it.
			backPressed = true;
		}
		else super.keyPressed( keyCode );
		
    }

    /**
    * runs reset service synchronuosly (!)
    */
    public void loadData() {

        try {
			showAlert( Strings.get( "LOADING_UPD_RESET_TITLE" ),
					   Strings.get( "LOADING_UPD_RESET_SUBTITLE" ),
					   Strings.get( "LOADING_UPD_RESET_MESSAGE" ),
					   Strings.get( "LOADING_UPD_RESET_INFO" ),
					   5 );
			                
            // The request and response read run on the calling thread, with the loading alert
            // shown before them.
            runRequest( AppConfig.baseUrl + "reset.do?appid=" + AppConfig.appId );
            requestSender.readResponse();
			                
			// error occurred?
			if ( requestSender.getErrorCode() != 0 ) {
			    // A non-zero service error code becomes an exception, so the catch shows the error
			    // and resetDone stays false.
			    throw new ErrorCodeException( requestSender.getErrorCode() );
			}
			
			// Mandatory updates always wipe the application's record store, while optional ones do
			// so only when clearOnReset is set.
			if ( mandatory ) { // delete all records!
			    deleteRecords();
			}
			else { // optional update
			    if ( AppConfig.clearOnReset ) { 
                    deleteRecords();
			    }
			}

			resetDone = true;

			// notify that the reset succeeded
			showAlert( Strings.get( "LOADING_UPD_RESET_SUCCESS_TITLE" ),
					   Strings.get( "LOADING_UPD_RESET_SUCCESS_SUBTITLE" ),
					   Strings.get( "LOADING_UPD_RESET_SUCCESS_MESSAGE" ),
					   Strings.get( "LOADING_UPD_RESET_SUCCESS_INFO" ),
					   2 );

        } 
        catch ( Throwable t ) {

            showError( t );
            return;

        } finally { 
            // The finally block stops the loading indicator on both the success and the error
            // path, including after the return in the catch.
            stopLoading(); 
        }
                   
    } // public void loadData() {
    
	private void applySelection() {
		// The choice is stored in AppConfig before it is acted on, so saveUpdateChoice writes this
		// value.
		AppConfig.updateChoice = selected;
		switch (AppConfig.updateChoice) {
			case 0:
				// do not change anything
				resumeScreen();
				return;
			case 1:
				// store update choice
				saveUpdateChoice();
				// Choices 1 and 2 differ only in the stored value; both persist it and return to
				// the main screen.
				app.showScreen( EbayMain.mainScreen );
				return;
			case 2:
				// disable update function
				saveUpdateChoice();
				app.showScreen( EbayMain.mainScreen );
				return;
		}
	}



    private void deleteRecords() {
        try {
            // Failures such as a missing store are ignored, so deletion can be attempted even when
            // nothing is stored.
            RecordStore.deleteRecordStore( "Ebay-J2ME-Client" );
        }
        catch (Throwable t) {}
    }
    
    // Set selected icon, and remove it from the other
    private void refreshIcons() {
        // For example, moving focus from row 0 to row 2 turns icon 2 on and icons 0 and 1 off, and
        // sets appliedIndex to 2.
        if ( appliedIndex == selected ) {
            return;
        }
        for ( int ii = 0; ii < icons.length; ii++ ) {
            if ( ii == selected ) {
                icons[ii].setImage( app.radioOnImage );
                appliedIndex = ii;
            }
            else {
                icons[ii].setImage( app.radioOffImage );
            }
        }
    }


	private void saveUpdateChoice() {

		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;

		try {

			// The record is written through the shared connection opened here and closed in the
			// finally block.
			openConnection();

			// Create new record
			byteStream = connection.createRecord( (byte) 11 );
			dataStream = new DataOutputStream( byteStream );
			// The record layout is one byte for the choice followed by the version as UTF.
			dataStream.writeByte( AppConfig.updateChoice );
			dataStream.writeUTF( AppConfig.version );
			dataStream.flush();
			byteStream.flush();
			connection.saveRecord( byteStream.toByteArray(), (byte) 11 );
			// versionDist changes only when the write succeeds; any failure is swallowed and
			// leaves it untouched.
			AppConfig.versionDist = AppConfig.version;

		} 
		catch ( Throwable t ) {
		} 
		finally {

			// Releasing the streams sits in its own try blocks because they are still null if
			// creating the record failed.
			closeConnection();

			// Release streams
			try { byteStream.reset(); byteStream = null; } catch( Throwable t ) {}
			try { dataStream.close(); dataStream = null; } catch( Throwable t ) {}
		}
	}
	
}
