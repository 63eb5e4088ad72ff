/*
 * Represents a function-based shading, whose color at a point (x, y) is computed by one or more
 * functions. parse reads Domain (default 0 to 1 on both axes) and Matrix (default identity) from
 * the dictionary, along with a single function or an array of up to 32. It then lets
 * GfxShading.init read the common entries and returns null if any step fails. getColor evaluates
 * the functions at a point, and clone copies the matrix and each function.
 */
package com.cylevex.reader.pdf;

class GfxFunctionShading extends GfxShading {

    private float x0, y0, x1, y1;
    private float matrix[];
    private Function funcs[];
    private int nFuncs;

    GfxFunctionShading(float x0A, float y0A, float x1A, float y1A,
		       float matrixA[], Function funcsA[], int nFuncsA) {
	// Passes 1 as the shading type to the base class.
	super(1);
	x0 = x0A;
	y0 = y0A;
	x1 = x1A;
	y1 = y1A;
	matrix = matrixA;
	funcs = funcsA;
	nFuncs = nFuncsA;
    }

    static GfxFunctionShading parse(PDFDict dict)
    {
	float x0, y0, x1, y1;
	float[] matrix = new float[6];
	// Fixed to 32 slots; parse rejects longer Function arrays before filling it.
	Function funcs[] = new Function[32];
	int nFuncs;
	Object obj1, obj2;

	// get domain
	x0 = 0;
	x1 = 1;
	y0 = 0;
	y1 = 1;
	obj1 = dict.lookup("/Domain");
	// Applied only for exactly four entries, read in the order x0, x1, y0, y1; a non-numeric entry
	// keeps its default.
	if (obj1 instanceof PDFArray &&
	    ((PDFArray)obj1).getLength() == 4) {
            Object value = ((PDFArray)obj1).get(0);
	    if (value instanceof Number)
		x0 = ((Number)value).floatValue();
	    value = ((PDFArray)obj1).get(1);
	    if (value instanceof Number)
		x1 = ((Number)value).floatValue();
	    value = ((PDFArray)obj1).get(2);
	    if (value instanceof Number)
		y0 = ((Number)value).floatValue();
	    value = ((PDFArray)obj1).get(3);
	    if (value instanceof Number)
		y1 = ((Number)value).floatValue();
	}

	// get matrix
	matrix[0] = 1; matrix[1] = 0;
	matrix[2] = 0; matrix[3] = 1;
	matrix[4] = 0; matrix[5] = 0;
	obj1 = dict.lookup("/Matrix");
	// Only an array of exactly six entries replaces the identity, entry by entry.
	if (obj1 instanceof PDFArray &&
	    ((PDFArray)obj1).getLength() == 6) {
            Object value;
	    for (int i = 0; i < 6; ++i) {
		value = ((PDFArray)obj1).get(i);
		if (value instanceof Number)
		    matrix[i] = ((Number)value).floatValue();
	    }
	}

	// get function
	obj1 = dict.lookup("/Function");
	if (obj1 instanceof PDFArray) {
	    nFuncs = ((PDFArray)obj1).getLength();
	    if (nFuncs > 32) {
		PDFError.error(-1,
			       "Invalid Function array in shading dictionary");
		return null;
	    }
	    for (int i = 0; i < nFuncs; ++i) {
		obj2 = ((PDFArray)obj1).get(i);
		// One unparsable function makes the whole shading unusable.
		if ((funcs[i] = Function.parse(obj2)) == null) return null;
	    }
	} else {
	    nFuncs = 1;
	    if ((funcs[0] = Function.parse(obj1)) == null) return null;
	}

	GfxFunctionShading result = new GfxFunctionShading(x0, y0, x1, y1, matrix,
                                                               funcs, nFuncs);
        // init reads the shading entries shared by all types; its failure also yields null.
        if (!result.init(dict)) result = null;

	return result;
    }

    float getDomainX0() {return x0;}

    float getDomainY0() {return y0;}

    float getDomainX1() {return x1;}

    float getDomainY1() {return y1;}

    float[] getMatrix() {return matrix;}

    int getNFuncs() {return nFuncs;}

    Function getFunc(int i) {return funcs[i];}

    /**
     * With one function all 32 outputs become color components; with several, function i supplies
     * only its first output as component i, e.g. three one-output functions fill c[0], c[1] and
     * c[2].
     */
    GfxColor getColor(double x, double y) {

	double[] in = new double[2];
	double[] out = new double[32];
        GfxColor color = new GfxColor();
	int i;

	for (i = 0; i < 32; ++i)
	    out[i] = 0;
	in[0] = x;
	in[1] = y;
	if (nFuncs == 1) {
	    funcs[0].transform(in, out);
	    for (i = 0; i < 32; ++i)
		color.c[i] = GfxColor.dblToCol(out[i]);
	} else {
	    for (i = 0; i < nFuncs; ++i) {
		funcs[i].transform(in, out);
		color.c[i] = GfxColor.dblToCol(out[0]);
	    }
	}
	return color;
    }

    /**
     * Used only by clone, which fills every field itself.
     */
    GfxFunctionShading() {}

    @Override
    public Object clone() {

        GfxFunctionShading newObj = new GfxFunctionShading();
        super.clone(newObj);
        newObj.x0 = x0;
        newObj.y0 = y0;
        newObj.x1 = x1;
        newObj.y1 = y1;
        newObj.matrix = matrix.clone();
        newObj.funcs = new Function[funcs.length];
        int i;
        // Empty slots among the 32 stay null in the copy.
        for(i = funcs.length -1; i >= 0; i--) {
            if (funcs[i] != null)
                newObj.funcs[i] = (Function)funcs[i].clone();
        }
        newObj.nFuncs = nFuncs;

        return newObj;
    }
}
