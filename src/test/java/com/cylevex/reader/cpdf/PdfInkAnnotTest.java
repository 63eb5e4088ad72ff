/*
 * Builds a one-page PDF in memory, opens it with CpdfRender, turns device-space pencil strokes
 * into an ink annotation and checks the /InkList that annotation writes. The first test saves the
 * annotation as an update, appends it to the original bytes, reopens that file and compares the
 * strokes and hit tests. The second test changes the border width and the device rect and checks
 * that the stored points move only with the rect. Each test must call open before draw, because
 * draw needs the render's annotation list, and it closes every render it opens.
 */
package com.cylevex.reader.cpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cylevex.reader.pdf.AnnotObjWriter;
import com.cylevex.reader.pdf.CpdfRender;
import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.PathObj;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Freehand strokes as the pencil tool hands them over (one Vector<XYPoint> per stroke, in page
 * device coordinates) become an ink annotation that is saved as an update, read back from the
 * saved file and still holds its strokes.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfInkAnnotTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Never cancels and ignores progress, so every load runs to completion.
	 */
	private static final PDFObserver OBSERVER = new PDFObserver() {
		public boolean pdfCancelled() { return false; }
		public void pdfUpdate(int status, int arg) { }
	};

	// one 200 x 200 page with a blue square
	private static byte[] onePage() throws Exception {
		String content = "0 0 1 rg 10 10 50 50 re f\n";
		String[] objs = {
			"<</Type/Catalog/Pages 2 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]/Resources<<>>/Contents 4 0 R>>",
			"<</Length " + content.length() + ">>stream\n" + content + "endstream" };
		// Objects are numbered from 1 in array order, and each offset is taken before its object
		// is appended. The text is encoded as ISO-8859-1, so these char counts equal the byte
		// offsets the xref needs.
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		// The xref starts with the free entry for object 0, which is why Size is the object count
		// plus one. Every entry as formatted is exactly 20 bytes long.
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes("ISO-8859-1");
	}

	// opens the document and loads page 1 at 72 dpi, as the viewer does
	private static CpdfRender open(File file) throws Exception {
		CpdfRender render = new CpdfRender(0, 0, 0, 0, false, new ColorMode());
		render.enableAnnotations(true);
		render.loadFile(file.getPath(), null, OBSERVER);
		render.loadPdfPage(1, 72, 72, 72, 72, 200, 200, false, false);
		// Waits for the page by polling hasCTM(1) every 50 ms, at most 400 times (about 20 s). The
		// assertion then fails the test if page 1 still has no transform.
		for (int i = 0; i < 400 && !render.hasCTM(1); i++)
			Thread.sleep(50);
		assertTrue("page 1 did not load", render.hasCTM(1));
		return render;
	}

	/**
	 * Each int array is one stroke of x,y pairs in device units, so every array must have an even
	 * length.
	 */
	private static Vector<Vector<XYPoint>> strokes(int[]... xy) {
		Vector<Vector<XYPoint>> paths = new Vector<Vector<XYPoint>>();
		for (int[] s : xy) {
			Vector<XYPoint> pts = new Vector<XYPoint>();
			for (int i = 0; i < s.length; i += 2)
				pts.addElement(new XYPoint(s[i], s[i + 1]));
			paths.addElement(pts);
		}
		return paths;
	}

	// the pencil's strokes as RenderView.createAnnotation turns them into an annotation
	private static PdfAnnot draw(CpdfRender render, Vector<Vector<XYPoint>> paths, float width) {
		// Builds the annotation from the device-space strokes against the render's annotation
		// list. It is then added to that list so the writer and later lookups can find it.
		PdfAnnot annot = PdfAnnot.createInstance(PdfAnnot.PENCIL, "Pencil", "me", paths, null, 1, 0xffff0000, 0,
				0, width, render.getAnnotList());
		render.getAnnotList().addUserAnnotObj(annot);
		annot.setContents(null);
		return annot;
	}

	private static String inkList(PdfAnnot annot) throws Exception {
		// Captures the whole bracketed array after /InkList, with one [...] group per stroke, from
		// the bytes the annotation writes.
		Matcher m = Pattern.compile("/InkList(\\[(\\[[^\\]]*\\])*\\])").matcher(new String(annot.write(), "ISO-8859-1"));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void freehandStrokesAreSavedAndReadBack() throws Exception {
		File original = tmp.newFile("doc.pdf");
		Files.write(original.toPath(), onePage());
		CpdfRender render = open(original);

		Vector<Vector<XYPoint>> paths = strokes(new int[] {20, 30, 60, 30, 100, 80}, new int[] {150, 150, 150, 170});
		PdfAnnot annot = draw(render, paths, 2);
		paths.elementAt(0).elementAt(0).x = 0;	// the tool's own points are not kept
		assertEquals(PdfAnnot.PENCIL, annot.getType());
		for (Object ro : annot.getRenderObjs())
			assertTrue(ro instanceof PathObj);

		// save the update and append it to the file, as the viewer does
		File update = tmp.newFile("update.pdf");
		// Writes only the update for page 1. Appending it to the original bytes gives the
		// incremental file that is reopened below.
		new AnnotObjWriter(render, "1").writePDF(update, false);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		saved.write(Files.readAllBytes(original.toPath()));
		saved.write(Files.readAllBytes(update.toPath()));
		File savedFile = tmp.newFile("saved.pdf");
		Files.write(savedFile.toPath(), saved.toByteArray());
		// On the 200-high page at 72 dpi, device x is kept and y is flipped: 30 becomes 200 - 30 =
		// 170, 80 becomes 120, and 150 becomes 50. The first x still reads 20 after the caller's
		// point was set to 0.
		String written = inkList(annot);
		assertEquals("[[20.0 170.0 60.0 170.0 100.0 120.0][150.0 50.0 150.0 30.0]]", written);
		render.close();

		CpdfRender reopened = open(savedFile);
		Vector<PdfAnnot> annots = reopened.getAnnotList().getAnnotObjs(1, true);
		assertEquals(1, annots.size());
		PdfAnnot read = annots.firstElement();
		assertEquals(PdfAnnot.PENCIL, read.getType());
		assertEquals(written, inkList(read));
		// taps hit the strokes, not the empty inside of their box
		assertTrue(read.contains(60, 31, false));
		assertFalse(read.contains(30, 120, false));
		assertNotNull(read.getRenderObjs());
		reopened.close();
	}

	@Test
	public void movingAndWideningKeepTheStrokes() throws Exception {
		File original = tmp.newFile("doc.pdf");
		Files.write(original.toPath(), onePage());
		CpdfRender render = open(original);

		// a tap leaves a 6 x 6 loop; padding makes it the selector's minimum of 20
		PdfAnnot annot = draw(render, strokes(new int[] {47, 53, 53, 53, 53, 47, 47, 47, 47, 53}), 1);
		// The loop spans 47..53, so its centre is 50, and a 20 x 20 box around that centre starts
		// at 50 - 10 = 40.
		assertEquals(new XYRect(40, 40, 20, 20), annot.getDevRect());
		new AnnotObjWriter(render, "1").writePDF(tmp.newFile("update.pdf"), false);

		annot.setBorderWidth(4);
		// The stored points stay where they were: device y 53 and 47 become 200 - 53 = 147 and
		// 153. Only the box grows, to 32 x 32 around the same centre, starting at 50 - 16 = 34.
		assertEquals("[[47.0 147.0 53.0 147.0 53.0 153.0 47.0 153.0 47.0 147.0]]", inkList(annot));
		XYRect wider = annot.getDevRect();
		assertEquals(new XYRect(34, 34, 32, 32), wider);

		// the selector drags the box 10 right and 20 down
		wider.translate(10, 20);
		annot.setDevRect(wider);
		// Moving by (10, 20) shifts x 47..53 to 57..63. PDF y runs upward, so y 147..153 drops by
		// 20 to 127..133.
		assertEquals("[[57.0 127.0 63.0 127.0 63.0 133.0 57.0 133.0 57.0 127.0]]", inkList(annot));
		render.close();
	}
}
