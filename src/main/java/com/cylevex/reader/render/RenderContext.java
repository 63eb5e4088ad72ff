/*
 * Lays out the pages of a PDF document along one scroll axis. Each page's size is converted from a
 * fixed user resolution to the current device resolution, and the pages are painted into one
 * shared off-screen bitmap that a caller then copies to its own canvas. drawPages runs on the
 * caller's thread: it pauses the background thread, shifts still-valid pixels by the scroll
 * change, queues the newly exposed screen strips in clipAreas, paints background and page paper
 * there, and then wakes the thread, whose run loop calls render to draw page objects into those
 * strips. calcPage selects page mode; calcReflow selects reflow mode, where every page becomes a
 * screen-sized slot and lineLocs indexes the reflowed lines of the current page. The scroll
 * offset, clipAreas, validRect, lastNumObjs and the cancelled and state flags are shared by the
 * two threads. screenWidth and screenHeight stay zero until setScreenSize is called, so the zoom
 * and layout calculations give usable numbers only after that call.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import com.cylevex.reader.app.Utils;
import com.cylevex.reader.blocker.BlockObj;
import com.cylevex.reader.blocker.CharObj;
import com.cylevex.reader.blocker.ImageColl;
import com.cylevex.reader.blocker.PathColl;
import com.cylevex.reader.blocker.ReflowBlockObj;
import com.cylevex.reader.blocker.ReflowTextLineObj;
import com.cylevex.reader.blocker.TextLineObj;
import com.cylevex.reader.blocker.WordObj;
import com.cylevex.reader.pdf.CpdfRender;

import java.util.Enumeration;
import java.util.Vector;

/**
 * run is the body of the single background thread that the constructor starts through start; it
 * makes one render pass each time drawPages sets the state to running and notifies.
 */
public class RenderContext implements Runnable
{
    /**
     * Slice height in pixels for graphic and table blocks in vertical continuous reflow; a block
     * 50 pixels tall becomes (50 + 19) / 20 = 3 slices.
     */
    private static final int IMAGESCROLLAMOUNT = 20;
    /**
     * Kept on each side of the screen by the zoom fitting methods, which subtract it twice from
     * each screen dimension, and used as the starting reflow margin.
     */
    private static final int MARGIN = 5;

    /**
     * run waits while the state is paused, makes one render pass while it is running and leaves
     * its loop once it is stopped; after each pass run puts the state back to paused.
     */
    private static final int STATE_PAUSED   = 0;
    private static final int STATE_RUNNING  = 1;
    private static final int STATE_STOPPED  = 2;
    
    /**
     * Bit flags ORed into layout and tested by mask. Every orientation branch asks
     * isVerticalLayout, so a layout without LAYOUT_VERTICAL is laid out horizontally;
     * isHorizontalLayout is consulted only when sizing single-page padding.
     */
    public static final int LAYOUT_CONTINUOUS           = 0x00000001;
    public static final int LAYOUT_SINGLEPAGE           = 0x00000002;
    public static final int LAYOUT_HORIZONTAL           = 0x00010000;
    public static final int LAYOUT_VERTICAL             = 0x00020000;

    /**
     * Read only by the vertical page-mode branch of getDevRect, where any value other than
     * ALIGN_LEFT or ALIGN_HCENTER puts the page against the right edge.
     */
    public static final int ALIGN_LEFT                  = 0x00000001;
    public static final int ALIGN_HCENTER               = 0x00000002;
    public static final int ALIGN_RIGHT                 = 0x00000004;

    /**
     * Zoom levels carry this factor twice, so a level of 10000 makes the device DPI equal
     * screenRes; the small levels 0 to 3 are taken by calcDPI as fit codes.
     */
    public static final int ZOOMSCALE                   = 100;

    /**
     * Gap in pixels between neighbouring pages whenever calcPagePadding has no other value to use.
     */
    public static final int MINPAGEPAD                  = 5;

    /**
     * Set by calcReflow and cleared by calcPage; getDevRect, render, drawPaper,
     * drawPageAnnotations and getScrollRange switch between reflow slots and scaled pages on it.
     */
    public boolean readMode;                // If in readMode

    /**
     * Page sizes are held in user units at this resolution and getDevRect scales them by device
     * DPI over user DPI; at 300 and 54, a page 2550 units wide is 459 pixels.
     */
    public int vUserDPI;                    // User layout resolution vertical in DPI
    public int hUserDPI;                    // User layout resolution horizontal in DPI
    public int vDevDPI;                     // Device resolution vertical in DPI
    public int hDevDPI;                     // Device resolution horizontal in DPI

    /**
     * Position of the screen's top-left corner within the device-pixel layout of all pages;
     * drawPages moves it and derives the pixel shift of the bitmap from the old and new values.
     */
    private XYPoint scroll = new XYPoint(); // Current scroll values in pixels
    /**
     * Zero on both axes means stale; getScrollRange rebuilds it on demand from the last page's
     * device rect.
     */
    private XYPoint scrollRange = new XYPoint(); // Current scroll range in pixels derived from DevRect of last page

    private PDFObserver  pdfObserver;       // PDFObserver to notify
    private CpdfRender   pdfRender;         // PDF renderer for rendering pages
    private int          displayWidth;      // Physical display size
    private int          displayHeight;     // Physical display size
    private int          screenWidth;       // Screen size in pixels
    private int          screenHeight;      // Screen size in pixels
    private int          screenRes;         // Screen DPI    
    private int          margin = MARGIN;   // Reflow margin in pixels
    private int          scrollBarWH;       // Height (if horiz scroll) or Width (if vert scroll) in pixels of scroll bar
    private int          rotation;          // Rotation (0 = no rotation)
    private int          orientation = 0;   // Screen orientation
    private int          layout;            // Current layout
    private int          pagePadX;          // Width of inter page padding in pixels
    private int          pagePadY;          // Height of inter page padding in pixels
    private int          alignment = ALIGN_HCENTER;       // Alignment if user layout narrower than display
    private int          defPageWidth;      // Default page width  (from first page)
    private int          defPageHeight;     // Default page height (from first page)
    private int          minPageHeight;     // Min page height for any page
    private int          maxPageHeight = 0; // Max page height for any page
    private int          minPageWidth;      // Min page width for any page
    private int          maxPageWidth = 0;  // Max page width for any page
    /**
     * Length of the current reflowed page along the layout axis; getDevRect gives the current page
     * this length and pushes every later page back by its excess over one screen.
     */
    private int          curPageReflowSize; // Current page reflow horiz size in pixels (if horiz layout) or vert size (if vert layout)
    
    /**
     * Held in screen coordinates; a zero width or height means the bitmap has nothing that scroll
     * may reuse.
     */
    private XYRect       validRect = new XYRect();       // Valid rect relative to top left corner of the page bitmap  
    /**
     * Screen-coordinate rectangles still to be painted, in the order render paints them; drawPages
     * and reset lock this vector while changing it.
     */
    private Vector<XYRect> clipAreas = new Vector<XYRect>();// Clip areas to redraw
    private int          numPages;          // Page count
    /**
     * Indexed by page number with slot 0 left null, so page 1 finds no predecessor; an entry stays
     * null until its page is measured with needAccuracy.
     */
    private XYRect[]     userRects;         // Rects containing user dimensions and top left coordinates of each page
    /**
     * Zero until calcPage or calcReflow runs, and drawPages does nothing while it is zero.
     */
    private int          curPageNum;        // The most visible page number, used to control paging
    private Drawable     backDrawable;      // Background drawable
    private int          backColor = Color.GRAY;    // Background color used if no drawable
    private Thread       thread;            // Background rendering thread
    /**
     * Set before the monitor is taken in pause and stop, so a render pass in progress, which tests
     * it between clip areas, objects and lines, ends early and frees the monitor.
     */
    private boolean      cancelled;         // Used to cancel rendering
    private int          state;             // Rendering state
    /**
     * lastDevDPI and lastPageNum let drawPages detect a zoom or page change since the previous
     * call.
     */
    private int          lastDevDPI;        // Last DevDPI used during last render call
    /**
     * Count of the current page's objects already drawn, so the next render pass resumes after
     * them instead of starting again.
     */
    private int          lastNumObjs;       // For progressive update, index of objects in the PDFRender
    private int          lastPageNum;       // Last page number for OnScreen render
    /**
     * Square and sized to the larger display dimension, so it covers the screen in either
     * orientation; RGB_565 keeps no alpha.
     */
    public  Bitmap       bm;                // Common Bitmap for rendering on
    private Canvas       c;                 // Common Canvas for rendering on
    private Paint        p;                 // Common Paint for rendering with
    /**
     * One entry per reflowed text line or graphic slice of the current page, positioned relative
     * to that page's device rect; null when no reflow blocks were built.
     */
    public  Vector<LineLocation> lineLocs;
    
    /**
     * The setup runs in a fixed order: reset before the bitmap exists, while the screen size is
     * still zero; numPages before initUserRects, which sizes userRects from it; initUserRects
     * before calcPagePadding, which needs the page extremes; start last, leaving the thread paused
     * until drawPages wakes it.
     */
    public RenderContext(PDFObserver pdfObserverA, CpdfRender pdfRenderA,
                         int displayWidthA, int displayHeightA, int screenResA, int scrollBarWHA,
                         int rotationA, int layoutA, int alignmentA,
                         int backColorA, Drawable backDrawableA)
    {
        pdfObserver     = pdfObserverA;
        pdfRender       = pdfRenderA;
        displayWidth    = displayWidthA;
        displayHeight   = displayHeightA;
        screenRes       = screenResA;
        scrollBarWH     = scrollBarWHA;
        rotation        = rotationA;
        layout          = layoutA;
        alignment       = alignmentA;

        // Page sizes are fetched from the renderer at this resolution, so every user rect is in
        // 300 DPI units.
        vUserDPI        = 300;  // User rects need a DPI
        hUserDPI        = 300;  // User rects need a DPI
        // The screen size is still zero here, so the one queued clip area is an empty 0 by 0 rect
        // and validRect is cleared.
        reset(true);

        int max = Math.max(displayWidth, displayHeight);
        // updateDisplaySize replaces this bitmap only when the display grows beyond it.
        bm = Bitmap.createBitmap(max, max, Bitmap.Config.RGB_565);
        c = new Canvas(bm);
        p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        // Must be read before initUserRects, which allocates numPages + 1 slots.
        numPages = pdfRender.getCachedNumPages();
        initUserRects();
        calcPagePadding();

        // Zero is taken as no color given and keeps GRAY; since Color.TRANSPARENT is 0, a
        // transparent background can only be set later through setBackColor.
        if (backColorA != 0) setBackColor(backColorA);
        if (backDrawableA != null) setBackDrawable(backDrawableA);

        start();
    }

    /**
     * Turns the level picked by calcDefaultZoomLevel into a device DPI through calcDPI.
     */
    private int calcDefaultDPI()
    {
        return calcDPI(calcDefaultZoomLevel());
    }

    // calcDefaultZoomLevel - Default zoom level to be used
    //  The default zoom level is FitWidth unless both the screen and the widest page are in landscape,
    //  in which case it is FitPage.
    public int calcDefaultZoomLevel()
    {
        // With an 800 by 480 screen and a widest page of 2550 by 3300 units the page is portrait,
        // so fit width wins; fit page is kept only when both are landscape.
        int zoomLevel = calcFitPageZoomLevel();
        if (screenWidth <= screenHeight || maxPageWidth <= maxPageHeight)
        {
            zoomLevel = calcFitWidthZoomLevel();
        }
        return zoomLevel;
    }

