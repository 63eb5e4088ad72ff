/*
 * Builds a tiling pattern from its stream dictionary. parse checks each required entry in turn and
 * reports, then returns null, at the first bad one; otherwise it fills every field. Resources and
 * Matrix are optional and fall back to null and identity. The getters return the internal bbox and
 * matrix arrays, so writing into them changes the pattern itself. clone copies those two arrays
 * but keeps the same resource dictionary and content stream, so the copy draws the same cell.
 */
package com.cylevex.reader.pdf;

/**
 * Pattern type 1: a content stream that draws one cell (within bbox, in pattern space), repeated
 * every xStep/yStep; matrix maps pattern space to the default space of the page or form that uses
 * it. Paint type 1 is coloured, 2 takes its colour from the Pattern space's underlying space.
 */
class GfxTilingPattern extends GfxPattern {

	private int paintType;
	private int tilingType;
	private float[] bbox = new float[4];
	private float xStep, yStep;
	private PDFDict resDict;
	private float[] matrix = { 1, 0, 0, 1, 0, 0 };
	private PDFStream contentStream;

	GfxTilingPattern() {
		// Pattern type 1 is passed up to GfxPattern.
		super(1);
	}

	/*
	 * Needs a stream with PaintType, TilingType, a four-number BBox and non-zero XStep and YStep.
	 * Resources may be missing (null); Matrix defaults to identity.
	 */
	static GfxTilingPattern parse(Object patObj) {
		if (!(patObj instanceof PDFStream)) {
			PDFError.error(-1, "Tiling pattern is not a stream");
			return null;
		}
		GfxTilingPattern pat = new GfxTilingPattern();
		pat.contentStream = (PDFStream)patObj;
		PDFDict dict = pat.contentStream.getDict();
		Object obj1 = dict.lookup("/PaintType");
		Object obj2 = dict.lookup("/TilingType");
		// Both must be Integer objects; any integer value is accepted as it is.
		if (!(obj1 instanceof Integer) || !(obj2 instanceof Integer)) {
			PDFError.error(-1, "Invalid or missing PaintType or TilingType in pattern");
			return null;
		}
		pat.paintType = (Integer)obj1;
		pat.tilingType = (Integer)obj2;
		// readFloats leaves bbox untouched when it fails, and the pattern is dropped in that case.
		if (!readFloats(dict.lookup("/BBox"), pat.bbox)) {
			PDFError.error(-1, "Invalid or missing BBox in pattern");
			return null;
		}
		obj1 = dict.lookup("/XStep");
		obj2 = dict.lookup("/YStep");
		// Both steps must be numbers and neither may be zero; a zero step would put every tile at
		// the same place. Negative steps are accepted.
		if (!(obj1 instanceof Number) || !(obj2 instanceof Number)
				|| ((Number)obj1).floatValue() == 0 || ((Number)obj2).floatValue() == 0) {
			PDFError.error(-1, "Invalid or missing XStep or YStep in pattern");
			return null;
		}
		pat.xStep = ((Number)obj1).floatValue();
		pat.yStep = ((Number)obj2).floatValue();
		// A Resources entry that is missing or not a dictionary leaves resDict null, and
		// getResDict returns that null.
		if ((obj1 = dict.lookup("/Resources")) instanceof PDFDict) {
			pat.resDict = (PDFDict)obj1;
		}
		// The result is ignored: a missing or malformed Matrix keeps the identity set at
		// construction.
		readFloats(dict.lookup("/Matrix"), pat.matrix);
		return pat;
	}

	/*
	 * Fills vals from an all-number array of the same length; false (vals unchanged) otherwise.
	 */
	private static boolean readFloats(Object obj, float[] vals) {
		// The length must match exactly, so a five-number BBox is refused.
		if (!(obj instanceof PDFArray) || ((PDFArray)obj).getLength() != vals.length) {
			return false;
		}
		// Values go into a temporary array first, so a non-number part way through leaves vals as
		// it was.
		float[] v = new float[vals.length];
		for (int i = 0; i < v.length; ++i) {
			Object obj2 = ((PDFArray)obj).get(i);
			if (!(obj2 instanceof Number)) {
				return false;
			}
			v[i] = ((Number)obj2).floatValue();
		}
		System.arraycopy(v, 0, vals, 0, v.length);
		return true;
	}

	int getPaintType() { return paintType; }
	int getTilingType() { return tilingType; }
	float[] getBBox() { return bbox; }
	float getXStep() { return xStep; }
	float getYStep() { return yStep; }
	PDFDict getResDict() { return resDict; }
	float[] getMatrix() { return matrix; }
	PDFStream getContentStream() { return contentStream; }

	/*
	 * The arrays are copied; the resources and content stream are shared.
	 */
	public Object clone() {
		GfxTilingPattern newObj = new GfxTilingPattern();
		super.clone(newObj);
		newObj.paintType = paintType;
		newObj.tilingType = tilingType;
		newObj.bbox = bbox.clone();
		newObj.xStep = xStep;
		newObj.yStep = yStep;
		newObj.resDict = resDict;
		newObj.matrix = matrix.clone();
		newObj.contentStream = contentStream;
		return newObj;
	}
}
