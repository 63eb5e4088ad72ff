/*
 * Base for drawable objects: it holds a user bbox, a color, an optional clip box and clip paths,
 * and an ExtraParms created lazily for rarer settings. The opacity, blend mode and antialias
 * setters create ExtraParms only for a non-default value, so plain objects carry none. Subclasses
 * call setPaintExtraParms while rendering to apply the flags, blend mode and dash pattern to the
 * shared Paint. getObjSize adds up a size estimate from whichever parts are present.
 */
package com.cylevex.reader.render;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.Vector;

/**
 * Represents the base class for all renderable objects
 *
 */
public abstract class RenderObj
{

	/**
	 * Bits stored together in ExtraParms.flags; getFlag, setFlag and clearFlag test and change
	 * them.
	 */
	public static final char RO_NOANTIALIAS = 1;
	public static final char RO_CLIPSIMAGE = 2;
	public static final char RO_NONMARKINGFILL = 4;
	public static final char RO_NONMARKINGSTROKE = 8;
	public static final char RO_LINECAPROUND = 0x10;
	public static final char RO_LINECAPSQUARE = 0x20;
	public static final char RO_LINEJOINROUND = 0x40;
	public static final char RO_LINEJOINBEVEL = 0x80;

	/**
	 * Created on first need by the setters below; every field keeps its neutral default until set.
	 */
	protected class ExtraParms
	{
		public char flags; // RO_* flags
		public char blendMode;

		//transparency
		protected char fillOpacity = 255;   // initial value = max (255)
		protected char strokeOpacity = 255; // initial value = max (255)

		public float[] pathEffectArray;
		public float pathEffectStart;

		protected Vector<RenderObj> softMaskObjs;

		public XYDimension tileSize;

		public int groupNum;

		public ExtraParms()
		{
			blendMode = 0;
		}
	};

	public	XYRect userBBox;  // rect tightly surrounding the shape
	public	int				color;
	public	XYRect	userClipBox; // additional clipBox for each shape, revisit: must be subset of devClip
	protected	Path[]		userClipPaths; // revisit: add additional clip path, by adding another clipObj?
	protected ExtraParms extraParms;

	public RenderObj(XYRect bboxA, int colorA, XYRect clipBoxA, Path[] clipPathsA, 
		Vector<RenderObj> softMaskObjsA)
	{
		userBBox = bboxA;

		color = colorA;

		userClipBox = clipBoxA;
		userClipPaths = clipPathsA;

		// ExtraParms is created only when a mask is given.
		if (softMaskObjsA != null)
			setSoftMaskObjs(softMaskObjsA);
	}

	/**
	 * Uses the same mapping as PathObj.render: x = 10 and width = 20 at scale 2 with translateX 5
	 * give left 25 and right 65.
	 */
	public RectF  calcDevBBox(XYRect userBBoxA, RenderComps renderComps)
	{
		float scale = (float)renderComps.scaleNumerator / (float)renderComps.scaleDenominator;

		RectF  devBBox = new RectF(
			userBBoxA.x * scale + renderComps.translateX,
			userBBoxA.y * scale + renderComps.translateY,
			(userBBoxA.x + userBBoxA.width) * scale + renderComps.translateX,
			(userBBoxA.y + userBBoxA.height) * scale + renderComps.translateY);

		return devBBox;
	}

	/**
	 * Each optional part adds a fixed amount, and a dash array adds 4 per entry.
	 */
	public int  getObjSize()
	{
		int	size = 16 + 4;	// class overhead plus member length
		if (userBBox != null) size += 24;
		if (userClipBox != null) size += 24;
		if (extraParms != null) {
			size += 12; // RO_* flags + groupNum
			if (extraParms.pathEffectArray != null) 
				size += 16 + (extraParms.pathEffectArray.length * 4);
			if (extraParms.softMaskObjs != null) // vector not counted twice
				size += 16;
			if (extraParms.tileSize != null) 
				size += 24;
		}
		return	size;
	}

	public void  setUserClipBox(XYRect aRect)
	{
		userClipBox = aRect;
	}

	public void  setUserClipPaths(Path[] aClipPaths)
	{
		userClipPaths = aClipPaths;
	}

	public XYRect  getUserClipBox()
	{
		return userClipBox;
	}

	public Path[]  getUserClipPaths()
	{
		return userClipPaths;
	}

	/**
	 * Reports false when no ExtraParms exists.
	 */
	public boolean  getFlag(char flagA)
	{
		boolean bSet = false;

		if (extraParms != null)
			bSet = (extraParms.flags & flagA) != 0;

		return bSet;
	}

