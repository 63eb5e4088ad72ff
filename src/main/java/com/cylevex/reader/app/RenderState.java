/*
 * Holds the changeable state of one opened document. The view and the activity read and write it
 * directly through public fields, and they check flags such as docLoaded before using the renderer
 * or the render context. The constructor only fills defaults for layout, selection support, zoom,
 * scroll and rotation. getNumPages answers 0 until a renderer is attached.
 */
package com.cylevex.reader.app;

import android.net.Uri;

import com.cylevex.reader.blocker.Location;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.render.RenderContext;
import com.cylevex.reader.render.XYPoint;

import java.io.File;

public class RenderState
{
    public CpdfRender pdfRender;
    public boolean docLoaded;
    public boolean docError;
    public boolean docPending;
    public boolean docCancelled;
    public Uri uri;
    public FileItem fileItem;
    /**
     * Non-null when the document is read from a temp copy of content. getUriForPrintingAndSharing
     * then shares a fresh copy with annotations written into it.
     */
    public File tempFile;
    public boolean horzScroll;
    public boolean vertScroll;
    public RenderContext rc;
    public int layout;
    /**
     * pageNums and names are parallel vectors and are always changed at the same index.
     */
    public Bookmarks.BookmarkInfo bookmarkInfo;
    public int pageNum;
    public String password;
    public boolean pageBlocked;
    public boolean pageLinkified;
    public boolean pageLinkRected;
    public boolean pageOptimized;
    public boolean pageFinished;
    public String docTitle;
    public boolean supportsEditing;
    public boolean supportsLongPressSelections;
    public boolean supportsResizableSelections;
    public Location location;
    public int zoomLevel;
    public boolean readMode;
    public int readingLevel;
    public XYPoint scroll;
    public int rotation;
    public int alignment;
    public int[] readingLevels;
    public int[] zoomLevels;
    public PDFHandler ph;

    public RenderState(int layout, boolean supportsEditing)
    {
        super();
        location = new Location();
        this.layout = layout;
        this.supportsEditing = supportsEditing;
        // Editing support turns on both long-press and resizable selections. Without it, both stay
        // false.
        if (supportsEditing) {
            supportsLongPressSelections = true;
            supportsResizableSelections = true;
        }
        zoomLevel = 0;
        readMode = false;
        scroll = new XYPoint();
        rotation = 0;
        alignment = 2;
        // Zoom steps in hundredths of a percent, so 2500 is 25% and 10000 is 100%.
        readingLevels = new int[] {
                2500,
                3300,
                4000,
                5000,
                6600,
                7500,
                9000,
                10000,
                12500,
                15000,
                20000,
                30000,
                40000
        };
        // The same steps with a leading 0, the value performZoom treats as fit page.
        zoomLevels = new int[] {
                0,
                2500,
                3300,
                4000,
                5000,
                6600,
                7500,
                9000,
                10000,
                12500,
                15000,
                20000,
                30000,
                40000
        };
        // Starts at the middle step: (13+1)/2 = 7, and readingLevels[7] is 10000, which is 100%.
        readingLevel = readingLevels[(readingLevels.length+1)/2];
    }

    public int getNumPages()
    {
        // Answers 0 before a renderer is attached.
        return pdfRender != null ? pdfRender.getCachedNumPages() : 0;
    }
}
