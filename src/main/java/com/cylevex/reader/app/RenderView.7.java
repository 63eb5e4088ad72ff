package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cylevex.reader.blocker.BlockObj;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.cpdf.PdfAnnot;

/**
 * Surface view that draws the page magnifier and the page-turn fold, and holds the text/object
 * selection state and the selector that the action-mode menus act on.
 */
public class RenderView extends SurfaceView implements SurfaceHolder.Callback {

	// Selection handling
	private int selectionMode = 0;
	private int selectionTool = 0;
	private String selectionText = null;
	private Point selectionPt0 = new Point();
	private Point selectionPt1 = new Point();
	private Point selectionPtEvent = new Point();
	private Point selectionPtOffset = new Point();
	private BlockObj selectionBlockObj;
	private ObjRange selectionRange;
	public ObjectSelector selector;

	// Page effect when flipping pages
	private Bitmap pageTurnBackBitmap;
	private Bitmap pageTurnForeBitmap;
	private RectF pageTurnForeRect;
	private Point pageTurnCurPt = new Point(), pageTurnStartPt = new Point();

	private com.cylevex.reader.app.Toolbar toolbar;

	private com.cylevex.reader.app.ActionBarHelper actionBarHelper;
	private android.content.Context ctx;
	private com.cylevex.reader.app.RenderState rs;

	/**
	 * Chooses the action-mode menu from the current selection. A selected block object leaves
	 * resId at -1, so no action mode starts, but the toolbar is hidden in every case.
	 */
	public void startActionMode() {
		int resId = -1;
		if (selectionBlockObj == null) {
			if (selectionRange != null) {
				if (selectionTool != 0)
					resId = R.menu.cer_basic_sel_actions;
				else if (rs.readMode)
					resId = R.menu.cer_text_sel_actions_read_mode;
				else
					resId = R.menu.cer_text_sel_actions_page_mode;
			} else if (selector.type() == 4) {
				// The cast relies on type() 4 being reported only by an AnnotSelector; any other
				// selector class returning 4 would throw ClassCastException here.
				PdfAnnot selAnnot = ((com.cylevex.reader.app.AnnotSelector)selector).getAnnot();
				if (selAnnot.getType() == 7)
					resId = R.menu.cer_text_box_sel_actions;
				else if (selAnnot.getType() == 11 || selAnnot.getType() == 10 || selAnnot.getType() == 18)
					resId = R.menu.cer_line_sel_actions;
				else if (selAnnot.getType() == 12 || selAnnot.getType() == 13)
					resId = R.menu.cer_shape_sel_actions;
				else
					resId = R.menu.cer_basic_sel_actions;

			} else if (selector.type() == 3) {
				resId = R.menu.cer_freehand_draw_actions;
			}
		}

		if (resId != -1) {
			// Restart only when no action mode is running or a different menu is showing, so
			// repeated calls with the same selection keep the current action mode.
			if (!actionBarHelper.inActionMode() || actionBarHelper.getActionModeMenuResId() != resId)
				actionBarHelper.startActionMode(resId);
		}

		toolbar.show(false);
	}

	public void updateActionBar() {
		if (actionBarHelper.isActionBarVisible()) {
			actionBarHelper.inActionMode();
		}
	}

	/**
	 * Mode fields are reset only while a selection mode is active, but the selector is always
	 * cancelled and replaced.
	 */
	public void cancelSelection(boolean refreshView) {
		if (selectionMode != 0) {
			selectionMode = 0;
			selectionTool = 0;
			selectionText = null;
			selectionBlockObj = null;
			selectionRange = null;
		}
		selector.cancel(false); //notify the selection to cancel all actions
		// A new base ObjectSelector replaces the old one, so the field is never null after this
		// call.
		selector = new ObjectSelector(this); //create a NULL selector

		if (refreshView)
			postInvalidate();
	}

	/**
	 * The first click in mode 6 anchors the start point at the current end point and enters mode
	 * 7. The next click copies the text and ends the selection. Other modes ignore the click.
	 */
	private void clickSelectionCursor() {
		if (selectionMode == 6) {
			selectionMode = 7;
			selectionPt0.x = selectionPt1.x;
			selectionPt0.y = selectionPt1.y;
			invalidate();
		} else if (selectionMode == 7) {
			copySelection();
			cancelSelection(true);
		}

	}

