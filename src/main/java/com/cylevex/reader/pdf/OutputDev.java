/*
 * Defines the base drawing target that Gfx calls back while it interprets a page: startPage, then
 * state updates, path, text and image calls, then endPage. Every callback draws nothing by
 * default, so a subclass overrides only what it renders. The image defaults still read past inline
 * image data. startPage keeps a copy of the default CTM for getDefCTM, and cancellation checks and
 * progress updates go to pdfObserver when one is set.
 */
package com.cylevex.reader.pdf;

import com.cylevex.reader.render.ImageObj;
import com.cylevex.reader.render.PDFObserver;

/**
 * What Gfx draws on. The callbacks take the graphics state at the time of the call; the defaults
 * draw nothing. Progress and cancellation go through pdfObserver.
 */
abstract class OutputDev {
	// image masks up to this size on each side (hundredths of a pixel) count as small
	private static final int SMALL_TRANSFORM = 3200;

	CpdfRender pdfRender;
	/**
	 * May stay null; cancelled() then reports false and updateProgress() drops the update.
	 */
	PDFObserver pdfObserver;
	/**
	 * Six zeros until the first startPage replaces it.
	 */
	private float[] defCTM = new float[6];

	/**
	 * The default CTM of the last page started.
	 */
	float[] getDefCTM() {
		// Returns the stored array itself, so a caller writing into it changes what later callers
		// see.
		return defCTM;
	}

	/**
	 * True when the unit square of the CTM (an image) covers at most a glyph-sized area.
	 */
	boolean isSmallTransform(GfxState state) {
		// These CTM entries are ints; |a|+|c| bounds the image's width and |b|+|d| its height. For
		// ctm {1500, 0, 0, 3300}, width 1500 <= 3200 but height 3300 > 3200, so the result is
		// false.
		int[] ctm = state.getCTM();
		return Math.abs(ctm[0]) + Math.abs(ctm[2]) <= SMALL_TRANSFORM
				&& Math.abs(ctm[1]) + Math.abs(ctm[3]) <= SMALL_TRANSFORM;
	}

	boolean cancelled() {
		return pdfObserver != null && pdfObserver.pdfCancelled();
	}

	void updateProgress(int status, int percent) {
		if (pdfObserver != null) {
			pdfObserver.pdfUpdate(status, percent);
		}
	}

	boolean checkPageSlice(Page page, int hDPI, int vDPI, int rotate, boolean useMediaBox, boolean crop, int sliceX,
			int sliceY, int sliceW, int sliceH, boolean printing, Catalog catalog) {
		// The default always returns true.
		return true;
	}

	void processLink(Link link, Catalog catalog) {
	}

	//----- device properties

	abstract boolean upsideDown();

	/**
	 * The default asks for non-text drawing as well as text.
	 */
	boolean needNonText() {
		return true;
	}

	boolean fastText() {
		return false;
	}

	//----- pages

	void startPage(int pageNum, GfxState state) {
		// Stores a clone, so later changes to the state's array leave the kept default as it was.
		defCTM = state.getfloatCTM().clone();
	}

	void endPage() {
	}

	void dump() {
	}

	//----- state

	void saveState(GfxState state) {
	}

	void restoreState(GfxState state) {
	}

	void updateCTM(GfxState state, float m11, float m12, float m21, float m22, float m31, float m32) {
	}

	void updateFillColorSpace(GfxState state) {
	}

	void updateStrokeColorSpace(GfxState state) {
	}

	void updateFont(GfxState state) {
	}

	void updateTextMat(GfxState state) {
	}

	void updateCharSpace(GfxState state) {
	}

	void updateRender(GfxState state) {
	}

	void updateRise(GfxState state) {
	}

	void updateWordSpace(GfxState state) {
	}

	void updateHorizScaling(GfxState state) {
	}

	//----- paths

	void stroke(GfxState state) {
	}

	void fill(GfxState state, boolean bAntiAlias) {
	}

