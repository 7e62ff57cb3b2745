/*
 * Keeps application-wide settings, session state and cached item lists in static fields that
 * screens read and write directly, and adds helpers over them. storeItem and indexOfItem address
 * the four product lists by one number: 0 bidding, 1 watching, 2 won, 3 dwin. acquireSlot and
 * releaseSlot form a counting gate on concurrentThreads, guarded by lock, which admits at most
 * maxConcurrentThreads callers as long as each release follows a successful acquire. An instance
 * wraps a BaseScreen; when run, it loads that screen's data and then notifies any thread waiting
 * on the instance. reset clears session state and rereads handset settings from the application
 * properties.
 */
package de.ixmevo.misc;

import de.ixmevo.BaseScreen;
import de.ixmevo.Strings;
import de.ixmevo.objects.BaseRecord;
import de.ixmevo.objects.Product;
import de.ixmevo.objects.Token;

import java.util.Vector;

public class AppConfig implements Runnable {

	public static short mode=0;
	public static int retryCount=1;
	public static int colorSelection=0x0;
	public static boolean sound=true;
	public static boolean buyItEnabled=false;

	public static int pageSize=20;
	public static String iconsBigPath="/iconsbig/";
	public static String iconsSmallPath="/iconssmall/";
	public static String symbolsBigPath="/symbbig/";
	public static String symbolsSmallPath="/symbsmall/";
	public static int timeoutSeconds=30;
	public static boolean debugEnabled=false;
	public static int maxImageWidth=220;
	public static short maxImageHeight=240;

	public static int errorCounter=0;
	public static int jpegQuality=85;
	public static int defaultLimit=50;
	/**
	 * Copied from defaultLimit once, at class initialisation; later changes to defaultLimit do not
	 * carry over.
	 */
	public static int pageLimit=defaultLimit;
	public static String userName=null;
	public static String pin=null;
	public static boolean networkEnabled=true;
	public static boolean cacheEnabled=false;

	/**
	 * These are defaults only; reset replaces the two soft-key codes with the lsk and rsk
	 * application properties.
	 */
	public static int leftSoftKey=-6;
	public static int rightSoftKey=-7;
	public static int clearKey=-8;
	public static String defaultFlag="0";
	public static String enabledValue="1";
	public static boolean premiumFlag=false;
	public static String handsetModel="nokia";
	public static String useCommands="1";

	/**
	 * SplashCanvas shows the carrier title only when this is "1".
	 */
	public static String carrierBranding="0";

	public static boolean initialized=false;
	/**
	 * Monitor guarding concurrentThreads; acquireSlot waits on it and releaseSlot notifies it.
	 */
	private static Object lock=new Object();

	public static Vector workQueue=new Vector(10,1);

	public static String baseUrl="http://vendor.example";
	public static boolean pinRegistered;
	public static int userId=0;

	public static String version="00.00.00";
	public static String versionBuild="00.00.00";
	public static String versionDist="00.00.00";
	public static String appId=null;
	public static String sessionId=null;
	public static String updateUserName=null;

	public static String prevUrl=null;
	public static boolean modalityMode=false;

	public static int language=-1;
	public static String locale="en_US"; // Default locale
	public static String[] locales=null;
	public static boolean statusHandled=false;
	public static boolean activateCharamScreen=false;
	public static short pageIndex=0;
	/**
	 * reset restores this same value, and getSiteIndex maps it to index 0.
	 */
	public static short site=-23016;
	public static String currencyCode="USD";
	public static String distribution=null;
	public static String prevUrlParams=null;
	public static String partnerId="212";
	public static short resultCount=0;
	public static boolean loading=false;

	public static Vector searchCriteria=new Vector(0,1);
	public static Vector bookings=new Vector(0,1);
	public static Vector watchingItems=new Vector(0,1);
	public static Vector biddingItems=new Vector(0,1);
	public static Vector wonItems=new Vector(0,1);
	public static Vector dwinItems=new Vector(0,1);
	public static Vector watchedItems=new Vector(0,1);
	public static Vector recentItems=new Vector(0,1);

	public static short sortBy=0;
	public static short ahFilter=0;
	public static short startItem=0;
	public static short detailsType=0;
	public static short viewIndex=0;
	public static boolean refreshAlertsList=false;
	public static boolean confirmStatus=false;
	public static boolean lastScreen=false;
	public static boolean resumed=false;
	public static boolean huntAlerts=false;

