package com.cylevex.reader.cpdf;

import com.cylevex.reader.fofi.FoFiTrueType;
import com.cylevex.reader.pdf.CharCodeToUnicode;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.Gfx8BitFont;
import com.cylevex.reader.pdf.GfxFont;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFObject;
import com.cylevex.reader.pdf.PDFRef;
import com.cylevex.reader.pdf.XRef;
import com.cylevex.reader.render.FontObj;

public class PdfFont {
    public int color;

    public float size;

    public FontObj fontObj;

    protected String shortName; // name from Resources dictionary /Font /F1

    protected String name; // initialized from font/basefont

    protected float missingWidth;

    protected CpdfRender pdfRender;

    static PdfFont createInstance(GfxFont gfxFont, float size, int color,
            CpdfRender pdfRender) {
        // Only the resource name is checked against the Base14 short and long names.
        if (CPdfBase14.getBase14Id(gfxFont.rsrcName) != -1)
            return new CPdfBase14(gfxFont, size, color, pdfRender);
        else
            return new PdfFont(gfxFont, size, color, pdfRender);
    }

    /**
     * Create a PdfFont object from a font (Base14) name. When this creates the
     * PdfFont, it creates Type1 fonts for the Base14 set.
     * 
     * @param fontName
     *            Font name
     * @return PdfFont for fontName
     */
    static PdfFont createInstance(String fontName, float size, int color,
            CpdfRender pdfRender) {
        // A long Base14 name is replaced by its short name, so shortName always holds the short
        // form for Base14 fonts.
        int fontId = CPdfBase14.getBase14Id(fontName);
        if (fontId != -1)
            return new CPdfBase14(CPdfBase14.shortNames[fontId], size, color,
                    pdfRender);
        else
            return new PdfFont(fontName, size, color, pdfRender);
    }

    PdfFont(String fontName, float size, int color, CpdfRender pdfRender) {
        this.shortName = fontName;
        this.size = size;
        this.color = color;
        this.pdfRender = pdfRender;
        createFontObj();
    }

    PdfFont(GfxFont gfxFont, float size, int color, CpdfRender pdfRender) {
        this.name = gfxFont.getOrigName();
        this.shortName = gfxFont.rsrcName;
        this.missingWidth = gfxFont.getMissingWidth() / 1000;
        this.size = size;
        this.color = color;
        this.pdfRender = pdfRender;
        createFontObj(gfxFont);
    }

    String getShortName() {
        return shortName;
    }

    String getLongName() {
        return shortName;
    }

    /**
     * Get the FontObj representing this PdfFont and size for this object.
     * 
     * @return FontObj representing this PdfFont
     */
    FontObj getFontObj() {
        return fontObj;
    }

    /**
     * Create a GfxFont object from a PDFRef.
     * 
     * @param xref
     *            The XRef table for the CpdfReader
     * @param fontRef
     *            The PDFRef to the font dictionary
     * @param fontName
     *            The name from the font dictionary.
     * @return GfxFont created from the PDFRef
     */
    static GfxFont makeGfxFont(XRef xref, PDFRef fontRef, String fontName) {
        GfxFont gfxFont = null;
        Object obj = xref.fetch(fontRef);
        if (obj instanceof PDFDict) {
            gfxFont = GfxFont.makeFont(xref, "/" + fontName, fontRef,
                    (PDFDict) obj);
            mapBuiltInFont(gfxFont);
        }
        return gfxFont;
    }

    int getFontHeight() {
        return (fontObj.fontSize);
    }

    int getAscent() {
        int ascent = fontObj.gfxFont.getAscent();
        if (ascent == 0) {
            ascent = (int) (fontObj.gfxFont.getFontBBox())[3];
            if (ascent == 0)
                ascent = 1000;
        }
        // Scales glyph-space ascent to fontSize, rounding to nearest. For example, ascent 718 at
        // fontSize 50 gives (35900 + 500) / 1000 = 36.
        return ((ascent * fontObj.fontSize) + 1 * (1000 / 2)) / 1000;
    }

