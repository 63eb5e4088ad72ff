/*
 * Holds what the content-stream interpreter changes while drawing a page. The CTM is kept as
 * floats and as rounded ints times 100, and it is used with the text matrix for text sizes and
 * with the path for the clip. save() returns a shallow copy linked back to this state, and the
 * caller must go on with the returned object. restore() hands back the linked state after moving
 * the path and text point into it. Arrays are shared between saved states, which works because
 * setters replace them instead of writing into them.
 */
package com.cylevex.reader.pdf;

/**
 * The graphics state of a page being drawn. User space is in points; the CTM maps it to device
 * pixels (y down for an upside-down device), and getCTM gives the same matrix times 100. Saved
 * states form a chain through save() and restore(); the current path and text position stay
 * with the state in use.
 */
class GfxState {
	private float[] ctm;
	private int[] intCTM;
	private int rotate;
	private int pageWidth, pageHeight;		// hundredths of a device pixel

	private GfxColorSpace fillColorSpace, strokeColorSpace;
	private GfxColor fillColor, strokeColor;
	private GfxPattern fillPattern, strokePattern;
	private int blendMode;
	private float fillOpacity = 1, strokeOpacity = 1;

	private float lineWidth = 1;
	private float[] lineDash;
	private float lineDashStart;
	private int lineJoin, lineCap;
	private float miterLimit = 10;

	private GfxFont font;
	private float fontSize;
	private float[] textMat = { 1, 0, 0, 1, 0, 0 };
	private float charSpace, wordSpace, horizScaling = 1, leading, rise;
	private int render;

	private GfxPath path = new GfxPath();
	private float curX, curY, lineX, lineY;

	// bounds of the clip region in device space
	private float clipXMin, clipYMin, clipXMax, clipYMax;

	/**
	 * The state this one was saved from; it is null at the outermost state, where restore() does
	 * nothing.
	 */
	private GfxState saved;

	/**
	 * pageBox is in hundredths of a point. rotate is 0, 90, 180 or 270 (clockwise on the device).
	 */
	GfxState(int hDPI, int vDPI, PDFRectangle pageBox, int rotateA, boolean upsideDown) {
		// kx and ky turn points into device pixels; for example, 144 dpi gives 2 pixels per point.
		float kx = hDPI / 72f, ky = vDPI / 72f;
		// Page box corners, converted from hundredths to whole points.
		float px1 = pageBox.x1 / 100f, py1 = pageBox.y1 / 100f, px2 = pageBox.x2 / 100f, py2 = pageBox.y2 / 100f;
		float w, h;
		rotate = rotateA;
		// Each branch picks the matrix that puts the rotated page box at the device origin. For 90
		// and 270, the device width comes from the box height and the device height from the box
		// width.
		if (rotate == 90) {
			setCTM(0, upsideDown ? ky : -ky, kx, 0, -kx * py1, upsideDown ? -ky * px1 : ky * px2);
			w = kx * (py2 - py1);
			h = ky * (px2 - px1);
		} else if (rotate == 180) {
			setCTM(-kx, 0, 0, upsideDown ? ky : -ky, kx * px2, upsideDown ? -ky * py1 : ky * py2);
			w = kx * (px2 - px1);
			h = ky * (py2 - py1);
		} else if (rotate == 270) {
			setCTM(0, upsideDown ? -ky : ky, -kx, 0, kx * py2, upsideDown ? ky * px2 : -ky * px1);
			w = kx * (py2 - py1);
			h = ky * (px2 - px1);
		} else {
			// For example, upside down at 72 dpi with box 0 0 612 792 gives ctm [1 0 0 -1 0 792],
			// so user y 792 (the page top) lands on device y 0.
			setCTM(kx, 0, 0, upsideDown ? -ky : ky, -kx * px1, upsideDown ? ky * py2 : -ky * py1);
			w = kx * (px2 - px1);
			h = ky * (py2 - py1);
		}
		// Stored in hundredths of a pixel; for example, w 612.0 gives 61200.
		pageWidth = Math.round(w * 100);
		pageHeight = Math.round(h * 100);
		// The clip starts as the whole device page in whole pixels, not in the hundredths that
		// pageWidth uses.
		clipXMin = 0;
		clipYMin = 0;
		clipXMax = w;
		clipYMax = h;
		// One DeviceGray object and its default colour serve both fill and stroke until either is
		// set.
		fillColorSpace = strokeColorSpace = new GfxDeviceGrayColorSpace();
		fillColor = strokeColor = fillColorSpace.getDefaultColor();
	}

	/**
	 * Bare instance for copy(), which fills every field.
	 */
	private GfxState() {
	}

