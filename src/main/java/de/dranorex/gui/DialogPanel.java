package de.dranorex.gui;

import de.dranorex.event.EventToken;
import de.ixmevo.BaseScreen;
import de.ixmevo.ServiceScreen;
import de.ixmevo.Strings;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Popup panel whose layout, buttons and painting depend on mode and anchor; height and width are
 * recomputed on every content change.
 */
public class DialogPanel extends Widget {

	//~ Instance/static variables/initializers /////////////////////////////////

	private TextLabel subtitle = null;

	private int selectedIndex = 0;
	private Form listener2 = null;

	// modes: 0 error, 1 warning, 2 yes/no, 3 menu, 4 list, 5 wait
	private int mode = 3;
	/**
	 * Default delay in milliseconds.
	 */
	private int delay = 3000;
	private int listMode = 1;
	private Widget extraItem = null;

	private Timer timer = null;

	private int minHeight = 10;

	/**
	 * Capacity increment of 1, so the vector grows by one slot per add.
	 */
	private Vector items = new Vector( 0, 1 );
	private Vector extraItems = new Vector( 0, 1 );

	// resources
	private ImageWidget body = null;

	public TextLabel title;

	/**
	 * These three bodies are final and null; recalcHeight takes the one for mode 0, 1 or 2 only
	 * when no body was given.
	 */
	public static final ImageWidget bodyAlt = null;

	public static final ImageWidget bodyMain = null;

	public static final ImageWidget bodyConfirm = null;
	private ImageWidget spinnerImage = null;
	private LayoutPanel buttonBar = null;
	private SpinnerTask spinnerTask = null;
	private Button okButton = null;
	private Button yesButton = null;
	private Button noButton = null;
	private Button cancelButton = null;
	private EventToken eventToken = null;

	// anchors: 111 above, 112 center, 113 bottom, 114 under
	private int anchor = 114;

	//~ Constructors ///////////////////////////////////////////////////////////

	/**
	 * Creates a new DialogPanel object.
	 */
	public DialogPanel( TextLabel title, ImageWidget image, int listMode ) {
		// Border type -1 is passed to Widget.
		super( -1 );
		this.title = title;

		if ( title != null ) {
			title.setFont( BaseScreen.boldFont );
			// Width is the bold-font pixel width of the full text, so the label never wraps within
			// the title.
			title.setWidth( BaseScreen.boldFont.stringWidth( title.getFullText() ) );
		}

		body = image;
		setListMode( listMode );
		// A dialog may have no title, as the null check above allows.
		if ( title != null ) {
			title.setWrappedText( title.getFullText() );
		}

		// Height is computed before width because layoutWidth in list modes reads the item sizes.
		recalcHeight();

		// resize
		layoutWidth();
	}

	/**
	 * Frame "/ld1.png" is the first spinner frame; if loading fails, spinnerImage stays null, so
	 * no spinner is painted and no timer starts.
	 */
	private void loadSpinner() {
		try {
			spinnerImage = new ImageWidget( "/ld1.png" );
		} catch ( Exception e ) {
		} // end of try
	}

	//~ Methods ////////////////////////////////////////////////////////////////

	/**
	 * Adds a feature to the Item attribute of the DialogPanel object
	 *
	 * @param item The feature to be added to the Item attribute
	 */
	public void addItem( Widget item ) {
		// Each add re-measures the panel, so adding n items costs n full relayouts.
		items.addElement( item );

		recalcHeight();
		layoutWidth();
	}

	/**
	 * Sets the mode attribute of the DialogPanel object
	 *
	 * @param mode The new mode value
	 */
	public void setMode( int mode ) {
		this.mode = mode;

		// The spinner must be loaded before recalcHeight so that its height is counted.
		if ( mode == 5 ) {
			loadSpinner();
		} // end of if (mode == 5)
		recalcHeight();
		layoutWidth();
		// Buttons are built after sizing because the bars use getWidth() - 10. recalcHeight ran
		// before the bar existed, so the bar height is not counted here.
		buildButtons();
	} // end of setMode(int i)

