/*
 * Decodes a PDF image stream, with its stencil, explicit mask or colour-key settings, into an ARGB
 * bitmap on a reduced sample grid and wraps it as an EncodedImage. makeEncodedImage picks the
 * sample step and creates the bitmap. While it holds the stream's lock, decode reads the rows,
 * keeps every step-th sample, maps samples to colours and applies the masks. The finished bitmap
 * is compressed as JPEG or PNG. The object also keeps the EncodedImage last given to
 * setEncodedImage; the bitmap accessors forward to it and answer null or 0 without it, and equals
 * lets a caller reuse an object built from the same source.
 */
package com.cylevex.reader.pdf;

import android.graphics.Bitmap;

import com.cylevex.reader.render.EncodedImage;
import com.cylevex.reader.render.PDFObserver;

import java.util.Arrays;

/**
 * The source of an image drawn on a page (stream, colour map and mask parameters) together with
 * the decoded, compressed image made from it. The image can be decoded again from the stream at
 * another scale factor; with a null stream it only holds an image that was set from outside.
 *
 * Decoded bitmaps carry their final colours: stencil masks and masked images become ARGB pixels
 * compressed as PNG, with alpha 0 where the page shows through.
 */
public class EncImageObj
{
	/**
	 * With a null stream nothing can be decoded again: makeEncodedImage then always returns null.
	 */
	public PDFStream			str;
	public int					rotationMirror;		// ImageObj.RM_NONE .. RM_OTHER, applied when drawn
	private int					width;				// source samples
	private int					height;
	private GfxImageColorMap	colorMap;
	private int[]				maskColors;			// fill RGB for stencils, else colour key ranges [min0, max0, ...]
	private boolean				imageMask;
	private boolean				invert;				// stencil: Decode [1 0]; with maskStr: the mask's Decode [1 0]
	private PDFStream			maskStr;
	private int					maskWidth;
	private int					maskHeight;
	private EncodedImage		encodedImage;
	/**
	 * Lower bound for the sample step, starting at 1; every makeEncodedImage call overwrites it,
	 * even one that returns null.
	 */
	private int					minCmpImageScaleFactor = 1;

	public EncImageObj(PDFStream strA, int widthA, int heightA, GfxImageColorMap colorMapA,
			int[] maskColorsA, boolean imageMaskA, boolean invertA, int rotationMirrorA,
			PDFStream maskStrA, int maskWidthA, int maskHeightA)
	{
		str = strA;
		width = widthA;
		height = heightA;
		colorMap = colorMapA;
		maskColors = maskColorsA;
		imageMask = imageMaskA;
		invert = invertA;
		rotationMirror = rotationMirrorA;
		maskStr = maskStrA;
		maskWidth = maskWidthA;
		maskHeight = maskHeightA;
	}

