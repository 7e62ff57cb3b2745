/*
 * Runs a settings screen as a state machine keyed by the short state constants. The constructor
 * reads a screen id and a state from its argument array, sets the soft keys, and builds that
 * state's widgets. A chosen button arrives in onFocus, which opens screen 10 with the next state
 * (first pushing screenArgs on app.screenStack so the caller can be rebuilt), records a pending
 * AppConfig.new* value with its changed flag, or writes a value at once. On first start the
 * choices run language, site, EULA, pictures, sound, and then start the delayed task. loadData
 * sends the request, applies and stores settings or wipes storage, and onShow routes on the
 * resulting errorCode.
 */
package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.TextChangeListener;
import de.dranorex.gui.Button;
import de.dranorex.gui.Divider;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.LocaleConfig;
import de.ixmevo.misc.RecordStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

public class SettingsScreen extends ServiceScreen implements ComponentFocusListener
{
	/**
	 * State values; they travel as a Short in the second slot of the screen arguments, and onFocus
	 * and keyPressed branch on them.
	 */
	private static final short s_settings	   = 0;
	private static final short s_language	   = 1;
	private static final short s_site		   = 2;
	private static final short s_sound 	   = 3;
	private static final short s_pictures    = 4;
	private static final short s_eula		   = 9;
	private static final short s_network	   = 11;
	private static final short s_pin = 6;
	private static final short s_login = 7;
	private static final short s_reset_confirm = 8;
	private static final short s_confirm_pin = 10;

	/**
	 * Replaced by each call to showPinEntry or showPinConfirm, and null until one of them runs;
	 * keyPressed and onTextChanged read the field built last.
	 */
	private de.dranorex.gui.TextLabel pinField   = null;
	private de.dranorex.gui.TextLabel errorLabel = null;

