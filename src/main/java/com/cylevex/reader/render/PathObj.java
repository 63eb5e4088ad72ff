/*
 * Draws one vector shape onto the canvas held by a RenderComps, filling it, stroking it, or both,
 * as pathFlags says. render maps the user-space path, clip box and clip paths to device space: it
 * scales by scaleNumerator/scaleDenominator and then adds the translation. It reuses the matrix,
 * path and paint owned by the RenderComps, so it resets the paint first and overwrites the scratch
 * objects on every call. When soft-mask objects are set, render passes the device path to
 * renderSoftMask. That method draws the mask and the path into two off-screen bitmaps and merges
 * them pixel by pixel before drawing.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cylevex.reader.pdf.EncImageObj;

import java.util.Vector;

/**
 * Holds the shape's path in user coordinates with the line width and flags needed to draw it; the
 * bbox, color, clips and extra parameters come from RenderObj.
 */
public class PathObj extends RenderObj
{
	public static final boolean SVGAVAILABLE = false;

	/**
	 * Bits combined into pathFlags; fill and stroke may both be set, so 3 fills and then strokes
	 * the same path, and 8 switches strokes to round joins and caps.
	 */
	public static final short PATHFLAG_NONE = 0;
	public static final short PATHFLAG_STYLE_FILL = 1;
	public static final short PATHFLAG_STYLE_STROKE = 2;
	public static final short PATHFLAG_FILLTYPE_EOFILL = 4;
	public static final short PATHFLAG_STROKE_ROUNDED = 8;

	public short pathFlags;

	public  Path	userPath;
	public float	userLineWidth;
	public short	numSegments;

	public float miterLimit;

	public PathObj(XYRect bboxA, int colorA, float lineWidthA, Path pathA, int pathFlagsA, int numSegmentsA,
		XYRect clipBoxA, Path[] clipPathsA, Vector<RenderObj> softMaskObjsA)
	{
		super(bboxA, colorA, clipBoxA, clipPathsA, softMaskObjsA);

		userPath = pathA;
		pathFlags = (short)pathFlagsA; // revisit: do we really need pathFlags anymore??
		userLineWidth = lineWidthA;
		numSegments = (short)numSegmentsA;
		// Stays 10 until setMiterLimit is called; render copies it into the shared paint on every
		// call.
		miterLimit = 10.0f; // init to default
	}

	public void setMiterLimit(float miterLimitA)
	{
		miterLimit = miterLimitA;
	}

	@Override
	public int  getObjSize()
	{
		int	size;

		size = super.getObjSize();
		// Adds a fixed 8, plus 16 and 4 per segment when a path exists; a 10-segment path adds 8 +
		// 16 + 40 = 64 to the base estimate.
		size += 8;
		if (userPath != null)
			size += 16 + (numSegments * 4);

		return	size;
	}

