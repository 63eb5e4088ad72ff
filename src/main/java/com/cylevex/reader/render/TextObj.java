package com.cylevex.reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.Gfx8BitFont;
import com.cylevex.reader.pdf.GfxFont;

import java.util.Enumeration;
import java.util.Vector;

public class TextObj extends RenderObj
{
	static private final char CJK_MIN = 0x3040;	// range for CJK specific processing

    public FontObj fontObj;

	private static final int TO_INITIALARRAYSIZE = 16;
	public char[] text = new char[TO_INITIALARRAYSIZE];				// glyphIDsToChars(glyphBuf)
	public char[] glyphBuf = new char[TO_INITIALARRAYSIZE];
	public int[] xyUserPts = new int[TO_INITIALARRAYSIZE * 2];
	public int textArraySize = 0;
	public int glyphArraySize = 0;
	public int arrayCapacity = TO_INITIALARRAYSIZE;
	public char wMode;
	public char direction;

	public TextObj(XYRect bboxA, int colorA, boolean bFilledA, boolean bStrokedA, int strokeColorA, float strokeWidthA,
				   int fontSizeA, int AA, int BA, int CA, int DA, int rotationA, 
				   char directionA, GfxFont gfxFont, CpdfRender pdfRender)
	{
		super(bboxA, colorA, null, null, null);

		direction = directionA;
		wMode = (char)(gfxFont.getWMode());
		
		int cacheKey = FontObj.makeHashCode(fontSizeA, colorA, bFilledA, bStrokedA, strokeColorA, strokeWidthA,
											AA, BA, CA, DA, rotationA, gfxFont);
		
		this.fontObj = pdfRender.fontObjCacheGet(cacheKey);

		if (this.fontObj == null)
			{
				this.fontObj = new FontObj(fontSizeA, colorA, bFilledA, bStrokedA, strokeColorA, strokeWidthA,
										   AA, BA, CA, DA, rotationA,
										   gfxFont, cacheKey);
				pdfRender.fontObjCachePut(cacheKey, this.fontObj);
			}
	}

	public TextObj(XYRect bboxA, FontObj fontObjA)
	{
		super(bboxA, fontObjA.color, null, null, null);
		this.fontObj = fontObjA;
	}

	public int getObjSize()
	{
		int size = super.getObjSize() + 9*4;	// own fields; the shared fontObj is not counted
		size += (text.length * 2 + 16);
		size += (glyphBuf.length * 2 + 16);
		size += (xyUserPts.length * 4 + 16);
		return size;
	}

 	public void addChar(char c, char glyph, int x, int y)
 	{
		// Conditionally expand array sizes:

		int xyIndex = glyphArraySize * 2;

		if ((textArraySize==arrayCapacity) || (glyphArraySize==arrayCapacity)) {
			arrayCapacity *= 2;
			char[] newCharArray = new char[arrayCapacity];
			System.arraycopy(text, 0, newCharArray, 0, textArraySize);
			text = newCharArray;

			newCharArray = new char[arrayCapacity];
			System.arraycopy(glyphBuf, 0, newCharArray, 0, glyphArraySize);
			glyphBuf = newCharArray;

			int xycapacity = 2 * arrayCapacity;
			int[] newIntArray = new int[xycapacity];
			System.arraycopy(xyUserPts, 0, newIntArray, 0, xyIndex);
			xyUserPts = newIntArray;
		}
		
		// Add new entries:

 		text[textArraySize++] = c;
 		glyphBuf[glyphArraySize] = glyph;
 		xyUserPts[xyIndex] = x;
 		xyUserPts[xyIndex+1] = y;
 		glyphArraySize++;		
 	}

	public void addStringFast(char[] chars, char[] glyphs, int[] xyPts, int numChars)
	{
		// Conditionally expand array sizes

		int xyIndex = glyphArraySize*2;
		if ((textArraySize + numChars > arrayCapacity) || (glyphArraySize + numChars > arrayCapacity)) {
			if (textArraySize >= glyphArraySize)
				arrayCapacity = textArraySize + numChars;
			else
				arrayCapacity = glyphArraySize + numChars;

			char[] newArray = new char[arrayCapacity];
			System.arraycopy(text, 0, newArray, 0, textArraySize);
			text = newArray;
			newArray = new char[arrayCapacity];
			System.arraycopy(glyphBuf, 0, newArray, 0, glyphArraySize);
			glyphBuf = newArray;

			int[] intArray = new int[2*arrayCapacity];
			System.arraycopy(xyUserPts, 0, intArray, 0, xyIndex);
			xyUserPts = intArray;
		}

		// Add new entries:

 		System.arraycopy(chars, 0, text, textArraySize, numChars);
		textArraySize += numChars;
 		System.arraycopy(glyphs, 0, glyphBuf, glyphArraySize, numChars);
 		System.arraycopy(xyPts, 0, xyUserPts, xyIndex, numChars*2);
		glyphArraySize += numChars;
	}