	/**
	 * The trailing number on each button is the command value that onFocus compares and findItem
	 * searches for. The constructor nulls slot 0 when only one locale exists, and addActiveButtons
	 * skips null entries.
	 */
	private Button mainButtons[] =
	{
		new Button(Strings.get("BUTTON_SETT_LANG"), 		   		   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23004),
		new Button(Strings.get("BUTTON_SETT_SITE"),		   		   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23005),
		new Button(Strings.get("BUTTON_SETT_BANDWIDTH"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23006),
		new Button(Strings.get("BUTTON_SETT_PICDOWNLOAD"),           0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23023),
		new Button(Strings.get("BUTTON_SETT_SOUND"),		   		   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23007),
		new Button(AppConfig.pin == null ? Strings.get("BUTTON_SETT_PIN") : Strings.get("BUTTON_SETT_CHANGE_PIN"),	   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23008),
		new Button(Strings.get("BUTTON_SETT_RESET"),				   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23022)
	};
	/**
	 * Positions must match AppConfig.localeIndex, because showLanguages adds languageButtons[idx].
	 * They also match the language numbers onFocus assigns: -23009 is 0, -23028 is 1, -23010 is 2,
	 * -23011 is 3, -23012 is 4 and -23013 is 5.
	 */
	private Button languageButtons[] =
	{
		new Button(Strings.get("BUTTON_SETT_LANG_EN"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23009),
		new Button(Strings.get("BUTTON_SETT_LANG_UK"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23028),
		new Button(Strings.get("BUTTON_SETT_LANG_DE"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23010),
		new Button(Strings.get("BUTTON_SETT_LANG_FR"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23011),
		new Button(Strings.get("BUTTON_SETT_LANG_ES"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23012),
		new Button(Strings.get("BUTTON_SETT_LANG_IT"),			   0, 0xffffff, -1, 0, -1, smallFont, contentWidth, -23013)
	};
	/**
	 * On first start showSites focuses an entry by the numeric country index shown beside each
	 * button. Each command value is stored itself as AppConfig.site or newSite.
	 */
	private Button siteButtons[] = 
	{
		new Button(Strings.get("BUTTON_SETT_SITE_COM"),		   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23016),  // 0
		new Button(Strings.get("BUTTON_SETT_SITE_UK"),		   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23014),  // 1
		new Button(Strings.get("BUTTON_SETT_SITE_DE"),		   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23015),  // 2
		new Button(Strings.get("BUTTON_SETT_SITE_FR"),		   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23019),  // 3
		new Button(Strings.get("BUTTON_SETT_SITE_ES"),		   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23018),  // 4
		new Button(Strings.get("BUTTON_SETT_SITE_IT"),		   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23017),  // 5
	    new Button(Strings.get("BUTTON_SETT_SITE_IE"),           0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23020)   // 6
	};

	private Button yesNoButtons[] = 
	{
		new Button(Strings.get("BUTTON_YES"),				       0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23000),
		new Button(Strings.get("BUTTON_NO"),				       0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23001)
	};
	/**
	 * Same array object as yesNoButtons, so the picture and sound questions share the
	 * -23000/-23001 commands and the same Button instances.
	 */
	private Button pictureDownloadButtons[] = yesNoButtons;

	/**
	 * The position of each button equals the AppConfig.bandwidth value that onFocus stores for it
	 * (0, 1, 2).
	 */
	private Button bandwidthButtons[] = 
	{
		new Button(Strings.get("BUTTON_SETT_GPRS"),			   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23024),
		new Button(Strings.get("BUTTON_SETT_UMTS"),			   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23025),
		new Button(Strings.get("BUTTON_SETT_HSDPA"),			   0, 0xffffff, greenColor, 0, -1, smallFont, contentWidth, -23026)
	};

	/**
	 * Points at whichever button array the current state shows; addActiveButtons walks it.
	 */
	private Button activeButtons[];

	/**
	 * Set only when a reset is confirmed in keyPressed. It steers performRequest, loadData and
	 * onShow into their reset branches, and onShow clears it after a successful reset.
	 */
	private boolean resetRequested = false;
	private short   state;
	/**
	 * Stays -1 until performRequest reads a response. onShow treats only 0 as success, so a cancel
	 * or failure before the response also takes the failure branches.
	 */
	private int     errorCode      = -1;
	private int		pinStep;

	/**
	 * The arguments this screen was opened with. They are pushed on app.screenStack before moving
	 * to a deeper state, and reused to reopen this screen.
	 */
	private Object screenArgs[];
	/**
	 * False when only one locale is configured; the language step then shows sites instead, and
	 * onFocus maps it accordingly.
	 */
	private boolean multiLanguage = true;
	/**
	 * Builds the screen for the state passed in args: args[0] must be an Integer screen id and
	 * args[1] a Short state. For example, {Integer(10), Short(3)} opens the sound question.
	 * Soft-key labels are set first, then the content for that state is added.
	 */
	public  SettingsScreen(Object args[])
	{
		super(Strings.get("TITLE_SETTINGS"), -1, false);
		// nothing is loaded on show; the requests start from the choices (startDelayedTask)
		active = true;
		
		// With a single locale there is nothing to choose, so the language entry is removed from
		// the main menu.
		if (AppConfig.locales.length == 1)
		{
			multiLanguage = false;
			mainButtons[0] = null;
		}
		
		if (AppConfig.firstStart)
		{
			setSubtitle(Strings.get("TITLE_STARTUP"));
		}
		// A null array, a short array or wrong element types all throw here. The catch then falls
		// back to screen id 0 and the overview state.
		try
		{
			screenArgs = args;
			lastScreenId = ((Integer)args[0]).intValue();
			state        = ((Short)args[1]).shortValue();
		}
		catch (Throwable t)
		{
			screenArgs    = args;
			lastScreenId  = 0;
			state         = s_settings;
		}
		
		setOptions(null, null);
		// In the EULA state the left soft key declines and the right accepts, matching
		// keyPressed's EULA branch, which tests softKeyState 3 set by showEula.
		if (state == s_eula)
		{
			setStatusText(null, 0);
			labelL.setLabel(cmdDecline);
			labelR.setLabel(cmdAccept);
			setSubtitle(Strings.get("TITLE_TERMS_OF_USE"));
		}
		else if (AppConfig.firstStart && state == s_language)
		{
			setStatusText(cmdExit, -3);
		}
		else if (state == s_settings)
		{
			// With any pending change, the left key becomes Save and softKeyState 4. keyPressed
			// then saves on left and discards on right.
			if (AppConfig.pictureDownloadChanged || AppConfig.languageChanged || AppConfig.pinChanged || AppConfig.siteChanged)
			{
				setStatusText(cmdCancel, -3);
				labelL.setLabel(cmdSave);
				softKeyState = 4;
			}
			else
			{
				setStatusText(cmdBack, -3);
				softKeyState = 0;
			}
		}
		else
		{
			setStatusText(cmdBack, -3);
			softKeyState = 0;
		}
		serviceRepaints();
		if (state == s_settings)
		{
			showOverview();
		}
		else if (state == s_eula)
		{
			showEula();
		}
		else if (state == s_language)
		{
			showLanguages();
		}
		else if (state == s_site)
		{
			showSites();
		}
		else if (state == s_sound)
		{
			showSound();
		}
		else if (state == s_pictures)
		{
			showPictureDownload();
		}
		else if (state == s_network)
		{
			showBandwidth();
		}
		else
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Throwable t) {}

					if (state == s_pin)
					{
						showPinEntry();
					}
					else if (state == s_login)
					{
						showLoginForm(-1);
					}
				}
			}.start();
		}
	}
	/**
	 * Runs the request and the follow-up steps once per screen instance, guarded by loaded. Each
	 * step first checks cancelled, which onShow sets on event 4000, so a cancel stops the
	 * remaining work. The returns inside try still pass through finally, so loaded becomes true
	 * and loading stops even after a cancel.
	 */
	public void loadData()
	{
		if (loaded)
		{
			return;
		}
		// Cleared so that a cancel from an earlier run does not abort this one.
		cancelled = false;
		
		try
		{
			//
			// Send request to server
			//
			performRequest();
			//
			// Check if settings were reset
			//
			if (resetRequested)
			{
				//
				// Clear stored data
				//
				if (cancelled)
				{
					return;
				}
				// The store is deleted before AppConfig.reset and app.reinitialize, so the
				// reinitialized state does not come back from old records.
				resetStorage();
				
				if (cancelled)
				{
					return;
				}
				AppConfig.reset();
				app.reinitialize();
				// Pending values are dropped so that a later save does not reapply choices made
				// before the reset.
				clearPendingSettings();
				if (!multiLanguage)
				{
					if (cancelled)
					{
						return;
					}
					// After a reset, onShow reopens the language state with firstStart set. With
					// one locale, showLanguages skips straight to sites, so the locale is resolved
					// here instead.
					app.resolveLocale();
				}
				//
				// Inform user
				//
				if (cancelled)
				{
					return;
				}
				showAlert(
					Strings.get("LOADING_RESET_SUCCESS_TITLE"),
					Strings.get("LOADING_RESET_SUCCESS_SUBTITLE"),
					Strings.get("LOADING_RESET_SUCCESS_MESSAGE"),
					Strings.get("LOADING_RESET_SUCCESS_INFO"),
					2);
			}
			else
			{
				//
				// Apply settings
				//
				if (cancelled)
				{
					return;
				}
				// On first start and during PIN creation, onFocus and keyPressed already wrote the
				// chosen values into AppConfig, so there are no pending new* values to copy.
				if (!AppConfig.firstStart && !AppConfig.createPin)
				{
					applySettings();
				}
				//
				// Save settings
				//
				if (cancelled)
				{
					return;
				}
				saveSettings();
				
				//
				// Inform user
				//
				if (cancelled)
				{
					return;
				}
				if (AppConfig.firstStart)
				{
					showAlert(
						Strings.get("LOADING_REG_SUCCESS_TITLE"),
						Strings.get("LOADING_REG_SUCCESS_SUBTITLE"),
						Strings.get("LOADING_REG_SUCCESS_MESSAGE"),
						Strings.get("LOADING_REG_SUCCESS_INFO"),
						2);
				}
				else if (AppConfig.createPin)
				{
					showAlert(
						Strings.get("LOADING_PIN_CREATE_SUCC_TITLE"),
						Strings.get("LOADING_PIN_CREATE_SUCC_SUBTITLE"),
						Strings.get("LOADING_PIN_CREATE_SUCC_MESSAGE"),
						Strings.get("LOADING_PIN_CREATE_SUCC_INFO"),
						2);
				}
				else
				{
					showAlert(
						Strings.get("LOADING_SAVE_SETT_SUCC_TITLE"),
						Strings.get("LOADING_SAVE_SETT_SUCC_SUBTITLE"),
						Strings.get("LOADING_SAVE_SETT_SUCC_MESSAGE"),
						Strings.get("LOADING_SAVE_SETT_SUCC_INFO"),
						2);
				}
			}
		}
		catch (Throwable t)
		{
			showError(t);
			// A failed first-start registration wipes the store, so no partial records remain for
			// the next launch.
			if (AppConfig.firstStart)
			{
				resetStorage();
			}
		}
		finally
		{
			loaded = true;
			stopLoading();
		}
	}
	/**
	 * Adds the current array's buttons in order and skips null slots, such as the removed language
	 * entry.
	 */
	private void addActiveButtons()
	{
		for (int i=0; i<activeButtons.length; i++)
		{
			if (activeButtons[i] != null)
			{
				addButton(activeButtons[i]);
			}
		}
	}
	/**
	 * Registers this screen as the focus listener, so choosing the button calls onFocus with its
	 * command value, and uses the full text as the wrapped caption.
	 */
	private void addButton(Button b)
	{
		b.setWrappedText(b.getFullText());
		b.setHighlight(colorFrame, colorAlert, 200);
		b.setFocusBorderColor(focusColor);
		b.setListener((ComponentFocusListener) this);
		b.setAlignment(1);
		addWidget(b, margin, 5);
	}
	/**
	 * Each EULA text label is added only when its string is non-empty, so missing strings leave no
	 * gap. The two underlined labels carry values 500 and 600, which onFocus turns into screen 84
	 * with argument 0 or 1. softKeyState 3 enables accept and decline in keyPressed.
	 */
	public void showEula()
	{
		state = s_eula;
		softKeyState = 3;

		de.dranorex.gui.TextLabel eula1 = new de.dranorex.gui.TextLabel(Strings.get("EULA_1"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		eula1.setAlignment(2);
		if (eula1.getFullText().length() > 0)
		{
			addWidget(eula1, margin, 0);
		}
		TextLabel eula2 = new de.dranorex.gui.TextLabel(Strings.get("EULA_2"), 0x0, 0xFFFFFF, boldFont, contentWidth);
		eula2.setAlignment(2);
		eula2.setFocused(true);
		eula2.setFocusBorderColor(focusColor);
		eula2.setListener((ComponentFocusListener) this);
		eula2.setValue(500);
		eula2.setUnderlined(true);
		if (eula2.getFullText().length() > 0)
		{
			addWidget(eula2, margin, 0);
		}
		de.dranorex.gui.TextLabel eula3 = new de.dranorex.gui.TextLabel(Strings.get("EULA_3"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		eula3.setAlignment(2);
		if (eula3.getFullText().length() > 0)
		{
			addWidget(eula3, margin, 0);
		}
		TextLabel eula4 = new de.dranorex.gui.TextLabel(Strings.get("EULA_4"), 0x0, 0xFFFFFF, boldFont, contentWidth);
		eula4.setAlignment(2);
		eula4.setFocused(true);
		eula4.setListener((ComponentFocusListener) this);
		eula4.setValue(600);
		eula4.setFocusBorderColor(focusColor);
		eula4.setUnderlined(true);
		if (eula4.getFullText().length() > 0)
		{
			addWidget(eula4, margin, 0);
		}
		de.dranorex.gui.TextLabel eula5 = new de.dranorex.gui.TextLabel(Strings.get("EULA_5"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		eula5.setAlignment(2);
		if (eula5.getFullText().length() > 0)
		{
			addWidget(eula5, margin, 0);
		}
		de.dranorex.gui.TextLabel eula6 = new de.dranorex.gui.TextLabel(Strings.get("EULA_LINK"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		eula6.setAlignment(2);
		if (eula6.getFullText().length() > 0)
		{
			addWidget(eula6, margin, 0);
		}

		layoutItems();
	}
	private void showOverview()
	{
		state = s_settings;

		de.dranorex.gui.TextLabel overviewLabel = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_OVERVIEW"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		overviewLabel.setAlignment(2);
		addWidget(overviewLabel, margin, 5);

		// Exposing mainButtons through activeButtons lets addActiveButtons skip the nulled
		// language entry.
		activeButtons = mainButtons;
		addActiveButtons();
	}
	/**
	 * state stays s_language even when sites are shown instead, and onFocus handles that by
	 * treating the choice as a site choice.
	 */
	public void showLanguages()
	{
		if (!multiLanguage)
		{
			showSites();
			return;
		}

		de.dranorex.gui.TextLabel languageLabel = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_LANGUAGE"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		languageLabel.setAlignment(2);
		addWidget(languageLabel, margin, 5);

		activeButtons = languageButtons;
		// Buttons follow the order of AppConfig.locales, not array order. A locale whose
		// localeIndex is negative or past the array is skipped, so only configured languages
		// appear.
		for (int i=0; i<AppConfig.locales.length; i++)
		{
			int idx = AppConfig.localeIndex(AppConfig.locales[i]);
			if (idx >= 0 && idx < languageButtons.length)
			{
				addButton(languageButtons[idx]);
			}
		}
		// Preselects the button for the current language, using the same number-to-command mapping
		// as onFocus; a language without a button finds nothing.
		if (AppConfig.language == 0)
		{
			setFocus(findItem(-23009));
		}
		else if (AppConfig.language == 1)
		{
			setFocus(findItem(-23028));
		}
		else if (AppConfig.language == 2)
		{
			setFocus(findItem(-23010));
		}
		else if (AppConfig.language == 4)
		{
			setFocus(findItem(-23012));
		}
		else if (AppConfig.language == 3)
		{
			setFocus(findItem(-23011));
		}
		else if (AppConfig.language == 5)
		{
			setFocus(findItem(-23013));
		}
		// the preset scrolls its button to the top, hiding the question; a phone language without a
		// button here (e.g. en-US with the JAD's en_GB;en_IE) leaves no focus at all
		if (getFocused() == null)
		{
			selectFirstItem();
		}
		focusItemScrolled(getFocused());
	}
	/**
	 * On first start the focused site comes from the "country" app property, trimmed and
	 * lower-cased. For example " DE " becomes "de", then index 2, then siteButtons[2]. A missing
	 * or unknown value stays 0, the first button. Later visits focus the button whose command
	 * equals AppConfig.site, because sites are stored as those command values.
	 */
	public void showSites()
	{
		de.dranorex.gui.TextLabel siteLabel = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_SITE"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		siteLabel.setAlignment(2);
		addWidget(siteLabel, margin, 5);

		activeButtons = siteButtons;
		addActiveButtons();
		if (AppConfig.firstStart)
		{
			int country = 0;
			String c = app.getAppProperty("country");
			if (c != null)
			{
				if (c.trim().toLowerCase().equals("uk"))
				{
					country = 1;
				}
				if (c.trim().toLowerCase().equals("de"))
				{
					country = 2;
				}
				if (c.trim().toLowerCase().equals("fr"))
				{
					country = 3;
				}
				if (c.trim().toLowerCase().equals("es"))
				{
					country = 4;
				}
				if (c.trim().toLowerCase().equals("it"))
				{
					country = 5;
				}
				if (c.trim().toLowerCase().equals("ie"))
				{
					country = 6;
				}
			}
			focusItemScrolled(activeButtons[country]);
		}
		else
		{
			focusItemScrolled(findItem(AppConfig.site));
		}
	}
	/**
	 * Preselects Yes or No from the stored sound flag; the answer is handled in onFocus under
	 * s_sound.
	 */
	public void showSound()
	{
		de.dranorex.gui.TextLabel soundLabel = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_SOUND"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		soundLabel.setAlignment(2);
		addWidget(soundLabel, margin, 5);

		activeButtons = yesNoButtons;
		addActiveButtons();
		if (AppConfig.sound)
		{
			focusItemScrolled(findItem(-23000));
		}
		else
		{
			focusItemScrolled(findItem(-23001));
		}
	}
	/**
	 * Uses the same Yes/No buttons as the sound screen, so onFocus must tell the two questions
	 * apart only by state.
	 */
	public void showPictureDownload()
	{
		de.dranorex.gui.TextLabel pictureLabel = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_PICDOWNLOAD"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		pictureLabel.setAlignment(2);
		addWidget(pictureLabel, margin, 5);

		activeButtons = pictureDownloadButtons;
		addActiveButtons();
		if (AppConfig.pictureDownload)
		{
			focusItemScrolled(findItem(-23000));
		}
		else
		{
			focusItemScrolled(findItem(-23001));
		}
	}
	/**
	 * Focus follows AppConfig.bandwidth: 0 and 1 pick their own buttons, and any other value
	 * focuses the third.
	 */
	public void showBandwidth()
	{
		de.dranorex.gui.TextLabel bandwidthLabel = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_BANDWIDTH"), 0x0, 0xFFFFFF, smallFont, contentWidth);
		bandwidthLabel.setAlignment(2);
		addWidget(bandwidthLabel, margin, 5);

		activeButtons = bandwidthButtons;
		addActiveButtons();
		if (AppConfig.bandwidth == 0)
		{
			focusItemScrolled(findItem(-23024));
		}
		else if (AppConfig.bandwidth == 1)
		{
			focusItemScrolled(findItem(-23025));
		}
		else
		{
			focusItemScrolled(findItem(-23026));
		}
	}
	/**
	 * Builds a modal input dialog with a logo title, a divider, an error line and a masked numeric
	 * PIN field of at most 10 characters. The field reports edits to onTextChanged, which switches
	 * softKeyState between 0 (empty) and 1 (has digits). keyPressed's s_pin branch reads those
	 * states.
	 */
	public void showPinEntry()
	{
		app.keyInputActive = true;
		inputDialog = new KeyInputScreen(this, greenColor);
		inputDialog.passThrough = true;
		//
		// Title
		//
		LayoutPanel titlePanel = new LayoutPanel(2);
		titlePanel.addChild(app.logo, 1);
		titlePanel.addChild(new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_PIN_MSG"), 0, 0xFFFFFFFF, smallFont, inputDialog.formWidth - app.logo.getWidth()), 1);
		titlePanel.setFocused(false);
		inputDialog.addItem(titlePanel);
		//
		// Divider line
		//
		inputDialog.addWidget(new Divider(1, inputDialog.formWidth, 1, 0, dividerColor, -1), 5, 2);
		//
		// Error message line
		//
		errorLabel = new de.dranorex.gui.TextLabel("", 0xC60000, 0xFFFFFFFF, smallFont, inputDialog.formWidth);
		errorLabel.setAlignment(2);
		inputDialog.addWidget(errorLabel, 0, 5);
		//
		// Password field
		//
		de.dranorex.gui.TextLabel label = new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_PIN_LABEL"), 0, 0xFFFFFFFF, smallFont, inputDialog.formWidth / 2);
		label.setFocused(false);
		pinField = new de.dranorex.gui.TextLabel("", 0, 0xFFFFFF, 0xFFFFFF, 0, smallFont, inputDialog.formWidth - label.getWidth() - 5);
		pinField.setFlags(5);
		pinField.setMaxLength(10);
		pinField.setListener((TextChangeListener) this);
		pinField.setFocused(true);
		pinField.setBorderColor(0xa9a9a9);
		pinField.setFocusBorderColor(focusColor);
		pinField.autoOpen = true;
		pinField.setEditable(true);
		pinField.setMasked(true);
		pinField.setNumeric(true);
		pinField.setAutoOpen(true);
		LayoutPanel panel = new LayoutPanel(2);
		panel.setFocused(true);
		panel.addChild(label,    1);
		panel.addChild(pinField, 1);
		panel.setSelected(1);
		inputDialog.addWidget(panel, 0, 0);
		//
		// Final preparations on form
		//
		inputDialog.activeField = pinField;
		inputDialog.layoutItems();
		
		// Sized to the laid-out content plus the bottom bar, so layoutItems must run first.
		inputDialog.dialogHeight = inputDialog.getContentHeight() + bottomBar.getHeight();

		labelL.setLabel("");
		labelR.setLabel(cmdBack);
		softKeyState = 0;
		String pin = "";
		// A PIN entered earlier but not yet saved is put back into the field, while the visible
		// text shows one asterisk per digit. For example, a pending "1234" shows "****".
		// softKeyState stays 0 here, so the left key does nothing until onTextChanged runs.
		if (AppConfig.pinChanged && AppConfig.newPin != null && AppConfig.newPin.length() > 0)
		{
			for (int i=0; i<AppConfig.newPin.length(); i++)
			{
				pin += "*";
				pinField.appendChar(AppConfig.newPin.charAt(i));
			}
			softKeyState = 0;
		}
		pinField.setWrappedText(pin);
		pinStep = 1;

		app.showScreen(inputDialog);
		pinStep = 1;
	}
 	/**
 	 * Handles a chosen widget by its value. -3 is the value given to the Back/Cancel status text.
 	 * In the overview every choice first pushes screenArgs; opening a sub-state passes Integer(10)
 	 * and the next state in the layout the constructor reads.
 	 */
 	public void onFocus(Widget widget)
	{
		int cmd = widget.getValue();
		if (cmd == -3)
		{
			goBack();
			return;
		}
		
		// With one locale, the language state actually shows site buttons, so the choice is
		// treated as a site choice.
		int tempState = state;
		if (state == s_language && !multiLanguage)
		{
			tempState = s_site;
		}
		
		if (tempState == s_settings)
		{
			app.screenStack.push(screenArgs);
			if (cmd == -23004)
			{
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_language) });
			}
			else if (cmd == -23005)
			{
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_site) });
			}
			else if (cmd == -23023)
			{
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_pictures) });
			}
			else if (cmd == -23006)
			{
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_network) });
			}
			else if (cmd == -23007)
			{
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_sound) });
			}
			else if (cmd == -23008)
			{
				// Choosing the PIN entry with no PIN yet marks PIN creation and records 10 as the
				// screen onShow returns to after registration.
				if (AppConfig.pin == null)
				{
					AppConfig.createPin = true;
					AppConfig.returnScreenId = 10;
				}
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_pin) });
			}
			else if (cmd == -23022)
			{
				// The reset confirmation reuses this screen. The screenArgs pushed above are
				// popped again if the user cancels in keyPressed.
				state   = s_reset_confirm;
				softKeyState = 3;
				showConfirm(Strings.get("TEXT_RESET_CONFIRM"));
			}
		}
		else if (tempState == s_language)
		{
			// On first start the language takes effect at once, and the strings are reloaded so
			// the following screens use it. An unknown command keeps the current language.
			if (AppConfig.firstStart)
			{
				int idx = AppConfig.language;
				if (cmd == -23009)
				{
					idx = 0;
				}
				else if (cmd == -23028)
				{
					idx = 1;
				}
				else if (cmd == -23010)
				{
					idx = 2;
				}
				else if (cmd == -23012)
				{
					idx = 4;
				}
				else if (cmd == -23011)
				{
					idx = 3;
				}
				else if (cmd == -23013)
				{
					idx = 5;
				}
				if (AppConfig.language != idx)
				{
					AppConfig.language = idx;
					AppConfig.locale = LocaleConfig.javaLocales[AppConfig.language];
					Strings.loadLocale(AppConfig.locale);
				}
				app.screenStack.push(screenArgs);
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_site) });
			}
			else
			{
				// Later visits only record a pending language. languageChanged compares it with
				// the active one, so choosing the current language clears the flag.
				if (cmd == -23009)
				{
					AppConfig.newLanguage = 0;
				}
				else if (cmd == -23028)
				{
					AppConfig.newLanguage = 1;
				}
				else if (cmd == -23010)
				{
					AppConfig.newLanguage = 2;
				}
				else if (cmd == -23012)
				{
					AppConfig.newLanguage = 4;
				}
				else if (cmd == -23011)
				{
					AppConfig.newLanguage = 3;
				}
				else if (cmd == -23013)
				{
					AppConfig.newLanguage = 5;
				}
				AppConfig.languageChanged = (AppConfig.newLanguage != AppConfig.language);
				goBack();
			}
		}
		else if (tempState == s_site)
		{
			// The stored site is the command value itself; unknown commands fall back to -23016.
			if (AppConfig.firstStart)
			{
				switch (cmd)
				{
					case -23014: AppConfig.site = -23014; break;
					case -23015: AppConfig.site = -23015; break;
					case -23016: AppConfig.site = -23016; break;
					case -23017: AppConfig.site = -23017; break;
					case -23018: AppConfig.site = -23018; break;
					case -23019: AppConfig.site = -23019; break;
					case -23020: AppConfig.site = -23020; break;
					default:     AppConfig.site = -23016; break;
				}
				app.screenStack.push(screenArgs);
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_eula) });
			}
			else
			{
				switch (cmd)
				{
					case -23014: AppConfig.newSite = -23014; break;
					case -23015: AppConfig.newSite = -23015; break;
					case -23016: AppConfig.newSite = -23016; break;
					case -23017: AppConfig.newSite = -23017; break;
					case -23018: AppConfig.newSite = -23018; break;
					case -23019: AppConfig.newSite = -23019; break;
					case -23020: AppConfig.newSite = -23020; break;
					default:     AppConfig.newSite = -23016; break;
				}
				AppConfig.siteChanged = (AppConfig.newSite != AppConfig.site);
				goBack();
			}
		}
		else if (tempState == s_pictures)
		{
			// On first start the flag is written directly and the sound question follows. Later
			// the choice becomes pending as 1 or 0. For example, with downloads currently on,
			// choosing No gives newPictureDownload 0 and pictureDownloadChanged true.
			if (AppConfig.firstStart)
			{
				if (cmd == -23000)
				{
					AppConfig.pictureDownload = true;
				}
				else
				{
					AppConfig.pictureDownload = false;
				}
				app.screenStack.push(screenArgs);
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_sound) });
			}
			else
			{
				if (cmd == -23000)
				{
					AppConfig.newPictureDownload = 1;
				}
				else
				{
					AppConfig.newPictureDownload = 0;
				}
				AppConfig.pictureDownloadChanged = (AppConfig.newPictureDownload == 0 && AppConfig.pictureDownload) || (AppConfig.newPictureDownload == 1 && !AppConfig.pictureDownload);
				goBack();
			}
		}
		else if (tempState == s_sound)
		{
			// Sound is never pending; it is written directly in both modes. On first start this is
			// the last question, so it starts the delayed task that registers. Otherwise it is
			// written to storage at once without a server request.
			if (cmd == -23000)
			{
				AppConfig.sound = true;
			}
			else
			{
				AppConfig.sound = false;
			}
			if (AppConfig.firstStart)
			{
				app.screenStack.push(screenArgs);
				app.startDelayedTask(this);
			}
			else
			{
				try
				{
					saveSettings();
				}
				catch (Throwable t) { showError(t); return; }
				goBack();
			}
		}
		else if (tempState == s_network)
		{
			// Only AppConfig.bandwidth changes here, with no request or save in this branch.
			if (cmd == -23024)
			{
				AppConfig.bandwidth = 0;
			}
			if (cmd == -23025)
			{
				AppConfig.bandwidth = 1;
			}
			if (cmd == -23026)
			{
				AppConfig.bandwidth = 2;
			}
			goBack();
		}
		else if (tempState == s_eula)
		{
			// The two focusable EULA labels open screen 84 with 0 or 1, and the user stays in the
			// EULA state.
			if (widget.getValue() == 500)
			{
				app.showScreen(84, new Object[] { new Integer(0) });
				return;
			}
			else if (widget.getValue() == 600)
			{
				app.showScreen(84, new Object[] { new Integer(1) });
				return;
			}
		}
		else
		{
			try
			{
				saveSettings();
			}
			catch (Throwable t)
			{
				showError(t);
				return;
			}
			goBack();
		}
	}
	/**
	 * Copies each pending value over the active one. -1 or null means unchanged. Strings are
	 * reloaded only when a new language was chosen, but the locale is recomputed from the language
	 * every time.
	 */
	private void applySettings()
	{
		if (cancelled)
		{
			return;
		}
		if (AppConfig.newLanguage == -1)
		{
			AppConfig.language = AppConfig.language;
		}
		else
		{
			AppConfig.language = AppConfig.newLanguage;
			Strings.loadLocale(LocaleConfig.javaLocales[AppConfig.language]);
		}
		AppConfig.locale       = LocaleConfig.javaLocales[AppConfig.language];
		AppConfig.site = AppConfig.newSite == -1 ? AppConfig.site : AppConfig.newSite;
		AppConfig.pin       = AppConfig.newPin == null ? AppConfig.pin : AppConfig.newPin;
		// Maps the pending picture choice: 1 becomes true, 0 becomes false, and -1 keeps the
		// current flag.
		AppConfig.pictureDownload   	  = AppConfig.newPictureDownload == -1 ? AppConfig.pictureDownload : (AppConfig.newPictureDownload == 1);
	}
 	/**
 	 * Writes the settings as separate records through the connection. Record 7 holds language
 	 * (short), locale (UTF), site (short), picture flag and sound flag. Record 0 holds the encoded
 	 * PIN, and record 8 the app id, each only when non-null. Record 9 always holds the user id.
 	 * Site command values such as -23016 fit the 16-bit short written. The connection is closed in
 	 * finally even when a write fails, and the exception still reaches the caller.
 	 */
 	public void saveSettings() throws Throwable
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream      dos = null;
		
		try
		{
			openConnection();
			bos = connection.createRecord((byte)7);
			dos = new DataOutputStream(bos);

			dos.writeShort(AppConfig.language);
			dos.writeUTF(AppConfig.locale);

			dos.writeShort(AppConfig.site);
			dos.writeBoolean(AppConfig.pictureDownload);
			dos.writeBoolean(AppConfig.sound);

			bos.flush();
			dos.flush();
			connection.saveRecord(bos.toByteArray(), (byte)7);
			//
			// PIN, if set
			//
			if (AppConfig.pin != null)
			{
				// Each further record starts from a reset buffer and a fresh DataOutputStream over
				// the buffer that createRecord returns.
				bos.reset();
				dos.close();
				bos  = connection.createRecord((byte)0);
				dos  = new DataOutputStream(bos);
				
				dos.writeUTF(encodePin(AppConfig.pin));

				bos.flush();
				dos.flush();
				connection.saveRecord(bos.toByteArray(), (byte)0);
			}
			//
			// AppId, if avail
			//
			if (AppConfig.appId != null)
			{
				bos.reset();
				dos.close();
				bos  = connection.createRecord((byte)8);
				dos  = new DataOutputStream(bos);
				
				dos.writeUTF(AppConfig.appId);

				bos.flush();
				dos.flush();
				connection.saveRecord(bos.toByteArray(), (byte)8);
			}
			//
			// UserId
			//
			bos.reset();
			dos.close();
			bos  = connection.createRecord((byte)9);
			dos  = new DataOutputStream(bos);
			
			dos.writeInt(AppConfig.userId);

			bos.flush();
			dos.flush();
			connection.saveRecord(bos.toByteArray(), (byte)9);
		}
		catch (Throwable t)
		{
			throw t;
		}
		finally
		{
			closeConnection();
			if (bos != null) bos.reset();
			bos = null;
			try { dos.close(); } catch (Throwable t) {}
			dos = null;
		}
	}
	/**
	 * Multiplies each character code by 20 and casts back to a 16-bit char, so large codes wrap
	 * modulo 65536. For example '1' (49) becomes char 980.
	 */
	private String encodePin(String pin)
	{
		char array[] = new char[pin.length()];
		pin.getChars(0, pin.length(), array, 0);
		for (int i=0; i<array.length; i++)
		{
			array[i] = (char)((int)array[i] * 20);
		}
		return new String(array);
	}
	/**
	 * Replaces the connection with a new RecordStorage and deletes its store; any failure is
	 * swallowed, so callers continue either way.
	 */
	public void resetStorage()
	{
		try
		{
			connection = new RecordStorage();
			connection.deleteStore();
		}
		catch (Throwable t)
		{
			;
		}
	}
	/**
	 * Sends one request, chosen in priority order: first start (startup.do), PIN creation
	 * (register.do), reset (reset.do), and otherwise changesettings.do. The reset branch in
	 * keyPressed therefore clears firstStart and createPin. A cancel before or after sending
	 * throws a bare Exception. A non-zero error code throws ErrorCodeException, and on first start
	 * values[0] and values[1] become appId and userId.
	 */
	private void performRequest() throws Throwable
	{
		try
		{
			if (cancelled)
			{
				throw new Exception();
			}
			if (AppConfig.firstStart)
			{
				showAlert(
						Strings.get("LOADING_REGISTRATION_TITLE"),
						Strings.get("LOADING_REGISTRATION_SUBTITLE"),
						Strings.get("LOADING_REGISTRATION_MESSAGE"),
						Strings.get("LOADING_REGISTRATION_INFO"),
						5);
				// The bandwidth parameter carries the picture-download flag as "1" or "0", not
				// AppConfig.bandwidth.
				runRequest(AppConfig.baseUrl + "startup.do?partnerid=" + AppConfig.partnerId + "&platform=" + AppConfig.site + "&distributionid=" + AppConfig.distribution + "&language=" + LocaleConfig.locales[AppConfig.language] + "&bandwidth=" + (AppConfig.pictureDownload?"1":"0"));
			}
			else if (AppConfig.createPin)
			{
				showAlert(
						Strings.get("LOADING_PIN_CREATE_TITLE"),
						Strings.get("LOADING_PIN_CREATE_SUBTITLE"),
						Strings.get("LOADING_PIN_CREATE_MESSAGE"),
						Strings.get("LOADING_PIN_CREATE_INFO"),
						5);
				runRequest(new StringBuffer().append(AppConfig.baseUrl).append("register.do?pin=").append(AppConfig.pin).append("&appid=").append(AppConfig.appId).append("&username=").append(AppConfig.userName).append("&password=").append(AppConfig.password).toString());
			}
			else if (resetRequested)
			{
				 showAlert(
						 Strings.get("LOADING_UPD_RESET_TITLE"),
						 Strings.get("LOADING_UPD_RESET_SUBTITLE"),
						 Strings.get("LOADING_UPD_RESET_MESSAGE"),
						 Strings.get("LOADING_REGISTRATION_INFO"),
						 5);
				 runRequest(AppConfig.baseUrl + "reset.do?appid=" + AppConfig.appId);
			}
			else
			{
				showAlert(
					    Strings.get("LOADING_SAVE_SETT_TITLE"),
					    Strings.get("LOADING_SAVE_SETT_SUBTITLE"),
					    Strings.get("LOADING_SAVE_SETT_MESSAGE"),
					    Strings.get("LOADING_REGISTRATION_INFO"),
					    5);
				 // Pending values win over active ones. For example, with pin "1234", newPin null
				 // and newSite -1, the query holds currentpin=1234&newpin=1234 and
				 // platform=AppConfig.site. Without a PIN it sends currentpin=0&newpin=0.
				 runRequest(AppConfig.baseUrl + "changesettings.do?" + (AppConfig.pin != null ? "currentpin=" + AppConfig.pin + "&newpin=" + (AppConfig.newPin == null ? AppConfig.pin : AppConfig.newPin) : "currentpin=0&newpin=0") + "&appid=" + AppConfig.appId + "&platform=" + (AppConfig.newSite == -1 ? AppConfig.site : AppConfig.newSite) + "&language=" + (AppConfig.newLanguage == -1 ? LocaleConfig.locales[AppConfig.language] : LocaleConfig.locales[AppConfig.newLanguage]) + "&bandwidth=" + (AppConfig.newPictureDownload == -1 ? (AppConfig.pictureDownload?"1":"0") : String.valueOf(AppConfig.newPictureDownload)));
			}
			if (cancelled)
			{
				throw new Exception();
			}
			// errorCode is stored before the check, since onShow later routes on it.
			String values[] = requestSender.readResponse();
			errorCode = requestSender.getErrorCode();
			if (errorCode != 0)
			{
				throw new ErrorCodeException(requestSender.getErrorCode());
			}
			if (AppConfig.firstStart)
			{
				//
				// appid and userid
				//
				AppConfig.appId   = values[0];
				// Integer.parseInt throws on a non-numeric value, and that exception propagates to
				// loadData's error handling.
				AppConfig.userId  = Integer.parseInt(values[1]);
			}
		}
		catch (Throwable t)
		{
			throw t;
		}
		finally
		{
			stopLoading();
		}
	}
	/**
	 * Event 4000 is handled as a cancel: it marks cancelled so loadData stops. It returns to the
	 * previous screen unless a reset is running or the overview is shown. Otherwise it routes by
	 * the outcome in errorCode, and the first-start, PIN-creation and reset cases take precedence
	 * in that order.
	 */
	public void onShow(int e)
	{
		if (e == 4000)
		{
			cancelled = true;
			stopLoading();
			if (!resetRequested && state != s_settings)
			{
				goBack();
			}
			else
			{
				super.onShow(e);
			}
			return;
		}
		if (errorCode == 0)
		{
			if (AppConfig.firstStart)
			{
				// After a successful registration, screen 0 is shown and first start ends.
				app.showScreen(0, null);
				AppConfig.firstStart = false;
			}
			else if (AppConfig.createPin)
			{
				AppConfig.createPin = false;
				// Two pops: the first discards the arguments pushed when the PIN entry opened, and
				// the second supplies the arguments for the screen recorded in returnScreenId.
				app.screenStack.pop();
				app.showScreen(AppConfig.returnScreenId, (Object[])app.screenStack.pop());
			}
			else if (resetRequested)
			{
				resetRequested = false;
				// A successful reset restarts the first-start sequence at the language question.
				AppConfig.firstStart = true;
				app.showScreen(10, new Object[] { new Integer(10), new Short(s_language) });
			}
			else
			{
				clearPendingSettings();
				// The screen is reopened with its own arguments, so the soft keys are rebuilt
				// without pending changes.
				app.showScreen(10, screenArgs);
			}
		}
		else
		{
			if (AppConfig.firstStart)
			{
				AppConfig.firstStart = true;
				goBack();
			}
			else if (AppConfig.createPin)
			{
				// A failed registration drops the PIN that keyPressed stored before the login
				// step.
				AppConfig.pin = null;
				goBack();
			}
			else if (resetRequested)
			{
				app.showScreen(10, screenArgs);
			}
			else
			{
				super.onShow(e);
			}
		}
	}
	/**
	 * Dispatches keys by state. A failing getGameAction leaves action 0. When softKeyState is 0 or
	 * 2, the left soft key is dropped entirely, including for super. Each state branch either
	 * handles the key and returns, or falls through to the shared back/save handling and finally
	 * to super.keyPressed.
	 */
	public void keyPressed(int keyCode)
	{
		int action = 0;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (Throwable t) {}

		if ((softKeyState != 0 && softKeyState != 2) || keyCode != AppConfig.leftSoftKey)
		{
			if (state == s_eula)
			{
				// While the exit confirmation is open, keys go to the base class so it can answer
				// the dialog.
				if (confirmOpen)
				{
					super.keyPressed(keyCode);
					return;
				}
				if (keyCode == AppConfig.rightSoftKey && softKeyState == 3)
				{
					//
					// EULA accepted
					//
					app.screenStack.push(screenArgs);
					app.showScreen(10, new Object[] { new Integer(10), new Short(s_pictures) });
					return;
				}
				else if (keyCode == AppConfig.leftSoftKey)
				{
					//
					// Exit, if user does not agree to eula
					//
					softKeyState   = 3;
					showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
					return;
				}
			}
			else if (state == s_pin)
			{
				// Left soft key or FIRE submits the PIN; softKeyState 0 means the field is empty.
				// Fewer than 4 digits shows an error, so "12" (length 2) is rejected. The text is
				// read from getInputText when masked.
				if (keyCode == AppConfig.leftSoftKey || action == Canvas.FIRE)
				{
					if (softKeyState == 0)
					{
						return;
					}
					String pin = pinField.isMasked() ? pinField.getInputText() : pinField.getText();
					if (softKeyState == 1 && state == s_pin)
					{
						if (pinField.getFullText().length() < 4)
						{
							errorLabel.setWrappedText(Strings.get("TEXT_PIN_TO_SHORT"));
							return;
						}
						// Nothing happens while the text read is shorter than the field's full
						// text.
						if (pin.length() < pinField.getFullText().length())
						{
							return;
						}
						//
						// Create a new PIN
						//
						if (AppConfig.createPin)
						{
							if (pin.length() == 0)
							{
								return;
							}
							// During creation the PIN becomes active at once and the login form
							// follows; onShow clears it again if registration fails.
							AppConfig.pin = pin;
							app.screenStack.push(screenArgs);
							app.showScreen(10, new Object[] { new Integer(10), new Short(s_login) });
						}
						else
						{
							//
							// Only set settings, if a PIN was defined
							//
							if (pin.length() == 0)
							{
								return;
							}
							// Outside creation the PIN is only pending; the left key on the
							// overview later asks for the current PIN before saving.
							AppConfig.newPin = pin;
							if (AppConfig.newPin.length() == 0)
							{
								AppConfig.newPin = null;
								AppConfig.pinChanged = false;
								return;
							}
							AppConfig.pinChanged = true;
							goBack();
							return;
						}
					}
					return;
				}
				if (keyCode == AppConfig.rightSoftKey)
				{
					// With an empty field, the right key cancels: it drops the PIN created on
					// first use and any pending new PIN. With digits it deletes the last one.
					if (softKeyState == 0)
					{
						//
						// Clear temporally set PIN at first start up in case of cancel
						//
						if (AppConfig.createPin)
						{
							AppConfig.pin = null;
							AppConfig.createPin = false;
						}
						AppConfig.pinChanged = false;
						AppConfig.newPin = null;
						goBack();
					}
					else if (softKeyState == 1)
					{
						deleteLastChar(pinField);
					}
					return;
				}
			}
			else if (state == s_login)
			{
				if (keyCode == AppConfig.rightSoftKey)
				{
					if (softKeyState == 0)
					{
						goBack();
						return;
					}
					super.keyPressed(keyCode);
				}
				else
				{
					super.keyPressed(keyCode);
				}
				return;
			}
			else if (state == s_reset_confirm)
			{
				// Cancel pops the screenArgs that onFocus pushed before showing the confirmation,
				// and restores the same soft-key setup the constructor uses for the overview.
				if (keyCode == AppConfig.rightSoftKey)
				{
					//
					// Cancel
					//
					state        = s_settings;
					app.screenStack.pop();
					if (AppConfig.pictureDownloadChanged || AppConfig.languageChanged || AppConfig.pinChanged || AppConfig.siteChanged)
					{
						setStatusText(cmdCancel, -3);
						labelL.setLabel(cmdSave);
						softKeyState = 4;
					}
					else
					{
						setStatusText(cmdBack, -3);
						labelL.setLabel("");
						softKeyState = 0;
					}
					app.showScreen(this);
					pinStep = 0;
					return;
				}
				if (keyCode == AppConfig.leftSoftKey)
				{
					//
					// Reset
					//
					try
					{
						// firstStart and createPin are cleared so that performRequest takes the
						// reset branch, since both come before it in its order.
						resetRequested = true;
						AppConfig.createPin = false;
						AppConfig.firstStart = false;
						app.showScreen(this);
						app.startDelayedTask(this);
					}
					catch (Exception cnfE)
					{
						return;
					}
					return;
				}
			}
			else if (AppConfig.firstStart && state == s_language)
			{
				//
				// Exit
				//
				if (confirmOpen)
				{
					super.keyPressed(keyCode);
					return;
				}
				// On the first language question the right key offers to exit the client.
				if (keyCode == AppConfig.rightSoftKey)
				{
					softKeyState   = 3;
					showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
					return;
				}
			}
			else if (state == s_confirm_pin)
			{
				if (keyCode == AppConfig.rightSoftKey)
				{
					state = s_settings;
					app.showScreen(this);
					return;
				}
				// The entered PIN must equal the active AppConfig.pin before the save task starts;
				// an empty entry is ignored.
				if (keyCode == AppConfig.leftSoftKey)
				{
					String pin = pinField.isMasked() ? pinField.getInputText() : pinField.getText();
					if (pin.length() == 0)
					{
						return;
					}
					if (!pin.equals(AppConfig.pin))
					{
						errorLabel.setWrappedText(Strings.get("TEXT_WRONG_PIN"));
						return;
					}
					app.startDelayedTask(this);
					return;
				}
				return;
			}
			// Generic back for states with no pending changes.
			if (keyCode == AppConfig.rightSoftKey && softKeyState == 0)
			{
				goBack();
				return;
			}
			if (softKeyState == 4)
			{
				//
				// Discard changes
				//
				if (keyCode == AppConfig.rightSoftKey)
				{
					clearPendingSettings();
					goBack();
					return;
				}
				//
				// Save, confirming the current PIN first if a new one was entered
				//
				else if (keyCode == AppConfig.leftSoftKey)
				{
					// When a new PIN is pending, the current PIN must be confirmed first;
					// otherwise the save task starts directly.
					if ((AppConfig.pictureDownloadChanged || AppConfig.languageChanged || AppConfig.pinChanged || AppConfig.siteChanged) && AppConfig.newPin != null)
					{
						state = s_confirm_pin;
						showPinConfirm();
					}
					else
					{
						app.startDelayedTask(this);
					}
					return;
				}
			}
			super.keyPressed(keyCode);
		}
	}
	/**
	 * Restores the unchanged markers (-1 or null) that applySettings and performRequest test,
	 * clears every changed flag and dirty, and sets softKeyState back to 0.
	 */
	private void clearPendingSettings()
	{
		AppConfig.newPin   	   	 = null;
		AppConfig.newSite   	   	 = -1;
		AppConfig.newLanguage   		 = -1;
		AppConfig.dirty   		 = false;
		AppConfig.newPictureDownload    	 = -1;
		AppConfig.pictureDownloadChanged = false;
		AppConfig.siteChanged = false;
		AppConfig.pinChanged = false;
		AppConfig.languageChanged = false;
		softKeyState = 0;
	}
	/**
	 * Builds the same kind of dialog as showPinEntry for confirming the current PIN. It replaces
	 * pinField and errorLabel. softKeyState 4 lets the left key through the check at the top of
	 * keyPressed. The caller must set state to s_confirm_pin first.
	 */
	public void showPinConfirm()
	{
		app.keyInputActive = true;
		inputDialog = new KeyInputScreen(this, greenColor);
		//
		// Title
		//
		LayoutPanel titlePanel = new LayoutPanel(2);
		titlePanel.addChild(app.logo, 1);
		titlePanel.addChild(new de.dranorex.gui.TextLabel(Strings.get("TEXT_SETT_REG_AGAIN"), 0, 0xFFFFFFFF, smallFont, inputDialog.formWidth - app.logo.getWidth()), 1);
		titlePanel.setFocused(false);
		inputDialog.addItem(titlePanel);
		//
		// Divider line
		//
		inputDialog.addWidget(new Divider(1, inputDialog.formWidth, 1, 0, dividerColor, -1), 5, 2);
		//
		// Error message line
		//
		errorLabel = new de.dranorex.gui.TextLabel("", 0xC60000, 0xFFFFFFFF, smallFont, inputDialog.formWidth);
		errorLabel.setAlignment(2);
		inputDialog.addWidget(errorLabel, 0, 5);
		//
		// Password field
		//
		Widget label = new de.dranorex.gui.TextLabel(Strings.get("TEXT_PIN"), 0, 0xFFFFFFFF, smallFont, inputDialog.formWidth / 2);
		pinField = new de.dranorex.gui.TextLabel("", 0, 0xFFFFFF, 0xFFFFFF, 0, smallFont, inputDialog.formWidth - label.getWidth() - 5);
		pinField.setFlags(5);
		pinField.setMaxLength(10);
		pinField.setListener((TextChangeListener) this);
		pinField.setFocused(true);
		pinField.setBorderColor(0xa9a9a9);
		pinField.setFocusBorderColor(focusColor);
		pinField.autoOpen = true;
		pinField.setMasked(true);
		pinField.setEditable(true);
		pinField.setNumeric(true);
		LayoutPanel panel = new LayoutPanel(2);
		panel.setFocused(true);
		panel.addChild(label,    1);
		panel.addChild(pinField, 1);
		panel.setSelected(1);
		inputDialog.addWidget(panel, 0, 0);
		//
		// Final preparations on form
		//
		inputDialog.activeField = pinField;
		inputDialog.layoutItems();
		panel.setSelected(1);
		inputDialog.dialogHeight = inputDialog.getContentHeight() + bottomBar.getHeight();

		softKeyState  = 4;
		app.showScreen(inputDialog);
	}
	/**
	 * After the base class ends login mode, starts the delayed task so the pending request (such
	 * as PIN registration) runs.
	 */
	public void endLoginMode()
	{
		super.endLoginMode();
		app.startDelayedTask(this);
	}
	/**
	 * In the PIN state, keeps the soft keys in step with the field: empty shows Back with
	 * softKeyState 0, and any digit shows Create and Clear with softKeyState 1. keyPressed relies
	 * on these values. The login state defers to the base class.
	 */
	public void onTextChanged()
	{
		if (state == s_pin)
		{
			if (pinField.getFullText().length() == 0)
			{
				labelL.setLabel("");
				labelR.setLabel(cmdBack);
				softKeyState = 0;
				bottomBar.redraw();
			}
			else
			{
				labelL.setLabel(cmdCreate);
				labelR.setLabel(cmdClear);
				softKeyState = 1;
				bottomBar.redraw();
			}
		}
		if (state == s_login)
		{
			super.onTextChanged();
		}
	}
}
