package com.cylevex.reader.app;
import android.graphics.Point;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import com.cylevex.reader.blocker.BlockObj;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

// This file shows part of the RenderView class: its nested gesture listener, which handles
// double taps, flings, scrolls, long-press setup and single taps for zoom, paging and links.
// The rest of the class lies in other files. Members used here that are declared there:
//   private Handler longPressHandler
//   private void animatePageTurn(boolean nextPage)
//   int getClientHeight()
//   int getClientWidth()
//   public int getOrientationZoomLevel()
//   public int getNumPages()
//   Point getPagePoint(int pageNum, MotionEvent event)
//   private int getFitZoomLevel(XYRect pageRect)
//   private int getZoomLevel()
//   public void gotoPage(int pageNum, XYPoint refPt, boolean scrollToTopLeft, boolean updateSiblingViews)
//   public void performZoom(XYRect pageRect)
//   public void performZoom(int zoomLevel, Point pagePt)
//   public boolean scrollDelta(int dx, int dy, int hint)
//   public boolean scrollScreenful(boolean nextReflowPos, boolean testOnly)
//   boolean scrollToPage(int pageNum, boolean animate)
//   boolean isOverlayBarsVisible()
//   public void showOverlayBars(boolean show)
//   private int getLinkFromEvent(MotionEvent event)
//   private void goToLink(int curLink)
//   private PdfAnnot getAnnotFromEvent(MotionEvent event)
//   private boolean inFlingToPageMode()
//   private boolean inFlingToReadMode()
//   private boolean isHorizontalLayout()
//   private boolean isPageTurnAnimated(int pageNum)
//   private boolean isVerticalLayout()
//   public boolean finishActionMode()
//   public void startActionMode()
//   public void cancelSelection(boolean repaint)
//   public void invalidate()
public class RenderView extends SurfaceView implements SurfaceHolder.Callback {
	private RenderState rs;
	private boolean longPressIgnore;
	private FlingManager flingManager = new FlingManager(this);
	private boolean animatePageSnapBack = true;
	public ObjectSelector selector;
	private ActionBarHelper actionBarHelper;
	private int activeLink = -1;
	private boolean activeLinkPressed;
	private boolean scrollingToPage;	
	private XYPoint initialTouchDownScrollPos = new XYPoint();
	
	private class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean singleTapUpHandledEvent;
		
		public SimpleOnGestureListener() {}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (rs == null)
				return false;
			
			// No double-tap zoom in read mode
			if (rs.readMode)
				return true;
				
			// Current zoom level, compared below with the block-fit and zoom-in levels.
			int mostVisPage = getZoomLevel();
			int page = rs.rc.getPageFromPoint(new XYPoint((int)e.getX(),(int)e.getY()));
			
			Point ptInPage = getPagePoint(page, e);
			int zoomLevel;
			int zoomOut = getOrientationZoomLevel();
			// Twice the orientation zoom level, capped at the last entry of rs.zoomLevels.
			int zoomIn = Math.min(zoomOut*2, rs.zoomLevels[rs.zoomLevels.length-1]);
			
			// If the double tap hits a block, zoom to fit that block
			BlockObj obj = rs.pdfRender.getBlockObjFromPoint(ptInPage, false, page);
			if(obj != null) {
				// Margin of one eighth of rs.rc.hUserDPI around the block on every side. For
				// example, 160 gives 20 pixels, so the rect grows by 40 in width and height.
				int termUserDPI = rs.rc.hUserDPI / 8;
				XYRect pRect = new XYRect(obj.xBegin-termUserDPI, obj.yBegin-termUserDPI, obj.xEnd-obj.xBegin + termUserDPI*2, obj.yEnd-obj.yBegin + termUserDPI*2);
				int fitZoomLevel = getFitZoomLevel(pRect);
				// If block zoom level is greater than the currently zoomed level, zoom to the 
				// just-tapped on block. Otherwise fall out and default to zoom-in/zoom-out to fit 
				// level
				if(fitZoomLevel > mostVisPage) {
					performZoom(pRect);
					return true;
				}
			}
			
