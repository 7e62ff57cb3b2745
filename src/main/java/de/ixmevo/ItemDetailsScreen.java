/*
 * Shows one auction item and runs every action on it: bidding, buying at the fixed price, booking
 * or changing alerts, watch-list changes and paging through pictures. Menu and key handlers pick a
 * task with setTask and call resumeScreen; loadData then runs that task, sends an HTTP request
 * built from AppConfig, reads the reply into fields and rebuilds the layout from cached TimedPanel
 * objects. Keys inside the modal dialogs are routed by inputState. Results are also written into
 * AppConfig's shared vectors and local record storage, and onShow and onPinSetupDone pick up flows
 * that a result alert, login or PIN setup interrupted.
 */
package de.ixmevo;

import de.dranorex.event.ComponentFocusListener;
import de.dranorex.event.ComponentListener;
import de.dranorex.event.TextChangeListener;
import de.dranorex.gui.CheckBox;
import de.dranorex.gui.Divider;
import de.dranorex.gui.Form;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.LocaleConfig;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.BaseRecord;
import de.ixmevo.objects.Product;
import de.ixmevo.objects.Token;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Menu choices arrive in onComponent through ComponentListener. The class also passes itself,
 * cast, as the listener of dialog fields and check boxes, so text edits reach onTextChanged and
 * check-box focus reaches onFocus.
 */
