/*
 * Parses a TrueType font held by FoFiBase and turns its glyphs into Android Paths. parse reads the
 * table directory, head, maxp and the cmap records once, and names the glyphs from post.
 * mapCodeToGID and mapNameToGID then turn character codes or glyph names into glyph indexes.
 * loadGlyphPath fills the inherited glyphPaths cache for one glyph by walking loca and glyf,
 * recursing through composite glyphs. Each step catches FoFiBoundsException from the getters, then
 * either fails or keeps what it has read.
 */
package com.cylevex.reader.fofi;

import android.graphics.Path;

import com.cylevex.reader.pdf.GlobalParams;
import com.cylevex.reader.pdf.PDFStream;

import java.util.Hashtable;

/**
 * A TrueType font file: table directory, cmaps, post glyph names and glyf outlines. Outlines are
 * built as Paths in font units with y up; glyphBoxHeight is the head table's units per em.
 */
public class FoFiTrueType extends FoFiBase {
	// the 258 glyph names of the standard Macintosh glyph order (post formats 1, 2 and 2.5)
	private static final String macGlyphNames =
		".notdef .null nonmarkingreturn space exclam quotedbl numbersign dollar percent ampersand " +
		"quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two three four " +
		"five six seven eight nine colon semicolon less equal greater question at A B C D E F G H I J K L " +
		"M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore grave a b " +
		"c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde Adieresis " +
		"Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex adieresis atilde " +
		"aring ccedilla eacute egrave ecircumflex edieresis iacute igrave icircumflex idieresis ntilde " +
		"oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis dagger degree " +
		"cent sterling section bullet paragraph germandbls registered copyright trademark acute dieresis " +
		"notequal AE Oslash infinity plusminus lessequal greaterequal yen mu partialdiff summation " +
		"product pi integral ordfeminine ordmasculine Omega ae oslash questiondown exclamdown logicalnot " +
		"radical florin approxequal Delta guillemotleft guillemotright ellipsis nonbreakingspace Agrave " +
		"Atilde Otilde OE oe endash emdash quotedblleft quotedblright quoteleft quoteright divide lozenge " +
		"ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi fl daggerdbl " +
		"periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex Aacute Edieresis " +
		"Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex apple Ograve Uacute Ucircumflex " +
		"Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla hungarumlaut ogonek caron " +
		"Lslash lslash Scaron scaron Zcaron zcaron brokenbar Eth eth Yacute yacute Thorn thorn minus " +
		"multiply onesuperior twosuperior threesuperior onehalf onequarter threequarters franc Gbreve " +
		"gbreve Idotaccent Scedilla scedilla Cacute cacute Ccaron ccaron dcroat";
	/**
	 * The names are split from macGlyphNames on first use and shared by all fonts.
	 */
	private static String[] macNames;

	// Composite glyphs nest at most this deep, so a glyph that refers to itself ends.
	private static final int maxCompositeDepth = 8;

	private int locaOffset;
	private int glyfOffset;
	/**
	 * True when loca holds 32-bit offsets; false when it holds 16-bit offsets stored halved.
	 */
	private boolean longLoca;
	private int[] cmapPlatforms;
	private int[] cmapEncodings;
	/**
	 * These are absolute offsets of each cmap subtable, with the cmap table's own offset already
	 * added.
	 */
	private int[] cmapOffsets;
	/**
	 * Maps a glyph name to the lowest glyph index with that name, taken from post.
	 */
	private Hashtable<String, Integer> nameToGID;

	/**
	 * Glyph data can be read only once init() succeeds.
	 */
	public FoFiTrueType(PDFStream str) {
		super(str);
	}

	private FoFiTrueType(byte[] buf, int len) {
		super(buf, len);
	}

	/**
	 * Returns null when the data is not a usable TrueType font, e.g. the zero bytes of a built-in
	 * font whose data is missing.
	 */
	public static FoFiTrueType make(byte[] buf, int len) {
		FoFiTrueType ff = new FoFiTrueType(buf, len);
		return ff.parse() ? ff : null;
	}

	/**
	 * embFontStr is buffered with the inherited bufferEmbFontFile, and parse runs only if that
	 * succeeds.
	 */
	public boolean init() {
		return bufferEmbFontFile(embFontStr) && parse();
	}