	@Override
	public void  render(RenderComps renderComps)
	{
		// An object whose user bbox misses the user-space clip built in RenderComps.setParms is
		// skipped without touching the paint or canvas.
		if (XYRect.intersects(userBBox, renderComps.userClip))
		{
			RectF devClipBox = null;
			Canvas c = renderComps.canvas;
			Paint p = renderComps.paint;

			// The paint is shared by every object drawn through these RenderComps, so a blend
			// mode, dash or alpha left by the previous object is cleared first.
			p.setXfermode(null); // reset to default
			p.setPathEffect(null);
			p.setAlpha(255);
			p.setAntiAlias(true); //TODO revisit: for now, always use Antialias
			// The top byte is forced to opaque; fill or stroke opacity is applied separately with
			// setAlpha below.
			p.setColor(color | 0xFF000000);
			p.setStrokeCap(Cap.BUTT); // revisit: not sure what user cap style should be

			p.setStrokeMiter(miterLimit); // revisit: default 10.0f

			boolean bFill = (pathFlags & PATHFLAG_STYLE_FILL) != 0;
			boolean bStroke = (pathFlags & PATHFLAG_STYLE_STROKE) != 0;
			boolean bHasTransparency = hasTransparency();

			// setPaintExtraParms runs after this and can replace these caps and joins from the
			// RO_* flags.
			if ((pathFlags & PATHFLAG_STROKE_ROUNDED) != 0)
			{
				p.setStrokeJoin(Join.ROUND);
				p.setStrokeCap(Cap.ROUND);
			}
			else
			{
				p.setStrokeJoin(Join.MITER);
				p.setStrokeCap(Cap.BUTT);
			}

			if (extraParms != null) 
			{
				setPaintExtraParms(p, renderComps);
				// Returns before c.save, so no restore is owed; this happens when each requested
				// operation is marked non-marking, or when neither fill nor stroke is requested.
				if ((!bFill || getFlag(RenderObj.RO_NONMARKINGFILL)) && 
				    (!bStroke || getFlag(RenderObj.RO_NONMARKINGSTROKE)))
					return;
			}

			c.save();

			// Device = user * scale + translate; with scale 3/2 and translate (5, 0), the user
			// point (10, 20) lands at (20, 30).
			float scale = (float)renderComps.scaleNumerator / (float)renderComps.scaleDenominator;

			// The scratch path and matrix belong to the RenderComps and are overwritten here.
			// Soft-mask rendering therefore draws nested paths through a RenderComps of its own.
			Path devPath = renderComps.path;
			devPath.rewind();

			Matrix m = renderComps.matrix;
			m.reset();
			m.setScale(scale, scale);
			m.postTranslate(renderComps.translateX, renderComps.translateY);

			userPath.transform(m, devPath);

			if (userClipBox != null)
			{
				devClipBox = userClipBox.getRectF();
				// Uses the same formula as the matrix; a left edge of 10 at scale 2 with
				// translateX 5 becomes 25.
				devClipBox.left   = devClipBox.left   * scale + renderComps.translateX;
				devClipBox.right  = devClipBox.right  * scale + renderComps.translateX;
				devClipBox.top    = devClipBox.top    * scale + renderComps.translateY;
				devClipBox.bottom = devClipBox.bottom * scale + renderComps.translateY;
				c.clipRect(devClipBox);
			}

			if (userClipPaths != null)
			{
				Path devClipPath = new Path(); // revisit: use a persistent devClipPath, grow as needed
				int ii, numPaths = userClipPaths.length;
				// Each clip path is transformed into the same scratch path and then intersected
				// with the canvas clip, so drawing is limited to the area all of them share.
				for (ii = 0; ii < numPaths; ii++)
				{
					Path userClipPath = userClipPaths[ii];
					userClipPath.transform(m, devClipPath);
					c.clipPath(devClipPath);
				}
			}

	 		try
	 		{
				Vector<RenderObj> softMaskObjs = getSoftMaskObjs();
				if (softMaskObjs != null) 
				{
					// render to soft mask path using a separate bitmap
					renderSoftMask(renderComps, devPath, devClipBox, bFill, bStroke, softMaskObjs);
				} 
				else 
				{ 
					// no soft mask, render as normal
					if (renderComps.colorMode.backColor != -1){
						// When a background color is set, a path whose color is exactly 0x00FFFFFF
						// is painted in that background color instead.
						if (color == 0x00FFFFFF){
							p.setColor(renderComps.colorMode.backColor);
						}
					}

   					if (bFill)
   					{
   						// hasTransparency is true only when extraParms exists; the stroke branch
   						// sets its own alpha, so the fill opacity does not carry over to the
   						// stroke.
   						if (bHasTransparency)
   							p.setAlpha(extraParms.fillOpacity);
   						p.setStyle(Style.FILL);
   						c.drawPath(devPath, p);
   					}
   					if (bStroke)
   					{
   						float adjStrokeWidth = userLineWidth * scale;
   						// Widths under one device pixel are raised to 1; a user width of 0.5 at
   						// scale 1.5 gives 0.75, which is drawn as 1.0.
   						if (adjStrokeWidth < 1.0f) // revisit: accept a fudge factor for now, no accurate rounding possible if stroke width smaller than 1 pixel
   							adjStrokeWidth = 1.0f;  
   						p.setStrokeWidth(adjStrokeWidth);
						if (bHasTransparency)
							p.setAlpha(extraParms.strokeOpacity);
   						p.setStyle(Style.STROKE);
   						c.drawPath(devPath, p);
   					}
				}
			}
	 		catch (Error e)
	 		{
	 			System.err.println("Error rendering path");
	 		}
	 		catch (Exception e)
	 		{
	 			System.err.println("Exception rendering path");
	 		}

			c.restore();
		}
	}

