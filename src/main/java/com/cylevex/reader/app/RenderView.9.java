package com.cylevex.reader.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfTextBoxAnnot;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback 
{
	    private boolean surfaceValid;
	    private RenderState rs;
	    private Toolbar toolbar;
	    private SurfaceHolder holder;
    	
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    	{
	    	private Point	touchZoomCenterPt	= new Point();
	        private int		touchZoomMinLevel;
	        private int		touchZoomMaxLevel;
	        private int		touchZoomCurrentLevel;
	        
			@Override
    	    public boolean onScale(ScaleGestureDetector detector) 
    		{
				float scaleFactor = detector.getScaleFactor();

				// The level is scaled multiplicatively each callback and rounded, e.g. level 100
				// with factor 1.1 becomes 110, then it is clamped to the range set in
				// onScaleBegin.
				touchZoomCurrentLevel = (int) Math.round(touchZoomCurrentLevel * scaleFactor);
				if (touchZoomCurrentLevel < touchZoomMinLevel) 
					touchZoomCurrentLevel = touchZoomMinLevel;
				else if (touchZoomCurrentLevel > touchZoomMaxLevel) 
					touchZoomCurrentLevel = touchZoomMaxLevel;
				
				if (rs.readMode)
				{
					if (touchZoomCurrentLevel != rs.readingLevel)
					{
						// In Reader mode recalculate the view and render immediately
						calcView(true,  touchZoomCurrentLevel,  null,  0);
						rs.rc.reset(true);
						rs.rc.drawPages(null,  rs.scroll,  getPageMsg(),  true);
					}
				}
				else
				{
					if (touchZoomCurrentLevel != rs.zoomLevel)
					{
						// Zoom around the gesture's center point without re-rendering the pages;
						// the full render happens when the gesture ends
						Point pt = getScreenPoint(rs.pageNum, touchZoomCenterPt.x, touchZoomCenterPt.y);
						calcView(false, touchZoomCurrentLevel, new XYPoint(pt.x, pt.y), 3);
						invalidate();
					}
				}
    			return true;
    		}
   			
			@Override
        	public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				longPressHandler.removeMessages(0);	// Cancel any pending long press
				XYPoint centerPt = new XYPoint((int) detector.getFocusX(), (int) detector.getFocusY());
				int pageNum = rs.rc.getPageFromPoint(centerPt);
				// The page under the gesture focus becomes the current page first, so the center
				// point below is taken relative to that page.
				if (pageNum != rs.pageNum)
					gotoPage(pageNum,  null,  false,  true);
				touchZoomCenterPt = getPagePoint(rs.pageNum, centerPt.x, centerPt.y);

			    if (rs.readMode)
			    {
			    	touchZoomMinLevel = rs.readingLevels[0];
			    	touchZoomMaxLevel = rs.readingLevels[rs.readingLevels.length - 1];
			    	touchZoomCurrentLevel = rs.readingLevel;
			    }
			    else
			    {
			    	touchZoomMinLevel = rs.rc.calcFitPageZoomLevel();
				    touchZoomMaxLevel = rs.zoomLevels[rs.zoomLevels.length - 1];
				    
			    	// In fling-to-page mode zooming out stops at the level that fits the current
			    	// page, which may be above the all-pages fit level.
			    	if (inFlingToPageMode())
				    	touchZoomMinLevel = Math.max(touchZoomMinLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
			    	touchZoomCurrentLevel = getZoomLevel();
			    }
			    
	        	return true;
	        }
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) 
			{
				// Render at full resolution once the gesture is completed
				post(new Runnable() {
		            @Override
		            public void run() {
						rs.rc.reset(true);
		    			invalidate();
		            }
				});					
			}
    	};
    
    public ObjectSelector 	selector;
    
    	private Context 			ctx;
    	private Resources 			res;
    
    	private int 				selectionMode       = 0;
    	private int 				selectionTool 	 	= 0;
    	private String				selectionText		= null;
    	private Point				selectionPtEvent	= new Point();
    	private Point 				selectionPtOffset	= new Point();

    	private Handler invalidateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) 
				{ invalidate(); }
    	};
    
	public void showFontSizePicker()
	{
		PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
        if (!(annot instanceof PdfTextBoxAnnot))
        	return;

        String[] items = 
        {	res.getString(R.string.cer_misc_8_point),
        	res.getString(R.string.cer_misc_9_point),
        	res.getString(R.string.cer_misc_10_point),
        	res.getString(R.string.cer_misc_12_point),
        	res.getString(R.string.cer_misc_14_point),
        	res.getString(R.string.cer_misc_16_point),
        	res.getString(R.string.cer_misc_18_point),
        	res.getString(R.string.cer_misc_20_point),
        	res.getString(R.string.cer_misc_24_point) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.cer_menu_font_size);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	int size;
		    	// Each case index must match the order of the items array above; any other index
		    	// falls back to 12 point.
		    	switch (item) 
		    	{
		    		case 0: size = 8; break;
		    		case 1: size = 9; break;
		    		case 2: size = 10; break;
		    		case 3: size = 12; break;
		    		case 4: size = 14; break;
		    		case 5: size = 16; break;
		    		case 6: size = 18; break;
		    		case 7: size = 20; break;
		    		case 8: size = 24; break;
					default: size = 12; break;
		    	}
			    Prefs.setTextBoxFontSize(getContext(), size);
		        ((PdfTextBoxAnnot)annot).setFontSize(size);
				selector.refresh();
				redrawAnnotations();
		    }
		});       
		AlertDialog dlg = builder.show();
		dlg.setCanceledOnTouchOutside(true);
	}
	
	public void showNoteDialog()
	{
		String text;
		// With a selection tool active, a note already entered for the pending selection is shown
		// before the selected text.
		if (selectionTool != 0)
			text = (selectionText != null) ? selectionText : getSelectedText();
		else
			text = selector.getText();
		if (text == null)		// if annot has no text, try getting selected text
			text = getSelectedText();

		NoteDialog dlg = new NoteDialog(getContext(), text, false, new NoteDialog.OnNoteChangeListener()
		{
			@Override
			public void onNoteChange(String note)
			{
				if (selectionTool != 0)
					selectionText = note;
				else
					selector.setText(note);
			}
		});
		
		dlg.show();
	}

	public void setSelectionTool(int tool)
	{
		selectionTool = tool;
	}
	
	public void setDrawMode(int mode)
	{
		// Permission and read-only checks come first, so a refused request leaves the current
		// selector and toolbar untouched.
		if (!rs.pdfRender.allowAnnotationEdits())
			{ Utils.showAlertDlg(ctx,  R.string.cer_security_comments,  false);  return; }
		
		if (!passesReadOnlyCheck())
			return;
		
		// Any current action is ended and the toolbar hidden before the new tool replaces the
		// selector.
		finishActionMode();
		toolbar.show(false);
		
		if (mode == 0)
			selector = new ObjectSelector(this);
		else if (mode == 2)
			selector = new FreehandTool(this);
		else if (mode == 1)
			selector = new PointSelector(this,  null, new ObjectSelector.OnSelectedListener() { @Override public void onSelected(ObjectSelector selector) 
				{ addAnnotation(1, res.getString(R.string.cer_menu_sticky_note)); }} );
		else if (mode == 8)
		{
			// Modes 8, 9 and 10 keep the current selector and only switch to selection mode 4 with
			// tool 1, 2 or 3, clearing the stored touch points.
			selectionMode = 4;
			selectionTool = 1;
			selectionPtEvent.set(0,0);
			selectionPtOffset.set(0,0);
		}
		else if (mode == 9)
		{
			selectionMode = 4;
			selectionTool = 2;
			selectionPtEvent.set(0,0);
			selectionPtOffset.set(0,0);
		}
		else if (mode == 10)
		{
			selectionMode = 4;
			selectionTool = 3;
			selectionPtEvent.set(0,0);
			selectionPtOffset.set(0,0);
		}
		else if (mode == 3)
		{
			selector = new RectSelector(this, 0, 
											Prefs.getDrawingWidth(getContext()), 
											Prefs.getDrawingColor(getContext()), 
											Prefs.getDrawingFillColor(getContext()), new ObjectSelector.OnSelectedListener() { @Override public void onSelected(ObjectSelector selector) 
										    	{ addAnnotation(12, getResources().getString(R.string.cer_misc_rectangle)); }});
		}
		else if (mode == 4)
		{
			selector = new RectSelector(this, 1, 
											Prefs.getDrawingWidth(getContext()), 
											Prefs.getDrawingColor(getContext()), 
											Prefs.getDrawingFillColor(getContext()), new ObjectSelector.OnSelectedListener() { @Override public void onSelected(ObjectSelector selector) 
											   	{ addAnnotation(13, getResources().getString(R.string.cer_misc_oval)); }});
		}
		else if (mode == 5)
		{
			selector = new RectSelector(this, 2, 
											Prefs.getDrawingWidth(getContext()), 
											Prefs.getDrawingColor(getContext()), 
											0, new ObjectSelector.OnSelectedListener() { @Override public void onSelected(ObjectSelector selector) 
										    	{ addAnnotation(10, getResources().getString(R.string.cer_misc_line)); }});
		}
		else if (mode == 6)
		{
			selector = new RectSelector(this, 3, 
							Prefs.getDrawingWidth(getContext()), 
							Prefs.getDrawingColor(getContext()), 
							0, new ObjectSelector.OnSelectedListener() { @Override public void onSelected(ObjectSelector selector) 
										    	{ addAnnotation(11, getResources().getString(R.string.cer_misc_line)); }});
		}
		else if (mode == 7)
		{
			selector = new RectSelector(this, 0, 
									Prefs.getTextBoxBorderWidth(getContext()), 
									Prefs.getTextBoxColor(getContext()), 
									Prefs.getTextBoxFillColor(getContext()), new ObjectSelector.OnSelectedListener() { @Override public void onSelected(ObjectSelector selector) 
												    	{ addAnnotation(7, getResources().getString(R.string.cer_misc_text_box)); }} );
		}
	}

	public void showAnnotDeleteDialog()
	{
		if (!rs.pdfRender.allowAnnotationEdits())
		{
			Utils.showAlertDlg(ctx,  R.string.cer_security_comments,  false);
			return;
		}
		// Type 4 deletes the selected annotation from the document; type 3 or an active selection
		// tool only discards the pending selection or drawing.
		if (selector.type() == 4)
		{
			if (Prefs.getConfirmBeforeDeletingComments(ctx))
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
				dlg.setTitle(R.string.cer_app_name);
				dlg.setMessage(res.getString(R.string.cer_confirm_delete_comment));
				dlg.setPositiveButton(R.string.cer_misc_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						try
						{
							PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
							rs.pdfRender.getAnnotList().removeAnnotObj(annot);
							finishActionMode();
							redrawAnnotations();
						}
						catch (Exception e)
							{  Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false); }
					}});
				dlg.setNegativeButton(R.string.cer_misc_no, null);
				dlg.show();
			}
			else
			{
				try
				{
					PdfAnnot annot = ((AnnotSelector)selector).getAnnot();
					rs.pdfRender.getAnnotList().removeAnnotObj(annot);
					finishActionMode();
					redrawAnnotations();
				}
				catch (Exception e)
					{  Utils.showAlertDlg(ctx, R.string.cer_err_operation_failed, false); }
			}
		}
		else if ((selectionTool != 0) || selector.type() == 3)	// Undo selection
		{
			if (Prefs.getConfirmBeforeDeletingComments(ctx))
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
				dlg.setTitle(R.string.cer_app_name);
				dlg.setMessage(res.getString(R.string.cer_confirm_delete_comment));
				dlg.setPositiveButton(R.string.cer_misc_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	    				cancelSelection(true);
						finishActionMode();
					}});
				dlg.setNegativeButton(R.string.cer_misc_no, null);
				dlg.show();
			}
			else
			{
				cancelSelection(true);
				finishActionMode();
			}
		}
	}
	
	private XYRect getDrawingPathBBox()
	{
		// Returns null unless the freehand tool holds at least one path. Width and height are max
		// minus min, so a single point gives a zero-size rect.
		if (selector.type() == 3)
		{
			Vector<Vector<XYPoint>>drawingPaths = ((FreehandTool)selector).getDrawingPaths();
			if (!drawingPaths.isEmpty())
			{
				int xMin = Integer.MAX_VALUE;
				int yMin = Integer.MAX_VALUE;
				int xMax = Integer.MIN_VALUE;
				int yMax = Integer.MIN_VALUE;
		        Iterator<Vector<XYPoint>> iter = drawingPaths.iterator();
		        while (iter.hasNext())
				{
		        	Vector<XYPoint> v = iter.next();
		        	Iterator<XYPoint> iter2 = v.iterator();
		        	while (iter2.hasNext())
					{
		        		XYPoint point = (XYPoint)iter2.next(); 
		        		if (xMin > point.x)
		        			xMin = point.x;
		        		if (yMin > point.y)
		        			yMin = point.y;
		        		if (xMax < point.x)
		        			xMax = point.x;
		        		if (yMax < point.y)
		        			yMax = point.y;
					}
				}
		        
		        return new XYRect(xMin,  yMin,  xMax - xMin,  yMax - yMin);
			}
		}
		
		return null;
	}
	
	public void redrawAnnotations()
	{
		if (rs.readMode)	// Update the reflowed annotation text
			rs.pdfRender.makeReflowAnnotationBlocks(rs.pageNum,  rs.rc.hDevDPI,  rs.rc.hUserDPI);
	    rs.rc.reset(true);
	    rs.rc.drawPages(null,  rs.scroll, getPageMsg(), true);
		updateSiblingViews(true);
	}
	
	public void undoEdit()
	{
		if (selector.type() == 3)
		{
			Vector<Vector<XYPoint>>drawingPaths = ((FreehandTool)selector).getDrawingPaths();
			if (!drawingPaths.isEmpty())
			{
				// Removes only the most recent stroke; removing the last one ends the action mode
				// instead of redrawing.
				drawingPaths.removeElementAt(drawingPaths.size() - 1);
				
				if (drawingPaths.isEmpty())  
					finishActionMode(); 
				else
					invalidate();
			}
		}
	}

	private Stack<HistoryInfo> 	history 		= new Stack<HistoryInfo>();
	private boolean 			historyEnabled;
	private long				lastInvalidateTime;
	private int activeLink = -1;
	
	private void saveHistory()
	{
		if (historyEnabled)
		{
			XYRect	devRect = rs.rc.getDevRect(rs.pageNum);
			// Scroll is stored relative to the page's device rect, so navigateBack can restore the
			// position once the page is laid out again.
			XYPoint scrollPt = new XYPoint(rs.scroll.x - devRect.x, rs.scroll.y - devRect.y);
			// The level saved depends on the mode: reading level in read mode, zoom level
			// otherwise.
			history.push(new HistoryInfo(rs.pageNum, rs.readMode, (rs.readMode ? rs.readingLevel : rs.zoomLevel), scrollPt, activeLink));
		}
	}
	
	private void navigateBack()
	{
		if (historyEnabled)
		{
			// Stack.pop throws EmptyStackException on an empty history, so callers must have saved
			// at least one entry.
			HistoryInfo hi = history.pop();
			// Mode and level are restored before gotoPage so the page is laid out at the saved
			// level.
			rs.readMode = hi.readMode;
			if (rs.readMode)
			{
				rs.readingLevel = hi.viewLevel;
				rs.location.set(7,  new XYPoint(hi.scroll),  0);
			}
			else
				rs.zoomLevel = hi.viewLevel;
				
			gotoPage(hi.pageNum, hi.scroll, false, true);
			activeLink = hi.activeLink;
			invalidate();
		}
	}

	// Draws directly onto the surface, throttled to one frame every 16 ms
	@Override
	@SuppressLint("WrongCall")
	public void invalidate()
	{
		long now = System.currentTimeMillis();
		long diff = now - lastInvalidateTime;
		// Calls closer than 16 ms apart never draw directly; they schedule one redraw for the rest
		// of the 16 ms window, and the hasMessages check keeps repeated calls from queuing more
		// than one.
		if (diff < 16L)
		{
			if (!invalidateHandler.hasMessages(0))
				invalidateHandler.sendEmptyMessageDelayed(0, 16L - diff);
		}
		else
		{
			lastInvalidateTime = now;
			// Drawing is skipped between surfaceDestroyed and the next surfaceCreated, and
			// surfaceCreated redraws as soon as the surface is back.
			if (surfaceValid)
			{
				Canvas c = null;
				try
				{
					c = holder.lockCanvas();
					if (c != null)
					{
						// onDraw runs while holding the holder's monitor, so anything else that
						// locks on the holder waits for the frame to finish.
						synchronized (holder)
						{
							onDraw(c);
						}
					}
				}
				catch (Exception e)
					{ return; }
				finally
				{
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * Routes through the throttled invalidate, so it draws onto the surface rather than going
	 * through the normal view redraw.
	 */
	@Override
	public void postInvalidate()
	{
		invalidate();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceValid = true;
		invalidate();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceValid = false;
	}

	private class HistoryInfo
	{
		public int 		pageNum;
		public boolean 	readMode;
		public int 		viewLevel;
		public XYPoint 	scroll		= new XYPoint();
		public int 		activeLink;
		
		HistoryInfo(int pageNum, boolean readMode, int viewLevel, XYPoint scroll, int activeLink)
		{
			this.pageNum 	= pageNum;
			this.readMode 	= readMode;
			this.viewLevel 	= viewLevel;
			// Keeps the passed point itself; saveHistory always passes a new one.
			this.scroll 	= scroll;
			this.activeLink = activeLink;
		}
	}
	
	private class LinkRects
	{
		private Vector<PageRect> rects;
		
		LinkRects()
			{ }
		
		/**
		 * All access is synchronized on this instance so readers never see the list
		 * mid-replacement.
		 */
		synchronized int size()
		{
			return (rects == null) ? 0 : rects.size();
		}
		
		synchronized boolean haveLinks()
		{
			return (rects != null && !rects.isEmpty());
		}
		
		synchronized PageRect getRect(int index)
		{
			PageRect rect;
			// Without link rects a single zero-size placeholder is returned instead of null.
			if (rects == null)
			{
				XYRect rect1 = new XYRect(0, 0, 0, 0);
				Vector<XYRect> dummy = new Vector<XYRect>();
				dummy.addElement(rect1);
				rect = new PageRect(dummy, 0);
			}
			else
			{
				// An index past the end is clamped to the last rect.
				int i = (index >= rects.size()) ? rects.size() - 1 : index;
				rect = rects.elementAt(i);
			}
			return rect;
		}
		
		synchronized void setRects(Vector<PageRect> rectsA)
		{
			if (rects != null)
			{
				// The old vector is emptied in place, so any other holder of it also sees it
				// empty.
				rects.clear();
				rects = null;
			}
			rects = rectsA;
		}
	}
}