	// Reads the tables that every later lookup needs; false if head, maxp, loca or glyf is missing.
	private boolean parse() {
		int head = -1, maxp = -1, cmap = -1, post = -1;
		locaOffset = glyfOffset = -1;
		try {
			// Offset 4 holds numTables. The 16-byte directory records start at offset 12 and hold
			// tag, checksum, offset and length.
			int nTables = getU16BE(4);
			for (int i = 0; i < nTables; i++) {
				int pos = 12 + 16 * i;
				int tag = getU32BE(pos);
				int offset = getU32BE(pos + 8);
				if (tag == 0x68656164) head = offset;			// 'head'
				else if (tag == 0x6d617870) maxp = offset;		// 'maxp'
				else if (tag == 0x6c6f6361) locaOffset = offset;	// 'loca'
				else if (tag == 0x676c7966) glyfOffset = offset;	// 'glyf'
				else if (tag == 0x636d6170) cmap = offset;		// 'cmap'
				else if (tag == 0x706f7374) post = offset;		// 'post'
			}
			if (head < 0 || maxp < 0 || locaOffset < 0 || glyfOffset < 0)
				return false;
			// unitsPerEm sits at offset 18 of head.
			glyphBoxHeight = getU16BE(head + 18);
			// low 32 bits of the 64-bit created and modified times
			creationDate = getU32BE(head + 24);
			modifiedDate = getU32BE(head + 32);
			// This is indexToLocFormat; a nonzero value selects the long loca format.
			longLoca = getS16BE(head + 50) != 0;
			nGlyphs = getU16BE(maxp + 4);
			// A font with no glyphs is rejected, so glyph 0 always exists as the fallback that the
			// mapping methods return.
			if (nGlyphs == 0)
				return false;

			// Without a cmap table the arrays are empty, and findCmap always returns -1.
			int nCmaps = (cmap < 0) ? 0 : getU16BE(cmap + 2);
			cmapPlatforms = new int[nCmaps];
			cmapEncodings = new int[nCmaps];
			cmapOffsets = new int[nCmaps];
			for (int i = 0; i < nCmaps; i++) {
				cmapPlatforms[i] = getU16BE(cmap + 4 + 8 * i);
				cmapEncodings[i] = getU16BE(cmap + 6 + 8 * i);
				// Subtable offsets are relative to the cmap table. They are stored as absolute
				// offsets so mapCodeToGID can read them directly.
				cmapOffsets[i] = cmap + getU32BE(cmap + 8 + 8 * i);
			}
		} catch (FoFiBoundsException e) {
			return false;
		}

		// The table is always created, so mapNameToGID works even for fonts with no post table.
		nameToGID = new Hashtable<String, Integer>();
		if (post >= 0)
			readPostNames(post);
		glyphPaths = new Path[nGlyphs];
		// This per-glyph cache is filled lazily by loadGlyphPath.
		glyphPathLoaded = new boolean[nGlyphs];
		return true;
	}

	// Fills glyphNameTable from the post table; a bad table leaves the names read so far.
	private void readPostNames(int post) {
		if (macNames == null)
			macNames = macGlyphNames.split(" ");
		try {
			int format = getU32BE(post);
			if (format == 0x00010000) {
				glyphNameTable = new String[nGlyphs];
				// Format 1 names the glyphs in the standard order, so only the first 258 glyphs
				// get names.
				for (int i = 0; i < nGlyphs && i < 258; i++)
					glyphNameTable[i] = macNames[i];
			} else if (format == 0x00020000) {
				// The post table's glyph count follows its 32-byte header, and the 16-bit name
				// indexes start at offset 34.
				int count = getU16BE(post + 32);
				int n = Math.min(nGlyphs, count);
				glyphNameTable = new String[nGlyphs];
				// the Pascal strings follow the index array, in order
				int pos = post + 34 + 2 * count;
				String[] names = new String[count];
				int nNames = 0;
				for (int i = 0; i < n; i++) {
					int index = getU16BE(post + 34 + 2 * i);
					if (index < 258) {
						glyphNameTable[i] = macNames[index];
					} else {
						index -= 258;
						// Strings are read only as far as the highest index needed so far. Index
						// 260 means names[2], so three strings are read if none were read before.
						while (nNames <= index && nNames < count) {
							int len = getU8(pos);
							names[nNames++] = getString(pos + 1, len);
							pos += len + 1;
						}
						// An index past the strings present leaves the glyph unnamed.
						if (index < nNames)
							glyphNameTable[i] = names[index];
					}
				}
			} else if (format == 0x00025000) {
				glyphNameTable = new String[nGlyphs];
				for (int i = 0; i < nGlyphs; i++) {
					// Format 2.5 stores a signed byte offset for each glyph: glyph 5 with offset 2
					// takes standard name 7.
					int index = i + getS8(post + 34 + i);
					if (index >= 0 && index < 258)
						glyphNameTable[i] = macNames[index];
				}
			}
		} catch (FoFiBoundsException e) {
		}
		// The loop walks downwards, so a lower index overwrites a higher one that has the same
		// name.
		if (glyphNameTable != null) {
			// the first glyph of a name wins
			for (int i = nGlyphs - 1; i >= 0; i--)
				if (glyphNameTable[i] != null)
					nameToGID.put(glyphNameTable[i], i);
		}
	}