	/**
	 * True when this object was made from the same source with the same parameters.
	 */
	public boolean equals(PDFStream strA, int widthA, int heightA, GfxImageColorMap colorMapA,
			int[] maskColorsA, boolean imageMaskA, boolean invertA, int rotationMirrorA,
			PDFStream maskStrA, int maskWidthA, int maskHeightA)
	{
		// Streams, the colour map and the mask stream are compared by identity, maskColors by
		// content, so two null arrays match.
		return str == strA && width == widthA && height == heightA && colorMap == colorMapA
				&& Arrays.equals(maskColors, maskColorsA) && imageMask == imageMaskA
				&& invert == invertA && rotationMirror == rotationMirrorA && maskStr == maskStrA
				&& maskWidth == maskWidthA && maskHeight == maskHeightA;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public EncodedImage getEncodedImage()
	{
		return encodedImage;
	}

	public void setEncodedImage(EncodedImage e)
	{
		encodedImage = e;
	}

	public void clearEncodedImage()
	{
		// Only the bitmap is released; the EncodedImage reference itself is kept.
		if (encodedImage != null)
			encodedImage.clearBitmap();
	}

	public Bitmap getBitmap()
	{
		return encodedImage != null ? encodedImage.getBitmap() : null;
	}

	public int getBitmapWidth()
	{
		return encodedImage != null ? encodedImage.getBitmapWidth() : 0;
	}

	public int getBitmapHeight()
	{
		return encodedImage != null ? encodedImage.getBitmapHeight() : 0;
	}

	public int getCmpImageWidth()
	{
		return encodedImage != null ? encodedImage.getCmpImageWidth() : 0;
	}

	public int getMinCmpImageScaleFactor()
	{
		return minCmpImageScaleFactor;
	}

	public void adjustBitmapSize(int sampleSize)
	{
		if (encodedImage != null)
			encodedImage.adjustBitmapSize(sampleSize);
	}

	public int getSize()
	{
		return encodedImage != null ? encodedImage.getSize() : 0;
	}

	/**
	 * No colour filter is needed, since the pixels hold their final colours and alpha.
	 */
	public float[] getColorMatrixArray()
	{
		return null;
	}

	/**
	 * Decodes the stream, keeping every scaleFactor-th sample of every scaleFactor-th row, so the
	 * result is ceil(width / s) x ceil(height / s). The result is not stored here. Returns null
	 * when there is no stream, when the observer cancels, or when decoding fails. userW and userH
	 * (the size on the page) are not needed, since bitmaps keep the sample grid.
	 */
	public EncodedImage makeEncodedImage(PDFObserver obs, int userW, int userH, int minScaleFactor,
			int scaleFactor, int startPercent, int stopPercent)
	{
		// Stored before the validity checks, so the getter reflects the latest request even when
		// nothing is decoded.
		minCmpImageScaleFactor = Math.max(minScaleFactor, 1);
		if (str == null || width <= 0 || height <= 0)
			return null;
		// Example: width 1000 with a step of 3 gives cmpW = (1000 + 2) / 3 = 334 columns, taken
		// from samples 0, 3, ..., 999.
		int sf = Math.max(scaleFactor, minCmpImageScaleFactor);
		int cmpW = (width + sf - 1) / sf;
		int cmpH = (height + sf - 1) / sf;
		Bitmap bitmap = null;
		try
		{
			bitmap = Bitmap.createBitmap(cmpW, cmpH, Bitmap.Config.ARGB_8888);
			// decode resets and reads the stream from the start, so the lock keeps other users of
			// the same stream object from moving its position in between.
			synchronized (str)
			{
				if (!decode(bitmap, sf, obs, startPercent, stopPercent))
				{
					bitmap.recycle();
					return null;
				}
			}
			// JPEG sources stay JPEG (they are lossy already); everything else keeps its pixels
			boolean jpeg = str instanceof DCTStream && !imageMask && maskStr == null && maskColors == null;
			return new EncodedImage(bitmap, jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
					jpeg ? 90 : 100, cmpW, cmpH, 1, 1, true);
		}
		catch (Exception e)
		{
		}
		catch (OutOfMemoryError e)
		{
		}
		// A bitmap made before the failure is recycled here, so a null result never leaves one
		// allocated.
		if (bitmap != null)
			bitmap.recycle();
		return null;
	}

	private boolean decode(Bitmap bitmap, int sf, PDFObserver obs, int startPercent, int stopPercent)
	{
		// A stencil mask is always read as one component of one bit, whatever the colour map says.
		int nComps = imageMask ? 1 : colorMap.getNumPixelComps();
		int bits = imageMask ? 1 : colorMap.getBits();
		// Bytes per source row, rounded up to whole bytes: width 10 with 3 components of 8 bits
		// gives 30; a stencil of width 10 gives (10 + 7) >> 3 = 2.
		int rowBytes = (width * nComps * bits + 7) >> 3;
		int cmpW = bitmap.getWidth();
		int cmpH = bitmap.getHeight();
		byte[] line = new byte[rowBytes];
		int[] out = new int[cmpW];
		byte[] pix = new byte[nComps];
		// Colour cache for single-component samples of up to 8 bits, indexed by the sample value;
		// entry 0 means not yet computed, which works because toARGB always sets full alpha.
		int[] table = (!imageMask && nComps == 1 && bits <= 8) ? new int[1 << bits] : null;
		// The whole mask is read up front, since its rows are looked up by proportion rather than
		// in step with the image rows.
		byte[][] mask = maskStr != null ? readMask() : null;
		// 8-bit single-component DCT data is read row by row through readGrayLine instead of
		// getChar.
		boolean grayDCT = str instanceof DCTStream && table != null && bits == 8;
		int lastPercent = -1;

		// DCTStream hands out the samples of an interleaved 4-component JPEG already converted to
		// RGB, so those rows are read as pixels. A fresh DCTStream over the raw data does this, as
		// its line reader keeps buffered input across resets; a progressive JPEG returns no line
		// there and is read as CMYK samples from the frame it has decoded.
		PDFStream src = str;
		int[] rgbLine = null;
		boolean inverted = false;
		if (str instanceof DCTStream && nComps == 4)
		{
			DCTStream dct = new DCTStream(((DCTStream)str).getRawStream(), ((DCTStream)str).readInfo());
			dct.reset();
			rgbLine = new int[width];
			inverted = colorMap.getDecodeLow(0) > 0.5;
			dct.readLine(rgbLine, inverted, 1);
			if (rgbLine[0] == 0)
				rgbLine = null;
			src = dct;
		}
		else
			str.reset();
		for (int y = 0, outY = 0; outY < cmpH; y++)
		{
			// Cancellation is checked every 16 source rows; the stream is closed before giving up.
			if ((y & 15) == 0 && obs != null && obs.pdfCancelled())
			{
				src.close();
				return false;
			}
			// read one row of samples; a short stream leaves the rest of the bitmap transparent
			if (rgbLine != null)
			{
				if (y > 0)
					((DCTStream)src).readLine(rgbLine, inverted, 1);
			}
			else if (grayDCT)
			{
				if (((DCTStream)src).readGrayLine(line, 0) < 0)
					break;
			}
			else
			{
				int n = 0, c = 0;
				while (n < rowBytes && (c = src.getChar()) != -1)
					line[n++] = (byte)c;
				if (c == -1)
					break;
			}
			// Rows between the kept ones are still read, so the stream position stays in step with
			// y.
			if (y % sf != 0)
				continue;

			// x advances by sf source samples while outX advances by one bitmap column.
			for (int x = 0, outX = 0; outX < cmpW; x += sf, outX++)
			{
				// Samples are unpacked even when rgbLine already supplies the colour.
				for (int i = 0; i < nComps; i++)
					pix[i] = (byte)getSample(line, x * nComps + i, bits);
				int argb;
				if (rgbLine != null)
					argb = rgbLine[x];
				else if (imageMask)
					argb = ((pix[0] != 0) == invert) ? 0xff000000 | maskColors[0] << 16 | maskColors[1] << 8 | maskColors[2] : 0;
				else
				{
					if (table != null)
					{
						int v = pix[0] & 0xff;
						if (table[v] == 0)
							table[v] = toARGB(colorMap.getRGB(pix));
						argb = table[v];
					}
					else
						argb = toARGB(colorMap.getRGB(pix));
					// The colour key is tested on the raw samples, so a keyed pixel turns
					// transparent whatever colour it maps to.
					if (maskColors != null && isKeyed(pix, nComps))
						argb = 0;
				}
				if (mask != null)
				{
					// The mask is scaled to the image by proportion, in long arithmetic against
					// overflow: a 200-row image with a 100-row mask reads mask row 75 for y = 151.
					// Bits are taken most significant first; a set bit (or a clear bit when invert
					// is true) makes the pixel transparent.
					byte[] mRow = mask[(int)((long)y * maskHeight / height)];
					int mx = (int)((long)x * maskWidth / width);
					if (((mRow[mx >> 3] >> (7 - (mx & 7)) & 1) != 0) != invert)
						argb = 0;
				}
				out[outX] = argb;
			}
			bitmap.setPixels(out, 0, cmpW, 0, outY, cmpW, 1);
			outY++;

			if (stopPercent > startPercent)
			{
				// Example: start 20, stop 60, cmpH 100 and outY 50 give 40; the observer is told
				// only when the value changes.
				int percent = startPercent + (stopPercent - startPercent) * outY / cmpH;
				if (percent != lastPercent && obs != null)
					obs.pdfUpdate(8, percent);
				lastPercent = percent;
			}
		}
		src.close();
		return true;
	}

	/**
	 * The sample with index i (component count from the row start) of a row packed bits wide.
	 */
	private static int getSample(byte[] line, int i, int bits)
	{
		if (bits == 8)
			return line[i] & 0xff;
		// Example: bits 4 and i = 3 give bit 12, byte 1 and shift 8 - 4 - 4 = 0, the low nibble;
		// bits 1 and i = 9 give byte 1 and shift 6, its second-highest bit.
		int bit = i * bits;
		return (line[bit >> 3] & 0xff) >> (8 - bits - (bit & 7)) & ((1 << bits) - 1);
	}

	private boolean isKeyed(byte[] pix, int nComps)
	{
		// An array too short for the component count never keys; ranges are inclusive, so [0 10]
		// keys samples 0 through 10.
		if (maskColors.length < 2 * nComps)
			return false;
		for (int i = 0; i < nComps; i++)
		{
			int v = pix[i] & 0xff;
			if (v < maskColors[2 * i] || v > maskColors[2 * i + 1])
				return false;
		}
		return true;
	}

	/**
	 * Reads the 1-bit /Mask stream as packed rows.
	 */
	private byte[][] readMask()
	{
		int rowBytes = (maskWidth + 7) >> 3;
		// Rows the stream does not reach stay all zero.
		byte[][] rows = new byte[maskHeight][rowBytes];
		synchronized (maskStr)
		{
			maskStr.reset();
			int c = 0;
			for (int y = 0; y < maskHeight && c != -1; y++)
				for (int n = 0; n < rowBytes && (c = maskStr.getChar()) != -1; n++)
					rows[y][n] = (byte)c;
			maskStr.close();
		}
		return rows;
	}

	private static int toARGB(GfxRGB rgb)
	{
		// opaque, so a cached table entry is never 0
		return 0xff000000 | clip(GfxColor.colToByte(rgb.r)) << 16 | clip(GfxColor.colToByte(rgb.g)) << 8
				| clip(GfxColor.colToByte(rgb.b));
	}

	private static int clip(int v)
	{
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
