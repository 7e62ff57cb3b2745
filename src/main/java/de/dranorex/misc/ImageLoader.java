/*
 * Background image loading for GUI image widgets, with a two-store record cache. Callers go
 * through loadImage or enqueueImage: local resources and cache hits are set at once on the calling
 * thread, and anything else is queued. The worker thread takes the head of the queue and tries the
 * cache, then the network, within a shared connection slot limit. On success it sets the image and
 * caches it, and on failure it retries a bounded number of times. The loader's own monitor guards
 * the queue and the record stores and carries the wait/notify wakeup. A watchdog timestamp lets
 * enqueueImage replace a worker that has not looped for three minutes.
 */
package de.dranorex.misc;

import de.dranorex.gui.Form;
import de.dranorex.gui.ImageWidget;
import de.ixmevo.misc.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// loads images in a background thread
public final class ImageLoader extends Thread implements RecordFilter {    
    /**
     * Entries are Object[5] arrays in that order, with Boolean and Integer wrappers; the worker
     * always serves element 0 first and removes it only on success or when its retries are used
     * up.
     */
    private Vector pending;   // queued requests: [url, widget, useCache, success, retryCount]
	private boolean running = true;
    
	/**
	 * When set, query strings are sent as a form-encoded POST body instead of in the URL.
	 */
	public static boolean usePost;
    public static int loadCount = 0;

    private static Object lock = new Object();

    // check for "stale" image loader:
    private static long lastActivity;
    /**
     * Set by readCached just before enumerating the url store, so that matches knows which URL to
     * look for.
     */
    private String currentUrl;
    public static boolean cacheEnabled = true;
    /**
     * When false, both record stores are closed after every cache read or write; the worker also
     * closes them whenever the queue is empty.
     */
    public static boolean keepStoreOpen = false;
    RecordStore urlStore = null;
    RecordStore imageStore = null;
    

	public ImageLoader() {
        pending = new Vector();
    }

    // load from cache if possible, or get off the net in background
    public static void loadImage(ImageWidget image, String url, boolean useCache, boolean success) {
        // A retry count of 2 allows up to three attempts: the count drops to 1, to 0, and then
        // below zero, when the entry is dropped.
        enqueueImage(Form.imageLoader, url, image, useCache, success, 2);
    }

    // queues an image for background loading
    private void queueImage(String url, ImageWidget image, boolean useCache, boolean success, int retryCount) {
        try {
            // Anything not starting with "http" is loaded at once as an application resource on
            // the caller's thread and never queued.
            if(!url.startsWith("http")) {
                // local resource
                image.setImage(Image.createImage(url));
                return;
            }

            if(useCache) {
                // first check if the requested image is in rms:
                byte[] iArr = readCached(url);
                // On a cache hit the image is set right away; with a null widget the bytes are
                // read but nothing else happens.
                if(iArr != null) {
                    if(image != null) {
                        image.setImage(Image.createImage(iArr, 0, iArr.length));
                    }
                    return;
                }
            }

            // otherwise stick it in the queue:
            synchronized(this) {
                // Any exception in this method, including a resource that cannot be found, is
                // swallowed, so the request simply has no effect.
                Object[] entry = new Object[5]; // url, image, useCache, success, retryCount
                entry[0] = url;
                entry[1] = image;
                entry[2] = new Boolean(useCache);
                entry[3] = new Boolean(success);
                entry[4] = new Integer(retryCount);
                pending.addElement(entry);
            }
        } catch(Exception e) {
        }
    }

    public static void enqueueImage(ImageLoader loader, String url, ImageWidget image, boolean useCache, boolean success, int retryCount) {
        // lastActivity is refreshed on each pass of the worker loop, and an idle worker wakes at
        // least every 20 seconds, so a gap over 180000 ms (3 minutes) means the worker is stuck in
        // a single request.
        if(lastActivity != 0 && System.currentTimeMillis() > lastActivity + 180000) {
            // loader stuck for 3 minutes: replace it by a new one
            AppConfig.releaseSlot();
            lastActivity = 0;
            // shutdown() only clears the running flag, so a worker blocked inside fetchUrl keeps
            // running until that call returns.
            Form.imageLoader.shutdown();
            // Checked before replacing the shared loader, so a caller that passed the old shared
            // instance gets the new one.
            boolean replaced = (loader == Form.imageLoader);
            Form.imageLoader = new ImageLoader();
            Form.imageLoader.start();
            if(replaced) loader = Form.imageLoader;
        }
        // Requests queued on the old loader are not moved to the new one; a request for the
        // replaced loader goes to the new one.
        loader.queueImage(url, image, useCache, success, retryCount);
        // wake up the main loader thread:
        synchronized(loader) {
            // Wakes the worker if it is sleeping in wait(20000) so the new entry is handled at
            // once.
            if(loader.isAlive()) loader.notify();
        }
    }

