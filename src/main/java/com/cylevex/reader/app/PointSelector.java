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
     * 3 & 2 is 2, so the event is handled; 4 & 2 is 0, so it is not. ACTION_UP keeps the state set
     * by the preceding down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (point == null) {
                    point = rv.getPagePoint(rv.getRenderState().pageNum, event);
                    state = 3;
            } else {
                state = 4;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onSelected(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            state = 4;
        }
        // The event counts as handled when bit 2 of the state is set
        return (state & 2) == 0 ? false : true;
    }

    private Point point;
}
