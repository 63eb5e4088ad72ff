package com.cylevex.reader.app;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylevex.reader.blocker.BlockObj;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The RenderView displays document pages and handles scrolling,
 * selection, links and page turning.
 */
public class RenderView extends SurfaceView implements SurfaceHolder.Callback
{
	// state
	private RenderState rs;
	private FlingManager flingManager = new FlingManager(this);
	private ActionBarHelper actionBarHelper;
	private OverlayBars overlayBars;
	private boolean allowPageSync = true; // used to prevent page sync while scrolling inside horizontal split mode

	// properties
	private boolean animatePageSnapBack = true;

	// variables for links
	private int activeLink = -1;
	private boolean activeLinkPressed;
	private LinkRects linkRects = new LinkRects();
	private Thread calcLinksThread;
	
	// variables for panning and flinging
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private boolean longPressActive;
	private XYPoint initialTouchDownScrollPos = new XYPoint();
	
	// variables for page turning
	private boolean pageTurnTouch = false; // true if page turning enabled and the user initiated a touch in a region that would start page turning
	private boolean pageTurnActive;
	private android.graphics.Point pageTurnCurPt = new android.graphics.Point();
	private android.graphics.Point pageTurnStartPt = new android.graphics.Point();
	private Bitmap pageTurnForeBitmap;
	private Bitmap pageTurnBackBitmap;
	private RectF pageTurnForeRect;
	
	// variables for selecting
	private int selectionMode = 0;
	private android.graphics.Point selectionPt0 = new android.graphics.Point();
	private android.graphics.Point selectionPt1 = new android.graphics.Point();
	private android.graphics.Point selectionPtEvent = new android.graphics.Point();
	private android.graphics.Point selectionPtOffset = new android.graphics.Point();
	private ObjRange selectionRange;
	private BlockObj selectionBlockObj;
	
	// popups
	private Toolbar toolbar;
	BookmarksPopup bookmarksPopup;
	CommentsPopup commentsPopup;
	SearchPopup searchPopup;
	ViewPopup viewPopup;
	
	// TTS
	public TTSHelper ttsHelper = new TTSHelper(this);

	public ObjectSelector selector;
	private Context ctx;
	private Resources res;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean handled = false;

		if (rs != null) {
		    // With volume navigation on, volume key-ups are reported handled and never reach the
		    // superclass.
		    if (!((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
		    	   keyCode == KeyEvent.KEYCODE_VOLUME_UP) && Prefs.getVolumeKeyNavigation(ctx))) {
		    	if (activeLink != -1) {
					if (keyCode == KeyEvent.KEYCODE_ENTER ||
						keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
						// The pressed look is cleared before the link is followed.
						activeLinkPressed = false;
						invalidate();
						goToLink(activeLink);
					}
				} else if (keyCode == 112 || keyCode == 114) {
					handled = true;
				}
			} else {
				handled = true;
			}
		}
		
		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Recents and the optional auto-save are written before the state is handed back.
		saveRecent();
		autoSaveIfPreferredAndPossible();
		return super.onSaveInstanceState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/* check for ready state first */
		if (rs == null || rs.rc == null || !rs.docLoaded) {
			return false;
		}
		
		/* if we are page turning, make sure we only handle the touches that are in the page turning zone */
		if (pageTurnActive && !pageTurnTouch) {
			// While a page turn is running, touches outside the turn zone are swallowed so they
			// cannot pan or select underneath the animation.
			return true;
		}
		
		/* check if we're speaking */
		if (ttsHelper.isActive(true)) {
			return true;
		}

		/* update the selection point that we may use inside the selector */
		int x = (int)event.getX();
		int y = (int)event.getY();
		selectionPtEvent.set(x, y);
		
		/* manage transitioning between views in horizontal split mode */	
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Page sync stays off for the whole gesture and is switched back on at ACTION_UP.
			allowPageSync = false;
			initialTouchDownScrollPos.x = rs.scroll.x;
			initialTouchDownScrollPos.y = rs.scroll.y;

