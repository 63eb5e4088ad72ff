/*
 * Wraps a PDF font so it can be used both for drawing and for writing into the file. The static
 * getInstance overloads first look for a matching FontObj in the renderer's cache or a /Font entry
 * on the page. They then either wrap what they found or build a new font, choosing the FontBase14,
 * FontType1 or FontType0 subclass and keeping each result in a shared FontCache. Each instance
 * holds a FontObj that measures and renders glyphs, the PDFRefs pointing at its font objects, and
 * flags recording where those refs came from and whether the font still has to be written. Sizes
 * move between user points and device units through the two conversion helpers, and mapBuiltInFont
 * sets glyph sources before a new GfxFont is used.
 */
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
import com.cylevex.reader.pdf.Page;
import com.cylevex.reader.pdf.XRef;
import com.cylevex.reader.render.FontObj;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * <B>BaseFont</B>
 * 
 * BaseFont is the superclass of FontBase14, FontType1, and FontType0.
 * Instances of this class are cached and re-used.
 */
public abstract class BaseFont
{
    /**
     * Used as the em size when a font's bounding box or ascent is zero, and as the divisor for the
     * font's own missing width.
     */
    protected static final int FONT_UNITS = 1000; // units per em for Type 1 fonts

    // Use direct objects for the font dictionary.
    protected static final int USE_DIRECT_OBJS = 1;

    // Use indirect objects for the font dictionary.
    protected static final int USE_INDIRECT_OBJS = 2;

    // How did the font refs we have come to be?
    // SOURCE_NONE => Not yet available in file
    // SOURCE_FILE => Was in file when opened
    // SOURCE_USER => Added by user in this session
    protected static final int SOURCE_NONE = 0;
    protected static final int SOURCE_FILE = 1;
    protected static final int SOURCE_USER = 2;

    /**
     * Shared by every BaseFont; the getInstance overloads add each font they build, and
     * clearFontCache empties it.
     */
    protected static FontCache fontCache = new FontCache(); // cached fonts
    /**
     * Index 0 is the primary ref returned by getRef(); a new font whose GfxFont has no ID starts
     * with an empty list.
     */
    protected ArrayList<PDFRef> refs; // font refs (in file or to be written)
    protected FontObj fontObj; // used for drawing characters
    protected String name; // PostScript name before last conversion
    protected String encoding; // e.g., PDFDocEncoding or Identity-H
    protected float size; // size in points
    protected float missingWidth; // width of missing character
    protected boolean dirty; // need to write to file
    /**
     * Set to SOURCE_FILE by the wrapping constructor and by makeFontObj when a cached FontObj
     * matches, otherwise SOURCE_USER.
     */
    protected int source; // where ref came from
    protected CpdfRender pdfRender; // pdf render object

    // Constructors
    // This constructor is used to wrap an existing font.
    BaseFont(FontObj fontObj, CpdfRender render)
    {
        // Wrapping keeps the given FontObj: the user size is derived from its device size, its
        // GfxFont ID becomes the only ref, and encoding stays null.
        refs = new ArrayList<PDFRef>();
        name = fontObj.gfxFont.getOrigName();
        size = convertDevToUserFontSize(fontObj.fontSize);
        refs.add(fontObj.gfxFont.getID());
        pdfRender = render;
        this.fontObj = fontObj;
        source = SOURCE_FILE;
    }

    // This constructor is used to create a new font.
    BaseFont(String name, float size, int color, String encoding, CpdfRender render)
    {
        // These fields are assigned before makeFontObj runs because it reads pdfRender,
        // getRsrcName() and makeFontDict(). Those methods are overridable, so a subclass's version
        // runs here before the subclass constructor's own assignments.
        refs = new ArrayList<PDFRef>();
        this.name = name;
        this.size = size;
        pdfRender = render;
        this.encoding = encoding;
        fontObj = makeFontObj(size, color);
        // Only a font with an ID gets a ref, so getRef() returns null for a font built purely from
        // a direct dictionary until addRef is called.
        if (fontObj.gfxFont.getID() != null)
            refs.add(fontObj.gfxFont.getID());
    }

    // getInstance: create or find a font
    static BaseFont getInstance(String name, float size, int color, int pageNum,
            CpdfRender render)
    {
        BaseFont font;
        // findFont returns a cached FontObj, a PDFRef from the page's /Font resources, or null.
        // Each case goes to the matching overload, and null builds a new font with no encoding.
        Object fontOrRef = findFont(name, size, color, pageNum, render);
        if (fontOrRef instanceof FontObj)
            font = getInstance((FontObj) fontOrRef, render);
        else if (fontOrRef instanceof PDFRef)
            font = getInstance(((PDFRef) fontOrRef), name, size, color, pageNum, render);
        else
            font = getInstance(name, size, color, null, render);
        return font;
    }

