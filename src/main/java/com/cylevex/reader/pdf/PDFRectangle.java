/*
 * A mutable integer box with value equality. It can be clipped against another box and printed as
 * a PDF array in points.
 */
package com.cylevex.reader.pdf;

/**
 * A page box in hundredths of a point, e.g. (0, 0, 61200, 79200) for US Letter.
 */
class PDFRectangle {
	int x1, y1, x2, y2;

	PDFRectangle() {
	}

	PDFRectangle(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Clamps every corner into r, which leaves the intersection of both boxes.
	 */
	void clipTo(PDFRectangle r) {
		// Example: (0, 0, 61200, 79200) clipped to (1000, 1000, 50000, 90000) gives (1000, 1000,
		// 50000, 79200). Boxes with no overlap shrink to zero width or height on an edge of r.
		x1 = clip(x1, r.x1, r.x2);
		x2 = clip(x2, r.x1, r.x2);
		y1 = clip(y1, r.y1, r.y2);
		y2 = clip(y2, r.y1, r.y2);
	}

	private static int clip(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public boolean equals(Object o) {
		if (!(o instanceof PDFRectangle)) {
			return false;
		}
		PDFRectangle r = (PDFRectangle) o;
		return x1 == r.x1 && y1 == r.y1 && x2 == r.x2 && y2 == r.y2;
	}

	public int hashCode() {
		// Uses the same four fields as equals, so equal boxes hash alike.
		return ((x1 * 31 + y1) * 31 + x2) * 31 + y2;
	}

	/**
	 * The box as a PDF array in points: "[0 0 612 792]".
	 */
	public String toString() {
		return "[" + points(x1) + " " + points(y1) + " " + points(x2) + " " + points(y2) + "]";
	}

	private static String points(int v) {
		// Treats v as hundredths: 61250 gives 612.5, and 100000 becomes 1E+3 after stripping,
		// which toPlainString prints as 1000.
		return java.math.BigDecimal.valueOf(v, 2).stripTrailingZeros().toPlainString();
	}
}