	public int getNumCmaps() {
		return cmapOffsets.length;
	}

	public int getCmapPlatform(int i) {
		return cmapPlatforms[i];
	}

	public int getCmapEncoding(int i) {
		return cmapEncodings[i];
	}

	// Returns the index of the cmap with the given platform and encoding, or -1.
	public int findCmap(int platform, int encoding) {
		for (int i = 0; i < cmapOffsets.length; i++)
			if (cmapPlatforms[i] == platform && cmapEncodings[i] == encoding)
				return i;
		return -1;
	}

	/**
	 * Maps a code through cmap i (formats 0, 4, 6 and 12). Returns 0 for an unmapped code and for
	 * a glyph index past the font's glyphs, so every result indexes glyphPaths.
	 */
	public int mapCodeToGID(int i, int code) {
		int pos = cmapOffsets[i];
		int gid = 0;
		try {
			switch (getU16BE(pos)) {
			case 0:
				if (code >= 0 && code < 256)
					gid = getU8(pos + 6 + code);
				break;
			case 4: {
				// The endCode array starts at offset 14. The search leaves lo on the first segment
				// whose endCode is at least code.
				int segCountX2 = getU16BE(pos + 6);
				// binary search for the first segment whose endCode >= code
				int lo = 0, hi = segCountX2 / 2 - 1;
				while (lo < hi) {
					int mid = (lo + hi) / 2;
					if (getU16BE(pos + 14 + 2 * mid) < code)
						lo = mid + 1;
					else
						hi = mid;
				}
				int seg = 2 * lo;
				// hi is -1 when the table has no segments; a code past the last endCode also maps
				// to 0.
				if (hi < 0 || getU16BE(pos + 14 + seg) < code)
					break;
				// The startCode, idDelta and idRangeOffset arrays follow endCode and a 2-byte pad,
				// each segCountX2 bytes long.
				int start = getU16BE(pos + 16 + segCountX2 + seg);
				if (code < start)
					break;
				int delta = getU16BE(pos + 16 + 2 * segCountX2 + seg);
				int rangeOffsetPos = pos + 16 + 3 * segCountX2 + seg;
				int rangeOffset = getU16BE(rangeOffsetPos);
				if (rangeOffset == 0) {
					// idDelta is added modulo 65536: code 65 with delta 65507 gives 65572 & 0xffff
					// = 36.
					gid = (code + delta) & 0xffff;
				} else {
					// idRangeOffset counts bytes from its own position into the glyph index array,
					// which is why the address is built from rangeOffsetPos.
					gid = getU16BE(rangeOffsetPos + rangeOffset + 2 * (code - start));
					// A glyph index of 0 from the array means missing and is not shifted by delta.
					if (gid != 0)
						gid = (gid + delta) & 0xffff;
				}
				break;
			}
			case 6: {
				int first = getU16BE(pos + 6);
				// firstCode is at offset 6, entryCount at 8, and the glyph indexes start at 10.
				if (code >= first && code - first < getU16BE(pos + 8))
					gid = getU16BE(pos + 10 + 2 * (code - first));
				break;
			}
			case 12: {
				// nGroups is at offset 12; each 12-byte group holds a start code, an end code and
				// a start glyph.
				int lo = 0, hi = getU32BE(pos + 12) - 1;
				while (lo <= hi) {
					// The unsigned shift keeps the midpoint correct if lo + hi overflows.
					int mid = (lo + hi) >>> 1;
					int group = pos + 16 + 12 * mid;
					if (code < getU32BE(group))
						hi = mid - 1;
					else if (code > getU32BE(group + 4))
						lo = mid + 1;
					else {
						gid = getU32BE(group + 8) + code - getU32BE(group);
						// This break leaves only the search loop; the switch ends at the next
						// break.
						break;
					}
				}
				break;
			}
			}
		} catch (FoFiBoundsException e) {
			return 0;
		}
		// This also catches format 12 and delta results that fall outside the font's glyphs.
		return (gid < 0 || gid >= nGlyphs) ? 0 : gid;
	}