    static BaseFont getInstance(PDFRef ref, String name, float size, int color,
            int pageNum, CpdfRender render)
    {
        // Masked to 24 bits the same way as in findFont and the name-based overload.
        color = color & 0xFFFFFF;
        // The ref is resolved through the XRef of the page's resource dictionary, then passed to
        // the FontObj overload so the result is cached.
        Page page = render.getPage(pageNum);
        XRef xref = page.getResourceDict().getXRef();
        FontObj fontObj = makeFontObj(xref, ref, name, size, color);
        return getInstance(fontObj, render);
    }

    static BaseFont getInstance(String name, float size, int color, String encoding,
            CpdfRender render)
    {
        BaseFont font;
        // Dropping the alpha byte makes colors that differ only in alpha share a cache entry:
        // 0xFF000000 and 0x00000000 both become 0.
        color = color & 0xFFFFFF;
        // The cache key includes the encoding, so the same name and size with different encodings
        // yields separate fonts.
        font = fontCache.find(name, size, color, encoding);
        if (font == null)
        {
            // A base 14 name wins regardless of encoding; otherwise a null encoding selects a Type
            // 1 font and any other encoding a Type 0 font.
            if (FontBase14.isBase14Font(name))
                font = new FontBase14(name, size, color, encoding, render);
            else if (encoding == null)
                font = new FontType1(name, size, color, encoding, render);
            else
                font = new FontType0(name, size, color, encoding, render);
            fontCache.add(font);
        }
        return font;
    }

    static BaseFont getInstance(FontObj fontObj, CpdfRender render)
    {
        BaseFont font = fontCache.find(fontObj);
        if (font == null)
        {
            // Here the subclass is chosen from the existing GfxFont: its resource name decides
            // base 14 first, then its CID flag decides Type 0.
            if (FontBase14.isBase14Font(fontObj.gfxFont.rsrcName))
                font = new FontBase14(fontObj, render);
            else if (fontObj.gfxFont.isCIDFont())
                font = new FontType0(fontObj, render);
            else
                font = new FontType1(fontObj, render);
            fontCache.add(font);
        }
        return font;
    }

    static void clearFontCache()
    {
        fontCache.clear();
    }

    // Unit conversion
    static float convertDevToUserFontSize(int devSize)
    {
        // Quarter-point fractions are kept and any other fraction is
        // rounded to a whole point: 50 gives 12, and 46 gives 11.04, which becomes 11.
        float userSize = PdfUtils.SCALE_DEV_TO_USER * devSize;
        float f = userSize - (int) userSize;
        // Clamp values to round numbers
        if (f != 0 && f != 0.25 && f != 0.5 && f != 0.75)
            userSize = Math.round(userSize);
        return userSize;
    }

    static int convertUserToDevFontSize(float userSize)
    {
        // Adding .5 before the int cast rounds positive sizes to the nearest device unit.
        return (int) (PdfUtils.SCALE_USER_TO_DEV * userSize + .5f);
    }

    // Manage references to font dict/stream objects
    PDFRef getRef()
    {
        return refs.isEmpty() ? null : refs.get(0);
    }

    public PDFRef getRef(int index)
    {
        // An index past the end gives null instead of throwing.
        return (index < refs.size() ? refs.get(index) : null);
    }

    void addRef(PDFRef ref)
    {
        refs.add(ref);
    }

    void clearRefs()
    {
        refs.clear();
    }

    abstract public int getNumRefs();

    // Manage other BaseFont attributes
    FontObj getFontObj()
    {
        return fontObj;
    }

    protected String getSubtype()
    {
        return "Type1";
    }

    String getBaseFontName()
    {
        // may be overridden by base14
        return name;
    }

    String getRsrcName()
    {
        return name;
    }

    int getSource()
    {
        return source;
    }

    void setSource(int source)
    {
        this.source = source;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean state)
    {
        dirty = state;
    }

    float getSize()
    {
        return size;
    }

    int getFontHeight()
    {
        return fontObj.fontSize;
    }

