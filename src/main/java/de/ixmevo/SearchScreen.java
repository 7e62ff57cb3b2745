/*
 * Start screen that lists popular search keywords as buttons under a header, with a single-line
 * search field in a dialog at the bottom. loadData takes the keywords from AppConfig, else from
 * stored record 10, else from the server, whose answer it saves to that record. It then adds one
 * button per keyword. Keys edit the field either directly or through MultiTapInput, and
 * updateFilter hides keywords that do not start with the text. Up or down enters autoSuggest mode,
 * where focus moves among the matches; FIRE outside that mode searches.
 */
package de.ixmevo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.ComponentListener;
import de.dranorex.gui.Button;
import de.dranorex.gui.Container;
import de.dranorex.gui.DialogPanel;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;

public class SearchScreen extends ServiceScreen implements ComponentListener
{
	/**
	 * Seven menu entries; onComponent handles the widget values 0 to 6.
	 */
	private String menuLabels[] = { Strings.get("MENU_SEARCH"), Strings.get("MENU_ADVS_OPTIONS"), Strings.get("MENU_UPDATE_MOST_POP"), Strings.get("MENU_SETTINGS"), Strings.get("MENU_HELP"), Strings.get("MENU_ABOUT"), Strings.get("MENU_EXIT") };

	/**
	 * Keyword buttons in the same order as AppConfig.popularKeywords, so a position here is also
	 * the keyword's index there; onFocus and updateFilter rely on that.
	 */
	private Vector itemList = new Vector( 0 ,1);
	private String sampleKeywords[] = { "alert poster", "ipod blue", "", "ps3", "lois vuitton", "bag", "xbox 360", "ps2 controller", "ps3 blueray" };

	private int selectedIndex = -1;

	private TextLabel emptyLabel;

	/**
	 * True while up and down move focus among matching keywords; typing or picking a keyword
	 * clears it, so the next up or down re-enters the mode.
	 */
	private boolean autoSuggest = false;

	/**
	 * True while the field still shows its placeholder label; the first key, focus change or
	 * vertical move clears it, and searches are refused while it holds.
	 */
	public boolean freshInput = true;

	private boolean busy = false;

	private TextLabel inputField = null;

	private MultiTapInput multiTap = null;

	public SearchScreen( Object params[] )
	{
		super( Strings.get("TITLE_FIND_IT"), 1, true );
		
		setBackgroundColor( 16777215 );
		
		// Emptied on construction, so no earlier screens remain stacked beneath this one.
		app.screenStack.removeAllElements();
			
		setOptions( cmdOptions, menuLabels );

		setStatusText( "", -3 );

		TextLabel headerText;

		Container headerContainer = new Container( contentWidth, -1, 16777215 );
	
		LayoutPanel headerPanel = new LayoutPanel( 1 );

		headerText = new TextLabel( Strings.get("TEXT_HEADER_TSEARCHES"), 16777215, grayColor, smallFont, contentWidth );
		headerText.setFocused( false );
		headerPanel.setFocused( false );
		headerContainer.setFocused( false );
		headerText.setAlignment( 1 );
		headerPanel.addChild( headerText, 1 );
		headerContainer.addChild( headerPanel );
		
		addWidget( headerContainer, margin, 5 );

		resetSearchFilters();
		resetCurrentState();

		// A Boolean true in params[0] marks a rebuild pass; a missing or wrongly typed value
		// leaves cancelled false.
		if( params != null && params.length > 0 ) 
		{
			try
			{
				cancelled = ((Boolean)params[0]).booleanValue();
			}
			catch( Throwable t )
			{
				cancelled = false;
			}
		}

		app.currentScreen = this;
	}

