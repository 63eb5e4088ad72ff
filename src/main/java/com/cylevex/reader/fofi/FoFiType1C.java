/*
 * Parses a CFF font program held in a byte buffer and draws its glyph outlines as Android Paths.
 * make() runs parse(), which reads the Top DICT and then the Private dict or dicts, FDSelect,
 * charset and encoding. It fills the inherited glyph-name, code-to-glyph and path-cache tables,
 * and returns false on any out-of-bounds read. loadGlyphPath() then runs a Type 2 charstring
 * interpreter on one glyph at a time. The interpreter keeps its stack, pen position and hint count
 * in instance fields, so calls must not overlap; subroutine calls and seac recurse through run()
 * and share that state.
 */
package com.cylevex.reader.fofi;

import android.graphics.Path;

/**
 * A CFF font program (Type 1C), plain or CID-keyed: charset, encoding, glyph names and Type 2
 * charstring outlines as Paths in font units with y up. charToGlyphTable maps codes to glyphs
 * through the font's encoding, or CIDs to glyphs through the charset of a CID-keyed font.
 */
public class FoFiType1C extends FoFiBase {
	// the 391 standard strings of the CFF specification, SID 0 first
	private static final String standardStringList =
		".notdef space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft " +
		"parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight " +
		"nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V " +
		"W X Y Z bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j " +
		"k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde exclamdown cent sterling " +
		"fraction yen florin section currency quotesingle quotedblleft guillemotleft guilsinglleft " +
		"guilsinglright fi fl endash dagger daggerdbl periodcentered paragraph bullet quotesinglbase " +
		"quotedblbase quotedblright guillemotright ellipsis perthousand questiondown grave acute " +
		"circumflex tilde macron breve dotaccent dieresis ring cedilla hungarumlaut ogonek caron emdash " +
		"AE ordfeminine Lslash Oslash OE ordmasculine ae dotlessi lslash oslash oe germandbls onesuperior " +
		"logicalnot mu trademark Eth onehalf plusminus Thorn onequarter divide brokenbar degree thorn " +
		"threequarters twosuperior registered minus eth multiply threesuperior copyright Aacute " +
		"Acircumflex Adieresis Agrave Aring Atilde Ccedilla Eacute Ecircumflex Edieresis Egrave Iacute " +
		"Icircumflex Idieresis Igrave Ntilde Oacute Ocircumflex Odieresis Ograve Otilde Scaron Uacute " +
		"Ucircumflex Udieresis Ugrave Yacute Ydieresis Zcaron aacute acircumflex adieresis agrave aring " +
		"atilde ccedilla eacute ecircumflex edieresis egrave iacute icircumflex idieresis igrave ntilde " +
		"oacute ocircumflex odieresis ograve otilde scaron uacute ucircumflex udieresis ugrave yacute " +
		"ydieresis zcaron exclamsmall Hungarumlautsmall dollaroldstyle dollarsuperior ampersandsmall " +
		"Acutesmall parenleftsuperior parenrightsuperior twodotenleader onedotenleader zerooldstyle " +
		"oneoldstyle twooldstyle threeoldstyle fouroldstyle fiveoldstyle sixoldstyle sevenoldstyle " +
		"eightoldstyle nineoldstyle commasuperior threequartersemdash periodsuperior questionsmall " +
		"asuperior bsuperior centsuperior dsuperior esuperior isuperior lsuperior msuperior nsuperior " +
		"osuperior rsuperior ssuperior tsuperior ff ffi ffl parenleftinferior parenrightinferior " +
		"Circumflexsmall hyphensuperior Gravesmall Asmall Bsmall Csmall Dsmall Esmall Fsmall Gsmall " +
		"Hsmall Ismall Jsmall Ksmall Lsmall Msmall Nsmall Osmall Psmall Qsmall Rsmall Ssmall Tsmall " +
		"Usmall Vsmall Wsmall Xsmall Ysmall Zsmall colonmonetary onefitted rupiah Tildesmall " +
		"exclamdownsmall centoldstyle Lslashsmall Scaronsmall Zcaronsmall Dieresissmall Brevesmall " +
		"Caronsmall Dotaccentsmall Macronsmall figuredash hypheninferior Ogoneksmall Ringsmall " +
		"Cedillasmall questiondownsmall oneeighth threeeighths fiveeighths seveneighths onethird " +
		"twothirds zerosuperior foursuperior fivesuperior sixsuperior sevensuperior eightsuperior " +
		"ninesuperior zeroinferior oneinferior twoinferior threeinferior fourinferior fiveinferior " +
		"sixinferior seveninferior eightinferior nineinferior centinferior dollarinferior periodinferior " +
		"commainferior Agravesmall Aacutesmall Acircumflexsmall Atildesmall Adieresissmall Aringsmall " +
		"AEsmall Ccedillasmall Egravesmall Eacutesmall Ecircumflexsmall Edieresissmall Igravesmall " +
		"Iacutesmall Icircumflexsmall Idieresissmall Ethsmall Ntildesmall Ogravesmall Oacutesmall " +
		"Ocircumflexsmall Otildesmall Odieresissmall OEsmall Oslashsmall Ugravesmall Uacutesmall " +
		"Ucircumflexsmall Udieresissmall Yacutesmall Thornsmall Ydieresissmall 001.000 001.001 001.002 " +
		"001.003 Black Bold Book Light Medium Regular Roman Semibold";
	/**
	 * Filled lazily by getSIDString from one split of standardStringList, so array index equals
	 * SID.
	 */
	private static String[] standardStrings;

