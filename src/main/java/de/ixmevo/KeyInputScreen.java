/*
 * Turns key presses into text for the TextLabel selected inside the focused LayoutPanel of this
 * split-mode form, forwarding soft keys and some navigation keys to the calling form. keyPressed
 * picks a path from the field's flags (0 uses multi-tap, 5 accepts digits only), whether the field
 * is masked or right-aligned, and the handset model. On "mda" handsets raw character codes are
 * appended directly, while other handsets go through the numeric keypad codes. A lazily created
 * MultiTapInput is shared across presses for cycling, masking and reset timing, and is dropped
 * whenever a soft key is forwarded.
 */
package de.ixmevo;

import javax.microedition.lcdui.Canvas;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.gui.Form;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AlertData;
import de.ixmevo.misc.AppConfig;

public class KeyInputScreen extends Form implements ComponentFocusListener {

    /** reference to calling screen */
    public Form parentForm;
    
    /**
     * Created on the first key that needs it and set to null on soft keys, so the next key press
     * starts a fresh cycling state.
     */
    private MultiTapInput multiTapInput = null;
    public int dialogHeight;
    public TextLabel activeField; // currently editable text label
    /**
     * When true, FIRE, UP and DOWN on a flag-5 field go to parentForm instead of this form's own
     * navigation.
     */
    public boolean passThrough = false;
    /** width of a row inside the dialog */
    public int formWidth;
    private int savedScrollTop;
	AlertData keyAliases;

    /**
     * Split mode is switched on before formWidth is derived; with a listWidth of 176 the row width
     * becomes 166.
     */
    public KeyInputScreen( Form parentForm, int color ) {
        super( color );
        this.parentForm = parentForm;
        setSplitMode( true );
		this.keyAliases = keyAliases;
        formWidth = listWidth - 10;
    }
    
    /**
    * returns the height of the form layout
    * depending on form widgets
    */
    public int getContentHeight() {
        // Sums each widget's height plus its margin, so an empty form yields 0.
        int contentHeight = 0;
        Widget widget;
        
        for( int ii = 0; ii < items.size(); ii++ ) {
            widget = (Widget) items.elementAt( ii );
            contentHeight += ( widget.getHeight() + widget.getMargin() );
        }
        
        return contentHeight;
    }

