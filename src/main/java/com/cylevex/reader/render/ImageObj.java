/*
 * Draws one image object onto the render canvas. Depending on its state, it draws a placeholder
 * box when no decoded bitmap exists, a tiled fill, a plain matrix draw with an optional colour
 * matrix, or a strip-by-strip composite in which a soft-mask image sets per-pixel alpha. render
 * maps the object's box and clips from user space to device space, then calcMatrix builds the
 * bitmap-to-device matrix from the bitmap's rotation/mirror code, the stored transform, and the
 * tile size or device box. renderSoftMask uses the same matrix code for the image and its mask so
 * they line up pixel for pixel. getObjSize and clearBitmaps account for and release the encoded
 * image data.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.cylevex.reader.pdf.EncImageObj;

import java.util.Vector;

public class ImageObj extends RenderObj {
	/**
	 * Supplies the decoded bitmap, its pixel size, rotation/mirror code and optional colour
	 * matrix; a null object or null bitmap leads render to draw a placeholder.
	 */
	public EncImageObj		encImgObj;
	/**
	 * Upper-left origin in user space; calcMatrix reads ulx and uly only for the RM_OTHER rotation
	 * code.
	 */
	public float			ulx;
	public float			uly;
	/**
	 * Filled by the constructor with elements 2 and 3 negated; calcMatrix reads elements 0 to 3,
	 * and only when the rotation code is RM_OTHER.
	 */
	public float[]			transform = new float[6];
	/**
	 * Bit set of IF_ values; render tests IF_FAILEDLOAD to pick the placeholder style and IF_TILED
	 * for repeated drawing.
	 */
	public byte				flags;
	public static final int	IF_FAILEDLOAD = 0x01;
	public static final int	IF_TILED = 0x02;
	public static final int	IF_UPDATED = 0x04;
	
	/**
	 * Codes compared against EncImageObj.rotationMirror in calcMatrix; RM_OTHER switches from a
	 * fitted rectangle to an explicit affine matrix.
	 */
	public static final int RM_NONE = 0;
	public static final int RM_ROT90 = 1;
	public static final int RM_ROT270 = 2;
	public static final int RM_MIRVERT = 3;
	public static final int RM_MIRHOR = 4;
	public static final int RM_OTHER = 5;

	public ImageObj(XYRect bboxA, float ulxA, float ulyA,
			EncImageObj encImgObjA, int[] transA, XYRect clipBoxA,
			Path[] clipPathsA, Vector<RenderObj> softMaskObjsA) {
		super(bboxA, Color.RED, clipBoxA, clipPathsA, softMaskObjsA);

		this.ulx = ulxA;
		this.uly = ulyA;
		this.encImgObj = encImgObjA;

		// negate the y components of the transform
		this.transform[0] = transA[0];
		this.transform[1] = transA[1];
		this.transform[2] = -transA[2];
		this.transform[3] = -transA[3];
		this.transform[4] = transA[4];
		this.transform[5] = transA[5];
	}

	/**
	 * Adds a fixed per-image amount and, when an encoded image is attached, its size to the base
	 * size.
	 */
	public int getObjSize() {
		int	size = super.getObjSize();
		size += 89 + 5000;
		if ( encImgObj != null )
			size += encImgObj.getSize();
		return size;
	}
	
	/**
	 * Besides the base-class clearing, empties the encoded image and sets it to null on the
	 * EncImageObj, which itself stays attached.
	 */
	public void clearBitmaps() {
		super.clearBitmaps();
		if ( encImgObj != null ) {
			encImgObj.clearEncodedImage();
			encImgObj.setEncodedImage(null);
		}
	}
	
	/**
	 * Installs a colour filter built from a 20-value colour matrix, or removes any filter when
	 * given null.
	 */
	private void setColorMatrix(Paint pA, float[]	colorMatrixArrayA) {
		if (colorMatrixArrayA != null)
			pA.setColorFilter(new ColorMatrixColorFilter(colorMatrixArrayA));
		else
			pA.setColorFilter(null);
	}

	/**
	 * Canvas state is saved only after the non-marking check, and restore runs even on failure
	 * because exceptions are swallowed before it.
	 */
	public void render(RenderComps renderComps) {
		if (!XYRect.intersects(this.userBBox, renderComps.userClip))
			return;

		RectF devBBox = calcDevBBox(this.userBBox, renderComps);
		RectF devClipBox = null;
		Path devClipPath = null;

		Canvas c = renderComps.canvas;
		Paint p = renderComps.paint;

		p.setXfermode(null);
		p.setPathEffect(null);
		p.setAlpha(255);
		p.setAntiAlias(true);

		if (this.extraParms != null) {
			this.setPaintExtraParms(p, renderComps);
			// A non-marking fill returns before save, so nothing is drawn and the canvas is left
			// unchanged.
			if (getFlag(RO_NONMARKINGFILL))
				return;
		}

		c.save();
		try {
			if (this.encImgObj == null || this.encImgObj.getBitmap() == null) {
				// With no bitmap, a light-grey box is drawn while the load has not failed; after a
				// failed load it is a white box with a grey outline and a red diagonal cross.
				if ((this.flags & IF_FAILEDLOAD) == 0) {
					p.setColor(Color.LTGRAY);
					p.setStyle(Paint.Style.FILL);
					c.drawRect(devBBox, p);
				} else {
					p.setColor(Color.WHITE);
					p.setStyle(Paint.Style.FILL);
					c.drawRect(devBBox, p);
					p.setColor(Color.GRAY);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1);
					c.drawRect(devBBox, p);
					p.setColor(Color.RED);
					c.drawLine(devBBox.left + 1, devBBox.top + 1,
							devBBox.right - 1, devBBox.bottom - 1, p);
					c.drawLine(devBBox.left + 1, devBBox.bottom - 1,
							devBBox.right - 1, devBBox.top + 1, p);
				}
			} else {
				// transform clipping elements to device space
				final float scale = (float) renderComps.scaleNumerator / renderComps.scaleDenominator;
				// The clip box is mapped by hand as x*scale+translate; it clips the canvas only in
				// the plain-draw path, while the soft-mask path uses it to shrink the paint area.
				if (this.userClipBox != null) {
					devClipBox = this.userClipBox.getRectF();
					devClipBox.left = devClipBox.left * scale
							+ renderComps.translateX;
					devClipBox.top = devClipBox.top * scale
							+ renderComps.translateY;
					devClipBox.right = devClipBox.right * scale
							+ renderComps.translateX;
					devClipBox.bottom = devClipBox.bottom * scale
							+ renderComps.translateY;
				}

				if (this.userClipPaths != null) {
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					matrix.postTranslate(renderComps.translateX, renderComps.translateY);

					devClipPath = new Path();
					int	numPaths = this.userClipPaths.length;
					// Each path is transformed into the same devClipPath and clipped in turn, so
					// the canvas clip becomes the intersection of all paths.
					for (int pathCount = 0; pathCount < numPaths; pathCount++) {
						this.userClipPaths[pathCount].transform(matrix, devClipPath);
						c.clipPath(devClipPath);
					}
				}
				
				// handle soft mask image if present
				ImageObj	softMaskImageObj = this.getSoftMaskImageObj();
				// The masked path runs only when the mask object carries a decoded bitmap;
				// otherwise the image is drawn as if unmasked.
				if ( softMaskImageObj != null
						&& softMaskImageObj.encImgObj != null
						&& softMaskImageObj.encImgObj != null
						&& softMaskImageObj.encImgObj.getBitmap() != null ) {
					// make image translucent using soft mask image
					renderSoftMask(renderComps, devBBox, devClipBox, devClipPath, softMaskImageObj);
				}
				else {
					// compute image matrix to devicespace
					Matrix	matrix = new Matrix();
					calcMatrix(this.encImgObj, devBBox, this.transform, renderComps, matrix);

					if (devClipBox != null)
						c.clipRect(devClipBox);
						
					// For tiling, the bitmap is first resampled through the matrix to one tile's
					// size, then a repeating shader fills the whole device box.
					if ((this.flags & IF_TILED) == IF_TILED) {
						Bitmap scaledBitmap = Bitmap.createBitmap(
								this.encImgObj.getBitmap(),
								0, 0, 
								this.encImgObj.getBitmapWidth(),
								this.encImgObj.getBitmapHeight(),
								matrix, true);
						BitmapShader shader = new BitmapShader(scaledBitmap,
								Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						p.setStyle(Paint.Style.FILL);
						p.setShader(shader);
						c.drawRect(devBBox, p);
						p.setShader(null);
						// createBitmap can return the source bitmap itself, which must stay alive,
						// so only a newly made copy is recycled.
						if (scaledBitmap != this.encImgObj.getBitmap())
							scaledBitmap.recycle();
					} else {
						// The colour filter is removed right after the draw because the paint is
						// shared with later objects.
						if (this.encImgObj.getColorMatrixArray() != null) {
							this.setColorMatrix(p, this.encImgObj.getColorMatrixArray());
							c.drawBitmap(this.encImgObj.getBitmap(), matrix, p);
							this.setColorMatrix(p, null);
						} else
							c.drawBitmap(this.encImgObj.getBitmap(), matrix, p);
					}

				}
			}
		} catch (Exception e) {
		}
		c.restore();
	}
	
	/**
	 * Composites the image with its soft mask in 8-row strips: each strip redraws both bitmaps
	 * into small ARGB buffers, replaces image alpha from the mask's green channel and draws the
	 * result into the matching rows of the target.
	 */
	private void renderSoftMask(RenderComps renderComps, RectF devBBox, RectF devClipBox, Path devClipPath, ImageObj	softMaskImageObj) {
		EncImageObj softEncImgObj = softMaskImageObj.encImgObj;
		
		Matrix	imageMatrix = new Matrix();
		calcMatrix(this.encImgObj, devBBox, this.transform, renderComps, imageMatrix);
		Matrix	softMatrix = new Matrix();
		// The mask is fitted with this image's transform, origin and device box, so both bitmaps
		// land on the same pixels whatever their own pixel sizes.
		calcMatrix(softEncImgObj, devBBox, this.transform, renderComps, softMatrix);

		RectF	paintBBoxF = new RectF(devBBox);
		paintBBoxF.intersect(renderComps.devClip.getRectF());
		boolean bPaint = true;
		// RectF.intersect returns false and leaves the rectangle unchanged when there is no
		// overlap, so a clip box disjoint from the paint area skips drawing entirely.
		if ( devClipBox != null )
			bPaint = paintBBoxF.intersect(devClipBox);

		if ( bPaint ) {
			Rect	paintBBox = new Rect();
			paintBBoxF.roundOut(paintBBox);
			if (paintBBox.right > paintBBox.left && paintBBox.bottom > paintBBox.top) {
				final int paintBBoxWidth = paintBBox.right - paintBBox.left;
				final int paintBBoxHeight = paintBBox.bottom - paintBBox.top;
		
				// E.g. a 20-row paint area gives strips of 8, 8 and 4 rows; the buffers are
				// reallocated once, for the last, shorter strip.
				int stripHeight = Math.min(8, paintBBoxHeight);
				int bitmapHeight = stripHeight;
					
				Bitmap softMaskBitmap = Bitmap.createBitmap(paintBBoxWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				Canvas softMaskCanvas = new Canvas(softMaskBitmap);
				// Shifting by the paint area's top-left puts device coordinates at buffer pixel
				// (0,0); after each strip both canvases shift up by its height.
				softMaskCanvas.translate(-paintBBox.left, -paintBBox.top);
				Paint softPaint = new Paint();
				if (softMaskImageObj.encImgObj.getColorMatrixArray() != null)
					setColorMatrix( softPaint,
							softMaskImageObj.encImgObj.getColorMatrixArray());

				Bitmap imageBitmap = Bitmap.createBitmap(paintBBoxWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				Canvas imageCanvas = new Canvas(imageBitmap);
				imageCanvas.translate(-paintBBox.left, -paintBBox.top);
				Paint imagePaint = new Paint();
				if (this.encImgObj.getColorMatrixArray() != null)
					setColorMatrix(imagePaint, this.encImgObj.getColorMatrixArray());
				
				int stripOffset = 0;
				Rect stripBBox = new Rect(paintBBox);
				int[] softMaskLine = new int[paintBBoxWidth];
				int[] imageLine = new int[paintBBoxWidth];
				while (stripOffset < paintBBoxHeight) {
					stripHeight = Math.min(stripHeight, paintBBoxHeight- stripOffset);
					stripBBox.top = paintBBox.top + stripOffset;
					stripBBox.bottom = stripBBox.top + stripHeight;
					if (bitmapHeight != stripHeight) {
						bitmapHeight = stripHeight;
						
						softMaskBitmap.recycle();
						softMaskBitmap = Bitmap.createBitmap(paintBBoxWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						softMaskCanvas.setBitmap(softMaskBitmap);
						
						imageBitmap.recycle();
						imageBitmap = Bitmap.createBitmap(paintBBoxWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						imageCanvas.setBitmap(imageBitmap);
					}

					softMaskBitmap.eraseColor(0);
					softMaskCanvas.drawBitmap(softEncImgObj.getBitmap(),
							softMatrix, softPaint);
					imageCanvas.drawBitmap(this.encImgObj.getBitmap(),
							imageMatrix, imagePaint);

					for (int i=0; i < stripHeight; i++) {
						softMaskBitmap.getPixels(softMaskLine, 0,
								paintBBoxWidth, 0, i, paintBBoxWidth, 1);
						imageBitmap.getPixels(imageLine, 0, paintBBoxWidth, 0,
								i, paintBBoxWidth, 1);
						for (int j = 0; j < paintBBoxWidth; j++) {
							// Mask green becomes image alpha: green 0x40 gives b = 0x4000 and
							// alpha 0x40 after the 16-bit shift, while green 255 keeps the image's
							// own alpha.
							int	b = softMaskLine[j] & 0x0000FF00;
							if (b != 0x0000FF00)
								imageLine[j] = (imageLine[j] & 0x00FFFFFF) | (b << 16);
						}
						imageBitmap.setPixels(imageLine, 0, paintBBoxWidth, 0, i, paintBBoxWidth, 1);
						
						// Cancellation is checked after each row and each strip; a strip
						// interrupted part-way is still drawn, with its remaining rows keeping the
						// image's own alpha.
						if (renderComps.rc != null && renderComps.rc.isCancelled())
							break;
					}

					// paint image strip over current canvas position
					renderComps.canvas.drawBitmap(imageBitmap, null, stripBBox, renderComps.paint);
					softMaskCanvas.translate(0, -stripHeight);
					imageCanvas.translate(0, -stripHeight);
					stripOffset += stripHeight;

					if (renderComps.rc != null && renderComps.rc.isCancelled())
						break;
				} 
				softMaskBitmap.recycle();
				imageBitmap.recycle();
			}
		}
	}

	private void calcMatrix(EncImageObj encImgObj, RectF devBBox, float[] transform, RenderComps renderComps, Matrix matrix) {
		final float scale = (float) renderComps.scaleNumerator / renderComps.scaleDenominator;
		final Matrix tempMatrix = new Matrix();
		// RM_OTHER builds the affine matrix directly: each transform entry is divided by 100 and
		// by the bitmap width (x column) or height (y column), then multiplied by the scale. E.g.
		// entry 0 of 30000 with width 300 and scale 1 gives 1.0. ulx and uly become the device
		// translation, and devBBox and tile size are ignored.
		if (encImgObj.rotationMirror == RM_OTHER) {
			float[] values = new float[9];
			values[Matrix.MSCALE_X] = transform[0] / 100f / encImgObj.getBitmapWidth() * scale;
			values[Matrix.MSKEW_Y] = transform[1] / 100f / encImgObj.getBitmapWidth() * scale;
			values[Matrix.MSKEW_X] = transform[2] / 100f / encImgObj.getBitmapHeight() * scale;
			values[Matrix.MSCALE_Y] = transform[3] / 100f / encImgObj.getBitmapHeight() * scale;
			values[Matrix.MTRANS_X] = this.ulx * scale + renderComps.translateX;
			values[Matrix.MTRANS_Y] = this.uly * scale + renderComps.translateY;
			values[8] = 1;
			matrix.setValues(values);
		} else {
			// Other codes rotate or mirror the bitmap rectangle about the origin, e.g. a 200x100
			// bitmap rotated 90 degrees bounds to (-100, 0, 0, 200); RM_NONE leaves the identity.
			if (encImgObj.rotationMirror == RM_ROT90) // rot90
				tempMatrix.setRotate (90.0f);
			else if (encImgObj.rotationMirror == RM_ROT270)	// rot270
				tempMatrix.setRotate(270.0f);
			else if (encImgObj.rotationMirror == RM_MIRVERT)	// mirvert
				tempMatrix.setScale(1, -1);
			else if (encImgObj.rotationMirror == RM_MIRHOR)	// mirhor
				tempMatrix.setScale(-1, 1);

			RectF transBBox = new RectF(0.0f, 0.0f, encImgObj.getBitmapWidth(), encImgObj.getBitmapHeight());
			tempMatrix.mapRect(transBBox);
			final XYDimension tileSize = this.getTileSize();
			// The rotated bounds are stretched onto one tile at the origin, scaled to device
			// units, when a tile size exists, and onto the device box otherwise.
			if (tileSize != null) {
				RectF tileBBox = new RectF(0.0f, 0.0f, tileSize.width * scale, tileSize.height * scale);
				matrix.setRectToRect(transBBox, tileBBox, Matrix.ScaleToFit.FILL);
			} 
			else
				matrix.setRectToRect(transBBox, devBBox, Matrix.ScaleToFit.FILL);
			// preConcat applies the rotation or mirror to bitmap points before the fit, so the
			// rectangle being fitted is the rotated one.
			matrix.preConcat(tempMatrix);
		}

	}
}
