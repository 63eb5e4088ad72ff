package com.cylevex.reader.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback {

    private static String UPDATES_FILE_EXT = ".pdf.tmp";

    private Context ctx;
    private Resources res;

    private RenderState rs;

    private Thread loadDocThread;
    private Thread calcLinksThread;

    private FlingManager flingManager = new FlingManager(this);

    private int searchColor = 0xc000;
    private ObjRange searchRange;

    public TTSHelper ttsHelper = new TTSHelper(this);

    public ObjectSelector selector;

    public void calcView(boolean readMode, int level,
                         XYPoint refPt, int refPtType) {
        try {

            Integer readXRef = null, readYRef = null;
            PointF zoomRefPcnt = null;

            boolean oldReadMode = rs.readMode;
            rs.readMode = readMode;
            // A switch between read and page mode always counts as a zoom change, so the
            // renderer's page zoom is updated below.
            boolean changedZoom = oldReadMode ^ rs.readMode;

            if (rs.readMode) {
                rs.readingLevel = level;
            } else {
                if (level != rs.zoomLevel)
                    changedZoom = true;
                rs.zoomLevel = level;
            }

            rs.rc.reset(true);

            if (rs.readMode && oldReadMode && refPt == null) {
                // capture the page position relative to the visible area
                XYRect devRect = rs.rc.getDevRect(rs.pageNum);
                if (inFlingToReadMode()) {
                    if (isHorizontalLayout())
                        readXRef = devRect.x - rs.scroll.x;
                    else
                        readYRef = devRect.y - rs.scroll.y;
                } else {
                    int yTop = devRect.y - rs.scroll.y;
                    int yBottom = (devRect.y + devRect.height)
                            - rs.scroll.y;
                    int clientHeight = getClientHeight();
                    // The page top is preferred when it is on screen, since yTop of 0 or more is
                    // stored as a non-negative offset from the top.
                    if (yTop >= 0 && yTop < clientHeight)
                        readYRef = new Integer(yTop);
                    else if (yBottom >= 0 && yBottom < clientHeight)
                        readYRef = new Integer(-(clientHeight - yBottom));
                }

            } else if (!rs.readMode && !oldReadMode
                    && rs.rc.hDevDPI != 0 && refPt != null) {
                // track the reference point as a fraction of the page size
                XYRect devRect = rs.rc.getDevRect(rs.pageNum);
                // Fraction of the page under refPt. With refPt.x 100, scroll.x 500, devRect.x 400
                // and width 1000, this gives 0.2, which still addresses the same spot after the
                // page width changes.
                zoomRefPcnt = new PointF((float)(refPt.x + rs.scroll.x - devRect.x)/devRect.width,
                		(float)(refPt.y + rs.scroll.y - devRect.y)/devRect.height);
            }

            rs.rc.setScreenSize(getWidth(), getHeight());

            if (rs.readMode) {
                int width = getWidth();
                int height = getHeight();
                if (!isOverlayingScrollBars()) {
                    if (isHorizontalLayout())
                        height -= getHorizontalScrollbarHeight();
                    if (isVerticalLayout())
                        width -= getVerticalScrollbarWidth();
                }
                rs.rc.calcReflow(rs.readingLevel,
                        rs.pageNum, width, height,
                        rs.pageBlocked);
            } else {
                rs.rc.calcPage(rs.zoomLevel,
                        rs.pageNum);
            }
            if (changedZoom) {
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay()
                        .getMetrics(dm);
                rs.pdfRender.setPdfPageZoom(rs.pageNum,
                        rs.rc.hUserDPI, rs.rc.vUserDPI,
                        rs.rc.hDevDPI, rs.rc.vDevDPI,
                        dm.widthPixels, dm.heightPixels, rs.readMode);
            }

            XYPoint scrollRange = rs.rc.getScrollRange();
            int screenHeight = getHeight();
            int screenWidth = getWidth();
            rs.horzScroll = scrollRange.x > screenWidth;
            rs.vertScroll = scrollRange.y > screenHeight;
            // When only one axis scrolls, the other axis also scrolls if its range no longer fits
            // once the first scrollbar takes its space. With screenHeight 800, scrollbar 20 and
            // range 790, both scroll. The same thickness is used for both axes.
            if (rs.horzScroll != rs.vertScroll) {
                if (rs.horzScroll
                        && scrollRange.y > screenHeight - getScrollbarWH())
                    rs.vertScroll = true;
                else if (rs.vertScroll
                        && scrollRange.x > screenWidth - getScrollbarWH())
                    rs.horzScroll = true;
            }

            XYRect devRect = rs.rc.getDevRect(rs.pageNum);
            // Type 2 treats refPt as an offset inside the page rather than a screen point.
            if (refPt != null && refPtType == 2) {
                rs.scroll.x = devRect.x + refPt.x;
                rs.scroll.y = devRect.y + refPt.y;
            } else {
                if (rs.readMode) {
                    if (rs.location.getType() != 0
                            && rs.pageBlocked) {
                        scrollToLocation();
                    } else if (readXRef != null) {
                        // preserve the read mode reference page location
                        rs.scroll.x = devRect.x - readXRef;
                    } else if (readYRef != null) {
                        // preserve the read mode reference page location
                        if (readYRef >= 0)
                            rs.scroll.y = devRect.y - readYRef;
                        else
                            rs.scroll.y = devRect.y + devRect.height
                                    - readYRef - getClientHeight();
                    } else if (!oldReadMode) {
                        rs.scroll.x = devRect.x
                                - rs.rc.getPagePadX();
                        rs.scroll.y = devRect.y
                                - rs.rc.getPagePadY();
                    }
                } else {
                    if (rs.location.getType() != 0
                            && rs.pageBlocked) {
                        scrollToLocation();
                    } else if (zoomRefPcnt != null) {
                    	// Type 1 centres the tracked page spot in the client area, while type 3
                    	// keeps it under refPt. For example, 0.2 of a 2000-wide page at x 400,
                    	// minus refPt.x 100, gives scroll.x 700.
                    	if (refPtType == 1) {
	                        rs.scroll.x = (int) (devRect.x
	                                + zoomRefPcnt.x * devRect.width - getClientWidth()/2);
	                        rs.scroll.y = (int) (devRect.y
	                                + zoomRefPcnt.y * devRect.height - getClientHeight()/2);
                    	} else if (refPtType == 3) {
	                        rs.scroll.x = (int) (devRect.x
	                                + zoomRefPcnt.x * devRect.width - refPt.x);
	                        rs.scroll.y = (int) (devRect.y
	                                + zoomRefPcnt.y * devRect.height - refPt.y);
                    	}
                    } else if (oldReadMode) {
                        rs.scroll.x = devRect.x
                                - rs.rc.getPagePadX();
                        rs.scroll.y = devRect.y
                                - rs.rc.getPagePadY();
                    }
                }
            }
            if (rs.pageLinkRected
                    && (rs.readMode || oldReadMode != rs.readMode)) {
                rs.pageLinkRected = false;
            }
            calcLinks();

            // Scroll is clamped before it is handed to the render context, so rs.rc never sees an
            // out-of-range position.
            validateScroll(null, false);
            rs.rc.updateScroll(rs.scroll);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean closeDocWithSave(final boolean exit) {
        boolean closed;

        autoSaveIfPreferredAndPossible();

        if (PdfAnnotList.isEnabled() && rs != null && rs.pdfRender != null
                && rs.pdfRender.getAnnotList().hasModifiedAnnots()) {

            AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
            dlg.setTitle(R.string.cer_app_name);
            dlg.setMessage(R.string.cer_save_changes);
            dlg.setPositiveButton(R.string.cer_misc_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A temp-file document has no original path to write back to, so
                            // saving goes through Save As.
                            if (rs.tempFile != null) {
                                ((RenderScreen) ctx).showSaveAs(true, exit);
                                return;
                            }
                            File file = new File(rs.fileItem.getPath());
                            // A read-only file offers Save As, or closing without saving.
                            if (Device.isReadOnly(file)) {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(
                                        ctx);
                                dlg.setTitle(R.string.cer_app_name);
                                dlg.setMessage(R.string.cer_err_read_only_file);
                                dlg.setPositiveButton(R.string.cer_misc_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int whichButton) {
                                                ((RenderScreen) ctx)
                                                        .showSaveAs(true, exit);
                                            }
                                        });
                                dlg.setNegativeButton(R.string.cer_misc_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int whichButton) {
                                                closeDoc(exit);
                                            }
                                        });
                                dlg.show();
                            } else {
                                try {
                                    saveModifiedAnnots(file.getPath(), true, false);
                                    SyncService.syncFiles(ctx);
                                    closeDoc(exit);
                                } catch (Exception e) {
                                    Utils.showAlertDlg(ctx,
                                            R.string.cer_err_operation_failed,
                                            false);
                                }
                            }
                        }
                    });
            dlg.setNeutralButton(R.string.cer_misc_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            closeDoc(exit);
                        }
                    });
            dlg.setNegativeButton(R.string.cer_misc_cancel, null);
            dlg.show();
            // The dialog runs on its own, so false means closing is left to its buttons. Cancel
            // keeps the document open.
            closed = false;
        } else {
            closeDoc(exit);
            closed = true;
        }

        return closed;
    }

    public void closeDoc(boolean exit) {

        flingManager.stop();
        selector.cancel(false);
        if (loadDocThread != null) {
            // The loader is flagged to stop before it is joined, and both threads finish before
            // the renderer and handles they may use are closed below.
            rs.docCancelled = true;
            try {
                loadDocThread.join();
            } catch (InterruptedException e) {
            } catch (NullPointerException e) {
            }

        }
        if (calcLinksThread != null) {
            try {
                calcLinksThread.join();
            } catch (InterruptedException e) {
            } catch (NullPointerException e) {
            }

        }

        saveRecent();

        if (rs != null) {
            if (rs.rc != null)
                rs.rc.stop();
            if (rs.pdfRender != null) {
                rs.pdfRender.close();
                rs.pdfRender = null;
            }
            if (rs.tempFile != null) {
                try {
                    rs.tempFile.delete();
                    rs.tempFile = null;
                } catch (SecurityException se) {
                }
            }
            if (rs.ph != null) {
                rs.ph.close();
                rs.ph = null;
            }
            rs.docLoaded = false;
        }

        // Only on exit are the recovery file and temp files removed and the activity finished with
        // RESULT_OK.
        if (exit) {
            deleteAnnotRecoveryFile();
            Device.pruneTempFiles(ctx);
            Activity activity = (Activity) ctx;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    private void deleteAnnotRecoveryFile() {
        if (rs != null) {
            String fileName = rs.fileItem.getPath();
            String parts[] = Utils.explodePathName(fileName);
            // The recovery file is a dot-prefixed sibling of the document. With parts "docs" and
            // "a" it is docs/.a.pdf.tmp.
            File annotRecoveryFile = new File(parts[0] + File.separator + "."
                    + parts[1] + UPDATES_FILE_EXT);
            if (annotRecoveryFile.exists())
                try {
                    annotRecoveryFile.delete();
                } catch (Exception e) {
                }
        }
    }

    private void drawPageRect(Canvas canvas, PageRect pageRect, int color,
                              boolean active) {
        Region region = new Region();
        Rect lastRect = null;
        Enumeration<XYRect> en = pageRect.rects.elements();
        while (en.hasMoreElements()) {
            Rect curRect = getScreenRect(rs.pageNum, en.nextElement());
            Rect newRect;
            // When a rect overlaps the previous one horizontally, it is stretched vertically to
            // meet it, closing the gap between lines so the region's boundary becomes one outline.
            // If it lies below the last rect, top becomes the last rect's bottom.
            if (lastRect != null && curRect.right >= lastRect.left
                    && curRect.left <= lastRect.right) {
                int top = Math.min(curRect.top, lastRect.bottom);
                int bottom = Math.max(curRect.bottom, lastRect.top);
                newRect = new Rect(curRect.left, top, curRect.right, bottom);
            } else {
                newRect = curRect;
            }
            region.union(newRect);
            lastRect = curRect;
        }
        Paint paint = new Paint();
        // MULTIPLY darkens the page under the highlight instead of painting over it, so the text
        // stays readable through the fill.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        // setColor also sets the alpha from the colour's top byte, and searchColor 0xc000 has a
        // zero alpha byte, so forcing alpha to 255 afterwards is what makes the highlight visible
        // at all.
        paint.setColor(color);
        paint.setAlpha(255);
        int width = Utils.calcScaledPixelSize(ctx, 3);
        paint.setPathEffect(new CornerPathEffect(width));
        paint.setStyle(active ? Paint.Style.FILL_AND_STROKE
                : Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setAntiAlias(true);
        Path path = region.getBoundaryPath();
        canvas.drawPath(path, paint);
    }

    private void drawSearchResults(Canvas canvas) {
        if (searchRange != null) {
            PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(
                    searchRange, false, rs.readMode,
                    rs.pageNum);
            if (pageRect != null)
                drawPageRect(canvas, pageRect, searchColor, true);
        }
    }

    private void drawTTSHighlight(Canvas canvas) {
        ObjRange ttsRange = ttsHelper.getObjRange();
        if (ttsRange != null) {
            PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(
                    ttsRange, false, rs.readMode, rs.pageNum);
            if (pageRect != null)
                drawPageRect(canvas, pageRect,
                        ttsHelper.getHightlightColor(), true);
        }
    }

    public void ensureVisible(PageRect pageRect) {

        flingManager.stop();

        if (pageRect != null) {
            XYRect userRect = pageRect.rects.firstElement();

            // For type 1 outside reading view, all rects are joined into the first element itself,
            // so pageRect.rects is changed by this call.
            if (pageRect.type == 1 && !isReadingView())
                for (int i = 1; i < pageRect.rects.size(); i++)
                    userRect.union(pageRect.rects.elementAt(i));

            Rect visRect = getScreenRect(rs.pageNum, userRect);
            boolean scrolling = false;
            XYPoint oldScroll = new XYPoint(rs.scroll);

            // In fling-to-read mode the rect's top-left is scrolled straight to the view origin,
            // with no animation.
            if (inFlingToReadMode()) {
                rs.scroll.x += visRect.left;
                rs.scroll.y += visRect.top;
                validateScroll(null, false);

                if (oldScroll.x != rs.scroll.x
                        || oldScroll.y != rs.scroll.y) {
                    scrolling = true;
                }

            } else {
                int clientWidth = getClientWidth();
                int clientHeight = getClientHeight();
                // Centre the rect in the client area, leaving out the action bar popup width. With
                // width 800, popup 0 and centerX 600, dx is -200, so the view scrolls 200 right.
                int dx = (clientWidth - getActionBarPopupWidth()) / 2
                        - visRect.centerX();
                int dy = clientHeight / 2 - visRect.centerY();

                // Along the layout axis, the move is limited so a page larger than the client
                // never pulls its edge inside the view, and a page that fits does not move on that
                // axis.
                if (inFlingToPageMode()) {
                    XYRect devRect = rs.rc
                            .getDevRect(rs.pageNum);
                    if (isHorizontalLayout()) {
                        if (devRect.width <= clientWidth)
                            dx = 0;
                        else if ((devRect.x + dx) - rs.scroll.x > 0) {
                            dx = rs.scroll.x - devRect.x;
                        } else if ((devRect.x + devRect.width + dx)
                                - rs.scroll.x < clientWidth) {
                            dx = clientWidth
                                    - ((devRect.x + devRect.width) - rs.scroll.x);
                        }
                    } else {
                        if (devRect.height <= clientHeight)
                            dy = 0;
                        else if ((devRect.y + dy) - rs.scroll.y > 0) {
                            dy = rs.scroll.y - devRect.y;
                        } else if ((devRect.y + devRect.height + dy)
                                - rs.scroll.y < clientHeight) {
                            dy = clientHeight
                                    - ((devRect.y + devRect.height) - rs.scroll.y);
                        }
                    }
                }

                // A trial scroll is clamped only to learn whether any movement remains. The old
                // scroll is restored right after, and the fling animates the actual move.
                rs.scroll.x -= dx;
                rs.scroll.y -= dy;
                validateScroll(null, false);

                if (oldScroll.x != rs.scroll.x
                        || oldScroll.y != rs.scroll.y) {
                    scrolling = true;
                }
                rs.scroll.x = oldScroll.x;
                rs.scroll.y = oldScroll.y;

                if (scrolling) {
                    flingManager.start(dx, dy, 500);
                }
            }

            // With no movement to animate, the pages are redrawn in place.
            if (!scrolling) {
                rs.rc.reset(true);
                rs.rc.drawPages(null, rs.scroll,
                        getPageMsg(), true);
            }

        }

    }

    public int getBackgroundColor() {
        return Color.GRAY;
    }

    public Drawable getBackgroundDrawable() {
        // A new bitmap is decoded on every call.
        Bitmap bm = BitmapFactory.decodeResource(res,
                R.drawable.cer_render_background);
        BitmapDrawable backDrawable = new BitmapDrawable(res, bm);
        backDrawable.setBounds(0, 0, getWidth(), getHeight());
        return backDrawable;
    }

    int getClientHeight() {
        int height = getHeight();
        if (!isOverlayingScrollBars()) {
            if (rs != null && rs.horzScroll)
                height -= getHorizontalScrollbarHeight();
        }
        // The soft keyboard height is also taken off, so selector must be set before this is
        // called.
        return height - selector.getSoftKeyboardSize();
    }

    int getClientWidth() {
        int width = getWidth();
        if (!isOverlayingScrollBars()) {
            if (rs != null && rs.vertScroll)
                width -= getVerticalScrollbarWidth();
        }
        return width;
    }

    int getVisibleTop() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return r.top;
    }


    int getVisibleBottom() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    public int getOrientationZoomLevel() {
        return rs.rc.calcDefaultZoomLevel();
    }

    private Matrix getMatrix(int pageNum) {
        XYRect devRect = rs.rc.getDevRect(pageNum);
        Matrix matrix = new Matrix();
        // Reflowed content is already in device pixels, so read mode only offsets by page position
        // and scroll.
        if (rs.readMode) {
            matrix.postTranslate(devRect.x - rs.scroll.x,
                    devRect.y - rs.scroll.y);
        } else {
            // Page mode maps user units to device pixels. With 72 user DPI and 144 device DPI the
            // scale is 2. The page is then rotated about the origin, and the translation adds
            // width or height so the rotated page lands on its device rect.
            matrix.postScale(
                    (float) rs.rc.hDevDPI / rs.rc.hUserDPI,
                    (float) rs.rc.vDevDPI / rs.rc.vUserDPI);
            matrix.postRotate(rs.rotation);
            if (rs.rotation == 0)
                matrix.postTranslate(devRect.x - rs.scroll.x,
                        devRect.y - rs.scroll.y);
            else if (rs.rotation == 90)
                matrix.postTranslate(devRect.x + devRect.width
                        - rs.scroll.x, devRect.y - rs.scroll.y);
            else if (rs.rotation == 180)
                matrix.postTranslate(devRect.x + devRect.width
                        - rs.scroll.x, devRect.y + devRect.height
                        - rs.scroll.y);
            else if (rs.rotation == 270)
                matrix.postTranslate(devRect.x - rs.scroll.x,
                        devRect.y + devRect.height - rs.scroll.y);
        }
        return matrix;
    }

    /**
     * Returns the next level above or below curLevel, or -1 when there is none. A curLevel of -1
     * means the current level.
     */
    private int getNewViewLevel(int curLevel, boolean zoomIn) {
        int[] viewLevels;
        int result = -1;

        if (rs.readMode) {
            viewLevels = rs.readingLevels;
            if (curLevel == -1)
                curLevel = rs.readingLevel;
        } else {
            viewLevels = getSortedZoomPercents();
            if (curLevel == -1)
                curLevel = rs.zoomLevel;
        }

        if (zoomIn) {
            // Starting at 1 means the first entry is never returned when zooming in.
            for (int k = 1; k < viewLevels.length; k++) {
                if (viewLevels[k] > curLevel) {
                    result = viewLevels[k];
                    break;
                }
            }
        } else {
            // Starting at length-2 means the last entry is never compared when zooming out.
            for (int k = viewLevels.length - 2; k >= 0; k--) {
                if (viewLevels[k] < curLevel) {
                    // In page mode the lowest entry is returned as 0, the fit-page code that
                    // getZoomLevel resolves.
                    result = !rs.readMode && k == 0 ? 0 : viewLevels[k];
                    break;
                }
            }
        }
        return result;
    }

    public int getNumPages() {
        return rs.getNumPages();
    }

    public String getPageMsg() {
        int resID = -1;

        if (rs.docLoaded) {
            if (rs.pdfRender.isPageBlank(rs.pageNum))
                resID = R.string.cer_msg_blank_page;
            else if (rs.pdfRender.isPageError(rs.pageNum))
                resID = R.string.cer_msg_err_loading_page;
            else if (rs.readMode
                    && rs.pdfRender
                    .getDrawWithBitmap(rs.pageNum))
                resID = R.string.cer_msg_no_read_mode;
        }

        // Null when the document is not loaded or the page needs no message.
        return resID != -1 ? res.getString(resID) : null;
    }

    public int getPageNum() {
        return rs.pageNum;
    }

    Point getPagePoint(int pageNum, MotionEvent event) {
        return getPagePoint(pageNum, event.getX(), event.getY());
    }

    public Point getPagePoint(int pageNum, float x, float y) {

        float[] pts = new float[] { x, y };
        Matrix matrix = getMatrix(pageNum);
        Matrix inverse = new Matrix();
        // Screen coordinates go back to page coordinates through the inverse of the page-to-screen
        // matrix.
        matrix.invert(inverse);
        inverse.mapPoints(pts);
        return new Point(Math.round(pts[0]), Math.round(pts[1]));
    }

    public Rect getPageRect(int pageNum, XYRect xyRect) {
        Matrix matrix = getMatrix(pageNum);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF rectF = xyRect.getRectF();
        inverse.mapRect(rectF);
        Rect rect = new Rect();
        rectF.round(rect);
        return rect;
    }

    public int getScreenDPI() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a density of 1.5 gives 240 DPI.
        return Math.round(dm.density * 160F);
    }

    public Point getScreenPoint(int pageNum, float x, float y) {
        float[] pts = new float[] { x, y };
        Matrix matrix = getMatrix(pageNum);
        matrix.mapPoints(pts);
        return new Point(Math.round(pts[0]), Math.round(pts[1]));
    }

    public Rect getScreenRect(int pageNum, XYRect xyRect) {
        Matrix matrix = getMatrix(pageNum);
        RectF rectF = xyRect.getRectF();
        matrix.mapRect(rectF);
        Rect rect = new Rect();
        rectF.round(rect);
        return rect;
    }

    /**
     * Overlaid scrollbars take no space, so 0 is returned.
     */
    public int getScrollbarWH() {
        return !isOverlayingScrollBars() ? getVerticalScrollbarWidth() : 0;
    }

    public ObjRange getSearchRange() {
        return searchRange;
    }

    /**
     * Fit-page comes first. Fit-width is added only when it exceeds fit-page by more than 200, and
     * presets must exceed fit-width plus 200 even when fit-width was left out. zoomLevels[0] is
     * never used.
     */
    private int[] getSortedZoomPercents() {
        Vector<Integer> zoomPercents = new Vector<Integer>();
        int wpzl = rs.rc.calcFitPageZoomLevel();
        int fwzl = rs.rc.calcFitWidthZoomLevel();

        zoomPercents.addElement(wpzl);
        if (fwzl > wpzl + 200)
            zoomPercents.addElement(fwzl);

        int minzl = fwzl + 200;
        for (int i = 1; i < rs.zoomLevels.length; i++) {
            if (rs.zoomLevels[i] > minzl)
                zoomPercents.addElement(rs.zoomLevels[i]);
        }

        int[] zoomArray = new int[zoomPercents.size()];
        for (int i = 0; i < zoomArray.length; i++)
            zoomArray[i] = zoomPercents.elementAt(i).intValue();

        return zoomArray;
    }

    /**
     * The fit level is capped at the largest preset zoom.
     */
    private int getFitZoomLevel(XYRect pageRect) {
        return Math.min(rs.rc.calcFitZoomLevel(pageRect.width,
                pageRect.height), rs.zoomLevels[rs.zoomLevels.length - 1]);
    }

    /**
     * Levels 0 to 3 are codes for fit page, width, height and portrait. Any other value is used as
     * the zoom itself.
     */
    private int getZoomLevel() {
        return rs.zoomLevel == 0 ? rs.rc
                .calcFitPageZoomLevel()
                : rs.zoomLevel == 1 ? rs.rc
                .calcFitWidthZoomLevel()
                : rs.zoomLevel == 2 ? rs.rc
                .calcFitHeightZoomLevel()
                : rs.zoomLevel == 3 ? rs.rc
                .calcFitPortraitZoomLevel()
                : rs.zoomLevel;
    }

}