	public void loadData()
	{

		// loaded is set in the finally block even after a failure, so the body runs at most once
		// per instance.
		if( loaded )
		{
			return;
		}

		freshInput = true;

		try
		{
			openConnection();
			
			responseStream = connection.readFirstRecord( (byte)10 );
			
			// Record 10 is read only when the list is not cached and no cancel is pending; with a
			// cached list and no cancel, neither branch runs and the buttons come straight from
			// the cache.
			if( responseStream != null && !cancelled && AppConfig.popularKeywords == null )
			{
				// stored keyword list: a status byte followed by the '|'-separated keywords
				responseStream.readByte();

				AppConfig.popularKeywords = HttpRequest.splitString( responseStream.readUTF(), '|' );
			}
			else if( cancelled || AppConfig.popularKeywords == null )
			{
				if( cancelled )
				{
					// A rebuild pass always lands here, so it reports error -100 through showError
					// without loading; finally still builds the dialog and clears cancelled.
					throw new ErrorCodeException( -100 );
				}
				
				cancelled = false;
			
				showAlert( Strings.get("LOADING_KEYWORDS_TITLE"), Strings.get("LOADING_KEYWORDS_SUBTITLE"), Strings.get("LOADING_KEYWORDS_MESSAGE"), Strings.get("LOADING_KEYWORDS_INFO"), 5 );

				// cancelled is checked after every blocking step, because onShow(4000) may set it
				// while the request is running; the load then stops without storing anything.
				if( cancelled )
				{
					return;
				}
				else
				{
					// The answer's first element is a '|'-separated keyword list, at most
					// AppConfig.pageLimit long.
					runRequest( AppConfig.baseUrl + "getPopularKeywords.do?appid=" + AppConfig.appId + "&limit=" + AppConfig.pageLimit );

					if( cancelled )
					{
						return;
					}
					else
					{
						String response[] = requestSender.readResponse();

						if( cancelled )
						{
							return;
						}
						else
						{
							if( requestSender.getErrorCode() == 0 )
							{
								AppConfig.popularKeywords = HttpRequest.splitString( response[0], '|' );
							}
							else
							{
								// A non-zero error code stops the load before anything is cached
								// or saved.
								throw new ErrorCodeException( requestSender.getErrorCode() );
							}

							// The raw answer goes into record 10 so the next start can skip the
							// request; writeUTF here matches the readUTF in the read path above.
							ByteArrayOutputStream baos = connection.createRecordWithValue( 1, (byte)10 );

							DataOutputStream s = new DataOutputStream( baos );

							s.writeUTF( response[0] );

							if( cancelled )
							{
								return;
							}

							connection.saveRecord( baos.toByteArray(), (byte)10 );
								
							baos.reset();
							
							try
							{
								s.close();
							}
							catch( Throwable t ) {}

							baos = null;
						}
					}
				}
			}

			// Emptied first so a rerun keeps itemList positions aligned with the keyword array.
			itemList.removeAllElements();
			
			removeItemsFrom( 2000 );
			
			for( int i = 0; i < AppConfig.popularKeywords.length; i++ )
			{
				addKeywordItem( AppConfig.popularKeywords[ i ], i );
			}

			// After a cancel the screen is not shown; onShow has already requested screen 1.
			if( !cancelled ) app.showScreen( this );
		}
		catch( Throwable t )
		{
			System.out.println( t.toString() + t.getMessage() );
			
			// The return still runs the finally block.
			showError( t );
		
			return;
		}
		finally
		{
			// Runs on every exit, including the early returns after a cancel, so the input dialog
			// always exists and loading always ends; bottomReserved reads the dialog's height, so
			// it must follow buildWidgets.
			stopLoading();

			buildWidgets();
			
			bottomReserved = dialog.getHeight();
			
			AppConfig.loading = false;
			
			app.currentScreen = this;
			
			app.mainScreen = this; 
			
			requestRepaint();
			
			loaded = true;
			cancelled = false;
		}
	}

	public void onShow( int reason )
	{
		// 4000 cancels a running load: cancelled is raised for loadData's checks, and screen 1 is
		// requested with a Boolean true as params[0], the flag the constructor reads.
		if( reason == 4000 ) 
		{

			cancelled = true;

			stopLoading();

			app.showScreen( 1, new Object[] { new Boolean( true ) } );
		}
		else
		{
			super.onShow( reason );
		}
	}

	private void buildWidgets()
	{
		// Rebuilt from scratch on each load; inputField starts with the placeholder label and
		// highlight that freshInput later clears.
		dialog = null;
	
		emptyLabel = new TextLabel( "", grayColor, -1, smallFont, contentWidth );
		emptyLabel.setHeight( smallFont.getHeight() );

		inputField = new TextLabel( Strings.get("TEXT_TXT_TYPEFOR"), 0, 16777215, smallFont );

		// Ninety percent of the form width: 240 pixels gives 216.
		inputField.setWidth( ( getWidth() * 90 / 100 ) );

		inputField.setFlags( 0 );

		inputField.setFocused( true );
		inputField.setBorderColor( grayColor );

		inputField.setHighlighted( true );

		inputField.setSingleLineMode( true );

		inputField.setEditable( true );

		TextLabel txt = new TextLabel( Strings.get("TEXT_SEARCHING"), 0, -1, smallFont );

		
		dialog = new DialogPanel( txt, app.bidIcon, 1 );

		dialog.setBorderStyle( 1 );
		dialog.setBackgroundColor( colorAlert );
		dialog.setBorderColor( colorTint );
		dialog.setAnchor( 113 );
		
		dialog.setPadding( 5 );
		dialog.setArcWidth( 10 );

		dialog.setMode( 4 );

		dialog.addItem( inputField );
		dialog.setExtraItem( softKeyBar );

		dialog.setGradient( colorFrame, 16777215, 200 );
	}

