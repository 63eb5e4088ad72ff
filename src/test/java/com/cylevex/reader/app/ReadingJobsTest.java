package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * The viewer's reading jobs B1-B10 (open, resume, password, paging, go to page, thumbnail strip,
 * bars, zoom, page layouts, rotate), each driven from RenderScreen opened by a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class ReadingJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;

	@Before
	public void licenceAcceptedOnAnEarlierStart() {
		ctx = RuntimeEnvironment.getApplication();
		Prefs.setAcceptedLicense(ctx, true);
	}

	/** A PDF of n pages of 200 x 300 pt, each with "Page i" near its top left corner. */
	private File pages(int n) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		for (int i = 1; i <= n; i++)
			pdf.page(200, 300, "", 20, 260, "Page " + i);
		return pdf.write(new File(tmp.getRoot(), "doc" + n + ".pdf"));
	}

	private static RenderView view(Activity s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	private static RenderState state(Activity s) {
		return view(s).getRenderState();
	}

	/** The page indicator of the overlay bars. */
	private static String indicator(Activity s) {
		return ((TextView) s.findViewById(R.id.cer_pagenum_display)).getText().toString();
	}

	/** What RenderView last drew on its surface. */
	private static Bitmap surface(Activity s) {
		Ui.settle(100);
		return ((Ui.Surface) Shadow.extract(view(s))).posted;
	}

	/** The bounds of the white (paper) pixels of the picture. */
	private static Rect paper(Bitmap b) {
		Rect r = new Rect(b.getWidth(), b.getHeight(), -1, -1);
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == Color.WHITE)
					r.union(x, y);
		return r;
	}

	/** The bounds of the dark (ink) pixels of the picture inside r. */
	private static Rect ink(Bitmap b, Rect r) {
		Rect ink = new Rect();
		for (int y = Math.max(0, r.top); y < Math.min(b.getHeight(), r.bottom); y++)
			for (int x = Math.max(0, r.left); x < Math.min(b.getWidth(), r.right); x++)
				if (Color.red(b.getPixel(x, y)) < 100)
					ink.union(x, y);
		return ink;
	}

	private static void key(Activity s, int code) {
		Ui.key(s, code);
		Ui.settle(700);
	}

	private static void tap(Activity s, float x, float y) {
		Ui.swipe(s, x, y, x, y, 0);
		Ui.settle(700);
	}

	// ---- B1 open a document

	@Test
	public void opensAPdfAndShowsItsFirstPage() throws Exception {
		RenderScreen s = Ui.open(pages(3));

		assertTrue(state(s).docLoaded);
		assertEquals("Page 1 of 3", indicator(s));
		assertEquals("doc3.pdf", ((TextView) s.findViewById(R.id.cer_title_display)).getText().toString());
		Bitmap b = surface(s);
		Rect paper = paper(b);
		assertTrue("the page fills the width: " + paper, paper.width() > b.getWidth() * 9 / 10);
		Rect ink = ink(b, paper);
		assertTrue("\"Page 1\" is drawn near the top of the page: " + ink,
				!ink.isEmpty() && ink.top > paper.top && ink.bottom < paper.top + paper.height() / 4);
	}

	@Test
	public void aFileThatIsNoPdfIsReportedAndTheViewerCloses() throws Exception {
		File f = new File(tmp.getRoot(), "notes.pdf");
		FileOutputStream out = new FileOutputStream(f);
		out.write("just some words, no PDF at all\n".getBytes("US-ASCII"));
		out.close();
		RenderScreen s = Ui.open(f);

		assertTrue(state(s).docError);
		TextView msg = (TextView) Ui.dialog().findViewById(android.R.id.message);
		assertTrue(msg.getText().toString(), msg.getText().toString().contains("cannot be opened"));
		Ui.button("OK");
		assertTrue(s.isFinishing());
	}

	// ---- B2 resume where the user left off

	@Test
	public void reopensAtTheLastPageAndRotation() throws Exception {
		File f = pages(5);
		RenderScreen s = Ui.open(f);
		key(s, KeyEvent.KEYCODE_N);
		key(s, KeyEvent.KEYCODE_N);
		key(s, KeyEvent.KEYCODE_N);
		Ui.menu(s, R.id.cer_menu_rotate_right);
		Ui.settle(500);
		assertEquals("Page 4 of 5", indicator(s));
		key(s, KeyEvent.KEYCODE_BACK);
		assertTrue(s.isFinishing());

		RenderScreen again = Ui.open(f);
		assertEquals("Page 4 of 5", indicator(again));
		Rect paper = paper(surface(again));
		assertTrue("the page is shown on its side: " + paper, paper.width() > paper.height());
	}

	// ---- B3 password-protected document

	@Test
	public void asksForThePasswordUntilItIsRight() throws Exception {
		RenderScreen s = Ui.open(encrypted("secret", "Locked"));
		PasswordDialog first = (PasswordDialog) Ui.dialog();
		assertFalse(state(s).docLoaded);

		Ui.settle(200);
		Ui.type(s, "guess");
		Ui.button("OK");
		Ui.waitForPage(s);
		assertTrue("a wrong password asks again", Ui.dialog() instanceof PasswordDialog);
		assertNotSame(first, Ui.dialog());
		assertFalse(state(s).docLoaded);

		Ui.settle(200);
		Ui.type(s, "secret");
		Ui.button("OK");
		Ui.waitForPage(s);
		assertTrue(state(s).docLoaded);
		assertEquals("Page 1 of 1", indicator(s));
		Bitmap b = surface(s);
		assertFalse("the decrypted text is drawn", ink(b, paper(b)).isEmpty());
	}

	@Test
	public void cancellingThePasswordClosesTheViewer() throws Exception {
		RenderScreen s = Ui.open(encrypted("secret", "Locked"));
		Ui.button("Cancel");
		assertTrue(s.isFinishing());
	}

	/**
	 * A one-page PDF with text, encrypted by the standard security handler (revision 2, 40-bit
	 * RC4) for the user password.
	 */
	private File encrypted(String password, String text) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		int content = pdf.page(200, 300, "", 20, 260, text) - 1;
		byte[] id = "0123456789abcdef".getBytes("ISO-8859-1");
		byte[] o = rc4(Arrays.copyOf(md5(pad("owner")), 5), pad(password));
		byte[] key = Arrays.copyOf(md5(pad(password), o, new byte[] {(byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff}, id), 5);
		byte[] u = rc4(key, pad(""));
		String obj = pdf.objs.get(content - 1);
		int a = obj.indexOf("stream\n") + 7, z = obj.lastIndexOf("\nendstream");
		byte[] objKey = Arrays.copyOf(md5(key, new byte[] {(byte) content, 0, 0, 0, 0}), 10);
		byte[] data = rc4(objKey, obj.substring(a, z).getBytes("ISO-8859-1"));
		pdf.set(content, obj.substring(0, a) + new String(data, "ISO-8859-1") + obj.substring(z));
		int enc = pdf.add("<< /Filter /Standard /V 1 /R 2 /O <" + hex(o) + "> /U <" + hex(u) + "> /P -4 >>");
		pdf.trailer("/Encrypt " + enc + " 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">]");
		return pdf.write(new File(tmp.getRoot(), "locked.pdf"));
	}

	private static byte[] pad(String password) throws Exception {
		byte[] pad = {0x28, (byte) 0xbf, 0x4e, 0x5e, 0x4e, 0x75, (byte) 0x8a, 0x41, 0x64, 0x00, 0x4e, 0x56, (byte) 0xff, (byte) 0xfa, 0x01, 0x08,
				0x2e, 0x2e, 0x00, (byte) 0xb6, (byte) 0xd0, 0x68, 0x3e, (byte) 0x80, 0x2f, 0x0c, (byte) 0xa9, (byte) 0xfe, 0x64, 0x53, 0x69, 0x7a};
		byte[] p = password.getBytes("ISO-8859-1");
		byte[] r = new byte[32];
		System.arraycopy(p, 0, r, 0, p.length);
		System.arraycopy(pad, 0, r, p.length, 32 - p.length);
		return r;
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	private static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
