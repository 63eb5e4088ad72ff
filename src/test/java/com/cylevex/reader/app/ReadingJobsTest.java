/*
 * Opens PDFs built with Ui.Pdf in RenderScreen under Robolectric's native graphics. It checks both
 * the RenderState fields and what RenderView last drew. Ui.open, key, tap, swipe and settle drive
 * the activity and wait for rendering. The pixel helpers paper and ink then read the posted
 * bitmap, counting white runs and bounding dark strokes, so layout, zoom and rotation can be
 * judged without exact pixel positions. Touch coordinates assume a screen where (160, 235) is the
 * middle and y 465 the bottom edge. encrypted builds a file encrypted by the standard handler from
 * scratch, with pad, md5, rc4 and hex.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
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
 * The viewer's reading jobs (open, resume, password, paging, go to page, thumbnail strip,
 * bars, zoom, page layouts, rotate), each driven from RenderScreen opened by a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class ReadingJobsTest {
	/**
	 * Holds the generated PDFs; each test gets a fresh folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;

	@Before
	public void context() {
		// Application context, used for preferences, the content resolver and the recent documents
		// store.
		ctx = RuntimeEnvironment.getApplication();
	}

	/** A PDF of n pages of 200 x 300 pt, each with "Page i" near its top left corner. */
	private File pages(int n) throws Exception {
		// PDF y runs up from the bottom, so text at y 260 on a 300 pt page sits near the top.
		Ui.Pdf pdf = new Ui.Pdf();
		for (int i = 1; i <= n; i++)
			pdf.page(200, 300, "", 20, 260, "Page " + i);
		// n is in the file name, so documents of different lengths made in one test do not
		// overwrite each other.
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
		// The wait lets pending drawing finish; the Ui.Surface shadow keeps the last bitmap posted
		// to the view.
		return ((Ui.Surface) Shadow.extract(view(s))).posted;
	}

	/** How far the white paper runs through (x, y), across (or else down) the picture. */
	private static int paper(Bitmap b, int x, int y, boolean across) {
		// Counts back from the start pixel and then forward from the next one, each run stopping
		// at the first non-white pixel or at the edge. For example, in a 320-wide row where only x
		// 10 to 309 are white, paper(b, 160, y, true) gives 151 + 149 = 300. If the start pixel is
		// not white, the first loop adds nothing but the second still counts.
		int n = 0;
		for (int i = across ? x : y; i >= 0 && b.getPixel(across ? i : x, across ? y : i) == Color.WHITE; i--)
			n++;
		for (int i = (across ? x : y) + 1; i < (across ? b.getWidth() : b.getHeight()) && b.getPixel(across ? i : x, across ? y : i) == Color.WHITE; i++)
			n++;
		return n;
	}

	/** The bounds of the dark pixels on paper (with white near them at both sides), or null. */
	private static Rect ink(Bitmap b) {
		// A pixel is ink when its red channel is under 100 and white lies within four pixels on
		// both its left and right. A thin stroke on the page is kept, while a wide dark area off
		// the page is not. Returns null when no pixel qualifies.
		Rect ink = null;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.red(b.getPixel(x, y)) < 100 && paper(b, x, y, -1) && paper(b, x, y, 1)) {
					// The first hit starts the box; union then grows it to take in each later
					// pixel.
					if (ink == null)
						ink = new Rect(x, y, x + 1, y + 1);
					ink.union(new Rect(x, y, x + 1, y + 1));
				}
		return ink;
	}

	/**
	 * Looks one to four pixels away in direction dx (-1 left, 1 right), skipping positions outside
	 * the bitmap.
	 */
	private static boolean paper(Bitmap b, int x, int y, int dx) {
		for (int i = 1; i <= 4; i++)
			if (x + dx * i >= 0 && x + dx * i < b.getWidth() && b.getPixel(x + dx * i, y) == Color.WHITE)
				return true;
		return false;
	}

	private static void key(Activity s, int code) {
		Ui.key(s, code);
		// Waits 100 ms after the key, so the view has acted on it before state is read.
		Ui.settle(100);
	}

	private static void tap(Activity s, float x, float y) {
		// A zero-length, zero-duration swipe is a tap. The 1200 ms wait after it keeps two calls
		// from forming a double tap, which the zoom test makes with only 100 ms between taps.
		Ui.swipe(s, x, y, x, y, 0);
		Ui.settle(1200);
	}

	// ---- open a document

	@Test
	public void opensAPdfAndShowsItsPages() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 260, "Page 1");
		// The second page has no text, so turning to it should bring up the blank-page message.
		pdf.page(200, 300, "");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "two.pdf")));
		assertTrue(state(s).docLoaded);
		assertEquals("Page 1 of 2", indicator(s));
		assertEquals("two.pdf", ((TextView) s.findViewById(R.id.cer_title_display)).getText().toString());
		Bitmap b = surface(s);
		// A white run across more than nine tenths of the width at mid-height shows that the page
		// is fitted to the width.
		assertTrue("the page fills the width", paper(b, b.getWidth() / 2, b.getHeight() / 2, true) > b.getWidth() * 9 / 10);
		Rect ink = ink(b);
		// The ink box must lie in the left half and the top quarter, matching text placed near the
		// page's top left.
		assertTrue("\"Page 1\" is drawn at the top left: " + ink, ink != null && ink.right < b.getWidth() / 2 && ink.bottom < b.getHeight() / 4);

		key(s, KeyEvent.KEYCODE_N);
		Ui.waitForPage(s);
		assertEquals(s.getString(R.string.cer_msg_blank_page), view(s).getPageMsg());
		b = surface(s);
		int grey = 0;
		// Counts non-white pixels in a 40-row band across the middle half of the width, where the
		// blank-page message is drawn.
		for (int y = b.getHeight() / 2 - 20; y < b.getHeight() / 2 + 20; y++)
			for (int x = b.getWidth() / 4; x < b.getWidth() * 3 / 4; x++)
				if (b.getPixel(x, y) != Color.WHITE)
					grey++;
		assertTrue("a blank page says so in the middle: " + grey, grey > 100);
	}

	@Test
	public void aFileThatIsNoPdfIsReportedAndTheViewerCloses() throws Exception {
		File f = new File(tmp.getRoot(), "notes.pdf");
		FileOutputStream out = new FileOutputStream(f);
		// Plain text under a .pdf name, so the name alone does not make it a PDF.
		out.write("just some words, no PDF at all\n".getBytes("US-ASCII"));
		out.close();
		RenderScreen s = Ui.open(f);
		assertTrue(state(s).docError);
		TextView msg = (TextView) Ui.dialog().findViewById(android.R.id.message);
		assertTrue(msg.getText().toString(), msg.getText().toString().contains("cannot be opened"));
		Ui.button("OK");
		assertTrue(s.isFinishing());
	}

	@Test
	public void opensACopyOfAnAttachmentThatAnotherAppHandsOver() throws Exception {
		Uri uri = Uri.parse("content://com.example.mail/attachments/7/report.pdf");
		// The resolver serves a two-page PDF for this content URI, as a provider of another app
		// would.
		shadowOf(ctx.getContentResolver()).registerInputStream(uri, new FileInputStream(pages(2)));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		intent.setClassName(ctx, RenderScreen.class.getName());
		RenderScreen s = Robolectric.buildActivity(RenderScreen.class, intent).setup().get();
		Ui.acceptLicence();
		Ui.waitForPage(s);
		assertEquals("Page 1 of 2", indicator(s));
		assertEquals("report.pdf", ((TextView) s.findViewById(R.id.cer_title_display)).getText().toString());
		// The viewer reads from its own copy of the stream, kept in tempFile; the title still
		// comes from the URI's last segment.
		File copy = state(s).tempFile;
		assertTrue(copy.exists());

		key(s, KeyEvent.KEYCODE_BACK);
		assertTrue(s.isFinishing());
		assertFalse("the copy goes with the viewer", copy.exists());
		assertEquals("no recent entry for a copy", null, RecentDocuments.find(ctx, copy.getPath()));
	}

	// ---- resume where the user left off

	@Test
	public void reopensAtTheLastPageZoomAndRotation() throws Exception {
		File f = pages(5);
		RenderScreen s = Ui.open(f);
		// Three N presses go from page 1 to page 4.
		key(s, KeyEvent.KEYCODE_N);
		key(s, KeyEvent.KEYCODE_N);
		key(s, KeyEvent.KEYCODE_N);
		Ui.menu(s, R.id.cer_menu_rotate_right);
		Ui.menu(s, R.id.cer_menu_zoom_200);
		Ui.waitForPage(s);
		assertEquals("Page 4 of 5", indicator(s));
		RenderState rs = state(s);
		// The scroll is taken relative to page 4's device rectangle, so it can be compared after
		// reopening even if the page sits elsewhere in the layout.
		Point at = new Point(rs.scroll.x - rs.rc.getDevRect(4).x, rs.scroll.y - rs.rc.getDevRect(4).y);
		Bitmap left = surface(s);
		key(s, KeyEvent.KEYCODE_BACK);
		assertTrue(s.isFinishing());

		RenderScreen again = Ui.open(f);
		assertEquals("Page 4 of 5", indicator(again));
		rs = state(again);
		assertEquals(90, rs.rotation);
		// 20000 is the level the 200% menu item sets, as the zoom test also shows.
		assertEquals(20000, rs.zoomLevel);
		assertEquals("the same spot of the page", at, new Point(rs.scroll.x - rs.rc.getDevRect(4).x, rs.scroll.y - rs.rc.getDevRect(4).y));
		// Beyond the stored numbers, the restored picture must match the old one pixel for pixel.
		assertTrue("the same picture as when the user left", left.sameAs(surface(again)));
	}

	@Test
	public void reopensInTheReadingViewAtTheSameSpot() throws Exception {
		File f = pages(3);
		RenderScreen s = Ui.open(f);
		key(s, KeyEvent.KEYCODE_N);
		key(s, KeyEvent.KEYCODE_R);
		key(s, KeyEvent.KEYCODE_I);
		Ui.waitForPage(s);
		key(s, KeyEvent.KEYCODE_DPAD_DOWN);
		RenderState rs = state(s);
		assertTrue(rs.readMode);
		// The reading level and the offset within page 2 are recorded before leaving, for
		// comparison after reopening.
		int level = rs.readingLevel, at = rs.scroll.y - rs.rc.getDevRect(2).y;
		Bitmap left = surface(s);
		key(s, KeyEvent.KEYCODE_BACK);

		RenderScreen again = Ui.open(f);
		Ui.settle(1000);
		rs = state(again);
		assertTrue(rs.readMode);
		assertEquals("Page 2 of 3", indicator(again));
		assertEquals(level, rs.readingLevel);
		assertEquals("the same spot of the reflowed page", at, rs.scroll.y - rs.rc.getDevRect(2).y);
		Rect text = ink(left);
		assertTrue(text != null);
		// The text's bounding box must come out at the same pixels as before.
		assertEquals("the text where the user left it", text, ink(surface(again)));
	}

	// ---- password-protected document

	@Test
	public void asksForThePasswordUntilItIsRight() throws Exception {
		RenderScreen s = Ui.open(encrypted("secret", "Locked"));
		// The dialog is up at open, and the document stays unloaded until a password is accepted.
		PasswordDialog first = (PasswordDialog) Ui.dialog();
		assertFalse(state(s).docLoaded);

		Ui.settle(200);
		Ui.type(s, "guess");
		Ui.button("OK");
		Ui.waitForPage(s);
		assertTrue("a wrong password asks again", Ui.dialog() instanceof PasswordDialog);
		// A wrong password brings a new PasswordDialog rather than leaving the first one showing.
		assertNotSame(first, Ui.dialog());
		assertFalse(state(s).docLoaded);

		Ui.settle(200);
		Ui.type(s, "secret");
		Ui.button("OK");
		Ui.waitForPage(s);
		assertTrue(state(s).docLoaded);
		assertEquals("Page 1 of 1", indicator(s));
		// ink finds text only if the content stream was decrypted with the right key.
		assertTrue("the decrypted text is drawn", ink(surface(s)) != null);
	}

	@Test
	public void cancellingThePasswordClosesTheViewer() throws Exception {
		RenderScreen s = Ui.open(encrypted("secret", "Locked"));
		Ui.button("Cancel");
		assertTrue(s.isFinishing());
	}

	@Test
	public void aSecurityHandlerOtherThanTheStandardOneIsReported() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 260, "Sealed");
		// An /Encrypt dictionary naming a filter other than /Standard; add returns its object
		// number for the trailer reference.
		int enc = pdf.add("<< /Filter /Acme.Seal /V 2 >>");
		pdf.trailer("/Encrypt " + enc + " 0 R");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "sealed.pdf")));
		assertTrue(state(s).docError);
		assertEquals(s.getString(R.string.cer_err_non_standard_security_handler),
				((TextView) Ui.dialog().findViewById(android.R.id.message)).getText().toString());
		Ui.button("OK");
		assertTrue(s.isFinishing());
	}

	// ---- page through the document

	@Test
	public void pagesThroughByDragFlingAndKeysWithinTheFirstAndLastPage() throws Exception {
		RenderScreen s = Ui.open(pages(5));
		RenderState rs = state(s);
		key(s, KeyEvent.KEYCODE_P);
		assertEquals("no page before the first", "Page 1 of 5", indicator(s));

		// 150 px over 300 ms is a slow drag, whose scroll should follow the finger by at least
		// that much.
		Ui.swipe(s, 100, 400, 100, 250, 300);
		Ui.settle(1000);
		assertTrue("a drag scrolls: " + rs.scroll.y, rs.scroll.y >= 150);
		// 300 px in 40 ms is a fling. lifted is read right after the finger lifts, so the motion
		// that follows can be measured.
		Ui.swipe(s, 100, 400, 100, 100, 40);
		int lifted = rs.scroll.y;
		Ui.settle(1500);
		assertTrue("a fling runs on after the finger lifts: " + lifted + " " + rs.scroll.y, rs.scroll.y > lifted + 100);
		assertTrue(indicator(s), rs.pageNum > 1 && indicator(s).equals("Page " + rs.pageNum + " of 5"));

		int y = rs.scroll.y;
		key(s, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("a DPAD step is a tenth of the screen", y + view(s).getHeight() / 10, rs.scroll.y);

		int page = rs.pageNum;
		key(s, KeyEvent.KEYCODE_N);
		assertEquals("Page " + (page + 1) + " of 5", indicator(s));
		key(s, KeyEvent.KEYCODE_P);
		assertEquals("Page " + page + " of 5", indicator(s));
		// N is pressed until page 5, then once more and a fling, neither of which may pass the
		// last page.
		while (rs.pageNum < 5)
			key(s, KeyEvent.KEYCODE_N);
		key(s, KeyEvent.KEYCODE_N);
		Ui.swipe(s, 100, 400, 100, 100, 40);
		Ui.settle(1500);
		assertEquals("no page after the last", "Page 5 of 5", indicator(s));
	}

	@Test
	public void turnsPageByPageWithFlingsEdgeTapsAndVolumeKeys() throws Exception {
		// Vertical page-by-page navigation and volume-key paging are saved before the viewer
		// opens, so it starts in that mode.
		Prefs.getSharedPreferences(ctx).edit().putString(Prefs.KEY_PAGE_NAVIGATION, "vert")
				.putBoolean(Prefs.KEY_VOLUME_KEY_NAVIGATION, true).commit();
		RenderScreen s = Ui.open(pages(3));
		Ui.swipe(s, 100, 400, 100, 100, 40);
		Ui.settle(1000);
		assertEquals("a fling at the page's edge turns the page", "Page 2 of 3", indicator(s));
		// In this mode nothing of page 1 shows above page 2, so the top row is paper white.
		assertEquals("one page at a time: no page above", Color.WHITE, surface(s).getPixel(100, 10));
		// A tap in the middle hides the bars first, so the taps at the very top and bottom reach
		// the page.
		tap(s, 160, 235);
		assertFalse(view(s).isOverlayBarsVisible());
		tap(s, 160, 465);
		assertEquals("a tap at the bottom edge turns the page", 3, state(s).pageNum);
		// VOLUME_DOWN goes forward and VOLUME_UP back, each followed by a 700 ms wait for the page
		// turn.
		key(s, KeyEvent.KEYCODE_VOLUME_DOWN);
		Ui.settle(700);
		assertEquals("no page after the last", 3, state(s).pageNum);
		key(s, KeyEvent.KEYCODE_VOLUME_UP);
		Ui.settle(700);
		assertEquals(2, state(s).pageNum);
		tap(s, 160, 5);
		assertEquals("a tap at the top edge turns back", 1, state(s).pageNum);
		// A downward fling on page 1 has no page to turn back to.
		Ui.swipe(s, 100, 100, 100, 400, 40);
		Ui.settle(1000);
		assertEquals("no page before the first", 1, state(s).pageNum);
	}

	// ---- go to page

	@Test
	public void goesToTheTypedPageAndRejectsOneOutsideTheDocument() throws Exception {
		RenderScreen s = Ui.open(pages(5));
		Ui.key(s, KeyEvent.KEYCODE_G);
		GoToPageDialog dlg = (GoToPageDialog) Ui.dialog();
		// The label mentions the page count, 5.
		assertTrue(((TextView) dlg.findViewById(R.id.cer_page_label)).getText().toString().contains("5"));
		Ui.settle(200);
		assertEquals("1", ((EditText) Ui.focused(s)).getText().toString());
		Ui.type(s, "4");
		Ui.button("OK");
		Ui.settle(300);
		assertEquals("Page 4 of 5", indicator(s));
		assertEquals(4, state(s).pageNum);

		Ui.menu(s, R.id.cer_menu_go_to_page);
		dlg = (GoToPageDialog) Ui.dialog();
		Ui.settle(200);
		// 6 is past the last of 5 pages, so an error dialog comes up over the go-to dialog.
		Ui.type(s, "6");
		Ui.button("OK");
		assertEquals(s.getString(R.string.cer_err_invalid_page_num), ((TextView) Ui.dialog().findViewById(android.R.id.message)).getText().toString());
		Ui.button("OK");
		// Closing the error leaves the go-to dialog open for another try. Cancel then closes it,
		// and the page stays at 4.
		assertTrue("the page number can be corrected", dlg.isShowing());
		dlg.getButton(GoToPageDialog.BUTTON_NEGATIVE).performClick();
		Ui.settle(300);
		assertEquals("Page 4 of 5", indicator(s));
	}

	// ---- thumbnail strip

	@Test
	public void jumpsToAPageOnTheThumbnailStrip() throws Exception {
		RenderScreen s = Ui.open(pages(5));
		View nav = s.findViewById(R.id.cer_nav_bar);
		int[] at = new int[2];
		nav.getLocationInWindow(at);
		// y is the middle of the nav bar in window coordinates, and right, 5 px left of the
		// toolbar, is the right end of the strip.
		int y = at[1] + nav.getHeight() / 2, right = s.findViewById(R.id.cer_toolbar).getLeft() - 5;
		// A tap at the strip's right end goes to the last page; the drag back to x 5 then goes to
		// the first.
		Ui.swipe(s, right, y, right, y, 0);
		Ui.waitForPage(s);
		assertEquals("the right end is the last page", "Page 5 of 5", indicator(s));
		Ui.swipe(s, right, y, 5, y, 300);
		Ui.waitForPage(s);
		assertEquals("Page 1 of 5", indicator(s));
		Bitmap b = Ui.frame(s);
		int white = 0;
		for (int x = 0; x < right; x++)
			if (b.getPixel(x, y) == Color.WHITE)
				white++;
		// More than 40 white pixels along the strip's middle row show that page thumbnails are
		// drawn there.
		assertTrue("the strip shows the pages rendered by the engine: " + white, white > 40);
	}

	// ---- show and hide the bars

	@Test
	public void aTapInTheMiddleHidesAndShowsTheBars() throws Exception {
		RenderScreen s = Ui.open(pages(2));
		View bars = s.findViewById(R.id.cer_overlay_bars), actionBar = s.findViewById(R.id.cer_action_bar), tools = s.findViewById(R.id.cer_toolbar);
		assertTrue("shown on open", bars.isShown() && actionBar.isShown() && tools.isShown());
		// A tap at the middle toggles all three bars. N while they are hidden still turns the
		// page, as the indicator shows afterwards.
		tap(s, 160, 235);
		assertFalse(bars.isShown() || actionBar.isShown() || tools.isShown());
		key(s, KeyEvent.KEYCODE_N);
		tap(s, 160, 235);
		assertTrue(bars.isShown() && actionBar.isShown() && tools.isShown());
		assertEquals("Page 2 of 2", indicator(s));
	}

	// ---- zoom

	@Test
	public void zoomsByMenuKeysDoubleTapAndPinch() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The text sits at (75, 145), near the middle of the 200 x 300 pt page, so the double tap
		// and pinch at the screen middle land on it.
		pdf.page(200, 300, "", 75, 145, "Zoom");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "zoom.pdf")));
		RenderState rs = state(s);
		// The ink height at the opening zoom, the base for the comparison at 200%.
		int text = ink(surface(s)).height();

		Ui.menu(s, R.id.cer_menu_zoom_200);
		Ui.waitForPage(s);
		assertEquals(20000, rs.zoomLevel);
		int zoomed = ink(surface(s)).height();
		assertTrue("the text is drawn larger: " + text + " -> " + zoomed, zoomed > text * 2);
		key(s, KeyEvent.KEYCODE_O);
		assertEquals(15000, rs.zoomLevel);
		key(s, KeyEvent.KEYCODE_I);
		assertEquals(20000, rs.zoomLevel);
		key(s, KeyEvent.KEYCODE_W);
		assertEquals("fit page", 0, rs.zoomLevel);

		// Two taps 100 ms apart at the middle form a double tap.
		Ui.swipe(s, 160, 235, 160, 235, 0);
		Ui.settle(100);
		Ui.swipe(s, 160, 235, 160, 235, 0);
		Ui.settle(700);
		int tapped = rs.zoomLevel;
		// The level after the double tap must exceed what getOrientationZoomLevel returns.
		assertTrue("a double tap on the text zooms in to it: " + tapped, tapped > view(s).getOrientationZoomLevel());

		// The fingers start 300 px apart and end 180 px apart, which is pinching in.
		pinch(s, 150, 90);
		Ui.settle(300);
		assertTrue("pinching in zooms out: " + rs.zoomLevel, rs.zoomLevel < tapped);
	}

	/** Two fingers above and below the middle of the page, moving from 2 d0 to 2 d1 pixels apart. */
	private static void pinch(Activity s, int d0, int d1) {
		// Events go to the decor view, so they reach RenderView through the normal touch dispatch.
		View root = s.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Pointer 0 keeps the default id 0 and pointer 1 gets id 1, so the two are told apart.
		pp[1].id = 1;
		for (int i = 0; i <= 10; i++) {
			// d moves in ten equal steps. For pinch(s, 150, 90), step 5 gives 150 + (-60) * 5 / 10
			// = 120, putting the fingers at y 115 and 355.
			int d = d0 + (d1 - d0) * i / 10;
			MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			pc[0].x = pc[1].x = 120;
			pc[0].y = 235 - d;
			pc[1].y = 235 + d;
			pc[0].pressure = pc[1].pressure = pc[0].size = pc[1].size = 1;
			long u = SystemClock.uptimeMillis();
			if (i == 0) {
				// Every event shares downTime t, and the later ones carry the current time u.
				root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
				// The second finger comes down as ACTION_POINTER_DOWN with pointer index 1 shifted
				// into the action, and the pointer count rises from 1 to 2.
				root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			} else {
				root.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			if (i == 10) {
				// The last step lifts pointer 1 first, then the remaining one with ACTION_UP, in
				// reverse order of the downs.
				root.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
				root.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			Ui.settle(20);
		}
	}

	// ---- page layouts

	@Test
	public void theLayoutChosenInSettingsTurnsPagesSideways() throws Exception {
		RenderScreen s = Ui.open(pages(3));
		// The layout is compared as a raw number against the value the test names continuous.
		assertEquals("continuous", 0x20001, state(s).rc.getLayout());
		Ui.menu(s, R.id.cer_menu_settings);
		// Settings is started for a result; the test builds that activity from the same intent and
		// drives it by hand.
		ShadowActivity.IntentForResult next = shadowOf(s).getNextStartedActivityForResult();
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class, next.intent).setup().get();
		Ui.settle(100);
		assertTrue(Ui.click(settings, s.getString(R.string.cer_pref_page_nav_title)));
		assertTrue(Ui.click(settings, s.getString(R.string.cer_pref_page_nav_horz_sum)));
		settings.finish();
		// The result comes back cancelled with no data, so the new layout must come from the saved
		// preference, not from the result.
		shadowOf(s).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
		Ui.settle(300);
		assertEquals("page by page, horizontal", 0x10002, state(s).rc.getLayout());

		Ui.swipe(s, 100, 400, 100, 100, 40);
		Ui.settle(1000);
		// In the horizontal layout a vertical fling no longer turns the page, while a leftward one
		// does.
		assertEquals("an upward fling stays on the page", "Page 1 of 3", indicator(s));
		Ui.swipe(s, 200, 235, 20, 235, 40);
		Ui.settle(1000);
		assertEquals("a fling to the left turns the page", "Page 2 of 3", indicator(s));
	}

	// ---- rotate

	@Test
	public void rotatesThePages() throws Exception {
		RenderScreen s = Ui.open(pages(2));
		Bitmap b = surface(s);
		int w = b.getWidth() / 2, h = b.getHeight() / 2;
		// Upright, the 200 x 300 pt page is taller than wide, so the white run across the middle
		// is shorter than the one down it.
		assertTrue("upright", paper(b, w, h, true) < paper(b, w, h, false));
		Ui.menu(s, R.id.cer_menu_rotate_right);
		b = surface(s);
		assertEquals(90, state(s).rotation);
		assertTrue("on its side", paper(b, w, h, true) > paper(b, w, h, false));
		Ui.menu(s, R.id.cer_menu_rotate_180);
		// Rotating right by 90 and then by 180 gives 270; rotating left from there gives 180.
		assertEquals(270, state(s).rotation);
		Ui.menu(s, R.id.cer_menu_rotate_left);
		b = surface(s);
		assertEquals(180, state(s).rotation);
		assertTrue("upright again", paper(b, w, h, true) < paper(b, w, h, false));
		// At 180 degrees the text placed near the page top is drawn in the lower half.
		assertTrue("upside down: the text is at the bottom", ink(b).top > h);
	}

	/**
	 * A one-page PDF with text, encrypted by the standard security handler (revision 2, 40-bit
	 * RC4) for the user password.
	 */
	private File encrypted(String password, String text) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The content stream is taken as the object just before the number page returns. objs is
		// read at that number minus one, while set takes the number itself.
		int content = pdf.page(200, 300, "", 20, 260, text) - 1;
		// The document ID; its bytes enter the key and are written twice into the trailer's /ID.
		byte[] id = "0123456789abcdef".getBytes("ISO-8859-1");
		// O: the MD5 of the padded owner password, cut to 5 bytes, is the RC4 key that encrypts
		// the padded user password.
		byte[] o = rc4(Arrays.copyOf(md5(pad("owner")), 5), pad(password));
		// The file key: MD5 over the padded password, O, the /P value -4 as four little-endian
		// bytes, and the ID, cut to 5 bytes for 40 bits.
		byte[] key = Arrays.copyOf(md5(pad(password), o, new byte[] {(byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff}, id), 5);
		// U: the padded empty string, which is the whole 32-byte table, encrypted with the file
		// key.
		byte[] u = rc4(key, pad(""));
		String obj = pdf.objs.get(content - 1);
		// a is the first byte after "stream\n" (7 characters) and z the start of "\nendstream", so
		// only the stream data is encrypted.
		int a = obj.indexOf("stream\n") + 7, z = obj.lastIndexOf("\nendstream");
		// The object key is the MD5 of the file key, the object number as one byte and four zero
		// bytes for the higher number bytes and generation 0, cut to 5 + 5 = 10 bytes. This holds
		// only for object numbers below 256.
		byte[] objKey = Arrays.copyOf(md5(key, new byte[] {(byte) content, 0, 0, 0, 0}), 10);
		// ISO-8859-1 maps each char to one byte and back, so the encrypted bytes survive the round
		// trip through String.
		byte[] data = rc4(objKey, obj.substring(a, z).getBytes("ISO-8859-1"));
		pdf.set(content, obj.substring(0, a) + new String(data, "ISO-8859-1") + obj.substring(z));
		// /P -4 here must match the four bytes that went into the file key.
		int enc = pdf.add("<< /Filter /Standard /V 1 /R 2 /O <" + hex(o) + "> /U <" + hex(u) + "> /P -4 >>");
		pdf.trailer("/Encrypt " + enc + " 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">]");
		return pdf.write(new File(tmp.getRoot(), "locked.pdf"));
	}

	/**
	 * Copies the password's bytes and fills up to 32 from the start of the table; a 6-byte
	 * password, for example, is followed by the first 26 table bytes. Passwords must be at most 32
	 * bytes, or arraycopy throws.
	 */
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
		// Feeds the parts in order, so the digest is that of their concatenation.
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	/**
	 * RC4: the first loop sets up the 256-entry state from the key, repeating the key as needed,
	 * and the second makes one keystream byte per data byte and XORs it in. The same call both
	 * encrypts and decrypts.
	 */
	private static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// & 0xff reads key bytes as 0 to 255 and keeps j inside the table.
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