	// The predefined encodings as runs of {first code, first SID, count} and the predefined
	// charsets as runs of {first SID, count} for the glyphs from 1 on.
	private static final int[] standardEncoding = {
		32, 1, 95, 161, 96, 15, 177, 111, 4, 182, 115, 8, 191, 123, 1,
		193, 124, 8, 202, 132, 2, 205, 134, 4, 225, 138, 1, 227, 139, 1,
		232, 140, 4, 241, 144, 1, 245, 145, 1, 248, 146, 4 };
	private static final int[] expertEncoding = {
		32, 1, 1, 33, 229, 2, 36, 231, 8, 44, 13, 3, 47, 99, 1,
		48, 239, 10, 58, 27, 2, 60, 249, 4, 65, 253, 5, 73, 258, 1,
		76, 259, 4, 82, 263, 3, 86, 266, 1, 87, 109, 2, 89, 267, 3,
		93, 270, 34, 161, 304, 3, 166, 307, 5, 172, 312, 1, 175, 313, 1,
		178, 314, 2, 182, 316, 3, 188, 158, 1, 189, 155, 1, 190, 163, 1,
		191, 319, 7, 200, 326, 1, 201, 150, 1, 202, 164, 1, 203, 169, 1,
		204, 327, 52 };
	private static final int[] expertCharset = {
		1, 1, 229, 10, 13, 3, 99, 1, 239, 10, 27, 2, 249, 18, 109, 2,
		267, 52, 158, 1, 155, 1, 163, 1, 319, 8, 150, 1, 164, 1, 169, 1,
		327, 52 };
	private static final int[] expertSubsetCharset = {
		1, 1, 231, 2, 235, 4, 13, 3, 99, 1, 239, 10, 27, 2, 249, 3,
		253, 14, 109, 2, 267, 4, 272, 1, 300, 3, 305, 1, 314, 2, 158, 1,
		155, 1, 163, 1, 320, 7, 150, 1, 164, 1, 169, 1, 327, 20 };

	/**
	 * Buffer offsets of the String, Global Subr and CharStrings INDEXes, set once by parse() and
	 * read by every later lookup.
	 */
	private int stringIndex;
	private int gsubrIndex;
	private int charStringIndex;
	private int[] charset;			// glyph -> SID, or CID in a CID-keyed font
	private int[] localSubrIndexes;	// per font dict: the Private dict's Subrs INDEX, or -1
	private int[] fdSelect;			// glyph -> font dict; null unless CID-keyed

	// Type 2 charstring interpreter state
	private Path path;
	/**
	 * 48 slots, the Type 2 operand limit; run() and escape() drop pushes once sp reaches it.
	 */
	private float[] stack = new float[48];
	private int sp;
	/**
	 * Storage for the put and get operators; indices outside 0..31 are ignored by put and read as
	 * 0 by get.
	 */
	private float[] transientArray = new float[32];
	private float curX, curY;
	/**
	 * Stem hints counted across all stem operators of a glyph, needed to know how many mask bytes
	 * hintmask and cntrmask skip.
	 */
	private int nHints;
	/**
	 * Set by argBase after the first stem, move or endchar, so the optional advance width is
	 * skipped only once.
	 */
	private boolean widthDone;
	/**
	 * True while a subpath has been started by moveTo and not yet closed, so closePath closes each
	 * subpath exactly once.
	 */
	private boolean open;
	/**
	 * Stops an accented component's own four-operand endchar from starting another seac.
	 */
	private boolean inSeac;

	private FoFiType1C(byte[] buf, int len) {
		super(buf, len);
	}

	// Returns null if the data is not a CFF font this class can read.
	public static FoFiType1C make(byte[] buf, int len) {
		FoFiType1C ff = new FoFiType1C(buf, len);
		// Any parse failure yields null, so callers never see a half-filled font.
		return ff.parse() ? ff : null;
	}