	private GfxState copy() {
		GfxState s = new GfxState();
		s.ctm = ctm;			// the matrices are replaced on change, never written into
		s.intCTM = intCTM;
		s.rotate = rotate;
		s.pageWidth = pageWidth;
		s.pageHeight = pageHeight;
		s.fillColorSpace = fillColorSpace;
		s.strokeColorSpace = strokeColorSpace;
		s.fillColor = fillColor;
		s.strokeColor = strokeColor;
		s.fillPattern = fillPattern;
		s.strokePattern = strokePattern;
		s.blendMode = blendMode;
		s.fillOpacity = fillOpacity;
		s.strokeOpacity = strokeOpacity;
		s.lineWidth = lineWidth;
		s.lineDash = lineDash;
		s.lineDashStart = lineDashStart;
		s.lineJoin = lineJoin;
		s.lineCap = lineCap;
		s.miterLimit = miterLimit;
		s.font = font;
		s.fontSize = fontSize;
		s.textMat = textMat;
		s.charSpace = charSpace;
		s.wordSpace = wordSpace;
		s.horizScaling = horizScaling;
		s.leading = leading;
		s.rise = rise;
		s.render = render;
		// The path object is shared, so path edits made after save() also show in the saved state
		// until clearPath or setPath puts in a new object.
		s.path = path;
		s.curX = curX;
		s.curY = curY;
		s.lineX = lineX;
		s.lineY = lineY;
		s.clipXMin = clipXMin;
		s.clipYMin = clipYMin;
		s.clipXMax = clipXMax;
		s.clipYMax = clipYMax;
		return s;
	}

	GfxState save() {
		GfxState s = copy();
		// The caller must switch to the returned state; this one becomes its saved parent and is
		// not changed.
		s.saved = this;
		return s;
	}

	/**
	 * The saved state, which takes over the current path and text position.
	 */
	GfxState restore() {
		// At the outermost state there is nothing to pop, so the same state comes back and
		// hasSaves() stays false.
		if (saved == null) {
			return this;
		}
		// Path and text position are not part of what a save keeps, so they carry over from the
		// inner state.
		saved.path = path;
		saved.curX = curX;
		saved.curY = curY;
		saved.lineX = lineX;
		saved.lineY = lineY;
		return saved;
	}

	boolean hasSaves() {
		return saved != null;
	}

	//----- CTM and page

	int[] getCTM() {
		// The same matrix times 100, rounded; for example, ctm[0] 1.386 gives 139.
		return intCTM;
	}

	float[] getfloatCTM() {
		return ctm;
	}

	void setCTM(float a, float b, float c, float d, float e, float f) {
		// A fresh array each time, which is what lets copy() share matrices between states.
		ctm = new float[] { a, b, c, d, e, f };
		intCTM = new int[6];
		for (int i = 0; i < 6; ++i) {
			intCTM[i] = Math.round(ctm[i] * 100);
		}
	}

	void concatCTM(float a, float b, float c, float d, float e, float f) {
		float[] m = ctm;
		// Applies [a b c d e f] to user coordinates first and then the old CTM. For example, old
		// [2 0 0 2 0 0] with translate [1 0 0 1 10 0] gives [2 0 0 2 20 0].
		setCTM(a * m[0] + b * m[2], a * m[1] + b * m[3], c * m[0] + d * m[2], c * m[1] + d * m[3],
				e * m[0] + f * m[2] + m[4], e * m[1] + f * m[3] + m[5]);
	}

	int getRotate() {
		return rotate;
	}

	int getPageWidth() {
		return pageWidth;
	}

	int getPageHeight() {
		return pageHeight;
	}

	IPoint transform(float x, float y) {
		// The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
		return new IPoint((int)(ctm[0] * x + ctm[2] * y + ctm[4]), (int)(ctm[1] * x + ctm[3] * y + ctm[5]));
	}

	IPoint transformDelta(float dx, float dy) {
		// Like transform but without the translation, for distances and sizes.
		return new IPoint((int)(ctm[0] * dx + ctm[2] * dy), (int)(ctm[1] * dx + ctm[3] * dy));
	}

	// x and y alone, for a CTM without rotation or skew
	int transformXLocRot0(float x) {
		return (int)(ctm[0] * x + ctm[4]);
	}

	int transformYLocRot0(float y) {
		return (int)(ctm[3] * y + ctm[5]);
	}

	/**
	 * A user-space width in device pixels, averaged over both axes.
	 */
	double transformWidth(float w) {
		// Maps the vector (1,1) and takes its length divided by the square root of 2. For example,
		// ctm [2 0 0 2 ...] gives sqrt(0.5*8) = 2, so a width of 1.5 becomes 3.
		double x = ctm[0] + ctm[2], y = ctm[1] + ctm[3];
		return w * Math.sqrt(0.5 * (x * x + y * y));
	}

