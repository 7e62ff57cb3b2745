/*
 * Builds and runs the advanced search options screen. It holds a keyword field with a digits
 * checkbox, fields for minimum price, maximum price and ends-in, and radio rows for sort order and
 * filter mode. Each focusable widget carries an integer id set through setValue: 222 for the
 * checkbox, 300, 400, 500 and 600 for the text rows, 100 and up for filter rows, and 200 and up
 * for sort rows. onFocus and keyPressed act on these ids. Radio choices go into AppConfig at once,
 * but the text fields are copied into AppConfig only when the left soft key starts a search.
 * keyPressed also keeps the soft key labels and clearMode matched to the content of the focused
 * field.
 */
package de.ixmevo;

import javax.microedition.lcdui.Canvas;
import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.TextChangeListener;
import de.dranorex.gui.CheckBox;
import de.dranorex.gui.Form;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.LocaleConfig;

/**
 * Registers itself as the listener on its rows, fields and checkbox, so focus events arrive in
 * onFocus and text edits arrive in onTextChanged.
 */
public class AdvSearchOptions extends ServiceScreen{

	private TextLabel minPriceLabel, maxPriceLabel;
	private TextLabel minPriceField, maxPriceField, keywordField;
	private TextLabel endsInLabel, endsInField;
	private LayoutPanel minPriceRow, maxPriceRow;
	private LayoutPanel keywordRow, endsInRow;
	private LayoutPanel[] filterRows;
	private LayoutPanel[] sortRows;
	private CheckBox digitsCheckbox;
	private ImageWidget[] filterRadios;
	private ImageWidget[] sortRadios;
	private String[] filterOptionTexts = null;
	private String[] sortOptionTexts = null;
	/**
	 * Filter rows get ids 100, 101 and 102, but updateFilterSelection subtracts the literal 100,
	 * so this value and that code must change together.
	 */
	private int filterBaseId = 100;
	/**
	 * Sort rows get ids 200 to 204, and updateFilterSelection subtracts the literal 200, so both
	 * must stay equal.
	 */
	private int sortBaseId = 200;
	/**
	 * Holds the id of the widget last reported to onFocus, which updateFilterSelection uses to
	 * decide which radio to turn on.
	 */
	private int lastCommandId;
	/**
	 * Created on the first multitap key pressed in a field whose flags are 0, then retargeted and
	 * reused for every field after that.
	 */
	private MultiTapInput keypadHelper;
	/**
	 * Set from args[2] being 0; when true, leaving through the right soft key calls
	 * resetSearchFilters first.
	 */
	private boolean matchAll = true;
	/**
	 * Holds the caller's array: args[0] is the previous screen id, args[1] the keyword and args[2]
	 * the match flag; args[1] is overwritten with the typed keyword before a search or item
	 * lookup.
	 */
	private Object[] args = null;
	/**
	 * True while the focused row's text child has content; the right soft key then deletes a
	 * character instead of leaving the screen.
	 */
	private boolean clearMode = false;
	private int scrollIndex = 0;
	private final int modeNone = 0;
	private final int modeOne = 1;
	private final int modeTwo = 1;
	private final int modeThree = 1;
	private final int modeFour = 1;	
	

