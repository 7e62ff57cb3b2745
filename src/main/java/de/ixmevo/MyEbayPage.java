/*
 * Shows the user's tracked auction items in four sections (bidding, watching, won, dwin) as one
 * combined list, paged by offset and AppConfig.pageSize. loadData runs on each resume. On a first,
 * non-resumed run it restores the lists, counts and tokens from local records. On a resumed run it
 * may fetch a status response with the id lists, which loadItems turns into placeholders and
 * tokens, and it then fetches one page of item details and images. refreshView rebuilds the
 * widgets by walking the four sections in order with a shared itemIndex. Key presses, focus events
 * and menu commands set offset and requestType, then call resumeScreen when isPageLoaded finds
 * unfetched tokens in that window, or refreshView when it does not.
 */
package de.ixmevo;

import de.dranorex.event.ComponentListener;
import de.dranorex.gui.Button;
import de.dranorex.gui.Container;
import de.dranorex.gui.Form;
import de.dranorex.gui.LayoutPanel;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppConfig;
import de.ixmevo.misc.ErrorCodeException;
import de.ixmevo.misc.HttpRequest;
import de.ixmevo.misc.TimedPanel;
import de.ixmevo.objects.BaseRecord;
import de.ixmevo.objects.Product;
import de.ixmevo.objects.Token;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;

public class MyEbayPage extends ServiceScreen implements ComponentListener
{
	private String[] mainMenuItems = {Strings.get("MENU_UPDATE_MY"), Strings.get("MENU_PRODUCT_ACTIONS"), Strings.get("MENU_SHOW"), Strings.get("MENU_SETTINGS"), Strings.get("MENU_HELP"), Strings.get("MENU_ABOUT"), Strings.get("MENU_EXIT") };
	private String[] itemMenuItems = {Strings.get("MENU_ITEMS_BIDDING_ON"), Strings.get("MENU_ITEMS_WATCHING_ON"), Strings.get("MENU_ITEMS_WON"), Strings.get("MENU_ITEMS_DWIN")};
	private String[] itemContextMenuItems = {Strings.get("MENU_GOTO_ITEM"), Strings.get("MENU_HIDE"), Strings.get("MENU_REMOVE_F_WATCHLIST")};  
	private String statusText = null;
	/**
	 * Running position in the combined bidding, watching, won, dwin ordering. refreshView resets
	 * it to 0 and each section advances it once per item, so it matches the server offsets.
	 */
	private short itemIndex = 0;
	/**
	 * One-based page number, used only by the ok and back command branches of onFocus to derive
	 * offset.
	 */
	private short pageNumber = 1;
	/**
	 * Number of pages, rounded up: 23 items with pageSize 10 gives 2, and the remainder 3 raises
	 * it to 3.
	 */
	private short pageCount = 0;
	/**
	 * Index of the first item on the current page in the combined ordering; sent to the server as
	 * the offset parameter.
	 */
	private short offset = 0;
	private short previousOffset = 0;
	/**
	 * Inclusive width of the page window in isInCurrentPage; clampOffset recomputes it from the
	 * current pageSize.
	 */
	private short pageRange = (short) (AppConfig.pageSize - 1);
	private final short biddingSection = 0;
	private final short watchingSection = 1;
	private final short wonSection = 2;
	private final short headerSection = 0;
	private final short footerSection = 1;
	/**
	 * 0 asks loadData for a full status refresh before the page fetch, 1 for a page fetch only, 2
	 * for a watchlist removal of selectedItem without a network load.
	 */
	private short requestType = 0;
	private short loadingFlag = 0;
	/**
	 * Set by command 102 and read by loadData when requestType is 2.
	 */
	private Product selectedItem = null;
	/**
	 * Pushed when the user pages forward with the DOWN key; both stacks are recreated on a full
	 * status refresh and on a non-resumed load.
	 */
	private Stack offsetHistory = null;
	private Stack scrollHistory = null;
	/**
	 * Each header stays non-null only while its section has a row on the current page or is
	 * forced; commands 200 to 203 scroll to a non-null header instead of changing pages.
	 */
	private Widget bidHeader = null;
	private Widget watchHeader = null;
	private Widget wonHeader = null;
	private Widget dwinHeader = null;
	private int totalItems = 0;
	/**
	 * A forced section keeps its header and no-items message even when it lies outside the current
	 * page window. Commands 200 to 203 set these flags, and refreshView clears them after one
	 * rebuild.
	 */
	private boolean biddingForced = false;
	private boolean watchingForced = false;
	private boolean wonForced = false;
	private boolean dwinForced = false;
	/**
	 * Start of each section in the combined ordering. For example, 3 bidding, 5 watching and 2 won
	 * items give watch 3, won 8 and dwin 10.
	 */
	private short bidFirstIndex = 0;
	private short watchFirstOffset = 0;
	private short wonFirstOffset = 0;
	private short dwinFirstOffset = 0;
	/**
	 * Set when paging back with the UP key, so that refreshView focuses the second-to-last widget
	 * after the rebuild.
	 */
	private boolean scrollUpPending = false;
    
	public MyEbayPage()
	{
		super(Strings.get("TITLE_MYEBAY"), 2, true);
		setBackgroundColor(0xFFFFFF);
		setOptions(ServiceScreen.cmdOptions, mainMenuItems);
		setStatusText("", -2);
        // Emptying the shared screen stack makes this screen the root that other screens, opened
        // with a pushed entry, return to.
        EbayMain.screenStack.removeAllElements();
        BaseScreen.app.mainScreen = this;
	}
	