	private boolean parse() {
		try {
			// Byte 2 of the header is its size, so this lands on the Name INDEX and skips past it
			// to the Top DICT INDEX.
			int pos = indexEnd(getU8(2));		// skips the header and the Name INDEX
			if (getU16BE(pos) < 1)
				return false;
			// Only the first Top DICT is read; entries 17, 15, 16 and 18 are CharStrings, charset,
			// Encoding and Private.
			double[][] top = readDict(indexItem(pos, 0), indexItem(pos, 1));
			// The String INDEX directly follows the Top DICT INDEX, and the Global Subr INDEX
			// follows it.
			stringIndex = indexEnd(pos);
			gsubrIndex = indexEnd(stringIndex);
			if (top[17] == null)
				return false;
			charStringIndex = (int) top[17][0];
			nGlyphs = getU16BE(charStringIndex);
			if (nGlyphs == 0)
				return false;

			// the glyph space to text space scale: 1 / FontMatrix[3]
			double[] fontMatrix = top[32 + 7];
			// With the default FontMatrix scale of 0.001, glyphBoxHeight becomes 1000 font units.
			double yScale = (fontMatrix != null) ? fontMatrix[3] : 0.001;
			// A ROS entry (12 30) marks a CID-keyed font, which needs FDArray (12 36) and FDSelect
			// (12 37).
			boolean isCID = top[32 + 30] != null;
			if (isCID) {
				if (top[32 + 36] == null || top[32 + 37] == null)
					return false;
				int fdArray = (int) top[32 + 36][0];
				int nFDs = getU16BE(fdArray);
				localSubrIndexes = new int[nFDs];
				for (int i = 0; i < nFDs; i++) {
					double[][] fd = readDict(indexItem(fdArray, i), indexItem(fdArray, i + 1));
					localSubrIndexes[i] = readPrivate(fd[18]);
					// a font dict's matrix is applied before the top one
					if (i == 0 && fd[32 + 7] != null)
						yScale = fd[32 + 7][3] * ((fontMatrix != null) ? fontMatrix[3] : 1);
				}
				// Glyphs in neither format stay on font dict 0, the array's default.
				fdSelect = new int[nGlyphs];
				int sel = (int) top[32 + 37][0];
				if (getU8(sel) == 0) {
					for (int g = 0; g < nGlyphs; g++)
						fdSelect[g] = getU8(sel + 1 + g);
				} else if (getU8(sel) == 3) {
					int nRanges = getU16BE(sel + 1);
					for (int r = 0; r < nRanges; r++) {
						// Each format 3 range is a 2-byte first glyph and a 1-byte font dict, and
						// it ends where the next range starts or at the sentinel that follows the
						// last range.
						int p = sel + 3 + 3 * r;
						int fd = getU8(p + 2);
						int next = getU16BE(p + 3);
						for (int g = getU16BE(p); g < next && g < nGlyphs; g++)
							fdSelect[g] = fd;
					}
				}
			} else {
				localSubrIndexes = new int[] { readPrivate(top[18]) };
			}
			glyphBoxHeight = (float) (1 / yScale);

			// An absent charset entry means offset 0, the ISOAdobe charset.
			readCharset((top[15] != null) ? (int) top[15][0] : 0);
			if (isCID) {
				int maxCID = 0;
				for (int g = 0; g < nGlyphs; g++)
					maxCID = Math.max(maxCID, charset[g]);
				charToGlyphTable = new int[maxCID + 1];
				// Walking down from the last glyph lets the lowest glyph win when two share a CID,
				// and glyph 0 is never stored, so unmapped CIDs stay 0 as well.
				for (int g = nGlyphs - 1; g > 0; g--)
					charToGlyphTable[charset[g]] = g;
			} else {
				glyphNameTable = new String[nGlyphs];
				for (int g = 0; g < nGlyphs; g++)
					glyphNameTable[g] = getSIDString(charset[g]);
				// Codes without a glyph keep 0, which is .notdef.
				readEncoding((top[16] != null) ? (int) top[16][0] : 0);
			}
		} catch (FoFiBoundsException e) {
			return false;
		}
		glyphPaths = new Path[nGlyphs];
		glyphPathLoaded = new boolean[nGlyphs];
		return true;
	}

	/***************************************************************************/
	// INDEX and DICT structures
	/***************************************************************************/

	// Returns the offset of item i of the INDEX at pos; item i ends where item i + 1 starts.
	private int indexItem(int pos, int i) throws FoFiBoundsException {
		int offSize = getU8(pos + 2);
		// Offsets are 1-based from the byte before the data; with count 2 and offSize 1 at pos
		// 100, the offsets sit at 103 to 105, data begins at 106, and offset 1 gives 100 + 2 + 3 +
		// 1 = 106.
		return pos + 2 + (getU16BE(pos) + 1) * offSize + getUVarBE(pos + 3 + i * offSize, offSize);
	}

