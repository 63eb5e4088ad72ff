package com.cylevex.reader.app;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.pdf.BadCatalogException;
import com.cylevex.reader.pdf.DamagedException;
import com.cylevex.reader.pdf.EncryptedException;
import com.cylevex.reader.pdf.OpenFileException;
import com.cylevex.reader.pdf.PDFError;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This file is an excerpt of the RenderView class. It covers the page navigation, zoom,
// scrolling, trackball handling, document loading and location-based scrolling parts.
// Members from other parts used here:
//   public void calcView(boolean readMode, int level, XYPoint refPt, int refPtType)
//   public void ensureVisible(PageRect pageRect)
//   int getClientHeight()
//   int getClientWidth()
//   public int getNumPages()
//   public Point getScreenPoint(int pageNum, float x, float y)
//   public Rect getScreenRect(int pageNum, XYRect xyRect)
//   private int getFitZoomLevel(XYRect pageRect)
//   private int getZoomLevel()
//   boolean scrollToPage(int pageNum, boolean animate)
//   boolean syncVisiblePage()
//   public void updateSiblingViews(boolean invalidateOnly)
//   private void validateScroll(XYPoint curPos, boolean scrolling)
//   private boolean isOverlayingScrollBars()
//   public void showOverlayBars(boolean show)
//   private boolean inFlingToPageMode()
//   private boolean inFlingToReadMode()
//   private boolean isVerticalLayout()
//   public boolean finishActionMode()
//   private void saveHistory()
//   public void invalidate()
//   public void postInvalidate()
//   private class LinkRects

public class RenderView extends SurfaceView implements SurfaceHolder.Callback
{
	// the state object
	private RenderState rs;
	
	// fling manager
	private FlingManager flingManager = new FlingManager(this);	
	private boolean allowPageSync = true;
	
	private int activeLink = -1;	
	private boolean activeLinkPressed;
	private LinkRects linkRects = new LinkRects();

	// TTSHelper object instance for text-to-Speech
	public TTSHelper ttsHelper = new TTSHelper(this);

	// Range object for text that matches the search string
	private ObjRange searchRange;

	// Var to support fling-to-read scrolls
	private long ignoreTrackballUntilTime;
    private boolean doubleTapZooming;
    private boolean showedBars;
	
    private Context ctx;
    private Toolbar toolbar;

	public void gotoPage(int pageNum, XYPoint refPt, boolean scrollToTopLeft, boolean updateSiblingViews) {

		boolean fitNewPage=false;
		int zoomLevel = getZoomLevel();
		// Final copy that the Runnable posted below captures.
		final int pageNum_ = pageNum;
		
		if (rs.pageNum != pageNum) {
			
			searchRange = null;
			finishActionMode();

			activeLink = -1;
			activeLinkPressed = false;
			linkRects.setRects(null);
			
			// Only decides whether to refit. When the view sits exactly at the old page's fit-page
			// zoom and the new page's fit level differs, the new page is fitted too. A pageNum of
			// 0 is left out of the comparison.
			if (inFlingToPageMode() && (rs.pageNum != 0)) {
				fitNewPage = ((zoomLevel == rs.rc.calcFitPageZoomLevel(rs.pageNum)) &&
							  (zoomLevel != rs.rc.calcFitPageZoomLevel(pageNum)));
			}

			// The per-page processing flags are cleared together with the page change, so state
			// from the old page never carries over to the new one.
			rs.pageBlocked=false;
			rs.pageFinished=false;
			rs.pageOptimized=false;
			rs.pageLinkified=false;
			rs.pageLinkRected=false;
			rs.pageNum = pageNum;
		}

		// A reference point of minus the page padding puts the padded corner of the page at the
		// top-left. For example, a padding of 8 gives (-8, -8).
		XYPoint initialRefPt = scrollToTopLeft ? new XYPoint(
				-rs.rc.getPagePadX(),
				-rs.rc.getPagePadY()) : refPt;
		calcView(rs.readMode,
				 rs.readMode ? rs.readingLevel : rs.zoomLevel, 
				 initialRefPt,
				 2);
		
		int locType = rs.location.getType();
		
		// force block optimize for links etc
		boolean blockPage = rs.readMode || 
                            (locType==2) || 
                            (locType==4) || 
                            (locType==5);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);			
		rs.pdfRender.loadPdfPage(pageNum,
										  rs.rc.hUserDPI,
										  rs.rc.vUserDPI,
										  rs.rc.hDevDPI,
										  rs.rc.vDevDPI,
										  dm.widthPixels,
										  dm.heightPixels,
										  rs.readMode,  
										  blockPage);