    int getLineSpacing(int leading) {
        // With leading 24: (100 + 50) / 100 gives 1 after truncation. Without leading, the result
        // is 1.2 times the height, so 50 gives 60.
        if (leading != 0)
            return (int) ((((leading * PdfUtils.SCALE_USER_TO_DEV) + 50f) / 100f));
        else
            return (getFontHeight() * 12 / 10);
    }

    float[] getGlyphWidths(char[] glyphBuf, int offset, int count) {
        float[] gfxFontWidths = new float[count];
        fontObj.gfxFont.getGlyphWidths(glyphBuf, offset, count,
                fontObj.fontSize, gfxFontWidths);
        return gfxFontWidths;
    }

    float getMissingCharWidth(float[] gfxFontWidths) {
        // The result is cached. Once it is nonzero, later calls return it and ignore
        // gfxFontWidths.
        if (missingWidth == 0) {
            // Try to query missing width from Missing Width value
            missingWidth = fontObj.gfxFont.getMissingWidth() / 1000;

            if (missingWidth == 0) {
                // Try to guess missing width from average width
                float averageWidth = 0, maxWidth = 0;
                for (int i = 0, n = gfxFontWidths.length; i < n; i++) {
                    averageWidth += gfxFontWidths[i];
                    maxWidth = maxWidth < gfxFontWidths[i] ? gfxFontWidths[i]
                            : maxWidth;
                }

                averageWidth /= (float) gfxFontWidths.length;
                // The guess is the midpoint of the average and the widest glyph. Widths 4, 6 and 8
                // give (6 + 8) / 2 = 7.
                missingWidth = (averageWidth + maxWidth) / 2f;

                if (missingWidth == 0)
                    missingWidth = fontObj.fontSize * 3 / 5;
            }

        }
        return missingWidth;
    }

    float getTextWidth(String s) {
        // Unmapped characters become code 0 here rather than the placeholder glyph.
        char[] glyphBuf = mapToCharCode(s, true);
        float[] gfxFontWidths = getGlyphWidths(glyphBuf, 0, glyphBuf.length);

        float width = 0;

        for (int i = 0, n = gfxFontWidths.length; i < n; i++) {
            width += gfxFontWidths[i];
        }
        return width;
    }

    int getGlyphHeight() {
        return fontObj.fontSize;
    }

    /**
     * Convert a text string in Unicode to a character code in the font.
     * 
     * @param s
     *            Input Unicode string.
     * @param zeroNonmapped
     *            True if nonmapped characters should be zeroed.
     * @return Character (glyph) code for Unicode in the font.
     */
    char[] mapToCharCode(String s, boolean zeroNonmapped) {
        char[] glyphBuf = s.toCharArray();
        int len = s.length();

        CharCodeToUnicode ctu = fontObj.gfxFont.getToUnicode();

        for (int i = 0; i < len; i++) {
            // Only characters above 255 go through the ToUnicode reverse map. Characters 0 to 255
            // are used as codes unchanged.
            if (glyphBuf[i] > 255) {
                int ch = ctu.mapToCharCode(glyphBuf[i]);
                if (ch == 0 && !zeroNonmapped) {
                    // Character not mapped -- draw as undefined glyph
                    glyphBuf[i] = 0xa4;
                } else
                    glyphBuf[i] = (char) ch;
            }
        }
        return glyphBuf;
    }

    /**
     * Map a Unicode character to a character in the font
     * 
     * @param ch
     *            Input Unicode character
     * @return Character (glyph) code for Unicode in the font (0 for
     *         non-mapped).
     */
    char mapToCharCode(char ch) {
        CharCodeToUnicode ctu = fontObj.gfxFont.getToUnicode();
        // Every character is mapped, including those below 256, unlike the string version.
        return (char) ctu.mapToCharCode(ch);
    }

    private void createFontObj() {
        GfxFont gfxFont = GfxFont.makeFont(null, "/" + getShortName(), null,
                createType1Dict());
        // This must run before createFontObj, because the cache key includes the font source it
        // sets.
        mapBuiltInFont(gfxFont);
        createFontObj(gfxFont);
    }

