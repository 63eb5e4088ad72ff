package com.cylevex.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cylevex.reader.render.ColorMode;
import com.cylevex.reader.render.PDFObserver;
import com.cylevex.reader.render.PageBitmapObj;
import com.cylevex.reader.render.RenderObj;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pages of small PDFs loaded by CpdfRender the way the viewer asks for them (loadMem, then
 * loadPdfPage until status 15), drawn into a page bitmap, and checked at known pixels. A page
 * is 100 x 100 points and comes out as 200 x 200 pixels, so point (x, y) is pixel (2x, 200-2y).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GfxRenderTest {
	private CpdfRender render;
	private final BlockingQueue<int[]> updates = new LinkedBlockingQueue<int[]>();
	private volatile boolean cancelOnProgress;

	private final PDFObserver observer = new PDFObserver() {
		public boolean pdfCancelled() {
			return false;
		}

		public void pdfUpdate(int status, int arg) {
			// progress past 20 % comes from the content stream, once drawing has begun
			if (status == 6 && arg > 20 && cancelOnProgress) {
				cancelOnProgress = false;
				render.setLoadPageCancelled(0);
			}
			updates.add(new int[] { status, arg });
		}
	};

	@After
	public void tearDown() {
		if (render != null) {
			render.close();
		}
	}

	/**
	 * A one-page PDF; objects from 4 on are given in order, the page refers to them. The content
	 * is the page's content stream data, or a whole stream from stream() when it needs entries.
	 */
	private static byte[] pdf(String resources, String content, String... objects) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(out, "%PDF-1.4\n");
		String[] objs = new String[objects.length + 3];
		objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		objs[1] = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		objs[2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Resources << " + resources
				+ " >> /Contents " + (objs.length + 1) + " 0 R >>";
		System.arraycopy(objects, 0, objs, 3, objects.length);
		for (int i = 0; i < objs.length; i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n");
		}
		offsets.add(out.size());
		String contents = content.startsWith("<<") ? content : stream("", content);
		write(out, (objs.length + 1) + " 0 obj\n" + contents + "\nendobj\n");
		int xref = out.size();
		write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f\r\n");
		for (int off : offsets) {
			write(out, String.format("%010d 00000 n\r\n", off));
		}
		write(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	/** A stream object: its dictionary entries and its data (bytes as chars 0..255). */
	private static String stream(String entries, String data) {
		return "<< /Length " + data.length() + " " + entries + " >>\nstream\n" + data + "\nendstream";
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	private int[] waitFor(int... statuses) throws InterruptedException {
		while (true) {
			int[] u = updates.poll(20, TimeUnit.SECONDS);
			if (u == null) {
				render = null;	// a loader that never answers would never stop, so tearDown leaves it
			}
			assertNotNull("no update from the loader", u);
			assertTrue("page load failed (status " + u[0] + ")", u[0] != 5 && u[0] != 14);
			for (int s : statuses) {
				if (u[0] == s) {
					return u;
				}
			}
		}
	}

	private void open(byte[] pdf) throws Exception {
		render = new CpdfRender(5000000, 1, 0, 0, false, new ColorMode());
		render.loadMem(pdf, null, observer);
		waitFor(3);
	}

	/** Loads page 1 at 216 dpi as the viewer does and draws its objects into a 200 x 200 bitmap. */
	private Bitmap load() throws Exception {
		render.loadPdfPage(1, 216, 216, 216, 216, 300, 300, false, false);
		waitFor(15);
		Vector<RenderObj> objs = render.getObjs(1);
		PageBitmapObj page = new PageBitmapObj();
		page.adjustBitmapSize(1, 40000, 30000, 30000, new ColorMode());
		page.render(objs);
		Bitmap bm = page.getPageBitmap();
		assertEquals(200, bm.getWidth());
		return bm;
	}

	/** Asserts the colour at point (x, y), within 24 per channel (the bitmap is RGB 565). */
	private static void assertColor(Bitmap bm, float x, float y, int rgb) {
		int c = bm.getPixel((int) (2 * x), (int) (200 - 2 * y));
		String msg = String.format("at (%s, %s): %06x, expected %06x", x, y, c & 0xffffff, rgb);
		assertTrue(msg, Math.abs(Color.red(c) - (rgb >> 16)) <= 24);
		assertTrue(msg, Math.abs(Color.green(c) - ((rgb >> 8) & 0xff)) <= 24);
		assertTrue(msg, Math.abs(Color.blue(c) - (rgb & 0xff)) <= 24);
	}

	@Test
	public void pathsClipAndColourSpaces() throws Exception {
		open(pdf("/ColorSpace << /CS0 [/Indexed /DeviceRGB 1 <ff000000ff00>] "
				+ "/CS1 [/Separation /Spot /DeviceRGB << /FunctionType 2 /Domain [0 1] /C0 [1 1 1] /C1 [0 0 1] /N 1 >>] >>",
				"q 0 0 50 100 re W n 1 0 0 rg 10 60 80 30 re f Q\n"
				+ "0 0 1 RG 4 w 10 50 m 90 50 l S\n"
				+ "0.5 g 5 10 15 15 re f\n"
				+ "1 0 0 0 k 25 10 15 15 re f\n"
				+ "/CS0 cs 1 sc 45 10 15 15 re f\n"
				+ "/CS1 cs 1 sc 65 10 15 15 re f\n"
				+ "0 1 0 rg 0.5 0.5 0 RG 85 10 10 15 re B"));
		Bitmap bm = load();
		assertColor(bm, 30, 75, 0xff0000);		// filled inside the clip
		assertColor(bm, 70, 75, 0xffffff);		// ... and clipped away outside it
		assertColor(bm, 50, 50, 0x0000ff);		// stroke
		assertColor(bm, 50, 54, 0xffffff);		// beyond half the line width
		assertColor(bm, 12, 17, 0x808080);		// DeviceGray
		assertColor(bm, 32, 17, 0x00ffff);		// DeviceCMYK
		assertColor(bm, 52, 17, 0x00ff00);		// Indexed, entry 1
		assertColor(bm, 72, 17, 0x0000ff);		// Separation, tint 1
		assertColor(bm, 90, 17, 0x00ff00);		// fill of fill-and-stroke
	}

	@Test
	public void axialShadingTilingPatternAndForm() throws Exception {
		open(pdf("/Shading << /Sh0 << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [0 0 100 0] /Extend [true true]"
				+ " /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >>"
				+ " /Pattern << /P0 4 0 R >> /XObject << /Fm0 5 0 R >>",
				"q 0 50 100 50 re W n /Sh0 sh Q\n"
				+ "/Pattern cs /P0 scn 0 0 50 50 re f\n"
				+ "q 2 0 0 2 60 10 cm /Fm0 Do Q",
				stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 10 /YStep 10 /Resources << >>",
						"0 1 0 rg 0 0 5 5 re f"),
				stream("/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Resources << >>", "1 1 0 rg 0 0 20 20 re f")));
		Bitmap bm = load();
		assertColor(bm, 2, 75, 0xf90006);		// axial: red at the start ...
		assertColor(bm, 50, 75, 0x800080);		// ... halfway ...
		assertColor(bm, 98, 75, 0x0600f9);		// ... blue at the end
		assertColor(bm, 2.5f, 2.5f, 0x00ff00);	// pattern cell
		assertColor(bm, 32.5f, 22.5f, 0x00ff00);	// a later cell
		assertColor(bm, 7.5f, 7.5f, 0xffffff);	// the empty part of a cell
		assertColor(bm, 55, 25, 0xffffff);		// outside the pattern-filled path
		assertColor(bm, 70, 20, 0xffff00);		// form, scaled by the CTM
		assertColor(bm, 85, 20, 0xffffff);		// clipped to its /BBox
	}

	@Test
	public void softMaskedImageAndConstantAlpha() throws Exception {
		open(pdf("/XObject << /Im0 4 0 R >> /ExtGState << /GS0 << /ca 0.5 >> >>",
				"q 80 0 0 40 10 50 cm /Im0 Do Q\n"
				+ "q /GS0 gs 0 0 1 rg 10 10 80 30 re f Q\n"
				+ "0 0 1 rg 10 42 80 4 re f",
				stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8"
						+ " /SMask 5 0 R", "\u00ff\u0000\u0000\u00ff\u0000\u0000"),
				stream("/Type /XObject /Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 8",
						"\u00ff\u0000")));
		Bitmap bm = load();
		assertColor(bm, 20, 70, 0xff0000);		// opaque half of the image
		assertColor(bm, 80, 70, 0xffffff);		// masked half
		assertColor(bm, 50, 25, 0x8080ff);		// blue at half opacity over white
		assertColor(bm, 50, 44, 0x0000ff);		// opaque again after Q
	}

	@Test
	public void blendModeWithNoCounterpartPaintsNormally() throws Exception {
		// HardLight has no Android mode of its own; over white an opaque red still shows as red
		open(pdf("/ExtGState << /GS0 << /BM /HardLight >> >>", "/GS0 gs 1 0 0 rg 10 10 80 80 re f"));
		assertColor(load(), 50, 50, 0xff0000);
	}

	@Test
	public void flateContentWithoutItsChecksumDraws() throws Exception {
		Deflater d = new Deflater();
		d.setInput("1 0 0 rg 10 10 80 80 re f".getBytes(StandardCharsets.ISO_8859_1));
		d.finish();
		byte[] data = new byte[100];
		// the file ends before the stream's Adler-32 checksum
		int n = d.deflate(data) - 4;
		open(pdf("", stream("/Filter /FlateDecode", new String(data, 0, n, StandardCharsets.ISO_8859_1))));
		Bitmap bm = load();
		assertColor(bm, 50, 50, 0xff0000);
		assertColor(bm, 5, 5, 0xffffff);
	}

	@Test
	public void cancelledLoadStopsAndTheNextLoadCompletes() throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < 4000; i++) {
			content.append((i + 1) % 2).append(" g 10 10 80 80 re f\n");
		}
		open(pdf("", content.toString()));
		cancelOnProgress = true;
		render.loadPdfPage(1, 216, 216, 216, 216, 300, 300, false, false);
		int lastProgress = 0;
		for (int[] u = waitFor(6, 7, 15); u[0] != 7; u = waitFor(6, 7, 15)) {
			assertTrue("page completed although cancelled", u[0] != 15);
			lastProgress = u[1];
		}
		assertTrue("drawing went on to " + lastProgress + " %", lastProgress < 100);
		assertNull(render.getObjs(1));
		assertColor(load(), 50, 50, 0x000000);
	}
}