public class ItemDetailsScreen
  extends ServiceScreen
  implements ComponentListener
{

  /**
   * The values handled in onComponent follow this order: 0 reloads the item, 4 to 6 open other
   * screens and 7 asks to exit. Reordering the array would put those handlers out of step with the
   * labels.
   */
  private String[] mainMenuItems = 
  {
    Strings.get("MENU_UPDATE_ITEM"), Strings.get("MENU_PRODUCT_ACTIONS"),
    Strings.get("MENU_VIEW_DETAIL"), Strings.get("MENU_GOTO"),
    Strings.get("MENU_SETTINGS"), Strings.get("MENU_HELP"), Strings.get("MENU_ABOUT"), 
    Strings.get("MENU_EXIT")
  };
  /**
   * onComponent handles these as values 200 to 204 in this order. updateMenu hides 200 when the
   * item reports no pictures.
   */
  private String[] viewMenuItems = 
  {
    Strings.get("MENU_PICTURES"), Strings.get("MENU_DESCRIPTION"),
    Strings.get("MENU_SHIPPING"), Strings.get("MENU_SUMMARY"), Strings.get("MENU_SELLER_FEEDBACK")
  };
  /**
   * Handled in onComponent as values 300 to 303, each opening screen 0 to 3 with a single null
   * argument.
   */
  private String[] gotoMenuItems = 
  {
    Strings.get("MENU_GOTO_HOTITEMS"), Strings.get("MENU_GOTO_SEARCH"), Strings.get("MENU_GOTO_MYEBAY"), 
    Strings.get("MENU_GOTO_ALERTS")
  };
  /**
   * Handled in onComponent as values 100 to 105 in this order. updateMenu hides the entries that
   * do not fit the item's state, such as adding an alert once one is booked or adding to the watch
   * list once the item is on it.
   */
  private String[] productActionItems = 
  {
    Strings.get("MENU_PLACE_BID"), Strings.get("MENU_BUY_NOW"), Strings.get("MENU_ADD_ALERT"),
    Strings.get("MENU_CHANGE_ALERT"), Strings.get("MENU_ADD_TO_WATCHLIST"), Strings.get("MENU_REMOVE_F_WATCHLIST")
  };
  // action to continue with once the PIN setup has returned
  private int pendingAction = 0;
  // 0 = none, 1 = bid entry, 2 = confirmation, 3 = alert dialog, 4 = PIN entry
  private int inputState = 0;
  /**
   * Text field of whichever dialog is open: bid amount, PIN or alert minutes. Each dialog builder
   * first sets it to null and then replaces it, so key handling reads it only while the matching
   * inputState is active.
   */
  private TextLabel inputField;
  /**
   * Set when the server answers a bid with -113. onShow then closes the dialog and reloads the
   * details.
   */
  private boolean bidTooLow = false;
  /**
   * Sent with every request and used as the key into bookings, the bidding list and the watch
   * lists. The constructor replaces it with args[1].
   */
  private String itemId = "150054299490";
  /**
   * Kept as the text the server sent. While it is "0" the minimum bid is the current bid itself;
   * otherwise it is one bidIncrement above.
   */
  private String bidCount = "0";
  private String bidIncrement = "0";
  /**
   * Remaining time as "days-hours-minutes" text. It is passed on unchanged into Product entries
   * and turned into minutes by minutesUntil.
   */
  private String timeLeft = "0";
  private String title = "Details";
  /**
   * Detail page to request. 0 selects the "updating" texts in loadItemDetails, 1 is the first page
   * and pageCount the last. loadData's finally block puts it back to 1 after every run.
   */
  private int page = 1;
  private int pageCount = 1;
  private TextLabel descriptionLabel = null;
  /**
   * Becomes true after the first successful detail load. From then on the cancel checks in
   * loadItemDetails no longer abort, and onShow calls the base handler instead of going back.
   */
  private boolean detailsLoaded = false;
  /**
   * Total number of pictures, from reply field 11. It keeps its old value when that field does not
   * parse, and 0 hides the pictures menu entry.
   */
  private int pictureCount = 0;
  /**
   * Pipe-separated fields of the last detail reply, indices 0 to 16. The finally block in loadData
   * clears it once the values are copied into the named fields.
   */
  private String[] itemFields = null;
  /**
   * Current batch of downloaded pictures. When null, the next picture task downloads a batch. When
   * set, that task only redraws the picture at pictureIndex.
   */
  private ImageWidget[] pictures = null;
  /**
   * Panel to scroll to after a details task: VIEW_DESCRIPTION, VIEW_SHIPPING, or any other value
   * for a plain layout. onComponent sets it to -1 before handling each menu value.
   */
  private int pendingView = 0;
  private final int VIEW_DESCRIPTION = 1;
  private final int VIEW_SHIPPING = 2;
  private final int MODE_BID = 0;
  private final int MODE_BUY_NOW = 1;
  private String productTitle = "";
  private String highBidder = "";
  /**
   * Decimal text. A current bid of "0", or a fixed price of "0" or "0.00", means that way of
   * buying is not offered (see loadItemDetails).
   */
  private String currentBid = "0";
  private String buyItNowPrice = "0";
  private String currency = "";
  private String shippingCost = "";
  private String shipsTo = "";
  private String seller = "";
  private String sellerFeedback = "";
  private String description = "";
  private String shippingInfo = "";
  private String insurance = "";
  private String paymentInfo = "";
  /**
   * Derived in loadItemDetails from currentBid and buyItNowPrice. They decide which summary rows
   * appear and which action entries updateMenu hides.
   */
  private boolean buyItNowAvailable = false;
  private boolean biddingAvailable = false;
  /**
   * Minutes until the end, from minutesUntil. 0 marks the auction ended. At most 5 hides adding an
   * alert. Below 5, the alert form leaves out the before-end box.
   */
  private int minutesLeft = 0;
  /**
   * Set by a successful bid and read by the next onShow, which files the item under bidding items
   * and offers alerts. loadData clears it at the start of each run.
   */
  private boolean bidPlaced = false;
  private boolean auctionEnded = false;
  private final int ALERT_SUBSCRIBE = 0;
  private final int ALERT_CHANGE = 1;
  private final int ALERT_UNSUBSCRIBE = 2;
  /**
   * Which of the three alert requests submitAlerts sent, so that the matching storage method runs
   * after a success.
   */
  private int alertRequestType = 0;
  /**
   * True while the alert form is shown as a follow-up question after a bid. Closing that form, or
   * returning from its result alert, reloads the details.
   */
  private boolean askForAlerts = false;
  /**
   * Last bid entered, with the decimal separator normalized and rounded to two decimals before the
   * confirmation.
   */
  private String bidAmount = "0";
  /**
   * MODE_BID or MODE_BUY_NOW. It picks the request parameters in placeBid, the PIN dialog header
   * and the soft-key label.
   */
  private int purchaseMode = 0;
  private TextLabel messageLabel = null;
  /**
   * One of the TASK_ constants; loadData dispatches on it. It is changed through setTask so that
   * previousTask stays right, except during picture paging, where it is assigned directly.
   */
  private int task = 0;
  private final int TASK_DETAILS = 0;
  private final int TASK_PICTURES = 1;
  private final int TASK_BID = 2;
  private final int TASK_ALERTS = 3;
  private final int TASK_ADD_WATCH = 4;
  private final int TASK_REMOVE_WATCH = 5;
  /**
   * Task before the last setTask call. loadData falls back to it after a failure, and after the
   * one-shot bid and alert tasks.
   */
  private int previousTask = 0;
  private CheckBox outbidCheckBox = null;
  private CheckBox endOfAuctionCheckBox = null;
  private CheckBox beforeEndCheckBox = null;
  private LayoutPanel inputRow = null;
  /**
   * Constructor arguments: title, item id and an Integer screen id. They are pushed onto
   * screenStack or saved as savedArgs whenever this screen hands over to another.
   */
  private Object[] args = null;
  private TextLabel noticeLabel = null;
  /**
   * Minutes before the end for the before-end alert. It is validated to be at least 5 and sent as
   * BEOALimit.
   */
  private int alertMinutes = 0;
  /**
   * Order is outbid, end of auction, before end. Each entry is 1 or 0 and is sent as OutbidBooked,
   * EOABooked and BEOABooked.
   */
  private int[] alertFlags = new int[3];
  /**
   * Maintained by onTextChanged while the PIN dialog is open. The PIN key handler ignores confirm
   * until some text is entered, and uses the right soft key to delete characters while this is
   * true.
   */
  private boolean pinEntered = false;
  /**
   * True when a stored booking exists for this item. It decides between subscribe, change and
   * unsubscribe in submitAlerts.
   */
  private boolean alertBooked = false;
  /**
   * Whether the user has bid on this item. It is seeded from the booking and set after a
   * successful bid, then stored in the next alert record.
   */
  private boolean hasBid = false;
  /**
   * Stored alert settings for this item. They pre-check the boxes in the alert form.
   */
  private BaseRecord alertRecord = null;
  /**
   * Cached layout panels. A non-null summaryPanel makes loadItemDetails skip the network, and
   * reloadDetails clears it to force a fresh request. The other panels are reused as built.
   */
  private TimedPanel summaryPanel = null;
  private TimedPanel descriptionPanel = null;
  private TimedPanel shippingPanel = null;
  private TimedPanel picturesPanel = null;
  private Vector cachedItems = null;
  /**
   * Absolute position of the first picture in the current batch. pictureIndex is the position
   * inside the batch, so the picture shown is offset plus index; for example, offset 3 and index 1
   * shows "5/n".
   */
  private int pictureOffset = 0;
  private int pictureIndex = 0;
  /**
   * Direction of the next batch request. 1 asks forward from pictureOffset. 0 asks for a batch
   * that the code afterwards treats as ending at pictureOffset.
   */
  private byte ascending = 1;
  /**
   * Counter row with the arrow icons. keyPressed pages pictures only while this row lies fully
   * between the header and the soft-key bar.
   */
  private LayoutPanel pictureHeader = null;

  /**
   * Reads args as title, item id and screen id. A short array or a wrong type throws partway
   * through, and the exception is ignored, so the remaining fields keep their defaults. Only a
   * non-null args array gets the booking lookup, the subtitle and the showScreen call.
   */
  public ItemDetailsScreen(Object[] args)
  {
    super("", -1, false);
    this.alertRecord = null;

    this.summaryPanel = null;

    this.descriptionPanel = null;

    this.shippingPanel = null;

    this.picturesPanel = null;


    this.cachedItems = null;

    this.pictureOffset = 0;
    this.pictureIndex = 0;

    this.ascending = 1;

    this.pictureHeader = null;

    this.args = args;
    if (this.args != null)
    {
      try
      {
        if (this.args.length >= 0)
        {
          this.title = (String)this.args[0];
        }

        if (this.args.length >= 1)
        {
          this.itemId = (String)this.args[1];
        }

        if (this.args.length >= 2)
        {
          ServiceScreen.lastScreenId = ((Integer)this.args[2]).intValue();
        }
      }
      catch (Exception ignored)
      {
      }

      // An existing booking means alerts are already set up for this item. Its bidder flag seeds
      // hasBid, which submitAlerts writes into the next record.
      this.alertRecord = AppConfig.findBooking(this.itemId);
      this.alertBooked = this.alertRecord != null;
      if (this.alertBooked)
      {

        this.hasBid = this.alertRecord.isBidder();
      }

      this.setSubtitle(this.title);
      this.setStatusText(ServiceScreen.cmdBack, -3);
      BaseScreen.app.showScreen(this);
    }
  }

  /**
   * Records the old task first so loadData can fall back to it.
   */
  private void setTask(int task)
  {
    this.previousTask = this.task;
    this.task = task;
  }

  /**
   * Runs the current task once. It returns at once while loaded is set, and the finally block sets
   * loaded after every run, whether it succeeded or failed.
   */
  public void loadData()
  {
    if (super.loaded)
    {
      return;
    }
    else
    {
      // Per-run reset: the previous cancel is forgotten, bidPlaced can only be set again by a
      // fresh successful bid, and parsed picture blocks from an earlier run are dropped.
      super.cancelled = false;
      this.bidPlaced = false;
      super.parsedBlocks = null;

      try
      {
        switch (this.task)
        {
          case TASK_DETAILS:
            this.loadItemDetails();
            // After a details load, a description or shipping request scrolls to that panel. Any
            // other pendingView, including -1, just lays the items out.
            switch (this.pendingView)
            {
              case VIEW_DESCRIPTION:
                this.scrollTo(this.descriptionPanel);
                break;
              case VIEW_SHIPPING:
                this.scrollTo(this.shippingPanel);
                break;
              default:
                this.layoutItems();
            }
            break;
          case TASK_PICTURES:
            // Set to -1 so that a later details layout does not scroll to a panel chosen before
            // the pictures were opened.
            this.pendingView = -1;
            this.loadItemPictures();
            break;
          case TASK_BID:
            this.placeBid();
            break;
          case TASK_ALERTS:
            this.submitAlerts(this.alertFlags);
            break;
          case TASK_ADD_WATCH:
            this.addToWatchlist();
            break;
          case TASK_REMOVE_WATCH:
            this.removeFromWatchlist(this.itemId);
            this.updateMenu();
            break;
        }

      }
      catch (Throwable error)
      {
        // A failed backward batch fetch had already decremented pictureOffset, so the increment
        // undoes it. With no batch left in memory the layout is rebuilt so the details stay on
        // screen.
        if (this.task == this.TASK_PICTURES)
        {
          if (this.ascending == 0)
          {
            ++this.pictureOffset;
          }

          if (this.pictures == null)
          {
            this.rebuildLayout();
          }

          super.parsedBlocks = null;
        }

        // The failed task is dropped so the next resume runs the previous one, and the error is
        // reported through showError.
        this.task = this.previousTask;
        this.showError(error);
        return;
      }
      finally
      {
        // Runs on success, failure and early return. It clears the loading flag, marks the screen
        // loaded, frees the parsed reply and puts page back to 1.
        AppConfig.loading = false;
        super.loaded = true;
        this.itemFields = null;
        this.description = null;
        this.page = 1;
        this.stopLoading();
        // Bid and alert tasks are one-shot. Returning to the previous task means a later resume
        // redraws the details or pictures instead of bidding or booking again.
        if (this.task == this.TASK_BID || this.task == this.TASK_ALERTS)
        {
          this.task = this.previousTask;
        }
      }

    }
  }

  /**
   * Downloads a batch only when pictures is null; otherwise it just redraws at the current index.
   * Each cancel check throws, so loadData's catch restores the picture state and the task.
   */
  private void loadItemPictures() throws Throwable
  {
    if (this.pictures == null)
    {
      System.gc();
      // Free heap after a garbage collection, minus 102400 bytes, is sent as freemem together with
      // the content width, offset, direction and the maxPictures entry for the current bandwidth.
      long freeMemory = Runtime.getRuntime().freeMemory() - 102400L;
      // The progress info counts from 1 across batches. With offset 3, index 0 and 10 pictures it
      // reads "4/10".
      this.showAlert(Strings.get("LOADING_ITEM_PICS_TITLE"), Strings.get("LOADING_ITEM_PICS_SUBTITLE"), Strings.get("LOADING_ITEM_PICS_MESSAGE"), Strings.get("LOADING_ITEM_PICS_INFO") + " " + (this.pictureIndex + this.pictureOffset + 1) + "/" + this.pictureCount, 5);
      if (super.cancelled)
      {
        throw new Exception();
      }

      this.runRequest(AppConfig.baseUrl + "getitempictures.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&width=" + super.contentWidth + "&freemem=" + String.valueOf(freeMemory) + "&picoffset=" + String.valueOf(this.pictureOffset) + "&ascending=" + String.valueOf(this.ascending) + "&maxpics=" + LocaleConfig.maxPictures[AppConfig.bandwidth]);
      if (super.cancelled)
      {
        throw new Exception();
      }

      byte[][] blocks = this.readBlocks(super.requestSender.getDataInput());
      if (super.cancelled)
      {
        throw new Exception();
      }

      this.pictures = new ImageWidget[blocks.length];
      this.pictureIndex = 0;

      for (int i = 0; i < blocks.length; ++i)
      {
        // Blocks with more than one byte are decoded as images. Shorter blocks get the shared
        // placeholder image, so the array keeps one entry per block.
        if (blocks[i].length > 1)
        {
          Image image;
          try
          {
            image = Image.createImage(blocks[i], 0, blocks[i].length);
          }
          catch (IllegalArgumentException error)
          {
            this.pictures = null;
            throw error;
          }

          this.pictures[i] = new ImageWidget(image);
        }
        else
        {
          // a block of at most one byte stands for a missing picture
          this.pictures[i] = new ImageWidget(EbayMain.noPicture.getImage());
        }
      }

      super.parsedBlocks = null;
      blocks = null;
      // A backward batch is treated as ending at the requested offset. Asking at offset 2 and
      // receiving 3 pictures gives offset 2 - 3 + 1 = 0 and index 2, so position 2 ("3/n") stays
      // on screen. A negative result is clamped to 0.
      if (this.ascending == 0)
      {
        this.pictureOffset = this.pictureOffset - this.pictures.length + 1;
        if (this.pictureOffset < 0)
        {
          this.pictureOffset = 0;
        }

        this.pictureIndex = this.pictures.length - 1;
      }
    }

    // Moves page to the last detail page before the layout is rebuilt with the picture panel.
    this.page = this.pageCount;
    this.rebuildLayout();
    // Shows the screen again and marks it as current, since the progress alert replaced it during
    // the download.
    BaseScreen.app.showScreen(this);
    EbayMain.currentScreen = this;
  }

  /**
   * Sends either a buy-now or a bid request and reports the result through showAlert. A cancel at
   * any checkpoint throws, so loadData's catch restores the previous task.
   */
  private void placeBid() throws Throwable
  {
    if (super.cancelled)
    {
      throw new Exception();
    }
    else
    {
      this.bidTooLow = false;
      // Buy-now sends the fixed price with buyitnow=1. A bid sends bidAmount with buyitnow=0. Both
      // pass the stored PIN, user name and password, using "0" for any that is null.
      if (this.purchaseMode == this.MODE_BUY_NOW)
      {
        this.showAlert(Strings.get("LOADING_BUY_IT_NOW_TITLE"), Strings.get("LOADING_BUY_IT_NOW_SUBTITLE"), Strings.get("LOADING_BUY_IT_NOW_MESSAGE") + this.currency + " " + this.formatPrice(this.buyItNowPrice), Strings.get("LOADING_BUY_IT_NOW_INFO"), 5);
        if (super.cancelled)
        {
          throw new Exception();
        }

        this.runRequest(AppConfig.baseUrl + "placebid.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&bid=" + HttpRequest.urlEncode(this.buyItNowPrice) + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)) + "&buyitnow=1");
      }
      else
      {
        this.showAlert(Strings.get("LOADING_PLACING_BID_TITLE"), Strings.get("LOADING_PLACING_BID_SUBTITLE"), Strings.get("LOADING_PLACING_BID_MESSAGE") + this.currency + " " + this.formatPrice(this.bidAmount), Strings.get("LOADING_PLACING_BID_INFO"), 5);
        if (super.cancelled)
        {
          throw new Exception();
        }

        this.runRequest(AppConfig.baseUrl + "placebid.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&bid=" + HttpRequest.urlEncode(this.bidAmount) + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)) + "&buyitnow=0");
      }

      // Only the error code of the reply is used.
      super.requestSender.readResponse();
      switch (super.requestSender.getErrorCode())
      {
        // the bid is lower than the allowed minimum
        case -113:
          this.bidTooLow = true;
          if (super.cancelled)
          {
            throw new Exception();
          }

          this.showAlert(Strings.get("LOADING_BID_TO_LOW_TITLE"), Strings.get("LOADING_BID_TO_LOW_SUBTITLE"), Strings.get("LOADING_BID_TO_LOW_MESSAGE"), Strings.get("LOADING_BID_TO_LOW_INFO"), 6);
          break;
        // On success a bid sets bidPlaced so that onShow can file the item and offer alerts. A
        // purchase only reports back, with the item title put into the message.
        case 0:
          if (this.purchaseMode == this.MODE_BID)
          {
            this.bidPlaced = true;
            if (super.cancelled)
            {
              throw new Exception();
            }

            this.showAlert(Strings.get("LOADING_HIGH_BIDDER_TITLE"), Strings.get("LOADING_HIGH_BIDDER_SUBTITLE"), Strings.get("LOADING_HIGH_BIDDER_MESSAGE") + this.currency + " " + this.bidAmount, Strings.get("LOADING_HIGH_BIDDER_INFO"), 2);
          }
          else
          {
            if (super.cancelled)
            {
              throw new Exception();
            }

            this.showAlert(Strings.get("LOADING_ITEM_BOUGHT_TITLE"), Strings.get("LOADING_ITEM_BOUGHT_SUBTITLE"), AppConfig.replaceAll(Strings.get("LOADING_ITEM_BOUGHT_MESSAGE"), "<productTitle>", this.productTitle), Strings.get("LOADING_ITEM_BOUGHT_INFO"), 2);
          }
          break;
        // Any other code becomes an ErrorCodeException, which loadData shows before falling back
        // to the previous task.
        default:
          throw new ErrorCodeException(super.requestSender.getErrorCode());
      }

    }
  }

  /**
   * With summaryPanel cached, it only rebuilds the layout. Otherwise it requests the detail page
   * and, on error code 0, copies the fields, works out availability and remaining time, rebuilds,
   * refreshes the menu and shows the screen.
   */
  private void loadItemDetails() throws Throwable
  {
    if (this.summaryPanel != null)
    {
      this.rebuildLayout();
      return;
    }

    // Page 0, set by reloadDetails, picks the "updating" title and message; any other page picks
    // the "loading" ones.
    this.showAlert(Strings.get(this.page == 0 ? "UPDATING_ITEMDETAIL_TITLE" : "LOADING_ITEMDETAIL_TITLE"), Strings.get("LOADING_ITEMDETAIL_SUBTITLE"), Strings.get(this.page == 0 ? "UPDATING_ITEMDETAIL_MESSAGE" : "LOADING_ITEMDETAIL_MESSAGE"), Strings.get("LOADING_ITEMDETAIL_INFO"), 5);
    if (super.cancelled)
    {
      throw new Exception();
    }

    this.runRequest(AppConfig.baseUrl + "itemdetails.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&page=" + this.page);
    // Cancelling aborts only before the first successful load. Once details exist, a reload runs
    // to the end.
    if (super.cancelled && !this.detailsLoaded)
    {
      throw new Exception();
    }

    String[] response = super.requestSender.readResponse();
    if (super.cancelled && !this.detailsLoaded)
    {
      throw new Exception();
    }

    if (super.requestSender.getErrorCode() == 0)
    {
      if (super.cancelled && !this.detailsLoaded)
      {
        throw new Exception();
      }

      // Reply layout: entry 0 holds the pipe-separated item fields, entry 1 the page count and
      // entry 2 a number passed to updateCounter.
      this.itemFields = HttpRequest.splitString(response[0], '|');
      try
      {
        // A page count that does not parse keeps the previous value.
        this.pageCount = Integer.parseInt(response[1]);
      }
      catch (Throwable ignored)
      {
      }

      // A non-numeric entry 2 throws NumberFormatException out of this method, and loadData
      // reports it as an error.
      this.updateCounter(Short.parseShort(response[2]));
      this.productTitle = this.itemFields[0];
      this.highBidder = this.itemFields[1];
      this.currentBid = this.itemFields[2];
      this.buyItNowPrice = this.itemFields[3];
      this.currency = this.itemFields[4];
      this.bidCount = this.itemFields[5];
      this.shippingCost = this.itemFields[6];
      this.shipsTo = this.itemFields[7];
      this.seller = this.itemFields[8];
      this.sellerFeedback = this.itemFields[9];
      this.bidIncrement = this.itemFields[10];

      try
      {
        this.pictureCount = Integer.parseInt(this.itemFields[11]);
      }
      catch (Throwable ignored)
      {
      }

      this.timeLeft = this.itemFields[12];
      this.shippingInfo = this.itemFields[13];
      this.insurance = this.itemFields[14];
      this.paymentInfo = this.itemFields[15];
      this.description = this.itemFields[16];
      // minutesUntil returns 0 for anything it cannot parse, so such a time also marks the auction
      // ended.
      this.minutesLeft = this.minutesUntil(this.timeLeft);
      if (this.minutesLeft == 0)
      {
        this.auctionEnded = true;
      }

      // Availability cases: bid "0" with price "25.00" gives buy-now only; "12.00" with "25.00"
      // gives both; "12.00" with "0.00" gives bidding only. When both are zero, none of the three
      // branches runs and the flags keep their earlier values.
      if (this.currentBid.equals("0") && !this.buyItNowPrice.equals("0") && !this.buyItNowPrice.equals("0.00"))
      {
        this.biddingAvailable = false;
        this.buyItNowAvailable = true;
      }

      if (!this.currentBid.equals("0") && !this.buyItNowPrice.equals("0") && !this.buyItNowPrice.equals("0.00"))
      {
        this.biddingAvailable = true;
        this.buyItNowAvailable = true;
      }

      if (!this.currentBid.equals("0") && (this.buyItNowPrice.equals("0") || this.buyItNowPrice.equals("0.00")))
      {
        this.biddingAvailable = true;
        this.buyItNowAvailable = false;
      }

      // From here on a cancel before the first load returns quietly instead of throwing, so no
      // error is shown, detailsLoaded stays false and loadData still runs its layout step.
      String[] timeParts = HttpRequest.splitString(this.itemFields[12], '-');
      if (super.cancelled && !this.detailsLoaded)
      {
        return;
      }

      String timeLeftText = AppConfig.formatTimeLeft(timeParts);
      if (super.cancelled && !this.detailsLoaded)
      {
        return;
      }

      this.setSubtitle(timeLeftText);
      if (super.cancelled && !this.detailsLoaded)
      {
        return;
      }

      this.rebuildLayout();
      if (super.cancelled && !this.detailsLoaded)
      {
        return;
      }

      this.updateMenu();
      // Set after the layout and menu are built, so cancel checks before this point still treat
      // the screen as not loaded.
      this.detailsLoaded = true;
      if (super.cancelled && !this.detailsLoaded)
      {
        throw new Exception();
      }

      BaseScreen.app.showScreen(this);
      if (super.cancelled && !this.detailsLoaded)
      {
        throw new Exception();
      }

      EbayMain.currentScreen = this;
      return;
    }

    if (this.page > 1)
    {
      --this.page;
    }

    throw new ErrorCodeException(super.requestSender.getErrorCode());
  }

  /**
   * Rebuilds the options menu and its three submenus from the arrays, then hides entries by item
   * state. Does nothing until the base class has a menu.
   */
  private void updateMenu()
  {
    if (super.menu != null)
    {
      this.setOptions(ServiceScreen.cmdOptions, this.mainMenuItems);
      this.setSubOptions(this.productActionItems, 1);
      this.setSubOptions(this.viewMenuItems, 2);
      this.setSubOptions(this.gotoMenuItems, 3);
      // Bidding and buy-now entries are hidden when that mode is not offered or the auction has
      // ended.
      if (!this.biddingAvailable || this.auctionEnded)
      {
        super.menu.hideSubmenuItem(1, 100);
      }

      if (!this.buyItNowAvailable || this.auctionEnded)
      {
        super.menu.hideSubmenuItem(1, 101);
      }

      if (this.pictureCount <= 0)
      {
        super.menu.hideSubmenuItem(2, 200);
      }

      // Exactly one of add-alert (102) and change-alert (103) stays visible, depending on whether
      // this item is booked.
      if (AppConfig.findBooking(this.itemId) != null)
      {
        super.menu.hideSubmenuItem(1, 102);
      }
      else
      {
        super.menu.hideSubmenuItem(1, 103);
      }

      // Once ended, the whole action submenu entry at position 1 is hidden.
      if (this.auctionEnded)
      {
        super.menu.hideItem(1);
      }

      // Exactly one of the watch-list add (104) and remove (105) entries stays visible.
      if (AppConfig.hasItem(this.itemId))
      {
        super.menu.hideSubmenuItem(1, 104);
      }
      else
      {
        super.menu.hideSubmenuItem(1, 105);
      }

      // This can hide 102 a second time. With 3 minutes left and no booking, 103 is already hidden
      // as unbooked, so neither alert entry shows.
      if (this.minutesLeft <= 5)
      {
        super.menu.hideSubmenuItem(1, 102);
      }

    }
  }

  // converts a "days-hours-minutes" string into minutes
  private int minutesUntil(String time)
  {
    String[] parts = HttpRequest.splitString(time, '-');
    try
    {
      // "1-2-30" gives 1*1440 + 2*60 + 30 = 1590. Fewer than three parts or a non-number gives 0,
      // which callers treat as an ended auction.
      return Integer.parseInt(parts[0]) * 24 * 60 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }
    catch (Throwable ignored)
    {
      return 0;
    }
  }

  /**
   * Code 4000 cancels the running load. Other codes first handle follow-ups to result alerts:
   * after a bid, after a rejected bid, or after the alert question. Before any successful load the
   * screen goes back; otherwise the base class handles the code.
   */
  public void onShow(int code)
  {
    if (code == 4000)
    {
      super.cancelled = true;
      this.stopLoading();
    }
    else
    {
      if (this.bidPlaced)
      {
        this.bidPlaced = false;

        try
        {
          // Items not yet in the primary list are added to biddingItems with the placeholder image
          // and saved. The connection is closed whether or not this fails.
          if (!AppConfig.containsPrimaryItem(this.itemId))
          {
            this.openConnection();
            Product product = new Product(this.itemId, this.productTitle, this.currentBid, this.buyItNowPrice, this.currency, this.timeLeft, this.shippingCost, (short)1);

            product.setImageData(this.placeholderOne());
            AppConfig.biddingItems.addElement(product);
            this.saveBidItems();
          }
        }
        catch (Throwable error)
        {
          this.showError(error);
        }
        finally
        {
          this.closeConnection();
        }

        this.hasBid = true;
        // Without a booking, the alert form is offered as a yes/no question with only the outbid
        // and end-of-auction boxes.
        if (!this.alertBooked)
        {
          this.askForAlerts = true;
          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), true, true, false, 2);
          return;
        }

        // A booking that has neither outbid nor end-of-auction set is asked about again. Any other
        // booking leads straight to a reload.
        if (this.alertBooked && this.alertRecord.getOutbid() != 1 && this.alertRecord.getEndOfAuction() != 1)
        {
          this.askForAlerts = true;
          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), true, true, false, 2);
          return;
        }

        this.closeDialog();
        this.reloadDetails();
        return;
      }

      // Returning from a too-low alert, or from the alert question, closes the dialog and fetches
      // fresh details. askForAlerts is cleared first so this happens once.
      if (this.bidTooLow || this.askForAlerts)
      {
        this.closeDialog();
        this.askForAlerts = false;
        this.reloadDetails();
        return;
      }
    }

    // Without loaded details there is nothing to show, so the screen goes back instead.
    if (!this.detailsLoaded)
    {
      this.goBack();
    }
    else
    {
      super.onShow(code);
    }
  }

  /**
   * Forces a fresh fetch: clearing summaryPanel defeats the cache check in loadItemDetails, and
   * page 0 selects the "updating" texts.
   */
  private void reloadDetails()
  {
    this.summaryPanel = null;
    System.gc();
    this.page = 0;
    this.setTask(this.TASK_DETAILS);
    this.resumeScreen();
  }

  /**
   * Yes/no dialog used for both bid and buy-now confirmation. The height covers the content plus
   * the soft-key bar, and inputState 2 routes the keys to the PIN or login step.
   */
  private void showConfirmDialog(String text)
  {
    super.inputDialog = new KeyInputScreen(this, BaseScreen.greenColor);
    TextLabel label = new TextLabel(text, 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth);
    label.setAlignment(2);
    super.inputDialog.addItem(label);

    super.inputDialog.dialogHeight = super.inputDialog.getContentHeight() + super.softKeyBar.getHeight();
    super.labelL.setLabel(ServiceScreen.cmdYes);
    super.labelR.setLabel(ServiceScreen.cmdNo);
    this.inputState = 2;
    BaseScreen.app.showScreen(super.inputDialog);
  }

  /**
   * Ignored until loaded. The menu and login mode take keys first, then keys are routed by
   * inputState. Keys a branch does not consume fall through to super.keyPressed at the end.
   */
  public void keyPressed(int keyCode)
  {
    if (!super.loaded)
    {
      return;
    }
    else if (super.menu.isActive())
    {
      super.menu.handleKey(keyCode);
      return;
    }
    else if (super.loginMode)
    {
      super.keyPressed(keyCode);
      return;
    }
    else
    {
      int gameAction = 0;

      try
      {
        // Keys without a game action leave gameAction at 0, so only soft-key codes match below.
        gameAction = this.getGameAction(keyCode);
      }
      catch (Throwable ignored)
      {
      }

      if (this.inputState == 1)
      {
        // Confirm in bid entry: "12.345" is normalized and rounded to "12.35" before the
        // confirmation is shown. Empty or unparseable text keeps the dialog open.
        if (keyCode == AppConfig.leftSoftKey || gameAction == 8)
        {
          if (this.inputField != null)
          {
            this.bidAmount = this.normalizeDecimal(this.inputField.getFullText());
          }

          if (this.bidAmount.length() == 0)
          {
            return;
          }

          try
          {
            this.bidAmount = formatPrice(parsePrice(this.bidAmount));
          }
          catch (Throwable ignored)
          {
            return;
          }

          this.closeDialog();
          this.showConfirmDialog(Strings.get("TEXT_PLACE_BID") + this.currency + " " + this.formatPrice(this.bidAmount) + "?");
          this.inputState = 2;
          return;
        }

        if (keyCode == AppConfig.rightSoftKey)
        {
          // The first right press on the highlighted prefilled value clears it completely. Later
          // presses delete one character each. With the field empty, the press cancels the dialog.
          if (this.inputField != null && this.inputField.getFullText().length() > 0)
          {
            if (this.inputField.isHighlighted())
            {
              this.inputField.setHighlighted(false);
              this.inputField.setWrappedText("");
              return;
            }

            this.inputField.setHighlighted(false);
            String text = this.inputField.getFullText();

            this.inputField.setWrappedText(text.substring(0, text.length() - 1));
            return;
          }

          this.inputState = 0;
          this.closeDialog();
          BaseScreen.app.showScreen(this);
          EbayMain.currentScreen = this;
          return;
        }

        // up raises the bid by one increment
        if (gameAction == 1)
        {
          if (this.inputField.getFullText().length() == 0)
          {
            // An empty field starts at the minimum bid. With current bid "10.00", increment "0.50"
            // and 3 bids this is "10.50". With no bids it is "10.00".
            this.inputField.setWrappedText(this.formatPrice(this.addPrices(this.currentBid, this.bidCount.equals("0") ? "0" : this.bidIncrement)));
            return;
          }

          this.inputField.setWrappedText(this.formatPrice(this.addPrices(this.normalizeDecimal(this.inputField.getFullText()), this.bidIncrement)));
          return;
        }

        // down lowers the bid, but not below the minimum bid
        if (gameAction == 6)
        {
          if (this.inputField.getFullText().length() == 0)
          {
            return;
          }

          // From "11.00" one step down gives 10.50, which is kept since it is not below the 10.50
          // minimum. From "10.50" the result 10.00 is discarded, so the field never drops below
          // the minimum.
          int lowered = parsePrice(this.subtractPrices(this.normalizeDecimal(this.inputField.getFullText()), this.bidIncrement));
          if (lowered >= parsePrice(this.addPrices(this.currentBid, this.bidCount.equals("0") ? "0" : this.bidIncrement)))
          {
            this.inputField.setWrappedText(this.formatPrice(formatPrice(lowered)));
          }

          return;
        }
      }
      else if (this.inputState == 2)
      {
        if (keyCode == AppConfig.leftSoftKey || gameAction == 8)
        {
          // Without a PIN in memory but with one registered, the bid runs after a login: nextStep
          // is 5 for buy-now and 4 for a bid. Otherwise the PIN dialog is shown.
          if (AppConfig.pin == null && AppConfig.pinRegistered)
          {
            this.setTask(this.TASK_BID);
            this.inputState = 0;
            if (this.purchaseMode == this.MODE_BUY_NOW)
            {
              AppConfig.nextStep = 5;
            }
            else
            {
              AppConfig.nextStep = 4;
            }

            this.showLoginForm(0);
          }
          else
          {
            this.showPinEntry();
            this.inputState = 4;
          }

          return;
        }

        if (keyCode == AppConfig.rightSoftKey)
        {
          this.closeDialog();
          BaseScreen.app.showScreen(this);
          EbayMain.currentScreen = this;
          this.inputState = 0;
          return;
        }
      }
      else if (this.inputState == 3)
      {
        if (keyCode == AppConfig.leftSoftKey)
        {
          // An empty form is refused only for a new booking. With a booking, clearing every box is
          // allowed and submitAlerts turns it into an unsubscribe.
          if (!this.outbidCheckBox.isBoxChecked() && !this.endOfAuctionCheckBox.isBoxChecked() && !this.beforeEndCheckBox.isBoxChecked() && !this.alertBooked)
          {
            this.messageLabel.setWrappedText(Strings.get("TEXT_DETAIL_ALERTS_TO_BOOK"));
            return;
          }

          if (this.beforeEndCheckBox.isBoxChecked())
          {
            if (this.inputField.getFullText().length() == 0)
            {
              return;
            }

            // Minutes that do not parse count as 0 and are refused. "3" is refused, "10" is
            // accepted.
            this.alertMinutes = 0;
            try
            {
              this.alertMinutes = Integer.parseInt(this.inputField.getFullText());
            }
            catch (Throwable ignored)
            {
            }

            if (this.alertMinutes < 5)
            {
              this.messageLabel.setWrappedText(Strings.get("TEXT_DETAIL_AT_MOST") + 5 + Strings.get("TEXT_MINS") + "!");
              return;
            }
          }
          else
          {
            this.messageLabel.setWrappedText("");
          }

          // Flags are taken from the boxes in the order outbid, end of auction, before end,
          // matching the request parameters in submitAlerts.
          for (int i = 0; i < 3; ++i)
          {
            this.alertFlags[i] = 0;
          }

          this.alertFlags[0] = this.outbidCheckBox.isBoxChecked() ? 1 : 0;
          this.alertFlags[1] = this.endOfAuctionCheckBox.isBoxChecked() ? 1 : 0;
          this.alertFlags[2] = this.beforeEndCheckBox.isBoxChecked() ? 1 : 0;
          this.setTask(this.TASK_ALERTS);
          this.inputState = 0;
          // A PIN in memory lets the alert task run at once. Otherwise login comes first, with
          // nextStep 1.
          if (AppConfig.pin != null)
          {
            this.closeDialog();
            this.resumeScreen();
          }
          else
          {
            AppConfig.nextStep = 1;
            this.showLoginForm(0);
          }

          return;
        }

        if (keyCode == AppConfig.rightSoftKey)
        {
          this.inputState = 0;
          this.closeDialog();
          // Declining the alert question after a bid still reloads the details, so the new bid
          // shows.
          if (this.askForAlerts)
          {
            this.askForAlerts = false;
            this.reloadDetails();
            return;
          }

          BaseScreen.app.showScreen(this);
          EbayMain.currentScreen = this;
          return;
        }
      }
      else if (this.inputState == 4)
      {
        // The error message is cleared on every key, so a wrong-PIN notice disappears once typing
        // resumes.
        this.messageLabel.setWrappedText("");
        if (keyCode == AppConfig.leftSoftKey || gameAction == 8)
        {
          if (!this.pinEntered)
          {
            return;
          }

          // The entered text must equal the stored PIN exactly. Only then is the bid task queued
          // and the dialog closed.
          if (!this.inputField.getInputText().equals(AppConfig.pin))
          {
            if (this.messageLabel != null)
            {
              this.messageLabel.setWrappedText(Strings.get("TEXT_WRONG_PIN"));
            }

            return;
          }

          this.setTask(this.TASK_BID);
          this.resumeScreen();
          this.inputState = 0;
          this.closeDialog();
          return;
        }

        if (keyCode == AppConfig.rightSoftKey)
        {
          // While text is entered, the right key deletes one character. Only on an empty field
          // does it cancel.
          if (this.pinEntered)
          {
            this.deleteLastChar(this.inputField);
            return;
          }

          this.inputState = 0;
          this.closeDialog();
          BaseScreen.app.showScreen(this);
          EbayMain.currentScreen = this;
          return;
        }
      }
      else if (this.inputState == 0)
      {
        if (gameAction == 8)
        {
          return;
        }

        if (gameAction == 6)
        {
          // Down on the focused panel whose value is okCommandId, when it is fully visible, starts
          // the pictures from the first batch.
          Widget focused = this.getFocused();
          if (focused != null && focused instanceof LayoutPanel && focused.getValue() == ServiceScreen.okCommandId && focused.fitsWithin(0, super.header.getHeight(), Form.screenWidth, this.getHeight() - super.softKeyBar.getHeight()))
          {
            this.pictures = null;
            this.ascending = 1;
            this.pictureOffset = 0;
            this.pictureIndex = 0;
            this.setTask(this.TASK_PICTURES);
            this.resumeScreen();
            return;
          }
        }
        else if (gameAction == 2 || gameAction == 5)
        {
          // Left and right page through pictures only when there are at least two, a batch is
          // loaded and the counter row is fully visible.
          if (this.pictureCount <= 1)
          {
            return;
          }

          if (this.pictures != null && this.pictureHeader.fitsWithin(0, super.header.getHeight(), Form.screenWidth, this.getHeight() - super.softKeyBar.getHeight()))
          {
            if (gameAction == 2)
            {
              // Inside the batch only the index moves, and the picture task just redraws without
              // downloading.
              if (this.pictureIndex > 0 && this.pictureIndex < this.pictures.length)
              {
                --this.pictureIndex;
                this.task = this.TASK_PICTURES;
                this.resumeScreen();
                return;
              }

              // go back to the previous batch of pictures
              if (this.pictureOffset > 0)
              {
                // Stepping back past the start of a batch asks for a backward batch ending one
                // position earlier. On failure loadData adds the 1 back.
                --this.pictureOffset;
                if (this.pictureOffset < 0)
                {
                  this.pictureOffset = 0;
                }

                this.ascending = 0;
                this.task = this.TASK_PICTURES;
                this.pictures = null;
                this.resumeScreen();
                return;
              }
            }

            if (gameAction == 5)
            {
              if (this.pictureIndex < this.pictures.length - 1)
              {
                ++this.pictureIndex;
                this.task = this.TASK_PICTURES;
                this.resumeScreen();
                return;
              }

              // load the next batch of pictures
              if (this.pictureOffset + this.pictures.length < this.pictureCount)
              {
                // With offset 0, a batch of 3 and 10 pictures, the next batch starts at offset 3.
                // Once offset plus batch length reaches pictureCount, right does nothing more.
                this.ascending = 1;
                this.task = this.TASK_PICTURES;
                this.pictureOffset += this.pictures.length;
                this.pictures = null;
                this.resumeScreen();
                return;
              }
            }
          }
        }
      }

      super.keyPressed(keyCode);
    }
  }

  /**
   * After a login the task that was queued before showLoginForm runs.
   */
  public void endLoginMode()
  {
    super.endLoginMode();
    this.resumeScreen();
  }

  /**
   * Inside a dialog a check box toggles on focus. The before-end box (value 222) also adds or
   * removes the minutes row and message, and resizes the dialog to its content. Outside dialogs,
   * the pending command goes back and other widgets go to the base class.
   */
  public void onFocus(Widget widget)
  {
    if (widget instanceof CheckBox)
    {
      CheckBox checkBox = (CheckBox)widget;
      if (super.inputDialog != null)
      {
        // the "before end of auction" box shows or hides the minutes input
        if (widget.getValue() == 222)
        {
          if (!checkBox.isBoxChecked())
          {
            checkBox.setChecked(true);
            super.inputDialog.addWidget(this.inputRow, 5, 0);
            super.inputDialog.addWidget(this.messageLabel, 5, 0);

            // The dialog height is recomputed after each change so the dialog grows or shrinks
            // with the minutes row.
            super.inputDialog.dialogHeight = super.inputDialog.getContentHeight() + 2;
            super.inputDialog.layoutItems();
            checkBox.refresh();
          }
          else
          {
            checkBox.setChecked(false);
            this.inputField.setWrappedText("");
            this.messageLabel.setWrappedText("");

            super.inputDialog.removeWidget(this.inputRow);
            super.inputDialog.removeWidget(this.messageLabel);

            super.inputDialog.dialogHeight = super.inputDialog.getContentHeight();
            super.inputDialog.layoutItems();
            checkBox.refresh();
          }

          return;
        }

        checkBox.setChecked(!checkBox.isBoxChecked());
        return;
      }
    }

    if (widget.getValue() == super.pendingCommand)
    {
      this.goBack();
    }
    else
    {
      super.onFocus(widget);
    }
  }

  public void onComponent(Widget widget)
  {
    // Menu values: 0 to 7 come from the main menu, 100s from actions, 200s from views and 300s
    // from go-to entries.
    int value = widget.getValue();
    this.pendingView = -1;

    switch (value)
    {
      case 0:
        this.reloadDetails();
        break;
      case 4:
        // The arguments are pushed onto screenStack before another screen is opened.
        EbayMain.screenStack.push(this.args);
        BaseScreen.app.showScreen(10, new Object[] {new Integer(23), new Short((short)0)});
        break;
      case 5:
        EbayMain.screenStack.push(this.args);
        BaseScreen.app.showScreen(99, new Object[] {new Integer(23), new Short((short)4)});
        break;
      case 6:
        EbayMain.screenStack.push(this.args);
        BaseScreen.app.showScreen(99, new Object[] {new Integer(23), new Short((short)7)});
        break;
      case 7:
        this.showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
        break;
      case 100:
        // Without any PIN, PIN setup comes first. The return screen, savedArgs and pendingAction
        // are stored so that onPinSetupDone continues with the chosen action.
        if (AppConfig.pin == null && !AppConfig.pinRegistered)
        {
          AppConfig.returnScreenId = 23;
          super.savedArgs = this.args;
          this.showPinSetup(Strings.get("TEXT_REGISTER_PIN"));

          this.pendingAction = 2;
          break;
        }

        if (this.biddingAvailable)
        {
          this.purchaseMode = this.MODE_BID;
          this.saveFieldText();
          this.showBidEntry();
          break;
        }

        break;
      case 101:
        if (!this.buyItNowAvailable)
        {
          return;
        }

        if (AppConfig.pin == null && !AppConfig.pinRegistered)
        {
          AppConfig.returnScreenId = 23;
          super.savedArgs = this.args;

          this.pendingAction = 3;
          this.showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
          return;
        }

        this.purchaseMode = this.MODE_BUY_NOW;
        this.saveFieldText();
        this.showConfirmDialog(Strings.get("TEXT_BUY_ITEM_NOW") + "  " + this.currency + " " + this.formatPrice(this.buyItNowPrice));
        this.inputState = 2;
        return;
      case 102:
        if (AppConfig.pin == null && !AppConfig.pinRegistered)
        {
          AppConfig.returnScreenId = 23;
          super.savedArgs = this.args;

          this.pendingAction = 1;
          this.showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
          return;
        }

        // With under 5 minutes left, the form shows only an OK label, and showAlertDialog leaves
        // out the before-end box.
        if (this.minutesLeft < 5)
        {
          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, 3);
          break;
        }

        this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, 0);
        break;
      case 103:
        if (AppConfig.pin == null && !AppConfig.pinRegistered)
        {
          AppConfig.returnScreenId = 23;
          super.savedArgs = this.args;

          this.pendingAction = 4;
          this.showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
          return;
        }

        if (this.minutesLeft < 5)
        {
          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, 0);
          break;
        }
        else if (this.alertBooked && this.alertRecord != null)
        {
          // With 10 or more minutes left, or when the booking marks a bid, the change form opens
          // with the booking's boxes. Otherwise nothing is shown.
          if (this.minutesLeft >= 10 || this.alertRecord.isBidder() || this.alertRecord.isBidder())
          {
            this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), this.alertRecord.isBidder(), this.alertRecord.isBidder(), true, 1);
          }

        }
        break;
      case 104:
        // The task is set first, so that whichever path runs next (PIN setup, immediate resume or
        // login with nextStep 6) ends in the watch-list add.
        this.setTask(this.TASK_ADD_WATCH);
        if (AppConfig.pin == null && !AppConfig.pinRegistered)
        {
          AppConfig.nextStep = 6;
          AppConfig.returnScreenId = 23;
          super.savedArgs = this.args;

          this.showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
        }
        else if (AppConfig.pin != null)
        {
          this.resumeScreen();
        }
        else
        {
          AppConfig.nextStep = 6;
          this.saveFieldText();
          this.showLoginForm(0);
        }

        return;
      case 105:
        // Same three paths as adding, with nextStep 7 and the remove task.
        this.setTask(this.TASK_REMOVE_WATCH);
        if (AppConfig.pin == null && !AppConfig.pinRegistered)
        {
          AppConfig.nextStep = 7;
          AppConfig.returnScreenId = 23;
          super.savedArgs = this.args;

          this.showPinSetup(Strings.get("TEXT_REGISTER_PIN"));
        }
        else if (AppConfig.pin != null)
        {
          this.resumeScreen();
        }
        else
        {
          AppConfig.nextStep = 7;
          this.saveFieldText();
          this.showLoginForm(0);
        }

        return;
      case 200:
        if (this.pictureCount == 0)
        {
          return;
        }

        this.setTask(this.TASK_PICTURES);
        this.resumeScreen();
        return;
      case 201:
        // The description is on the first page, so page 1 is loaded and scrolled to its panel.
        this.page = 1;
        this.pendingView = this.VIEW_DESCRIPTION;
        this.setTask(this.TASK_DETAILS);
        this.resumeScreen();
        return;
      case 202:
        // Shipping is reached through the last page, pageCount, and scrolled to its panel.
        this.page = this.pageCount;
        this.pendingView = this.VIEW_SHIPPING;
        this.setTask(this.TASK_DETAILS);
        this.resumeScreen();
        return;
      case 203:
        this.page = 1;
        this.setTask(this.TASK_DETAILS);
        this.resumeScreen();
        return;
      case 204:
        EbayMain.screenStack.push(this.args);
        // Opens the seller screen with the seller name and 23 as arguments, after pushing this
        // screen's args.
        BaseScreen.app.showScreen(83, new Object[] {new String(this.seller), new Integer(23)});
        return;
      case 300:
        BaseScreen.app.showScreen(0, new Object[]
                {
                  null
                }

        );
        break;
      case 301:
        BaseScreen.app.showScreen(1, new Object[]
                {
                  null
                }

        );
        break;
      case 302:
        BaseScreen.app.showScreen(2, new Object[]
                {
                  null
                }

        );
        break;
      case 303:
        BaseScreen.app.showScreen(3, new Object[]
                {
                  null
                }

        );
    }

  }

  /**
   * Builds the PIN dialog with a header naming the amount, an error label and a masked input.
   * Opening it sets inputState 4, and the left label stays empty until onTextChanged sees text.
   */
  public void showPinEntry()
  {
    this.inputField = null;

    super.inputDialog = new KeyInputScreen(this, BaseScreen.greenColor);
    super.inputDialog.passThrough = true;
    LayoutPanel headerRow = new LayoutPanel(2);

    headerRow.addChild(EbayMain.bidIcon, 1);
    TextLabel headerLabel;
    if (this.purchaseMode == this.MODE_BID)
    {
      headerLabel = new TextLabel(Strings.get("TEXT_PLACE_BID") + " " + this.currency + " " + this.bidAmount, 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth - EbayMain.bidIcon.getWidth());
    }
    else
    {
      headerLabel = new TextLabel(Strings.get("TEXT_BUY_ITEM_NOW") + " " + this.currency + " " + this.buyItNowPrice, 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth - EbayMain.bidIcon.getWidth());
    }

    headerLabel.setAlignment(2);
    headerRow.addChild(headerLabel, 1);
    headerRow.setFocused(false);
    super.inputDialog.addItem(headerRow);
    super.inputDialog.addWidget(new Divider(1, super.inputDialog.formWidth, 1, 0, BaseScreen.dividerColor, -1), 5, 2);

    this.messageLabel = new TextLabel("", 12976128, -1, BaseScreen.smallFont, super.inputDialog.formWidth);
    this.messageLabel.setAlignment(2);
    super.inputDialog.addItem(this.messageLabel);

    TextLabel pinLabel = new TextLabel(Strings.get("TEXT_ENTER_PIN"), 0, -1, BaseScreen.smallFont, BaseScreen.smallFont.stringWidth(Strings.get("TEXT_ENTER_PIN") + "   "));

    this.inputField = new TextLabel("", 0, 16777215, 16777215, 0, BaseScreen.smallFont, super.inputDialog.formWidth - pinLabel.getWidth() - 10);
    this.inputField.setFlags(5);
    // At most 10 characters are accepted, and the input is masked.
    this.inputField.setMaxLength(10);
    this.inputField.setMasked(true);
    this.inputField.setBorderColor(11119017);
    this.inputField.setFocusBorderColor(ServiceScreen.focusColor);
    this.inputField.setShowCaret(true);
    this.inputField.setSingleLineMode(true);
    this.inputField.setFocused(true);
    this.inputField.autoOpen = true;
    this.inputField.setListener((TextChangeListener)this);

    this.inputRow = new LayoutPanel(super.inputDialog.formWidth, -1, -1, 2);
    this.inputRow.addChild(pinLabel, 1);
    this.inputRow.addChild(this.inputField, 1);
    this.inputRow.setSelected(1);
    super.inputDialog.addItem(this.inputRow);

    super.inputDialog.layoutItems();
    this.inputRow.setSelected(1);

    super.labelL.setLabel("");
    super.labelR.setLabel(ServiceScreen.cmdCancel);
    this.inputState = 4;
    super.inputDialog.activeField = this.inputField;
    super.inputDialog.dialogHeight = super.inputDialog.getContentHeight() + super.softKeyBar.getHeight();
    BaseScreen.app.showScreen(super.inputDialog);
  }

  /**
   * Builds the bid dialog showing the current bid and a currency-prefixed field prefilled with the
   * minimum bid. Up and down step the field by bidIncrement in keyPressed.
   */
  private void showBidEntry()
  {
    this.inputField = null;

    super.inputDialog = new KeyInputScreen(this, BaseScreen.greenColor);
    super.inputDialog.setPassThrough(true);
    LayoutPanel headerRow = new LayoutPanel(2);

    headerRow.addChild(EbayMain.bidIcon, 1);
    headerRow.addChild(new TextLabel(Strings.get("TEXT_PLACE_NEW_BID"), 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth), 1);
    headerRow.setFocused(false);
    super.inputDialog.addItem(headerRow);
    super.inputDialog.addWidget(new Divider(1, super.inputDialog.formWidth, 1, 0, BaseScreen.dividerColor, -1), 5, 2);

    TextLabel currentBidLabel = new TextLabel(Strings.get("TEXT_CURRENT_BID") + " " + this.formatPrice(this.currentBid), 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth);

    currentBidLabel.setAlignment(2);
    super.inputDialog.addItem(currentBidLabel);
    this.inputRow = new LayoutPanel(3);
    TextLabel currencyLabel = new TextLabel(this.currency, 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth / 4);
    currencyLabel.setAlignment(3);
    this.inputField = new TextLabel("", 0, 16777215, 16777215, 0, BaseScreen.smallFont, super.inputDialog.formWidth - EbayMain.steppingIcon.getWidth() - currencyLabel.getWidth() - 5);
    this.inputField.setFocused(true);
    this.inputField.setFocusBorderColor(ServiceScreen.focusColor);
    // Highlighted so that the first right press clears the whole prefilled value instead of one
    // character.
    this.inputField.setHighlighted(true);
    this.inputField.autoOpen = true;
    this.inputField.setFlags(5);
    this.inputField.setShowCaret(true);
    this.inputField.setSingleLineMode(true);
    this.inputField.decimalAllowed = true;
    this.inputField.setListener((TextChangeListener)this);
    this.inputField.setWrappedText(this.formatPrice(this.addPrices(this.currentBid, this.bidCount.equals("0") ? "0" : this.bidIncrement)));
    this.inputRow.addChild(currencyLabel, 1);
    this.inputRow.addChild(this.inputField, 1);
    this.inputRow.addChild(EbayMain.steppingIcon, 1);
    this.inputRow.setSelected(1);
    super.inputDialog.addItem(this.inputRow);

    super.inputDialog.layoutItems();
    this.inputRow.setSelected(1);
    if (AppConfig.pinRegistered)
    {
      this.saveFieldText();
    }

    super.labelL.setLabel(ServiceScreen.cmdPlaceBid);
    super.labelR.setLabel(ServiceScreen.cmdClear);
    this.inputState = 1;
    super.inputDialog.activeField = this.inputField;
    super.inputDialog.dialogHeight = super.inputDialog.getContentHeight() + super.softKeyBar.getHeight();
    BaseScreen.app.showScreen(super.inputDialog);
  }

  /**
   * Adds through integer cents. "10.00" plus "0.50" is 1000 + 50 = 1050, formatted as "10.50".
   */
  private String addPrices(String first, String second)
  {
    return formatPrice(parsePrice(first) + parsePrice(second));
  }

  private String subtractPrices(String first, String second)
  {
    // A result below one cent becomes "0.00". For example, "0.30" minus "0.50" gives -20, which
    // formatPrice turns into "0.00".
    return formatPrice(parsePrice(first) - parsePrice(second));
  }

  // formats an amount in cents as "units.cents"
  public static String formatPrice(int cents)
  {
    // Zero or negative gives "0.00". 5 gives "0.05", 45 gives "0.45" and 1234 gives "12.34".
    if (cents <= 0)
    {
      return "0.00";
    }
    else
    {
      String digits = String.valueOf(cents);
      StringBuffer buffer = new StringBuffer();
      if (cents < 10)
      {
        buffer.append("0.0" + cents);
      }
      else if (cents < 100)
      {
        buffer.append("0." + cents);
      }
      else
      {
        buffer.append(digits.substring(0, digits.length() - 2));
        buffer.append(".");
        buffer.append(digits.substring(digits.length() - 2, digits.length()));
      }

      return buffer.toString();
    }
  }

  // parses a decimal amount into cents, rounding after the second decimal
  public static int parsePrice(String text)
  {
    // Leading zeros are stripped, so "007" becomes "7" and gives 700, while "000" returns 0. An
    // empty string is not caught here and throws NumberFormatException from parseInt.
    while (text.startsWith("0"))
    {
      text = text.substring(1, text.length());
      if (text.length() < 1)
      {
        return 0;
      }
    }

    int dot = text.indexOf(".");
    if (dot < 0)
    {
      return Integer.parseInt(text) * 100;
    }
    else if (dot == text.length() - 1)
    {
      return Integer.parseInt(text.substring(0, text.length() - 1)) * 100;
    }
    else
    {
      // "0.5" is stripped to ".5" and rebuilt as "0.5", giving 0 + 5*10 = 50.
      if (dot == 0)
      {
        text = "0" + text;
        dot = text.indexOf(".");
      }

      int cents = Integer.parseInt(text.substring(0, dot)) * 100;
      int decimals = text.substring(dot + 1, text.length()).length();
      // One decimal is tens of cents. Two are taken as they are. More decimals round on the third:
      // "12.345" gives 1234 plus 1 for the 5, so 1235, and "12.344" stays 1234.
      if (decimals == 1)
      {
        cents += Integer.parseInt(text.substring(dot + 1, dot + 2)) * 10;
      }
      else if (decimals == 2)
      {
        cents += Integer.parseInt(text.substring(dot + 1, dot + 3));
      }
      else
      {
        cents += Integer.parseInt(text.substring(dot + 1, dot + 3));
        if (Integer.parseInt("" + text.charAt(dot + 3)) > 4)
        {
          ++cents;
        }
      }

      return cents;
    }
  }

  private void buildInfoLayout()
  {
    // Measures the widest label plus value. Values use the small font except prices, which add the
    // currency width in bold. Ten pixels of spacing are added before the fit test.
    int width = 0;
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_HIGHBIDDER")) + BaseScreen.smallFont.stringWidth(this.highBidder));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_CURRENTBID")) + BaseScreen.boldFont.stringWidth(this.currentBid) + BaseScreen.boldFont.stringWidth(this.currency));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_BUYITNOW")) + BaseScreen.boldFont.stringWidth(this.buyItNowPrice) + BaseScreen.boldFont.stringWidth(this.currency));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_SHIPPING")) + BaseScreen.smallFont.stringWidth(this.shippingCost));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_SHIPSTO")) + BaseScreen.smallFont.stringWidth(this.shipsTo));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_SELLER")) + BaseScreen.smallFont.stringWidth(this.seller));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_FEEDBACK")) + BaseScreen.smallFont.stringWidth(this.sellerFeedback));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_BIDCOUNT")) + BaseScreen.smallFont.stringWidth(this.bidCount));
    width = Math.max(width, BaseScreen.boldFont.stringWidth(Strings.get("TEXT_ITEM_ITEMID")) + BaseScreen.smallFont.stringWidth(this.itemId));
    width += 10;
    // labels and values fit side by side, otherwise values go below their labels
    if (width <= super.contentWidth)
    {
      this.buildCompactPanel();
    }
    else
    {
      this.buildWidePanel();
    }

  }

  private void buildCompactPanel()
  {
    // A cached panel is only added to the layout again; the rows are built once per fresh detail
    // load.
    if (this.summaryPanel != null)
    {
      this.addWidget(this.summaryPanel, super.margin, 5);
    }
    else
    {
      this.summaryPanel = new TimedPanel(super.contentWidth, -1, 16777215);

      this.summaryPanel.setFocused(false);
      Divider divider = new Divider(1, this.getWidth(), 1, 0, BaseScreen.dividerColor, -1);
      LayoutPanel titleRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel dividerRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel itemIdRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel buyItNowRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel currentBidRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel bidCountRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel highBidderRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel shippingRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel shipsToRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel sellerRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      LayoutPanel feedbackRow = new LayoutPanel(super.contentWidth, -1, -1, 2);
      TextLabel highBidderLabel = new TextLabel(Strings.get("TEXT_ITEM_HIGHBIDDER"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel currentBidLabel = new TextLabel(Strings.get("TEXT_ITEM_CURRENTBID"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel buyItNowLabel = new TextLabel(Strings.get("TEXT_ITEM_BUYITNOW"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel shippingLabel = new TextLabel(Strings.get("TEXT_ITEM_SHIPPING"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel shipsToLabel = new TextLabel(Strings.get("TEXT_ITEM_SHIPSTO"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel sellerLabel = new TextLabel(Strings.get("TEXT_ITEM_SELLER"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel feedbackLabel = new TextLabel(Strings.get("TEXT_ITEM_FEEDBACK"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel bidCountLabel = new TextLabel(Strings.get("TEXT_ITEM_BIDCOUNT"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel itemIdLabel = new TextLabel(Strings.get("TEXT_ITEM_ITEMID"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      // The label column is as wide as the widest label text; values get the remaining
      // contentWidth.
      int labelWidth = 0;
      int widest = 0;
      int width = highBidderLabel.getTextWidth();
      labelWidth = widest >= width ? widest : width;
      width = currentBidLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = buyItNowLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = shippingLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = shipsToLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = sellerLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = feedbackLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = bidCountLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      width = itemIdLabel.getTextWidth();
      labelWidth = labelWidth >= width ? labelWidth : width;
      LayoutPanel feedbackPanel = new LayoutPanel(super.contentWidth - labelWidth, -1, -1, 2);
      TextLabel itemIdValue = new TextLabel(this.itemId, 8421504, 16777215, BaseScreen.smallFont, super.contentWidth - labelWidth);
      TextLabel highBidderValue = new TextLabel(this.highBidder, 8421504, -1, BaseScreen.smallFont, super.contentWidth - labelWidth);
      TextLabel currentBidValue = new TextLabel(this.currency + " " + this.formatPrice(this.currentBid), BaseScreen.greenColor, 16777215, BaseScreen.boldFont, super.contentWidth - labelWidth);
      TextLabel buyItNowValue = new TextLabel(this.currency + " " + this.formatPrice(this.buyItNowPrice), 39423, 16777215, BaseScreen.boldFont, super.contentWidth - labelWidth);
      TextLabel shippingValue = new TextLabel(this.currency + " " + this.formatPrice(this.shippingCost), BaseScreen.greenColor, 16777215, BaseScreen.smallFont, super.contentWidth - labelWidth);
      TextLabel shipsToValue = new TextLabel(this.shipsTo, 8421504, 16777215, BaseScreen.smallFont, super.contentWidth - labelWidth);
      TextLabel sellerValue = new TextLabel(this.seller, 8421504, 16777215, BaseScreen.smallFont, super.contentWidth - labelWidth);
      // The feedback value shares its cell with the feedback icon, so it gets the panel width
      // minus the icon.
      TextLabel feedbackValue = new TextLabel(this.sellerFeedback, 8421504, -1, BaseScreen.smallFont, feedbackPanel.getWidth() - EbayMain.feedbackIcon.getWidth());
      TextLabel bidCountValue = new TextLabel(this.bidCount, 8421504, 16777215, BaseScreen.smallFont, super.contentWidth - labelWidth);
      TextLabel titleLabel = new TextLabel(this.productTitle, 0, 16777215, BaseScreen.boldFont, super.contentWidth);
      feedbackPanel.addChild(EbayMain.feedbackIcon, 1);
      feedbackPanel.addChild(feedbackValue, 3);
      highBidderRow.addChild(highBidderLabel, 1, 1);
      highBidderRow.addChild(highBidderValue, 3);
      currentBidRow.addChild(currentBidLabel, 1, 1);
      currentBidRow.addChild(currentBidValue, 3);
      buyItNowRow.addChild(buyItNowLabel, 1, 1);
      buyItNowRow.addChild(buyItNowValue, 3);
      shippingRow.addChild(shippingLabel, 1, 1);
      shippingRow.addChild(shippingValue, 3);
      shipsToRow.addChild(shipsToLabel, 1, 1);
      shipsToRow.addChild(shipsToValue, 3);
      sellerRow.addChild(sellerLabel, 1, 1);
      sellerRow.addChild(sellerValue, 3);
      feedbackRow.addChild(feedbackLabel, 1, 1);
      feedbackRow.addChild(feedbackPanel, 3);
      titleRow.addChild(titleLabel, 1, 1);
      bidCountRow.addChild(bidCountLabel, 1, 1);
      bidCountRow.addChild(bidCountValue, 3);
      itemIdRow.addChild(itemIdLabel, 1, 1);
      itemIdRow.addChild(itemIdValue, 3);
      dividerRow.addChild(divider, 1);
      this.summaryPanel.addChild(titleRow);
      this.summaryPanel.addChild(dividerRow);
      this.summaryPanel.addChild(itemIdRow);
      // Optional rows: fixed price only when buy-now is offered, and bid rows only when bidding
      // is. The high bidder row is skipped when it is "-", and the shipping row is skipped when
      // the cost is "-".
      if (this.buyItNowAvailable)
      {
        this.summaryPanel.addChild(buyItNowRow);
      }

      if (this.biddingAvailable)
      {
        this.summaryPanel.addChild(currentBidRow);
        this.summaryPanel.addChild(bidCountRow);
        if (!this.highBidder.equals("-"))
        {
          this.summaryPanel.addChild(highBidderRow);
        }
      }

      if (!this.shippingCost.equals("-"))
      {
        this.summaryPanel.addChild(shippingRow);
      }

      this.summaryPanel.addChild(sellerRow);
      this.summaryPanel.addChild(feedbackRow);
      this.summaryPanel.addChild(shipsToRow);

      highBidderLabel = null;
      currentBidLabel = null;
      buyItNowLabel = null;
      shippingLabel = null;
      shipsToLabel = null;
      sellerLabel = null;
      feedbackLabel = null;
      bidCountLabel = null;
      itemIdLabel = null;
      itemIdValue = null;
      highBidderValue = null;
      currentBidValue = null;
      buyItNowValue = null;
      shipsToValue = null;
      sellerValue = null;
      feedbackValue = null;
      bidCountValue = null;
      titleLabel = null;
      this.addWidget(this.summaryPanel, super.margin, 5);
    }
  }

  /**
   * Stacked variant used when labels and values do not fit side by side. Each label sits on its
   * own shaded full-width row, followed by its value row, and the same rows are left out as in the
   * compact panel.
   */
  private void buildWidePanel()
  {
    if (this.summaryPanel != null)
    {
      this.addWidget(this.summaryPanel, super.margin, 5);
    }
    else
    {
      this.summaryPanel = new TimedPanel(super.contentWidth, -1, 16777215);

      this.summaryPanel.setFocused(false);
      Divider divider = new Divider(1, this.getWidth(), 1, 0, BaseScreen.dividerColor, -1);
      LayoutPanel titleRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel dividerRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel itemIdLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel buyItNowLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel currentBidLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel bidCountLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel highBidderLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel shippingLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel shipsToLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel sellerLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel feedbackLabelRow = new LayoutPanel(super.contentWidth, -1, 15658734, 1);
      LayoutPanel itemIdValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel buyItNowValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel currentBidValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel bidCountValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel highBidderValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel shippingValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel shipsToValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel sellerValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      LayoutPanel feedbackValueRow = new LayoutPanel(super.contentWidth, -1, -1, 1);
      TextLabel highBidderLabel = new TextLabel(Strings.get("TEXT_ITEM_HIGHBIDDER"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel currentBidLabel = new TextLabel(Strings.get("TEXT_ITEM_CURRENTBID"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel buyItNowLabel = new TextLabel(Strings.get("TEXT_ITEM_BUYITNOW"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel shippingLabel = new TextLabel(Strings.get("TEXT_ITEM_SHIPPING"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel shipsToLabel = new TextLabel(Strings.get("TEXT_ITEM_SHIPSTO"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel sellerLabel = new TextLabel(Strings.get("TEXT_ITEM_SELLER"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel feedbackLabel = new TextLabel(Strings.get("TEXT_ITEM_FEEDBACK"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel bidCountLabel = new TextLabel(Strings.get("TEXT_ITEM_BIDCOUNT"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel itemIdLabel = new TextLabel(Strings.get("TEXT_ITEM_ITEMID"), 0, -1, BaseScreen.boldFont, super.contentWidth);
      LayoutPanel feedbackPanel = new LayoutPanel(super.contentWidth, -1, -1, 2);
      TextLabel itemIdValue = new TextLabel(this.itemId, 8421504, -1, BaseScreen.smallFont, super.contentWidth);
      TextLabel highBidderValue = new TextLabel(this.highBidder, 8421504, -1, BaseScreen.smallFont, super.contentWidth);
      TextLabel currentBidValue = new TextLabel(this.currency + " " + this.formatPrice(this.currentBid), BaseScreen.greenColor, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel buyItNowValue = new TextLabel(this.currency + " " + this.formatPrice(this.buyItNowPrice), 39423, -1, BaseScreen.boldFont, super.contentWidth);
      TextLabel shippingValue = new TextLabel(this.currency + " " + this.formatPrice(this.shippingCost), BaseScreen.greenColor, -1, BaseScreen.smallFont, super.contentWidth);
      TextLabel shipsToValue = new TextLabel(this.shipsTo, 8421504, -1, BaseScreen.smallFont, super.contentWidth);
      TextLabel sellerValue = new TextLabel(this.seller, 8421504, -1, BaseScreen.smallFont, super.contentWidth);
      TextLabel feedbackValue = new TextLabel(this.sellerFeedback, 8421504, -1, BaseScreen.smallFont, feedbackPanel.getWidth() - EbayMain.feedbackIcon.getWidth());
      TextLabel bidCountValue = new TextLabel(this.bidCount, 8421504, -1, BaseScreen.smallFont, super.contentWidth);
      TextLabel titleLabel = new TextLabel(this.productTitle, 0, -1, BaseScreen.boldFont, super.contentWidth);
      feedbackPanel.addChild(EbayMain.feedbackIcon, 1);
      feedbackPanel.addChild(feedbackValue, 3);
      highBidderLabelRow.addChild(highBidderLabel, 1, 1);
      highBidderValueRow.addChild(highBidderValue, 3);
      currentBidLabelRow.addChild(currentBidLabel, 1, 1);
      currentBidValueRow.addChild(currentBidValue, 3);
      buyItNowLabelRow.addChild(buyItNowLabel, 1, 1);
      buyItNowValueRow.addChild(buyItNowValue, 3);
      shippingLabelRow.addChild(shippingLabel, 1, 1);
      shippingValueRow.addChild(shippingValue, 3);
      shipsToLabelRow.addChild(shipsToLabel, 1, 1);
      shipsToValueRow.addChild(shipsToValue, 3);
      sellerLabelRow.addChild(sellerLabel, 1, 1);
      sellerValueRow.addChild(sellerValue, 3);
      feedbackLabelRow.addChild(feedbackLabel, 1, 1);
      feedbackValueRow.addChild(feedbackPanel, 3);
      titleRow.addChild(titleLabel, 1, 1);
      bidCountLabelRow.addChild(bidCountLabel, 1, 1);
      bidCountValueRow.addChild(bidCountValue, 3);
      itemIdLabelRow.addChild(itemIdLabel, 1, 1);
      itemIdValueRow.addChild(itemIdValue, 3);
      dividerRow.addChild(divider, 1);
      this.summaryPanel.addChild(titleRow);
      this.summaryPanel.addChild(dividerRow);
      this.summaryPanel.addChild(itemIdLabelRow);
      this.summaryPanel.addChild(itemIdValueRow);
      if (this.buyItNowAvailable)
      {
        this.summaryPanel.addChild(buyItNowLabelRow);
        this.summaryPanel.addChild(buyItNowValueRow);
      }

      if (this.biddingAvailable)
      {
        this.summaryPanel.addChild(currentBidLabelRow);
        this.summaryPanel.addChild(currentBidValueRow);
        this.summaryPanel.addChild(bidCountLabelRow);
        this.summaryPanel.addChild(bidCountValueRow);
        if (!this.highBidder.equals("-"))
        {
          this.summaryPanel.addChild(highBidderLabelRow);
          this.summaryPanel.addChild(highBidderValueRow);
        }
      }

      if (!this.shippingCost.equals("-"))
      {
        this.summaryPanel.addChild(shippingLabelRow);
        this.summaryPanel.addChild(shippingValueRow);
      }

      this.summaryPanel.addChild(sellerLabelRow);
      this.summaryPanel.addChild(sellerValueRow);
      this.summaryPanel.addChild(feedbackLabelRow);
      this.summaryPanel.addChild(feedbackValueRow);
      this.summaryPanel.addChild(shipsToLabelRow);
      this.summaryPanel.addChild(shipsToValueRow);

      this.addWidget(this.summaryPanel, super.margin, 5);
    }
  }

  private void buildDescriptionPanel()
  {
    // Built once, then reused. The text comes from description, which loadData clears after each
    // run, so later builds depend on the cached panel.
    if (this.descriptionPanel != null)
    {
      this.addWidget(this.descriptionPanel, super.margin, 5);
    }
    else
    {
      this.descriptionPanel = new TimedPanel(super.contentWidth, -1, 16777215);

      this.descriptionPanel.setFocused(false);
      LayoutPanel headerRow = new LayoutPanel(this.getWidth(), -1, -1, 1);
      LayoutPanel textRow = new LayoutPanel(this.getWidth(), -1, -1, 1);
      TextLabel header = new TextLabel(Strings.get("TEXT_ITEM_DESCRIPTION"), 16777215, 8421504, BaseScreen.smallFont, super.contentWidth);

      this.descriptionLabel = new TextLabel(this.description, 0, 16777215, BaseScreen.smallFont, super.contentWidth);

      headerRow.addChild(header, 1);
      header = null;
      textRow.addChild(this.descriptionLabel, 1);
      this.descriptionLabel = null;
      this.descriptionPanel.addChild(headerRow);
      headerRow = null;
      this.descriptionPanel.addChild(textRow);
      textRow = null;

      this.addWidget(this.descriptionPanel, super.margin, 5);
    }
  }

  private void buildShippingPanel()
  {
    if (this.shippingPanel != null)
    {
      this.addWidget(this.shippingPanel, super.margin, 5);
    }
    else
    {
      this.shippingPanel = new TimedPanel(super.contentWidth, -1, 16777215);

      this.shippingPanel.setFocused(false);
      LayoutPanel shippingHeaderRow = new LayoutPanel(this.getWidth(), -1, -1, 1);
      LayoutPanel shippingTextRow = new LayoutPanel(this.getWidth(), -1, -1, 1);
      LayoutPanel paymentHeaderRow = new LayoutPanel(this.getWidth(), -1, -1, 1);
      LayoutPanel paymentTextRow = new LayoutPanel(this.getWidth(), -1, -1, 1);
      TextLabel shippingHeader = new TextLabel(Strings.get("TEXT_ITEM_SHIPANDHANDLING"), 16777215, 8421504, BaseScreen.smallFont, super.contentWidth);
      TextLabel paymentHeader = new TextLabel(Strings.get("TEXT_ITEM_PAYMENT"), 16777215, 8421504, BaseScreen.smallFont, super.contentWidth);
      // The shipping text joins shippingInfo, the insurance label and the insurance value into one
      // paragraph.
      TextLabel shippingText = new TextLabel(this.shippingInfo + " " + Strings.get("TEXT_INSURANCE") + this.insurance, 0, 16777215, BaseScreen.smallFont, super.contentWidth);
      TextLabel paymentText = new TextLabel(this.paymentInfo, 0, 16777215, BaseScreen.smallFont, super.contentWidth);
      shippingHeaderRow.addChild(shippingHeader, 1);
      shippingHeader = null;
      shippingTextRow.addChild(shippingText, 1);
      shippingText = null;
      paymentHeaderRow.addChild(paymentHeader, 1);
      paymentHeader = null;
      paymentTextRow.addChild(paymentText, 1);
      paymentText = null;
      this.shippingPanel.addChild(shippingHeaderRow);
      shippingHeaderRow = null;
      this.shippingPanel.addChild(shippingTextRow);
      shippingTextRow = null;
      this.shippingPanel.addChild(paymentHeaderRow);
      paymentHeaderRow = null;
      this.shippingPanel.addChild(paymentTextRow);
      paymentTextRow = null;

      this.addWidget(this.shippingPanel, super.margin, 5);
    }
  }

  /**
   * Rebuilt on every call for the picture at pictureIndex. It does nothing while no batch is
   * loaded, then scrolls the new panel into view.
   */
  private void buildPicturesPanel()
  {
    if (this.pictures == null)
    {
      return;
    }

    this.picturesPanel = null;
    this.picturesPanel = new TimedPanel(super.contentWidth, -1, 16777215);
    this.picturesPanel.setFocused(false);
    LayoutPanel row = new LayoutPanel(this.getWidth(), -1, -1, 1);
    TextLabel header = new TextLabel(Strings.get("TEXT_ITEM_PICTURES"), 16777215, 8421504, BaseScreen.smallFont, super.contentWidth);
    header.setValue(400);
    row.addChild(header, 1);
    header = null;
    this.picturesPanel.addChild(row);
    row = null;
    int labelWidth = 100;
    // A single picture gives the counter the full width. Otherwise room is left for two arrow
    // icons.
    if (this.pictureCount == 1)
    {
      labelWidth = super.contentWidth;
    }
    else
    {
      labelWidth = super.contentWidth - EbayMain.nextIcon.getWidth() * 2;
    }

    int position = this.pictureIndex + this.pictureOffset;
    TextLabel counterLabel = new TextLabel(Strings.get("TEXT_PICTURE") + " " + (this.pictureIndex + 1 + this.pictureOffset) + "/" + this.pictureCount, 0, 16777215, BaseScreen.smallFont, labelWidth);
    counterLabel.setAlignment(2);
    this.pictureHeader = null;
    // arrows only point to where more pictures exist
    if (this.pictureCount > 1)
    {
      // With 5 pictures, position 0 shows only the next arrow, position 4 only the previous one,
      // and positions 1 to 3 both.
      if (position == 0)
      {
        counterLabel.setWidth(super.contentWidth - EbayMain.nextIcon.getWidth());
        counterLabel.setAlignment(2);
        this.pictureHeader = new LayoutPanel(super.contentWidth, -1, -1, 2);
        this.pictureHeader.addChild(counterLabel, 1);
        this.pictureHeader.addChild(EbayMain.nextIcon, 1);
      }
      else if (position == this.pictureCount - 1)
      {
        this.pictureHeader = new LayoutPanel(super.contentWidth, -1, -1, 2);
        this.pictureHeader.addChild(EbayMain.previousIcon, 1);
        this.pictureHeader.addChild(counterLabel, 1);
      }
      else
      {
        this.pictureHeader = new LayoutPanel(super.contentWidth, -1, -1, 3);
        this.pictureHeader.addChild(EbayMain.previousIcon, 1);
        this.pictureHeader.addChild(counterLabel, 1);
        this.pictureHeader.addChild(EbayMain.nextIcon, 1);
      }
    }
    else
    {
      this.pictureHeader = new LayoutPanel(super.contentWidth, -1, -1, 1);
      this.pictureHeader.addChild(counterLabel, 1);
    }

    this.picturesPanel.addChild(this.pictureHeader);

    row = new LayoutPanel(super.contentWidth, -1, -1, 1);
    // Only the current picture is placed, stretched to contentWidth and centred.
    this.pictures[this.pictureIndex].setWidth(super.contentWidth);

    this.pictures[this.pictureIndex].setAlignment(2);

    row.addChild(this.pictures[this.pictureIndex], 2);

    this.picturesPanel.addChild(row);

    this.picturesPanel.setHeight(this.picturesPanel.getHeight() + 5);
    row = null;

    this.addWidget(this.picturesPanel, super.margin, 5);
    this.scrollTo(this.picturesPanel);
  }

  /**
   * Removes the paging buttons and the TimedPanel items, then adds the summary, description and
   * shipping panels in that order, followed by either the first-batch button or the picture panel.
   */
  private void rebuildLayout()
  {

    if (super.nextButton != null)
    {
      this.removeWidget(super.nextButton);
      super.nextButton = null;
    }

    if (super.previousButton != null)
    {
      this.removeWidget(super.previousButton);
      super.previousButton = null;
    }

    // This call runs before any panel is re-added, so the cached panels are not added twice.
    this.removeItemsOfClass(new TimedPanel(0, 0, 0));

    this.setFocus(null);

    this.layoutItems();

    this.buildInfoLayout();

    this.buildDescriptionPanel();

    this.buildShippingPanel();

    if (this.pictureCount > 0)
    {
      if (this.pictures == null)
      {
        this.addNextButton();
      }
      else
      {
        this.buildPicturesPanel();
      }
    }

    // After a cancel the final layout pass is skipped.
    if (!super.cancelled)
    {
      this.layoutItems();
    }

  }

  /**
   * Builds the alert form. The flags choose which boxes appear; the before-end box also needs at
   * least 5 minutes left. Existing booking values are pre-checked. The buttons value picks the
   * soft-key labels, and inputState becomes 3.
   */
  private void showAlertDialog(String text, boolean showOutbid, boolean showEndOfAuction, boolean showBeforeEnd, int buttons)
  {
    this.inputField = null;
    super.inputDialog = new KeyInputScreen(this, BaseScreen.greenColor);
    LayoutPanel headerRow = new LayoutPanel(2);
    headerRow.addChild(EbayMain.alertIcon, 1);
    headerRow.addChild(new TextLabel(text, 0, -1, BaseScreen.smallFont, super.inputDialog.formWidth - EbayMain.alertIcon.getWidth() - 5), 1);
    headerRow.setFocused(false);
    super.inputDialog.addItem(headerRow);
    super.inputDialog.addWidget(new Divider(1, super.inputDialog.formWidth, 1, 0, BaseScreen.dividerColor, -1), 5, 2);
    this.outbidCheckBox = new CheckBox(Strings.get("TEXT_ALERT_OUTBID"), 0, -1, ServiceScreen.focusColor, BaseScreen.smallFont, super.contentWidth);
    this.endOfAuctionCheckBox = new CheckBox(Strings.get("TEXT_ALERT_EOA"), 0, -1, ServiceScreen.focusColor, BaseScreen.smallFont, super.contentWidth);
    this.beforeEndCheckBox = new CheckBox(Strings.get("TEXT_ALERT_BEOA"), 0, -1, ServiceScreen.focusColor, BaseScreen.smallFont, super.contentWidth);
    this.beforeEndCheckBox.setValue(222);
    this.outbidCheckBox.setListener((ComponentFocusListener)this);
    this.endOfAuctionCheckBox.setListener((ComponentFocusListener)this);
    this.beforeEndCheckBox.setListener((ComponentFocusListener)this);
    String minutesText = Strings.get("TEXT_ALERTS_MINUTES");
    TextLabel minutesLabel = new TextLabel(minutesText, 0, -1, BaseScreen.smallFont, BaseScreen.smallFont.stringWidth(minutesText) + 10);

    this.inputField = new TextLabel("", 0, 16777215, 16777215, 0, BaseScreen.smallFont, super.inputDialog.formWidth - minutesLabel.getWidth() - 20);
    // The minutes field takes at most 5 characters, and its text is parsed as an integer in
    // keyPressed.
    this.inputField.setMaxChars(5);
    this.inputField.setFocusBorderColor(ServiceScreen.focusColor);
    this.inputField.setFlags(5);
    this.inputField.setFocused(true);
    this.inputField.setBorderColor(11119017);
    this.inputField.setShowCaret(true);
    this.inputField.setSingleLineMode(true);
    this.inputField.autoOpen = true;
    super.inputDialog.activeField = this.inputField;
    TextLabel spacer;
    // A booked alert pre-checks the stored boxes and fills in its minute limit when before-end is
    // set.
    if (this.alertBooked && this.alertRecord != null)
    {
      this.outbidCheckBox.setChecked(this.alertRecord.getOutbid() == 1);
      this.endOfAuctionCheckBox.setChecked(this.alertRecord.getEndOfAuction() == 1);
      this.beforeEndCheckBox.setChecked(this.alertRecord.getBeforeEnd() == 1);
      if (this.alertRecord.getBeforeEnd() == 1)
      {
        this.inputField.setWrappedText(String.valueOf(this.alertRecord.getLimit()));
      }
    }

    if (showOutbid)
    {
      super.inputDialog.addWidget(this.outbidCheckBox, 5, 0);
    }

    if (showEndOfAuction)
    {
      super.inputDialog.addWidget(this.endOfAuctionCheckBox, 5, 0);
    }

    if (this.minutesLeft >= 5 && showBeforeEnd)
    {
      super.inputDialog.addWidget(this.beforeEndCheckBox, 5, 0);
    }

    this.inputRow = new LayoutPanel(super.inputDialog.formWidth, -1, -1, 3);
    spacer = new TextLabel("", 0, -1, BaseScreen.smallFont, 1);

    this.inputRow.addChild(spacer, 1);
    this.inputRow.addChild(this.inputField, 1);
    this.inputRow.addChild(minutesLabel, 1);
    this.messageLabel = new TextLabel("", 12976128, -1, BaseScreen.smallFont, super.contentWidth);
    this.messageLabel.setAlignment(2);
    this.messageLabel.setFocused(false);
    // The minutes row starts visible only when an existing booking already has before-end checked.
    // Otherwise onFocus adds it when the box is ticked.
    if (this.alertBooked && this.alertRecord != null && showBeforeEnd && this.beforeEndCheckBox.isBoxChecked())
    {
      super.inputDialog.addWidget(this.inputRow, 5, 0);
      super.inputDialog.addWidget(this.messageLabel, 5, 0);
    }

    spacer = null;
    minutesLabel = null;

    super.inputDialog.dialogHeight = super.inputDialog.getContentHeight() + 2;
    if (AppConfig.pinRegistered)
    {
      this.saveFieldText();
    }

    // 0 is add/cancel, 1 is change/cancel, 2 is yes/no for the question after a bid, and 3 leaves
    // only OK on the right.
    switch (buttons)
    {
      case 0:
        super.labelL.setLabel(ServiceScreen.cmdAddAlert);
        super.labelR.setLabel(ServiceScreen.cmdCancel);
        break;
      case 1:
        super.labelL.setLabel(ServiceScreen.cmdChange);
        super.labelR.setLabel(ServiceScreen.cmdCancel);
        break;
      case 2:
        super.labelL.setLabel(ServiceScreen.cmdYes);
        super.labelR.setLabel(ServiceScreen.cmdNo);
        break;
      case 3:
        super.labelL.setLabel("");
        super.labelR.setLabel(ServiceScreen.cmdOk);
    }

    this.inputState = 3;
    BaseScreen.app.showScreen(super.inputDialog);
  }

  /**
   * Keeps the soft keys in step with the field: with text, the left key confirms and the right
   * clears; when empty, the left is blank and the right cancels. In PIN mode it also sets
   * pinEntered.
   */
  public void onTextChanged()
  {
    switch (this.inputState)
    {
      case 1:
        if (this.inputField == null)
        {
          break;
        }

        if (this.inputField.getFullText().length() > 0)
        {
          super.labelL.setLabel(ServiceScreen.cmdPlaceBid);
          super.labelR.setLabel(ServiceScreen.cmdClear);
        }
        else
        {
          super.labelL.setLabel("");
          super.labelR.setLabel(ServiceScreen.cmdCancel);
        }
        break;
      case 4:
        if (this.inputField == null)
        {
          break;
        }

        if (this.inputField.getFullText().length() > 0)
        {
          if (this.purchaseMode == this.MODE_BID)
          {
            super.labelL.setLabel(ServiceScreen.cmdPlaceBid);
          }
          else
          {
            super.labelL.setLabel(ServiceScreen.cmdBuyIt);
          }

          super.labelR.setLabel(ServiceScreen.cmdClear);
          this.pinEntered = true;
        }
        else
        {
          super.labelL.setLabel("");
          super.labelR.setLabel(ServiceScreen.cmdCancel);
          this.pinEntered = false;
        }
    }

    if (super.softKeyBar != null)
    {
      super.softKeyBar.refresh();
    }

    super.onTextChanged();
  }

  /**
   * Chooses the request from the booking state: no booking subscribes, a booking with every flag
   * cleared unsubscribes, and any other booking changes. After error code 0 the new record is
   * stored locally by the matching method.
   */
  private void submitAlerts(int[] flags) throws Throwable
  {
    this.showAlert(Strings.get("LOADING_ADD_ALERT_TITLE"), Strings.get("LOADING_ADD_ALERT_SUBTITLE"), Strings.get("LOADING_ADD_ALERT_MESSAGE") + " \"" + this.productTitle + "\"", Strings.get("LOADING_ADD_ALERT_INFO"), 5);
    if (super.cancelled)
    {
      throw new Exception();
    }

    // no flag left means the booked alert is cancelled
    if (this.alertBooked && flags[0] == 0 && flags[1] == 0 && flags[2] == 0)
    {
      this.alertRequestType = this.ALERT_UNSUBSCRIBE;
      this.runRequest(AppConfig.baseUrl + "alertunsubscribe.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)));
    }
    else if (this.alertBooked)
    {
      this.alertRequestType = this.ALERT_CHANGE;
      this.runRequest(AppConfig.baseUrl + "alertchange.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&OutbidBooked=" + flags[0] + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)) + "&EOABooked=" + flags[1] + "&BEOABooked=" + flags[2] + "&BEOALimit=" + this.alertMinutes);
    }
    else
    {
      this.alertRequestType = this.ALERT_SUBSCRIBE;
      this.runRequest(AppConfig.baseUrl + "alertsubscribe.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&OutbidBooked=" + flags[0] + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)) + "&EOABooked=" + flags[1] + "&BEOABooked=" + flags[2] + "&BEOALimit=" + this.alertMinutes);
    }

    super.requestSender.readResponse();
    if (super.requestSender.getErrorCode() == 0)
    {
      // The record holds the flags, minutes and hasBid. For an unsubscribe it is built but
      // removeBookedAlert discards the booking.
      this.alertRecord = new BaseRecord(this.itemId, flags[0], flags[1], flags[2], this.alertMinutes, this.hasBid);
      switch (this.alertRequestType)
      {
        case ALERT_SUBSCRIBE:
          this.saveNewAlerts(this.alertRecord);
          break;
        case ALERT_CHANGE:
          this.saveUpdatedAlerts(this.alertRecord);
          break;
        case ALERT_UNSUBSCRIBE:
          this.removeBookedAlert();
      }

      this.updateMenu();
      if (super.cancelled)
      {
        throw new Exception();
      }
      else
      {
        this.showAlert(Strings.get("LOADING_ALERTS_ADDED_TITLE"), Strings.get("LOADING_ALERTS_ADDED_SUBTITLE"), Strings.get("LOADING_ALERTS_ADDED_MESSAGE"), Strings.get("LOADING_ALERTS_ADDED_INFO"), 2);
      }
    }
    else
    {
      throw new ErrorCodeException(super.requestSender.getErrorCode());
    }
  }

  /**
   * Sends the add request only when the item is not yet watched. On success it adds a Product with
   * the placeholder image and a used Token to the shared vectors, increments watchingCount and
   * saves both.
   */
  private void addToWatchlist() throws Throwable
  {
    if (super.cancelled)
    {
      throw new Exception();
    }
    else
    {
      if (!AppConfig.hasItem(this.itemId))
      {
        this.showAlert(Strings.get("LOADING_WATCHL_ADD_TITLE"), Strings.get("LOADING_WATCHL_ADD_SUBTITLE"), AppConfig.replaceAll(Strings.get("LOADING_WATCHL_ADD_MESSAGE"), "<productTitle>", this.productTitle), Strings.get("LOADING_WATCHL_ADD_INFO"), 5);
        if (super.cancelled)
        {
          throw new Exception();
        }

        this.runRequest(AppConfig.baseUrl + "addtowatchlist.do?appid=" + AppConfig.appId + "&itemid=" + this.itemId + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)));
        super.requestSender.readResponse();
        if (super.requestSender.getErrorCode() == 0)
        {
          Product product = new Product(this.itemId, this.productTitle, this.currentBid, this.buyItNowPrice, this.currency, this.timeLeft, this.shippingCost, (short)1);
          product.setImageData(this.placeholderOne());
          if (AppConfig.watchingItems == null)
          {
            AppConfig.watchingItems = new Vector(0, 1);
          }

          AppConfig.watchingItems.addElement(product);
          Token token = new Token(this.itemId);
          token.markUsed();
          if (AppConfig.watchedItems == null)
          {
            AppConfig.watchedItems = new Vector(0, 1);
          }

          AppConfig.watchedItems.addElement(token);
          ++AppConfig.watchingCount;
          this.saveSettings();
          this.saveWatchList();
          this.updateMenu();
          if (super.cancelled)
          {
            throw new Exception();
          }
          else
          {
            this.showAlert(Strings.get("LOADING_WATCHL_ADD_SUC_TITLE"), Strings.get("LOADING_WATCHL_ADD_SUC_SUBTITLE"), AppConfig.replaceAll(Strings.get("LOADING_WATCHL_ADD_SUC_MESSAGE"), "<productTitle>", this.productTitle), Strings.get("LOADING_WATCHL_ADD_SUC_INFO"), 2);
          }

        }
        else
        {
          throw new ErrorCodeException(super.requestSender.getErrorCode());
        }
      }
      else
      {
        // An already watched item only shows a notice; no request is sent.
        if (super.cancelled)
        {
          throw new Exception();
        }

        this.showAlert(Strings.get("144_TITLE"), Strings.get("144_SUBTITLE"), AppConfig.replaceAll(Strings.get("144_MESSAGE"), "<productTitle>", this.productTitle), null, 1);
      }
    }
  }

  /**
   * Stores a new booking, but only when none exists for this item. It also puts the item on the
   * watch list if it is not there yet.
   */
  public void saveNewAlerts(BaseRecord record) throws Throwable
  {
    ByteArrayOutputStream stream = null;
    DataOutputStream output = null;
    int recordCount = 0;

    if (AppConfig.findBooking(this.itemId) == null)
    {
      try
      {
        this.openConnection();
        // Record type 12 holds the bookings. Its first byte is the booking count, which is why a
        // new record is started with the count plus one before the old bytes are copied.
        super.responseStream = super.connection.readFirstRecord((byte)12);
        AppConfig.bookings.addElement(record);
        if (super.responseStream != null)
        {
          // the stored record starts with the number of alerts, followed by the alerts
          int count = super.responseStream.readByte();
          ++count;
          stream = super.connection.createRecordWithValue(count, (byte)12);
          output = new DataOutputStream(stream);
          int read;

          while ((read = super.responseStream.read()) != -1)
          {
            output.write(read);
          }

          output.write(record.serialize());
        }
        else
        {
          // With no stored record the new record starts with a count of 1 and this booking alone.
          ++recordCount;
          stream = super.connection.createRecordWithValue(recordCount, (byte)12);
          output = new DataOutputStream(stream);

          output.write(record.serialize());
        }


        output.flush();

        stream.flush();

        super.connection.saveRecord(stream.toByteArray(), (byte)12);

        this.alertBooked = true;
        // A booked item is also added to the watch list if missing, as addToWatchlist does, but
        // without a server request.
        if (!AppConfig.hasItem(this.itemId))
        {
          Product product = new Product(this.itemId, this.productTitle, this.currentBid, this.buyItNowPrice, this.currency, this.timeLeft, this.shippingCost, (short)1);
          product.setImageData(this.placeholderOne());
          if (AppConfig.watchingItems == null)
          {
            AppConfig.watchingItems = new Vector(0, 1);
          }

          AppConfig.watchingItems.addElement(product);
          this.saveWatchList();
          Token token = new Token(this.itemId);
          token.markUsed();
          if (AppConfig.watchedItems == null)
          {
            AppConfig.watchedItems = new Vector(0, 1);
          }

          AppConfig.watchedItems.addElement(token);
          ++AppConfig.watchingCount;
          this.saveSettings();
        }

      }
      catch (Throwable t)
      {
        throw t;
      }
      finally
      {
        // The connection is closed and the streams released whatever happened above. Failures
        // during cleanup are ignored.
        this.closeConnection();
        try
        {
          if (super.responseStream != null)
          {
            super.responseStream.close();
          }

          if (output != null)
          {
            output.close();
          }

          stream.reset();

          super.responseStream = null;
        }
        catch (Throwable ignored)
        {
        }
      }

    }
  }

  /**
   * Replaces this item's booking in memory, then rewrites record type 12 as the booking count
   * followed by every serialized booking. It does nothing when no bookings are held.
   */
  public void saveUpdatedAlerts(BaseRecord record) throws Throwable
  {
    if (AppConfig.bookings.isEmpty())
    {
      return;
    }

    AppConfig.replaceBooking(record, this.itemId);
    ByteArrayOutputStream stream = null;

    try
    {
      this.openConnection();
      stream = super.connection.createRecordWithValue(AppConfig.bookings.size(), (byte)12);

      for (int i = 0; i < AppConfig.bookings.size(); ++i)
      {
        stream.write(((BaseRecord)AppConfig.bookings.elementAt(i)).serialize());
      }

      stream.flush();

      super.connection.saveRecord(stream.toByteArray(), (byte)12);
      this.alertBooked = true;
    }
    catch (Throwable t)
    {
      throw t;
    }
    finally
    {
      this.closeConnection();
      try
      {
        stream.reset();

        super.responseStream = null;
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /**
   * Drops this item's booking from memory and from the fields. Any failure inside is swallowed, so
   * submitAlerts still shows its success message.
   */
  public void removeBookedAlert() throws Throwable
  {
    if (AppConfig.bookings.isEmpty())
    {
      return;
    }

    ByteArrayOutputStream stream = null;

    try
    {
      this.alertBooked = false;
      this.alertRecord = null;
      AppConfig.removeBooking(this.itemId);
      this.openConnection();
      // When the last booking goes, record type 12 is cleared. The thrown exception is caught
      // below, which skips the rewrite.
      if (AppConfig.bookings.isEmpty())
      {
        this.clearRecord((byte)12);
        throw new Exception("No more booked alerts");
      }

      // Otherwise the record is rewritten with the remaining count and bookings, in the same
      // layout as saveUpdatedAlerts.
      stream = super.connection.createRecordWithValue(AppConfig.bookings.size(), (byte)12);

      for (int i = 0; i < AppConfig.bookings.size(); ++i)
      {
        stream.write(((BaseRecord)AppConfig.bookings.elementAt(i)).serialize());
      }

      stream.flush();

      super.connection.saveRecord(stream.toByteArray(), (byte)12);
    }
    catch (Throwable ignored)
    {
    }
    finally
    {
      this.closeConnection();
      try
      {
        stream.reset();

        super.responseStream = null;
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /**
   * Continues the action chosen before PIN setup: 1 adds an alert, 2 opens bid entry, 3 confirms
   * buy-now and 4 changes an alert. 0 and other values go to the base class. pendingAction is
   * reset afterwards.
   */
  public void onPinSetupDone()
  {
    switch (this.pendingAction)
    {
      case 0:
        super.onPinSetupDone();
        break;
      case 1:
        if (this.minutesLeft < 5)
        {
          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, 3);
          break;
        }

        this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, 0);
        break;
      case 2:
        if (this.biddingAvailable)
        {
          this.purchaseMode = this.MODE_BID;
          this.showBidEntry();
        }
        break;
      case 3:
        this.purchaseMode = this.MODE_BUY_NOW;
        this.showConfirmDialog(Strings.get("TEXT_BUY_ITEM_NOW") + "  " + this.currency + " " + this.formatPrice(this.buyItNowPrice));
        this.inputState = 2;
        break;
      case 4:
        if (this.minutesLeft < 5)
        {
          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), false, false, true, 0);
          break;
        }

        if (this.alertBooked && this.alertRecord != null)
        {
          // With under 10 minutes left and no bid on record, nothing is shown and the method
          // returns here, before the reset at its end.
          if (this.minutesLeft < 10 && !this.alertRecord.isBidder() && !this.alertRecord.isBidder())
          {
            return;
          }

          this.showAlertDialog(Strings.get("TEXT_ITEM_GETALERT"), this.alertRecord.isBidder(), this.alertRecord.isBidder(), true, 1);
        }
        break;
      default:
        super.onPinSetupDone();
    }

    this.pendingAction = 0;
  }
}