	/**
	 * Values 1000, 2000, 3000 and 4000 identify the OK, Yes, No and Cancel buttons. Modes 3 and 4
	 * leave buttonBar unchanged.
	 */
	protected void buildButtons() {
		if ( ( mode == 0 ) || ( mode == 1 ) ) {
			okButton = new Button( Strings.get( "CMD_OK" ), 0, -1, -1, -1, -1,
					BaseScreen.smallFont, Form.screenWidth * 30 / 100 );
			okButton.setHighlight( ServiceScreen.colorFrame, ServiceScreen.colorAlert, 200 );
			okButton.setFocusBorderColor( ServiceScreen.focusColor );
			okButton.setBorderStyle( 1 );
			okButton.setValue( 1000 );
			buttonBar = new LayoutPanel( getWidth() - 10, -1, -1, 1 );
			buttonBar.addChild( okButton, 2 );
		} // end of if
		else if ( mode == 2 ) {
			yesButton = new Button( Strings.get( "CMD_YES" ), 0, -1, -1, -1, -1,
					BaseScreen.smallFont, Form.screenWidth * 30 / 100 );
			noButton = new Button( Strings.get( "CMD_NO" ), 0, -1, -1, -1, -1,
					BaseScreen.smallFont, Form.screenWidth * 30 / 100 );
			yesButton.setHighlight( ServiceScreen.colorFrame, ServiceScreen.colorAlert, 200 );
			yesButton.setFocusBorderColor( ServiceScreen.focusColor );
			yesButton.setBorderStyle( 1 );
			noButton.setHighlight( ServiceScreen.colorFrame, ServiceScreen.colorAlert, 200 );
			noButton.setFocusBorderColor( ServiceScreen.focusColor );
			noButton.setBorderStyle( 1 );
			yesButton.setValue( 2000 );
			noButton.setValue( 3000 );
			buttonBar = new LayoutPanel( getWidth() - 10, -1, -1, 2 );
			buttonBar.setMargin( 10 );
			buttonBar.addChild( yesButton, 1 );
			buttonBar.addChild( noButton, 3 );
		} // end of if
		else if ( mode == 5 ) {
			cancelButton = new Button( Strings.get( "CMD_CANCEL" ), 0, -1,
					-1, -1, -1, BaseScreen.smallFont, getWidth() * 30 / 100 );
			cancelButton.setHighlight( ServiceScreen.colorFrame, ServiceScreen.colorAlert, 200 );
			cancelButton.setFocusBorderColor( ServiceScreen.focusColor );
			cancelButton.setBorderStyle( 1 );
			cancelButton.setValue( 4000 );
			buttonBar = new LayoutPanel( getWidth() - 10, -1, -1, 1 );
			buttonBar.addChild( cancelButton, 2 );
		} // end of else if
	} // end of buildButtons()

