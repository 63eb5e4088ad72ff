/*
 * Holds a shading pattern: a parsed shading plus a six-entry matrix. parse2 builds it from a
 * pattern dictionary, and clone copies both parts.
 */
package com.cylevex.reader.pdf;

class GfxShadingPattern extends GfxPattern {

    public Object clone() {
        GfxShadingPattern newObj = new GfxShadingPattern();
        super.clone(newObj);
        // Clones the shading and copies the matrix array rather than sharing it.
        newObj.shading = (GfxShading)shading.clone();
        newObj.matrix = matrix.clone();
        return newObj;
    }
    
    
    GfxShadingPattern(GfxShading shadingA, float[] matrixA) {
        // Pattern type 2 marks a shading pattern. The matrix values are copied into this object's
        // own array, so later changes to matrixA do not reach it.
        super(2);
        int i;

        shading = shadingA;
        for (i = 0; i < 6; ++i) {
            matrix[i] = matrixA[i];
        }
    }

    /**
     * Accepts only a direct dictionary whose Shading entry parses, and returns null otherwise. The
     * matrix starts as identity and is replaced entry by entry from a six-entry Matrix array,
     * skipping entries that are not numbers.
     */
    static GfxShadingPattern parse2(Object objRef) {
        int i;
        GfxShading shading;
        float[] matrix = new float[6];
        GfxShadingPattern pattern = null;
        PDFDict dict;
        Object obj1, obj2;

        if (objRef instanceof PDFDict) {
            dict = (PDFDict)objRef;
            if ((shading = GfxShading.parse(dict.lookup("/Shading"))) != null) {
                matrix[0] = 1; matrix[1] = 0;
                matrix[2] = 0; matrix[3] = 1;
                matrix[4] = 0; matrix[5] = 0;
                if ((obj1 = dict.lookup("/Matrix")) instanceof PDFArray && ((PDFArray)obj1).getLength() == 6) {
                    for (i = 0; i < 6; ++i) {
                        obj2 = ((PDFArray)obj1).get(i);
                        if (obj2 instanceof Number) {
                            matrix[i] = ((Number)obj2).floatValue();
                        }
                    }
                }
                pattern = new GfxShadingPattern(shading, matrix);
            }
        }
        return pattern;
    }

    GfxShading getShading() { return shading; }
    float[] getMatrix() { return matrix; }

    GfxShadingPattern() {}

    private GfxShading shading;
    private float[] matrix = new float[6];
}
