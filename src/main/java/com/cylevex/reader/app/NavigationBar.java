/*
 * Draws a horizontal strip of page thumbnails for a RenderView, with one enlarged thumbnail
 * marking the current page, and turns touches along the strip into page numbers. onSizeChanged
 * derives every thumbnail size from the view height. calcLayout fits as many normal thumbnails as
 * the width allows and centres them. onDraw draws the sampled pages, then the enlarged one, and
 * gives the renderer the new list of visible pages when their count changes. Touches update
 * curPageNum and notify the listener with fromUser true. Nothing is drawn or sized until init
 * supplies the RenderView.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.RenderComps;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYDimension;
import com.cylevex.reader.render.XYRect;

import java.util.Hashtable;
import java.util.Vector;

public class NavigationBar extends View
{
	public interface OnNavigationBarChangeListener
	{
		void onNavigationBarChanged(NavigationBar navBar, int pageNum, boolean fromUser);
	}

	private class Thumbnail
	{
		public Thumbnail(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
		
		public int width;
		public int height;
	}
	
	/**
	 * Inner padding; only left and right feed the strip layout, while top and bottom size the
	 * enlarged thumbnail.
	 */
	private Rect margins;
	private int thumbHeightNormal;
	private int thumbWidthNormal;
	private int thumbSpacing;
	private int thumbHeightEnlarged;
	private int thumbWidthEnlarged;
	/**
	 * 1-based page number that the enlarged thumbnail tracks.
	 */
	private int curPageNum;

	private RenderView renderView;
	/**
	 * Page sizes at 72 dpi keyed by page number, used only for aspect ratio, so each page's
	 * dimensions are asked for once.
	 */
	private Hashtable<Integer, Thumbnail> thumbCache = new Hashtable<Integer, Thumbnail>();
	
	private OnNavigationBarChangeListener listener;
	
	public NavigationBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		margins = new Rect();

		// Use a software layer on API 11 and later.
		if (Build.VERSION.SDK_INT >= 11) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Half the extra width of the enlarged thumbnail. The strip is inset by this on both sides so
	 * the enlarged thumb can overhang the first or last normal thumb without leaving the margins.
	 */
	private int calcIndent()
	{
		return (thumbWidthEnlarged - thumbWidthNormal) / 2;
	}

	/**
	 * Fills rect with a vertically centred strip and returns how many thumbnails fit, capped at
	 * the page count. For example, a usable width of 500 with 30-pixel thumbs and 5-pixel spacing
	 * gives 14 thumbs, 485 pixels wide, so each side moves in by 7. With no RenderView, it returns
	 * 0 and leaves rect untouched.
	 */
	private int calcLayout(Rect rect, int indent)
	{
		int thumbCount = 0;

		if (renderView != null)
		{
			rect.left = margins.left + indent;
	       	rect.top = (getHeight() - thumbHeightNormal) / 2;
	       	rect.right = getWidth() - margins.right - indent;
	       	rect.bottom = rect.top + thumbHeightNormal;

			int numPages = renderView.getNumPages();
	
			thumbCount = Math.min(rect.width() / (thumbWidthNormal + thumbSpacing), numPages);
			int actualWidth = (thumbCount * (thumbWidthNormal + thumbSpacing)) - thumbSpacing;
	
			int dx = (rect.width() - actualWidth) / 2;
			rect.left += dx;
			rect.right -= dx;
		}

		return thumbCount;
	}

    /**
     * Maps x linearly onto pages: at or left of the strip gives page 1, and at or right of it
     * gives the last page. For example, with left 20, width 400 and 101 pages, x=220 gives
     * round(200*100/400)+1 = 51.
     */
    private int calcPageHit(MotionEvent event)
    {
    	int pageNum;
    	
    	if (renderView == null)
    	{
    		pageNum = curPageNum;
    	}
    	else
    	{
			Rect rect = new Rect();
			int indent = calcIndent();
			calcLayout(rect, indent);

			int numPages = renderView.getNumPages();

			float x = event.getX();
			if (x <= rect.left)
			{
				pageNum = 1;
			}
			else if (x >= rect.right)
			{
				pageNum = numPages;
			}
			else
			{
				pageNum = Math.round((x - rect.left) * (float)(numPages - 1) / (float)rect.width()) + 1;
			}
    	}

    	return pageNum;
   	
    }

	/**
	 * Renders the page's annotation objects scaled from the page's user-space width to the
	 * thumbnail width. The canvas is translated to rect's top-left corner and then translated
	 * back, so later drawing is unaffected.
	 */
	private void drawAnnotations(Canvas canvas, Rect rect, int pageNum)
	{
		RenderState rs = renderView.getRenderState();
	
		Vector<RenderObj> annotObjs = rs.pdfRender.getAnnotList().getRenderObjs(pageNum);
		int numObjs = annotObjs.size();
		if (numObjs == 0)
		{
			return;
		}
	
		Paint paint = new Paint();
		RenderComps renderComps = new RenderComps(canvas, paint, null);
		// Very large clip, so no annotation is clipped inside the thumbnail.
		XYRect clipRect = new XYRect(0, 0, 10000, 10000);
	
		XYRect r = rs.rc.getUserRect(pageNum, false);
	
		renderComps.setParms(rect.width(), r.width, 0, 0, clipRect, new ColorMode());
	
		canvas.translate(rect.left, rect.top);
		for (int i = 0; i < numObjs; i++)
		{
			RenderObj ro = annotObjs.elementAt(i);
			ro.render(renderComps);
		}
		canvas.translate(-rect.left, -rect.top);
	}

	/**
	 * Fits the page's aspect ratio inside rect, centred, and draws the renderer's bitmap if it has
	 * one that is not recycled; otherwise it fills with light grey. The outline is light grey for
	 * strip thumbnails (valid true) and dark grey for the enlarged one.
	 */
	private void drawThumbnail(Canvas canvas, Paint paint, Rect rect, int pageNum, boolean valid)
	{
		if (renderView == null)
		{
			return;
		}
	
		RenderState rs = renderView.getRenderState();
	
		Thumbnail thumbnail = thumbCache.get(pageNum);
		if (thumbnail == null) 
		{
            XYDimension dim = rs.pdfRender.getPageDimensions(pageNum, 72, 72);
			thumbnail = new Thumbnail(dim.width, dim.height);
			thumbCache.put(pageNum, thumbnail);
		}

		// For example, a 612x792 page in a 30x40 rect scales by min(0.049, 0.0505) = 0.049, giving
		// about 30x38.8, centred with dy of about 0.6.
		float bitmapScale = Math.min((float)rect.width() / (float)thumbnail.width, (float)rect.height() / (float)thumbnail.height);
		float scaledWidth = thumbnail.width * bitmapScale;
		float scaledHeight = thumbnail.height * bitmapScale;
		RectF destRect = new RectF(rect.left, rect.top, (rect.left + scaledWidth), (rect.top + scaledHeight));
		float dx = (rect.width() - scaledWidth) / 2;
		float dy = (rect.height() - scaledHeight) / 2;
		destRect.offset(dx, dy);

		boolean thumbnailOK = false;
	
		Bitmap bitmap = rs.pdfRender.getThumbnailBitmap(pageNum);
		if (bitmap != null)
		{
			RectF sourceRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.setRectToRect(sourceRect, destRect, Matrix.ScaleToFit.FILL);
			paint.setFilterBitmap(true);

			// The isRecycled check and the draw happen under the bitmap's lock, so code holding
			// the same lock cannot recycle it between the two.
			synchronized (bitmap)
			{
				if (!bitmap.isRecycled())
				{
					canvas.drawBitmap(bitmap, matrix, paint);
					drawAnnotations(canvas, rect, pageNum);
					thumbnailOK = true;
				}
			}
		}

		if (!thumbnailOK)
		{
			paint.setColor(Color.LTGRAY);
			paint.setStyle(Style.FILL);
			canvas.drawRect(destRect, paint);
		}

		paint.setColor(valid ? Color.LTGRAY : Color.DKGRAY);
		paint.setStyle(Style.STROKE);
		canvas.drawRect(destRect, paint);
	}

    public void init(RenderView rv)
	{
		renderView = rv;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{		
		// Nothing is drawn before init, or while no document is loaded.
		if (renderView == null) return;
		RenderState rs = renderView.getRenderState();

		if (rs == null || !rs.docLoaded || rs.pdfRender == null)
		{
			return;
		}

		Rect layout = new Rect();
		int indent = calcIndent();
		int numPages = renderView.getNumPages();
		int thumbCount = calcLayout(layout, indent);

		// Collect the visible thumbnail pages when their count changed.
		int[] curThumbArray = null;
		// The array is built only when the renderer's count differs, so the renderer's list is
		// replaced only when the layout changes.
		if (rs.pdfRender.getThumbnailArrayCount() != thumbCount)
		{
			curThumbArray = new int[thumbCount];
		}


		Paint p = new Paint();
		p.setAntiAlias(true);

		Rect r = new Rect(layout.left, layout.top, (layout.left + thumbWidthNormal), (layout.top + thumbHeightNormal));

		// First draw inactive thumbs.

		for (int i = 1; i <= thumbCount; i++)
		{
			int pageNum;
			if (i == 1)
			{
				pageNum = 1;
			}
			else
			{
				// Pages are sampled evenly. For example, with 100 pages and 8 thumbs, i=2 gives 25
				// and i=8 gives 100, and the first slot is pinned to page 1.
				pageNum = Math.round((float)i * numPages / (float)thumbCount);
			}

			drawThumbnail(canvas, p, r, pageNum, true);
			r.offset(thumbWidthNormal + thumbSpacing, 0);

			if (curThumbArray != null)
			{
				curThumbArray[i - 1] = pageNum;
			}
		}

		// Next draw active thumb.

		int maxWidth = layout.width() + indent * 2;
		// The enlarged thumb slides over the full inset width minus its own width, in proportion
		// to (curPageNum-1)/(numPages-1). For example, a width of 494 and a thumb of 40 give 454;
		// page 51 of 101 then sits 227 pixels from the left, and page 1 stays at the left edge.
		int dxPixels = maxWidth - thumbWidthEnlarged;

		int left = layout.left - indent;
		if (curPageNum > 1)
		{
			left += (curPageNum - 1) * dxPixels / (numPages - 1);
		}

		int top = (getHeight() - thumbHeightEnlarged) / 2;

		r.set(left, top, (left + thumbWidthEnlarged), (top + thumbHeightEnlarged));
		drawThumbnail(canvas, p, r, curPageNum, false);

		// Pass the new list of visible thumbnails to the renderer.
		if (curThumbArray != null)
		{
			rs.pdfRender.setThumbnailArray(curThumbArray);
		}
	}

	/**
	 * Sizes are derived from height with integer division. For example, h=60 with 6-pixel margins
	 * gives an enlarged thumb of 48 high and 48*85/110 = 37 wide, a normal thumb of 36x27, and
	 * spacing of 5.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{		
		if (renderView == null) return;

		margins.left = margins.right = Utils.calcScaledPixelSize(getContext(), 10);
		margins.top = margins.bottom = Utils.calcScaledPixelSize(getContext(), 6);

		thumbHeightEnlarged = h - margins.top - margins.bottom;

		thumbWidthEnlarged = thumbHeightEnlarged * 85 / 110;

		thumbHeightNormal = thumbHeightEnlarged * 3 / 4; 
		thumbWidthNormal = thumbWidthEnlarged * 3 / 4;
		thumbSpacing = (thumbWidthEnlarged - thumbWidthNormal) / 2;

		// Set size to be used for retrieving thumbnail bitmaps.
		RenderState rs = renderView.getRenderState();
		rs.pdfRender.setThumbnailBitmapSize(4096);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Each event is consumed. Down, move and up report only when the hit page changes, so a
		// drag notifies once per new page.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				int pageNum = calcPageHit(event);
				if (pageNum != curPageNum)
				{
					curPageNum = pageNum;
					postInvalidate();
					if (listener != null)
					{
						listener.onNavigationBarChanged(this, pageNum, true);
					}
				}
				break;
		}
		
		return true;
	}

	/**
	 * Does not invalidate; OverlayBars.updateViews posts the redraw after calling this.
	 */
	public void setCurPageNum(int pageNum)
	{
		curPageNum = pageNum;
	}

	public void setOnNavigationBarChangeListener(OnNavigationBarChangeListener l)
	{
		listener = l;
	}
}