	/**
	 * Looks the name up in the post glyph names, then maps it to Unicode and through a Unicode
	 * cmap. Returns 0 when neither finds it.
	 */
	public int mapNameToGID(String name) {
		Integer gid = nameToGID.get(name);
		if (gid != null)
			return gid.intValue();
		int u = GlobalParams.obj.mapNameToUnicode(name);
		if (u == 0)
			return 0;
		// The Windows Unicode BMP cmap (3,1) is preferred; otherwise the first platform-0 Unicode
		// cmap is used.
		int i = findCmap(3, 1);
		for (int j = 0; i < 0 && j < cmapOffsets.length; j++)
			if (cmapPlatforms[j] == 0)
				i = j;
		return (i < 0) ? 0 : mapCodeToGID(i, u);
	}

	/**
	 * gid must be below nGlyphs, the size of both cache arrays. A glyph with no outline is cached
	 * as null but still marked loaded, so it is not parsed again.
	 */
	public void loadGlyphPath(int gid) {
		Path path = new Path();
		try {
			// The identity matrix keeps the outline in font units.
			addGlyph(path, gid, new float[] { 1, 0, 0, 1, 0, 0 }, 0);
		} catch (FoFiBoundsException e) {
			// a damaged glyph keeps the contours read so far
		}
		glyphPaths[gid] = path.isEmpty() ? null : path;
		glyphPathLoaded[gid] = true;
	}

	private int glyphOffset(int gid) throws FoFiBoundsException {
		// Short entries hold the offset divided by 2, so a stored 100 means byte 200 of glyf.
		return longLoca ? getU32BE(locaOffset + 4 * gid) : 2 * getU16BE(locaOffset + 2 * gid);
	}

	// Adds glyph gid to the path, each point (x, y) placed at (m0 x + m2 y + m4, m1 x + m3 y + m5).
	private void addGlyph(Path path, int gid, float[] m, int depth) throws FoFiBoundsException {
		if (gid < 0 || gid >= nGlyphs)
			return;
		int start = glyphOffset(gid);
		// loca has an entry for gid + 1; equal offsets mark a glyph with no outline.
		if (glyphOffset(gid + 1) <= start)
			return;		// no outline
		int pos = glyfOffset + start;
		int nContours = getS16BE(pos);
		// Skips numberOfContours and the four 16-bit bounding box values.
		pos += 10;
		// Past maxCompositeDepth, a composite's components are dropped without an error.
		if (nContours < 0) {
			// composite glyph: each component with its own offset and scale
			if (depth >= maxCompositeDepth)
				return;
			int flags;
			do {
				flags = getU16BE(pos);
				int component = getU16BE(pos + 2);
				pos += 4;
				float dx = 0, dy = 0;
				// When ARGS_ARE_XY_VALUES is clear, the arguments are point numbers; they are
				// skipped and the offset stays 0.
				if ((flags & 0x0001) != 0) {		// ARG_1_AND_2_ARE_WORDS
					if ((flags & 0x0002) != 0) {	// ARGS_ARE_XY_VALUES
						dx = getS16BE(pos);
						dy = getS16BE(pos + 2);
					}
					pos += 4;
				} else {
					if ((flags & 0x0002) != 0) {
						dx = getS8(pos);
						dy = getS8(pos + 1);
					}
					pos += 2;
				}
				float a = 1, b = 0, c = 0, d = 1;
				if ((flags & 0x0008) != 0) {		// WE_HAVE_A_SCALE
					// These are F2Dot14 values: 16384 is 1.0, so 8192 scales by 0.5.
					a = d = getS16BE(pos) / 16384f;
					pos += 2;
				} else if ((flags & 0x0040) != 0) {	// WE_HAVE_AN_X_AND_Y_SCALE
					a = getS16BE(pos) / 16384f;
					d = getS16BE(pos + 2) / 16384f;
					pos += 4;
				} else if ((flags & 0x0080) != 0) {	// WE_HAVE_A_TWO_BY_TWO
					a = getS16BE(pos) / 16384f;
					b = getS16BE(pos + 2) / 16384f;
					c = getS16BE(pos + 4) / 16384f;
					d = getS16BE(pos + 6) / 16384f;
					pos += 8;
				}
				// The component's transform is composed with the parent's m, so nested offsets and
				// scales apply from inner to outer.
				float[] cm = new float[] {
					m[0] * a + m[2] * b, m[1] * a + m[3] * b,
					m[0] * c + m[2] * d, m[1] * c + m[3] * d,
					m[0] * dx + m[2] * dy + m[4], m[1] * dx + m[3] * dy + m[5] };
				addGlyph(path, component, cm, depth + 1);
			} while ((flags & 0x0020) != 0);		// MORE_COMPONENTS
			return;
		}

		// simple glyph: contour end points, instructions, flags, x and y coordinates
		int[] endPts = new int[nContours];
		for (int i = 0; i < nContours; i++)
			endPts[i] = getU16BE(pos + 2 * i);
		int nPoints = (nContours == 0) ? 0 : endPts[nContours - 1] + 1;
		pos += 2 * nContours;
		// Skips the 16-bit instruction length and then the instructions themselves.
		pos += 2 + getU16BE(pos);
		int[] flags = new int[nPoints];
		for (int i = 0; i < nPoints; ) {
			int f = getU8(pos++);
			// With REPEAT (0x08) set, the next byte says how many more points share this flag, so
			// a flag followed by 3 covers four points.
			int repeat = ((f & 0x08) != 0) ? getU8(pos++) : 0;
			for (int r = 0; r <= repeat && i < nPoints; r++)
				flags[i++] = f;
		}
		int[] xs = new int[nPoints];
		int[] ys = new int[nPoints];
		int v = 0;
		for (int i = 0; i < nPoints; i++) {
			// short: one byte whose sign is set by the same-or-positive bit; long: two bytes,
			// unless that bit says the coordinate repeats
			if ((flags[i] & 0x02) != 0)
				v += ((flags[i] & 0x10) != 0) ? getU8(pos++) : -getU8(pos++);
			else if ((flags[i] & 0x10) == 0) {
				v += getS16BE(pos);
				pos += 2;
			}
			xs[i] = v;
		}
		v = 0;
		for (int i = 0; i < nPoints; i++) {
			// Y coordinates use bits 0x04 and 0x20 the way x uses 0x02 and 0x10.
			if ((flags[i] & 0x04) != 0)
				v += ((flags[i] & 0x20) != 0) ? getU8(pos++) : -getU8(pos++);
			else if ((flags[i] & 0x20) == 0) {
				v += getS16BE(pos);
				pos += 2;
			}
			ys[i] = v;
		}

		float[] px = new float[nPoints];
		float[] py = new float[nPoints];
		for (int i = 0; i < nPoints; i++) {
			// Points are transformed before the contours are built, so composite components land
			// in place.
			px[i] = m[0] * xs[i] + m[2] * ys[i] + m[4];
			py[i] = m[1] * xs[i] + m[3] * ys[i] + m[5];
		}
		int first = 0;
		for (int k = 0; k < nContours; k++) {
			int last = endPts[k];
			// An end point that is not past the previous contour's end is skipped instead of being
			// read backwards.
			if (last < first)
				continue;
			addContour(path, px, py, flags, first, last);
			first = last + 1;
		}
	}

