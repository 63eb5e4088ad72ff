/*
 * Assembles a small TrueType font byte by byte, with cmap, glyf, head, loca, maxp and post tables,
 * and checks what FoFiTrueType.make reads from it. It checks the glyph count, the em size and the
 * creation date, then codes mapped through a format 4 and a format 6 cmap subtable, post names,
 * and glyph outlines from a simple glyph and a composite glyph. It also checks that empty, zeroed
 * and truncated data give null.
 */
package com.cylevex.reader.fofi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoFiTrueTypeTest {
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	/**
	 * Writes each value as a big-endian 16-bit word, keeping only its low 16 bits, so negative
	 * values come out in two's complement.
	 */
	private static byte[] shorts(int... v) {
		byte[] b = new byte[2 * v.length];
		for (int i = 0; i < v.length; i++) { b[2 * i] = (byte) (v[i] >> 8); b[2 * i + 1] = (byte) v[i]; }
		return b;
	}

	private static byte[] cat(byte[]... parts) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p);
		return o.toByteArray();
	}

	// An sfnt with the tables in the order given: tag, data, tag, data ...
	private static byte[] sfnt(Object... tables) throws IOException {
		int n = tables.length / 2;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		// The sfnt header has version 1.0, the table count, and searchRange, entrySelector and
		// rangeShift all set to zero.
		d.writeInt(0x00010000); d.writeShort(n); d.writeShort(0); d.writeShort(0); d.writeShort(0);
		// Table data begins right after the 12-byte header and the 16-byte directory entries. With
		// the six tables here that is 12 + 96 = 108, and each table follows the one before it.
		int offset = 12 + 16 * n;
		for (int i = 0; i < n; i++) {
			byte[] t = (byte[]) tables[2 * i + 1];
			// Each directory entry is a tag, a zero checksum, an offset and a length. writeBytes
			// emits one byte per char, so every tag must be exactly four ASCII characters.
			d.writeBytes((String) tables[2 * i]); d.writeInt(0); d.writeInt(offset); d.writeInt(t.length);
			offset += t.length;
		}
		for (int i = 0; i < n; i++) d.write((byte[]) tables[2 * i + 1]);
		return o.toByteArray();
	}

	// Three glyphs: 0 empty, 1 a quadratic outline in (100,0)-(300,200), 2 glyph 1 halved and moved by (1000,-50).
	private static byte[] fontData() throws IOException {
		// The indexToLocFormat field at bytes 50..51 is left zero, which tells the reader that
		// loca holds short offsets, halved.
		byte[] head = new byte[54];
		head[18] = 0x08;											// unitsPerEm 2048
		head[24] = (byte) 0xA7; head[25] = 0x68; head[26] = 0x59;	// low half of 'created'
		byte[] glyph1 = cat(shorts(1, 100, 0, 300, 200, 3, 0),		// 1 contour ending at point 3, no instructions
				bytes(0x01, 0x33, 0x34, 0x23),						// on; x +short, y same; off: x same, y +short; on: x -short
				shorts(100), bytes(200, 200), shorts(0), bytes(200, 0));
		// A glyph with -1 contours is a composite. Its flags select word arguments read as x,y
		// offsets and a single scale, and 0x2000 is 0.5 in F2Dot14, so glyph 1 is halved and moved
		// by (1000,-50).
		byte[] glyph2 = cat(shorts(-1, 1050, -50, 1150, 50), shorts(0x000B, 1, 1000, -50, 0x2000));
		// The format 4 header is length 50 (25 words), language 0 and segCountX2 8, which makes
		// four segments. 0xFFFF closes the last segment as the format requires.
		byte[] cmap4 = shorts(4, 50, 0, 8, 4, 1, 0,
				0x42, 0x61, 0x70, 0xFFFF,			// end codes
				0,
				0x41, 0x61, 0x70, 0xFFFF,			// start codes
				1 - 0x41, 0, 5 - 0x70, 1,			// deltas: 'A' 'B' -> 1 2; 0x70 -> 5, past the last glyph
				0, 6, 0, 0,							// range offsets: 0x61 through the glyph array
				2);
		// Format 6, length 14, first code 0x20 and two entries mapping to glyphs 0 and 1, so 0x21
		// maps to glyph 1 and anything past 0x21 maps to 0.
		byte[] cmap6 = shorts(6, 14, 0, 0x20, 2, 0, 1);
		// The cmap header holds version 0 and two records: (3,1) at offset 20, just past the 4 + 2
		// * 8 header bytes, then (1,0) right after the format 4 subtable.
		byte[] cmap = cat(shorts(0, 2, 3, 1, 0, 20, 1, 0, 0, 20 + cmap4.length), cmap4, cmap6);
		// post format 2.0 has a 32-byte header, then numGlyphs 3 and the name indices 0, 36 and
		// 258. An index under 258 picks a standard Mac name, so 36 is "A". Index 258 picks the
		// first Pascal string that follows, "Acomp".
		byte[] post = cat(shorts(2, 0), new byte[28], shorts(3, 0, 36, 258), bytes(5), "Acomp".getBytes("US-ASCII"));
		// loca stores the halved offsets 0, 0, 13 and 23, so glyph 0 has zero length. Both glyph
		// lengths, 26 and 20 bytes, are even, as halving needs.
		return sfnt("cmap", cmap, "glyf", cat(glyph1, glyph2), "head", head,
				"loca", shorts(0, 0, glyph1.length / 2, (glyph1.length + glyph2.length) / 2),
				"maxp", shorts(0, 0x5000, 3), "post", post);
	}

	private static FoFiTrueType font() throws IOException {
		byte[] data = fontData();
		return FoFiTrueType.make(data, data.length);
	}

	@Test
	public void invalidDataGivesNull() throws IOException {
		// a font array without data inflates to zero bytes
		assertNull(FoFiTrueType.make(new byte[23592], 23592));
		assertNull(FoFiTrueType.make(new byte[0], 0));
		// Forty bytes stop well short of the 108 bytes that the header and six directory entries
		// take up.
		assertNull("table directory cut short", FoFiTrueType.make(fontData(), 40));
	}

	@Test
	public void cmapAndPostNamesMapToGlyphs() throws IOException {
		FoFiTrueType ff = font();
		assertEquals(3, ff.nGlyphs);
		assertEquals(2048f, ff.glyphBoxHeight, 0f);
		assertEquals(0xA7685900, ff.creationDate);
		int win = ff.findCmap(3, 1), mac = ff.findCmap(1, 0);
		assertEquals(-1, ff.findCmap(3, 0));
		assertEquals(1, ff.mapCodeToGID(win, 'A'));
		assertEquals(2, ff.mapCodeToGID(win, 'B'));
		// 'a' falls in the segment 0x61..0x61, whose range offset is 6. Six bytes past that offset
		// entry lands on the glyph array's first word, 2, and the delta of 0 leaves it as 2.
		assertEquals(2, ff.mapCodeToGID(win, 'a'));
		assertEquals(0, ff.mapCodeToGID(win, 'C'));
		// 0x70 + (5 - 0x70) = 5, which is not below nGlyphs 3, so the result is 0.
		assertEquals("a glyph index past the font's glyphs", 0, ff.mapCodeToGID(win, 0x70));
		assertEquals(1, ff.mapCodeToGID(mac, 0x21));
		assertEquals(0, ff.mapCodeToGID(mac, 0x22));
		assertEquals(1, ff.mapNameToGID("A"));
		assertEquals(2, ff.mapNameToGID("Acomp"));
		assertEquals("Acomp", ff.glyphNameTable[2]);
	}

	@Test
	public void glyfOutlinesInFontUnitsYUp() throws IOException {
		FoFiTrueType ff = font();
		RectF r = new RectF();
		ff.loadGlyphPath(1);
		ff.glyphPaths[1].computeBounds(r, true);
		assertEquals(new RectF(100, 0, 300, 200), r);
		ff.loadGlyphPath(2);
		ff.glyphPaths[2].computeBounds(r, true);
		assertEquals(new RectF(1050, -50, 1150, 50), r);
		ff.loadGlyphPath(0);
		// Glyph 0 has no bytes, so it gets no path but is still marked as loaded.
		assertNull(ff.glyphPaths[0]);
		assertEquals(true, ff.glyphPathLoaded[0] && ff.glyphPathLoaded[1] && ff.glyphPathLoaded[2]);
	}
}
