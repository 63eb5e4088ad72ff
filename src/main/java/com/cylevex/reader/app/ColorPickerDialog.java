/*
 * Shows a 5-by-8 grid of fixed palette swatches inside a scrolling AlertDialog, with an optional
 * extra "No Color" row. Touching a swatch (on release) or pressing it with the trackball stores
 * its color in the shared selectedColor and redraws the table. It then calls onColorSelected,
 * which notifies the listener only when the color differs from the initial one and always
 * dismisses the dialog. Swatch size is computed once from the screen, and each button's onDraw
 * reads selectedColor to draw the highlight.
 */
package com.cylevex.reader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerDialog extends android.app.AlertDialog {
	private int selectedColor;
	private int initialColor;
	private int colorSize;
	private OnColorChangeListener listener;

	// palette laid out as 5 rows of 8 colors
	private static int[] colors = {
		0xFF000000, 0xFFAA4000, 0xFF404000, 0xFF004000, 0xFF004055, 0xFF000080, 0xFF4040AA, 0xFF404040,
		0xFF800000, 0xFFFF5500, 0xFF808000, 0xFF00AA00, 0xFF008080, 0xFF0000FF, 0xFF5555AA, 0xFF808080,
		0xFFFF0000, 0xFFFFAA00, 0xFFAABF00, 0xFF40AA55, 0xFF40BFBF, 0xFF4055FF, 0xFF800080, 0xFFAAAAAA,
		0xFFFF00FF, 0xFFFFBF00, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF00BFFF, 0xFFAA4055, 0xFFBFBFBF,
		0xFFFFAABF, 0xFFFFBFAA, 0xFFFFFFAA, 0xFFBFFFBF, 0xFFBFFFFF, 0xFFAABFFF, 0xFFBFAAFF, 0xFFFFFFFF
	};

	private TableLayout tableLayout;

	/**
	 * The context must be an Activity, because it is cast to reach the window manager; any other
	 * Context throws ClassCastException.
	 */
	protected ColorPickerDialog(final Context context, String title, int initialColor, boolean allowNoColor, OnColorChangeListener listener) {
		super(context);

		this.selectedColor = initialColor;
		this.initialColor = initialColor;
		this.listener = listener;

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Swatches are a tenth of the shorter screen side, so a 720x1280 display gives 72-pixel
		// squares and a 576-pixel row.
		this.colorSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 10;

		this.setTitle(title);

		this.tableLayout = new TableLayout(context);
		tableLayout.setGravity(Gravity.CENTER);
		tableLayout.setPadding(0, 0, 0, 0);

		int i = 0;

		for(int row = 1; row <= 5; row++) {

			new TableRow(context);

			TableRow tableRow = new TableRow(context);

			ViewGroup.LayoutParams rowLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tableRow.setLayoutParams(rowLayout);
			tableRow.setPadding(0, 0, 0, 0);

			for(int col = 1; col <= 8; col++) {
				// The index i runs from 0 to 39 across all rows, using the 40 palette entries in
				// order. More rows or columns than the palette holds would index past its end.
				tableRow.addView(new ColorButton(context, colors[i++]));
			}

			tableLayout.addView(tableRow);

		}

		// The no-color button carries Color.TRANSPARENT, so choosing it reports 0 to the listener.
		if(allowNoColor) {
			TableRow tableRow = new TableRow(context);
			ViewGroup.LayoutParams rowLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tableRow.setLayoutParams(rowLayout);
			tableRow.setPadding(0, 0, 0, 0);
			tableRow.addView(new NoColorButton(context));
			tableLayout.addView(tableRow);
		}

		ScrollView sv = new ScrollView(context);
		sv.addView(tableLayout);
		this.setView(sv);

		setCanceledOnTouchOutside(true);
	}

	/**
	 * Choosing the initial color again only closes the dialog, with no callback.
	 */
	void onColorSelected() {
		if(listener != null) {
			if(selectedColor != initialColor) {
				listener.onColorChange(selectedColor);
			}
		}
		dismiss();
	}

	public interface OnColorChangeListener {
		public void onColorChange(int color);
	}

	private class ColorButton extends View {

		protected int color;

		public ColorButton(Context context, int col) {
			super(context);
			this.color = col;
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint();

			paint.setAntiAlias(true);

			RectF rf = new RectF(0, 0, this.getWidth(), this.getHeight());
			rf.inset(6, 6);

			if(color == selectedColor) {
				paint.setColor(0xFFFF9900);
				paint.setStrokeWidth(8);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rf, 5, 5, paint);
			}

			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(rf, 5, 5, paint);

			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rf, 5, 5, paint);

			if(this.hasFocus()) {
				paint.setColor(0xFFFFCC00);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rf, 5, 5, paint);
			};

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the measure specs and always requests a colorSize square.
			setMeasuredDimension(colorSize, colorSize);
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				select();
			}
			return super.onTrackballEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning true on ACTION_DOWN keeps the gesture coming to this view, so the
			// ACTION_UP that performs the selection arrives.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				select();
				return true;
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				return true;
			}
			else {
				return super.onTouchEvent(event);
			}
		}

		/**
		 * selectedColor is set before invalidating the table, so every swatch redraws with the new
		 * highlight. The dialog may then be dismissed by onColorSelected.
		 */
		private void select() {
			selectedColor = color;
			requestFocus();
			tableLayout.invalidate();
			onColorSelected();
		}

	}

	private class NoColorButton extends ColorButton {

		NoColorButton(Context context) {
			super(context, Color.TRANSPARENT);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint();

			paint.setAntiAlias(true);

			RectF rf = new RectF(0, 0, this.getWidth(), this.getHeight());
			rf.inset(6, 6);

			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(rf, 5, 5, paint);

			if(color == selectedColor) {
				paint.setColor(0xFFFF9900);
				paint.setStrokeWidth(8);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(rf, 5, 5, paint);
			}

			paint.setColor(Color.LTGRAY);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRoundRect(rf, 5, 5, paint);

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(colorSize / 2);

			// Shifts the baseline by half the text's ascent-plus-descent height, plus 1, so the
			// label is centered vertically on the row.
			int textbottom = Math.round((-paint.ascent() - paint.descent()) / 2) + 1;
			canvas.drawText("No Color", rf.centerX(), rf.centerY() + textbottom, paint);

			float right = getWidth() - 6;
			// A white icon square, colorSize wide, sits at the right end of the row and is inset 6
			// pixels sideways and 12 vertically. A red diagonal is drawn across it.
			RectF irf = new RectF(right - colorSize, 0, right, getHeight());
			irf.inset(6, 12);

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(irf, 5, 5, paint);

			paint.setColor(Color.RED);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(irf.left + 1.5f, irf.bottom - 1.5f, irf.right - 1.5f, irf.top + 1.5f, paint);

			if(this.hasFocus()) {
				paint.setColor(0xFFFFCC00);
				paint.setStrokeWidth(2);
				canvas.drawRoundRect(rf, 5, 5, paint);
			};

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The row is as wide as eight swatches and 12 pixels taller than one swatch.
			setMeasuredDimension(8 * colorSize, colorSize + 12);
		}

	}

}