    // calcDPI - Calc DPI for the given zoom level
    private int calcDPI(int zoomLevel)
    {
        // Fit codes 0 to 3 are first replaced by computed levels, so a caller can pass either a
        // code or a concrete level.
        if (zoomLevel == 0)         // Fit page
        {
            zoomLevel = calcFitPageZoomLevel();
        }
        else if (zoomLevel == 1)    // Fit width
        {
            zoomLevel = calcFitWidthZoomLevel();
        }
        else if (zoomLevel == 2)    // Fit height
        {
            zoomLevel = calcFitHeightZoomLevel();
        }
        else if (zoomLevel == 3)    // Fit portrait
        {
            zoomLevel = calcFitPortraitZoomLevel();
        }
        // A level of 12500 at screenRes 160 gives 160 * 12500 / 10000 = 200 DPI; integer division
        // drops any fraction.
        int scaleTimes10000 = ((screenRes * zoomLevel) / 10000);
        return scaleTimes10000;
    }

    // calcFitHeightZoomLevel - Calc zoomLevel such that maximum page height not clipped and some horiz scrolling may be required
    public int calcFitHeightZoomLevel()
    {
        // Works first in DPI times ZOOMSCALE, then converts to zoom units by multiplying by
        // ZOOMSCALE again and dividing by screenRes.
        int newZoomLevel;

        // Calc zoom level such that maximum height is not clipped, first assume no vert scroll shown then assume vert scroll shown
        int screenHeightAvail = screenHeight - MARGIN * 2 - scrollBarWH;
        // Trace with screenHeight 800, scrollBarWH 10, maxPageHeight 3300, maxPageWidth 2550,
        // screenWidth 480 and screenRes 160: the 780 available pixels give 300 * 78000 / 3300 =
        // 7090, that is 70.90 DPI.
        newZoomLevel = (vUserDPI * (screenHeightAvail * ZOOMSCALE)) / maxPageHeight;
        // At 7090 the widest page is 2550 * 7090 / 30000 = 602 pixels, more than 480, so a
        // horizontal bar will show and its height comes off as well: 300 * 77000 / 3300 = 7000.
        if ((maxPageWidth * newZoomLevel) / (vUserDPI * ZOOMSCALE) > screenWidth)
        {
            newZoomLevel = (vUserDPI * ((screenHeightAvail - scrollBarWH) * ZOOMSCALE)) / maxPageHeight;
        }

        // newZoomLevel to be in units of ZOOMSCALE
        newZoomLevel = (newZoomLevel * ZOOMSCALE) / screenRes;
        
        // In the trace, 7000 * 100 / 160 = 4375, which calcDPI turns back into 160 * 4375 / 10000
        // = 70 DPI.
        return newZoomLevel;
    }

    // calcFitPageZoomLevel - Calc zoomLevel such that maximum page is not clipped
    public int calcFitPageZoomLevel()
    {
        int newZoomLevel;

        // Takes the smaller of the width fit and the height fit, each with the scroll bar
        // allowance; on a 480 by 800 screen with a bar of 10 and a 2550 by 3300 page, 460 * 30000
        // / 2550 = 5411 beats 780 * 30000 / 3300 = 7090.
        newZoomLevel = Math.min(((screenWidth - MARGIN * 2 - scrollBarWH) * hUserDPI * ZOOMSCALE) / maxPageWidth,
                                ((screenHeight - MARGIN * 2 - scrollBarWH) * vUserDPI * ZOOMSCALE) / maxPageHeight);

        // newZoomLevel to be in units of ZOOMSCALE
        newZoomLevel = (newZoomLevel * ZOOMSCALE) / screenRes;

        // Continuing the trace, 5411 * 100 / 160 = 3381 and calcDPI gives 54 DPI, at which the
        // page is 2550 * 54 / 300 = 459 pixels wide and fits the 460 available.
        return newZoomLevel;
    }

    // calcFitPageZoomLevel - Calc zoomLevel such that the given page is not clipped
    public int calcFitPageZoomLevel(int pageNum)
    {
        int newZoomLevel;

        // With needAccuracy true the page is measured and cached, which can shift later pages and
        // change the page extremes used elsewhere.
        XYRect pageRect = getUserRect(pageNum, true);
        newZoomLevel = Math.min(((screenWidth - MARGIN * 2 - scrollBarWH) * hUserDPI * ZOOMSCALE) / pageRect.width,
                                ((screenHeight - MARGIN * 2 - scrollBarWH) * vUserDPI * ZOOMSCALE) / pageRect.height);

        // newZoomLevel to be in units of ZOOMSCALE
        newZoomLevel = (newZoomLevel * ZOOMSCALE) / screenRes;

        return newZoomLevel;
    }

    // calcFitPortraitZoomLevel - Calc zoomLevel such that maximum page is not clipped when display is in portrait layout
    public int calcFitPortraitZoomLevel()
    {
        int newZoomLevel;
        // The shorter display side is used as width and the longer as height whatever the current
        // orientation, so the result does not change when the device turns.
        int width = Math.min(displayWidth, displayHeight);
        int height = Math.max(displayWidth, displayHeight);

        newZoomLevel = Math.min(((width - MARGIN * 2 - scrollBarWH) * hUserDPI * ZOOMSCALE) / maxPageWidth,
                                ((height - MARGIN * 2 - scrollBarWH) * vUserDPI * ZOOMSCALE) / maxPageHeight);

        // newZoomLevel to be in units of ZOOMSCALE
        newZoomLevel = (newZoomLevel * ZOOMSCALE) / screenRes;
        
        return newZoomLevel;
    }

    // calcFitWidthZoomLevel - Calc zoomLevel such that maximum page width not clipped and some vert scrolling may be required
    public int calcFitWidthZoomLevel()
    {
        int newZoomLevel;

        // Calc zoom level such that maximum width is not clipped, first assume no horiz scroll shown then assume horiz scroll shown
        int screenWidthAvail = screenWidth - MARGIN * 2 - scrollBarWH;
        // Mirror of the fit-height calculation with the axes exchanged.
        newZoomLevel = (hUserDPI * (screenWidthAvail * ZOOMSCALE)) / maxPageWidth;
        // If at the first fit the tallest page would overflow the screen height, a vertical bar
        // will appear, so its width is taken off too.
        if ((maxPageHeight * newZoomLevel) / (hUserDPI * ZOOMSCALE) > screenHeight)
        {
            newZoomLevel = (hUserDPI * ((screenWidthAvail - scrollBarWH) * ZOOMSCALE)) / maxPageWidth;
        }

        // newZoomLevel to be in units of ZOOMSCALE
        newZoomLevel = (newZoomLevel * ZOOMSCALE) / screenRes;
        return newZoomLevel;
    }

    // calcFitZoomLevel - Calc zoomLevel such that the given width and height are not clipped
    public int calcFitZoomLevel(int frameWidth, int frameHeight)
    {
        // The frame size is in user units; each axis gets its own fit with the second scroll-bar
        // correction and the smaller level wins, so the whole frame stays visible.
        int zoomLevelW;
        int zoomLevelH;

        // Calc zoom level such that width is not clipped, first assume no horiz scroll shown then assume horiz scroll shown
        int screenWidthAvail = screenWidth - MARGIN * 2 - scrollBarWH;
        zoomLevelW = (hUserDPI * (screenWidthAvail * ZOOMSCALE)) / frameWidth;
        if ((frameHeight * zoomLevelW) / (hUserDPI * ZOOMSCALE) > screenHeight)
        {
            zoomLevelW = (hUserDPI * ((screenWidthAvail - scrollBarWH) * ZOOMSCALE)) / frameWidth;
        }

        // Calc zoom level such that height is not clipped, first assume no vert scroll shown then assume vert scroll shown
        int screenHeightAvail = screenHeight - MARGIN * 2 - scrollBarWH;
        zoomLevelH = (vUserDPI * (screenHeightAvail * ZOOMSCALE)) / frameHeight;
        if ((frameWidth * zoomLevelH) / (vUserDPI * ZOOMSCALE) > screenWidth)
        {
            zoomLevelH = (vUserDPI * ((screenHeightAvail - scrollBarWH) * ZOOMSCALE)) / frameHeight;
        }

        // return minimum zoomLevel, make sure to be in units of ZOOMSCALE
        return Math.min((zoomLevelW * ZOOMSCALE) / screenRes, (zoomLevelH * ZOOMSCALE) / screenRes);
    }

    // calcPage - Calc PDF rendering settings for page view
    public void calcPage(int zoomLvl, int pageNum)
    {
        // Leaves clipAreas alone: drawPages sees hDevDPI differ from lastDevDPI or curPageNum from
        // lastPageNum and repaints. readMode is cleared first because calcPagePadding branches on
        // it.
        readMode    = false;
        curPageNum  = pageNum;
        vDevDPI     = hDevDPI = calcDPI(zoomLvl);
        calcPagePadding();
        invalidateScrollRange();
    }

    // calcPagePadding - Calc the padding between pages for the current mode and layout
    private void calcPagePadding()
    {
        // In reflow there is no horizontal gap, and slots are five pixels apart unless the layout
        // shows one page at a time.
        if (readMode)
        {
            pagePadX = 0;
            if (isSinglePageLayout() == true)
            {
                pagePadY = 0;
            }
            else
            {
                pagePadY = MINPAGEPAD;
            }
        }
        else if (isSinglePageLayout() == true)
        {
            // Sized from the fit-page DPI rather than the current one: the smallest page at
            // fit-page size is centred with four extra pixels, but never less than 40. With
            // screenWidth 480, minPageWidth 2550 and 54 DPI the page is 459 pixels, (480 - 459) /
            // 2 + 4 = 14, raised to 40.
            int devDPI = calcDPI(0);
            if (isHorizontalLayout())
            {
                int pageWidth = (minPageWidth * devDPI) / hUserDPI;
                pagePadX = (screenWidth - pageWidth) / 2 + 4;
                pagePadX = Math.max(pagePadX, 4 * 10); // at least 40
                pagePadY = MINPAGEPAD;
            }
            else
            {
                int pageHeight = (minPageHeight * devDPI) / vUserDPI;
                pagePadY = (screenHeight - pageHeight) / 2 + 4;
                pagePadY = Math.max(pagePadY, 4 * 10); // at least 40
                pagePadX = MINPAGEPAD;
            }
        }
        else
        {
            pagePadX = pagePadY = MINPAGEPAD;
        }

        // Remove top padding if no background
        if (backColor == Color.TRANSPARENT && backDrawable == null)
        {
            // With a transparent color and no drawable the vertical gap is dropped, so pages along
            // a vertical page-mode layout sit edge to edge.
            pagePadY = 0;
        }
    }