	private int indexEnd(int pos) throws FoFiBoundsException {
		int count = getU16BE(pos);
		// An empty INDEX is only its 2-byte count, with no offSize or offsets.
		return (count == 0) ? pos + 2 : indexItem(pos, count);
	}

	/**
	 * Reads the DICT from start to end into operands by operator: entry op for the one-byte
	 * operators, 32 + op for the two-byte ones (12 op).
	 */
	private double[][] readDict(int start, int end) throws FoFiBoundsException {
		// 96 slots hold the one-byte operators 0 to 21 and the escaped ones up to 12 63; operators
		// beyond that are read but not stored.
		double[][] dict = new double[32 + 64][];
		double[] operands = new double[48];
		int n = 0;
		int pos = start;
		while (pos < end) {
			int b0 = getU8(pos);
			double v;
			if (b0 <= 21) {
				int op = b0;
				pos++;
				// Operator 12 is followed by a second byte, so 12 7 (FontMatrix) lands at entry
				// 39.
				if (b0 == 12)
					op = 32 + getU8(pos++);
				if (op < dict.length) {
					dict[op] = new double[n];
					// An operator takes every operand read since the previous operator, and a
					// repeated operator replaces the earlier one.
					System.arraycopy(operands, 0, dict[op], 0, n);
				}
				n = 0;
				continue;
			} else if (b0 == 28) {
				v = getS16BE(pos + 1);
				pos += 3;
			} else if (b0 == 29) {
				v = getS32BE(pos + 1);
				pos += 5;
			} else if (b0 == 30) {
				// real number: nibbles for digits, '.', 'E', 'E-' and '-', ended by 0xf
				StringBuilder s = new StringBuilder();
				int nibble = 0;
				// The loop moves on whole bytes, so an end nibble in the high half still consumes
				// that byte; bytes 0x2a 0x5f give "2.5".
				for (pos++; nibble != 0xf; pos++) {
					int b = getU8(pos);
					for (int k = 0; k < 2 && nibble != 0xf; k++) {
						nibble = (k == 0) ? b >> 4 : b & 0xf;
						if (nibble < 10)
							s.append((char) ('0' + nibble));
						else if (nibble == 0xa)
							s.append('.');
						else if (nibble == 0xb)
							s.append('E');
						else if (nibble == 0xc)
							s.append("E-");
						else if (nibble == 0xe)
							s.append('-');
					}
				}
				try {
					v = Double.parseDouble(s.toString());
				} catch (NumberFormatException e) {
					// A malformed real reads as 0 instead of failing the whole dict.
					v = 0;
				}
			} else if (b0 >= 32 && b0 <= 246) {
				// One-byte integers span -107 to 107.
				v = b0 - 139;
				pos++;
			} else if (b0 >= 247 && b0 <= 250) {
				// Two bytes give 108 to 1131; 247 followed by 0 is 108.
				v = (b0 - 247) * 256 + getU8(pos + 1) + 108;
				pos += 2;
			} else if (b0 >= 251 && b0 <= 254) {
				v = -(b0 - 251) * 256 - getU8(pos + 1) - 108;
				pos += 2;
			} else {
				pos++;		// reserved
				continue;
			}
			// Operands past 48 are dropped, but parsing goes on to the next operator.
			if (n < operands.length)
				operands[n++] = v;
		}
		return dict;
	}

	// Reads the Private dict given by {size, offset}; returns its local Subrs INDEX or -1.
	private int readPrivate(double[] sizeOffset) throws FoFiBoundsException {
		if (sizeOffset == null || sizeOffset.length < 2)
			return -1;
		int start = (int) sizeOffset[1];
		double[][] priv = readDict(start, start + (int) sizeOffset[0]);
		// The Subrs offset (entry 19) is relative to the start of the Private dict.
		return (priv[19] == null) ? -1 : start + (int) priv[19][0];
	}

	private String getSIDString(int sid) throws FoFiBoundsException {
		if (sid < 391) {
			if (standardStrings == null)
				standardStrings = standardStringList.split(" ");
			return standardStrings[sid];
		}
		sid -= 391;
		// A SID past the end of the String INDEX gives null, so a glyph name can be null.
		if (sid >= getU16BE(stringIndex))
			return null;
		int start = indexItem(stringIndex, sid);
		return getString(start, indexItem(stringIndex, sid + 1) - start);
	}

	/***************************************************************************/
	// charset and encoding
	/***************************************************************************/

