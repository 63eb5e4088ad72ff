/*
 * Tracks one rectangle, oval, line or arrow that the user drags out on the current page, and draws
 * it while the drag is in progress. Points are kept in page device coordinates. ACTION_DOWN sets
 * startPoint and ACTION_MOVE keeps updating endPoint, each only when the point falls inside the
 * page bounds held in maxDevPt. ACTION_UP fixes the end, enlarges a too-small shape through
 * enforceMinSize and hands the selector to the listener. draw and getRect both read the two
 * points, so they have nothing to render or measure until both are set.
 */
package com.cylevex.reader.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.cylevex.reader.cpdf.PdfUtils;
import com.cylevex.reader.render.XYRect;

public class RectSelector extends ObjectSelector {

	public static final int RECTANGLE = 0;
	public static final int OVAL = 1;
	public static final int LINE = 2;
	public static final int ARROW = 3;

	protected int type;

	protected float borderWidth;
	protected int borderColor;
	protected int fillColor;

	protected Point startPoint;
	protected Point endPoint;
	
	protected PointF prevPoint;
	protected Point maxDevPt;

	private final static int MIN_LINE_LENGTH = 20;

	RectSelector(RenderView rv, int type, float borderWidth, int borderColor, int fillColor, OnSelectedListener onSelectedListener) {
		super(rv, onSelectedListener);
		this.type = type;
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
		this.maxDevPt = this.calcMaxPoint();
	}

	@Override
	public int type() {
		return TYPE_RECT;
	}

	public int objectType() {
		return type;
	}

	/**
	 * For rectangles and ovals the box grows outward by half the stroke on every side; the sign of
	 * width and height tells which way is outward. With diff 3, x 100 and width 50 the result is x
	 * 97 and width 56; with width -50 (dragged leftward) it is x 103 and width -56. Lines and
	 * arrows keep the bare point-to-point box.
	 */
	XYRect getRect() {
		XYRect rc = getXYRect();
		if (type == RECTANGLE || type == OVAL) {
			// Grow the rectangle by half the stroke width on each side
			int diff = (int) (borderWidth * PdfUtils.SCALE_USER_TO_DEV / 2.0F);
			if (rc.width >= 0) {
				rc.x -= diff;
				rc.width += diff * 2;
			} else {
				rc.x += diff;
				rc.width -= diff * 2;
			}
			if (rc.height >= 0) {
				rc.y -= diff;
				rc.height += diff * 2;
			} else {
				rc.y += diff;
				rc.height -= diff * 2;
			}			
		}
		
		return rc;
	}

	void setColor(int color) {
		borderColor = color;
	}

	void setFillColor(int color) {
		fillColor = color;
	}

