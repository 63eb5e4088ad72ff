/*
 * Builds the lookup table from font resource names to GfxFont objects for one font dictionary, and
 * creates each font only when the xref object cache does not already hold it. The constructor
 * walks every key and resolves indirect references through the cache or xref.fetch. For inline
 * dictionaries it keeps a per-index identity table under a made-up cache key. Each newly made font
 * gets a font source and, when a usable font program is found, glyph paths and a code-to-glyph
 * table, which are built here (mapEncodingNames does this by glyph name) or copied from the font
 * file. Progress goes to the output device, and cancellation ends the loop early, leaving a
 * partial table for lookup.
 */
package com.cylevex.reader.pdf;

import com.cylevex.reader.fofi.FoFiBase;
import com.cylevex.reader.fofi.FoFiTrueType;
import com.cylevex.reader.fofi.FoFiType1C;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;

//------------------------------------------------------------------------
// GfxFontDict
//------------------------------------------------------------------------

// A font dictionary.

class GfxFontDict {
    /**
     * Resource name to font; names whose font could not be made are never put here, so lookup
     * returns null for them as for unknown names.
     */
    private Hashtable<String, GfxFont> tags;

    /**
     * startPercent and stopPercent bound the progress values reported; fontDictRef only affects
     * the generation of made-up references for inline font dictionaries, and may be null.
     */
    GfxFontDict(XRef xref, PDFRef fontDictRef,
                PDFDict fontDict, OutputDev out,
                int startPercent, int stopPercent)
    {
        tags = new Hashtable<String, GfxFont>(20);

        String tag;
        Object ref = null, obj1 = null;
        PDFRef r;
        GfxFont font;
        IdentityHashMap<Object, GfxFont> directFonts;

        // Used as the progress divisor; an empty dictionary never enters the loop, so it is never
        // divided by zero.
        int numFonts = fontDict.size();
        int i = 0;
        int newProgress, curProgress = startPercent;

        for (Enumeration e = fontDict.keys(); e.hasMoreElements(); i++) 
        {
            tag = (String)e.nextElement();
            // Reset for every key so a table or fetched object from the previous key cannot decide
            // how this font is cached.
            ref = null;  obj1 = null;  directFonts = null;
            // lookupNF leaves references unresolved, which is what separates an indirect font from
            // an inline dictionary here.
            if ((ref = fontDict.lookupNF(tag)) instanceof PDFRef) {
                r = (PDFRef)ref;
                // Only a cached GfxFont counts as a hit; any other cached value under that number
                // leads to a fresh fetch.
                Object cached = xref.objCacheGet(r.getNum());
                font = cached instanceof GfxFont ? (GfxFont)cached : null;
                if (font == null) {
                    obj1 = xref.fetch(r);
                }
            } else {
                // direct font dictionary: the made-up key holds a table of the fonts built at
                // this index, looked up by the dictionary object itself
                int gen = fontDictRef != null ? 100000 + fontDictRef.getNum() :
                                                999999;
                // The cache is keyed by number alone, e.g. the third key (i = 2) of any dictionary
                // uses 100002, so different dictionaries share one table there and the identity
                // lookup below tells their fonts apart.
                r = new PDFRef(100000 + i, gen);
                Object cached = xref.objCacheGet(r.getNum());
                if (cached instanceof IdentityHashMap)
                    directFonts = (IdentityHashMap<Object, GfxFont>)cached;
                else {
                    directFonts = new IdentityHashMap<Object, GfxFont>();
                    xref.objCachePut(r.getNum(), directFonts);
                }
                // Identity lookup, so two inline dictionaries with equal contents still get
                // separate fonts.
                font = directFonts.get(ref);
                if (font == null) obj1 = ref;
            }
            if (font == null) {
                if (obj1 instanceof PDFDict) {
                    // makeFont gets r, which is the real reference or the made-up one; a null
                    // result leaves the tag out of the table.
                    font = GfxFont.makeFont(xref, tag, r, (PDFDict)obj1);
                    if (font != null) {
                        // Starts as system and is raised only when an embedded file loads. Every branch
                        // below drops back to system when its file cannot be used.
                        font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                        if (font.embFontID != null) {
                            font.fontSrc = GfxFont.FONTSRC_EMBEDDED;
                            if (font.type == GfxFont.fontTrueType) {
                                // embedded TrueType font
                                FoFiBase file = null;
                                if (font.embFontID != null) {
                                    // Parsed font files are cached under the embedded stream's
                                    // object number (stored after this chain), so fonts sharing
                                    // one stream reuse one parsed file.
                                    file = (FoFiBase)xref.objCacheGet(font.embFontID.getNum());
                                    if (file == null) {
                                        file = new FoFiTrueType(font.embFontStr);
                                        // A file that fails to initialise is dropped, which sends
                                        // the font back to system source below.
                                        if (file.init() == false)
                                            file = null;
                                    }
                                }
                                if (file == null)
                                    font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                                else {
                                    if (file.creationDate == 0xA7685900)
                                        font.bHintedFont = true;
                                    font.fontFile = file;
                                    font.glyphPaths = file.glyphPaths;
                                    font.glyphPathLoaded = file.glyphPathLoaded;
                                    // The cast requires a TrueType font to be a Gfx8BitFont.
                                    font.charToGlyphTable = ((Gfx8BitFont)font).getCodeToGIDMap((FoFiTrueType)file);
                                    font.glyphBoxHeight = file.glyphBoxHeight;
                                }                        
    
                            } else if (font.type == GfxFont.fontType1C) {
                                // map the encoding through the loaded font file's glyph names
                                if (font.charToGlyphTable == null || font.fontFile == null || font.fontFile.glyphNameTable == null)
                                    font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                                else {
                                    FoFiBase file = font.fontFile;
                                    font.glyphPaths = file.glyphPaths;
                                    font.glyphPathLoaded = file.glyphPathLoaded;
                                    String [] encoding = ((Gfx8BitFont)font).getEncoding();
                                    // Overwrites entries of the existing table in place, one per
                                    // named code.
                                    mapEncodingNames(encoding, file.glyphNameTable,
                                                     font.charToGlyphTable);
                                }
                            } else if (font.type == GfxFont.fontType1) {
                                // map the encoding through the loaded font file's glyph names
                                if (font.charToGlyphTable == null || font.fontFile == null || font.fontFile.glyphNameTable == null)
                                    font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                                else {
                                    FoFiBase file = font.fontFile;
                                    font.glyphPaths = file.glyphPaths;
                                    font.glyphPathLoaded = file.glyphPathLoaded;
                                    String [] encoding = ((Gfx8BitFont)font).getEncoding();
                                    mapEncodingNames(encoding, file.glyphNameTable,
                                                     font.charToGlyphTable);
                                    font.glyphBoxHeight = file.glyphBoxHeight;
                                }
                            } else if (font.type == GfxFont.fontCIDType2) {
                                // embedded CID TrueType font
                                FoFiBase file = null;
                                if (font.embFontID != null) {
                                    file = (FoFiBase)xref.objCacheGet(font.embFontID.getNum());
                                    if (file == null) {
                                        file = new FoFiTrueType(font.embFontStr);
                                        if (file.init() == false)
                                            file = null;
                                    }
                                }
                                // Unlike the simple TrueType case, a file without glyph paths is
                                // also rejected, since nGlyphs below is read from them.
                                if (file == null || file.glyphPaths == null)
                                    font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                                else {
                                    if (file.creationDate == 0xA7685900)
                                        font.bHintedFont = true;
                                    font.glyphPaths = file.glyphPaths;
                                    font.glyphPathLoaded = file.glyphPathLoaded;
                                    int nGlyphs = font.glyphPaths.length;
                                    final int[] CIDToGID = ((GfxCIDFont)font).getCIDToGID();
                                    final int CIDToGIDLen = ((GfxCIDFont)font).getCIDToGIDLen();
                                    // At least 256 entries and at least as many as glyphs or map
                                    // entries; e.g. 40 glyphs and no CIDToGIDMap give 256 entries,
                                    // codes 0 to 39 map to themselves and the rest stay 0.
                                    int[] ctgt = new int[Math.max(256, Math.max(nGlyphs, CIDToGIDLen))];
                                    font.charToGlyphTable = ctgt;
                                    if (CIDToGIDLen > 0) {
                                        for (int n = 0; n < CIDToGIDLen; n++) {
                                            font.charToGlyphTable[n] = CIDToGID[n];
                                        }
                                    } else
                                        // no CIDToGIDMap, use Identity mapping
                                        for (int n = 0; n < nGlyphs; n++) {
                                            font.charToGlyphTable[n] = n;
                                        }
                                    
                                    font.fontFile = file;
                                    font.glyphBoxHeight = file.glyphBoxHeight;
                                }
                            } else if (font.type == GfxFont.fontCIDType0C) {
                                // embedded CFF font
                                FoFiBase file = null;
                                if (font.embFontID != null) {
                                    file = (FoFiBase)xref.objCacheGet(font.embFontID.getNum());
                                    if (file == null) {
                                        // A null buffer leaves file null and the font falls back
                                        // to system source.
                                        byte[] buf = FoFiBase.readEmbFontFile(font.embFontStr); 
                                        if (buf != null)
                                            file = FoFiType1C.make(buf, buf.length);
                                    }
                                }
                                if (file == null)
                                    font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                                else {
                                    font.fontFile = file;
                                    font.glyphPaths = file.glyphPaths;
                                    font.glyphPathLoaded = file.glyphPathLoaded;
                                    // Make a new char to Glyph table now.
                                    font.charToGlyphTable = new int[file.charToGlyphTable.length];
                                    System.arraycopy(file.charToGlyphTable, 0,
                                                     font.charToGlyphTable, 0, file.charToGlyphTable.length);
                                    font.glyphBoxHeight = file.glyphBoxHeight;
                                }                        
                            } else {
                                font.fontSrc = GfxFont.FONTSRC_SYSTEM;
                            }
                            if (font.fontFile != null) {
                                // Keyed by the embedded stream number, matching the objCacheGet
                                // calls above.
                                xref.objCachePut(font.embFontID.getNum(), font.fontFile);
                            }
                        } else if (font.baseTrueTypeFont != null) { // base font is a .ttf
                            // Non-embedded font whose base font resolved to a TrueType file: codes
                            // are mapped by glyph name through that file's cmap.
                            String [] encoding = ((Gfx8BitFont)font).getEncoding();
                            font.fontFile = font.baseTrueTypeFont;
                            font.glyphPaths = font.baseTrueTypeFont.glyphPaths;
                            font.glyphPathLoaded = font.baseTrueTypeFont.glyphPathLoaded;
                            font.glyphBoxHeight = font.baseTrueTypeFont.glyphBoxHeight;
                            font.charToGlyphTable = new int[256];
                            FoFiTrueType ttFont = (FoFiTrueType)font.fontFile;

                            // looks up a name in the cmap table
                            boolean bHasDifferences = ((Gfx8BitFont)font).getHasDifferences();
                            boolean bUseBaseFont = true;
                            // Each of the 256 codes with a name is looked up; a result of 0 counts
                            // as not found, mu and Omega get one alternate name each, and an
                            // unmatched name rules out the base font only when the encoding has
                            // Differences.
                            for (int num = 0; num < 256; num++) {
                                String charName = encoding[num];
                                if (charName != null) {
                                    font.charToGlyphTable[num] = ttFont.mapNameToGID(charName);
                                    if (font.charToGlyphTable[num] == 0) {
                                        // try alternate glyph names
                                        if (charName.equals("mu")) {
                                            font.charToGlyphTable[num] = ttFont.mapNameToGID("mu1");
                                        } else
                                        if (charName.equals("Omega")) {
                                            font.charToGlyphTable[num] = ttFont.mapNameToGID("Ohm");
                                        } else
                                        if (charName.equals(".notdef")) {
                                            font.charToGlyphTable[num] = 0;
                                        } else if (bHasDifferences)
                                            bUseBaseFont = false;
                                    }
                                }
                            } // for
                            // On rejection the table and base file are cleared so the font is
                            // drawn from a system font instead.
                            if (bUseBaseFont)
                                font.setFontSrc(GfxFont.FONTSRC_BASE14);
                            else {
                                font.setFontSrc(GfxFont.FONTSRC_SYSTEM);
                                font.charToGlyphTable = null;
                                font.baseTrueTypeFont = null;
                            }
                        }
                        // Type 3 is checked after the source logic and overrides it; e.g. a bbox
                        // with y from 0 to 750 gives a height of 750, while a zero height with
                        // fontMat[3] = 0.001 gives 1000, and with fontMat[3] not positive, 1.
                        if (font.type == GfxFont.fontType3) {
                            font.fontSrc = GfxFont.FONTSRC_TYPE3;
                            font.glyphBoxHeight = font.fontBBox[3] - font.fontBBox[1];
                            if (font.glyphBoxHeight <= (float)0) {
                                if (font.fontMat[3] > (float)0)
                                    font.glyphBoxHeight = 1/font.fontMat[3];
                                else
                                    font.glyphBoxHeight = (float)1;
                            }
                        }
                        // Cached under r: the real object number, or, for a direct dictionary, in a
                        // table under the made-up key, looked up by that dictionary.
                        if (directFonts != null)
                            directFonts.put(ref, font);
                        else
                            xref.objCachePut(r.getNum(), font);
                    }
                } else {
                    // Nothing is cached for this tag, so a later construction tries it again.
                    PDFError.error(-1,"font resource is not a dictionary");
                }
            }
            if (font != null) {
                tags.put(tag, font);
            }
            // Without an output device, neither cancellation nor progress is checked.
            if (out != null) {
                if (out.cancelled())
                    return;
                // Multiplies before the integer division; e.g. start 10, stop 30, 4 fonts, after
                // the second (i = 1): 10 + 20 * 2 / 4 = 20.
                newProgress = startPercent + (stopPercent - startPercent) * (i + 1)/numFonts;
                if (newProgress != curProgress){
                    curProgress = newProgress;
                    // Reported only when the integer percentage changes.
                    out.updateProgress(6, curProgress);
                }
            }
        }
    }

