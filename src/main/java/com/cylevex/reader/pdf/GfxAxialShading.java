/*
 * Holds an axial shading: a line from (x0,y0) to (x1,y1), a parameter range t0 to t1, and
 * functions that map a parameter value to colour components. parse requires exactly four /Coords
 * entries, fills /Domain, /Function and /Extend with defaults or parsed values, then runs the
 * base-class init on the same dictionary; any failure returns null. getColor evaluates the
 * functions at one parameter value, and clone copies every field, including clones of the
 * functions.
 */
package com.cylevex.reader.pdf;

class GfxAxialShading extends GfxShading 
{
    private float x0, y0;
    private float x1, y1;
    private float t0, t1;
    private Function[] funcs;
    private int nFuncs;
    private boolean extend0, extend1;

    GfxAxialShading(float x0, float y0,
                    float x1, float y1,
                    float t0, float t1,
                    Function[] funcs, int nFuncs,
                    boolean extend0, boolean extend1) 
    {
        // 2 is the PDF shading type number for axial shadings.
        super(2);
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.t0 = t0;
        this.t1 = t1;
        this.funcs = funcs;
        this.nFuncs = nFuncs;
        this.extend0 = extend0;
        this.extend1 = extend1;
    }

    static GfxAxialShading parse(PDFDict dict) 
	{
        float x0, y0, x1, y1;
        float t0, t1;
        // Fixed room for 32 functions; a /Function array with more entries is rejected.
        Function[] funcs = new Function[32];
        int nFuncs;
        boolean extend0, extend1;
        x0 = y0 = 0;
        x1 = y1 = 0;

        // get the shading info
        Object obj = dict.lookup("/Coords");
        // Exactly four entries are required; a non-numeric entry leaves that coordinate at 0.
        if (!((obj instanceof PDFArray) && ((PDFArray) obj).getLength() == 4)) {
            PDFError.error(-1, "Missing or invalid Coords in shading dictionary");
			return null;
        }
        PDFArray arr = (PDFArray) obj;
        obj = arr.get(0);
        if (obj instanceof Number) {
			x0 = ((Number)obj).floatValue();
		}
        obj = arr.get(1);
        if (obj instanceof Number) {
			y0 = ((Number)obj).floatValue();
		}
        obj = arr.get(2);
        if (obj instanceof Number) {
			x1 = ((Number)obj).floatValue();
		}
        obj = arr.get(3);
        if (obj instanceof Number) {
			y1 = ((Number)obj).floatValue();
		}
        // The parameter range defaults to [0 1] unless /Domain is a two-entry array; non-numeric
        // entries keep their defaults.
        t0 = 0;
        t1 = 1;
        obj = dict.lookup("/Domain");
        if ((obj instanceof PDFArray) && ((PDFArray) obj).getLength() == 2) {
            arr = (PDFArray) obj;
            obj = arr.get(0);
            if (obj instanceof Number)
                t0 = ((Number) obj).floatValue();
            obj = arr.get(1);
            if (obj instanceof Number)
                t1 = ((Number) obj).floatValue();
        }
        obj = dict.lookup("/Function");
        // In array form each entry is parsed as its own function, and any entry that fails to
        // parse fails the whole shading. Otherwise a single function is parsed from the value, and
        // a missing value makes Function.parse report an error and return null.
        if (obj instanceof PDFArray) {
            nFuncs = ((PDFArray) obj).getLength();
            if (nFuncs > 32) {
                PDFError.error(-1, "Invalid Function array in shading dictionary");
				return null;
            }
            for (int i = 0; i < nFuncs; ++i) {
                if ((funcs[i] = Function.parse(((PDFArray) obj).get(i))) == null) {
					return null;
				}
            }
        } else {
            nFuncs = 1;
            if ((funcs[0] = Function.parse(obj)) == null) {
				return null;
			}
        }
        // Extension defaults to false at both ends; non-Boolean entries are ignored.
        extend0 = extend1 = false;
        obj = dict.lookup("/Extend");
        if (obj instanceof PDFArray && ((PDFArray) obj).getLength() == 2) {
            arr = (PDFArray) obj;
            obj = arr.get(0);
            if (obj instanceof Boolean) {				
                extend0 = ((Boolean) obj).booleanValue();
			}
            obj = arr.get(1);
            if (obj instanceof Boolean) {
                extend1 = ((Boolean) obj).booleanValue();
			}
        }
        GfxAxialShading shading = new GfxAxialShading(x0, y0, x1, y1, t0, t1, funcs, nFuncs, extend0, extend1);
        // The base-class init reads its own entries from the same dictionary, and a false result
        // rejects the shading.
        if (!shading.init(dict)) {
			return null;
		}
        return shading;
    }

    float getCoordX0() { return x0; }
    float getCoordY0() { return y0; }
    float getCoordX1() { return x1; }
    float getCoordY1() { return y1; }
    float getDomain0() { return t0; }
    float getDomain1() { return t1; }

    boolean getExtend0() { return extend0; }
    boolean getExtend1() { return extend1; }

    int getNFuncs() { return nFuncs; }
    Function getFunc(int i) { return funcs[i]; }

    GfxColor getColor(double t) 
	{
        // out has 32 slots and is zeroed so that outputs a function does not write convert as 0.
        double[] in = new double[1];
		double out[] = new double[32];
		int i;
		for (i = 0; i < 32; i++) {
			out[i] = 0;
		}
        in[0] = t;
		GfxColor color;

        // A single function supplies every component: all 32 outputs are converted. With several
        // functions, function i gives component i from its first output; with three functions,
        // components 0 to 2 are filled.
        if (nFuncs == 1) {
            funcs[0].transform(in, out);
			color = new GfxColor();
           	for (i = 0; i < 32; ++i) {
                color.c[i] = GfxColor.dblToCol(out[i]);
            }
        } else {
            color = new GfxColor();
            for (i = 0; i < nFuncs; ++i) {
                funcs[i].transform(in, out);
                color.c[i] = GfxColor.dblToCol(out[0]);
            }
        }
        return color;
    }

	/**
	 * Bare constructor used by clone, which then sets every field itself.
	 */
	GfxAxialShading() {
		super();
	}

	public Object clone() {
		GfxAxialShading newObj = new GfxAxialShading();
		super.clone(newObj);
		newObj.x0 = x0;
		newObj.y0 = y0;
		newObj.x1 = x1;
		newObj.y1 = y1;
		newObj.t0 = t0;
		newObj.t1 = t1;
		// The new array has the same length as the source (32 after parse), and each non-null
		// entry is replaced by that function's own clone() result.
		newObj.funcs = new Function[funcs.length];
		for (int i = funcs.length-1; i >= 0; i--) {
			if (funcs[i] != null) {
				newObj.funcs[i] = (Function)funcs[i].clone();
			}
		}
			
		newObj.nFuncs = nFuncs;
		newObj.extend0 = extend0;
		newObj.extend1 = extend1;

		return newObj;
	}
}