			/* When we first put our finger down, check to see whether we should switch the pageNum so that the 
			 * forward/reverse scroll all take place inside the correct doc page 
			 */
			if ((rs.rc.getLayout() & 1) == 1)
			{
				// When bit 0 of the layout is set, switch to the page under the finger before the
				// gesture starts, so the scroll that follows applies to that page.
				XYPoint screenPt = new XYPoint(x, y);
				int pageNum = rs.rc.getPageFromPoint(screenPt);
				if (pageNum != rs.pageNum) {
					gotoPage(pageNum, null, false, true);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// With bit 0 of the layout set, page sync stays off after the finger lifts; in every
			// other layout it is switched back on.
			allowPageSync = (rs.rc.getLayout() & 1) != 1;
			
			/* if we are in horizontal split view, propagate some actions such as sync to sister RenderView */
			updateSiblingViews(true);
			
			/* update the action bar */
			updateActionBar();
		}
		
		/* check if we're in a long press hold */
		if (longPressActive) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				longPressActive = false;
			}
			return true;
			
		/* let selector handle the matter */
		} else if (selector.onTouchEvent(event)) {
			return true;
		}
		if (selector.isCancelled()) {
			cancelSelection(false);
		}

		/* see if we clicked the start/end selection cursor */
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch while the cursor is in mode 6 or 7 drops that selection and falls back to
			// the dragging mode.
			if (selectionMode == 6 || selectionMode == 7) {
				selectionMode = 4;
				cancelSelection(false);
				invalidate();
				
			} else if (selectionMode == 2 && rs.supportsResizableSelections) {
				PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(selectionRange, false, rs.readMode, rs.pageNum);
				if (pageRect.rects.size() > 0) {
					/* form the hit target rects for the start and end editing cursors */
					Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.cer_text_select_handle_left);
					XYRect rect, hitRect;

					XYRect firstRect = pageRect.rects.firstElement();
					boolean horzFirst = (rs.readMode || pageRect.wModes.firstElement().intValue() == 0);
					android.graphics.Point pt;
					if (horzFirst) {
						// In horizontal text the start handle hangs to the left of the first
						// rect's bottom-left corner. In vertical text it sits above that rect's
						// top-right corner.
						pt = getScreenPoint(rs.pageNum, firstRect.x, firstRect.y + firstRect.height);
						hitRect = new XYRect(pt.x - bm.getWidth(), pt.y, bm.getWidth(), bm.getHeight());
					} else {
						pt = getScreenPoint(rs.pageNum, firstRect.x + firstRect.width, firstRect.y);
						hitRect = new XYRect(pt.x, pt.y - bm.getWidth(), bm.getHeight(), bm.getWidth());
					}

					XYRect lastRect = pageRect.rects.lastElement();
					boolean horzLast = (rs.readMode || pageRect.wModes.lastElement().intValue() == 0);
					pt = getScreenPoint(rs.pageNum, lastRect.x + lastRect.width, lastRect.y + lastRect.height);
					if (horzLast) {
						rect = new XYRect(pt.x, pt.y, bm.getWidth(), bm.getHeight());
					} else {
						rect = new XYRect(pt.x, pt.y, bm.getHeight(), bm.getWidth());
					}

					/* check to see if we clicked one of the edit cursors */
					if (hitRect.contains(x, y)) {
						// Grabbing the start handle anchors pt0 at the end of the selection and
						// lets pt1 (the start) follow the finger. Horizontal text uses the
						// vertical centre of a line; vertical text uses the horizontal centre.
						if (horzFirst) {
							selectionPt0.x = lastRect.x + lastRect.width;
							selectionPt0.y = lastRect.y + lastRect.height / 2;
							selectionPt1.x = firstRect.x;
							selectionPt1.y = firstRect.y + firstRect.height / 2;
						} else {
							selectionPt0.x = lastRect.x + lastRect.width / 2;
							selectionPt0.y = lastRect.y + lastRect.height;
							selectionPt1.x = firstRect.x + firstRect.width / 2;
							selectionPt1.y = firstRect.y;
						}
						android.graphics.Point screenPt1 = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
						// The offset keeps the gap between the finger and the moving point, so the
						// selection edge does not jump under the finger. Mode 4 adds it back on
						// every move.
						selectionPtOffset.x = screenPt1.x - x;
						selectionPtOffset.y = screenPt1.y - y;
						selectionMode = 4;
						return true;
					} else if (rect.contains(x, y)) {
						// Grabbing the end handle mirrors the case above: pt0 is anchored at the
						// start and pt1 follows the finger.
						if (horzLast) {
							selectionPt0.x = firstRect.x;
							selectionPt0.y = firstRect.y + firstRect.height / 2;
							selectionPt1.x = lastRect.x + lastRect.width;
							selectionPt1.y = lastRect.y + lastRect.height / 2;
						} else {
							selectionPt0.x = firstRect.x + firstRect.width / 2;
							selectionPt0.y = firstRect.y;
							selectionPt1.x = lastRect.x + lastRect.width / 2;
							selectionPt1.y = lastRect.y + lastRect.height;
						}
						android.graphics.Point screenPt1 = getScreenPoint(rs.pageNum, selectionPt1.x, selectionPt1.y);
						selectionPtOffset.x = screenPt1.x - x;
						selectionPtOffset.y = screenPt1.y - y;
						selectionMode = 4;
						return true;
					}
				}
			}
		}		

		/* 
		 * check for one particular selection mode in which the textblock or wordblock is not actually selected
		 * until you end the touch event.  Ex:  selecting images
		 */
		if (selectionMode == 3) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				/* set the selected imageToken */
				android.graphics.Point rawPt = getPagePoint(rs.pageNum, event);
				selectionBlockObj = rs.pdfRender.getImageBlockObjFromPoint(rawPt, rs.readMode, rs.pageNum);
				if (null != selectionBlockObj) {
					invalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				/* if you move away from our original space, then cancel the selection */
				if (selectionBlockObj != null) {
					android.graphics.Point rawPt = getPagePoint(rs.pageNum, event);
					BlockObj curBlockObj = rs.pdfRender.getImageBlockObjFromPoint(rawPt, rs.readMode, rs.pageNum);
					// The image is matched by reference. Moving onto any other image, or off all
					// images, drops the pending selection.
					if (selectionBlockObj != curBlockObj) {
						selectionBlockObj = null;
						invalidate();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// The image selection is only committed when the finger lifts.
				selectionMode = 1;
				invalidate();
				startActionMode();
			}
			return true;

		/*
		 * check for the dragging selection mode
		 */
		} else if (selectionMode == 4) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				android.graphics.Point pt = getPagePoint(rs.pageNum, event);
				// Both points collapse to the touch point, so the range stays empty until the
				// first move.
				selectionPt0.x = selectionPt1.x = pt.x;
				selectionPt0.y = selectionPt1.y = pt.y;

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				/* move the value of the selection pt on event move */
				android.graphics.Point pt = getPagePoint(rs.pageNum, selectionPtOffset.x + x, selectionPtOffset.y + y);
				selectionPt1.x = pt.x;
				selectionPt1.y = pt.y;
				selectionRange = rs.pdfRender.getObjRangeFromPoints(selectionPt0, selectionPt1, false, rs.readMode, false, false, rs.pageNum);
				invalidate();
				
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A drag that selected nothing returns to mode 0 without opening the action mode.
				if (selectionRange != null) {
					selectionMode = 2;
					invalidate();
					startActionMode();
				} else {
					selectionMode = 0;
					postInvalidate();
				}
			}
			return true;

		/*
		 * check for the word selection mode
		 */
		} else if (selectionMode == 5) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				/* select the word under the touch point */
				android.graphics.Point pt = getPagePoint(rs.pageNum, event);
				selectionRange = rs.pdfRender.getObjRangeFromPoints(pt, pt, false, rs.readMode, false, true, rs.pageNum);
				invalidate();
				
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (selectionRange != null) {
					selectionMode = 2;
					invalidate();
					startActionMode();
				} else {
					selectionMode = 0;
					postInvalidate();
				}
			}
			return true;
		}
		
		/* 
		 * if we are page turning, and the touch event is in the pageturn region, return true without 
		 * handling it so that nothing pans/zooms
		 */
		if (pageTurnTouch) {	
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				/* if we can pageTurn, and it is in one of the pageTurn bounding regions, then mark that we are in a turn */
				if (isPageTurnAnimated(rs.pageNum) && !pageTurnActive) {
					if (selectionMode == 0) {
						XYRect rc = rs.rc.getDevRect(rs.pageNum);
						// The page's device rect is shifted by the scroll so it can be compared
						// with view coordinates.
						rc.translate(-rs.scroll.x, -rs.scroll.y);
						
						/* get next page rect */
						RectF nextPageRect;
						if (rs.readMode) {
							// The hit zone is a strip 50 pixels wide at the right edge. In read
							// mode the strip is measured from the view; otherwise it is measured
							// from the page rect.
							nextPageRect = new RectF(getClientWidth() - 50, 0, getClientWidth(), getClientHeight());
						} else {
							nextPageRect = new RectF(rc.x + rc.width - 50, rc.y, rc.x + rc.width, rc.y + rc.height);
						}
						
						/* check if we pressed the next page hit region */
						if (nextPageRect.contains(x, y)) {
							// In read mode the turn first moves to the next reflow position within
							// the same page. Only when there is none does it move to the next
							// page. Pages are numbered from 1 to getNumPages().
							if (rs.readMode && rs.rc.getNextReflowPos(rs.scroll) != null) {								
								/* get the new fore and back animation page rects */
								pageTurnActive = true;
								pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());

								/* update the scroll state */
								rs.scroll = rs.rc.getNextReflowPos(rs.scroll);
							} else if (rs.pageNum < getNumPages()) {
								/* get the new fore and back animation page rects */
								pageTurnActive = true;
								// After this block the scroll is set to centre the next page
								// horizontally, and the vertical scroll is kept. For example, a
								// page at x=1000 with width 600 in an 800-wide view gives scroll.x
								// = 900, so the page spans 100..700 on screen.
								if (rs.readMode) {
									pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
								} else {
									pageTurnForeRect = rc.getRectF();
								}
								
								/* get next page rect */
								rc = rs.rc.getDevRect(rs.pageNum + 1);
								
								/* update the scroll state */
								rs.scroll.x = rc.x - (getClientWidth() - rc.width)/2;
							}
							
							/* grab both bitmaps that we have */
							if (pageTurnActive) {
								// Going forward, the copy freezes the old page as the foreground
								// that is turned away. The back reference stays on rs.rc.bm, so it
								// shows whatever is drawn there next.
								pageTurnBackBitmap = rs.rc.bm;
								pageTurnForeBitmap = rs.rc.bm.copy(rs.rc.bm.getConfig(), true);
							}
						}
						
						/* if we didn't start a page turn going forward, then try going backward */
						if (!pageTurnActive) {

							/* get prev page rect */
							RectF prevPageRect;
							// Only reached when no forward turn started, so in page mode rc is
							// still the current page's rect.
							if (rs.readMode) {
								prevPageRect = new RectF(0, 0, 50, getClientHeight());
							} else {
								prevPageRect = new RectF(rc.x, rc.y, rc.x + 50, rc.y + rc.height);
							}

							/* check if we pressed the prev page hit region */
							if (prevPageRect.contains(x, y)) {
								if (rs.readMode && rs.rc.getPrevReflowPos(rs.scroll) != null) {								
									/* setup animaton hit regions */
									pageTurnActive = true;
									pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
									
									/* update the scroll state */
									rs.scroll = rs.rc.getPrevReflowPos(rs.scroll);
								} else if (rs.pageNum > 1) {
									/* setup animaton hit regions */
									pageTurnActive = true;
									if (rs.readMode) {
										pageTurnForeRect = new RectF(0, 0, getClientWidth(), getClientHeight());
									} else {
										pageTurnForeRect = rc.getRectF();
									}

									/* get previous page rect */
									rc = rs.rc.getDevRect(rs.pageNum - 1);
									
									/* update the scroll state */
									rs.scroll.x = rc.x - (getClientWidth() - rc.width)/2;
								}
								
								/* grab both bitmaps that we have */
								if (pageTurnActive) {
									// Going backward the roles swap: the frozen copy is the back,
									// and the live buffer is the foreground being turned over it.
									pageTurnBackBitmap = rs.rc.bm.copy(rs.rc.bm.getConfig(), true);
									pageTurnForeBitmap = rs.rc.bm;
								}
							}
						}
						
						/* grab the starting pt and hide the bars */
						if (pageTurnActive) {
							// The start point is the origin of the turn drag. The bars are hidden
							// for the duration of the turn.
							pageTurnStartPt.set(x, y);
							showOverlayBars(false);
						}
					}
				}
			}

			/* only process events that are turning pages */
			if (pageTurnActive) {
				pageTurnCurPt.set(x, y);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					/* ensure that the state is synced and get out of page turning mode */
					pageTurnActive = false;
					syncVisiblePage();
				}
				invalidate();
				return true;
			}
		}

		/* apply all the regular touch events */
		scaleDetector.onTouchEvent(event);
		// The gesture detector is only fed while no pinch is in progress, so a zoom is not also
		// read as a scroll or fling.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
				
		/* perform the page sync on touch up, if set */
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// In fling-to-page mode an ongoing fling settles the page itself. Otherwise the view
			// snaps to the most visible page, and it syncs only if no snap scroll was started and
			// the page changed.
			if (inFlingToPageMode()) {
				if (!flingManager.isFlinging()) {
					int page = rs.rc.getMostVisiblePage(rs.scroll);
					if (!scrollToPage(page, animatePageSnapBack)) {
						if (rs.pageNum != page) {
							syncVisiblePage();
						}
					}
				}
			} else {
				syncVisiblePage();
			}
		}
		
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (ttsHelper.isActive(true)) {
			return true;
		}
		if (rs == null || !rs.docLoaded) {
			return super.onTrackballEvent(event);
		}
		if (selector.isEditing()) {
			return super.onTrackballEvent(event);
		}
		
		// The scaled values drive scrolling. Truncation toward zero means very small trackball
		// moves scroll nothing.
		int ev_x = (int)(event.getX() * event.getXPrecision());
		int ev_y = (int)(event.getY() * event.getYPrecision());
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			switch (selectionMode) {
			case 6:
			case 7:
				moveSelectionCursor(ev_x, ev_y);
				break;

			default:
				/* move to a neighbouring link, or scroll if there is none */
				if (!activateLinkOnNonTouchEvent(event.getX(), event.getY())) {
					// Each trackball unit scrolls a twentieth of the shorter view side, e.g. 24
					// pixels on an 800x480 view.
					int val = Math.min(getClientWidth(), getClientHeight()) / 20;
					scrollDelta(ev_x*val, ev_y*val, 6);
				}
				break;
			}
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && (selectionMode == 6 || selectionMode == 7)) {
			clickSelectionCursor();
			return true;
		}

		return super.onTrackballEvent(event);
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getClientWidth();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return rs != null ? rs.scroll.x : 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return rs != null && rs.docLoaded && rs.rc != null ? rs.rc.getScrollRange().x : 0;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getClientHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return rs != null ? rs.scroll.y : 0;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return rs != null && rs.docLoaded && rs.rc != null ? rs.rc.getScrollRange().y : 0;
	}

	private boolean isOverlayingScrollBars() {
		return true;
	}

	public OverlayBars getOverlayBars() {
		return overlayBars;
	}

	boolean isOverlayBarsVisible() {
		return overlayBars.isShown();
	}

	public void setOverlayBars(OverlayBars ob) {
		// Overlay bars and toolbar must be set before showOverlayBars is called, since it uses
		// both without a null check.
		overlayBars = ob;
		overlayBars.init(this);
	}

	/**
	 * Shows or hides the overlay bars, the toolbar and the action bar.
	 */
	public void showOverlayBars(boolean show) {
		boolean success = overlayBars.show(show);
		// The toolbar is shown unless commenting tools are "hidden". It is not hidden while
		// pinned.
		if (!Prefs.getCommentingTools(ctx).equals("hidden") && (show || !Prefs.getToolbarPinned(ctx))) {
			toolbar.show(show);
		}
		// The action bar follows the overlay bars only when showing or hiding them succeeded.
		if (success) {
			if (show) {
				actionBarHelper.showActionBar(R.menu.cer_render);
				updateActionBar();
			} else {
				actionBarHelper.hideActionBar();
			}
		}
	}

	public void showBookmarksPopup() {
		// Each popup is created on first use and then reused. The context must be an Activity for
		// the cast.
		if (bookmarksPopup == null) {
			bookmarksPopup = new BookmarksPopup((Activity) ctx, this);
		}
		bookmarksPopup.show();
	}

	public void showCommentsPopup() {
		if (commentsPopup == null) {
			commentsPopup = new CommentsPopup((Activity) ctx, this);
		}
		commentsPopup.show();
	}

	public SearchPopup getSearchPopup() {
		return searchPopup;
	}

	/**
	 * Get the width of the first showing popup, or 0 if none is showing.
	 */
	private int getActionBarPopupWidth() {
		// When several popups are showing, bookmarks take precedence over comments, and comments
		// over search.
		if (bookmarksPopup != null && bookmarksPopup.isShowing()) {
			return bookmarksPopup.getWidth();
		}
		if (commentsPopup != null && commentsPopup.isShowing()) {
			return commentsPopup.getWidth();
		}
		if (searchPopup != null && searchPopup.isShowing()) {
			return searchPopup.getWidth();
		}
		return 0;
	}

	public void showSearchPopup() {
		if (searchPopup == null) {
			searchPopup = new SearchPopup((Activity) ctx, this);
		}
		searchPopup.show(getSelectedText());
	}

	public void showViewPopup() {
		if (viewPopup == null) {
			viewPopup = new ViewPopup((Activity) ctx, this);
		}
		viewPopup.show(actionBarHelper, R.id.cer_menu_view);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public void setToolbar(Toolbar tb) {
		toolbar = tb;
		toolbar.init(this);
	}

	/**
	 * Move the active link to the next visible link in the direction given by the offsets.
	 * Returns true if a new link was activated.
	 */
	private boolean activateLinkOnNonTouchEvent(float ev_x, float ev_y)
	{
		/* only test active links */
		if (selector.isEditing() || !linkRects.haveLinks()) {
			return false;
		}
		
		/* rotate the offsets to match the page rotation */
		boolean processedEvent = false;
		// The offsets are rotated to match page rotation only outside read mode. Rotations other
		// than 90, 180 and 270 leave them as they are.
		if (!rs.readMode) {
			if (rs.rotation == 90) {
				float t = ev_x;
				ev_x = ev_y;
				ev_y = -t;
			} else if (rs.rotation == 180) {
				ev_x = -ev_x;
				ev_y = -ev_y;
			} else if (rs.rotation == 270) {
				float t = ev_x;
				ev_x = -ev_y;
				ev_y = t;
			}
		}
		
		/* get the direction that we will travel in link nodes by based on the ev_x and ev_y offsets */
		int direction = 0;
		// The dominant axis picks the direction, and a tie goes to the vertical axis. Negative x
		// gives 1, positive x 3, negative y 2, positive y 4.
		if (Math.abs(ev_x) > Math.abs(ev_y)) {
			if (ev_x < 0) {
				direction = 1;
			} else {
				direction = 3;
			}
		} else {
			if (ev_y < 0) {
				direction = 2;
			} else {
				direction = 4;
			}
		}

		/* perform the translation */
		int nextActiveLink = getNextVisibleLink(activeLink, direction);
		if (nextActiveLink != -1) {
			activeLink = nextActiveLink;
			activeLinkPressed = false;
			invalidate();
			processedEvent = true;
		}
		
		return processedEvent;
	}
	
	/**
	 * Calculate the links for the current page.
	 */
	public void calcLinks() {
		// Links are computed once per page, and only one worker thread runs at a time.
		if (rs.pageLinkified && !rs.pageLinkRected && calcLinksThread == null) {
			/* set the blank activelinks */
			linkRects.setRects(null);

			/* start the thread to perform the link retrieval in the background */
			calcLinksThread = new Thread() 
			{
				@Override
				public void run() {
					try {
						Vector<PageRect> rects = rs.pdfRender.getLinkRects(rs.readMode, rs.pageNum);
						linkRects.setRects(rects);
						if (linkRects.haveLinks() && activeLink != -1) {
							rs.ph.pdfUpdate(18, rs.pageNum);
						}
						// On any exception or OutOfMemoryError this flag stays false, so a later
						// call tries again. The finally block always frees the slot for a new
						// thread.
						rs.pageLinkRected = true;
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
					} finally {
						calcLinksThread = null;
					}
				}
			};
			calcLinksThread.start();
		}
	}

	/**
	 * Draws the highlight for a particular link on a canvas.
	 * @param canvas The canvas into which we will draw the link.
	 * @param curLink The index of the link that we will draw.
	 * @param pressed True if we should draw the link as pressed.
	 */
	private void drawLink(Canvas canvas, int curLink, boolean pressed) {
		if (linkRects.haveLinks() && curLink != -1) {
			PageRect rect = linkRects.getRect(curLink);
			drawPageRect(canvas, rect, res.getColor(R.color.cer_link_highlight), pressed);
		}
	}

	/**
	 * Get the first link index that is currently visible on the screen.
	 */
	private int getFirstVisibleLink() {
		if (linkRects.haveLinks()) {
			int numLinks = linkRects.size();
			for (int i = 0; i < numLinks; i++) {
				if (isLinkVisible(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Get the link index at a particular event position inside the page.
	 */
	private int getLinkFromEvent(MotionEvent event) {
		if (rs.rc != null) {
			float ev_x = event.getX();
			float ev_y = event.getY();
			
			/* manage matrix mapping */
			Matrix m = getMatrix(rs.pageNum);
			RectF dst = new RectF();
		
			/* loop through the links and see if we intersected the given point */
			for (int i = getFirstVisibleLink(); i != -1; i = getNextVisibleLink(i)) {
				PageRect rect = linkRects.getRect(i);
				Enumeration<XYRect> enumerator = rect.rects.elements();
				while (enumerator.hasMoreElements()) {
					/* check if event hits this XYRect */
					m.mapRect(dst, enumerator.nextElement().getRectF());
					if (dst.contains(ev_x, ev_y)) {
						return i;
					}
				}
			}
		}
		
		return -1;
	}

	/**
	 * Get the next visible link based on the passed in index.
	 */
	private int getNextVisibleLink(int curLink) {
		if (linkRects.haveLinks() && curLink != -1) {
			int numLinks = linkRects.size();
			// The search starts strictly after curLink. A start of -1 returns -1; use
			// getFirstVisibleLink to begin a scan.
			for (int i = curLink + 1; i < numLinks; i++) {
				if (isLinkVisible(i)) {
					return i;
				}
			}
		}
		return -1;
	}
}
