/*
 * Builds Gfx8BitFont objects with GfxFont.makeFont from hand-made dictionaries and checks the
 * glyph names, Unicode and advances they give. Names come from a base encoding overlaid by
 * Differences, getNextChar maps each code to Unicode and an advance, and widths come from /Widths,
 * a standard font's metrics, or MissingWidth. GlobalParams is initialised once before any font is
 * made.
 */
package com.cylevex.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Simple fonts as text extraction and layout read them: glyph names from the encoding and its
 * Differences, Unicode from those names, and advance widths from /Widths or the standard metrics.
 */
public class FontTextTest {
	@BeforeClass
	public static void setUp() {
		GlobalParams.init(null);
	}

	private static PDFArray arr(Object... vals) {
		PDFArray a = new PDFArray(null);
		for (Object v : vals) a.add(v);
		return a;
	}

	private static PDFDict dict(Object... kv) {
		PDFDict d = new PDFDict(null);
		for (int i = 0; i < kv.length; i += 2) d.add((String) kv[i], kv[i + 1]);
		return d;
	}

	private static Gfx8BitFont font(Object... kv) {
		// The cast holds because every dictionary here describes a one-byte font.
		return (Gfx8BitFont) GfxFont.makeFont(null, "/F1", null, dict(kv));
	}

	/** The Unicode text and advances (at size 1000) of a shown string. */
	private static String show(Gfx8BitFont f, String s, float[] dx) {
		StringBuilder b = new StringBuilder();
		GfxFontChar ch = new GfxFontChar();
		// Steps by ch.n, the bytes the code took, and stores each advance at the index where its
		// code starts.
		for (int i = 0; i < s.length(); i += ch.n) {
			f.getNextChar(ch, s, i, s.length() - i);
			for (int j = 0; j < ch.uLen; j++) b.appendCodePoint(ch.u[j]);
			dx[i] = ch.dx;
		}
		return b.toString();
	}

	@Test
	public void standardHelveticaWithDifferences() {
		Gfx8BitFont f = font("/Type", "/Font", "/Subtype", "/Type1", "/BaseFont", "/Helvetica",
				"/Encoding", dict("/BaseEncoding", "/WinAnsiEncoding", "/Differences", arr(128, "/fi", "/Euro", 65, "/B")));
		assertTrue(f.getHasDifferences());
		// Differences runs 128 fi, 129 Euro, then restarts at 65 with B; code 39 keeps its WinAnsi
		// name.
		assertEquals("B", f.getEncoding()[65]);
		assertEquals("quotesingle", f.getEncoding()[39]);
		float[] dx = new float[5];
		// Codes A, 0x80, 0x81, space, a map to B, U+FB01, U+20AC, space, a.
		assertEquals("B\ufb01\u20ac a", show(f, "A\u0080\u0081 a", dx));
		// AFM widths: B 667, fi 500, Euro 556, space 278, a 556
		assertEquals(667f, dx[0], 0);
		assertEquals(500f, dx[1], 0);
		assertEquals(278f, dx[3], 0);
		assertEquals(556, f.getWidthsArray()['a']);
		float[] w = new float[2];
		// Advances scale by size over 1000: 667 * 12 / 1000 = 8.004.
		f.getGlyphWidths(new char[] { 'A', ' ' }, 0, 2, 12, w);
		assertEquals(667 * 12 / 1000f, w[0], 1e-4);
		assertEquals(278 * 12 / 1000f, w[1], 1e-4);
	}

	@Test
	public void aliasesAndSubstitutesTakeStandardMetrics() {
		// The ,BoldItalic suffix selects bold oblique metrics and sets both style flags.
		Gfx8BitFont arial = font("/Subtype", "/TrueType", "/BaseFont", "/Arial,BoldItalic");
		// Helvetica-BoldOblique: A 722, WinAnsi default for TrueType
		assertEquals(722, arial.getWidthsArray()['A']);
		assertTrue(arial.isBold() && arial.isItalic());
		// an unknown font without Widths: serif flag picks Times-Roman (A 722, a 444)
		Gfx8BitFont other = font("/Subtype", "/Type1", "/BaseFont", "/Garamond",
				"/FontDescriptor", dict("/Flags", 2 | 32));
		assertEquals(444, other.getWidthsArray()['a']);
		// Symbol keeps its own encoding
		Gfx8BitFont sym = font("/Subtype", "/Type1", "/BaseFont", "/Symbol");
		float[] dx = new float[1];
		// In Symbol's own encoding code a is alpha, U+03B1, width 631.
		assertEquals("\u03b1", show(sym, "a", dx));
		assertEquals(631f, dx[0], 0);
	}

	@Test
	public void widthsArrayAndNumericGlyphNames() {
		// /Widths covers 65..67 only, although LastChar is 68.
		Gfx8BitFont f = font("/Subtype", "/Type1", "/BaseFont", "/ABCDEF+Custom", "/FirstChar", 65, "/LastChar", 68,
				"/Widths", arr(500, 600.5f, 700),
				"/FontDescriptor", dict("/Flags", 32, "/MissingWidth", 250),
				"/Encoding", dict("/Differences", arr(65, "/uni0107", "/g51", "/cid52", "/u1F600")));
		float[] dx = new float[4];
		assertEquals("\u01073" + "4" + new String(Character.toChars(0x1f600)), show(f, "ABCD", dx));
		assertEquals(500f, dx[0], 0);
		assertEquals(600.5f, dx[1], 0);
		// D is past the array's end: MissingWidth
		assertEquals(250f, dx[3], 0);
		// The integer widths array rounds 600.5 to 601.
		assertEquals(601, f.getWidthsArray()['B']);
	}

	@Test
	public void type3WidthsGoThroughTheFontMatrix() {
		// Width 60 times the matrix scale 0.01 is 0.6 text units, which is 600 at size 1000.
		Gfx8BitFont f = font("/Subtype", "/Type3", "/FontMatrix", arr(0.01f, 0, 0, 0.01f, 0, 0),
				"/FontBBox", arr(0, -20, 100, 80), "/FirstChar", 97, "/LastChar", 97, "/Widths", arr(60),
				"/CharProcs", dict(), "/Encoding", dict("/Differences", arr(97, "/a")));
		assertEquals(600, f.getWidthsArray()['a']);
		// One slot per one-byte code.
		assertEquals(256, f.glyphObjs.length);
		// Top 80 minus bottom -20 gives 100.
		assertEquals(100f, f.getFontBBox()[3] - f.getFontBBox()[1], 0);
		float[] dx = new float[1];
		assertEquals("a", show(f, "a", dx));
		assertEquals(600f, dx[0], 1e-3);
	}
}