    // get an image off the net w/o any caching
    public byte[] fetchUrl(String url) throws IOException {
        HttpConnection hc = null;
        InputStream is = null;
        String q = null;
        byte[] dat = null;
        try {
            String u = url;
            // The part after the first '?' is kept as the query; with POST the URL is cut to the
            // base and the query becomes the body.
            int i = u.indexOf('?');
            String base = null;
            if(i < 0) { base = u; }
            else { base = u.substring(0, i); q = u.substring(u.indexOf('?')+1); }
            if(usePost) { u = base; }
            else if(q != null) { u = base+"?"+q; }
            // The connection is opened read-write only for POST so that a request body can be
            // written.
            hc = (HttpConnection)Connector.open(u, usePost ? Connector.READ_WRITE : Connector.READ, true);
            if(usePost && q != null) {
                hc.setRequestMethod(HttpConnection.POST);
                hc.setRequestProperty("Content-Length", String.valueOf(q.getBytes().length));
                hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = ((OutputConnection)hc).openOutputStream();
                os.write(q.getBytes());
                os.close();
            } else hc.setRequestMethod(HttpConnection.GET);
            // Any status other than 200 fails the whole fetch.
            if(hc.getResponseCode() != HttpConnection.HTTP_OK) { throw new IOException(); }
            is = ((InputConnection)hc).openInputStream();
            int len = -1;
            // The declared content length is optional; if it is missing or fails, len stays -1.
            try { len =  (int)(((ContentConnection)hc).getLength()); } catch(Exception e2) {}
            int bytesRead = 0;
            byte[] buf = null;
            ByteArrayOutputStream baos = null;
            // With a known length the buffer is sized to hold it in one read; otherwise it is read
            // in 255-byte chunks.
            if(len > 0) {
                baos = new ByteArrayOutputStream(len);
                buf = new byte[len];
            } else {
                baos = new ByteArrayOutputStream();
                buf = new byte[255];
            }
            while(true) {
                len = is.read(buf, 0, buf.length);
                if(len <= 0) break;
                baos.write(buf, 0, len);
                bytesRead += len;
            }
            // An empty body returns null rather than an empty array, which the worker treats as a
            // failed fetch.
            if(bytesRead > 0) dat = baos.toByteArray(); else dat = null;
        } catch(Exception e) { throw new IOException(); }
        finally {
            // The stream and the connection are closed whether the request succeeded or not.
            try { if(is != null) is.close(); } catch(Exception e) {}
            try { if(hc != null) hc.close(); } catch(Exception e) {}
        }
        return dat;
    }

    // check the queue of and load images
    public void run() {
        try {
            while(running) {
                // Refreshing this timestamp on each pass is what enqueueImage uses to decide
                // whether the worker is stuck.
                lastActivity = System.currentTimeMillis(); // loader still alive
                try {
                    // process the first pending request
                    int i = 0;
                    String url = null;
                    ImageWidget image = null;
                    int retryCount = -1;
                    boolean success = false;
                    // The size is read under the lock, and rechecked below, because callers add
                    // entries from other threads.
                    synchronized(this) { i = pending.size(); }
                    if(i > 0) {
                        Object[] entry = null;
                        synchronized(this) {
                            try {
                                // continue inside this block releases the lock and restarts the
                                // outer loop.
                                if(pending.size() < 1) continue;
                                entry = (Object[])pending.elementAt(0);
                                if(entry == null) continue;
                                url = (String)entry[0];
                                image = (ImageWidget)entry[1];
                                retryCount = ((Integer)entry[4]).intValue();
                                success = false;
                            } catch(Exception e) { continue; }
                        }

                        // outer exception is IOException only
                        try { 
                            // try to load the image now
                            // "/name.png" -or- "scheme://url" are valid references here!
                            if(url.startsWith("/")) {
                                // A leading "/" marks a bundled resource; a failure here sets no
                                // success and the entry is retried.
                                image.setImage(Image.createImage(url));
                                success = true;
                            } else if(url.startsWith("http")) {
                                byte[] iArr = null;
                                // entry[2] is the useCache flag stored by queueImage.
                                if(((Boolean)entry[2]).booleanValue()) {
                                    iArr = readCached(url);
                                }
                                // image wasn't cached, get it off the net
                                if(iArr == null) {
                                    // only max. X links at a time requested here:
                                    if(AppConfig.acquireSlot()) {
                                        // When no connection slot is free, nothing is fetched and
                                        // iArr stays null, so this pass counts as a failed
                                        // attempt.
                                        try { iArr = fetchUrl(url); } catch (Throwable e) { iArr = null; }
                                        AppConfig.releaseSlot();
                                    } 
                                    if(iArr == null)throw new IOException("IO");
                                    // An empty body or one starting with '<' (markup rather than
                                    // image data) is treated as a failed response.
                                    if(iArr.length == 0 || iArr[0] == '<') throw new IOException("Resp");
                                }
                                try {
                                    Image ico = Image.createImage(iArr, 0, iArr.length);
                                    if(image != null) image.setImage(ico);
                                    success = true;
                                    // Only images wider than 2 pixels are cached, and only when
                                    // the request asked for caching.
                                    if(ico.getWidth() > 2) {
                                        if(((Boolean)entry[2]).booleanValue()) writeCached(url, iArr);
                                    }
                                } catch(Exception e) {
                                }
                            }
                            if(success) {
                                // check whether the current screen shows the loaded widget
                                try {
                                    Displayable current = Form.display.getCurrent();
                                    if(current instanceof Form && image != null) {
                                        Form form = (Form)current;
                                        if(form.contains(image)) {
                                            if(!form.painting) {
                                            }
                                        }
                                    }
                                } catch(Exception e) { /* eats any error raised while checking the current screen */ }
                            }
                        } catch(IOException tie) { }

                        // On failure the stored retry count is lowered by one; the entry stays at
                        // the head of the queue, so it is tried again before any later request.
                        synchronized(this) {
                            if(success) {
                                pending.removeElement(entry);
                            } else {
                                if(--retryCount < 0) pending.removeElement(entry);
                                else entry[4] = new Integer(retryCount);
                            }
                        }
                        // go on with the next request, stores stay open meanwhile
                        continue;
                    }
                    
                    // Reached only when the queue is empty, so the record stores stay open during
                    // a run of requests and are closed once it is done.
                    closeStores();
					
                    long lastUpdate = System.currentTimeMillis();

                    if(pending.size() == 0) {
                        // hibernate 
                        try {
                            // Sleeps up to 20 seconds or until enqueueImage calls notify.
                            synchronized(this) { wait(20000); }
                        } catch(InterruptedException ie) { }
                    }
                } catch(Throwable e2) { }
            }
            // Zero tells enqueueImage that no worker is running and disables the stale check.
            lastActivity = 0; // loader finished
        } catch(Throwable t) {}
    }