	//----- colour and transparency

	GfxColorSpace getFillColorSpace() {
		return fillColorSpace;
	}

	GfxColorSpace getStrokeColorSpace() {
		return strokeColorSpace;
	}

	void setFillColorSpace(GfxColorSpace cs) {
		fillColorSpace = cs;
	}

	void setStrokeColorSpace(GfxColorSpace cs) {
		strokeColorSpace = cs;
	}

	GfxColor getFillColor() {
		return fillColor;
	}

	GfxColor getStrokeColor() {
		return strokeColor;
	}

	void setFillColor(GfxColor color) {
		fillColor = color;
	}

	void setStrokeColor(GfxColor color) {
		strokeColor = color;
	}

	GfxRGB getFillRGB() {
		// Converted on every call through the current fill space; a pattern space gives black.
		return fillColorSpace.getRGB(fillColor);
	}

	GfxRGB getStrokeRGB() {
		return strokeColorSpace.getRGB(strokeColor);
	}

	GfxPattern getFillPattern() {
		return fillPattern;
	}

	GfxPattern getStrokePattern() {
		return strokePattern;
	}

	void setFillPattern(GfxPattern pattern) {
		fillPattern = pattern;
	}

	void setStrokePattern(GfxPattern pattern) {
		strokePattern = pattern;
	}

	int getBlendMode() {
		return blendMode;
	}

	void setBlendMode(int mode) {
		blendMode = mode;
	}

	float getFillOpacity() {
		return fillOpacity;
	}

	float getStrokeOpacity() {
		return strokeOpacity;
	}

	void setFillOpacity(float opacity) {
		fillOpacity = opacity;
	}

	void setStrokeOpacity(float opacity) {
		strokeOpacity = opacity;
	}

	//----- line attributes

	void setLineWidth(float w) {
		lineWidth = w;
	}

	float getTransformedLineWidth() {
		// lineWidth is in user space; this is the device width from transformWidth.
		return (float)transformWidth(lineWidth);
	}

	float[] getLineDash() {
		return lineDash;
	}

	float getLineDashStart() {
		return lineDashStart;
	}

	void setLineDash(float[] dash, float start) {
		// The dash array is kept as given, not copied.
		lineDash = dash;
		lineDashStart = start;
	}

	int getLineJoin() {
		return lineJoin;
	}

	void setLineJoin(int join) {
		lineJoin = join;
	}

	int getLineCap() {
		return lineCap;
	}

	void setLineCap(int cap) {
		lineCap = cap;
	}

	float getMiterLimit() {
		return miterLimit;
	}

	void setMiterLimit(float limit) {
		miterLimit = limit;
	}

	//----- text

	GfxFont getFont() {
		return font;
	}

	float getFontSize() {
		return fontSize;
	}

	void setFont(GfxFont fontA, float size) {
		font = fontA;
		fontSize = size;
	}

	/**
	 * The height of the font in device pixels.
	 */
	int getTransformedFontSize() {
		// Maps the text-space vector (0, fontSize) through the text matrix and the CTM, then takes
		// its length, rounded. For example, size 12 with an identity text matrix and a CTM scale
		// of 2 gives 24.
		float x1 = textMat[2] * fontSize, y1 = textMat[3] * fontSize;
		float x2 = ctm[0] * x1 + ctm[2] * y1, y2 = ctm[1] * x1 + ctm[3] * y1;
		return (int)(Math.sqrt(x2 * x2 + y2 * y2) + 0.5);
	}

	/**
	 * Font size, horizontal scaling, text matrix and CTM as a 2x2 matrix in device pixels; upright
	 * text on an upside-down device gives [s 0 0 -s].
	 */
	int[] getFontTransMat() {
		// The first column is also scaled by horizontal scaling, the second by size only. For
		// example, size 10, scaling 0.5 and identity matrices give {5, 0, 0, 10}.
		float h = fontSize * horizScaling;
		return new int[] { Math.round((textMat[0] * ctm[0] + textMat[1] * ctm[2]) * h),
				Math.round((textMat[0] * ctm[1] + textMat[1] * ctm[3]) * h),
				Math.round((textMat[2] * ctm[0] + textMat[3] * ctm[2]) * fontSize),
				Math.round((textMat[2] * ctm[1] + textMat[3] * ctm[3]) * fontSize) };
	}

	float[] getTextMat() {
		return textMat;
	}