    // calcReflow - Calc rendering settings for reflowed page view
    public void calcReflow(int zoomLvl, int pageNum, int screenWidth, int screenHeight, boolean limited)
    {
        // Inside this method the screenWidth and screenHeight parameters hide the fields, so block
        // building and the size adjustment below use the passed size while getDevRect, reached
        // through getFirstReflowPos and getLastReflowPos, uses the fields. zoomLvl is scaled
        // directly without calcDPI, so the fit codes 0 to 3 are not recognised here.
        readMode    = true;
        curPageNum  = pageNum;
        vDevDPI     = hDevDPI = (screenRes * zoomLvl) / 10000;
        calcPagePadding();
        // Without limited no blocks are built: the size stays 0 and lineLocs null, so the page
        // occupies one screen after the adjustment below.
        if (limited == false)
        {
            curPageReflowSize = 0;
            lineLocs = null;
        }
        else
        {
            // Returns the page length in pixels along the layout axis; it runs before the loop
            // below reads the blocks through getReflowBlocks.
            curPageReflowSize = pdfRender.makeReflowBlocks(screenWidth, screenHeight, margin, hDevDPI, hUserDPI, screenRes, layout, pageNum);

            // Make reflow annotation blocks
            pdfRender.makeReflowAnnotationBlocks(pageNum, hDevDPI, hUserDPI);
        }

        // Make lineLocs from the reflow blocks
        boolean continuousLayout    = isContinuousLayout();
        boolean verticalLayout      = isVerticalLayout();
        // A size of zero skips the loop and leaves lineLocs as set above.
        if (curPageReflowSize > 0)
        {
            Vector<ReflowBlockObj> reflowBlocks = pdfRender.getReflowBlocks(pageNum);
            lineLocs = new Vector<LineLocation>(100, 50);
            // Counts every block, including types that add no entry, so it stays a valid index
            // into reflowBlocks for render.
            int blockNumber = 0;
            for (Enumeration<ReflowBlockObj> en1 = reflowBlocks.elements(); en1.hasMoreElements(); )
            {
                ReflowBlockObj reflowBlock = en1.nextElement();
                // Text blocks hold text lines. render looks each line up by its lineNumber in
                // reflowBlock.objs.
                if (reflowBlock.type == BlockObj.BLOCKTYPETEXT)
                {
                    int textLineNumber = 0;
                    for (Enumeration<Object> en2 = reflowBlock.objs.elements(); en2.hasMoreElements(); )
                    {
                        Object obj = en2.nextElement();
                        if (obj instanceof ReflowTextLineObj)
                        {
                            ReflowTextLineObj reflowTextLine = (ReflowTextLineObj)(obj);
                            LineLocation lineLoc = new LineLocation(reflowTextLine.xBegin, reflowTextLine.yBegin,
                                                                    reflowTextLine.xEnd, reflowTextLine.yEnd,
                                                                    0, blockNumber, textLineNumber);
                            lineLocs.addElement(lineLoc);
                            textLineNumber++;
                        }
                    }
                }
                else if (reflowBlock.type == BlockObj.BLOCKTYPEGRAPHIC || reflowBlock.type == BlockObj.BLOCKTYPETABLE)
                {
                    // Graphic and table blocks become image or graphic locations (type 1). Only vertical
                    // continuous layout slices them; render still draws each block once.
                    if (continuousLayout == true && verticalLayout == true)
                    {
                        // Top down continuous scroll layout
                        // Break up long images into increments of IMAGESCROLLAMOUNT
                        int numLineLocations = ((reflowBlock.yEnd - reflowBlock.yBegin) + IMAGESCROLLAMOUNT - 1) / IMAGESCROLLAMOUNT;
                        // For a block from y 100 to 145 there are (45 + 19) / 20 = 3 slices
                        // starting at 100, 120 and 140, the last reaching 160, past the block's
                        // end.
                        int yLoc = reflowBlock.yBegin;
                        for (int lineNumber = 0; lineNumber < numLineLocations; lineNumber++)
                        {
                            LineLocation lineLoc = new LineLocation(reflowBlock.xBegin, yLoc,
                                                                    reflowBlock.xEnd, yLoc + IMAGESCROLLAMOUNT,
                                                                    1, blockNumber, lineNumber);
                            lineLocs.addElement(lineLoc);
                            yLoc += IMAGESCROLLAMOUNT;
                        }
                    }
                    else
                    {
                        LineLocation lineLoc = new LineLocation(reflowBlock.xBegin, reflowBlock.yBegin,
                                                                reflowBlock.xEnd, reflowBlock.yEnd,
                                                                1, blockNumber, 0);
                        lineLocs.addElement(lineLoc);
                    }
                }
                blockNumber++;
            }
        }

        // Adjust curPageReflowSize: continuous layouts cover at least one screen (whole screens if horizontal),
        // other layouts span from the first to the last reflow position plus one screen
        if (continuousLayout == true)
        {
            if (verticalLayout == true)
            {
                // At least one screen, less the padding above and below the slot.
                curPageReflowSize = Math.max(curPageReflowSize, screenHeight - (pagePadY * 2));
            }
            else
            {
                // Rounded up to whole screens: 1000 pixels on a screen 480 wide gives (1000 + 479)
                // / 480 = 3, so 1440; a size of 0 still gives one screen.
                int numScreens = Math.max(1, (curPageReflowSize + screenWidth - 1) / screenWidth);
                curPageReflowSize = screenWidth * numScreens;
            }
        }
        else
        {
            // getDevRect reads curPageReflowSize during these calls, so the walk uses the size
            // from makeReflowBlocks; with the first stop at y 5, the last at 1805 and a screen 800
            // high, the size becomes 2600.
            XYPoint xy1 = getFirstReflowPos();
            XYPoint xy2 = getLastReflowPos();
            if (verticalLayout == true)
            {
                curPageReflowSize = (xy2.y - xy1.y) + screenHeight;
            }
            else
            {
                curPageReflowSize = (xy2.x - xy1.x) + screenWidth;
            }
        }

        // Page lengths changed, so the scroll range is rebuilt on its next read.
        invalidateScrollRange();
    }

    private boolean copyArea(XYRect rect, int dx, int dy)
    {
        // Moves the pixels inside rect by dx and dy within bm itself, so source and destination
        // overlap. Callers never pass both deltas as zero: scroll returns first, and a zero step
        // would never advance the strip loops.
        Rect srcRect = rect.getRect();
        Rect dstRect = new Rect(srcRect);
        dstRect.offset(dx, dy);
        // Toward the bottom or right, strips no wider than the shift are copied from the far edge
        // inward, so a strip's source is never overwritten before it is read; for x from 0 to 480
        // and dx 100 the strips are 380 to 480, 280 to 380, 180 to 280, 80 to 180, then 0 to 80.
        if (dy > 0 || (dy == 0 && dx >= 0))
        {
            // Copy in strips starting from the far side so overlapping source pixels are not overwritten
            int scrollAmt;
            if (dy == 0)
            {
                srcRect.left = srcRect.right;
                dstRect.left = dstRect.right;
                do
                {
                    scrollAmt   = Math.min(dx, srcRect.left - rect.x);
                    srcRect.left -= scrollAmt;
                    dstRect.left -= scrollAmt;
                    c.drawBitmap(bm, srcRect, dstRect, null);
                    srcRect.right  = srcRect.left;
                    dstRect.right  = dstRect.left;
                }
                while (srcRect.left > rect.x);
            }
            else
            {
                srcRect.top = srcRect.bottom;
                dstRect.top = dstRect.bottom;
                do
                {
                    scrollAmt   = Math.min(dy, srcRect.top - rect.y);
                    srcRect.top -= scrollAmt;
                    dstRect.top -= scrollAmt;
                    c.drawBitmap(bm, srcRect, dstRect, null);
                    srcRect.bottom  = srcRect.top;
                    dstRect.bottom  = dstRect.top;
                }
                while (srcRect.top > rect.y);
            }
        }
        else
        {
            // Toward the top or left the whole rect is copied with one drawBitmap call.
            c.drawBitmap(bm, srcRect, dstRect, null);
        }

        // The result is always true.
        return true;
    }

    // drawBackground - Draw the background
    private void drawBackground(Canvas canvas, int startPageNum, int endPageNum)
    {
        // Nothing is painted when both gaps are zero, since the pages or slots then cover the
        // screen themselves.
        if (isPagePadded())
        {
            // Create the backPath from all the visible page rects
            Path backPath = new Path();
            for (int pageNum = startPageNum; pageNum <= endPageNum; pageNum++)
            {
                RectF rectF = getDevRect(pageNum).getRectF();
                // One extra pixel to the right and bottom keeps the border line that drawBorder
                // draws at x2 and y2 inside the excluded area.
                rectF.right++;
                rectF.bottom++;
                backPath.addRect(rectF, Path.Direction.CW);
            }
            canvas.save();
            // Page rects are in layout coordinates, so the path is moved to screen coordinates
            // before clipping; DIFFERENCE then limits painting to the area outside every visible
            // page.
            backPath.offset(-scroll.x, -scroll.y);
            canvas.clipPath(backPath, Region.Op.DIFFERENCE);
            if (backDrawable != null)
            {
                backDrawable.draw(canvas);
            }
            else
            {
                canvas.drawColor(backColor);
            }
            canvas.restore();
        }
    }

    // drawBorder - Draw the border
    private void drawBorder(Canvas canvas, XYRect devRect, boolean outline)
    {
        // Draws a one-pixel black frame in layout coordinates through a translate by the scroll
        // offset; the two vertical lines run to y2 + 1 so the bottom corner pixels are filled.
        if (isPagePadded())
        {
            Paint p = new Paint();
            canvas.save();
            canvas.translate(-scroll.x, -scroll.y);
            p.setColor(Color.BLACK);
            int x2 = devRect.x + devRect.width;
            int y2 = devRect.y + devRect.height;
            canvas.drawLine(devRect.x,          devRect.y,          x2, devRect.y,          p);
            canvas.drawLine(x2,                 devRect.y,          x2, y2 + 1,             p);
            canvas.drawLine(devRect.x,          y2,                 x2, y2,                 p);
            canvas.drawLine(devRect.x,          devRect.y,          devRect.x, y2 + 1,      p);
            canvas.restore();
        }
    }