	private void readCharset(int offset) throws FoFiBoundsException {
		charset = new int[nGlyphs];
		// Offsets 0, 1 and 2 name the predefined charsets; glyph 0 is always left at SID or CID 0.
		if (offset == 0) {
			// ISOAdobe: glyph g has SID g
			for (int g = 0; g < nGlyphs; g++)
				charset[g] = g;
		} else if (offset <= 2) {
			int[] runs = (offset == 1) ? expertCharset : expertSubsetCharset;
			int g = 1;
			for (int r = 0; r < runs.length; r += 2)
				for (int k = 0; k < runs[r + 1] && g < nGlyphs; k++)
					charset[g++] = runs[r] + k;
		} else {
			int format = getU8(offset);
			int pos = offset + 1;
			for (int g = 1; g < nGlyphs; ) {
				if (format == 0) {
					charset[g++] = getU16BE(pos);
					pos += 2;
				} else {
					// formats 1 and 2: a first SID and the count of those that follow it
					int first = getU16BE(pos);
					// A range covers nLeft + 1 SIDs: first 100 and nLeft 2 give 100, 101 and 102
					// to the next three glyphs.
					int nLeft = (format == 1) ? getU8(pos + 2) : getU16BE(pos + 2);
					pos += (format == 1) ? 3 : 4;
					for (int k = 0; k <= nLeft && g < nGlyphs; k++)
						charset[g++] = first + k;
				}
			}
		}
	}

	private int sidToGID(int sid) {
		// A linear search from glyph 1 that returns the lowest match, and 0 (.notdef) when the SID
		// is absent.
		for (int g = 1; g < nGlyphs; g++)
			if (charset[g] == sid)
				return g;
		return 0;
	}

	// Code -> SID of the Standard encoding, used by the accented characters of endchar.
	private static int standardEncodingSID(int code) {
		// Each run covers codes from its first code up to first code + count - 1, with SIDs rising
		// by 1 from its first SID; codes in no run give SID 0.
		for (int r = 0; r < standardEncoding.length; r += 3)
			if (code >= standardEncoding[r] && code < standardEncoding[r] + standardEncoding[r + 2])
				return standardEncoding[r + 1] + code - standardEncoding[r];
		return 0;
	}

	private void readEncoding(int offset) throws FoFiBoundsException {
		charToGlyphTable = new int[256];
		if (offset <= 1) {
			int[] runs = (offset == 0) ? standardEncoding : expertEncoding;
			for (int r = 0; r < runs.length; r += 3)
				for (int k = 0; k < runs[r + 2]; k++)
					charToGlyphTable[runs[r] + k] = sidToGID(runs[r + 1] + k);
			return;
		}
		int format = getU8(offset);
		int pos;
		// The low 7 bits select format 0 or 1; the high bit adds supplements after the main data.
		if ((format & 0x7f) == 0) {
			// codes of the glyphs from 1 on
			int nCodes = getU8(offset + 1);
			for (int i = 0; i < nCodes && i + 1 < nGlyphs; i++)
				charToGlyphTable[getU8(offset + 2 + i)] = i + 1;
			pos = offset + 2 + nCodes;
		} else {
			// ranges of codes given to the glyphs from 1 on
			int nRanges = getU8(offset + 1);
			int g = 1;
			for (int r = 0; r < nRanges; r++) {
				int first = getU8(offset + 2 + 2 * r);
				int nLeft = getU8(offset + 3 + 2 * r);
				// Ranges give consecutive glyphs: {65, 2} then maps codes 65, 66 and 67 to glyphs
				// 1, 2 and 3.
				for (int k = 0; k <= nLeft && first + k < 256 && g < nGlyphs; k++)
					charToGlyphTable[first + k] = g++;
			}
			pos = offset + 2 + 2 * nRanges;
		}
		// Supplements may override codes already set, and a missing SID maps the code to glyph 0.
		if ((format & 0x80) != 0) {
			// supplements: further codes for glyphs given by SID
			int nSups = getU8(pos);
			for (int i = 0; i < nSups; i++)
				charToGlyphTable[getU8(pos + 1 + 3 * i)] = sidToGID(getU16BE(pos + 2 + 3 * i));
		}
	}

	/***************************************************************************/
	// Type 2 charstrings
	/***************************************************************************/

	public void loadGlyphPath(int gid) {
		// Each glyph starts from a fresh Path, origin, stack and hint count, since the fields are
		// shared with the previous glyph.
		path = new Path();
		curX = curY = 0;
		sp = 0;
		nHints = 0;
		widthDone = false;
		open = false;
		inSeac = false;
		try {
			int fd = (fdSelect == null) ? 0 : fdSelect[gid];
			// A font dict without a Private Subrs INDEX gives -1, which makes callsubr stop the
			// charstring.
			int subrs = (fd < localSubrIndexes.length) ? localSubrIndexes[fd] : -1;
			run(indexItem(charStringIndex, gid), indexItem(charStringIndex, gid + 1), subrs, 0);
		} catch (FoFiBoundsException e) {
			// a damaged charstring keeps the outline drawn so far
		}
		closePath();
		// An empty outline is cached as null but still marked loaded, so it is not interpreted
		// again.
		glyphPaths[gid] = path.isEmpty() ? null : path;
		glyphPathLoaded[gid] = true;
		path = null;
	}

