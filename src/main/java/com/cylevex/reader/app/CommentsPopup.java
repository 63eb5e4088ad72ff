/*
 * Shows a popup that lists a PDF's annotations, skipping form fields, by scanning the pages one at
 * a time on a background thread. show() resets the list and starts a worker that fetches each
 * page's annotations and posts them to the UI thread, where they are added to the shared comments
 * Vector that backs the adapter. Tapping a row moves the render view to that annotation's point. A
 * non-selectable footer shows scan progress and the number of results through updateProgress.
 * Dismissing the popup, or showing it again, calls stopLoading, which sets a cancel flag and joins
 * the worker before any state is reset.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevex.reader.blocker.Location;
import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfAnnotList;

import java.util.Vector;

public class CommentsPopup extends ActionBarPopup {

	private ListView listView;
	private View footerView;
	private ProgressBar footerProgress;
	private TextView footerTitle;
	private TextView footerSubtitle;
	/**
	 * Items are added only inside runnables posted to the UI thread; the adapter and the click
	 * listener read it by index.
	 */
	private Vector<PdfAnnot> comments = new Vector<PdfAnnot>();
	private CommentsAdapter commentsAdapter;

	/**
	 * Non-null while a scan is running; updateProgress uses this to tell "scanning" apart from
	 * "completed".
	 */
	private Thread loadingThread;
	/**
	 * The next page to scan; it is incremented on the UI thread after each page's results are
	 * posted, so the footer count can lag behind the worker.
	 */
	private int loadingPageNum;
	/**
	 * Checked by the worker before each page and again before posting that page's results.
	 */
	private boolean cancelled;

	public CommentsPopup(final Activity activity, RenderView renderView) {
		super(activity, renderView);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.cer_comments, null);
		setContentView(contentView);
		listView = (ListView) contentView.findViewById(android.R.id.list);
		footerView = inflater.inflate(R.layout.cer_list_status, null);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.cer_status_progress);
		footerTitle = (TextView) footerView.findViewById(R.id.cer_status_title);
		footerSubtitle = (TextView) footerView
				.findViewById(R.id.cer_status_subtitle);
		// Passing false for isSelectable keeps footer clicks away from the item listener, so a
		// clicked position always indexes into comments.
		listView.addFooterView(footerView, null, false);
		commentsAdapter = new CommentsAdapter();
		listView.setAdapter(commentsAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// There are no header views, so the list position is the index into comments.
				PdfAnnot annot = comments.elementAt(position);
				CommentsPopup.this.renderView.gotoLocation(annot.getPageNum(), Location.TYPE_PDF_POINT,
						annot.getUserPoint(), Location.OPT_CENTER, false);
			}
		});
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Stops the worker once the popup closes, so it does not keep scanning and posting
				// results.
				stopLoading();
			}
		});
		clearComments();
	}

	private void clearComments() {
		// Any running scan is stopped before the list is emptied and the page counter is reset to
		// 1.
		stopLoading();
		comments.removeAllElements();
		commentsAdapter.notifyDataSetChanged();
		loadingPageNum = 1;
		updateProgress();
	}

	public void show() {
		setWidth(getIdealWidth());
		setHeight(getAvailableHeight());
		clearComments();
		// With zero pages, loadingPageNum 1 > totalPages 0, so no thread starts and the footer
		// shows the completed state with no comments.
		if (loadingPageNum >= 1 && loadingPageNum <= totalPages) {
			startLoading();
		} else {
			updateProgress();
		}
		showAtLocation(renderView, Gravity.RIGHT | Gravity.TOP, 0,
				getTopPosition());
	}

	private void startLoading() {
		loadingThread = new Thread() {
			@Override
			public void run() {
				PdfAnnotList annotList = pdfRender.getAnnotList();
				// Starts at loadingPageNum, which clearComments has just set to 1, so every page
				// is scanned.
				for (int pageNum = loadingPageNum; pageNum <= totalPages; pageNum++) {
					if (cancelled)
						break;
					updateProgress();

					final Vector<PdfAnnot> pageResults = annotList.getAnnotObjs(
							pageNum, true);
					// If cancellation arrives during the fetch, that page's results are dropped.
					if (!cancelled)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pageResults.size() > 0) {
									for (PdfAnnot annot:pageResults) {
										if (!annot.isFormField())
											comments.add(annot);
									}
									commentsAdapter.notifyDataSetChanged();
								}
								loadingPageNum++;
							}
						});
				}
				// Clearing the reference lets updateProgress report "completed" once
				// loadingPageNum passes totalPages.
				loadingThread = null;
				updateProgress();
			}
		};
		loadingThread.start();
	}

	/**
	 * Blocks the caller, often the UI thread, until the worker sees the flag at its next check.
	 * The finally block resets the flag so that a later scan can run.
	 */
	private synchronized void stopLoading() {
		if (loadingThread != null) {
			cancelled = true;
			try {
				loadingThread.join();
			} catch (InterruptedException e) {
			} catch (NullPointerException e) {
			} finally {
				cancelled = false;
				loadingThread = null;
			}
		}
	}

	private void updateProgress() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Three states are possible: scanning (spinner plus "%1 of %2", for example page 3
				// of 10), completed, or neither, which leaves the title and subtitle empty.
				boolean wasLoading = loadingThread != null;
				boolean completed = loadingThread == null
						&& loadingPageNum > totalPages;
				Resources res = activity.getResources();
				int progVis = View.GONE;
				String title = "";
				if (wasLoading) {
					progVis = View.VISIBLE;
					title = Utils.replace(activity,
							R.string.cer_misc_scanning, "%1",
							Integer.toString(loadingPageNum));
					title = Utils.replace(title, "%2",
							Integer.toString(totalPages));
				} else if (completed) {
					title = res.getString(R.string.cer_misc_scan_completed);
				}
				String subtitle = "";
				if (wasLoading || completed) {
					// Picks a string by count: 0 and 1 have their own strings, and any other
					// count, for example 5, is put into the "%1" template.
					int numResults = comments.size();
					if (numResults == 0) {
						subtitle = res.getString(R.string.cer_misc_no_comments);
					} else if (numResults == 1) {
						subtitle = res.getString(R.string.cer_misc_one_comment);
					} else {
						subtitle = Utils.replace(activity,
								R.string.cer_misc_comments_found, "%1",
								Integer.toString(numResults));
					}
				}
				footerTitle.setText(title);
				footerSubtitle.setText(subtitle);
				footerProgress.setVisibility(progVis);
			}
		});

	}

	private class CommentsAdapter extends BaseAdapter {

		public CommentsAdapter() {
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the annotation; callers read comments directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled row views when the list supplies one.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(activity);
				v = vi.inflate(R.layout.cer_comment_row, null);
			}
			PdfAnnot comment = comments.elementAt(position);
			TextView titleView = (TextView) v.findViewById(R.id.cer_title);
			titleView.setText(Utils.replace(activity, R.string.cer_misc_page_num, "%1",
					Integer.toString(comment.getPageNum())));
			TextView detailsView = (TextView) v.findViewById(R.id.cer_details);
			String contents = comment.getContents();
			// Contents are preferred, then the subject. Otherwise the text is cleared so that a
			// recycled row does not show stale details.
			if (contents.length() > 0) {
				detailsView.setText(contents);
			} else {
				String subject = comment.getSubject();
				if (subject != null && subject.length() > 0) {
					detailsView.setText(subject);
				} else {
					detailsView.setText(null);
				}
			}
			ImageView iconView = (ImageView) v.findViewById(R.id.cer_icon);
			CommentDrawable drawable = new CommentDrawable(activity,
					comment.getType(), 0xff000000 | comment.getForeColor().intValue());
			iconView.setImageDrawable(drawable);
			return v;
		}
	}

	/**
	 * A square icon, size pixels on each side, drawn by annotation type: either a bitmap resource,
	 * or a bitmap plus coloured strokes that show the markup kind.
	 */
	private class CommentDrawable extends Drawable {
		private int color;
		private int type;
		private int size;

		CommentDrawable(Context ctx, int type, int color) {
			this.color = color;
			this.type = type;
			// The side length in pixels, computed from 36 by Utils.calcScaledPixelSize.
			this.size = Utils.calcScaledPixelSize(ctx, 36);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// Integer division: for example, size 36 gives a stroke width of 3.
			paint.setStrokeWidth(size / 11);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.FILL);
			Rect rect = new Rect(0, 0, size, size);
			Resources res = activity.getResources();
			if (type == PdfAnnot.ARROW || type == PdfAnnot.CLOUD
					|| type == PdfAnnot.LINE
					|| type == PdfAnnot.OVAL
					|| type == PdfAnnot.POLYGON
					|| type == PdfAnnot.POLYGON_LINE
					|| type == PdfAnnot.RECTANGLE
					|| type == PdfAnnot.STICKY_NOTE) {
				// Stays -1 only if no branch matches; every type that passes the check above sets
				// it.
				int resID = -1;
				if (type == PdfAnnot.ARROW)
					resID = R.drawable.cer_ic_comment_arrow;
				else if (type == PdfAnnot.CLOUD)
					resID = R.drawable.cer_ic_comment_cloud;
				else if (type == PdfAnnot.LINE)
					resID = R.drawable.cer_ic_comment_line;
				else if (type == PdfAnnot.OVAL)
					resID = R.drawable.cer_ic_comment_oval;
				else if (type == PdfAnnot.POLYGON)
					resID = R.drawable.cer_ic_comment_polygon;
				else if (type == PdfAnnot.POLYGON_LINE)
					resID = R.drawable.cer_ic_comment_polygon_line;
				else if (type == PdfAnnot.RECTANGLE)
					resID = R.drawable.cer_ic_comment_rectangle;
				else if (type == PdfAnnot.STICKY_NOTE)
					resID = R.drawable.cer_ic_comment_sticky_note;
				if (resID != -1) {
					Bitmap bmOrig = BitmapFactory.decodeResource(res, resID);
					// A mutable ARGB_8888 copy is needed because a Canvas can draw only into a
					// mutable bitmap.
					Bitmap bmAlt = bmOrig.copy(Bitmap.Config.ARGB_8888, true);
					Canvas tintCanvas = new Canvas(bmAlt);
					// MULTIPLY tints the icon: white pixels take on the annotation colour and
					// black pixels stay black.
					tintCanvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
					canvas.drawBitmap(bmAlt, null, rect, paint);
					bmOrig.recycle();
					bmAlt.recycle();
				}
			} else if (type == PdfAnnot.TEXT_BOX) {
				Bitmap bm = BitmapFactory.decodeResource(res,
						R.drawable.cer_ic_comment_text_box);
				canvas.drawBitmap(bm, null, rect, paint);
				bm.recycle();
			} else if (type == PdfAnnot.TYPEWRITTEN_TEXT) {
				Bitmap bm = BitmapFactory.decodeResource(res,
						R.drawable.cer_ic_comment_typewriter);
				canvas.drawBitmap(bm, null, rect, paint);
				bm.recycle();
			} else if (type == PdfAnnot.CALLOUT) {
				Bitmap bm = BitmapFactory.decodeResource(res,
						R.drawable.cer_ic_comment_callout);
				canvas.drawBitmap(bm, null, rect, paint);
				bm.recycle();
			} else if (type == PdfAnnot.PENCIL) {
				// The coloured line is drawn under the pencil bitmap, near the bottom edge.
				paint.setColor(color);
				canvas.drawLine(size * 2 / 11, size * 10 / 11, size * 9 / 11,
						size * 10 / 11, paint);
				// Forces full alpha so the pencil bitmap is drawn opaque over the line.
				paint.setAlpha(255);
				Bitmap bm = BitmapFactory.decodeResource(res,
						R.drawable.cer_ic_comment_pencil);
				canvas.drawBitmap(bm, null, rect, paint);
				bm.recycle();
			} else if (type == PdfAnnot.STAMP) {
				Bitmap bm = BitmapFactory.decodeResource(res,
						R.drawable.cer_ic_comment_stamp);
				canvas.drawBitmap(bm, null, rect, paint);
				bm.recycle();
				paint.setColor(color);
				// Drawn after the bitmap so that it lies on top; with size 44 it runs from x=6 to
				// x=38 at y=42.
				canvas.drawLine(size * 3 / 22, size * 21 / 22, size * 19 / 22,
						size * 21 / 22, paint);
			} else if (type == PdfAnnot.CROSSOUT || type == PdfAnnot.HIGHLIGHT || type == PdfAnnot.INSERTED_TEXT || type == PdfAnnot.REPLACED_TEXT
					|| type == PdfAnnot.UNDERLINE) {
				// text types
				Bitmap bm = BitmapFactory.decodeResource(res,
						R.drawable.cer_ic_comment_text_edit);
				canvas.drawBitmap(bm, null, rect, paint);
				bm.recycle();
				paint.setColor(color);
				// Cross-out: a horizontal stroke at mid-height; with size 33 it runs from x=6 to
				// x=27 at y=16.
				if (type == PdfAnnot.CROSSOUT) {
					canvas.drawLine(size * 2 / 11, size * 1 / 2, size * 9 / 11,
							size / 2, paint);
				} else if (type == PdfAnnot.HIGHLIGHT) {
					// MULTIPLY lets the text icon show through the coloured band, which spans 1/4
					// to 3/4 of the height.
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.MULTIPLY));
					canvas.drawRect(0, size / 4, size, size * 3 / 4, paint);
				} else if (type == PdfAnnot.INSERTED_TEXT) {
					// Two strokes meeting at (8/11, 8/11) form a caret near the bottom right that
					// marks an insertion.
					canvas.drawLine(size * 7 / 11, size * 9 / 11, size * 8 / 11,
							size * 8 / 11, paint);
					canvas.drawLine(size * 8 / 11, size * 8 / 11, size * 9 / 11,
							size * 9 / 11, paint);
				} else if (type == PdfAnnot.REPLACED_TEXT) {
					// Replaced text combines the cross-out stroke with the insertion caret.
					canvas.drawLine(size * 2 / 11, size * 1 / 2, size * 9 / 11,
							size / 2, paint);
					canvas.drawLine(size * 7 / 11, size * 9 / 11, size * 8 / 11,
							size * 8 / 11, paint);
					canvas.drawLine(size * 8 / 11, size * 8 / 11, size * 9 / 11,
							size * 9 / 11, paint);
				} else {
					// Only UNDERLINE reaches this branch: a stroke at 9/11 of the height.
					canvas.drawLine(size * 2 / 11, size * 9 / 11, size * 9 / 11,
							size * 9 / 11, paint);
				}

			}
			canvas.restore();
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the icons and strokes leave transparent areas.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getIntrinsicHeight() {
			// All intrinsic and minimum sizes equal size, so the ImageView lays the icon out as a
			// size-by-size square.
			return size;
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getMinimumHeight() {
			return size;
		}

		@Override
		public int getMinimumWidth() {
			return size;
		}
	};

}
