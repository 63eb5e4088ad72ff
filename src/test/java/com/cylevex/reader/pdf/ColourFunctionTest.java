package com.cylevex.reader.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * Colour spaces and functions as page drawing uses them: a colour or image sample converted to RGB,
 * shadings and tint transforms evaluated.
 */
public class ColourFunctionTest {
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

	private static PDFStream stream(String data, Object... kv) {
		byte[] b = data.getBytes(StandardCharsets.ISO_8859_1);
		return new MemStream(b, 0, b.length, dict(kv));
	}

	private static int[] bytes(GfxRGB rgb) {
		return new int[] { GfxColor.colToByte(rgb.r), GfxColor.colToByte(rgb.g), GfxColor.colToByte(rgb.b) };
	}

	/** The colour with these component values, as 0..255 RGB. */
	private static int[] rgb(GfxColorSpace cs, double... comps) {
		GfxColor c = new GfxColor();
		for (int i = 0; i < comps.length; i++) c.c[i] = GfxColor.dblToCol(comps[i]);
		return bytes(cs.getRGB(c));
	}

	private static void assertNear(int[] expected, int[] actual, int tol) {
		for (int i = 0; i < expected.length; i++)
			assertTrue("component " + i + ": " + actual[i] + " vs " + expected[i], Math.abs(expected[i] - actual[i]) <= tol);
	}

	@Test
	public void deviceSpacesConvertToClippedRGB() {
		GfxColorSpace cmyk = GfxColorSpace.parse("/DeviceCMYK");
		assertArrayEquals(new int[] { 0, 255, 255 }, rgb(cmyk, 1, 0, 0, 0));
		assertArrayEquals(new int[] { 128, 128, 128 }, rgb(cmyk, 0, 0, 0, 0.5));
		assertArrayEquals(new int[] { 0, 0, 0 }, bytes(cmyk.getRGB(cmyk.getDefaultColor())));
		assertArrayEquals(new int[] { 128, 128, 128 }, rgb(GfxColorSpace.parse(arr("/G")), 0.5));
		assertArrayEquals(new int[] { 255, 0, 128 }, rgb(GfxColorSpace.parse("/RGB"), 1.5, -0.2, 0.5));
	}

	@Test
	public void indexedFillAndImageSamplesPickTheirLookupEntries() throws Exception {
		GfxColorSpace cs = GfxColorSpace.parse(arr("/Indexed", "/DeviceRGB", 2, new PDFString("\u00ff\0\0\0\u00ff\0\0\0\u00ff")));
		assertArrayEquals(new int[] { 0, 0, 255 }, rgb(cs, 2));
		assertArrayEquals(new int[] { 0, 0, 255 }, rgb(cs, 9));
		GfxImageColorMap map = new GfxImageColorMap(8, null, cs);
		assertArrayEquals(new int[] { 0, 255, 0 }, bytes(map.getRGB(new byte[] { 1 })));
		GfxImageColorMap map2 = new GfxImageColorMap(2, null, GfxColorSpace.parse(arr("/I", "/G", 1, stream("\0\u00ff"))));
		assertArrayEquals(new int[] { 255, 255, 255 }, bytes(map2.getRGB(new byte[] { 1 })));
	}

	@Test
	public void separationTintGoesThroughItsPostScriptFunction() throws Exception {
		PDFStream tint = stream("{ dup 0.5 mul exch 0 exch 0 }", "/FunctionType", 4,
				"/Domain", arr(0, 1), "/Range", arr(0, 1, 0, 1, 0, 1, 0, 1));
		GfxColorSpace sep = GfxColorSpace.parse(arr("/Separation", "/Spot", "/DeviceCMYK", tint));
		assertArrayEquals(new int[] { 128, 255, 0 }, bytes(sep.getRGB(sep.getDefaultColor())));
		assertArrayEquals(new int[] { 255, 255, 255 }, rgb(sep, 0));
		assertFalse(sep.isNonMarking());
		assertArrayEquals(new int[] { 191, 255, 127 }, bytes(new GfxImageColorMap(8, null, sep).getRGB(new byte[] { (byte) 0x80 })));
		assertTrue(GfxColorSpace.parse(arr("/Separation", "/None", "/DeviceGray", "/Identity")).isNonMarking());
	}

	/** One-output program over the inputs, with Domain -100..100 and Range -1000..1000. */
	private static double ps(String prog, double... in) {
		Object[] dom = new Object[2 * in.length];
		for (int i = 0; i < dom.length; i++) dom[i] = i % 2 == 0 ? -100 : 100;
		Function f = Function.parse(stream(prog, "/FunctionType", 4, "/Domain", arr(dom), "/Range", arr(-1000, 1000)));
		double[] out = new double[32];
		f.transform(in, out);
		return out[0];
	}