	private static int subrBias(int count) {
		// Subroutine numbers are stored minus this bias: with 200 subrs, an operand of -107
		// selects subr 0.
		return (count < 1240) ? 107 : (count < 33900) ? 1131 : 32768;
	}

	/**
	 * Runs the charstring from pos to end. Returns true once endchar has ended the glyph, false
	 * at a subroutine's return or end.
	 */
	private boolean run(int pos, int end, int subrs, int depth) throws FoFiBoundsException {
		float[] s = stack;
		while (pos < end) {
			int b0 = getU8(pos++);
			// Bytes 32 to 255 and 28 are operands; everything else is an operator.
			if (b0 >= 32 || b0 == 28) {
				float v;
				if (b0 == 28) {
					v = getS16BE(pos);
					pos += 2;
				} else if (b0 <= 246) {
					v = b0 - 139;
				} else if (b0 <= 250) {
					v = (b0 - 247) * 256 + getU8(pos++) + 108;
				} else if (b0 <= 254) {
					v = -(b0 - 251) * 256 - getU8(pos++) - 108;
				} else {
					// Byte 255 is a 16.16 fixed value: 0x00018000 gives 1.5.
					v = getS32BE(pos) / 65536f;		// 16.16 fixed
					pos += 4;
				}
				if (sp < s.length)
					s[sp++] = v;
				continue;
			}
			int i, b;
			switch (b0) {
			case 1:			// hstem
			case 3:			// vstem
			case 18:		// hstemhm
			case 23:		// vstemhm
				// An odd operand count means the advance width came first and is skipped.
				b = argBase(sp % 2 == 1);
				nHints += (sp - b) / 2;
				break;
			case 19:		// hintmask
			case 20:		// cntrmask
				// values left on the stack are vstem hints
				b = argBase(sp % 2 == 1);
				nHints += (sp - b) / 2;
				// The mask has one bit per hint, rounded up to whole bytes: 9 hints take 2 bytes.
				pos += (nHints + 7) / 8;
				break;
			case 21:		// rmoveto
				b = argBase(sp > 2);
				moveTo(s[b], s[b + 1]);
				break;
			case 22:		// hmoveto
				b = argBase(sp > 1);
				moveTo(s[b], 0);
				break;
			case 4:			// vmoveto
				b = argBase(sp > 1);
				moveTo(0, s[b]);
				break;
			case 5:			// rlineto
				for (i = 0; i + 2 <= sp; i += 2)
					lineTo(s[i], s[i + 1]);
				break;
			case 6:			// hlineto
			case 7:			// vlineto
				for (i = 0; i < sp; i++) {
					// hlineto starts horizontal and vlineto vertical, then they alternate: hlineto
					// 10 20 draws dx 10, then dy 20.
					if ((i % 2 == 0) == (b0 == 6))
						lineTo(s[i], 0);
					else
						lineTo(0, s[i]);
				}
				break;
			case 8:			// rrcurveto
				for (i = 0; i + 6 <= sp; i += 6)
					curveTo(s[i], s[i + 1], s[i + 2], s[i + 3], s[i + 4], s[i + 5]);
				break;
			case 24:		// rcurveline
				for (i = 0; i + 6 <= sp - 2; i += 6)
					curveTo(s[i], s[i + 1], s[i + 2], s[i + 3], s[i + 4], s[i + 5]);
				if (i + 2 <= sp)
					lineTo(s[i], s[i + 1]);
				break;
			case 25:		// rlinecurve
				for (i = 0; i + 2 <= sp - 6; i += 2)
					lineTo(s[i], s[i + 1]);
				if (i + 6 <= sp)
					curveTo(s[i], s[i + 1], s[i + 2], s[i + 3], s[i + 4], s[i + 5]);
				break;
			case 26:		// vvcurveto
				// An odd count puts an extra first delta ahead of the first curve only; later
				// curves take 0 there.
				i = sp % 2;
				for (float dx1 = (i == 1) ? s[0] : 0; i + 4 <= sp; i += 4, dx1 = 0)
					curveTo(dx1, s[i], s[i + 1], s[i + 2], 0, s[i + 3]);
				break;
			case 27:		// hhcurveto
				i = sp % 2;
				for (float dy1 = (i == 1) ? s[0] : 0; i + 4 <= sp; i += 4, dy1 = 0)
					curveTo(s[i], dy1, s[i + 1], s[i + 2], s[i + 3], 0);
				break;
			case 30:		// vhcurveto
			case 31:		// hvcurveto
				// curves start alternately horizontal and vertical; the last may take a fifth value
				boolean horiz = (b0 == 31);
				for (i = 0; i + 4 <= sp; i += 4, horiz = !horiz) {
					// Only a group with exactly five values left uses the fifth as the final delta
					// that would otherwise be 0.
					float last = (sp - i == 5) ? s[i + 4] : 0;
					if (horiz)
						curveTo(s[i], 0, s[i + 1], s[i + 2], last, s[i + 3]);
					else
						curveTo(0, s[i], s[i + 1], s[i + 2], s[i + 3], last);
				}
				break;
			case 10:		// callsubr
			case 29:		// callgsubr
				int index = (b0 == 10) ? subrs : gsubrIndex;
				// A missing Subrs INDEX, an empty stack or nesting of 10 levels ends the
				// charstring.
				if (sp < 1 || index < 0 || depth >= 10)
					return false;
				int count = getU16BE(index);
				int n = (int) s[--sp] + subrBias(count);
				if (n < 0 || n >= count)
					return false;
				// The subroutine shares the stack and pen, and an endchar inside it ends the
				// caller too.
				if (run(indexItem(index, n), indexItem(index, n + 1), subrs, depth + 1))
					return true;
				// continue skips the stack clear below, so values a subroutine leaves are used by
				// the caller's next operator.
				continue;
			case 11:		// return
				// Returning without clearing sp leaves operands for the caller, as callsubr
				// expects.
				return false;
			case 14:		// endchar
				// One or five operands mean the first is the width; four remaining ones are seac
				// arguments, honoured only outside CID-keyed fonts and not inside another seac.
				b = argBase(sp == 1 || sp == 5);
				if (sp - b == 4 && !inSeac && fdSelect == null)
					seac(s[b], s[b + 1], (int) s[b + 2], (int) s[b + 3]);
				closePath();
				sp = 0;
				return true;
			case 12:
				if (escape(getU8(pos++)))
					continue;
				// Path and hint operators fall through here to clear the stack; arithmetic ones
				// continue to keep it.
				break;
			}
			// Unknown one-byte operators also clear the stack.
			sp = 0;
		}
		return false;
	}

