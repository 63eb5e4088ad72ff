/*
 * Base for shading objects. parse reads ShadingType from a dictionary, or from a stream's
 * dictionary, and hands off to the matching subclass parser. Subclass parsers such as
 * GfxRadialShading.parse then call init to fill in the fields all types share. Types 4 to 7 also
 * need the stream itself, so a plain dictionary is refused for them. GfxRadialShading implements
 * clone by creating an empty instance and calling the protected clone(GfxShading) to copy the
 * shared fields.
 */
package com.cylevex.reader.pdf;

abstract class GfxShading implements Cloneable {

    GfxShading(int typeA) {
        type = typeA;
    }

    /**
     * Returns null for anything that is not a dictionary or stream, for a missing or non-integer
     * ShadingType and for an unknown type; the last two cases also report an error.
     */
    static GfxShading parse(Object obj) {
        int shadingType;
        GfxShading shading = null;
        PDFDict dict;
        Object obj1;

        if (obj instanceof PDFDict) {
            dict = (PDFDict)obj;
        } else if (obj instanceof PDFStream) {
            dict = ((PDFStream)obj).getDict();
        } else {
            return shading;
        }

        obj1 = dict.lookup("/ShadingType");
        // ShadingType must be held as an Integer; a value stored as any other Number type is
        // rejected.
        if (!(obj1 instanceof Integer)) {
            PDFError.error(-1, "Invalid ShadingType in shading dictionary");
        } else {
            shadingType = ((Integer)obj1).intValue();
            switch (shadingType) {
                case 1:
                shading = GfxFunctionShading.parse(dict);
                break;
                case 2:
                shading = GfxAxialShading.parse(dict);
                break;
                case 3:
                shading = GfxRadialShading.parse(dict);
                break;
                case 4:
                if (obj instanceof PDFStream) {
                    shading = GfxGouraudTriangleShading.parse(4,
                                                               dict,
                                                               (PDFStream)obj);
                } else {
                    PDFError.error(-1, "Invalid Type 4 shading object");
                }
                break;
                case 5:
                if (obj instanceof PDFStream) {
                    shading =
                        GfxGouraudTriangleShading.parse(5, dict, (PDFStream)obj);
                } else {
                    PDFError.error(-1, "Invalid Type 5 shading object");
                }
                break;
                case 6:
                if (obj instanceof PDFStream) {
                    shading =
                        GfxPatchMeshShading.parse(6, dict, (PDFStream)obj);
                } else {
                    PDFError.error(-1, "Invalid Type 6 shading object");
                }
                break;
                case 7:
                if (obj instanceof PDFStream) {
                    shading =
                        GfxPatchMeshShading.parse(7, dict, (PDFStream)obj);
                } else {
                    PDFError.error(-1, "Invalid Type 7 shading object");
                }
                break;
                default:
                    PDFError.error(-1, "Unimplemented shading type "+shadingType);
                break;
            }
        }
        return shading;
    }

    /**
     * Returns false only when the colour space cannot be parsed. A bad Background or BBox is
     * reported but still leaves the shading usable, just without that field.
     */
    boolean init(PDFDict dict) {
        Object obj1, obj2;
        PDFArray arrayObj;
        int i;

        obj1 = dict.lookup("/ColorSpace");
        if ((colorSpace = GfxColorSpace.parse(obj1)) == null) {
            PDFError.error(-1, "Bad color space in shading dictionary");
            return false;
        }

        background = new GfxColor();
        hasBackground = false;
        if ((obj1 = dict.lookup("/Background")) instanceof PDFArray) {
            arrayObj = (PDFArray)obj1;
            // Background must have one entry per colour-space component, for example three for an
            // RGB space. A non-number entry leaves that component as the new GfxColor had it.
            if (arrayObj.getLength() == colorSpace.getNComps()) {
                hasBackground = true;
                for (i = 0; i < colorSpace.getNComps(); ++i) {
                    obj2 = arrayObj.get(i);
                    if (obj2 instanceof Number) {
                        background.c[i] = GfxColor.dblToCol(((Number)obj2).doubleValue());
                    }
                }
            } else {
                PDFError.error(-1, "Bad Background in shading dictionary");
            }
        }

        hasBBox = false;
        float x0 = 0;
        float y0 = 0;
        float x1 = 0;
        float y1 = 0;
        if ((obj1 = dict.lookup("/BBox")) instanceof PDFArray) {
            arrayObj = (PDFArray)obj1;
            // A four-entry BBox is accepted even when some entries are not numbers; those corners
            // stay 0.
            if (arrayObj.getLength() == 4) {
                obj2 = arrayObj.get(0);
                if (obj2 instanceof Number) {
                    x0 = ((Number)obj2).floatValue();
                }
                obj2 = arrayObj.get(1);
                if (obj2 instanceof Number) {
                    y0 = ((Number)obj2).floatValue();
                }
                obj2 = arrayObj.get(2);
                if (obj2 instanceof Number) {
                    x1 = ((Number)obj2).floatValue();
                }
                obj2 = arrayObj.get(3);
                if (obj2 instanceof Number) {
                    y1 = ((Number)obj2).floatValue();
                }
                hasBBox = true;
                bbox = new GfxBBox(x0, y0, x1, y1);
            } else {
                PDFError.error(-1, "Bad BBox in shading dictionary");
            }
        }
                  
        return true;
    }

        
    
    /**
     * Expects colorSpace and background to be set, as a successful init leaves them; bbox is
     * copied only when present.
     */
    protected void clone(GfxShading newObj) {
        newObj.type = type;
        newObj.colorSpace = (GfxColorSpace)colorSpace.clone();
        newObj.background = (GfxColor)background.clone();
        newObj.hasBackground = hasBackground;
        if(bbox!=null)
            newObj.bbox = (GfxBBox)bbox.clone();
        newObj.hasBBox = hasBBox;
    }

    /**
     * Returns null; subclasses such as GfxRadialShading override this to produce a real copy.
     */
    public Object clone() { return null; }
    
    int getType() { return type; }
    GfxColorSpace getColorSpace() { return colorSpace; }
    GfxColor getBackground() { return background; }
    boolean getHasBackground() { return hasBackground; }
    GfxBBox getBBox() { return bbox; }
    boolean getHasBBox() { return hasBBox; }
    private int type;
    private GfxColorSpace colorSpace;
    private GfxColor background;
    private boolean hasBackground;
    private GfxBBox bbox;
    private boolean hasBBox;
    /**
     * Lets subclass clone methods create an empty instance, whose fields clone(GfxShading) then
     * fills.
     */
    GfxShading() {}
}