    private void createFontObj(GfxFont gfxFont) {
        // Worked example: size 12 gives 12 * 4.1666665 + 0.5 = 50.5, which truncates to 50.
        int fontSize = (int) (size * PdfUtils.SCALE_USER_TO_DEV + 0.5f);
        int textScale = 100;
        int hashCode = makeFontHashCode(gfxFont, fontSize, color);
        // FontObjs are shared through the renderer cache, so any PdfFont with the same key gets
        // the same instance.
        fontObj = pdfRender.fontObjCacheGet(hashCode);
        if (fontObj == null) {
            fontObj = new FontObj(fontSize, color, true, false, 0, 0f,
                    textScale, 0, 0, 100, 0, gfxFont, hashCode);
            pdfRender.fontObjCachePut(hashCode, fontObj);
        }
    }

    /**
     * Build a PDFDict for a Type1 font.
     * 
     * @return A new PDFDict for the Type1 font.
     */
    private PDFDict createType1Dict() {
        PDFDict fontDict = new PDFDict(null);
        PDFObject obj = new PDFObject();
        obj.type = 5;
        obj.obj = "/Font";
        fontDict.add("/Type", obj);

        obj.obj = "/Type1";
        fontDict.add("/Subtype", obj);

        obj.obj = "/" + getLongName();
        fontDict.add("/BaseFont", obj);

        obj.obj = "/" + getShortName();
        fontDict.add("/Name", obj);

        // Symbol and ZapfDingbats return null here, so their dictionary has no /Encoding entry.
        String differences = getDifferences();
        if (differences != null) {
            // custom font encoding, need to add the Differences array
            PDFDict encoding = new PDFDict(null);
            obj.obj = "/Encoding";
            encoding.add("/Type", obj);

            obj.type = 7;
            obj.obj = createDiffsArray(differences);
            encoding.add("/Differences", obj);

            obj.type = 8;
            obj.obj = encoding;
            fontDict.add("/Encoding", obj);
        }
        return fontDict;
    }

    private static void mapBuiltInFont(GfxFont gfxFont) {
        // This is the default source. It is kept unless the base TrueType mapping succeeds or the
        // font type overrides it below.
        gfxFont.setFontSrc(GfxFont.FONTSRC_SYSTEM);

        // Check encoding for builtin TrueType font
        if (gfxFont.baseTrueTypeFont != null) {
            // A non-null baseTrueTypeFont implies an 8-bit font; otherwise this cast throws.
            String[] pdfBuiltinEncoding = ((Gfx8BitFont) gfxFont).getEncoding();
            gfxFont.fontFile = gfxFont.baseTrueTypeFont;
            gfxFont.glyphPaths = gfxFont.baseTrueTypeFont.glyphPaths;
            gfxFont.glyphPathLoaded = gfxFont.baseTrueTypeFont.glyphPathLoaded;
            gfxFont.glyphBoxHeight = gfxFont.baseTrueTypeFont.glyphBoxHeight;

            // Indexed by the 8-bit character code. Each entry is the TrueType glyph id found by
            // glyph name.
            gfxFont.charToGlyphTable = new int[256];
            FoFiTrueType ttFont = (FoFiTrueType) gfxFont.fontFile;
            boolean bHasDifferences = ((Gfx8BitFont) gfxFont)
                    .getHasDifferences();
            boolean bUseBaseFont = true; // Can mapping to builtin basefont done
            // safely?

            // Build the char-to-glyph table by glyph name
            for (int num = 0; num < 256; num++) {
                String charName = pdfBuiltinEncoding[num];

                if (charName != null) {
                    gfxFont.charToGlyphTable[num] = ttFont
                            .mapNameToGID(charName);

                    // Glyph not found for character
                    if (gfxFont.charToGlyphTable[num] == 0) {
                        // Try alternate glyph names
                        if (charName.equals("mu"))
                            gfxFont.charToGlyphTable[num] = ttFont
                                    .mapNameToGID("mu1");
                        else if (charName.equals("Omega"))
                            gfxFont.charToGlyphTable[num] = ttFont
                                    .mapNameToGID("Ohm");
                        else {
                            // Without a Differences array, an unresolved name just leaves glyph 0
                            // in the table and the base font stays in use.
                            if (charName.equals(".notdef")) {
                                // .notdef maps to glyph 0
                                gfxFont.charToGlyphTable[num] = 0;
                            } else {
                                // with a Differences array, an unmapped
                                // glyph rules out the base font
                                if (bHasDifferences)
                                    bUseBaseFont = false;
                            }
                        }
                    }
                }
            }
            if (bUseBaseFont)
                gfxFont.setFontSrc(GfxFont.FONTSRC_BASE14);
            else { // Revert to builtin font
                // Clearing the table and the base font here means later code cannot use a partial
                // mapping.
                gfxFont.setFontSrc(GfxFont.FONTSRC_SYSTEM);
                gfxFont.charToGlyphTable = null;
                gfxFont.baseTrueTypeFont = null;
            }
        }

        // Set glyphbox height
        if (gfxFont.getType() == GfxFont.fontType3) {
            // This type always ends up with this source, even if the TrueType branch above set
            // another.
            gfxFont.setFontSrc(GfxFont.FONTSRC_TYPE3);

            float[] fontMat = gfxFont.getFontMatrix();
            float[] bBox = gfxFont.getFontBBox(); // Get bounding box
            gfxFont.glyphBoxHeight = bBox[3] - bBox[1];
            // A degenerate bounding box falls back to the inverse vertical scale. For example,
            // fontMat[3] = 0.001 gives 1000, or 1 when that scale is not positive.
            if (gfxFont.glyphBoxHeight <= 0)
                if (fontMat[3] > 0)
                    gfxFont.glyphBoxHeight = 1 / fontMat[3];
                else
                    gfxFont.glyphBoxHeight = 1;
        }
    }