	/**
	 * Runs a two-byte operator. Returns true for the arithmetic and storage operators, which leave
	 * the stack in place.
	 */
	private boolean escape(int op) {
		float[] s = stack;
		float a;
		switch (op) {
		case 35:		// flex
			if (sp >= 12) {
				curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
				// The flex depth operand is ignored, so both curves are always drawn.
				curveTo(s[6], s[7], s[8], s[9], s[10], s[11]);
			}
			return false;
		case 34:		// hflex
			if (sp >= 7) {
				curveTo(s[0], 0, s[1], s[2], s[3], 0);
				// The second curve's -s[2] returns the pen to the starting height.
				curveTo(s[4], 0, s[5], -s[2], s[6], 0);
			}
			return false;
		case 36:		// hflex1
			if (sp >= 9) {
				curveTo(s[0], s[1], s[2], s[3], s[4], 0);
				// The last dy cancels the three earlier ones, so the curve ends at its starting
				// height.
				curveTo(s[5], 0, s[6], s[7], s[8], -(s[1] + s[3] + s[7]));
			}
			return false;
		case 37:		// flex1: the last point is on the line the larger of dx and dy keeps
			if (sp >= 11) {
				float dx = s[0] + s[2] + s[4] + s[6] + s[8];
				float dy = s[1] + s[3] + s[5] + s[7] + s[9];
				curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
				if (Math.abs(dx) > Math.abs(dy))
					curveTo(s[6], s[7], s[8], s[9], s[10], -dy);
				else
					curveTo(s[6], s[7], s[8], s[9], -dx, s[10]);
			}
			return false;
		}
		if (op == 5 || op == 9 || op == 14 || op == 18 || op == 21 || op == 26 || op == 27 || op == 29) {
			// one operand
			if (sp < 1)
				return true;
			a = s[sp - 1];
			switch (op) {
			case 5: s[sp - 1] = (a == 0) ? 1 : 0; break;		// not
			case 9: s[sp - 1] = Math.abs(a); break;				// abs
			case 14: s[sp - 1] = -a; break;						// neg
			case 18: sp--; break;								// drop
			case 21:											// get
				s[sp - 1] = ((int) a >= 0 && (int) a < 32) ? transientArray[(int) a] : 0;
				break;
			case 26: s[sp - 1] = (float) Math.sqrt(a); break;	// sqrt
			case 27: if (sp < s.length) s[sp++] = a; break;		// dup
			case 29:											// index
				// Negative indices act like 0: stack 5 7 1 becomes 5 7 5.
				int j = Math.max(0, (int) a);
				s[sp - 1] = (sp - 2 - j >= 0) ? s[sp - 2 - j] : 0;
				break;
			}
			return true;
		}
		if (op == 3 || op == 4 || op == 10 || op == 11 || op == 12 || op == 15 || op == 20 || op == 24
				|| op == 28 || op == 30) {
			// two operands
			if (sp < 2)
				return true;
			a = s[sp - 2];
			float b = s[sp - 1];
			switch (op) {
			case 3: s[sp - 2] = (a != 0 && b != 0) ? 1 : 0; break;	// and
			case 4: s[sp - 2] = (a != 0 || b != 0) ? 1 : 0; break;	// or
			case 10: s[sp - 2] = a + b; break;						// add
			case 11: s[sp - 2] = a - b; break;						// sub
			// Division by 0 yields an infinity or NaN, as float arithmetic gives.
			case 12: s[sp - 2] = a / b; break;						// div
			case 15: s[sp - 2] = (a == b) ? 1 : 0; break;			// eq
			case 24: s[sp - 2] = a * b; break;						// mul
			case 20:												// put
				if ((int) b >= 0 && (int) b < 32)
					transientArray[(int) b] = a;
				// put consumes both operands: this decrement plus the shared one below.
				sp--;
				break;
			case 28: s[sp - 2] = b; s[sp - 1] = a; return true;	// exch
			case 30:												// roll
				int n = (int) a, j = (int) b;
				sp -= 2;
				if (n > 0 && n <= sp) {
					float[] t = new float[n];
					for (int k = 0; k < n; k++)
						t[((k + j) % n + n) % n] = s[sp - n + k];
					System.arraycopy(t, 0, s, sp - n, n);
				}
				return true;
			}
			sp--;
			return true;
		}
		if (op == 22) {		// ifelse
			if (sp >= 4) {
				// For s1 s2 v1 v2, leaves s2 when v1 > v2 and s1 otherwise.
				if (s[sp - 2] > s[sp - 1])
					s[sp - 4] = s[sp - 3];
				sp -= 3;
			}
			return true;
		}
		if (op == 23) {		// random, in (0, 1]
			if (sp < s.length)
				s[sp++] = (float) (1 - Math.random());
			return true;
		}
		// Unknown escape operators clear the stack like path operators.
		return false;
	}

