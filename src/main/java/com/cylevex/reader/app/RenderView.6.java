package com.cylevex.reader.app;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import com.cylevex.reader.blocker.ObjRange;
import com.cylevex.reader.blocker.PageRect;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfAnnotList;
import com.cylevex.reader.pdf.BadPageNumException;
import com.cylevex.reader.pdf.LinkGoTo;
import com.cylevex.reader.pdf.LinkNamed;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class RenderView extends SurfaceView implements SurfaceHolder.Callback {
	private Context ctx;
	private RenderState rs;
	private boolean passedReadOnlyCheck;

	private ObjRange selectionRange;
	private boolean pageTurnEnabled = false;
	SearchPopup searchPopup;

	private ActionBarHelper actionBarHelper;
	private int selectionTool = 0;
	private String selectionText = null;
	public TTSHelper ttsHelper = new TTSHelper(this);
	private Toolbar toolbar;
	public ObjectSelector selector;

	// Gesture detection
	private FlingManager flingManager = new FlingManager(this);

	private LinkRects linkRects = new LinkRects();

	private boolean isHorizontalLayout() {
		return (rs != null && rs.rc != null && rs.rc
				.isHorizontalLayout());
	}

	// In fling-to-read/fling-to-page mode?
	private boolean inFlingToReadMode() {
		// Both fling modes need single-page layout and differ only in readMode.
		return (rs != null && rs.readMode
				&& rs.rc != null && rs.rc
				.isSinglePageLayout());
	}

	private boolean inFlingToPageMode() {
		return (rs != null && !rs.readMode
				&& rs.rc != null && rs.rc
				.isSinglePageLayout());
	}

	// Is the current link visible?
	private boolean isLinkVisible(int curLink) {
		// A link counts as visible when one of its rects, mapped to the screen, overlaps the
		// client area by more than 2 pixels in each dimension.
		boolean vis = false;
		if (rs.rc != null && linkRects.haveLinks() && curLink != -1) {
			RectF clipRect = new RectF(0, 0, getClientWidth(), getClientHeight());
			Matrix m = getMatrix(rs.pageNum);
			RectF rect = new RectF();

			PageRect pageRect = linkRects.getRect(curLink);
			Vector<XYRect> rects = pageRect.rects;
			for (XYRect xyRect : rects) {
				m.mapRect(rect, xyRect.getRectF());
				if (clipRect.intersect(rect)) {
					if (clipRect.width() > 2 && clipRect.height() > 2) {
						vis = true;
						break;
					}
				}
			}
		}
		return vis;
	}

	// Return next visible link in the fling direction (-1 if not found).
	private int getNextVisibleLink(int curLink, int flingDirection) {
		int resLink = -1;
		if (!linkRects.haveLinks()) {
			return resLink; // No links?
		}

		int resLinkUg = -1; // Nearest link off the current row/column
		int numRects = linkRects.size();
		if (numRects == 0) {
			return resLink;
		}
		int yUT = Integer.MAX_VALUE; // Top
		int xLL = Integer.MAX_VALUE; // Left
		int yLT = Integer.MAX_VALUE; // Bottom
		int xRL = Integer.MAX_VALUE; // Right

		// Where are we now?
		if (curLink == -1
				&& (flingDirection == 3 || flingDirection == 4)) {
			// With no current link, directions 3 and 4 measure from the origin, so every link lies
			// ahead. Other directions measure from the maximum, so every link lies behind.
			yUT = 0;
			yLT = 0;
			xLL = 0;
			xRL = 0;
		} else if (curLink == -1) {
			yUT = Integer.MAX_VALUE;
			yLT = Integer.MAX_VALUE;
			xLL = Integer.MAX_VALUE;
			xRL = Integer.MAX_VALUE;
		} else {
			PageRect curPageRect = linkRects.getRect(curLink);
			Vector<XYRect> rects = getVisibleRects(curPageRect);
			// If the current link has scrolled off screen, use the same origin or maximum
			// reference as when there is no current link.
			if (rects.size() == 0) {
				if (flingDirection == 3
						|| flingDirection == 4) {
					yUT = 0;
					yLT = 0;
					xLL = 0;
					xRL = 0;
				} else {
					yUT = Integer.MAX_VALUE;
					yLT = Integer.MAX_VALUE;
					xLL = Integer.MAX_VALUE;
					xRL = Integer.MAX_VALUE;
				}
			} else { // Take first visible rect
				XYRect curRect = rects.elementAt(0);
				xLL = curRect.x; // Left
				xRL = curRect.x + curRect.width; // Right
				yUT = curRect.y; // Top
				yLT = curRect.y + curRect.height; // Bottom
			}
		}
		// Off-row candidates 450 or more away vertically are ignored.
		int maxDeltaV = 3 * 150;
		int minDeltaH = Integer.MAX_VALUE;
		int minDeltaUg = Integer.MAX_VALUE;

		// Horizontal flinging: look for nearest link on the same row
		if (flingDirection == 1
				|| flingDirection == 3) {

			for (int i = 0; i < numRects; ++i) {
				if (!isLinkVisible(i)) { // Only consider links visible on screen
					continue;
				}
				int dX;
				PageRect pageRect = linkRects.getRect(i);
				XYRect tempRect = pageRect.rects.elementAt(0);
				if (flingDirection == 1) {
					dX = xLL - (tempRect.x + tempRect.width); // This Right - cur
																// Left
				} else {
					dX = tempRect.x /* This Left */- xRL; // This Left - cur Right
				}
				// Only links strictly beyond the current one in the fling direction count. A link
				// that overlaps or lies behind gives dX <= 0.
				if (dX <= 0)
					continue;

				// Are they on the same row?
				if ((tempRect.y < yLT && yUT < tempRect.y + tempRect.height)) {
					// These rows overlap vertically, so the nearest such link is preferred over
					// any off-row link.
					if (dX < minDeltaH) {
						minDeltaH = dX;
						resLink = i;
					}
				} else { // Not same row; check distance
					int dY = Math.abs(tempRect.y - yUT);
					// Off-row links must be within half the horizontal gap and under 450
					// vertically, and their score adds twice the vertical offset. For example, dX
					// 100 and dY 30 passes (30 < 50) and scores 160.
					if (dY < dX >> 1 && dY < maxDeltaV) {
						dX += dY * 2;
						if (dX < minDeltaUg) {
							minDeltaUg = dX;
							resLinkUg = i;
						}
					}
				}
			}
		} else { // Vertical scrolling/flinging -- Look for visible rect with
					// lowest difference in coordinates
			int visRect, visRectNumber, vTop, vBottom;

			for (int i = 0; i < numRects; ++i) {
				// dY stays MIN_VALUE when the link has no visible rect, so the check below skips
				// it. When dY > 0, tempRect is the visible rect that produced it.
				int dY = Integer.MIN_VALUE;
				PageRect pageRect = linkRects.getRect(i);

				XYRect tempRect = null;
				Vector<XYRect> rects = getVisibleRects(pageRect);
				vTop = 0;
				visRectNumber = rects.size();
				if (visRectNumber > 0) {
					vBottom = Integer.MIN_VALUE;
					for (visRect = 0; visRect < visRectNumber; ++visRect) {
						tempRect = rects.elementAt(visRect);
						vBottom = tempRect.y + tempRect.height;
						if (flingDirection == 4) {// Going
													// down
							if (rs.readMode) {
								dY = (vBottom - yUT);
							} else {
								dY = (tempRect.y - yUT);
							}
						} else {
							if (rs.readMode) { // Going up
								dY = (yLT - tempRect.y);
							} else {
								dY = (yUT - tempRect.y);
							}
						}
						if (dY > 0) {
							vTop = tempRect.y;
							break;
						}
					}
				}
				if (dY <= 0) {
					continue;
				}
				vBottom = tempRect.y + tempRect.height;
				// In read mode, a link that overlaps the current line vertically is skipped when
				// it is at or left of the current left edge going down, or at or right of it going
				// up.
				if (rs.readMode) {
					if (flingDirection == 4) {
						if (yLT > vTop && xLL >= tempRect.x) {
							continue;
						}
					} else { // Going up
						if (yUT < vBottom && xLL <= tempRect.x) {
							continue;
						}
					}
				}
				// Links sharing horizontal extent with the current one are the primary candidates.
				// Others are kept only as a fallback.
				if ((tempRect.x < xRL && (tempRect.x + tempRect.width) > xLL)) {
					if (dY < minDeltaH) {
						minDeltaH = dY;
						resLink = i;
					}
				} else {
					if (dY < minDeltaUg) {
						minDeltaUg = dY;
						resLinkUg = i;
					}
				}
			}
		}

		// A same-row or same-column match always beats the off-line fallback. The result is -1
		// when neither was found.
		if (resLink == -1) {
			resLink = resLinkUg;
		}
		return resLink;
	}

	// Goto link
	private void goToLink(int curLink) {
		PageRect pageRect = linkRects.getRect(curLink);
		if (pageRect.type == 3) { // jump to page?
			if (pageRect.link instanceof LinkGoTo) {
				LinkTarget lt = new LinkTarget((LinkGoTo) pageRect.link,
						rs.pdfRender);
				if (lt.isValid()) { // Jump to PDF link
					int destPageNum = lt.getPageNum();
					gotoLocation(destPageNum, 10, lt.getScrollPoint(),
							0, true);
				}
			} else if (pageRect.link instanceof LinkNamed) {
				String str = ((LinkNamed) pageRect.link).getName();
				// Unknown names keep the current page. PrevPage and NextPage are clamped to 1 and
				// the page count.
				int newPage = rs.pageNum;
				if (str.equals("FirstPage")) {
					newPage = 1;
				} else if (str.equals("PrevPage")) {
					newPage = Math.max(1, rs.pageNum - 1);
				} else if (str.equals("NextPage")) {
					newPage = Math.min(getNumPages(), rs.pageNum + 1);
				} else if (str.equals("LastPage")) {
					newPage = getNumPages();
				}
				try {
					XYPoint pt = new XYPoint(0,
							rs.pdfRender.getPageHeight(newPage));
					gotoLocation(newPage, 10, pt, 0, true);
				} catch (BadPageNumException e) {
					e.printStackTrace();
				}
			}
		} else if (pageRect.type == 4) { // External link?
			gotoURI(pageRect.str);
		}
	}

	// Get annotation at event point
	private PdfAnnot getAnnotFromEvent(MotionEvent event) {
		// Returns null unless the tap hits an editable annotation on the current page. The first
		// hit annotation that fails a permission or read-only check ends the search, so no
		// annotation beneath it is tried.
		if (rs != null && rs.docLoaded && rs.pdfRender != null) {
			PdfAnnotList annotList = rs.pdfRender.getAnnotList();
			if (rs.rc != null && PdfAnnotList.isEnabled()
					&& annotList.hasAnnotObjs(rs.pageNum)) {
				Point pagePt = getPagePoint(rs.pageNum, event);
				Vector<PdfAnnot> pageAnnotObjs = annotList.getAnnotObjs(
						rs.pageNum, true);
				// Walks from the end so later annotations take precedence where they overlap.
				for (int a = pageAnnotObjs.size() - 1; a >= 0; a--) {
					PdfAnnot annot = pageAnnotObjs.elementAt(a);
					if (annot.isSupported()) {
						if (annot.contains(pagePt.x, pagePt.y,
								rs.readMode)) {
							if (!annot.isFormField()
									&& !rs.pdfRender.allowAnnotationEdits()) {
								Utils.showAlertDlg(getContext(),
										R.string.cer_security_comments, false);
								break;
							}
							if (annot.isFormField()
									&& !rs.pdfRender
											.allowFormFieldEdits()) {
								int res = R.string.cer_security_form_fields;
								if (rs.pdfRender.isUnsupportedXfa()) {
									res = R.string.cer_xfa_os_version;
								}
								Utils.showAlertDlg(getContext(), res, false);
								break;
							}
							if (!passesReadOnlyCheck()) {
								break;
							}
							return annot;
						}
					}
				}
			}
		}
		return null;
	}

	public void addAnnotation(int type, final String subject) {
		// Nothing is created when no selection, path, point or rect is available.
		Vector<?> coords = getCoordinates(); // Get annotation coords
		if (coords != null) {
			String selectedText = null;
			if (type == 1) {
				selectedText = getSelectedText(); // For sticky note text
			} else {
				selectedText = selector.getText();
			}
			final PdfAnnot newAnnot = createAnnotation(type, subject,
					selectedText, coords);
			if (type == 1) {
				// The note dialog edits the annotation already created, starting from the selected
				// text.
				final NoteDialog dlg = new NoteDialog(getContext(),
						selectedText, false,
						new NoteDialog.OnNoteChangeListener() {
							@Override
							public void onNoteChange(String newContent) {
								newAnnot.setContents(newContent); // Set note
																	// text
							}
						});
				dlg.show();
			}
		}
	}

	public void updateAnnotAuthor() {
		// Only the last annotation on the current page is touched, and only when it is new and has
		// no author.
		PdfAnnotList annotList = rs.pdfRender.getAnnotList();
		if (annotList != null && annotList.hasModifiedAnnots()) {
			Vector<PdfAnnot> annots = annotList.getAnnotObjs(
					rs.pageNum, true);
			if (!annots.isEmpty()) {
				PdfAnnot lastAnnot = annots.lastElement();
				if (lastAnnot.isNew() && lastAnnot.getAuthor() == null) {
					lastAnnot.setAuthor(Prefs.getAuthor(getContext()));
				}
			}
		}
	}

	// Get coordinates used for annot created from user selection
	private Vector<?> getCoordinates() {
		// A text range selection wins over the selector. The selector is then checked by type (3
		// freehand, 1 point, 2 rect), and any other type yields null.
		Vector<?> coords = null;
		// Try Text Markup (from range selection) first
		if (selectionRange != null) { // Get text markup/select source
			PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(
					selectionRange, true, false, rs.pageNum);
			coords = pageRect.rects;

			// Try freehand (from pencil) second
		} else if (selector.type() == 3) { // Get freehand
											// path
			Vector<Vector<XYPoint>> drawingPaths = ((FreehandTool) selector)
					.getDrawingPaths();
			if (drawingPaths != null && !drawingPaths.isEmpty()) {
				// A new outer vector is built, but the point vectors inside are the same objects
				// as the tool's paths.
				Vector<Vector<XYPoint>> v = new Vector<Vector<XYPoint>>();
				Iterator<?> iter = drawingPaths.iterator();
				while (iter.hasNext()) {
					Vector<XYPoint> devPoints = (Vector<XYPoint>) iter.next();
					v.addElement(devPoints);
				}
				coords = v;
			}
		} else if (selector.type() == 1) {
			Point pagePt = ((PointSelector) selector).getPoint();
			Vector<XYRect> v = new Vector<XYRect>();
			// A point is stored as a zero-size rect, so non-freehand coords are always XYRect
			// vectors.
			v.addElement(new XYRect(pagePt.x, pagePt.y, 0, 0));
			coords = v;
		} else if (selector.type() == 2) {
			XYRect rect = ((RectSelector) selector).getRect();
			Vector<XYRect> v = new Vector<XYRect>();
			v.addElement(rect);
			coords = v;
		}
		return coords;
	}

	// Create new annotation
	private PdfAnnot createAnnotation(int type, String subject, String content,
			Vector<?> coords) {
		Vector<Integer> wModes = getWModes();
		PdfAnnot res = PdfAnnot.createInstance(type, subject,
				Prefs.getAuthor(getContext()), coords, wModes,
				rs.pageNum, getDefaultColor(type),
				getDefaultFillColor(type), getDefaultFontSize(type),
				getDefaultWidth(type), rs.pdfRender.getAnnotList());

		// The annotation is added to the list before its contents are set and before the redraw
		// below, so the redraw includes it.
		rs.pdfRender.getAnnotList().addUserAnnotObj(res); // Add to
															// user
															// annot
															// objs for
															// page
		res.setContents(content); // Set content

		// Reflow: refresh reflow annotation blocks
		if (rs.readMode) {
			rs.pdfRender.makeReflowAnnotationBlocks(
					rs.pageNum, rs.rc.hDevDPI,
					rs.rc.hUserDPI);
		} else {
			// Non-reflow: Show newly created annotation selected
			if (res.getType() != 18 && !res.isTextMarkup()) {
				// Freehand (18) and text markup annotations are not selected after creation.
				// Others replace the current selector with an AnnotSelector in a new action mode.
				cancelSelection(false);
				selector = new AnnotSelector(RenderView.this, res, true);
				startActionMode();
			}
		}

		// Reset and redraw in both modes so the new annotation appears.
		rs.rc.reset(true);
		rs.rc.drawPages(null, rs.scroll, getPageMsg(), true);
		updateSiblingViews(true);
		return res;
	}

	// Show prompt for author name if no author is set
	private void showAuthorPrompt() {
		// Shown only while no author is set. Checking the box stores an empty author.
		if (Prefs.getAuthor(getContext()) == null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
			LayoutInflater factory = LayoutInflater.from(getContext());
			View view = factory.inflate(R.layout.cer_author, null);
			dlg.setView(view);
			CheckBox cb = (CheckBox) view
					.findViewById(R.id.cer_dont_ask_checkbox);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						Prefs.setAuthor(getContext(), "");
					}
				}
			});
			dlg.setPositiveButton(R.string.cer_misc_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((RenderScreen) getContext()).showSettings();
						}
					});
			dlg.setNegativeButton(R.string.cer_misc_no, null);
			dlg.show();
		}
	}

	// Get writing modes for selection
	private Vector<Integer> getWModes() {
		Vector<Integer> res = null;
		if (selectionRange != null) {
			PageRect pageRect = rs.pdfRender.getPageRectFromObjRange(
					selectionRange, true, false, rs.pageNum);
			res = pageRect.wModes;
		}
		return res;
	}

	// Get default color
	private int getDefaultColor(int type) {
		switch (type) {
		case 1:
			return Prefs.getStickyNoteColor(getContext());
		case 2:
			return Prefs.getHighlightColor(getContext());
		case 3:
			return Prefs.getUnderlineColor(getContext());
		case 4:
			return Prefs.getCrossOutColor(getContext());
		case 7:
			return Prefs.getTextBoxColor(getContext());
		case 18:
			return Prefs.getFreehandColor(getContext());
		default:
			break;
		}
		return Prefs.getDrawingColor(getContext());
	}

	// Get fill color
	private int getDefaultFillColor(int type) {
		// Types other than 7, 12 and 13 get 0, and the font size below likewise stays 0 except for
		// type 7.
		int res = 0;
		if (type == 7) {
			res = Prefs.getTextBoxFillColor(getContext());
		} else if (type == 12
				|| type == 13) {
			res = Prefs.getDrawingFillColor(getContext());
		}
		return res;
	}

	// Get font size
	private float getDefaultFontSize(int type) {
		float res = 0;
		if (type == 7) {
			res = Prefs.getTextBoxFontSize(getContext());
		}
		return res;
	}

	// Get width
	private float getDefaultWidth(int type) {
		if (type == 7) {
			return Prefs.getTextBoxBorderWidth(getContext());
		} else if (type == 18) {
			return Prefs.getFreehandWidth(getContext());
		}
		return Prefs.getDrawingWidth(getContext());
	}

	// Return rects visible on screen
	private Vector<XYRect> getVisibleRects(PageRect pageRect) {
		// Returns the page-space rects, not the mapped ones, using the same 2-pixel overlap rule
		// as isLinkVisible.
		Vector<XYRect> visRects = new Vector<XYRect>();
		if (rs.rc != null) {
			RectF clipRect = new RectF(0, 0, getClientWidth(), getClientHeight());
			Matrix m = getMatrix(rs.pageNum);
			RectF rect = new RectF();
			Vector<XYRect> rects = pageRect.rects;
			XYRect xyRect;
			int nRects = rects.size();

			for (int i = 0; i < nRects; i++) {
				xyRect = rects.elementAt(i);
				m.mapRect(rect, xyRect.getRectF());
				if (clipRect.intersect(rect)) {
					if (clipRect.width() > 2 && clipRect.height() > 2) {
						visRects.addElement(xyRect);
					}
				}
			}
		}
		return visRects;
	}

	public boolean finishActionMode() {
		boolean res = false;
		// Returns true only when an action mode was actually finished.
		if (actionBarHelper.inActionMode()) {
			actionBarHelper.finishActionMode(!isOverlayBarsVisible());
			if (searchPopup != null && searchPopup.isShowing()) {
				searchPopup.updateLayout(true);
			}
			res = true;
		}
		return res;
	}

	public ActionBarHelper getActionBarHelper() {
		return actionBarHelper;
	}

	public boolean isActionBarVisible() {
		return actionBarHelper.isActionBarVisible();
	}

	public void onActionModeDone() {
		if (isOverlayBarsVisible()) {
			actionBarHelper.showActionBar(R.menu.cer_render);
		}
		// Toolbar
		String tools = Prefs.getCommentingTools(ctx);
		if (!tools.equals("hidden")
				&& (Prefs.getToolbarPinned(ctx) || isOverlayBarsVisible())) {
			toolbar.show(true);
		}
		// A freehand annotation is added only when at least one path was drawn and the tool was
		// not cancelled.
		if (selector.type() == 3
				&& !selector.isCancelled()) {
			Vector<Vector<XYPoint>> drawingPaths = ((FreehandTool) selector)
					.getDrawingPaths();
			if (!drawingPaths.isEmpty()) {
				addAnnotation(18, getResources().getString(
						R.string.cer_misc_pencil));
				showAuthorPrompt();
			}
		} else if (selector.type() == 4
				&& !selector.isCancelled()) {
			AnnotSelector as = ((AnnotSelector) selector);
			if (as.isNewAnnot() && !as.getAnnot().isDeleted()) {
				showAuthorPrompt();
			}
		}
		else if (selectionTool != 0) {
			if (rs.pdfRender.allowAnnotationEdits()) {
				// Selection tool 1 maps to type 2, tool 2 to type 3, and any other nonzero tool to
				// type 4.
				int type = 4;
				if (selectionTool == 1) {
					type = 2;
				} else if (selectionTool == 2) {
					type = 3;
				}
				// Text captured in selectionText is preferred over the live selection.
				addAnnotation(type, selectionText != null ? selectionText  :
					getSelectedText()); 
				showAuthorPrompt();
			} else {
				Utils.showAlertDlg(ctx, R.string.cer_security_comments, false);
			}
		}
		// This runs after any annotation above is added, because addAnnotation reads
		// selectionRange and the selector.
		if (!ttsHelper.isActive(false)) { // Not TTS? Cancel current selection
			cancelSelection(true);
		}
	}

	// Read-only protected?
	private boolean passesReadOnlyCheck() {
		// Once the file passes, the result is kept and the read-only test is not repeated. Until
		// then every call re-tests and shows the save-as prompt again.
		File file = new File(rs.fileItem.getPath());
		if (!passedReadOnlyCheck) {
			if (Device.isReadOnly(file)) { 	// File is read only
				AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
				dlg.setTitle(R.string.cer_app_name);
				dlg.setMessage(R.string.cer_save_as_needed);
				dlg.setPositiveButton(R.string.cer_misc_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								((RenderScreen) ctx).showSaveAs(false, false);
							}
						});
				dlg.setNegativeButton(R.string.cer_misc_no, null);
				dlg.show();
			} else {
				passedReadOnlyCheck = true;
			}
		}
		return passedReadOnlyCheck;
	}

	public void setActionBarHelper(ActionBarHelper abh) {
		this.actionBarHelper = abh;
	}

	private boolean isVerticalLayout() {
		return (rs != null && rs.rc != null && rs.rc
				.isVerticalLayout());
	}

	// Is the zoom level fit height?
	private boolean isFitHeightZoomLevel() {
		// Presets 0 to 3 each match only their own fit mode. Any other zoom value counts when it
		// equals the computed fit height, and read mode never matches.
		return (!rs.readMode
				&& rs.zoomLevel != 0
				&& rs.zoomLevel != 1
				&& rs.zoomLevel != 3
				&& (rs.zoomLevel == 2 || rs.zoomLevel == rs.rc
						.calcFitHeightZoomLevel()));
	}

	// Is the zoom level fit portrait?
	private boolean isFitPortraitZoomLevel() {
		return (!rs.readMode
				&& rs.zoomLevel != 0
				&& rs.zoomLevel != 1
				&& rs.zoomLevel != 2
				&& (rs.zoomLevel == 3 || rs.zoomLevel == rs.rc
						.calcFitPortraitZoomLevel()));
	}

	// Is the zoom level fit width?
	private boolean isFitWidthZoomLevel() {
		return (!rs.readMode
				&& rs.zoomLevel != 0
				&& rs.zoomLevel != 2
				&& rs.zoomLevel != 3
				&& (rs.zoomLevel == 1 || rs.zoomLevel == rs.rc
						.calcFitWidthZoomLevel()));
	}

	// Is the zoom level fit page?
	private boolean isFitPageZoomLevel() {
		return (!rs.readMode
				&& rs.zoomLevel != 1
				&& rs.zoomLevel != 2
				&& rs.zoomLevel != 3
				&& (rs.zoomLevel == 0 || rs.zoomLevel == rs.rc
						.calcFitPageZoomLevel()));
	}

	// Can page be animated with current zoom/layout level?
	private boolean isPageTurnAnimated(int pageNum) {
		// In read mode the size check is skipped. Otherwise a page larger than the view in either
		// dimension is not animated.
		boolean res = pageTurnEnabled;
		if (res) {
			if (!rs.readMode) {
				XYRect pageRect = rs.rc.getDevRect(pageNum);
				if (pageRect.width > getWidth() || pageRect.height > getHeight()) {
					res = false;
				}
			}
		}
		return res;
	}

	public boolean isFlinging() {
		return flingManager.isFlinging();
	}

}
