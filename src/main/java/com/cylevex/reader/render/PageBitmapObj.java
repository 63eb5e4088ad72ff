/*
 * Owns a page bitmap in RGB_565 format, along with its canvas and paint, through a RenderComps.
 * The bitmap is sized from the page dimensions and a pixel budget. adjustBitmapSize must run
 * before any render call, because each render dereferences renderComps. The chosen scale converts
 * between bitmap pixels and the width passed to setParms. The render methods draw a list of render
 * objects, a slice of one, or another page's bitmap into this one.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Vector;

public class PageBitmapObj {
	private boolean finished;
	private int pageNum, width, height, scale;
	private ColorMode colorMode = new ColorMode();
	private RenderComps renderComps;

	public void adjustBitmapSize(int pageNumA, int maxPageBitmapSize, int pageWidthA,
			int pageHeightA, ColorMode colorModeA) {
		this.pageNum = pageNumA;

		boolean bRetry = true;
		int count = 0;
		int maxImageSize = maxPageBitmapSize;
		// On OutOfMemoryError the budget shrinks by three quarters, for up to five tries: 1000000,
		// then 750000, then 562500.
		while (bRetry && count < 5) {
			bRetry = false;

			try {
				int[] scaling = calculateScaling(pageWidthA, pageHeightA,
						maxImageSize);
				scale = scaling[0];
				int width = scaling[1];
				int height = scaling[2];

				// An existing bitmap is reused only when present and of the same size.
				if (renderComps == null
						|| (renderComps != null && renderComps.bitmap == null)
						|| width != this.width || height != this.height) {
					// The old objects are recycled before allocating, so their memory can be
					// reclaimed first.
					if (renderComps != null)
						renderComps.recycleObjs();

					this.width = width;
					this.height = height;

					Bitmap pageBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
					Canvas pageCanvas = new Canvas(pageBitmap);
					Paint pagePaint = new Paint();
					renderComps = new RenderComps(pageCanvas, pagePaint, pageBitmap);
				}
			} catch (OutOfMemoryError e) {
				bRetry = true;
				count++;
				maxImageSize = maxImageSize * 3 / 4;
			} catch (Exception e) {
			}
		}
		colorMode = colorModeA;
		// The bitmap is cleared even when it was reused, so old content is wiped with the new
		// background.
		clearPageBitmap(); // make sure bmap is initialized with color mode
							// background color
	}

	// Picks a scale so that the page's total pixel area stays within
	// maxImageSizeA; the scale is clamped to 1..200.
	public static int[] calculateScaling(int pageWidthA, int pageHeightA,
			int maxImageSizeA) {
		int[] scaling = new int[3];
		// For a 30000 x 30000 page, size = 300 * 300 = 90000. With a budget of 22500, the scale is
		// 300 * sqrt(0.25) = 150, which gives 150 x 150 pixels, exactly the budget. A side under
		// 100 makes size 0, so the quotient is infinite and the scale clamps to 200.
		int size = (pageWidthA / 100) * (pageHeightA / 100);
		scaling[0] = Math.max(1, Math.min(200, (int) (300 * Math.sqrt((double) maxImageSizeA / size))));
		// Pixel size is scale * page size / 30000.
		scaling[1] = (scaling[0] * pageWidthA) / 30000;
		scaling[2] = (scaling[0] * pageHeightA) / 30000;
		return scaling;
	}

	public void clearPageBitmap() {
		if (renderComps != null && renderComps.canvas != null) {
			renderComps.canvas.drawColor(colorMode.backColor);
		}
	}
	
	public Bitmap getPageBitmap() {
		return renderComps != null ? renderComps.bitmap : null;
	}

	public int getPageNum() {
		return pageNum;
	}

	// Scales the other page's bitmap to fill this one.
	public void render(PageBitmapObj pageBitmapObjA) {
		// FILL stretches x and y separately, so the source is fitted to this bitmap's full size.
		renderComps.canvas.save();

		renderComps.paint.setFilterBitmap(true);
		renderComps.paint.setAntiAlias(true);
		
		Bitmap srcBitmap = pageBitmapObjA.getPageBitmap();
		RectF srcRect = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		RectF dstRect = new RectF(0, 0, this.width, this.height);

		Matrix matrix = new Matrix();
		matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
		
		renderComps.canvas.drawBitmap(srcBitmap, matrix, renderComps.paint);
		renderComps.canvas.restore();
	}

	public void render(Vector<RenderObj> objsA) {
		try {
			XYRect clipRect = new XYRect(0, 0, this.renderComps.bitmap.getWidth(), this.renderComps.bitmap.getHeight());
			this.renderComps
					.setParms(clipRect.width, (clipRect.width * 300) / scale, 0, 0, clipRect, colorMode);

			// render objs to painter
			int numObjs = objsA.size();
			// Any exception ends the pass silently, so the objects after the failing one are not
			// drawn.
			for (int i = 0; i < numObjs; i++) {
				RenderObj ro = objsA.elementAt(i);
				ro.render(this.renderComps);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The range firstObj..lastObj includes both ends.
	 */
	public void render(Vector<RenderObj> objsA, int firstObj,
			int lastObj, boolean bDumpAll, PDFObserver  pdfObserver) {
		try {
			XYRect clipRect = new XYRect(0, 0, this.renderComps.bitmap.getWidth(), this.renderComps.bitmap.getHeight());
			this.renderComps
					.setParms(clipRect.width, (clipRect.width * 300) / scale, 0, 0, clipRect, colorMode);

			// render objs to painter
			for (int i = firstObj; i <= lastObj; i++) {
				RenderObj ro = objsA.elementAt(i);

				if (!(ro instanceof ImageObj)) {
					ro.render(this.renderComps);
					// In bDumpAll mode the bitmaps are released right after drawing.
					if (bDumpAll) ro.clearBitmaps();
				} else {
					ImageObj imageObj = (ImageObj) ro;
					if (imageObj.encImgObj != null) {
						// An image without a bitmap is decoded here only in bDumpAll mode, at its
						// bounding box size.
						if (imageObj.encImgObj.getBitmap() == null && bDumpAll) {
							try {
								// render temp image for this page
								EncodedImage encImg = imageObj.encImgObj
										.makeEncodedImage(
												pdfObserver,
												imageObj.userBBox.width,
												imageObj.userBBox.height,
												1, 1, 0, 0);
								imageObj.encImgObj.setEncodedImage(encImg);
								// A null result is flagged as a failed load.
								if (encImg == null)
									imageObj.flags |= ImageObj.IF_FAILEDLOAD; // encoding failed
							} catch (Exception ex) {
							}
						}

						// Images that still have no bitmap are skipped.
						if (imageObj.encImgObj.getBitmap() != null) {
							ro.render(this.renderComps);
							if (bDumpAll) ro.clearBitmaps(); // save memory for subsequent renderings
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public ColorMode getColorMode() {
		return colorMode;
	}
	
	public void setColorMode(ColorMode colorModeA) {
		colorMode = colorModeA;
	}

	public RenderComps getRenderComps() {
		return renderComps;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public int getScale() {
		return scale;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finishedA) {
		finished = finishedA;
	}

}