	// index of the first operand: skips the advance width that may precede the first stem or move
	private int argBase(boolean hasWidth) {
		// Only the first width-bearing operator of a charstring can skip a value.
		int b = (!widthDone && hasWidth) ? 1 : 0;
		widthDone = true;
		return b;
	}

	/**
	 * endchar with four operands: the base and accent characters, by Standard encoding code, with
	 * the accent offset by (adx, ady) from the base origin.
	 */
	private void seac(float adx, float ady, int bchar, int achar) throws FoFiBoundsException {
		// Codes map through the Standard encoding to SIDs and then to glyphs; an unknown code
		// gives glyph 0, which is not drawn.
		int[] glyphs = { sidToGID(standardEncodingSID(bchar)), sidToGID(standardEncodingSID(achar)) };
		int subrs = localSubrIndexes[0];
		inSeac = true;
		for (int k = 0; k < 2; k++) {
			closePath();
			// The base is drawn at the origin and the accent offset by (adx, ady), each with its
			// own width and hint state.
			curX = (k == 0) ? 0 : adx;
			curY = (k == 0) ? 0 : ady;
			sp = 0;
			nHints = 0;
			widthDone = false;
			if (glyphs[k] > 0)
				run(indexItem(charStringIndex, glyphs[k]), indexItem(charStringIndex, glyphs[k] + 1), subrs, 0);
		}
	}

	private void closePath() {
		if (open)
			path.close();
		open = false;
	}

	private void moveTo(float dx, float dy) {
		closePath();
		curX += dx;
		// All path operators take deltas from the current point, kept in curX and curY across
		// subpaths.
		curY += dy;
		path.moveTo(curX, curY);
		open = true;
	}

	private void lineTo(float dx, float dy) {
		curX += dx;
		curY += dy;
		path.lineTo(curX, curY);
	}

	private void curveTo(float dx1, float dy1, float dx2, float dy2, float dx3, float dy3) {
		float x1 = curX + dx1, y1 = curY + dy1;
		// Each control point is relative to the previous one: from (0, 0), deltas 10 0 10 10 0 10
		// give (10, 0), (20, 10) and (20, 20).
		float x2 = x1 + dx2, y2 = y1 + dy2;
		curX = x2 + dx3;
		curY = y2 + dy3;
		path.cubicTo(x1, y1, x2, y2, curX, curY);
	}
}
