/*
 * Renders a transparency group: a list of child render objects painted either straight onto the
 * target canvas or, when the target has a backing bitmap, into offscreen ARGB strips that are
 * drawn back onto the target. Strips can start from the backdrop and can be masked by soft-mask
 * objects before that final draw. render first prepares the shared paint and matrix from the
 * RenderComps scale and translation. It then applies the group's clip box and clip paths and
 * intersects the device bounding box with each clip to find the pixel area to paint. Children
 * render through a second RenderComps bound to the strip canvas, and a RenderContext, when
 * present, is polled after each child to stop early.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cylevex.reader.pdf.EncImageObj;

import java.util.Vector;

/*
 * Structural object -- Transparency Group
 */

public class GroupObj extends RenderObj {
	public static final boolean	SVGAVAILABLE = false;
	
	public static final short	PATHFLAG_NONE = 0x0000;
	public static final short	PATHFLAG_STYLE_FILL = 0x0001;
	public static final short	PATHFLAG_STYLE_STROKE = 0x0002;
	public static final short	PATHFLAG_FILLTYPE_EOFILL = 0x0004;
	public static final short	PATHFLAG_STROKE_ROUNDED = 0x0008;

	/**
	 * Child objects in paint order, stored by reference through setObjs; may be null, which render
	 * and getObjSize treat as an empty group.
	 */
	public Vector<RenderObj>	objs;

	/**
	 * When false and the target has a bitmap, each strip is seeded with the existing backdrop
	 * instead of transparent pixels, unless blend mode 1 applies.
	 */
	boolean						isolated;
	boolean						knockout;

	public GroupObj(XYRect bboxA, int colorA, boolean isolatedA,
			boolean knockoutA, XYRect clipBoxA, Path[] clipPathsA,
			Vector<RenderObj> softMaskObjsA) {
		super(bboxA, colorA, clipBoxA, clipPathsA, softMaskObjsA);

		this.isolated = isolatedA;
		this.knockout = knockoutA;
	}
	
	/**
	 * Sums getObjSize over the children; the group adds nothing of its own, and a null list yields
	 * 0.
	 */
	public int getObjSize() {
		int	size = 0;
		if ( this.objs != null ) {
			int	numObjs = this.objs.size();
			for (int i = 0; i < numObjs; i++) {
				RenderObj ro = this.objs.elementAt(i);
				size += ro.getObjSize();
			}
		}
		return size;
	}

	
	public void setObjs(Vector<RenderObj> objsA) {
		this.objs = objsA;
	}

