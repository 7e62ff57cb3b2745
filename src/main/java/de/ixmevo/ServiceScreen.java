/*
 * Provides the shared base for the app's screens: it builds the header (logo, title and optional
 * tab row), the soft-key bar and the options menu, and routes key presses among the login form,
 * exit confirmation, PIN prompt, menu and tab navigation. It also sends HTTP requests through
 * HttpRequest and persists lists and settings through RecordStorage records keyed by small byte
 * ids. The soft-key labels labelL and labelR are overwritten by dialogs and restored from
 * savedTopText/savedBottomText, and much state lives in static AppConfig fields. Callers open the
 * record connection before record calls and close it afterwards, and they call runRequest before
 * reading the response from requestSender.
 */
package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.ComponentListener;
import de.dranorex.event.EventFlag;
import de.dranorex.event.EventToken;
import de.dranorex.event.TextChangeListener;
import de.dranorex.gui.AnimatedImage;
import de.dranorex.gui.Container;
import de.dranorex.gui.Divider;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.Menu;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.RecordStorage;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.BaseRecord;
import de.ixmevo.objects.Product;
import de.ixmevo.objects.Token;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ServiceScreen extends BaseScreen implements ComponentFocusListener, ComponentListener, EventToken, EventFlag, TextChangeListener {
    
    /**
     * Command label texts shared by all screens; they stay null until the first constructor run
     * fills them from Strings, and every later construction reloads them.
     */
    public static String cmdOk = null,    
                         cmdBack = null,
                         cmdExit = null,
                         cmdOptions = null,
                         cmdSkip = null,
                         cmdCreate = null,
                         cmdClear = null,
                         cmdYes = null,
                         cmdNo = null,
                         cmdPlaceBid = null,
                         cmdCancel = null,
                         cmdAddAlert = null,
                         cmdBuyIt = null,
                         cmdAccept = null,
                         cmdDecline = null,
                         cmdSave = null,
                         cmdSearch = null,
                         cmdSetPin = null,
                         cmdSelect = null,
                         cmdChange = null;
    
    /**
     * Argument array pushed onto app.screenStack when the user accepts the PIN prompt, so the PIN
     * screen can later return here with the same arguments.
     */
    public Object[] savedArgs= null;

    /**
     * Created lazily on the first addPreviousButton call and reused afterwards; addNextButton
     * treats nextButton the same way.
     */
    public LayoutPanel previousButton = null;
    
    public LayoutPanel nextButton = null;
    
    private TextLabel listHolder = null;
    
    /**
     * Null whenever no record store is open; openConnection only creates one when this is null,
     * and a successful closeConnection resets it to null.
     */
    public RecordStorage connection = null;
    
    public HttpRequest requestSender = null;
    
    public DataInputStream responseStream = null;
    
    /**
     * Tab shown as selected, or -1 when the screen has no tab row; keyPressed uses it for wrapping
     * left/right navigation among screens 0 to 3.
     */
    private int tabIndex=0;
    
    /**
     * Set by showLoginForm and cleared by endLoginMode or by backing out; while it is true,
     * keyPressed handles every key as a login key and returns.
     */
    public boolean loginMode = false;
    
    /**
     * Login soft-key state derived by onTextChanged: 0 when both fields are empty (right key goes
     * back), 2 when exactly one is filled (right key clears), 1 when both are filled (left key
     * submits).
     */
    public short softKeyState=0;
    
    public TextLabel userField=null;
    
    public TextLabel pwField=null;
    
    private String[] optionLabels = null;
    
    /**
     * Selects which label setOptions writes its text to (labelL when true) and which one
     * setStatusText writes to (the other label).
     */
    public static boolean topFieldActive = true;
    
    private TextLabel[] optionItems = null;
    
    private LayoutPanel[] optionRows = null;
    private TextLabel[] subOptionItems = null;
    private LayoutPanel[] subOptionRows = null;
    
    private String topText;
    
    private String bottomText;
    
    /**
     * Flags checked by keyPressed: confirmOpen is set by showConfirm (yes/no on exit), and
     * confirmPending is set by showPinSetup.
     */
    public boolean sheetOpen = false;

    public boolean confirmOpen=false;
    
    public boolean confirmPending=false;
    
    /**
     * Label texts saved before a dialog or menu replaces the soft keys; closeDialog, the menu
     * toggle and the login and confirm handlers put them back.
     */
    private String savedBottomText = null;
    
    private String savedTopText = null;
    
    /**
     * Screen id that goBack shows together with the argument array popped from app.screenStack.
     */
    public static int lastScreenId;
    
    /**
     * Command value the right soft key replays through onFocus; -2 means that no command is set
     * and the right key is ignored.
     */
    public int pendingCommand = -2;
    
    public static int defaultDelay = 3000;
    
    public static int panelColor = 16108746,
                      colorHighlight = 13754864,
                      colorDark = 16774618,
                      colorAccent = 15728603,
                      COLOR_NOTICE = 14171985,
                      colorAlert = 15565657,
                      positiveColor = 109648,
                      colorLight = 13920768,
                      colorTint = 15726075,
                      colorFrame = 12902654,
                      colorInk = 10606403,
                      colorMuted = 7906094;
    
    /**
     * resumed is set by resumeScreen; cancelled makes runRequest, showError, unsubscribeAlert and
     * removeFromWatchlist stop early, and resumeScreen clears it.
     */
    public boolean resumed = false;
    
    public boolean cancelled = false;
    
    public Theme theme = null;
    
    private Object alertArgs[]=null;
    
    private Thread worker=null;
    
    public LayoutPanel titleBar = null;
    private TextLabel subtitleLabel = null;
    public static TextLabel softKeyBar = null;
    
    public byte rawBlocks[][]=null;
    
    public KeyInputScreen inputDialog=null;
    
    public static int colorText = 2182817;
    
    public static int focusColor = 292328;
    
    /**
     * Values for the previous and next buttons; both are negative, so they cannot coincide with
     * tab values 1 to 4 or with menu values.
     */
    public static int backCommandId = -10000;
    public static int okCommandId = -20000;
    /**
     * Result of the last readBlocks call; it is set to null at the start of each parse.
     */
    public byte parsedBlocks[][]=null;
    
    public static int colorSoft = 14216191;
    
    public static int sidePanelColor = 16767146;
    
    public static int sideBorderColor = 13098922;
    
    /**
     * Started by showNotify while the screen is not yet loaded, and stopped by hideNotify.
     */
    public AnimatedImage refresher=null;


    /**
     * A null text becomes "". Each option gets a label row whose value is its index, so the menu
     * reports a selection by position. When options is null, the menu items stay as they were, but
     * optionLabels becomes null, so the left soft key then goes to onFocus instead of opening the
     * menu.
     */
    public void setOptions(String topText, String[] options) {
        
        if (topText == null) {
            topText = "";
        }
        
        if(topFieldActive) {
            labelL.setLabel(topText);
            this.topText=topText;
        } else {
            labelR.setLabel(topText);
            this.bottomText=topText;
        }
                
        this.optionLabels = options;
        if (options != null) {
            optionItems = new TextLabel[options.length];
            optionRows = new LayoutPanel[options.length];
            for (int i = 0; i < options.length; i++) {
                optionItems[i] = new TextLabel(options[i], 0, -1, smallFont);
                optionItems[i].setFocused(false);
                optionRows[i] = new LayoutPanel(-1, -1, -1, 1);
                optionRows[i].setFocused(false);
                optionRows[i].setValue(i);
                optionRows[i].setFocusBackgroundColor(colorMuted);
                optionRows[i].addChild(optionItems[i], 1);
            }
            menu.setItems(optionRows);
        }
        labelR.setAlignment(3);
    }
    

    /**
     * Turns the menu row with id menuIndex into a submenu entry. Each sub-row's value is
     * menuIndex*100+i, so menuIndex 2 gives 200, 201, and so on. options must be non-null and the
     * menu must hold a row with that id.
     */
    public void setSubOptions(String options[], int menuIndex) {
            subOptionItems = new TextLabel[options.length];
            subOptionRows = new LayoutPanel[options.length];
            Widget parent;
            LayoutPanel cur;
            
            int len = options.length;
            for (int i = 0; i < len; i++) {
                subOptionItems[i] = new TextLabel(options[i], 0, -1, smallFont);
                
                subOptionItems[i].setFocused(false);
                subOptionRows[i] = new LayoutPanel(subOptionItems[i].getWidth(), -1, -1, 1);
                subOptionRows[i].setFocused(false);
                subOptionRows[i].setFocusBackgroundColor(colorMuted);
                subOptionRows[i].setValue((menuIndex * 100) + i);
                subOptionRows[i].addChild(subOptionItems[i], 1);
            }

            // The parent row's first child label is moved into a new two-column row that also
            // holds the submenu icon; its width is label width + icon width + 10.
            parent = menu.findItemById(menuIndex);
            parent = (TextLabel) ((LayoutPanel) parent).getChild(0);
            int childWidth = parent.getWidth();
            cur = new LayoutPanel(childWidth
                    + app.submenuIcon.getWidth() + 10, -1,
                    -1, 2);
            cur.setFocusBackgroundColor(colorMuted);
            cur.setFocused(false);
            cur.addChild(parent, 1);
            cur.addChild(app.submenuIcon, 3);

            menu.replaceItem(cur, menuIndex);
            menu.putSubmenu(subOptionRows , menuIndex);
    }        
        
    /**
     * Each call adds the same button to the screen again; it carries backCommandId, so selecting
     * it reports that value to this screen's listener.
     */
    public void addPreviousButton() {
        if (this.previousButton == null) {
            this.previousButton = new LayoutPanel(contentWidth, -1, -1, 1);
            this.previousButton.setFocused(true);
            this.previousButton.setValue(backCommandId);
            this.previousButton.setFocusArcWidth(20);
            this.previousButton.setHighlight(colorFrame, 16777215, 200);
            this.previousButton.setFocusBorderColor(focusColor);
            this.previousButton.setListener(this);
            
            this.previousButton.addChild(app.upSymbol, 2);
        }

        this.addWidget(this.previousButton, margin, 10);

    }

    /**
     * Same as addPreviousButton, except that it shows the down symbol and carries okCommandId.
     */
    public void addNextButton() {
        if (this.nextButton == null) {
            this.nextButton = new LayoutPanel(contentWidth, -1, -1, 1);
            
            this.nextButton.setFocused(true);
            
            this.nextButton.setListener(this);
            this.nextButton.setFocusArcWidth(20);
            this.nextButton.setHighlight(colorFrame, 16777215, 200);
            this.nextButton.setFocusBorderColor(focusColor);
            this.nextButton.addChild(app.downSymbol, 2);
            this.nextButton.setValue(okCommandId);
        }

        this.addWidget(this.nextButton, margin, 10);

    }

    /**
     * Writes to the label that setOptions does not use and records commandId; the right soft key
     * later replays it through cancelAction, unless the id is -2.
     */
    public void setStatusText(String text, int commandId) {
        if (text == null) {
            text = "";
        }
        
        if(topFieldActive) {
            labelR.setLabel(text);
            this.bottomText=text;
        } else {
            labelL.setLabel(text);
            this.topText=text;
        }    
        
        this.pendingCommand = commandId;

        labelR.setAlignment(3);
    }

    /**
     * Construction order: theme and command strings, then the title bar, the soft-key bar, the
     * header (with a tab row unless tabIndex is -1) and finally a fresh options menu. Any
     * exception inside is caught, so construction completes even when a later step did not run.
     */
    public ServiceScreen(String title, int tabIndex, boolean addBanner) {
                
        super(16777215);

        this.setFullScreenMode(true);
        // Clearing menu here makes the check further down always build a new menu for this screen.
        this.menu = null;

        try {
            
            theme = app.themeStore.current();
            
            this.rawBlocks=null;

            cmdOk = Strings.get("CMD_OK");
            cmdBack = Strings.get("CMD_BACK");
            cmdExit = Strings.get("CMD_EXIT");
            cmdOptions = Strings.get("CMD_OPTIONS");
            cmdSkip = Strings.get("CMD_SKIP");
            cmdCreate = Strings.get("CMD_CREATE");
            cmdClear = Strings.get("CMD_CLEAR");
            cmdYes = Strings.get("CMD_YES");
            cmdNo = Strings.get("CMD_NO");
            cmdPlaceBid = Strings.get("CMD_PLACE_BID");
            cmdCancel = Strings.get("CMD_CANCEL");
            cmdAddAlert = Strings.get("CMD_ADD_ALERT");
            cmdBuyIt = Strings.get("CMD_BUY_IT");
            cmdAccept = Strings.get("CMD_ACCEPT");
            cmdDecline = Strings.get("CMD_DECLINE");
            cmdSave = Strings.get("CMD_SAVE");
            cmdSearch = Strings.get("CMD_SEARCH");
            cmdSetPin = Strings.get("CMD_SET_PIN");
            cmdSelect = Strings.get("CMD_SELECT");
            cmdChange = Strings.get("CMD_CHANGE");

            this.setScrollbarEnabled(true);
          
            // The title label is given the screen width minus the logo width, so both fit side by
            // side in the title bar.
            subtitleLabel = new TextLabel(title, 0, -1, boldFont,
                   getWidth() - app.appLogo.getWidth());
            subtitleLabel.setAlignment(2);
            
            this.setSubtitle(title);

            this.titleBar = new LayoutPanel(getWidth(), -1, -1, 2);
            titleBar.setFocused(false);
            titleBar.addChild(app.appLogo, 1);
            titleBar.addChild(subtitleLabel, 1);
            titleBar.setBackgroundColor(-1);

            // The static softKeyBar is the app's shared clock label, and its height is reserved at
            // the bottom of every screen.
            softKeyBar = app.clockLabel;
            softKeyBar.setWidth(getWidth());
            this.bottomBar = softKeyBar;
            this.bottomReserved = bottomBar.getHeight();
            
            // The header is only built when none exists yet; addBanner only reverses the direction
            // of its gradient and highlight.
            if(header==null) {
            this.header = new Container(getWidth(), -1, -1);
           
            header.setPadding(0);
            header.setEnabled(false);
            header.setFocused(false);
            if(addBanner) {
                header.setGradient(16777215, colorInk, 200);
                header.setHighlight(16777215, colorInk, 200);
            } else {
                header.setGradient(colorInk, 16777215, 200);
                header.setHighlight(colorInk, 16777215, 200);
            }
            }
            
            // The header is clipped to the title bar height plus, with tabs, app.tabHeight and 5
            // more pixels; the clip hides the lower half of tabs that are drawn twice as tall.
            int menuHeight = (this.titleBar.getHeight());

            LayoutPanel tabRow = null;

            if (tabIndex != -1) {
                tabRow = this.buildTabRow(tabIndex);

                menuHeight += app.tabHeight;
                header.setClip(true, getWidth(), menuHeight+5);
            }

            header.addChild(titleBar);
            if(tabRow!=null)
            header.addChild(tabRow);
            
            this.addWidget(header, 0, -1);
            
            this.tabIndex = tabIndex;
            
            if (this.menu == null) {
                menu = new Menu(new Vector(), this);                    
                menu.setArcWidth(20);
                menu.setBorderColor(grayColor);
                menu.setGradient(colorInk, 16777215, 200);
                menu.setLayoutMode(2);                
                menu.adjustTopOffset(this.bottomBar);
                menu.setCommandListener(this);
                menu.setFullWidth(true);
                // Horizontal menu offset is 2% of the screen width, e.g. 240 px gives 4 px.
                menu.setOffsetX(((getWidth() * 2) / 100));
            }            

        } catch (Exception e) {
        }
    }
    
    /**
     * Titles wider than screen width minus logo minus 10 lose one character at a time until the
     * text plus "..." fits. With 100 px available, a 130 px title is cut until "text..." measures
     * 100 px or less.
     */
    public void setSubtitle(String sheetTitle) {
        
        if (boldFont.stringWidth(sheetTitle) >
        (getWidth() - app.appLogo.getWidth() - 10)) {
            while(boldFont.stringWidth(sheetTitle+"...") >
            (getWidth() - app.appLogo.getWidth() - 10))
                sheetTitle=sheetTitle.substring(0,sheetTitle.length()-1);
            
            sheetTitle=sheetTitle+"...";
            
        }
        
        this.subtitleLabel.setWrappedText(sheetTitle);
    }
    
    /**
     * Matches on the exact class name, so subclasses are left in place. Because removal shifts
     * later items down, i is stepped back to recheck the same index.
     */
    public void removeItemsOfClass(Widget item) {
        Widget current;        

        for (int i = 0; i < getItems().size(); i++) {
            current = (Widget) getItems().elementAt(i);

            if (current.getClass().getName().equals(item.getClass().getName())) {
                this.removeWidget(current);
                i--;
            }

        }
    }

   /**
    * One-byte block {1}, which readBlocks stores for blocks whose declared length is 1.
    */
   public byte[] placeholderOne() {

       byte b[]=new byte[1];
              
       b[0]=new Integer(1).byteValue();
       return b;
   }
   
   /**
    * One-byte block {0}, which readBlocks stores for blocks whose declared length is 0 or
    * negative.
    */
   public byte[] falseBytes() {

       byte b[]=new byte[1];
              
       b[0]=new Integer(0).byteValue();
       return b;
   }

    /**
     * An empty keyword does nothing. Otherwise the keyword is remembered, the product state is
     * reset and the current args are pushed for goBack; then screen 17 opens with the raw keyword,
     * its URL-encoded form and the return id.
     */
    public void startSearch(String keyword, int returnId, Object args[]) {

        if (keyword.length() <= 0) {
            return;
        }

        saveKeyword(keyword);

        this.resetCurrentState();

        app.screenStack.push(args);
                
        app.showScreen(17,
                new Object[] {
                        keyword,
                        HttpRequest.urlEncode(keyword),
                        new Integer(returnId)
                });
    }

    /**
     * A keyword already in popularKeywords returns at once, before anything is persisted. A new
     * keyword is appended in memory and added to record 10 as "|keyword" after the stored text.
     */
    public void saveKeyword(String keyword) {
        int i=0;
        String updated[];

        if (AppConfig.popularKeywords != null) {

            for (; i < AppConfig.popularKeywords.length; i++) {
                if (AppConfig.popularKeywords[i].equals(keyword)) {
                    return;
                }
            }

            updated = new String[AppConfig.popularKeywords.length + 1];
            System.arraycopy(AppConfig.popularKeywords, 0, updated, 0,
                    AppConfig.popularKeywords.length);
            updated[updated.length - 1] = keyword;

            AppConfig.popularKeywords = null;
            AppConfig.popularKeywords = updated;

        } else {

            AppConfig.popularKeywords = new String[1];
            AppConfig.popularKeywords[0] = keyword;
        }

        ByteArrayOutputStream os=null;
        DataOutputStream dos=null;
        
        try {
            openConnection();
            os = connection.createRecord((byte) 10);
            dos = new DataOutputStream(os);
                        
            // The first record's leading byte and UTF string are copied into the new record with
            // the keyword appended. If record 10 has no first record, nothing is written; any I/O
            // error is ignored.
            responseStream = connection.readFirstRecord((byte) 10);
            
            if(responseStream==null) return;

            dos.writeByte(responseStream.readByte());
            String rec = responseStream.readUTF();
            dos.writeUTF(new StringBuffer().append(rec).append("|").append(keyword).toString());
            dos.flush();
            os.flush();
            
            connection.saveRecord(os.toByteArray(), (byte) 10);
            os.reset();
            
        } catch (Throwable t) {
        } finally {
            closeConnection();
            try {
                dos.close();
                os.close();
                
                dos=null;
                os=null;
            } catch (Throwable t) {}
        }

    }

    public void resetSearchFilters() {
        
        AppConfig.minPrice = "0";
        AppConfig.maxPrice = "0";
        AppConfig.endsIn = "0";
        AppConfig.sortOrder = 4;
        AppConfig.filterMode = 2;
    }
    
    /*
     * Reads a block count (1..100), then one length per block, then the
     * block data. Blocks of length 1 or less are stored as a single
     * flag byte.
     */
    public byte[][] readBlocks(DataInputStream dis) throws Throwable {
        // Layout: one int count, then count int lengths, then the data of each block in order.
        int blockCount=0,j=0;
        parsedBlocks=null;
        int blockLengths[];
        
        // A null stream is reported as error -120, the same code used for a count outside 1..100.
        if(dis==null) throw new ErrorCodeException(-120);
        
        blockCount=dis.readInt();
        
        if(blockCount==-120) {
            throw new ErrorCodeException(-120);
        }
        
        if(blockCount==-120) throw new ErrorCodeException(-120);
        
        if(blockCount<=0 || blockCount>100) throw new ErrorCodeException(-120);
        
        blockLengths=new int[blockCount];    
               
            for(; j < blockCount;j++) {
                blockLengths[j]=dis.readInt();
            }  
        
         parsedBlocks=new byte[blockCount][];    
        
       // Example: count 3 with lengths 5, 1, 0 reads five bytes for block 0, consumes and discards
       // one byte for block 1 and stores {1}, and reads nothing for block 2 but stores {0}.
       for(int i=0; i < blockLengths.length;i++) {
           
               if(blockLengths[i]>1) {
                   parsedBlocks[i]=readBlock(dis, blockLengths[i]);
               } else if(blockLengths[i]==1) {
                   dis.readByte();
                   parsedBlocks[i]=placeholderOne();
               } else {
                   parsedBlocks[i]=falseBytes();
               }
       }
       
       return parsedBlocks;
        
    }

    /**
     * Reads exactly length bytes in pieces of at most 4096, because read may return fewer bytes
     * than asked. For length 10000, the reads can be 4096, 4096 and 1808. End of stream before
     * that throws EOFException.
     */
    private static byte[] readBlock(DataInputStream dis, int length) throws IOException {
        int chunk = Math.min(length, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte buf[] = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Does nothing if a store is already open. If open fails, the half-opened store is closed, the
     * error is rethrown and connection is left null.
     */
    public void openConnection() throws Throwable {

        if (connection == null) {

            this.connection = new RecordStorage();
            try {
            this.connection.open(true);
            } catch(Throwable t) {
                closeConnection();
                throw t;
            }
            
        }
    }

    /**
     * Errors on close are swallowed; in that case connection stays non-null, because the reset
     * only runs after a successful close.
     */
    public void closeConnection() {

        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Closes any open store first so the deletion runs on a freshly opened one, then closes it
     * again; errors are ignored.
     */
    public void clearRecord(byte recordIndex) {

        closeConnection();

        try {
            openConnection();
            this.connection.deleteRecords(recordIndex);
        } catch (Throwable t) {} finally {
            closeConnection();
        }
    }

    /**
     * Holding AppConfig.monitor serializes requests across screens. cancelled is rechecked between
     * steps so that a cancel stops the request before it opens. The response is read afterwards by
     * the caller through requestSender.readResponse.
     */
    public void runRequest(String url) throws Throwable {

        synchronized (AppConfig.monitor) {
            if (this.cancelled)
                return;
            AppConfig.loading = true;
            this.requestSender = new HttpRequest(url, true);

            if (this.cancelled)
                return;

            this.requestSender.setListener(this);
            this.requestSender.setUserAgent("Ebay-Mobile-Client");

            if (this.cancelled)
                return;

            requestSender.open();

        }

    }

    /**
     * Closes the request, clears the global loading flag, repaints, and then drops the response
     * stream and the record store; close errors on the stream are ignored.
     */
    public synchronized void stopLoading() {

        if (this.requestSender != null) {
            requestSender.close();
        }

        AppConfig.loading = false;
        // the loading mark goes with the next paint
        requestRepaint();

        try {
            responseStream.close();
        } catch (Throwable t) {
        }
        responseStream = null;
        
        closeConnection();
    }

    /**
     * Only acts once the screen has loaded. Values 1 to 4 (the tab values from buildTabRow) open
     * screens 0 to 3; values 100 to 199, including 199 from the left soft key, redisplay this
     * screen.
     */
    public void onFocus(Widget item) {

        if (!this.loaded) {
            return;
        }

        if (item.getValue() == 1) {
            app.showScreen(0, null);
        } else if (item.getValue() == 2) {
            app.showScreen(1, null);
        } else if (item.getValue() == 3) {
            app.showScreen(2, null);
        } else if (item.getValue() == 4) {
            app.showScreen(3, null);
        } else if (item.getValue() >= 100 && item.getValue() < 200) {
            app.showScreen(this);
        }

    }

    public void onComponent(Widget item) {
    }

    public void closeDialog() {
        labelR.setLabel(this.savedBottomText);
        labelL.setLabel(this.savedTopText);
    }

    /**
     * The tab widgets in app.tabs are shared by all screens and restyled on each call. Only the
     * tab at tabIndex gets a visible background and border. Each tab's value is i+1 so that
     * onFocus maps it to screen i, and each takes a quarter of the width.
     */
    public LayoutPanel buildTabRow(
            int tabIndex) {

        LayoutPanel appPanel = new LayoutPanel(getWidth(), -1, -1, 4);
                
        appPanel.setMargin(0);
        appPanel.setPadding(0);
        appPanel.setFocused(false);
        appPanel.setEnabled(false);

        for (int i = 0; i < app.tabs.length; i++) {
            app.tabs[i].setArcWidth(20);
            app.tabs[i].setHeight(app.tabHeight * 2);
            app.tabs[i].setWidth(getWidth() / 4);
            app.tabs[i].setFocused(false);
            app.tabs[i].setAlignment(6);
            
            if(i==tabIndex) {
                app.tabs[i].setBackgroundColor(16777215);
                app.tabs[i].setBorderColor(0);
            } else {
                app.tabs[i].setBackgroundColor(-1);
                app.tabs[i].setBorderColor(-1);
            }
            app.tabs[i].setValue(i + 1); 
            appPanel.addChild(app.tabs[i], 1);
        }

        appPanel.setHeight(app.tabHeight);
        return appPanel;
    }

    /**
     * Builds one focusable row for a product: the picture and title, an optional price line, an
     * optional sale-price line, and a time-left line.
     */
    public void addItemRow(Product itm, boolean attachProduct) throws Throwable {
        TimedPanel rowPanel;

        String timeLeft;

        Image itemImage = itm.getImage();
        
        ImageWidget w = null; 
        
        // Placeholder flags take priority over a loaded image; with neither flag and no image, the
        // no-picture widget is used.
        if (itm.isPlaceholderOne())
            w = app.dummyPicture;
        else if (itm.isPlaceholderZero()) {
            w = app.noPicture; 
        } else if (itemImage != null) {
            w = new ImageWidget(itemImage);
            itemImage = null;
        } else {
            w = app.noPicture;
        }

        int iconColumnWidth = w.getWidth();
        
        // The icon column is as wide as the widest of the picture and the bid, sale and alert
        // icons, so the text columns line up. Example: picture 40, icons 16/16/20 give 40, so the
        // text gets contentWidth-45.
        iconColumnWidth = Math.max(iconColumnWidth,
                Math.max(app.bidIcon.getWidth(),
                        app.saleIcon.getWidth()));
        
        iconColumnWidth = Math.max(iconColumnWidth, app.alertIcon.getWidth());
        
        itemImage = null;
        LayoutPanel pPrice = null;

        TextLabel price = null;
        LayoutPanel pTimeLeft = null;
        LayoutPanel pSalePrice = null;

        LayoutPanel innerRow = new LayoutPanel(contentWidth, -1, -1, 2);

        TextLabel productText = new TextLabel(itm.getTitle(), 0,
        		-1, smallFont, contentWidth - iconColumnWidth - 5);

         innerRow.addChild(w, 1);  
         innerRow.addChild(productText, 3);

        if (itm.hasPrice()) {

            // Items found in AppConfig's primary list get the bid icon before the price and a
            // two-column row; other items get a one-column row.
            if (AppConfig.containsPrimaryItem(itm
                    .getCode())) {
                
                pPrice = new LayoutPanel(contentWidth, -1, -1, 2);
                pPrice.addChild(app.bidIcon, 1);
            } else {
            	pPrice = new LayoutPanel(contentWidth, -1, -1, 1);
            }

            price = new TextLabel(formatPrice(itm
                    .getPriceWithCurrency()),
                    greenColor, -1, boldFont, contentWidth
                            - iconColumnWidth - 5);
            
            pPrice.addChild(price, 3);

        }

        if (itm.hasSalePrice()) {
            pSalePrice = new LayoutPanel(contentWidth, -1, -1, 2);

            TextLabel priceSaleText = new TextLabel(
                    formatPrice(itm.getSalePriceWithCurrency()),
                    39423,
                    -1,
                    boldFont, contentWidth - iconColumnWidth - 5);

            pSalePrice.addChild(app.saleIcon, 1);
            pSalePrice.addChild(priceSaleText, 3);

        }

        timeLeft = AppConfig.formatTimeLeft(HttpRequest.splitString(
                itm.getDate(), '-'));

        // A time-left text of one character or less is shown as empty.
        TextLabel timeLeftText = new TextLabel(timeLeft.length() > 1 ? timeLeft : "", 0,
               -1, smallFont, contentWidth - iconColumnWidth - 5);
        
        // Items with a booking get the alert icon in front of the time left.
        if (AppConfig.findBooking(itm.getCode()) != null) {
            pTimeLeft = new LayoutPanel(contentWidth, -1, -1, 2);
            pTimeLeft.addChild(app.alertIcon, 1);
            pTimeLeft.addChild(timeLeftText, 3); 
        } else {
            pTimeLeft = new LayoutPanel(contentWidth, -1, -1, 1);
            pTimeLeft.addChild(timeLeftText, 3);

        }
                
        rowPanel = new TimedPanel(contentWidth,
                -1,
                16777215);

        if (innerRow != null) {
            rowPanel.addChild(innerRow);
        }

        if (pPrice != null) {
            rowPanel.addChild(pPrice);
        }

        if (pSalePrice != null) {
            rowPanel.addChild(pSalePrice);
        }

        if (pTimeLeft != null) {
            rowPanel.addChild(pTimeLeft);
        }

        rowPanel.setBackgroundColor(16777215);
        
        rowPanel.setFocusArcWidth(20);
        rowPanel.setFocusBorderColor(focusColor);        
        rowPanel.setHighlight(colorFrame, 16777215, 200);      
        rowPanel.setBorderColor(16777215);
        rowPanel.setFocused(true);
        // The product code is stored as the row's text; when attachProduct is set, the Product
        // object is also attached as user data.
        rowPanel.setText(itm.getCode());
        rowPanel.setListener(this);
        if (attachProduct) {
            rowPanel.setUserData(itm);
        }

        this.addWidget(rowPanel, this.margin, 10);
    }

    /**
     * Keys are handled in this precedence: open menu, login mode, exit confirmation, PIN prompt,
     * soft keys, keys 2/3, and then tab navigation or the superclass. If getGameAction fails,
     * action stays 0.
     */
    public void keyPressed(int keyCode) {
        TextLabel t;
        
        int action=0;

        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (this.menu.isActive()) {
            this.menu.handleKey(keyCode);
            return;
        }

        if (this.loginMode) {
            // Left soft key or FIRE submits only in state 1. The attempt is dropped while the
            // password's input text is shorter than its displayed text; if either field is empty,
            // both credentials are cleared. Otherwise the labels are restored and login mode ends.
            if (keyCode == AppConfig.leftSoftKey || action == Canvas.FIRE) {
            if (this.softKeyState == 0) {
                return;
            } else if (this.softKeyState == 1) {
                    
                AppConfig.userName = userField.getFullText();
                AppConfig.password = pwField.getInputText();
                if(AppConfig.password.length()<pwField.getFullText().length()) return;
                
                if (AppConfig.userName.length() == 0
                        || AppConfig.password.length() == 0) {
                    AppConfig.userName = null;
                    AppConfig.password = null;
                    return;
                }
                labelL.setLabel(this.savedTopText);
                labelR.setLabel(this.savedBottomText);
                AppConfig.nextStep = 0;
                this.endLoginMode();

            }
            
            } else if (keyCode == AppConfig.rightSoftKey) {
                
                // In state 0 the right key abandons the login: labels are restored, credentials
                // cleared and this screen shown again.
                if (this.softKeyState == 0) {
                   
                    this.labelL.setLabel(this.savedTopText);
                    this.labelR.setLabel(this.savedBottomText);

                    AppConfig.userName = null;
                    AppConfig.password = null;
                    this.loginMode = false;
                    AppConfig.nextStep = 0;

                    app.showScreen(this);

                    requestRepaint();
                }
            else if (this.softKeyState == 1 || this.softKeyState == 2) {
                    // The focused field is identified by the tag text "user" or "pw" that
                    // showLoginForm sets, and only that field loses its last character.
                    t = (TextLabel) ((LayoutPanel) this.inputDialog.getFocused()).getSelectedChild();

                    if (t.getText().equals("user")) {
                        this.deleteLastChar(this.userField);
                    }

                    else if (t.getText().equals("pw")) {
                        this.deleteLastChar(this.pwField);
                    }

                }
               
            }
            
            return;
        }

        // Right soft key means "No" and returns to this screen; left soft key means "Yes" and
        // shuts the app down. Other keys fall through to the handling below.
        if (this.confirmOpen) {
            if (keyCode == AppConfig.rightSoftKey) {

                app.showScreen(this);
                this.confirmOpen = false;
                this.labelL.setLabel(this.savedTopText);
                this.labelR.setLabel(this.savedBottomText);

                 return;

            } else if (keyCode == AppConfig.leftSoftKey) {
               
                app.destroyApp(true);
                app.notifyDestroyed();
                
                return;
            }

        }

        // Right soft key declines PIN creation and goes on to the login form. Left soft key pushes
        // savedArgs and opens screen 10 with the return screen id and the short 6.
        if (this.confirmPending) {
            if (keyCode == AppConfig.rightSoftKey) {
                this.confirmPending = false;
                this.closeDialog();
                AppConfig.createPin = false;

                this.onPinSetupDone();

                return;

            } else if (keyCode == AppConfig.leftSoftKey) {

                this.confirmPending = false;

                AppConfig.createPin = true;

                app.screenStack.push(this.savedArgs);
                app.showScreen(10, new Object[] { new Integer(
                        AppConfig.returnScreenId), new Short(
                        (short) 6) });

                return;

            }
        }

        if (keyCode == AppConfig.rightSoftKey) {
            if (this.pendingCommand != -2) {
                this.cancelAction();
            }
        } else if (keyCode == AppConfig.leftSoftKey) {

            // With options set, the left key toggles the menu, saving the labels before showing
            // Cancel/Select and restoring them on close. Without options, it sends value 199
            // through onFocus, which redisplays this screen.
            if(this.optionLabels!=null) {
            
            if (!this.menu.isActive()) {

                this.menu.setActive(true);
                this.setMenuOpen(true);
                this.saveFieldText();
                this.labelL.setLabel(Strings.get("CMD_CANCEL"));
                this.labelR.setLabel(Strings.get("CMD_SELECT"));
            } else {
                this.menu.setActive(false);
                this.setMenuOpen(false);
                labelL.setLabel(this.savedTopText);
                labelR.setLabel(this.savedBottomText);
            }
        } else {
                t = new TextLabel("");
                t.setValue(199);
                onFocus(t);    
            }
        }
        
        if(keyCode==Canvas.KEY_NUM2) {
             this.handleNumberKey();
        } else if(keyCode==Canvas.KEY_NUM3) {
             this.handleNumberKey();
        }
       
        // Screens without a tab row pass every key on to the superclass.
        if (this.tabIndex == -1) {
            super.keyPressed(keyCode);
            return;
        }
       
        // Left/right wrap around four screens: from tab 0, left opens screen 3; from tab 3, right
        // opens screen 0.
        if (action == Canvas.LEFT) {
            super.active = true;

            if (this.tabIndex > 0)
                app.showScreen((this.tabIndex - 1), null);
            else
                app.showScreen(3, null);

        } else if (action == Canvas.RIGHT) {
            super.active = true;

            if (this.tabIndex < 3)
                app.showScreen((this.tabIndex + 1), null);
            else
                app.showScreen(0, null);

        }else {
        	super.keyPressed(keyCode);
        }

    }

    public void onShow(int commandId) {
        
        app.showScreen(this);
        app.currentScreen=this;
    
    }

    public void onPinSetupDone() {
        this.showLoginForm(0);
    }

    /**
     * Wraps pendingCommand in a throwaway label so it goes through the same routing as onFocus;
     * e.g. value 2 opens screen 1.
     */
    public void cancelAction() {
        TextLabel t;
        t = new TextLabel("");
        t.setValue(this.pendingCommand);
        this.onFocus(t);
    }
    
    /**
     * Shows a login-titled prompt with the given text, switches the soft keys to Set PIN/Cancel
     * and sets confirmPending. Record 15 gets true and pinRegistered is set as soon as the prompt
     * is shown, before the user answers.
     */
    public void showPinSetup(String subtitle) {
        this.inputDialog = new KeyInputScreen(this, BaseScreen.greenColor);
        LayoutPanel row = new LayoutPanel(1);

        TextLabel text = new TextLabel("Login", 0,
                 -1, BaseScreen.boldFont, inputDialog.formWidth);
        text.setAlignment(2);
        row.addChild(text, 1);
        row.setFocused(false);
        this.inputDialog.addItem(row);
        this.inputDialog.addWidget(new Divider(1, inputDialog.formWidth,
                1, 0, BaseScreen.dividerColor, -1), 5, 2);

        row = new LayoutPanel(2);
        row.addChild(app.infoIcon, 1);
        text = new TextLabel(subtitle, 0, -1,
                BaseScreen.smallFont, inputDialog.formWidth - app.infoIcon.getWidth());
        
        row.addChild(text, 1);
        row.setFocused(false);
        this.inputDialog.addItem(row);

        // Dialog height is its content height plus the bottom bar, so the soft-key bar stays
        // visible under it.
        inputDialog.dialogHeight=inputDialog.getContentHeight() + bottomBar.getHeight();
                       
       this.saveFieldText();
       
       this.labelL.setLabel(Strings.get("CMD_SET_PIN"));
       this.labelR.setLabel(Strings.get("CMD_CANCEL"));
           
       app.showScreen(inputDialog);
       this.confirmPending=true;
       
       DataOutputStream dos = null;
     ByteArrayOutputStream bas = null;
     
     try {
         this.openConnection();
  
         bas = connection.createRecord((byte) 15);
         dos = new DataOutputStream(bas);
         
         dos.writeBoolean(true);
  
         dos.flush();
  
         bas.flush();
  
         connection.saveRecord(bas.toByteArray(), (byte) 15);
         
         AppConfig.pinRegistered=true;
         
     } catch (Throwable t) {} finally {
         closeConnection();
         try {
             dos.close();
  
         } catch (Throwable ignored) {
         }
         bas = null;           
         dos = null;
     }
    }
    
    /**
     * Shows subtitle in a dialog with Yes/No soft keys; keyPressed's confirmOpen branch handles
     * the answer.
     */
    public void showConfirm(String subtitle) {
        this.inputDialog = new KeyInputScreen(this, BaseScreen.greenColor);
        
        TextLabel text = new TextLabel(subtitle, 0, -1,
                BaseScreen.smallFont, inputDialog.formWidth);
        
        text.setAlignment(2);
        inputDialog.addItem(text);
        
        inputDialog.dialogHeight=inputDialog.getContentHeight() + bottomBar.getHeight();
                              
        this.savedTopText=labelL.getFullText();
        this.savedBottomText=labelR.getFullText();
        
        this.labelL.setLabel(Strings.get("CMD_YES"));
        this.labelR.setLabel(Strings.get("CMD_NO"));
        app.showScreen(inputDialog);
        this.confirmOpen=true;
    }

    /**
     * Resetting loaded and active makes the next showNotify schedule the delayed task again.
     */
    public void resumeScreen() {
        this.loaded = false;
        this.resumed = true;
        this.active = false;
        this.cancelled = false;
        app.showScreen(this);
    }

    /**
     * The alert poller is started when none exists, alerts are enabled and an app id is known, or
     * when an existing poller has stopped running; the second case does not check alertsDisabled.
     */
    public void showNotify() {
        
        super.showNotify();
        boolean startPoller=false;
        
        this.inputDialog=null;
        
        if(app.alertPoller==null) {
            if(AppConfig.alertsDisabled) {
                startPoller=false;
            } else {
                if(AppConfig.appId!=null) {
                    startPoller=true;
                }
            }
        } else if(!app.alertPoller.isAlive()) {
            startPoller=true;
        }   
        
        if(startPoller) {
            app.alertPoller=new AlertPoller(this.requestSender);
            app.alertPoller.start();
        }              
        
        // For a screen that is already loaded, the refresher and the delayed task are not
        // restarted; active ensures the task is scheduled only once.
        if (this.loaded)
            return;

        if(refresher!=null) {
            refresher.start();     
        }        
        
        if (!this.active) {
            this.active = true;
            app.startDelayedTask(this);
        }
        
    }
    
    /**
     * Empty or null fields are ignored. For a masked field, the hidden input only loses a
     * character when its length matches the displayed text, and then the displayed text is
     * shortened by one.
     */
    public void deleteLastChar(TextLabel t) {
     if(t==null) return;
     String txt=t.getFullText();
     
     if(txt.length()==0) return;
     
     if(t.isMasked() && t.getInputText().length()==txt.length()) {
      t.deleteLastChar();
     }
     t.setWrappedText(txt.substring(0,txt.length()-1));
    }

    public void hideNotify() {
       
        if (this.refresher != null)
            refresher.stop();
        
        super.hideNotify();
    }

    /**
     * Alert screen 13 receives title, subtitle, message, the command id, info and this screen, in
     * that order.
     */
    public void showAlert(String title, String subtitle, String message, String info, int cmdId) {
        alertArgs=new Object[]{title,subtitle,message,new Integer(cmdId),info,this};
    
        app.showScreen(13, alertArgs);
    }

    /**
     * With an empty stack, or when popping and showing fails, the home screen 0 is shown.
     */
    public void goBack() {
        if (app.screenStack.empty()) {
            app.showScreen(0, null);
        } else {
            try {
                app.showScreen(ServiceScreen.lastScreenId, (Object[])
                        app.screenStack.pop());
            } catch (Throwable t) {
                app.showScreen(0, null);

            }

        }
    }

    /**
     * Ignored after a cancel. An error code is turned into a string-key prefix by negating it and
     * adding 1, e.g. -120 gives keys "121_TITLE", "121_SUBTITLE" and so on. Only prefix 21 (code
     * -20) uses command 6; other codes use 1.
     */
    public void showError(Throwable exception) {
        
        if(cancelled) {
            return;
        }
        
        if (exception instanceof ErrorCodeException) {
            int errCode = ((ErrorCodeException) exception).getCode();

            errCode *= -1;
            errCode += 1;

            if (errCode == 21) {

                this.showAlert(Strings
                        .get(String.valueOf(errCode)
                                + "_TITLE").toUpperCase(),
                        Strings
                                .get(String.valueOf(errCode)
                                        + "_SUBTITLE"),
                        Strings.get(String.valueOf(errCode)
                                + "_MESSAGE"),
                        Strings.get(String.valueOf(errCode)
                                + "_INFO"), 6);

            } else {

                this.showAlert(Strings.get(String
                        .valueOf(errCode)
                        + "_TITLE").toUpperCase(), Strings
                        .get(String.valueOf(errCode)
                                + "_SUBTITLE"), Strings
                        .get(String.valueOf(errCode)
                                + "_MESSAGE"), Strings
                        .get(String.valueOf(errCode)
                                + "_INFO"), 1);

            }
        } else {
            // Other exceptions show their toString and message directly instead of localized
            // texts.
            exception.printStackTrace();
            this.showAlert("Error", exception.toString(), exception
                    .getMessage(), null, 1);
        }
    }
    
    /**
     * An empty watch list deletes record 4. Otherwise the record starts with the item count,
     * followed by each item's serialized bytes. The record methods save the bidding (5), won (13)
     * and not-won (14) lists the same way, and errors propagate to the caller.
     */
    public synchronized void saveWatchList() throws Throwable {
        Product itm;
        ByteArrayOutputStream tmp;

        if (AppConfig.watchingItems.isEmpty()) {
            this.clearRecord((byte) 4);
            return;
        }

        if (this.connection == null) {
            this.openConnection();
        }

        tmp = this.connection.createRecordWithValue(
                AppConfig.watchingItems.size(),
                (byte) 4);

        for (int i = 0; i < AppConfig.watchingItems.size(); i++) {
            itm = (Product) AppConfig.watchingItems.elementAt(i);
            tmp.write(itm.serialize());
        }

        tmp.flush();

        this.connection.saveRecord(tmp.toByteArray(),
                (byte) 4);

        tmp.close();
        this.closeConnection();
    }
    
    public synchronized void saveBidItems() throws Throwable {
        Product itm;
        
        ByteArrayOutputStream tmp;

        if (AppConfig.biddingItems.isEmpty()) {
            this.clearRecord((byte) 5);
            return;
        }

        if (this.connection == null) {
            this.openConnection();
        }

        tmp = this.connection.createRecordWithValue(AppConfig.biddingItems.size(),
                (byte) 5);

        for (int i = 0; i < AppConfig.biddingItems.size(); i++) {
            itm = (Product) AppConfig.biddingItems.elementAt(i);
            tmp.write(itm.serialize());
        }

        tmp.flush();

        this.connection.saveRecord(tmp.toByteArray(),
                (byte) 5);

        tmp.close();
        this.closeConnection();
    }
    
    public synchronized void saveWonItems() throws Throwable {
    	Product itm;
        
    	ByteArrayOutputStream tmp;

        if (AppConfig.wonItems.isEmpty()) {
            this.clearRecord((byte) 13);
            return;
        }

        if (this.connection == null) {
            this.openConnection();
        }

        tmp = this.connection.createRecordWithValue(
                AppConfig.wonItems.size(),
                (byte) 13);

        for (int i = 0; i < AppConfig.wonItems.size(); i++) {
            itm = (Product) AppConfig.wonItems.elementAt(i);
            tmp.write(itm.serialize());
        }

        tmp.flush();

        this.connection.saveRecord(tmp.toByteArray(),
                (byte) 13);

        tmp.close();
        this.closeConnection();
    }
    
    /**
     * Record 16 holds four shorts (bidding, watching, won and dwin counts). When watchedItems is
     * non-empty, a short count follows and then each Token's bytes, skipping entries that are null
     * or not Tokens. Errors are rethrown after the store is closed.
     */
    public synchronized void saveSettings() throws Throwable {
        Token t;
     
      DataOutputStream dos=null;
     ByteArrayOutputStream bas=null;
     try {
         this.openConnection();
         bas = connection.createRecord((byte) 16);     
         dos = new DataOutputStream(bas);
         dos.writeShort(AppConfig.biddingCount);
         dos.writeShort(AppConfig.watchingCount);
         dos.writeShort(AppConfig.wonCount);
         dos.writeShort(AppConfig.dwinCount);
  
            if (!AppConfig.watchedItems.isEmpty()) {
           
             dos.writeShort((short)AppConfig.watchedItems.size());
            
            for (int i = 0; i < AppConfig.watchedItems.size(); i++) {
                
                 t = null;
                try {
                    t = (Token) AppConfig.watchedItems.elementAt(i);
                } catch (Exception e) {
                	t = null;
                }
                if(t!=null)
                dos.write(t.serialize());
            }
        }
        bas.flush();
         dos.flush();
         connection.saveRecord(bas.toByteArray(), (byte) 16);
     } catch (Throwable ex) {
         throw ex;
     } finally {
         closeConnection();
         if (bas != null) bas.reset();
         bas=null;
         try {
             dos.close();
             
         } catch (Throwable ex) {}
         dos=null;
     }
   }
    
    public synchronized void saveNotWonItems() throws Throwable {
    	Product itm;
        
    	ByteArrayOutputStream tmp;

        if (AppConfig.dwinItems.isEmpty()) {
            this.clearRecord((byte) 14);
            return;
        }

        if (this.connection == null) {
            this.openConnection();
        }

        tmp = this.connection.createRecordWithValue(
                AppConfig.dwinItems.size(),
                (byte) 14);

        for (int i = 0; i < AppConfig.dwinItems.size(); i++) {
            itm = (Product) AppConfig.dwinItems.elementAt(i);
            tmp.write(itm.serialize());
        }

        tmp.flush();

        this.connection.saveRecord(tmp.toByteArray(),
                (byte) 14);

        tmp.close();
        this.closeConnection();
    }

    /**
     * Same record layout as the list saves, into record 12, but any error is swallowed;
     * responseStream is also cleared afterwards.
     */
    public synchronized void saveAlerts() {
        BaseRecord itm;
        ByteArrayOutputStream os=null;

        try {

            if (AppConfig.bookings.isEmpty()) {
                this.clearRecord((byte) 12);
                return;
            }

            this.openConnection();
            os = this.connection.createRecordWithValue(AppConfig.bookings.size(), (byte) 12);

            for (int i = 0; i < AppConfig.bookings.size(); i++) {

                itm = (BaseRecord) AppConfig.bookings.elementAt(i);
                os.write(itm.serialize());
            }

            os.flush();
            
           this.connection.saveRecord(os.toByteArray(), (byte) 12);

        } catch (Throwable t) {
        } finally {
            this.closeConnection();
            try {
                os.reset();
                os=null;
                responseStream = null;
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The badge only grows. With badge 3, value 5 sets 5 and refreshes the counter if enabled,
     * while value 2 or 0 is ignored.
     */
    public void updateCounter(short value) {

        if (value <= 0 || value <= AppConfig.badgeCount) {
            return;
        }

        AppConfig.badgeCount = value;

        if (AppConfig.counterEnabled == true) {
            app.refreshCounter();
        }

    }
    
    /**
     * Adds a non-focusable full-width title bar and returns it, so the caller can keep or remove
     * it.
     */
    public Widget addSectionHeader(String text) {
        TimedPanel dlg=null;
        LayoutPanel lyt=null;
        TextLabel t=null;
        
        dlg=new TimedPanel(contentWidth, -1, 0xffffff);
        lyt = new LayoutPanel(1);
               
        t = new TextLabel(text, 0xffffff,grayColor,
                BaseScreen.smallFont, contentWidth);
        
        t.setFocused(false);
        lyt.setFocused(false);
        dlg.setFocused(false);
                
        t.setAlignment(1);
        
        lyt.addChild(t, 1);
        
        dlg.addChild(lyt);
        
        this.addWidget(dlg, this.margin, 5);
        
        return dlg;
    }
    
    /**
     * A null item does nothing. A cancel after the optional progress alert throws a plain
     * Exception. On server code 0 the booking is removed and the bookings are saved; any other
     * code is thrown as ErrorCodeException.
     */
    public void unsubscribeAlert(Product item, boolean showMessage) throws Throwable {

        if (item == null) {
            return;
        }

        if (showMessage) {
            this.showAlert(Strings.get("LOADING_STOP_ALERT_TITLE"),
                    Strings.get("LOADING_STOP_ALERT_SUBTITLE"),
                    Strings.get("LOADING_STOP_ALERT_MESSAGE") + " \""
                            + item.getTitle() + "\"", Strings
                            .get("LOADING_STOP_ALERT_INFO"), 5);
        }

        if (cancelled) {
            throw new Exception();
        }

         this.runRequest(AppConfig.baseUrl
                + "alertunsubscribe.do?appid="
                + AppConfig.appId + "&itemid=" + item.getCode()
                + "&pin=" + AppConfig.pin);

          requestSender.readResponse();

        if (requestSender.getErrorCode() == 0) {
            if (showMessage && !this.cancelled) {
                this.showAlert(Strings.get("LOADING_ALERTS_STOPPED_TITLE"), Strings
                        .get("LOADING_ALERTS_STOPPED_SUBTITLE"), Strings
                        .get("LOADING_ALERTS_STOPPED_MESSAGE"), Strings
                        .get("LOADING_ALERTS_STOPPED_INFO"), 2);
            }

            AppConfig.removeBooking(item.getCode());
            this.saveAlerts();

        } else
            throw new ErrorCodeException(requestSender.getErrorCode());     
    }

/**
 * Unknown item ids do nothing. Missing pin, user name or password are sent as "0". A server error
 * throws before any local change. On success, an alert booking is unsubscribed silently, the item
 * leaves both lists, the watching count drops by one, and settings and list are saved before the
 * success alert.
 */
public void removeFromWatchlist(String itemId) throws Throwable {
    Product prod = AppConfig.findItem(itemId);
    String name = "";

    if (prod == null) {
        return;
    }

    name = prod.getTitle();
    
    this.showAlert(Strings.get("LOADING_WATCHL_REMOVE_TITLE"), Strings
            .get("LOADING_WATCHL_REMOVE_SUBTITLE"), AppConfig.replaceAll(Strings
            .get("LOADING_WATCHL_REMOVE_MESSAGE"), "<productTitle>", name),
            Strings.get("LOADING_WATCHL_REMOVE_INFO"), 5);
    
    if (cancelled) {
        return;
    }
    
    this.runRequest(AppConfig.baseUrl + "removefromwatchlist.do?appid="
            + AppConfig.appId + "&itemid=" + itemId + "&pin="
            + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username="
            + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName))
            + "&password="
            + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)));
    
    requestSender.readResponse();
    
    if (requestSender.getErrorCode() != 0)
        throw new ErrorCodeException(requestSender.getErrorCode());
    
    if (AppConfig.findBooking(prod.getCode()) != null) {
            this.unsubscribeAlert(prod, false);
    }
    
    AppConfig.removeItemByKey(itemId);
    AppConfig.removeWatchedItem(itemId);

    AppConfig.watchingCount--;
    
    this.saveSettings();
    this.saveWatchList();
    
    if (this.cancelled) {
        return;
    }

    this.showAlert(Strings.get("LOADING_WATCHL_REMOVE_SUCC_TITLE"), Strings
            .get("LOADING_WATCHL_REMOVE_SUCC_SUBTITLE"), AppConfig
            .replaceAll(Strings.get("LOADING_WATCHL_REMOVE_SUCC_MESSAGE"),
                    "<productTitle>", name), Strings
            .get("LOADING_WATCHL_REMOVE_SUCC_INFO"), 2);
    
    }
    
/**
 * Clears the product list and resets the paging and selection to the first page and item.
 */
public void resetCurrentState() {
    AppConfig.products = null;
    AppConfig.savedPage = 1;
    AppConfig.selectedIndex = 0;
}

/**
 * Without a '.', the price is returned unchanged. Sites 0, 1 and 4 keep '.', and all others use
 * ','. String.replace swaps every '.', so "12.50" becomes "12,50".
 */
public String formatPrice(String price) {
    
    if(price==null) return "";
    
    char targetSeparator;
    int position;
    
    if ((position = price.lastIndexOf('.'))<0) return price;
    
    short siteIndex = AppConfig.getSiteIndex();
    
    switch (siteIndex) {
    
    case 0:
    case 1:
    case 4:
        targetSeparator = '.';
        break;
        default:
            targetSeparator = ',';
            break;
    
    }
        
    return price.replace(price.charAt(position),targetSeparator);
        
}

/**
 * Turns commas into dots, e.g. "12,50" becomes "12.50"; text without a comma is returned
 * unchanged.
 */
public String normalizeDecimal(String price) {
    if(price==null) return "";
    int position;
    if ((position = price.lastIndexOf(','))<0) return price;    
     return price.replace(price.charAt(position),'.');     
}

/**
 * Mode -1 shows the password message; any other mode shows the login message. The fields are
 * tagged "user" and "pw" so keyPressed can tell which one has focus. The form starts in soft-key
 * state 0 with Back on the right, and loginMode routes keys here.
 */
public void showLoginForm(int mode) {
    
    app.loginShown=true;
    
    inputDialog=new KeyInputScreen(this, BaseScreen.greenColor);
    TextLabel text;    
    LayoutPanel row = new LayoutPanel(2);
    
   text = new TextLabel("", 0, -1,
           BaseScreen.smallFont, inputDialog.formWidth - app.infoIcon.getWidth());
    
    switch (mode) {
       
        case -1:
        text.setWrappedText(Strings.get("TEXT_SETT_PW_MSG"));
        break;
        
        default:
        text.setWrappedText(Strings.get("TEXT_LOGIN_MSG"));
            
    }

    text.setAlignment(1);
    
    row.addChild(app.infoIcon, 1);
    row.addChild(text, 1);
    row.setFocused(false);
    this.inputDialog.addItem(row);
    this.inputDialog.addWidget(new Divider(1, inputDialog.formWidth,
            1, 0, BaseScreen.dividerColor, -1), 5, 2);

    text = new TextLabel(Strings.get("TEXT_SETT_USER_LABEL"), 0, -1, 
            BaseScreen.smallFont, inputDialog.formWidth / 2);
    
    userField = new TextLabel("", 0, 16777215,
    		16777215, 0, BaseScreen.smallFont, this.inputDialog.formWidth - text.getWidth() - 5);
    
    userField.setFlags(0);
    userField.setFocused(true);
    userField.setBorderColor(11119017);
    userField.setFocusBorderColor(ServiceScreen.focusColor);
    userField.setAutoOpen(true);
    userField.setListener((TextChangeListener) this);
    userField.setText("user");
    userField.setSingleLineMode(true);
    userField.setShowCaret(true);
    LayoutPanel userRow = new LayoutPanel(2);
    userRow.setFocused(true);
    userRow.addChild(text, 1);
    userRow.addChild(userField, 1);
    userRow.setSelected(1);
    this.inputDialog.addWidget(userRow, 0, 5);
    
    TextLabel pwLabel = new TextLabel(Strings.get("TEXT_SETT_PW_LABEL"), 0, -1, 
            BaseScreen.smallFont, inputDialog.formWidth / 2);
    
    // both input fields are sized from the user label's width
    pwField = new TextLabel("", 0, 16777215,
    		16777215, 0, BaseScreen.smallFont, this.inputDialog.formWidth - text.getWidth() - 5);
    pwField.setFlags(0);
    pwField.setMasked(true);
    pwField.setFocused(true);
    pwField.setBorderColor(11119017);
    pwField.setFocusBorderColor(ServiceScreen.focusColor);
    pwField.setListener((TextChangeListener) this);
    pwField.setAutoOpen(true);
    pwField.setText("pw");
    pwField.setSingleLineMode(true);
    pwField.setShowCaret(true);
    
    row = new LayoutPanel(2);
    row.setFocused(true);
    row.setFocused(true);
    row.addChild(pwLabel, 1);
    row.addChild(pwField, 1);
    row.setSelected(1);   
    
    this.inputDialog.addWidget(row, 0, 5);
   
    this.inputDialog.layoutItems();
    
    userRow.setSelected(1);

    inputDialog.dialogHeight=inputDialog.getContentHeight() + bottomBar.getHeight();
    
    this.labelL.setLabel("");
    this.labelR.setLabel(Strings.get("CMD_BACK"));

    softKeyState=0;
    this.loginMode = true;
    
    app.showScreen(inputDialog);
    
}

/**
 * Recomputes the login soft keys from the field contents. Both empty gives state 0 with Back;
 * exactly one filled gives state 2 with Clear; both filled gives state 1, with the left label
 * chosen by nextStep, e.g. 4 gives Place bid and unlisted steps give OK.
 */
public void onTextChanged() {

    if (!this.loginMode) {

        return;
    }

    if (pwField.getFullText().length() == 0
            && userField.getFullText().length() == 0) {
        this.labelL.setLabel("");
        this.labelR.setLabel(Strings.get("CMD_BACK"));
        softKeyState = 0;
        bottomBar.refresh();
        return;
    }

    if ((pwField.getFullText().length() == 0 && userField
            .getFullText().length() > 0)
            || (pwField.getFullText().length() > 0 && userField
                    .getFullText().length() == 0)) {
               
        this.labelL.setLabel("");
        this.labelR.setLabel(Strings.get("CMD_CLEAR"));
        softKeyState = 2;
        bottomBar.refresh();
        return;
    }

    if (pwField.getFullText().length() > 0
            && userField.getFullText().length() > 0) {

        switch (AppConfig.nextStep) {
        
        case 0:

            this.labelL.setLabel(Strings.get("CMD_CREATE"));
            this.labelR.setLabel(Strings.get("CMD_CLEAR"));
            break;
        case 1:

            this.labelL.setLabel(Strings.get("CMD_ADD_ALERT"));
            this.labelR.setLabel(Strings.get("CMD_CLEAR"));
            break;
        case 2:

            this.labelL.setLabel(Strings.get("CMD_ADD_ALERT"));
            this.labelR.setLabel(Strings.get("CMD_CLEAR"));
            break;

        case 4:

            this.labelL.setLabel(Strings.get("CMD_PLACE_BID"));
            this.labelR.setLabel(Strings.get("CMD_CLEAR"));
            break;

        case 5:

            this.labelL.setLabel(Strings.get("CMD_BUY_IT"));
            this.labelR.setLabel(Strings.get("CMD_CLEAR"));
            break;

        default:
            this.labelL.setLabel(Strings.get("CMD_OK"));
            this.labelR.setLabel(Strings.get("CMD_CLEAR"));
            break;

        }
                   
        softKeyState = 1;
        bottomBar.refresh();
        return;
    }

    return;

}

// Called for the keys 2 and 3 (keyPressed); a screen that uses them overrides it.
public void handleNumberKey() {
}

public void endLoginMode() {
    this.loginMode = false;
}  

/**
 * Saves the current soft-key texts so that closing a menu or dialog can restore them.
 */
public void saveFieldText() {
    this.savedTopText=labelL.getFullText();
    this.savedBottomText=labelR.getFullText();
}

}