    // Compute dimensions
    int getAscent()
    {
        float unitsPerEm, fontAscent;
        float[] bbox = fontObj.gfxFont.getFontBBox();
        // The bounding box height stands in for units per em. For example, fontSize 50 with box
        // top 900 and bottom -250 gives 1150 units and an ascent of 50*900/1150, truncated to 39.
        unitsPerEm = (int) (bbox[3] - bbox[1]);
        if (unitsPerEm == 0)
            unitsPerEm = FONT_UNITS;
        fontAscent = bbox[3];
        // A zero box top falls back to the font's own ascent and then to FONT_UNITS; with a
        // zero-height box both values become 1000, so the ascent equals the font size.
        if (fontAscent == 0)
        {
            fontAscent = fontObj.gfxFont.getAscent();
            if (fontAscent == 0)
                fontAscent = FONT_UNITS;
        }
        return (int) (fontObj.fontSize * fontAscent / unitsPerEm);
    }

    int getLineSpacing(int leading)
    {
        // Computed line spacing defaults to 1.2*FontHeight.
        return (leading != 0 ? (int) (((leading * PdfUtils.SCALE_USER_TO_DEV) + 50) / 100) : getFontHeight() * 12 / 10);

    }

    float[] getGlyphWidths(char[] chars, int start, int size)
    {
        // The array is sized by the count, not by the length of chars, and the GfxFont fills it at
        // the current device font size.
        float[] widths = new float[size];
        fontObj.gfxFont.getGlyphWidths(chars, start, size, fontObj.fontSize, widths);
        return widths;
    }

    float getMissingWidth(float[] widths)
    {
        // Get width of a missing character based on font data and/or
        // existing character widths
        // Compute it once and cache result
        if (missingWidth == 0)
        {
            missingWidth = fontObj.gfxFont.getMissingWidth()
                    / FONT_UNITS;
            if (missingWidth == 0 && widths != null)
            {
                float aveWidth = 0;
                float maxWidth = 0;
                int numWidths = widths.length;
                for (int i = 0; i < numWidths; i++)
                {
                    aveWidth += widths[i];
                    if (maxWidth < widths[i])
                        maxWidth = widths[i];
                }
                // With no width from the font, the estimate is midway between the average and the
                // largest width: widths 400, 500 and 900 give (600+900)/2 = 750.
                aveWidth /= numWidths;
                missingWidth = (aveWidth + maxWidth) / (float) 2.0;
            }
        }
        if (missingWidth == 0)
            missingWidth = fontObj.fontSize * 3 / 5;
        return missingWidth;
    }

    abstract protected PDFDict makeFontDict(int usage);

    protected String getBaseEncoding()
    {
        return encoding;
    }

    // Character conversion
    char[] mapToCharCode(String s, boolean ignoreNonmapped)
    {
    	CharCodeToUnicode ctu = fontObj.gfxFont.getToUnicode();
        char[] chars = s.toCharArray();
        for (int i = 0, n = s.length(); i < n; i++)
        {
            // Codes up to 255 pass through unchanged; higher chars are mapped back to a char code
            // through the font's ToUnicode map.
            if (chars[i] > 255)
            {
                int c = ctu.mapToCharCode(chars[i]);
                // A 0 result becomes 0xA4 unless the caller asked to keep unmapped chars as 0.
                if (c == 0 && !ignoreNonmapped)
                    c = 0xA4;
                chars[i] = (char) c;
            }
        }
        return chars;
    }

    char mapToCharCode(char c)
    {
    	CharCodeToUnicode ctu = fontObj.gfxFont.getToUnicode();
        // Unlike the string form, every char is mapped, including those below 256, and a 0 result
        // gets no replacement.
        c = (char) ctu.mapToCharCode(c);
        return c;
    }

    // This is an internal method used to obtain a Font with matching settings.
    private static Object findFont(String name, float size, int color, int pageNum,
            CpdfRender render)
    {
        Object found, obj;
        Page page;
        PDFDict dict;
        boolean match;

        color = color & 0xFFFFFF;
        Vector<FontObj> fontObjs = render.fontObjCacheGetAll();
        for (FontObj fontObj : fontObjs)
        {
            found = fontObj;
            match = true;
            float userFontSize = convertDevToUserFontSize(fontObj.fontSize);
            // A cached FontObj matches only when its color equals the masked color, its device
            // size converts to exactly the requested user size, and the name equals either its
            // original name or its resource name.
            if (fontObj.color != color || userFontSize != size)
                match = false;
            else
            {
                GfxFont gfxFont = fontObj.gfxFont;
                if (gfxFont == null
                        || (!gfxFont.getOrigName().equals(name) && !gfxFont.rsrcName.equals(name)))
                    match = false;
            }
            if (match)
                return found;
        }
        // Without a cached match, the page's /Font resources are searched by name; lookupNF leaves
        // entries unresolved, so only an indirect entry is returned and a direct dictionary gives
        // null.
        page = render.getPage(pageNum);
        obj = page.getResourceDict().lookup("/Font");
        found = null;
        if (obj instanceof PDFDict)
        {
            dict = (PDFDict) obj;
            obj = dict.lookupNF("/" + name);
            if (obj instanceof PDFRef)
                found = (PDFRef) obj;
        }
        return found;
    }

