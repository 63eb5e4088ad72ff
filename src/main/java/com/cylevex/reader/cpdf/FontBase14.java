/*
 * Maps a font name, given either as a standard Base 14 name or as its short resource name, to one
 * index shared by two parallel tables, so either form gives back both names. Symbol and
 * ZapfDingbats are handled apart: they get no encoding and one reference. Every other font gets a
 * second reference or an inline encoding dict, built from a fixed Differences list on top of
 * StandardEncoding.
 */
package com.cylevex.reader.cpdf;

import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.pdf.PDFArray;
import com.cylevex.reader.pdf.PDFDict;
import com.cylevex.reader.pdf.PDFObject;
import com.cylevex.reader.render.FontObj;

/**
 * implementation for any font referenced as a standard font (i.e. no descriptor).   Used for default
 * encoding for any font
 */

class FontBase14 extends FontType1 {
	//these are the name in the spec
	private static String fontNames[] = 
	{
		"Courier",
		"Courier-Bold",
		"Courier-Oblique",
		"Courier-BoldOblique",
		"Helvetica",
		"Helvetica-Bold",
		"Helvetica-Oblique",
		"Helvetica-BoldOblique",
		"Times",
		"Times-Bold",
		"Times-Italic",
		"Times-BoldItalic",
		"Symbol",
		"ZapfDingbats"
	};

	/**
	 * Parallel to fontNames: entry i is the resource name for fontNames[i], so the two arrays must
	 * keep the same order and length.
	 */
	public static String rsrcNames[] =
	{
		"Cour",
		"CoBl",
		"CoOb",
		"CoBO",
		"Helv",
		"HeBl",
		"HeOb",
		"HeBO",
		"Times",
		"TiBl",
		"TiIt",
		"TiBI",
		"Symb",
		"ZaDb"
	};

	/**
	 * Laid out as in a PDF Differences array: a numeric string gives a character code and each
	 * following name takes the next code, so "24" maps /breve to 24, /caron to 25 and so on until
	 * the next number.
	 */
	private static String differences[] = 
	{
		"24", "/breve", "/caron", "/circumflex", "/dotaccent", "/hungarumlaut", "/ogonek", "/ring", "/tilde", 
		"39", "/quotesingle",
		"96", "/grave", 
		"128", "/bullet", "/dagger", "/daggerdbl", "/ellipsis", "/emdash", "/endash", "/florin", "/fraction", "/guilsinglleft", "/guilsinglright", "/minus", "/perthousand", "/quotedblbase", "/quotedblleft", "/quotedblright", "/quoteleft", "/quoteright", "/quotesinglbase", "/trademark", "/fi", "/fl", "/Lslash", "/OE", "/Scaron", "/Ydieresis", "/Zcaron", "/dotlessi", "/lslash", "/oe", "/scaron", "/zcaron", 
		"160", "/Euro", 
		"164", "/currency", 
		"166", "/brokenbar", 
		"168", "/dieresis", "/copyright", "/ordfeminine", 
		"172", "/logicalnot", "/.notdef", "/registered", "/macron", "/degree", "/plusminus", "/twosuperior", "/threesuperior", "/acute", "/mu", 
		"183", "/periodcentered", "/cedilla", "/onesuperior", "/ordmasculine", 
		"188", "/onequarter", "/onehalf", "/threequarters", 
		"192", "/Agrave", "/Aacute", "/Acircumflex", "/Atilde", "/Adieresis", "/Aring", "/AE", "/Ccedilla", "/Egrave", "/Eacute", "/Ecircumflex", "/Edieresis", "/Igrave", "/Iacute", "/Icircumflex", "/Idieresis", "/Eth", "/Ntilde", "/Ograve", "/Oacute", "/Ocircumflex", "/Otilde", "/Odieresis", "/multiply", "/Oslash", "/Ugrave", "/Uacute", "/Ucircumflex", "/Udieresis", "/Yacute", "/Thorn", "/germandbls", "/agrave", "/aacute", "/acircumflex", "/atilde", "/adieresis", "/aring", "/ae", "/ccedilla", "/egrave", "/eacute", "/ecircumflex", "/edieresis", "/igrave", "/iacute", "/icircumflex", "/idieresis", "/eth", "/ntilde", "/ograve", "/oacute", "/ocircumflex", "/otilde", "/odieresis", "/divide", "/oslash", "/ugrave", "/uacute", "/ucircumflex", "/udieresis", "/yacute", "/thorn", "/ydieresis"
	};