	/**
	 * Clips and paints the group; the caller's canvas state is saved first and restored at the
	 * end, also after a caught exception or error.
	 */
	public void render(RenderComps renderComps) {
		if (!XYRect.intersects(this.userBBox, renderComps.userClip))
			return;

		Canvas c = renderComps.canvas;
		Paint p = renderComps.paint;

		p.setXfermode(null);
		p.setAlpha(255);
		p.setAntiAlias(true);
		// The group colour is forced fully opaque by OR-ing in an alpha of 0xFF, e.g. 0x00336699
		// becomes 0xFF336699.
		p.setColor(this.color | 0xFF000000);

		if (this.extraParms != null)
			this.setPaintExtraParms(p, renderComps);

		c.save();

		RectF devClipBox = null;

		// set matrix and transform clipping elements to device space
		float	scale = (float) renderComps.scaleNumerator / renderComps.scaleDenominator;
		Matrix	matrix = renderComps.matrix;
		// This is the shared renderComps.matrix, reset here so it maps user space to device space
		// as scale followed by translate; any transform it held before is lost.
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postTranslate(renderComps.translateX, renderComps.translateY);

		if (this.userClipBox != null) {
			devClipBox = this.userClipBox.getRectF();
			// Example: scale 3/2 = 1.5 with translateX 10 maps a left edge of 20 to 20*1.5+10 =
			// 40.
			devClipBox.left = devClipBox.left * scale + renderComps.translateX;
			devClipBox.top = devClipBox.top * scale + renderComps.translateY;
			devClipBox.right = devClipBox.right * scale + renderComps.translateX;
			devClipBox.bottom = devClipBox.bottom * scale + renderComps.translateY;
			c.clipRect(devClipBox);
		}

		if (this.userClipPaths != null) {
			Path devClipPath = new Path();
			int	numPaths = this.userClipPaths.length;
			for (int pathCount = 0; pathCount < numPaths; pathCount++) {
				// transform replaces the contents of devClipPath each time, and each clipPath
				// intersects with the clip so far, so the result is the intersection of all paths.
				this.userClipPaths[pathCount].transform(matrix, devClipPath);
				c.clipPath(devClipPath);
			}
		}

		if (this.objs != null) {
			try {
				// The paint area is the group's device box cut down by the device clip and the
				// clip box, then rounded outward to whole pixels; an empty result paints nothing.
				RectF	paintBBoxF = calcDevBBox(this.userBBox, renderComps);
				paintBBoxF.intersect(renderComps.devClip.getRectF());
				if (devClipBox != null)
					paintBBoxF.intersect(devClipBox);
				final Rect paintBBox = new Rect();
				paintBBoxF.roundOut(paintBBox);

				if (paintBBox.right > paintBBox.left
						&& paintBBox.bottom > paintBBox.top) {
					if (renderComps.bitmap != null) {
						// render group into bitmap, then render bitmap to
						// device
						boolean bCancelled = false;
						final int paintBBoxWidth = paintBBox.right
								- paintBBox.left;
						final int paintBBoxHeight = paintBBox.bottom
								- paintBBox.top;

						// Strip height is capped so one strip holds about 250000 pixels, e.g. a
						// 1000-pixel-wide area gives strips of 250 rows, while a 600x400 area fits
						// in one 400-row strip.
						final int maxHeight = 250000 / paintBBoxWidth;
						int stripHeight = Math.min(maxHeight, paintBBoxHeight);
						int bitmapHeight = stripHeight;

						final Vector<RenderObj> softMaskObjs = this.getSoftMaskObjs();
						Bitmap softMaskBitmap = null;
						Canvas softMaskCanvas = null;
						Paint softMaskPaint = null;
						RenderComps softMaskRenderComps = null;
						if (softMaskObjs != null) {
							softMaskBitmap = Bitmap.createBitmap(paintBBoxWidth,
									bitmapHeight,
									Bitmap.Config.ARGB_8888);
							softMaskCanvas = new Canvas(softMaskBitmap);
							softMaskPaint = new Paint();
							// The soft mask gets its own RenderComps without a RenderContext, so
							// mask rendering is never cancelled.
							softMaskRenderComps = new RenderComps(
									softMaskCanvas, softMaskPaint,
									softMaskBitmap);
							softMaskRenderComps.setParms(
									renderComps.scaleNumerator,
									renderComps.scaleDenominator, 0, 0,
									renderComps.devClip, renderComps.colorMode);
							softMaskCanvas.translate(-paintBBox.left, -paintBBox.top);
						}

						Bitmap groupBitmap = Bitmap.createBitmap(paintBBoxWidth,
								bitmapHeight,
								Bitmap.Config.ARGB_8888);
						Canvas groupCanvas = new Canvas(groupBitmap);
						Paint groupPaint = new Paint();
						final RenderContext	rc = renderComps.rc;
						final RenderComps groupRenderComps = new RenderComps(groupCanvas,
								groupPaint, groupBitmap, rc);
						groupRenderComps.setParms(renderComps.scaleNumerator,
								renderComps.scaleDenominator, 0, 0,
								renderComps.devClip, renderComps.colorMode);
						// With zero translation in setParms and the canvas shifted by the paint
						// area's top-left, device coordinates land at strip pixel (0,0); after
						// each strip the canvases shift up by the strip height so the next rows
						// land at row 0.
						groupCanvas.translate(-paintBBox.left, -paintBBox.top);

						int stripOffset = 0;
						Rect stripBBox = new Rect(paintBBox);
						while (stripOffset < paintBBoxHeight && !bCancelled) {
							stripHeight = Math.min(stripHeight, paintBBoxHeight
									- stripOffset);
							stripBBox.top = paintBBox.top + stripOffset;
							stripBBox.bottom = stripBBox.top + stripHeight;
							// Only the last strip can be shorter; the bitmaps are reallocated at
							// that height so getPixels, setPixels and the final draw cover exactly
							// the remaining rows.
							if (bitmapHeight != stripHeight) {
								bitmapHeight = stripHeight;
								if (softMaskObjs != null) {
									softMaskBitmap.recycle();
									softMaskBitmap = Bitmap.createBitmap(
											paintBBoxWidth,
											bitmapHeight,
											Bitmap.Config.ARGB_8888);
									softMaskCanvas.setBitmap(softMaskBitmap);
								}

								groupBitmap.recycle();
								groupBitmap = Bitmap.createBitmap(paintBBoxWidth,
										bitmapHeight,
										Bitmap.Config.ARGB_8888);

								groupCanvas.setBitmap(groupBitmap);
							}
							// start from white for blend mode 1, from the backdrop
							// unless the group is isolated, otherwise transparent
							if (this.extraParms.blendMode == 1)
								groupBitmap.eraseColor(0xFFFFFFFF);
							else if (!this.isolated && renderComps.bitmap != null) {
								// The parent bitmap is drawn through the inverse of the parent
								// canvas's current matrix, so the group strip starts from the
								// pixels already painted there.
								Matrix inverse = new Matrix();
								renderComps.canvas.getMatrix().invert(inverse);
								groupRenderComps.canvas.drawBitmap(renderComps.bitmap, inverse, null);
							} else 
								groupBitmap.eraseColor(0);

							// paint objects into group bitmap
							final int	numObjs = this.objs.size();
							// Rendering stops between children once the RenderContext reports
							// cancellation; a cancelled strip is not drawn to the target and the
							// strip loop ends.
							for (int i = 0; i < numObjs && !bCancelled; i++) {
								RenderObj ro = this.objs.elementAt(i);

								ro.render(groupRenderComps);
								if (rc != null)
									bCancelled = rc.isCancelled();
							}

							// The finished strip is drawn into stripBBox with the parent paint, so
							// opacity or blend settings applied by setPaintExtraParms act on the
							// composited group as a whole.
							if (!bCancelled) {
								// apply soft mask if available
								if (softMaskObjs != null) {
									// clear soft mask bitmap
									softMaskBitmap.eraseColor(0);
									int	numSoftMaskObjs = softMaskObjs.size();
									for (int i = 0; i < numSoftMaskObjs; i++) {
										RenderObj ro = softMaskObjs.elementAt(i);
										// Only ImageObj and PathObj entries contribute to the
										// mask; an image is stretched from its full pixel size
										// onto its own device box, and other types are skipped.
										if (ro instanceof ImageObj) {
											ImageObj io = (ImageObj) ro;
											EncImageObj encImgObj = io.encImgObj;
											if (encImgObj != null && encImgObj.getBitmap() != null) {
												RectF softDevBBox = calcDevBBox(io.userBBox, renderComps);
												RectF transBBox = new RectF(0.0f, 0.0f, encImgObj.getBitmapWidth(), encImgObj.getBitmapHeight());
												Matrix transMatrix = new Matrix();
												transMatrix.setRectToRect(transBBox, softDevBBox, Matrix.ScaleToFit.FILL);
												softMaskCanvas.drawBitmap(encImgObj.getBitmap(), transMatrix, softMaskPaint);
											}
										} else if (ro instanceof PathObj) {
											PathObj	po = (PathObj)ro;
											po.render(softMaskRenderComps);
										}
									}

									// apply softmask to transparency group
									int[] softMaskLine = new int[paintBBoxWidth];
									int[] groupLine = new int[paintBBoxWidth];
									for (int i = 0; i < stripHeight; i++) {
										softMaskBitmap.getPixels(softMaskLine,
												0, paintBBoxWidth, 0,
												i, paintBBoxWidth,
												1);
										groupBitmap.getPixels(groupLine, 0,
												paintBBoxWidth, 0, i, paintBBoxWidth,
												1);
										for (int j = 0; j < paintBBoxWidth; j++) {
											// The mask's green byte becomes the group pixel's
											// alpha: mask 0xFF008000 gives b = 0x8000, shifted 16
											// bits to alpha 0x80. Mask pixels with green 255 and
											// fully transparent group pixels are left untouched.
											int	b = softMaskLine[j] & 0x0000FF00;
											if (b != 0x0000FF00)
												if ((groupLine[j] & 0xFF000000) != 0)
													groupLine[j] = (groupLine[j] & 0x00FFFFFF) | (b << 16);
										}
										groupBitmap.setPixels(groupLine, 0, paintBBoxWidth,
												0, i, paintBBoxWidth, 1);
									}
								}

								// paint transparency group over current canvas position
								renderComps.canvas.drawBitmap(groupBitmap, null,
										stripBBox, renderComps.paint);
								if (softMaskCanvas != null)
									softMaskCanvas.translate(0, -stripHeight);
								groupCanvas.translate(0, -stripHeight);
								stripOffset += stripHeight;
							}
						}
						// release strip bitmaps
						if (softMaskBitmap != null) {
							softMaskBitmap.recycle();
						}
						groupBitmap.recycle();
					} else {
						// render group directly to device
						final int numObjs = this.objs.size();
						// Without a target bitmap there is no offscreen pass; the group's blend
						// mode or opacity is pushed onto each child instead, changing the child
						// objects for later renders too.
						for (int i = 0; i < numObjs; i++) {
							final RenderObj ro = this.objs.elementAt(i);
							// Blend mode 1 forces full opacity on the child; otherwise opacity is
							// copied only when the group fill opacity is not 255, scaled from
							// 0–255 to 0.0–1.0, e.g. 128 becomes about 0.502.
							if (this.extraParms.blendMode == 1) {
								ro.setBlendMode(1);
								ro.setFillOpacity(1.0);
								ro.setStrokeOpacity(1.0);
							}else if (this.extraParms.fillOpacity != 255){
								ro.setFillOpacity(this.extraParms.fillOpacity / 255.0);
								ro.setStrokeOpacity(this.extraParms.strokeOpacity / 255.0);
							}
							ro.render(renderComps);
						}
					}
				}
			} catch (Exception e) {
				// Exceptions and errors, such as a failed bitmap allocation, are printed and
				// swallowed so the canvas restore below still runs.
				System.out.println("GroupObj: Rendering Exception");
			} catch(Error e) {
				System.out.println("GroupObj: Rendering Error");
			}
		}

		c.restore();
	}
}
