/*
 * Renders PDF pages for display on Android and keeps a size-budgeted cache of each page's render
 * objects, preview bitmaps, thumbnails, text blocks and decoded image bitmaps. Three worker
 * threads, each started on its first command, do the heavy work: a loader that renders the focus
 * page, nearby pages and thumbnails; a refiner that re-decodes images at a finer scale after a
 * zoom; and a blocker that builds text blocks and links. Each worker waits on its own command
 * object, which a poster method overwrites and notifies, so a worker only ever picks up the newest
 * request. Posting a command can raise that worker's cancel flag, which pdfCancelled reports back
 * by thread identity, and renderLock serializes every use of the single shared RenderOutputDev.
 * loadFile or loadMem must run before any page work, because they create the document, page cache
 * and annotation list that everything else reads, and close stops all three workers before it
 * tears those caches down.
 */
package com.cylevex.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;

import com.cylevex.reader.blocker.BlockObj;
import com.cylevex.reader.blocker.Blocker;
import com.cylevex.reader.blocker.CharObj;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.blocker.ReflowBlockObj;
import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.cpdf.PdfForm;
import com.cylevex.reader.fofi.FoFiBase;
import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.EncodedImage;
import com.cylevex.reader.render.FontObj;
import com.cylevex.reader.render.GroupObj;
import com.cylevex.reader.render.ImageObj;
import com.cylevex.reader.render.MarkObj;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.PageBitmapObj;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;
import com.cylevex.reader.render.XYDimension;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the PDFObserver of both the document and its own RenderOutputDev. It answers
 * cancellation per worker thread and filters progress before passing it on to the application's
 * observer.
 */
public class CpdfRender extends CpdfInfo implements PDFObserver {
    /**
     * Loader commands. STOP ends the loader loop. COLORMODE first drops previews, thumbnails and
     * glyph caches and then runs a normal pass. LOADPAGE and THUMBNAILS both run the normal load
     * pass and differ only in how setNewLoaderCmd decides on cancelling.
     */
    private static final int LOADERCMD_STOP = 1;
    private static final int LOADERCMD_LOADPAGE = 2;
    private static final int LOADERCMD_COLORMODE = 3;
    private static final int LOADERCMD_THUMBNAILS = 4;
    /**
     * Each flag is raised by the matching command poster and reported by pdfCancelled only on its
     * own worker thread. Each worker lowers its flag before starting a unit of work, so only a
     * command posted during that work aborts it.
     */
    public boolean bLoadPageCancelled, bBlockPageCancelled, bRefinePageCancelled;
    /**
     * Gets filtered progress from pdfUpdate and answers pdfCancelled for any thread that is not
     * one of the three workers. pauseLoading swaps it and resumeLoading restores it.
     */
    private PDFObserver parentPdfObserver;
    /**
     * Byte budget for the page cache. When it is 0 or less, the loader plans only the requested
     * page, and the preview images are not cached.
     */
    private int pageCacheSize;
    private int maxPagesToCache;
    private int previewBitmapSize;
    private int pageBitmapSize;
    private int thumbnailBitmapSize;
    private boolean thumbnailsVisible;
    private boolean bitmapCacheEnabled;
    private PageCache pageCache;
    /**
     * Page the user is viewing. setNewLoaderCmd sets it before posting, so a loader pass already
     * running sees the change at once in its priority, preview and forwarding checks.
     */
    private int focusPageNum;
    private int numPages;
    private PdfAnnotList annotList;
    private PdfForm pdfForm;
    
    private RenderOutputDev renderOut;
    private ColorMode colorMode;
    private Hashtable<Integer, WeakReference<FontObj>> fontObjCache;

    /**
     * Mailbox between setNewLoaderCmd and the loader thread, read and written under its own
     * monitor. bNewCommand stays true until the loader takes the command, so a second post before
     * then simply replaces the first.
     */
    private class PageLoadInfo {
        int command;
        int pageNum;
        int hUserDPI, vUserDPI, hDevDPI, vDevDPI, screenWidth, screenHeight;
        boolean bReadMode;
        boolean bBlockPage;
        boolean bNewCommand = false;
    }
    /**
     * Screen size of the command being loaded, copied out by the loader. PageCache.addToCache
     * reads it to size images while a page is being rendered.
     */
    private int loadingScreenWidth, loadingScreenHeight;
    private PageLoadInfo pageLoadInfo;
    Thread loaderThread;

    private static final int BLOCKERCMD_STOP = 1;
    private static final int BLOCKERCMD_SETPAGE = 2;
    private static final int BLOCKERCMD_BLOCKPAGE = 3;
    /**
     * Blocker mailbox, following the same one-slot overwrite rule as PageLoadInfo.
     */
    private class PageBlockInfo {
        int command;
        int pageNum;
        boolean bNewCommand = false;
        boolean bReadMode;
    }
    private PageBlockInfo pageBlockInfo;
    Thread blockerThread;

    private static final int REFINERCMD_STOP = 1;
    private static final int REFINERCMD_SETPAGE = 2;
    private static final int REFINERCMD_SETZOOM = 3;
    /**
     * Refiner mailbox, following the same one-slot overwrite rule; loadImage reads bReadMode from
     * it directly.
     */
    private class PageRefineInfo {
        int command;
        int pageNum;
        int hUserDPI, vUserDPI, hDevDPI, vDevDPI, screenWidth, screenHeight;
        boolean bReadMode;
        boolean bNewCommand = false;
    }
    private PageRefineInfo pageRefineInfo;
    Thread refinerThread;

    /**
     * Snapshots taken by pauseLoading and replayed, then cleared, by resumeLoading. While
     * savedPageLoadInfo is set, isPausedPage shields its page from every eviction in PageCache.
     */
    private PageLoadInfo savedPageLoadInfo;
    private PageBlockInfo savedPageBlockInfo;
    private PageRefineInfo savedPageRefineInfo;
    private PDFObserver savedPdfObserver;

    /**
     * A single bitmap that is redrawn for whichever page is in focus. The loader compresses it
     * into previews, and getPageBitmap hands it out only when both its page and its color mode
     * still match.
     */
    private PageBitmapObj reusedPageBitmapObj;
    private PageBitmapObj reusedThumbnailBitmapObj;
    /**
     * Page each worker is working on, or 0 when idle. The command posters compare against these to
     * decide whether to raise a cancel flag.
     */
    private int loadingPageNum, blockingPageNum, refiningPageNum;
    /**
     * Set only while loadPageText is rendering. On that thread it makes pdfCancelled return false
     * and keeps pdfUpdate silent.
     */
    private Thread loadPageTextThread;

    /**
     * Held around every displayPage call and every read of its results, because the loader, its
     * thumbnail path and loadPageText all share the one renderOut.
     */
    private ReentrantLock renderLock = new ReentrantLock();
    private PDFObserver loadPageTextPdfObserver;
    /**
     * The upper bound and the fallback for maxPagesToCache. The size constants are defaults that
     * apply when the constructor gets a non-positive value.
     */
    private static final int MAX_PAGES_TO_CACHE = 15;
    private static final int PREVIEW_QUALITY = 80;
    private static final int DEF_PAGEBITMAPSIZE = 2000000;
    private static final int DEF_PREVIEWBITMAPSIZE = 500000;
    private static final int DEF_THUMBNAILBITMAPSIZE = 2500;

    /**
     * Page numbers the UI wants thumbnails for. The range setter keeps it ascending, which
     * setLoadPageCancelled's binary search depends on.
     */
    private int[] thumbnailArray;
    private Hashtable<Integer, Bitmap> thumbnailCache;
    /**
     * Thumbnail pages whose load was cancelled. getNextThumbnail skips them, so the loader does
     * not retry them forever.
     */
    private Vector<Integer> thumbnailIgnoreList;

    public CpdfRender (int pageCacheSizeA, int maxPagesToCacheA, int previewBitmapSizeA, int pageBitmapSizeA, boolean bitmapCacheEnabledA, ColorMode colorModeA) {
        super(null);
        thumbnailArray = new int[0];
        thumbnailCache = new Hashtable<Integer, Bitmap>();
        thumbnailIgnoreList = new Vector<Integer>();
        pageCacheSize = pageCacheSizeA;
        // A request outside 1..15 falls back to 15. For example, 0 or 20 gives 15, while 6 stays
        // 6.
        if ((maxPagesToCacheA < 1) || (maxPagesToCacheA > MAX_PAGES_TO_CACHE)) {
            maxPagesToCache = MAX_PAGES_TO_CACHE; 
        } else {
            maxPagesToCache = maxPagesToCacheA; 
        }
        if (previewBitmapSizeA > 0) {
            previewBitmapSize = previewBitmapSizeA;        
        } else {
            previewBitmapSize = DEF_PREVIEWBITMAPSIZE;
        }
        if (pageBitmapSizeA > 0) {
            pageBitmapSize = pageBitmapSizeA;
        } else {
            pageBitmapSize = DEF_PAGEBITMAPSIZE;
        }
        thumbnailBitmapSize = DEF_THUMBNAILBITMAPSIZE;
        bitmapCacheEnabled = bitmapCacheEnabledA;
        colorMode = colorModeA;
        fontObjCache = new Hashtable<Integer, WeakReference<FontObj>>();
        reusedPageBitmapObj = new PageBitmapObj();
        reusedThumbnailBitmapObj = new PageBitmapObj();
        // Routes renderOut's progress and cancellation checks back through this object, so they
        // are filtered by thread like all other work.
        renderOut = new RenderOutputDev(this);
        renderOut.pdfObserver = this;
        focusPageNum = 0;
    }
    
    /**
     * Writes under the cache's monitor, which getThumbnailBitmap and the eviction code also hold.
     */
    private void addThumbnailToCache(int pageNum, Bitmap thumbnail) {
        synchronized(thumbnailCache) {
            thumbnailCache.put(pageNum, thumbnail);
        }
    }

    /**
     * Recycles every cached thumbnail before emptying the table, so the bitmap memory is released
     * now rather than at garbage collection.
     */
    private void clearThumbnailCache() {
        synchronized(thumbnailCache) {
            Enumeration<Bitmap> en = thumbnailCache.elements();
            while (en.hasMoreElements()) {
                Bitmap bm = en.nextElement();
                if (bm != null) {
                    bm.recycle();
                }
            }
            thumbnailCache.clear();
        }
    }

