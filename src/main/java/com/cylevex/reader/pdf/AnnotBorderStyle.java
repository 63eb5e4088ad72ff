/*
 * Holds an annotation border's style type (one of the border constants), width, dash array and RGB
 * colour. A dashed border built without a dash array gets the default array {3}.
 */
package com.cylevex.reader.pdf;

class AnnotBorderStyle {
	private int type;
	private double width;
	private double[] dash;
	private double r;
	private double g;
	private double b;
	static final int borderSolid = 1;
	static final int borderDashed = 2;
	static final int borderBeveled = 3;
	static final int borderInset = 4;
	static final int borderUnderlined = 5;

	AnnotBorderStyle(int typeA, double widthA, double[] dashA, double rA, double gA, double bA) {
		type = typeA;
		width = widthA;
		dash = dashA;
		r = rA;
		g = gA;
		b = bA;
		if (type == borderDashed && dash == null) {
			dash = new double[1];
			dash[0] = 3;
		}
	}

	int getType() {
		return type;
	}

	double getWidth() {
		return width;
	}

	double[] getDash() {
		return dash;
	}

	double getColorR() {
		return r;
	}

	double getColorG() {
		return g;
	}

	double getColorB() {
		return b;
	}
}