			// In page mode, zoom out no further than the fit-page zoom level
			if (inFlingToPageMode())
				zoomOut = Math.max(zoomOut, rs.rc.calcFitPageZoomLevel(rs.pageNum));
			
			if (zoomIn == -1)
				return true;

			// Make the tapped page current before zooming around ptInPage, a point on that page.
			if (page != rs.pageNum)
				gotoPage(page, null, false, true);
				
			// Toggle: below the zoom-in level zoom in, otherwise zoom out.
			if (mostVisPage < zoomIn)
				zoomLevel = zoomIn;
			else
				zoomLevel = zoomOut;
				
			performZoom(zoomLevel, ptInPage);
			return true;	

		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {		
			return super.onDoubleTapEvent(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch that stops a running fling must not also start a long press; onShowPress
			// reads this flag.
			longPressIgnore = flingManager.isFlinging();
			// In read-fling mode a touch-down leaves the running fling and page scroll alone.
			if (!inFlingToReadMode()) {
				flingManager.stop();
				scrollingToPage = false;
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			if (rs == null || !rs.docLoaded)
				return false;
				
			int minX = Integer.MIN_VALUE;
			int minY = Integer.MIN_VALUE;
			int maxX = Integer.MAX_VALUE;
			int maxY = Integer.MAX_VALUE;
			
			// Page-turn animation takes priority, and its direction comes from the sign of vx
			// only.
			if (isPageTurnAnimated(rs.pageNum)) {				
				// page-turn animation
				animatePageTurn(vx < 0);
				return true;	
			}
				
			if (inFlingToReadMode()) {
				if (isVerticalLayout() && Math.abs(vy) > Math.abs(vx)) {
					scrollScreenful(vy < 0, false);
				} else if (isHorizontalLayout() && Math.abs(vx) > Math.abs(vy)) {
					scrollScreenful(vx < 0, false);
				}
				return true;
				
			} else if (inFlingToPageMode()) {				
				// if the drag has already moved to another page, snap to that page
				int mostVisPage = rs.rc.getMostVisiblePage(rs.scroll);
				// Compare against the page that was most visible at touch-down.
				int initialMostVisPage = rs.rc.getMostVisiblePage(initialTouchDownScrollPos);
				if (mostVisPage != initialMostVisPage) {
					scrollToPage(mostVisPage, true);
					return true;
				}
				
				int padding = 5;
				XYRect rect = rs.rc.getDevRect(initialMostVisPage);
				if (isHorizontalLayout()) {
					int viewWidth = getClientWidth();
					// Overshoot past each page edge relative to the current scroll, with 5 pixels
					// of slack. For example, rect.x=0, width=1000, viewWidth=600 and scroll.x=500
					// give minX=95 (the right edge is in view) and maxX=505.
					minX = (rs.scroll.x + viewWidth) - (rect.x + rect.width) - padding;
					maxX = rs.scroll.x - rect.x + padding;
					// Edge tests use the scroll position at touch-down, not the current one, so a
					// drag that reached the edge during this gesture does not count.
					boolean nearLeftEdge = (initialTouchDownScrollPos.x - rect.x <= 0);		// at left edge of page
					boolean nearRightEdge = (initialTouchDownScrollPos.x + viewWidth - (rect.x + rect.width) >= 0);
					
					// A fast enough flick at the page edge goes to the previous/next page
					if (Math.abs(vx) > Math.abs(vy) && Math.abs(vx) >= 500) {
						// Page numbers start at 1; maxX<=0 means the page's left edge, padding
						// included, is already in view.
						if (nearLeftEdge && vx > 0 && maxX <= 0 && initialMostVisPage > 1) {
							scrollToPage(initialMostVisPage-1, true);
							return true;
						} else if (nearRightEdge && vx < 0 && minX >= 0 && initialMostVisPage < getNumPages()) {
							scrollToPage(initialMostVisPage+1, true);
							return true;
						}
					}
					
					if (rect.width < viewWidth) {
						// page narrower than the view: snap back to the centred position
						int delta = rs.scroll.x - (rect.x - (viewWidth-rect.width)/2);
						if (delta < 0) {
							// Snap-back speed is five times the offset but never below 500. An
							// offset of 30 gives 150, so 500 is used.
							vx = Math.min(-500, delta*5);
							minX = delta;
							maxX = Integer.MAX_VALUE;
						} else if (delta > 0) {
							vx = Math.max(500, delta*5);
							minX = Integer.MIN_VALUE;
							maxX = delta;
						} else {
							minX = maxX = 0;
						}
					} else if (minX >= 0) { // right edge of page inside the view
						vx = Math.max(500, minX*5);
						maxX = minX;
						minX = Integer.MIN_VALUE;
					} else if (maxX <= 0) { // left edge of page inside the view
						vx = Math.min(-500, maxX*5);
						minX = maxX;
						maxX = Integer.MAX_VALUE;
					}

					// Without snap-back animation, jump straight to the page and leave the fling
					// with no travel.
					if (!animatePageSnapBack && (minX==Integer.MIN_VALUE||maxX==Integer.MAX_VALUE)) {
						scrollToPage(mostVisPage, false);
						minX = maxX = 0;
					}

				} else {							
					int viewHeight = getClientHeight();
					minY = (rs.scroll.y + viewHeight) - (rect.y + rect.height) - padding;
					maxY = rs.scroll.y - rect.y + padding;
					boolean nearTopEdge = (initialTouchDownScrollPos.y - rect.y <= 0);	// at top edge of page
					boolean nearBottomEdge = (initialTouchDownScrollPos.y + viewHeight - (rect.y + rect.height) >= 0);
					
					// A fast enough flick at the page edge goes to the previous/next page
					if (Math.abs(vy) > Math.abs(vx) && Math.abs(vy) >= 500) {
						if (nearTopEdge && vy > 0 && maxY <= 0 && initialMostVisPage > 1) {
							scrollToPage(initialMostVisPage-1, true);
							return true;
						} else if (nearBottomEdge && vy < 0 && minY >= 0 && initialMostVisPage < getNumPages()) {
							scrollToPage(initialMostVisPage+1, true);
							return true;
						}
					}
					
					if (rect.height < viewHeight) {
						// page shorter than the view: snap back to the centred position
						int delta = rs.scroll.y - (rect.y-(viewHeight-rect.height)/2);
						if (delta < 0) {
							vy = Math.min(-500, delta*5);
							minY = delta;
							maxY = Integer.MAX_VALUE;
						} else if (delta > 0) {
							vy = Math.max(500, delta*5);
							minY = Integer.MIN_VALUE;
							maxY = delta;
						} else {
							minY = maxY = 0;
						}
					} else if (minY >= 0) { // bottom edge of page inside the view
						vy = Math.max(500, minY*5);
						maxY = minY;
						minY = Integer.MIN_VALUE;
					} else if (maxY <= 0) { // top edge of page inside the view
						vy = Math.min(-500, maxY*5);
						minY = maxY;
						maxY = Integer.MAX_VALUE;
					}

					if (!animatePageSnapBack && (minY==Integer.MIN_VALUE||maxY==Integer.MAX_VALUE)) {
						scrollToPage(mostVisPage, false);
						minY = maxY = 0;
					}
				}
			}
			
			// In modes other than page-fling, the bounds stay unlimited.
			flingManager.start((int) vx, (int) vy, minX, maxX, minY, maxY);
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			// Handle in longPressHandler to allow for scroll during long-press
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			boolean consumed = false;
			// Any scroll cancels the pending long-press message posted by onShowPress.
			longPressHandler.removeMessages(0);

			if (rs != null && !inFlingToReadMode()) {
				consumed = true;
				if (activeLink != -1) {
					activeLink = -1;
					activeLinkPressed = false;
					invalidate();
				}
				if ((!isPageTurnAnimated(rs.pageNum)) && rs.docLoaded) {
					scrollDelta((int)dx, (int)dy, 5);
				}
			}
			
			return consumed;
		}
		
		/**
		 * Highlights a link under the press. Otherwise it posts a delayed long-press message that
		 * onScroll can cancel.
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			boolean invalidated = false;
			
			int curLink = getLinkFromEvent(e);
			if (curLink != activeLink) {
				activeLink = curLink;
				invalidated = true;
			}
			
			if (activeLink != -1) {
				activeLinkPressed = true;
				invalidated = true;
			} else {
				// long-press, use handler to allow interruption by scrolling
				if (!longPressIgnore) {
					Message msg = Message.obtain();
					msg.what = 0;
					// The handler gets its own copy of the event, because it runs after this
					// callback returns.
					msg.obj = MotionEvent.obtain(e);
					longPressHandler.sendMessageDelayed(msg, ViewConfiguration.getLongPressTimeout());
				}
			}	
			
			if (invalidated)
				invalidate();
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (rs == null || rs.rc == null || rs.pdfRender == null)
				return false;

			// The tap was already consumed by onSingleTapUp following a link.
			if (singleTapUpHandledEvent) {
				singleTapUpHandledEvent = false;
				return true;
			}
			
			// check for touch on annotation (markup, form field, etc.), and if found, activate
			// its appropriate selection tool.
			PdfAnnot an = getAnnotFromEvent(e);
			if (an != null) {
				// Selection is cleared without repaint, since invalidate follows.
				if (an.isMarkup()) {
					cancelSelection(false);
					selector = new AnnotSelector(RenderView.this, an, false);
					selector.onTouchEvent(e);
					invalidate();
					startActionMode();
					return true;
				} else if (an.isFormField()) {
					// Form fields end the action mode rather than start one.
					finishActionMode();
					selector = FormTool.getInstance(RenderView.this, an, true);
					selector.onTouchEvent(e);
					invalidate();
					return true;
				}	
			} else {
				if (selector.type() == 5) {
					cancelSelection(true);
					return true;
				} else if (actionBarHelper.inActionMode()) {
					finishActionMode();
					return true;
				}
			}
		
			// taps near the screen edges turn pages or scroll; taps in the centre toggle the overlay bars
			int sx = (int)e.getX();
			int sy = (int)e.getY();
			// The edge band is an eighth of the smaller dimension. For example, 800x1280 gives a
			// 100-pixel band.
			int edge = Math.min(getWidth(), getHeight())/8;
			
			if (sx < edge || sy < edge || sx > getWidth()-edge || sy > getHeight()-edge) {
				// non-central screen region used to turn pages or fling model

				int page = rs.rc.getMostVisiblePage(rs.scroll);
				int viewHeight = getClientHeight();
				int viewWidth = getClientWidth();
				XYRect rect = rs.rc.getDevRect(rs.pageNum);
				XYPoint modelSize = rs.rc.getScrollRange();
			
				if (isHorizontalLayout()) {
					if (inFlingToPageMode()) {
						if (sy < edge) {
							// scroll up by at most a screenful
							int delta = Math.min(viewHeight, rs.scroll.y);
							if (delta > 0) {
								flingManager.start(0, delta, 500);
								return true;
							}
						} else if (sy > getHeight()-edge) {	
							// scroll down by at most a screenful
							int delta = Math.min(viewHeight, modelSize.y-rs.scroll.y-viewHeight);
							if (delta > 0) {
								flingManager.start(0, -delta, 500);
								return true;
							}
						}	
					}
					
					if (sx < edge) {
						if (inFlingToReadMode()) {
							// Test first with testOnly=true, and scroll only if more content
							// remains.
							if (scrollScreenful(false, true)) // test to see whether can scroll more
								scrollScreenful(false, false);
						} else if (inFlingToPageMode()) {
							if (rect.width > viewWidth) {	// large page
								// scroll back towards the page's left edge, at most a screenful
								int delta = Math.min(viewWidth, rs.scroll.x-rect.x);
								if (delta > 0) {
									flingManager.start(delta, 0, 500);
									return true;
								}
							}
							// The page fits, or its left edge is already shown, so turn to the
							// previous page.
							if (page > 1) {
								scrollToPage(page-1, true);
							}
						}
					} else if (sx > getWidth()-edge) {
						if (inFlingToReadMode()) {
							if (scrollScreenful(true, true))
								scrollScreenful(true, false);
						} else if (inFlingToPageMode()) {
							if (rect.width > viewWidth) {	// large page
								// scroll on towards the page's right edge, at most a screenful
								int delta = Math.min(viewWidth, (rect.x+rect.width)-rs.scroll.x-viewWidth);
								if (delta > 0) {
									flingManager.start(-delta, 0, 500);
									return true;
								}
							}
							if (page < getNumPages()) {
								scrollToPage(page+1, true);
							}
						}
					}
				} else {
					if (sx < edge) {
						// scroll left by at most a screenful
						int delta = Math.min(viewWidth, rs.scroll.x);
						if (delta > 0) {
							flingManager.start(delta, 0, 500);
							return true;
						}
					} else if (sx > getWidth()-edge) {
						// scroll right by at most a screenful
						int delta = Math.min(viewWidth, modelSize.x-rs.scroll.x-viewWidth);
						if (delta > 0) {
							flingManager.start(-delta, 0, 500);
							return true;
						}
					}		
					
					if (sy < edge) {
						if (inFlingToReadMode()) {
							if (scrollScreenful(false, true)) { // test to see whether can scroll more
								scrollScreenful(false, false);
							}
						} else if (inFlingToPageMode()) {
							if (rect.height > viewHeight) {	// large page
								// scroll back towards the page's top edge, at most a screenful
								int delta = Math.min(viewHeight, rs.scroll.y-rect.y);
								if (delta > 0) {
									flingManager.start(0, delta, 500);
									return true;
								}
							}
							if (page > 1) {
								scrollToPage(page-1, true);
							}
						}
					} else if	(sy > getHeight()-edge) {
						if (inFlingToReadMode()) {
							if (scrollScreenful(true, true)) {	// test to see whether can scroll more
								scrollScreenful(true, false);
							}
						} else if (inFlingToPageMode()) {
							if (rect.height > viewHeight) {	// large page
								// scroll on towards the page's bottom edge, at most a screenful
								int delta = Math.min(viewHeight, (rect.y + rect.height)-rs.scroll.y-viewHeight);
								if (delta > 0) {
									flingManager.start(0, -delta, 500);
									return true;
								}
							}
							if (page < getNumPages()) {
								scrollToPage(page+1, true);
							}
						}
					}
				}

			} else {
				// central screen region toggles the overlay bars
				showOverlayBars(!isOverlayBarsVisible());
			}
			
			return true;
		}

		/**
		 * A tap released on the pressed link follows that link and marks the tap as handled,
		 * so that the following onSingleTapConfirmed ignores it.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {			
			boolean consumed = false;
				
			// The release must land on the same link that was pressed.
			if (activeLinkPressed && activeLink != -1 && activeLink == getLinkFromEvent(e)) {
				activeLinkPressed = false;
				singleTapUpHandledEvent = true;
				invalidate();
				goToLink(activeLink);
				consumed = true;
			}
			else consumed = super.onSingleTapUp(e);
			
			return consumed;
		}
	}
}