	// draw to bitmap and render to soft mask effect (by intersecting pixels)
	//
	private void renderSoftMask(RenderComps renderComps, Path devPath, RectF devClipBox, 
			boolean bFill, boolean bStroke, Vector<RenderObj> softMaskObjs) 
	{
		// calc bbox to make bitmap as small as possible 
		RectF devBBox = calcDevBBox(userBBox, renderComps);
		// Limits both off-screen bitmaps to the part of the device bbox that lies inside the
		// device clip and the optional clip box.
		RectF paintBBoxF = new RectF(devBBox);
		paintBBoxF.intersect(renderComps.devClip.getRectF()); // devClip
		if (devClipBox != null)
			paintBBoxF.intersect(devClipBox); // clipBox
		Rect paintBBox = new Rect();
		paintBBoxF.roundOut(paintBBox);
		// roundOut widens the box to whole pixels; a box with no width or height leaves nothing to
		// draw.
		if (paintBBox.right <= paintBBox.left || paintBBox.bottom <= paintBBox.top) 
			return;

		int paintBBoxWidth = paintBBox.right - paintBBox.left;
		int paintBBoxHeight = paintBBox.bottom - paintBBox.top;

		// render image into bitmap
		Bitmap softMaskBitmap = Bitmap.createBitmap(
				paintBBoxWidth, paintBBoxHeight, Config.ARGB_8888);
		Canvas softMaskGraphics = new Canvas(softMaskBitmap);

		Paint softMaskPaint = new Paint();
		// Nested paths draw through their own RenderComps, so the caller's scratch path and matrix
		// stay intact while devPath is still in use.
		RenderComps softMaskRenderComps = new RenderComps(softMaskGraphics, softMaskPaint, softMaskBitmap);
		softMaskRenderComps.setParms(renderComps.scaleNumerator, renderComps.scaleDenominator,
				0, 0, renderComps.devClip, renderComps.colorMode);
		// Shifts drawing so that the top-left corner of paintBBox lands on bitmap pixel (0, 0).
		softMaskGraphics.translate(-paintBBox.left, -paintBBox.top);

		int j = 0;
		int numObjs = softMaskObjs.size();
		for (int i = 0; i < numObjs; i++) {
			RenderObj ro = softMaskObjs.elementAt(i);
			// Images are stretched from their full bitmap size onto their device bbox, mask paths
			// render themselves, and other object types are skipped.
			if (ro instanceof ImageObj) {
				ImageObj io = (ImageObj)ro;
				EncImageObj encImgObj = io.encImgObj;
				if (encImgObj != null && encImgObj.getBitmap() != null) {			
					RectF softDevBBox = calcDevBBox(io.userBBox, renderComps);
					RectF transBBox = new RectF(0.0f, 0.0f, 
							(float)encImgObj.getBitmapWidth(), (float)encImgObj.getBitmapHeight());
					Matrix transMatrix = new Matrix();
					transMatrix.setRectToRect(transBBox, softDevBBox, Matrix.ScaleToFit.FILL);
					softMaskGraphics.drawBitmap(encImgObj.getBitmap(), transMatrix, softMaskPaint);
				}
			} else if (ro instanceof PathObj) {
				PathObj po = (PathObj)ro;
				po.render(softMaskRenderComps);
			}
		}

		// render path into bitmap
		Bitmap pathBitmap = Bitmap.createBitmap(
			paintBBoxWidth, paintBBoxHeight, Config.ARGB_8888);
		Canvas pathGraphics = new Canvas(pathBitmap);
		Paint pathPaint = new Paint();

		pathGraphics.translate(-paintBBox.left, -paintBBox.top);
		
		pathPaint.setColor(color | 0xFF000000);
		// With no stroke flag the path is filled; with stroke only it is stroked; with both it
		// gets fill and stroke in one draw.
		if (!bStroke)
			pathPaint.setStyle(Style.FILL);
		else {
			float scale = (float)renderComps.scaleNumerator / (float)renderComps.scaleDenominator;
			float adjStrokeWidth = userLineWidth * scale;
			if (adjStrokeWidth < 1.0f) // revisit: accept a fudge factor for now, no accurate rounding possible if stroke width smaller than 1 pixel
				adjStrokeWidth = 1.0f;  
			pathPaint.setStrokeWidth(adjStrokeWidth);
			if (!bFill)
				pathPaint.setStyle(Style.STROKE);
			else
				pathPaint.setStyle(Style.FILL_AND_STROKE);
		}

		pathGraphics.drawPath(devPath, pathPaint);
		
		// combine paths and image(s) by setting alpha
		int[] softMaskLine = new int[paintBBoxWidth];
		int[] pathLine = new int[paintBBoxWidth];
		for (int i = 0; i < paintBBoxHeight; i++) {
			softMaskBitmap.getPixels(softMaskLine, 0, paintBBoxWidth, 
					0, i, paintBBoxWidth, 1);
			pathBitmap.getPixels(pathLine, 0, paintBBoxWidth, 
					0, i, paintBBoxWidth, 1);
			for (j = 0; j < paintBBoxWidth; j++) {
				// The mask pixel's green bits become the path pixel's alpha. A mask pixel of
				// 0xFF808080 gives b = 0x8000 and alpha 0x80, and green 0xFF leaves the pixel as
				// drawn.
				int b = (softMaskLine[j] & 0x0000FF00);
				if (b != 0x0000FF00 && (pathLine[j] & 0xFF000000) != 0) {
					// use mask green as alpha
					pathLine[j] = (pathLine[j] & 0x00FFFFFF) | (b << 16);
				}
			}
			pathBitmap.setPixels(pathLine, 0, paintBBoxWidth, 
					0, i, paintBBoxWidth, 1); 
		}

		// Draws the merged bitmap at paintBBox with the caller's paint as render left it, then
		// frees both bitmaps.
		renderComps.canvas.drawBitmap(pathBitmap, null, paintBBox, renderComps.paint);
		softMaskBitmap.recycle();
		pathBitmap.recycle();
	}
}