	public void paint( Form form, Graphics g, int x, int y, boolean selected ) {

		// positioning
		int x0 = x;
		int y0 = 0;

		// For 114 the caller's x and y are kept. The other anchors centre horizontally on the
		// screen and ignore the caller's x.
		switch( anchor ) {
			case 114:
				y0 = y;

				break;

			case 111:
				y0 = 0;
				x0 = ( Form.screenWidth / 2 ) - ( getWidth() / 2 );

				break;

			case 112:
				// Centre: e.g. a 240x320 screen with a 120 px high dialog gives y0 = 100.
				y0 = ( Form.screenHeight - getHeight() ) / 2;
				x0 = ( Form.screenWidth - getWidth() ) / 2;

				break;

			case 113:
				y0 = Form.screenHeight - getHeight();
				x0 = ( Form.screenWidth / 2 ) - ( getWidth() / 2 );

				break;
		}

		// The frame is always drawn unselected; only the children receive the selection flag.
		super.paint( form, g, x0, y0, false );

		if ( body != null ) {
			switch( listMode ) {
				case 1: {
						body.paint( form, g, x0, y0, selected );

						break;
					} // end of case 1

				case 2:

					// Mode 2 draws the body raised by the arc width.
					body.paint( form, g, x0, y0 - getArcWidth(), selected );

					break;

				default:
			} // end of switch (listMode)

			// The title starts to the right of the body image.
			x0 += body.getWidth();
		} // end of if

		if ( title != null ) {
			if ( body != null ) {
				// Moves y0 to the baseline of the taller of title and body; the title is then
				// drawn upward from there.
				y0 += ( Math.max( title.getHeight(), body.getHeight() ) );
			} // end of if
			else {
				y0 += title.getHeight();
			}

			title.paint( form, g, x0 + 2, y0 - title.getHeight(), selected );
		} // end of if

		// paint subtitle into here
		int innerX = getLeft() + 2;

		if ( subtitle != null ) {
			subtitle.paint( form, g, innerX + 2, y0, false );
			y0 += subtitle.getHeight();
		} // end of if

		// finally show the items
		if ( mode == 4 ) {
			if ( !items.isEmpty() ) {
				for ( int i = 0; i < items.size(); i++ ) {
					Widget item = ( ( Widget )items.elementAt( i ) );
					// List items are centred on the dialog, from its left edge.
					item.paint( form, g, getLeft() + ( getWidth() - item.getWidth() ) / 2, y0, selected );
					y0 += item.getHeight();
				}
			} // end of if (!items.isEmpty())
		} // end of if (mode == 4)
		else {
			if ( ( mode == 0 ) || ( mode == 1 ) ) {
				if ( buttonBar != null ) {
					buttonBar.paint( form, g, innerX + 5, ( y0 + 5 ), true );
				}
			} // end of if
			else if ( mode == 5 ) {
				if ( spinnerImage != null ) {
					spinnerImage.paint( form, g, innerX
							+ ( ( getWidth() - spinnerImage.getWidth() ) / 2 ), y0, false );
					y0 += spinnerImage.getHeight();
				}

				if ( buttonBar != null ) {
					buttonBar.paint( form, g, innerX + 5, ( y0 + 5 ), true );
				}

				// The timer runs until the dialog is dismissed (stopSpinner); a second
				// SpinnerTask is created only if spinnerTask is reset to null.
				if ( ( spinnerTask == null ) && ( spinnerImage != null ) ) {
					spinnerTask = new SpinnerTask( spinnerImage, this );

					if ( timer == null ) {
						timer = new Timer();
						// Advances one frame every 200 ms, starting at once.
						timer.schedule( spinnerTask, 0, 200 );
					} // end of if (timer == null)
				} // end of if
			} // end of else if
			else if ( mode == 2 ) {
				if ( buttonBar != null ) {
					buttonBar.paint( form, g, innerX + 5, getTop() + getHeight()
							- buttonBar.getHeight() - 10, true );
				}
			} // end of else if
			else if ( ( mode == 3 ) && !items.isEmpty() ) {
				// menu items are stacked upwards from the bottom edge
				int itemY = getTop() + getHeight() - 2;
				// Focus must be applied before painting because each item is painted with its own
				// isFocused() state.
				markSelection();

				// Iterating from the last item down places item 0 topmost.
				for ( int i = items.size() - 1; i >= 0; i-- ) {
					Widget item = ( ( Widget )items.elementAt( i ) );
					item.paint( form, g, innerX + ( ( getWidth() - item.getWidth() ) / 2 ),
							itemY - item.getHeight(), item.isFocused() );
					itemY -= item.getHeight();
				}
			} // end of else if
		} // end of else
	} // end of paint()

	/**
	 * Clears all focus and then focuses only selectedIndex; if the index is out of range, no item
	 * is focused.
	 */
	private void markSelection() {
		int numItems = items.size();

		if ( numItems > 0 ) {
			for ( int i = 0; i < numItems; i++ ) {
				( ( Widget )items.elementAt( i ) ).setFocused( false );
			} // end of for

			for ( int i = 0; i < numItems; i++ ) {
				if ( i == selectedIndex ) {
					( ( Widget )items.elementAt( i ) ).setFocused( true );
				} // end of if
			} // end of for
		} // end of if
	} // end of markSelection()