	FontBase14(String font, float sz, int color, String ext, CpdfRender rndr)	{
		super(font, sz, color, null, rndr);
	}
	
	FontBase14(FontObj fobj, CpdfRender rndr)
	{
		super(fobj, rndr);		
	}
	
	static boolean isBase14Font(String fName)
	{
		return base14Index(fName) != -1;		
	}
	
	private static int base14Index(String fName)
	{
		// Both tables are checked at each index, so "Helv" and "Helvetica" both give index 4; the
		// fixed bound of 14 matches the table length.
		for (int i = 0; i < 14; i++)
			if (fName.equals(fontNames[i]) || fName.equals(rsrcNames[i]))
				return i;
		return -1;
	}

	public int getNumRefs()
	{	
		// The second reference is the encoding object, read as refs.get(1) in getEncodingObject.
		return (name.equals("Symbol") || name.equals("ZapfDingbats")) ? 1 : 2;
	}

	/**
	 * return base font name to use in objects
	 */
	String getBaseFontName()
	{
		// Relies on name matching an entry in one of the tables, since an index of -1 would fall
		// outside the array.
		int i = base14Index(name);
		return fontNames[i];
	}

	/**
	 * return font name to use for font resource for page and annot
	 */
	String getRsrcName()
	{
		int i = base14Index(name);
		return rsrcNames[i];
	}
	
	/**
	 * glyph height used for the U/BBox; the font size
	 */
	int getGlyphHeight()
	{
		return fontObj.fontSize;		
	}

	PDFDict getAssociatedDict()
	{
		return makeEncodingDict();
	}

	/**
	 * object expected to be reference or inline dict, depending on format of object
	 */
	protected Object getEncodingObject(int objFormat)
	{
		// These two fonts get no encoding; with USE_DIRECT_OBJS the dict is written inline,
		// otherwise the encoding reference is returned.
		if (name.equals("Symbol") || name.equals("ZapfDingbats")) //no encoding for these				
			return null;
		//direct objects write the dict inline
		return objFormat == USE_DIRECT_OBJS ?  makeEncodingDict() : refs.get(1);
	}

	protected String getBaseEncoding()
	{
		return "StandardEncoding";
	}

	/**
	 * return differences array.  null if none
	 */
	PDFArray getDifferencesArray()  {
		PDFArray diffs = null;
		if (!name.equals("Symbol") && !name.equals("ZapfDingbats")){
			diffs = new PDFArray(null);
			for (String s : differences)	{
				// Entries starting with a digit become Integer codes, so "128" is added as 128
				// while "/bullet" stays a name string.
				if (Character.isDigit(s.charAt(0))) {
					diffs.add(new Integer(s));
				}
				else
					diffs.add(s);
			}
		} 
		return diffs;
	}

	protected PDFDict makeEncodingDict() {
		PDFDict encodeDict = null;
		// A null array for Symbol and ZapfDingbats makes this method return null as well.
		PDFArray diffs = getDifferencesArray();
		if (diffs != null)	{
			encodeDict = new PDFDict(null);
			PDFObject val = new PDFObject();
			val.obj = "/Encoding";
			encodeDict.add("/Type", val);

			//7 = array, 8 = dict
			val.type = 7;
			val.obj = diffs;
			encodeDict.add("/Differences", val);
			val.type = 8;
		}
		return encodeDict;
	}

}