	public static String[] carriers=null;
	public static String selectedCarrier=null;
	public static short selectedIndex=-1;
	public static int httpStatus=-1;
	public static boolean showKeys=false;
	public static short focusedIndex=-1;
	public static String advertisingString=null;
	public static String prevErrorMessage=null;

	public static short titleLength=40;
	public static short retries=4;
	public static short historySize=15;
	public static short resultsPerPage=20;
	public static short maxItems=100;
	public static int sessionTimeout=600;
	public static long lastUpdate=0L;
	public static String jpegExtension="jpg";
	public static String pngExtension="png";

	/**
	 * run sets this when loading throws, so the error is kept instead of ending the thread.
	 */
	private Throwable threadError;
	private boolean terminated;
	private BaseScreen screen;
	/**
	 * Stays 0 unless assigned, and 0 is the only value run acts on.
	 */
	private int action;

	public static long startTime=-1L;
	public static Object monitor=new Object();
	public static boolean newVersion=false;
	public static Product[] products=null;
	public static int categoryIndex=0;
	public static String minPrice="0";
	public static String maxPrice="0";
	public static short sortOrder=4;
	public static short filterMode=2;
	public static String endsIn="0";
	public static int numItems=0;
	/**
	 * Number of slots currently held through acquireSlot.
	 */
	private static int concurrentThreads;
	public static int maxConcurrentThreads=3;

	public static String password=null;
	public static boolean firstStart=false;
	public static boolean createPin=false;
	public static boolean pictureDownload=true;
	/** Bandwidth choice 0..2, the index into LocaleConfig.maxPictures for the pictures per request. */
	public static int bandwidth=0;
	/** Settings changes not yet sent; -1 or null means unchanged. */
	public static String newPin=null;
	public static short newSite=-1;
	public static int newLanguage=-1;
	public static int newPictureDownload=-1;
	public static boolean pinChanged=false;
	public static boolean languageChanged=false;
	public static boolean siteChanged=false;
	public static boolean pictureDownloadChanged=false;
	public static boolean dirty=false;
	/** The screen that Settings returns to after a PIN has been created. */
	public static int returnScreenId=0;
	/** What to do once the login form is filled in. */
	public static int nextStep=0;
	/** The alert counter that the title bar shows. */
	public static short badgeCount=0;
	public static boolean counterEnabled=true;
	public static boolean alertsDisabled=false;
	public static Vector receivedAlerts=new Vector(0,1);
	public static int totalAlerts=0;
	/** Record 16: the item counts of the four My page sections. */
	public static short biddingCount=0;
	public static short watchingCount=0;
	public static short wonCount=0;
	public static short dwinCount=0;
	public static boolean cacheLoaded=false;
	/** Keywords of record 10. */
	public static String[] popularKeywords=null;
	public static int listImageWidth=0;
	public static int contentWidth=0;
	public static String iconSet=null;
	public static String symbolSet=null;
	public static boolean altIconSet=false;
	public static boolean altSymbolSet=false;
	public static int updateChoice=0;
	/** Download address of an update, from the alert poller. */
	public static String serverUrl=null;
	public static boolean clearOnReset=false;
	public static int savedPage=1;
	public static Object selectedObject=null;

	/**
	 * Clears session fields and the watched, search, booking, watching, bidding, dwin and won
	 * lists; recentItems and receivedAlerts keep their contents. lastUpdate becomes -1 here, while
	 * its initial value is 0.
	 */
	public static void reset() {

		sessionId=null;
		appId="1";
		selectedCarrier=null;
		prevUrl=null;
		prevUrlParams=null;
		language=-1;
		locale="en_US";
		updateUserName=null;
		statusHandled=false;
		activateCharamScreen=false;
		modalityMode=false;
		refreshAlertsList=false;
		sortBy=0;
		startItem=0;
		ahFilter=0;
		detailsType=0;
		site=-23016;
		resultCount=0;
		lastUpdate=-1L;

		watchedItems.removeAllElements();
		searchCriteria.removeAllElements();
		bookings.removeAllElements();
		watchingItems.removeAllElements();
		biddingItems.removeAllElements();
		dwinItems.removeAllElements();
		wonItems.removeAllElements();
		carriers=null;

		// The reads run in order inside one try, so the first failure silently skips the rest. A
		// missing property gives null, which parseInt or trim reject. Example: without rsk,
		// leftSoftKey is updated, but rightSoftKey, distribution, handsetModel and partnerId keep
		// their old values.
		try {
			leftSoftKey=Integer.parseInt(BaseScreen.app.getAppProperty("lsk"));
			rightSoftKey=Integer.parseInt(BaseScreen.app.getAppProperty("rsk"));
			distribution=BaseScreen.app.getAppProperty("distribution");
			handsetModel=BaseScreen.app.getAppProperty("handset").trim().toLowerCase();
			partnerId=BaseScreen.app.getAppProperty("partner");
		} catch(Exception e) {
		}
	}