    private int makeFontHashCode(GfxFont gfxFont, int fontSize, int textColor) {
        int result = 17;
        // The key covers the document font's object, the names, type, source, flags, size, color
        // and Differences string. Any field that changes rendering must be added here, or fonts
        // that differ in it share one cached FontObj.
        if (gfxFont.getID() != null)
            result = 31 * result + gfxFont.getID().hashCode();
        result = 31 * result + gfxFont.rsrcName.hashCode();
        result = 31 * result + gfxFont.getName().hashCode();
        result = 31 * result + gfxFont.getType();
        result = 31 * result + gfxFont.getFontSrc();
        result = 31 * result + gfxFont.getFlags();
        result = 31 * result + fontSize;
        result = 31 * result + textColor;
        String diffs = getDifferences();
        if (diffs != null)
            result = 31 * result + diffs.hashCode();
        return result;
    }

    String getDifferences() {
        // Derived class can override
        return null;
    }

    /**
     * Create an array of character differences.
     * 
     * @param differences
     *            Differences as a String
     * @return PDFArray derived from the Differences string.
     */
    PDFArray createDiffsArray(String differences) {
        // Input format: a code, then '/'-prefixed names for consecutive codes, then a space and
        // the next code. For example, "24/breve/caron 39/quotesingle" gives [24, /breve, /caron,
        // 39, /quotesingle]. Names keep their leading '/'.
        PDFArray array = new PDFArray(null);

        // find first '/' and first ' '
        int space = -1;
        int slash = differences.indexOf('/');
        int next = differences.indexOf('/', slash + 1);
        // loop until end of differences, each loop will end on a '/'
        while (slash < differences.length()) {
            if (slash < space) {
                // name
                if (next < space)
                    array.add(differences.substring(slash, next));
                else
                    array.add(differences.substring(slash, space));
                slash = next;
                next = differences.indexOf('/', slash + 1);
                // When there is no further '/', the last name runs to the end of the string and
                // the loop ends after it.
                if (next == -1)
                    next = differences.length();
            } else {
                // number
                array.add(Integer.parseInt(differences.substring(space + 1,
                        slash)));
                // The next code starts after the first space past this '/'.
                space = differences.indexOf(' ', slash);
                // make sure next space greater than end of differences
                if (space == -1)
                    space = Integer.MAX_VALUE;
            }
        }
        return array;
    }