	public void loadData()
	{
		// The finally block always sets loaded, so further calls do nothing until loaded is
		// cleared again.
		if(loaded)
			return;
        cancelled = false;
		ByteArrayOutputStream myEbayStream = null; //Byte array output stream
		DataOutputStream oStream = null; //Output stream
		
		try
		{		
			// The removal happens first. With requestType 2 the network block below is skipped and
			// refreshView does not re-show the screen.
			if(requestType == 2)
			{
				removeFromWatchlist(this.selectedItem.getCode());
			}
			
			
			// One-time restore from local records 5, 4, 13 and 14, each read only into a list that
			// is still empty. Each record starts with a count read as a signed byte, followed by
			// that many serialized products.
			if (!super.resumed && !AppConfig.cacheLoaded)
			{// restore the lists from the local store once
				loadingFlag = 0;
				openConnection();
				
				if(AppConfig.biddingItems.isEmpty())
				{
					AppConfig.biddingItems.removeAllElements();
					super.responseStream = super.connection.readFirstRecord((byte)5);
					if(super.responseStream != null)
					{
						byte itemSize = super.responseStream.readByte();
						Product item;
				
						for (int i=0; i<itemSize; i++)
						{
							item = new Product();
				
							item.deserialize(super.responseStream);
				
							AppConfig.biddingItems.addElement(item);
						}
					}
				}

				if(AppConfig.watchingItems.isEmpty())
				{
					AppConfig.watchingItems.removeAllElements();
					super.responseStream = super.connection.readFirstRecord((byte)4);
					if(super.responseStream != null)
					{
						byte itemSize = super.responseStream.readByte();
						Product item;
				
						for (int i=0; i<itemSize; i++)
						{
							item = new Product();
				
							item.deserialize(super.responseStream);
				
							AppConfig.watchingItems.addElement(item);
						}
					}
				}
			
			
				if(AppConfig.wonItems.isEmpty())
				{
					AppConfig.wonItems.removeAllElements();
					super.responseStream = super.connection.readFirstRecord((byte)13);
					if(super.responseStream != null)
					{
						byte itemSize = super.responseStream.readByte();
						Product item;
				
						for (int i=0; i<itemSize; i++)
						{
							item = new Product();
				
							item.deserialize(super.responseStream);
				
							AppConfig.wonItems.addElement(item);
						}
					}
				}
				
				if(AppConfig.dwinItems.isEmpty())
				{
					AppConfig.dwinItems.removeAllElements();

					super.responseStream = super.connection.readFirstRecord((byte)14);
					if(super.responseStream != null)
					{
						byte itemSize = super.responseStream.readByte();
						Product item;
				
						for (int i=0; i<itemSize; i++)
						{
							item = new Product();
				
							item.deserialize(super.responseStream);
				
							AppConfig.dwinItems.addElement(item);
						}
					}
				}
				

				// Record 16 holds the four section counts as shorts, then a short token count and
				// the tokens. The tokens are appended to watchedItems without clearing it first.
				super.responseStream = super.connection.readFirstRecord((byte)16);	
				if(super.responseStream != null)
				{
					AppConfig.biddingCount = super.responseStream.readShort();
					AppConfig.watchingCount = super.responseStream.readShort();
					AppConfig.wonCount = super.responseStream.readShort();
					AppConfig.dwinCount = super.responseStream.readShort();
					
					Token item;
					short tokenCount = super.responseStream.readShort();
					
					for (int i = 0; i < tokenCount; ++i)
					{						
						item = new Token();
						item.deserialize(super.responseStream);

						AppConfig.watchedItems.addElement(item);
					}
				}
		
				closeConnection();
				// Set so that later non-resumed calls skip this restore.
				AppConfig.cacheLoaded = true;
				
			}
			
			// A network load happens only on resume. cancelled is checked after each blocking
			// step, so a user cancel returns early, and the finally block still closes everything.
			if(super.resumed && requestType != 2)
			{
				loadingFlag = 1;
				showAlert(Strings.get("LOADING_MYEBAY_TITLE"), Strings.get("LOADING_MYEBAY_SUBTITLE"), Strings.get("LOADING_MYEBAY_MESSAGE"), Strings.get("LOADING_MYEBAY_INFO"), 5);
				
				if(cancelled)
					return;
				
				switch(requestType)
				{
					// A full refresh resets paging to the first page and discards the paging
					// history.
					case 0:
					
						pageNumber = 1;
						offset = 0;
						offsetHistory = null;
						scrollHistory = null;
						offsetHistory = new Stack();
						scrollHistory = new Stack();

						// Null credentials are sent as "0", and username and password are
						// URL-encoded.
						runRequest(AppConfig.baseUrl + "getmyebaystatus.do?appID=" + AppConfig.appId + "&pin=" + (AppConfig.pin == null ? "0" : AppConfig.pin) + "&username=" + (AppConfig.userName == null ? "0" : HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password == null ? "0" : HttpRequest.urlEncode(AppConfig.password)));

						if(cancelled)
							return;			
						
						String[] items = super.requestSender.readResponse();
						if(cancelled)
							return;	
					
						// The last five response entries are the four '|'-separated id lists and a
						// counter. All entries before them are booking records, unless the first
						// entry is "0".
						if(super.requestSender.getErrorCode() == 0)
						{
					
							// Lists and tokens are cleared so that loadItems rebuilds them from
							// the id lists with placeholder products.
							AppConfig.watchedItems.removeAllElements();
							AppConfig.biddingItems.removeAllElements();
							AppConfig.watchingItems.removeAllElements();
							AppConfig.wonItems.removeAllElements();
							AppConfig.dwinItems.removeAllElements();
							
							String[] biddingIds = HttpRequest.splitString(items[items.length - 5], '|');
							String[] watchingIds = HttpRequest.splitString(items[items.length - 4], '|');
							String[] wonIds = HttpRequest.splitString(items[items.length - 3], '|');
							String[] dwinIds = HttpRequest.splitString(items[items.length - 2], '|');
							
							AppConfig.biddingCount = loadItems(biddingIds, (short) 0);
							AppConfig.watchingCount = loadItems(watchingIds, (short) 1);
							AppConfig.wonCount = loadItems(wonIds, (short) 2);
							AppConfig.dwinCount = loadItems(dwinIds, (short) 3);
							
							// Same derivation as the non-resumed branch below, using the fresh
							// counts from loadItems.
							bidFirstIndex = 0;
							watchFirstOffset = AppConfig.biddingCount;
							wonFirstOffset = (short) (AppConfig.biddingCount + AppConfig.watchingCount);
							dwinFirstOffset = (short) (AppConfig.biddingCount + AppConfig.watchingCount + AppConfig.wonCount);
							totalItems = AppConfig.biddingCount + AppConfig.watchingCount + AppConfig.wonCount + AppConfig.dwinCount;
							updateCounter(Short.parseShort(items[items.length - 1]));
							pageCount = (short) (totalItems / AppConfig.pageSize); 
							
							// Rounds the page count up when the last page is partial.
							if ((totalItems % AppConfig.pageSize) > 0)
							{
								++pageCount;
							}
							
							int itemsToLoad = 0;
							if (items[0].equals("0"))
							{
								itemsToLoad = 0;
							}
							else
							{
								itemsToLoad = items.length - 5;
							}
							saveSettings();
							AppConfig.bookings.removeAllElements();
							// Record 12 is cleared even when no bookings arrive, then rewritten as
							// serialized BaseRecords; the synchronized block guards the shared
							// connection.
							clearRecord((byte) 12);
							if(itemsToLoad > 0)
							{								
								synchronized(this)
                                {
                                    openConnection();
                                    myEbayStream = super.connection.createRecordWithValue(itemsToLoad, (byte) 12);
									oStream = new DataOutputStream(myEbayStream);
									
									for (int i=0; i<itemsToLoad; i++)
									{
										BaseRecord searchRecord = new BaseRecord(items[i]);
										AppConfig.bookings.addElement(searchRecord);
										
										oStream.write(searchRecord.serialize());
									}
									
									oStream.flush();
									myEbayStream.flush();
									
									super.connection.saveRecord(myEbayStream.toByteArray(), (byte) 12);
									closeConnection();
									}
							}
						}
						else
						{
							// A non-zero error code ends the load here; the catch shows it through
							// showError.
							throw new ErrorCodeException(super.requestSender.getErrorCode());	
						}
						
					break;
					
					default:
					break;
				}
					
					// The page fetch runs for every request type that reaches this point,
					// requesting pageSize items from offset with images scaled to listImageWidth.
					String url = AppConfig.baseUrl + "getmyebay.do?appID=" + AppConfig.appId;
					String completeUrl = url + "&pin=" + (AppConfig.pin==null?"0":AppConfig.pin) + "&username=" + (AppConfig.userName==null?"0":HttpRequest.urlEncode(AppConfig.userName)) + "&password=" + (AppConfig.password==null?"0":HttpRequest.urlEncode(AppConfig.password) );
					completeUrl += "&offset=" + offset;
					completeUrl += "&length=" + AppConfig.pageSize;
					completeUrl += "&width=" + AppConfig.listImageWidth;
					runRequest(completeUrl);
					
					
					// The binary part comes first: an int error code, then the image blocks. The
					// text entries read afterwards hold one product per block, followed by a
					// trailing counter.
					int errorCode = super.requestSender.getDataInput().readInt();
					if (errorCode == 0)
					{
						super.rawBlocks = readBlocks(super.requestSender.getDataInput());
					}
					else
					{
						throw new ErrorCodeException(errorCode);
					}
						
					int blockCount = super.rawBlocks.length;
					String[] textBlocks = super.requestSender.readResponse();
					updateCounter(Short.parseShort(textBlocks[textBlocks.length - 1]));
					Product[] productItems = new Product[blockCount];
					
					int biddingCount = 0, watchingCount = 0, wonCount = 0, dwinCount = 0;
					for(int i=0; i<productItems.length; i++)
					{
						productItems[i] = new Product(textBlocks[i], (short) 0);
						
						if(productItems[i].getSection() == 0)
						{
							++biddingCount;
						}
						if(productItems[i].getSection() == 1)
						{
							++watchingCount;
						}
						if(productItems[i].getSection() == 2)
						{
							++wonCount;
						}
						if(productItems[i].getSection() == 3)
						{
							++dwinCount;
						}
					}					
					
					// Clears the existing TimedPanel rows before the products are replaced;
					// refreshView rebuilds them afterwards.
					removeItemsOfClass(new TimedPanel(0, 0, 0));
					
					// Block i supplies the image for text entry i. Undated items lose their
					// booking, and marking the token used makes isPageLoaded treat this window as
					// fetched.
					for(int i=0; i<blockCount; i++)
					{
						productItems[i].setImageData(super.rawBlocks[i]);
						
						if (productItems[i].isUndated())
						{
							AppConfig.removeBooking(productItems[i].getCode());
						}
						AppConfig.storeItem(productItems[i]);						
						markItemLoaded(productItems[i].getCode());
					}
				
				// Everything fetched is persisted, so the cache restore above can rebuild the
				// screen later.
				saveAlerts();
				saveBidItems();
				saveWatchList();
				saveWonItems();
				saveNotWonItems();
				saveSettings();		
			
			}
			
			// On a non-resumed run the counts restored from record 16 drive the same offset and
			// page-count derivation as a full refresh.
			if(!super.resumed)
			{
				bidFirstIndex = 0;
				watchFirstOffset = AppConfig.biddingCount;
				wonFirstOffset = (short) (AppConfig.biddingCount + AppConfig.watchingCount);
				dwinFirstOffset = (short) (AppConfig.biddingCount + AppConfig.watchingCount + AppConfig.wonCount);
				totalItems = AppConfig.biddingCount + AppConfig.watchingCount + AppConfig.wonCount + AppConfig.dwinCount;
				pageCount = (short) (totalItems / AppConfig.pageSize); 
				if ((totalItems % AppConfig.pageSize) > 0)
				{
					++pageCount;
				}
				
				offsetHistory = new Stack();
				scrollHistory = new Stack();
			}
			
			refreshView();
		}
		catch(Throwable t)
		{
			showError(t);
			return;
		}	
		finally
		{
			stopLoading();
			closeConnection();
			
			try
			{
				if (super.responseStream != null)
				{
					super.responseStream.close();
				}
				
				if (oStream != null)
				{
					oStream.close();
				}
				
				if (myEbayStream != null)
				{
					myEbayStream.reset();
				}
				
				super.responseStream = null;			
				myEbayStream = null;
				oStream = null;
			}
			catch(Throwable ignore) {}

			AppConfig.loading = false;
			super.resumed = false;
			loaded = true;
		}	
	}
	
