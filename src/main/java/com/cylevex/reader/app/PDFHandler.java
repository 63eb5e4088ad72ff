/*
 * Moves renderer callbacks onto the thread that owns this handler. pdfUpdate wraps each (status,
 * argument) pair in a message. handleMessage then dispatches on that status to update the shared
 * RenderState and to redraw or navigate the RenderView. Statuses tied to a page are dropped unless
 * they name the current page. The last group of page statuses is acted on only after the
 * document-loaded status (3) has set docLoaded. close detaches the handler from both objects,
 * after which queued and new updates are ignored.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.cylevex.reader.blocker.Location;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.RenderContext;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYPoint;

import java.util.Vector;

public class PDFHandler extends Handler implements PDFObserver {

    /**
     * The no-argument Handler constructor binds this handler to the looper of the constructing
     * thread, so every message from pdfUpdate is handled there.
     */
    public PDFHandler(RenderView rv, RenderState rs) {
        super();
        this.rv = rv;
        this.rs = rs;
    }

    /**
     * Pending messages are removed before the fields are cleared, and handleMessage drops any
     * message that arrives once rs and rv are null. After close, pdfUpdate posts nothing and
     * pdfCancelled returns false.
     */
    public void close() {
        removeMessages(MSG_WHAT);
        rs = null;
        rv = null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (rs == null || rv == null) {
            return;
        }
        // The renderer's status travels in arg1 and its argument in arg2, because msg.what is
        // always MSG_WHAT; for status 1 the argument is passed to showAlertDlg as the message.
        int what = msg.arg1;
        int arg = msg.arg2;

        // These statuses carry a page number and only matter for the current page
        if (what == 10 || what == 15 || what == 7 || what == 9 || what == 17 || what == 18) {
            if (arg != rs.pageNum) {
                return;
            }
        }

        try {
            if (what == 1) {
                rs.docError = true;
                Utils.showAlertDlg(rv.getContext(), arg, true);
                rv.invalidate();
            } else if (what == 4) {
                (new PasswordDialog(rv.getContext(), rv)).show();
            } else if (what == 5) {
                // Resets the render context with true before the load-failure alert and the
                // redraw; status 14 follows the same steps for out-of-memory.
                rs.rc.reset(true);
                Utils.showAlertDlg(rv.getContext(), R.string.cer_err_loading_page, false);
                rv.invalidate();
            } else if (what == 14) {
                rs.rc.reset(true);
                Utils.showAlertDlg(rv.getContext(), R.string.cer_err_out_of_memory, false);
                rv.invalidate();
            } else if (what == 2) {
                // Nothing to do for this status
            } else if (what == 6) {
                // Progress redraws are skipped in read mode and while the render context is
                // already rendering.
                if (!rs.readMode && !rs.rc.isRendering()) {
                    long curTime = System.currentTimeMillis();
                    // Redraw progress at most every 500 ms
                    if (curTime - lastUpdateTime > 500L) {
                        lastUpdateTime = curTime;
                        rs.rc.reset(false);
                        // When the renderer draws progress into a bitmap the view only
                        // invalidates; otherwise drawPages is called directly at the current
                        // scroll.
                        if (rs.pdfRender.getUseBitmapForProgress()) {
                            rv.invalidate();
                        } else {
                            rs.rc.drawPages(null, rs.scroll, null, true);
                        }
                    }
                }
            } else if (what == 7) {
                // Clearing the timestamp lets the next status 6 redraw at once, since any current
                // time minus 0 exceeds 500.
                lastUpdateTime = 0L;
                if (!rs.readMode && rs.pdfRender.getUseBitmapForProgress()) {
                    rs.rc.reset(false);
                    rv.invalidate();
                }
            } else if (what == 3) {
                // A saved position is used only if its page still exists, e.g. a saved page 12 in
                // a 10-page file is discarded, bi stays null and the file opens at rs.pageNum or
                // page 1.
                RecentDocuments.RecentDocumentInfo bi = null;
                if (rs.fileItem != null) {
                    bi = RecentDocuments.find(rv.getContext(), rs.fileItem.getPath());
                    if (bi != null && bi.pageNum <= rs.getNumPages()) {
                        rs.rotation = bi.rotation;
                    } else {
                        bi = null;
                    }
                }
                if (rs.fileItem != null) {
                    rs.bookmarkInfo = Bookmarks.find(rv.getContext(), rs.fileItem.getPath(), rs.getNumPages());
                }
                // The render context is created only on the first load, sized from the display
                // metrics, and then told the view's current on-screen size.
                if (rs.rc == null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity) rv.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    if (dm.heightPixels == 1232) {
                        // A reported height of 1232 is treated as 1280
                        dm.heightPixels = 1280;
                    }
                    rs.rc = new RenderContext(this, rs.pdfRender, dm.widthPixels, dm.heightPixels, rv.getScreenDPI(),
                            rv.getScrollbarWH(), rs.rotation, rs.layout, rs.alignment, rv.getBackgroundColor(), rv
                                    .getBackgroundDrawable());
                    rs.rc.setScreenSize(rv.getWidth(), rv.getHeight());
                }
                // Setting docLoaded enables the final branch, which handles the remaining page
                // statuses.
                rs.docLoaded = true;
                // A page number of 0 or less falls back to page 1.
                int pageNum = rs.pageNum > 0 ? rs.pageNum : 1;
                XYPoint zoomOffsetPt = null;
                boolean topleft = true;
                if (bi != null) {
                    pageNum = bi.pageNum;
                    if (bi.readMode) {
                        rs.readMode = true;
                        rs.readingLevel = bi.viewLevel;
                        rs.location.set(Location.TYPE_PAGE_OFFSET, new XYPoint(bi.xScroll, bi.yScroll), Location.OPT_NONE);
                    } else {
                        rs.readMode = false;

                        // View levels 0, 1 and 2 are used as zoom levels as they are; any other
                        // level is raised to at least the fit-page zoom, e.g. saved 3 with
                        // fit-page 5 opens at 5.
                        if (bi.viewLevel == 0) {
                            rs.zoomLevel = 0;
                        } else if (bi.viewLevel == 1) {
                            rs.zoomLevel = 1;
                        } else if (bi.viewLevel == 2) {
                            rs.zoomLevel = 2;
                        } else {
                            rs.zoomLevel = Math.max(bi.viewLevel, rs.rc.calcFitPageZoomLevel());
                        }
                        // The saved offset goes to gotoPage with topleft false; read mode instead
                        // stores its offset in rs.location.
                        zoomOffsetPt = new XYPoint(bi.xScroll, bi.yScroll);
                        topleft = false;
                    }
                } else {
                    // With no saved position the zoom comes from the view's orientation zoom
                    // level.
                    int viewZoomLevel = rv.getOrientationZoomLevel();
                    rs.zoomLevel = viewZoomLevel;
                }
                rv.gotoPage(pageNum, zoomOffsetPt, topleft, true);
            } else if (rs.docLoaded) {
                if (what == 10) {
                    // pageBlocked makes the later handling of statuses 15 and 9 skip blockPdfPage
                    // for this page.
                    rs.pageBlocked = true;
                    if (rs.readMode) {
                        rv.calcView(true, rs.readingLevel, null, RenderView.CV_NONE);
                        rs.rc.reset(true);
                        rs.rc.drawPages(null, rs.scroll, rv.getPageMsg(), true);
                    } else {
                        rv.scrollToLocation();
                        rv.calcLinks();
                    }
                    // Text-to-speech, when active, moves on after this status.
                    if (rv.ttsHelper.isActive(false)) {
                        rv.ttsHelper.next();
                    }
                } else if (what == 15 || what == 9) {
                    if (what == 15) {
                        rs.pageFinished = true;
                    }
                    if (what == 9) {
                        rs.pageOptimized = true;
                    }

                    // A redraw happens only if the page needs a bitmap or the renderer now has
                    // more objects than were last drawn, e.g. 40 against a last count of 40 skips
                    // it and 41 redraws; a null list counts as zero.
                    Vector<RenderObj> renderObjs = rs.pdfRender.getObjs(rs.pageNum);
                    int numObjs = renderObjs == null ? 0 : renderObjs.size();
                    boolean hasBitmap = rs.pdfRender.isPageBlank(rs.pageNum) || rs.pdfRender.getDrawWithBitmap(rs.pageNum)
                            || rs.pageOptimized;
                    if (hasBitmap || numObjs > rs.rc.getLastNumObjs()) {
                        rs.rc.reset(hasBitmap);
                        rs.rc.drawPages(null, rs.scroll, rv.getPageMsg(), true);
                    }

                    // Only status 15 sends the current DPI values and display size to the renderer
                    // as the page zoom.
                    if (what == 15) {
                        DisplayMetrics dm = new DisplayMetrics();
                        ((Activity) rv.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
                        rs.pdfRender.setPdfPageZoom(rs.pageNum, rs.rc.hUserDPI, rs.rc.vUserDPI, rs.rc.hDevDPI,
                                rs.rc.vDevDPI, dm.widthPixels, dm.heightPixels, rs.readMode);
                    }

                    // Blocks the page here unless status 10 has already marked it blocked.
                    if (!rs.pageBlocked) {
                        rs.pdfRender.blockPdfPage(rs.pageNum, rs.readMode);
                    }
                } else if (what == 16) {
                    // Status 16 is not filtered by the current page; its page argument is checked
                    // for visibility instead.
                    if (!rs.readMode && rs.rc.isPageVisible(arg)) {
                        rs.rc.reset(true);
                        rv.postInvalidate();
                    }
                    rv.updateSiblingViews(true);
                } else if (what == 12) {
                    rv.invalidate();
                } else if (what == 17) {
                    rs.pageLinkified = true;
                    rv.calcLinks();
                } else if (what == 18) {
                    rv.invalidate();
                } else if (what == 19) {
                    rv.updateSiblingViews(true);
                }
            }
        } catch (OutOfMemoryError err) {
            rs.docError = true;
            Utils.showAlertDlg(rv.getContext(), R.string.cer_err_out_of_memory, false);
            rv.invalidate();
        }
    }

    @Override
    public boolean pdfCancelled() {
        return rs != null ? rs.docCancelled : false;
    }

    @Override
    public void pdfUpdate(int what, int arg) {
        if (rv != null) {
            // sendMessage queues the update for handleMessage on the handler's looper, so
            // pdfUpdate never touches views directly.
            Message msg = new Message();
            msg.what = MSG_WHAT;
            msg.arg1 = what;
            msg.arg2 = arg;
            sendMessage(msg);
        }
    }

    /**
     * Every message carries this what value, so close can remove all pending updates with one
     * call.
     */
    private static final int MSG_WHAT = 1;
    private RenderView rv;
    private RenderState rs;
    /**
     * Time of the last progress redraw in milliseconds; it is 0 at construction and after status
     * 7.
     */
    private long lastUpdateTime;
}