	private void recalcHeight() {
		// Fixed dialog modes: the height is the sum of the parts plus 10, but at least half the
		// screen width.
		if ( ( mode == 0 ) || ( mode == 1 ) || ( mode == 2 ) || ( mode == 5 ) ) {
			int h = 0;

			if ( title != null ) {
				h += ( title.getHeight() );
			} // end of if

			if ( subtitle != null ) {
				h += ( subtitle.getHeight() );
			} // end of if

			if ( buttonBar != null ) {
				h += buttonBar.getHeight();
			} // end of if

			// image height: the body given to the constructor is kept
			switch( body == null ? mode : -1 ) {
				case 0:
					body = DialogPanel.bodyMain;

					break;

				case 1:
					body = DialogPanel.bodyAlt;

					break;

				case 2:
					body = DialogPanel.bodyConfirm;

					break;

				default:
			}

			if ( body != null ) {
				h += ( body.getHeight() );
			} // end of if

			if ( spinnerImage != null ) {
				h += ( spinnerImage.getHeight() );
			} // end of if

			// Adds 10 px of slack below the parts.
			h += 10;

			// The minimum uses the screen width: a 240 px wide screen gives at least 120 px.
			if ( h > ( Form.screenWidth * 50 / 100 ) ) {
				setHeight( h );
			} // end of if
			else {
				setHeight( ( Form.screenWidth * 50 / 100 ) );
			} // end of if
		} else {
			// List and menu modes: the body only raises the header to its own height, while the
			// items stack below.
			int h = 0;

			// labels
			if ( title != null ) {
				h += title.getHeight();
			}

			if ( body != null ) {
				h = h > body.getHeight() ? h : body.getHeight();
			} // end of if

			if ( subtitle != null ) {
				h += subtitle.getHeight();
			}

			// items
			if ( items.size() > 0 ) {
				for ( int i = 0; i < items.size(); i++ ) {
					h += ( ( Widget )items.elementAt( i ) ).getHeight();
				} // end of for
			} // end of if

			if ( extraItem != null ) {
				h += extraItem.getHeight();
			}

			h += 2 * 2;

			// The height only grows in these modes and never shrinks when content is removed.
			if ( h > getHeight() ) {
				setHeight( h );
			} // end of if
		}
	} // end of recalcHeight()

	private void layoutWidth() {
		if ( ( mode == 0 ) || ( mode == 1 ) || ( mode == 2 ) || ( mode == 5 ) ) {
			// Fixed modes always use 80% of the screen width.
			setWidth( ( Form.screenWidth * 80 / 100 ) );

			if ( subtitle != null ) {
				subtitle.setWidth( getWidth() - 4 );
			} // end of if
		} // end of if
		else {
			setWidth( ( Form.screenWidth * 85 / 100 ) );

			if ( subtitle != null ) {
				subtitle.setWidth( getWidth() - 4 );
			} // end of if

			// labels
			int totalWidth = getWidth();
			int imgWidth = 0;

			if ( body != null ) {
				imgWidth = body.getWidth();
			} // end of if

			// A dialog without a title has no title width. When content is wider, the width
			// becomes the body width plus the content width.
			if ( ( title != null ) && ( totalWidth < title.getWidth() ) ) {
				totalWidth = imgWidth + title.getWidth();
			} // end of if

			// textlabels
			if ( items.size() > 0 ) {
				for ( int i = 0; i < items.size(); i++ ) {
					if ( totalWidth < ( ( Widget )items.elementAt( i ) ).getWidth() ) {
						totalWidth = imgWidth + ( ( Widget )items.elementAt( i ) ).getWidth();
					} // end of if
				} // end of for
			} // end of if

			if ( extraItem != null ) {
				if ( totalWidth < extraItem.getWidth() ) {
					totalWidth = extraItem.getWidth();
				} // end of if
			} // end of if

			// This may exceed the 85% default when the content is wider.
			setWidth( totalWidth );
		} // end of else
	} // end of layoutWidth()

	public void setListMode( int mode ) {
		// Any other value falls back to 1.
		if ( ( mode == 4 ) || ( mode == 3 ) || ( mode == 1 ) || ( mode == 2 ) ) {
			listMode = mode;
		} // end of if
		else {
			listMode = 1;
		} // end of else
	} // end of setListMode(int)

	/**
	 * Cancels the spinner's timer; painting the wait mode again starts a new one.
	 */
	void stopSpinner() {
		timer.cancel();
		timer = null;
		spinnerTask = null;
	}

	public void setAnchor( int anchor ) {
		this.anchor = anchor;
	}

	/**
	 * Setting null also triggers a relayout; since the height only grows, it does not shrink.
	 */
	public void setExtraItem( Widget item ) {
		this.extraItem = item;
		recalcHeight();
		layoutWidth();
	}
}
