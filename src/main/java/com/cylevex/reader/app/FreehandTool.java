/*
 * Collects freehand ink strokes from touch events as page-coordinate points and draws them as
 * smoothed paths. A touch down starts a new point list, and each later event adds the touch
 * position converted to page coordinates. On touch up the list moves into the finished strokes and
 * the action mode starts. draw maps every stored point back to screen coordinates on each pass and
 * joins the points with quadratic curves through midpoints. refresh loads the color and width from
 * Prefs and scales the width from user to device units; paint keeps those values until refresh
 * runs again.
 */
package com.cylevex.reader.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import com.cylevex.reader.cpdf.PdfUtils;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.util.Iterator;
import java.util.Vector;

public class FreehandTool extends ObjectSelector
{
    /**
     * A stroke whose bounding box is under this size in both width and height, in page units, is
     * replaced on touch up by a small fixed dot shape.
     */
    private static final int MIN_FREEHAND_SIZE = 9;

    private String contents;
    /**
     * Points of the stroke in progress. Null means no stroke is being drawn, and onTouchEvent,
     * draw and isEmpty all test for that.
     */
    private Vector<XYPoint> drawingPoints;
    /**
     * Finished strokes in the order they were drawn, each a non-empty list of page-coordinate
     * points.
     */
    private Vector<Vector<XYPoint>> drawingPaths = new Vector<Vector<XYPoint>>();;

    /**
     * One Path is reused for every stroke; drawPoints rewinds it after each drawPath so segments
     * do not build up across strokes.
     */
    private Path path = new Path();
    private Paint paint = new Paint();

    FreehandTool(RenderView rv)
    {
        super(rv);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Sets the initial color and stroke width from preferences.
        refresh();
    }

    @Override
    public int type()
    {
        return TYPE_FREEHAND;
    }

    Vector<XYPoint> getDrawingPoints()
    {
        // Returns the live field itself, so a caller sees later changes and sees null once the
        // stroke has finished.
        return drawingPoints;
    }

    Vector<Vector<XYPoint>> getDrawingPaths()
    {
        return drawingPaths;
    }

    @Override
    public boolean isEmpty()
    {
        // Empty only when no stroke is in progress and no strokes are finished.
        return ((drawingPoints == null) && (drawingPaths.isEmpty()));
    }

    @Override
    public void cancel(boolean repaint)
    {
        // Drops both the finished strokes and the stroke in progress before the base class handles
        // the cancel.
        drawingPaths.clear();
        drawingPoints = null;

        super.cancel(repaint);
    }

    @Override
    public String getText()
    {
        return contents;
    }

    @Override
    public void setText(String text)
    {
        contents = text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch down starts a fresh list. A list left over from a gesture that never got an
        // up event is dropped without being saved.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            drawingPoints = new Vector<XYPoint>();
            state = SELECTED;
        }

        // Events that come with no stroke started, such as after the stroke has finished, add
        // nothing. They are still consumed, because the method always returns true.
        if ((drawingPoints != null)) {
            // Points are stored in page coordinates and converted back to screen coordinates on
            // each draw, so a stroke follows the page when the view changes.
            Point pagePt = rv.getPagePoint(rv.getRenderState().pageNum, event);

            XYPoint pt = new XYPoint(pagePt.x, pagePt.y);
            drawingPoints.addElement(pt);

            // The up event's own point has already been added before the stroke is finished.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                state = SELECTED;

                XYRect rect = getDrawingPointsBBox();

                if (rect != null) {
                    // Both sides must be small. A 4×3 tap is replaced, but a 2×40 thin line is
                    // kept as drawn.
                    if ((rect.width < MIN_FREEHAND_SIZE) && (rect.height < MIN_FREEHAND_SIZE)) {
                        drawingPoints.clear();

                        // Example: a box at (100,200) of size 4×2 gives the center (102,201), and
                        // the ring below then spans 99..105 by 198..204.
                        int xCenter = rect.x + rect.width / 2;
                        int yCenter = rect.y + rect.height / 2;
                        int halfPad = 3;
                        // These points go once around a square of half-size 3, then half around
                        // again, then step in to the center, so the smoothed round-capped stroke
                        // shows as a small solid mark.
                        drawingPoints.addElement(new XYPoint(xCenter, yCenter + halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter + halfPad, yCenter + halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter + halfPad, yCenter));
                        drawingPoints.addElement(new XYPoint(xCenter + halfPad, yCenter - halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter, yCenter - halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter - halfPad, yCenter - halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter - halfPad, yCenter));
                        drawingPoints.addElement(new XYPoint(xCenter - halfPad, yCenter + halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter, yCenter + halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter + halfPad, yCenter + halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter + halfPad, yCenter));
                        drawingPoints.addElement(new XYPoint(xCenter + halfPad, yCenter - halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter, yCenter - halfPad));
                        drawingPoints.addElement(new XYPoint(xCenter - 1, yCenter - 1));
                        drawingPoints.addElement(new XYPoint(xCenter - 1, yCenter));
                        drawingPoints.addElement(new XYPoint(xCenter, yCenter));
                    }

                    // The list moves to the finished strokes. Setting drawingPoints to null ends
                    // the stroke, so later events are ignored until the next touch down.
                    drawingPaths.addElement(drawingPoints);
                    drawingPoints = null;

                    rv.startActionMode();
                }
            }

