/*
 * Base for PDF fonts. makeFont reads a font dictionary's /Subtype, builds an 8-bit or CID subclass
 * and tags it with the resource name. Subclasses call readFontDescriptor to load flags, metrics,
 * the bounding box and the embedded font program, and the declared type is coerced to fit the
 * embedded file. readToUnicodeCMap builds or merges the char-to-Unicode map through the global
 * cache. findExtFontFile and readExtFontFile locate and load a font file on disk, and
 * clearGlyphCache resets the cached glyphs along with their charProcType entries.
 */
package com.cylevex.reader.pdf;

import android.graphics.Path;

import com.cylevex.reader.fofi.FoFiBase;
import com.cylevex.reader.fofi.FoFiTrueType;
import com.cylevex.reader.render.GlyphObj;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class GfxFont implements Cloneable {
  /**
   * States stored in charProcType; clearGlyphCache sets entries back to CHARPROC_UNKNOWN.
   */
  public static final int CHARPROC_UNKNOWN = 0;
  public static final int CHARPROC_EMPTY = 1;  
  public static final int CHARPROC_VALID = 2;  

  /**
   * Values for type; readFontDescriptor may replace the one a subclass starts with when the
   * embedded file disagrees.
   */
  public static final int fontUnknownType = 1;
  public static final int fontType1 = 2;
  public static final int fontType1C = 3;
  public static final int fontType1COT = 4;
  public static final int fontType3 = 5;
  public static final int fontTrueType = 6;
  public static final int fontTrueTypeOT = 7;
  public static final int fontCIDType0 = 8;
  public static final int fontCIDType0C = 9;
  public static final int fontCIDType0COT = 10;
  public static final int fontCIDType2 = 11;
  public static final int fontCIDType2OT = 12;

  /**
   * Bit masks tested against the descriptor's /Flags value by the is* getters.
   */
  public static final int fontFixedWidth = 0x0001;
  public static final int fontSerif = 0x0002;
  public static final int fontSymbolic = 0x0004;
  public static final int fontItalic = 0x0040;
  public static final int fontBold = 0x40000;

  public static final int FONTSRC_EMBEDDED = 1;
  public static final int FONTSRC_BASE14 = 2;
  public static final int FONTSRC_TYPE3 = 3;
  public static final int FONTSRC_SYSTEM = 4;

  protected PDFRef id;
  protected String name;
  protected String origName;
  protected int type;
  protected int fontSrc;
  protected int flags;
  protected String embFontName;
  protected PDFRef embFontID;
  protected PDFStream embFontStr;
  protected String extFontFile;
  /**
   * Six-entry font matrix and four-entry bounding box; readFontDescriptor fills fontBBox from
   * /FontBBox.
   */
  protected float[] fontMat = new float[6];
  protected float[] fontBBox = new float[4];
  protected int missingWidth;
  protected int ascent, descent;
  protected CharCodeToUnicode ctu;

  public int charProcType[];

  public FoFiTrueType baseTrueTypeFont;
  public int[] charToGlyphTable;  // maps char codes to glyph indices

  public String rsrcName;  //resource name.
  public boolean bHintedFont = false;

  public FoFiBase fontFile;

  public float glyphBoxHeight = 0;

  /**
   * Glyph caches. clearGlyphCache locks on glyphObjs while clearing it, so readers holding the
   * same lock never see a half-cleared cache.
   */
  public GlyphObj glyphObjs[]=null;
  public Path glyphPaths[]=null;
  public boolean glyphPathLoaded[]=null;

  GfxFont() {
  }

  GfxFont(PDFRef idA, String nameA) {
    id = idA;
    name = nameA;
    origName = name;
    embFontName = null;
    embFontID = null;
    embFontStr = null;
    extFontFile = null;
    ctu = null;
  }

  /**
   * Type1, MMType1, Type1C, Type3 and TrueType each become a Gfx8BitFont with the matching type
   * constant. Type0 becomes a GfxCIDFont, and null is returned if that constructor throws
   * SyntaxException. Any other subtype is logged but still built as a Gfx8BitFont of
   * fontUnknownType. A missing or non-name /BaseFont leaves the name null.
   */
  public static GfxFont makeFont(XRef xref, String tag, PDFRef id, PDFDict fontDict) {
    String buf;
    GfxFont font = null;

    buf = null;
    Object nameObj = fontDict.lookup("/BaseFont");
    if (nameObj instanceof String && ((String)nameObj).startsWith("/")) {
      buf = ((String)nameObj).substring(1);
    }
    Object dubious = fontDict.lookup("/Subtype");
    if (dubious.equals("/Type1") || dubious.equals("/MMType1")) {
      font = new Gfx8BitFont(xref, id, buf, fontType1, fontDict);
    } else if (dubious.equals("/Type1C")) {
      font = new Gfx8BitFont(xref, id, buf, fontType1C, fontDict);
    } else if (dubious.equals("/Type3")) {
      font = new Gfx8BitFont(xref, id, buf, fontType3, fontDict);
    } else if (dubious.equals("/TrueType")) {
      font = new Gfx8BitFont(xref, id, buf, fontTrueType, fontDict);
    } else if (dubious.equals("/Type0")) {
      try {
        font = new GfxCIDFont(xref, id, buf, fontDict);
      } catch (SyntaxException exc) {
        PDFError.error(-1, exc.getMessage());
        return null;
      }
    } else {
      PDFError.error(-1, "Unknown font type: '"+((dubious instanceof String)? (String)dubious : "???")+"'");
      font = new Gfx8BitFont(xref, id, buf, fontUnknownType, fontDict);
    }
  
    // The first character of tag is dropped, so "/F1" gives rsrcName "F1".
    font.rsrcName = tag.substring(1);  //get rid of the slash.
    return font;
  }

  public void loadGlyphPath(int glyphIndex)
  {
    fontFile.loadGlyphPath(glyphIndex);
  }

  /**
   * Looks for the embedded program in /FontFile, then /FontFile2, then /FontFile3. Each later step
   * runs only while embFontID is still null, so the first one found wins and type is adjusted to
   * fit it.
   */
  protected void readFontDescriptor(XRef xref, PDFDict fontDict) {
    missingWidth = 0;

    Object desc = fontDict.lookup("/FontDescriptor");
    if (desc instanceof PDFDict) {
      PDFDict fontDesc = (PDFDict)desc;

      Object flags = fontDesc.lookup("/Flags");
      if (flags instanceof Integer) {
	this.flags = ((Integer)flags).intValue();
      }

      Object name1 = fontDesc.lookup("/FontName");
      if (name1 instanceof String && ((String)name1).startsWith("/")) {
	embFontName = ((String)name1).substring(1);
      }

      Object ref1 = fontDesc.lookupNF("/FontFile");
      if (ref1 instanceof PDFRef) {
	embFontID = (PDFRef)ref1;
	if (type != fontType1) {
	  PDFError.error(-1, "Mismatch between font type and embedded font file");
	  type = fontType1;
	}
      }

      if (embFontID == null) {
	ref1 = fontDesc.lookupNF("/FontFile2");
	if (ref1 instanceof PDFRef) {
	  embFontID = (PDFRef)ref1;
	  if (type != fontTrueType && type != fontCIDType2) {
	    PDFError.error(-1, "Mismatch between font type and embedded font file");
	    // A CID Type 0 font with a TrueType program becomes CID Type 2; any other mismatched type
	    // becomes plain TrueType.
	    type = (type == fontCIDType0) ? fontCIDType2 : fontTrueType;
	  }
	}
      }

      if (embFontID == null) {
	ref1 = fontDesc.lookupNF("/FontFile3");
	if (ref1 instanceof PDFRef) {
	  Object obj2 = xref.fetch((PDFRef)ref1);
	  if (obj2 instanceof PDFStream) {
	    Object subtype = ((PDFStream)obj2).getDict().lookup("/Subtype");
	    if (subtype == "/Type1") {
	      embFontID = (PDFRef)ref1;
	      if (type != fontType1) {
		PDFError.error(-1, "Mismatch between font type and embedded font file");
		type = fontType1;
	      }
	    } else if (subtype == "/Type1C") {
	      embFontID = (PDFRef)ref1;
	      if (type != fontType1 && type != fontType1C) {
		PDFError.error(-1, "Mismatch between font type and embedded font file");
	      }
	      // Set whether or not a mismatch was logged.
	      type = fontType1C;
	    } else if (subtype == "/TrueType") {
	      embFontID = (PDFRef)ref1;
	      if (type != fontTrueType) {
		PDFError.error(-1, "Mismatch between font type and embedded font file");
		type = fontTrueType;
	      }
	    } else if (subtype == "/CIDFontType0C") {
	      embFontID = (PDFRef)ref1;
	      if (type != fontCIDType0) {
		PDFError.error(-1, "Mismatch between font type and embedded font file");
	      }
	      type = fontCIDType0C;
	    } else if (subtype == "/OpenType") {
	      embFontID = (PDFRef)ref1;
	      // OpenType moves each base type to its OT variant; any other type is logged and keeps
	      // its value.
	      if (type == fontTrueType) {
		type = fontTrueTypeOT;
	      } else if (type == fontType1) {
		type = fontType1COT;
	      } else if (type == fontCIDType0) {
		type = fontCIDType0COT;
	      } else if (type == fontCIDType2) {
		type = fontCIDType2OT;
	      } else {
		PDFError.error(-1, "Mismatch between font type and embedded font file");
	      }
	    } else {
	      PDFError.error(-1, "Unknown embedded font type '"+((subtype instanceof String) ? (String)subtype : "???")+"'");
	    }
	  }
	}
      }

      Object obj1 = fontDesc.lookup("/MissingWidth");
      if (obj1 instanceof Number) {
	missingWidth = ((Number)obj1).intValue();
      }

      Object obj4 = fontDesc.lookup("/Ascent");
      if (obj4 instanceof Number) {
	int ascentA = ((Number)obj4).intValue();
	// A zero /Ascent or /Descent is ignored and the value already held is kept.
	if (ascentA != 0) {
	  ascent = ascentA;
	}
      }
      Object obj5 = fontDesc.lookup("/Descent");
      if (obj5 instanceof Number) {
	int descentA = ((Number)obj5).intValue();
	if (descentA != 0) {
	  descent = descentA;
	}
	// Descent is kept negative: /Descent 200 becomes -200. This also applies to the previously
	// held value when /Descent is 0.
	if (descent > 0) {
	  descent = -descent;
	}
      }
 
      Object obj2 = fontDesc.lookup("/FontBBox");
      if (obj2 instanceof PDFArray) {
	// Reads at most four entries; a short array or a non-number entry leaves the earlier value in
	// place.
	for (int i = 0; i < 4 && i < ((PDFArray)obj2).getLength(); ++i) {
	  Object obj3 = ((PDFArray)obj2).get(i);
	  if (obj3 instanceof Number) {
	    fontBBox[i] = ((Number)obj3).floatValue();
	  }
	}
      }

      // If the reference does not resolve to a stream, embFontID is cleared so the font counts as
      // having no embedded program.
      if (embFontID != null) {
	desc = xref.fetch(embFontID);
	if (desc instanceof PDFStream) {
	  embFontStr = (PDFStream)desc;
	} else {
	  PDFError.error(-1, "Embedded font file is not a stream");
	  embFontID = null;
	}
      }
    }
  }

  /**
   * If no map is passed in and /ToUnicode is an indirect reference, a cached map for that
   * reference is returned at once. Otherwise the whole stream is read and either merged into the
   * given map or parsed into a new map that is added to the cache. Without a /ToUnicode stream the
   * result is null, even when a map was passed in.
   */
  protected CharCodeToUnicode readToUnicodeCMap(PDFDict fontDict,
						int nBits, CharCodeToUnicode ctu) {
    byte[] buf = null;
    int n;
    PDFRef ref = null; 

    if (ctu == null) {
      Object ref2 = fontDict.lookupNF("/ToUnicode");
      if (ref2 instanceof PDFRef) {
	ref = (PDFRef)ref2;
	ctu = GlobalParams.obj.getCIDToUnicode(null, ref);
	if (ctu != null) {
	  return ctu;
	}
      }
    }

    Object obj1 = fontDict.lookup("/ToUnicode");

    if (obj1 instanceof PDFStream) {
      PDFStream stream = (PDFStream)obj1;
      stream.reset();
      int bufSize = 2048;
      n = 0;
      try
      {
        buf = new byte[bufSize];
        int m = bufSize;
        int k;

        // the buffer doubles in size each time it fills up
        while (m > 0) {
          // The loop stops at the first read that returns fewer bytes than requested, including
          // end of stream. For example, a 3000-byte stream fills 2048 bytes, the buffer grows to
          // 4096, and the next read gets 952 of 2048, leaving n = 3000.
          k = stream.read(buf, n, m);
          if (k > 0) {
            n += k;
          }
          if (k < m)
            break;  //at the end.
          m = bufSize;
          bufSize += m;
          byte[] newBuf = new byte[bufSize];
          System.arraycopy(buf, 0, newBuf, 0, n);
          buf = newBuf;
        }
      }
      catch(IOException e)
      {
      }

      // The data is trimmed to exactly n bytes before parsing; after an IOException, n still
      // counts the bytes read before it.
      byte[] argBuf = null;
      argBuf = new byte[n];
      System.arraycopy(buf, 0, argBuf, 0, n);
      buf = argBuf;
      stream.close();

      if (ctu != null) {
	ctu.mergeCMap(buf, nBits);
      } else {
	// ref is null here when /ToUnicode is a direct stream or a map was passed in.
	ctu = CharCodeToUnicode.parseCMap(ref, buf, nBits);
	GlobalParams.obj.addToCache(ctu);
      }
      return ctu;
    }

    return null;
  }


  /**
   * Type1 fonts are searched with type1Exts and TrueType fonts with ttExts; other types or a null
   * name leave extFontFile unchanged.
   */
  protected void findExtFontFile() {
    if (name != null) {
      if (type == fontType1) {
	extFontFile = GlobalParams.obj.findFontFile(name, type1Exts);
      } else if (type == fontTrueType) {
	extFontFile = GlobalParams.obj.findFontFile(name, ttExts);
      }
    }
  }

  public PDFRef getID() { return id; }

  public String getName() { return name; }

  public String getOrigName() { return origName; }

  public int getType() { return type; }

  public int getFontSrc() { return fontSrc; }
  public void setFontSrc( int src ) { fontSrc = src; }

  public boolean isCIDFont() { return false; }

  public CharCodeToUnicode getToUnicode() { return ctu; }

  PDFRef getEmbeddedFontID() { return embFontID; }

  PDFStream getEmbeddedFontStream() { return embFontStr; }

  String getEmbeddedFontName() { return embFontName; }

  String getExtFontFile() { return extFontFile; }

  public int getFlags() { return flags; }

  /**
   * For example, flags 0x40044 makes isSymbolic, isItalic and isBold true, and isFixedWidth and
   * isSerif false.
   */
  public boolean isFixedWidth() { return (flags & fontFixedWidth) != 0; }

  public boolean isSerif() { return (flags & fontSerif) != 0; }

  public boolean isSymbolic() { return (flags & fontSymbolic) != 0; }

  public boolean isItalic() { return (flags & fontItalic) != 0; }

  public boolean isBold() { return (flags & fontBold) != 0; }

  public float[] getFontMatrix() { return fontMat; }

  public float[] getFontBBox() { return fontBBox; }

  public int getAscent() { return ascent; }

  public int getDescent() { return descent; }

  public int getWMode() { return 0; }

  public abstract void getGlyphWidths(char[] codeBuffer, int offset, int codeLength, int codebufIndex, float[] widthBuffer);

  /**
   * Reads the whole file named by extFontFile into one array sized from its length. A vanished
   * file or a read error is logged and gives null.
   */
  byte[] readExtFontFile() {
      RandomAccessFile f;
     byte[] rslt = null;
      try {
        f = new RandomAccessFile(extFontFile, "r");
      } catch (FileNotFoundException e) {
	PDFError.error(-1, "External font file '" + extFontFile + "' vanished");
	return null;
      }
  
      try
      {
          rslt = new byte[(int)f.length()];
          f.readFully(rslt);
          f.close();
      }
      catch(IOException e)
      {
          PDFError.error(-1, "Error reading external font file '" + extFontFile + "'");
          rslt = null;
      }
      return rslt;
  }


  abstract void getNextChar(GfxFontChar gfc, String s, int len, int nid);
  

  public int getMissingWidth() { return missingWidth; }

  /**
   * Returns null here; subclasses copy the shared fields with clone(GfxFont).
   */
  public Object clone(){
    return null;
  }

  /**
   * Copies strings and references into new objects; id must be non-null because it is read without
   * a check. ctu, embFontStr, fontSrc, rsrcName and the glyph caches are not copied.
   */
  protected void clone(GfxFont newObj){
    newObj.id = new PDFRef(id.getNum(), id.getGen());
    if(name!=null) newObj.name = new String( name );
    if(origName!=null) newObj.origName = new String( origName );
    newObj.type = type;
    newObj.flags = flags;
    if(embFontName!=null) newObj.embFontName = new String( embFontName );
    if(embFontID!=null) newObj.embFontID = new PDFRef( embFontID.getNum(),embFontID.getGen());
    if(extFontFile!=null) newObj.extFontFile = new String( extFontFile );
    newObj.fontMat = fontMat.clone();
    newObj.fontBBox = fontBBox.clone();
    newObj.missingWidth = missingWidth;
    newObj.ascent = ascent;
    newObj.descent = descent;
  }

  /**
   * Clears under the glyphObjs lock and expects both glyphObjs and charProcType to hold at least
   * 256 entries.
   */
  public void clearGlyphCache() {
    if(glyphObjs!=null){
        synchronized(glyphObjs){
              for(int k=0;k<256;k++){
                glyphObjs[k]=null;
                charProcType[k]=CHARPROC_UNKNOWN;
              }
        }
    }
  }

  private static final String[] type1Exts = { ".pfa", ".pfb", ".ps", "" };
  private static final String[] ttExts = { ".ttf" };
}