    /**
     * Returns the first page in thumbnailArray that has no cached thumbnail, is not in error and
     * is not ignored. It returns 0 when there is none or thumbnails are hidden; 0 works as a
     * sentinel because pages are numbered from 1.
     */
    private int getNextThumbnail() {
        int nextThumbnail = 0;
        if (thumbnailsVisible) {
            synchronized(thumbnailArray) {
                for (int i=0; i<thumbnailArray.length; i++) {
                    int pageNum = thumbnailArray[i];
                    if (!thumbnailCache.containsKey(pageNum)) {
                        if (!pageCache.getPageError(pageNum)) {
                            if (!thumbnailIgnoreList.contains(pageNum)) {
                                nextThumbnail = pageNum;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return nextThumbnail;
    }

    /**
     * Serves a cached thumbnail, or else derives one on the spot by scaling down the page's
     * preview image. It returns null when neither a thumbnail nor a usable preview exists.
     */
    public Bitmap getThumbnailBitmap(int pageNum) {
        Bitmap thumbnail;
        synchronized(thumbnailCache) {
            thumbnail = thumbnailCache.get(pageNum);
            if (thumbnail == null) {
                EncodedImage previewImage = pageCache.getPreviewImage(pageNum);
                if (previewImage != null) {
                    Bitmap previewBitmap = previewImage.getBitmap();
                    if (previewBitmap != null) {
                        // Locks the preview bitmap and checks that it is not recycled before
                        // copying from it, because another path may recycle it.
                        synchronized(previewBitmap) {
                            if (!previewBitmap.isRecycled()) {
                                // calculateScaling fits the page into the thumbnail pixel budget.
                                // Entries 1 and 2 of its result are used as the target width and
                                // height.
                                int[] scaling = PageBitmapObj.calculateScaling(pageCache.getPageWidth(pageNum), pageCache.getPageHeight(pageNum), thumbnailBitmapSize);
                                thumbnail = Bitmap.createScaledBitmap(previewBitmap, scaling[1], scaling[2], true);
                                addThumbnailToCache(pageNum, thumbnail);
                            }
                        }
                    }
                }
            }
        }
        return thumbnail;
    }

    public int getThumbnailArrayCount() {
        return thumbnailArray.length;
    }

    /**
     * Takes the caller's array as given; null becomes an empty array. Unlike the range form, it
     * evicts no cached thumbnails.
     */
    public void setThumbnailArray(int[] thumbnailArrayA) {
        synchronized(thumbnailArray) {
            if (thumbnailArrayA != null) {
                thumbnailArray = thumbnailArrayA;
            } else {
                thumbnailArray = new int[0];
            }
        }
        thumbnailStateChanged();
    }

    /**
     * Rebuilds the array as a consecutive range only when the count or the first page differs. For
     * example, pages 5..12 give 8 entries, 5,6,...,12.
     */
    public void setThumbnailArray(int firstThumbPageNum, int lastThumbPageNum) {
        boolean changed = false;
        synchronized(thumbnailArray) {
            int numThumbnails = lastThumbPageNum - firstThumbPageNum + 1;
            if (thumbnailArray.length != numThumbnails) {
                changed = true;
            } else if (thumbnailArray.length > 0) {
                if (thumbnailArray[0] != firstThumbPageNum) {
                    changed = true;
                }
            }
            if (changed) {
                synchronized(thumbnailCache) {
                    Enumeration<Integer> en = thumbnailCache.keys();
                    while (en.hasMoreElements()) {
                        int pageNum = en.nextElement();
                        // Thumbnails for pages that leave the new range are recycled and dropped.
                        // Ones still in range are kept and not rendered again.
                        if (pageNum < firstThumbPageNum || pageNum > lastThumbPageNum) {
                            Bitmap bm = thumbnailCache.get(pageNum);
                            if (bm != null) {
                                bm.recycle();
                            }
                            thumbnailCache.remove(pageNum);
                        }
                    }
                }
                thumbnailArray = new int[numThumbnails];
                for (int i=0; i<numThumbnails; i++) {
                    thumbnailArray[i] = firstThumbPageNum + i;
                }
            }
        }
        if (changed) {
            thumbnailStateChanged();
        }
    }

    /**
     * A size change invalidates every thumbnail, because all of them were scaled for the old
     * budget.
     */
    public void setThumbnailBitmapSize(int thumbnailBitmapSizeA) {
        if (thumbnailBitmapSize != thumbnailBitmapSizeA) {
            thumbnailBitmapSize = thumbnailBitmapSizeA;
            clearThumbnailCache();
            thumbnailStateChanged();
        }
    }

    public void setThumbnailVisibility(boolean thumbnailsVisibleA) {
        thumbnailsVisible = thumbnailsVisibleA;
        thumbnailStateChanged();
    }
    
    /**
     * Reposts the current load command as THUMBNAILS, which wakes the loader for a fresh pass that
     * sees the new thumbnail state. Nothing happens before the loader has been started.
     */
    private void thumbnailStateChanged() {
        if (pageLoadInfo != null) {
            setNewLoaderCmd(LOADERCMD_THUMBNAILS, pageLoadInfo.pageNum, pageLoadInfo.hUserDPI,     
                    pageLoadInfo.vUserDPI, pageLoadInfo.hDevDPI, pageLoadInfo.vDevDPI, 
                    pageLoadInfo.screenWidth, pageLoadInfo.screenHeight, pageLoadInfo.bReadMode, pageLoadInfo.bBlockPage);
        }
    }
    
    /**
     * True only for the page of a paused load. PageCache's eviction loops skip such a page so that
     * its data survives until resumeLoading.
     */
    private boolean isPausedPage(int pageNum) {
        boolean isPausedPage = false;
        if (savedPageLoadInfo != null) {
            if (savedPageLoadInfo.pageNum == pageNum) {
                isPausedPage = true;
            }
        }
        return isPausedPage;
    }
    
    /**
     * Copies field by field rather than keeping references, because later posts keep writing into
     * the live info objects. Posting stays open while paused; the swapped observer only changes
     * who gets updates and cancellation questions.
     */
    public void pauseLoading(PDFObserver pdfObserver) {
        // copy pageBlockInfo, pageRefineInfo, and pageLoadInfo 
        if (pageBlockInfo != null) {
            savedPageBlockInfo = new PageBlockInfo();
            savedPageBlockInfo.command = pageBlockInfo.command;
            savedPageBlockInfo.pageNum = pageBlockInfo.pageNum;
            savedPageBlockInfo.bReadMode = pageBlockInfo.bReadMode;
        }
        if (pageRefineInfo != null) {
            savedPageRefineInfo = new PageRefineInfo();
            savedPageRefineInfo.command = pageRefineInfo.command;
            savedPageRefineInfo.pageNum = pageRefineInfo.pageNum;
            savedPageRefineInfo.hUserDPI = pageRefineInfo.hUserDPI;
            savedPageRefineInfo.vUserDPI = pageRefineInfo.vUserDPI;
            savedPageRefineInfo.hDevDPI = pageRefineInfo.hDevDPI;
            savedPageRefineInfo.vDevDPI = pageRefineInfo.vDevDPI;
            savedPageRefineInfo.screenWidth = pageRefineInfo.screenWidth;
            savedPageRefineInfo.screenHeight = pageRefineInfo.screenHeight;
            savedPageRefineInfo.bReadMode = pageRefineInfo.bReadMode;
        }
        if (pageLoadInfo != null) {
            savedPageLoadInfo = new PageLoadInfo();
            savedPageLoadInfo.command = pageLoadInfo.command;
            savedPageLoadInfo.pageNum = pageLoadInfo.pageNum;
            savedPageLoadInfo.hUserDPI = pageLoadInfo.hUserDPI;
            savedPageLoadInfo.vUserDPI = pageLoadInfo.vUserDPI;
            savedPageLoadInfo.hDevDPI = pageLoadInfo.hDevDPI;
            savedPageLoadInfo.vDevDPI = pageLoadInfo.vDevDPI;
            savedPageLoadInfo.screenWidth = pageLoadInfo.screenWidth;
            savedPageLoadInfo.screenHeight = pageLoadInfo.screenHeight;
            savedPageLoadInfo.bReadMode = pageLoadInfo.bReadMode;
            savedPageLoadInfo.bBlockPage = pageLoadInfo.bBlockPage;
        }
        //  set PDFObserver to be pdfObserver
        savedPdfObserver = parentPdfObserver;
        parentPdfObserver = pdfObserver;
    }

    public void pauseLoading() {
        pauseLoading(parentPdfObserver);
    }

    /**
     * Replays the loader, then the refiner, then the blocker snapshot. Each snapshot is cleared
     * after use, so a second resume without a pause only restores the observer.
     */
    public void resumeLoading() {
        parentPdfObserver = savedPdfObserver;
        // restore pageLoadInfo, pageRefineInfo, and pageBlockInfo
        if (savedPageLoadInfo != null) {
            setNewLoaderCmd(savedPageLoadInfo.command, savedPageLoadInfo.pageNum, 
                    savedPageLoadInfo.hUserDPI, savedPageLoadInfo.vUserDPI, savedPageLoadInfo.hDevDPI, savedPageLoadInfo.vDevDPI, 
                    savedPageLoadInfo.screenWidth, savedPageLoadInfo.screenHeight, savedPageLoadInfo.bReadMode, savedPageLoadInfo.bBlockPage);
            savedPageLoadInfo = null;
        }
        if (savedPageRefineInfo != null) {
            setNewRefinerCmd(savedPageRefineInfo.command, savedPageRefineInfo.pageNum, 
                    savedPageRefineInfo.hUserDPI, savedPageRefineInfo.vUserDPI, savedPageRefineInfo.hDevDPI, savedPageRefineInfo.vDevDPI, 
                    savedPageRefineInfo.screenWidth, savedPageRefineInfo.screenHeight, savedPageRefineInfo.bReadMode);
            savedPageRefineInfo = null;
        }
        if (savedPageBlockInfo != null) {
            setNewBlockerCmd(savedPageBlockInfo.command, savedPageBlockInfo.pageNum, savedPageBlockInfo.bReadMode);
            savedPageBlockInfo = null;
        }
    }

    /**
     * Builds the loader's mailbox before the thread exists, because setNewLoaderCmd synchronizes
     * on it right after this returns.
     */
    private void startLoaderThread() {
        pageLoadInfo = new PageLoadInfo();
        loaderThread = new Thread() {
            @Override
            public void run() {
                try {
                    int lastLoadPageNum = 0;
                    while (true) {
                        int curPageNum, hUserDPI, vUserDPI, hDevDPI; 
                        boolean bBlockPage;
                        // Waits for a command and copies it out under the monitor, then works
                        // without holding it, so new commands can be posted at any time.
                        synchronized(pageLoadInfo) {
                            while (!pageLoadInfo.bNewCommand) {
                                pageLoadInfo.wait();
                            }
                            pageLoadInfo.bNewCommand = false;
                            if (pageLoadInfo.command == LOADERCMD_STOP) {
                                break;
                            }
                            // A color change makes all previews, thumbnails and glyph caches
                            // stale. They are dropped here, before the pass renders again.
                            if (pageLoadInfo.command == LOADERCMD_COLORMODE) {
                                pageCache.clearPreviewImages();
                                clearThumbnailCache();
                                clearGlyphCaches();
                            }
                            curPageNum = pageLoadInfo.pageNum;
                            hUserDPI   = pageLoadInfo.hUserDPI;
                            vUserDPI   = pageLoadInfo.vUserDPI;
                            hDevDPI    = pageLoadInfo.hDevDPI;
                            bBlockPage = pageLoadInfo.bBlockPage;
                            loadingScreenWidth = pageLoadInfo.screenWidth;
                            loadingScreenHeight = pageLoadInfo.screenHeight;
                        }

                        // Any Throwable from one pass is caught below, so the thread survives and
                        // goes on to the next command.
                        try {
                            // Marks the reused bitmap unfinished, so it is not stored as this
                            // page's preview until it has been drawn again.
                            if (curPageNum == focusPageNum) {
                                // set the reusedPageBitmapObj to be not finished
                                reusedPageBitmapObj.setFinished(false);
                            }

                            // Must have at least 1 page to load
                            int[] pagesToLoad;
                            // The plan holds at most maxPagesToCache pages and never more than the
                            // document has. For example, 3 pages and a limit of 15 give 3 slots.
                            if (pageCacheSize > 0) {
                                pagesToLoad = new int[Math.min(maxPagesToCache, numPages)];
                            } else {
                                pagesToLoad = new int[1];
                            }
                            pagesToLoad[0] = curPageNum;
                            int newMinPageNum = curPageNum;
                            int newMaxPageNum = curPageNum;

                            // Find out what pages to load, new page plus some that
                            // are near it in the document.  Key is to prioritize
                            // pages ahead of the new page over the ones behind it.
                            int priorPageNum = curPageNum - 1;
                            int nextPageNum = curPageNum + 1;
                            // A request at or after the previous one counts as moving forward.
                            // lastLoadPageNum starts at 0, so the first request is always forward.
                            boolean bDirectionForward = (curPageNum >= lastLoadPageNum);
                            lastLoadPageNum = curPageNum;
                            int numPagesAhead = 0; 
                            int numPagesBehind = 0;
                            // Forward from page 10 of 100 with 15 slots, the plan is
                            // 10,11,9,12,13,14,8,15,16,7,17,18,6,19,20. Backward, pages alternate
                            // behind and ahead, 10,9,11,8,12, and so on. At either end of the
                            // document the missing side is replaced by the other side.
                            for (int i=1; i<pagesToLoad.length; i++) {
                                boolean bReadAhead = true;
                                if (bDirectionForward) {
                                    // Going forward, slot 2 always takes the page behind. After
                                    // that, a page behind is taken each time the count ahead
                                    // reaches twice the count behind plus 2, which leaves about
                                    // two pages ahead for each page behind.
                                    if (i == 2 || numPagesAhead >= 2 * numPagesBehind + 2) {
                                        bReadAhead = false;
                                    }
                                } else {
                                    bReadAhead = false;
                                    if (numPagesBehind > numPagesAhead) {
                                        bReadAhead = true;
                                    }
                                }

                                if (bReadAhead) {
                                    numPagesAhead++;
                                    // Past the last page, the read-ahead slot takes the next page
                                    // behind instead.
                                    if (nextPageNum <= numPages) {
                                        pagesToLoad[i] = nextPageNum;
                                        nextPageNum++;
                                    } else {
                                        pagesToLoad[i] = priorPageNum;
                                        priorPageNum--;
                                    }
                                } else {
                                    numPagesBehind++;
                                    // At page 1, priorPageNum is 0, so the behind slot takes the
                                    // next page ahead instead.
                                    if (priorPageNum > 0) {
                                        pagesToLoad[i] = priorPageNum;
                                        priorPageNum--;
                                    } else {
                                        pagesToLoad[i] = nextPageNum;
                                        nextPageNum++;
                                    }
                                }

                                // Tracks the page range of the plan. The optimizeCache call that
                                // follows evicts pages outside this range and drops the blockers
                                // of pages inside it other than the focus page.
                                if (pagesToLoad[i] < newMinPageNum) {
                                    newMinPageNum = pagesToLoad[i];
                                }
                                if (pagesToLoad[i] > newMaxPageNum) {
                                    newMaxPageNum = pagesToLoad[i];
                                }
                            }

                            // Free up some cache, if needed, to balance new pages requested
                            pageCache.optimizeCache(focusPageNum, newMinPageNum, newMaxPageNum);

                            // Now, load each page in desired priority order
                            int thumbPageNum = 0;
                            // thumbPageNum is non-zero while a thumbnail is pending. A newly
                            // posted command ends the pass after the current page or thumbnail, so
                            // the next loop waits only briefly.
                            int pagesIndex = 0;
                            while ((pagesIndex < pagesToLoad.length || thumbPageNum > 0) && !pageLoadInfo.bNewCommand) {
                                if (thumbPageNum > 0) {
                                    // The unqualified call resolves to Thread.setPriority on this
                                    // loader thread, not to the outer setPriority. The focus page
                                    // runs at normal priority and other work at minimum.
                                    setPriority(thumbPageNum == focusPageNum ? Thread.NORM_PRIORITY : Thread.MIN_PRIORITY);
                                    bLoadPageCancelled = false;
                                    loadingPageNum = thumbPageNum;
                                    // A thumbnail is made only if the cache can be squeezed under
                                    // its budget less 200000. Otherwise the pending thumbnail
                                    // waits while the page list continues, and it is dropped if
                                    // the list ends first.
                                    if (pageCache.optimizeCache(focusPageNum, pageCacheSize - 200000)) {
                                        int pageWidth;
                                        int pageHeight;
                                        Vector<RenderObj> objs = pageCache.getObjs(thumbPageNum);
                                        // For a page outside the planned range that has no cached
                                        // objects, the objects are rendered under renderLock and
                                        // used once without entering the cache. A page inside the
                                        // range is loaded into the cache, where its objects are
                                        // kept.
                                        if (objs == null && (thumbPageNum < newMinPageNum || thumbPageNum > newMaxPageNum)) {
                                            renderLock.lock();
                                            try {
                                                doc.displayPage(renderOut, thumbPageNum, hUserDPI, vUserDPI, 0, false, true, false);
                                                objs = renderOut.getObjs();
                                                pageWidth = renderOut.getPageWidth();
                                                pageHeight = renderOut.getPageHeight();
                                            } finally {
                                                renderLock.unlock();
                                            }
                                        } else {
                                            if (objs == null) {
                                                loadPageObjs(thumbPageNum, hUserDPI, vUserDPI);
                                                objs = pageCache.getObjs(thumbPageNum);
                                            }
                                            pageWidth = pageCache.getPageWidth(thumbPageNum);
                                            pageHeight = pageCache.getPageHeight(thumbPageNum);
                                        }
                                        // Draws into the shared thumbnail bitmap and caches an
                                        // ARGB_8888 copy, because the shared bitmap is reused for
                                        // the next thumbnail. Status 19 is then sent with the page
                                        // number.
                                        if (!bLoadPageCancelled) {
                                            reusedThumbnailBitmapObj.adjustBitmapSize(thumbPageNum, thumbnailBitmapSize, pageWidth, pageHeight, colorMode);
                                            reusedThumbnailBitmapObj.render(objs);
                                            Bitmap bmOrig = reusedThumbnailBitmapObj.getPageBitmap();
                                            // Cache a copy, since the reused bitmap is redrawn for each thumbnail
                                            Bitmap bmCopy = bmOrig.copy(Bitmap.Config.ARGB_8888, false);
                                            addThumbnailToCache(thumbPageNum, bmCopy);
                                            pdfUpdate(19, thumbPageNum);
                                        }
                                        // Picks the next missing thumbnail, or 0, and goes round
                                        // again. Thumbnails thus run back to back until none are
                                        // left or a command arrives.
                                        thumbPageNum = getNextThumbnail();
                                        continue;
                                    }
                                }
                                // Reached with the plan exhausted, possibly while a thumbnail
                                // still waits on cache space, and ends the pass.
                                if (pagesIndex >= pagesToLoad.length) {
                                    break;
                                }
                                curPageNum = pagesToLoad[pagesIndex];
                                setPriority(curPageNum == focusPageNum ? Thread.NORM_PRIORITY : Thread.MIN_PRIORITY);
                                loadingPageNum = curPageNum;
                                // Pages marked in error are skipped. If the skipped page is the
                                // focus page, status 5 is reported.
                                if (!pageCache.getPageError(curPageNum)) {
                                    bLoadPageCancelled = false;
                                    // Focus pages always load. Other pages load only if more than
                                    // 500000 of the budget is free. Failing that, an uncached page
                                    // loads if the count of cached pages is at least its 1-based
                                    // plan position; for example, the fourth page needs 4 pages
                                    // with objects already cached.
                                    int free = pageCacheSize - pageCache.getTotalSize();
                                    boolean bLoadObjs = false;
                                    if (curPageNum == focusPageNum) {
                                        bLoadObjs = true;
                                    } else if (free > 500000) {
                                        bLoadObjs = true;
                                    } else if (pageCache.getObjs(curPageNum) == null) {
                                        int numPagesInCache = pageCache.getNumPagesInCache();
                                        if (numPagesInCache >= pagesIndex + 1) {
                                            bLoadObjs = true;
                                        }
                                    }
                                    if (bLoadObjs) {
                                        // Even with bLoadObjs set, a non-focus page is rendered
                                        // only if the cache fits under its budget less 200000. The
                                        // focus page is rendered regardless.
                                        boolean bOptimized = pageCache.optimizeCache(focusPageNum, pageCacheSize - 200000);
                                        if (bOptimized || curPageNum == focusPageNum) {
                                            // Missing objects mean a full render, followed by
                                            // status 7. Objects cached for a different screen size
                                            // mean only the images are redecoded, followed by
                                            // status 9.
                                            if (pageCache.getObjs(curPageNum) == null) {
                                                // Load objects and images
                                                loadPageObjs(curPageNum, hUserDPI, vUserDPI);
                                                pdfUpdate(7, curPageNum);
                                            } else if (pageCache.getScreenWidth(curPageNum) != loadingScreenWidth 
                                                       || pageCache.getScreenHeight(curPageNum) != loadingScreenHeight) {
                                                // Load only images
                                                loadPageImages(curPageNum, hUserDPI, hDevDPI, loadingScreenWidth, loadingScreenHeight);
                                                pdfUpdate(9, curPageNum);
                                            }
                                            // Records the screen size the images now match, so the
                                            // next pass on the same size skips the image reload.
                                            pageCache.setScreenWidth(loadingScreenWidth, curPageNum);
                                            pageCache.setScreenHeight(loadingScreenHeight, curPageNum);
                                            // Generate blocks for the page
                                            if (!bLoadPageCancelled && curPageNum == focusPageNum && bBlockPage && loadPageBlocks(curPageNum)) {
                                                // Blocks are built in the loader only for the focus
                                                // page, when the command asked for it and the build
                                                // stored a new blocker. Links follow only if the
                                                // page is still in focus and not cancelled.
                                                pdfUpdate(10, curPageNum);
                                                if (!bLoadPageCancelled && curPageNum == focusPageNum) {
                                                    loadPageLinks(curPageNum);
                                                }
                                            }
                                        }
                                        // Status 15 tells the observer that the focus page's
                                        // objects are ready. The reused bitmap is then turned into
                                        // a preview only when it is finished and belongs to this
                                        // page.
                                        if (!bLoadPageCancelled && curPageNum == focusPageNum) {
                                            pdfUpdate(15, curPageNum);
                                            if (isBitmapCacheEnabled()) {
                                                if (!getDrawWithBitmap(curPageNum) && !getUseBitmapForProgress()) {
                                                    reusedPageBitmapObj.adjustBitmapSize(curPageNum, previewBitmapSize, 
                                                            pageCache.getPageWidth(curPageNum), pageCache.getPageHeight(curPageNum), 
                                                            colorMode);
                                                    reusedPageBitmapObj.render(pageCache.getObjs(curPageNum));
                                                    reusedPageBitmapObj.setFinished(true);
                                                } 
                                                if (reusedPageBitmapObj.isFinished() && curPageNum == reusedPageBitmapObj.getPageNum()) {
                                                    if (pageCacheSize > 0) {
                                                        EncodedImage preview = pageCache.getPreviewImage(curPageNum);
                                                        // A preview is made again only when none exists or
                                                        // when the existing one has an older color mode. The
                                                        // PNG is made from the reused bitmap at
                                                        // PREVIEW_QUALITY.
                                                        if (preview == null || !preview.getColorMode().equals(colorMode)) {
                                                            EncodedImage newPreview = new EncodedImage(reusedPageBitmapObj.getPageBitmap(), Bitmap.CompressFormat.PNG, 
                                                                    PREVIEW_QUALITY, reusedPageBitmapObj.getWidth(), reusedPageBitmapObj.getHeight(), 1, 1, false);
                                                            pageCache.setPreviewImage(newPreview, reusedPageBitmapObj.getColorMode(), curPageNum);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // For any page, including the focus page if it still lacks
                                        // a current preview, the reused bitmap is drawn at preview
                                        // size and compressed. Other pages then send status 16.
                                        if (!bLoadPageCancelled && isBitmapCacheEnabled()) {
                                            if (pageCacheSize > 0) {
                                                EncodedImage preview = pageCache.getPreviewImage(curPageNum);
                                                if (preview == null || !preview.getColorMode().equals(colorMode)) {
                                                    reusedPageBitmapObj.adjustBitmapSize(curPageNum, previewBitmapSize, 
                                                            pageCache.getPageWidth(curPageNum), pageCache.getPageHeight(curPageNum), 
                                                            colorMode);
                                                    reusedPageBitmapObj.render(pageCache.getObjs(curPageNum));
                                                    EncodedImage newPreview = new EncodedImage(reusedPageBitmapObj.getPageBitmap(), Bitmap.CompressFormat.PNG, 
                                                            PREVIEW_QUALITY, reusedPageBitmapObj.getWidth(), reusedPageBitmapObj.getHeight(), 1, 1, false);
                                                    pageCache.setPreviewImage(newPreview, reusedPageBitmapObj.getColorMode(), curPageNum);
                                                    if (curPageNum != focusPageNum) {
                                                        pdfUpdate(16, curPageNum);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (curPageNum == focusPageNum) {
                                        pdfUpdate(5, 0);
                                    }
                                }
                                // The loader shows as idle between pages, so addToCache and
                                // getObjs do not attribute stray work to the page just finished.
                                loadingPageNum = 0;
                                pagesIndex++;
                                // Thumbnail work starts only after the first two planned pages, or
                                // after the only page of a one-page plan. The view thus gets its
                                // focus and next page first.
                                if (pagesIndex > 1 || pagesIndex == pagesToLoad.length) {
                                    thumbPageNum = getNextThumbnail();
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            // An OutOfMemoryError reports status 14, and every other Exception or
                            // Error reports status 5. In each case the page is marked in error, so
                            // later passes skip it. OutOfMemoryError must be caught before Error
                            // because it is a subclass of Error.
                            pdfUpdate(14, 0);
                            pageCache.setPageError(curPageNum);
                            loadingPageNum = 0;
                        } catch (Exception e) {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            loadingPageNum = 0;
                        } catch (Error e) {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            loadingPageNum = 0;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }; 
        // An interrupt while waiting, or any exception outside a pass, lands in the outer catch
        // and ends the thread silently.
        loaderThread.setPriority(Thread.NORM_PRIORITY);
        loaderThread.start();
    }

    /**
     * Starts the loader on first use. It decides whether to abort the page in progress, sets
     * focusPageNum, and writes the command into the mailbox; the focus page is set even for STOP,
     * which passes page 0.
     */
    private void setNewLoaderCmd(int commandA, int pageNumA,  
                                 int hUserDPIA, int vUserDPIA, int hDevDPIA, int vDevDPIA, int screenWidthA, int screenHeightA,
                                 boolean bReadModeA, boolean bBlockPageA) {
        if (loaderThread == null && commandA != LOADERCMD_STOP) {
            startLoaderThread();
        }
        if (commandA == LOADERCMD_LOADPAGE) {
            // Moving to another page aborts the current load only when the new page is missing its
            // objects, or missing a needed blocker, or when the page being loaded is drawn as a
            // bitmap. Otherwise the current page finishes first.
            if (pageNumA != loadingPageNum) {
                if (pageCache.getObjs(pageNumA) == null) {
                    bLoadPageCancelled = true;
                } else if (pageCache.getBlocker(pageNumA) == null && bBlockPageA) {
                    bLoadPageCancelled = true;
                } else if (pageCache.getDrawWithBitmap(loadingPageNum)) {
                    bLoadPageCancelled = true;
                }
            }
        } else if (commandA == LOADERCMD_STOP) {
            bLoadPageCancelled = true;
        } else if (commandA == LOADERCMD_COLORMODE) {
            bLoadPageCancelled = true;
        }
        focusPageNum = pageNumA;
        // Every field is written before notify under the same monitor, so the loader never sees a
        // half-written command.
        synchronized(pageLoadInfo) {    
            pageLoadInfo.bNewCommand = true;
            pageLoadInfo.command = commandA;
            pageLoadInfo.pageNum = pageNumA;
            pageLoadInfo.hUserDPI = hUserDPIA;
            pageLoadInfo.vUserDPI = vUserDPIA;
            pageLoadInfo.hDevDPI = hDevDPIA;
            pageLoadInfo.vDevDPI = vDevDPIA;
            pageLoadInfo.screenWidth = screenWidthA;
            pageLoadInfo.screenHeight = screenHeightA;
            pageLoadInfo.bReadMode = bReadModeA;
            pageLoadInfo.bBlockPage = bBlockPageA;
            pageLoadInfo.notify();
        }
    }
    
    /**
     * Posts STOP and joins, so the loader has left its loop before the reference is cleared. An
     * interrupt while joining is ignored and the reference is cleared anyway.
     */
    private void stopLoaderThread() {
        if (loaderThread != null) {
            setNewLoaderCmd(LOADERCMD_STOP, 0,
                            0, 0, 0, 0, 0, 0, false, false);
            try {
                loaderThread.join();
            } catch (InterruptedException ex) {
            }
            loaderThread = null;
        }
    }

    /**
     * Waits for commands like the loader does. Only SETZOOM does work; SETPAGE only records the
     * page, so that the next post can tell whether the page changed.
     */
    private void startRefinerThread() {
        pageRefineInfo = new PageRefineInfo();
        refinerThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        int command, curPageNum, hUserDPI, hDevDPI, screenWidth, screenHeight;
                        synchronized(pageRefineInfo) {
                            while (!pageRefineInfo.bNewCommand) {
                                pageRefineInfo.wait();
                            }
                            pageRefineInfo.bNewCommand = false;
                            if (pageRefineInfo.command == REFINERCMD_STOP) {
                                break;
                            }
                            command = pageRefineInfo.command;
                            curPageNum = pageRefineInfo.pageNum;
                            hUserDPI   = pageRefineInfo.hUserDPI;
                            hDevDPI    = pageRefineInfo.hDevDPI;
                            screenWidth = pageRefineInfo.screenWidth;
                            screenHeight = pageRefineInfo.screenHeight;
                        }

                        try {
                            refiningPageNum = curPageNum;
                            if (command == REFINERCMD_SETZOOM) {
                                // Refinement needs the page's objects in the cache. Status 9 is
                                // sent only when at least one image was actually redecoded or
                                // resized.
                                if (pageCache.getObjs(refiningPageNum) != null) {
                                    bRefinePageCancelled = false;
                                    boolean refinedAtLeastOneImage = loadPageImages(curPageNum, hUserDPI, hDevDPI, screenWidth, screenHeight);
                                    if (refinedAtLeastOneImage) {
                                        pdfUpdate(9, curPageNum);
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            pdfUpdate(14, 0);
                            pageCache.setPageError(curPageNum);
                            refiningPageNum = 0;
                        } catch (Exception e) {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            refiningPageNum = 0;
                        } catch (Error e) {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            refiningPageNum = 0;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }; 
        refinerThread.setPriority(Thread.NORM_PRIORITY);
        refinerThread.start();
    }

    /**
     * Starts the refiner on first use. STOP always cancels it, and SETPAGE or SETZOOM cancel it
     * only when they name a page other than the one being refined.
     */
    private void setNewRefinerCmd(int commandA, int pageNumA,  
                                 int hUserDPIA, int vUserDPIA, int hDevDPIA, int vDevDPIA, int screenWidthA, int screenHeightA,
                                 boolean bReadModeA) {
        if (refinerThread == null && commandA != REFINERCMD_STOP) {
            startRefinerThread();
        }
        if (commandA == REFINERCMD_STOP) {
            bRefinePageCancelled = true;
        } else if (commandA == REFINERCMD_SETPAGE) {
            if (pageNumA != refiningPageNum) {
                bRefinePageCancelled = true;
            }
        } else if (commandA == REFINERCMD_SETZOOM) {
            if (pageNumA != refiningPageNum) {
                bRefinePageCancelled = true;
            }
        }
        synchronized(pageRefineInfo) {    
            pageRefineInfo.bNewCommand = true;
            pageRefineInfo.command = commandA;
            pageRefineInfo.pageNum = pageNumA;
            pageRefineInfo.hUserDPI = hUserDPIA;
            pageRefineInfo.vUserDPI = vUserDPIA;
            pageRefineInfo.hDevDPI = hDevDPIA;
            pageRefineInfo.vDevDPI = vDevDPIA;
            pageRefineInfo.screenWidth = screenWidthA;
            pageRefineInfo.screenHeight = screenHeightA;
            pageRefineInfo.bReadMode = bReadModeA;
            pageRefineInfo.notify();
        }
    }
    
    private void stopRefinerThread() {
        if (refinerThread != null) {
            setNewRefinerCmd(REFINERCMD_STOP, 0, 
                             0, 0, 0, 0, 0, 0, false);
            try {
                refinerThread.join();
            } catch (InterruptedException ex) {
            }
            refinerThread = null;
        }
    }

    /**
     * Builds blocks and links on request. BLOCKPAGE is skipped until the page's objects are
     * cached, and SETPAGE only records the page.
     */
    private void startBlockerThread() {
        pageBlockInfo = new PageBlockInfo();
        blockerThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        int command, curPageNum;
                        synchronized(pageBlockInfo) {
                            while (!pageBlockInfo.bNewCommand) {
                                pageBlockInfo.wait();
                            }
                            pageBlockInfo.bNewCommand = false;
                            if (pageBlockInfo.command == BLOCKERCMD_STOP) {
                                break;
                            }
                            command = pageBlockInfo.command;
                            curPageNum = pageBlockInfo.pageNum;
                        }

                        try {
                            blockingPageNum = curPageNum;
                            if (command == BLOCKERCMD_BLOCKPAGE) {
                                if (pageCache.getObjs(blockingPageNum) != null) {
                                    bBlockPageCancelled = false;
                                    // Status 10 follows only a newly stored blocker. Links are
                                    // loaded only while the page is still in focus and not
                                    // cancelled.
                                    if (loadPageBlocks(curPageNum)) {
                                        pdfUpdate(10, curPageNum);
                                    }
                                    if (!bBlockPageCancelled && curPageNum == focusPageNum) {
                                        loadPageLinks(curPageNum);
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            pdfUpdate(14, 0);
                            pageCache.setPageError(curPageNum);
                            blockingPageNum = 0;
                        } catch (Exception e) {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            blockingPageNum = 0;
                        } catch (Error e) {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            blockingPageNum = 0;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }; 
        blockerThread.setPriority(Thread.NORM_PRIORITY);
        blockerThread.start();
    }

    /**
     * Starts the blocker on first use. STOP always cancels, and the other commands cancel only
     * when they name a page other than the one in progress.
     */
    private void setNewBlockerCmd(int commandA, int pageNumA, boolean bReadModeA) {
        if (blockerThread == null && commandA != BLOCKERCMD_STOP) {
            startBlockerThread();
        }
        if (commandA == BLOCKERCMD_STOP) {
            bBlockPageCancelled = true;
        } else if (commandA == BLOCKERCMD_SETPAGE) {
            if (pageNumA != blockingPageNum) {
                bBlockPageCancelled = true;
            }
        } else if (commandA == BLOCKERCMD_BLOCKPAGE) {
            if (pageNumA != blockingPageNum) {
                bBlockPageCancelled = true;
            }
        }
        synchronized(pageBlockInfo) {    
            pageBlockInfo.bNewCommand = true;
            pageBlockInfo.command = commandA;
            pageBlockInfo.pageNum = pageNumA;
            pageBlockInfo.bReadMode = bReadModeA;
            pageBlockInfo.notify();
        }
    }

    /**
     * Sets all running workers to the same priority and returns the loader's previous priority. It
     * returns NORM_PRIORITY if the loader has not started.
     */
    public int setPriority(int priority) {
        int oldPriority = Thread.NORM_PRIORITY;
        if (loaderThread != null) {
            oldPriority = loaderThread.getPriority();
            loaderThread.setPriority(priority);
        }
        if (blockerThread != null) {
            blockerThread.setPriority(priority);
        }
        if (refinerThread != null) {
        	refinerThread.setPriority(priority);
        }
        return oldPriority;
    }

    /**
     * Stops the blocker the same way stopLoaderThread stops the loader.
     */
    private void stopBlockerThread() {
        if (blockerThread != null) {
            setNewBlockerCmd(BLOCKERCMD_STOP, 0, false);
            try {
                blockerThread.join();
            } catch (InterruptedException ex) {
            }
            blockerThread = null;
        }
    }

    @Override
    public void close() {
        // Workers stop first, so that none of them touches the document or the caches while those
        // are being released below.
        stopLoaderThread();
        stopRefinerThread();
        stopBlockerThread();
        super.close();
        clearFontObjCache();
        if (pageCache != null) {
            pageCache.clearPages();
        }
        if (annotList != null) {
            annotList.clear();
        }
        if (renderOut != null) {
            renderOut.close();
            renderOut = null;
        }
        annotList = null;
        colorMode = null;
        pageCache = null;
        pageLoadInfo = null;
        pageBlockInfo = null;
        pageRefineInfo = null;
        reusedPageBitmapObj = null;
    }
    
    /**
     * Clears the glyph caches of every live font before dropping the table. After this the table
     * is null.
     */
    public void clearFontObjCache() {
	if (fontObjCache != null) {
	    clearGlyphCaches();
	    fontObjCache.clear();
	    fontObjCache = null;
	}
    }
    
    /**
     * Weak references whose font has been collected return null and are skipped.
     */
    private void clearGlyphCaches() {
        if (fontObjCache != null) {
            Enumeration<WeakReference<FontObj>> en = fontObjCache.elements();
            while (en.hasMoreElements()) {
                WeakReference<FontObj> ref = en.nextElement();
                FontObj fontObj = ref.get();
                if (fontObj != null) {
                    fontObj.clearGlyphCache();
                }
            }
        }
    }
    
    /**
     * Returns null both for an unknown key and for a font that has already been collected.
     */
    public FontObj fontObjCacheGet(int key) {
        FontObj obj = null;
        WeakReference<FontObj> ref = fontObjCache.get(key);
        if (ref != null)
            obj = ref.get();
        return obj;
    }

    /**
     * Linear scan for the first live font whose resource name equals name. Fonts without a gfxFont
     * are skipped.
     */
    public FontObj fontObjCacheGet(String name) {
    	FontObj fontObj;
        for (WeakReference<FontObj> ref : fontObjCache.values()) {
            fontObj = ref.get();
            if (fontObj != null && fontObj.gfxFont != null && fontObj.gfxFont.rsrcName.equals(name)) {
                return fontObj;
            }
        }
        return null;
    }

    /**
     * Snapshot of the fonts still alive. Entries that have been collected are left out.
     */
    public Vector<FontObj> fontObjCacheGetAll() {
        Vector<FontObj> fontObjs = new Vector<FontObj>();
        for (WeakReference<FontObj> ref : fontObjCache.values()) {
            FontObj fontObj = ref.get();
            if (fontObj != null) {
                fontObjs.add(fontObj);
            }
        }
        return fontObjs;
    }

    /**
     * The cache holds fonts only weakly, so a FontObj with no other holder may vanish and later
     * lookups return null.
     */
    public void fontObjCachePut(int key, FontObj obj) {
    	WeakReference<FontObj> ref = new WeakReference<FontObj>(obj);
        fontObjCache.put(key, ref);
    }
     
    public PdfAnnotList getAnnotList() {
        return annotList;
    }

    public PdfForm getForm() {
        return pdfForm;
    }

    public int getCachedNumPages() {
        return numPages;
    }
    
    public int getPageCacheSize() {
        return pageCacheSize;
    }

    public boolean isFocusPage(int pageNumA) {
        return pageNumA == focusPageNum;
    }
    
    public int getLoadingPageNum() {
        return loadingPageNum;
    }

    /**
     * Sizes are kept in hundredths of a point. For example, a width of 61200 at 300 DPI gives
     * 61200*300/72/100 = 2550 pixels. Long arithmetic keeps the product from overflowing int. A
     * bad page number or a null leaves the 2550x3300 default.
     */
    public XYDimension getPageDimensions(int pageNum, int hDPI, int vDPI) {
        XYDimension pageDims = new XYDimension(2550, 3300);
        try {
        	pageDims.width = (int)((long)getPageWidth(pageNum) * hDPI / 72L / 100L);
        	pageDims.height = (int)((long)getPageHeight(pageNum) * vDPI / 72L / 100L);
        	int pageRotation = getPageRotation(pageNum);
        	// A page rotated a quarter turn shows its width and height swapped.
        	if (pageRotation == 90 || pageRotation == 270) {
        		int temp = pageDims.width;
        		pageDims.width = pageDims.height;
        		pageDims.height = temp;
        	}
        } catch (BadPageNumException e) {
        	System.err.println("BadPageNumException");
        } catch (NullPointerException e) {
        	System.err.println("NullPointerException");
        }
        return pageDims;
    }

    public boolean getUseBitmapForProgress() {
        return isBitmapCacheEnabled();
    }

    public boolean getDrawWithBitmap(int pageNumA) {
        return pageCache.getDrawWithBitmap(pageNumA);
    }
    
    public void setDrawWithBitmap(int pageNumA) {
        pageCache.setDrawWithBitmap(pageNumA);
    }

    public int getPreviewBitmapSize() {
        return previewBitmapSize;
    }
    
    public int getPageBitmapSize() {
        return pageBitmapSize;
    }
    
    /**
     * When the cancelled page is in the thumbnail range, it is put in the ignore list once, so
     * getNextThumbnail stops choosing it. The cancel flag is raised in either case.
     */
    public void setLoadPageCancelled(int pageNumA) {
        if (pageNumA > 0) {
            int index = Arrays.binarySearch(thumbnailArray, pageNumA);
            if (index >= 0) {
                if (!thumbnailIgnoreList.contains(pageNumA)) {
                    thumbnailIgnoreList.add(pageNumA);
                }
            }
        }
        bLoadPageCancelled = true;
    }

    /**
     * Prefers a cached preview in the current color mode. Otherwise it uses the reused bitmap, but
     * only if that bitmap holds the focus page in the current mode, and else returns null.
     */
    public Bitmap getPageBitmap(int pageNumA) {
        PageBitmapObj pageBitmapObj;
        if (pageCache != null) {
            EncodedImage preview = pageCache.getPreviewImage(pageNumA);
            if (preview != null && !colorMode.equals(preview.getColorMode())) {
                preview = null;
            }
            if (preview != null) {
                Bitmap bitmap = preview.getBitmap();
                if (bitmap != null) {
                    return bitmap;
                }
            }
            pageBitmapObj = null;
            if (focusPageNum == pageNumA && reusedPageBitmapObj.getPageNum() == pageNumA && colorMode.equals(reusedPageBitmapObj.getColorMode())) {
                pageBitmapObj = reusedPageBitmapObj;
            }
            if (pageBitmapObj != null) {
                return pageBitmapObj.getPageBitmap();
            }
        }
        return null;
    }
    
    public PageBitmapObj getPageBitmapObj() {
        return reusedPageBitmapObj;
    }

    public ColorMode getColorMode() {
        return colorMode;
    }

    /**
     * Stores the mode, then asks a started loader to drop stale previews and render again with the
     * current page settings.
     */
    public void setColorMode(ColorMode colorModeA) {
        colorMode = colorModeA;
        if (pageLoadInfo != null) {
            setNewLoaderCmd(LOADERCMD_COLORMODE, pageLoadInfo.pageNum, pageLoadInfo.hUserDPI, pageLoadInfo.vUserDPI, 
                    pageLoadInfo.hDevDPI, pageLoadInfo.vDevDPI, pageLoadInfo.screenWidth, pageLoadInfo.screenHeight, 
                    pageLoadInfo.bReadMode, pageLoadInfo.bBlockPage);
        }
    }

    public RenderOutputDev getRenderOutputDev() {
        return renderOut;
    }
    
    /**
     * Called during rendering for the page in loadingPageNum. Images are not cached for pages that
     * are drawn as a single bitmap.
     */
    public void addToCache(ImageObj imageObj, PDFObserver pdfObserver) {
        if (!pageCache.getDrawWithBitmap(loadingPageNum)) {
            pageCache.addToCache(imageObj, loadingPageNum, loadingPageNum == focusPageNum, pdfObserver);
        }
    }
    
    /**
     * While the focus page loads, every other page that is not paused is evicted. Otherwise the
     * cache is trimmed to the budget less the incoming objects less 500000; for example, 8000000 -
     * 1000000 - 500000 = 6500000. If it cannot get that low, false tells the renderer to stop.
     */
    boolean optimizeCache(int loadingObjsSize) {
        boolean bContinue = true;
        if (loadingPageNum == focusPageNum) {
            pageCache.optimizeCache(focusPageNum, 0);
        } else {
            pageCache.optimizeCache(focusPageNum, pageCacheSize - loadingObjsSize - 500000);
            int size = pageCache.getTotalSize();
            if (size > pageCacheSize - loadingObjsSize - 500000) {
                bContinue = false;
            }
        }
        return bContinue;
    }
    
    public LinkDest findDest(String name) {
        return doc.findDest(name);
    }

    public int findPage(PDFRef ref) {
        return doc.findPage(ref);
    }
    
    public Page getPage(int pageNum) {
        return doc.getCatalog().getPage(pageNum);
    }

    /**
     * Falls back to the objects renderOut is still collecting when the page is being loaded right
     * now.
     */
    public Vector<RenderObj> getObjs(int pageNum) {
        Vector<RenderObj> objs = pageCache.getObjs(pageNum);
        if (objs == null) {
            if (pageNum == loadingPageNum) {
                objs = renderOut.getObjs();
            }
        }
        return objs;
    }
    
    public void recycleObjs() {
        if (pageCache != null) {
            pageCache.clearPages();
        }
    }
    
    /**
     * Drops cached streams and color spaces from the xref object cache. Removal goes through the
     * iterator, which keeps the iteration valid, and entries that have already been collected are
     * left alone.
     */
    public void cleanObjCache() {
        Hashtable<Integer, WeakReference<Object>> objCache = this.doc.getXRef().getObjCache();
        Set<Map.Entry<Integer, WeakReference<Object>>> set = objCache.entrySet();
        Iterator<Map.Entry<Integer, WeakReference<Object>>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, WeakReference<Object>> entry = iterator.next();
            WeakReference<Object> ref = entry.getValue();
            Object obj = ref.get();
            if (obj != null) {
                if (obj instanceof PDFStream || obj instanceof GfxColorSpace) {
                    iterator.remove();
                }
            }
        }
        doc.getXRef().colorMapCacheClear();
    }

    public Vector<OutlineItem> getOutline() {
        return doc.getOutline().getItems();
    }

    public Links getLinks() {
        return doc.getLinks(focusPageNum);
    }

    public long getFileSize() {
        return doc.getFileSize();
    }
    
    /**
     * A page counts as blank only when it has no render objects and no annotations.
     */
    public boolean isPageBlank(int pageNum) {
        return pageCache.getPageBlank(pageNum) && !annotList.hasAnnotObjs(pageNum);
    }

    public boolean isPageCached(int pageNum) {
        return pageCache.isPageCached(pageNum);
    }

    public boolean isPageError(int pageNum) {
        return pageCache.getPageError(pageNum);
    }
    
    /**
     * True only on the thread inside loadPageText.
     */
    public boolean isLoadingTextOnly() {
        return loadPageTextThread != null && (loadPageTextThread == Thread.currentThread());
    }
    
    public boolean isBitmapCacheEnabled() {
        return bitmapCacheEnabled;
    }

    /**
     * A CTM is stored only when objects load. Until then the page's six entries are zero, so this
     * returns false.
     */
    public boolean hasCTM(int pageNum) {
	    boolean hasCTM = false;
	    float ctm[] = pageCache.getDefCTM(pageNum);
	    if (ctm[0] != 0 || ctm[1] != 0 || ctm[2] != 0 || ctm[3] != 0 || ctm[4] != 0 || ctm[5] != 0) {
	    	hasCTM = true;
	    }
	    return hasCTM;
	}
    
    /**
     * Throws when no document is loaded. Edits are allowed only when annotations are enabled and
     * the document's permissions allow notes.
     */
    public boolean allowAnnotationEdits() {
		boolean result = false;
    	if (doc == null) {
    		throw new NullPointerException();
    	} else if (PdfAnnotList.isEnabled()) {
    		result = doc.okToAddNotes(false);
    	}
		return result;
	}
    
    /**
     * Form filling also needs the form to be fillable here: XFA forms on API levels below 8 are
     * refused.
     */
    public boolean allowFormFieldEdits() {
		boolean result = false;
    	if (doc == null) {
    		throw new NullPointerException();
    	} else if (PdfAnnotList.isEnabled() && !isUnsupportedXfa()) {
    		result = doc.okToFillForms(false);
    	}
		return result;
	}

    public boolean isUnsupportedXfa() {
        return pdfForm != null && pdfForm.hasXfa() && Build.VERSION.SDK_INT < 8;
    }

    public boolean okToAddNotes() {
		boolean result = false;
    	if (doc == null) {
    		throw new NullPointerException();
    	} else if (PdfAnnotList.isEnabled()) {
    		result = doc.okToAddNotes(false);
    	}
		return result;
	}

    public void enableLinks(boolean enable) {
        Blocker.setLinksEnabled(enable);
    }

    public void enableAnnotations(boolean enable) {
        PdfAnnotList.setEnabled(enable);
    }

	/**
	 * Reads a document info entry without resolving references. A text string becomes a decoded
	 * Java String, a reference is returned as-is, and anything else, or a missing info dictionary,
	 * gives null.
	 */
	public Object getInfoStringNF(String field) {
    	if (doc == null) {
    		throw new NullPointerException();
    	}
    	
        Object val = null;
    	Object obj = doc.getDocInfo();
    	if (obj instanceof PDFDict) {
    	    PDFDict info = (PDFDict)obj;
            
            val = info.lookupNF("/" + field);
            if (val instanceof PDFString) {
                String s = ((PDFString)val).getString();
                StringBuffer sBuf = new StringBuffer();
                // Convert different text string representations (UTF-16, PDF, or Other) to Unicode
                if (s.startsWith("\u00FE\u00FF")) {
                	// After the FE FF marker, each byte pair is joined big-endian into one char.
                	// For example, 00 41 becomes 'A'; a trailing odd byte is dropped.
                	for (int i = 2; i < s.length() - 1; i = i + 2) {
                		sBuf.append((char)((((int)s.charAt(i) & 0xff) << 8) | 
                					       ((int)s.charAt(i + 1) & 0xff)));
                    }
                } else {
        			for (int i = 0; i < s.length(); i++) {
        			    // Without the marker, each byte is mapped to a char through the
        			    // PDFDocEncoding table.
        			    char c = (char)(PDFDocEncoding.enc[(int)s.charAt(i) & 0xff]);
        			    sBuf.append(c);
        			}
                }
                val = sBuf.toString();
            } else if (!(val instanceof PDFRef)) {
                val = null;
            }
    	}
    	return val;
    }
    
    /**
     * This and the methods below look up the page's cached Blocker and delegate to it. They return
     * null, false, 0 or an empty point when no blocker has been built for the page.
     */
    public Vector<PageRect> makeSearchRects(String searchStr, boolean caseSensitive, boolean wordOnly, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.makeSearchRects(searchStr, caseSensitive, wordOnly, readMode) : null;
    } 
        
    public Blocker getBlocker(int pageNum) {
        return pageCache.getBlocker(pageNum);
    }
    
    public String getPageText(int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.makeCharValArray() : null;
    } 

    public Vector<ReflowBlockObj> getReflowBlocks(int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getReflowBlocks() : null;
    }

    public Vector<ReflowBlockObj> getReflowAnnotationBlocks(int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getReflowAnnotationBlocks() : null;
    }
    
    public Vector<PageRect> getLinkRects(boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getLinkRects(pageNum, readMode) : null;
    }
    
    public XYPoint getReflowPoint(int x, int y, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getReflowPoint(x, y) : new XYPoint();
    }

    /**
     * Converts through the blocker's reflow mapping, the same one getReflowPoint uses.
     */
    public XYPoint getScrollOffset(XYPoint point, int pageNum, boolean readMode) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getReflowPoint(point.x, point.y) : new XYPoint();
    }

    public XYPoint getScrollOffset(ObjRange range, int pageNum, boolean readMode) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getScrollOffset(range, readMode) : new XYPoint();
    }

    public BlockObj getBlockObjFromPoint(Point pt, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getBlockObjFromPoint(pt, readMode) : null;
    }

    public BlockObj getImageBlockObjFromPoint(Point pt, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getImageBlockObjFromPoint(pt, readMode) : null;
    }
    
    public ObjRange getObjRangeFromPoints(Point pt1, Point pt2, boolean allInsiders, boolean readMode, boolean singleLine, boolean singleWord, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getObjRangeFromPoints(pt1, pt2, allInsiders, readMode, singleLine, singleWord) : null;
    }
    
    public PageRect getPageRectFromObjRange(ObjRange range, boolean includeText, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getPageRectFromObjRange(range, includeText, readMode) : null;
    }

    public PageRect getPageRectFromImageRects(Vector<XYRect> xyRects, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getPageRectFromImageRects(xyRects, readMode) : null;
    }

    public PageRect getPageRectFromTextRects(Vector<XYRect> xyRects, boolean includeText, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.getPageRectFromTextRects(xyRects, includeText, readMode) : null;
    }

    public boolean isTextAtPoint(Point pt, boolean readMode, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.isTextAtPoint(pt, readMode) : false;
    }

    /**
     * Applies the page's affine CTM [a b c d e f] as x' = a*x + c*y + e and y' = b*x + d*y + f.
     * Adding 0.5 before the int cast rounds non-negative results to the nearest integer.
     */
    public XYPoint cvtUserToDev(float ux, float uy, int pageNum) {
        float[] defCTM =  pageCache.getDefCTM(pageNum);
        return new XYPoint( (int)(defCTM[0] * ux + defCTM[2] * uy + defCTM[4] + 0.5),
                            (int)(defCTM[1] * ux + defCTM[3] * uy + defCTM[5] + 0.5) );
    }

    /**
     * Same transform as cvtUserToDev, kept in floats without rounding.
     */
    public android.graphics.PointF cvtUserToDevF(float ux, float uy, int pageNum) {
        float[] defCTM =  pageCache.getDefCTM(pageNum);
        return new android.graphics.PointF(defCTM[0] * ux + defCTM[2] * uy + defCTM[4], 
                                           defCTM[1] * ux + defCTM[3] * uy + defCTM[5] );
    }

    /**
     * Maps device space back to user space through the inverted CTM.
     */
    public android.graphics.PointF cvtDevToUserF(float ux, float uy, int pageNum) {
    	float[] defICTM =  getInverseCTM(pageNum);
        return new android.graphics.PointF(defICTM[0] * ux + defICTM[2] * uy + defICTM[4], 
                                           defICTM[1] * ux + defICTM[3] * uy + defICTM[5] );
    }

    /**
     * The result is user space scaled by 100 and truncated, the unit page sizes are kept in. For
     * example, a user x of 5.237 gives 523.
     */
    public XYPoint cvtDevToScaledUser(int dx, int dy, int pageNum) {
        float[] defICTM =  getInverseCTM(pageNum);
        float fx = dx, fy = dy,
              x = defICTM[0] * fx + defICTM[2] * fy + defICTM[4],
              y = defICTM[1] * fx + defICTM[3] * fy + defICTM[5];
        return new XYPoint( (int)(x * 100),
                            (int)(y * 100) );
	}

    /**
     * Divides the scaled input by 100, then applies the CTM with rounding. For example, ux of 500
     * is treated as 5.0.
     */
    public XYPoint cvtScaledUserToDev(int ux, int uy, int pageNum) {
        float[] defCTM =  pageCache.getDefCTM(pageNum);
        float fx = ux / 100f, fy = uy / 100f;
        return new XYPoint( (int)(defCTM[0] * fx + defCTM[2] * fy + defCTM[4] + 0.5f),
                            (int)(defCTM[1] * fx + defCTM[3] * fy + defCTM[5] + 0.5f) );

	}

    /**
     * Inverts the affine CTM. For example, [2,0,0,-2,0,1000] gives [0.5,0,0,-0.5,0,500], which
     * maps device (10,980) back to user (5,10).
     */
    private float[] getInverseCTM(int pageNum) {
        float[] defCTM =  pageCache.getDefCTM(pageNum);
        // For a singular CTM such as the all-zero one of an unloaded page, float division gives
        // infinity instead of throwing, so the results are not finite.
        float det = 1 / (defCTM[0] * defCTM[3] - defCTM[1] * defCTM[2]);
        // Inverse ctm
        float[] defICTM = new float[6];
        defICTM[0] = defCTM[3] * det;
        defICTM[1] = -defCTM[1] * det;
        defICTM[2] = -defCTM[2] * det;
        defICTM[3] = defCTM[0] * det;
        defICTM[4] = (defCTM[2] * defCTM[5] - defCTM[3] * defCTM[4]) * det; 
        defICTM[5] = (defCTM[1] * defCTM[4] - defCTM[0] * defCTM[5]) * det; 
        return defICTM;
    }
    
    /**
     * Opens the document with this object as its observer. If the parent observer cancels during
     * the open, the page count, cache, annotations and form stay unset. Status 3 is sent once the
     * document is ready.
     */
    public void loadFile(String pdfFileName, String password, PDFObserver pdfObserverA) throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
        parentPdfObserver = pdfObserverA;
        doc = null;
        doc = new PDFDoc(pdfFileName, password, password, this);
        if (!pdfCancelled()) {
            numPages = doc.getNumPages();
            pageCache = new PageCache(this);
            annotList = new PdfAnnotList(this);
            pdfForm = PdfForm.createInstance(doc.getCatalog().getAcroForm());
            pdfUpdate(3, 0);
        }
    }

    public void loadFile(RandomAccessFile fileA, String password, PDFObserver pdfObserverA) throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
        parentPdfObserver = pdfObserverA;
        doc = null;
        doc = new PDFDoc(fileA, password, password, this);
        if (!pdfCancelled()) {
            numPages = doc.getNumPages();
            pageCache = new PageCache(this);
            annotList = new PdfAnnotList(this);
            pdfForm = PdfForm.createInstance(doc.getCatalog().getAcroForm());
            pdfUpdate(3, 0);
        }
    }

    /**
     * Same as loadFile but reads from an in-memory buffer, and it sets up the page cache without
     * checking for cancellation.
     */
    public void loadMem(byte[] buffer, String password, PDFObserver pdfObserverA) throws OpenFileException, DamagedException, EncryptedException, BadCatalogException {
        parentPdfObserver = pdfObserverA;
        doc = null;
        MemStream stream = new MemStream(buffer, 0, buffer.length, null);
        doc = new PDFDoc(stream, password, password, this);
        numPages = doc.getNumPages();
        pageCache = new PageCache(this);
        annotList = new PdfAnnotList(this);
        pdfForm = PdfForm.createInstance(doc.getCatalog().getAcroForm());
        pdfUpdate(3, 0);
    }

    public void setPdfObserver(PDFObserver pdfObserverA) {
        parentPdfObserver = pdfObserverA;
    }

    /**
     * One page change is posted to all three workers. The loader renders, while the refiner and
     * blocker just record the new page and cancel any work on the old one.
     */
    public void loadPdfPage(int curPageNumA, int hUserDPI, int vUserDPI, int hDevDPI, int vDevDPI, int screenWidth, int screenHeight, boolean bReadModeA, boolean bBlockPageA) {
        setNewLoaderCmd(LOADERCMD_LOADPAGE, curPageNumA, hUserDPI, vUserDPI, hDevDPI, vDevDPI, screenWidth, screenHeight, bReadModeA, bBlockPageA);
        setNewRefinerCmd(REFINERCMD_SETPAGE, curPageNumA, hUserDPI, vUserDPI, hDevDPI, vDevDPI, screenWidth, screenHeight, bReadModeA);
        setNewBlockerCmd(BLOCKERCMD_SETPAGE, curPageNumA, bReadModeA);
    }

    /**
     * Only the refiner reacts to a zoom; it redecodes images for the new device resolution.
     */
    public void setPdfPageZoom(int curPageNumA, int hUserDPI, int vUserDPI, int hDevDPI, int vDevDPI, int screenWidth, int screenHeight, boolean bReadModeA) {
        setNewRefinerCmd(REFINERCMD_SETZOOM, curPageNumA, hUserDPI, vUserDPI, hDevDPI, vDevDPI, screenWidth, screenHeight, bReadModeA);
    }
    
    public void blockPdfPage(int curPageNumA, boolean bReadModeA) {
        setNewBlockerCmd(BLOCKERCMD_BLOCKPAGE, curPageNumA, bReadModeA);
    }
    
    /**
     * Renders a page under renderLock and stores the result in the cache unless the load was
     * cancelled. A cancelled render is discarded from renderOut.
     */
    private void loadPageObjs(int pageNumA, int hDPI, int vDPI) {
        renderLock.lock();
        try {
            doc.displayPage(renderOut, pageNumA, hDPI, vDPI, 0, false, true, false);
            if (!bLoadPageCancelled) {
                // A page drawn as a bitmap stores one image object instead of its render objects.
                // That object wraps the reused bitmap as a PNG and is charged a nominal size of
                // 100.
                if (!pageCache.getDrawWithBitmap(pageNumA)) {
                    pageCache.setObjs(renderOut.getObjs(), renderOut.getObjsSize(), renderOut.getPageWidth(), renderOut.getPageHeight(), pageNumA);
                } else {
                    EncodedImage pageEncImg = new EncodedImage(reusedPageBitmapObj.getPageBitmap(), Bitmap.CompressFormat.PNG, PREVIEW_QUALITY, 
                                                               reusedPageBitmapObj.getWidth(), reusedPageBitmapObj.getHeight(), 1, 1, false);
                    GfxColorSpace colorSpace = new GfxDeviceRGBColorSpace();
                    try {
                        GfxImageColorMap colorMap = new GfxImageColorMap(8, null, colorSpace);
                        EncImageObj pageEncImgObj = new EncImageObj(null, reusedPageBitmapObj.getWidth(), reusedPageBitmapObj.getHeight(), colorMap, 
                                                                    null, false, false, 0, null, 0, 0);
                        pageEncImgObj.setEncodedImage(pageEncImg);
                        // The CTM [w,0,0,-h,0,h] maps the image's unit square onto the full page
                        // and flips it vertically. The bbox uses the page size divided by 100.
                        int[] ctm = new int[6];
                        ctm[0] = renderOut.getPageWidth();
                        ctm[3] = -renderOut.getPageHeight();
                        ctm[5] = renderOut.getPageHeight();
                        XYRect bbox = new XYRect(0, 0, renderOut.getPageWidth() / 100, renderOut.getPageHeight() / 100);
                        ImageObj imgObj = new ImageObj(bbox, 0.0f, 0.0f, pageEncImgObj, ctm, null, null, null);
                        Vector<RenderObj> newObjs = new Vector<RenderObj>();
                        newObjs.add(imgObj);
                        pageCache.addToCache(imgObj, pageNumA, pageNumA == focusPageNum, null);
                        pageCache.setObjs(newObjs, 100, renderOut.getPageWidth(), renderOut.getPageHeight(), pageNumA);
                    } catch (SyntaxException e) {
                        e.printStackTrace();
                    }
                }
                // The CTM is copied in for the coordinate conversions, and the page's annotation
                // objects are added. Then renderOut lets go of the list that the cache now holds.
                pageCache.setDefCTM(renderOut.getDefCTM(), pageNumA);
                annotList.addPageAnnotObjs(pageNumA, pdfForm);
                renderOut.setObjs(null);
            } else {
                renderOut.setObjs(null);
                renderOut.setAnnotRenderObjs(null);
            }
        } finally {
            renderLock.unlock();
        }
    }
    
    /**
     * Extracts the plain text of any page without touching the cache. It renders at 300 DPI under
     * renderLock and builds a text-only blocker. It returns null when nothing renders, when
     * blocking fails, or when the wait for the lock is interrupted.
     */
    public String loadPageText(int pageNum) {
        boolean interrupted = false;
        String text = null;
        try {
            renderLock.lockInterruptibly();
            loadPageTextThread = Thread.currentThread();
            // Marking this thread first keeps the render from being cancelled by the loader's flag
            // and from sending progress to the observer.
            doc.displayPage(renderOut, pageNum, 300, 300, 0, false, true, false);
            Vector<RenderObj> objs = renderOut.getObjs();
            loadPageTextThread = null;
            if (objs != null) {
                int w = renderOut.getPageWidth() / 100;
                int h = renderOut.getPageHeight() / 100;
                Blocker blocker = makeBlocks(objs, w, h, true);
                if (blocker != null) {
                    text = blocker.makeCharValArray();
                }
            }
        } catch (InterruptedException e) {
            interrupted = true;
        } finally {
            // The lock is released only if it was acquired. An interrupted lockInterruptibly never
            // took it, and unlocking then would throw.
            if (!interrupted) {
                renderLock.unlock();
            }
        }
        return text;
    }
    
    /**
     * Empties the page's image list but leaves the images' bitmaps alone, unlike clearImageObjs.
     */
    public void cleanImageCache(int pageNumA) {
        Vector<ImageObj> imageObjs = pageCache.getImageObjs(pageNumA);
        imageObjs.removeAllElements();
    }

    /**
     * Redecodes or resizes each cached image for the given screen and resolution. It returns true
     * if any image changed.
     */
    private boolean loadPageImages(int pageNumA, int userDPI, int devDPI, int screenWidth, int screenHeight) {
        boolean loadedAtLeastOneImage = false;
        Vector<ImageObj> imageObjs = pageCache.getImageObjs(pageNumA);
        int numImageObjs = imageObjs.size();
        if (numImageObjs > 0) {
            int imageCount = 0;
            int startPercent = 0;
            for (Enumeration<ImageObj> en = imageObjs.elements(); en.hasMoreElements(); ) {
                ImageObj imageObj = en.nextElement();
                // Progress is split evenly across images with integer division. With three images
                // the stops are 33, 66 and 100, and each is sent as status 8.
                int stopPercent = (imageCount + 1) * 100 / numImageObjs;
                if (pageCache.loadImage(imageObj, this, pageNumA, userDPI, devDPI, screenWidth, screenHeight, startPercent, stopPercent)) {
                    loadedAtLeastOneImage = true;
                }
                pdfUpdate(8, stopPercent);
                // Cancellation is checked between images, so at most the current image finishes
                // after a cancel.
                if (pdfCancelled()) {
                    break;
                }
                startPercent = stopPercent;
                imageCount++;
            }
        }
        return loadedAtLeastOneImage;
    }

    /**
     * Loads the links of the page's blocker and sends status 17. It does nothing without a
     * blocker, and any Throwable is swallowed so that links never break a load.
     */
    private void loadPageLinks(int pageNum) {
    	try {
            Blocker pageBlocker = pageCache.getBlocker(pageNum);
	        if (pageBlocker != null) {
                pageBlocker.getPageLinks(pageNum, this);
                pdfUpdate(17, pageNum);
            }
    	} catch (Throwable e) {
        }
    }

    /**
     * Builds and stores a blocker only when the page has objects but no blocker yet. It returns
     * true only when a new blocker was stored, and a cancelled loader discards the result.
     */
    public boolean loadPageBlocks(int pageNum) {
    	boolean result = false;
        Vector<RenderObj> pageObjs = pageCache.getObjs(pageNum);
        if (pageObjs != null) {
            // Page sizes are kept scaled by 100, so the blocker gets whole units.
            int w = pageCache.getPageWidth(pageNum) / 100;
            int h = pageCache.getPageHeight(pageNum) / 100;
            Blocker pageBlocker = pageCache.getBlocker(pageNum);
            if (pageBlocker == null) {
            	pageBlocker = makeBlocks(pageObjs, w, h, false); 
            	if (!bLoadPageCancelled) {
            		pageCache.setBlocker(pageBlocker, pageNum);
            		result = true;
            	}
            }
        }
        return result;
    }

    /**
     * Feeds every render object, and the members of each group, into a new Blocker, tagging each
     * one with the number of its top-level marked form. Any exception gives null instead of a
     * partial blocker.
     */
    private Blocker makeBlocks(Vector<RenderObj> objs, int pageWidth, int pageHeight, boolean bTextOnly) {
        int i;
        RenderObj obj;
        TextObj textObj;
        PathObj pathObj;
        ImageObj imageObj;
        MarkObj mo;
        Blocker newBlocker = new Blocker(this, pageWidth, pageHeight);
        try {
            int numPaths = 0;
            int depth = 0;
            int specialBlockCount = 0;
            int specialBlockNumber = 0;
            int numObjs = objs.size();
            for (i = 0; i < numObjs; i++) {
                obj = objs.elementAt(i);
                if (obj instanceof TextObj) {
                    textObj = (TextObj)obj;
                    newBlocker.addTextObj(textObj, specialBlockNumber);
                } else if (obj instanceof PathObj) {
                    if (!bTextOnly) {
                        // Paths keep being added while fewer than 500 have been seen or the
                        // blocker holds fewer than 500 path collections. Skipped paths still count
                        // towards numPaths.
                        if (numPaths < 500 || newBlocker.pathColls.size() < 500) {
                            pathObj = (PathObj)obj;
                            newBlocker.addPath(pathObj, specialBlockNumber);
                        }
                    }
                    numPaths = numPaths + 1;
                } else if (obj instanceof ImageObj) {
                    if (!bTextOnly) {
                        imageObj = (ImageObj)obj;
                        newBlocker.addImage(imageObj, specialBlockNumber);
                    }
                } else if (obj instanceof GroupObj) {
                    GroupObj groupObj = (GroupObj)obj;
                    for (Enumeration<RenderObj> en2 = groupObj.objs.elements(); en2.hasMoreElements(); ) {
                        RenderObj obj2 = en2.nextElement();

                        if (obj2 instanceof TextObj) {
                            newBlocker.addTextObj((TextObj)obj2, specialBlockNumber);
                        } else if (obj2 instanceof PathObj) {
                            if (!bTextOnly) {
                                if (numPaths < 500 || newBlocker.pathColls.size() < 500) {
                                    PathObj pathObj2 = (PathObj)obj2;
                                    // Inside groups, paths and images with a blend mode or
                                    // transparency are left out of blocking.
                                    if (pathObj2.getBlendMode() == 0 && !pathObj2.hasTransparency()) {
                                        newBlocker.addPath(pathObj2, specialBlockNumber);
                                    }
                                }
                            }
                            numPaths = numPaths + 1;
                        } else if (obj2 instanceof ImageObj) {
                            if (!bTextOnly) {
                                ImageObj imageObj2 = (ImageObj)obj2;
                                if (imageObj2.getBlendMode() == 0 && !imageObj2.hasTransparency()) {
                                    newBlocker.addImage(imageObj2, specialBlockNumber);
                                }
                            }
                        }
                    }
                } else if (obj instanceof MarkObj) {
                    // Only top-level forms get a number, and nested ones inherit it. For example,
                    // start, start, end, end, start gives numbers 1,1,1,0 and then 2.
                    mo = (MarkObj)obj;
                    if (mo.bFormStart) {
                        depth += 1;
                        if (depth == 1) {
                            specialBlockCount++;
                            specialBlockNumber = specialBlockCount;
                        }
                    } else {
                        if (depth == 1) {
                            specialBlockNumber = 0;
                        }
                        depth -= 1;
                    }
                }
            }
            // Runs the actual grouping once every object has been added.
            newBlocker.makeBlocks(this);
        } catch (Exception e) {
            newBlocker = null;
        }
        return newBlocker;
    }

    public Vector<CharObj> makeCharObjArray(int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.makeCharObjArray() : null;
    }

    public int makeReflowBlocks(int width, int height, int margin, int devRes, int userRes, int density, int layout, int pageNum) {
        Blocker pb = pageCache.getBlocker(pageNum);
        return pb != null ? pb.makeReflowBlocks(width, height, margin, devRes, userRes, density, layout) : 0;
    }

    public void makeReflowAnnotationBlocks(int pageNum, int devRes, int userRes) {
        Blocker pb = pageCache.getBlocker(pageNum);
        if (pb != null) {
            pb.makeReflowAnnotationBlocks(pageNum, devRes, userRes);
        }
    }
    
    public void reopenAs(String pdfFileName) {
        doc.reopenAs(pdfFileName);
    }
    
    /**
     * Answers by the calling thread: the text thread is never cancelled, and each worker reads its
     * own flag. Any other thread asks the parent observer, and without one it gets false.
     */
    @Override
    public boolean pdfCancelled() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == loadPageTextThread) {
            return false;
        } else if (currentThread == loaderThread) {
            return bLoadPageCancelled;
        } else if (currentThread == refinerThread) {
            return bRefinePageCancelled;
        } else if (currentThread == blockerThread) {
            return bBlockPageCancelled;
        } else if (parentPdfObserver != null) {
            return parentPdfObserver.pdfCancelled();
        } else {
            return false;
        }
    }

    /**
     * Progress is forwarded when the loading page is the focus page, or for statuses 9, 10, 15,
     * 16, 17 and 19 from any page. Nothing is forwarded from loadPageText or without an observer.
     */
    @Override
    public void pdfUpdate(int status, int progressA) {
        if (Thread.currentThread() != loadPageTextThread && parentPdfObserver != null) {
            if (loadingPageNum == focusPageNum ||
                status == 16 ||
                status == 9 ||
                status == 15 ||
                status == 10 ||
                status == 17 ||
                status == 19) {
                parentPdfObserver.pdfUpdate(status, progressA);
            }
        }
    }
    
    /**
     * Per-page storage indexed by page number, with a running size estimate used for eviction.
     * minPageNum..maxPageNum is the range that the clearing and eviction loops walk.
     */
    private static class PageCache {
        private CpdfRender pdfRender;
        private PageCacheInfo[] pageCacheInfoArray;
        private int totalSize;
        private int minPageNum, maxPageNum;

        PageCache(CpdfRender pdfRenderA) {
            pdfRender = pdfRenderA;
            pageCacheInfoArray = new PageCacheInfo[pdfRender.numPages + 1];
            totalSize = 0;
            // The base estimate is 7 per xref object plus 1200 per page. For example, 1000 objects
            // and 50 pages give 7000 + 60000 = 67000.
            totalSize += pdfRender.doc.getXRef().getNumObjects() * 7;
            totalSize += pdfRender.numPages * 1200;
            // Start with an empty page range
            minPageNum = pdfRender.numPages;
            // With min set to numPages and max to 0, the range starts empty, so the range loops do
            // nothing until a page is stored.
            maxPageNum = 0;
        }

        /**
         * Adds the live fonts in the xref object cache to the stored total. Each GfxFont counts
         * 10240 and each FoFiBase counts its own size, so the result can drop when fonts are
         * collected.
         */
        int getTotalSize() {
            XRef xref = pdfRender.doc.getXRef();
            int size = totalSize;
            Hashtable<Integer, WeakReference<Object>> objCache = xref.getObjCache();
            for (Enumeration<WeakReference<Object>> en = objCache.elements(); en.hasMoreElements(); ) {
                WeakReference<Object> ref = en.nextElement();
                Object obj = ref.get();
                if (obj != null) {
                    if (obj instanceof GfxFont) {
                        size += 10 * 1024;
                    } else if (obj instanceof FoFiBase) {
                        FoFiBase ff = (FoFiBase)obj;
                        size += ff.getSize();
                    }
                }
            }
            return size;
        }

        /**
         * Counts pages in range whose objects have non-zero size. Blank pages, which store size 0,
         * are not counted.
         */
        int getNumPagesInCache() {
            int numPages = 0;
            for (int i = minPageNum; i <= maxPageNum; i++) {
                PageCacheInfo pageCacheInfo = getPageCacheInfo(i);
                if (pageCacheInfo != null && pageCacheInfo.objsSize != 0) {
                    numPages++;
                }
            }
            return numPages;
        }

        void clearPages() {
            PageCacheInfo pageCacheInfo;
            for (int i = minPageNum; i <= maxPageNum; i++) {
                pageCacheInfo = getPageCacheInfo(i);
                if (pageCacheInfo != null) {
                    clearPage(i);
                }
            }
        }
        
        void clearPreviewImages() {
            PageCacheInfo pageCacheInfo;
            for (int i = minPageNum; i <= maxPageNum; i++) {
                pageCacheInfo = getPageCacheInfo(i);
                if (pageCacheInfo != null) {
                    clearPreviewImage(i);
                }
            }
        }
        
        /**
         * Checks bounds and the existence of the entry directly, so a query never creates an entry
         * and an out-of-range page returns false instead of throwing.
         */
        boolean isPageCached(int pageNum) {
            boolean result = true;
            if (pageNum < 1 || pageNum >= pageCacheInfoArray.length || pageCacheInfoArray[pageNum] == null) {
                // Page out of range or never cached
                result = false;
            } else if (getObjs(pageNum) == null) {
                result = false;
            }
            return result;
        }

        /**
         * Pages outside the new range are cleared, and pages inside it other than the focus page
         * lose only their blocker. Paused pages are untouched, and the new range becomes the
         * walked range.
         */
        void optimizeCache(int focusPageNumA, int minPageNumA, int maxPageNumA) {
            PageCacheInfo pageCacheInfo;
            for (int i = minPageNum; i <= maxPageNum ; i++) {
                if (!pdfRender.isPausedPage(i)) {
                    if (i < minPageNumA || i > maxPageNumA) {
                        pageCacheInfo = getPageCacheInfo(i);
                        if (pageCacheInfo != null) {
                            clearPage(i);
                        }
                    } else if (i != focusPageNumA) {
                        clearBlocker(i);
                    }
                }
            }
            minPageNum = minPageNumA;
            maxPageNum = maxPageNumA;
        }

        /**
         * Evicts one page per round, the farthest by weighted distance from the focus page, until
         * the total fits or nothing evictable is left. It returns false if the total still exceeds
         * maxSizeA.
         */
        boolean optimizeCache(int focusPageNumA, int maxSizeA) {
            boolean result = true;
            int totalSize, distance, maxDistance; 
            int pageToClear, firstPageWithObjs, lastPageWithObjs;
            PageCacheInfo pageCacheInfo;
            boolean bDone = false;
            totalSize = getTotalSize();
            while (totalSize > maxSizeA && !bDone) {
                bDone = true;
                maxDistance = 0;
                pageToClear = 0;
                firstPageWithObjs = focusPageNumA;
                lastPageWithObjs = focusPageNumA;
                for (int i = minPageNum; i <= maxPageNum ; i++) {
                    if (!pdfRender.isPausedPage(i)) {
                        pageCacheInfo = pageCacheInfoArray[i];
                        if (pageCacheInfo != null && pageCacheInfo.objsSize > 0) {
                            // Pages ahead weigh their plain distance, the page just behind weighs
                            // 1, and pages further behind weigh three times their distance. With
                            // focus 10, page 14 weighs 4 and page 8 weighs 6, so page 8 goes
                            // first.
                            if (i - focusPageNumA >= 0) {
                                distance = i - focusPageNumA;
                            } else if (focusPageNumA - i == 1) {
                                distance = 1;
                            } else {
                                distance = (focusPageNumA - i) * 3;
                            } 
                            // A strict comparison means the lowest page wins ties, and the focus
                            // page, at distance 0, is never chosen.
                            if (distance > maxDistance) {
                                maxDistance = distance;
                                pageToClear = i;
                            }
                            lastPageWithObjs = i;
                            if (i < firstPageWithObjs) {
                                firstPageWithObjs = i;
                            }
                        }
                    }
                }
                // Narrows the walked range to the pages that still hold objects, starting from the
                // focus page.
                minPageNum = firstPageWithObjs;
                maxPageNum = lastPageWithObjs;
                if (pageToClear != 0) {
                    clearPage(pageToClear);
                    totalSize = getTotalSize();
                    bDone = false;
                }
            }
            return totalSize > maxSizeA ? false : result; 
        }

        /**
         * Like most accessors here, it creates an empty entry for a page never seen. A page number
         * outside 0..numPages throws ArrayIndexOutOfBoundsException.
         */
        int getPageWidth(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.width;
        }

        int getPageHeight(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.height;
        }

        void clearPage(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            if (pageCacheInfo != null) {
                clearObjs(pageNum);
                clearImageObjs(pageNum);
                clearBlocker(pageNum);
                clearPreviewImage(pageNum);
            }
        }
        
        Vector<RenderObj> getObjs(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.objs;
        }

        /**
         * Adds the new size to the running total, which clearObjs later subtracts. A non-null list
         * with size 0 marks the page blank.
         */
        void setObjs(Vector<RenderObj> objsA, int objsSizeA, int widthA, int heightA, int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            pageCacheInfo.objs = objsA;
            pageCacheInfo.objsSize = objsSizeA;
            if (objsA != null) {
                if (objsSizeA == 0) {
                    pageCacheInfo.bPageBlank = true;
                }
            }
            pageCacheInfo.width = widthA;
            pageCacheInfo.height = heightA;
            totalSize += objsSizeA;
            if (pageNum < minPageNum) {
                minPageNum = pageNum;
            }
            if (pageNum > maxPageNum) {
                maxPageNum = pageNum;
            }
        }

        /**
         * Hands the objects back to the output device for recycling and removes their size. The
         * image list is emptied without recycling its bitmaps.
         */
        void clearObjs(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            pdfRender.getRenderOutputDev().recycleObjs(pageCacheInfo.objs);
            totalSize -= pageCacheInfo.objsSize;
            pageCacheInfo.objs = null;
            pageCacheInfo.objsSize = 0;
            pageCacheInfo.imageObjs.removeAllElements();
        }

        boolean getPageBlank(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.bPageBlank;
        }
        
        boolean getPageError(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.bPageError;
        }

        /**
         * Objects are dropped before the flag is set. Nothing here clears the flag, so the loader
         * and thumbnails skip the page from then on.
         */
        void setPageError(int pageNum) {
            clearObjs(pageNum);
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            pageCacheInfo.bPageError = true;
        }

        public boolean getDrawWithBitmap(int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            return pageCacheInfo.bDrawWithBitmap;
        }

        public void setDrawWithBitmap(int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            pageCacheInfo.bDrawWithBitmap = true;
        }

        public Vector<ImageObj> getImageObjs(int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            return pageCacheInfo.imageObjs;
        }

        public int getScreenWidth(int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            return pageCacheInfo.screenWidth;
        }
              
        public int getScreenHeight(int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            return pageCacheInfo.screenHeight;
        }
              
        public void setScreenWidth(int screenWidthA, int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            pageCacheInfo.screenWidth = screenWidthA;
        }
              
        public void setScreenHeight(int screenHeightA, int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            pageCacheInfo.screenHeight = screenHeightA;
        }

        /**
         * Releases each image's bitmaps before emptying the list, unlike clearObjs.
         */
        public void clearImageObjs(int pageNumA) {
            Vector<ImageObj> imageObjs = getImageObjs(pageNumA);
            for (Enumeration<ImageObj> en = imageObjs.elements(); en.hasMoreElements(); ) {
                ImageObj imageObj = en.nextElement();
                imageObj.clearBitmaps();
            }
            imageObjs.removeAllElements();
        }

        public EncodedImage getPreviewImage(int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            return pageCacheInfo.previewImage;
        }
              
        /**
         * The old preview's bitmap is released on replace. The new preview is tagged with its
         * color mode, so the loader and getPageBitmap can detect when it is stale.
         */
        public void setPreviewImage(EncodedImage previewA, ColorMode colorModeA, int pageNumA) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            if (pageCacheInfo.previewImage != null) {
                pageCacheInfo.previewImage.clearBitmap();
            }
            pageCacheInfo.previewImage = previewA;
            if (previewA != null) {
                previewA.setColorMode(colorModeA);
                totalSize += previewA.getSize();
            } 
        }

        /**
         * Takes the preview's size off the total and releases its bitmap before clearing the slot.
         */
        public void clearPreviewImage(int pageNumA) {
            EncodedImage preview = getPreviewImage(pageNumA);
            if (preview != null) {
                totalSize -= preview.getSize();
                preview.clearBitmap();
            }
            setPreviewImage(null, null, pageNumA);
        }

        float[] getDefCTM(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.defCTM;
        }

        /**
         * Copies into the page's own array rather than keeping the caller's array.
         */
        void setDefCTM(float[] defCTMA, int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            float[] ctm = pageCacheInfo.defCTM;
            for (int i = 0; i < ctm.length; i++) {
                ctm[i] = defCTMA[i];
            }
        }

        Blocker getBlocker(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            return pageCacheInfo.blocker;
        }

        void setBlocker(Blocker blockerA, int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            pageCacheInfo.blocker = blockerA;
        }

        void clearBlocker(int pageNum) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
            Blocker tempBlocker = pageCacheInfo.blocker;
            if (tempBlocker != null) {
                tempBlocker.recycleObjs();
                pageCacheInfo.blocker = null;
            }
        }

        /**
         * Pages are numbered from 1, so slot 0 of the array is never used by page lookups.
         */
        private PageCacheInfo getPageCacheInfo(int pageNum) {
            if (pageCacheInfoArray[pageNum] == null) {
                pageCacheInfoArray[pageNum] = new PageCacheInfo();
            }
            return pageCacheInfoArray[pageNum];
        }
        
        /**
         * Adds the image to the page's list and, if it has no encoded form yet, decodes one at a
         * reduced scale. If decoding returns null without a cancel, the image is flagged
         * IF_FAILEDLOAD.
         */
        void addToCache(ImageObj imageObj, int pageNumA, boolean bIsFocusPageNum, PDFObserver pdfObserver) {
            PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNumA);
            pageCacheInfo.imageObjs.addElement(imageObj);
            EncImageObj encImgObj = imageObj.encImgObj;
            if (encImgObj != null) {
                EncodedImage encImg = encImgObj.getEncodedImage();
                if (encImg == null) {
                    int maxScreenDim; 
                    int minScreenDim; 
                    int maxImageDim; 
                    int minImageDim; 
                    float pageScale;
                    int scaledWidth;
                    int maxScaleFactor;
                    // In read mode, the factor is the smaller of the two integer image-to-screen
                    // ratios. For example, a 4000x3000 image on a 1280x800 screen gives min(3, 3)
                    // = 3.
                    if (pdfRender.pageLoadInfo.bReadMode) {
                        maxScreenDim = Math.max(pdfRender.loadingScreenWidth, pdfRender.loadingScreenHeight);
                        minScreenDim = Math.min(pdfRender.loadingScreenWidth, pdfRender.loadingScreenHeight);
                        maxImageDim = Math.max(encImgObj.getWidth(), encImgObj.getHeight());
                        minImageDim = Math.min(encImgObj.getWidth(), encImgObj.getHeight());
                        maxScaleFactor = Math.min(maxImageDim / maxScreenDim, minImageDim / minScreenDim);
                    } else {
                       // Otherwise the factor is the image width over its on-screen width. For
                       // example, a 612-wide page on a 1224-pixel screen scales by 2, so a
                       // 300-wide bbox shows at 600 pixels and a 2400-pixel image gets factor 4.
                       // The page width is at least 100 to avoid a tiny divisor.
                       int pageWidth = Math.max(pdfRender.renderOut.getPageWidth() / 100, 100);
                       pageScale = (float)pdfRender.loadingScreenWidth / pageWidth;
                       scaledWidth = (int)(imageObj.userBBox.width * pageScale);
                       if (scaledWidth < 1) {
                           scaledWidth = 1;
                       }
                       maxScaleFactor = encImgObj.getWidth() / scaledWidth;
                    }
                    // The decode factor is clamped to 1..8.
                    if (maxScaleFactor > 8) {
                        maxScaleFactor = 8;
                    } else if (maxScaleFactor < 1) {
                        maxScaleFactor = 1;
                    }
                    // A pixel budget of 2500000 sets the minimum factor to
                    // ceil(sqrt(pixels/2500000)). A 4000x3000 image has a ratio of 4.8, which
                    // gives 3, and the maximum is raised to at least that.
                    int maxImageSize = 2500000;
                    int numPixels = encImgObj.getWidth() * encImgObj.getHeight();
                    float pixelScaleFactor = (float)maxImageSize / (float)numPixels;
                    int minScaleFactor = (int)Math.ceil(Math.sqrt(1 / pixelScaleFactor));
                    if (maxScaleFactor < minScaleFactor) {
                        maxScaleFactor = minScaleFactor;
                    }
                    try {
                        encImg = encImgObj.makeEncodedImage(pdfObserver, imageObj.userBBox.width, imageObj.userBBox.height, minScaleFactor, maxScaleFactor, 0, 0);
                        if (encImg != null) {
                            imageObj.encImgObj.setEncodedImage(encImg);
                        } else {
                            if (!pdfObserver.pdfCancelled()) {
                                imageObj.flags |= ImageObj.IF_FAILEDLOAD;
                            }
                        }
                    } catch (Exception e) {
                    } 
                }
            }
        }

        /**
         * Called by loadPageImages to refine one image. It only ever makes an image finer: nothing
         * happens unless the current bitmap factor is above the newly wanted one.
         */
        private boolean loadImage(ImageObj imageObj, PDFObserver pdfObserver, int pageNumA, int userDPI, int devDPI, int screenWidth, int screenHeight, int startPercent, int stopPercent) {
            boolean bLoadedImage = false;
            int curScaleFactor, newScaleFactor;
            int maxScreenDim; 
            int minScreenDim; 
            int maxImageDim; 
            int minImageDim; 
            int encImgObjWidth;
            int bitmapWidth;
            float pageScale;
            EncImageObj encImgObj = imageObj.encImgObj;
            if (encImgObj != null) {
                encImgObjWidth = encImgObj.getWidth();
                bitmapWidth = encImgObj.getBitmapWidth();
                // The current factor is image width over bitmap width, rounded. For example, 2400
                // over 600 gives 4. With no bitmap yet it is 100, which always forces a refine.
                if (bitmapWidth > 0) {
                    curScaleFactor = Math.round((float)encImgObjWidth / bitmapWidth);
                } else {
                    curScaleFactor = 100;
                }
                // pageScale is the ratio of device DPI to user DPI. The wanted factor is the image
                // width over its bbox width at device resolution, floored and at least 1 pixel.
                pageScale = (float)devDPI / userDPI;
                // Read mode uses the refiner's mailbox and the screen-ratio rule that addToCache
                // also uses.
                if (pdfRender.pageRefineInfo.bReadMode) {
                    maxScreenDim = Math.max(screenWidth, screenHeight);
                    minScreenDim = Math.min(screenWidth, screenHeight);
                    maxImageDim = Math.max(encImgObj.getWidth(), encImgObj.getHeight());
                    minImageDim = Math.min(encImgObj.getWidth(), encImgObj.getHeight());
                    newScaleFactor = Math.min(maxImageDim / maxScreenDim, minImageDim / minScreenDim);
                } else {
                    newScaleFactor = (int)Math.floor(encImgObjWidth / Math.max(imageObj.userBBox.width * pageScale, 1f));
                }
                if (newScaleFactor > 8) {
                    newScaleFactor = 8;
                } else if (newScaleFactor < 1) {
                    newScaleFactor = 1;
                }
                // Applies the same 2500000-pixel minimum as addToCache, so refining never goes
                // below that budget's factor.
                int maxImageSize = 2500000;
                int numPixels = encImgObj.getWidth() * encImgObj.getHeight();
                float pixelScaleFactor = (float)maxImageSize / (float)numPixels;
                int minScaleFactor = (int)Math.ceil(Math.sqrt(1 / pixelScaleFactor));
                newScaleFactor = Math.max(minScaleFactor, newScaleFactor);
                if (curScaleFactor > newScaleFactor) {
                    int oldSize = encImgObj.getSize();
                    int cmpImageWidth = encImgObj.getCmpImageWidth();
                    int curCmpScaleFactor;
                    if (cmpImageWidth > 0) {
                        curCmpScaleFactor = Math.round((float)encImgObjWidth / cmpImageWidth);
                    } else {
                        curCmpScaleFactor = 100;
                    }
                    // When the compressed copy is itself too coarse and above the object's minimum
                    // factor, the image is decoded again from its stream at the new factor, and
                    // the total moves by the change in size.
                    if (curCmpScaleFactor > newScaleFactor && curCmpScaleFactor > encImgObj.getMinCmpImageScaleFactor()) {
                        try {
                            if (encImgObj.str != null) {
                                EncodedImage encImg = encImgObj.makeEncodedImage(pdfObserver, imageObj.userBBox.width, imageObj.userBBox.height, minScaleFactor, newScaleFactor, startPercent, stopPercent);
                                if (encImg != null) {
                                    imageObj.encImgObj.setEncodedImage(encImg);
                                    int encImgSize = encImg.getSize();
                                    totalSize += (encImgSize - oldSize);
                                    bLoadedImage = true;
                                } else {
                                    if (!pdfObserver.pdfCancelled()) {
                                        imageObj.flags |= ImageObj.IF_FAILEDLOAD;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        } 
                    } else if (curScaleFactor > curCmpScaleFactor) {
                        // Otherwise the existing compressed copy is fine enough and only the
                        // bitmap is rebuilt from it. The factor passed is integer division; for
                        // example, new 2 over compressed 2 gives 1.
                        encImgObj.adjustBitmapSize(newScaleFactor / curCmpScaleFactor);
                        bLoadedImage = true;
                    }
                }
            }
            return bLoadedImage;
        }
    }

    /**
     * Everything cached for one page. An entry is created on first lookup and stays for the life
     * of the cache.
     */
    private static class PageCacheInfo {
        public int objsSize;
        public Vector<RenderObj> objs;
        private boolean bPageBlank;
        private boolean bPageError;
        private boolean bDrawWithBitmap;
        public int width, height;
        private Vector<ImageObj> imageObjs;
        private EncodedImage previewImage;
        private int screenWidth, screenHeight;
        /**
         * Six affine entries, all zero until setDefCTM copies in the page's CTM.
         */
        private float[] defCTM;
        public Blocker blocker;

        PageCacheInfo() {
            imageObjs = new Vector<ImageObj>();
            defCTM = new float[6];
        }
    }

}