	void eoFill(GfxState state, boolean bAntiAlias) {
	}

	void fillStroke(GfxState state, boolean bAntiAlias) {
	}

	void eoFillStroke(GfxState state, boolean bAntiAlias) {
	}

	void clip(GfxState state) {
	}

	void eoClip(GfxState state) {
	}

	void clipToStrokePath(GfxState state) {
	}

	//----- text

	void beginString(GfxState state, String s) {
	}

	void endString(GfxState state) {
	}

	void drawChar(GfxState state, float x, float y, float dx, float dy, float originX, float originY, char glyph,
			int nBytes, char text) {
	}

	void drawCharType3(GfxState state, float x, float y, float dx, float dy, float originX, float originY,
			char glyph, int nBytes, char text, float[] transform) {
	}

	void drawCharFast(GfxState state, float x, float y, float dx, char text, char glyph) {
	}

	void drawStringFast(GfxState state, char[] text, char[] glyphs, float[] xPts, float yPt, int numChars) {
	}

	//----- images

	/**
	 * Reads past the data of an inline image.
	 */
	ImageObj drawImageMask(GfxState state, Object ref, PDFStream str, int width, int height, boolean invert,
			boolean inlineImg, boolean bAddToList) {
		if (inlineImg) {
			// A mask has 1 bit per pixel and each row is padded to whole bytes: width 10 and
			// height 4 give 4 * ((10 + 7) / 8) = 8 bytes.
			skip(str, height * ((width + 7) / 8));
		}
		return null;
	}

	ImageObj drawImage(GfxState state, Object ref, PDFStream str, int width, int height, GfxImageColorMap colorMap,
			int[] maskColors, boolean inlineImg, boolean bAddToList) {
		if (inlineImg) {
			// Each row takes width * components * bits, rounded up to a byte. Width 5 with 3
			// components of 8 bits gives (120 + 7) / 8 = 15 bytes, times height.
			skip(str, height * ((width * colorMap.getNumPixelComps() * colorMap.getBits() + 7) / 8));
		}
		return null;
	}

	ImageObj drawMaskedImage(GfxState state, Object ref, PDFStream str, int width, int height,
			GfxImageColorMap colorMap, PDFStream maskStr, int maskWidth, int maskHeight, boolean maskInvert,
			boolean bAddToList) {
		// Ignores the mask and passes inlineImg as false, so drawImage skips no bytes here.
		return drawImage(state, ref, str, width, height, colorMap, null, false, bAddToList);
	}

	ImageObj drawSoftMaskedImage(PDFObserver observer, GfxState state, Object ref, PDFStream str, int width,
			int height, GfxImageColorMap colorMap, PDFStream maskStr, int maskWidth, int maskHeight,
			GfxImageColorMap maskColorMap, boolean bAddToList) {
		// Drops the soft mask and its color map and draws only the base image, again as
		// non-inline.
		return drawImage(state, ref, str, width, height, colorMap, null, false, bAddToList);
	}

	private static void skip(PDFStream str, int n) {
		str.reset();
		// Stops after n bytes or at -1 (end of data), whichever comes first, so a short stream
		// ends the loop early.
		for (int i = 0; i < n && str.getChar() != -1; ++i) {
		}
		// Closed after reading, so the stream is not left open.
		str.close();
	}

	//----- transparency

	void beginTransparencyGroup(GfxState state, float[] bbox, GfxColorSpace blendingColorSpace, boolean isolated,
			boolean knockout, boolean forSoftMask) {
	}

	void endTransparencyGroup(GfxState state) {
	}

	void paintTransparencyGroup(GfxState state, float[] bbox) {
	}

	void setSoftMask(GfxState state, float[] bbox, boolean alpha, Function transferFunc, GfxColor backdropColor) {
	}

	void clearSoftMask(GfxState state) {
	}

	//----- annotation groups

	void beginRenderGroup(int type, int num) {
	}

	void endRenderGroup() {
	}
}