    // drawPageAnnotations - Draw the PDF page annotations
    public void drawPageAnnotations(Canvas canvas)
    {
        // Draw the page annotations
        if (readMode == false)
        {
            // Draws straight onto the given canvas, not into bm, and only in page mode; the clip
            // rect spans the widest and tallest page at the current DPI, and at least 10000 pixels
            // each way, so no annotation is culled.
            Paint p = new Paint();
            XYRect clipRect = new XYRect(0, 0,
                                         Math.max((maxPageWidth * hDevDPI) / hUserDPI, 10000),
                                         Math.max((maxPageHeight * hDevDPI) / hUserDPI, 10000));

            RenderComps renderComps = new RenderComps(canvas, p, null);
            int startPageNum = getFirstVisiblePage(null);
            int endPageNum = getLastVisiblePage(startPageNum, null);
            for (int pageNum = startPageNum; pageNum <= endPageNum; pageNum++)
            {
                Vector<RenderObj> annotsList = pdfRender.getAnnotList().getRenderObjs(pageNum);
                int numObjs = annotsList.size();
                if (numObjs > 0)
                {
                    XYRect devRect = getDevRect(pageNum);
                    {
                        canvas.save();
                        // Each translate moves the origin to the screen corner where the page's
                        // own origin lands after rotation; for 90 degrees that is devRect's
                        // top-right corner, and since Android rotates clockwise for positive
                        // degrees the page's x axis then points down the screen.
                        if (rotation == 0)
                        {
                            int dx = devRect.x - scroll.x;
                            int dy = devRect.y - scroll.y;
                            canvas.translate(dx, dy);
                        }
                        else if (rotation == 90)
                        {
                            canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y - scroll.y);
                            canvas.rotate(90.0f);
                        }
                        else if (rotation == 180)
                        {
                            canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y + devRect.height - scroll.y);
                            canvas.rotate(180.0f);
                        }
                        else if (rotation == 270)
                        {
                            canvas.translate(devRect.x - scroll.x, devRect.y + devRect.height - scroll.y);
                            canvas.rotate(270.0f);
                        }
                        // Annotation objects are scaled by device DPI over user DPI with no offset
                        // and the default color mode.
                        renderComps.setParms(hDevDPI, hUserDPI, 0, 0, clipRect, new ColorMode());
                        for (int i = 0; i < numObjs; i++)
                        {
                            RenderObj ro = annotsList.elementAt(i);
                            ro.render(renderComps);
                        }
                        canvas.restore();
                    }
                }
            }
        }
    }

    // drawPages - Draw the background and pages
    public void drawPages(Canvas canvas, XYPoint newScroll, String waitStr, boolean redraw)
    {
        // newScroll is read and may be written: when re-measuring pages moves the most visible
        // page, the same shift is added to newScroll so the caller follows it. canvas may be null
        // to update bm only; with redraw false only paper and background are painted and the whole
        // screen is then counted as valid. pause sets cancelled before taking the monitor, so a
        // running pass ends early, and it blocks until run frees the monitor, so no pass is active
        // while scroll and clipAreas change below.
        if (curPageNum != 0)
        {
            // Pause rendering 
            pause();

            synchronized(clipAreas)
            {
                // Determine dx, dy which is the delta between newScroll.x, newScroll.y and current scroll x,y
                int dx = scroll.x - newScroll.x;
                // dx and dy are old minus new: scrolling down by 100 gives dy of -100, so the
                // bitmap content moves up 100 pixels and a strip at the bottom is queued.
                int dy = scroll.y - newScroll.y;
                scroll(dx, dy);

                // Update scroll
                scroll.x = newScroll.x;
                scroll.y = newScroll.y;

                // Determine page number of the most visible page
                int diffX = 0;
                int diffY = 0;
                // Pages within two of the most visible one are measured with needAccuracy so real
                // sizes replace default ones; this can move the most visible page itself, so its
                // rect is compared before and after.
                int pageNum = getMostVisiblePage(null);
                XYRect devRectPre = getDevRect(pageNum);
                int startPageNum = Math.max(1, pageNum - 2);
                int endPageNum = Math.min(numPages, pageNum + 2);
                for (int i = startPageNum; i <= endPageNum; i++)
                {
                    getDevRect(i, true);
                }
                XYRect devRectPost = getDevRect(pageNum);
                if (isVerticalLayout())
                {
                    diffY = devRectPost.y - devRectPre.y;
                    // A page shorter than the screen that changes size also keeps its centre: with
                    // y going from 4000 to 4100 and height from 700 to 760 on an 800 pixel screen,
                    // diffY is 100 - (700 - 760) / 2 = 130.
                    if (devRectPre.height != devRectPost.height && devRectPre.height < screenHeight)
                    {
                        diffY -= (devRectPre.height - devRectPost.height) / 2;
                    }
                }
                else
                {
                    diffX = devRectPost.x - devRectPre.x;
                    if (devRectPre.width != devRectPost.width && devRectPre.width < screenWidth)
                    {
                        diffX -= (devRectPre.width - devRectPost.width) / 2;
                    }
                }
                if (diffX != 0 || diffY != 0)
                {
                    scroll.x += diffX;
                    scroll.y += diffY;
                    newScroll.x += diffX;
                    newScroll.y += diffY;
                    // Page positions moved, so every pixel of bm is stale; reset queues the whole
                    // screen and clears validRect.
                    reset(true);
                }

                //
                // If anything changed then redraw page background
                //
                if (clipAreas.size() > 0)
                {
                    // Background and paper are repainted when the view moved, the zoom or page
                    // changed, or no objects have been drawn yet; lastNumObjs is cleared because
                    // the paper covers objects drawn earlier, so render restarts at the first
                    // object.
                    if (dx != 0 || dy != 0 || ((hDevDPI != lastDevDPI) || curPageNum != lastPageNum) || lastNumObjs == 0 || diffX != 0 || diffY != 0)
                    {
                        lastNumObjs = 0;

                        // Draw background on the area surrounding the pages
                        startPageNum = getFirstVisiblePage(null);
                        endPageNum = getLastVisiblePage(startPageNum, null);
                        // Painted into bm, not into the target canvas, and only inside the queued
                        // clip areas for the paper.
                        drawBackground(c, startPageNum, endPageNum);

                        // Draw all visible pages
                        for (int i = startPageNum; i <= endPageNum; i++)
                        {
                            boolean outline = (i == curPageNum);
                            XYRect devRect = getDevRect(i);
                            drawPaper(c, devRect, i, waitStr);
                            drawBorder(c, devRect, outline);
                        }
                    }
                }
            }

            // Resume rendering
            lastDevDPI  = hDevDPI;
            // Recorded for the change test above on the next call.
            lastPageNum = curPageNum;
            // In single-page reflow, render runs right here on the caller's thread and empties
            // clipAreas unless cancelled, so the background thread is not used for it.
            if (readMode == true && isSinglePageLayout() == true && clipAreas.size() > 0)
            {
                render();
            }

            if (canvas != null)
            {
                // bm may be larger than the screen; it is drawn at the origin, so only its
                // top-left screen-sized part is meant to be seen.
                canvas.drawBitmap(bm, 0, 0, null);
            }

            if (clipAreas.size() > 0)
            {
                if (redraw == true)
                {
                    // The thread waits on this monitor; setting running and notifying makes run
                    // call render once for the queued areas.
                    synchronized (this)
                    {
                        state = STATE_RUNNING;
                        notify();
                    }
                }
                else
                {
                    // Objects are not rendered so clean up clipAreas
                    clipAreas.removeAllElements();
                    validRect.set(0, 0, screenWidth, screenHeight);
                }
            }
        }
    }

    // drawPaper - Draw the paper background for the given page
    public void drawPaper(Canvas canvas, XYRect devRect, int pageNum, String displayString)
    {
        // Runs once per clip area with that area as the clip, so only queued strips are painted.
        // In page mode the renderer's bitmap for the page is stretched over devRect; blank or
        // error pages, reflow pages and pages without a bitmap get a fill in the color mode's back
        // color instead.
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        Rect rect = devRect.getRect();

        Bitmap tempBm = ((readMode == true) ? null : pdfRender.getPageBitmap(pageNum));
        boolean blankPage = pdfRender.isPageBlank(pageNum);
        boolean errorPage = pdfRender.isPageError(pageNum);
        boolean displayStringPage = false;
        if (readMode == true)
        {
            if (pdfRender.getDrawWithBitmap(pageNum) == true)
            {
                displayStringPage = true;
            }
        }
        
        for (Enumeration<XYRect> en = clipAreas.elements(); en.hasMoreElements(); )
        {
            canvas.save();
            Rect clipRect = en.nextElement().getRect();
            canvas.clipRect(clipRect);

            if (tempBm != null && blankPage == false && errorPage == false)
            {
                // Render the tempBm to the canvas, consider rotation
                RectF dstRect = null;
                if (rotation == 0)
                {
                    // For 90 and 270 degrees the destination swaps width and height, because after
                    // rotation the page's own axes run across the screen the other way.
                    dstRect = new RectF(0, 0, devRect.width, devRect.height);
                    int dx = devRect.x - scroll.x;
                    int dy = devRect.y - scroll.y;
                    canvas.translate(dx, dy);
                }
                else if (rotation == 90)
                {
                    dstRect = new RectF(0, 0, devRect.height, devRect.width);
                    canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y - scroll.y);
                    canvas.rotate(90.0f);
                }
                else if (rotation == 180)
                {
                    dstRect = new RectF(0, 0, devRect.width, devRect.height);
                    canvas.translate(devRect.x + devRect.width - scroll.x, devRect.y + devRect.height - scroll.y);
                    canvas.rotate(180.0f);
                }
                else if (rotation == 270)
                {
                    dstRect = new RectF(0, 0, devRect.height, devRect.width);
                    canvas.translate(devRect.x - scroll.x, devRect.y + devRect.height - scroll.y);
                    canvas.rotate(270.0f);
                }
                RectF srcRect = new RectF(0, 0, tempBm.getWidth(), tempBm.getHeight());
                Matrix matrix = new Matrix();
                // FILL scales each axis separately so the bitmap matches dstRect exactly, without
                // keeping its aspect ratio.
                matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                // The draw is made under the bitmap's monitor and skipped once the bitmap has been
                // recycled.
                synchronized(tempBm)
                {
                    if (tempBm.isRecycled() == false)
                    {
                        canvas.drawBitmap(tempBm, matrix, null);
                    }
                }
            }
            else
            {
                // Fill the rect with background
                p.setColor(pdfRender.getColorMode().backColor);
                // rect is in layout coordinates, so the canvas is moved to screen coordinates
                // before the fill.
                canvas.translate(-scroll.x, -scroll.y);
                canvas.drawRect(rect, p);
                
                // Render the displayString only on blank or error pages, or on reflow pages drawn with a bitmap
                if (displayString != null && (blankPage == true || errorPage == true || displayStringPage == true))
                {
                    // The message is drawn only on blank or error pages or on reflow pages the
                    // renderer marks as drawn with a bitmap.
                    Utils.drawMsg(canvas, rect, displayString);
                }
            }
            canvas.restore();
        }
    }

    // drawReflowAnnotations - Draw the reflow annotation objects of the current page
    private void drawReflowAnnotations(XYRect clipRect, XYRect devRect)
    {
        // Each annotation block is drawn with its own scale numerator, denominator and
        // translation, clipped to clipRect; devRect plays no part in the drawing.
        Vector<ReflowBlockObj> reflowBlocks = pdfRender.getReflowAnnotationBlocks(curPageNum);
        if (reflowBlocks.size() > 0)
        {
            RenderComps renderComps = new RenderComps(c, p, bm);
            int numBlocks = reflowBlocks.size();
            for (int i = 0; i < numBlocks; i++)
            {
                ReflowBlockObj reflowBlock = reflowBlocks.elementAt(i);
                renderComps.setParms(reflowBlock.scaleNumerator, reflowBlock.scaleDenominator,
                                     reflowBlock.translateX, reflowBlock.translateY,
                                     clipRect, new ColorMode());
                for (Enumeration<Object> en2 = reflowBlock.objs.elements(); en2.hasMoreElements(); )
                {
                    Object obj = en2.nextElement();
                    if (obj instanceof TextLineObj)
                    {
                        TextLineObj textLine = (TextLineObj)obj;
                        TextObj curTextObj = null;
                        for (WordObj word = textLine.firstWord; word != null; word = word.nextWord)
                        {
                            for (CharObj charObj = word.firstChar; charObj != null; charObj = charObj.nextChar)
                            {
                                // Consecutive characters often share one TextObj; tracking the
                                // last one drawn keeps a run of them from drawing it repeatedly,
                                // but a TextObj that returns after a different one is drawn again.
                                if (charObj.textObj != curTextObj)
                                {
                                    charObj.textObj.render(renderComps);
                                    curTextObj = charObj.textObj;
                                }
                            }
                        }
                    }
                    else if (obj instanceof PathColl)
                    {
                        PathColl pathColl = (PathColl)obj;
                        for (Enumeration<PathObj> en3 = pathColl.pathObjs.elements(); en3.hasMoreElements(); )
                        {
                            PathObj pathObj = en3.nextElement();
                            pathObj.render(renderComps);
                        }
                    }
                    else if (obj instanceof ImageColl)
                    {
                        ImageColl imageColl = (ImageColl)obj;
                        for (Enumeration<ImageObj> en3 = imageColl.imageObjs.elements(); en3.hasMoreElements(); )
                        {
                            ImageObj imageObj = en3.nextElement();
                            imageObj.render(renderComps);
                        }
                    }
                }
            }
        }
    }
    
    public int getBackColor()
    {
        return backColor;
    }

    // getDevRect - Convert a user rect to a device rect based on the current devDPI and included offset settings from numbered page
    //  Numbered pages start at 1
    public XYRect getDevRect(int pageNum)
    {
        return getDevRect(pageNum, false);
    }
    
    // getDevRect - Convert a user rect to a device rect based on the current devDPI and included offset settings from numbered page
    //  Numbered pages start at 1.  If needAccuracy == true, user rects are fetched from the pdf engine
    public XYRect getDevRect(int pageNum, boolean needAccuracy)
    {
        // Built fresh on each call, not cached. In reflow every page is a screen-sized slot except
        // the current one; with screenHeight 800, a pad of 5 and page 2 reflowed to 2000, page 1
        // is at y 5 and 800 high, page 2 at 810 and 2000 high, page 3 at 805 * 2 + 5 + 1200 =
        // 2815.
        XYRect devRect = new XYRect();
        if (readMode == true)
        {
            if (isVerticalLayout() == true)
            {
                // vertical
                devRect.width = screenWidth;
                // A reflow size of zero gives the current page one screen like the rest.
                int width = (curPageReflowSize > 0) ? curPageReflowSize : screenHeight;
                if (pageNum == curPageNum)
                {
                    devRect.height = width;
                }
                else
                {
                    devRect.height = screenHeight;
                }
                devRect.x = 0;
                int mrgY = getPagePadY();
                devRect.y = ((screenHeight + mrgY) * (pageNum - 1)) + mrgY;
                // Pages after the current one move back by its excess length.
                if (pageNum > curPageNum) devRect.y += width - screenHeight;
            }
            else
            {
                // horiz
                devRect.height = screenHeight;
                int width = (curPageReflowSize > 0) ? curPageReflowSize : screenWidth;
                if (pageNum == curPageNum)
                {
                    devRect.width = width;
                }
                else
                {
                    devRect.width = screenWidth;
                }
                int mrgX = getPagePadX();
                devRect.x = ((screenWidth + mrgX) * (pageNum - 1)) + mrgX;
                devRect.y = 0;
                if (pageNum > curPageNum) devRect.x += width - screenWidth;
            }
        }
        else
        {
            XYRect userRect = getUserRect(pageNum, needAccuracy);
            // Scaled by device DPI over user DPI; 2400 user units at 54 over 300 become 432
            // pixels.
            devRect.width   = (userRect.width * hDevDPI) / hUserDPI;
            devRect.height  = (userRect.height * vDevDPI) / vUserDPI;

            if (isVerticalLayout() == true)
            {
                if (alignment == ALIGN_LEFT)
                {
                    devRect.x = pagePadX;
                }
                else if (alignment == ALIGN_HCENTER)
                {
                    // Centred within the widest page's column plus the left pad, or centred on the
                    // screen less the scroll bar, whichever lies further right; with maxPageWidth
                    // 2550, a page of 2400, 54 DPI, pad 5 and a screen of 480, 75 units become 13
                    // + 5 = 18 against (480 - 10 - 432) / 2 = 19, so x is 19.
                    int userCenter = ((maxPageWidth - userRect.width) / 2);
                    devRect.x = Math.max((((userCenter * hDevDPI) / hUserDPI) + pagePadX), ((screenWidth - scrollBarWH - devRect.width) / 2));
                }
                else
                {
                    int xTemp1 = screenWidth - scrollBarWH - devRect.width - pagePadX;
                    devRect.x = Math.max(pagePadX, xTemp1);
                }

                // The long cast keeps the product from overflowing: y of 3,300,000 units at 700
                // DPI is past the int range. Adding pagePadY per page number places one pad above
                // every page, page 1 included.
                devRect.y = (int)(((long)userRect.y * hDevDPI) / hUserDPI) + pagePadY * pageNum;

                // A single-page layout, or a one-page document, shorter than the screen is centred
                // vertically; a lone page narrower than the screen in centred alignment is then
                // centred horizontally without the scroll-bar allowance.
                if ((isSinglePageLayout() == true || numPages == 1) && (devRect.height + pagePadY * 2) < screenHeight)
                {
                    devRect.y += (screenHeight - (devRect.height + pagePadY * 2)) / 2;
                    if (numPages == 1 && (devRect.width + pagePadX * 2) < screenWidth && alignment == ALIGN_HCENTER)
                    {
                        devRect.x = (screenWidth - devRect.width) / 2;
                    }
                }
            }
            else
            {
                // Along a horizontal layout each page is one pad further right per page number,
                // and the y position centres it in the tallest page's band or on the screen less
                // the scroll bar, whichever is lower.
                devRect.x = (int)(((long)userRect.x * hDevDPI) / hUserDPI) + pagePadX * pageNum;

                int temp1 = (((maxPageHeight - userRect.height) / 2) * vDevDPI) / vUserDPI;
                devRect.y = Math.max((pagePadY + temp1), ((screenHeight - scrollBarWH - devRect.height) / 2));
            }
        }
        return devRect;
    }

    /**
     * The first paging stop in reflow: the top-left of the current page's device rect.
     */
    public XYPoint getFirstReflowPos()
    {
        XYRect devRect = getDevRect(curPageNum);
        return new XYPoint(devRect.x, devRect.y);
    }

    // getFirstVisiblePage - Get first visible page number
    //  This value represents the first page that is at least partially visible
    //  Makes sure to only return values > 0 and <= the last page
    public int getFirstVisiblePage(XYPoint newScroll)
    {
        // Rather than scanning from page 1, walks back from the most visible page to one lying
        // wholly above the top edge, then forward to the first page whose bottom passes below that
        // edge. The most visible page is always found from the current scroll, even when newScroll
        // is given; page 1 is returned when nothing matches.
        int pageNum = 1;
        int mostVisiblePage = getMostVisiblePage(null);

        if (isVerticalLayout() == true)
        {
            // Vertical layout
            int scrollY = (newScroll == null) ? scroll.y : newScroll.y;
            int firstPageNum = 1;
            for (int i = mostVisiblePage; i >= 1; i--)
            {
                XYRect devRect = getDevRect(i);
                if ((devRect.y + devRect.height) <= scrollY)
                {
                    firstPageNum = i;
                    break;
                }
            }
            for (int i = firstPageNum; i <= numPages; i++)
            {
                XYRect devRect = getDevRect(i);
                if ((devRect.y + devRect.height) > scrollY)
                {
                    pageNum = i;
                    break;
                }
            }
        }
        else
        {
            // Horizontal layout
            int scrollX = (newScroll == null) ? scroll.x : newScroll.x;
            int firstPageNum = 1;
            for (int i = mostVisiblePage; i >= 1; i--)
            {
                XYRect devRect = getDevRect(i);
                if ((devRect.x + devRect.width) <= scrollX)
                {
                    firstPageNum = i;
                    break;
                }
            }
            for (int i = firstPageNum; i <= numPages; i++)
            {
                XYRect devRect = getDevRect(i);
                if ((devRect.x + devRect.width) > scrollX)
                {
                    pageNum = i;
                    break;
                }
            }
        }

        return pageNum;
    }

    public int getLastNumObjs()
    {
        return lastNumObjs;
    }

    /**
     * Follows getNextReflowPos from the first stop until it returns null; each step scans
     * lineLocs, so the cost grows with stops times lines.
     */
    public XYPoint getLastReflowPos()
    {
        XYPoint xy1 = getFirstReflowPos();
        XYPoint xy2;
        while (true)
        {
            xy2 = getNextReflowPos(xy1);
            if (xy2 == null)
            {
                break;
            }
            xy1 = xy2;
        }
        return xy1;
    }

    // getLastVisiblePage - Get last visible page number
    //  This value represents the last page that is at least partially visible
    //  Makes sure to only return values > 0 and <= the last page
    public int getLastVisiblePage(int firstVisiblePage, XYPoint newScroll)
    {
        // Counts forward while a page's leading edge lies before the screen's far edge; a page
        // that starts exactly at that edge is not counted.
        int lastVisiblePage = firstVisiblePage;
        
        if (isVerticalLayout() == true)
        {
            // Vertical layout
            int scrollY = (newScroll == null) ? scroll.y : newScroll.y;
            scrollY += screenHeight;
            for (int i = firstVisiblePage + 1; i <= numPages; i++)
            {
                XYRect devRect = getDevRect(i);
                if (devRect.y >= scrollY)
                {
                    break;
                }
                lastVisiblePage = i;
            }
        }
        else
        {
            // Horizontal layout
            int scrollX = (newScroll == null) ? scroll.x : newScroll.x;
            scrollX += screenWidth;
            for (int i = firstVisiblePage + 1; i <= numPages; i++)
            {
                XYRect devRect = getDevRect(i);
                if (devRect.x >= scrollX)
                {
                    break;
                }
                lastVisiblePage = i;
            }
        }
        return lastVisiblePage;
    }

    public int getLayout()
    {
        return layout;
    }

    // getMostVisiblePage - Get most visible page number
    //  This value represents the page that intersects with the center point of the current screen display.  This is generally
    //  used to determine which page to show as selected.
    //  Makes sure to only return values > 0 and <= the last page
    public int getMostVisiblePage(XYPoint newScroll)
    {
        // Near either end of the scroll range the first or last page is returned directly.
        // Otherwise the answer is the page whose span, widened by half a pad on each side, holds
        // the screen's centre line, searched forward from a page behind curPageNum that lies
        // wholly before the screen. If no page holds the centre, curPageNum is returned.
        int pageNum = curPageNum;

        if (isVerticalLayout() == true)
        {
            // Vertical layout
            int scrollY = (newScroll == null) ? scroll.y : newScroll.y;
            if (scrollY <= pagePadY)
            {
                // Needed at top of continuous paging
                pageNum = 1;
            }
            else if (scrollY >= getScrollRange().y - screenHeight - pagePadY)
            {
                // Needed at bottom of continuous paging
                pageNum = numPages;
            }
            else
            {
                // getScrollRange, called in the test above, may have rebuilt the range.
                int centerY = (screenHeight / 2) + scrollY;
                int halfPagePadY = pagePadY / 2;
                int firstPageNum = 1;
                for (int i = curPageNum; i >= 1; i--)
                {
                    XYRect devRect = getDevRect(i);
                    if ((devRect.y + devRect.height + halfPagePadY) <= scrollY)
                    {
                        firstPageNum = i;
                        break;
                    }
                }
                for (int i = firstPageNum; i <= numPages; i++)
                {
                    XYRect devRect = getDevRect(i);
                    if (centerY >= (devRect.y - halfPagePadY) && centerY <= (devRect.y + devRect.height + halfPagePadY))
                    {
                        pageNum = i;
                        break;
                    }            
                }
            }
        }
        else
        {
            // Horizontal layout
            int scrollX = (newScroll == null) ? scroll.x : newScroll.x;
            if (scrollX <= pagePadX)
            {
                // Needed at start of continuous paging
                pageNum = 1;
            }
            else if (scrollX >= getScrollRange().x - screenWidth - pagePadX)
            {
                // Needed at end of continuous paging
                pageNum = numPages;
            }
            else
            {
                int centerX = (screenWidth / 2) + scrollX;
                int halfPagePadX = pagePadX / 2;
                int firstPageNum = 1;
                for (int i = curPageNum; i >= 1; i--)
                {
                    XYRect devRect = getDevRect(i);
                    if ((devRect.x + devRect.width + halfPagePadX) <= scrollX)
                    {
                        firstPageNum = i;
                        break;
                    }
                }
                for (int i = firstPageNum; i <= numPages; i++)
                {
                    XYRect devRect = getDevRect(i);
                    if (centerX >= (devRect.x - halfPagePadX) && centerX <= (devRect.x + devRect.width + halfPagePadX))
                    {
                        pageNum = i;
                        break;
                    }            
                }
            }
        }

        return pageNum;
    }

    public XYPoint getNextReflowPos(XYPoint curPos)
    {
        // Returns the next paging stop after curPos, or null at the last stop or when lineLocs is
        // empty; line positions are relative to the current page, so devRect's origin is added.
        XYPoint pos = null;
        if (lineLocs != null && lineLocs.size() > 0)
        {
            XYRect devRect = getDevRect(curPageNum);
            if (isVerticalLayout() == true)
            {
                // The first line whose bottom passes below the screen is brought to the top with
                // two margins above it; with curPos y 810, a screen of 800 and devRect.y 810, a
                // line from 780 to 820 ends at 1630, past 1610, so the next stop is 780 + 810 - 10
                // = 1580.
                int y1 = curPos.y + screenHeight;
                int numLineLocs = lineLocs.size();
                for (int i = 0; i < numLineLocs; i++)
                {
                    LineLocation lineLoc = lineLocs.elementAt(i);
                    if ((lineLoc.yEnd + devRect.y) > y1)
                    {
                        int y = lineLoc.yBegin + devRect.y - (margin * 2);
                        if (y <= curPos.y)
                        {
                            // A line taller than the screen pages on by one screen
                            y = y1;
                        }
                        pos = new XYPoint(devRect.x, y);
                        break;
                    }
                }
            }
            else
            {
                int x1 = curPos.x + screenWidth;
                int numLineLocs = lineLocs.size();
                for (int i = 0; i < numLineLocs; i++)
                {
                    LineLocation lineLoc = lineLocs.elementAt(i);
                    // The first line starting beyond the right edge becomes the new left edge, one
                    // margin in; a line that starts before the edge but runs past it does not set
                    // the stop.
                    if ((lineLoc.xBegin + devRect.x) > x1)
                    {
                        pos = new XYPoint(lineLoc.xBegin + devRect.x - margin, devRect.y);
                        break;
                    }
                }
            }
        }
        return pos;
    }

    // getPageFromPoint - Returns the page number most likely represented by the given screen point
    //  ptScreen contains offsets relative to (0, 0) of the screen display & not the current scroll location
    public int getPageFromPoint(XYPoint ptScreen)
    {
        // The screen point is moved into layout coordinates by the scroll offset; each span is
        // widened by a full pad on both sides, so a point in the gap between two pages matches the
        // earlier page. Page 1 is the fallback.
        int startPageNum = getFirstVisiblePage(null);

        if (isVerticalLayout() == true)
        {
            // Vertical
            int y = ptScreen.y + scroll.y;
            for (int i = startPageNum; i <= numPages; i++)
            {
                XYRect devRect = getDevRect(i);
                if (y >= (devRect.y - pagePadY) && y <= (devRect.y + devRect.height + pagePadY))
                {
                    return i;
                }
            }
        }
        else
        {
            // Horizontal
            int x = ptScreen.x + scroll.x;
            for (int i = startPageNum; i <= numPages; i++)
            {
                XYRect devRect = getDevRect(i);
                if (x >= (devRect.x - pagePadX) && x <= (devRect.x + devRect.width + pagePadX))
                {
                    return i;
                }
            }
        }

        // No page found
        return 1;
    }

    public int  getPagePadX()
    {
        return pagePadX;
    }

    public int  getPagePadY()
    {
        return pagePadY;
    }

    public XYPoint getPrevReflowPos(XYPoint curPos)
    {
        // Replays the stops from the first one and returns the last stop before curPos along the
        // layout axis; null when curPos is at or before the first stop or lineLocs is empty.
        XYPoint pos = null;
        if (lineLocs != null && lineLocs.size() > 0)
        {
            XYPoint xy;
            XYPoint xy1 = getFirstReflowPos();
            if (isVerticalLayout() == true)
            {
                while (xy1 != null && xy1.y < curPos.y)
                {
                    pos = xy1;
                    xy  = getNextReflowPos(xy1);
                    xy1 = xy;
                }
            }
            else
            {
                while (xy1 != null && xy1.x < curPos.x)
                {
                    pos = xy1;
                    xy  = getNextReflowPos(xy1);
                    xy1 = xy;
                }
            }
        }
        return pos;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int getRotation()
    {
        return rotation;
    }

    public int getScreenHeight()
    {
        return screenHeight;
    }

    public int getScreenWidth()
    {
        return screenWidth;
    }

    public XYPoint getScrollRange()
    {
        // Built lazily from the last page's device rect plus one trailing pad. Across the layout
        // axis it is the widest or tallest page plus two pads in page mode and zero in reflow; a
        // last page at y 50000, 594 high with a pad of 5, gives 50599.
        if (isScrollRangeValid() == false)
        {
            XYRect devRect = getDevRect(numPages);
            if (isVerticalLayout() == true)
            {
                // Vertical layout
                if (readMode)
                {
                    scrollRange.x = 0;                  
                }
                else
                {
                    scrollRange.x = ((maxPageWidth * hDevDPI) / hUserDPI) + getPagePadX() * 2;
                }
                scrollRange.y = devRect.y + devRect.height + getPagePadY();
            }
            else
            {
                // Horizontal layout
                if (readMode)
                {
                    scrollRange.y = 0;                    
                }
                else
                {
                    // The page height is scaled with the horizontal DPI pair.
                    scrollRange.y = ((maxPageHeight * hDevDPI) / hUserDPI) + getPagePadY() * 2;
                }
                scrollRange.x = devRect.x + devRect.width + getPagePadX();
            }
        }

        return scrollRange;
    }

    // getUserRect - Pages start at 1
    public XYRect getUserRect(int n, boolean needAccuracy)
    {
        // Returns the cached rect for page n, or builds one: with needAccuracy the page is
        // measured and cached, otherwise a default-size rect is returned without caching, so a
        // later accurate call still measures it. n must lie from 1 to numPages, since userRects
        // has numPages + 1 slots and slot n - 1 is read.
        XYRect userRect;

        if (userRects[n] != null)
        {
            userRect = userRects[n];
        }
        else
        {
            userRect = new XYRect();
            
            if (needAccuracy)
            {
                XYDimension userSize = pdfRender.getPageDimensions(n, hUserDPI, vUserDPI);
                userRect.width = userSize.width;
                userRect.height = userSize.height;

                // Quarter-turn rotations swap width and height, so the layout sees the page as
                // displayed.
                if ((rotation == 90) || (rotation == 270))
                {
                    int temp = userRect.width;
                    userRect.width = userRect.height;
                    userRect.height = temp;
                }

                userRects[n] = userRect;
            }
            else
            {
                userRect.width = defPageWidth;
                userRect.height = defPageHeight;
            }

            if (isVerticalLayout() == true)
            {
                // Vertical layout, first find the base y location of the current page
                if (userRects[n - 1] != null)
                {
                    // Pages lie end to end along the layout axis; a cached predecessor gives the
                    // start directly, otherwise the walk from page 1 adds each cached page's end
                    // or the default size. With default height 3300, page 1 cached at 0 and page 2
                    // uncached, page 3 starts at 3300 + 3300 = 6600.
                    XYRect prevRect = userRects[n - 1];
                    userRect.y = prevRect.y + prevRect.height;
                }
                else
                {
                    for (int i = 1; i < n; i++)
                    {
                        XYRect prevRect = userRects[i];
                        if (prevRect != null)
                        {
                            userRect.y = prevRect.y + prevRect.height;
                        }
                        else
                        {
                            userRect.y += defPageHeight;
                        }
                    }
                }

                // If page n has a height different from the default height then all rects after this page will shift up/down
                if (userRect.height != defPageHeight)
                {
                    // Cached rects after page n are moved to follow it; with page 3 being 2550
                    // high at 6600, a cached page 4 moves to 9150.
                    int y = userRect.y + userRect.height;
                    for (int i = n + 1; i < userRects.length; i++)
                    {
                        XYRect nextRect = userRects[i];
                        if (nextRect != null)
                        {
                            nextRect.y = y;
                            y += nextRect.height;
                        }
                        else
                        {
                            y += defPageHeight;
                        }
                    }
                }
            }
            else
            {
                // Horizontal layout, first find the base x location of the current page
                if (userRects[n - 1] != null)
                {
                    XYRect prevRect = userRects[n - 1];
                    userRect.x = prevRect.x + prevRect.width;
                }
                else
                {
                    for (int i = 1; i < n; i++)
                    {
                        XYRect prevRect = userRects[i];
                        if (prevRect != null)
                        {
                            userRect.x = prevRect.x + prevRect.width;
                        }
                        else
                        {
                            userRect.x += defPageWidth;
                        }
                    }
                }

                // If page n has a width different from the default width then all rects after this page will shift left/right
                if (userRect.width != defPageWidth)
                {
                    int x = userRect.x + userRect.width;
                    for (int i = n + 1; i < userRects.length; i++)
                    {
                        XYRect nextRect = userRects[i];
                        if (nextRect != null)
                        {
                            nextRect.x = x;
                            x += nextRect.width;
                        }
                        else
                        {
                            x += defPageWidth;
                        }
                    }
                }
            }
            
            // Adjust min, max page parms if necessary
            if (userRect.width != defPageWidth      || userRect.height != defPageHeight ||
                userRect.width < minPageWidth       ||
                userRect.width > maxPageWidth       ||
                userRect.height < minPageHeight     ||
                userRect.height > maxPageHeight)
            {
                // A size that differs from the default or passes an extreme makes the scroll range
                // stale; a new smallest width also redoes the padding, which is sized from
                // minPageWidth.
                invalidateScrollRange();
                if (userRect.width < minPageWidth)
                {
                    minPageWidth = userRect.width;
                    calcPagePadding();
                }
                else if (userRect.width > maxPageWidth)
                {
                    maxPageWidth = userRect.width;
                }
                if (userRect.height < minPageHeight)
                {
                    minPageHeight = userRect.height;
                }
                else if (userRect.height > maxPageHeight)
                {
                    maxPageHeight = userRect.height;
                }
            }
        }

        return userRect;
    }

    private void initUserRects()
    {
        // Discards every cached rect and measures page 1, whose size becomes the default and the
        // starting extremes. Only pages 2 to 10 are measured here; the rest keep the default size
        // until drawPages measures pages near the view.
        userRects = new XYRect[numPages + 1];
        XYRect userRect = getUserRect(1, true);
        // Overrides the extremes that getUserRect compared page 1 against, which still held values
        // from before this call.
        maxPageWidth    = minPageWidth  = defPageWidth  = userRect.width;
        maxPageHeight   = minPageHeight = defPageHeight = userRect.height;
        int lastPage = numPages;
        if (lastPage > 10)
        {
            lastPage = 10;
        }
        for (int i = 2; i <= lastPage; i++)
        {
            getUserRect(i, true);
        }
    }

    /**
     * Zero on both axes is what isScrollRangeValid reads as stale.
     */
    private void invalidateScrollRange()
    {
        scrollRange.y = scrollRange.x = 0;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public boolean isContinuousLayout()
    {
        return ((layout & LAYOUT_CONTINUOUS) == LAYOUT_CONTINUOUS);
    }

    public boolean isHorizontalLayout()
    {
        return ((layout & LAYOUT_HORIZONTAL) == LAYOUT_HORIZONTAL);
    }

    private boolean isPagePadded()
    {
        return (getPagePadX() > 0 || getPagePadY() > 0);
    }

    /**
     * Only the layout axis is tested, and a page whose edge just touches the screen's edge counts
     * as visible.
     */
    public boolean isPageVisible(int pageNum)
    {
        // The current page is always visible
        if (pageNum == curPageNum)
        {
            return true;
        }
        
        XYRect visRect = new XYRect(scroll.x, scroll.y, screenWidth, screenHeight);
        XYRect pageRect = getDevRect(pageNum);
        if (isVerticalLayout() == true)
        {
            if (pageRect.y > (visRect.y + visRect.height) || (pageRect.y + pageRect.height) < visRect.y)
            {
                return false;
            }
        }
        else
        {
            if (pageRect.x > (visRect.x + visRect.width) || (pageRect.x + pageRect.width) < visRect.x)
            {
                return false;
            }
        }
        
        return true;
    }

    public boolean isRendering()
    {
        return (state == STATE_RUNNING);
    }

    /**
     * A range that really is zero on both axes is also treated as not yet computed, so it is
     * rebuilt on every read.
     */
    private boolean isScrollRangeValid()
    {
        return ((scrollRange.x != 0) || (scrollRange.y != 0));
    }

    public boolean isSinglePageLayout()
    {
        return ((layout & LAYOUT_SINGLEPAGE) == LAYOUT_SINGLEPAGE);
    }

    public boolean isVerticalLayout()
    {
        return ((layout & LAYOUT_VERTICAL) == LAYOUT_VERTICAL);
    }

    /**
     * Blocks on the monitor while run is inside a render pass; setting cancelled first makes that
     * pass end early.
     */
    private void pause()
    {
        // Pause the thread as soon as possible
        cancelled = true;

        // Signal the thread to pause
        synchronized(this)
        {
            state = STATE_PAUSED;
            notify();
        }
    }
    
    // render - Render the background and pages that were added before this call
    private void render()
    {
        // Runs on the background thread from run while holding this object's monitor, or directly
        // from drawPages in single-page reflow. cancelled is cleared first, so only a cancel that
        // arrives during this pass stops it.
        cancelled = false;
        int numObjs = 0;

        // Get first and last visible page numbers
        int startPageNum;
        // In reflow only the current page is drawn.
        if (readMode == true)
        {
            startPageNum = curPageNum;
        }
        else
        {
            startPageNum = getFirstVisiblePage(null);
        }
        int endPageNum;
        if (readMode == true)
        {
            endPageNum = curPageNum;
        }
        else
        {
            endPageNum = getLastVisiblePage(startPageNum, null);
        }

        // Render the visible pages
        for (int pageNum = startPageNum; pageNum <= endPageNum; pageNum++)
        {
            // Set clipRect to the page rect in screen coordinates
            XYRect devRect = getDevRect(pageNum);

            Rect clipRect = devRect.getRect();
            // Inset by one pixel so the border that drawBorder drew stays untouched.
            if (isPagePadded() == true)
            {
                clipRect.inset(1, 1);
            }
            clipRect.offset(-scroll.x, -scroll.y);
            RenderComps renderComps = new RenderComps(c, p, bm, this);

            for (Enumeration<XYRect> en = clipAreas.elements(); en.hasMoreElements() && cancelled == false; )
            {
                // Calculate the area this render covers in bitmap coordinates
                int saveCount = c.getSaveCount();
                // Every save, clip and transform applied to c in this step is undone by
                // restoreToCount in finally, even after a failure.
                try
                {
                    c.save();

                    // A copy, so the rotation arithmetic below leaves the queued rect unchanged.
                    XYRect devClipRect = new XYRect(en.nextElement());

                    c.clipRect(devClipRect.getRect());
                    c.clipRect(clipRect);

                    // devClipRect is turned from screen coordinates into the page's own unrotated
                    // coordinates so objects can be culled against it; reflow ignores rotation.
                    // For 90 degrees, a page at x 10, y 20, 100 by 200, with zero scroll, takes a
                    // screen clip at x 30, y 50, 40 by 60 to page x 30, y 110 - 30 - 40 = 40, 60
                    // by 40.
                    if (rotation == 0 || readMode)
                    {
                        int dx = devRect.x - scroll.x;
                        int dy = devRect.y - scroll.y;
                        c.translate(dx, dy);
                        devClipRect.translate(-dx, -dy);
                    }
                    else if (rotation == 90)
                    {
                        c.translate(devRect.x + devRect.width - scroll.x, devRect.y - scroll.y);
                        c.rotate(90.0f);
                        int temp = devClipRect.x;
                        devClipRect.x = devClipRect.y - devRect.y + scroll.y;
                        devClipRect.y = (devRect.x + devRect.width - scroll.x) - temp - devClipRect.width;
                        temp = devClipRect.width;
                        devClipRect.width = devClipRect.height;
                        devClipRect.height = temp;
                    }
                    else if (rotation == 180)
                    {
                        c.translate(devRect.x + devRect.width - scroll.x, devRect.y + devRect.height - scroll.y);
                        c.rotate(180.0f);
                        devClipRect.x = (devRect.x - scroll.x + devRect.width) - devClipRect.x - devClipRect.width;
                        devClipRect.y = (devRect.y - scroll.y + devRect.height) - devClipRect.y - devClipRect.height;
                    }
                    else if (rotation == 270)
                    {
                        c.translate(devRect.x - scroll.x, devRect.y + devRect.height - scroll.y);
                        c.rotate(270.0f);
                        int temp = devClipRect.x;
                        devClipRect.x = (devRect.y + devRect.height - scroll.y) - devClipRect.y - devClipRect.height;
                        devClipRect.y = temp - devRect.x + scroll.x;
                        temp = devClipRect.width;
                        devClipRect.width = devClipRect.height;
                        devClipRect.height = temp;
                    }

                    if (readMode == true)
                    {
                        // Draw the reflow objects
                        int lastColorRectBlock = -1;
                        // Both trackers start over for each clip area.
                        int lastImageBlock = -1;

                        int x2 = devClipRect.x + devClipRect.width;
                        int y2 = devClipRect.y + devClipRect.height;

                        Vector<ReflowBlockObj> reflowBlocks = pdfRender.getReflowBlocks(pageNum);
                        if (reflowBlocks != null)
                        {
                            int numLineLocs = lineLocs.size();
                            for (int i = 0; i < numLineLocs && cancelled == false; i++)
                            {
                                LineLocation lineLoc = lineLocs.elementAt(i);
                                ReflowBlockObj reflowBlock = reflowBlocks.elementAt(lineLoc.blockNumber);

                                // Draw any background rectangles for this block
                                if (pdfRender.getColorMode().backColor == Color.WHITE)
                                {
                                    // Drawn only when the color mode's background is white. Each
                                    // block's color is handled once; the inner loop below also
                                    // marks following blocks of the same color as handled, so a
                                    // run of same-colored blocks is painted from its first line.
                                    if (lineLoc.blockNumber > lastColorRectBlock)
                                    {
                                        lastColorRectBlock = lineLoc.blockNumber;
                                        int backgroundColor = reflowBlock.backgroundColor;

                                        // Only draw non-white rectangles, consecutive color rectangles are grouped together
                                        if ((backgroundColor & 0x00FFFFFF) != 0x00FFFFFF)   // Ignore the alpha
                                        {
                                            Paint p2 = new Paint();
                                            p2.setColor(0xFF000000 | backgroundColor);    // Alpha must be set to non-zero to show color
                                            p2.setStyle(Paint.Style.FILL);
                                            int x1 = lineLoc.xBegin;
                                            int y1 = lineLoc.yBegin;
                                            int yBottom = lineLoc.yEnd;
                                            // Lines sharing the starting line's xBegin extend the
                                            // rectangle down to their bottom; a different xBegin,
                                            // such as a new screen in a horizontal layout, flushes
                                            // the rectangle and starts another, and a block of
                                            // another color ends the run.
                                            for (int j = i + 1; j < numLineLocs; j++)
                                            {
                                                LineLocation lineLoc2 = lineLocs.elementAt(j);
                                                if (lineLoc2.blockNumber != lastColorRectBlock)
                                                {
                                                    ReflowBlockObj reflowBlock2 = reflowBlocks.elementAt(lineLoc2.blockNumber);
                                                    if (reflowBlock2.backgroundColor != backgroundColor) break;
                                                    lastColorRectBlock = lineLoc2.blockNumber;
                                                }
                                                if (lineLoc2.xBegin == x1)
                                                {
                                                    yBottom = lineLoc2.yEnd;
                                                }
                                                else
                                                {
                                                    // The rectangle is a full screen width, starting one
                                                    // margin left of the line.
                                                    c.drawRect(x1 - margin, y1, x1 - margin + screenWidth, yBottom, p2);
                                                    x1 = lineLoc2.xBegin;
                                                    y1 = lineLoc2.yBegin;
                                                    yBottom = lineLoc2.yEnd;
                                                }
                                            }
                                            c.drawRect(x1 - margin, y1, x1 - margin + screenWidth, yBottom, p2);
                                        }
                                    }
                                }

                                // Draw the line
                                if (lineLoc.xEnd < devClipRect.x || lineLoc.yEnd < devClipRect.y ||
                                    lineLoc.xBegin > x2 || lineLoc.yBegin > y2)
                                {
                                    continue;   // Line not visible
                                }

                                // Text lines are already laid out in device pixels, so the scale
                                // is 1 to 1 with no offset.
                                if (lineLoc.type == 0) // Text
                                {
                                    renderComps.setParms(1, 1, 0, 0, devClipRect, pdfRender.getColorMode());
                                    ReflowTextLineObj reflowTextLine = (ReflowTextLineObj)(reflowBlock.objs.elementAt(lineLoc.lineNumber));
                                    for (Enumeration<TextObj> en2 = reflowTextLine.textObjs.elements(); en2.hasMoreElements(); )
                                    {
                                        TextObj to = en2.nextElement();
                                        to.render(renderComps);
                                    }
                                    if (reflowTextLine.underlines != null)
                                    {
                                        // Determine text color
                                        TextObj textObj = reflowTextLine.textObjs.firstElement();
                                        // Underlines take the line's first text object's color
                                        // with full alpha and use the shared Paint p.
                                        p.setColor(0xFF000000 | textObj.color);
                                        for (Enumeration<XYRect> en2 = reflowTextLine.underlines.elements(); en2.hasMoreElements(); )
                                        {
                                            XYRect underline = en2.nextElement();
                                            c.drawRect(underline.x, underline.y, underline.x + underline.width, underline.y + underline.height, p);
                                        }
                                    }
                                }
                                else if (lineLoc.type == 1)  // Image or graphic
                                {
                                    // A graphic split into slices is drawn whole, once per clip
                                    // area, at its first visible slice, with the block's own scale
                                    // and translation.
                                    if (lineLoc.blockNumber <= lastImageBlock) continue;    // Don't redraw image
                                    lastImageBlock = lineLoc.blockNumber;
                                    renderComps.setParms(reflowBlock.scaleNumerator, reflowBlock.scaleDenominator,
                                                         reflowBlock.translateX, reflowBlock.translateY,
                                                         devClipRect, pdfRender.getColorMode());
                                    for (Enumeration<Object> en2 = reflowBlock.objs.elements(); en2.hasMoreElements(); )
                                    {
                                        Object obj = en2.nextElement();
                                        if (obj instanceof TextLineObj)
                                        {
                                            TextLineObj textLine = (TextLineObj)obj;
                                            TextObj curTextObj = null;
                                            for (WordObj word = textLine.firstWord; word != null; word = word.nextWord)
                                            {
                                                for (CharObj charObj = word.firstChar; charObj != null; charObj = charObj.nextChar)
                                                {
                                                    if (charObj.textObj != curTextObj)
                                                    {
                                                        charObj.textObj.render(renderComps);
                                                        curTextObj = charObj.textObj;
                                                    }
                                                }
                                            }
                                        }
                                        else if (obj instanceof PathColl)
                                        {
                                            PathColl pathColl = (PathColl)obj;
                                            for (Enumeration<PathObj> en3 = pathColl.pathObjs.elements(); en3.hasMoreElements(); )
                                            {
                                                PathObj pathObj = en3.nextElement();
                                                pathObj.render(renderComps);
                                            }
                                        }
                                        else if (obj instanceof ImageColl)
                                        {
                                            ImageColl imageColl = (ImageColl)obj;
                                            for (Enumeration<ImageObj> en3 = imageColl.imageObjs.elements(); en3.hasMoreElements(); )
                                            {
                                                ImageObj imageObj = en3.nextElement();
                                                imageObj.render(renderComps);
                                            }
                                        }
                                    }
                                }
                            }

                            // Draw the reflow annotations
                            drawReflowAnnotations(devClipRect, devRect);
                        }
                    }
                    else if (pdfRender.getDrawWithBitmap(pageNum) == false)
                    {
                        // Render the page PathObjs, TextObjs & ImageObjs onto the canvas bitmap
                        renderComps.setParms(hDevDPI, hUserDPI, 0, 0, devClipRect, pdfRender.getColorMode());
                        Vector<RenderObj> objs = pdfRender.getObjs(pageNum);
                        if (objs != null && objs.size() > 0)
                        {
                            numObjs = objs.size();
                            // For the current page drawing resumes after the objects counted in
                            // lastNumObjs; other pages always start from their first object.
                            int startingRenderObj = (pageNum == curPageNum) ? lastNumObjs : 0;

                            // A fresh start on a page that has a renderer bitmap fills the clipped
                            // area with the back color, covering the bitmap that drawPaper painted
                            // there.
                            if (startingRenderObj == 0 && pdfRender.getPageBitmap(pageNum) != null)
                            {
                                c.drawColor(pdfRender.getColorMode().backColor);
                            }

                            // Skip a trailing image that has the updated flag set and clear the flag
                            if (numObjs > 0)
                            {
                                // The trailing updated image is left out of this pass. For the
                                // current page, lastNumObjs then stops before it, so the next pass
                                // draws it.
                                RenderObj lastObj = objs.lastElement();
                                // With 40 objects and a flagged trailing image, objects 0 to 38
                                // are drawn and lastNumObjs becomes 39; the next pass, with the
                                // flag now clear, starts at 39 and draws the image.
                                if (lastObj instanceof ImageObj)
                                {
                                    ImageObj imageObj = (ImageObj)lastObj;
                                    if ((imageObj.flags & ImageObj.IF_UPDATED) == ImageObj.IF_UPDATED)
                                    {
                                        imageObj.flags &= ~ImageObj.IF_UPDATED;
                                        numObjs--;
                                    }
                                }
                            }

                            // Render the objs
                            for (int i = startingRenderObj; i < numObjs && cancelled == false; i++)
                            {
                                RenderObj ro = objs.elementAt(i);
                                ro.render(renderComps);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failure ends only the current clip area; the log line is its only trace.
                    System.out.println("RenderContext: Rendering Exception");
                }
                catch (Error er)
                {
                    System.out.println("RenderContext: Rendering Error");
                }
                finally
                {
                    c.restoreToCount(saveCount);
                }
            }
            
            // A cancelled pass sets the count to 0, so the next pass draws the current page again
            // from its first object.
            if (pageNum == curPageNum)
            {
                if (cancelled == false)
                {
                    lastNumObjs = numObjs;
                }
                else
                {
                    lastNumObjs = 0;
                }
            }
        }

        // Rendering didn't get cancelled so proceed
        if (cancelled == false)
        {
            // Reset clip areas
            clipAreas.removeAllElements();
            // Reached only by a full pass; the queue is emptied and the whole screen marked valid,
            // while a cancelled pass leaves clipAreas for the next one.
            validRect.set(0, 0, screenWidth, screenHeight);

            if (pdfObserver != null)
            {
                // Tells the observer that a render pass finished.
                pdfObserver.pdfUpdate(12, 0);
            }
        }
    }

    public void reset(boolean resetAccum)
    {
        // Pause the render mechanism and reset clipAreas to the whole screen
        pause();
        synchronized(clipAreas)
        {
            if (resetAccum == true) lastNumObjs = 0;
            clipAreas.removeAllElements();
            clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight));
            validRect.set(0, 0, 0, 0);
        }
    }
    
    @Override
    public void run()
    {
        // The monitor is held for each whole pass and released only inside wait, so pause, stop
        // and the wake-up in drawPages block until a pass ends. After each pass or interrupt the
        // state goes back to paused unless stop has set it to stopped, which leaves the loop.
        while (true)
        {
            synchronized(this)
            {
                try
                {
                    // Wait until we have something to render
                    while (state == STATE_PAUSED)
                    {
                        wait();
                    }

                    // Render clip region
                    if (state == STATE_RUNNING)
                    {
                        render();
                    }
                }
                catch (InterruptedException e)
                {
                    if (state == STATE_STOPPED)
                    {
                        break;
                    }
                    state = STATE_PAUSED;
                }
                finally
                {
                    if (state == STATE_STOPPED)
                    {
                        break;
                    }
                    state = STATE_PAUSED;
                }
            }
        }
    }

    private void scroll(int dx, int dy)
    {        
        // Returns with clipAreas unchanged when nothing moved or validRect is empty. Otherwise the
        // valid pixels are copied, validRect is moved with them and clipped to the screen, and the
        // exposed area is queued.
        if ((dx == 0 && dy == 0) || validRect.width == 0 || validRect.height == 0)
        {
            return;
        }

        // screenRect needed for later on
        XYRect screenRect = new XYRect(0, 0, screenWidth, screenHeight);

        // Copy any valid bitmap area of the last rendering that's in the new expose area
        if (validRect.width != 0 && validRect.height != 0)
        {
            copyArea(validRect, dx, dy);

            // Ensure validRect is still in bounds
            validRect.translate(dx, dy);
            validRect.intersect(screenRect);
        }
        // When the valid pixels sit in one screen corner, the queue is replaced by the strips
        // beside and beyond them. A full valid 480 by 800 screen scrolled with dy of -100 leaves
        // 0, 0, 480, 700 in this top-left case, and only the strip 0, 700, 480, 100 is queued.
        if (validRect.x == 0 && validRect.y == 0)
        {
            // Upper left corner
            clipAreas.removeAllElements();
            if (validRect.width < screenWidth)
            {
                XYRect rect = new XYRect(validRect.width, 0, screenWidth - validRect.width, validRect.height);
                clipAreas.addElement(rect);
            }
            if (validRect.height < screenHeight)
            {
                XYRect rect = new XYRect(0, validRect.height, screenWidth, screenHeight - validRect.height);
                clipAreas.addElement(rect);
            }
        }
        else if (validRect.x > 0 && validRect.y == 0 && (validRect.x + validRect.width) == screenWidth)
        {
            // Upper right corner
            clipAreas.removeAllElements();
            if (validRect.width < screenWidth)
            {
                XYRect rect = new XYRect(0, 0, screenWidth - validRect.width, validRect.height);
                clipAreas.addElement(rect);
            }
            if (validRect.height < screenHeight)
            {
                XYRect rect = new XYRect(0, validRect.height, screenWidth, screenHeight - validRect.height);
                clipAreas.addElement(rect);
            }
        }
        else if (validRect.x > 0 && validRect.y > 0 && (validRect.x + validRect.width) == screenWidth && (validRect.y + validRect.height) == screenHeight)
        {
            // Bottom right corner
            clipAreas.removeAllElements();
            if (validRect.width < screenWidth)
            {
                XYRect rect = new XYRect(0, validRect.y, screenWidth - validRect.width, validRect.height);
                clipAreas.addElement(rect);
            }
            if (validRect.height < screenHeight)
            {
                XYRect rect = new XYRect(0, 0, screenWidth, screenHeight - validRect.height);
                clipAreas.addElement(rect);
            }
        }
        else if (validRect.x == 0 && validRect.y > 0 && (validRect.y + validRect.height) == screenHeight)
        {
            // Bottom left corner
            clipAreas.removeAllElements();
            if (validRect.width < screenWidth)
            {
                XYRect rect = new XYRect(validRect.width, validRect.y, screenWidth - validRect.width, validRect.height);
                clipAreas.addElement(rect);
            }
            if (validRect.height < screenHeight)
            {
                XYRect rect = new XYRect(0, 0, screenWidth, screenHeight - validRect.height);
                clipAreas.addElement(rect);
            }
        }
        else
        {
            // None of the corner cases apply.
            // The clipAreas have not been fully rendered (due to continuous scrolling) which means they are out of order.  All clip areas must be
            // translated and completed, then new areas added so rendering order works properly        
            for (Enumeration<XYRect> en = clipAreas.elements(); en.hasMoreElements(); )
            {
                // In this case the earlier pending areas are kept, moved with the content and
                // clipped to the screen, and strips for the newly exposed edges are appended after
                // them.
                XYRect rect = en.nextElement();
                rect.translate(dx, dy);
                rect.intersect(screenRect);
            }
            if (dx < 0)
            {
                // Left
                XYRect rect = new XYRect(screenWidth + dx, 0, -dx, screenHeight);
                clipAreas.addElement(rect);
            }
            else if (dx > 0)
            {
                // right
                XYRect rect = new XYRect(0, 0, dx, screenHeight);
                clipAreas.addElement(rect);
            }
            if (dy < 0)
            {
                // up
                XYRect rect = new XYRect(0, screenHeight + dy, screenWidth, -dy);
                clipAreas.addElement(rect);
            }
            else if (dy > 0)
            {
                // down
                XYRect rect = new XYRect(0, 0, screenWidth, dy);
                clipAreas.addElement(rect);
            }
        }
    }

    public void setAlignment(int pageAlignment)
    {
        // reset runs first so no pass keeps drawing with the old alignment.
        reset(true);
        alignment = pageAlignment;
    }

    public void setBackColor(int color)
    {
        backColor = color;
    }

    public void setBackDrawable(Drawable drawable)
    {
        backDrawable = drawable;
    }
    
    public void setLayout(int newLayout)
    {
        // Rects are measured again because page positions accumulate along the layout axis, which
        // this changes; reset runs first so the next draw repaints the whole screen.
        if (this.layout != newLayout)
        {
            reset(true);
            this.layout = newLayout;
            initUserRects();
            calcPagePadding();
            invalidateScrollRange();
        }
    }
    
    public void setOrientation(int newOrientation)
    {
        orientation = newOrientation;
    }

    public void setRotation(int newRotation)
    {
        // Quarter turns swap page width and height inside getUserRect, so every cached rect is
        // rebuilt.
        if (rotation != newRotation)
        {
            reset(true);
            rotation = newRotation;
            initUserRects();
            calcPagePadding();
            invalidateScrollRange();
        }
    }

    public void setScreenSize(int width, int height)
    {
        // Only stores the size; padding, scroll range and the queued clip area are updated by
        // later calls to calcPage, calcReflow or reset.
        screenWidth     = width;
        screenHeight    = height;
    }

    private void start()
    {
        // Paused before the thread starts, so run waits for the first wake-up.
        state = STATE_PAUSED;
        thread = new Thread(this);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    public void stop()
    {
        // Pause the thread as soon as possible
        cancelled = true;

        // Stop the thread
        synchronized(this)
        {
            // run leaves its loop once it sees stopped; join waits for that. Afterwards the bitmap
            // is recycled and c and pdfRender are nulled, so this object cannot draw again.
            state = STATE_STOPPED;
            notify();
        }

        // Wait for the thread to finish
        if (thread != null)
        {
            try
            {
                thread.join();

            }
            catch (InterruptedException e)
            {
            }
            thread = null;
        }

        if (bm != null)
        {
            bm.recycle();
            bm = null;
        }

        // Null out any objects
        c = null;
        pdfRender = null;
        pdfObserver = null;

        // Clear background drawable
        if (backDrawable != null)
        {
            backDrawable.setCallback(null);
            backDrawable = null;
        }
    }

    public void updateDisplaySize(int width, int height)
    {
        // Only grows: a size within the current bitmap keeps it. reset runs first, and its pause
        // waits for any pass holding the monitor before the old bitmap is recycled.
        int max = Math.max(width, height);
        if (bm != null && (bm.getWidth() < max || bm.getHeight() < max))
        {
            reset(true);
            bm.recycle();
            bm = Bitmap.createBitmap(max, max, Bitmap.Config.RGB_565);
            c.setBitmap(bm);
        }
    }

    public void updateScroll(XYPoint scrollA)
    {
        // Sets the offset without moving pixels or queuing areas; the next drawPages measures its
        // shift from these values.
        scroll.x = scrollA.x;
        scroll.y = scrollA.y;
    }
}
