/*
 * Shows one user's feedback profile: a summary of score and counts, then pages of negative and
 * positive entries, with a menu to reload, filter, page and leave. The constructor reads the
 * username from args, sets up the menus and shows the screen. loadData fetches one page over HTTP,
 * parses it into the summary fields and two temporary vectors, then calls rebuildLayout, which
 * clears the old widgets and builds the summary or previous button, both sections and a next
 * button. The fields page and filter are shared state: keyPressed and onComponent change them
 * before resumeScreen, and loadData puts them into the request URL.
 */
package de.ixmevo;

import de.dranorex.gui.Container;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.TimedPanel;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class FeedbackScreen
extends ServiceScreen

{

/**
 * Kept so it can be pushed onto app.screenStack before the settings, help and about screens are
 * opened.
 */
private Object[]          args = null;

/**
 * The cases 0 and 3 to 6 in onComponent line up with the positions of refresh, settings, help,
 * about and exit here; positions 1 and 2 get the submenus attached in the constructor.
 */
private String[]        mainMenuItems =
{
	Strings.get( "MENU_FEEDBACK_REFRESH" ),
	Strings.get( "MENU_SHOW" ),
	Strings.get( "MENU_GOTO" ),
	Strings.get( "MENU_SETTINGS" ),
	Strings.get( "MENU_HELP" ),
	Strings.get( "MENU_ABOUT" ),
	Strings.get( "MENU_EXIT" )
};

private String[]        gotoMenuItems =
{
	Strings.get( "MENU_GOTO_HOTITEMS" ),
	Strings.get( "MENU_GOTO_SEARCH" ),
	Strings.get( "MENU_GOTO_MYEBAY" ),
	Strings.get( "MENU_GOTO_ALERTS" )
};

private String[]        feedbackMenuItems =
{
	Strings.get( "MENU_FEEDBACK_POS" ),
	Strings.get( "MENU_FEEDBACK_NEG" ),
	Strings.get( "MENU_FEEDBACK_SUM" )
};
private String          username        = null;

private int             maxItems        = 10;
private int             startPage       = 1;

private int             timeoutSeconds  = 30;
private int             startIndex      = 1;
/**
 * One-based page sent to the server; onComponent resets it to 1 and keyPressed moves it by one.
 */
private short           page            = 1;
/**
 * Entries per page, used both in the request and in the next-button test in rebuildLayout.
 */
private int             pageLimit       = 50;
/**
 * 0 shows both sections, 1 only negative entries (buildPositiveSection returns), 2 only positive
 * ones (buildNegativeSection returns).
 */
private short           filter          = 0;

/**
 * Summary values taken as text from the first response line and shown unchanged by
 * buildSummaryPanel.
 */
private String          scoreText         = "";
private String          posPercentText      = "";
private String          positiveText = "";
private String          negativeText = "";
/**
 * Totals over all pages from the response header, unlike the per-page sizes of the vectors; they
 * drive paging and the no-items labels.
 */
private int             positiveCount      = 0;
private int             negativeCount      = 0;

/**
 * Non-null only while loadData runs; its finally block clears it, so rebuildLayout does nothing
 * when called after a load.
 */
private String[]        responseLines;

/**
 * Each element is a String[] of caption and content for one entry on the current page.
 */
private Vector          positiveItems   = null;
private Vector          negativeItems   = null;

/**
 * Kept so they can be removed on rebuild and used as focus targets by the filter and menu
 * handling.
 */
private LayoutPanel     negativeHeader  = null;
private LayoutPanel     positiveHeader  = null;
private TextLabel       negativeNoItemsLabel;
private TextLabel       positiveNoItemsLabel;

// ----------------------------------------------------------------

public FeedbackScreen(Object[] args)
{
    super(Strings.get("TITLE_FEEDBACK"), -1, false);

    this.args = args;

    // The first element must be a String username; an optional second element must be an Integer,
    // or the cast throws.
    if (args != null)
    {
        username = (String)args[0];

        if (args.length > 1)
            lastScreenId = ((Integer)args[1]).intValue();
    }

    // Without a username the menus are never set up and the screen is never shown.
    if (username == null) return;

    setOptions(cmdOptions, mainMenuItems);
    // Goto entries hang under the third main item and the feedback entries under the second.
    setSubOptions(gotoMenuItems, 2);
    setSubOptions(feedbackMenuItems, 1);
    menu.setLayoutMode(4);
    
    setStatusText(cmdBack, -3);

    app.showScreen(this);
}

// ----------------------------------------------------------------

public void loadData()
{
    // A completed load is not repeated; loaded is set only after every step has succeeded.
    if (loaded)
        return;

    cancelled = false;

    try
    {
        showAlert(
            Strings.get("LOADING_FEEDBACK_TITLE"),
            Strings.get("LOADING_FEEDBACK_SUBTITLE"),
            Strings.get("LOADING_FEEDBACK_MESSAGE"),
            Strings.get("LOADING_FEEDBACK_INFO"),
            5);
        // showAlert can return after the user has cancelled, so every later stage checks cancelled
        // before it touches the network or the screen.
        if (cancelled)
        	return;
        
        String baseUrl      = AppConfig.baseUrl;
        String sessionKey   = AppConfig.appId;
        // The username is URL-encoded because it goes straight into the query string; the other
        // values are appended as they are.
        String username     = HttpRequest.urlEncode(this.username);

        // get the userfeedback
        
        runRequest(baseUrl + "getuserfeedback.do?"
            + "appid="          + sessionKey
            + "&username="      + username
            + "&page="          + this.page
            + "&limit="         + this.pageLimit
            + "&filter="        + this.filter);

        if (cancelled)
        	return;
        
        responseLines = requestSender.readResponse();
        if (cancelled)
        	return;
        
        // A non-zero server error code is turned into an exception so the catch block shows it
        // through the same path as parse errors.
        if (requestSender.getErrorCode() != 0)
            throw new ErrorCodeException(requestSender.getErrorCode());
        
    	// handle the first line of the response:
    	
        String[] header = HttpRequest.splitString(responseLines[0], '|');
        
        // get feedback score and counts

        scoreText = header[0];
        // The header must carry at least six '|' fields with integers in fields 4 and 5; otherwise
        // an index or number format error reaches showError and nothing is laid out.
        posPercentText = header[1];
        positiveText = header[2];
        negativeText = header[3];
        positiveCount = Integer.parseInt(header[4]);
        negativeCount = Integer.parseInt(header[5]);

        negativeItems = new Vector(0, 1);
        positiveItems = new Vector(0, 1);
        
		try
		{
		    // The last line holds a short counter; if it is missing or not a number the failure is
		    // swallowed. With a single-line response the last line is the header, so parsing fails
		    // quietly.
		    this.updateCounter(Short.parseShort(responseLines[responseLines.length - 1]));
		}
		catch (Throwable e) {}
        
        // handle the rest of the lines

        for (int i = 1; i < responseLines.length - 1; ++i)
        {
            // Lines between header and counter are entries; a line with type 0 or 1 but fewer than
            // three fields throws, and any other type is skipped.
            String[] item = HttpRequest.splitString(responseLines[i], '|');

            if (item[0].equals("0"))
            {
            	// negative feedback item

                String caption = item[1];
                String content = item[2];

                negativeItems.addElement(new String[] { caption, content });
            }
            else if (item[0].equals("1"))
            {
            	// positive feedback item
            	
                String caption = item[1];
                String content = item[2];
                
                positiveItems.addElement(new String[] { caption, content });
            }
        }

        if (cancelled)
        	return;
		
        // Must run while responseLines and the vectors are still filled, since the finally block
        // clears them.
        rebuildLayout();
        if (cancelled)
        	return;
        
        selectFirstItem();
		// After a filtered reload the matching section header gets focus, so the chosen section is
		// where the user lands.
		if (filter == 1)
			setFocus(negativeHeader);
		else if (filter == 2)
			setFocus(positiveHeader);

        if (cancelled)
        	return;
     
        app.showScreen(this);
        if (cancelled)
        	return;
        
        app.currentScreen = this;

        if (cancelled)
        	return;
        
        repaint();
        
        loaded = true;

    }
    catch (Throwable e)
    {
        showError(e);
        return;
    }
    finally
    {
        // Runs on every exit path, including each early return on cancel, so the loading alert is
        // always stopped and the page data dropped.
        stopLoading();
    
        responseLines = null;
        
        if (positiveItems != null)
        {
            positiveItems.removeAllElements();
            positiveItems = null;
        }
        
        if (negativeItems != null)
        {
            negativeItems.removeAllElements();
            negativeItems = null;
        }
    }
}

// ----------------------------------------------------------------

private void rebuildLayout()
{
    if (responseLines == null)
        return;

    // A fresh TimedPanel is passed as the class to match; the entry cards and the summary panel
    // built below are both TimedPanels.
    removeItemsOfClass(new TimedPanel(0,0,0));

    if (nextButton != null)
    {
        removeWidget(nextButton);
        nextButton = null;
    }

    if (previousButton != null)
    {
        removeWidget(previousButton);
        previousButton = null;
    }

    if (positiveHeader != null)
    {
        removeWidget(positiveHeader);
        positiveHeader = null;
    }

    if (negativeHeader != null)
    {
        removeWidget(negativeHeader);
        negativeHeader = null;
    }

    if (negativeNoItemsLabel != null)
    {
    	removeWidget(negativeNoItemsLabel);
    	negativeNoItemsLabel = null;
	}

    if (positiveNoItemsLabel != null)
    {
    	removeWidget(positiveNoItemsLabel);
    	positiveNoItemsLabel = null;
	}

    // The summary appears only on page 1; later pages start with a previous button instead.
    if (page > 1)
    	addPreviousButton();
    else
    	layoutSummary();
    
    buildNegativeSection();
    buildPositiveSection();
    
    // more feedback available than shown so far
    if ((page * pageLimit) < (positiveCount + negativeCount))
    	addNextButton();
}

// ----------------------------------------------------------------

private void buildNegativeSection()
{
    // On later pages the section, header included, is left out when this page has no negative
    // entries.
    if (filter == 2)
		return;
	else if (page > 1 && (negativeItems == null || negativeItems.isEmpty()))
		return;

    TextLabel negHeaderLabel = new TextLabel(
        Strings.get("TEXT_FEEDBACK_HEAD_NEG"), 
        0xFFFFFF, grayColor, 
        smallFont, contentWidth);
    
    negativeHeader = new LayoutPanel(getWidth(), -1, -1, 1);
    negativeHeader.addChild(negHeaderLabel, 1);
    negativeHeader.setFocused(false);

    // The header is not focusable and works as a section title that setFocus can still target.
    addWidget(negativeHeader, margin, 5);

	// The label is shown when the total from the header is zero; entries on a later page are only
	// checked afterwards.
	if (negativeCount == 0)
	{
		negativeNoItemsLabel = new TextLabel(Strings.get("TEXT_NO_ITEMS"), 0x000000, 0xFFFFFF, smallFont, contentWidth);
		negativeNoItemsLabel.setFocused(false);
		addWidget(negativeNoItemsLabel, margin, 5);
		return;
	}
    else if (negativeItems == null || negativeItems.isEmpty())
        return;
    
    // This local shadows the field: it counts entries on this page, not the total.
    int negativeCount = negativeItems.size();
    // Leaves room for the icon plus 10 pixels; with contentWidth 220 and a 16-pixel icon the texts
    // get 194.
    int maxWidth = contentWidth - app.negativeIcon.getWidth() - 10;
    
    for (int i = 0; i < negativeCount; ++i)
    {
        TimedPanel      highlighter;
        
        LayoutPanel     credentialGroup;
        LayoutPanel     usernameGroup;
        LayoutPanel     feedbackPanel;

        TextLabel       caption;
        TextLabel       feedback;

        Container       texts;

        // Each entry is its own focusable rounded card, so the user can step through entries one
        // at a time.
        highlighter = new TimedPanel(contentWidth, -1, -1);
        highlighter.setArcWidth(20);
        highlighter.setFocusArcWidth(20);
		highlighter.setFocused(true);
		highlighter.setFocusBorderColor(grayColor);
		highlighter.setBorderColor(grayColor);
		
        usernameGroup = new LayoutPanel(maxWidth, -1, -1, 1);

        caption = new TextLabel(
            ((String[])negativeItems.elementAt(i))[0],
            0, -1, smallFont, maxWidth);
        usernameGroup.addChild(caption, 2);

        feedbackPanel = new LayoutPanel(maxWidth, -1, -1, 1);

        feedback = new TextLabel(
            ((String[])negativeItems.elementAt(i))[1],
            grayColor, -1, smallFont, maxWidth);
        feedbackPanel.addChild(feedback, 2);

        texts = new Container(maxWidth, -1, -1);

        usernameGroup.setFocused(false);
        feedbackPanel.setFocused(false);

        texts.addChild(usernameGroup);
        texts.addChild(feedbackPanel);
        
		// Mode 2 places the icon and the caption-and-content stack side by side inside the card.
		credentialGroup = new LayoutPanel(contentWidth, -1, -1, 2);
        credentialGroup.addChild(app.negativeIcon, 1);
		credentialGroup.addChild(texts, 2);
		credentialGroup.setFocused(false);

        highlighter.addChild(credentialGroup);
        
        texts = null;
        usernameGroup = null;
        feedbackPanel = null;
        credentialGroup = null;
        
        addWidget(highlighter, margin, 5);

        highlighter = null;

        caption = null;
        
        feedback = null;

    }

}

// ----------------------------------------------------------------

private void buildPositiveSection()
{
    // Mirror of buildNegativeSection, skipped when the filter shows only negative entries.
    if (filter == 1)
		return;
	else if (page > 1 && (positiveItems == null || positiveItems.isEmpty()))
		return;
	
    TextLabel positiveHeaderLabel = new TextLabel(
        Strings.get("TEXT_FEEDBACK_HEAD_POS"), 
        0xFFFFFF, grayColor, 
        smallFont, contentWidth);
    positiveHeader = new LayoutPanel(getWidth(), -1, -1, 1);
    positiveHeader.addChild(positiveHeaderLabel, 1);
    positiveHeader.setFocused(false);
    addWidget(positiveHeader, margin, 5);


	if (positiveCount == 0)
	{
		positiveNoItemsLabel = new TextLabel(Strings.get("TEXT_NO_ITEMS"), 0x000000, 0xFFFFFF, smallFont, contentWidth);
		positiveNoItemsLabel.setFocused(false);
		addWidget(positiveNoItemsLabel, margin, 5);
		return;
	}
    else if (positiveItems == null || positiveItems.isEmpty())
        return;
    
    int             positiveCount = positiveItems.size();
    // Same width rule as the negative section: content width less the icon width and 10 pixels.
    int             width        = contentWidth - app.positiveIcon.getWidth() - 10;
    
    for (int i = 0; i < positiveCount; ++i)
    {
        TimedPanel      highlighter;
        
        LayoutPanel     credentialGroup;
        LayoutPanel     usernameGroup;
        LayoutPanel     feedbackPanel;

        TextLabel       caption;
        TextLabel       feedback;

        Container       texts;

        highlighter = new TimedPanel(contentWidth, -1, -1);
		highlighter.setFocused(true);
		highlighter.setFocusBorderColor(grayColor);
		highlighter.setBorderColor(grayColor);
		highlighter.setArcWidth(20);
		highlighter.setFocusArcWidth(20);
		
        usernameGroup = new LayoutPanel(width, -1, -1, 1);

        caption = new TextLabel(
            ((String[])positiveItems.elementAt(i))[0],
            0, -1, smallFont, width);
        usernameGroup.addChild(caption, 2);

        feedbackPanel = new LayoutPanel(width, -1, -1, 1);

        feedback = new TextLabel(
            ((String[])positiveItems.elementAt(i))[1],
            grayColor, -1, smallFont, width);
        feedbackPanel.addChild(feedback, 2);

        texts = new Container(width, -1, -1);

        usernameGroup.setFocused(false);
        feedbackPanel.setFocused(false);

        texts.addChild(usernameGroup);
        texts.addChild(feedbackPanel);
        
		credentialGroup = new LayoutPanel(contentWidth, -1, -1, 2);
        credentialGroup.addChild(app.positiveIcon, 1);
		credentialGroup.addChild(texts, 2);
		credentialGroup.setFocused(false);

        highlighter.addChild(credentialGroup);
        
        texts = null;
        usernameGroup = null;
        feedbackPanel = null;
        credentialGroup = null;
        
        addWidget(highlighter, margin, 5);

        highlighter = null;

        caption = null;
        feedback = null;
    }
}

// ----------------------------------------------------------------

private void layoutSummary()
{
    int maxWidth = 0;

    // Each row needs its caption in boldFont plus its value in smallFont; 80 + 60 gives a
    // 140-pixel row.
    int usernameSectionWidth = 
        boldFont.stringWidth(Strings.get("TEXT_FEEDBACK_MPROFILE"))
      + smallFont.stringWidth(username);
    maxWidth = Math.max(maxWidth, usernameSectionWidth);

    int scoreSectionWidth = 
        boldFont.stringWidth(Strings.get("TEXT_FEEDBACK_SCORE"))
      + smallFont.stringWidth(scoreText);
    maxWidth = Math.max(maxWidth, scoreSectionWidth);

    int posPercentSectionWidth = 
        boldFont.stringWidth(Strings.get("TEXT_FEEDBACK_POSPERCENT"))
      + smallFont.stringWidth(posPercentText);
    maxWidth = Math.max(maxWidth, posPercentSectionWidth);

    int positiveSectionWidth = 
        boldFont.stringWidth(Strings.get("TEXT_FEEDBACK_POSITIVE"))
      + smallFont.stringWidth(positiveText);
    maxWidth = Math.max(maxWidth, positiveSectionWidth);

    int negativeSectionWidth = 
        boldFont.stringWidth(Strings.get("TEXT_FEEDBACK_NEGATIVE"))
      + smallFont.stringWidth(negativeText);
    maxWidth = Math.max(maxWidth, negativeSectionWidth);

    // Adds 10 pixels of spacing to the widest row before comparing it with contentWidth.
    maxWidth += 10;
    
    if (maxWidth <= contentWidth)
		buildSummaryPanel();
	else
        buildSummaryPanel();
    
}

// ----------------------------------------------------------------

private void buildSummaryPanel()
{
    TimedPanel          panel;

    LayoutPanel         userpanel;
    LayoutPanel         scorepanel;
    LayoutPanel         pctpanel;
    LayoutPanel         positivepanel;
    LayoutPanel         negativepanel;
    LayoutPanel         scoreSubpanel;
    
    TextLabel           userHead;
    TextLabel           scoreHead;
    TextLabel           positiveHead;
    TextLabel           pctHead;
    TextLabel           negativeHead;

    TextLabel           usernameValue;
    TextLabel           scoreValue;
	TextLabel           pctValue;
    TextLabel           positiveValue;
    TextLabel           negativeValue;

    int maxWidth = 0;
    
    // The summary is one focusable card holding five caption/value rows.
    panel = new TimedPanel(contentWidth, -1, -1);
    panel.setFocused(true);

    userpanel       = new LayoutPanel(contentWidth, -1, -1, 2);
    scorepanel      = new LayoutPanel(contentWidth, -1, -1, 2);
    pctpanel      	= new LayoutPanel(contentWidth, -1, -1, 2);
    positivepanel   = new LayoutPanel(contentWidth, -1, -1, 2);
    negativepanel   = new LayoutPanel(contentWidth, -1, -1, 2);
    
    userHead 		= new TextLabel(Strings.get("TEXT_FEEDBACK_MPROFILE"), 
					  0, -1, boldFont, contentWidth);
    scoreHead 		= new TextLabel(Strings.get("TEXT_FEEDBACK_SCORE"),
					  0, -1, boldFont, contentWidth);
    pctHead 		= new TextLabel(Strings.get("TEXT_FEEDBACK_POSPERCENT"),
					  0, -1, boldFont, contentWidth);
    positiveHead 	= new TextLabel(Strings.get("TEXT_FEEDBACK_POSITIVE"),
					  0, -1, smallFont, contentWidth);
    negativeHead 	= new TextLabel(Strings.get("TEXT_FEEDBACK_NEGATIVE"),
					  0, -1, smallFont, contentWidth);
	
	// widest caption decides where the value column starts
	if (userHead.getTextWidth() >= maxWidth) 					maxWidth = userHead.getTextWidth();
	if (scoreHead.getTextWidth() >= maxWidth) 					maxWidth = scoreHead.getTextWidth();
	if (pctHead.getTextWidth() >= maxWidth) 					maxWidth = pctHead.getTextWidth();
	if (positiveHead.getTextWidth() >= maxWidth) 				maxWidth = positiveHead.getTextWidth();
	if (negativeHead.getTextWidth() >= maxWidth) 				maxWidth = negativeHead.getTextWidth();
	
	// Values sit right of the widest caption: contentWidth 220 and caption width 90 leave 130
	// pixels.
	scoreSubpanel = new LayoutPanel(contentWidth-maxWidth, -1, -1, 2);
	
	usernameValue 	= new TextLabel(username,
					  0, 0xFFFFFF, smallFont, contentWidth-maxWidth);
	
	// The score shares its row with the feedback icon, so it loses the icon width and 5 more: 130
	// − 16 − 5 = 109.
	scoreValue 	= new TextLabel(scoreText,
					  0, 0xFFFFFF, smallFont, contentWidth-maxWidth-app.feedbackIcon.getWidth()-5);
	pctValue 		= new TextLabel(posPercentText,
					  0, 0xFFFFFF, smallFont, contentWidth-maxWidth);
	positiveValue 	= new TextLabel(positiveText,
					  positiveColor, 0xFFFFFF, smallFont, contentWidth-maxWidth);
	// Negative totals use a fixed red, positive totals use positiveColor.
	negativeValue 	= new TextLabel(negativeText,
					  0xC60000, 0xFFFFFF, smallFont, contentWidth-maxWidth);


    scoreSubpanel.addChild(app.feedbackIcon, 1);
    scoreSubpanel.addChild(scoreValue, 1);
    
    userpanel.addChild(userHead, 1);
    userpanel.addChild(usernameValue, 3);

    scorepanel.addChild(scoreHead, 1);
    scorepanel.addChild(scoreSubpanel, 3);

    pctpanel.addChild(pctHead, 1);
    pctpanel.addChild(pctValue, 3);

    negativepanel.addChild(negativeHead, 1);
    negativepanel.addChild(negativeValue, 3);

    positivepanel.addChild(positiveHead, 1);
    positivepanel.addChild(positiveValue, 3);
    
    panel.addChild(userpanel);
    panel.addChild(scorepanel);
    panel.addChild(pctpanel);
    panel.addChild(positivepanel);
    panel.addChild(negativepanel);

    userpanel = null;
    scorepanel = null;
    pctpanel = null;
    positivepanel = null;
    negativepanel = null;
	scoreSubpanel = null;

    // Added with addItem, unlike the cards and headers, which use addWidget with margin and
    // spacing.
    addItem(panel);
}

// ----------------------------------------------------------------

public void onFocus(Widget component)
{
    // A widget carrying pendingCommand as its value sends the user back rather than taking focus.
    if (component.getValue() == pendingCommand)
        goBack();
    else
        super.onFocus(component);
}

// ----------------------------------------------------------------

public void onShow(int reason)
{
    // Setting cancelled stops any loadData still in progress at its next check.
    cancelled = true;
    // Any call leaves the screen, whatever the reason.
    goBack();
}

// ----------------------------------------------------------------

public void keyPressed(int keyCode)
{
    int action = 0;
    	
    // getGameAction may throw for keys with no game action; action then stays 0 and only the
    // default handling runs.
    try { action = getGameAction(keyCode); } catch (Throwable t) {}
    
    // forward the keypress to the menu, if the menu is currently active
    
    if (menu.isActive())
    {
        menu.handleKey(keyCode);
        return;
    }

	if (action == Canvas.UP || action == Canvas.DOWN)
	{
		Widget focusedWidget = getFocused();
		// Paging fires only when a LayoutPanel is focused and lies fully between the title bar and
		// bottom bar.
		if (focusedWidget != null
		 && focusedWidget instanceof LayoutPanel
		 && focusedWidget.fitsWithin(0, titleBar.getHeight(), getWidth(), getHeight()-bottomBar.getHeight()))
		{
			// DOWN on the widget with value okCommandId goes to the next page, UP on the one with
			// backCommandId to the previous; page changes before resumeScreen because loadData
			// reads it for the request.
			if (action == Canvas.DOWN && focusedWidget.getValue() == okCommandId)
			{
				page++;
				resumeScreen();
				return;
			}
			else if (action == Canvas.UP && focusedWidget.getValue() == backCommandId)
			{
				page--;
				resumeScreen();
				return;
			}
		}
	}
    // Any other key, or a paging key on another widget, goes to the base screen handling.
    super.keyPressed(keyCode);
}


// ----------------------------------------------------------------

public void onComponent(Widget component)
{
    switch (component.getValue())
    {
        case 0:	// update
            // Refresh resets both paging and filter, so the full first page with summary comes
            // back.
            page = 1;
            filter = 0;

            resumeScreen();
            break;

        case 3:	// settings
            // The current args go onto the stack before another screen is opened.
            app.screenStack.push(args);
            app.showScreen(10, new Object[] { new Integer(83), new Short((short)0) });
            break;

        case 4:	// help
            app.screenStack.push(args);
            app.showScreen(99, new Object[] { new Integer(83), new Short((short)4) });
            break;

        case 5:	// about
            app.screenStack.push(args);
            app.showScreen(99, new Object[] { new Integer(83), new Short((short)7) });
            break;

    	case 6:	// exit
    		showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
    		break;

        case 100: // feedback
    		// If the positive section is already laid out, focus just jumps to it; else a
    		// positive-only first page is loaded.
    		if (positiveHeader != null)
    		{
	        	setFocus(positiveHeader);
        		break;
        	}
    		
        	page = 1;
    		filter = 2;
    		resumeScreen();
    		break;
    		
        case 101: // feedback
    		// Same for the negative section: focus its header if present, otherwise load a
    		// negative-only first page.
    		if (negativeHeader != null)
    		{
	    		setFocus(negativeHeader);
	    		break;
        	}

    		page = 1;
    		filter = 1;
    		resumeScreen();
            break;

        case 200: // goto
    		// Goto items open screens 0 to 3 with a single null argument.
    		app.showScreen(0, new Object[] { null });
            break;

        case 201: // goto
    		app.showScreen(1, new Object[] { null });
            break;
	
        case 202: // goto
    		app.showScreen(2, new Object[] { null });
            break;
	
        case 203: // goto
    		app.showScreen(3, new Object[] { null });
    		break;
    
        case 102: // summary
			// From a later page the summary needs a reload of page 1; on page 1 the selection just
			// moves to the first item.
			if (page > 1)
        	{
	        	page = 1;
    	    	resumeScreen();
    	    	break;
        	}
        	selectFirstItem();
            break;
    }
}

// ----------------------------------------------------------------
}