	private void addKeywordItem( String title, int index )
	{
		// Value 2000, set below, marks keyword buttons for onFocus and keyPressed; setText stores
		// the keyword's index, which keyPressed compares to find the last keyword.
		Button keywordButton = new Button( ( " "+title ), 0, -1, -1, 0, -1, smallFont, contentWidth );

		keywordButton.setAlignment( 1 );
		
		keywordButton.setListener( ( ComponentFocusListener )this );

		keywordButton.setFocusArcWidth( 20 );

		keywordButton.setHighlight( colorFrame, 16777215, 200 );

		keywordButton.setFocusBorderColor( focusColor );
		keywordButton.setFocused( false );
		keywordButton.setText( index+"" );
		
		keywordButton.setValue( 2000 );

		addWidget( keywordButton, margin, 5 );
		itemList.addElement( keywordButton );
	}

	public void onFocus( Widget w )
	{
		// Any focus change first replaces the placeholder with an empty field.
		if( freshInput )
		{
			inputField.setLabel("");
	
			freshInput = false;
		}
		
		if( w.getValue() == 2000 )
		{
			// Focusing a keyword copies it into the field, looked up by the button's position in
			// itemList.
			inputField.setWrappedText( AppConfig.popularKeywords[ itemList.indexOf( w ) ] );
			
			autoSuggest = false;
			
			updateFilter();
		}
		else if( w.getValue() == pendingCommand )
		{
			// The widget valued pendingCommand deletes the last character and consumes the event;
			// on an empty field it falls through to the form.
			String s = inputField.getFullText();
			
			if( s.length() > 0 )
			{
				inputField.setWrappedText( s.substring( 0, s.length() - 1 ) );
				
				autoSuggest = false;
				
				updateFilter();
				
				return;
				
			}
		}
		
		super.onFocus( w );
	}

