/*
 * Holds a radial shading read from a shading dictionary: two circles given by centre and radius, a
 * parameter domain, one or more colour functions and two extend flags. parse reads each entry and
 * falls back to a default where one is missing. It then builds the object and runs the base-class
 * init on the same dictionary, discarding the result if that fails. getColor turns a parameter
 * value into a colour through the stored functions, and clone builds a copy that clones each
 * function.
 */
package com.cylevex.reader.pdf;

class GfxRadialShading extends GfxShading {

    GfxRadialShading(float x0In, float y0In, float r0In,
                            float x1In, float y1In, float r1In,
                            float t0In, float t1In,
                            Function[] funcsA, int nFuncsA,
                            boolean extend0In, boolean extend1In) {
        // Type 3 is the code that GfxShading.parse maps to this class.
        super(3);
        x0 = x0In;
        y0 = y0In;
        r0 = r0In;
        x1 = x1In;
        y1 = y1In;
        r1 = r1In;
        t0 = t0In;
        t1 = t1In;
        funcs = funcsA;
        nFuncs = nFuncsA;
        extend0 = extend0In;
        extend1 = extend1In;
    }

    static GfxRadialShading parse(PDFDict dict) {
        GfxRadialShading shading;
        float x0, y0, r0, x1, y1, r1, t0, t1;
        boolean extend0, extend1;
        // Fixed room for 32 functions; the Function branch below rejects longer arrays before
        // writing into this array.
        Function[] funcsA = new Function[32]; int i;
        PDFArray coordsArray;
        PDFArray domainArray;
        PDFArray extendArray;
        Object obj1, obj2;

        x0 = 0;
        y0 = 0;
        r0 = 0;
        x1 = 0;
        y1 = 0;
        r1 = 0;
        shading = null;

        // Coords must be an array of exactly six entries; an entry that is not a number leaves its
        // coordinate at 0, so a sixth entry that is a name gives r1 = 0.
        if ((obj1 = dict.lookup("/Coords")) instanceof PDFArray && (((PDFArray)obj1).getLength()) == 6) {
            coordsArray = (PDFArray)obj1;
            obj2 = coordsArray.get(0);
            if (obj2 instanceof Number) {
                x0 = ((Number)obj2).floatValue();
            }
            obj2 = coordsArray.get(1);
            if (obj2 instanceof Number) {
                y0 = ((Number)obj2).floatValue();
            }
            obj2 = coordsArray.get(2);
            if (obj2 instanceof Number) {
                r0 = ((Number)obj2).floatValue();
            }
            obj2 = coordsArray.get(3);
            if (obj2 instanceof Number) {
                x1 = ((Number)obj2).floatValue();
            }
            obj2 = coordsArray.get(4);
            if (obj2 instanceof Number) {
                y1 = ((Number)obj2).floatValue();
            }
            obj2 = coordsArray.get(5);
            if (obj2 instanceof Number) {
                r1 = ((Number)obj2).floatValue();
            }
        } else {
            PDFError.error(-1, "Missing or invalid Coords in shading dictionary");
            return null;
        }
        
        // Domain defaults to 0..1 and is replaced only by a two-entry array; a non-number entry
        // keeps its default.
        t0 = 0.0f;
        t1 = 1.0f;
        obj1 = dict.lookup("/Domain");
        if (obj1 instanceof PDFArray && (((PDFArray)obj1).getLength() == 2)) {
            domainArray = (PDFArray)obj1;
            obj2 = domainArray.get(0);
            if (obj2 instanceof Number) {
                t0 = ((Number)obj2).floatValue();
            }
            obj2 = domainArray.get(1);
            if (obj2 instanceof Number) {
                t1 = ((Number)obj2).floatValue();
            }
        }

        obj1 = dict.lookup("/Function");
        int nFuncs;
        // An array gives one function per colour component; anything else, including a missing
        // entry, is parsed as a single function. If any function fails to parse, the whole shading
        // is null.
        if (obj1 instanceof PDFArray) {
            nFuncs = ((PDFArray)obj1).getLength();
            if (nFuncs > 32) {
                PDFError.error(-1, "Invalid Function array in shading dictionary");
                return null;
            }
            for (i = 0; i < nFuncs; ++i) {
                if ((funcsA[i] = Function.parse(((PDFArray)obj1).get(i))) == null) {
                    return null;
                }
            }
        } else {
            nFuncs = 1;
            if ((funcsA[0] = Function.parse(obj1)) == null) {
                return null;
            }
        }

        // The extend flags default to false and are read only from a two-entry array of booleans.
        extend0 = extend1 = false;
        obj1 = dict.lookup("/Extend");
        if (obj1 instanceof PDFArray && (((PDFArray)obj1).getLength() == 2)) {
            extendArray = (PDFArray)obj1;
            obj2 = extendArray.get(0);
            if (obj2 instanceof Boolean) {
                extend0 = ((Boolean)obj2).booleanValue();
            }
            obj2 = extendArray.get(1);
            if (obj2 instanceof Boolean) {
                extend1 = ((Boolean)obj2).booleanValue();
            }
        }

        shading = new GfxRadialShading(x0, y0, r0, x1, y1, r1,
                                             t0, t1,
                                             funcsA, nFuncs,
                                             extend0, extend1);
        // init reads the ColorSpace, Background and BBox entries shared with the other shading
        // types; if it fails, the shading is discarded.
        if (!shading.init(dict)) {
            shading = null;
        }
        return shading;
    }

