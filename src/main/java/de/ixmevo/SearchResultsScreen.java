/*
 * Shows one page of search results as product rows, and lets the user page through them, open an
 * item, or leave through the main and goto menus. The constructor reads its settings from a
 * positional argument array, then asks the app to show it. loadData sends the search request and
 * reads the error code, the image blocks and the text items from the response. It caches the
 * products and the page number in AppConfig, so a later load reuses them instead of requesting
 * again. Paging changes pageNumber and calls resumeScreen. Before moving to a screen it may return
 * from, it saves the selection in AppConfig and pushes its argument array on EbayMain.screenStack
 * so it can be rebuilt.
 */
package de.ixmevo;

import de.dranorex.event.ComponentListener;
import de.dranorex.event.TextChangeListener;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.Product;

import javax.microedition.lcdui.Canvas;

/**
 * The screen displaying one page of the results of a search.
 */
public class SearchResultsScreen extends ServiceScreen implements ComponentListener, TextChangeListener {

    /**
     * The position of each entry is the value onComponent switches on: 0 is search again and 7 is
     * exit. Entry 3, goto, has no case there because it opens the submenu.
     */
    private String mainMenuItems[] = {
        Strings.get("MENU_SEARCH_AGAIN"), Strings.get("MENU_NEW_SEARCH"), Strings.get("MENU_ADVS_OPTIONS"),
        Strings.get("MENU_GOTO"), Strings.get("MENU_SETTINGS"), Strings.get("MENU_HELP"), 
        Strings.get("MENU_ABOUT"), Strings.get("MENU_EXIT")
    };

   
    /**
     * These appear under main entry 3, and onComponent handles them as values 300 to 303 in this
     * order.
     */
    private String gotoMenuItems[] = {
        Strings.get("MENU_GOTO_HOTITEMS"), Strings.get("MENU_GOTO_SEARCH"), 
        Strings.get("MENU_GOTO_MYEBAY"), Strings.get("MENU_GOTO_ALERTS")
    };
    
    private String query = "";
    private int pageNumber = 1;
    private String title ="";
    private String optionalValue = null;
    private int itemCount = 0;
    private Object[] screenArgs  = null;
    public KeyInputScreen screenState = null;
    private TextLabel statusLabel = null;
    
    /**
     * For these four filters "-" means not given; loadData then leaves out the category or falls
     * back to the AppConfig price limits.
     */
    private String categoryId = "-";
    private String lowPrice = "-";
    private String highPrice = "-";
    private String filterText = "-";