	public AppConfig(BaseScreen screen) {
		this.screen=screen;
	}

	public void run() {

		// Work happens only for action 0, and only while the screen is not active.
		try {
			if(action==0) {
				if(!screen.active)
					screen.loadData();
			}

			this.terminated=true;
		} catch(Throwable t) {
			this.threadError=t;
		}

		// Set again here so terminated is also true after a Throwable, before waiters are woken.
		this.terminated=true;
		// notify needs this instance's monitor; it wakes one thread waiting on this object for the
		// load to finish.
		synchronized(this) {
			this.notify();
		}
	}

	/**
	 * watchedItems holds Token objects compared by getValue; only the first match is removed.
	 */
	public static void removeWatchedItem(String itemNumber) {

		if(watchedItems==null)
			return;

		if(watchedItems.isEmpty())
			return;

		for(int i=0;i<watchedItems.size();i++)
			if(((Token)watchedItems.elementAt(i)).getValue().equals(itemNumber)) {
				watchedItems.removeElementAt(i);
				break;
			}
	}

	/**
	 * Removes only the first watching Product whose code equals key.
	 */
	public static void removeItemByKey(String key) {

		for(int i=0;i<watchingItems.size();i++)
			if(((Product)watchingItems.elementAt(i)).getCode().equals(key)) {
				watchingItems.removeElementAt(i);
				break;
			}
	}
	/**
	 * Returns true after taking a slot, or false once 20 waits of up to 10 s each pass without a
	 * free slot. Every pass counts, including one woken early by releaseSlot, so with all slots
	 * taken the pass at i=21 returns false after about 200 s. Each true result must be paired with
	 * one releaseSlot.
	 */
	public static boolean acquireSlot() {

        int i=0;
        while(true) {
            i++;
            synchronized(lock) {
                if(concurrentThreads<maxConcurrentThreads) {
                    concurrentThreads++;
                    return true;
                } else
                    if(i<=20)
                        try {
                            lock.wait(10000L);
                        } catch(Exception e) {
                        }
                    else
                        return false;
            }
        }
    }

    public static void releaseSlot() {

        synchronized(lock) {
            concurrentThreads--;
            // Caps the count when maxConcurrentThreads was lowered while slots were held.
            if(concurrentThreads>maxConcurrentThreads)
            	concurrentThreads=maxConcurrentThreads;
            // Wakes one waiter in acquireSlot so it rechecks the count.
            lock.notify();
        }
    }

	/**
	 * Checks only the watching list, type 1.
	 */
	public static boolean hasItem(String code) {

		if(indexOfItem(code,(short)1)!=-1)
			return true;
		else
			return false;
	}

	/**
	 * Replaces an item with the same code in place, keeping its position, or appends it while the
	 * list holds fewer than maxItems. The section selects the list.
	 */
	public static void storeItem(Product item) {

		// k is the size before any change, so an existing code is replaced even when the list is
		// full. Example: with 100 items, a new code is dropped silently, while an existing one is
		// replaced at its index. Sections other than 0 to 3 store nothing.
		int k=0,i=-1;
		switch(item.getSection()) {
		case 0:
			if(biddingItems!=null)
				k=biddingItems.size();

			i=indexOfItem(item.getCode(),(short)0);
			if(i!=-1) {
				biddingItems.removeElementAt(i);
				biddingItems.insertElementAt(item,i);
			}
			if(i==-1 && k<maxItems)
				biddingItems.addElement(item);

			break;
		case 1:
			if(watchingItems!=null)
				k=watchingItems.size();

			i=indexOfItem(item.getCode(),(short)1);
			if(i!=-1) {
				watchingItems.removeElementAt(i);
				watchingItems.insertElementAt(item,i);
			}
			if(i==-1 && k<maxItems)
				watchingItems.addElement(item);

			break;
		case 2:
			if(wonItems!=null)
				k=wonItems.size();

			i=indexOfItem(item.getCode(),(short)2);
			if(i!=-1) {
				wonItems.removeElementAt(i);
				wonItems.insertElementAt(item,i);
			}
			if(i==-1 && k<maxItems)
				wonItems.addElement(item);

			break;
		case 3:
			if(dwinItems!=null)
				k=dwinItems.size();

			i=indexOfItem(item.getCode(),(short)3);
			if(i!=-1) {
				dwinItems.removeElementAt(i);
				dwinItems.insertElementAt(item,i);
			}
			if(i==-1 && k<maxItems)
				dwinItems.addElement(item);
		}
	}

