/*
 * Carries what render methods share during one drawing pass: the canvas, paint and target bitmap,
 * a scratch matrix and path, and the mapping from user to device space. setParms has to run before
 * rendering, because it fills the scale, translation and both clip rectangles. recycleObjs frees
 * the bitmap and drops the canvas and paint.
 */
package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class RenderComps
{
	public static final int  NO_CLIP = 10000;

	// render components for the current device
	public Canvas	canvas;
	public Paint		paint;
	public Bitmap	bitmap;
	public Matrix	matrix;
	public Path		path;

	// translate parms
	public int			scaleNumerator;
	public int 			scaleDenominator;
	public int			translateX;
	public int			translateY;
	public XYRect	devClip;
	public XYRect	userClip;
	public ColorMode	colorMode;
	public RenderContext	rc;

	/**
	 * Leaves the scratch matrix and path null, so the caller must supply them before
	 * PathObj.render uses them.
	 */
	public RenderComps() { }

	public RenderComps(Canvas canvasA, Paint paintA, Bitmap bitmapA)
	{
		canvas = canvasA;
		paint = paintA;
		bitmap = bitmapA;

		// Scratch objects overwritten by each PathObj.render; they hold no state between objects.
		matrix = new Matrix();
		path = new Path();
	}

	public RenderComps(Canvas canvasA, Paint paintA, Bitmap bitmapA, RenderContext rcA)
	{
		canvas = canvasA;
		paint = paintA;
		bitmap = bitmapA;

		matrix = new Matrix();
		path = new Path();

		rc = rcA;
	}

	public void setParms(int scaleNumeratorA, int scaleDenominatorA, 
		int translateXA, int translateYA, XYRect devClipA, ColorMode colorModeA)
	{
		scaleNumerator = scaleNumeratorA;
		scaleDenominator = scaleDenominatorA;
		translateX = translateXA;
		translateY = translateYA;
		// devClip is rebuilt as a new XYRect, so later changes to the caller's rect do not affect
		// it.
		devClip = new XYRect(devClipA.x, devClipA.y, devClipA.width, devClipA.height);

		// device clip mapped back into user space
		userClip = new XYRect(
			(devClipA.x - translateXA) * scaleDenominator / scaleNumerator,
			(devClipA.y - translateYA) * scaleDenominator / scaleNumerator,
			devClipA.width * scaleDenominator / scaleNumerator,
			devClipA.height * scaleDenominator / scaleNumerator);

		colorMode = colorModeA;
	}

	public void recycleObjs()
	{
		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
		
		canvas = null;
		paint = null;
	}
}