 	public void finish(int xNext, int yNext)
 	{
		/* Extend userBBox to approximately contain the string */
		if ((direction==0xb4) && (xyUserPts[(textArraySize-1)*2] > xyUserPts[0]))
			direction = 0;

		if (direction==0) /* left-to-right */
		{
			if (xNext <= userBBox.x+userBBox.width)
				userBBox.width += fontObj.fontSize;
			else
				userBBox.width = xNext - userBBox.x + 1;
			if (userBBox.height==0)
				userBBox.height = fontObj.fontSize;
		}
		else if (direction==0x5a) /* top-to-bottom */
		{
			userBBox.height = yNext - userBBox.y + 1;
			if (userBBox.width==0)
				userBBox.width = fontObj.fontSize;
		}
		else if (direction==0xb4) /* right-to-left */
		{
			userBBox.width = userBBox.x + userBBox.width - xNext + 1;
			userBBox.x = xNext;
		}
		else if (direction==0x10e) /* bottom-to-top */
		{
			userBBox.height = userBBox.y + userBBox.height - yNext + 1;
			userBBox.y = yNext;
		}
		else
		{	
			if (xNext > userBBox.x)
				userBBox.width = xNext - userBBox.x + 10;
			else
			{
				int tmp = userBBox.x;
				userBBox.x = xNext - userBBox.width - 10;
				userBBox.width = tmp + userBBox.width - (xNext - userBBox.width) + 10*2;
			}

			if (yNext > userBBox.y+userBBox.height)
				userBBox.height = yNext - userBBox.y + 10;
			else
			{
				int tmp = userBBox.y;
				userBBox.y = yNext - userBBox.height - 10;
				userBBox.height = tmp + userBBox.height - (yNext - userBBox.height) + 10*2;
			}
		}
 	}