	/**
	 * Adds one quadratic contour: between two off-curve points lies an implied on-curve point
	 * at their middle.
	 */
	private static void addContour(Path path, float[] px, float[] py, int[] flags, int first, int last) {
		int n = last - first + 1;
		// start at an on-curve point, or at the middle of the first two off-curve points
		int s = 0;
		// Looks for the first on-curve point, marked by flag bit 0x01.
		while (s < n && (flags[first + s] & 0x01) == 0)
			s++;
		float startX, startY;
		if (s < n) {
			startX = px[first + s];
			startY = py[first + s];
		} else {
			// When there is no on-curve point, the start is the implied point between the last and
			// the first points.
			startX = (px[first] + px[last]) / 2;
			startY = (py[first] + py[last]) / 2;
			s = -1;		// the starting point is implied; every point follows it
		}
		path.moveTo(startX, startY);
		boolean haveCtrl = false;
		float cx = 0, cy = 0;
		for (int j = 1; j <= n; j++) {
			// The loop visits the n points once, starting after s and ending on it. With n = 4 and
			// s = 2 the order is 3, 0, 1, 2; with s = -1 it is 0 to n-1.
			int i = first + (s + j + n) % n;
			float x = px[i], y = py[i];
			if ((flags[i] & 0x01) != 0) {
				if (haveCtrl)
					path.quadTo(cx, cy, x, y);
				else
					path.lineTo(x, y);
				haveCtrl = false;
			} else {
				// When two off-curve points come in a row, the curve goes to their midpoint, the
				// implied on-curve point.
				if (haveCtrl)
					path.quadTo(cx, cy, (cx + x) / 2, (cy + y) / 2);
				cx = x;
				cy = y;
				haveCtrl = true;
			}
		}
		// The loop ends on a control point only when the contour has no on-curve points; this
		// curve then returns to the implied start.
		if (haveCtrl)
			path.quadTo(cx, cy, startX, startY);
		path.close();
	}
}