	/**
	 * Inclusive window. With offset 10 and pageSize 10, pageRange is 9, so itemIndex 10 through 19
	 * is on the page.
	 */
	private boolean isInCurrentPage()
	{
		if(itemIndex >= offset && itemIndex <= offset + pageRange)
		return true;
		else
		return false;
	}
	
	/**
	 * Adds the header first and removes it at the end if no row was shown and the section is not
	 * forced. An empty list shows a message only when the window reaches this section or it is
	 * forced, and that early return keeps the header.
	 */
	private void addBiddingSection()
	{	
		
		boolean sectionUsed = false;
		bidHeader = addSectionHeader(Strings.get("TEXT_MYEBAY_HEADER_BIDDING"));
				
		if (AppConfig.biddingItems.isEmpty() && (isInCurrentPage() || biddingForced))   
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_BIDDING");
			return;
		}
		else if(AppConfig.biddingItems.size() <= 0 && (isInCurrentPage() || biddingForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_BIDDING");
			return;
		}
		else
		{
		
			 if(AppConfig.biddingItems.size() > 0) 
			 {
				 

				  for(int j=0; j<AppConfig.biddingItems.size(); j++)
				  {
					  Product auction = (Product) AppConfig.biddingItems.elementAt(j);
				  
				// Viewed items are skipped but still advance itemIndex below, so page positions
				// stay aligned with the server offsets.
				if(!auction.isViewed())
				{
					if(isInCurrentPage())
					{
						try
						{
						addItemRow(auction, true);
						}
						catch(Throwable t)
						{
							// A failing row is logged and skipped, and the section still counts as
							// used.
							t.printStackTrace();
						}
						sectionUsed = true;
				}
			}
				  itemIndex++;
			 }
		 }
		}
	 
		if(!sectionUsed && !biddingForced) 
    	{  
			removeWidget(bidHeader);
			bidHeader = null;
	  }
}
	
