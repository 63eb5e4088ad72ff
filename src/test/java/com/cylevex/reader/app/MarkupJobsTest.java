/*
 * Robolectric tests that open a generated PDF in RenderScreen, turn PDF points into screen pixels,
 * and feed the RenderView synthetic touches and menu actions. Each test then checks the selection,
 * the clipboard, started intents or dialogs. Markup tests save through the menu, reopen the same
 * file in a new screen and read page 1's annotations back, with rectangles in hundredths of a
 * point. The permissions test encrypts its own file: it derives the security handler's keys in
 * plain Java and RC4-encrypts the page's content stream before writing.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

/**
 * The viewer's text commands and markup tools, each driven from a PDF opened in RenderScreen:
 * select, copy, share, look up and web-search text; highlight, underline, cross out,
 * sticky note, text box and pencil, each saved with the menu's Save and found again in
 * the reopened file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class MarkupJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A phone without a menu key (the action bar's overflow holds the selection commands), whose
	 * user has set an author.
	 */
	@Before
	public void phone() {
		// Without a permanent menu key the selection commands sit in the action bar, which is
		// where the tests' menu and action calls look for them.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		// Every saved annotation is expected to carry this name as its author, so it must be set
		// before any screen opens.
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann Author");
	}

	/** One page, 200 x 300 pt, with two lines of 12 pt Helvetica. */
	private File textPdf() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Hello world", 20, 200, "Second line");
		return pdf.write(new File(tmp.getRoot(), "text.pdf"));
	}

	/**
	 * Some opens first show a licence dialog, and the page only renders after it is accepted, so
	 * the helper waits for the page again; every later coordinate lookup needs a rendered page.
	 */
	private static RenderScreen open(File f) {
		RenderScreen s = Ui.open(f);
		if (Ui.dialog() != null) {
			Ui.acceptLicence();
			Ui.waitForPage(s);
		}
		return s;
	}

	private static RenderView rv(RenderScreen s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	/** The screen point of a point on page 1, in PDF units. */
	private static Point at(RenderView rv, float x, float y) {
		// Two conversions: PDF user space to page device units on page 1, then to on-screen
		// pixels, so the result follows the current zoom and scroll.
		XYPoint p = rv.getRenderState().pdfRender.cvtUserToDev(x, y, 1);
		return rv.getScreenPoint(1, p.x, p.y);
	}

	private static void touch(RenderView rv, int action, long down, Point p) {
		// All events of one gesture share the same down time and differ only in event time, which
		// is how the view ties the moves and the lift to one press; a meta state of 0 means no
		// modifier keys.
		rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
		Ui.idle();
	}

	/** A finger put down at the first point, moved through the others and lifted. */
	private static void drag(RenderView rv, Point... pts) {
		// Each segment is split into four moves 10 ms apart, with integer arithmetic; from (0,0)
		// to (100,40) the moves land at (25,10), (50,20), (75,30) and (100,40).
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, pts[0]);
		for (int i = 1; i < pts.length; i++)
			for (int j = 1; j <= 4; j++) {
				Ui.settle(10);
				touch(rv, MotionEvent.ACTION_MOVE, down, new Point(pts[i - 1].x + (pts[i].x - pts[i - 1].x) * j / 4,
						pts[i - 1].y + (pts[i].y - pts[i - 1].y) * j / 4));
			}
		touch(rv, MotionEvent.ACTION_UP, down, pts[pts.length - 1]);
		// The pause after lifting lets the view finish handling the gesture before the test
		// asserts.
		Ui.settle(50);
	}

	private static void longPress(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		// The finger is held 300 ms past the platform's long-press timeout, so the long press
		// fires before the lift.
		Ui.settle(ViewConfiguration.getLongPressTimeout() + 300);
		touch(rv, MotionEvent.ACTION_UP, down, p);
	}

	private static void tap(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		touch(rv, MotionEvent.ACTION_UP, down, p);
		// The 400 ms pause after the tap gives any dialog the tap opens time to appear before the
		// caller looks for it.
		Ui.settle(400);
	}

	/** The menu's Save, then the saved file opened again in a new viewer. */
	private static RenderScreen saveAndReopen(RenderScreen s, File f) {
		Ui.menu(s, R.id.cer_menu_save);
		// The toast confirms the save finished before the file is opened again; a failed save
		// shows a different toast and stops the test here.
		assertEquals(s.getString(R.string.cer_save_complete), ShadowToast.getTextOfLatestToast());
		return open(f);
	}

	private static Vector<PdfAnnot> annots(RenderScreen s) {
		// Annotations of page 1 in the order they were added, which the tests use to tell them
		// apart.
		return rv(s).getRenderState().pdfRender.getAnnotList().getAnnotObjs(1, true);
	}

	/** The annotation's rectangle in PDF units: left, bottom, right, top. */
	private static float[] rect(PdfAnnot a) {
		XYRect r = a.getUserRect();
		// Stored values are hundredths of a point: x 2000 with width 6270 gives left 20 and right
		// 82.7.
		return new float[] {r.x / 100f, r.y / 100f, (r.x + r.width) / 100f, (r.y + r.height) / 100f};
	}

	/** Asserts the rectangle's edges, each within 4 pt (for text: the 12 pt glyphs' box). */
	private static void assertRect(float l, float b, float r, float t, PdfAnnot a) {
		float[] got = rect(a);
		float[] want = {l, b, r, t};
		for (int i = 0; i < 4; i++)
			assertEquals("edge " + i + " of " + Arrays.toString(got), want[i], got[i], 4);
	}

	private static String clip(RenderScreen s) {
		CharSequence text = ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
		// Null when the clipboard holds nothing, which the permissions test depends on.
		return text != null ? text.toString() : null;
	}

	private static String message(AlertDialog d) {
		// String.valueOf makes a dialog with no message compare as "null" instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void selectsTextWithHandlesAndCopiesIt() throws Exception {
		RenderScreen s = open(textPdf());
		RenderView rv = rv(s);
		ActionBarHelper bar = rv.getActionBarHelper();

		// a long press selects the word under the finger and opens the text commands
		longPress(rv, at(rv, 25, 253));
		assertEquals("Hello", rv.getSelectedText());
		assertTrue(bar.inActionMode());
		assertEquals(R.menu.cer_text_sel_actions_page_mode, bar.getActionModeMenuResId());

		// the end handle (24 x 32 px, hanging from the word's lower right corner) is dragged on to
		// the end of the line
		Point handle = at(rv, 47, 247);
		// The offset moves the finger from the word's lower-right corner into the 24 x 32 px
		// handle, so the drag moves the handle rather than starting a new gesture on the page.
		handle.offset(10, 14);
		Point end = at(rv, 84, 247);
		end.offset(10, 14);
		drag(rv, handle, end);
		assertEquals("Hello world", rv.getSelectedText());

		Ui.action(s, R.id.cer_menu_copy);
		assertEquals("Hello world", clip(s));
		assertEquals(s.getString(R.string.cer_text_copied), ShadowToast.getTextOfLatestToast());
		assertFalse(bar.inActionMode());
		assertFalse(rv.isTextSelected());

		// Select all takes the whole page
		longPress(rv, at(rv, 25, 203));
		assertEquals("Second", rv.getSelectedText());
		Ui.action(s, R.id.cer_menu_select_all);
		Ui.action(s, R.id.cer_menu_copy);
		// The pattern lets any run of whitespace separate the two lines and follow the second.
		assertTrue(clip(s), clip(s).matches("Hello world\\s+Second line\\s*"));
	}

	@Test
	public void handsSelectedTextToOtherApps() throws Exception {
		RenderScreen s = open(textPdf());
		RenderView rv = rv(s);

		// share: the chooser gets a plain-text SEND
		longPress(rv, at(rv, 25, 253));
		Ui.action(s, R.id.cer_menu_share_text);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(rv.isTextSelected());

		// web search: the chooser gets a WEB_SEARCH with the query
		longPress(rv, at(rv, 25, 203));
		Ui.action(s, R.id.cer_menu_web_search);
		chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("Second", search.getStringExtra(SearchManager.QUERY));

		// look up without a dictionary app: the user is told, nothing starts
		longPress(rv, at(rv, 60, 253));
		Ui.action(s, R.id.cer_menu_lookup);
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals(s.getString(R.string.cer_misc_colordict_not_installed), message((AlertDialog) Ui.dialog()));
		Ui.button("OK");

		// with one installed, the dictionary gets the word, placed in the lower half of the screen
		Intent lookup = new Intent("colordict.intent.action.SEARCH");
		ResolveInfo dict = new ResolveInfo();
		dict.activityInfo = new ActivityInfo();
		dict.activityInfo.packageName = "org.example.dictionary";
		dict.activityInfo.name = "org.example.dictionary.Lookup";
		shadowOf(s.getPackageManager()).addResolveInfoForIntent(lookup, dict);
		// There is no new long press here: "world" is still selected after the refused lookup, so
		// the second lookup reuses it.
		Ui.action(s, R.id.cer_menu_lookup);
		Intent started = shadowOf(s).getNextStartedActivity();
		assertEquals("colordict.intent.action.SEARCH", started.getAction());
		assertEquals("world", started.getStringExtra("EXTRA_QUERY"));
		// The dictionary is placed at the screen's bottom edge.
		assertEquals(Gravity.BOTTOM, started.getIntExtra("EXTRA_GRAVITY", 0));
	}

	@Test
	public void highlightsUnderlinesAndCrossesOutText() throws Exception {
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		Ui.click(s, "Pin");

		// toolbar Highlight, then a drag over the second line; Done adds it
		assertTrue(Ui.click(s, "Highlight"));
		// The drag starts just left of the line's first glyph at x 20 and ends past its last
		// glyph, so the whole line is selected.
		drag(rv, at(rv, 19, 204), at(rv, 90, 204));
		assertEquals("Second line", rv.getSelectedText());
		assertEquals(R.menu.cer_basic_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		assertTrue(Ui.click(s, "Done"));

		// toolbar Cross out over "world", with a note typed before Done
		assertTrue(Ui.click(s, "Cross out"));
		drag(rv, at(rv, 52, 254), at(rv, 84, 254));
		assertEquals("world", rv.getSelectedText());
		// The note is added while the cross-out is still selected, before Done adds the markup.
		Ui.action(s, R.id.cer_menu_note);
		// the note starts as the selected text, which the user replaces
		EditText note = (EditText) Ui.focused(s);
		assertEquals("world", note.getText().toString());
		note.selectAll();
		Ui.type(s, "Drop this");
		Ui.button("OK");
		assertTrue(Ui.click(s, "Done"));

		// the selection menu's Underline on a long-pressed word
		longPress(rv, at(rv, 25, 253));
		Ui.action(s, R.id.cer_menu_underline);
		assertFalse(rv.getActionBarHelper().inActionMode());

		// Three markups in creation order: the highlight, the cross-out, then the underline.
		Vector<PdfAnnot> annots = annots(saveAndReopen(s, f));
		assertEquals(3, annots.size());
		PdfAnnot hl = annots.get(0), cross = annots.get(1), ul = annots.get(2);
		assertEquals(PdfAnnot.HIGHLIGHT, hl.getType());
		assertEquals("Second line", hl.getSubject());
		assertEquals(0xFFFFFF00, hl.getForeColor().intValue());
		// Text boxes run from 3 pt below the 250 and 200 pt baselines to 10 pt above them, here
		// 197 to 210.
		assertRect(20, 197, 82.7f, 210, hl);
		assertEquals(PdfAnnot.CROSSOUT, cross.getType());
		assertEquals("Drop this", cross.getSubject());
		assertEquals(0xFFFF0000, cross.getForeColor().intValue());
		assertRect(50.7f, 247, 79.3f, 260, cross);
		assertEquals(PdfAnnot.UNDERLINE, ul.getType());
		assertEquals("Hello", ul.getSubject());
		assertEquals(0xFF00FF00, ul.getForeColor().intValue());
		assertRect(20, 247, 47.3f, 260, ul);
		for (PdfAnnot a : annots)
			assertEquals("Ann Author", a.getAuthor());
	}

	@Test
	public void addsStickyNote() throws Exception {
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Sticky note"));
		// The new note's icon is centred on this point.
		tap(rv, at(rv, 100, 100));
		// the note dialog opens on the new note
		assertTrue(Ui.dialog() instanceof NoteDialog);
		Ui.type(s, "Call back");
		Ui.button("OK");
		assertEquals(R.menu.cer_basic_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		assertTrue(Ui.click(s, "Done"));

		// from the selection menu: a note on a word, starting with the word
		longPress(rv, at(rv, 25, 253));
		Ui.action(s, R.id.cer_menu_sticky_note);
		assertEquals("Hello", ((EditText) Ui.focused(s)).getText().toString());
		Ui.button("OK");

		Vector<PdfAnnot> annots = annots(saveAndReopen(s, f));
		assertEquals(2, annots.size());
		PdfAnnot note = annots.get(0);
		assertEquals(PdfAnnot.STICKY_NOTE, note.getType());
		assertEquals("Call back", note.getContents());
		assertEquals("Sticky note", note.getSubject());
		assertEquals("Ann Author", note.getAuthor());
		assertEquals(Prefs.getStickyNoteColor(s), note.getForeColor().intValue());
		// the 20 x 18 pt icon is centred on the tapped point
		assertRect(90, 91, 110, 109, note);
		PdfAnnot wordNote = annots.get(1);
		assertEquals(PdfAnnot.STICKY_NOTE, wordNote.getType());
		assertEquals("Hello", wordNote.getContents());
		// and right of the word
		assertEquals(47.3f, rect(wordNote)[0], 1);
	}

	@Test
	public void addsTextBox() throws Exception {
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Text box"));
		// The drag runs from the upper left to the lower right corner, yet the saved rectangle is
		// normalised to left 40, bottom 100, right 160, top 150.
		drag(rv, at(rv, 40, 150), at(rv, 160, 100));
		// the new box is typed into in place
		assertTrue(rv.selector.isEditing());
		assertEquals(R.menu.cer_text_box_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		Ui.type(s, "Boxed text");
		assertTrue(Ui.click(s, "Done"));

		Vector<PdfAnnot> annots = annots(saveAndReopen(s, f));
		assertEquals(1, annots.size());
		PdfAnnot box = annots.get(0);
		assertEquals(PdfAnnot.TEXT_BOX, box.getType());
		assertEquals("Boxed text", box.getContents());
		assertEquals("Ann Author", box.getAuthor());
		assertEquals(Prefs.getTextBoxColor(s), box.getForeColor().intValue());
		assertRect(40, 100, 160, 150, box);
	}

	@Test
	public void drawsFreehandStrokesWithUndo() throws Exception {
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		ActionBarHelper bar = rv.getActionBarHelper();

		// undoing the only stroke ends the drawing with nothing added
		Ui.click(s, "Pin");
		assertTrue(Ui.click(s, "Pencil"));
		drag(rv, at(rv, 40, 60), at(rv, 160, 60));
		assertEquals(R.menu.cer_freehand_draw_actions, bar.getActionModeMenuResId());
		// Undoing the only stroke leaves nothing to save, so the drawing closes and canSave
		// reports false.
		Ui.action(s, R.id.cer_menu_undo);
		assertFalse(bar.inActionMode());
		assertFalse(rv.canSave(false));

		// three strokes, the last one undone
		assertTrue(Ui.click(s, "Pencil"));
		drag(rv, at(rv, 40, 150), at(rv, 160, 150));
		drag(rv, at(rv, 40, 140), at(rv, 40, 100));
		drag(rv, at(rv, 100, 130), at(rv, 150, 90));
		Ui.action(s, R.id.cer_menu_undo);
		// Two strokes remain, so the drawing stays open after the undo.
		assertTrue(bar.inActionMode());
		assertTrue(Ui.click(s, "Done"));

		RenderScreen saved = saveAndReopen(s, f);
		Vector<PdfAnnot> annots = annots(saved);
		assertEquals(1, annots.size());
		PdfAnnot ink = annots.get(0);
		assertEquals(PdfAnnot.PENCIL, ink.getType());
		assertEquals("Pencil", ink.getSubject());
		assertEquals("Ann Author", ink.getAuthor());
		assertEquals(Prefs.getFreehandColor(s), ink.getForeColor().intValue());
		// the two strokes kept, and not the undone one
		RenderView rv2 = rv(saved);
		// Points on the kept strokes: the line at y 150 and the vertical stroke from y 140 to 100
		// at x 40.
		for (float[] p : new float[][] {{40, 150}, {100, 150}, {160, 150}, {40, 120}})
			assertTrue(p[0] + "," + p[1], contains(rv2, ink, p[0], p[1]));
		// The undone stroke ran from (100,130) to (150,90), so at x 125 it passed y 110; it no
		// longer counts as part of the ink.
		assertFalse(contains(rv2, ink, 125, 110));
	}

	private static boolean contains(RenderView rv, PdfAnnot a, float x, float y) {
		// PdfAnnot.contains takes page device units, so the PDF point is converted first.
		XYPoint p = rv.getRenderState().pdfRender.cvtUserToDev(x, y, 1);
		return a.contains(p.x, p.y, false);
	}

	@Test
	public void refusesWhatTheDocumentsPermissionsForbid() throws Exception {
		// encrypted with an owner password, no user password, permissions -64: no printing,
		// changing, copying or commenting
		Ui.Pdf pdf = new Ui.Pdf();
		byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
		int page = pdf.page(200, 300, "", 20, 250, "Hello world");
		// The content stream is taken as the object numbered one below the page's, and is replaced
		// with an encrypted copy.
		int content = page - 1;
		String data = "BT /F1 12 Tf 20 250 Td (Hello world) Tj ET\n";
		// Builds the encryption dictionary and trailer entries in the document as a side effect,
		// and returns the file key.
		byte[] key = fileKey(pdf, id, -64);
		// ISO-8859-1 maps each byte to one char, so the encrypted string's length is its byte
		// count and can go straight into /Length.
		data = rc4(objectKey(key, content), data);
		pdf.set(content, "<< /Length " + data.length() + " >>\nstream\n" + data + "\nendstream");
		File f = pdf.write(new File(tmp.getRoot(), "locked.pdf"));
		RenderScreen s = open(f);
		RenderView rv = rv(s);

		// the text can be selected, but not copied
		longPress(rv, at(rv, 25, 253));
		assertEquals("Hello", rv.getSelectedText());
		Ui.action(s, R.id.cer_menu_copy);
		assertNull(clip(s));
		assertEquals(s.getString(R.string.cer_security_copy), message((AlertDialog) Ui.dialog()));
		Ui.button("OK");

		// no tool starts: a drag over the text would scroll the page
		Ui.click(s, "Pin");
		assertTrue(Ui.click(s, "Highlight"));
		assertEquals(s.getString(R.string.cer_security_comments), message((AlertDialog) Ui.dialog()));
		Ui.button("OK");
		// The selector stays in object mode, so no markup tool was started after the refusal.
		assertEquals(ObjectSelector.TYPE_OBJECT, rv.selector.type());
		assertTrue(Ui.click(s, "Sticky note"));
		assertEquals(s.getString(R.string.cer_security_comments), message((AlertDialog) Ui.dialog()));
		Ui.button("OK");
		assertEquals(ObjectSelector.TYPE_OBJECT, rv.selector.type());
		assertFalse(rv.canSave(false));
	}

	// The standard security handler, revision 3 with a 128-bit RC4 key: /O from the owner
	// password "owner", /U from the empty user password; the trailer gets /Encrypt and /ID.
	private static final byte[] PAD = new byte[32];

	static {
		// 64 hex digits parsed two at a time into the 32 PAD bytes.
		String pad = "28bf4e5e4e758a4164004e56fffa01082e2e00b6d0683e802f0ca9fe6453697a";
		for (int i = 0; i < 32; i++)
			PAD[i] = (byte) Integer.parseInt(pad.substring(i * 2, i * 2 + 2), 16);
	}

	private static byte[] fileKey(Ui.Pdf pdf, byte[] id, int perms) throws Exception {
		// The owner key is MD5 of the padded owner password, hashed 50 more times; with 128-bit
		// keys the full 16-byte digest is kept.
		byte[] ownerKey = md5(padded("owner"));
		for (int i = 0; i < 50; i++)
			ownerKey = md5(ownerKey);
		// /O is PAD encrypted through the 20 RC4 rounds under the owner key.
		byte[] o = rc4Rounds(ownerKey, PAD);
		// The permissions go in as 4 little-endian bytes; -64 gives 0xC0 0xFF 0xFF 0xFF.
		byte[] p = {(byte) perms, (byte) (perms >> 8), (byte) (perms >> 16), (byte) (perms >> 24)};
		// PAD is exactly what padded("") returns, so the first part here is the padded empty user
		// password.
		byte[] key = md5(PAD, o, p, id);
		for (int i = 0; i < 50; i++)
			key = md5(key);
		byte[] u = new byte[32];
		// /U is 32 bytes: the 16-byte round-encrypted MD5 of PAD and the ID, then 16 zero bytes.
		System.arraycopy(rc4Rounds(key, md5(PAD, id)), 0, u, 0, 16);
		int enc = pdf.add("<< /Filter /Standard /V 2 /R 3 /Length 128 /O " + hex(o) + " /U " + hex(u) + " /P " + perms
				+ " >>");
		// The same ID is written twice into the trailer's /ID array; the key above was derived
		// from it.
		pdf.trailer("/Encrypt " + enc + " 0 R /ID [" + hex(id) + hex(id) + "]");
		return key;
	}

	private static byte[] objectKey(byte[] fileKey, int num) throws Exception {
		// Per-object key: MD5 of the file key, the object number's 3 low bytes little-endian and a
		// generation of 0 as 2 zero bytes.
		byte[] k = md5(fileKey, new byte[] {(byte) num, (byte) (num >> 8), (byte) (num >> 16), 0, 0});
		// Capped at 16 bytes, the length of the full MD5 digest.
		return Arrays.copyOf(k, 16);
	}

	private static String rc4(byte[] key, String data) throws Exception {
		return new String(rc4(key, data.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
	}

	/**
	 * RC4 is symmetric, so one call encrypts and would decrypt alike.
	 */
	private static byte[] rc4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	private static byte[] rc4Rounds(byte[] key, byte[] data) throws Exception {
		// Round i runs RC4 under the key with every byte XORed with i, from 0 to 19; round 0 uses
		// the key unchanged.
		for (int i = 0; i < 20; i++) {
			byte[] k = new byte[key.length];
			for (int j = 0; j < k.length; j++)
				k[j] = (byte) (key[j] ^ i);
			data = rc4(k, data);
		}
		return data;
	}

	private static byte[] padded(String pw) {
		byte[] b = new byte[32];
		byte[] p = pw.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(p, 0, b, 0, p.length);
		// The password fills the front and PAD's first bytes fill the rest, up to 32; a password
		// longer than 32 bytes makes the copy throw.
		System.arraycopy(PAD, 0, b, p.length, 32 - p.length);
		return b;
	}

	/**
	 * Hashes the parts joined in argument order, as one input.
	 */
	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder("<");
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.append('>').toString();
	}
}