	/**
	 * The type uses the same numbering as the section in storeItem; returns -1 when nothing matches.
	 */
	public static int indexOfItem(String code,short type) {

		// A linear scan that returns the first matching index; types outside 0 to 3 also give -1.
		int index=-1;
		switch(type) {
		case 0:
			if(biddingItems==null)
				return index;

			if(biddingItems.isEmpty())
				return index;

			for(int i=0;i<biddingItems.size();i++)
				if(((Product)biddingItems.elementAt(i)).getCode().equals(code))
					return i;

			break;
		case 1:
			if(watchingItems==null)
				return index;

			if(watchingItems.isEmpty())
				return index;

			for(int i=0;i<watchingItems.size();i++)
				if(((Product)watchingItems.elementAt(i)).getCode().equals(code))
					return i;

			break;
		case 2:
			if(wonItems==null)
				return index;

			if(wonItems.isEmpty())
				return index;

			for(int i=0;i<wonItems.size();i++)
				if(((Product)wonItems.elementAt(i)).getCode().equals(code))
					return i;

			break;
		case 3:
			if(dwinItems==null)
				return index;

			if(dwinItems.isEmpty())
				return index;

			for(int i=0;i<dwinItems.size();i++)
				if(((Product)dwinItems.elementAt(i)).getCode().equals(code))
					return i;
		}

		return index;
	}

	/**
	 * Searches only watchingItems and returns the first Product with that code, or null.
	 */
	public static Product findItem(String itemNumber) {

		if(watchingItems.isEmpty())
			return null;

		for(int i=0;i<watchingItems.size();i++)
			if(((Product)watchingItems.elementAt(i)).getCode().equals(itemNumber))
				return (Product)watchingItems.elementAt(i);

		return null;
	}

	/**
	 * Looks only in biddingItems.
	 */
	public static boolean containsPrimaryItem(String itemNumber) {

		if(biddingItems.isEmpty())
			return false;

		for(int i=0;i<biddingItems.size();i++)
			if(((Product)biddingItems.elementAt(i)).getCode().equals(itemNumber))
				return true;

		return false;
	}

	/**
	 * Returns the first booking whose matchesId accepts the number, or null.
	 */
	public static BaseRecord findBooking(String itemNumber) {

		if(bookings.isEmpty())
			return null;

		int n=bookings.size();
		for(int i=0;i<n;i++)
			if(((BaseRecord)bookings.elementAt(i)).matchesId(itemNumber))
				return (BaseRecord)bookings.elementAt(i);

		return null;
	}

	public static void removeBooking(String itemNumber) {

		if(bookings.isEmpty())
			return;

		// Removes matches during one forward scan; size is reread on each pass because a removal
		// shifts later entries down.
		for(int i=0;i<bookings.size();i++)
			if(((BaseRecord)bookings.elementAt(i)).matchesId(itemNumber))
				bookings.removeElementAt(i);
	}

	public static void replaceBooking(BaseRecord category,String itemNumber) {

		if(bookings.isEmpty())
			return;

		// setElementAt keeps the list length, so every match is overwritten in place by the given
		// record.
		for(int i=0;i<bookings.size();i++)
			if(((BaseRecord)bookings.elementAt(i)).matchesId(itemNumber))
				bookings.setElementAt(category,i);
	}