	public void render(RenderComps renderComps)
	{
		// First do clipping:
  
		if (XYRect.intersects(userBBox, renderComps.userClip)) {
			int[] transform = new int[6];
			transform[0] = transform[3] = Fixed32.tenThouToFP(10000 * renderComps.scaleNumerator / renderComps.scaleDenominator);
			int fontSrc = fontObj.gfxFont.getFontSrc();
			if (fontObj.gfxFont.bHintedFont)
			{
				// CJK text is drawn with the system font
				for (int i = 0; i < textArraySize; i++) {
					if (text[i] >= CJK_MIN) {
						fontSrc = GfxFont.FONTSRC_SYSTEM;
						break;
					}
				}
			}

			Canvas c = renderComps.canvas;
			Paint p = renderComps.paint;		// keeps same style, aa, px, etc.
			p.setAntiAlias(true);
			p.setXfermode(null);
			p.setPathEffect(null);
			p.setAlpha(255);

			boolean bFill = (fontObj.style & FontObj.FONTOBJ_FILL) != 0;
			boolean bStroke = (fontObj.style & FontObj.FONTOBJ_STROKE) != 0;
			if (extraParms != null) {
				setPaintExtraParms(p, renderComps);
				if (getFlag(RO_CLIPSIMAGE) || (!bFill || getFlag(RO_NONMARKINGFILL)) && (!bStroke || getFlag(RO_NONMARKINGSTROKE)))
					return;
			}

			p.setStyle(Paint.Style.FILL);

			c.save();

			int devFillColor, devStrokeColor;
			if (renderComps.colorMode.backColor == -1) { // -1 means not inverting page
				if (fontSrc == GfxFont.FONTSRC_TYPE3) {
					/* must use style's mapped colors */
					devFillColor = fontObj.color; 
					devStrokeColor = fontObj.color;
				}
				else{
					devFillColor = this.color;
					devStrokeColor = fontObj.strokeColor;
				}
			}
			else {
				/* otherwise, we can't bother separating them */
				devFillColor = renderComps.colorMode.foreColor & 0xFFFFFF;
				devStrokeColor = devFillColor;
			}

			float scale = (float)renderComps.scaleNumerator / (float)renderComps.scaleDenominator;
			float adjStrokeWidth = fontObj.strokeWidth * scale;
			if (!bFill && adjStrokeWidth < 1)
				adjStrokeWidth = 1;

			// Set the clip and transform for the render characters:
			if (userClipBox != null || userClipPaths != null) {
				Matrix matrix = new Matrix();
				matrix.setScale(scale, scale);
				matrix.postTranslate(renderComps.translateX, renderComps.translateY);

				if (userClipBox != null) {
					RectF devClipBox = userClipBox.getRectF();
					devClipBox.left = devClipBox.left * scale + (float)renderComps.translateX;
					devClipBox.top = devClipBox.top * scale + (float)renderComps.translateY;
					devClipBox.right = devClipBox.right * scale + (float)renderComps.translateX;
					devClipBox.bottom = devClipBox.bottom * scale + (float)renderComps.translateY;
					c.clipRect(devClipBox);
				}

				// Apply any complex clipping:
				if (userClipPaths != null) {
					Path devClipPath = new Path();
					int numPaths = userClipPaths.length;
					for (int pathCount=0; pathCount<numPaths; pathCount++)
					{
						Path userPath = userClipPaths[pathCount];
						userPath.transform(matrix, devClipPath);	// transforms userPath to devClipPath
						c.clipPath(devClipPath);
					}
				}
			}

			if ((fontSrc == GfxFont.FONTSRC_SYSTEM) || (fontObj.bUseSystemFont)) {
				renderSystemFont(p, c, renderComps, transform, bStroke, bFill, devFillColor, devStrokeColor,
								 adjStrokeWidth);
			}
			else if ((fontSrc == GfxFont.FONTSRC_EMBEDDED) || (fontSrc == GfxFont.FONTSRC_BASE14)) {
				renderEmbeddedFont(p, c, renderComps, transform, bStroke, bFill, devFillColor, devStrokeColor,
								   adjStrokeWidth);
			}
			else if (fontSrc == GfxFont.FONTSRC_TYPE3) {
				renderType3Font(p, c, renderComps, transform, devFillColor);
			}

			c.restore();
		}
	}