    float getCoordX0() { return x0; }
    float getCoordY0() { return y0; }
    float getCoordR0() { return r0; }
    float getCoordX1() { return x1; }
    float getCoordY1() { return y1; }
    float getCoordR1() { return r1; }

    float getDomain0() { return t0; }
    float getDomain1() { return t1; }

    boolean getExtend0() { return extend0; }
    boolean getExtend1() { return extend1; }

    int getNFuncs() { return nFuncs; }
    Function getFunc(int i) { return funcs[i]; }

    /**
     * With one function, its outputs fill all 32 colour components in order. With several,
     * function i is evaluated at t and its first output becomes component i. For example, three
     * functions returning 0.2, 0.5 and 0.9 set c[0], c[1] and c[2] from those values and leave the
     * other components untouched.
     */
    GfxColor getColor(double t) {
        int i;
        double[] in = new double[1];
        double[] out = new double[32];
        GfxColor color = new GfxColor();

        // Outputs that a function does not write stay 0 and convert to the colour value for 0.
        for (i = 0; i < 32; ++i) {
            out[i] = 0.0;
        }
        in[0] = t;
        if (nFuncs == 1) {
            funcs[0].transform(in, out);
            for (i = 0; i < 32; ++i) {
                color.c[i] = GfxColor.dblToCol(out[i]);
            }
        } else {
            for (i = 0; i < nFuncs; ++i) {
                funcs[i].transform(in, out);
                color.c[i] = GfxColor.dblToCol(out[0]);
            }
        }
        return color;
    }

    private float x0, y0, r0;
    private float x1, y1, r1;
    private float t0, t1;
    private Function funcs[];
    private int nFuncs;
    private boolean extend0, extend1;
    GfxRadialShading() {}
    /**
     * Copies the base fields through GfxShading.clone(newObj), then the geometry and flags. Each
     * non-null function is cloned into a new array of the same length as funcs, which is 32 when
     * the object was built by parse.
     */
    public Object clone() {
        GfxRadialShading newObj;
        int i;

        newObj = new GfxRadialShading();
        super.clone(newObj);
        
        newObj.x0 = x0;
        newObj.y0 = y0;
        newObj.r0 = r0;
        newObj.x1 = x1;
        newObj.y1 = y1;
        newObj.r1 = r1;
        newObj.t0 = t0;
        newObj.t1 = t1;
        
        newObj.funcs = new Function[funcs.length];
        for (i = funcs.length-1; i >= 0; --i) {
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