    GfxFont lookup(String tag) {
        return tags.get(tag);
    }

    /**
     * Builds a glyph name to index hash (a repeated name keeps its last index), then sets each of
     * the first 256 codes that has a name to that name's glyph, or to the .notdef index (0 if the
     * font has none) when the name is missing; codes without a name keep their previous entry.
     * Both arrays must hold at least 256 entries.
     */
    private void mapEncodingNames(String[] encoding, String[] glyphNameTable, int[] charToGlyphTable)
    {
        int nGlyphs = glyphNameTable.length;
        Hashtable<String, Integer> glyphNameHash = new Hashtable<String, Integer>();
        for (int j = 0; j < nGlyphs; j++) {
            String glyphName = glyphNameTable[j];
            if (glyphName != null) glyphNameHash.put(glyphName, j);
        }
        int notdef = 0;
        Integer notdefInt = glyphNameHash.get(".notdef");
        if (notdefInt != null)
            notdef = notdefInt.intValue();
        // map GlyphID to encoding
        for (int k = 0; k < 256; k++) {
            String encodingName = encoding[k];
            if (encodingName != null) {
                Integer n = glyphNameHash.get(encodingName);
                if (n != null) {
                    charToGlyphTable[k] = n.intValue();
                } else
                    charToGlyphTable[k] = notdef; // glyph not found => map to .notdef
            }
        }
    }
}