	private void renderEmbeddedFont(Paint p, Canvas c, RenderComps renderComps, int[] transform, boolean bStroke,
									boolean bFill, int devFillColor, int devStrokeColor, float adjStrokeWidth)
	{
		// Calculate font's pixel height:
		int pixelHeight;
		if ((transform[3] != 0))
			pixelHeight = (fontObj.fontSize * transform[3] + 5000) / 10000;
		else
			pixelHeight = (fontObj.fontSize * transform[1] + 5000) / 10000;
		if (pixelHeight < 1){
			if (pixelHeight < 0)
				pixelHeight = -pixelHeight;
			else
				pixelHeight = 1;
		}

		// Compute clipping range:
		int minX = renderComps.devClip.x;
		int maxX = minX + renderComps.devClip.width;
		int margin = 3 * pixelHeight;

		// Render each character, scaling glyph paths to required font size:
		int i = 0;
		int posPts = 0;
		int xDev, yDev;
		Path scaledPath = null;
		Matrix matrix = null;
		p.setColor(0xFF000000 | devFillColor);
		boolean bHasTransparency = hasTransparency();
		GfxFont font = fontObj.gfxFont;
		Path[] glyphPaths = font.glyphPaths;
		int[] charToGlyphTable = font.charToGlyphTable;
		for (i = 0; i < glyphArraySize; i++)
		{
			char glyphID = glyphBuf[i];

			// Calculate the device position and determine if rendering is necessary:
			xDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateX);
			yDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateY);
			if ((xDev + margin > minX) && (xDev - pixelHeight < maxX))
			{
				// Glyph outside the font's table: fall back to the system font
				if (glyphID >= charToGlyphTable.length) {
					fontObj.gfxFont.setFontSrc(GfxFont.FONTSRC_SYSTEM);
					renderSystemFont(p, c, renderComps, transform, bStroke, bFill, devFillColor, devStrokeColor,
									 adjStrokeWidth);
					return;
				}

				int id = charToGlyphTable[glyphID];

				synchronized(font.glyphPathLoaded)
				{
					if (!font.glyphPathLoaded[id])
						font.loadGlyphPath(id);
				}

				// Make a scaled path using the pixel height as a scaling factor:
				Path path = glyphPaths[id];
				if (path != null)
				{
					int[] transform1 = fontObj.baseTransform;

					if (matrix == null) {
						matrix = new Matrix();

						// Calculate a pixel transform matrix:
						float[] m = new float[9];
						float mScaling = pixelHeight / font.glyphBoxHeight;
						m[0] = (((float)transform1[0] * mScaling) / 100.0F);
						m[3] = (((float)transform1[1] * mScaling) / 100.0F);
						m[1] = (((float)-transform1[2] * mScaling) / 100.0F);
						m[4] = (((float)-transform1[3] * mScaling) / 100.0F);
						m[8] = 1;
						matrix.setValues(m);
					}

					if (scaledPath == null)
						scaledPath = new Path();

					path.transform(matrix, scaledPath);
					scaledPath.offset(xDev, yDev);

					if (bFill) {
						if (bHasTransparency)
							p.setAlpha(extraParms.fillOpacity);
						c.drawPath(scaledPath, p);
					}

					if (bStroke)
					{
						p.setStrokeWidth(adjStrokeWidth);
						p.setColor(0xFF000000 | devStrokeColor);
						if (bHasTransparency)
							p.setAlpha(extraParms.strokeOpacity);
						p.setStyle(Paint.Style.STROKE);
						c.drawPath(scaledPath, p);
						/* Reset paint for next glyph: */
						    p.setStyle(Paint.Style.FILL);				
							p.setColor(0xFF000000 | devFillColor);
					}
				}

			}
		}
	}

	private void renderSystemFont(Paint p, Canvas c, RenderComps renderComps, int[] transform, boolean bStroke,
								  boolean bFill, int devFillColor, int devStrokeColor, float adjStrokeWidth)
	{
		int rotation = fontObj.rotation;

		// Calculate font's render height and size:
		int pixelHeight;
		if ((transform[3] != 0))
			pixelHeight = (fontObj.fontSize * transform[3] + 5000) / 10000;
		else
			pixelHeight = (fontObj.fontSize * transform[1] + 5000) / 10000;
		if (pixelHeight < 1){
			if (pixelHeight < 0)
				pixelHeight = -pixelHeight;
			else
				pixelHeight = 1;
		}

		// Set default font as a starting point:
		p.setTypeface(Typeface.DEFAULT);
		p.setTextSize(pixelHeight);

		boolean bItalic = (fontObj.style & FontObj.FONTOBJ_ITALIC) != 0;
		if (bItalic)
			p.setTextSkewX(-0.25F);	/* not ideal, but best for current font */

		/* Find the smallest printable and the largest character: */
		char c0 = 0xFFFF;
		char c1 = 0;
		for (int charIndex = 0; charIndex < textArraySize; charIndex++) {
			if ((text[charIndex] < c0) && (text[charIndex] > 32))
				c0 = text[charIndex];
			if (text[charIndex] > c1)
				c1 = text[charIndex];
		}

		// System font widths and the PDF font's widths, used to fit each character:
		float[] alt = null;
		float[] err = null;
		char max = 0xFF;
		if (c0 <= max) {
			alt = new float[textArraySize];
			err = new float[textArraySize];
			
			p.getTextWidths(text, 0, textArraySize, alt);
			
			GfxFont gfxFont = fontObj.gfxFont;
			gfxFont.getGlyphWidths(glyphBuf, 0, textArraySize, pixelHeight, err);
		}
		if (((fontObj.gfxFont instanceof Gfx8BitFont) || (c1 < 256)) &&
			!fontObj.gfxFont.isSymbolic() && fontObj.gfxFont.isSerif())
			p.setTypeface(Typeface.SERIF);

		boolean bRotated = rotation != 0;
		Path textPath = null;
		char[] charPath = null;
		if (bRotated)
		{
			textPath = new Path();
			charPath = new char[1];
		}

		boolean bHasTransparency = hasTransparency();
		boolean bStrokeOnlyToFill = bStroke && devFillColor == devStrokeColor;
		if (bStrokeOnlyToFill && bHasTransparency && extraParms.fillOpacity != extraParms.strokeOpacity)
			bStrokeOnlyToFill = false;

		// If strokecolor equals fillColor, then it is stroking to fill
		if (bFill) {
			p.setColor(0xFF000000 | devFillColor);
			if (bHasTransparency)
				p.setAlpha(extraParms.fillOpacity);
			if (!bStrokeOnlyToFill)
				p.setStyle(Paint.Style.FILL);
			else {
				p.setStrokeWidth(adjStrokeWidth);
				p.setStyle(Paint.Style.FILL_AND_STROKE);
			}

			int xDev;
			int yDev;
			int posPts = 0;
			for (int i = 0; i < textArraySize; i++) {
				xDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateX);
				yDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateY);
				float hScale = 1.0F;
				if ((text[i] > 32)) {
					if (text[i]<=max){
						float theErr = err[i] - alt[i];
						if (theErr < -0.5)
							hScale = (err[i] / alt[i]);
						else if (theErr >= 2.0F) {
							int delta = (int)((err[i] - alt[i]) / 2.0);
							if (rotation == 0)
								xDev += delta;
							else if (rotation == 90)
								yDev += delta;
							else if (rotation == 180)
								xDev -= delta;
							else if (rotation == 270)
								yDev -= delta;
						}
					}
					p.setTextScaleX(hScale);
					if (rotation==0)
						c.drawText(text, i, 1, xDev, yDev, p);
					else
					{
						textPath.rewind();
						textPath.moveTo(xDev, yDev);
						xDev += fontObj.baseTransform[0] * 100;
						yDev += fontObj.baseTransform[1] * 100;
						textPath.lineTo(xDev, yDev);
						charPath[0] = text[i];
						c.drawTextOnPath(charPath, 0, 1, textPath, 0.0F, 0.0F, p);
					}
				}
			}
		}

		// Use regular stroke rendering:
		if (bStroke && !bStrokeOnlyToFill){
			p.setStrokeWidth(adjStrokeWidth);
			p.setColor(0xFF000000 | devStrokeColor);
			if (hasTransparency())
				p.setAlpha(extraParms.strokeOpacity);
			p.setStyle(Paint.Style.STROKE);

			int xDev;
			int yDev;
			int posPts = 0;
			for (int i = 0; i < textArraySize; i++) {
				xDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateX);
				yDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateY);
				float hScale = 1.0F;
				if ((text[i] <= max) && (text[i] > 32)) {
					float theErr = err[i] - alt[i];
					if (theErr < -0.5)
						hScale = (err[i] / alt[i]);
					else if (theErr >= 2.0F) {
						int delta = (int)((err[i] - alt[i]) / 2.0);
						if (rotation == 0)
							xDev += delta;
						else if (rotation == 90)
							yDev += delta;
						else if (rotation == 180)
							xDev -= delta;
						else if (rotation == 270)
							yDev -= delta;
					}
				}
				p.setTextScaleX(hScale);
				if (rotation==0)
					c.drawText(text, i, 1, xDev, yDev, p);
				else
				{
					textPath.rewind();
					textPath.moveTo(xDev, yDev);
					xDev += fontObj.baseTransform[0] * 100;
					yDev += fontObj.baseTransform[1] * 100;
					textPath.lineTo(xDev, yDev);
					charPath[0] = text[i];
					c.drawTextOnPath(charPath, 0, 1, textPath, 0.0F, 0.0F, p);
				}
			}
		}
		p.setStyle(Paint.Style.FILL);	/* reset to default */
		p.setTextScaleX(1.0F);  /* reset to default */
		if (bItalic)
			p.setTextSkewX(0.0F);
	}

	private void renderType3Font(Paint p, Canvas c, RenderComps renderComps, int[] transform, int devFillColor)
	{
		Gfx8BitFont font = (Gfx8BitFont)fontObj.gfxFont;
		synchronized (font.glyphObjs) {		
			// Calculate font's pixel height:
			int pixelHeight;
			if ((transform[3] != 0))
				pixelHeight = (fontObj.fontSize * transform[3] + 5000) / 10000;
			else
				pixelHeight = (fontObj.fontSize * transform[1] + 5000) / 10000;
			if (pixelHeight < 1){
				if (pixelHeight < 0)
					pixelHeight = -pixelHeight;
				else
					pixelHeight = 1;
			}
			
			int[] baseTransform = fontObj.baseTransform;
			
			// Make bitmaps for type 3 characters and then render them into page buffers:
			font.makeType3Bitmaps(glyphBuf, glyphArraySize, devFillColor);
			
			float mScale = pixelHeight / fontObj.gfxFont.glyphBoxHeight;
			
			// Render each character via scaled bitmaps and paths:
			int xDev;
			int yDev;
			Matrix matrix = new Matrix();
			float[] m = new float[9];
			int posPts = 0;
			// the following values do not change within the glyphs to render
			m[0] = ((float)baseTransform[0] * mScale) / 100.0F;
			m[3] = ((float)baseTransform[1] * mScale) / 100.0F;
			m[1] = ((float)(-baseTransform[2]) * mScale) / 100.0F;
			m[4] = ((float)(-baseTransform[3]) * mScale) / 100.0F;
			m[8] = 1;
			p.setAntiAlias(true);
			if (hasTransparency())
				p.setAlpha(extraParms.fillOpacity);
			for (int i = 0; i < glyphArraySize; i++) {
				char ch = glyphBuf[i];

				xDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateX);
				yDev = ((xyUserPts[posPts++] * renderComps.scaleNumerator / renderComps.scaleDenominator) + renderComps.translateY);

				// Render the individual objects constructing the character:
				if (ch < 256 && font.charProcType[ch] == 2){
					Vector<RenderObj> ros = font.glyphObjs[ch].renderObjs;
					for (Enumeration<RenderObj> en1 = ros.elements(); en1.hasMoreElements();)
					{
						RenderObj ro = en1.nextElement();
						if (ro instanceof ImageObj) {
							ImageObj imageObj = (ImageObj)ro;
							p.setColor(imageObj.color | 0xFF000000);
							Bitmap bm = imageObj.encImgObj.getBitmap();

							matrix.setValues(m);
							matrix.preScale((imageObj.transform[0] / bm.getWidth()) / 100.0F, (imageObj.transform[3] / bm.getHeight()) / 100.0F);	// we already applied "baseTransform"
							matrix.postTranslate(xDev + (imageObj.ulx * mScale) * (float)baseTransform[0] / 100.0F,
												 yDev - (imageObj.uly * mScale) * (float)baseTransform[3] / 100.0F);
							c.drawBitmap(bm, matrix, p);
						}
						else if(ro instanceof PathObj)
						{
							PathObj po = (PathObj)ro;
							if (po.userPath == null)
								continue;
							boolean bFill = (po.pathFlags & PathObj.PATHFLAG_STYLE_FILL) != 0;
							boolean bStroke = (po.pathFlags & PathObj.PATHFLAG_STYLE_STROKE) != 0;

							p.setColor(po.color | 0xFF000000);
							if (!bStroke)
								p.setStyle(Paint.Style.FILL);
						    else
							{
								float adjStrokeWidth = po.userLineWidth * mScale;
								if (adjStrokeWidth < 1)
									adjStrokeWidth = 1;
								p.setStrokeWidth(adjStrokeWidth);
								if (!bFill)
									p.setStyle(Paint.Style.STROKE);
								else
									p.setStyle(Paint.Style.FILL_AND_STROKE);
							}

							matrix.setValues(m);
							Path scaledPath = new Path();
							po.userPath.transform(matrix, scaledPath);
							scaledPath.offset(xDev, yDev);
							c.drawPath(scaledPath, p);
						}
					}
				}
			}
		}
	}

	public String toString()
	{
		return new String(text, 0, textArraySize);
	  }
  
  	public char[] getStringBuffer()
  	{
  		char[] buf = new char[textArraySize];
  		System.arraycopy(text, 0, buf, 0, textArraySize);
  		return buf;
  	}

 	public char[] getGlyphBuffer()
 	{
 		char[] buf = new char[glyphArraySize];
 		System.arraycopy(glyphBuf, 0, buf, 0, glyphArraySize);
 		return buf;
 	}

  	public int getUserPtsSize()
  	{
  		return glyphArraySize * 2;
  	}

  	public int getFontSize()
  	{
  		return fontObj.fontSize;
  	}
  	
  	public int getColor()
  	{
  		return color;
  	}

	public int[] getXYUserPts()
	{
		int[] buf = new int[glyphArraySize * 2];
		System.arraycopy(xyUserPts, 0, buf, 0, glyphArraySize * 2);
		return buf;
	}
}
