/*
 * Builds a one-byte-per-code font from a PDF font dictionary. The constructor first takes
 * standard-font metrics, then resolves the encoding: a named base encoding, then the embedded
 * font's own encoding, then a default, with Differences applied last. It then derives
 * code-to-Unicode with numeric-name fallbacks and fills the per-code widths. Later, TrueType
 * rendering asks getCodeToGIDMap for glyph indices, and Type 3 rendering calls makeType3Bitmaps,
 * which runs glyph procedures on first use and caches the results per code. Width queries and
 * getNextChar read the widths array, and clone shares these tables except the Type 3 glyph caches.
 */
package com.cylevex.reader.pdf;

import com.cylevex.reader.fofi.FoFiBase;
import com.cylevex.reader.fofi.FoFiTrueType;
import com.cylevex.reader.fofi.FoFiType1C;
import com.cylevex.reader.render.GlyphObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.XYRect;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A simple font: one byte per character code (Type 1, Type 1C, TrueType and Type 3). Widths are kept
 * in 1/1000 of text space, so a Type 3 width has already gone through the font matrix.
 */
public class Gfx8BitFont
extends GfxFont
{
	// Aliases of the standard font families, e.g. Arial,Bold or TimesNewRomanPS-BoldMT. The first
	// entry of each row is the family of the standard font.
	private static final String[][] base14Families = {
		{"Courier", "CourierNew", "CourierNewPSMT"},
		{"Helvetica", "Arial", "ArialMT"},
		{"Times", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"},
		{"Symbol"},
		{"ZapfDingbats"}
	};

	/**
	 * The constructor fills this from a base encoding and then overwrites it from Differences, so
	 * it is never one of the shared FontEncodingTables arrays; getEncoding hands out this array
	 * itself.
	 */
	private String[] enc = new String[256];	// glyph name of each code, null if none
	private boolean hasEncoding;		// an encoding came from the font dictionary
	private boolean usesMacRomanEnc;	// that encoding is based on MacRomanEncoding
	private boolean hasDifferences;
	/**
	 * Each entry starts as missingWidth; Type 3 widths are scaled by fontMat[0] * 1000 before they
	 * are stored.
	 */
	private float[] widths = new float[256];	// 1/1000 text space
	private int[] widthsArray = new int[256];	// the same, rounded

	// Type 3 only
	private XRef xref;
	private PDFDict charProcs;
	private PDFDict resources;
	private boolean[] uncolored;		// the glyph starts with d1 and takes the text colour

	public Gfx8BitFont(XRef xref, PDFRef id, String name, int type, PDFDict fontDict) {
		super(id, name);
		this.type = type;

		BuiltinFont builtinFont = (type == fontType3) ? null : findBuiltinFont(name);
		if (builtinFont != null) {
			flags = builtinFont.flags;
			ascent = builtinFont.ascent;
			descent = builtinFont.descent;
			for (int i = 0; i < 4; i++) {
				fontBBox[i] = builtinFont.bbox[i];
			}
		} else {
			ascent = 950;
			descent = -350;
		}

		// The standard metrics are already in place here, and the encoding work below depends on
		// embFontID, which is set by these calls.
		readFontDescriptor(xref, fontDict);
		// Reloads the local from the field, so the rest of the constructor follows the field if
		// the calls above changed it.
		type = this.type;
		findExtFontFile();
		// The standard font's TrueType substitute is used only when nothing is embedded.
		if (builtinFont != null && embFontID == null) {
			baseTrueTypeFont = builtinFont.baseTrueTypeFont;
		}

		// The default matrix maps the 1000-unit glyph space to text space; a Type 3 FontMatrix
		// overwrites it entry by entry below.
		fontMat[0] = fontMat[3] = 0.001f;
		if (type == fontType3) {
			Object obj = fontDict.lookup("/FontMatrix");
			if (obj instanceof PDFArray) {
				// Only numeric entries replace the defaults, so a short or partly bad array keeps
				// the remaining default values.
				for (int i = 0; i < 6 && i < ((PDFArray)obj).getLength(); i++) {
					Object obj2 = ((PDFArray)obj).get(i);
					if (obj2 instanceof Number) {
						fontMat[i] = ((Number)obj2).floatValue();
					}
				}
			}
			obj = fontDict.lookup("/FontBBox");
			if (obj instanceof PDFArray) {
				for (int i = 0; i < 4 && i < ((PDFArray)obj).getLength(); i++) {
					Object obj2 = ((PDFArray)obj).get(i);
					if (obj2 instanceof Number) {
						fontBBox[i] = ((Number)obj2).floatValue();
					}
				}
			}
			obj = fontDict.lookup("/CharProcs");
			if (obj instanceof PDFDict) {
				charProcs = (PDFDict)obj;
			}
			obj = fontDict.lookup("/Resources");
			if (obj instanceof PDFDict) {
				resources = (PDFDict)obj;
			}
			this.xref = xref;
			// Per-code caches that makeType3Bitmaps fills on first use of each code.
			glyphObjs = new GlyphObj[256];
			charProcType = new int[256];
			uncolored = new boolean[256];
		}

		//----- the encoding: a base encoding, then the Differences

		// the base encoding named by the font dictionary
		String[] baseEnc = null;
		Object encObj = fontDict.lookup("/Encoding");
		// Encoding may be a bare name or a dictionary with BaseEncoding. Any other name, such as
		// /StandardEncoding, leaves baseEnc null, so the embedded font or the defaults below
		// decide.
		Object baseName = (encObj instanceof PDFDict) ? ((PDFDict)encObj).lookup("/BaseEncoding") : encObj;
		if ("/MacRomanEncoding".equals(baseName)) {
			hasEncoding = usesMacRomanEnc = true;
			baseEnc = FontEncodingTables.macRomanEncoding;
		} else if ("/MacExpertEncoding".equals(baseName)) {
			hasEncoding = true;
			baseEnc = FontEncodingTables.macExpertEncoding;
		} else if ("/WinAnsiEncoding".equals(baseName)) {
			hasEncoding = true;
			baseEnc = FontEncodingTables.winAnsiEncoding;
		}

		// the embedded font's own encoding; a CFF font also gives the code to glyph table
		if (type == fontType1C && embFontID != null) {
			// The CFF data also supplies the code-to-glyph table, at most 256 entries. A base
			// encoding is built from its glyph names only when the dictionary named none; glyph 0
			// is skipped, so those codes stay null.
			byte[] buf = FoFiBase.readEmbFontFile(embFontStr);
			if (buf != null) {
				fontFile = FoFiType1C.make(buf, buf.length);
			}
			if (fontFile != null && fontFile.charToGlyphTable != null) {
				charToGlyphTable = new int[256];
				glyphBoxHeight = fontFile.glyphBoxHeight;
				System.arraycopy(fontFile.charToGlyphTable, 0, charToGlyphTable, 0,
						Math.min(256, fontFile.charToGlyphTable.length));
				if (baseEnc == null && fontFile.glyphNameTable != null) {
					baseEnc = new String[256];
					for (int code = 0; code < 256; code++) {
						int gid = charToGlyphTable[code];
						if (gid > 0 && gid < fontFile.glyphNameTable.length) {
							baseEnc[code] = fontFile.glyphNameTable[gid];
						}
					}
				}
			}
		} else if (type == fontType1 && embFontID != null && baseEnc == null) {
			// The embedded font's encoding is read only when the dictionary named no base
			// encoding.
			baseEnc = readType1Encoding(FoFiBase.readEmbFontFile(embFontStr));
		}

		// the default: a standard font's own encoding, WinAnsi for TrueType, else Standard
		if (baseEnc == null) {
			if (builtinFont != null && embFontID == null) {
				baseEnc = builtinFont.defaultBaseEnc;
				hasEncoding = true;
			} else if (type == fontTrueType) {
				baseEnc = FontEncodingTables.winAnsiEncoding;
			} else {
				baseEnc = FontEncodingTables.standardEncoding;
			}
		}
		// Copying keeps the Differences edits below out of the shared encoding tables; baseEnc
		// must have at least 256 entries.
		System.arraycopy(baseEnc, 0, enc, 0, 256);

		if (encObj instanceof PDFDict) {
			Object diffs = ((PDFDict)encObj).lookup("/Differences");
			if (diffs instanceof PDFArray) {
				hasEncoding = hasDifferences = true;
				// Each integer resets the code and each name takes the next code: [32 /space
				// /exclam 40 /paren] sets 32, 33 and 40. Codes outside 0..255 are skipped but
				// still advance.
				int code = 0;
				for (int i = 0; i < ((PDFArray)diffs).getLength(); i++) {
					Object obj = ((PDFArray)diffs).get(i);
					if (obj instanceof Integer) {
						code = ((Integer)obj).intValue();
					} else if (obj instanceof String && ((String)obj).startsWith("/")) {
						if (code >= 0 && code < 256) {
							enc[code] = ((String)obj).substring(1);
						}
						++code;
					} else {
						// An entry of another type is reported and ignored; it does not advance
						// the code.
						PDFError.error(-1, "Wrong type in font encoding resource differences");
					}
				}
			}
		}

		//----- the mapping to Unicode: glyph names, then the ToUnicode CMap on top

		int[] toUnicode = new int[256];
		boolean missing = false;
		boolean hex = false;
		// Codes whose names map to nothing are noted. If any two-character name, or
		// three-character name with a leading letter, ends in hex digits that include a letter,
		// then all such names are read as hex. "A1f" sets hex; "g12" does not, since "12" has no
		// letter.
		for (int code = 0; code < 256; code++) {
			String charName = enc[code];
			if (charName != null) {
				toUnicode[code] = GlobalParams.obj.mapNameToUnicode(charName);
				if (toUnicode[code] == 0 && !charName.equals(".notdef")) {
					missing = true;
					// names like 'Axx' or 'xx' with a hex letter make all such names hex
					int p = charName.length() - 2;
					if ((p == 0 || (p == 1 && Character.isLetter(charName.charAt(0)))) &&
							isHex(charName, p, p + 2) && (Character.isLetter(charName.charAt(p)) ||
							Character.isLetter(charName.charAt(p + 1)))) {
						hex = true;
					}
				}
			}
		}
		// Only codes still at zero are filled, and the hex flag decides how their digits are read.
		if (missing && GlobalParams.obj.getMapNumericCharNames()) {
			for (int code = 0; code < 256; code++) {
				String charName = enc[code];
				if (charName != null && toUnicode[code] == 0 && !charName.equals(".notdef")) {
					toUnicode[code] = mapNumericCharName(charName, hex);
				}
			}
		} else if (missing && GlobalParams.obj.getMapUnknownCharNames()) {
			// Otherwise each unknown named code maps to the code itself, e.g. code 65 to U+0041.
			for (int code = 0; code < 256; code++) {
				if (enc[code] != null && toUnicode[code] == 0) {
					toUnicode[code] = code;
				}
			}
		}
		ctu = CharCodeToUnicode.make8BitToUnicode(toUnicode);
		readToUnicodeCMap(fontDict, 8, ctu);

		if (name != null) {
			// A per-font remap from the global settings maps the first Unicode value of each code
			// again; a code keeps its old mapping when either lookup gives nothing.
			CharCodeToUnicode utu = GlobalParams.obj.getUnicodeToUnicode(name);
			if (utu != null) {
				int[] uBuf = new int[8];
				for (int c = 0; c < 256; c++) {
					int n = ctu.mapToUnicode(c, uBuf);
					if (n >= 1) {
						n = utu.mapToUnicode(uBuf[0], uBuf);
						if (n >= 1) {
							ctu.setMapping(c, uBuf, n);
						}
					}
				}
			}
		}

		//----- the widths: /Widths, else the standard font's metrics

		float mul = (type == fontType3) ? fontMat[0] * 1000 : 1;
		for (int code = 0; code < 256; code++) {
			widths[code] = missingWidth;
		}
		Object obj = fontDict.lookup("/FirstChar");
		int firstChar = (obj instanceof Integer) ? ((Integer)obj).intValue() : 0;
		// Out-of-range values fall back to 0 and 255 rather than failing.
		if (firstChar < 0 || firstChar > 255) {
			firstChar = 0;
		}
		obj = fontDict.lookup("/LastChar");
		int lastChar = (obj instanceof Integer) ? ((Integer)obj).intValue() : 255;
		if (lastChar < 0 || lastChar > 255) {
			lastChar = 255;
		}
		obj = fontDict.lookup("/Widths");
		if (obj instanceof PDFArray) {
			PDFArray a = (PDFArray)obj;
			// A short array trims the range: FirstChar 32, LastChar 126 with 50 widths gives
			// lastChar 81.
			if (a.getLength() < lastChar - firstChar + 1) {
				lastChar = firstChar + a.getLength() - 1;
			}
			for (int code = firstChar; code <= lastChar; code++) {
				Object w = a.get(code - firstChar);
				if (w instanceof Number) {
					widths[code] = ((Number)w).floatValue() * mul;
				}
			}
		} else if (type != fontType3) {
			// Widths is required except for the standard fonts; without it, take the standard
			// font nearest to the flags
			if (builtinFont == null) {
				// Builds a name such as "Times,BoldItalic", which findBuiltinFont resolves to
				// Times-BoldItalic, or "Helvetica,Italic", which resolves to Helvetica-Oblique.
				builtinFont = findBuiltinFont((isFixedWidth() ? "Courier," : isSerif() ? "Times," : "Helvetica,") +
						(isBold() ? "Bold" : "") + (isItalic() ? "Italic" : ""));
			}
			// some files encode the space as .notdef
			BuiltinFontWidth w = builtinFont.getWidth("space");
			if (w != null) {
				widths[32] = w.getWidth();
			}
			for (int code = 0; code < 256; code++) {
				if (enc[code] != null && (w = builtinFont.getWidth(enc[code])) != null) {
					widths[code] = w.getWidth();
				}
			}
		}
		for (int code = 0; code < 256; code++) {
			// A rounded copy, kept for getWidthsArray.
			widthsArray[code] = Math.round(widths[code]);
		}
	}

	/**
	 * Empty instance for clone to fill in.
	 */
	Gfx8BitFont() {
	}

	/**
	 * The standard font for a name or one of its aliases (spaces ignored, a style after '-' or ','),
	 * or null.
	 */
	private static BuiltinFont findBuiltinFont(String name) {
		if (name == null) {
			return null;
		}
		// Rows are tried in order and a shorter alias is rejected when the next character is not
		// '-' or ','. So "TimesNewRomanPS-BoldMT" passes over "Times" and "TimesNewRoman", matches
		// "TimesNewRomanPS", strips "MT", and resolves to Times-Bold.
		String n = name.replace(" ", "");
		for (int i = 0; i < base14Families.length; i++) {
			for (int j = 0; j < base14Families[i].length; j++) {
				String alias = base14Families[i][j];
				if (!n.startsWith(alias) || (n.length() > alias.length() &&
						n.charAt(alias.length()) != '-' && n.charAt(alias.length()) != ',')) {
					continue;
				}
				String family = base14Families[i][0];
				// Symbol and ZapfDingbats have no styled variants, so any style is ignored.
				if (i > 2) {
					return BuiltinFontTables.getFont(family);
				}
				String style = n.substring(Math.min(n.length(), alias.length() + 1));
				if (style.endsWith("MT")) {
					style = style.substring(0, style.length() - 2);
				}
				boolean bold = style.startsWith("Bold");
				if (bold) {
					style = style.substring(4);
				}
				boolean italic = style.equals("Italic") || style.equals("Oblique");
				// Any other style, e.g. "Narrow", gives no standard font.
				if (!italic && !style.equals("") && !style.equals("Roman") && !style.equals("Regular")) {
					return null;
				}
				if (!bold && !italic) {
					return BuiltinFontTables.getFont(i == 2 ? "Times-Roman" : family);
				}
				return BuiltinFontTables.getFont(family + "-" + (bold ? "Bold" : "") +
						(italic ? (i == 2 ? "Italic" : "Oblique") : ""));
			}
		}
		return null;
	}

	/**
	 * The encoding built into a Type 1 font program: StandardEncoding, or the "dup code /name put"
	 * entries of its clear-text part. Null if it has none.
	 */
	private static String[] readType1Encoding(byte[] buf) {
		if (buf == null) {
			return null;
		}
		// ISO-8859-1 maps each byte to one char, so string positions match byte offsets.
		String s = new String(buf, 0, buf.length, java.nio.charset.StandardCharsets.ISO_8859_1);
		int start = s.indexOf("/Encoding");
		if (start < 0) {
			return null;
		}
		// Only the clear-text part before eexec is searched; the rest of the font program is not
		// parsed.
		int end = s.indexOf("eexec", start);
		StringTokenizer tok = new StringTokenizer(
				s.substring(start + 9, end < 0 ? s.length() : end).replace("/", " /"), " \t\r\n");
		if (!tok.hasMoreTokens()) {
			return null;
		}
		String t = tok.nextToken();
		if (t.equals("StandardEncoding")) {
			return FontEncodingTables.standardEncoding;
		}
		String[] encA = new String[256];
		String prev1 = null, prev2 = null;
		while (tok.hasMoreTokens()) {
			t = tok.nextToken();
			if (t.equals("def") || t.equals("readonly")) {
				break;
			}
			// Matches "dup 65 /A put": at "put", prev1 must be the name and prev2 a code of up to
			// three digits. Codes 256 to 999 are ignored.
			if (t.equals("put") && prev1 != null && prev1.startsWith("/") && prev2 != null &&
					prev2.length() <= 3 && isDigits(prev2, 0, prev2.length())) {
				int code = Integer.parseInt(prev2);
				if (code < 256) {
					encA[code] = prev1.substring(1);
				}
			}
			prev2 = prev1;
			prev1 = t;
		}
		// Codes not listed stay null.
		return encA;
	}

	/**
	 * Unicode for names that carry a number: uniXXXX, uXXXX[XX], and 'xx', 'Axx' (hex), or 'nn',
	 * 'Ann', 'gnn', 'cidnnn' (decimal) for codes up to 255. Zero if the name has none.
	 */
	private static int mapNumericCharName(String name, boolean hex) {
		int n = name.length();
		if (n == 0) {
			return 0;
		}
		// "uni0041" gives 0x41; only the first four hex digits are read.
		if (name.startsWith("uni") && n >= 7 && isHex(name, 3, 7)) {
			return Integer.parseInt(name.substring(3, 7), 16);
		}
		// "u1F600" gives 0x1F600; it needs 4 to 6 hex digits after 'u'.
		if (name.charAt(0) == 'u' && n >= 5 && n <= 7 && isHex(name, 1, n)) {
			return Integer.parseInt(name.substring(1), 16);
		}
		// Up to three leading letters are skipped, so "cid123" starts its digits at 3.
		int p = 0;
		while (p < n && p < 3 && Character.isLetter(name.charAt(p))) {
			p++;
		}
		int code = 0;
		// Hex: "A1f" gives 0x1F. Decimal: "g65" gives 65 and "cid123" gives 123, but a bare "7" is
		// rejected because bare numbers need two digits. Results above 255 become 0, e.g.
		// "cid300".
		if (hex && (n == 2 || (n == 3 && Character.isLetter(name.charAt(0)))) && isHex(name, n - 2, n)) {
			code = Integer.parseInt(name.substring(n - 2), 16);
		} else if (n - p >= (p > 0 ? 1 : 2) && n - p <= 3 && isDigits(name, p, n)) {
			code = Integer.parseInt(name.substring(p));
		}
		return code <= 0xff ? code : 0;
	}

	private static boolean isHex(String s, int start, int end) {
		for (int i = start; i < end; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		// An empty range is not a match.
		return end > start;
	}

	private static boolean isDigits(String s, int start, int end) {
		for (int i = start; i < end; i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return end > start;
	}

	public String[] getEncoding() {
		return enc;
	}

	public boolean getHasDifferences() {
		return hasDifferences;
	}

	public int[] getWidthsArray() {
		return widthsArray;
	}

	/**
	 * Code to glyph index through the TrueType cmap: a MacRoman cmap through the glyph names for a
	 * MacRoman encoding, a Unicode cmap for other encodings of non-symbolic or non-embedded fonts,
	 * else the codes directly (also at 0xF000 + code). Codes still unmapped try the glyph name.
	 */
	int[] getCodeToGIDMap(FoFiTrueType ff) {
		// Platform 3/1 or any platform 0 counts as Unicode, 1/0 as MacRoman and 3/0 as symbol; a
		// later cmap of the same kind replaces an earlier one. The first cmap is used when nothing
		// better fits.
		int[] map = new int[256];
		int nCmaps = ff.getNumCmaps();
		int unicodeCmap = -1, macRomanCmap = -1, msSymbolCmap = -1;
		for (int i = 0; i < nCmaps; i++) {
			int platform = ff.getCmapPlatform(i);
			int encoding = ff.getCmapEncoding(i);
			if ((platform == 3 && encoding == 1) || platform == 0) {
				unicodeCmap = i;
			} else if (platform == 1 && encoding == 0) {
				macRomanCmap = i;
			} else if (platform == 3 && encoding == 0) {
				msSymbolCmap = i;
			}
		}
		int cmap = (nCmaps > 0) ? 0 : -1;
		boolean useMacRoman = false;
		boolean useUnicode = false;
		// For example, a non-symbolic font with WinAnsi goes through the Unicode cmap by glyph
		// name, while a font with no encoding prefers the symbol cmap and uses raw codes.
		if (hasEncoding) {
			if (usesMacRomanEnc && macRomanCmap >= 0) {
				cmap = macRomanCmap;
				useMacRoman = true;
			} else if ((!isSymbolic() || embFontID == null) && unicodeCmap >= 0) {
				cmap = unicodeCmap;
				useUnicode = true;
			} else if (isSymbolic() && msSymbolCmap >= 0) {
				cmap = msSymbolCmap;
			} else if (isSymbolic() && macRomanCmap >= 0) {
				cmap = macRomanCmap;
			} else if (macRomanCmap >= 0) {
				cmap = macRomanCmap;
				useMacRoman = true;
			}
		} else if (msSymbolCmap >= 0) {
			cmap = msSymbolCmap;
		} else if (macRomanCmap >= 0) {
			cmap = macRomanCmap;
		}

		int[] uBuf = new int[8];
		for (int code = 0; code < 256; code++) {
			String charName = enc[code];
			int gid = 0;
			if (cmap < 0) {
				;
			} else if (useMacRoman) {
				int c = (charName != null) ? GlobalParams.obj.getMacRomanCharCode(charName) : 0;
				if (c != 0) {
					gid = ff.mapCodeToGID(cmap, c);
				}
			} else if (useUnicode) {
				int u = (charName != null) ? GlobalParams.obj.mapNameToUnicode(charName) : 0;
				// When the glyph name has no Unicode value, the Unicode mapping built in the
				// constructor is used.
				if (u == 0 && ctu.mapToUnicode(code, uBuf) > 0) {
					u = uBuf[0];
				}
				if (u != 0) {
					gid = ff.mapCodeToGID(cmap, u);
				}
			} else {
				// Raw codes are tried as-is and then in the 0xF000 range: code 0x41 tries 0x41,
				// then 0xF041.
				gid = ff.mapCodeToGID(cmap, code);
				if (gid == 0) {
					gid = ff.mapCodeToGID(cmap, 0xf000 + code);
				}
			}
			// The glyph name is the last resort for any code still unmapped.
			if (gid <= 0 && charName != null) {
				gid = ff.mapNameToGID(charName);
			}
			// glyph indices index the font's glyph tables
			map[code] = (gid > 0 && gid < ff.nGlyphs) ? gid : 0;
		}
		return map;
	}

	/**
	 * Runs the glyph procedure of each code not yet run into glyph objects in glyph space (identity
	 * CTM, y up). Glyphs that start with d1 take the text colour.
	 */
	public void makeType3Bitmaps(char[] glyphs, int n, int devFillColor) {
		// One rendering device is created on the first glyph procedure run in this call and reused
		// for the rest of the call.
		RenderOutputDev out = null;
		for (int i = 0; i < n; i++) {
			int code = glyphs[i];
			if (code >= 256) {
				continue;
			}
			// Marking the code empty first means a missing or empty procedure is not run again on
			// later calls.
			if (charProcType[code] == CHARPROC_UNKNOWN) {
				charProcType[code] = CHARPROC_EMPTY;
				Object charProc = (charProcs != null && enc[code] != null) ? charProcs.lookup("/" + enc[code]) : null;
				if (charProc instanceof PDFStream) {
					uncolored[code] = isUncolored((PDFStream)charProc);
					if (out == null) {
						// a device of its own, not upside down, so that 72 dpi gives the identity CTM;
						// glyphs are drawn from their paths and images alone, so it drops text
						out = new RenderOutputDev(null) {
							boolean upsideDown() {
								return false;
							}

							void drawChar(GfxState state, float x, float y, float dx, float dy, float originX,
									float originY, char glyph, int nBytes, char text) {
							}

							void drawCharType3(GfxState state, float x, float y, float dx, float dy, float originX,
									float originY, char glyph, int nBytes, char text, float[] transform) {
							}

							void drawStringFast(GfxState state, char[] text, char[] glyphs, float[] xPts, float yPt,
									int numChars) {
							}
						};
					}
					// At 72 dpi one user unit is one device unit; the large page box keeps glyph
					// space unclipped.
					Gfx gfx = new Gfx(xref, out, 0, resources, 72, 72, new PDFRectangle(0, 0, 100000, 100000), null, 0);
					// glyph space has no page edges; this box lies far beyond any glyph
					out.setClipBox(new XYRect(-0x100000, -0x100000, 0x200000, 0x200000));
					// Saving and restoring around display keeps state changes made by the
					// procedure out of the next glyph.
					gfx.saveState();
					gfx.display(charProc);
					gfx.restoreState();
					gfx.done();
					Vector<RenderObj> objs = out.getObjs();
					if (objs != null && objs.size() > 0) {
						glyphObjs[code] = new GlyphObj(objs);
						charProcType[code] = CHARPROC_VALID;
					}
				}
			}
			// Recoloured on every call, since the fill colour can change between calls and the
			// cached glyph objects are shared.
			if (charProcType[code] == CHARPROC_VALID && uncolored[code]) {
				for (int j = 0; j < glyphObjs[code].renderObjs.size(); j++) {
					glyphObjs[code].renderObjs.elementAt(j).color = devFillColor;
				}
			}
		}
	}

	/**
	 * True if the glyph procedure's first operator is d1 (a shape without colour of its own).
	 */
	private static boolean isUncolored(PDFStream str) {
		// Only the first 256 bytes are examined. A read failure leaves n at 0, which reads as
		// coloured.
		byte[] buf = new byte[256];
		int n = 0;
		str.reset();
		try {
			n = str.read(buf, 0, buf.length);
		} catch (IOException e) {
		}
		str.close();
		for (int i = 0; i < n; i++) {
			int c = buf[i] & 0xff;
			// Comments are skipped to the end of the line.
			if (c == '%') {
				while (i + 1 < n && buf[i + 1] != '\n' && buf[i + 1] != '\r') {
					i++;
				}
			} else if (c == 'd') {
				// Numbers before the operator are passed over: "500 0 0 0 400 600 d1" gives true,
				// while "d0" or any other first operator gives false.
				return i + 1 < n && buf[i + 1] == '1';
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				return false;
			}
		}
		return false;
	}

	public void getGlyphWidths(char[] codes, int start, int n, int fontHeight, float[] glyphWidths) {
		for (int i = start; i < start + n; i++) {
			// Widths are in 1/1000 units: 500 at fontHeight 12 gives 6. Only the low byte of each
			// code is used.
			glyphWidths[i] = widths[codes[i] & 0xff] * fontHeight / 1000;
		}
	}

	void getNextChar(GfxFontChar ch, String s, int start, int len) {
		// Every code is one byte taken from the low byte of the char, so n is always 1.
		ch.code = s.charAt(start) & 0xff;
		ch.n = 1;
		ch.uLen = ctu.mapToUnicode(ch.code, ch.u);
		ch.dx = widths[ch.code];
		ch.dy = ch.originX = ch.originY = 0;
	}

	/**
	 * The clone shares the encoding, widths and Unicode mapping with this font, but a Type 3 clone
	 * gets empty glyph caches and runs its procedures again on first use.
	 */
	public Object clone() {
		Gfx8BitFont newObj = new Gfx8BitFont();
		super.clone(newObj);
		newObj.ctu = ctu;
		newObj.enc = enc;
		newObj.hasEncoding = hasEncoding;
		newObj.usesMacRomanEnc = usesMacRomanEnc;
		newObj.hasDifferences = hasDifferences;
		newObj.widths = widths;
		newObj.widthsArray = widthsArray;
		newObj.xref = xref;
		newObj.charProcs = charProcs;
		newObj.resources = resources;
		if (type == fontType3) {
			newObj.glyphObjs = new GlyphObj[256];
			newObj.charProcType = new int[256];
			newObj.uncolored = new boolean[256];
		}
		return newObj;
	}
}
