/*
 * Builds one-page PDFs in memory and opens them through CpdfRender.loadMem. The page refers to
 * fonts /F1, /F2 and /F3 as objects 5, 6 and 9. pdf() numbers the extra objects from 5 in the
 * order given, so each test passes them in that order, and the fonts' own references to 7, 8, 10
 * and 11 fall on the right objects. The tests check the text loadPageText extracts, glyph
 * positions and Type 3 glyph shapes from the render output device, and pixels that PageBitmapObj
 * draws into a bitmap. Robolectric provides android.graphics, in native graphics mode for the
 * bitmap test.
 */
package com.cylevex.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.cylevex.reader.fofi.FoFiHelv;
import com.cylevex.reader.fofi.FoFiType1CTest;
import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.PageBitmapObj;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.RenderObj;
import com.cylevex.reader.render.TextObj;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pages with simple fonts as search and selection read them back: a non-embedded Helvetica whose
 * Differences remap the codes, a Type 3 font with a ToUnicode CMap whose glyphs are run into
 * glyph-space shapes when drawn, and an embedded Type 1 font named by its own encoding; and pages
 * with an embedded TrueType and an embedded CFF font, drawn to a bitmap as well.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleFontPageTest {
	/** A one-page PDF: its objects from 1 on, the page being object 3. */
	private static byte[] pdf(String content, String... objs) {
		List<String> all = new ArrayList<String>();
		all.add("<< /Type /Catalog /Pages 2 0 R >>");
		all.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		all.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R /F3 9 0 R >> >> >>");
		// /Length counts chars, which equal bytes under ISO-8859-1.
		all.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
		for (String o : objs) all.add(o);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (all.size() + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < all.size(); i++) {
			// Each entry is 20 bytes and ends in space LF; the offset is taken before the object
			// is written, so it points at "N 0 obj".
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + all.get(i) + "\nendobj\n");
		}
		int at = out.size();
		write(out, xref + "trailer\n<< /Size " + (all.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + at + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	/**
	 * Codes 1 to 7 become H i space t h e r, so the bytes 1 2 3 4 5 6 7 6 spell "Hi there".
	 */
	private static final String HELVETICA = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica"
			+ " /Encoding << /Differences [1 /H /i /space /t /h /e /r] >> >>";
	/**
	 * Glyph units are 1/1000 em. The only code, 97 ('a'), draws /box from object 7 and maps
	 * through the ToUnicode CMap in object 8.
	 */
	private static final String TYPE3 = "<< /Type /Font /Subtype /Type3 /FontMatrix [0.001 0 0 0.001 0 0]"
			+ " /FontBBox [0 -250 1000 750] /FirstChar 97 /LastChar 97 /Widths [1000]"
			+ " /Encoding << /Differences [97 /box] >> /CharProcs << /box 7 0 R >> /ToUnicode 8 0 R"
			+ " /Resources << /Font << /F1 5 0 R >> >> >>";
	/**
	 * /Length 62 covers the three lines without the final newline (22 + 17 + 23 chars). d1
	 * declares width 1000 and box 0 0 750 750; the square fills that box, and the text after it is
	 * drawn with the page's /F1.
	 */
	private static final String BOX = "<< /Length 62 >>\nstream\n1000 0 0 0 750 750 d1\n0 0 750 750 re f\nBT /F1 100 Tf (x) Tj ET\nendstream";
	private static final String CMAP = "begincmap\n1 beginbfchar\n<61> <2713>\nendbfchar\nendcmap";

	// an embedded Type 1 font without /Encoding: its program's own encoding names the glyphs
	private static final String T1 = "%!PS-AdobeFont-1.0: Greek\n/Encoding 256 array\n0 1 255 {1 index exch /.notdef put} for\n"
			+ "dup 65 /Alpha put\ndup 66/Beta put\nreadonly def\ncurrentfile eexec\n";
	/**
	 * Objects 9 to 11: the font, its descriptor, and the font program.
	 */
	private static final String[] GREEK = {
		"<< /Type /Font /Subtype /Type1 /BaseFont /Greek /FirstChar 65 /LastChar 66 /Widths [700 650] /FontDescriptor 10 0 R >>",
		"<< /Type /FontDescriptor /FontName /Greek /Flags 4 /FontFile 11 0 R >>",
		"<< /Length " + T1.length() + " /Length1 " + T1.length() + " /Length2 0 /Length3 0 >>\nstream\n" + T1 + "\nendstream" };

	private static CpdfRender open(byte[] pdf) throws Exception {
		CpdfRender r = new CpdfRender(4, 4, 0, 0, false, new ColorMode());
		r.loadMem(pdf, null, null);
		return r;
	}

	@Test
	public void differencesAndToUnicodeComeBackAsText() throws Exception {
		// /F1 shows "Hi there" at (20, 150), then "Hi" 60 points to the right. /F2 shows two
		// checkmarks back at x 20, y 100. /F3 shows AB as Greek capitals at y 50.
		String content = "BT /F1 12 Tf 20 150 Td (\\001\\002\\003\\004\\005\\006\\007\\006) Tj 60 0 Td (\\001\\002) Tj"
				+ " /F2 10 Tf -60 -50 Td (aa) Tj /F3 10 Tf 0 -50 Td (AB) Tj ET";
		CpdfRender r = open(pdf(content, HELVETICA, TYPE3, BOX, "<< /Length " + CMAP.length() + " >>\nstream\n" + CMAP + "\nendstream",
				GREEK[0], GREEK[1], GREEK[2]));
		String text = r.loadPageText(1);
		// the space is a code of its own; the gap of the second Td breaks words too
		assertEquals("Hi there Hi\n\u2713\u2713\n\u0391\u0392\n", text);
	}

	@Test
	public void standardWidthsPlaceGlyphsAndType3GlyphsBecomeShapes() throws Exception {
		String content = "BT /F1 20 Tf 10 100 Td (\\001\\002\\003\\001) Tj /F2 20 Tf 0 -50 Td (a) Tj ET";
		// An empty ToUnicode stream stands at object 8, so only positions and shapes are checked.
		CpdfRender r = open(pdf(content, HELVETICA, TYPE3, BOX, "<< /Length 0 >>\nstream\n\nendstream", GREEK[0], GREEK[1], GREEK[2]));
		RenderOutputDev out = r.getRenderOutputDev();
		r.doc.displayPage(out, 1, 72, 72, 0, false, true, false);
		TextObj helv = null, t3 = null;
		// Keeps the last text run of each font type; each font draws one run here.
		for (RenderObj o : out.getObjs()) {
			if (o instanceof TextObj && ((TextObj)o).fontObj.gfxFont.getType() == GfxFont.fontType3) t3 = (TextObj)o;
			else if (o instanceof TextObj) helv = (TextObj)o;
		}
		// x of each glyph at 72 dpi: H 722, i 222, space 278 (1/1000 em) at 20 pt
		int[] xy = helv.getXYUserPts();
		// The x values sit at even indexes. At 20 pt: 722 * 20 / 1000 = 14.44, then 222 gives
		// 4.44, then 278 gives 5.56; the tolerance of 1 absorbs the rounding.
		assertEquals(10, xy[0]);
		assertEquals(10 + 14, xy[2], 1);
		assertEquals(10 + 14 + 4, xy[4], 1);
		assertEquals(10 + 14 + 4 + 6, xy[6], 1);
		// the d1 glyph runs into one filled square in glyph units, y up, in the text colour; the
		// text it also shows is not part of the drawn glyph
		Gfx8BitFont font = (Gfx8BitFont)t3.fontObj.gfxFont;
		// Runs the glyph procedure for code 'a' with colour 0x123456, which the resulting path
		// must carry.
		font.makeType3Bitmaps(new char[] { 'a' }, 1, 0x123456);
		assertEquals(GfxFont.CHARPROC_VALID, font.charProcType['a']);
		assertEquals(1, font.glyphObjs['a'].renderObjs.size());
		PathObj box = (PathObj)font.glyphObjs['a'].renderObjs.get(0);
		RectF b = new RectF();
		box.userPath.computeBounds(b, true);
		// The bounds are the re operand 0 0 750 750, still in glyph units before the FontMatrix
		// scale.
		assertEquals(new RectF(0, 0, 750, 750), b);
		assertEquals(0x123456, box.color);
		// The height of FontBBox, from -250 up to 750.
		assertEquals(1000f, font.glyphBoxHeight, 0);
	}

	/** A font stream: its extra dictionary entries and its bytes. */
	private static String fontFile(String entries, byte[] data) {
		// Binary font bytes pass through ISO-8859-1 one to one, so /Length equals data.length.
		return "<< /Length " + data.length + " " + entries + " >>\nstream\n" + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream";
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void embeddedTrueTypeAndCffGlyphsDrawAndComeBackAsText() throws Exception {
		// /F1 is the TrueType font (object 5) at 50 pt, baseline y 130. /F2 is the CFF font
		// (object 6) at 100 pt, baseline y 20, showing "AA" and then one more "A" 120 points to
		// the right.
		String content = "BT /F1 50 Tf 20 130 Td (Hi Hi) Tj /F2 100 Tf 0 -110 Td (AA) Tj 120 0 Td (A) Tj ET";
		byte[] tt = new FoFiHelv().getFont();
		CpdfRender r = open(pdf(content,
				"<< /Type /Font /Subtype /TrueType /BaseFont /Sans /Encoding /WinAnsiEncoding /FontDescriptor 7 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /T /FirstChar 65 /LastChar 65 /Widths [500] /FontDescriptor 8 0 R >>",
				"<< /Type /FontDescriptor /FontName /Sans /Flags 32 /FontFile2 10 0 R >>",
				"<< /Type /FontDescriptor /FontName /T /Flags 4 /FontFile3 11 0 R >>",
				HELVETICA, fontFile("/Length1 " + tt.length, tt), fontFile("/Subtype /Type1C", FoFiType1CTest.plainFont())));
		// drawn at 108 dpi into a bitmap of 2/3 the size: point (x, y) is pixel (x, 200 - y)
		RenderOutputDev out = r.getRenderOutputDev();
		r.doc.displayPage(out, 1, 108, 108, 0, false, true, false);
		PageBitmapObj page = new PageBitmapObj();
		page.adjustBitmapSize(1, 60000, out.getPageWidth(), out.getPageHeight(), new ColorMode());
		page.render(out.getObjs());
		// each run is drawn from its embedded file (a substitute font would put ink at much the same places)
		for (RenderObj o : out.getObjs()) if (o instanceof TextObj) assertEquals(1, ((TextObj)o).fontObj.gfxFont.getFontSrc());
		Bitmap bm = page.getPageBitmap();
		// H (stems at about 0.05-0.14 and 0.53-0.62 em), i, space, H at 50 pt; then the CFF glyph,
		// a shape in 0.1-0.5 em wide and up to 0.4 em high, at 100 pt
		int[][] ink = { { 25, 140 }, { 49, 140 }, { 86, 140 }, { 50, 35 }, { 100, 35 }, { 170, 35 } };
		// x 38 lies between the H stems, x 75 and x 140 lie in the gaps between the CFF glyphs,
		// and y 80 is above them.
		int[][] blank = { { 38, 160 }, { 99, 160 }, { 75, 35 }, { 50, 80 }, { 140, 35 } };
		// Ink means darker than 0x404040 in RGB; blank must be pure white.
		for (int[] p : ink) assertTrue("no ink at " + p[0] + "," + p[1], (bm.getPixel(p[0], 200 - p[1]) & 0xffffff) < 0x404040);
		for (int[] p : blank) assertEquals("ink at " + p[0] + "," + p[1], 0xffffff, bm.getPixel(p[0], 200 - p[1]) & 0xffffff);
		assertEquals("Hi Hi\nAA A\n", r.loadPageText(1));
	}
}