    public SearchResultsScreen(Object[] args) {
        super("", -1, false);
                
        screenArgs = args;

        // Every argument is optional by position. A wrong type throws into the empty catch and
        // stops reading, which leaves the later fields at their defaults and skips the title
        // fallback.
        try {
            if (args.length > 0) title = (String) args[0];
            if (args.length > 1) query = (String) args[1];
            if (args.length > 2) ServiceScreen.lastScreenId = ((Integer) args[2]).intValue();
            if (args.length > 3) categoryId = (String) args[3];
            if (args.length > 4) lowPrice = (String) args[4];
            if (args.length > 5) highPrice = (String) args[5];
            if (args.length > 6) filterText = (String) args[6];
            
            // For example, args {"", "shoes"} gives the subtitle "shoes" in quotes.
            if (title.length() <= 0) title = query;
        } catch (Exception ex) {}
        
        // With cached products, itemCount and the page come from the cache, so keyPressed's
        // full-page test matches the page actually shown.
        if (AppConfig.products != null) {
            itemCount = AppConfig.products.length;
            pageNumber = AppConfig.savedPage;  // try to restore the scope
        }
        
        setSubtitle("\"" + title + "\"");

        setOptions(cmdOptions, mainMenuItems);
        setSubOptions(gotoMenuItems, 3);

        setStatusText(cmdBack, -3);

        BaseScreen.app.showScreen(this);
    }
    
    
    /**
     * The screen data-load method.
     */
    public void loadData() {
        // don't reload an existing screen
        if (loaded) return;
        
        // Both are reset so that a load following a cancelled one is not stopped at once, and
        // stale image data is not reused.
        cancelled = false;
        rawBlocks = null;
        
        try {
            String[] items = null;

            // The request is made only when nothing is cached; otherwise the cached products are
            // shown again.
            if (AppConfig.products == null) {
                showAlert(Strings.get("LOADING_SEARCH_TITLE"), 
                    Strings.get("LOADING_SEARCH_SUBTITLE"), 
                    " \"" + title + "\"", Strings.get("LOADING_SEARCH_INFO"), 5);
    
                String reqStr = AppConfig.baseUrl + "searchItem.do?appID=" + AppConfig.appId +
                    "&query=" + query + "&limit=" + AppConfig.pageSize + "&page=" + String.valueOf(pageNumber) +
                    "&width=" + AppConfig.listImageWidth;
                    
                // Unlike the price and end limits, which are sent as 0 when empty, a missing
                // category leaves the parameter out entirely.
                String filterParams = categoryId.equals("-") ? "" : ("&categoryID=" + categoryId);
                
                // A list row's price limits win over the advanced options' ones; "-" means none.
                String minPrice = lowPrice.equals("-") ? AppConfig.minPrice : lowPrice;
                String maxPrice = highPrice.equals("-") ? AppConfig.maxPrice : highPrice;

                // An empty limit goes out as 0; a given one is passed through normalizeDecimal and
                // then URL-encoded.
                filterParams += minPrice.length() > 0 
                    ? ("&minprice=" + 
                       HttpRequest.urlEncode(normalizeDecimal(minPrice))) 
                    : ("&minprice=0");
                    
                filterParams += maxPrice.length() > 0 
                    ? ("&maxprice=" + 
                       HttpRequest.urlEncode(normalizeDecimal(maxPrice)))  
                    : ("&maxprice=0");
                    
                filterParams += AppConfig.endsIn.length() > 0  
                    ? ("&endsin=" + 
                       HttpRequest.urlEncode(AppConfig.endsIn))  
                    : ("&endsin=0");

                // Sort order and filter mode are always sent as stored, without encoding.
                filterParams += "&sortby=" + AppConfig.sortOrder;
                filterParams += "&showonly=" + AppConfig.filterMode;
                
                reqStr += filterParams;
    
                runRequest(reqStr);
    
                // read the error code.
                int errCode = requestSender.getDataInput().readInt();
                
                // Any non-zero code ends the load in the catch below, where -121 adds a no-results
                // panel.
                if (errCode != 0) throw new ErrorCodeException(errCode);
    
                // The response is one stream read in a fixed order: error code, then image blocks,
                // then text items. The block count decides the number of products.
                rawBlocks = readBlocks(requestSender.getDataInput());
                itemCount = rawBlocks.length;

                items = requestSender.readResponse();
            
                // the last element holds the total number of products matching the query.
                updateCounter(Short.parseShort(items[items.length - 1]));

                // Caching the products and the page lets a return to this screen skip the request.
                AppConfig.products = new Product[itemCount];
                AppConfig.savedPage = pageNumber;
            
                // Item i and block i describe the same product. The items array therefore needs
                // itemCount entries plus the trailing total.
                for (int i = 0; i < AppConfig.products.length; i++)
                    AppConfig.products[i] = new Product(items[i], (short) 1);
        
                for (int i = 0; i < itemCount; i++)
                    AppConfig.products[i].setImageData(rawBlocks[i]);
            
                parsedBlocks = null;
            }

            // cancelled can be set by onShow during the request, so it is checked again before
            // each step that shows something.
            if (!cancelled) populateItems();
            if (!cancelled) BaseScreen.app.showScreen(this);
            if (!cancelled) EbayMain.currentScreen = this;

            layoutItems();

            // The saved index may be out of range for this page; elementAt then throws, the error
            // is ignored, and the default focus remains.
            if (getItems() != null && !getItems().isEmpty()) {
                // restore the focus
                Widget focus = null;
                
                try {
                    focus = (Widget) getItems().elementAt(AppConfig.selectedIndex);
                    setFocus(focus);
                } catch (Throwable th) {
                    // do nothing
                }
            }

            if (!cancelled) requestRepaint();
        } catch (Throwable thr) {
            // A cancelled load ends quietly, but the finally block still marks it loaded and stops
            // the loading indicator.
            if (cancelled) return;
            
            if (thr instanceof ErrorCodeException && 
                ((ErrorCodeException) thr).getCode() == -121) { 

                TimedPanel statusPanel = new TimedPanel(contentWidth, -1, 0xFFFFFF);
                LayoutPanel bodyPanel = new LayoutPanel(1);
                TextLabel noResultsLabel = new TextLabel(Strings.get("TEXT_NO_SEARCH_RESULTS"), 
                    0, 0xFFFFFF, smallFont, contentWidth);
                    
                noResultsLabel.setFocused(false);
                bodyPanel.setFocused(false);
                statusPanel.setFocused(false);
                noResultsLabel.setAlignment(2);
                
                bodyPanel.addChild(noResultsLabel, 2);
                statusPanel.addChild(bodyPanel);
                addWidget(statusPanel, margin, 5);
            }
            
            showError(thr);
        } finally {
            // Setting loaded makes later calls return at once until it is cleared elsewhere. The
            // image bytes are dropped because the products keep their own copies.
            AppConfig.loading = false;
            loaded = true;
            
            stopLoading();
            rawBlocks = null;
        }
    }
    
    
    /**
     * Populates the product list.
     * @throws Throwable in case of error.
     */
    private void populateItems() throws Throwable {
        // Nothing is cached after a failed request, so the list stays as it is.
        if (AppConfig.products == null) return;
        
        // The new TimedPanel only names the class to remove, clearing earlier product rows and any
        // no-results panel.
        removeItemsOfClass(new TimedPanel(0, 0, 0));
        
        // Old navigation buttons are removed so that a rebuild does not add them twice.
        if (nextButton != null) removeWidget(nextButton);
        if (previousButton != null) removeWidget(previousButton);

        if (pageNumber > 1)
            addPreviousButton();
     
        for(int i = 0; i < AppConfig.products.length; i++) {
            if (cancelled)
                return;
                
            addItemRow(AppConfig.products[i], false);
         }
                
        // add 'nextPage' button if there is more data
        if (AppConfig.products.length == AppConfig.pageSize)
            addNextButton();
            
    }
    
    
    /**
     * Handles an event and goes back to the previous screen.
     * @param reason the actual event
     */
    public void onShow(int reason) {
        // event 4000 interrupts the loading
        if (reason == 4000) {
            // Reason 4000 also cancels a running load; every reason then returns to the previous
            // screen.
            cancelled = true;
            stopLoading();
        }
        
        goBack();
    }
    
    
    private void saveSelection() {
        // The index is narrowed to short; loadData reads it back to restore the focus.
        AppConfig.selectedIndex = (short) selectedIndex;
        AppConfig.selectedObject = focused;
    }
    
    
    /**
     * Handles a widget of this screen; a product row opens the item details.
     * @param comp the widget
     */
    public void onFocus(Widget comp) {
        if (comp == null) return;
        
        // A product row is a TimedPanel with value 2000 whose text is the item id.
        if ((comp instanceof TimedPanel) && comp.getValue() == 2000) {
            saveSelection();
            String itemId = comp.getText();
            // Pushing the arguments lets the details screen come back to this same search.
            EbayMain.screenStack.push(screenArgs);  // save parameters to later restore this screen
            
            BaseScreen.app.showScreen(23, new Object[] {
                "details", itemId, new Integer(17), null});
        } else if (comp.getValue() == this.pendingCommand) {
            resetCurrentState();
            goBack();
        } else {
            super.onFocus(comp);
        }
    }


