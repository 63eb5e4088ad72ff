/*
 * Base popup for the reader's action-bar popups. It is tied to a RenderView and the PDF renderer
 * of that view, and it reads the page count once at construction. getTopPosition moves the top
 * down one bar height when the action bar is visible. getAvailableHeight subtracts one bar height
 * for each visible bar. updateLayout uses both to move the popup into the area the bars leave
 * free.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cylevex.reader.pdf.CpdfRender;

public class ActionBarPopup extends PopupWindow {

    protected Activity activity;
    protected int totalPages;
    protected CpdfRender pdfRender;
    protected RenderView renderView;

    public ActionBarPopup(Activity activity, RenderView renderView) {
        super(activity);

        this.activity = activity;
        this.renderView = renderView;
        pdfRender = renderView.getRenderState().pdfRender;
        totalPages = pdfRender.getNumPages();

        setAnimationStyle(android.R.style.Animation_Dialog);
        setFocusable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * For example, a view 1200 tall with a bar size of 96 and both bars visible gives
     * 1200-96-96=1008.
     */
    protected int getAvailableHeight() {
        int height = renderView.getHeight();
        int barSize = Utils.getBarSize(activity);
        if (renderView.isActionBarVisible()) {
            height -= barSize;
        }
        if (renderView.isOverlayBarsVisible()) {
            height -= barSize;
        }
        return height;
    }

    protected int getIdealWidth() {
        return Utils.calcScaledPixelSize(activity, 240);
    }

    protected int getTopPosition() {
        int[] loc = new int[2];
        renderView.getLocationOnScreen(loc);
        if (renderView.isActionBarVisible()) {
            loc[1] += Utils.getBarSize(activity);
        }
        return loc[1];
    }

    public void updateLayout(boolean delayed) {
        // Posted to the view's queue, either 500 ms later or with no delay. The width argument of
        // -1 tells PopupWindow.update to keep the current width.
        renderView.postDelayed(new Runnable() {
            @Override
            public void run() {

                int[] loc = new int[2];
                renderView.getLocationOnScreen(loc);

                ActionBarPopup.this.update(0, getTopPosition(), -1, getAvailableHeight());
            }
        }, delayed ? 500 : 0);
    }
}