    /** called when a key is pressed.
    *
    * repeated pressing of the same key: cycle by repressing the same key 
    */
    public void keyPressed( int keyCode ) {

        // Keys the edit paths do not consume fall through to Form.keyPressed at the end.
        TextLabel textField;       

        int gameAction = 0;
        // getGameAction can throw for key codes the platform does not map, so gameAction then
        // stays 0 and matches no action.
        try {gameAction = getGameAction( keyCode );} 
            catch ( Throwable t ) {}
    
        if ( keyCode == AppConfig.leftSoftKey ||
             keyCode == AppConfig.rightSoftKey ) {
            
            // Soft keys belong to the calling screen's menu and are never treated as text input.
            parentForm.keyPressed( keyCode );
            // reset multi-tap state
            multiTapInput = null;
            return;
        }
            
	    // Text editing applies only when the focus is a LayoutPanel whose selected child is a
	    // TextLabel; anything else gets default form handling.
	    Widget widget = getFocused();
        if ( widget == null || !(widget instanceof LayoutPanel) ) {
            super.keyPressed( keyCode );
            return;
        }
        widget = ((LayoutPanel) widget ).getSelectedChild();
        if ( widget == null || !(widget instanceof TextLabel) ) {
            super.keyPressed( keyCode );
            return;
        }
        textField = (TextLabel) widget;
		// The first key but FIRE, UP or DOWN on a highlighted field replaces its text instead of appending to
		// it.
		if ( textField.isHighlighted() && gameAction != Canvas.FIRE && gameAction != Canvas.UP && gameAction != Canvas.DOWN ) {
			textField.setLabel("");
			textField.setHighlighted( false );
		}
		
		// Only autoOpen fields are edited here, and a field that is not autoOpen receives default
		// form handling for every key.
		if ( textField.autoOpen ) {
			textField.setShowCaret( true );
			textField.setSingleLineMode( true );
        		
			// On this handset model keys arrive as character codes rather than keypad codes, so
			// text is built directly from keyCode.
			if ( AppConfig.handsetModel.equals( "mda" ) ) { 

			    // Codes 8 and -11 act as backspace, trimming one character from the shown text
			    // and, for masked fields, from the hidden buffer as well.
			    if ( keyCode == 8 || 
		    	     keyCode == -11 ) {
		    		if ( textField.getFullText().length() > 0 ) {
		    			textField.setWrappedText( 
		    			         textField.getFullText().substring( 0, textField.getFullText().length() - 1 ));
		    			if ( textField.isMasked() ) {
		    				textField.deleteLastChar();
		    			}   
		    		}
	                return;
			    }
			    
			    // Codes 32 to 255 are treated as printable characters; other codes continue to the
			    // keypad handling below.
			    if ( keyCode >= 32 && keyCode <= 255 ) {

			        // Flag-5 fields drop anything outside 48 to 57, the character codes of the
			        // digits 0 to 9.
			        if ( textField.getFlags() == 5 && 		    	     
		    	         !(keyCode >= 48 && keyCode <= 57 )) {
		    	        return;
			        }
			        
			        // Masked fields show masked text. Right-aligned ones mask the earlier
			        // characters through the multi-tap timer, and the others append the real
			        // character to the hidden buffer and show "*".
			        if ( textField.isMasked() ) {

			        	if ( textField.isRightAligned() ) {
			        	    if ( multiTapInput == null ) {
			        	        multiTapInput = new MultiTapInput( this );
			        	    }
			                multiTapInput.setTarget( textField );
			                multiTapInput.maskText();
			                multiTapInput.scheduleReset();
						    textField.setWrappedText( textField.getFullText() + (char) keyCode );
			        	}
			    	    else { 
			    	        textField.appendChar( (char) keyCode );
					        textField.setWrappedText( textField.getFullText() + "*" );
			    	    }
			        } 
				    else { 
				        textField.setWrappedText( textField.getFullText() + (char) keyCode );
				    }
                	return;
			    }
			}
						
			// The Canvas keypad constants equal the character codes of '0' to '9', '*' and '#', so
			// casting keyCode to char yields the pressed symbol.
			if ( keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_NUM1 ||
	     		 keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3 ||
	     		 keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 ||
	     		 keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM7 ||
	     		 keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM9 || 
	     		 keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND ) {

                // For flag-5 fields each keypad key appends its own symbol with no cycling, apart
                // from the decimal handling below.
                if ( textField.getFlags() == 5 ) {
                        
                    if ( textField.decimalAllowed ) {

                        // '*' inserts the decimal separator once
                        if ( keyCode == Canvas.KEY_STAR ) {
                            char decSep = AppConfig.getDecimalSeparator();
                            // For example "12" becomes "12" plus the separator on the first '*',
                            // and a second '*' leaves it unchanged because the separator is
                            // already present.
                            if ( textField.getFullText().lastIndexOf( decSep ) == -1 ) {
                                textField.setWrappedText( textField.getFullText() + decSep );
                            }
                            return;
                        }
                        // '#' is ignored in decimal fields; when decimals are not allowed, '*' and
                        // '#' are appended like digits.
                        if ( keyCode == Canvas.KEY_POUND ) {
                            return;
                        }
                    }

                    // Masking follows the same two routes as the "mda" branch: right-aligned
                    // fields hide earlier characters via the multi-tap timer, the others show '*'
                    // and keep the real character hidden.
                    if ( textField.isMasked() ) {

                        if ( textField.isRightAligned() ) {
                            if ( multiTapInput == null ) {
                                multiTapInput = new MultiTapInput( this );
                            }
                            multiTapInput.setTarget( textField );
                            multiTapInput.maskText();
                            multiTapInput.scheduleReset();
                            textField.setWrappedText(  textField.getFullText() + (char) keyCode );
                        }
                        else { 
                            textField.appendChar( (char) keyCode );
                            textField.setWrappedText(  textField.getFullText() + "*" );
                        }
                    } 
                    else { 
                        textField.setWrappedText( textField.getFullText() + (char) keyCode );
                    }
                    return;
                }
                        
                // Flag-0 fields use multi-tap, where repeated presses of one key cycle through
                // that key's characters.
                if ( textField.getFlags() == 0 ) {
                    if ( multiTapInput == null ) {
                        multiTapInput = new MultiTapInput( this );
                    }
                    multiTapInput.setTarget( textField );
					char nextChar;

                    // Keys map to indexes 0 to 9, with '*' as 10 and '#' as 11;
                    // MultiTapInput.nextChar turns the index into the next character in that key's
                    // cycle.
                    switch ( keyCode ) {
                        case Canvas.KEY_NUM1 :
                            nextChar = multiTapInput.nextChar( 1 );
                            break;
                        case Canvas.KEY_NUM2 :
                            nextChar = multiTapInput.nextChar( 2 );
                            break;
                        case Canvas.KEY_NUM3 :
                            nextChar = multiTapInput.nextChar( 3 );
                            break;
                        case Canvas.KEY_NUM4 :
                            nextChar = multiTapInput.nextChar( 4 );
                            break;
                        case Canvas.KEY_NUM5 :
                            nextChar = multiTapInput.nextChar( 5 );
                            break;
                        case Canvas.KEY_NUM6 :
                            nextChar = multiTapInput.nextChar( 6 );
                            break;
                        case Canvas.KEY_NUM7 :
                            nextChar = multiTapInput.nextChar( 7 );
                            break;
                        case Canvas.KEY_NUM8 :
                            nextChar = multiTapInput.nextChar( 8 );
                            break;
                        case Canvas.KEY_NUM9 :
                            nextChar = multiTapInput.nextChar( 9 );
                            break;
                        case Canvas.KEY_NUM0 :
                            nextChar = multiTapInput.nextChar( 0 );
                            break;
                        case Canvas.KEY_STAR :
                            nextChar = multiTapInput.nextChar( 10 );
                            break;
                        case Canvas.KEY_POUND :
                            nextChar = multiTapInput.nextChar( 11 );
                            break;
                        default :
                            return;
                    }

				    // '^' works as a case switch: it flips MultiTapInput.uppercase and adds no
				    // text.
				    if ( nextChar == '^' ) {
					    multiTapInput.uppercase = !multiTapInput.uppercase;
					    return;
				    }
							
                    // mask only when adding char
                    if ( multiTapInput.newKeyPending ) {
                        
                        if ( textField.isMasked() ) {
                            multiTapInput.maskText();
                        }
                        textField.setWrappedText( textField.getFullText() + nextChar );
                    }
                    else {
                        // With no new key pending, the press continues the current cycle, so the
                        // last character is replaced; an empty field just receives the character.
                        String text = textField.getFullText();
                        if ( text.length() != 0 ) {
                            textField.setWrappedText( text.substring( 0, text.length() - 1 ) + nextChar );
                        }
                        else { 
                            textField.setWrappedText( String.valueOf( nextChar ) );
                        }
                    }
                    // Rescheduled after every accepted character so the cycling window restarts
                    // from this press.
                    multiTapInput.scheduleReset();
                    return;
                }
            } // if digit key, asterisk, hash key, otherwise backspace
	     
			else if ( keyCode == AppConfig.clearKey ) {
				// The clear key deletes one character from the shown text and, for masked fields,
				// from the hidden buffer; an empty field is left as is.
				String text = textField.getFullText();
				if ( text.length() > 0 ) {
					textField.setWrappedText( text.substring( 0, text.length() - 1 ));
					if ( textField.isMasked() ) {
						textField.deleteLastChar();
					}   
				}
				return;
			}
	     
			else if ( textField.getFlags() == 5 ) {

                // special handling for keys to allow edit mode
                if ( gameAction == Canvas.FIRE || gameAction == Canvas.UP
                     || gameAction == Canvas.DOWN ) {

                    // FIRE, UP and DOWN are handed on so that a numeric field can be left or
                    // confirmed instead of being edited.
                    if ( passThrough ) {
                        parentForm.keyPressed( keyCode );
                    }
                    else {
                        super.keyPressed( keyCode );
                    }
                    return;
                }
            } // other input flags
            else {
				// For other flag values FIRE confirms through the calling form, while remaining
				// keys fall through to default handling.
				if ( gameAction == Canvas.FIRE ) {
					parentForm.keyPressed( keyCode );
					return;
				}
			}
        }

        // Reached by keys no branch consumed, such as digit keys on fields whose flags are neither
        // 0 nor 5.
        super.keyPressed( keyCode );

    } // public void keyPressed( int keyCode ) {
    
    public void onFocus( Widget widget ) {}
    
	/**
	 * Controls whether FIRE, UP and DOWN on flag-5 fields go to parentForm or to this form.
	 */
	public void setPassThrough( boolean state ) {
		passThrough = state;
	}

}
