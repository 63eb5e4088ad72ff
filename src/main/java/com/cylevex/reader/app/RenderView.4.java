package com.cylevex.reader.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback {

	// related objects
	private FlingManager flingManager = new FlingManager(this);
	private ScaleGestureDetector scaleDetector;
	public ObjectSelector selector;
	private RenderState rs;
	private Context ctx;
	private Resources res;
	BookmarksPopup bookmarksPopup;
	CommentsPopup commentsPopup;
	SearchPopup searchPopup;
	ViewPopup viewPopup;
	private ActionBarHelper actionBarHelper;
	private OverlayBars overlayBars;
	private Toolbar toolbar;

	// event handling
	private boolean doubleTapZooming;
	private boolean scrollingToPage;
	private boolean pageTurnActive;
	private boolean allowPageSync = true;

	// search data
	private ObjRange searchRange;
	private int searchColor = 0xC000;

	// link data
	private int activeLink = -1;
	private boolean activeLinkPressed;

	// general selection data
	private int selectionMode = 0;

	// tts data
	public TTSHelper ttsHelper = new TTSHelper(this);

	// =========================================================================
	// navigation methods
	// =========================================================================

	// scroll the view to a specified page, if it is not already viewable.
	// return true if scrolling occurred, false otherwise.
	boolean scrollToPage(int pageNum, boolean animate) {
		int dx = 0, dy = 0;
		XYRect rect = rs.rc.getDevRect(pageNum);
		final int PAD = 5;

		if (inFlingToPageMode()) {
			int width = getClientWidth();
			int height = getClientHeight();
			if (isHorizontalLayout()) {
				// dx1 puts the page's left edge PAD pixels inside the view, and dx2 puts its right
				// edge PAD pixels inside. With scroll.x=1000, rect.x=1200 and PAD=5, dx1 is -195,
				// so scroll.x becomes 1195.
				int dx1 = rs.scroll.x - rect.x + PAD;
				int dx2 = rs.scroll.x + width - rect.x - rect.width - PAD;
				if (rect.width <= width) {
					// This centers the page. With rect.x=100, a 400 px page and a 600 px view, the
					// target scroll.x is 100-(600-400)/2 = 0.
					dx = rs.scroll.x - (rect.x - (width - rect.width) / 2);
				} else if (pageNum < rs.pageNum) {
					dx = dx2;
				} else if (pageNum > rs.pageNum) {
					dx = dx1;
				} else if (dx2 > 0) {
					dx = dx2;
				} else if (dx1 < 0) {
					dx = dx1;
				}
				// Moving to another page overrides the choice above. Going forward shows the
				// leading edge and going back shows the trailing edge. The cross axis is centered
				// if the page fits, otherwise aligned to its start.
				if (pageNum != rs.pageNum) {
					if (rect.width < width) {
						dx = rs.scroll.x - (rect.x - (width - rect.width) / 2);
					} else if (pageNum > rs.pageNum) {
						dx = dx1;
					} else {
						dx = dx2;
					}
					if (rect.height <= height) {
						dy = rs.scroll.y - (rect.y - (height - rect.height) / 2);
					} else {
						dy = rs.scroll.y - rect.y + PAD;
					}
				}
			} else {
				int dy1 = rs.scroll.y - rect.y + PAD;
				int dy2 = rs.scroll.y + height - rect.y - rect.height - PAD;
				if (rect.height <= height) {
					dy = rs.scroll.y - (rect.y - (height - rect.height) / 2);
				} else if (pageNum < rs.pageNum) {
					dy = dy2;
				} else if (pageNum > rs.pageNum) {
					dy = dy1;
				} else if (dy2 > 0) {
					dy = dy2;
				} else if (dy1 < 0) {
					dy = dy1;
				}
				if (pageNum != rs.pageNum) {
					if (rect.height < height) {
						dy = rs.scroll.y - (rect.y - (height - rect.height) / 2);
					} else if (pageNum > rs.pageNum) {
						dy = dy1;
					} else {
						dy = dy2;
					}
					if (rect.width < width) {
						dx = rs.scroll.x - (rect.x - (width - rect.width) / 2);
					} else {
						dx = rs.scroll.x;
					}
				}
			}
		} else if (pageNum != rs.pageNum) {
			// Outside fling-to-page mode, the view only moves when the target page differs. The
			// page's top-left then lands at the layout padding.
			dx = rs.scroll.x - rect.x + rs.rc.getPagePadX();
			dy = rs.scroll.y - rect.y + rs.rc.getPagePadY();
		}
		if (dx != 0 || dy != 0) {
			if (animate) {
				// The 500 is passed straight to FlingManager.start. scrollingToPage stays set
				// while the animation runs, so validateScroll(…, true) does not clamp the view to
				// the whole-document range mid-animation.
				flingManager.start(dx, dy, 500);
				scrollingToPage = true;
			} else {
				// The deltas are subtracted, so a positive dx moves the view toward smaller x.
				rs.scroll.x -= dx;
				rs.scroll.y -= dy;
				invalidate();
			}
			return true;
		}
		return false;
	}

	public void setColorMode(int backColor, int foreColor) {
		ColorMode cm = new ColorMode(backColor, foreColor);
		rs.rc.reset(true);
		rs.pdfRender.setColorMode(cm);
		postInvalidate();
		Prefs.setBackColor(ctx, backColor);
		Prefs.setForeColor(ctx, foreColor);

	}

	// =========================================================================
	// view management methods
	// =========================================================================

	// toggle read mode
	public void setReadMode(boolean readMode) {
		// Any selection is cancelled first. Leaving read mode restores the orientation zoom level,
		// while entering it uses readingLevel.
		cancelSelection(false);
		if (!readMode) {
			rs.zoomLevel = getOrientationZoomLevel();
		}
		calcView(readMode, readMode ? rs.readingLevel : rs.zoomLevel, null, 0);
		toolbar.update();
		invalidate();
	}

	// select a new search color
	public void setSearchColor(int color) {
		searchColor = color;
	}

	// select a new search range
	public void setSearchRange(ObjRange range) {
		searchRange = range;
	}

	// set the visible page to the most visible page
	// return true if the page was not corrected
	boolean syncVisiblePage() {
		// rs or rs.rc may be null before a document exists, and allowPageSync can suspend syncing.
		// The method returns false only when gotoPage was called.
		if (rs != null && rs.rc != null && allowPageSync) {
			int numPage = rs.rc.getMostVisiblePage(rs.scroll);
			if (numPage != rs.pageNum) {
				gotoPage(numPage, null, false, true);
				return false;
			}
		}
		return true;
	}

	// parse the current layout setting and (if necessary) update the render
	// client
	public void updateLayout() {
		int layout;
		// Any setting other than "cont" or "horz" falls through to the last layout value.
		if (Prefs.getPageNavigation(ctx).equalsIgnoreCase("cont"))
			layout = 131073;
		else if (Prefs.getPageNavigation(ctx).equalsIgnoreCase("horz"))
			layout = 65538;
		else
			layout = 131074;

		if (rs != null && rs.rc != null && layout != rs.rc.getLayout()) {
			// The most visible page is taken under the old layout. If it differs from rs.pageNum,
			// the current page is centered in the new layout.
			int numPage = rs.rc.getMostVisiblePage(null);

			rs.layout = layout;
			rs.rc.setLayout(layout);

			if (rs.readMode) {
				XYPoint pt = new XYPoint(-rs.rc.getPagePadX(), -rs.rc.getPagePadY());
				calcView(true, rs.readingLevel, pt, 2);
			} else {

				if (numPage != rs.pageNum) {
					XYRect rect = rs.rc.getDevRect(rs.pageNum);
					// This centers the page center on the view center.
					rs.scroll.x = rect.x + rect.width / 2 - getWidth() / 2;
					rs.scroll.y = rect.y + rect.height / 2 - getHeight() / 2;
				}
				validateScroll(null, false);
				rs.rc.updateScroll(rs.scroll);
			}

			invalidate();
		}

		if (Prefs.getCommentingTools(ctx).equals("hidden")) {
			toolbar.show(false);
		} else if ((overlayBars.getVisibility() == View.VISIBLE) && !toolbar.show(true)) {
			toolbar.update();
		}
	}

	// update sibling views from RenderView
	public void updateSiblingViews(boolean fast) {
		((RenderScreen) ctx).updateSiblingViews(fast);
	}

	// ensure that it is brought to the front
	@Override
	public void bringToFront() {

		// This assumes the parent is a ViewGroup. Children brought forward later end up on top, so
		// the toolbar is last.
		ViewGroup layout = (ViewGroup) getParent();

		// always request focus when activated
		requestFocus();

		// move to top to ensure it is fully visible
		layout.bringChildToFront(this);

		View actionBar = findViewById(R.id.cer_action_bar);

		if (actionBar != null) {
			layout.bringChildToFront(actionBar);
		}

		layout.bringChildToFront(overlayBars);
		layout.bringChildToFront(toolbar);
	}

	// ensure that the view is scrolled to a valid position
	private void validateScroll(XYPoint point, boolean always) {
		XYPoint sr = rs.rc.getScrollRange();
		final int PAD = 5;

		int width = getClientWidth();
		int height = getClientHeight();

		// Default bounds run from 0 to the scroll range minus the client size, and the maximum is
		// never negative. With sr.y=5000 and a height of 800, yMax is 4200.
		int xMin = 0, yMin = 0, xMax = Math.max(0, sr.x - width), yMax = Math.max(0, sr.y - height);

		if (inFlingToReadMode()) {
			XYPoint pos1 = rs.rc.getFirstReflowPos();
			if (always) {
				XYPoint pos2 = rs.rc.getLastReflowPos();
				// limit scrolling to the range of reflow positions
				xMin = pos1.x;
				yMin = pos1.y;
				xMax = pos2.x;
				yMax = pos2.y;
			} else {
				if (isVerticalLayout()) {
					// The loop walks every reflow position. A scroll above all of them snaps to
					// the first one.
					yMax = yMin = pos1.y;
					// snap to the last reflow position at or above the
					// current scroll position
					for (XYPoint pos2 = rs.rc.getNextReflowPos(pos1); pos2 != null; pos2 = rs.rc.getNextReflowPos(pos2)) {
						if (pos2.y <= rs.scroll.y) {
							yMax = yMin = pos2.y;
						}
					}
				} else {
					xMax = xMin = pos1.x;
					// snap to the last reflow position at or left of the
					// current scroll position
					for (XYPoint pos2 = rs.rc.getNextReflowPos(pos1); pos2 != null; pos2 = rs.rc.getNextReflowPos(pos2)) {
						if (pos2.x <= rs.scroll.x) {
							xMax = xMin = pos2.x;
						}
					}
				}
			}
		} else if (inFlingToPageMode()) {
			// Without always, the view is pinned to the current page. If the page is wider than
			// the view and neither edge shows inside it, xMin/xMax keep the default document
			// range.
			if (!always) {
				XYRect rect = rs.rc.getDevRect(rs.pageNum);
				if (isHorizontalLayout()) {
					if (rect.width <= width) {
						xMin = xMax = rect.x - (width - rect.width) / 2;
					} else if (rect.x - PAD > rs.scroll.x) {
						xMin = xMax = rect.x - PAD;
					} else if (rect.x + rect.width + PAD < rs.scroll.x + width) {
						xMin = xMax = rect.x + rect.width + PAD - width;
					}
					// When the page is shorter than the view, both bounds come out equal (up to
					// rounding), which centers it. With rect.y=1000, height 600 and view 800, yMin
					// = yMax = 900.
					yMin = rect.y - Math.max((height - rect.height) / 2, PAD);
					yMax = rect.y + rect.height + Math.max((height - rect.height) / 2, PAD) - height;
				} else {
					xMin = rect.x - Math.max((width - rect.width) / 2, PAD);
					xMax = rect.x + rect.width + Math.max((width - rect.width) / 2, PAD) - width;
					if (rect.height <= height) {
						yMin = yMax = rect.y - (height - rect.height) / 2;
					} else if (rect.y - PAD > rs.scroll.y) {
						yMin = yMax = rect.y - PAD;
					} else if (rect.y + rect.height + PAD < rs.scroll.y + height) {
						yMin = yMax = rect.y + rect.height + PAD - height;
					}
				}
			} else if (!scrollingToPage) {
				XYRect rect1 = rs.rc.getDevRect(rs.rc.getMostVisiblePage(rs.scroll));
				XYRect rect2 = rs.rc.getDevRect(1);
				XYRect rect3 = rs.rc.getDevRect(getNumPages());
				if (isHorizontalLayout()) {
					xMin = rect2.x - Math.max((width - rect2.width) / 2, PAD);
					xMax = Math.max(0, rect3.x + rect3.width + Math.max((width - rect3.width) / 2, PAD) - width);
					yMin = rect1.y - Math.max((height - rect1.height) / 2, PAD);
					yMax = Math.max(0, rect1.y + rect1.height + Math.max((height - rect1.height) / 2, PAD) - height);
				} else {
					xMin = rect1.x - Math.max((width - rect1.width) / 2, PAD);
					xMax = Math.max(0, rect1.x + rect1.width + Math.max((width - rect1.width) / 2, PAD) - width);
					yMin = rect2.y - Math.max((height - rect2.height) / 2, PAD);
					yMax = Math.max(0, rect3.y + rect3.height + Math.max((height - rect3.height) / 2, PAD) - height);
				}
			}
		}

		int shrink = selector.getSoftKeyboardSize();
		if (shrink > 0 && isHorizontalLayout()) {
			XYRect rect = rs.rc.getDevRect(rs.pageNum);
			if (rect.height < height) {
				yMax = yMin = (getHeight() - height) / 2;
			} else {
				yMin = rect.y - rs.rc.getPagePadY();
				yMax = rect.y + rect.height + rs.rc.getPagePadY() - height + 4;
			}
			// while flinging, keep the current position within range
			if (flingManager.isFlinging() && point != null) {
				yMin = Math.min(point.y, yMin);
				yMax = Math.max(point.y, yMax);
			}
		} else if (shrink == 0 && isVerticalLayout() && point != null) {
			yMax = Math.max(point.y, yMax);
		}

		// If a minimum exceeds its maximum, the minimum wins for positions below it.
		if (rs.scroll.x < xMin) {
			rs.scroll.x = xMin;
		} else if (rs.scroll.x > xMax) {
			rs.scroll.x = xMax;
		}
		if (rs.scroll.y < yMin) {
			rs.scroll.y = yMin;
		} else if (rs.scroll.y > yMax) {
			rs.scroll.y = yMax;
		}
	}

	public void zoomIn() {
		// -1 means there is no level to move to, and the zoom is left unchanged.
		int viewLevel = getNewViewLevel(-1, true);
		if (viewLevel != -1) {
			performZoom(viewLevel);
		}
	}

	public void zoomOut() {
		int viewLevel = getNewViewLevel(-1, false);
		if (viewLevel != -1) {
			performZoom(viewLevel);
		}
	}

	@TargetApi(8)
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only popups that exist and are showing are re-laid out.
		if (bookmarksPopup != null && bookmarksPopup.isShowing()) {
			bookmarksPopup.updateLayout(true);
		}
		if (commentsPopup != null && commentsPopup.isShowing()) {
			commentsPopup.updateLayout(true);
		}
		if (searchPopup != null && searchPopup.isShowing()) {
			searchPopup.updateLayout(true);
		}
		if (viewPopup != null && viewPopup.isShowing()) {
			viewPopup.updateLayout(actionBarHelper, R.id.cer_menu_view, true);
		}

	}

	// =========================================================================
	// drawing methods
	// =========================================================================

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Nothing is drawn until the view has a size.
		if (width <= 0 || height <= 0) {
			return;
		}
		if (rs != null && rs.docLoaded && rs.rc != null) {
			// An undefined previous orientation, as on the first draw, does not count as a
			// reorientation.
			boolean reorient = (rs.rc.getOrientation() != Configuration.ORIENTATION_UNDEFINED && rs.rc.getOrientation() != res.getConfiguration().orientation);
			rs.rc.setOrientation(res.getConfiguration().orientation);

			int oldWidth = rs.rc.getScreenWidth();
			int oldHeight = rs.rc.getScreenHeight();
			boolean resize = (width != oldWidth || height != oldHeight);
			boolean rotate = (rs.rotation != rs.rc.getRotation());
			if (reorient || resize || rotate) {

				XYRect oldRect = rs.rc.getDevRect(rs.pageNum);
				// This is the scroll offset inside the current page under the old layout. It lets
				// a read-mode resize keep the same relative position.
				XYPoint oldPt = new XYPoint(rs.scroll.x - oldRect.x, rs.scroll.y - oldRect.y);

				boolean wasFitPage = false, wasFitWidth = false, wasFitHeight = false, wasFitPortrait = false;
				int zoomLevel = rs.zoomLevel;
				// The fit flags are sampled before setScreenSize changes the size they are judged
				// against.
				if (resize) {
					wasFitPage = isFitPageZoomLevel();
					wasFitWidth = isFitWidthZoomLevel();
					wasFitHeight = isFitHeightZoomLevel();
					wasFitPortrait = isFitPortraitZoomLevel();
				}

				if (rotate)
					rs.rc.setRotation(rs.rotation);
				rs.rc.setScreenSize(width, height);

				rs.rc.setBackDrawable(getBackgroundDrawable());

				if (rs.readMode) {
					zoomLevel = rs.readingLevel;
				} else if (!reorient && !rotate) {
					// preserve fit zoom levels
					if (wasFitPage) {
						zoomLevel = 0;
					} else if (wasFitWidth) {
						zoomLevel = 1;
					} else if (wasFitHeight) {
						zoomLevel = 2;
					} else if (wasFitPortrait) {
						zoomLevel = 3;
					} else {
						// A free zoom level is kept but never drops below fit-page.
						zoomLevel = Math.max(zoomLevel, rs.rc.calcFitPageZoomLevel());
					}
				} else {
					zoomLevel = getOrientationZoomLevel();
					if (inFlingToPageMode()) {
						zoomLevel = Math.max(zoomLevel, rs.rc.calcFitPageZoomLevel(rs.pageNum));
					}
				}

				calcView(rs.readMode, zoomLevel, null, 0);

				// scroll to the correct location
				if (rs.rc.getMostVisiblePage(null) != rs.pageNum || wasFitHeight) {
					XYRect rect = rs.rc.getDevRect(rs.pageNum);
					rs.scroll.x = rect.x + rect.width / 2 - getClientWidth() / 2;
					rs.scroll.y = rect.y + rect.height / 2 - getClientHeight() / 2;
				} else if (rs.readMode && resize) {
					XYRect rect = rs.rc.getDevRect(rs.pageNum);
					if (isHorizontalLayout()) {
						// The long cast keeps width*offset from overflowing int. With a 1000 px
						// page, offset 250 and a new width of 800, the new offset is 200.
						rs.scroll.x = rect.x + (int) ((long) rect.width * oldPt.x / oldRect.width);
						rs.scroll.y = 0;
					} else {
						rs.scroll.x = 0;
						rs.scroll.y = rect.y + (int) ((long) rect.height * oldPt.y / oldRect.height);
					}
				}
				validateScroll(null, false);
			}

			// ====================
			// draw stuff
			// ====================

			boolean drawText = !doubleTapZooming && !scaleDetector.isInProgress();
			// only draw text if page is finished OR cache is available OR
			// renderer does not use bitmap for progress
			if (!rs.readMode && !rs.pageFinished && !rs.pdfRender.isPageCached(rs.pageNum)
					&& rs.pdfRender.getUseBitmapForProgress()) {
				drawText = false;
			}
			// page turn overrides text drawing
			if (pageTurnActive) {
				drawText = rs.readMode;
			}
			rs.rc.drawPages(canvas, rs.scroll, getPageMsg(), drawText);

			// draw selection & annotations (order matters! - draw highlights
			// from back)
			if (selector.type() == 4) {
				// selection in front
				selector.draw(canvas);
				rs.rc.drawPageAnnotations(canvas);
			} else {
				// selection behind
				rs.rc.drawPageAnnotations(canvas);
				selector.draw(canvas);
			}
			selector.drawHandles(canvas);
			drawFormFieldHighlights(canvas);
			drawSearchResults(canvas);
			drawTTSHighlight(canvas);
			drawLink(canvas, activeLink, activeLinkPressed);
			drawSelection(canvas);
			drawSelectionCursor(canvas);
			drawMagnifier(canvas);
			if (pageTurnActive) {
				drawPageTurn(canvas);
			}

		} else {

			// ====================
			// black background
			// ====================

			Paint paint = new Paint();
			paint.setColor(0xFF000000);
			Rect rect = new Rect(0, 0, width, height);
			canvas.drawRect(rect, paint);

			if (rs != null) {
				if (rs.docPending) {

					// docPending is cleared before loading so a later draw does not start a second
					// load.
					rs.docPending = false;
					if (rs.docLoaded) {

						// document already loaded: notify the handler
						rs.ph.pdfUpdate(3, 0);

					} else {

						// load the file
						loadDoc(rs.fileItem.getPath(), rs.password);
					}
				} else if (rs.docError) {
					Utils.drawMsg(canvas, rect, res.getString(R.string.cer_msg_err_loading_file));
				}
			}
		}
	}

	// =========================================================================
	// keyboard methods
	// =========================================================================

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (rs != null && rs.docLoaded) {

			// These keys are consumed with no action.
			if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
				return true;
			}

			// volume keys may turn pages when TTS is not active
			if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_BACK) {
				// While TTS is active, all other keys are swallowed here.
				if (ttsHelper.isActive(true)) {
					return true;
				}
			} else {
				if (!ttsHelper.isActive(false) && keyCode == KeyEvent.KEYCODE_VOLUME_UP && Prefs.getVolumeKeyNavigation(ctx)) {
					if (isReadingView()) {
						if (scrollScreenful(false, true)) {
							// more content to scroll... this will actually
							// perform the scroll
							scrollScreenful(false, false);
						}
					} else {
						if (getPageNum() > 1) {
							scrollToPage(getPageNum() - 1, true);
						}
					}
					return true;
				}
				if (!ttsHelper.isActive(false) && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && Prefs.getVolumeKeyNavigation(ctx)) {
					if (isReadingView()) {
						if (scrollScreenful(true, true)) {
							scrollScreenful(true, false);
						}
					} else {
						if (getPageNum() < getNumPages()) {
							scrollToPage(getPageNum() + 1, true);
						}
					}
					return true;
				}
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (selectionMode == 6 || selectionMode == 7) {
					// The cursor step is the repeat count, but at least 3. Holding the key speeds
					// it up.
					moveSelectionCursor(0, -Math.max(event.getRepeatCount(), 3));
					return true;
				} else if (!activateLinkOnNonTouchEvent(0, -1)) {
					// scroll when no link was activated
					scrollDelta(0, -getClientHeight() / 10, 4);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(0, Math.max(event.getRepeatCount(), 3));
					return true;
				} else if (!activateLinkOnNonTouchEvent(0, 1)) {
					// scroll when no link was activated
					scrollDelta(0, getClientHeight() / 10, 4);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(-Math.max(event.getRepeatCount(), 3), 0);
					return true;
				} else if (!activateLinkOnNonTouchEvent(-1, 0)) {
					// scroll when no link was activated
					scrollDelta(-getClientWidth() / 10, 0, 4);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (selectionMode == 6 || selectionMode == 7) {
					moveSelectionCursor(Math.max(event.getRepeatCount(), 3), 0);
					return true;
				} else if (!activateLinkOnNonTouchEvent(1, 0)) {
					// scroll when no link was activated
					scrollDelta(getClientWidth() / 10, 0, 4);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (selectionMode == 6 || selectionMode == 7) {
					clickSelectionCursor();
				} else if (activeLink != -1) {
					activeLinkPressed = true;
					invalidate();
				}
				return true;
			}
		}
		// This is reached when no document is loaded or the key was not handled above.
		return super.onKeyDown(keyCode, event);
	}
}
