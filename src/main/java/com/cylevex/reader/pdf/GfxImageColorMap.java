/*
 * Turns raw image sample values into colors. The constructor fixes a decode low value and range
 * per component, then precomputes a table giving, for every possible sample value, the decoded
 * value of each output component. getGray, getRGB and getCMYK read samples through those tables
 * and convert with the image's color space, or with the base or alternate space for indexed and
 * separation images. getColor instead decodes samples arithmetically, bypassing the tables.
 */
package com.cylevex.reader.pdf;

import java.util.zip.CRC32;

class GfxImageColorMap {

    private int bits;
    private GfxColorSpace colorSpace, colorSpace2;
    private int nComps, nComps2;
    /**
     * decodeLow[i] + decodeRange[i] is the upper decode bound; the range is negative for an
     * inverted Decode.
     */
    double decodeLow[], decodeRange[];
    /**
     * lookup[k][v] is the color value of output component k for raw sample v. For indexed and
     * separation spaces, k runs over the components of the base or alternate space.
     */
    int lookup[][];


    GfxImageColorMap(int bitsA, Object decode, GfxColorSpace colorSpaceA) throws SyntaxException {
        Object obj;
        int maxPixel, indexHigh;
        byte lookup2[];
        double x[];
        double y[];
        int i, j, k;

        // bits per component and color space
        bits = bitsA;
        // The largest sample code: 255 for 8 bits, 1 for 1 bit.
        maxPixel = (1 << bits) - 1;
        colorSpace = colorSpaceA;

        // number of color components
        if (decode == null) {
            nComps = colorSpace.getNComps();
            decodeLow = colorSpace.getDefaultDecodeLow(maxPixel);
            decodeRange = colorSpace.getDefaultDecodeRange(maxPixel);
        } else if (decode instanceof PDFArray) {
            // Decode must give exactly two numbers per color-space component, or a SyntaxException
            // is thrown. With an odd length, the integer division truncates before the count is
            // compared.
            nComps = ((PDFArray)decode).getLength() / 2;
            if (nComps != colorSpace.getNComps())
                throw new SyntaxException("Bad image parameters");
            decodeLow = new double[nComps];
            decodeRange = new double[nComps];
            for (i = 0; i < nComps; ++i) {
                obj = ((PDFArray)decode).get(2 * i);
                if (!(obj instanceof Number)) {
                    throw new SyntaxException("Bad image parameters");
                }
                decodeLow[i] = ((Number)obj).doubleValue();
                obj = ((PDFArray)decode).get(2 * i + 1);
                if (!(obj instanceof Number)) {
                    throw new SyntaxException("Bad image parameters");
                }
                decodeRange[i] = ((Number)obj).doubleValue() -
                    decodeLow[i];
            }
        } else {
            throw new SyntaxException("Bad image parameters");
        }

        // get the lookup table (for indexed color spaces)
        colorSpace2 = null;
        nComps2 = 0;
        // Indexed case: the sample is decoded to a palette index, and the palette bytes are scaled
        // into the base space.
        if (colorSpace.getMode() == GfxColorSpace.csIndexed) {
            colorSpace2 = ((GfxIndexedColorSpace)colorSpace).getBase();
            indexHigh = ((GfxIndexedColorSpace)colorSpace).getIndexHigh();
            nComps2 = colorSpace2.getNComps();
            lookup = new int[nComps2][maxPixel + 1];
            lookup2 = ((GfxIndexedColorSpace)colorSpace).getLookup();
            x = colorSpace2.getDefaultDecodeLow(indexHigh);
            y = colorSpace2.getDefaultDecodeRange(indexHigh);
            for (k = 0; k < nComps2; ++k) {
                for (i = 0; i <= maxPixel; ++i) {
                    // The index is rounded by adding 0.5 and then clamped to [0, indexHigh]. For
                    // example, maxPixel 255 with Decode [0 255] maps sample 3 to index 3.
                    j = (int)(decodeLow[0] + (i * decodeRange[0]) / maxPixel + 0.5);
                    if (j < 0) {
                        j = 0;
                    } else if (j > indexHigh) {
                        j = indexHigh;
                    }
                    // The palette stores nComps2 bytes per entry. Each byte is divided by 255 and
                    // scaled into the base space's default decode range for component k.
                    lookup[k][i] = GfxColor.dblToCol(x[k] + (lookup2[nComps2 * j + k] & 0xff) / 255.0 * y[k]);
                }
            }
        } else if (colorSpace.getMode() == GfxColorSpace.csSeparation) {
            colorSpace2 = ((GfxSeparationColorSpace)colorSpace).getAlt();
            nComps2 = colorSpace2.getNComps();
            lookup = new int[nComps2][maxPixel + 1];
            Function func = ((GfxSeparationColorSpace)colorSpace).getFunc();
            x = new double[1];
            y = new double[nComps2];
            for (k = 0; k < nComps2; ++k) {
                for (i = 0; i <= maxPixel; ++i) {
                    // Separation case: the sample is decoded to a tint, and the tint function's
                    // output k becomes the alternate-space component.
                    x[0] = decodeLow[0] + (i * decodeRange[0]) / maxPixel;
                    func.transform(x, y);
                    lookup[k][i] = GfxColor.dblToCol(y[k]);
                }
            }
        } else {
            lookup = new int[nComps][maxPixel + 1];
            for (k = 0; k < nComps; ++k) {
                for (i = 0; i <= maxPixel; ++i) {
                    // Direct case: with 8 bits and Decode [0 1], sample 128 gives about 0.502;
                    // Decode [1 0] inverts, so sample 0 gives 1.
                    lookup[k][i] = GfxColor.dblToCol(decodeLow[k] + (i * decodeRange[k]) / maxPixel);
                }
            }
        }
    }