            // Repaints after every accepted event, so the stroke grows on screen while it is
            // drawn.
            rv.invalidate();
        }

        return true;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (drawingPaths.isEmpty() && (drawingPoints == null)) {
            return;
        }

        Iterator<Vector<XYPoint>> iterPaths = drawingPaths.iterator();
        while (iterPaths.hasNext()) {
            Vector<XYPoint> points = iterPaths.next();
            drawPoints(canvas, points);
        }

        // The stroke in progress is drawn last, on top of the finished ones.
        if (drawingPoints != null) {
            drawPoints(canvas, drawingPoints);
        }
    }

    /**
     * Requires a non-empty list, because elementAt(0) throws on an empty one. Each curve uses the
     * previous screen point as its control point and ends at the midpoint to the next point. This
     * gives a smooth line through the sampled positions, and a final lineTo reaches the last
     * point, which the midpoints stop short of.
     */
    void drawPoints(Canvas canvas, Vector<XYPoint> points)
    {
        int size = points.size();

        XYPoint pt = points.elementAt(0);

        RenderState rs = rv.getRenderState();

        Point screenPt1 = rv.getScreenPoint(rs.pageNum, pt.x, pt.y);
        Point screenPt2 = null;

        Point endPt = new Point();

        path.moveTo(screenPt1.x, screenPt1.y);

        for (int i = 1; i < size; i++) {
            XYPoint pt1 = points.elementAt(i);
            screenPt2 = rv.getScreenPoint(rs.pageNum, pt1.x, pt1.y);

            // Example: screen points (0,0) and (10,20) give a curve controlled at (0,0) that ends
            // at (5,10).
            endPt.x = (screenPt1.x + screenPt2.x) / 2;
            endPt.y = (screenPt1.y + screenPt2.y) / 2;

            path.quadTo(screenPt1.x, screenPt1.y, endPt.x, endPt.y);

            screenPt1 = screenPt2;
        }

        // With a single point, screenPt2 stays null and no segment is added.
        if (screenPt2 != null) {
            path.lineTo(screenPt2.x, screenPt2.y);
        }
        canvas.drawPath(path, paint);
        // rewind empties the path for the next stroke and keeps its allocated storage.
        path.rewind();
    }

    /**
     * Bounding box of the stroke in progress, in page units, or null for an empty list. Requires
     * drawingPoints to be non-null. Width and height are max minus min, so a single point gives a
     * 0×0 box.
     */
    XYRect getDrawingPointsBBox()
    {
        if (!drawingPoints.isEmpty()) {
            // Starting at the opposite extremes lets the first point set all four bounds.
            int xMin = Integer.MAX_VALUE;
            int yMin = Integer.MAX_VALUE;
            int xMax = Integer.MIN_VALUE;
            int yMax = Integer.MIN_VALUE;

            Iterator<XYPoint> iter = drawingPoints.iterator();

            while (iter.hasNext()) {
                XYPoint point = iter.next();

                if (xMin > point.x) {
                    xMin = point.x;
                }
                if (yMin > point.y) {
                    yMin = point.y;
                }
                if (xMax < point.x) {
                    xMax = point.x;
                }
                if (yMax < point.y) {
                    yMax = point.y;
                }
            }

            // Example: points (3,5) and (7,2) give x=3, y=2, width 4 and height 3.
            return new XYRect(xMin, yMin, xMax - xMin, yMax - yMin);
        }
        return null;
    }

    @Override
    public void refresh()
    {
        paint.setColor(Prefs.getFreehandColor(rv.getContext()));

        RenderState rs = rv.getRenderState();
        final float SCALE_INCREMENT = PdfUtils.SCALE_USER_TO_DEV;
        // The pen width from Prefs is multiplied by SCALE_USER_TO_DEV and by the ratio of device
        // DPI to user DPI. For example, a device DPI twice the user DPI doubles the width. The
        // paint strokes screen-coordinate paths, so the width is in screen units.
        float strokeWidth = Prefs.getFreehandWidth(rv.getContext()) * SCALE_INCREMENT * rs.rc.hDevDPI / rs.rc.hUserDPI;
        paint.setStrokeWidth(strokeWidth);
    }
}