	public AdvSearchOptions(Object[] args)
	{
		super(Strings.get("TITLE_ADV_SEARCH_OPT"),-1,false);
		this.args = args;
		// Each price label gets 40 percent of the screen width (96 px on a 240 px screen), and its
		// field gets contentWidth minus that width.
		int labelWidth = (de.dranorex.gui.Form.screenWidth * 40) / 100;
		
		
		// create titles for filter mode values		
		filterOptionTexts = new String[3];
		filterOptionTexts[0] = Strings.get("FILTER_OPTIONS_1"); 
		filterOptionTexts[1] = Strings.get("FILTER_OPTIONS_2"); 
		filterOptionTexts[2] = Strings.get("FILTER_OPTIONS_3");
		
		// create titles for sort criteria values
		sortOptionTexts = new String[5];
		sortOptionTexts[0] = Strings.get("SEARCH_OPTIONS_SORT_TIME_1"); 
		sortOptionTexts[1] = Strings.get("SEARCH_OPTIONS_SORT_TIME_2"); 
		sortOptionTexts[2] = Strings.get("SEARCH_OPTIONS_SORT_PRICE_1"); 
		sortOptionTexts[3] = Strings.get("SEARCH_OPTIONS_SORT_PRICE_2"); 
		sortOptionTexts[4] = Strings.get("SEARCH_OPTIONS_SORT_BEST_MATCH");
		

		digitsCheckbox = new CheckBox(Strings.get("TEXT_ADVS_DIGITS"),0,-1,focusColor,
		smallFont,contentWidth);
		// Id 222 is the value onFocus checks to toggle this checkbox and switch the keyword
		// field's input flags.
		digitsCheckbox.setValue(222);
		digitsCheckbox.setListener((ComponentFocusListener)this);
		setOptions(null,null);
		setStatusText(cmdBack,-3);
		addSectionHeader(Strings.get("TEXT_ADVS_SFOR"));
		keywordRow = new LayoutPanel(contentWidth,-1,-1,1);
		keywordRow.setListener(this);
		keywordRow.setFocused(true);
		keywordRow.setBorderColor(0xa9a9a9);
		keywordRow.setFocusBorderColor(focusColor);
		// Id 500 marks the keyword row as one of the text rows that keyPressed feeds with typed
		// characters.
		keywordRow.setValue(500);
		
		
		
		// create keyword textfield (restore old value, if there is one)
		if (args != null)
		{
			// The try block covers a null, missing or non-Integer first element; in that case the
			// inherited lastScreenId is kept.
			try {
				lastScreenId = ((Integer)args[0]).intValue();
			} catch (Throwable t) {}
			// args[1] and args[2] are read with no guard, so a non-null args must hold a String
			// and an Integer in those slots.
			keywordField = new TextLabel((String)args[1],0,-1,-1,0,smallFont,contentWidth);
			matchAll = ((Integer)args[2]).intValue() == 0;
		}
		else
		{
			keywordField = new TextLabel("",0,-1,-1,0,smallFont,contentWidth);
		}
		keywordField.setListener((TextChangeListener)this);
		// When a keyword is restored, the left key offers search straight away; an empty keyword
		// keeps the labels that setStatusText set.
		if (keywordField.getFullText().length() > 0) 
		{
			labelL.setLabel(cmdSearch);
			labelR.setLabel(cmdBack);
			clearMode = false;
		}

		// Flags control how keyPressed treats keys: 5 means numeric entry with one decimal
		// separator, and 0 means multitap text.
		if (digitsCheckbox.isBoxChecked()) keywordField.setFlags(2);
		else keywordField.setFlags(0);
		

		keywordField.setFocused(true);
		keywordField.setSingleLineMode(true);
		keywordField.setEditable(true);
		keywordRow.addChild(keywordField,1);
			
		
		addWidget(digitsCheckbox,margin,5);
		addWidget(keywordRow,margin,5);
		
		minPriceRow = new LayoutPanel(contentWidth,-1,-1,2);
		maxPriceRow = new LayoutPanel(contentWidth,-1,-1,2);
		endsInRow = new LayoutPanel(contentWidth,-1,-1,2);
		
		// create min and max price text fields, restore old field values, if they exist
		addSectionHeader(Strings.get("TEXT_ADVS_PRICED"));
		minPriceRow.setListener(this);
		minPriceRow.setFocused(true);
		// Ids 300, 400 and 600 let keyPressed and the FIRE branch recognise the minimum price,
		// maximum price and ends-in rows.
		minPriceRow.setValue(300);
		maxPriceRow.setListener(this);
		maxPriceRow.setFocused(true);
		maxPriceRow.setValue(400);
		endsInRow.setListener(this);
		endsInRow.setFocused(true);
		endsInRow.setValue(600);
		
		minPriceLabel = new TextLabel(Strings.get("TEXT_ADVS_MIN")+"("+
		LocaleConfig.currencyCodes[AppConfig.getSiteIndex()]+"):",
			0,-1,-1,0,smallFont,labelWidth);
		minPriceLabel.setFocused(false);
		String tempPrice = "";
		// A stored price of "0" means no limit and shows as an empty field; keyPressed writes "0"
		// back when the field is left empty.
		if (!AppConfig.minPrice.equals("0"))
			tempPrice = formatPrice(AppConfig.minPrice);
		minPriceField = new TextLabel(tempPrice,0,-1, 
			-1,0,smallFont,contentWidth-labelWidth);
		minPriceField.setBorderColor(0xa9a9a9);
		minPriceField.setFocusBorderColor(focusColor);
		minPriceField.setFlags(5);
		// Limits the field to 10 characters.
		minPriceField.setMaxLength(10);

		minPriceField.setFocused(true);
		minPriceField.setSingleLineMode(true);
		minPriceField.setEditable(true);


		minPriceField.setListener((TextChangeListener)this);
		maxPriceLabel = new TextLabel(Strings.get("TEXT_ADVS_MAX")+"("+
		LocaleConfig.currencyCodes[AppConfig.getSiteIndex()]+"):",
			0,-1,-1,0,smallFont,labelWidth);
		maxPriceLabel.setFocused(false);
		tempPrice = "";
		if (!AppConfig.maxPrice.equals("0"))
			tempPrice = formatPrice(AppConfig.maxPrice);
		maxPriceField = new TextLabel(tempPrice,0, 
			-1,-1,0,smallFont,contentWidth-labelWidth);
		maxPriceField.setFlags(5);
		maxPriceField.setBorderColor(0xa9a9a9);
		maxPriceField.setFocusBorderColor(focusColor);
		maxPriceField.setMaxLength(10);

		maxPriceField.setFocused(true);
		maxPriceField.setSingleLineMode(true);
		maxPriceField.setEditable(true);

		maxPriceField.setListener((TextChangeListener)this);
		
		endsInLabel = new TextLabel(Strings.get("TEXT_ADVS_ENDSIN"),
			0,-1,-1,0,smallFont,contentWidth-labelWidth);
		endsInLabel.setFocused(false);
		
		// This label is replaced just below, which keeps only its text.
		endsInField = new TextLabel((!AppConfig.endsIn.equals("0")) 
			? AppConfig.endsIn : "",0, 
			-1,-1,0,smallFont,smallFont.stringWidth(Strings.get("TEXT_ADVS_ENDSIN")));
		endsInField.setFocused(false);
		
		endsInField = new TextLabel(endsInField.getFullText(),
			0,-1, 
			-1,0,smallFont,labelWidth);
		endsInField.setFlags(5);
		endsInField.setBorderColor(0xa9a9a9);
		endsInField.setFocusBorderColor(focusColor);
		endsInField.setMaxLength(10);

		endsInField.setFocused(true);
		endsInField.setSingleLineMode(true);
		endsInField.setEditable(true);

		endsInField.setListener((TextChangeListener)this);
		
		
		
		minPriceRow.addChild(minPriceLabel,1);
		minPriceRow.addChild(minPriceField,1);
		maxPriceRow.addChild(maxPriceLabel,1);
		maxPriceRow.addChild(maxPriceField,1);
		endsInRow.addChild(endsInLabel,1);
		endsInRow.addChild(endsInField,1);
		// Selecting child 1 makes the field, not the label, the selected child that
		// getSelectedChild returns in keyPressed and onTextChanged.
		minPriceRow.setSelected(1);
		maxPriceRow.setSelected(1);
		endsInRow.setSelected(1);
		
		
		addWidget(minPriceRow,margin,5);
		
		addWidget(maxPriceRow,margin,5);
		
		addSectionHeader(Strings.get("TEXT_ADVS_LOPTIONS"));
		
		addWidget(endsInRow,margin,5);
		
		
		// create list of sort criteria options
		addSectionHeader(Strings.get("TEXT_ADVS_SORTBY"));
		sortRows = new LayoutPanel[sortOptionTexts.length];
		sortRadios = new ImageWidget[sortOptionTexts.length];
		// The text in each radio row gets contentWidth minus the larger of the on image's width
		// and the off image's height.
		int selectorSize = Math.max(app.radioOnImage.getWidth(),app.radioOffImage.getHeight());
		for (int x = 0;x < sortRows.length;x++)
		{
			sortRows[x] = new LayoutPanel(contentWidth,-1,-1,2);
			TextLabel t = new TextLabel(sortOptionTexts[x],0, 
				-1,smallFont,contentWidth-selectorSize);
			
			// Only the row whose index equals the stored AppConfig.sortOrder starts with the on
			// image.
			if ((x == AppConfig.sortOrder))
				sortRadios[x] = new ImageWidget(app.radioOnImage);
			else
				sortRadios[x] = new ImageWidget(app.radioOffImage);
			sortRows[x].addChild(sortRadios[x],1);
			sortRows[x].addChild(t,1);
			sortRows[x].setListener(this);
			sortRows[x].setFocused(true);
			sortRows[x].setPadding(10);
			sortRows[x].setFocusBorderColor(focusColor);
			sortRows[x].setHighlight(colorFrame,0xffffff,200);
			// Row x gets id 200+x, so the best-match row at index 4 gets 204.
			sortRows[x].setValue(x+sortBaseId);
			addWidget(sortRows[x],margin,5);
		}
		addSectionHeader(Strings.get("TEXT_ADVS_SHOWONLY"));
		filterRows = new LayoutPanel[filterOptionTexts.length];
		filterRadios = new ImageWidget[filterOptionTexts.length];
		for(int x = 0;x < filterRows.length;x++)
		{
			filterRows[x] = new LayoutPanel(contentWidth,-1,-1,2);
			TextLabel t = new TextLabel(filterOptionTexts[x],0, 
				-1,smallFont,contentWidth-selectorSize);
			if (x == AppConfig.filterMode)
				filterRadios[x] = new ImageWidget(app.radioOnImage);
			else
				filterRadios[x] = new ImageWidget(app.radioOffImage);
			filterRows[x].addChild(filterRadios[x],1);
			filterRows[x].addChild(t,1);
			filterRows[x].setListener(this);
			filterRows[x].setFocused(true);
			filterRows[x].setPadding(10);
			filterRows[x].setFocusBorderColor(focusColor);
			filterRows[x].setHighlight(colorFrame,0xffffff,200);
			// Row x gets id 100+x, so the third filter row gets 102.
			filterRows[x].setValue(x+filterBaseId);
			addWidget(filterRows[x],margin,5);
		}

		
	}
	