	/**
	 * produce a hash code for an ImageColorMap from a CRC32 over
	 * its attributes.
	 * @param maskBits
	 * @param decode
	 * @param colorSpace
	 * @return hash code
	 */
	public static int makeHashCode(int maskBits, Object decode, GfxColorSpace colorSpace) {
		// Byte 0 holds the low byte of maskBits, bytes 1 to 4 hold decode's hash and bytes 5 to 8
		// hold colorSpace's hash, both high byte first. A null argument leaves its four bytes at
		// zero, so it hashes the same as an object whose hash is 0.
		CRC32 crcEngine = new CRC32();
		byte buffer[] = new byte[9];
		buffer[0] = (byte)maskBits;
		if (decode != null) {
			int hash = decode.hashCode();
			buffer[1] = (byte)(hash >> 24);
			buffer[2] = (byte)(hash >> 16);
			buffer[3] = (byte)(hash >> 8);
			buffer[4] = (byte)hash;
		}
		if (colorSpace != null) {
			int hash = colorSpace.hashCode();
			buffer[5] = (byte)(hash >> 24);
			buffer[6] = (byte)(hash >> 16);
			buffer[7] = (byte)(hash >> 8);
			buffer[8] = (byte)hash;
		}
		crcEngine.update(buffer, 0, 9);
		// getValue returns the unsigned 32-bit CRC in a long, and the cast keeps those 32 bits, so
		// the result can be negative.
		int crc = (int)crcEngine.getValue();
		return crc;
	}
	GfxColorSpace getColorSpace() { return colorSpace; }
    int getNumPixelComps() { return nComps; }
    int getBits() { return bits; }
    double getDecodeLow(int i) { return decodeLow[i]; }
    /**
     * Reverses the subtraction done in the constructor.
     */
    double getDecodeHigh(int i) { return decodeLow[i] + decodeRange[i]; }

    /**
     * For indexed and separation images only x[0] is read, and it is expanded into nComps2 base
     * components. Otherwise each x[i] passes through lookup[i]. Each byte is read as 0..255 and
     * must not exceed maxPixel, the last table index.
     */
    int getGray(byte[] x) {
        GfxColor color = new GfxColor();

        int i;
        if (colorSpace2 != null) {
            for (i = 0; i < nComps2; ++i) {
                color.c[i] = lookup[i][x[0] & 0xff];
            }
            return colorSpace2.getGray(color);
        }
        for (i = 0; i < nComps; ++i) {
            color.c[i] = lookup[i][x[i] & 0xff];
        }
        return colorSpace.getGray(color);
    }

    /**
     * Same sample handling as getGray, ending in an RGB conversion.
     */
    GfxRGB getRGB(byte[] x) {
        GfxColor color = new GfxColor();

        int i;
        if (colorSpace2 != null) {
            for (i = 0; i < nComps2; ++i) {
                color.c[i] = lookup[i][x[0] & 0xff];
            }
            return colorSpace2.getRGB(color);
        }
        for (i = 0; i < nComps; ++i) {
            color.c[i] = lookup[i][x[i] & 0xff];
        }
        return colorSpace.getRGB(color);
    }

    /**
     * Same sample handling as getGray, ending in a CMYK conversion.
     */
    GfxCMYK getCMYK(byte[] x) {
        GfxColor color = new GfxColor();

        int i;
        if (colorSpace2 != null) {
            for (i = 0; i < nComps2; ++i) {
                color.c[i] = lookup[i][x[0] & 0xff];
            }
            return colorSpace2.getCMYK(color);
        }
        for (i = 0; i < nComps; ++i) {
            color.c[i] = lookup[i][x[i] & 0xff];
        }
        return colorSpace.getCMYK(color);
    }

    /**
     * Applies Decode directly without the tables or any base-space step, so an indexed image
     * yields its decoded index values rather than palette colors. With 8 bits and Decode [0 1],
     * sample 255 gives 1.0.
     */
    GfxColor getColor(byte[] x) {
        GfxColor color = new GfxColor();
        int i;
        int maxPixel = (1 << bits) - 1;

        for (i = 0; i < nComps; ++i) {
            color.c[i] = GfxColor.dblToCol(decodeLow[i] + (x[i] & 0xff) * decodeRange[i] / maxPixel);
        }
        return color;
    }

    /**
     * Returns the internal table itself, so changes made by the caller affect later conversions.
     */
    int [][] getLookup() {
        return lookup;
    }
}