	@Test
	public void postScriptCalculatorRunsItsOperators() {
		String abs2 = "{ dup 0 lt { neg } { 2 mul } ifelse }";
		assertEquals(3, ps(abs2, -3), 0);
		assertEquals(8, ps(abs2, 4), 0);
		assertEquals(2, ps("{ 2 copy gt { exch } if pop }", 8, 2), 0);
		assertEquals(17, ps("{ cvi 7 3 idiv add 7 3 mod add 1 3 bitshift add 16 -2 bitshift add }", 2.7), 0);
		assertEquals(5, ps("{ 1 2 3 3 1 roll 2 index exch pop sub sub }", 0), 0);
		assertEquals(-4, ps("{ pop 1 0 atan 90 eq true false xor and { 3 not } { 0 } ifelse }", 0), 0);
		assertEquals(4.5, ps("{ pop 2.5 round 2 sqrt dup mul add 30 sin add -2.5 truncate add 10 log add % comment\n}", 0), 1e-9);
		assertEquals(1000, ps("{ 5000 }", 0), 0);
		assertNull(Function.parse(stream("{ 1 foo }", "/FunctionType", 4, "/Domain", arr(0, 1), "/Range", arr(0, 1))));
	}

	@Test
	public void axialShadingEvaluatesStitchedExponentials() {
		PDFDict red2green = dict("/FunctionType", 2, "/Domain", arr(0, 1), "/C0", arr(1, 0, 0), "/C1", arr(0, 1, 0), "/N", 1);
		PDFDict green2blue = dict("/FunctionType", 2, "/Domain", arr(0, 1), "/C0", arr(0, 1, 0), "/C1", arr(0, 0, 1), "/N", 2);
		PDFDict stitch = dict("/FunctionType", 3, "/Domain", arr(0, 1), "/Functions", arr(red2green, green2blue),
				"/Bounds", arr(0.5f), "/Encode", arr(0, 1, 0, 1));
		GfxAxialShading sh = (GfxAxialShading) GfxShading.parse(dict("/ShadingType", 2, "/ColorSpace", "/DeviceRGB",
				"/Coords", arr(0, 0, 100, 0), "/Function", stitch));
		GfxColorSpace cs = sh.getColorSpace();
		assertArrayEquals(new int[] { 128, 128, 0 }, bytes(cs.getRGB(sh.getColor(0.25))));
		assertArrayEquals(new int[] { 0, 191, 64 }, bytes(cs.getRGB(sh.getColor(0.75))));
		assertArrayEquals(new int[] { 0, 0, 255 }, bytes(cs.getRGB(sh.getColor(1))));
	}

	@Test
	public void labConvertsThroughXYZToSRGB() throws Exception {
		GfxColorSpace lab = GfxColorSpace.parse(arr("/Lab", dict("/WhitePoint", arr(0.9505f, 1, 1.089f))));
		assertNear(new int[] { 255, 255, 255 }, rgb(lab, 100, 0, 0), 1);
		assertNear(new int[] { 255, 0, 0 }, rgb(lab, 53.24, 80.09, 67.20), 2);
		assertNear(new int[] { 119, 119, 119 }, rgb(lab, 50, 0, 0), 1);
		assertArrayEquals(new int[] { 0, 0, 0 }, bytes(lab.getRGB(lab.getDefaultColor())));
		GfxImageColorMap map = new GfxImageColorMap(8, null, lab);
		assertNear(new int[] { 255, 0, 0 }, bytes(map.getRGB(new byte[] { (byte) 136, (byte) 230, (byte) 213 })), 8);
	}

	@Test
	public void meshShadingReadsPackedBitFields() {
		// flag 8 bits, x and y 12 bits, gray 4 bits: 36 bits, padded to a byte boundary per vertex
		PDFStream data = stream("\0\0\0\0\0" + "\0\u00ff\u00f0\0\u00f0" + "\0\0\u000f\u00ff\u0080",
				"/ShadingType", 4, "/ColorSpace", "/DeviceGray", "/BitsPerCoordinate", 12, "/BitsPerComponent", 4,
				"/BitsPerFlag", 8, "/Decode", arr(0, 100, 0, 200, 0, 1));
		GfxGouraudTriangleShading sh = (GfxGouraudTriangleShading) GfxShading.parse(data);
		assertEquals(1, sh.getNTriangles());
		assertEquals(100, sh.getTriangleX(0, 1), 1e-3);
		assertEquals(0, sh.getTriangleY(0, 1), 1e-3);
		assertEquals(0, sh.getTriangleX(0, 2), 1e-3);
		assertEquals(200, sh.getTriangleY(0, 2), 1e-3);
		assertEquals(65536, sh.getTriangleColor(0, 1).c[0], 1);
		assertEquals(8 / 15.0 * 65536, sh.getTriangleColor(0, 2).c[0], 1);
	}
}
