/*
 * Wraps one selected PDF annotation on a RenderView and forwards touch, drawing, configuration and
 * text requests to a decorator picked by the annotation's type. Each decorator keeps a
 * device-space copy of the annotation rect (devRect) with action handles placed on it, edits that
 * copy from touch moves, and writes it back through annot.setDevRect. onTouchEvent turns screen
 * events into page points: a down event hit-tests the handles, move events reach the decorator
 * only while the selector state carries FOCUS, and up or cancel events end the gesture and restore
 * the move threshold. Text boxes also get an in-place editor: a hidden EditText takes keyboard
 * input, mirrors each change into the annotation, and drives a blinking caret and soft-keyboard
 * tracking.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.content.res.Configuration;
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
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfTextAnnot;
import com.cylevex.reader.cpdf.PdfTextBoxAnnot;
import com.cylevex.reader.cpdf.PdfUtils;
import com.cylevex.reader.render.XYRect;

import java.util.ArrayList;
import java.util.Vector;

public class AnnotSelector extends ObjectSelector {

	/**
	 * Assigned only in the constructor and never replaced, so the annotation type at selection
	 * time fixes how touches and drawing behave for this selector.
	 */
	private AnnotDecorator decorator;
	private PdfAnnot annot;
	/**
	 * Passed to TextBoxDecorator as its activate flag, so a newly created text box opens directly
	 * in edit mode with the caret at the end of its text.
	 */
	private boolean isNew;

	/**
	 * Screen position of the last move that passed isNewPoint. Moves closer than the current
	 * moveThreshold to it are dropped before they reach the decorator.
	 */
	private PointF prevScreenPt;

	/**
	 * Sticky notes, pencil, line and arrow types are tested before isDrawing(), so they get their
	 * own decorator whatever it returns. Anything unmatched gets StaticDecorator, which ignores
	 * touches and draws nothing. The casts in the sticky-note and text-box decorators require
	 * PdfTextAnnot and PdfTextBoxAnnot.
	 */
	AnnotSelector(RenderView rv, PdfAnnot annot, boolean isNew) {
		super(rv);

		this.annot = annot;
		this.isNew = isNew;

		// pick the decorator by annotation type
		if (annot.getType() == PdfAnnot.STICKY_NOTE)
			decorator = new StickyNoteDecorator(rv, annot);
		else if (annot.getType() == PdfAnnot.PENCIL)
			decorator = new FreehandDecorator(rv, annot);
		else if (annot.getType() == PdfAnnot.LINE ||
				 annot.getType() == PdfAnnot.ARROW)
			decorator = new LineDecorator(rv, annot);
		else if (annot.isDrawing())
			decorator = new AnnotDecorator(rv, annot);
		else if (annot.getType() == PdfAnnot.TEXT_BOX || annot.getType() == PdfAnnot.TYPEWRITTEN_TEXT)
			decorator = new TextBoxDecorator(rv, annot, isNew);
		else if (annot.getType() == PdfAnnot.HIGHLIGHT ||
				 annot.getType() == PdfAnnot.UNDERLINE ||
				 annot.getType() == PdfAnnot.CROSSOUT)
			decorator = new TextMarkupDecorator(rv, annot);

		else
			decorator = new StaticDecorator(rv, annot);
	}

	@Override
	public int type() { return TYPE_ANNOT; }

	PdfAnnot getAnnot() { return this.annot; }

	@Override
	public int getSoftKeyboardSize() {
		return decorator.getSoftKeyboardSize();
	}

	@Override
	public boolean isEmpty() {
		return annot == null;
	}

	@Override
	public boolean isEditing() {
		return decorator.isEditing();
	}

	boolean isNewAnnot() {
		return isNew;
	}

	@Override
	public boolean allowLongPressEvents() {
		// Long presses are refused only while the decorator is editing. Among the decorators here,
		// only TextBoxDecorator can report editing, and only while its editor is not INACTIVE.
		return !decorator.isEditing();
	}

	@Override
	public void refresh() {
		decorator.refresh();
	}

	@Override
	public void cancel(boolean repaint) {
		// The decorator is cancelled before the superclass. For a text box this marks the state
		// CANCELLED and removes the editor's EditText before the superclass handles the repaint
		// request.
		decorator.cancel();
		super.cancel(repaint);
	}

	@Override
	public String getText() {
		// Text-markup annotations keep the user's note in the subject and all others in the
		// contents. setText uses the same split, so a value written through setText reads back
		// unchanged here.
		return annot.isTextMarkup() ? annot.getSubject() : annot.getContents();
	}

	@Override
	public void setText(String text) {
		if (annot.isTextMarkup())
			annot.setSubject(text);
		else
			annot.setContents(text);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		decorator.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The result tells the caller whether the decorator consumed the event. Moves that are
		// filtered out, or that arrive without FOCUS, return false.
		boolean isActive = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isPinchZoomEvent(event))
				decorator.onPinchZoom();

			else {
				// Reset on every down so that the first move is measured against the touch-down
				// position.
				prevScreenPt = new PointF(event.getX(), event.getY());
				// Uses the render state's current page number rather than the annotation's page,
				// so the point is in that page's device coordinates.
				Point pt = rv.getPagePoint(rv.getRenderState().pageNum, event);
				isActive = decorator.onTouchDown(pt, event);
				// Only a state with FOCUS set lets the move events below reach the decorator.
				state = decorator.isActived() ? SELECTED | FOCUS : SELECTED; } }

		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A pinch start only notifies the decorator. For a text box it sets zooming, which
			// blocks touch handling until the next up or cancel.
			if (isPinchZoomEvent(event)) {
				// A pinch mid-drag clears FOCUS, so later moves no longer reach the decorator.
				state = SELECTED;
				decorator.onPinchZoom(); }

			else if ((state & FOCUS) != 0) {
				// Once FOCUS is set, every move counts as consumed, even one that is dropped as
				// too close to the previous point.
				isActive = true;
				if (isNewPoint(prevScreenPt.x, prevScreenPt.y, event.getX(), event.getY())) {
					// The decorator adjusts moveThreshold once a move passes isNewPoint, and it is
					// reset to the default when the gesture ends.
					decorator.setMoveThreshold();

					prevScreenPt.set(event.getX(), event.getY());
					Point pt = rv.getPagePoint(rv.getRenderState().pageNum, event);
					isActive = decorator.onTouchMove(pt, event);

					// The view is redrawn only when a new point was actually processed.
					rv.invalidate(); } } }

		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// An up event always reaches the decorator, even without FOCUS, so the decorator can
			// clear its active handle and any gesture flags.
			Point pt = rv.getPagePoint(rv.getRenderState().pageNum, event);
			isActive = decorator.onTouchUp(pt, event);

			// Restores the default threshold so the next gesture starts unfiltered by the value
			// the decorator set during this drag.
			moveThreshold = DEFAULT_MOVE_THRESHOLD; }

		else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Cancel clears decorator state the same way as an up event but does not activate
			// anything.
			isActive = decorator.onTouchCancel();
			moveThreshold = DEFAULT_MOVE_THRESHOLD; }

		return isActive;
	}

	@Override
	public void draw(Canvas canvas) {
		if (state != CANCELLED)
			decorator.draw(canvas);
	}

	@Override
	public void drawHandles(Canvas canvas) {
		// Handles are hidden in read mode, while the dimmed selection from draw still shows.
		if (state != CANCELLED && !rv.getRenderState().readMode)
			decorator.drawHandles(canvas);
	}

	/**
	 * Base decorator for rectangular annotations: one move handle at the centre and eight resize
	 * handles on the corners and edge midpoints. Subclasses change the handle set, the hit rules,
	 * the rect update or the drawing.
	 */
	private class AnnotDecorator {

		/**
		 * Lower bound, in device units, for getMinRectSize. Resizing and refresh both use it so a
		 * rect cannot shrink to nothing.
		 */
		protected static final int RECT_MIN_DIM	   = 20;

		protected PdfAnnot annot;
		protected RenderView rv;
		/**
		 * Working copy of the annotation rect in device units; the last pixel is x + width - 1.
		 * Width or height may be negative, which contains handles by mirroring the range.
		 */
		protected XYRect devRect;
		/**
		 * Bottom-right device limit of the page from the selector's calcMaxPoint. Clipping and
		 * resizing clamp against it.
		 */
		protected Point maxDevPt;
		protected ArrayList<ActionHandle> handles;
		protected ActionHandle activeHandle;
		/**
		 * Last device point of the drag. hitTest sets it on touch-down and updateRect advances it,
		 * so move deltas are always relative to the previous step.
		 */
		protected Point prevDevPt;

		AnnotDecorator(RenderView rv, PdfAnnot annot) {
			this.annot = annot;
			this.rv = rv;
			// Copied, so edits happen on this rect until updateRect writes it back.
			this.devRect = new XYRect(annot.getDevRect());
			maxDevPt = AnnotSelector.this.calcMaxPoint();

			// Built after devRect is set, because each handle computes its point from the rect
			// when it is constructed.
			handles = createActionHandles();
			activeHandle = null; }

		protected ArrayList<ActionHandle> createActionHandles() {
			ArrayList<ActionHandle> actionHandles = new ArrayList<ActionHandle>();
			// The centre handle goes first. hitTest takes it as the fallback before measuring the
			// resize handles.
			actionHandles.add(new ActionHandle(rv, ActionHandle.POS_MIDDLE_CENTER, ActionHandle.ACTION_MOVE, devRect, null));
			// Positions POS_X1Y1 through POS_X2 are the eight values 1 to 8, so this adds every
			// corner and edge-midpoint handle.
			for (int i = ActionHandle.POS_X1Y1; i <= ActionHandle.POS_X2; i++)
				actionHandles.add(new ActionHandle(rv, i, ActionHandle.ACTION_RESIZE, devRect, null));
			return actionHandles; }

		/**
		 * Largest unclipped handle radius converted back to device units. hitTest triples it to
		 * get the touch tolerance around the rect.
		 */
		protected int calcMaxRadius() {
			int maxRadius = 0;
			for (ActionHandle handle : handles) {
				int radius = handle.getDevDimen(devRect, false);
				if (maxRadius < radius)
					maxRadius = radius; }
			return maxRadius; }

		protected void updateActionHandles() {
			// Handle points come from annot.makeScalarRect(devRect), not from devRect directly.
			// LineDecorator overrides this to use devRect itself.
			XYRect devR = annot.makeScalarRect(devRect);
			for (ActionHandle handle : handles)
				handle.updatePoint(devR); }

		protected void refresh() {
			// Re-reads the rect from the annotation and grows any side below getMinRectSize evenly
			// about its centre. Example: width 8 with a minimum of 20 gives xDiff 12, so x moves
			// left by 6 and the width becomes 20. Handle points are not recomputed here.
			devRect = new XYRect(annot.getDevRect());
			if (devRect.width < getMinRectSize()) {
				int xDiff = getMinRectSize() - devRect.width;
				devRect.x -= xDiff / 2;
				devRect.width += xDiff; }
			if (devRect.height < getMinRectSize()) {
				int yDiff = getMinRectSize() - devRect.height;
				devRect.y -= yDiff / 2;
				devRect.height += yDiff; } }

		protected void cancel() {}

		protected boolean onTouchDown(Point devPt, MotionEvent event) {
			// The hit result decides isActived, which the selector uses to grant FOCUS for the
			// rest of the gesture.
			activeHandle = hitTest(devPt.x, devPt.y);
			return activeHandle != null; }

		protected boolean onTouchMove(Point devPt, MotionEvent event) {
			// The touch point is clamped to the page first, so dragging past an edge pins the
			// handle at that edge.
			clipToPage(devPt);
			updateRect(devPt);
			return activeHandle != null; }

		protected boolean onTouchUp(Point devPt, MotionEvent event) {
			boolean wasActive = activeHandle != null;
			activeHandle = null;
			return wasActive; }

		protected boolean onTouchCancel() {
			boolean wasActive = activeHandle != null;
			activeHandle = null;
			return wasActive; }

		protected void onPinchZoom() {}

		public boolean isEditing() { return false; }

		protected boolean isActived() { return activeHandle != null; }

		void setMoveThreshold() {
			moveThreshold = 0;
		}

		protected int getSoftKeyboardSize() { return 0; }

		protected void onConfigurationChanged(Configuration newConfig) {}

		protected ActionHandle hitTest(int x, int y) {
			ActionHandle minHandle = null;
			// Tolerance is three times the largest handle radius. Example: a radius of 10 device
			// units allows touches up to 30 units outside the rect and up to 30 units from a
			// handle.
			int minDist = calcMaxRadius() * 3;
			if (contains(x, y, minDist)) {
				// prevDevPt is set only when the touch lands in the padded rect. A miss returns
				// null and leaves the previous value.
				prevDevPt = new Point(x, y);
				for (ActionHandle handle : handles) {
					// The first centre handle becomes the default without a distance check. A
					// resize handle replaces it only when it lies within the tolerance.
					if (minHandle == null &&
						handle.getPosition() == ActionHandle.POS_MIDDLE_CENTER) {
						minHandle = handle;
						continue; }
					int dist = handle.distance(x, y);
					// Uses >=, so on a tie the later handle in the list wins. minDist shrinks as
					// closer handles are found.
					if (minDist >= dist) {
						minDist = dist;
						minHandle = handle; } } }
			return minHandle; }

		protected boolean contains(int x, int y, int pad) {
			boolean contains = false;

			// Each axis is tested on its own. A negative extent mirrors the range: x = 100 with
			// width -30 covers 71..100, widened by pad on both sides.
			if (devRect.width >= 0) {
				if (x >= devRect.x - pad &&
					x <= devRect.x + devRect.width - 1 + pad)
					contains = true; }
			else {
				if (x >= devRect.x + devRect.width + 1 - pad &&
				    x <= devRect.x + pad)
					contains = true; }

			if (contains) {

				contains = false;

				if (devRect.height >= 0) {
					if (y >= devRect.y - pad &&
						y <= devRect.y + devRect.height - 1 + pad)
						contains = true; }

				else {
					if (y >= devRect.y + devRect.height + 1 - pad &&
					    y <= devRect.y + pad)
						contains = true; } }

			return contains; }

		protected void updateRect(Point devPt) {
			if (activeHandle != null) {
				// Each edge handle moves only its own edge. A left or top edge is clamped to [0,
				// opposite edge - minimum size]; a right or bottom edge is clamped to [near edge +
				// minimum size, maxDevPt]. Width and height are then recomputed from the edge that
				// stays fixed.
				if (activeHandle.getAction() == ActionHandle.ACTION_RESIZE) {
					switch (activeHandle.getPosition()) {
					case ActionHandle.POS_MIDDLE_CENTER: {
						int xShift = devPt.x - prevDevPt.x;
						int yShift = devPt.y - prevDevPt.y;
						devRect.x += xShift;
						devRect.y += yShift;
						clipToPage(devRect);
						break; }
					case ActionHandle.POS_Y1: {
						// The bottom edge is fixed first so the height can be rebuilt after y
						// moves.
						int y2 = devRect.y + devRect.height - 1;
						devRect.y = Math.max(0, Math.min(y2 - getMinRectSize(), devPt.y));
						devRect.height = y2 - devRect.y + 1;
						break; }
					case ActionHandle.POS_Y2:
						// Example: y = 50, minimum 20, touch at y = 60 gives max(70, 60) = 70, so
						// the height becomes 70 - 50 + 1 = 21.
						devRect.height = Math.min(maxDevPt.y, Math.max(devRect.y + getMinRectSize(), devPt.y)) - devRect.y + 1;
						break;
					case ActionHandle.POS_X1: {
						int x2 = devRect.x + devRect.width - 1;
						// Example: x = 100, width 100 (x2 = 199), minimum 20, touch at x = 190
						// gives min(179, 190) = 179, so the width becomes 199 - 179 + 1 = 21.
						devRect.x = Math.max(0, Math.min(x2 - getMinRectSize(), devPt.x));
						devRect.width = x2 - devRect.x + 1;
						break; }
					case ActionHandle.POS_X2:
						devRect.width = Math.min(maxDevPt.x, Math.max(devRect.x + getMinRectSize(), devPt.x)) - devRect.x + 1;
						break;
					case ActionHandle.POS_X1Y1: {
						int x2 = devRect.x + devRect.width - 1;
						int y2 = devRect.y + devRect.height - 1;
						devRect.x = Math.max(0, Math.min(x2 - getMinRectSize(), devPt.x));
						devRect.y = Math.max(0, Math.min(y2 - getMinRectSize(), devPt.y));
						devRect.width = x2 - devRect.x + 1;
						devRect.height = y2 - devRect.y + 1;
						break; }
					case ActionHandle.POS_X2Y1: {
						int y2 = devRect.y + devRect.height - 1;
						devRect.width = Math.min(maxDevPt.x, Math.max(devRect.x + getMinRectSize(), devPt.x)) - devRect.x + 1;
						devRect.y = Math.max(0, Math.min(y2 - getMinRectSize(), devPt.y));
						devRect.height = y2 - devRect.y + 1;
						break; }
					case ActionHandle.POS_X2Y2:
						devRect.width = Math.min(maxDevPt.x, Math.max(devRect.x + getMinRectSize(), devPt.x)) - devRect.x + 1;
						devRect.height = Math.min(maxDevPt.y, Math.max(devRect.y + getMinRectSize(), devPt.y)) - devRect.y + 1;
						break;
					case ActionHandle.POS_X1Y2: {
						int x2 = devRect.x + devRect.width - 1;
						devRect.x = Math.max(0, Math.min(x2 - getMinRectSize(), devPt.x));
						devRect.height = Math.min(maxDevPt.y, Math.max(devRect.y + getMinRectSize(), devPt.y)) - devRect.y + 1;
						devRect.width = x2 - devRect.x + 1;
						break; } } }

				else if (activeHandle.getAction() == ActionHandle.ACTION_MOVE) {
					// Moves by the delta from the previous drag point, so the offset between
					// finger and rect stays constant; clipToPage then pushes the whole rect back
					// inside the page.
					int xShift = devPt.x - prevDevPt.x;
					int yShift = devPt.y - prevDevPt.y;
					devRect.x += xShift;
					devRect.y += yShift;
					clipToPage(devRect); } }

			// Runs even without an active handle, so the handle points, prevDevPt and the
			// annotation rect are refreshed on every call.
			updateActionHandles();

			prevDevPt.x = devPt.x;
			prevDevPt.y = devPt.y;

			// Writes the working copy back to the annotation on each move, so the annotation
			// follows the drag live.
			annot.setDevRect(devRect); }

		protected int getMinRectSize() {
			// Twice the border width, rounded, with RECT_MIN_DIM as the floor. Example: a device
			// border of 14.3 gives round(28.6) = 29, which exceeds 20, so the minimum is 29.
			int minSize = Math.round(annot.getDevBorderWidthF() * 2);
			return Math.max(RECT_MIN_DIM, minSize); }

		protected void clipToPage(Point devPt) {
			if (devPt.x < 0)
				devPt.x = 0;
			if (devPt.y < 0)
				devPt.y = 0;
			if (devPt.x > maxDevPt.x)
				devPt.x = maxDevPt.x;
			if (devPt.y > maxDevPt.y)
				devPt.y = maxDevPt.y; }

		protected void clipToPage(XYRect devR) {
			// Left and top are clamped first, then right and bottom. A rect wider than the page
			// ends up flush with the right edge at a negative x; FreehandDecorator reverses the
			// order.
			if (devR.x < 0)
				devR.x = 0;
			if (devR.y < 0)
				devR.y = 0;
			if (devR.x + devR.width > maxDevPt.x)
				devR.x = maxDevPt.x - devR.width + 1;
			if (devR.y + devR.height > maxDevPt.y)
				devR.y = maxDevPt.y - devR.height + 1; }

		protected void draw(Canvas canvas) {
			XYRect devR = new XYRect(devRect);
			// Drops the inclusive last pixel before converting to screen, so the overlay matches
			// the rect's real extent.
			devR.width--; devR.height--;
			Rect screenRect = rv.getScreenRect(annot.getPageNum(), devR);
			// Inset by one pixel when the annotation has a border.
			if (annot.getDevBorderWidth() > 0)
				screenRect.inset(1, 1);
			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			p.setAlpha(96);
			// The selection shows as a translucent black fill (alpha 96) over the annotation.
			canvas.drawRect(screenRect, p); }

		protected void drawHandles(Canvas canvas) {
		    XYRect devR = new XYRect(devRect);
		    devR.width--; devR.height--;
			Rect screenRect = rv.getScreenRect(annot.getPageNum(), devR);
			// true sizes the handles from the rect's shorter screen side, so small rects get
			// smaller handles.
			drawHandles(canvas, screenRect, true); }

		protected void drawHandles(Canvas canvas, Rect screenRect, boolean sizeForMinHandle) {
			for (ActionHandle handle : handles)
				handle.draw(canvas, screenRect, sizeForMinHandle); } }

	/**
	 * For annotation types with no editing support: hitTest never hits, so activeHandle stays
	 * null, isActived is false and FOCUS is never granted. Nothing is drawn.
	 */
	private class StaticDecorator extends AnnotDecorator {

		StaticDecorator(RenderView rv, PdfAnnot annot) {
			super(rv, annot); }

		@Override
		protected ActionHandle hitTest(int x, int y) {
			return null; }

		@Override
		protected void updateRect(Point devPt) {}

		@Override
		protected void draw(Canvas canvas) {}

		@Override
		protected void drawHandles(Canvas canvas) {} }

	/**
	 * Sticky notes can only be moved, not resized. The annotation's outline path is drawn as the
	 * selection shadow in place of a rectangle.
	 */
	private class StickyNoteDecorator extends AnnotDecorator {

		private Path outline;

		StickyNoteDecorator(RenderView rv, PdfAnnot annot) {
			super(rv, annot);
			// The cast requires the annotation to be a PdfTextAnnot. The path is captured once and
			// copied on each draw before it is transformed.
			outline = ((PdfTextAnnot)annot).getOutlinePath(); }

		@Override
		protected ArrayList<ActionHandle> createActionHandles() {
			ArrayList<ActionHandle> actionHandles = new ArrayList<ActionHandle>();
			actionHandles.add(new ActionHandle(rv, ActionHandle.POS_MIDDLE_CENTER, ActionHandle.ACTION_MOVE, devRect, null));
			return actionHandles; }

		@Override
		protected void updateRect(Point devPt) {
			// Assumes activeHandle is set. The selector calls onTouchMove only under FOCUS, which
			// the down event grants only when a handle was hit.
			if (activeHandle.getAction() == ActionHandle.ACTION_MOVE) {

				// Normalises negative extents so left and top are the real top-left corner.
				int left = devRect.width  < 0 ? devRect.x + devRect.width  + 1 : devRect.x;
				int top  = devRect.height < 0 ? devRect.y + devRect.height + 1 : devRect.y;

				// Offset of the grab point inside the rect. The clamps below keep the rect fully
				// on the page while that offset stays fixed.
				int xOffsetInRect = prevDevPt.x - left;
				int yOffsetInRect = prevDevPt.y - top;

				// Example: left 100, width 40, grabbed at x 110 gives an offset of 10. Dragging to
				// x 5 gives max(5, 10) = 10 and a shift of 10 - 110 = -100, which puts the left
				// edge at 0.
				int xDev = Math.min(Math.max(devPt.x, xOffsetInRect), maxDevPt.x - (devRect.width  - xOffsetInRect));
				int yDev = Math.min(Math.max(devPt.y, yOffsetInRect), maxDevPt.y - (devRect.height - yOffsetInRect));

				int xShift = xDev - prevDevPt.x;
				int yShift = yDev - prevDevPt.y;

				prevDevPt.x = xDev;
				prevDevPt.y = yDev;

				// The annotation is rewritten only when the clamped point actually moved.
				if (xShift != 0 || yShift != 0) {
					devRect.x += xShift;
					devRect.y += yShift;
					annot.setDevRect(devRect); } }

			updateActionHandles(); }

		@Override
		protected void draw(Canvas canvas) {
			Path path = new Path(outline);
			RenderState rs = rv.getRenderState();

			XYRect devR = devRect;
			// In read mode the note is placed from its first reflow rect, scaled by the horizontal
			// device-to-user DPI ratio. A negative y is pinned to 0; otherwise the bottom edge is
			// kept. Example: y 100, height 20, ratio 2 gives unscaledY2 120, height 40 and y 80.
			if (rs.readMode) {
				Vector<XYRect> devRects = annot.getReflowRects();
				devR = new XYRect(devRects.firstElement());

				int unscaledY2 = devR.y + devR.height;
				devR.width = devR.width * rs.rc.hDevDPI / rs.rc.hUserDPI;
				devR.height = devR.height * rs.rc.hDevDPI / rs.rc.hUserDPI;

				if (devR.y < 0)
					devR.y = 0;
				else
					devR.y = unscaledY2 - devR.height; }

			Rect screenRect = rv.getScreenRect(rs.pageNum, devR);

			Matrix matrix = new Matrix();
		    // The outline is scaled by the DPI ratio times 1.8 and rotated with the page. Screen
		    // width and height below use the same 1.8 factor so the translation matches the scaled
		    // shape.
		    matrix.postScale((float) rs.rc.hDevDPI / rs.rc.hUserDPI * 1.8f, (float) rs.rc.vDevDPI / rs.rc.vUserDPI * 1.8f);
		    matrix.postRotate(rs.rotation);

		    float xCenter = screenRect.exactCenterX();
		    float yCenter = screenRect.exactCenterY();
		    float width  = screenRect.width()  * 1.8f;
		    float height = screenRect.height() * 1.8f;

		    // Each of the four right-angle rotations has its own offset from the rect centre. Any
		    // other rotation value gets no translation.
		    if (rs.rotation == 0)
		    	matrix.postTranslate(xCenter - 0.5000f * width, yCenter - 0.4444f * height);
		    else if (rs.rotation == 90)
		    	matrix.postTranslate(xCenter + 0.4444f * width, yCenter - 0.5000f * height);
		    else if (rs.rotation == 180)
		    	matrix.postTranslate(xCenter + 0.5000f * width, yCenter + 0.4444f * height);
		    else if (rs.rotation == 270)
		    	matrix.postTranslate(xCenter - 0.4444f * width, yCenter + 0.5000f * height);

		    path.transform(matrix);

			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.BLACK);
			p.setAntiAlias(true);
			p.setAlpha(96);
			canvas.drawPath(path, p); } }

	/**
	 * The annotation is a line from (x, y) to (x + width - 1, y + height - 1). Width and height
	 * are signed and may be zero. Besides the centre move handle there are only the two endpoint
	 * handles.
	 */
	private class LineDecorator extends AnnotDecorator {

		LineDecorator(RenderView rv, PdfAnnot annot) {
			super(rv, annot); }

		@Override
		protected ArrayList<ActionHandle> createActionHandles() {
			ArrayList<ActionHandle> actionHandles = new ArrayList<ActionHandle>();
			actionHandles.add(new ActionHandle(rv, ActionHandle.POS_MIDDLE_CENTER, ActionHandle.ACTION_MOVE, devRect, null));
			// POS_X1Y1 and POS_X2Y2 are 1 and 2, so this loop adds just the two endpoints.
			for (int i = ActionHandle.POS_X1Y1; i <= ActionHandle.POS_X2Y2; i++)
				actionHandles.add(new ActionHandle(rv, i, ActionHandle.ACTION_RESIZE, devRect, null));
			return actionHandles; }

		@Override
		protected void updateActionHandles() {
			// Uses the raw signed rect so the handles sit exactly on the line's endpoints.
			XYRect devR = devRect;
			for (ActionHandle handle : handles)
				handle.updatePoint(devR); }

		@Override
		protected void refresh() {
			// No minimum-size growth: padding a line's rect would move its endpoints.
			devRect = new XYRect(annot.getDevRect()); }

		@Override
		void setMoveThreshold() {
			// Lines use a 5-unit move threshold during a drag, where the base decorator uses 0.
			moveThreshold = 5;
		}

		@Override
		protected boolean contains(int x, int y, int pad) {
			// After the padded bounding-box test, a touch counts if it is within pad of either
			// endpoint; otherwise annot.contains decides, which tests the stroke itself.
			boolean contains = super.contains(x, y, pad);
			if (contains) {
				if (Math.abs(devRect.x - x) < pad &&
					Math.abs(devRect.y - y) < pad)
					contains = true;
				else if (Math.abs(devRect.x + devRect.width  - 1 - x) < pad &&
						 Math.abs(devRect.y + devRect.height - 1 - y) < pad)
					contains = true;
				else contains = annot.contains(x, y, rv.getRenderState().readMode); }
			return contains; }

		@Override
		protected void updateRect(Point devPt) {
			if (activeHandle.getAction() == ActionHandle.ACTION_MOVE)
				super.updateRect(devPt);
			else {
				int pos = activeHandle.getPosition();
				// Only the endpoint handles resize. The annotation is written back after the
				// endpoint update and snapping.
				if (pos == ActionHandle.POS_X1Y1)
					resizeX1Y1(devPt);
				else if (pos == ActionHandle.POS_X2Y2)
					resizeX2Y2(devPt);
				annot.setDevRect(devRect); }
			updateActionHandles(); }

		private void resizeX1Y1(Point devPt) {
			int x2 = devRect.x + devRect.width  - 1;
			int y2 = devRect.y + devRect.height - 1;
			// The far endpoint (x2, y2) stays fixed. The start moves to the clamped touch point
			// and the signed extents are rebuilt. Example: x2 = 199 and a touch at x = 250 give
			// width 199 - 250 + 1 = -50.
			devRect.x = Math.max(0, Math.min(maxDevPt.x, devPt.x));
			devRect.y = Math.max(0, Math.min(maxDevPt.y, devPt.y));
			devRect.width = x2 - devRect.x + 1;
			devRect.height = y2 - devRect.y + 1;
			snapLineToAngle(devRect, x2, y2); }

		private void resizeX2Y2(Point devPt) {
			// The start point stays fixed. The -1 arguments tell snapLineToAngle not to move x or
			// y.
			devRect.width = Math.min(maxDevPt.x, Math.max(0, devPt.x)) - devRect.x + 1;
			devRect.height = Math.min(maxDevPt.y, Math.max(0, devPt.y)) - devRect.y + 1;
			snapLineToAngle(devRect, -1, -1); }

		@Override
		protected void draw(Canvas canvas) {
			int pageNum = annot.getPageNum();

			Point screenPt1 = rv.getScreenPoint(pageNum, devRect.x, devRect.y);

			int width = devRect.width;
			int height = devRect.height;
			// Uses x + width without the -1 that the handle points use.
			Point screenPt2 = rv.getScreenPoint(pageNum, devRect.x + width, devRect.y + height);

			Rect screenRect = new Rect(screenPt1.x, screenPt1.y, screenPt2.x, screenPt2.y);

			Paint p = new Paint();

			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			float scale = (float) rv.getRenderState().rc.hDevDPI / rv.getRenderState().rc.hUserDPI;
			// The selection stroke width scales with the horizontal device-to-user DPI ratio.
			float selectWidth = 90 * 1.25f * scale;
			p.setStrokeWidth(selectWidth);
			p.setAlpha(96);
			canvas.drawLine(screenRect.left, screenRect.top, screenRect.right, screenRect.bottom, p); }

		@Override
		protected void drawHandles(Canvas canvas) {
			int pageNum = annot.getPageNum();

			Point screenPt1 = rv.getScreenPoint(pageNum, devRect.x, devRect.y);

			int width = devRect.width;
			int height = devRect.height;
			Point screenPt2 = rv.getScreenPoint(pageNum, devRect.x + width, devRect.y + height);

			Rect screenRect = new Rect(screenPt1.x, screenPt1.y, screenPt2.x, screenPt2.y);

			drawHandles(canvas, screenRect, false); }

		private void snapLineToAngle(XYRect devRect, int xEnd, int yEnd) {
			float scale = (float) rv.getRenderState().rc.hUserDPI / rv.getRenderState().rc.hDevDPI;

			// The snap tolerance is 2 units scaled by the user-to-device DPI ratio and
			// PdfUtils.SCALE_USER_TO_DEV.
			int threshold = (int)(2 * scale * PdfUtils.SCALE_USER_TO_DEV);

			int width = Math.abs(devRect.width);
			int height = Math.abs(devRect.height);
			// Three snaps. Nearly equal magnitudes become equal while keeping their signs, a
			// diagonal; a very small width becomes 0, a vertical line; a very small height becomes
			// 0, a horizontal line. Example with threshold 10: 100 by 95 differ by 5 < 20, so both
			// become 97.
			if (Math.abs(width - height) < 2 * threshold) {
				int average = (width + height) / 2;
				devRect.width = devRect.width < 0 ? -average : average;
				devRect.height = devRect.height < 0 ? -average : average;
				// A value of -1 means keep the start point. Otherwise the start is moved so that
				// the fixed end stays where it was.
				if (xEnd != -1)
					devRect.x = xEnd - devRect.width + 1;
				if (yEnd != -1)
					devRect.y = yEnd - devRect.height + 1; }

			else if (width < threshold) {
				// Width collapses only when the height is non-zero, so a line never becomes a
				// single point.
				if (devRect.height != 0) {
					devRect.width = 0;
					if (xEnd != -1)
						devRect.x = xEnd; } }

			else if (height < threshold &&
				devRect.width != 0) {
					// Height collapses only when the width is non-zero, for the same reason.
					devRect.height = 0;
					if (yEnd != -1)
						devRect.y = yEnd; } } }

	/**
	 * Outside edit mode the box behaves like a plain rect, with the base move and resize. In edit
	 * mode a drag either moves the caret via its handle or scrolls the view, and a tap without a
	 * drag places the caret.
	 */
	public class TextBoxDecorator extends AnnotDecorator {

		/**
		 * Last seen hardware-keyboard configuration. Starts at 0 and is updated on each
		 * configuration change.
		 */
		int hardKeyboardHidden;
		int orientation;
		/**
		 * Set by onPinchZoom. Blocks down, move and up handling until the next up or cancel clears
		 * it.
		 */
		boolean zooming;
		/**
		 * Set once a drag goes beyond the touch slop. The next up event then settles the view on
		 * the most visible page.
		 */
		boolean moved;
		/**
		 * Counts touch-downs, plus one when the box opens in edit mode. A tap places the caret
		 * only when the count is above 1.
		 */
		int touchCount;
		/**
		 * Holds raw screen coordinates, which do not change when the render view scrolls itself.
		 */
		PointF prevScreenPt;

		InplaceTextEditor editor;

		TextBoxDecorator(RenderView rv, PdfAnnot annot, boolean activate) {
			super(rv, annot);
			// The cast requires the annotation to be a PdfTextBoxAnnot.
			this.editor = new InplaceTextEditor((PdfTextBoxAnnot)annot);

			prevScreenPt = new PointF();

			Configuration config = rv.getContext().getResources().getConfiguration();
			orientation = config.orientation;

			if (activate) {
				// textPos is still -1 here, so activation puts the caret at the end of the text.
				editor.activate(0, 0);
				touchCount++; } }

		/**
		 * This sets the selector's state to CANCELLED, which draw and drawHandles skip, and detaches
		 * the editor.
		 */
		@Override
		protected void cancel() {
			state = CANCELLED;
			editor.deactivate();
			super.cancel(); }

		@Override
		protected int getSoftKeyboardSize() {
			// Reports the measured keyboard height only while editing, paused included.
			return editor.isEditing() ? editor.keyboardSize : 0; }

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			if (editor.isEditing()) {
				// A hardware keyboard being connected reactivates the editor with (-1, -1), which
				// keeps the caret. A disconnect only pauses it.
				if (hardKeyboardHidden != newConfig.hardKeyboardHidden) {
					if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
						editor.activate(-1, -1);
					else
						editor.pause(); }
				if (orientation != newConfig.orientation) {
					// The runnable runs 500 ms later and reads the orientation field, which has
					// been set to the new orientation by then. It closes the soft keyboard and, in
					// landscape, scrolls the caret into view.
					rv.postDelayed(new Runnable() {
						@Override
						public void run() {
							editor.closeKeyboard();
							if (orientation == Configuration.ORIENTATION_LANDSCAPE)
								editor.scrollIntoView(false);
						} }, 500); } }
			hardKeyboardHidden = newConfig.hardKeyboardHidden;
			orientation = newConfig.orientation; }

		@Override
		protected boolean onTouchDown(Point devPt, MotionEvent event) {
			boolean handled = false;
			// While zooming the down event is ignored, so the gesture stays unhandled.
			if (!zooming) {
				prevScreenPt.x = event.getRawX();
				prevScreenPt.y = event.getRawY();
				touchCount++;
				// In edit mode the base hitTest is called directly, which also sets prevDevPt. A
				// hit shows the caret handle.
				if (editor.isEditing()) {
					activeHandle = super.hitTest(devPt.x, devPt.y);
					if (activeHandle != null)
						editor.setCursorHandle(true);
					if (activeHandle != null)
						handled = true; }
				else
					handled = super.onTouchDown(devPt, event); }
			return handled; }

		@Override
		protected boolean onTouchMove(Point devPt, MotionEvent event) {
			boolean handled = false;
			if (activeHandle != null &&
			    !zooming) {
				int xDist = (int) (prevScreenPt.x - event.getRawX());
				int yDist = (int) (prevScreenPt.y - event.getRawY());
				// Until the drag has moved, and unless the caret is being dragged, moves inside
				// the system touch slop are consumed with no effect, so a tap does not turn into a
				// drag.
				if (!moved && !editor.isCursorMoving()) {
					ViewConfiguration config = ViewConfiguration.get(rv.getContext());
					int maxTapMove = config.getScaledTouchSlop();
					if (Math.abs(xDist) < maxTapMove &&
						Math.abs(yDist) < maxTapMove)
						handled = true; }
				if (!handled) {
					if (!editor.isEditing()) {
						moved = true;
						handled = super.onTouchMove(devPt, event); }
					else {
						// The caret follows the finger while it is already moving or the touch
						// started on its handle. The target point is raised by the handle's height
						// in device units.
						if (editor.isCursorMoving() ||
							editor.inCursorHandle(event.getX(), event.getY())) {
							editor.setCursorMoving(true);
							XYRect cursorRect = editor.getCursorHandleRect();
							editor.activate(devPt.x, devPt.y - cursorRect.height); }
						else {
							moved = true;
							// Any other drag scrolls the page. The delta is previous minus
							// current, so the content follows the finger.
							rv.scrollDelta(xDist, yDist, RenderView.SH_TOUCH); }
						prevScreenPt.x = event.getRawX();
						prevScreenPt.y = event.getRawY();
						prevDevPt.x = devPt.x;
						prevDevPt.y = devPt.y;
						handled = true; } }
				if (handled) {
					prevDevPt.x = devPt.x;
					prevDevPt.y = devPt.y;  } }
			return handled; }

		@Override
		protected boolean onTouchUp(Point devPt, MotionEvent event) {
			// A touch counts only if it hit a handle outside a zoom.
			boolean handled = activeHandle != null && !zooming;
			// After a drag, the view scrolls to the most visible page. If it did not scroll and
			// the box is on another page, editing ends and the visible page is synced.
			if (moved) {
				RenderState rs = rv.getRenderState();
				int mostVisisblePage = rs.rc.getMostVisiblePage(null);
				boolean scrolled = rv.scrollToPage(mostVisisblePage, true);
				if (!scrolled &&
					annot.getPageNum() != mostVisisblePage) {
					editor.deactivate();
					rv.syncVisiblePage(); } }
			else if (handled) {
				// A tap with no caret drag places the caret at the tap point. This needs
				// touchCount above 1, so the first tap on an existing box only selects it.
				if (!editor.isCursorMoving() &&
				    touchCount > 1) {
					editor.activate(devPt.x, devPt.y);
					rv.invalidate(); } }
			// Flags are cleared on every up event, and the caret blink restarts immediately.
			moved = false;
			zooming = false;
			activeHandle = null;
			editor.setCursorMoving(false);
			editor.startCursor(0);
			return handled; }

		@Override
		protected boolean onTouchCancel() {
			boolean wasActive = activeHandle != null && !zooming;
			moved = false;
			zooming = false;
			editor.setCursorMoving(false);
			activeHandle = null;
			editor.startCursor(0);
			return wasActive; }

		@Override
		protected void onPinchZoom() {
			zooming = true; }

		@Override
		public boolean isEditing() { return editor.isEditing(); }

		@Override
		protected void draw(Canvas canvas) {
			// In edit mode no overlay is drawn. The caret comes from drawHandles.
			if (!editor.isEditing())
				super.draw(canvas); }

		@Override
		protected void drawHandles(Canvas canvas) {
			if (editor.isEditing())
				editor.draw(canvas);
			else
				super.drawHandles(canvas); }

		/**
		 * EditText that receives keyboard and IME input for the box. It is added to the render
		 * view's parent and the render view is brought to front over it.
		 */
		private class HiddenEditText extends EditText {
			private InplaceTextEditor editor;

			HiddenEditText(Context context, String text, InplaceTextEditor editor) {
				super(context);
				this.editor = editor;
				// Asks the IME not to use its full-screen extract editor.
				setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				setText(text); }

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Fixed measured size whatever the layout asks for.
				setMeasuredDimension(Integer.MAX_VALUE, 100); }

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// The editor handles the arrow keys itself; all other keys go to the normal
				// EditText handling.
				boolean handled = editor.handleKeyPress(keyCode, event);
				if (!handled)
					handled = super.onKeyDown(keyCode, event);
				return handled; } }

		/**
		 * Caret and keyboard state for one text box. textPos counts positions in the annotation's
		 * character-object space, and (textPos + 1) / 2 converts it to the EditText selection
		 * index. Example: textPos 3 gives selection 2, and textPos 0 gives 0.
		 */
		private class InplaceTextEditor {

			static final int INACTIVE	  = 0;
			static final int ACTIVE 	  = 1;
			static final int PAUSED		  = 2;

			static final int CS_SHOW_CURSOR	   = 0x0001;
			static final int CS_SHOW_HANDLE    = 0x0002;
			static final int CS_MOVING	   	   = 0x0004;

			/**
			 * INACTIVE means the EditText is detached. PAUSED keeps it attached and keeps the
			 * caret position on the next activate.
			 */
			private int state;
			/**
			 * Bit set of the CS_ flags: caret visible in this blink phase, handle shown, caret
			 * being dragged.
			 */
			private int cursorState;

			private HiddenEditText editText;
			private PdfTextBoxAnnot annot;
			private Bitmap cursorHandle;
			private int textPos;
			private Handler cursorHandler = new Handler();
			private Runnable cursorTask;
			private boolean typing;
			private boolean keyPress;
			private boolean hasCandidatesView;

			/**
			 * Brightness of the box fill, 0 to 255. Below 130 the caret is drawn light grey,
			 * otherwise black.
			 */
			private int luminance;

			/**
			 * Soft-keyboard height in pixels from the last measurement, or 0 when closed. A change
			 * is applied only through setSoftKeyboardSize.
			 */
			private int keyboardSize;

			InplaceTextEditor(PdfTextBoxAnnot annot) {
				this.annot = annot;
				// The EditText is built here but joins the layout only on the first activation.
				createEditText();
				cursorHandle = BitmapFactory.decodeResource(rv.getResources(), R.drawable.cer_text_select_handle_middle);
				textPos = -1;
				state = INACTIVE; }

			boolean isEditing() { return state != INACTIVE; }

			void createEditText() {
				editText = new HiddenEditText(rv.getContext(), annot.getContents(), this);
				editText.addTextChangedListener(new TextWatcher() {
					private char prevChar;
					private boolean checkForCandidatesView = false;
					@Override
					public void beforeTextChanged(CharSequence textBefore, int start, int chars, int charsAfter) {}
					@Override
					public void onTextChanged(CharSequence textAfter, int start, int chars, int charsAfter) {

						// Only the inserted characters are passed on. replaceChars applies the
						// edit to the annotation and returns the new caret position.
						String newText = textAfter.subSequence(start, start + charsAfter).toString();
						textPos = annot.replaceChars(start, chars, newText);

						typing = true;
						// Typing hides the caret handle and forces the caret visible on the next
						// blink.
						setCursorHandle(false);

						refresh();
						scrollIntoView(false);
						rv.invalidate();

						// Zero when the edit was a deletion.
						char curChar = charsAfter > 0 ? textAfter.charAt(start) : 0;

						// Flags a possible candidate bar: with the keyboard open and none seen
						// yet, one non-space character has been typed right after a space.
						checkForCandidatesView = !hasCandidatesView &&
												  keyboardSize > 0 &&
												  chars == 0 &&
												  charsAfter == 1 &&
												  curChar != ' ' &&
												  prevChar == ' ';

						prevChar = curChar; }
					@Override
					public void afterTextChanged(Editable s) {
						// Keeps the EditText selection in step with the caret position that
						// replaceChars returned.
						editText.setSelection((textPos + 1)/2);

						if (keyboardSize > 0 &&
							!hasCandidatesView && checkForCandidatesView) {

							// 500 ms later the keyboard is measured again. If it grew, the extra
							// height is treated as a candidate bar and the scroll is redone with
							// the new size.
							editText.postDelayed(new Runnable() {
								@Override
								public void run() {
									int curSize = getSoftKeyboardSize();
									if (curSize > keyboardSize) {
										hasCandidatesView = true;
										setSoftKeyboardSize(curSize); } } }, 500); } } } ); }

			void addEditText() {
				// Requires the render view's parent to be a ViewGroup.
				ViewGroup layout = (ViewGroup)rv.getParent();
				layout.addView(editText);
				rv.bringToFront(); }

			void removeEditText() {
				// Brought to front before removal, mirroring addEditText.
				rv.bringToFront();
				((ViewGroup)rv.getParent()).removeView(editText); }

			void focusEditText() {
				editText.requestFocus();
				editText.setSelection((textPos + 1)/2); }

			void activate(int x, int y) {
				if (state == INACTIVE) {
					// Only the first activation measures the fill colour and attaches the
					// EditText.
					calcLuminance();
					addEditText(); }
				// The keyboard is requested on every activation, including after a pause.
				openKeyboard();
				if (state != PAUSED) {
					// A position of -1 puts the caret at the end of the text. (-1, -1) keeps the
					// current caret; any other point moves the caret to the character nearest that
					// point.
					if (textPos == -1)
						textPos = annot.getCharObjPos(Integer.MAX_VALUE, Integer.MAX_VALUE);
					else if (x != -1 && y != -1)
						textPos = annot.getCharObjPos(x, y);
					editText.setSelection((textPos + 1)/2); }
				// The first activation waits 1000 ms before blinking; later ones start at once.
				startCursor(state == INACTIVE ? 1000 : 0);
				state = ACTIVE; }

			void deactivate() {
				// Reset to 0, not -1, so a later activation with a point places the caret by
				// position, and activate(-1, -1) leaves it at the start.
				textPos = 0;
				setCursorState(CS_SHOW_CURSOR, false);
				stopCursor();
				if (state != INACTIVE) {
					closeKeyboard();
					removeEditText(); }
				state = INACTIVE; }

			void pause() {
				// Pausing is possible only from ACTIVE. A paused editor still reports isEditing.
				if (state == ACTIVE)
					state = PAUSED; }

			private void openKeyboard() {
				focusEditText();
				InputMethodManager imm = (InputMethodManager)rv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// When the IME reports the keyboard as shown, the height is measured after 500
					// ms and applied only if it changed.
					imm.showSoftInput(editText, 1, new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == InputMethodManager.RESULT_SHOWN ||
								resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN)
								editText.postDelayed(new Runnable() {
									@Override
									public void run() {
										int size = getSoftKeyboardSize();
										if (keyboardSize != size)
											setSoftKeyboardSize(size); } }, 500); } } ); } }

			private void closeKeyboard() {
				InputMethodManager imm = (InputMethodManager)rv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// Zero makes setSoftKeyboardSize pause the editor and reposition the page.
				setSoftKeyboardSize(0); }

			private boolean isSoftKeyboardVisible() {
				// Any gap between the visible bottom and the view height is taken as the keyboard.
				return rv.getVisibleBottom() < rv.getHeight(); }

			private int getSoftKeyboardSize() {
				int visBottom = rv.getVisibleBottom();
				int viewBottom = rv.getHeight() + rv.getVisibleTop();
			    // Example: height 1000, visible top 0, visible bottom 600 gives a viewBottom of
			    // 1000 and a size of 999 - 600 = 399.
			    return viewBottom == visBottom ? 0 : viewBottom-1 - visBottom; }

			private void setSoftKeyboardSize(int size) {
				keyboardSize = size;
				int pageNum = annot.getPageNum();
				if (keyboardSize > 0) {
					// With a keyboard, the caret is scrolled into view when the page is taller
					// than the client area or the layout is horizontal. If that did not scroll,
					// the page itself is scrolled to.
					XYRect pageR = rv.getRenderState().rc.getDevRect(pageNum);
					boolean scrolled = false;
					if (rv.getClientHeight() < pageR.height ||
						rv.getRenderState().rc.isHorizontalLayout()) {
						scrolled = scrollIntoView(rv.getHeight() > pageR.height); }
					if (!scrolled)
						rv.scrollToPage(pageNum, true); }
				else {
					// Keyboard gone: the editor pauses, the candidate-bar flag is cleared, and the
					// page is re-settled if it is the most visible one.
					state = PAUSED;
					hasCandidatesView = false;
					if (pageNum == rv.getRenderState().rc.getMostVisiblePage(null)) {
						if (rv.getRenderState().rc.isVerticalLayout())
							rv.scrollToPage(pageNum, true);
						else
							rv.scrollDelta(0, 0, RenderView.SH_NONE); } } }

			public boolean handleKeyPress(int keyCode, KeyEvent event) {

				boolean handled = false;

				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					keyPress = true;
					XYRect r = annot.getCharRect(textPos);
					// Probes one font height below the middle of the current character. The move
					// is kept only if the found character lies lower; otherwise focus is reset and
					// the caret stays.
					int pos = annot.getCharObjPos(r.x, r.y + r.height/2 + annot.getFontHeight());
					XYRect newR = annot.getCharRect(pos);
					if (newR.y > r.y) {
						textPos = pos;
						editText.setSelection((textPos + 1)/2); }
					else focusEditText();
					handled = true; }

				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					keyPress = true;
					// Steps one character back, clamped at 0.
					textPos = textPos >= 2 ? textPos - 2 : 0;
					editText.setSelection((textPos + 1)/2);
					handled = true; }

				else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					keyPress = true;
					int length = annot.getContents().length();
					// Example: a length of 5 gives maxPos 9. From textPos 8, 8 + 2 = 10 is not
					// below 9, so the caret stops at 9, which is selection 5.
					int maxPos = length == 0 ? 0 : length * 2 - 1;
					textPos = textPos + 2 < maxPos ? textPos + 2 : maxPos;
					editText.setSelection((textPos + 1)/2);
					handled = true; }

				else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					keyPress = true;
					XYRect r = annot.getCharRect(textPos);
					// Same as down but one font height above. The move is kept only if the found
					// character is higher.
					int pos = annot.getCharObjPos(r.x, r.y + r.height/2 - annot.getFontHeight());
					XYRect newR = annot.getCharRect(pos);
					if (newR.y < r.y) {
						textPos = pos;
						editText.setSelection((textPos + 1)/2); }
					else focusEditText();
					handled = true; }

				if (handled)
					drawCursor();

				return handled; }

			boolean scrollIntoView(boolean scrollToTop) {
				// Finds the offset that brings the caret's character rect into the visible page
				// area, with a 10-unit margin. Returns true when a scroll was requested.
				XYRect devR = annot.getCharObjRect(textPos);

				int x2 = devR.x + devR.width  - 1;
				int y2 = devR.y + devR.height - 1;

				int pageNum = annot.getPageNum();
				Rect pageDevR = rv.getPageRect(pageNum, new XYRect(0, 0, rv.getClientWidth(), rv.getClientHeight()));

				int xOffset = 0;
				if (devR.x < pageDevR.left)
					xOffset = devR.x - 10 - pageDevR.left;
				else if (x2 > pageDevR.right)
					xOffset = x2 + 10 - pageDevR.right;

				int yOffset = 0;
				if (devR.y < pageDevR.top)
					yOffset = devR.y - 10 - pageDevR.top;
				else {
					// The lower limit is the page point at the visible height, so a caret hidden
					// behind the keyboard counts as off screen. Example: caret bottom 500 with
					// this limit at 450 gives a yOffset of 60.
					Point keyboard = rv.getPagePoint(pageNum, 0.0f,  rv.getVisibleBottom() - rv.getVisibleTop());
					if (y2 > keyboard.y)
						yOffset = y2 + 10 - keyboard.y; }

				if (scrollToTop) {
					// When scrolling to the top, an upward offset is limited to the page distance
					// of 5 screen pixels from the top.
					Point minOffset = rv.getPagePoint(pageNum, 0.0f, 5.0f);
					if (yOffset < -minOffset.y)
						yOffset = -minOffset.y; }

				boolean didScroll = false;

				if (xOffset != 0 || yOffset != 0) {
					didScroll = true;
					// The visible page rect, shifted by the offset, is passed to ensureVisible.
					pageDevR.offset(xOffset, yOffset);
					Vector<XYRect> rects = new Vector<XYRect>();
					rects.addElement(new XYRect(pageDevR.left, pageDevR.top, pageDevR.width(), pageDevR.height()));
					PageRect pageRect = new PageRect(rects, 3);
					rv.ensureVisible(pageRect); }

				return didScroll; }

			void calcLuminance() {
				boolean invert = false;
				int color = annot.getFillColor().intValue();
				// A fill colour of 0 falls back to the text colour, inverted, so the caret
				// contrasts with the text instead.
				if (color == 0) {
					color = annot.getForeColor().intValue();
					invert = true; }
				int red   = color >> 16 & 0xFF;
				int green = color >> 8 	& 0xFF;
				int blue  = color		& 0xFF;
				// The products are integer divisions, done before the conversion to float.
				// Example: white (255, 255, 255) sums to 15671 + 44932 + 4421 = 65024, and its
				// square root truncates to 254.
				float lum = red * red * 241/1000 + green * green * 691/1000 + blue * blue * 68/1000;
				luminance = (int) FloatMath.sqrt(lum);
				if (invert)
					luminance = 0xFF - luminance; }

			boolean inCursorHandle(float x, float y) {
				boolean inside = false;
				// Only while the handle is shown. The hit area is the handle bitmap widened by its
				// full width on each side and half its height above and below, anchored at the
				// caret's bottom in screen coordinates.
				if (getCursorState(CS_SHOW_HANDLE)) {
					XYRect r = annot.getCharRect(textPos);
					int cursorHeight = annot.getFontHeight();
			        int cursorOffset = cursorHeight / 10;
			        int y1 = r.y - cursorOffset;
			        int y2 = Math.min(y1 + cursorHeight, devRect.y + devRect.height - 1);
					Point screenPt2 = rv.getScreenPoint(annot.getPageNum(), r.x, y2);
					float xPad = cursorHandle.getWidth();
					float yPad = cursorHandle.getHeight() / 2;
					RectF handleRect = new RectF(screenPt2.x - xPad, screenPt2.y - yPad, screenPt2.x + xPad, screenPt2.y + cursorHandle.getHeight() + yPad);
					inside = handleRect.contains(x, y); }
				return inside; }

			XYRect getCursorHandleRect() {
				XYRect r;
				// Empty when the handle is hidden. Otherwise it is the handle bitmap's size in
				// device units, centred under the caret's character.
				if (!getCursorState(CS_SHOW_HANDLE))
					r = new XYRect();
				else {
					r = annot.getCharRect(textPos);

					Rect cursorRect = rv.getPageRect(annot.getPageNum(), new XYRect(0, 0, cursorHandle.getWidth(), cursorHandle.getHeight()));

					r.x -= cursorRect.width()/2;
					r.y += r.height;
					r.width = cursorRect.width();
					r.height = cursorRect.height(); }
				return r; }

			boolean getCursorState(int flag) {
				return (cursorState & flag) != 0; }

			void setCursorState(int flag, boolean enable) {
				if (enable)
					cursorState |= flag;
				else
					cursorState &= ~flag; }

			void setCursorHandle(boolean show) {
				if (show)
					cursorState |= CS_SHOW_HANDLE;
				else
					cursorState &= ~CS_SHOW_HANDLE; }

			boolean isCursorMoving() { return (cursorState & CS_MOVING) != 0; }

			void setCursorMoving(boolean moving) {
				if (moving)
					cursorState |= CS_MOVING;
				else
					cursorState &= ~CS_MOVING; }

			void startCursor(int startdelay) {
				// One runnable redraws the caret and reposts itself every 500 ms. Removing
				// callbacks before posting prevents two blink chains.
				if (cursorTask == null)
					cursorTask = new Runnable() {
						@Override
						public void run() {
							drawCursor();
							cursorHandler.postDelayed(this, 500); } };
				cursorHandler.removeCallbacks(cursorTask);
				cursorHandler.postDelayed(cursorTask, startdelay); }

			void stopCursor() {
				cursorHandler.removeCallbacks(cursorTask);
				// Nulled so the next startCursor creates a fresh runnable.
				cursorTask = null; }

			void drawCursor() {
				// Toggles visibility on each tick, but typing, an arrow key or a caret drag forces
				// it visible. Those flags are cleared at the end, so blinking resumes on the next
				// tick.
				boolean showCursor = !getCursorState(CS_SHOW_CURSOR) | typing | keyPress | getCursorState(CS_MOVING);
				setCursorState(CS_SHOW_CURSOR, showCursor);
				boolean invalidate = keyPress || showCursor || !typing || !getCursorState(CS_MOVING);
				if (invalidate) {
					rv.invalidate();
					// A visible caret with a stored keyboard height but no keyboard on screen
					// makes the editor post a size of 0, which pauses it.
					if (showCursor && keyboardSize > 0 && !isSoftKeyboardVisible()) {

						rv.post(new Runnable() {
							@Override
							public void run() {
								setSoftKeyboardSize(0); } }); } }
				typing = false;
				keyPress = false; }

			void draw(Canvas canvas) {
				if (state != INACTIVE &&
					getCursorState(CS_SHOW_CURSOR)) {
					Paint paint = new Paint();
					if (luminance < 130)
						paint.setColor(Color.LTGRAY);
					else
						paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					float scale = (float) rv.getRenderState().rc.hDevDPI / rv.getRenderState().rc.hUserDPI;
					// Stroke width is 0.8 plus the DPI ratio, capped at 3.
					float strokeWidth = Math.min(3, 0.8f + scale);
					paint.setStrokeWidth(strokeWidth);
					int pageNum = annot.getPageNum();
			        XYRect r = annot.getCharRect(textPos);

			        int cursorHeight = annot.getFontHeight();
			        int cursorOffset = cursorHeight / 10;
			        // The caret starts one tenth of the font height above the character and is
			        // clamped inside the box. Example: font height 30 and a character at y 100
			        // give a line from 97 to 127.
			        int y1 = r.y - cursorOffset;
			        int y2 = Math.min(y1 + cursorHeight, devRect.y + devRect.height - 1);
			        y1 = Math.max(y1, devRect.y);

					Point screenPt1 = rv.getScreenPoint(pageNum, r.x, y1);
					Point screenPt2 = rv.getScreenPoint(pageNum, r.x, y2);

					int halfWidth = Math.max((int)strokeWidth/2, 1);
			        canvas.drawLine(screenPt1.x + halfWidth, screenPt1.y, screenPt2.x + halfWidth, screenPt2.y, paint); }
				if (getCursorState(CS_SHOW_HANDLE)) {
					Paint paint = new Paint();

					XYRect r = annot.getCharRect(textPos);
					int cursorHeight = annot.getFontHeight();
			        int cursorOffset = cursorHeight / 10;
			        int y1 = r.y - cursorOffset;
			        int y2 = Math.min(y1 + cursorHeight, devRect.y + devRect.height - 1);
					Point screenPt2 = rv.getScreenPoint(annot.getPageNum(), r.x, y2);
					// The handle bitmap hangs below the caret, centred horizontally.
					canvas.drawBitmap(cursorHandle, screenPt2.x - cursorHandle.getWidth()/2.0f, screenPt2.y, paint); } } } }

	/**
	 * A handle at one anchor of a device rect, holding its point in device units. It is drawn as a
	 * shadowed gradient square, or as a bitmap when one is given. Hit tests measure distance to
	 * devPoint.
	 */
	private class ActionHandle {

		protected static final int ACTION_NONE			   =  0;
		protected static final int ACTION_RESIZE		   =  1;
		protected static final int ACTION_MOVE			   =  2;

		protected static final int POS_NONE                = -1;

		protected static final int POS_MIDDLE_CENTER       =  0;
		protected static final int POS_X1Y1				   =  1;
		protected static final int POS_X2Y2				   =  2;
		protected static final int POS_X2Y1				   =  3;
		protected static final int POS_X1Y2				   =  4;
		protected static final int POS_Y1				   =  5;
		protected static final int POS_Y2				   =  6;
		protected static final int POS_X1				   =  7;
		protected static final int POS_X2			       =  8;

		/**
		 * Divisor of the screen DPI for the default radius. Example: 480 dpi gives 20 pixels.
		 */
		private static final int SELECTION_HANDLE_RADIUS = 24;

		protected RenderView rv;
		protected Point devPoint;
		protected int position;
		protected int action;
		protected int startColor;
		protected int endColor;
		protected Bitmap bitmap;

		/**
		 * Screen pixels a bitmap handle is pushed outward from its anchor.
		 */
		protected final static int QO_OFFSET = 4;

		ActionHandle(RenderView rv, int position, int action, XYRect devRect, Bitmap bitmap) {
			this.rv = rv;
			this.position = position;
			this.action = action;
			this.bitmap = bitmap;

			devPoint = calcPoint(devRect);

			assignColors(); }

		int getPosition() { return this.position; }

		int getAction() { return this.action; }

		void assignColors() {
			startColor = 0xFF60CAED;
			endColor = 0xFF1990D0; }

		protected Point calcPoint(XYRect r) {
			// location of this handle on the given rect
		    Point pt = null;
		    // Integer division puts the middle points on the lower index. An unknown position
		    // returns null.
		    switch (position) {
		    case POS_MIDDLE_CENTER:
		    	pt = new Point(r.x + r.width / 2, r.y + r.height / 2);
		    	break;
		    case POS_X1Y1:
		    	pt = new Point(r.x, r.y);
		        break;
		    case POS_X2Y2:
		    	pt = new Point(r.x + r.width - 1, r.y + r.height - 1);
		        break;
		    case POS_X2Y1:
		    	pt = new Point(r.x + r.width - 1, r.y);
		        break;
		    case POS_X1Y2:
		    	pt = new Point(r.x, r.y + r.height - 1);
		        break;
		    case POS_Y1:
		    	pt = new Point(r.x + r.width / 2, r.y);
		        break;
		    case POS_Y2:
		    	pt = new Point(r.x + r.width / 2, r.y + r.height - 1);
		        break;
		    case POS_X1:
		    	pt = new Point(r.x, r.y + r.height / 2);
		        break;
		    case POS_X2:
		    	pt = new Point(r.x + r.width - 1, r.y + r.height / 2);
		        break; }
		    return pt; }

		void updatePoint(XYRect devRect) {
			this.devPoint = calcPoint(devRect); }

		/**
		 * Used only for bitmap handles, shifting them outward in the direction of their corner or
		 * edge.
		 */
		protected void offsetScreenPoint(Point pt) {
			switch (position) {
			case POS_X1Y1:
				pt.x -= QO_OFFSET; pt.y -= QO_OFFSET;
				break;
			case POS_X2Y2:
				pt.x += QO_OFFSET; pt.y += QO_OFFSET;
				break;
			case POS_X2Y1:
				pt.x += QO_OFFSET; pt.y -= QO_OFFSET;
				break;
			case POS_X1Y2:
				pt.x -= QO_OFFSET; pt.y += QO_OFFSET;
				break;
			case POS_Y1:
				pt.y -= QO_OFFSET;
				break;
			case POS_Y2:
				pt.y += QO_OFFSET;
				break;
			case POS_X1:
				pt.x -= QO_OFFSET;
				break;
			case POS_X2:
				pt.x += QO_OFFSET;
				break; } }

		protected int getDevDimen(XYRect devRect, boolean clip) {
			// Computes the screen radius for the rect, then converts a square of that size back to
			// page space to get the radius in device units.
			int pageNum = rv.getRenderState().pageNum;
			Rect screenRect = rv.getScreenRect(pageNum, devRect);
			int radius = getScreenDimen(screenRect, clip);
			XYRect screenRect2 = new XYRect(0, 0, radius, radius);
			Rect devR = rv.getPageRect(pageNum, screenRect2);
			return devR.width(); }

		protected int getScreenDimen(Rect screenRect, boolean clip) {
			int size = 0;
			// A bitmap sets the size to half its larger side.
			if (bitmap != null)
				size = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2;

			else {
				int radius = rv.getScreenDPI() / SELECTION_HANDLE_RADIUS;
				int maxRadius;

				if (clip)
					maxRadius = Math.min(
							Math.abs(screenRect.width()), Math.abs(screenRect.height())) / 4;
				else
					maxRadius = Math.max(
							Math.abs(screenRect.width()), Math.abs(screenRect.height())) / 4;

				// The radius is the DPI-based size capped at a quarter of the rect's shorter side
				// (clip) or longer side, and at least 1. Example: 320 dpi gives 13; a 40 by 200
				// screen rect gives 10 with clip and 13 without.
				size = Math.max(1, Math.min(radius, maxRadius)); }

			return size; }

		protected int distance(int x, int y) {
			int dx = devPoint.x - x;
			int dy = devPoint.y - y;
			// Euclidean distance, truncated to an int.
			return (int) Math.sqrt(dx * dx + dy * dy); }

		void draw(Canvas canvas, Rect screenRect, boolean sizeForMinHandle) {
			// Without a bitmap the centre handle is never drawn; only the resize handles appear.
			if (bitmap != null) {
				Paint paint = new Paint();
				int dx = bitmap.getWidth() / 2;
				int dy = bitmap.getHeight() / 2;
				Point screenPt = rv.getScreenPoint(rv.getRenderState().pageNum, devPoint.x, devPoint.y);
				offsetScreenPoint(screenPt);
				canvas.drawBitmap(bitmap, screenPt.x - dx, screenPt.y - dy, paint); }

			else if (position != POS_MIDDLE_CENTER) {

				int dimen = getScreenDimen(screenRect, sizeForMinHandle);
				// The shadow is a fifth of the radius, at least 2 pixels. The stroke carries the
				// shadow and the gradient fill is drawn over the same square.
				float shadowSize = dimen / 5.0f;
				shadowSize = Math.max(2.0f, shadowSize);

				Paint paint = new Paint();

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(endColor);
				paint.setAntiAlias(true);

				Paint paint2 = new Paint();

				paint2.setColor(endColor);
				paint2.setStyle(Paint.Style.STROKE);
				paint2.setShadowLayer(shadowSize, 0, shadowSize, 0xFF606060);
				paint2.setStrokeWidth(shadowSize);
				paint2.setAntiAlias(true);

				Point screenPt = rv.getScreenPoint(rv.getRenderState().pageNum, devPoint.x, devPoint.y);
				Shader gradient = new RadialGradient(
						screenPt.x, screenPt.y, dimen, startColor, endColor, Shader.TileMode.CLAMP);
				paint.setShader(gradient);

				RectF rectF = new RectF(
						screenPt.x - dimen, screenPt.y - dimen,
						screenPt.x + dimen, screenPt.y + dimen);

				float rx = 1.5f;
				float ry = 1.5f;
				canvas.drawRoundRect(rectF, rx, ry, paint2);
				canvas.drawRoundRect(rectF, rx, ry, paint); } } }

	private class FreehandDecorator extends AnnotDecorator {
		FreehandDecorator(RenderView rv, PdfAnnot annot) {
			super(rv, annot); }

		/**
		 * Right and bottom are clamped before left and top, so a rect larger than the page stays
		 * at x or y 0. Example: maxDevPt.x 599 and width 700 give x = 0 here, but x = -100 in the
		 * base order.
		 */
		@Override
		protected void clipToPage(XYRect devR) {
			if (devR.x + devR.width > maxDevPt.x)
				devR.x = maxDevPt.x - devR.width + 1;
			if (devR.y + devR.height > maxDevPt.y)
				devR.y = maxDevPt.y - devR.height + 1;
			if (devR.x < 0)
				devR.x = 0;
			if (devR.y < 0)
				devR.y = 0; } }

	/**
	 * No handles, so hitTest never hits and the selector never gains FOCUS. The selection is shown
	 * only as an outline around the marked text.
	 */
	private class TextMarkupDecorator extends AnnotDecorator {
		TextMarkupDecorator(RenderView rv, PdfAnnot annot) {
			super(rv, annot); }

		@Override
		protected ArrayList<ActionHandle> createActionHandles() {
			return new ArrayList<ActionHandle>(); }

		@Override
		protected void draw(Canvas canvas) {
			RenderState rs = rv.getRenderState();

			Rect lastRect = null;
			Region region = new Region();
			Vector<XYRect> devRects = annot.getDevRects();

			// The text rects are padded by 10 device units, scaled by the DPI ratio in read mode,
			// where the reflow rects are used.
			int offset = 10;
			if (rs.readMode) {
				devRects = annot.getReflowRects();
				offset = 10 * rs.rc.hDevDPI / rs.rc.hUserDPI; }

			for (XYRect devRect : devRects) {
				XYRect r = new XYRect(devRect);
				r.x -= offset; r.y -= offset;
				r.width += (offset * 2 - 1); r.height += (offset * 2 - 1);
				Rect curRect = rv.getScreenRect(rs.pageNum, r);
				Rect newRect;
				// A rect that overlaps the previous one horizontally is stretched vertically to
				// close the gap between them, so the union forms one connected region. Example:
				// previous rect 100..130, current rect 140..170, new top min(140, 130) = 130.
				if (lastRect != null && curRect.right >= lastRect.left && curRect.left <= lastRect.right) {
					int top    = Math.min(curRect.top, lastRect.bottom);
					int bottom = Math.max(curRect.bottom, lastRect.top);
					newRect = new Rect(curRect.left, top, curRect.right, bottom); }
				else newRect = curRect;
				region.union(newRect);
				lastRect = curRect; }

			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setAlpha(96);
			p.setPathEffect(new CornerPathEffect(1));
			p.setStyle(Paint.Style.STROKE);
			float width = 10 * 2 * ((float) rv.getRenderState().rc.hDevDPI / rv.getRenderState().rc.hUserDPI);
			p.setStrokeWidth(width);
			p.setAntiAlias(true);
			// The boundary of the union is stroked as one path, so overlapping lines share a
			// single outline.
			Path path = region.getBoundaryPath();
			canvas.drawPath(path, p); } } }
