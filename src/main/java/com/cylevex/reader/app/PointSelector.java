package com.cylevex.reader.app;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Selects a single point on the current page. The first touch down records it, and later touches
 * never move it.
 */
public class PointSelector extends ObjectSelector {
    PointSelector(RenderView rv, Point point, OnSelectedListener listener) {
        super(rv, listener);
        this.point = point;
    }

    public int type() {
        return TYPE_POINT;
    }

    Point getPoint() {
        return point;
    }

    public boolean isEmpty() {
        return point == null;
    }

    /**
     * A touch-down that sets FOCUS is handled; one that sets CANCELLED is not. ACTION_UP keeps the
     * state set by the preceding down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (point == null) {
                    point = rv.getPagePoint(rv.getRenderState().pageNum, event);
                    state = SELECTED | FOCUS;
            } else {
                state = CANCELLED;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onSelected(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            state = CANCELLED;
        }
        // The event counts as handled when FOCUS is set in the state
        return (state & FOCUS) == 0 ? false : true;
    }

    private Point point;
}