	/**
	 * Builds the text from days, hours and minutes in the first three fields, skipping fields that
	 * are exactly "00"; parseInt drops leading zeros. Example: {"01","00","05","30"} gives
	 * TEXT_ENDS + ": 1" + TEXT_DAYS + " 5" + TEXT_MINS. When nothing was added, a fourth field
	 * other than "00" gives the under-one-minute text, and "00" gives TEXT_HAS_ENDED.
	 */
	public static String formatTimeLeft(String[] timeLeft) {

		try {
			StringBuffer buffer=new StringBuffer();

			// A null or shorter array leaves the buffer empty, so timeLeft[3] then throws and the
			// catch returns "". Non-numeric fields end the same way. A field of "0" is not skipped
			// and prints as 0.
			if(timeLeft!=null)
				if(timeLeft.length>3) {
					if(!timeLeft[0].equals("00"))
						buffer.append(""+Integer.parseInt(timeLeft[0])+Strings.get("TEXT_DAYS")+" ");
					if(!timeLeft[1].equals("00"))
						buffer.append(""+Integer.parseInt(timeLeft[1])+Strings.get("TEXT_HOURS")+" ");
					if(!timeLeft[2].equals("00"))
						buffer.append(""+Integer.parseInt(timeLeft[2])+Strings.get("TEXT_MINS")+" ");
				}

			if(buffer.length()==0) {
				if(!timeLeft[3].equals("00"))
					return Strings.get("TEXT_ENDS")+": <1"+Strings.get("TEXT_MINS")+" ";
				else
					return Strings.get("TEXT_HAS_ENDED");
			} else
				return Strings.get("TEXT_ENDS")+": "+buffer.toString();

		} catch(Throwable t) {
		}

		return "";
	}

	/**
	 * Maps the seven known site codes to indexes 0 to 6; any other code falls back to 0, the index
	 * of the default site.
	 */
	public static short getSiteIndex() {
		switch(site) {
		case -23020:
			return 6;
		case -23019:
			return 3;
		case -23018:
			return 4;
		case -23017:
			return 5;
		case -23016:
			return 0;
		case -23015:
			return 2;
		case -23014:
			return 1;

		default:
			return 0;
		}
	}

	/**
	 * Accepts both the underscore and the hyphen form and returns 0 to 6, or -1 for anything else;
	 * lcl must not be null.
	 */
	public static int localeIndex(String lcl) {

		if(lcl.equals("en_US") || lcl.equals("en-US"))
			return 0;

		if(lcl.equals("en_GB") || lcl.equals("en-GB"))
			return 1;

		if(lcl.equals("de_DE") || lcl.equals("de-DE"))
			return 2;

		if(lcl.equals("fr_FR") || lcl.equals("fr-FR"))
			return 3;

		if(lcl.equals("es_ES") || lcl.equals("es-ES"))
			return 4;

		if(lcl.equals("it_IT") || lcl.equals("it-IT"))
			return 5;

		if(lcl.equals("en_IE") || lcl.equals("en-IE"))
			return 6;

		return -1;
	}

	public static char getDecimalSeparator() {

		short sep=getSiteIndex();
		// Site indexes 0, 1 and 4 use '.', and all others use ','. Example: the default site gives
		// index 0 and '.', while site -23019 gives index 3 and ','.
		return (sep!=0 && sep!=1 && sep!=4)?',':'.';
	}

	/**
	 * True only for strings of at least nine characters that are all digits: "123456789" passes,
	 * while "12345678" and "12345678a9" fail.
	 */
	public static boolean isNumeric(String str) {

		if(str.length()<9)
			return false;

		boolean numeric=true;
		for(int i=0;i<str.length();i++)
			if(!Character.isDigit(str.charAt(i))) {
				numeric=false;
				break;
			}

		return numeric;
	}

	/**
	 * A null replacement becomes a single space.
	 */
	public static String replaceAll(String source,String pattern,String replacement) {

		if (source==null) return source;
		if (pattern==null) return source;
		if (replacement==null) replacement=" ";

		int index=source.indexOf(pattern);
		while(index!=-1) {
			source=source.substring(0,index)+replacement+source.substring(index+pattern.length());
			// The search resumes after the inserted text, so a replacement that contains the
			// pattern is not rescanned: replacing "-" with "--" in "a-b" gives "a--b".
			index=source.indexOf(pattern,index+replacement.length());
		}

		return source;
	}
}