	public void keyPressed( int keyCode )
	{
		// Keys are ignored until loadData has finished, and an open menu takes each key before the
		// field does.
		if( !loaded )
			return;
			
		if( menu.isActive() )
		{
			menu.handleKey( keyCode );
			return;
		}

		// On this handset model keycodes arrive as characters: 8 and -11 cancel, and 32 to 255 are
		// appended as typed.
		if( AppConfig.handsetModel.equals("mda") )
		{
			if( ( keyCode == 8 ) || ( keyCode == -0xb ) )
			{
				cancelAction();
			
				return;
			}
			
			if( ( keyCode >= 32 ) && ( keyCode <= 255) )
			{
				
				autoSuggest = false;
				
				if( freshInput )
				{
					inputField.setLabel("");
					inputField.setHighlighted( false );
					freshInput = false;
				}
	
				inputField.setWrappedText( inputField.getFullText() + ( char )keyCode );
				
				updateFilter();
				return;
			}
		}
		
		if( ( keyCode == Canvas.KEY_NUM0 ||
					keyCode == Canvas.KEY_NUM1 ||
					keyCode == Canvas.KEY_NUM2 ||
					keyCode == Canvas.KEY_NUM3 ||
					keyCode == Canvas.KEY_NUM4 ||
					keyCode == Canvas.KEY_NUM5 ||
					keyCode == Canvas.KEY_NUM6 ||
					keyCode == Canvas.KEY_NUM7 ||
					keyCode == Canvas.KEY_NUM8 ||
					keyCode == Canvas.KEY_NUM9 ||
					keyCode == Canvas.KEY_STAR ||
					keyCode == Canvas.KEY_POUND
				)
		)
		{
			
			autoSuggest = false;
			
			if( freshInput )
			{
				inputField.setLabel("");
				inputField.setHighlighted( false );
				freshInput = false;
			}
		
			if( multiTap == null )
			{
				multiTap = new MultiTapInput( this );
			}
			
			multiTap.setTarget( inputField );
			
			// Row index into MultiTapInput's keymap: digits give 0 to 9, star 10, pound 11.
			int keyIndex = -1;
			
			switch( keyCode )
			{
						case Canvas.KEY_NUM0:
						keyIndex = 0;
						break;
						
						case Canvas.KEY_NUM1:
						keyIndex = 1;
						break;
						
						case Canvas.KEY_NUM2:
						keyIndex = 2;
						break;
						
						case Canvas.KEY_NUM3:
						keyIndex = 3;
						break;
						
						case Canvas.KEY_NUM4:
						keyIndex = 4;
						break;
						
						case Canvas.KEY_NUM5:
						keyIndex = 5;
						break;
						
						case Canvas.KEY_NUM6:
						keyIndex = 6;
						break;
						
						case Canvas.KEY_NUM7:
						keyIndex = 7;
						break;
						
						case Canvas.KEY_NUM8:
						keyIndex = 8;
						break;
						
						case Canvas.KEY_NUM9:
						keyIndex = 9;
						break;
						
						case Canvas.KEY_STAR:
						keyIndex = 10;
						break;
						
						case Canvas.KEY_POUND:
						keyIndex = 11;
						break;
			}

			char newChar = multiTap.nextChar( keyIndex );
			
			// '^' only toggles case and inserts nothing; no reset is scheduled for this press.
			if( newChar == '^' )
			{
				//toggle case
				multiTap.uppercase = !multiTap.uppercase;
				return;
			}
			
			// Append for a new key, else replace the last character: pressing 2 gives "a", and 2
			// again within the window turns it into "b".
			if( multiTap.newKeyPending )
			{
				inputField.setWrappedText( inputField.getFullText() + String.valueOf( newChar ) );
				updateFilter();
			}
			else
			{
				String currentInput = inputField.getFullText();
				
				if( currentInput.length() != 0 )
				{
					inputField.setWrappedText( currentInput.substring( 0, currentInput.length() - 1 ) + String.valueOf( newChar ) );
				}
				else
				{
					inputField.setWrappedText( String.valueOf( newChar ) );
				}
				
				updateFilter();
			}
			
			multiTap.scheduleReset();
			return;
		}
		
		if( keyCode == AppConfig.clearKey )
		{
			cancelAction();
		
			return;
		
		}
	
		int action = 0;
		try
		{
			// getGameAction throws IllegalArgumentException for a keycode that is not valid; such
			// keys keep action 0 and go straight to the form.
			action = getGameAction( keyCode );
		}
		catch( IllegalArgumentException e ){}

		if( action != 0 )
		{
			
			if( ( action == Canvas.DOWN )
							|| ( action == Canvas.UP ) )
			{
				if( freshInput )
				{
					inputField.setLabel("");
					freshInput = false;
					inputField.setHighlighted( false );
				}

				// Already in autoSuggest, up and down go to the form's focus handling, apart from
				// the wrap from the last keyword below.
				if( autoSuggest ) 
				{
					// moving down from the bottom keyword jumps back to the first visible one
					if( action == Canvas.DOWN )
					{
						Widget w = getFocused();
						
						if( w != null && w.getValue() == 2000 )
						{
							// The widget list holds the two headers plus one button per keyword, so
							// size()-3 is the index of the last keyword. For example, with 9
							// keywords there are 11 widgets, and index 8 is last.
							if( w.getText().equals( ( ( getItems().size() - 3 ) +"" ) ) )
							{
								for( int i =0; i < itemList.size(); i++ )
								{
									if( ( ( Widget )itemList.elementAt( i ) ).isVisible() )
									{
										setFocus( ( ( Widget )itemList.elementAt( i ) ) );
										break;
									}
								}
								
								return;
							
							}
						}
					}
				}
				else
				{
					// The first vertical move enters autoSuggest; updateFilter focuses the first
					// match, and the key is consumed.
					autoSuggest = true;
					updateFilter();
				
					return;
				
				}
					
			}
			else if( action == Canvas.FIRE )
			{
				// In autoSuggest, FIRE is left to the form instead.
				if( !autoSuggest )
				{
					if( freshInput )
					{
						return;
					}

					String text = inputField.getFullText();
				
					startSearch( text, 1, null );
				
					return;
				}
			}
			else if( ( action == Canvas.LEFT ) || ( action == Canvas.RIGHT ) )
			{
				// Left and right clear the field and are then still passed to the form.
				inputField.setWrappedText( "" );
				updateFilter();
									
			}
		}
	
		super.keyPressed( keyCode );
	}
	