	/**
	 * Records the reported widget's id. Any id of 100 or more reaches updateFilterSelection, which
	 * ignores ids outside the filter and sort ranges, such as 300 to 600. Id 222 flips the digits
	 * checkbox and switches the keyword field between flags 5 and 0.
	 */
	public void onFocus(Widget w)
	{
		lastCommandId = w.getValue();
		if ((lastCommandId >= 100) || (lastCommandId >= 200))
		{
			updateFilterSelection();
		}
		
		if (lastCommandId == 222)
		{
			if (!digitsCheckbox.isBoxChecked())
            {
            	digitsCheckbox.setChecked(true);
            	keywordField.setFlags(5);
            }
			else
            {
            	digitsCheckbox.setChecked(false);
            	keywordField.setFlags(0);
            }
			layoutItems();
		}
		
		
	}
	
	/**
	 * Turns on only the radio whose index equals lastCommandId minus its base and stores that
	 * index in AppConfig. For example, id 202 turns sortRadios[2] on, turns the other four off and
	 * sets sortOrder to 2. A filter id with no matching row, such as 150, turns every filter radio
	 * off and leaves filterMode unchanged.
	 */
	private void updateFilterSelection()
	{
		if ((lastCommandId >= 100) && (lastCommandId < 200))
		{
			
			// update filter mode selection images						
			for(int x = 0;x < filterOptionTexts.length;x++)
			{
				if (x == lastCommandId-100)
				{
					filterRadios[x].setImage(app.radioOnImage);
					AppConfig.filterMode = (short)x;
				}
				else
				{
					filterRadios[x].setImage(app.radioOffImage);
				}
			}
		}
		else if ((lastCommandId >= 200) && (lastCommandId < 200 + sortOptionTexts.length))
		{
										
			// update sort criteria selection images
			for(int x = 0;x < sortOptionTexts.length;x++)
			{
				if (x == lastCommandId-200)
				{
					sortRadios[x].setImage(app.radioOnImage);
					AppConfig.sortOrder = (short)x;
				}
				else
				{
					sortRadios[x].setImage(app.radioOffImage);
				}
			}
			
		}
	}
	