    protected static FontObj makeFontObj(XRef xref, PDFRef fontRef, String name,
            float size, int color)
    {
        Object obj;
        // The fetched object is cast to PDFDict, so the ref must point at a font dictionary.
        obj = xref.fetch(fontRef);
        PDFDict fontdict;
        fontdict = (PDFDict) obj;
        GfxFont gfxFont = GfxFont.makeFont(xref, "/" + name, fontRef, fontdict);
        mapBuiltInFont(gfxFont);
        int fontSize = convertUserToDevFontSize(size);
        // These fixed render settings feed both makeHashCode and the FontObj constructor, so the
        // hash describes the object it is stored in; change them in both calls together.
        final boolean vectorMode = true;
        final boolean antialias = false;
        final int strokeAdjust = 0;
        final int compositeBackground = 0;
        final int nonIsolated = 0;
        final int pageW = 100;
        final int pageH = 100;
        final int pageTop = 0;
        final float pageXSize = 0;
        final int hashCode = FontObj.makeHashCode(fontSize, color, vectorMode, antialias, strokeAdjust,
        				pageXSize, pageW, pageTop, compositeBackground, pageH, nonIsolated, gfxFont);
        final FontObj fontObj = new FontObj(fontSize, color, vectorMode, antialias, strokeAdjust,
        									pageXSize, pageW, pageTop, compositeBackground,
        									pageH, nonIsolated, gfxFont, hashCode);
        return fontObj;
    }

    protected FontObj makeFontObj(float size, int color)
    {
        FontObj fontObj;
        GfxFont gfxFont;
        int fontSize;
        // A FontObj cached under this resource name is reused only if its size and color match;
        // the font then counts as already in the file and is not marked dirty.
        fontObj = pdfRender.fontObjCacheGet(getRsrcName());
        if (matches(fontObj, size, color))
        {
            source = SOURCE_FILE;
            dirty = false;
        }
        else
        {
            source = SOURCE_USER;
            // The font is marked dirty so it will be written, and its GfxFont is built from a
            // direct font dictionary with no XRef or ref.
            dirty = true;
            gfxFont = GfxFont.makeFont(null, "/" + getRsrcName(), null, makeFontDict(USE_DIRECT_OBJS));
            mapBuiltInFont(gfxFont);
            fontSize = convertUserToDevFontSize(size);
            
            final boolean vectorMode = true;
            final boolean antialias = false;
            final int strokeAdjust = 0;
            final int compositeBackground = 0;
            final int nonIsolated = 0;
            final int pageW = 100;
            final int pageH = 100;
            final int pageTop = 0;
            final float pageXSize = 0;
            final int hashCode = FontObj.makeHashCode(fontSize, color, vectorMode, antialias, strokeAdjust,
            			pageXSize, pageW, pageTop, compositeBackground, pageH, nonIsolated, gfxFont);
            fontObj = new FontObj(fontSize, color, vectorMode, antialias, strokeAdjust,
            			pageXSize, pageW, pageTop, compositeBackground, pageH, nonIsolated, gfxFont, hashCode);
        }
        return fontObj;
    }

    boolean matches(FontObj fontObj, float size, int color)
    {
        boolean match = false;
        float userFontSize;
        if (fontObj != null)
        {
            // Color is compared exactly here, unlike findFont, which masks alpha first.
            if (getRsrcName().equals(fontObj.gfxFont.rsrcName))
            {
                userFontSize = convertDevToUserFontSize(fontObj.fontSize);
                if (userFontSize == size && fontObj.color == color)
                    match = true;
            }
        }
        return match;
    }

    // Render glyph to a stream
    public byte[] renderToBytes(int charCode)
    {
        // Exceptions from renderToStream are swallowed, so the result holds whatever bytes were
        // written before a failure and may be empty.
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baOs);
        
        try {

        	renderToStream(charCode, dos);
        	dos.flush();
        	dos.close();
        }
        catch (Exception e)
        {
        	
        }
    	
