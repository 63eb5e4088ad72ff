/*
 * Represents an ICCBased color space. parse reads the profile stream's N, Alternate and Range
 * entries, choosing a device space by component count when no usable Alternate exists. All gray,
 * RGB and CMYK conversion and default decode arrays are delegated to that alternate space. The
 * profile stream itself is only kept as a reference number and generation, which clone copies.
 */
package com.cylevex.reader.pdf;

class GfxICCBasedColorSpace extends GfxColorSpace {
    private int nComps;
    private GfxColorSpace alt;
    private double rangeMin[] = new double[32];
    private double rangeMax[] = new double[32];
    private PDFRef iccProfileStream; // the ICC profile

    GfxICCBasedColorSpace() {
    }

    GfxICCBasedColorSpace(int nCompsA, GfxColorSpace altA,
                                 PDFRef iccProfileStreamA) {
        nComps = nCompsA;
        alt = altA;
        iccProfileStream = iccProfileStreamA;
        // Only the first four components get [0, 1] here. Higher components start with both bounds
        // at 0 unless parse fills them from Range.
        rangeMin[0] = rangeMin[1] = rangeMin[2] = rangeMin[3] = 0;
        rangeMax[0] = rangeMax[1] = rangeMax[2] = rangeMax[3] = 1;
    }

    static GfxColorSpace parse(PDFArray arr) {
        GfxICCBasedColorSpace cs = null;
        PDFRef iccProfileStreamA;
        GfxColorSpace alt;
        int nCompsA;
        Object obj1, obj2, obj3;
        int i;

        // getNF returns element 1 without resolving it, which is how a reference is captured. A
        // stream given directly stores PDFRef(0, 0).
        if (arr.getNF(1) instanceof PDFRef)
            iccProfileStreamA = (PDFRef)arr.getNF(1);
        else
            iccProfileStreamA = new PDFRef(0, 0);


        // get stream
        obj1 = arr.get(1);
        if (!(obj1 instanceof PDFStream)) {
            PDFError.error(-1, "Bad ICCBased color space (stream)");
            return null;
        }
        obj2 = (PDFStream)obj1;

        // get number of components
        PDFDict dict = ((PDFStream)obj2).getDict();
        obj3 = dict.lookup("/N");
        if ( !(obj3 instanceof Integer)) {
            PDFError.error(-1, "Bad ICCBased color space (N)");
            return null;
        }
        nCompsA = (Integer)obj3;
        // The count is clamped after logging so parsing can continue, because the range arrays
        // hold only 32 slots.
        if (nCompsA > 32) {
            PDFError.error(-1, "ICCBased color space with too many (" + nCompsA + " > 32) components");
            nCompsA = 32;
        }

        // get alternate color space
        obj3 = dict.lookup("/Alternate");
        // When Alternate is missing or fails to parse, N 1, 3 or 4 selects DeviceGray, DeviceRGB
        // or DeviceCMYK. Any other N returns null, since cs is still null at that point.
        if (obj3 == null || (alt = GfxColorSpace.parse(obj3)) == null) {
		// pick DeviceGray, DeviceRGB, or DeviceCMYK as the substitute color space
		// based on the number of components in the color profile
        	switch (nCompsA) {
        	case 1:
        		alt = new GfxDeviceGrayColorSpace();
        		break;
        	case 3:
        		alt = new GfxDeviceRGBColorSpace();
        		break;
        	case 4:
        		alt = new GfxDeviceCMYKColorSpace();
        		break;
        	default:
        		PDFError.error(-1, "Bad ICCBased color space - invalid N");
        		return cs;
        	}
        }

        cs = new GfxICCBasedColorSpace(nCompsA, alt, iccProfileStreamA);

        // get range
        obj3 = dict.lookup("/Range");
        // Range is applied only when it has exactly 2N entries. A non-numeric entry leaves that
        // bound at its constructor value.
        if (obj3 instanceof PDFArray && ((PDFArray)obj3).getLength() == nCompsA * 2) {
            for (i = 0; i < nCompsA; ++i) {
                obj2 = ((PDFArray)obj3).get(i * 2);
                if (obj2 instanceof Number)
                    cs.rangeMin[i] = ((Number)obj2).doubleValue();
                obj2 = ((PDFArray)obj3).get(i * 2 + 1);
                if (obj2 instanceof Number)
                    cs.rangeMax[i] = ((Number)obj2).doubleValue();
            }
        }

        return cs;
    }

    int getMode() {
        return csICCBased;
    }

    int getGray(GfxColor color) {
        return alt.getGray(color);
    }
    
    GfxRGB getRGB(GfxColor color) {
        return alt.getRGB(color);
    }
    
    GfxCMYK getCMYK(GfxColor color) {
        return alt.getCMYK(color);
    }

    int getNComps() {
        return nComps;
    }

    /**
     * Each component defaults to 0 unless its range excludes 0, in which case the nearest bound is
     * used. For example, [0.2, 1] gives 0.2 and [-1, -0.5] gives -0.5.
     */
    GfxColor getDefaultColor() {
        GfxColor color = new GfxColor();

        for (int i = 0; i < nComps; ++i) {
            if (rangeMin[i] > 0) {
                color.c[i] = GfxColor.dblToCol(rangeMin[i]);
            } else if (rangeMax[i] < 0) {
                color.c[i] = GfxColor.dblToCol(rangeMax[i]);
            }
        }
        return color;
    }

    double[] getDefaultDecodeLow(int maxImgPixel) {
        return alt.getDefaultDecodeLow(maxImgPixel);
    }

    double[] getDefaultDecodeRange(int maxImgPixel) {
        return alt.getDefaultDecodeRange(maxImgPixel);
    }
    
    GfxColorSpace getAlt() {
        return alt;
    }

	/**
	 * A deep copy: the alternate space is cloned, the range arrays are copied, and a new PDFRef is
	 * built with the same number and generation.
	 */
	@Override public Object clone() {
	    GfxICCBasedColorSpace cs = new GfxICCBasedColorSpace();
	    cs.nComps = nComps;
	    cs.alt = (GfxColorSpace)alt.clone();
	    cs.rangeMin = rangeMin.clone();
	    cs.rangeMax = rangeMax.clone();
	    cs.iccProfileStream = new PDFRef(iccProfileStream.getNum(), iccProfileStream.getGen());
		return cs;
	}
}