	public void copySelection() {
		String str = getSelectedText();
		if (str != null) {
			ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager != null) {
				clipboardManager.setText(str);
				// show "text copied" message
				Toast toast = Toast.makeText(ctx, R.string.cer_text_copied, Toast.LENGTH_SHORT);
				// Shift the toast down from the centre by a quarter of the client height.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, getClientHeight() / 4);
				toast.show();
			}
		}

	}

	public void pasteFromClipboard() {
		ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null) {
			CharSequence str = clipboardManager.getText();
			// Only a null clip is skipped; empty text is still passed to the selector.
			if (str != null)
				selector.setText(str.toString());
		}

	}

	private void drawMagnifier(Canvas canvas) {
		if (selectionMode == 4 || selectionMode == 5) {
			// An event-plus-offset position of exactly (0,0) counts as "no position", so a touch
			// at the origin shows no magnifier.
			if (selectionPtEvent.x + selectionPtOffset.x == 0 && selectionPtEvent.y + selectionPtOffset.y == 0) {
				// no touch position to magnify yet
				return;
			}

			// buffer around callout
			int buffer = 5;

			// Integer division drops the remainder. A zoom of 50 gives kfactor 2, so the 190 px
			// callout samples a 95 px source region and shows it at double size.
			int zoom = (rs.readMode ? rs.readingLevel : getZoomLevel()) / 100;

			// If the zoom is below 100%, scale the size of the display region
			// so that it maps to 100%.
			float kfactor = zoom < 100 ? 100f / zoom : 1;

			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// The callout is at most 190 px wide or one inch at the x density, whichever is
			// smaller. For a width of 190: height 95, pointer height (95+10)/5 = 21, pointer width
			// 31.
			int calloutWidth = Math.min(190, (int) metrics.xdpi);
			int calloutHeight = (int) (calloutWidth * .5f);
			int pointerHeight = (calloutHeight + 10) / 5;
			int pointerWidth = (int) ((float) pointerHeight * 1.5f);

			Point pt = new Point(selectionPtEvent.x + selectionPtOffset.x, selectionPtEvent.y + selectionPtOffset.y);

			float bmWidth = calloutWidth / kfactor;
			float bmHeight = calloutHeight / kfactor;
			int bmHalfWidth = Math.round(bmWidth / 2.0f);
			int bmHalfHeight = Math.round(bmHeight / 2.0f);

			Rect srcRect = new Rect(pt.x - bmHalfWidth, pt.y - bmHalfHeight, pt.x + bmHalfWidth, pt.y + bmHalfHeight);
			RectF dstRect = new RectF(srcRect);
			// Lift the destination above the touch point by the callout, its buffer and the
			// pointer, so the finger does not cover the magnified text. The negative inset that
			// follows grows it to callout size around the same centre.
			dstRect.offset(0, -(calloutHeight + buffer + pointerHeight));

			// inset dst rect so that it is centered on the same point as the
			// source rect
			dstRect.inset(-(calloutWidth - srcRect.width()) / 2, -(calloutHeight - srcRect.height()) / 2);

			// keep the callout below the top edge of the view
			if (dstRect.top - buffer < 0) {
				dstRect.offset(0, -(dstRect.top - buffer));
			}

			// Shift the source region vertically into the page bitmap while keeping its height, so
			// the magnifier keeps its scale near the top and bottom edges.
			if (srcRect.top < 0)
				srcRect.offset(0, -srcRect.top);
			else if (srcRect.bottom > rs.rc.bm.getHeight())
				srcRect.offset(0, rs.rc.bm.getHeight() - srcRect.bottom);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			canvas.drawBitmap(rs.rc.bm, srcRect, dstRect, p);

			// now draw the annotation stuff scaled, clipped and offset into the
			// dstRect
			canvas.save();
			canvas.clipRect(dstRect);
			Matrix mat = new Matrix();
			// Maps page coordinates in the source region onto the callout, so annotations and the
			// selection are drawn magnified in place. setMatrix replaces the canvas matrix, and
			// restore() brings back the previous one.
			mat.setRectToRect(new RectF(srcRect), dstRect, Matrix.ScaleToFit.FILL);
			canvas.setMatrix(mat);
			rs.rc.drawPageAnnotations(canvas);
			drawSelection(canvas);
			canvas.restore();

			p.setAntiAlias(true);

			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);

			// grow the rect by the buffer that is drawn around the image
			dstRect.inset(-buffer, -buffer);

			// ok, draw callout shape
			path.moveTo(dstRect.centerX(), dstRect.bottom + pointerHeight);
			path.lineTo(dstRect.centerX() - pointerWidth / 2, dstRect.bottom);
			path.lineTo(dstRect.left + buffer, dstRect.bottom);
			path.quadTo(dstRect.left, dstRect.bottom, dstRect.left, dstRect.bottom - buffer);
			path.lineTo(dstRect.left, dstRect.top + buffer);
			path.quadTo(dstRect.left, dstRect.top, dstRect.left + buffer, dstRect.top);
			path.lineTo(dstRect.right - buffer, dstRect.top);
			path.quadTo(dstRect.right, dstRect.top, dstRect.right, dstRect.top + buffer);
			path.lineTo(dstRect.right, dstRect.bottom - buffer);
			path.quadTo(dstRect.right, dstRect.bottom, dstRect.right - buffer, dstRect.bottom);
			path.lineTo(dstRect.centerX() + pointerWidth / 2, dstRect.bottom);
			path.close();


			// now add the rounded rect to the path so that we can cut out the
			// screen contents from it
			dstRect.inset(buffer, buffer);
			// With EVEN_ODD fill, this inner rounded rect becomes a hole. The white fill and black
			// stroke then frame the magnified image without painting over it.
			path.addRoundRect(dstRect, buffer, buffer, Path.Direction.CW);

			p.setColor(Color.WHITE);
			// The shadow is set only for the fill pass and cleared before the stroke, so the
			// border does not cast a second shadow.
			p.setShadowLayer(buffer, 0, 2, Color.DKGRAY);
			p.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, p);
			p.clearShadowLayer();
			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, p);
		}
	}

	/**
	 * Folds the page toward the touch point. The reference point is the right edge at the drag's
	 * start height. The fold line is the perpendicular bisector between that point and the current
	 * point, so reflecting across it carries the grabbed edge onto the finger. The rect and both
	 * bitmaps must be set before this runs.
	 */
	private void drawPageTurn(Canvas canvas) {

		// Range check on the current point so it's on the page
		if (pageTurnCurPt.x >= pageTurnForeRect.right)
			pageTurnCurPt.x = (int) pageTurnForeRect.right - 1;
		if (pageTurnCurPt.y < pageTurnForeRect.top)
			pageTurnCurPt.y = (int) pageTurnForeRect.top;
		else if (pageTurnCurPt.y > pageTurnForeRect.bottom)
			pageTurnCurPt.y = (int) pageTurnForeRect.bottom;

		// Create the paths that represent the front and back
		// of the page when it is folded.
		Paint p = new Paint();
		p.setAntiAlias(true);

		PointF referPt = new PointF(pageTurnForeRect.right, pageTurnStartPt.y);

		// find the center of the fold line
		PointF originPt = new PointF((referPt.x + pageTurnCurPt.x) / 2, (referPt.y + pageTurnCurPt.y) / 2);

		// find the actual slope of the point being dragged
		float rise = referPt.y - pageTurnCurPt.y;
		// A zero rise or run becomes 0.001 so neither slope divides by zero. A horizontal drag
		// gives a tiny referSlope and a huge symmetrySlope, which is an almost vertical fold.
		if (rise == 0)
			rise = 0.001f;
		float run = pageTurnCurPt.x - referPt.x;
		if (run == 0)
			run = 0.001f;
		float referSlope = rise / run;

		// find the perpendicular slope
		float symmetrySlope = -1 / referSlope;

		PointF leftIntersectPt = null, topIntersectPt = null, rightIntersectPt = null, bottomIntersectPt = null;
		// Intersect the fold line with each page edge, keeping a point only when it falls within
		// that edge.
		float topX = originPt.x + (originPt.y - pageTurnForeRect.top) / symmetrySlope;
		if (topX >= pageTurnForeRect.left && topX <= pageTurnForeRect.right) {
			topIntersectPt = new PointF(topX, pageTurnForeRect.top);
		}
		float bottomX = originPt.x + (originPt.y - pageTurnForeRect.bottom) / symmetrySlope;
		if (bottomX >= pageTurnForeRect.left && bottomX <= pageTurnForeRect.right) {
			bottomIntersectPt = new PointF(bottomX, pageTurnForeRect.bottom);
		}
		float leftY = originPt.y + (originPt.x - pageTurnForeRect.left) * symmetrySlope;
		if (leftY >= pageTurnForeRect.top && leftY <= pageTurnForeRect.bottom) {
			leftIntersectPt = new PointF(pageTurnForeRect.left, leftY);
		}
		float rightY = originPt.y + (originPt.x - pageTurnForeRect.right) * symmetrySlope;
		if (rightY >= pageTurnForeRect.top && rightY <= pageTurnForeRect.bottom) {
			rightIntersectPt = new PointF(pageTurnForeRect.right, rightY);
		}

		// now find reflections of the 4 corners of the page
		boolean reflectTopLeft = false, reflectTopRight = false, reflectBottomRight = false, reflectBottomLeft = false;
		// Mirror each corner across the fold: closestPoint gives the foot of the perpendicular,
		// and the reflection is 2*foot - corner. The edge points passed in lie on the fold line
		// even when they fall outside the page.
		PointF closestPt = closestPoint(originPt.x, originPt.y, pageTurnForeRect.left, leftY, pageTurnForeRect.left,
				pageTurnForeRect.top);
		PointF topLeftReflectPt = new PointF(closestPt.x - (pageTurnForeRect.left - closestPt.x), closestPt.y
				+ (closestPt.y - pageTurnForeRect.top));
		closestPt = closestPoint(originPt.x, originPt.y, topX, pageTurnForeRect.top, pageTurnForeRect.right,
				pageTurnForeRect.top);
		PointF topRightReflectPt = new PointF(closestPt.x - (pageTurnForeRect.right - closestPt.x), closestPt.y
				+ (closestPt.y - pageTurnForeRect.top));
		closestPt = closestPoint(originPt.x, originPt.y, bottomX, pageTurnForeRect.bottom, pageTurnForeRect.right,
				pageTurnForeRect.bottom);
		PointF bottomRightReflectPt = new PointF(closestPt.x - (pageTurnForeRect.right - closestPt.x), closestPt.y
				+ (closestPt.y - pageTurnForeRect.bottom));
		closestPt = closestPoint(originPt.x, originPt.y, bottomX, pageTurnForeRect.bottom, pageTurnForeRect.left,
				pageTurnForeRect.bottom);
		PointF bottomLeftReflectPt = new PointF(closestPt.x - (pageTurnForeRect.left - closestPt.x), closestPt.y
				+ (closestPt.y - pageTurnForeRect.bottom));

		// These flags pick which mirrored corners belong to the folded flap's outline.
		if ((leftIntersectPt != null || topIntersectPt != null) && topRightReflectPt.x <= pageTurnForeRect.right)
			reflectTopRight = true;
		if ((leftIntersectPt != null || bottomIntersectPt != null) && bottomRightReflectPt.x <= pageTurnForeRect.right)
			reflectBottomRight = true;
		if (leftIntersectPt != null)
			if (symmetrySlope <= 0)
				reflectTopLeft = true;
			else
				reflectBottomLeft = true;

		Path pathFront = null, pathBack = null;
		PointF shadowPt1 = null, shadowPt2 = null;

		// now we can determine which set of intersection points to use to split
		// the page
		if (topIntersectPt != null && bottomIntersectPt != null) {
			pathFront = new Path();
			pathFront.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
			pathFront.lineTo(topIntersectPt.x, pageTurnForeRect.top);
			pathFront.lineTo(bottomIntersectPt.x, pageTurnForeRect.bottom);
			pathFront.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
			pathBack = new Path();
			pathBack.moveTo(topIntersectPt.x, topIntersectPt.y);
			pathBack.lineTo(bottomIntersectPt.x, bottomIntersectPt.y);
			shadowPt1 = topIntersectPt;
			shadowPt2 = bottomIntersectPt;
		} else if (topIntersectPt != null && rightIntersectPt != null) {
			pathFront = new Path();
			pathFront.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
			pathFront.lineTo(topIntersectPt.x, pageTurnForeRect.top);
			pathFront.lineTo(pageTurnForeRect.right, rightIntersectPt.y);
			pathFront.lineTo(pageTurnForeRect.right, pageTurnForeRect.bottom);
			pathFront.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
			pathBack = new Path();
			pathBack.moveTo(topIntersectPt.x, topIntersectPt.y);
			pathBack.lineTo(rightIntersectPt.x, rightIntersectPt.y);
			shadowPt1 = topIntersectPt;
			shadowPt2 = rightIntersectPt;
		} else if (topIntersectPt != null && leftIntersectPt != null) {
			pathFront = new Path();
			pathFront.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
			pathFront.lineTo(topIntersectPt.x, pageTurnForeRect.top);
			pathFront.lineTo(pageTurnForeRect.left, leftIntersectPt.y);
			pathBack = new Path();
			pathBack.moveTo(topIntersectPt.x, topIntersectPt.y);
			pathBack.lineTo(leftIntersectPt.x, leftIntersectPt.y);
			shadowPt1 = topIntersectPt;
			shadowPt2 = leftIntersectPt;
		} else if (rightIntersectPt != null && bottomIntersectPt != null) {
			pathFront = new Path();
			pathFront.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
			pathFront.lineTo(pageTurnForeRect.right, pageTurnForeRect.top);
			pathFront.lineTo(pageTurnForeRect.right, rightIntersectPt.y);
			pathFront.lineTo(bottomIntersectPt.x, pageTurnForeRect.bottom);
			pathFront.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
			pathBack = new Path();
			pathBack.moveTo(rightIntersectPt.x, rightIntersectPt.y);
			pathBack.lineTo(bottomIntersectPt.x, bottomIntersectPt.y);
			shadowPt1 = rightIntersectPt;
			shadowPt2 = bottomIntersectPt;
		} else if (leftIntersectPt != null && rightIntersectPt != null) {
			pathFront = new Path();
			pathBack = new Path();
			if (reflectBottomLeft) {
				pathFront.moveTo(pageTurnForeRect.left, pageTurnForeRect.top);
				pathFront.lineTo(pageTurnForeRect.right, pageTurnForeRect.top);
				pathFront.lineTo(pageTurnForeRect.right, rightIntersectPt.y);
				pathFront.lineTo(pageTurnForeRect.left, leftIntersectPt.y);
				pathBack.moveTo(rightIntersectPt.x, rightIntersectPt.y);
				pathBack.lineTo(leftIntersectPt.x, leftIntersectPt.y);
			} else {
				pathFront.moveTo(pageTurnForeRect.left, leftIntersectPt.y);
				pathFront.lineTo(pageTurnForeRect.right, rightIntersectPt.y);
				pathFront.lineTo(pageTurnForeRect.right, pageTurnForeRect.bottom);
				pathFront.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
				pathBack.moveTo(leftIntersectPt.x, leftIntersectPt.y);
				pathBack.lineTo(rightIntersectPt.x, rightIntersectPt.y);
			}
			shadowPt1 = leftIntersectPt;
			shadowPt2 = rightIntersectPt;
		} else if (leftIntersectPt != null && bottomIntersectPt != null) {
			pathFront = new Path();
			pathFront.moveTo(pageTurnForeRect.left, leftIntersectPt.y);
			pathFront.lineTo(bottomIntersectPt.x, pageTurnForeRect.bottom);
			pathFront.lineTo(pageTurnForeRect.left, pageTurnForeRect.bottom);
			pathBack = new Path();
			pathBack.moveTo(leftIntersectPt.x, leftIntersectPt.y);
			pathBack.lineTo(bottomIntersectPt.x, bottomIntersectPt.y);
			shadowPt1 = leftIntersectPt;
			shadowPt2 = bottomIntersectPt;
		}

		// If no pair of edges matched, nothing is drawn for this frame, not even the back page.
		if (pathFront != null && pathBack != null) {
			pathFront.close();

			// Mirrored corners are appended after the fold segment in this fixed order.
			if (reflectBottomLeft)
				pathBack.lineTo(bottomLeftReflectPt.x, bottomLeftReflectPt.y);
			if (reflectBottomRight)
				pathBack.lineTo(bottomRightReflectPt.x, bottomRightReflectPt.y);
			if (reflectTopRight)
				pathBack.lineTo(topRightReflectPt.x, topRightReflectPt.y);
			if (reflectTopLeft)
				pathBack.lineTo(topLeftReflectPt.x, topLeftReflectPt.y);
			pathBack.close();

			// draw the back of the page (from the images)
			canvas.drawBitmap(pageTurnBackBitmap, 0, 0, p);

			// draw the foreground of the page clipped to the pathFront area
			canvas.save();
			// The front page shows only where it is unfolded; the back bitmap shows through
			// everywhere else.
			canvas.clipPath(pathFront);
			canvas.drawBitmap(pageTurnForeBitmap, 0, 0, p);
			canvas.restore();

			// make a transform for the foreground image that maps the page
			// corners to the page corner reflections
			Matrix matrix = new Matrix();
			float[] src = new float[8];
			src[0] = pageTurnForeRect.right;
			src[1] = pageTurnForeRect.top;
			src[2] = pageTurnForeRect.left;
			src[3] = pageTurnForeRect.top;
			src[4] = pageTurnForeRect.left;
			src[5] = pageTurnForeRect.bottom;
			src[6] = pageTurnForeRect.right;
			src[7] = pageTurnForeRect.bottom;
			float[] dst = new float[8];
			dst[0] = topRightReflectPt.x;
			dst[1] = topRightReflectPt.y;
			dst[2] = topLeftReflectPt.x;
			dst[3] = topLeftReflectPt.y;
			dst[4] = bottomLeftReflectPt.x;
			dst[5] = bottomLeftReflectPt.y;
			dst[6] = bottomRightReflectPt.x;
			dst[7] = bottomRightReflectPt.y;
			// Maps the four page corners onto their reflections, flipping the page image onto the
			// flap. Drawn at alpha 48 over white, it looks like print showing through.
			matrix.setPolyToPoly(src, 0, dst, 0, 4);

			// draw a white backing paint for the folded page flap
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.WHITE);
			canvas.drawPath(pathBack, p);

			// paint the foreground page image transparently onto the page flap
			p.setAlpha(48);
			canvas.save();
			canvas.clipPath(pathBack);
			canvas.drawBitmap(pageTurnForeBitmap, matrix, p);
			// Reset alpha before the border and shadow are drawn with the same paint.
			p.setAlpha(255);
			canvas.restore();

			// draw a black border around the folded flap
			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.STROKE);
			canvas.drawPath(pathBack, p);

			// finally draw a blurred shadow along the fold-line
			Path pathShadow = new Path();
			// The shadow is a 16 px band centred on the fold segment, offset 8 px each way along
			// the perpendicular.
			float lineWidth = 16;
			float lineHalf = lineWidth / 2;

			double lineAngle;
			// A vertical segment gives angle PI, an offset of (-8, 0), which is still
			// perpendicular to it.
			if (shadowPt1.x == shadowPt2.x)
				lineAngle = Math.PI;
			else
				lineAngle = Math.atan((shadowPt2.y - shadowPt1.y) / (shadowPt2.x - shadowPt1.x)) + (Math.PI / 2);

			float offsetX = lineHalf * (float) Math.cos(lineAngle);
			float offsetY = lineHalf * (float) Math.sin(lineAngle);
			pathShadow.moveTo(shadowPt1.x - offsetX, shadowPt1.y - offsetY);
			pathShadow.lineTo(shadowPt2.x - offsetX, shadowPt2.y - offsetY);
			pathShadow.lineTo(shadowPt2.x + offsetX, shadowPt2.y + offsetY);
			pathShadow.lineTo(shadowPt1.x + offsetX, shadowPt1.y + offsetY);
			pathShadow.close();

			canvas.save();
			// Clip to the page minus the flat part plus the flap, so the blurred shadow falls on
			// the revealed page and the flap but never on the unfolded front.
			canvas.clipRect(pageTurnForeRect);
			canvas.clipPath(pathFront, Region.Op.DIFFERENCE);
			canvas.clipPath(pathBack, Region.Op.UNION);
			p.setColor(Color.GRAY);
			p.setMaskFilter(new BlurMaskFilter(lineHalf, BlurMaskFilter.Blur.NORMAL));
			p.setStyle(Paint.Style.FILL);
			canvas.drawPath(pathShadow, p);
			canvas.restore();
		}
	}

	// returns the point on the line through (x1,y1) and (x2,y2) closest to (x3,y3)
	private PointF closestPoint(float x1, float y1, float x2, float y2, float x3, float y3) {
		// u is the projection parameter along the line. The two line points must differ, or the
		// denominator is zero.
		float u = ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		float x = x1 + u * (x2 - x1);
		float y = y1 + u * (y2 - y1);

		return new PointF(x, y);
	}
}