    	return baOs.toByteArray();
    }
    
    abstract protected void renderToStream(int charCode, DataOutputStream out) throws Exception;

    // Method to add objects
    protected void appendToDict(PDFDict dict, String key, Object o)
    {
        PDFObject pdfObj = new PDFObject();
        pdfObj.obj = o;
        if (o instanceof PDFRef)
        {
            // The type codes follow the comments on each branch; any other object gets no type set
            // by this method.
            pdfObj.type = 10; // reference
        }
        else if (o instanceof PDFDict)
        {
            pdfObj.type = 8; // dictionary
        }
        else if (o instanceof PDFArray)
        {
            pdfObj.type = 7; // array
        }
        else if (o instanceof String)
        {
            pdfObj.type = 5; // name
        }
        dict.add(key, pdfObj);
    }

    /*
     * Set the font source of a GfxFont. When it has a base TrueType font,
     * its glyph names are mapped through that font; Type 3 fonts get
     * their glyph box height from the font matrix or bounding box.
     */
    private static void mapBuiltInFont(GfxFont gfxFont)
    {
        String[] encoding;
        FoFiTrueType fftFile;
        int i;
        boolean baseEnc;
        boolean hasDifferences;

        // Default source, kept unless a base TrueType font or a Type 3 font changes it.
        gfxFont.setFontSrc(GfxFont.FONTSRC_SYSTEM);
       
        if (gfxFont.baseTrueTypeFont != null) 
        {
            // The cast requires any font with a base TrueType font to be a Gfx8BitFont, whose 256
            // glyph names drive the table built below.
            encoding = ((Gfx8BitFont)gfxFont).getEncoding();
           
        	// The font file, glyph outlines, loading state and glyph box height are taken from the
        	// base font.
        	gfxFont.fontFile = gfxFont.baseTrueTypeFont;
            gfxFont.glyphPaths = gfxFont.baseTrueTypeFont.glyphPaths;
            gfxFont.glyphPathLoaded = gfxFont.baseTrueTypeFont.glyphPathLoaded;
            gfxFont.glyphBoxHeight = gfxFont.baseTrueTypeFont.glyphBoxHeight;
            
            gfxFont.charToGlyphTable = new int[256];
            fftFile = (FoFiTrueType)gfxFont.fontFile;
            hasDifferences = ((Gfx8BitFont )gfxFont).getHasDifferences();
            baseEnc = true;
            for (i = 0; i < 256; ++i) 
            {
                if (encoding[i] != null) {
                	// Each named code maps to the base font's glyph ID for that name; a 0 result
                	// triggers the fallbacks below.
                	gfxFont.charToGlyphTable[i] = fftFile.mapNameToGID(encoding[i]);
                	if (gfxFont.charToGlyphTable[i] == 0) {
                        // funky encoding - attempt a little symbol mapping
                        if (encoding[i].equals("mu")) {
                        	gfxFont.charToGlyphTable[i] = fftFile.mapNameToGID("mu1");
                        } else if (encoding[i].equals("Omega")) {
                        	gfxFont.charToGlyphTable[i] = fftFile.mapNameToGID("Ohm");
                        } else if (encoding[i].equals(".notdef")) {
                            //this is ok
                        	gfxFont.charToGlyphTable[i] = 0;
                        } else {
                            // An unresolved name disqualifies the base encoding only when the font
                            // has Differences.
                            if (hasDifferences)
                            	baseEnc = false;
                        }
                    }
                }
            }
            // If every name resolved, the base TrueType glyphs are used; otherwise the table and
            // base font are dropped and the system source stays.
            if (baseEnc) 
            {
            	gfxFont.setFontSrc(GfxFont.FONTSRC_BASE14);
            } 
            else 
            {
            	gfxFont.setFontSrc(GfxFont.FONTSRC_SYSTEM);
            	gfxFont.charToGlyphTable = null;
            	gfxFont.baseTrueTypeFont = null;
            }
        }
       
        if (gfxFont.getType() == GfxFont.fontType3)
        {
            gfxFont.setFontSrc(GfxFont.FONTSRC_TYPE3);
            float fMat[] =  gfxFont.getFontMatrix();
            float fBBox[] =  gfxFont.getFontBBox();
           
            // A positive vertical scale gives the height as its reciprocal, so 0.001 gives 1000;
            // otherwise the bounding box height is used.
            if (fMat[3] > 0)
                gfxFont.glyphBoxHeight = 1 / fMat[3];
            else
               	gfxFont.glyphBoxHeight = fBBox[3]-fBBox[1];
        }
    }
}