    static class CPdfBase14 extends PdfFont {
        /**
         * longNames and shortNames are parallel. The index returned by getBase14Id selects the
         * same font in both, so entries must stay in matching order.
         */
        private static String[] longNames = { "Courier", "Courier-Bold",
                "Courier-Oblique", "Courier-BoldOblique", "Helvetica",
                "Helvetica-Bold", "Helvetica-Oblique",
                "Helvetica-BoldOblique", "Times", "Times-Bold", "Times-Italic",
                "Times-BoldItalic", "Symbol", "ZapfDingbats" };

        public static String[] shortNames = { "Cour", "CoBl", "CoOb", "CoBO",
                "Helv", "HeBl", "HeOb", "HeBO", "Times", "TiBl", "TiIt",
                "TiBI", "Symb", "ZaDb" };

        private static String differences = "24/breve/caron/circumflex/"
                + "dotaccent/hungarumlaut/ogonek/ring/tilde 39/quotesingle 96/"
                + "grave 128/bullet/dagger/daggerdbl/ellipsis/emdash/endash/"
                + "florin/fraction/guilsinglleft/guilsinglright/minus/"
                + "perthousand/quotedblbase/quotedblleft/quotedblright/"
                + "quoteleft/quoteright/quotesinglbase/trademark/fi/fl/"
                + "Lslash/OE/Scaron/Ydieresis/Zcaron/dotlessi/lslash/oe/"
                + "scaron/zcaron 160/Euro 164/currency 166/brokenbar "
                + "168/dieresis/copyright/ordfeminine 172/logicalnot"
                + "/.notdef/registered/macron/degree/plusminus/twosuperior/"
                + "threesuperior/acute/mu 183/periodcentered/cedilla/"
                + "onesuperior/ordmasculine 188/onequarter/onehalf/"
                + "threequarters 192/Agrave/Aacute/Acircumflex/Atilde/"
                + "Adieresis/Aring/AE/Ccedilla/Egrave/Eacute/Ecircumflex/"
                + "Edieresis/Igrave/Iacute/Icircumflex/Idieresis/Eth/Ntilde/"
                + "Ograve/Oacute/Ocircumflex/Otilde/Odieresis/multiply/Oslash/"
                + "Ugrave/Uacute/Ucircumflex/Udieresis/Yacute/Thorn/germandbls/"
                + "agrave/aacute/acircumflex/atilde/adieresis/aring/ae/"
                + "ccedilla/egrave/eacute/ecircumflex/edieresis/igrave/iacute/"
                + "icircumflex/idieresis/eth/ntilde/ograve/oacute/ocircumflex/"
                + "otilde/odieresis/divide/oslash/ugrave/uacute/ucircumflex/"
                + "udieresis/yacute/thorn/ydieresis";

        static int getBase14Id(String b14Name) {
            int fontId = 0;
            // Short names are checked before long names. "Times" appears in both at the same
            // index.
            for (String fname : shortNames) {
                if (fname.equals(b14Name)) {
                    return fontId;
                }
                fontId++;
            }
            fontId = 0;
            for (String fname : longNames) {
                if (fname.equals(b14Name)) {
                    return fontId;
                }
                fontId++;
            }
            return -1;
        }

        CPdfBase14(String fontName, float size, int color, CpdfRender pdfRender) {
            super(fontName, size, color, pdfRender);
        }

        CPdfBase14(GfxFont gfxFont, float size, int color, CpdfRender pdfRender) {
            super(gfxFont, size, color, pdfRender);
        }

        String getLongName() {
            int fontId = 0;
            for (String fname : shortNames) {
                if (fname.equals(shortName)) {
                    return longNames[fontId];
                }
                fontId++;
            }
            // return Helvetica if we can't find a builtin font
            return longNames[4];
        }

        String getDifferences() {
            // Symbol and ZapfDingbats get no Differences array
            if (shortName.equals("Symb") || shortName.equals("ZaDb"))
                return null;
            else
                return differences;
        }
    }
}