	/**
	 * The left label shows search only while the keyword has content. The right label depends on
	 * the focused row's field: back when it is empty, clear when it has text.
	 */
	public void onTextChanged()
	{
		if (keywordField.getFullText().length() == 0) 
		{
			labelL.setLabel("");
		}
		else
		{
			labelL.setLabel(cmdSearch);
		}
		Widget selected = getFocused();
		if (selected != null && selected instanceof LayoutPanel)
		{
			selected = ((LayoutPanel)selected).getSelectedChild();
			if (selected != null && selected instanceof TextLabel)
			{
				if (((TextLabel)selected).getFullText().length() == 0) 
				{
					// An empty focused field makes the right soft key go back. Returning here
					// skips super.onTextChanged() for that change.
					clearMode = false;
					labelR.setLabel(cmdBack);
					return;
				}
				else
				{
					clearMode = true;
					labelR.setLabel(cmdClear);
				}
			}
		}
		// Reached only when the focused field has text or when focus is not on a row with a text
		// child.
		super.onTextChanged();
	}

	/**
	 * Handles each key in order: form navigation, then recomputing the soft key labels, then the
	 * soft key actions or character entry into the focused text row.
	 */
	public void keyPressed(int keyCode)
	{
		// Stays 0 if getGameAction throws, so such a key never counts as navigation or FIRE.
		int action = 0;

		try {
			action = getGameAction(keyCode);
		} 
		catch (Throwable t) {}
		
		// navigation goes to the form, unless the key is a letter or digit mapped to it
		if ((((action == Canvas.UP) && (keyCode != 114) && (keyCode != 117))
			|| ((action == Canvas.DOWN) && (keyCode != 109) && (keyCode != 118))
			|| (action == Canvas.FIRE))
			&& (keyCode != Canvas.KEY_NUM2) && (keyCode != Canvas.KEY_NUM4) 
			&& (keyCode != Canvas.KEY_NUM6) && (keyCode != Canvas.KEY_NUM8) 
			&& (keyCode != Canvas.KEY_NUM5))
		{
			// Keys that are digits 2, 4, 5, 6 or 8, or codes 114, 117, 109 and 118, skip form
			// navigation even when they map to a game action, so they can type into a field.
			super.keyPressed(keyCode);
			refresh();
		}
		
		// The labels are recomputed after every key, as in onTextChanged, so they also follow
		// focus moving to another row.
		if (keywordField.getFullText().length() == 0) 
		{
			labelL.setLabel("");			
		}
		else
		{
			labelL.setLabel(cmdSearch);
		}
		// Only a focused text child with content sets clearMode; any other focused widget, or a
		// row whose selected child is not text, resets it and shows back.
		Widget selected = getFocused();
		if (selected != null)
		{			
			if (selected instanceof LayoutPanel)
			{
				selected = ((LayoutPanel)selected).getSelectedChild();
				if (selected != null)
				{
					if (selected instanceof TextLabel)
					{
						if (((TextLabel)selected).getFullText().length() == 0) 
						{
							clearMode = false;
							labelR.setLabel(cmdBack);
						}
						else
						{
							clearMode = true;
							labelR.setLabel(cmdClear);				
						}
					}
					else
					{
						clearMode = false;
						labelR.setLabel(cmdBack);
					}
				}
			}
			else
			{
				
				clearMode = false;
				labelR.setLabel(cmdBack);
			}
		}
		
		
		
		
		
		// In clearMode the key is replayed as the clear key, which removes the last character of
		// the focused field; otherwise the screen is left.
		if (keyCode == AppConfig.rightSoftKey)
		{
			if (clearMode)
			{
				keyPressed(AppConfig.clearKey);
			}
			else
			{				
				// With an empty screen stack, screen 1 is shown instead of going back.
				if (matchAll)
					resetSearchFilters();
				if (app.screenStack.empty()) {
					app.showScreen(1,null);
				}
				else
				{
					goBack();
				}
			}
		}
		else if (keyCode == AppConfig.leftSoftKey)
		{
			String keyWords = keywordField.getFullText();			
			// An empty keyword makes the left soft key do nothing.
			if (keyWords.length() <= 0)
				return;
			
			// A purely numeric keyword is treated as an item number and opened directly with
			// command 82, not searched.
			if (AppConfig.isNumeric(keyWords))
			{
				// A numeric keyword is saved and stored in args, args is pushed onto the screen
				// stack (it may be null), and screen 23 opens; the price and ends-in fields are
				// not saved on this path.
				if (args != null) args[1] = keyWords;				
				saveKeyword(keyWords);
				app.screenStack.push(args);
				app.showScreen(23,new Object[]{keyWords,keyWords,new Integer(82),null});
				return;
			}			
			
			// Each empty field is stored as "0", the value the constructor turns back into an
			// empty field.
			String temp = minPriceField.getFullText();				
			if (temp.length() > 0) 
			{						
				AppConfig.minPrice = temp;
			}
			else
			{
				AppConfig.minPrice = "0";
			}					
			temp = maxPriceField.getFullText();					
			if (temp.length() > 0) 
			{						
				AppConfig.maxPrice = temp;
			}
			else
			{
				AppConfig.maxPrice = "0";
			}
						
			temp = endsInField.getFullText();					
			if (temp.length() > 0) 
			{						
				AppConfig.endsIn = temp;
			}
			else
			{
				AppConfig.endsIn = "0";
			}
			
			if (args != null) args[1] = new String(keywordField.getFullText());
			// Command 82 is passed to startSearch, the same id used for the numeric item lookup
			// above.
			startSearch(keywordField.getFullText(),82,args);
			
		}
		else
		{
			// Any other key counts as text input, and only when a text row (ids 300 to 600) has
			// focus; getFocused is dereferenced here without a null check.
			int currentId = getFocused().getValue();
			if ((currentId == 300) || (currentId == 400) || 
			(currentId == 500) || (currentId == 600))
			{
				Widget w = getFocused();
				if ((w != null) && (w instanceof LayoutPanel))
				{
					w = ((LayoutPanel)w).getSelectedChild();
					if ((w != null) && (w instanceof TextLabel))
					{
						TextLabel tl = ((TextLabel)w);
						// Process key input for MDA handsets
						if (AppConfig.handsetModel.equals("mda"))
						{
							// Codes 8 and -11 delete one trailing character, if there is one.
							if ((keyCode == 8) || (keyCode == -11))
							{
								if (tl.getFullText().length() > 0)
									tl.setWrappedText(tl.getFullText().substring(0,tl.getFullText().length()-1));
								return;
							}
							else if ((keyCode >= 32) && (keyCode <= 255))
							{
								// Codes 32 to 255 are appended as characters. Numeric fields
								// (flags 5) accept only codes 48 to 57 and a single decimal
								// separator.
								if (tl.getFlags() == 5)
								{
									if ((keyCode == 46) || (keyCode == 44))
									{
										char separator = AppConfig.getDecimalSeparator();
										// Only the separator given by AppConfig is accepted, and
										// only if the text does not already contain one.
										if (separator == keyCode)
										{
											if (tl.getFullText().lastIndexOf(separator) == -1)
												tl.setWrappedText(tl.getFullText()+separator);
										}
										// Don't accept other decimal separators than the ones typically in use on the handset.
										return;
									}
									
									if ((keyCode < 48) || (keyCode > 57))
									{
										// No non numeric characters in NUMERIC textfields
										return;
									}
								}
								tl.setWrappedText(tl.getFullText()+((char)keyCode));
								return;
							}
						}
						
						// Process key input for non MDA handsets
						if ((((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) || (keyCode == Canvas.KEY_STAR) || (keyCode == Canvas.KEY_POUND)))
						{
							// In numeric fields a digit is appended as typed, * adds the decimal
							// separator once, and # is ignored.
							if (tl.getFlags() == 5)
							{
								if (keyCode == Canvas.KEY_STAR)
								{
									// * key pressed
									char separator = AppConfig.getDecimalSeparator();
									if (tl.getFullText().lastIndexOf(separator) == -1)
										tl.setWrappedText(tl.getFullText()+separator);
									return;
								}	
								else if (keyCode == Canvas.KEY_POUND)
								{
									// # key pressed
									return;
								}
								// The cast works because the MIDP KEY_NUM constants equal the
								// character codes of '0' to '9'.
								tl.setWrappedText(tl.getFullText()+(String.valueOf(((char)keyCode))));
								return;
							}
																										
							if (tl.getFlags() == 0)
							{
								// Forward keycodes for multitap keypad.
								
								if (keypadHelper == null)
									keypadHelper = new MultiTapInput(this);
								keypadHelper.setTarget(tl);
								int multiTapKey = -1;
								// The ten digits map to 0 to 9, star maps to 10 and pound to 11;
								// the enclosing check only lets these twelve codes through.
								switch(keyCode) {
									case Canvas.KEY_NUM0:
										multiTapKey = 0;
										break;
									case Canvas.KEY_NUM1:
										multiTapKey = 1;
										break;
									case Canvas.KEY_NUM2:
										multiTapKey = 2;
										break;
									case Canvas.KEY_NUM3:
										multiTapKey = 3;
										break;
									case Canvas.KEY_NUM4:
										multiTapKey = 4;
										break;
									case Canvas.KEY_NUM5:
										multiTapKey = 5;
										break;
									case Canvas.KEY_NUM6:
										multiTapKey = 6;
										break;
									case Canvas.KEY_NUM7:
										multiTapKey = 7;
										break;
									case Canvas.KEY_NUM8:
										multiTapKey = 8;
										break;
									case Canvas.KEY_NUM9:
										multiTapKey = 9;
										break;
									case Canvas.KEY_STAR:
										multiTapKey = 10;
										break;
									case Canvas.KEY_POUND:
										multiTapKey = 11;
										break;
								}									
								char c = keypadHelper.nextChar(multiTapKey);
								if (c == '^') // shift key
								{
									keypadHelper.uppercase = !keypadHelper.uppercase;
									return;
								}
								// With newKeyPending set the character is appended; otherwise it
								// replaces the last character, so "ab" becomes "ac", and an empty
								// field becomes that one character.
								if (keypadHelper.newKeyPending)
								{
									if (tl.isMasked()) keypadHelper.maskText();
									tl.setWrappedText(tl.getFullText()+c);
								}
								else
								{
									String currentText = tl.getFullText();
									if (currentText.length() == 0)
									{
										tl.setWrappedText(String.valueOf(c));
									}
									else
									{
										tl.setWrappedText(currentText.substring(0,currentText.length()-1)+String.valueOf(c));  
									}									 
									
								}	
								keypadHelper.scheduleReset();
								return;
							}																								
						}
						else if (keyCode == AppConfig.clearKey)
						{
							// The clear key removes one trailing character and does nothing on an
							// empty field.
							String text = tl.getFullText();
							if (text.length() == 0)
								return;
							tl.setWrappedText(text.substring(0,text.length()-1));
							return;
						}
						else if (action == Canvas.FIRE)
						{
							// FIRE on a search parameter field starts the search
							int focusedId = getFocused().getValue();
							if ((focusedId == 300) || (focusedId == 400) || 
							(focusedId == 500) || (focusedId == 600))
							{
								// The search runs through the left soft key branch, so FIRE
								// follows the same empty-keyword and numeric-keyword rules.
								keyPressed(AppConfig.leftSoftKey);
							}
							return;
						}
					}			
				}			
			}
		}
		
	}
	

}