		// if out current zoom level is less than new page, the zoom in to the
		// new page, but defer the call until this gotoPage method completes, else
		// the zoom call is a no-op.
		if (inFlingToPageMode() && 
		      (fitNewPage  || (zoomLevel < rs.rc.calcFitPageZoomLevel(pageNum)))) {
			post(new Runnable() {
		           public void run() {
		        	   performZoom(rs.rc.getUserRect(pageNum_, true));
		        	   }
			   });
		}
        
		if (updateSiblingViews) {
			updateSiblingViews(false);
		}
		
        if (!showedBars) {
            if (Prefs.getShowToolbars(ctx)) {
                showOverlayBars(true);
                
            } else if (!Prefs.getCommentingTools(ctx).equals("hidden") && Prefs.getToolbarPinned(ctx)) {
                toolbar.show(true);
            }
    
            showedBars = true;
        }

	}
	
	public void gotoLocation(int destPageNum, int locType, Object locObj, int locOpt, boolean saveHistory) {

		if (saveHistory) {
			saveHistory();
		}
		
		rs.location.set(locType, locObj, locOpt);
		gotoPage(destPageNum, null, false, true);
		// Page sync stays off until scrollToLocation has used the stored location, or until a
		// scroll with hint 3, 4 or 6 turns it back on.
		allowPageSync = false;
	}
	
	public void gotoURI(String uri) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ctx.startActivity(myIntent);
		}
		catch (Exception e) {
			Utils.showAlertDlg(ctx, R.string.cer_err_browser_disabled, false);
		}
	}

	public boolean isReadingView() {
		return rs.readMode;
	}

	private int trackBallDeltaX;
	private int trackBallDeltaY;

	/**
	 * Trackball debounce, used only for hint 6. Each axis counts consecutive moves in one
	 * direction, and a reversal restarts that count from zero. Input counts as slop until a moving
	 * axis reaches 3 in a row; both counters then reset. For example, dx = +1, +1, +1 gives slop,
	 * slop, then a real move. Any other hint just resets the counters.
	 */
	private boolean isTrackBallSlop(int hint, int dx, int dy) {

		if (hint == 6) {
			if (dx > 0) {
				if (trackBallDeltaX < 0) trackBallDeltaX = 0; 
				trackBallDeltaX++; 
			} else if (dx < 0) { 
				if (trackBallDeltaX > 0) trackBallDeltaX = 0;
				trackBallDeltaX--;
			}

			if (dy > 0) { 
				if (trackBallDeltaY < 0) trackBallDeltaY = 0;
				trackBallDeltaY++; 
			} else if (dy < 0) { 
				if (trackBallDeltaY > 0) trackBallDeltaY = 0;
				trackBallDeltaY--;
			}
			
			if ((dx!=0 && Math.abs(trackBallDeltaX)<3) || 
				(dy!=0 && Math.abs(trackBallDeltaY)<3)) return true;
		}
		trackBallDeltaX = trackBallDeltaY = 0;
		return false;
	}
	
	private Thread loadDocThread;

	/////////////////////////////////////////////////////
	// opens pdf file
	
	public void loadDoc(String pathName, String password) {
	
		// Loading runs on a worker thread. Results and errors reach the UI only through
		// rs.ph.pdfUpdate.
		if (!rs.docCancelled) {
			
			loadDocThread = new Thread() {
				public void run() {
					// -1 means no error to report. Every path that leaves it at -1 sends no error
					// update.
					int err = -1;
					rs.docError = false;
					try {
						rs.ph.pdfUpdate(2,0);
						
						if (pathName != null)
						{
							rs.pdfRender.loadFile(pathName, password, rs.ph);
						}
						else {
							err = R.string.cer_err_out_of_memory;
						}
						
					} catch (BadCatalogException e) {
						err = R.string.cer_err_bad_catalog;
					}
					catch (DamagedException e) {
						err = R.string.cer_err_damaged_file;
					}
					catch (EncryptedException e) {
						// This static flag is cleared once it has been read, so it cannot affect
						// the next load. A standard encrypted file is not an error: it raises
						// update 4 instead.
						if (PDFError.nonStandardSecurityHandler) {
							err = R.string.cer_err_non_standard_security_handler;
							PDFError.nonStandardSecurityHandler = false;
						}
						else {
							rs.ph.pdfUpdate(4,0);
						}
					}
					catch (OpenFileException e) {
						err = R.string.cer_err_open_file;
					}
					catch (Exception e) {
						// When pdfRender is already null, the failure is not reported.
						if (rs.pdfRender != null) {
							err = R.string.cer_err_open_unknown; 
						}
					} catch (OutOfMemoryError e) {
						err = R.string.cer_err_out_of_memory;
					}
					finally {
						// Runs on every path, so loadDocThread is always cleared once the thread
						// ends.
						loadDocThread = null;
						if (err != -1) rs.ph.pdfUpdate(1, err);
					}
				}
			};
			
			loadDocThread.start();
		}
	}
	
	/////////////////////////////////////////////////////
	
    public void performZoom(XYRect pageRect) {
        
    	if (!rs.readMode) {
    	    int zoomLevel = getFitZoomLevel(pageRect);
            // Zooms around the centre of the rectangle. For example, x = 100 and width = 200 give
            // a centre x of 200.
            Point pagePt = new Point(pageRect.x + (pageRect.width / 2), 
                                  pageRect.y + (pageRect.height / 2));

            performZoom(zoomLevel, pagePt);
        }
    }

    public void performZoom(int zoomLevel) {
        
        if (syncVisiblePage()) {
            
            // level 1 stands for fit width
            if (zoomLevel == 1) {
                zoomLevel = rs.rc.calcFitWidthZoomLevel();
            }
            
            calcView(rs.readMode, zoomLevel, 
                     new XYPoint(getClientWidth()/2, getClientHeight()/2),
                     1);
            invalidate();
        }
    }
    
	public void performZoom(int zoomLevel, Point pagePt) {
		
		int curZoomLevel = getZoomLevel();
		// The animation runs synchronously on the calling thread. This thread's priority is raised
		// and the renderer's is lowered until the loop ends, then both are restored.
		long startTime = System.currentTimeMillis();

		doubleTapZooming = true;
		
		int curPriority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		int pdfPriority = rs.pdfRender.setPriority(Thread.MIN_PRIORITY);
		
		DecelerateInterpolator decel = new DecelerateInterpolator();
		
		int nextZoomLevel;
		
		while ((rs!=null) && (rs.pdfRender != null)) {
			long curTime = System.currentTimeMillis();
			// With the bitmap cache, the zoom animates over 300 ms. Without it, interp is 1 at
			// once, so the target level is applied in a single step.
			float interp = rs.pdfRender.isBitmapCacheEnabled() ? 
					       Math.min(1.0f, (float)(curTime - startTime) / 300.f) : 1.0f;
			interp = decel.getInterpolation(interp);
			
			if (zoomLevel > curZoomLevel) {
				// Example: going from level 100 to 200 with interp 0.5 gives 150. The int cast
				// truncates, but interp 1 lands exactly on the target.
				nextZoomLevel = curZoomLevel + (int)((zoomLevel - curZoomLevel) * interp); 
			}
			else {
				nextZoomLevel = curZoomLevel - (int)((curZoomLevel - zoomLevel) * interp);
			}
			
			// Recomputed on every step because the page point's screen position moves as the zoom
			// changes. This keeps that point as the reference.
			Point screenPt = getScreenPoint(rs.pageNum, pagePt.x, pagePt.y);
			calcView(rs.readMode, nextZoomLevel, 
					 new XYPoint(screenPt.x, screenPt.y), 1);
			if (interp < 1.0f) 
				invalidate();
			else
				break;
		}
		doubleTapZooming = false;
		
		invalidate();

		Thread.currentThread().setPriority(curPriority);
        rs.pdfRender.setPriority(pdfPriority);
}
	/////////////////////////////////////////////////////

	public void rotate(int amt) {
	    // A single correction keeps the result in 0..359 for any amt from -360 to 360. For
	    // example, 0 + (-90) gives 270.
	    rs.rotation+=amt;
	    if (rs.rotation<0) rs.rotation+=360; 
	    else if (rs.rotation>=360) rs.rotation-=360;
	    invalidate();
	}

	public void saveRecent() {
        // Not saved for temporary files or before the document has loaded.
        if ((rs!= null) && 
            rs.docLoaded && 
            (rs.rc != null) && 
            (rs.fileItem != null) &&
            (rs.tempFile == null)) {

            RecentDocuments.RecentDocumentInfo rdi = new RecentDocuments.RecentDocumentInfo();
            rdi.fileItem    = rs.fileItem;
            rdi.pageNum     = rs.pageNum;
            rdi.readMode    = rs.readMode;
            if (rs.readMode) {
                rdi.viewLevel = rs.readingLevel; 
            }
            else {
                // A zoom equal to fit width is stored as level 1, the value performZoom(int) reads
                // back as fit width.
                rdi.viewLevel = (rs.rc != null) && (rs.zoomLevel == rs.rc.calcFitWidthZoomLevel()) ?
                                 1 :
                                 rs.zoomLevel;
            }

            XYRect devRect = rs.rc.getDevRect(rs.pageNum);
            // The scroll position is stored relative to the page's device rectangle, so it is
            // independent of where the page sits in the layout.
            rdi.xScroll     = rs.scroll.x - devRect.x;
            rdi.yScroll     = rs.scroll.y - devRect.y;
            rdi.rotation    = rs.rotation;

            RecentDocuments.add(ctx, rdi);
	    }
	}
	
	/////////////////////////////////////////////////////

	public boolean scrollDelta(int dx, int dy, int hint) {
		
		boolean scrolled = false;
		
		if ((rs == null) || (rs.rc == null)) return scrolled;
		
		// Hint 4 is ignored while a fling is running. Hint 6 is also ignored for 500 ms after a
		// trackball-driven page or screen jump.
		if ((hint == 4) && flingManager.isFlinging()) {
			return scrolled;
		}
		
		if ((hint==6) && 
			(flingManager.isFlinging() || (System.currentTimeMillis() < ignoreTrackballUntilTime))) {
			return scrolled;
		}
		
		boolean sloped = (hint==1) || 
		                 (hint==2) || 
		                 (hint==3);
		
		// In fling-to-read mode, each scrollScreenful call is first made with test true, only to
		// see whether a move is possible. A vertical layout reacts only to a dominant dy; a
		// horizontal one reacts to either axis.
		if (!sloped && (hint!=5) && inFlingToReadMode()) {
			boolean scrollingUp=false, scrollingDown=false;
			if (isVerticalLayout()) {
				if (Math.abs(dy) > Math.abs(dx)) {
					if (dy > 0) scrollingDown=scrollScreenful(true, true);
					else        scrollingUp=scrollScreenful(false, true);
				}
			}
			else {
				if (Math.abs(dx) > Math.abs(dy)) {
					if (dx > 0) scrollingDown=scrollScreenful(true, true);
					else 		scrollingUp=scrollScreenful(false, true);
				}
				else if (Math.abs(dy) > Math.abs(dx)) {
					if (dy > 0) scrollingDown=scrollScreenful(true, true);
					else 		scrollingUp=scrollScreenful(false, true);
				}
			}
			
			if (scrollingUp || scrollingDown) {
				
				if (isTrackBallSlop(hint, dx, dy)) {
					return scrolled;
				}
				flingManager.stop();
				scrollScreenful(scrollingDown, false);
				ignoreTrackballUntilTime = System.currentTimeMillis() + 500;
				return scrolled;
			}
		}
		
		// The old position is kept so that clamping by validateScroll can be detected below.
		XYPoint oldPos = new XYPoint(rs.scroll);
		rs.scroll.x += dx;
		rs.scroll.y += dy;

		validateScroll(oldPos, sloped || (hint==5));
		
		if (inFlingToPageMode() && ((hint==4) || (hint==6))) {
			
			int newPage=-1;
			// When x did not change, validateScroll clamped it at an edge. A dominant push on that
			// axis then turns the page, staying within 1..getNumPages().
			if ((oldPos.x == rs.scroll.x) && (Math.abs(dx) > Math.abs(dy))) {
				if ((dx > 0) && (rs.pageNum < getNumPages()))
					newPage = rs.pageNum+1;
				else if ((dx < 0) && (rs.pageNum > 1))
					newPage = rs.pageNum-1;
			}

            if ((oldPos.y == rs.scroll.y) && (Math.abs(dy) > Math.abs(dx))) {
				if ((dy > 0) && (rs.pageNum < getNumPages()))
					newPage = rs.pageNum+1;
				else if ((dy < 0) && (rs.pageNum > 1))
					newPage = rs.pageNum-1;
			}

			if (newPage != -1) {
				if (isTrackBallSlop(hint, dx, dy)) {
					return scrolled;
				}
				flingManager.stop();
				scrollToPage(newPage, true);
				ignoreTrackballUntilTime = System.currentTimeMillis() + 500;
				return scrolled;
			}
		}
		
		if ((oldPos.x != rs.scroll.x) || (oldPos.y != rs.scroll.y)) {
			scrolled = true;
			postInvalidate();
			if (isOverlayingScrollBars()) awakenScrollBars();
		}

		// Only drag-like hints re-enable page sync and resync the visible page, and never in
		// fling-to-read mode.
		if (((hint==6) || (hint==4) || 
		     (hint==3)) &&
		     !inFlingToReadMode()) {
	
			allowPageSync = true;
			syncVisiblePage();
		}

		updateSiblingViews(false);

		return scrolled;
	}

	/////////////////////////////////////////////////////
	
	public boolean scrollScreenful(boolean next, boolean test) 	{ 
		
	    XYPoint pos;
	    boolean success=false;
	    // A null position means there is no further reflow position on this page, so the page
	    // itself changes.
	    if (next) pos = rs.rc.getNextReflowPos(rs.scroll);
	    else      pos = rs.rc.getPrevReflowPos(rs.scroll);

		if (pos != null) {
			
			if (!test)
			{
				// The fling is passed current minus target, over 500 ms.
				flingManager.start(rs.scroll.x - pos.x,
					 							rs.scroll.y - pos.y,
					 							500);
			}
			
			success = true;
		}
		else if (next && (rs.pageNum < getNumPages())) {
			 
			 if (!test)
			 {
				 // Type 9 opens the next page at its start edge, and type 6 opens the previous
				 // page at its end edge; see scrollToLocation.
				 gotoLocation(rs.pageNum + 1, 9,
            			          null, 0, false);
			 }
			 success = true;
		}
		else if (!next && (rs.pageNum > 1)) {

			 if (!test)
			 {
				 gotoLocation(rs.pageNum-1, 6, 
			                      null, 0, false);
			 }
			 success = true;
		} 
		
		if (!test && success) {
			activeLink = -1;
		}     
		return success;
	}

	public void scrollToLocation() {
		
		int type = rs.location.getType();
		int opt  = rs.location.getOptions();
		
		if (type != 0) {

			XYRect devRect = rs.rc.getDevRect(rs.pageNum);

			if ((type == 1) || (type == 8) ||
                (type == 5)) {

				XYRect locRect = rs.location.getRect();

				if (rs.readMode) {
					Vector<XYRect> xyRects = new Vector<XYRect>();
					xyRects.add(locRect);
					PageRect pageRect = null;
					if (type == 5) 
						pageRect = rs.pdfRender.getPageRectFromTextRects(xyRects,false,rs.readMode,rs.pageNum);
					else if (type == 1) 
						pageRect = rs.pdfRender.getPageRectFromImageRects(xyRects,rs.readMode,rs.pageNum);
					if ((pageRect != null) &&
						(pageRect.rects != null)) {
						Rect screenRect = getScreenRect(rs.pageNum, pageRect.rects.firstElement());
						if (isVerticalLayout()) rs.scroll.y = devRect.y + screenRect.top;
						else rs.scroll.x = devRect.x + screenRect.left;
					}
				}
				else {
				
					// Leaves a margin of 10 scaled pixels above and to the left of the target.
					int pad = Utils.calcScaledPixelSize(ctx, 10);
					Point screenPoint = getScreenPoint(rs.pageNum, locRect.x, locRect.y);
					scrollDelta(screenPoint.x - pad, screenPoint.y - pad, 
								0);															
				}
			}
			else if (type == 6) {
				// Aligns the page's far edge with the far edge of the view.
				if (isVerticalLayout()) rs.scroll.y = devRect.y + devRect.height - getHeight();
				else rs.scroll.x = devRect.x + devRect.width - getWidth();
			}
			else if (type == 7) {
				XYPoint locPoint = rs.location.getPoint();
				rs.scroll.x = devRect.x + locPoint.x;
				rs.scroll.y = devRect.y + locPoint.y;
			}
			else if (type == 4) {
				ObjRange locRange = rs.location.getRange();
                
                XYPoint offset = rs.pdfRender.getScrollOffset(
                        locRange, rs.pageNum, rs.readMode);
                
                if (rs.readMode) {
                    if (isVerticalLayout()) rs.scroll.y = devRect.y + offset.y;
                    else                    rs.scroll.x = devRect.x + offset.x;
                }
                else {
                    Point screenPoint = getScreenPoint(rs.pageNum, offset.x, offset.y);
                    scrollDelta(screenPoint.x,
                                screenPoint.y,
                                0);                                                          
                }
			}
			else if (type==9) {
				if (isVerticalLayout()) rs.scroll.y = devRect.y;
				else rs.scroll.x = devRect.x;
			}
			else if (type == 10) {
				XYPoint locPoint = rs.location.getPoint();
				XYPoint devPoint = rs.pdfRender.cvtScaledUserToDev(locPoint.x, locPoint.y, rs.pageNum);
				if (rs.readMode) {
					XYPoint offset = rs.pdfRender.getScrollOffset(devPoint, rs.pageNum, rs.readMode);
					if (isVerticalLayout()) {
						rs.scroll.y = devRect.y + offset.y;
						// option 1 centers the point on screen
						if (opt==1) {
							rs.scroll.x -= (getWidth() / 2);
							rs.scroll.y -= (getHeight() / 2);
						}
					}
					else {
						rs.scroll.x = devRect.x + offset.x;
					}
				}
				else {
					Point screenPoint = getScreenPoint(rs.pageNum, devPoint.x, devPoint.y);
					if (opt==1) {
						screenPoint.x -= (getWidth() / 2);
						screenPoint.y -= (getHeight() / 2);
					}
					scrollDelta(screenPoint.x,
                           		screenPoint.y,
                           		0);															
				}
			}
			else if (type == 2) {
				// The format is "index:keyword". The index is the 0-based occurrence on the page,
				// so "2:cat" selects the third match.
				String searchLocation = rs.location.getString();
				int colonIndex = searchLocation.indexOf(':');

				int keywordIndex = Integer.parseInt(searchLocation.substring(0,colonIndex));
				String keyword = searchLocation.substring(colonIndex+1);

				String pageText = rs.pdfRender.getPageText(rs.pageNum);
				
				if (pageText != null) {
					// LITERAL, so regex characters in the keyword are matched as plain text.
					Pattern p = Pattern.compile(keyword, Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(pageText);
					int index  = 0;
					while (m.find()) {
						if (index==keywordIndex) {
							// ObjRange takes an inclusive end, hence end() - 1.
							searchRange = new ObjRange(m.start(), m.end()-1);

							PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(
									searchRange, false,rs.readMode,  rs.pageNum);

							ensureVisible(pageRect);
							break;
						}
						++index;
					}
				}
			}
			else if (type == 3) {
				ObjRange ttsRange = ttsHelper.getObjRange();
				if (ttsRange != null) {
					PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(
							ttsRange, false,rs.readMode, rs.pageNum);
					ensureVisible(pageRect);
				}
			}
			// The location is used once. It is then cleared, and the scroll is clamped after the
			// direct rs.scroll writes above.
			allowPageSync = true;			
			rs.location.reset();
			validateScroll(null, false);
		}
	}

} // RenderView