    /**
     * Invoked when a listened component's action occures.
     * @param comp the screen component which triggered the action.
     */
    public void onComponent(Widget comp) {
        switch (comp.getValue()) {
            // MAIN menu
            case 0: // search again
                // Clearing the state before resuming runs the search again through loadData.
                resetCurrentState();
                resumeScreen();
                break;
            case 1: // new search
                resetCurrentState();
                BaseScreen.app.showScreen(1, new Object[] {null});
                break;

            case 2: // advanced search options
                saveSelection();
                EbayMain.screenStack.push(screenArgs);  // save parameters to later restore this screen
                
                // The keyword is the query as words (a list row's query holds a space as "+"); the
                // title where it is the query as typed.
                BaseScreen.app.showScreen(82, new Object[] {
                    new Integer(17), HttpRequest.urlEncode(title).equals(query) ? title : query.replace('+', ' '), new Integer(1)});
                break;
            case 4: // settings
                saveSelection();
                EbayMain.screenStack.push(screenArgs);  // save parameters to later restore this screen

                BaseScreen.app.showScreen(10, new Object[] {
                    new Integer(17), new Short((short) 0)});
                break;
            case 5: // help
                saveSelection();
                EbayMain.screenStack.push(screenArgs);  // save parameters to later restore this screen

                BaseScreen.app.showScreen(99, new Object[] {
                    new Integer(17), new Short((short) 3)});
                break;
            case 6: // about
                saveSelection();
                EbayMain.screenStack.push(screenArgs);  // save parameters to later restore this screen

                BaseScreen.app.showScreen(99, new Object[] {
                    new Integer(17), new Short((short) 7)});
                break;
            case 7: // exit
                // Exit only asks for confirmation here; the answer is handled elsewhere.
                showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
                break;
                
            // GOTO menu
            case 300: // hot items
                // The goto choices clear the state instead of saving the selection, since this
                // screen is not pushed for a return.
                resetCurrentState();
                BaseScreen.app.showScreen(0, new Object[] {null});
                break;
            case 301: // search
                resetCurrentState();
                BaseScreen.app.showScreen(1, new Object[] {null});
                break;
            case 302: // my eBay
                resetCurrentState();
                BaseScreen.app.showScreen(2, new Object[] {null});
                break;
            case 303: // alerts
                resetCurrentState();
                BaseScreen.app.showScreen(3, new Object[] {null});
                break;
        }
    }
    
    
    /**
     * Handles a key press.
     * @param key the key for which the action has been generated
     */
    public void keyPressed(int key) {
        // Keys are ignored until the first load has finished.
        if (!loaded) return;
        int action = 0;
        
        // A key with no game action leaves action at 0, which matches neither DOWN nor UP.
        try { 
            action = getGameAction(key);
        } catch(Throwable thr) {}    
        
        // While the menu is open it takes every key.
        if (menu.isActive()) {
            menu.handleKey(key);
            return;
        }
        
        // handle continuous scrolling
        Widget focus = getFocused();
        
        if (focus != null && focus instanceof LayoutPanel) {
            int focusCmd = focus.getValue();
            
            // DOWN on the widget with the ok command id on a full page moves to the next page;
            // with pageSize 10, itemCount 10 and page 2, page 3 is requested. Returning skips the
            // normal focus move.
            if (action == Canvas.DOWN && focusCmd == ServiceScreen.okCommandId) {
                if (itemCount == AppConfig.pageSize) {
                    pageNumber++;
                    resumeScreen();
                    return;  // replace the keypress
                }
            } else if (action == Canvas.UP && focusCmd == ServiceScreen.backCommandId) {
                // UP on the widget with the back command id moves back one page unless this is
                // page 1.
                if (pageNumber > 1) {
                    pageNumber--;
                    resumeScreen();
                    return;  // replace the keypress
                }
            }
        }
        
        super.keyPressed(key);
    }


    public void onTextChanged() {
    }
    
    
    public void resumeScreen() {
        // Paging and search again go through here, so the current state is always cleared before
        // the superclass resumes.
        resetCurrentState();
        super.resumeScreen();
    }
    
}
