/*
 * Base class for touch-driven selectors over a RenderView. It holds a bitmask state, an optional
 * listener and a movement threshold, and supplies defaults that subclasses override: type
 * TYPE_OBJECT, empty, not editing, and no-op drawing, touch and text handling. Helpers test for
 * movement past the threshold, detect multi-pointer gestures and find the current page's pixel
 * bounds.
 */
package com.cylevex.reader.app;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.render.XYDimension;

public class ObjectSelector
{
    public interface OnSelectedListener
    {
        void onSelected(ObjectSelector objSel);
    }

    public static final int TYPE_OBJECT = 0;
    public static final int TYPE_POINT = 1;
    public static final int TYPE_RECT = 2;
    public static final int TYPE_FREEHAND = 3;
    public static final int TYPE_ANNOT = 4;
    public static final int TYPE_FORM = 5;

    protected static final int DEFAULT_MOVE_THRESHOLD = 5;

    protected RenderView rv;
    protected OnSelectedListener listener;
    protected int moveThreshold;

    /**
     * Bit flags that may combine in state; test them with the is/has methods rather than by
     * equality.
     */
    public static final int INITIALIZED = 0x00;
    public static final int SELECTED    = 0x01;
    public static final int FOCUS       = 0x02;
    public static final int CANCELLED   = 0x04;

    protected int state;

    ObjectSelector(RenderView rv)
    {
        this.rv = rv;
        listener = null;
        state = INITIALIZED;
        moveThreshold = DEFAULT_MOVE_THRESHOLD;
    }

    ObjectSelector(RenderView rv, OnSelectedListener listener)
    {
        this.rv = rv;
        this.listener = listener;
        state = INITIALIZED;
        moveThreshold = DEFAULT_MOVE_THRESHOLD;
    }

    public int type() { return(TYPE_OBJECT); }

    public boolean isEmpty() { return(true); }

    public boolean isSelected()
    {
        return((state & SELECTED) != 0);
    }

    public boolean isEditing() { return(false); }

    public boolean hasFocus()
    {
        return((state & FOCUS) != 0);
    }

    public boolean allowLongPressEvents() { return(true); }

    public boolean isCancelled()
    {
        return((state & CANCELLED) != 0);
    }

    /**
     * Replaces the whole state, so SELECTED and FOCUS are cleared along with setting CANCELLED.
     */
    public void cancel(boolean refresh)
    {
        state = CANCELLED;
        if (refresh)
        {
            rv.postInvalidate();
        }
    }

    public void refresh() { }

    public String getText() { return(null); }
    public void setText(String text) { }

    public int getSoftKeyboardSize() { return(0); }

    protected void onConfigurationChanged(Configuration config) { }

    public boolean onTouchEvent(MotionEvent event) { return(false);}

    public void draw(Canvas canvas) { }

    public void drawHandles(Canvas canvas) { }

    /**
     * Movement must strictly exceed the threshold on either axis. With the default of 5, a move of
     * (5,5) is not a new point, but (6,0) is.
     */
    protected boolean isNewPoint(float fromX, float fromY, float toX, float toY)
    {
        return Math.abs(toX - fromX) > moveThreshold || Math.abs(toY - fromY) > moveThreshold;
    }

    /**
     * Returns the last valid pixel coordinate of the current page at the user DPI. For example, an
     * 800x1000 page gives (799,999).
     */
    protected Point calcMaxPoint()
    {
        CpdfRender pdfRender = rv.getRenderState().pdfRender;

        RenderState rs = rv.getRenderState();
        XYDimension dim = pdfRender.getPageDimensions(rs.pageNum, rs.rc.hUserDPI, rs.rc.vUserDPI);

        return new Point(dim.width - 1, dim.height - 1);
    }

    /**
     * Any gesture with two or more pointers counts as a pinch.
     */
    protected boolean isPinchZoomEvent(MotionEvent event)
    {
        return event.getPointerCount() > 1;
    }
}
