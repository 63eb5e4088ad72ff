/*
 * Assembles CFF font data by hand and checks what FoFiType1C.make reads from it. One test covers a
 * name-keyed font with its charset, an encoding with a supplement, charstrings, a global
 * subroutine and an endchar that builds a glyph from two glyphs. Another covers a CID-keyed font
 * with its CID charset, FDSelect and a font dict whose Private dict holds local subroutines. The
 * last test checks that empty, zeroed and incomplete data give null. The cff helper runs the
 * layout twice, first to learn each part's length and then to fill in the real offsets.
 */
package com.cylevex.reader.fofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;
import java.io.ByteArrayOutputStream;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoFiType1CTest {
	/**
	 * Type 2 charstring operator codes that the cs helper writes as single bytes.
	 */
	private static final int RLINETO = 5, CALLSUBR = 10, RETURN = 11, ENDCHAR = 14, HSTEMHM = 18,
			HINTMASK = 19, RMOVETO = 21, CALLGSUBR = 29, RRCURVETO = 8;

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p, 0, p.length);
		return o.toByteArray();
	}

	// INDEX with one-byte offsets
	private static byte[] index(byte[]... items) {
		// An empty INDEX is just a count of zero. Otherwise this writes the count, offSize 1 and
		// offsets that start at 1, so the items must total under 255 bytes.
		if (items.length == 0) return bytes(0, 0);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(items.length >> 8); o.write(items.length); o.write(1);
		int off = 1;
		o.write(off);
		for (byte[] it : items) o.write(off += it.length);
		return cat(o.toByteArray(), cat(items));
	}

	// DICT integer in its five-byte form, so offsets can be filled in once the layout is known
	private static byte[] num(int v) {
		// Operator 29 followed by a big-endian 32-bit value. It always takes five bytes, whatever
		// the value.
		return bytes(29, v >> 24, v >> 16, v >> 8, v);
	}

	// Type 2 charstring: numbers in {n, ...} arrays, operators as plain ints
	private static byte[] cs(Object... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Object p : parts) {
			// Each operand is written as 28 followed by a big-endian 16-bit value, so operands
			// must lie in the signed 16-bit range.
			if (p instanceof int[]) for (int v : (int[]) p) { o.write(28); o.write(v >> 8); o.write(v); }
			else o.write((Integer) p);
		}
		return o.toByteArray();
	}

	private static int[] n(int... v) {
		return v;
	}

	/**
	 * CFF data: header, Name INDEX, then what layout gives: the Top DICT, String INDEX, Global Subr
	 * INDEX and further parts. layout is given the offset of each part by its place in that list.
	 */
	private static byte[] cff(Function<int[], byte[][]> layout) {
		// The first pass sees all offsets as zero. Fixed five-byte numbers keep every part the
		// same length once the real offsets are filled in on the second pass.
		int[] offsets = new int[16];
		byte[][] p = layout.apply(offsets);
		byte[] name = index("T".getBytes());
		// The header is 4 bytes, so parts after the Top DICT start at 4 plus the Name INDEX plus
		// the Top DICT INDEX. offsets[i] is the start of p[i] for i of 1 and up.
		int pos = 4 + name.length + index(p[0]).length;
		for (int i = 1; i < p.length; pos += p[i++].length) offsets[i] = pos;
		p = layout.apply(offsets);
		p[0] = index(p[0]);
		return cat(bytes(1, 0, 4, 1), name, cat(p));
	}

	private static RectF bounds(FoFiBase f, int gid) {
		f.loadGlyphPath(gid);
		RectF r = new RectF();
		f.glyphPaths[gid].computeBounds(r, true);
		return r;
	}

	/**
	 * A plain CFF font: glyph 1 is 'A' (code 41), a shape in (100,0)-(500,500) with advance 500;
	 * glyph 2, "Zcustom" (codes 80 and 61), is two of them.
	 */
	public static byte[] plainFont() {
		byte[] charset = bytes(0, 0, 34, 1, 135);		// format 0: glyphs 1, 2 are SIDs 34 (A) and 391
		byte[] encoding = bytes(0x80, 2, 0x41, 0x80, 1, 0x61, 1, 135);	// codes 41, 80 and the supplement 61 -> SID 391
		// Glyph 1 trace: the width 500 is dropped, rmoveto goes to (100,0) and rlineto to (500,0).
		// Global subr -107 plus the bias of 107 is subr 0, which draws to (500,300). The curve
		// then passes (500,400) and (300,500) and ends at (100,400).
		byte[] charStrings = index(cs(ENDCHAR),
				cs(n(500, 100, 0), RMOVETO, n(400, 0), RLINETO, n(-107), CALLGSUBR,
						n(0, 100, -200, 100, -200, -100), RRCURVETO, ENDCHAR),
				cs(n(600, 0, 'A', 'A'), ENDCHAR));	// two 'A's, the second moved by 600
		// The Top DICT gives the charset (15), Encoding (16) and CharStrings (17) offsets. The
		// String INDEX makes "Zcustom" SID 391, the first one after the standard strings, and the
		// Global Subr INDEX holds only rlineto(0,300).
		return cff(o -> new byte[][] { cat(num(o[3]), bytes(15), num(o[4]), bytes(16), num(o[5]), bytes(17)),
				index("Zcustom".getBytes()), index(cs(n(0, 300), RLINETO, RETURN)), charset, encoding, charStrings });
	}

	@Test
	public void plainFontCharsetEncodingAndCharstrings() {
		byte[] data = plainFont();
		FoFiType1C ff = FoFiType1C.make(data, data.length);

		assertEquals(3, ff.nGlyphs);
		// The font has no FontMatrix, and its glyph box is expected to be 1000 units.
		assertEquals(1000f, ff.glyphBoxHeight, 0f);
		assertEquals("A", ff.glyphNameTable[1]);
		assertEquals("Zcustom", ff.glyphNameTable[2]);
		assertEquals(256, ff.charToGlyphTable.length);
		assertEquals(1, ff.charToGlyphTable[0x41]);
		assertEquals(2, ff.charToGlyphTable[0x80]);
		assertEquals(2, ff.charToGlyphTable[0x61]);
		assertEquals(0, ff.charToGlyphTable[0x42]);
		// the leading 500 is the advance width, not a move
		assertEquals(new RectF(100, 0, 500, 500), bounds(ff, 1));
		// The endchar with four arguments puts a second 'A' at (600,0), so the bounds run from x
		// 100 to 500 + 600 = 1100.
		assertEquals(new RectF(100, 0, 1100, 500), bounds(ff, 2));
	}

	@Test
	public void cidKeyedFontMapsCidsAndUsesItsFontDictSubrs() {
		byte[] charset = bytes(2, 0, 7, 0, 0);			// format 2: glyph 1 is CID 7
		byte[] fdSelect = bytes(3, 0, 1, 0, 0, 0, 0, 2);	// format 3: glyphs 0-1 use font dict 0
		// Glyph 1 trace: 50 is the width, hstemhm declares one stem, and hintmask takes one mask
		// byte. rmoveto goes to (100,100), and local subr -107 + 107 = 0 draws to (300,100) and
		// then (300,300).
		byte[] charStrings = index(cs(ENDCHAR),
				// width 50 and one hint; the mask byte 0x15 would read as rmoveto if not skipped
				cs(n(50, 0, 10), HSTEMHM, HINTMASK, 0x15, n(100, 100), RMOVETO, n(-107), CALLSUBR, ENDCHAR));
		byte[] priv = cat(num(6), bytes(19));				// local Subrs right after this dict
		byte[] subrs = index(cs(n(200, 0), RLINETO, n(0, 200), RLINETO, RETURN));
		// ROS (12 30) is SIDs 391 and 392 with supplement 0, followed by the offsets of charset
		// (15), CharStrings (17), FDArray (12 36) and FDSelect (12 37). The one font dict gives
		// Private (18) with its size and offset.
		byte[] data = cff(o -> new byte[][] { cat(num(391), num(392), num(0), bytes(12, 30), num(o[3]), bytes(15),
				num(o[5]), bytes(17), num(o[6]), bytes(12, 36), num(o[4]), bytes(12, 37)),
				index("Adobe".getBytes(), "Identity".getBytes()), index(), charset, fdSelect, charStrings,
				index(cat(num(priv.length), num(o[7]), bytes(18))), priv, subrs });
		FoFiType1C ff = FoFiType1C.make(data, data.length);

		// The table is sized by the largest CID in the charset, 7 + 1 = 8.
		assertEquals(8, ff.charToGlyphTable.length);
		assertEquals(1, ff.charToGlyphTable[7]);
		assertEquals(0, ff.charToGlyphTable[6]);
		assertNull(ff.glyphNameTable);
		assertEquals(new RectF(100, 100, 300, 300), bounds(ff, 1));
	}

	@Test
	public void invalidDataGivesNull() {
		assertNull(FoFiType1C.make(new byte[0], 0));
		assertNull(FoFiType1C.make(new byte[100], 100));
		// The Top DICT has a charset offset but no CharStrings entry.
		byte[] noCharStrings = cff(o -> new byte[][] { cat(num(0), bytes(15)), index(), index() });
		assertNull(FoFiType1C.make(noCharStrings, noCharStrings.length));
	}
}