	void setTextMat(float a, float b, float c, float d, float e, float f) {
		// curX and curY are not recomputed here; a later textMoveTo derives them from the new
		// matrix.
		textMat = new float[] { a, b, c, d, e, f };
	}

	float getCharSpace() {
		return charSpace;
	}

	void setCharSpace(float space) {
		charSpace = space;
	}

	float getWordSpace() {
		return wordSpace;
	}

	void setWordSpace(float space) {
		wordSpace = space;
	}

	float getHorizScaling() {
		return horizScaling;
	}

	void setHorizScaling(float scale) {
		horizScaling = scale;
	}

	float getLeading() {
		return leading;
	}

	void setLeading(float l) {
		leading = l;
	}

	float getRise() {
		return rise;
	}

	void setRise(float r) {
		rise = r;
	}

	int getRender() {
		return render;
	}

	void setRender(int r) {
		render = r;
	}

	// current text point, in user space
	float getCurX() {
		return curX;
	}

	float getCurY() {
		return curY;
	}

	// start of the current line, in text space
	float getLineX() {
		return lineX;
	}

	float getLineY() {
		return lineY;
	}

	void textMoveTo(float tx, float ty) {
		// Stores the line start in text space and maps it through the text matrix for the text
		// point. For example, matrix [1 0 0 1 100 700] with (5, -12) gives curX 105 and curY 688.
		lineX = tx;
		lineY = ty;
		curX = textMat[0] * tx + textMat[2] * ty + textMat[4];
		curY = textMat[1] * tx + textMat[3] * ty + textMat[5];
	}

	// moves the text point by a text-space distance
	void textShift(float tx, float ty) {
		// Uses only the linear part of the text matrix, since a distance takes no translation;
		// lineX and lineY stay where they are.
		curX += textMat[0] * tx + textMat[2] * ty;
		curY += textMat[1] * tx + textMat[3] * ty;
	}

	float textTransformDeltaY(float ty) {
		// Only the vertical text-space vector (0, ty) is mapped, and only its y part is returned.
		return textMat[3] * ty;
	}

	//----- path and clip

	GfxPath getPath() {
		return path;
	}

	void setPath(GfxPath p) {
		path = p;
	}

	void clearPath() {
		// Puts in a new object instead of emptying the old one, so a saved state that shares the
		// old path keeps it.
		path = new GfxPath();
	}

	boolean isCurPt() {
		return path.isCurPt();
	}

	boolean isPath() {
		return path.isPath();
	}

	void moveTo(float x, float y) {
		path.moveTo(x, y);
	}

	void lineTo(float x, float y) {
		path.lineTo(x, y);
	}

	void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		path.curveTo(x1, y1, x2, y2, x3, y3);
	}

	void closePath() {
		path.closePath();
	}

	/**
	 * Narrows the clip bounds to the device box of the current path.
	 */
	void clip() {
		// After getBBox(ctm, 0), path.rectF is read as the device box. The max/min intersection
		// means the clip bounds can only shrink, and disjoint boxes leave a minimum above its
		// maximum.
		path.getBBox(ctm, 0);
		clipXMin = Math.max(clipXMin, path.rectF.left);
		clipYMin = Math.max(clipYMin, path.rectF.top);
		clipXMax = Math.min(clipXMax, path.rectF.right);
		clipYMax = Math.min(clipYMax, path.rectF.bottom);
	}

	/**
	 * The clip bounds in user space: xMin, yMin, xMax, yMax.
	 */
	float[] getClipBBox() {
		float[] m = ctm;
		// The clip corners are mapped back through the inverse CTM; a singular matrix has no
		// inverse, so all zeros come back.
		float det = m[0] * m[3] - m[1] * m[2];
		float[] bbox = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		if (det == 0) {
			return new float[4];
		}
		// i walks the four corners: bit 0 picks the x minimum or maximum, and bit 1 picks the y
		// minimum or maximum. Bounding all four images keeps the box right under rotation.
		for (int i = 0; i < 4; ++i) {
			float dx = ((i & 1) == 0 ? clipXMin : clipXMax) - m[4];
			float dy = ((i & 2) == 0 ? clipYMin : clipYMax) - m[5];
			// The inverse of the 2x2 part is applied to the corner minus the translation. For
			// example, ctm [2 0 0 2 10 20] and corner (30, 60) give (10, 20).
			float x = (dx * m[3] - dy * m[2]) / det;
			float y = (dy * m[0] - dx * m[1]) / det;
			bbox[0] = Math.min(bbox[0], x);
			bbox[1] = Math.min(bbox[1], y);
			bbox[2] = Math.max(bbox[2], x);
			bbox[3] = Math.max(bbox[3], y);
		}
		return bbox;
	}
}
