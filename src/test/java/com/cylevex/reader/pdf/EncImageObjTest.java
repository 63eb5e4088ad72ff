/*
 * Tests that EncImageObj turns image XObject samples into Android bitmaps under Robolectric,
 * covering Flate and DCT filtered RGB data, downsampling, stencil masks, colour-key masks,
 * explicit masks, and a null result on cancellation or a missing stream. Each test builds a
 * PDFStream with the stream helper and constructs an EncImageObj from size, colour map and mask
 * arguments. It then calls makeEncodedImage with an observer and reads the bitmap back as ARGB
 * ints through pixels. JPEG inputs are encoded by ImageIO and so are lossy, which is why DCT
 * results are checked with assertClose rather than exact equality.
 */
package com.cylevex.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.cylevex.reader.render.EncodedImage;
import com.cylevex.reader.render.PDFObserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncImageObjTest {
	/**
	 * Never reports cancellation, so makeEncodedImage runs to completion; every test except the
	 * cancellation case passes it.
	 */
	private static final PDFObserver RUN = new PDFObserver() {
		public boolean pdfCancelled() { return false; }
		public void pdfUpdate(int status, int arg) { }
	};

	// an image XObject's data as Gfx hands it over: the stream with its filters applied
	private static PDFStream stream(byte[] data, String filter) {
		PDFDict dict = new PDFDict(null);
		if (filter != null)
			dict.add("/Filter", filter);
		// With a null filter no /Filter entry is added, so reads return the bytes unchanged.
		return new MemStream(data, 0, data.length, dict).addFilters(dict);
	}

	private static byte[] deflate(byte[] raw) {
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		// deflate is called only once after finish, so buf must hold the whole compressed output;
		// the small test inputs fit in raw length plus 64, and the result is trimmed to n bytes.
		byte[] buf = new byte[raw.length + 64];
		int n = d.deflate(buf);
		byte[] out = new byte[n];
		System.arraycopy(buf, 0, out, 0, n);
		return out;
	}

	private static int[] pixels(EncodedImage img) {
		Bitmap bm = img.getBitmap();
		// The array is row-major, so pixel (x, y) sits at y * width + x; for example px[3 * 32 +
		// 4] is row 3, column 4.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return px;
	}

	private static GfxImageColorMap rgb8() throws Exception {
		// 8 bits per component over DeviceRGB, matching the three-bytes-per-pixel sample arrays
		// the tests build.
		return new GfxImageColorMap(8, null, new GfxDeviceRGBColorSpace());
	}

	@Test
	public void flateRgbImageDecodesToItsPixelsAndDownsamples() throws Exception {
		// Three rows of three RGB pixels; px[3] is 10, 20, 30, which becomes 0xff0a141e, and px[8]
		// is 128 in each component, which becomes 0xff808080.
		byte[] raw = {
			(byte)255, 0, 0,   0, (byte)255, 0,   0, 0, (byte)255,
			10, 20, 30,   40, 50, 60,   70, 80, 90,
			(byte)255, (byte)255, (byte)255,   0, 0, 0,   (byte)128, (byte)128, (byte)128 };
		EncImageObj img = new EncImageObj(stream(deflate(raw), "/FlateDecode"), 3, 3, rgb8(), null,
				false, false, 0, null, 0, 0);

		// Keeping the result through setEncodedImage is what lets getBitmapWidth and
		// getBitmapHeight report the 3x3 size.
		EncodedImage full = img.makeEncodedImage(RUN, 300, 300, 1, 1, 0, 0);
		img.setEncodedImage(full);
		assertEquals(3, img.getBitmapWidth());
		assertEquals(3, img.getBitmapHeight());
		int[] px = pixels(full);
		assertEquals(0xffff0000, px[0]);
		assertEquals(0xff00ff00, px[1]);
		assertEquals(0xff0000ff, px[2]);
		assertEquals(0xff0a141e, px[3]);
		assertEquals(0xff808080, px[8]);

		// every second sample of every second row: ceil(3/2) = 2
		EncodedImage half = img.makeEncodedImage(RUN, 300, 300, 1, 2, 0, 0);
		assertEquals(2, half.getCmpImageWidth());
		assertEquals(2, half.getBitmap().getHeight());
		px = pixels(half);
		// The half image keeps columns 0 and 2 of rows 0 and 2: red, blue, white and gray.
		assertEquals(0xffff0000, px[0]);
		assertEquals(0xff0000ff, px[1]);
		assertEquals(0xffffffff, px[2]);
		assertEquals(0xff808080, px[3]);
	}

	@Test
	public void flateStreamReadsMinusOneAtItsEnd() throws Exception {
		PDFStream s = stream(deflate(new byte[] {1, 2, 3}), "/FlateDecode");
		// Rewinds the stream before reading.
		s.reset();
		byte[] b = new byte[8];
		assertEquals(3, s.read(b, 0, 8));
		// Once the three inflated bytes are consumed, the next read signals end of data with -1
		// rather than 0.
		assertEquals(-1, s.read(b, 0, 8));
	}

	@Test
	public void dctImageDecodesThroughDctStream() throws Exception {
		// 32x16: left half red, right half blue, so each colour fills whole 16x16 MCUs
		BufferedImage bi = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 32; x++)
				bi.setRGB(x, y, x < 16 ? 0xff0000 : 0x0000ff);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(bi, "jpg", jpeg));

		EncImageObj img = new EncImageObj(stream(jpeg.toByteArray(), "/DCTDecode"), 32, 16, rgb8(), null,
				false, false, 0, null, 0, 0);
		EncodedImage enc = img.makeEncodedImage(RUN, 3200, 1600, 1, 1, 0, 0);
		assertEquals(32, enc.getBitmap().getWidth());
		assertEquals(16, enc.getBitmap().getHeight());
		int[] px = pixels(enc);
		// Both probes lie well inside a single-colour half, away from the edge between the MCUs,
		// so the JPEG error stays within tolerance.
		assertClose(0xff0000, px[3 * 32 + 4]);
		assertClose(0x0000ff, px[12 * 32 + 27]);
	}

	@Test
	public void dctImageKeepsStripesOfAHighFrequency() throws Exception {
		// white where x % 4 is 0 or 3: along each row of a block only coefficients 0 and 4 count
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				bi.setRGB(x, y, x % 4 == 0 || x % 4 == 3 ? 0xffffff : 0);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(bi, "jpg", jpeg));

		EncImageObj img = new EncImageObj(stream(jpeg.toByteArray(), "/DCTDecode"), 16, 16, rgb8(), null,
				false, false, 0, null, 0, 0);
		int[] px = pixels(img.makeEncodedImage(RUN, 1600, 1600, 1, 1, 0, 0));
		// x = 4 gives 4 % 4 == 0, a white column; x = 5 gives 1, a black one.
		assertClose(0xffffff, px[5 * 16 + 4]);
		assertClose(0x000000, px[5 * 16 + 5]);
	}

	private static void assertClose(int rgb, int argb) {
		// Shifts 0, 8 and 16 compare blue, green and red and ignore alpha; each byte may differ by
		// up to 12.
		for (int shift = 0; shift <= 16; shift += 8) {
			int d = Math.abs((rgb >> shift & 0xff) - (argb >> shift & 0xff));
			assertTrue(Integer.toHexString(argb) + " is not " + Integer.toHexString(rgb), d <= 12);
		}
	}

	@Test
	public void masksLeaveThePageShowingThrough() throws Exception {
		// stencil 0 1 / 1 0 painted in the fill colour where the sample is 0
		byte[] stencil = {(byte)0x40, (byte)0x80};
		EncImageObj mask = new EncImageObj(stream(stencil, null), 2, 2, null, new int[] {255, 0, 0},
				true, false, 0, null, 0, 0);
		int[] px = pixels(mask.makeEncodedImage(RUN, 200, 200, 1, 1, 0, 0));
		assertEquals(0xffff0000, px[0]);
		// Only alpha is checked for masked pixels, since zero alpha is what makes them
		// transparent.
		assertEquals(0, px[1] >>> 24);
		assertEquals(0, px[2] >>> 24);
		assertEquals(0xffff0000, px[3]);
		// Decode [1 0] paints the 1 samples instead
		mask = new EncImageObj(stream(stencil, null), 2, 2, null, new int[] {255, 0, 0},
				true, true, 0, null, 0, 0);
		px = pixels(mask.makeEncodedImage(RUN, 200, 200, 1, 1, 0, 0));
		assertEquals(0, px[0] >>> 24);
		assertEquals(0xffff0000, px[1]);

		// colour key: samples within [0 10] in every component are transparent
		byte[] raw = {5, 5, 5, 100, 5, 5};
		EncImageObj keyed = new EncImageObj(stream(raw, null), 2, 1, rgb8(),
				new int[] {0, 10, 0, 10, 0, 10}, false, false, 0, null, 0, 0);
		px = pixels(keyed.makeEncodedImage(RUN, 200, 100, 1, 1, 0, 0));
		assertEquals(0, px[0] >>> 24);
		assertEquals(0xff640505, px[1]);

		// explicit /Mask at half the resolution: 1 samples mask the image out
		byte[] gray = new byte[12];
		java.util.Arrays.fill(gray, (byte)200);
		// The 2x1 mask has bits 0 1, and each mask sample spans two of the four image pixels. So
		// pixels 0 and 1 keep the 200 gray (0xc8), and pixels 2 and 3 are masked out.
		byte[] maskBits = {(byte)0x40};
		EncImageObj masked = new EncImageObj(stream(gray, null), 4, 1, rgb8(), null, false, false, 0,
				stream(maskBits, null), 2, 1);
		px = pixels(masked.makeEncodedImage(RUN, 400, 100, 1, 1, 0, 0));
		assertEquals(0xffc8c8c8, px[0]);
		assertEquals(0xffc8c8c8, px[1]);
		assertEquals(0, px[2] >>> 24);
		assertEquals(0, px[3] >>> 24);
	}

	@Test
	public void cancelledOrSourcelessImagesGiveNothing() throws Exception {
		// A complete 64x64 RGB sample array, so only the cancel flag can make the result null.
		byte[] raw = new byte[3 * 64 * 64];
		EncImageObj img = new EncImageObj(stream(raw, null), 64, 64, rgb8(), null, false, false, 0,
				null, 0, 0);
		PDFObserver cancelled = new PDFObserver() {
			public boolean pdfCancelled() { return true; }
			public void pdfUpdate(int status, int arg) { }
		};
		assertNull(img.makeEncodedImage(cancelled, 100, 100, 1, 1, 0, 0));
		// A null stream yields null even with the non-cancelling observer.
		assertNull(new EncImageObj(null, 64, 64, rgb8(), null, false, false, 0, null, 0, 0)
				.makeEncodedImage(RUN, 100, 100, 1, 1, 0, 0));
	}
}