	public void shutdown() {
        running = false;
    }

    // rms stuff for image loading:
    public boolean matches(byte[] array) {   // for url readout
        // Url records hold a 4-byte image record id followed by the URL bytes, so the URL text
        // starts at offset 4.
        return currentUrl.equals(new String(array, 4, array.length - 4));
    }

    // closes both record stores
    private synchronized void closeStores() {
        try {
            if(imageStore != null) imageStore.closeRecordStore();
            if(urlStore != null) urlStore.closeRecordStore();
        } catch(RecordStoreException rse) {}
        imageStore = null;
        urlStore = null;
    }

    // check for a cache entry before fetching the entire object off the net!
    public synchronized byte[] readCached(String url) {
        RecordEnumeration re = null;

        currentUrl = url;

        try {
            // The url store maps each URL to the id of the record in the img store that holds its
            // bytes.
            if(urlStore == null) urlStore = RecordStore.openRecordStore("url", true);
            if(urlStore.getNumRecords() > 0) {
                re = urlStore.enumerateRecords(this, null, false);
                if(!re.hasNextElement()) return null;
                byte[] b = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bis);
                // Only the first matching url record is used, and only its leading int, the img
                // record id, is read.
                int i = dis.readInt();
                dis.close();
                bis.close();
                b = null;
                
                if(imageStore == null) imageStore = RecordStore.openRecordStore("img", true);
                // If the url record points at a missing image record, the exception is swallowed
                // and null is returned.
                b = imageStore.getRecord(i);
                
                return b;
            }
        } catch(Exception e) {
        } finally {
            // The enumeration is released on every path, before the stores may be closed.
            if(re != null) re.destroy();
            if(!keepStoreOpen) closeStores();
        }

        return null;
    }

    public synchronized boolean writeCached(String url, byte[] record) {
        int recordId = -1;
        try {
            if(imageStore == null) imageStore = RecordStore.openRecordStore("img", true);
            // Writing is skipped unless the record plus a 1000-byte margin fits in the img store.
            if(imageStore.getSizeAvailable() < record.length+1000) return false;
            // The image bytes are stored first so their new record id can be written into the url
            // record.
            recordId = imageStore.addRecord(record, 0, record.length);

            byte[] b = url.getBytes();
            if(urlStore == null) urlStore = RecordStore.openRecordStore("url", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4 + b.length);
            DataOutputStream dos = new DataOutputStream(bos);
            // The record layout, a 4-byte id followed by the URL bytes, is what matches and
            // readCached expect.
            dos.writeInt(recordId);
            dos.write(b);
            b = bos.toByteArray();
            urlStore.addRecord(b, 0, b.length);
            return true;
        } catch(RecordStoreException rse) {
        } catch(IOException ioe) {
        } finally {
            if(!keepStoreOpen) closeStores();
        }
        return false;
    }
}
