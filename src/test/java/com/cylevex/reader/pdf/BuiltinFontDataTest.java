/*
 * Builds one-page PDFs that draw a short string in a given font dictionary, loads page 1 through
 * CpdfRender and checks the first text object that is drawn. A standard Type1 font that the file
 * does not embed must get outlines of the right height and width, a code with no glyph must get no
 * path, and glyph spacing must follow the font's widths. A Type0 font with a predefined CMap must
 * give the expected CIDs and page text. The test also checks a vertical CMap and a CID that maps
 * to a surrogate pair, read straight from CMap and GlobalParams.
 */
package com.cylevex.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;

import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The built-in data at work: a standard font that the file does not embed is drawn with the built-in
 * outlines, and a CID font with a predefined CMap gets its CIDs and its text from the built-in tables.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltinFontDataTest {
	/**
	 * Never cancels and ignores progress, so every load runs to completion.
	 */
	private static final PDFObserver RUN = new PDFObserver() {
		public boolean pdfCancelled() { return false; }
		public void pdfUpdate(int status, int arg) { }
	};

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	// one page that shows the string (Latin-1 chars as bytes) in the font dictionary given as /F1
	private static byte[] onePage(String font, String text) {
		String content = "BT /F1 24 Tf 20 100 Td (" + text + ") Tj ET";
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>",
			"<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
			font,
			"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] offsets = new int[objs.length];
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = out.size();
			write(out, (i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n");
		}
		int xref = out.size();
		// Every xref entry as written is 20 bytes, with CR LF ending each entry, and Size counts
		// the free object 0.
		write(out, "xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f\r\n");
		for (int off : offsets)
			write(out, String.format("%010d 00000 n\r\n", off));
		write(out, "trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	private CpdfRender render;
	private String pageText;

	// loads the page as the program does for its text, and returns the first text object drawn
	private TextObj load(byte[] pdf) throws Exception {
		// Global parameters are set up before the render that uses them is created. pageText and
		// render stay in fields, so the caller reads the page text after the text object is
		// returned.
		GlobalParams.init(null);
		render = new CpdfRender(4, 4, 0, 0, false, new ColorMode());
		render.loadMem(pdf, null, RUN);
		pageText = render.loadPageText(1);
		for (RenderObj o : render.getRenderOutputDev().getObjs())
			if (o instanceof TextObj)
				return (TextObj) o;
		throw new AssertionError("no text drawn");
	}

	private static RectF outline(GfxFont font, char code) {
		// Maps a code to a glyph through the font's table and returns the bounds of that glyph's
		// path, or null when the glyph has no path.
		int gid = font.charToGlyphTable[code];
		font.loadGlyphPath(gid);
		Path p = font.glyphPaths[gid];
		if (p == null)
			return null;
		RectF r = new RectF();
		p.computeBounds(r, true);
		return r;
	}

	@Test
	public void nonEmbeddedStandardFontsDrawWithTheirOwnOutlines() throws Exception {
		// name, advance of H and of i (1/1000 em)
		Object[][] fonts = { { "Times-Roman", 722, 278 }, { "Courier", 600, 600 } };
		for (Object[] f : fonts) {
			TextObj t = load(onePage("<< /Type /Font /Subtype /Type1 /BaseFont /" + f[0] + " >>", "Hi\u0080"));
			GfxFont font = t.fontObj.gfxFont;
			assertEquals(f[0] + " drawn with the built-in outlines", 2, font.getFontSrc());
			assertEquals(3, t.glyphArraySize);
			float em = font.glyphBoxHeight;
			for (int i = 0; i < 2; i++) {
				// Checks H and i only: their ink runs from just below the baseline to over 0.6 em,
				// and stays inside each glyph's advance scaled from 1/1000 em to glyph units.
				RectF r = outline(font, t.glyphBuf[i]);
				int width = (Integer) f[1 + i];
				// ink from the baseline up to about cap height, within the glyph's advance
				assertTrue(f[0] + " glyph " + i + " " + r, r != null && r.top > -em * 0.01f && r.bottom > em * 0.6f
						&& r.left >= 0 && r.right <= em * width / 1000f);
			}
			// the glyphs stand apart by their widths, and code 128 has no glyph in StandardEncoding: no ink
			float step1 = t.xyUserPts[2] - t.xyUserPts[0], step2 = t.xyUserPts[4] - t.xyUserPts[2];
			// xyUserPts holds x,y pairs, so indices 0, 2 and 4 are the three glyph x positions.
			// For Times-Roman the steps should have the ratio 722 / 278, about 2.6, and for
			// Courier 600 / 600 = 1.
			assertEquals((float) (Integer) f[1] / (Integer) f[2], step1 / step2, 0.1f);
			assertNull(outline(font, t.glyphBuf[2]));
		}
	}

	@Test
	public void predefinedCMapGivesCidsAndText() throws Exception {
		String font = "<< /Type /Font /Subtype /Type0 /BaseFont /Ryumin-Light /Encoding /90ms-RKSJ-H /DescendantFonts " +
				"[<< /Type /Font /Subtype /CIDFontType0 /BaseFont /Ryumin-Light /CIDSystemInfo << /Registry (Adobe) " +
				"/Ordering (Japan1) /Supplement 2 >> /FontDescriptor << /Type /FontDescriptor /FontName /Ryumin-Light " +
				"/Flags 4 /FontBBox [0 -200 1000 900] /ItalicAngle 0 /Ascent 900 /Descent -200 /CapHeight 700 " +
				"/StemV 80 >> >>] >>";
		// Shift-JIS for the two ideographs of "Japan", then a one-byte A
		TextObj t = load(onePage(font, "\u0093\u00fa\u0096\u007bA"));
		// Each two-byte code and the one-byte A become one glyph each, so three glyphs in all, and
		// each glyphBuf entry is a CID.
		assertEquals(3, t.glyphArraySize);
		assertEquals(3284, t.glyphBuf[0]);
		assertEquals(3722, t.glyphBuf[1]);
		assertEquals(264, t.glyphBuf[2]);
		assertEquals("\u65e5\u672cA", pageText.trim());

		// a vertical CMap is its horizontal table with the vertical forms laid over it
		CMap v = CMap.parse(null, "Adobe-Japan1", "90ms-RKSJ-V");
		// WMode 1 marks the CMap as vertical. The code 0x93 0xFA keeps the same CID as on the
		// horizontal page, 3284.
		assertEquals(1, v.getWMode());
		assertEquals(7887, v.getCID("\u0081\u0041", 0).cid);
		assertEquals(3284, v.getCID("\u0093\u00fa", 0).cid);

		// a CID whose text lies outside the BMP comes back as its surrogate pair
		int[] u = new int[8];
		// mapToUnicode returns how many UTF-16 units it wrote into u, and 2 means a surrogate
		// pair.
		assertEquals(2, GlobalParams.obj.getCIDToUnicode("Adobe-CNS1", null).mapToUnicode(14000, u));
		assertEquals("\ud840\udccc", new String(new char[] { (char) u[0], (char) u[1] }));
	}
}