	@Override
	public boolean isEmpty() {
		return (startPoint == null || endPoint == null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A second ACTION_DOWN after the shape has started sets CANCELLED, so the following
			// ACTION_UP leaves the shape unchanged.
			if (startPoint == null) {
				prevPoint = new PointF(event.getX(), event.getY());
				
				Point ptDev = rv.getPagePoint(rv.getRenderState().pageNum, event);
				if (withinPage(ptDev))
					startPoint = ptDev;

				state = SELECTED | FOCUS;
			} else {
				state = CANCELLED;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only moves that isNewPoint accepts cause work. If ACTION_DOWN landed off the page,
			// the first in-page move supplies startPoint instead.
			if (isNewPoint(prevPoint.x, prevPoint.y, event.getX(), event.getY())) {
				prevPoint.set(event.getX(), event.getY());
				Point ptDev = rv.getPagePoint(rv.getRenderState().pageNum, event);
				if (withinPage(ptDev)) {
					if (startPoint == null)
						startPoint = ptDev;
					endPoint = ptDev;
				}

				rv.invalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (state != CANCELLED) {
				if (startPoint != null ) {
					// If the release point is off the page, the last in-page move position is kept
					// as endPoint.
					Point ptDev = rv.getPagePoint(rv.getRenderState().pageNum, event);
					if (withinPage(ptDev))
						endPoint = ptDev;

					if (listener != null && endPoint != null) {
						enforceMinSize();
						listener.onSelected(this);
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			state = CANCELLED;
		}

		// The event is consumed while FOCUS is set, but not once CANCELLED.
		return ((state & FOCUS) != 0);
	}

	protected boolean withinPage(Point pt) {
		return pt.x >= 0 && pt.x <= maxDevPt.x && pt.y >= 0 && pt.y <= maxDevPt.y;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (startPoint == null || endPoint == null)
			return;

		RenderState rs = rv.getRenderState();

		Paint paint = new Paint();

		// The stroke is converted from user units to screen pixels by the ratio of device DPI to
		// user DPI, then kept at least one pixel wide so thin borders stay visible.
		float pixelWidth = borderWidth * PdfUtils.SCALE_USER_TO_DEV
				* rs.rc.hDevDPI / rs.rc.hUserDPI;
		pixelWidth = Math.max(1.0F, pixelWidth);
		paint.setStrokeWidth(pixelWidth);

		int pageNum = rv.getRenderState().pageNum;
		if (type == RECTANGLE || type == OVAL) {
			XYRect rcPage = getXYRect();
			Rect rcDev = rv.getScreenRect(pageNum, rcPage);

			// A fillColor of 0 skips the fill. Otherwise the fill is painted first so that the
			// border stroke lands on top of it.
			if (fillColor != 0) {
				paint.setColor(fillColor);
				paint.setStyle(Paint.Style.FILL);
				if (type == RECTANGLE)
					canvas.drawRect(rcDev, paint);
				else
					canvas.drawOval(new RectF(rcDev), paint);
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			if (type == RECTANGLE)
				canvas.drawRect(rcDev, paint);
			else
				canvas.drawOval(new RectF(rcDev), paint);
		} else if (type == LINE || type == ARROW) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			Point start = rv.getScreenPoint(pageNum, startPoint.x, startPoint.y);
			Point end = rv.getScreenPoint(pageNum, endPoint.x, endPoint.y);

			canvas.drawLine(start.x, start.y, end.x, end.y, paint);
		}

	}
	
	/**
	 * Ensures that the object is not too small for touch selection
	 */
	protected void enforceMinSize() {
		// The threshold is 20 for rectangles, ovals and lines, and seven stroke widths for arrows.
		// Either value is raised to at least two stroke widths, all in device units.
		int minLength;

 		if (type == ARROW) {
 			minLength = (int) (borderWidth * PdfUtils.SCALE_USER_TO_DEV * 7.0F);
 		} else {
 			minLength = MIN_LINE_LENGTH;
 		}
 		minLength = Math.max(minLength, (int) (borderWidth * PdfUtils.SCALE_USER_TO_DEV * 2.0F));
		
		int dx = endPoint.x - startPoint.x;
		int dy = endPoint.y - startPoint.y;
		
		// Only a shape that is short on both axes is enlarged, and then both axes are set to
		// exactly minLength, keeping the drag direction. A line with minLength 20, dx 5 and dy -3
		// ends at start plus (20, -20). A zero delta counts as positive.
		if (Math.abs(dx) < minLength && Math.abs(dy) < minLength) {
			if (dx < 0) dx  = -minLength;
			else		dx  = minLength;
			
			if (dy < 0) dy  = -minLength;
			else		dy  = minLength;
			
			endPoint.x = startPoint.x + dx;
			endPoint.y = startPoint.y + dy;
		} 
	}

	/**
	 * The width and height include both end points, so start 100 and end 90 give a width of -9,
	 * not -10.
	 */
	protected XYRect getXYRect() {
		return new XYRect(startPoint.x, startPoint.y, endPoint.x - startPoint.x
				+ 1, endPoint.y - startPoint.y + 1);
	}


}