	public void  setFlag(char flagA)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		extraParms.flags |= flagA;
	}

	/**
	 * Creates ExtraParms even when only clearing a bit.
	 */
	public void clearFlag(char flagA)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		extraParms.flags &= ~flagA;
	}

	public boolean hasTransparency()
	{
		return (extraParms != null) && 
			((extraParms.fillOpacity < 255) || (extraParms.strokeOpacity < 255));
	}

	/**
	 * Opacity from 0.0 to 1.0 becomes 0 to 255 through a truncating cast, so 0.5 gives 127.
	 * Passing 1.0 writes 255 only when ExtraParms already exists, which resets a lower value.
	 */
	public void  setFillOpacity(double opacity)
	{
		if ((opacity != 1.0) || (extraParms != null))
		{
			if (extraParms == null)
				extraParms = new ExtraParms();

			extraParms.fillOpacity = (char)(opacity * 255L);
		}
	}

	public void  setStrokeOpacity(double opacity)
	{
		if ((opacity != 1.0) || (extraParms != null))
		{
			if (extraParms == null)
				extraParms = new ExtraParms();

			extraParms.strokeOpacity = (char)(opacity * 255L);
		}
	}

	public int		getBlendMode()
	{
		int	blendMode = 0;

		if (extraParms != null)
			blendMode = (int)extraParms.blendMode;

		return	blendMode;
	}

	/**
	 * A blend mode of 0 creates nothing; with ExtraParms present it is stored, which resets the
	 * mode.
	 */
	public void  setBlendMode(int blendModeA)
	{
		if ((blendModeA != 0) || (extraParms != null))
		{
			if (extraParms == null)
				extraParms = new ExtraParms();

			extraParms.blendMode = (char)blendModeA;
		}
	}

	/**
	 * Turning antialias off sets the flag; turning it back on clears the flag only when ExtraParms
	 * exists.
	 */
	public void setNoAntialiasMode(boolean bNoAntiAlias)
	{
		if (bNoAntiAlias || (extraParms != null))
		{
			if (bNoAntiAlias)
			{
				setFlag(RO_NOANTIALIAS);
			}
			else
			{
				clearFlag(RO_NOANTIALIAS);
			}
		}
	}

	/**
	 * Keeps its own copy of the intervals; the array must not be null because its length is read.
	 */
	public void  setPathEffect(float []aPathEffectArray, float pathEffectStartA)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		int len = aPathEffectArray.length;
		extraParms.pathEffectArray = new float[len];
		System.arraycopy(aPathEffectArray, 0, extraParms.pathEffectArray, 0, len);
		extraParms.pathEffectStart = pathEffectStartA;
	}

	public void  setSoftMaskObjs(Vector<RenderObj> softMaskObjsA) 
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		extraParms.softMaskObjs = softMaskObjsA;
	}

	public Vector<RenderObj>  getSoftMaskObjs()
	{
		return extraParms == null ? null : extraParms.softMaskObjs;
	}

	/**
	 * Looks only at the first mask object.
	 */
	public ImageObj  getSoftMaskImageObj()
	{
		ImageObj ret = null;
		
		if (extraParms != null && extraParms.softMaskObjs != null
				&& extraParms.softMaskObjs.elementAt(0) instanceof ImageObj)
			ret = (ImageObj)extraParms.softMaskObjs.elementAt(0);
		
		return ret;
	}

	/**
	 * Codes 0, 1 and 2 leave at most one cap flag set; any other code changes no flag but still
	 * creates ExtraParms.
	 */
	public void  setLineCap(int lineCap)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		if (lineCap == 0) // Paint.Cap.BUTT
		{
			clearFlag(RO_LINECAPROUND);
			clearFlag(RO_LINECAPSQUARE);
		}
		else if (lineCap == 1) // Paint.Cap.ROUND
		{
			setFlag(RO_LINECAPROUND);
			clearFlag(RO_LINECAPSQUARE);
		}
		else if (lineCap == 2) // Paint.Cap.SQUARE
		{
			clearFlag(RO_LINECAPROUND);
			setFlag(RO_LINECAPSQUARE);
		}
	}

	/**
	 * Same scheme for joins: at most one of the round and bevel flags stays set.
	 */
	public void  setLineJoin(int lineJoin)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		if (lineJoin == 0) // Paint.Join.MITER
		{
			clearFlag(RO_LINEJOINROUND);
			clearFlag(RO_LINEJOINBEVEL);
		}
		else if (lineJoin == 1) // Paint.Join.ROUND
		{
			setFlag(RO_LINEJOINROUND);
			clearFlag(RO_LINEJOINBEVEL);
		}
		else if (lineJoin == 2) // Paint.Join.BEVEL
		{
			clearFlag(RO_LINEJOINROUND);
			setFlag(RO_LINEJOINBEVEL);
		}
	}

	public XYDimension  getTileSize()
	{
		return extraParms == null ? null : extraParms.tileSize;
	}

	public void  setTileSize(int widthA, int heightA)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();

		extraParms.tileSize = new XYDimension(widthA, heightA);
	}

	/**
	 * Drops the encoded image data of image mask objects; other mask types are left alone.
	 */
	public void  clearBitmaps()
	{
		if (extraParms != null) {
			if (extraParms.softMaskObjs != null) {
				int numObjs = extraParms.softMaskObjs.size();
				for (int i = 0; i < numObjs; i++) {
					RenderObj ro = extraParms.softMaskObjs.elementAt(i);
					if (ro instanceof ImageObj) {
						ImageObj io = (ImageObj)ro;
						if (io.encImgObj != null) {
							io.encImgObj.clearEncodedImage();
							io.encImgObj.setEncodedImage(null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reports 0 when no ExtraParms exists.
	 */
	public int getGroupNum()
	{
		int grpNum = 0;
		
		if (extraParms != null)
		{
			grpNum = extraParms.groupNum;
		}
	
		return grpNum;
	}

	public void setGroupNum(int grpNum)
	{
		if (extraParms == null)
			extraParms = new ExtraParms();
		extraParms.groupNum = grpNum;
	}
	
	/**
	 * Reads extraParms directly, so callers must check that it is non-null; PathObj.render does
	 * so. Round wins over square and bevel when both bits of a pair are set.
	 */
	protected void  setPaintExtraParms(Paint p, RenderComps renderComps)
	{
		if ((extraParms.flags & RO_NOANTIALIAS) != 0)
			p.setAntiAlias(false);

		if ((extraParms.flags & (RO_LINECAPROUND | RO_LINECAPSQUARE)) != 0)
		{
			if (getFlag(RO_LINECAPROUND))
				p.setStrokeCap(Cap.ROUND);
			else if (getFlag(RO_LINECAPSQUARE))
				p.setStrokeCap(Cap.SQUARE);
		}

		if ((extraParms.flags & (RO_LINEJOINROUND | RO_LINEJOINBEVEL)) != 0)
		{
			if (getFlag(RO_LINEJOINROUND))
				p.setStrokeJoin(Join.ROUND);
			else if (getFlag(RO_LINEJOINBEVEL))
				p.setStrokeJoin(Join.BEVEL);
		}

		// blend modes only applied when fully opaque
		if (extraParms.blendMode != 0 
			&& extraParms.fillOpacity == 255
			&& extraParms.strokeOpacity == 255) 
		{
			// Codes not listed keep SRC_OVER, under which drawing paints normally.
			PorterDuff.Mode pdMode = PorterDuff.Mode.SRC_OVER;
			if (extraParms.blendMode == 1) {
				pdMode = PorterDuff.Mode.MULTIPLY;
			} else if (extraParms.blendMode == 2) {
				pdMode = PorterDuff.Mode.SCREEN;
			} else if (extraParms.blendMode == 4) {
				pdMode = PorterDuff.Mode.DARKEN; // best approximation
			} else if (extraParms.blendMode == 5) {
				pdMode = PorterDuff.Mode.LIGHTEN; // best approximation
			} else if (extraParms.blendMode == 10) { // approximated by drawing the inverted color
				pdMode = PorterDuff.Mode.SRC_OVER;
				p.setColor(invertColor(color) | 0xFF000000);
			} else if (extraParms.blendMode == 15) { // highlight
				pdMode = PorterDuff.Mode.MULTIPLY;
			}
	
			PorterDuffXfermode mode = new PorterDuffXfermode(pdMode);
			p.setXfermode(mode);
		}

		if (extraParms.pathEffectArray != null) {
			int len = extraParms.pathEffectArray.length;
			// A single interval is doubled into on and off lengths; [3] at scale 2 becomes [6, 6].
			float[] fArray = new float[Math.max(len, 2)]; // DashPathEffect needs at least two intervals
			float scale = (float)renderComps.scaleNumerator / (float)renderComps.scaleDenominator;
			for (int i = 0; i < len; i++) {
				fArray[i] = extraParms.pathEffectArray[i] * scale;
			}
			if (len == 1) {
				fArray[1] = fArray[0];
			}
			DashPathEffect pe = new DashPathEffect(fArray, extraParms.pathEffectStart * scale);

			p.setPathEffect(pe);
		}
	}

	/**
	 * Default does nothing; subclasses such as PathObj draw themselves.
	 */
	public void render(RenderComps renderComps)
	{
	}
	
	/**
	 * Inverts each channel and drops the alpha byte: 0x102030 becomes 0xEFDFCF.
	 */
	private int invertColor(int color) {
		int red = color >> 16 & 255;
		int green = color >> 8 & 255;
		int blue = color & 255;
		return ((255 - red) << 16) |
						((255 - green) << 8) |
						(255 - blue);
	}
}