	/**
	 * Same pattern as addBiddingSection. itemIndex continues from the bidding count, so this
	 * section starts at watchFirstOffset.
	 */
	private void addWatchingSection()
	{
		boolean sectionUsed = false;
		watchHeader = addSectionHeader(Strings.get("TEXT_MYEBAY_HEADER_WATCHING"));
		
		if (AppConfig.watchingItems.isEmpty() && (isInCurrentPage() || watchingForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_WATCHING");
			return;
		}
		else if(AppConfig.watchingItems.size() <= 0 && (isInCurrentPage() || watchingForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_WATCHING");
			return;
		}
		else 
		{
		  if(AppConfig.watchingItems.size() > 0) 
		  {
			 

		   for(int j=0; j<AppConfig.watchingItems.size(); j++)
		   {      
			   Product auction = (Product) AppConfig.watchingItems.elementAt(j);
		   
		     if(!auction.isViewed())
		     {
		    	 if(isInCurrentPage())
		    	 {
				try
				{
			    	addItemRow(auction, true);
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			    sectionUsed = true;
		    	 }
		    }
		    itemIndex++;
		  }
		}			 
	 }
	 
	  if(!sectionUsed && !watchingForced) 
	  {			
		removeWidget(watchHeader);
		watchHeader = null;
	}
}
	
	/**
	 * Same pattern as addBiddingSection; starts at wonFirstOffset in the combined ordering.
	 */
	private void addWonSection()
	{
		boolean sectionUsed = false;
		wonHeader = addSectionHeader(Strings.get("TEXT_MYEBAY_HEADER_WIN"));
		
		if(AppConfig.wonItems.isEmpty() && (isInCurrentPage() || wonForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_WIN");
			return;
		}
		else if(AppConfig.wonItems.size() <= 0 && (isInCurrentPage() || wonForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_WIN");
			return;
		}
		else
		{
			if(AppConfig.wonItems.size() > 0) 
			{
			  for(int j=0; j<AppConfig.wonItems.size(); j++)
			  {
				  Product auction = (Product) AppConfig.wonItems.elementAt(j);
						  
				  if(!auction.isViewed())
				{
			     	if(isInCurrentPage())
			     	{
					try
					{
			    		addItemRow(auction, true);
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
			    		
			    		sectionUsed = true;
			     	}
						  
				}
				  itemIndex++;
			  }
		  }
	   }	
			 
		if(!sectionUsed && !wonForced) 
	    {
			removeWidget(wonHeader);
			wonHeader = null;
		}
}	
	
	/**
	 * Same pattern as addBiddingSection; the last section, starting at dwinFirstOffset.
	 */
	private void addDwinSection()
	{
	boolean sectionUsed = false;
		dwinHeader = addSectionHeader(Strings.get("TEXT_MYEBAY_HEADER_DWIN"));

		if(AppConfig.dwinItems.isEmpty() && (isInCurrentPage() || dwinForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_DWIN");
			return;
		}
		else if(AppConfig.dwinItems.size() <= 0 && (isInCurrentPage() || dwinForced))
		{
			addNoItemsMessage("TEXT_MYEBAY_NOITEMS_DWIN");
			return;
		}
		else
		{
			if(AppConfig.dwinItems.size() > 0) 
			{
			  for(int j=0; j<AppConfig.dwinItems.size(); j++)
			  {
				  Product auction = (Product) AppConfig.dwinItems.elementAt(j);
						  
				  if(!auction.isViewed())
				  {
					if(isInCurrentPage())
					{				
						try
						{
							addItemRow(auction, true);
						}
						catch(Throwable t)
						{
							t.printStackTrace();
						}		
			    		sectionUsed = true;
					}
				  }
				  itemIndex++;
				 }
				}	
			 }	
		
		if(!sectionUsed && !dwinForced)
	    {
			removeWidget(dwinHeader);
			dwinHeader = null;
		}
		
	}
	
	/**
	 * Shows how long ago the last update was, or a prompt and a login button when no update has
	 * happened yet.
	 */
	private void addStatusHeader()
	{
		String infoLabel = Strings.get("TEXT_PLEASE_UPDATE");
		String lastUpdateTime = "";
		long difference = 0L;
		
		if(AppConfig.lastUpdate > 0)
		{
			// Whole minutes, truncated: 150000 ms gives 2.
			difference = (System.currentTimeMillis() - AppConfig.lastUpdate) / 60000L;
			infoLabel = Strings.get("TEXT_LAST_UPDATED_1") + " " + difference + " " + Strings.get("TEXT_LAST_UPDATED_2");
		}
		

					TimedPanel summaryPanel = new TimedPanel(contentWidth, -1, 0xFFFFFF);
					LayoutPanel generalBox = new LayoutPanel(2);
					
					String label = infoLabel;
					TextLabel statusLabel = null;
					
					statusLabel = new TextLabel (label, 0, 0xFFFFFF, BaseScreen.smallFont, contentWidth - EbayMain.statusIcon.getWidth() - 5);
					statusLabel.setAlignment(2);
					
					generalBox.addChild(EbayMain.statusIcon, 1);
					generalBox.addChild(statusLabel, 1);
					
					summaryPanel.addChild(generalBox);
					summaryPanel.setFocused(false);
							
					addWidget(summaryPanel, margin, 5);
					
					// The login panel has value 0 and this screen as listener, so focusing it
					// reaches onComponent case 0 through onFocus.
					if(AppConfig.lastUpdate <= 0)
					{
						TimedPanel buttonsPanel = new TimedPanel(contentWidth, -1, 0xFFFFFF);
								LayoutPanel buttonBox = new LayoutPanel(1);
						
						
						label = Strings.get("BUTTON_MY_LOGIN");
						Button loginButton = new Button(label, (short) 0, 0xFFFFFF, -1, 0, -1, BaseScreen.smallFont, contentWidth, -23006);
						loginButton.setGradient(0xA9A9A9, 0xFFFFFF, 200);
						loginButton.setBorderColor(0x808080);
						loginButton.setAlignment(1);
						loginButton.setHighlight(ServiceScreen.colorFrame, ServiceScreen.colorAlert, 200);
						loginButton.setFocusBorderColor(ServiceScreen.focusColor);
						loginButton.setPadding(0);
						loginButton.setFocusBorderStyle((short) 1);
						
						buttonBox.addChild(loginButton, 1);
						
						buttonsPanel.addChild(buttonBox);
						buttonsPanel.setListener(this);
						buttonsPanel.setValue(0);
						buttonsPanel.setPadding(0);		
						addWidget(buttonsPanel, margin, 5);		
						
				  		setFocus(buttonsPanel);
				  		layoutItems();
					}
		
	}

	/**
	 * Takes a string key, not display text, and adds a centred message row.
	 */
	private void addNoItemsMessage(String text)
	{
		String label = Strings.get(text);
		Container sectionFooter = new TimedPanel(contentWidth, -1, 0xFFFFFF);
		LayoutPanel layoutFooter = new LayoutPanel(1);
		TextLabel errorMessage = new TextLabel(label, (short) 0, 0xFFFFFF, BaseScreen.smallFont, contentWidth); 
		errorMessage.setAlignment(2);
		
		layoutFooter.addChild(errorMessage, 1);
		sectionFooter.addChild(layoutFooter);
		
		addWidget(sectionFooter, margin, 5);					
	}
	
	/**
	 * Used only when all four item lists are null; adds a focused login panel above the message.
	 */
	private void addEmptyState()
	{
		
		TimedPanel messagePanel = new TimedPanel(contentWidth, -1, 0xFFFFFF);
		TimedPanel loginPanel = new TimedPanel(contentWidth, -1, 0xFFFFFF);
		LayoutPanel messageBox = new LayoutPanel(1);
		LayoutPanel loginBox = new LayoutPanel(1);
		
	
		TextLabel messageLabel = new TextLabel(Strings.get("TEXT_MYEBAY_NOITEMS"), (short) 0, 0xFFFFFF, BaseScreen.smallFont, contentWidth);
		messageLabel.setAlignment(2);
		messageBox.addChild(messageLabel, 1);
		
		Button loginButton = new Button(Strings.get("BUTTON_MY_LOGIN"), (short) 0, 0xFFFFFF, -1, 0, -1, BaseScreen.smallFont, contentWidth);
		loginBox.setFocused(true);
		loginBox.addChild(loginButton, 1);
		
		messagePanel.addChild(messageBox);
		loginPanel.addChild(loginBox);
		messagePanel.setFocused(false);
		
		loginPanel.setFocused(true);
		loginPanel.setHighlight(ServiceScreen.colorFrame, ServiceScreen.colorAlert, 200);
		loginPanel.setFocusBorderColor(ServiceScreen.focusColor);
		loginPanel.setFocusBorderStyle((short) 1);
		loginPanel.setListener(this);
		
		addWidget(loginPanel, margin, 5);		
			
		addWidget(messagePanel, margin, 5);
		
	}

	/**
	 * Order matters: itemIndex must be 0 before the sections run, and old TimedPanel rows and page
	 * buttons are removed before new ones are added.
	 */
	public void refreshView()
	{			
		bidHeader = null;
		dwinHeader = null;
		watchHeader = null;
		wonHeader = null;
		
		setOptions(ServiceScreen.cmdOptions, mainMenuItems);
		setSubOptions(itemMenuItems, 2);
		setSubOptions(itemContextMenuItems, 1);
			
		itemIndex = 0;
		
		menu.setItemCommand(1, 101);
		
		// The section-jump submenu is hidden when every count is zero.
		if(AppConfig.biddingCount <= 0 && AppConfig.watchingCount <= 0 && AppConfig.wonCount <= 0 && AppConfig.dwinCount <= 0)
		{
			menu.hideItem(2);
		}
		
		removeItemsOfClass(new TimedPanel(0, 0, 0));
			
		if(super.nextButton != null)
		{
			removeWidget(super.nextButton);
		}
		
		if(super.previousButton != null)
		{
			removeWidget(super.previousButton);
		}
		
		if(offset > 0)
		{
			addPreviousButton();
			setFocus(super.previousButton);
		}
		
		if(AppConfig.biddingItems == null && AppConfig.watchingItems == null && AppConfig.wonItems == null && AppConfig.dwinItems == null)
		{
			addEmptyState();
			menu.hideItem(1);
		}
		else
		{	 
			addStatusHeader();
			addBiddingSection();
			addWatchingSection();
			addWonSection();
			addDwinSection();
			
			// itemIndex still 0 after all sections means every list was empty, so the item context
			// menu is hidden.
			if (itemIndex == 0)
			{
				menu.hideItem(1);
			}
			
			// With offset 10 and pageSize 10, 23 items show a next button and 20 items do not.
			if(offset + AppConfig.pageSize < totalItems) 
			{
			addNextButton();
			}
		}
		
		biddingForced = false;
		watchingForced = false;
		wonForced = false;
		dwinForced = false;
		
		// During a watchlist removal the screen is rebuilt without being re-shown.
		if(requestType != 2)
		{
			BaseScreen.app.showScreen(this);
			EbayMain.currentScreen = this;
			refresh();
		}
		if(scrollUpPending)
		{
			setFocus(getChild(getItems().size() - 2));
			scrollUpPending = false;
		}
	}
	
	/**
	 * A row carrying a product opens the item screen and pushes a return entry for it. The ok and
	 * back commands change the page number and reload.
	 */
	public void onFocus(Widget component)
	{	
		if(component.getUserData() != null)
		{	
			Product product = ((Product) component.getUserData());
			BaseScreen.app.showScreen(23, new Object[]{product.getTitle(), product.getCode(), new Integer(2), null});
			EbayMain.screenStack.push(new Object[]{new Integer(10), new Short((short) 6)});
			return;
		}
	
		if(component.getValue() == ServiceScreen.okCommandId)
		{
			pageNumber++;
			requestType = 1;
			// Page 3 with pageSize 10 gives offset 20.
			offset = (short) ((pageNumber-1) * AppConfig.pageSize);
			resumeScreen();
		}
		// This is a separate if, so after the ok branch the component is still tested here and,
		// not being back, falls to the branches below.
		if(component.getValue() == ServiceScreen.backCommandId)
		{
			pageNumber--;
			if(pageNumber < 1)
			{
				pageNumber = 1;
			}
			requestType = 1;
			offset = (short) ((pageNumber-1) * AppConfig.pageSize);
			resumeScreen();
		}
		else
		if(component.getValue() == 0 && component instanceof TimedPanel)
		{
			onComponent(component);
		}
		else
		{
			super.onFocus(component);
		}
		
	}
	
	/**
	 * After login the screen performs a full status refresh from the first page and records the
	 * update time.
	 */
	public void endLoginMode()
	{
		super.endLoginMode();
		offset = 0;
		AppConfig.lastUpdate = System.currentTimeMillis();
		requestType = 0;
		resumeScreen();
	}
	
	public void onComponent(Widget component)
	{
		switch(component.getValue())
		{
			// Without a PIN the user first logs in, or registers a PIN with screen 2 set to be
			// returned to. With a PIN the screen refreshes fully from offset 0.
			case 0:
			
				if (AppConfig.pin == null)
				{
				
					AppConfig.nextStep = -10;
					
					if (AppConfig.pinRegistered)
					{
						saveFieldText();
						showLoginForm(0);
					}
					else
					{
						AppConfig.returnScreenId = 2;
						
						super.savedArgs = new Object[] {null, null };
						
						showPinSetup(Strings.get("TEXT_REGISTER_PIN"));

					}
				}
				else
				{
					offset = 0;
					AppConfig.lastUpdate = System.currentTimeMillis();
					requestType = 0;
					resumeScreen();
				}
				break;
			
			// A visible header is only scrolled to. Otherwise the screen jumps to the section
			// start, forces the section, and fetches or just rebuilds depending on isPageLoaded.
			case 200:		
				scrollUpPending = false;
				if(bidHeader != null)
				{
					scrollTo(bidHeader);
					requestRepaint();
					return;
				}
				previousOffset = offset;
				offset = 0;
				biddingForced = true;
				requestType = 1;
				if (!isPageLoaded(offset))
				{
					resumeScreen();
				}
				else
				{				
					refreshView();
				}
				break;
			
			case 201:
				scrollUpPending = false;
				if(watchHeader != null)
				{
					scrollTo(watchHeader);
					requestRepaint();
					return;
				}
				watchingForced = true;	
				previousOffset = offset;
				offset = watchFirstOffset;
				clampOffset();
				requestType = 1;
				if (!isPageLoaded(offset))
				{
					resumeScreen();
				}
				else
				{				
					refreshView();
				}
				break;
			
			case 202:
				scrollUpPending = false;
				if(wonHeader != null)
				{
					scrollTo(wonHeader);
					requestRepaint();
					return;
				}
				wonForced = true;
				previousOffset = offset;
				offset = wonFirstOffset;
				clampOffset();
				requestType = 1;
				if (!isPageLoaded(offset))
				{
					resumeScreen();
				}
				else
				{				
					refreshView();
				}
				break;
							
			case 203:
				scrollUpPending = false;
				if(dwinHeader != null)
				{
					scrollTo(dwinHeader);
					requestRepaint();
					return;
				}
				offset = dwinFirstOffset;
				clampOffset();
				requestType = 1;
				dwinForced = true;
				if (!isPageLoaded(offset))
				{
					resumeScreen();
				}
				else
				{				
					refreshView();
				}
				break;
			
			case 100:

				Product product = (Product) (getFocused().getUserData());
				
				if (product != null)
				{
					EbayMain.screenStack.push(new Object[]{null, null});
					BaseScreen.app.showScreen(23, new Object[]{product.getTitle(), product.getCode(), new Integer(2), null});
				}
				
				break;
			
			// Hiding marks the product viewed, so every later rebuild skips it while it keeps its
			// place in itemIndex.
			case 101:
				product = (Product) (getFocused().getUserData());
				if(product != null)
				{
					product.markViewed();
					
					getFocused().setVisible(false);
					
					refreshView();

				}
				break;
			
			// The removal runs inside loadData through resumeScreen, using selectedItem.
			case 102:
				product = (Product) (getFocused().getUserData());
				if(product != null)
				{
					selectedItem = product;
					requestType = 2;
					resumeScreen();
				}
				break;
			
			case 3:
				EbayMain.screenStack.push(new Object[]{null, null});
				BaseScreen.app.showScreen(10, new Object[]{new Integer(2), new Short((short) 0)});
				AppConfig.returnScreenId = 2;
			break;
			
			case 4:
				EbayMain.screenStack.push(new Object[]{null, null});
				BaseScreen.app.showScreen(99, new Object[]{new Integer(2), new Short((short) 5)});
			break;
			
			case 5:
				EbayMain.screenStack.push(new Object[]{null, null});
				BaseScreen.app.showScreen(99, new Object[]{new Integer(2), new Short((short) 7)});
			break;
			
			case 6:
				showConfirm(Strings.get("TEXT_EXIT_CLIENT"));
				
				break;
				
		}
	}
		 
	public void keyPressed(int keyCode)
	{
		// Keys are ignored until the first load finishes, and an open menu takes them before
		// anything else.
		if(!loaded)
		  return;
		
	if(menu.isActive())
			menu.handleKey(keyCode);
		else
		{			
			if(super.loginMode)
			{
				super.keyPressed(keyCode);
			}
			else
			{
				Widget focusedComponent = getFocused();
				
				int gameAction = 0;
				try
				{
					gameAction = this.getGameAction(keyCode);
				}
				catch(Exception e2) {}
				
				// Paging forward by key happens only when the next button is focused and lies
				// fully between header and footer. Until then the key scrolls normally.
				if (gameAction == Canvas.DOWN &&
					focusedComponent instanceof LayoutPanel && 
					focusedComponent.getValue() == ServiceScreen.okCommandId &&
					focusedComponent.fitsWithin(0, header.getHeight(), Form.screenWidth, getHeight() - footer.getHeight()))
				{
					if(offsetHistory != null && scrollHistory != null)
					{
						offsetHistory.push(new Integer(selectedIndex - 1));
						scrollHistory.push(new Integer(scrollOffset));
					}					
					requestType = 1;
					previousOffset = offset;
					offset = (short) (previousOffset + AppConfig.pageSize);
					clampOffset();
					if (!isPageLoaded(offset))
					{
						resumeScreen();
					}
					else
					{				
						refreshView();
					}
					return;
				}
				else if (gameAction == Canvas.UP &&
					focusedComponent instanceof LayoutPanel && 
					focusedComponent.getValue() == ServiceScreen.backCommandId &&
					focusedComponent.fitsWithin(0, header.getHeight(), Form.screenWidth, getHeight() - footer.getHeight()))
				{
					scrollUpPending = true;
					requestType = 1;
					previousOffset = offset;
					// Moves back one page, floored at 0, and sets scrollUpPending so focus lands
					// near the end of the previous page.
					offset = (short) (previousOffset - AppConfig.pageSize);
					if(offset <= 0)
					{
						offset = 0;
					}
					clampOffset();
					if (!isPageLoaded(offset))
					{
						resumeScreen();
					}
					else
					{				
						refreshView();
					}
					return;
				}
				
				super.keyPressed(keyCode);
			}
		}
	}
	
	
public void onShow(int messageCode)
{
	// Message code 4000 is ignored, and every other code reaches the parent as 0.
	if (messageCode == 4000)
	{		
		return;
	}
	else
	{
		super.onShow(0);	
	}
	
}

	
	/** Makes offset a valid offset, regardless of its value. */
	private void clampOffset()
	{
		// Recomputed so that pageRange follows any change to pageSize.
		pageRange = (short) (AppConfig.pageSize - 1);
		
		if (offset >= totalItems + AppConfig.pageSize) // If the user has scrolled below the last screen, scroll him back up to the previous one.
		{
			// With 23 items and pageSize 10, offset 40 becomes 13, while offset 30 is below 33 and
			// is kept. Fewer items than pageSize give a negative value, which the next check lifts
			// to 0.
			offset = (short) (totalItems - AppConfig.pageSize);
		}
		
		if (offset <= 0) // If the user has scrolled above the first screen, scroll him back down to the first one.
		{
			offset = 0;
		}
	}
	
	/**
	 * Turns an id list into placeholder products marked viewed and appends one unused token per
	 * id. Returns the count, or 0 for a null, empty or "0"-led list. Called once per section in
	 * order, so token positions follow the combined ordering.
	 */
	private short loadItems(String[] source, short section)
	{
		Token token;
		Product product;
		
		if (source != null && source.length > 0)
		{
			
			if (source[0].equals("0"))
				return 0;
			
			for(int i=0; i<source.length; i++)
			{
				token = new Token(source[i]);
				product = new Product();
				product.setImageData(placeholderOne());
				product.setCode(source[i]);
				product.setSection(section);
				product.markViewed();

				AppConfig.storeItem(product);
				
				AppConfig.watchedItems.addElement(token);
			}
			return (short) source.length;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Marks every token whose value equals the id, duplicates included.
	 */
	private void markItemLoaded(String uniqueId)
	{
		if (AppConfig.watchedItems == null)
		{
			return;
		}
		
		if (AppConfig.watchedItems.isEmpty())
		{
			return;
		}

		for(int i=0; i<AppConfig.watchedItems.size(); i++)
		{
			if(((Token) AppConfig.watchedItems.elementAt(i)).getValue().equals(uniqueId))
			{
				((Token) AppConfig.watchedItems.elementAt(i)).markUsed();

			}
		}	
			
	}

	/**
	 * True when every token in the page window is marked used. An empty or absent token list
	 * returns false, and an offset outside the list returns true, so no fetch is made. With 23
	 * tokens, offset 20 and pageSize 10, only tokens 20 to 22 are checked.
	 */
	private boolean isPageLoaded(short offset)
	{
		if (AppConfig.watchedItems == null)
		{
			return false;
		}
		
		if (AppConfig.watchedItems.isEmpty())
		{
			return false;
		}
		
		if (offset > AppConfig.watchedItems.size() || offset < 0)
		{
			return true;
		}
		
		int length = offset + AppConfig.pageSize;
		if(length > AppConfig.watchedItems.size()) length = AppConfig.watchedItems.size();
		for(int i=offset; i<length; i++)
		{

			if (!((Token) AppConfig.watchedItems.elementAt(i)).isUsed())
			{
				return false;
			}
		}
		
		return true;
	}
}