	public void updateFilter()
	{
		if( inputField == null )
			return;

		String s = inputField.getFullText();
		
		// The clear command appears in the status bar only while there is text to clear.
		if( s.length() == 0 )
		{
			setStatusText( "", -3 );
		}
		else
		{
			setStatusText( ServiceScreen.cmdClear, -3 );
		}
		
		if( itemList.isEmpty() )
			return;

		if( AppConfig.popularKeywords == null )
			return;
			
		// Case-insensitive prefix match, and an empty field matches every keyword: with "PS"
		// typed, "ps3" and "ps2 controller" stay visible. Hidden buttons get margin 0 so they
		// leave no gap.
		for( int i = 0; i < itemList.size(); i++ )
		{
				if( !AppConfig.popularKeywords[ i ].toLowerCase().startsWith( s.toLowerCase() ) )
				{
					( ( Widget )itemList.elementAt( i ) ).setMargin( 0 );
					( ( Widget )itemList.elementAt( i ) ).setVisible( false );
				}
				else
				{
					( ( Widget )itemList.elementAt( i ) ).setMargin( 5 );
					( ( Widget )itemList.elementAt( i ) ).setVisible( true );
				}
				( ( Widget )itemList.elementAt( i ) ).setFocused( false );
		}

		if( autoSuggest )
		{
			// focus the first keyword that still matches
			int firstVisible = 0;

			int found = 0;

			for( int i = 0; i < itemList.size(); i++ )
			{
				Widget w = ( Widget )itemList.elementAt( i );

				if( w.isVisible() )
				{
					w.setFocused( true );

					if( found == 0 ) {
						firstVisible = i;
						found = 1;
					}
				}
			}

			// When nothing matches, firstVisible stays 0, so the first item gets focus even while hidden.
			setFocus( ( ( Widget )itemList.elementAt( firstVisible ) ) );
		}

		// Visibility and margins changed, so the layout is recomputed before repainting.
		layoutItems();	
		requestRepaint();
	}
	
	public void onComponent( Widget src )
	{
		int value = src.getValue();

		switch( value )
		{
			// Clears the field and shows every keyword again, leaving autoSuggest.
			case 2:
				inputField.setWrappedText("");
				resumeScreen();
				autoSuggest = false;
				updateFilter();
			
				break;

			case 6:
				showConfirm( Strings.get("TEXT_EXIT_CLIENT") );
				break;

			case 1:
					
				resetSearchFilters();
				
				// Each navigation pushes a pair of nulls onto the screen stack before switching
				// screens.
				app.screenStack.push( new Object[] { null, null } );

				// Screen 82 gets the typed text, or an empty string while the placeholder is
				// shown.
				if( freshInput )
				
				{
					app.showScreen( 82, new Object[] { new Integer( 1 ), "", new Integer( 1 ) } );
				}
				else
					app.showScreen( 82, new Object[] { new Integer( 1 ), inputField.getFullText(), new Integer( 1 ) } );
				break;
		
			case 3:
				app.screenStack.push( new Object[] { null, null } );
				
				app.showScreen( 10, new Object[] { new Integer( 1 ), new Short( ( short )0 ) } );
				
				AppConfig.returnScreenId = 1;
		
				break;
		
			case 5:
				app.screenStack.push( new Object[] { null, null } );

				app.showScreen( 99, new Object[] { new Integer( 1 ), new Short( ( short )7 ) } );
		
				break;
	
			case 4:
				app.screenStack.push( new Object[] { null, null } );

				app.showScreen( 99, new Object[] { new Integer( 1 ), new Short( ( short )2 ) } );
			
				break;

			case 0:
				
				// Searches only with real typed text, never with the placeholder.
				if( inputField.getFullText().length() > 0 && !freshInput )
				{
					String text = inputField.getFullText();
					
					
						startSearch( text, 1, null );
					
				}
										
				break;
		}
	}

	public void showNotify()
	{
		// Reapplies the filter on return, so visibility and the status text match the current
		// field.
		if( loaded )
		{
			updateFilter();
		}
	
		super.showNotify();
	}	

	public void keyRepeated( int keyCode )
	{
		// Holding the right soft key clears the whole field; the repeat still reaches the form.
		if( keyCode == AppConfig.rightSoftKey && loaded )
		{
				inputField.setWrappedText( "" );
				updateFilter();
									
		}
	
	
		super.keyRepeated( keyCode );
	}
}
