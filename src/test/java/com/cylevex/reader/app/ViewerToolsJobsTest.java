/*
 * Runs the viewer's tools end to end on generated PDFs: reading view, colour schemes, brightness,
 * links, outline and personal bookmarks, opening a file, properties, search, comment lists, read
 * aloud and settings. The checks look at what RenderView last posted to its surface, captured by
 * the Ui.Surface shadow, and count rows of ink or pixels of a colour in it. Rendering runs in the
 * background, so helpers poll the bitmap or RenderState flags until a condition holds or Ui.WAIT
 * runs out. The Engine shadow stands in for the speech service and records each utterance; the
 * test fires the init and done callbacks itself.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import com.cylevex.reader.pdf.CpdfRender;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The viewer's tools (reading view, colours, brightness, links, bookmarks, opening another
 * document, properties, search, comments, read aloud, settings), each driven from RenderScreen
 * opened by a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class ViewerToolsJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Application context, used for Prefs and bookmark calls that need no activity.
	 */
	private Context ctx;

	@Before
	public void context() {
		ctx = RuntimeEnvironment.getApplication();
		// Engine's lists are static and so shared across tests; clearing them keeps one test's
		// utterances and voices out of the next.
		Engine.heard.clear();
		Engine.voices.clear();
	}

	private static RenderView view(Activity s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	/** What RenderView last drew on its surface. */
	private static Bitmap surface(Activity s) {
		Ui.settle(100);
		// The bitmap the Ui.Surface shadow of RenderView holds as the last one posted.
		return ((Ui.Surface) Shadow.extract(view(s))).posted;
	}

	/** What RenderView draws on its surface once it shows what the test looks for, or after WAIT. */
	private static Bitmap surface(Activity s, Predicate<Bitmap> shows) {
		Bitmap b = surface(s);
		// Returns the last bitmap even when it never showed what was looked for, so the caller's
		// assert reports the failure.
		for (long end = System.currentTimeMillis() + Ui.WAIT; System.currentTimeMillis() < end && !shows.test(b); )
			b = surface(s);
		return b;
	}

	/** Lets the engine lay out and block the page shown now. */
	private static void pageDone(Activity s) {
		RenderState rs = view(s).getRenderState();
		// Waits until RenderState reports the page both finished and blocked, then gives posted
		// work 300 ms more.
		for (long end = System.currentTimeMillis() + Ui.WAIT; System.currentTimeMillis() < end && !(rs.pageFinished && rs.pageBlocked); )
			Ui.settle(20);
		Ui.settle(300);
	}

	/** Lets the engine find the links of the page shown now. */
	private static void linksDone(Activity s) {
		pageDone(s);
		RenderState rs = view(s).getRenderState();
		// Links are found after the page is done, so this waits for pageLinkRected on top of
		// pageDone.
		for (long end = System.currentTimeMillis() + Ui.WAIT; System.currentTimeMillis() < end && !rs.pageLinkRected; )
			Ui.settle(20);
	}

	/** The popup shown now, or null. */
	private static PopupWindow popup() {
		// The latest popup counts only while it is still showing; a dismissed one gives null.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p : null;
	}

	/** Taps outside the popup, which closes it. */
	private static void closePopup() {
		// Dismisses the popup directly; it fails if none is showing.
		popup().dismiss();
		Ui.idle();
	}

	/** How many lines of text the picture shows: runs of rows with ink away from the page edges. */
	private static int lines(Bitmap b) {
		int lines = 0;
		boolean inLine = false;
		// Rows and columns within 10 pixels of the edge are skipped, and a pixel whose red is
		// below 100 counts as ink.
		for (int y = 10; y < b.getHeight() - 10; y++) {
			boolean ink = false;
			for (int x = 10; x < b.getWidth() - 10 && !ink; x++)
				ink = Color.red(b.getPixel(x, y)) < 100;
			if (ink && !inLine)
				lines++;
			// A line is counted only where ink starts after a row without any, so each block of
			// text rows counts once.
			inLine = ink;
		}
		return lines;
	}

	/** Whether two colours differ by no more than the page bitmap's 16-bit depth (5-6-5) loses. */
	private static boolean near(int c1, int c2) {
		// Red and blue keep 5 bits (steps of 8) and green 6 bits (steps of 4), hence the bounds 9
		// and 5.
		return Math.abs(Color.red(c1) - Color.red(c2)) < 9 && Math.abs(Color.green(c1) - Color.green(c2)) < 5
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) < 9;
	}

	/** How many pixels of the picture have (nearly) this colour. */
	private static int count(Bitmap b, int color) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (near(b.getPixel(x, y), color))
					n++;
		return n;
	}

	/** The colour in the middle of the picture. */
	private static int middle(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** A touch held on the view at (x, y) of its own, long enough to show as pressed. */
	private static void touch(Activity s, float x, float y) {
		int[] at = new int[2];
		view(s).getLocationInWindow(at);
		// A swipe that starts and ends at the same point over 200 ms acts as a held touch, given
		// in the view's window coordinates.
		Ui.swipe(s, at[0] + x, at[1] + y, at[0] + x, at[1] + y, 200);
		Ui.settle(300);
	}

	/** Drags a finger along the view, in its window, from one fraction of its width to another. */
	private static void drag(View v, float from, float to) {
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The finger moves along the view's vertical middle, in five equal steps 20 ms apart.
		float y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Dispatching at the root sends the events through the window, as a real touch would go,
		// down to the view.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() * from, y, 0));
		for (int i = 1; i <= 5; i++) {
			Ui.settle(20);
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at[0] + v.getWidth() * (from + (to - from) * i / 5), y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + v.getWidth() * to, y, 0));
		Ui.idle();
	}

	// ---- reading view

	@Test
	public void readingViewReflowsTheTextToTheScreenWidthAndTheRKeyTogglesIt() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The first run is longer than the 200 point page, and the second sits near the bottom
		// right.
		pdf.page(200, 300, "", 20, 250, "The quick brown fox jumps over the lazy dog. It ran far away.", 120, 30, "Bottom right.");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "reflow.pdf")));
		// Waits for a picture with two lines of ink before asserting, so a partly drawn page does
		// not fail it.
		assertEquals("the long line runs off the page, the other sits at the bottom", 2, lines(surface(s, b -> lines(b) == 2)));

		Ui.menu(s, R.id.cer_menu_view);
		// Picks the reflowed text entry from the View popup the menu opened.
		assertTrue(Ui.click(s, s.getString(R.string.cer_label_reflowed_text)));
		pageDone(s);

		assertTrue(view(s).isReadingView());
		assertEquals("the long line wraps to the screen width", 4, lines(surface(s, b -> lines(b) == 4)));
		// Reading view hides the rectangle tool but keeps highlighting.
		assertEquals("no shape tools for reflowed text", View.GONE, s.findViewById(R.id.cer_btn_rectangle).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.cer_btn_highlight).getVisibility());

		// The View popup is closed before the R key is sent.
		closePopup();
		Ui.key(s, KeyEvent.KEYCODE_R);
		pageDone(s);
		assertFalse(view(s).isReadingView());
		assertEquals(2, lines(surface(s, b -> lines(b) == 2)));
	}

	// ---- colour schemes

	@Test
	public void colourSchemesRepaintThePageAndStayForTheNextDocument() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Colours");
		File f = pdf.write(new File(tmp.getRoot(), "colours.pdf"));
		RenderScreen s = Ui.open(f);
		// The default scheme paints the page white.
		assertTrue(near(Color.WHITE, middle(surface(s, b -> near(Color.WHITE, middle(b))))));

		Ui.menu(s, R.id.cer_menu_view);
		assertTrue(Ui.click(s, s.getString(R.string.cer_label_night)));
		// Night paints the page black with light grey text.
		Bitmap b = surface(s, p -> near(Color.BLACK, middle(p)));
		assertTrue(near(Color.BLACK, middle(b)));
		assertTrue("the text is light grey", count(b, Color.LTGRAY) > 20);

		assertTrue(Ui.click(s, s.getString(R.string.cer_label_sepia)));
		b = surface(s, p -> near(0xffe9d8ba, middle(p)));
		assertTrue(near(0xffe9d8ba, middle(b)));
		assertTrue("the text is brown", count(b, 0xff5a4129) > 20);
		closePopup();

		// A second screen on the same file opens in sepia, so the scheme outlives the screen it
		// was picked in.
		RenderScreen next = Ui.open(f);
		assertTrue(near(0xffe9d8ba, middle(surface(next, p -> near(0xffe9d8ba, middle(p))))));
	}

	// ---- brightness

	@Test
	public void brightnessFollowsTheSliderOrTheSystem() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Bright");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "bright.pdf")));
		// A negative screenBrightness means the window follows the system's level.
		assertTrue("the system's level at first", s.getWindow().getAttributes().screenBrightness < 0);

		Ui.menu(s, R.id.cer_menu_view);
		CheckBox auto = (CheckBox) popup().getContentView().findViewById(R.id.cer_btn_auto);
		SeekBar bar = (SeekBar) popup().getContentView().findViewById(R.id.cer_bar_brightness);
		assertTrue(auto.isChecked());
		assertFalse(bar.isEnabled());

		// Dragging past the right end, to 1.1 of the width, puts the bar at its top, 255, which
		// the window shows as 1.
		drag(bar, 0.5f, 1.1f);
		assertFalse("touching the slider leaves automatic", auto.isChecked());
		assertEquals(1f, s.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(255, Prefs.getBrightness(s));

		// Clicking automatic turns it on again and disables the bar; a second click brings back
		// the stored 255.
		assertTrue(Ui.click(s, s.getString(R.string.cer_label_auto_brightness)));
		assertTrue(s.getWindow().getAttributes().screenBrightness < 0);
		assertFalse(bar.isEnabled());
		assertTrue(Ui.click(s, s.getString(R.string.cer_label_auto_brightness)));
		assertEquals("the slider's level again", 1f, s.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	// ---- links

	@Test
	public void linksJumpToTheirPageOrNamedDestinationBackReturnsAndWebLinksOpenTheBrowser() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// Both link numbers are reserved first, so page 1's /Annots can list them before the pages
		// they point to exist.
		int toPage2 = pdf.add(null), toChap3 = pdf.add(null);
		int web = pdf.add("<< /Type /Annot /Subtype /Link /Rect [20 20 180 140] /Border [0 0 0] /A << /S /URI /URI (http://example.com/) >> >>");
		pdf.page(200, 300, "/Annots [" + toPage2 + " 0 R " + toChap3 + " 0 R]", 30, 220, "To page two", 30, 80, "To chapter three");
		int page2 = pdf.page(200, 300, "/Annots [" + web + " 0 R]", 30, 220, "Page two", 30, 80, "To the web");
		int page3 = pdf.page(200, 300, "", 30, 220, "Chapter three");
		// page2 and page3 only get their numbers as the pages are written, so the links are filled
		// in afterwards with set.
		pdf.set(toPage2, "<< /Type /Annot /Subtype /Link /Rect [20 160 180 280] /Border [0 0 0] /Dest [" + page2 + " 0 R /XYZ 0 300 0] >>");
		pdf.set(toChap3, "<< /Type /Annot /Subtype /Link /Rect [20 20 180 140] /Border [0 0 0] /Dest (chap3) >>");
		// chap3 is a named destination, found through the catalog's /Names /Dests tree.
		int dests = pdf.add("<< /Names [(chap3) [" + page3 + " 0 R /XYZ 0 300 0]] >>");
		pdf.catalog("/Names << /Dests " + dests + " 0 R >>");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "links.pdf")));
		linksDone(s);
		RenderView rv = view(s);
		// The upper and lower quarters of the view are where the touches for the two link rects
		// land.
		int upper = rv.getHeight() / 4, lower = rv.getHeight() * 3 / 4;

		touch(s, rv.getWidth() / 2, upper);
		linksDone(s);
		assertEquals(2, rv.getPageNum());
		// Back returns to page 1 and leaves the screen open, as the later isFinishing check
		// confirms.
		Ui.key(s, KeyEvent.KEYCODE_BACK);
		linksDone(s);
		assertEquals(1, rv.getPageNum());

		touch(s, rv.getWidth() / 2, lower);
		linksDone(s);
		assertEquals("the named destination is page 3", 3, rv.getPageNum());
		Ui.key(s, KeyEvent.KEYCODE_BACK);
		linksDone(s);
		assertEquals(1, rv.getPageNum());
		assertFalse(s.isFinishing());

		// After Back the key focus is on the lower link, so Up moves it to the page-two link, and
		// Enter follows it.
		Ui.key(s, KeyEvent.KEYCODE_DPAD_UP);
		Ui.key(s, KeyEvent.KEYCODE_ENTER);
		linksDone(s);
		assertEquals("the key focus moves up from the link Back returned to", 2, rv.getPageNum());
		touch(s, rv.getWidth() / 2, lower);
		// A web link is handed to another activity through a VIEW intent carrying the link's URI.
		Intent browser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/", browser.getDataString());
	}

	// ---- outline and personal bookmarks

	@Test
	public void outlineAndPersonalBookmarksGoToTheirPagesAndFollowARenamedFile() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The outline items are reserved first because they refer to each other through /First,
		// /Last, /Next, /Prev and /Parent.
		int outlines = pdf.add(null), chapter = pdf.add(null), section = pdf.add(null);
		for (int i = 1; i <= 3; i++)
			pdf.page(200, 300, "", 20, 250, "Page " + i);
		// Script's JavaScript action is what brings up the unsupported message and leaves the page
		// alone.
		int script = pdf.add("<< /Title (Script) /Parent " + outlines + " 0 R /Prev " + chapter + " 0 R /A << /S /JavaScript /JS (app.alert(1)) >> >>");
		pdf.set(outlines, "<< /Type /Outlines /First " + chapter + " 0 R /Last " + script + " 0 R /Count 2 >>");
		// A negative /Count marks Chapter Two as closed, so Section Three is hidden until the row
		// is opened.
		pdf.set(chapter, "<< /Title (Chapter Two) /Parent " + outlines + " 0 R /Next " + script + " 0 R /Dest [" + pdf.pages.get(1)
				+ " 0 R /XYZ 0 300 0] /First " + section + " 0 R /Last " + section + " 0 R /Count -1 >>");
		pdf.set(section, "<< /Title (Section Three) /Parent " + chapter + " 0 R /Dest [" + pdf.pages.get(2) + " 0 R /XYZ 0 300 0] >>");
		pdf.catalog("/Outlines " + outlines + " 0 R");
		File f = pdf.write(new File(tmp.getRoot(), "outline.pdf"));
		RenderScreen s = Ui.open(f);

		Ui.menu(s, R.id.cer_menu_bookmarks);
		assertNotNull(Ui.find(popup().getContentView(), s.getString(R.string.cer_misc_personal_bookmarks)));
		assertNotNull(Ui.find(popup().getContentView(), s.getString(R.string.cer_misc_document_bookmarks)));
		assertTrue(Ui.click(s, "Chapter Two"));
		pageDone(s);
		assertEquals(2, view(s).getPageNum());
		assertNull("a closed chapter", Ui.find(popup().getContentView(), "Section Three"));
		View row = (View) Ui.find(popup().getContentView(), "Chapter Two").getParent();
		// Clicking the row's icon opens the chapter and shows Section Three.
		row.findViewById(R.id.cer_icon).performClick();
		Ui.settle(50);
		assertTrue(Ui.click(s, "Section Three"));
		pageDone(s);
		assertEquals(3, view(s).getPageNum());
		assertTrue(Ui.click(s, "Script"));
		assertNotNull(Ui.find(Ui.dialog().getWindow().getDecorView(), s.getString(R.string.cer_javascript_unsupported)));
		assertTrue(Ui.button(s.getString(R.string.cer_misc_ok)));
		assertEquals(3, view(s).getPageNum());
		closePopup();

		// The bookmark dialog offers "Page 3" as the name before it is replaced with "Finale".
		assertTrue(Ui.menu(s, s.getString(R.string.cer_menu_add_bookmark)));
		assertEquals("Page 3", ((TextView) Ui.focused(s)).getText().toString());
		Ui.type(s, "Finale");
		assertTrue(Ui.button(s.getString(R.string.cer_misc_ok)));
		// Once the page is bookmarked, the options menu shows remove in place of add.
		Menu menu = Ui.optionsMenu(s);
		assertFalse("the page now has a bookmark", menu.findItem(R.id.cer_menu_add_bookmark).isVisible());
		assertTrue(menu.findItem(R.id.cer_menu_remove_bookmark).isVisible());

		Ui.key(s, KeyEvent.KEYCODE_BACK);
		assertTrue(s.isFinishing());
		File renamed = new File(tmp.getRoot(), "renamed.pdf");
		assertTrue(f.renameTo(renamed));
		// The bookmarks follow the file to its new path only through this call, made after the
		// file is renamed on disk.
		Bookmarks.rename(ctx, new FileItem(f), renamed.getPath());

		s = Ui.open(renamed);
		assertEquals(1, view(s).getPageNum());
		// The B key opens the bookmarks popup, where the moved Finale bookmark still leads to page
		// 3.
		Ui.key(s, KeyEvent.KEYCODE_B);
		assertTrue(Ui.click(s, "Finale"));
		pageDone(s);
		assertEquals(3, view(s).getPageNum());
		closePopup();

		// Removing the bookmark empties the list, which then shows the no-bookmarks line.
		assertTrue(Ui.menu(s, s.getString(R.string.cer_menu_remove_bookmark)));
		Ui.menu(s, R.id.cer_menu_bookmarks);
		assertNull(Ui.find(popup().getContentView(), "Finale"));
		assertNotNull(Ui.find(popup().getContentView(), s.getString(R.string.cer_no_bookmarks)));
	}

	// ---- open another document

	@Test
	public void openPicksAnotherPdfFromTheDeviceAndShowsIt() throws Exception {
		Ui.Pdf first = new Ui.Pdf();
		first.page(200, 300, "", 20, 250, "First");
		Ui.Pdf second = new Ui.Pdf();
		second.page(200, 300, "", 20, 250, "Second");
		second.page(200, 300, "", 20, 250, "Second again");
		second.write(new File(tmp.getRoot(), "second.pdf"));
		// The file picker starts in the test folder, where second.pdf lies.
		Prefs.setCurrentDeviceDirectory(ctx, tmp.getRoot().getPath());
		RenderScreen s = Ui.open(first.write(new File(tmp.getRoot(), "first.pdf")));

		Ui.menu(s, R.id.cer_menu_open);
		// Runs the background work that fills the file list before second.pdf is clicked.
		Ui.tasks();
		assertTrue(Ui.click(s, "second.pdf"));
		Ui.waitForPage(s);

		RenderState rs = view(s).getRenderState();
		assertTrue(rs.fileItem.getPath().endsWith("second.pdf"));
		assertEquals(2, view(s).getNumPages());
		// The same screen now shows the new file: its path, 2 pages, its text and its page
		// counter.
		assertEquals("Second", rs.pdfRender.getPageText(1).trim());
		assertEquals("Page 1 of 2", ((TextView) s.findViewById(R.id.cer_pagenum_display)).getText().toString());
	}

	// ---- document properties

	@Test
	public void propertiesShowTheFileAndItsDocumentInformation() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Props");
		// The properties dialog must show the file's name and folder and each of these Info
		// fields.
		int info = pdf.add("<< /Title (A Title) /Author (An Author) /Subject (A Subject) /Keywords (one two) /ModDate (D:20200102030405Z) >>");
		pdf.trailer("/Info " + info + " 0 R");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "props.pdf")));

		Ui.menu(s, R.id.cer_menu_properties);
		View d = Ui.dialog().getWindow().getDecorView();
		for (String shown : new String[] {"props.pdf", tmp.getRoot().getPath(), "A Title", "An Author", "A Subject", "one two"})
			assertNotNull(shown, Ui.find(d, shown));
		// Only "20" is checked in the modification date, since its format depends on the locale.
		assertTrue(((TextView) d.findViewById(R.id.cer_prop_modified)).getText().toString().contains("20"));
	}

	// ---- search

	/** Waits for the search or comments list to finish and returns its footer's count line. */
	private static String footer(Activity s) {
		// Polls every 50 ms for either completion line, search or scan, and reads the footer once
		// one appears or Ui.WAIT runs out.
		for (long end = System.currentTimeMillis() + Ui.WAIT; System.currentTimeMillis() < end; Ui.settle(50))
			if (Ui.find(popup().getContentView(), s.getString(R.string.cer_misc_search_completed)) != null
					|| Ui.find(popup().getContentView(), s.getString(R.string.cer_misc_scan_completed)) != null)
				break;
		return ((TextView) popup().getContentView().findViewById(R.id.cer_status_subtitle)).getText().toString();
	}

	@Test
	public void searchListsEachHitAndATapOutlinesItOnItsPage() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Nothing much here.");
		pdf.page(200, 300, "", 20, 250, "A needle in the hay.", 20, 100, "Another Needle below.");
		pdf.page(200, 300, "", 20, 250, "Last needle.");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "search.pdf")));

		Ui.menu(s, R.id.cer_menu_search);
		Ui.type(s, "needle");
		// "needle" matches "Needle" as well, so the three hits on pages 2 and 3 are all listed.
		assertEquals("3 matches found", footer(s));
		assertNotNull(Ui.find(popup().getContentView(), "A needle in the hay."));
		assertNotNull(Ui.find(popup().getContentView(), "Page 3"));

		assertTrue(Ui.click(s, "Another Needle below."));
		pageDone(s);
		assertEquals(2, view(s).getPageNum());
		assertNotNull(view(s).getSearchRange());
		int highlight = s.getResources().getColor(R.color.cer_search_highlight);
		// Polls until more than 50 pixels show the search highlight colour on page 2.
		assertTrue("the hit is outlined", count(surface(s, b -> count(b, highlight) > 50), highlight) > 50);
	}

	@Test
	public void searchListsAHitWhoseKeywordRunsPastTheShortenedSnippet() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(400, 300, "", 20, 250, "We say one two three four five six seven eight nine ten here.");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "longhit.pdf")));

		Ui.menu(s, R.id.cer_menu_search);
		Ui.type(s, "one two three four five six seven");
		assertEquals(s.getString(R.string.cer_misc_one_match), footer(s));
		// The listed snippet is shortened and ends in "...", even though the hit runs past the
		// cut.
		assertNotNull("the snippet is cut ten words after the hit's start", Ui.find(popup().getContentView(), "We say one two three four five..."));
		assertNotNull(Ui.find(popup().getContentView(), "Page 1"));
	}

	@Test
	public void searchRectsKeepToCaseOrWholeWordsWhenAsked() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Cat cat concatenate");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "words.pdf")));
		pageDone(s);
		CpdfRender engine = view(s).getRenderState().pdfRender;
		// Without either flag all three runs match, including the one inside "concatenate"; each
		// of the two flags drops one of them, "Cat" by case or "concatenate" by whole words.
		assertEquals(3, engine.makeSearchRects("cat", false, false, false, 1).size());
		assertEquals(2, engine.makeSearchRects("cat", true, false, false, 1).size());
		assertEquals(2, engine.makeSearchRects("cat", false, true, false, 1).size());
	}

	@Test
	public void searchByTheFKeyWithNoHitSaysSo() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Nothing much here.");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "nohit.pdf")));

		Ui.key(s, KeyEvent.KEYCODE_F);
		Ui.type(s, "zebra");
		// A search with no hits reports so and lists no page.
		assertEquals(s.getString(R.string.cer_misc_no_matches), footer(s));
		assertNull(Ui.find(popup().getContentView(), "Page 1"));
	}

	// ---- list comments

	@Test
	public void commentsListsTheAnnotationsAndATapGoesToOne() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		int note = pdf.add("<< /Type /Annot /Subtype /Text /Rect [100 100 120 120] /Contents (Check this) /C [1 0 0] >>");
		int box = pdf.add("<< /Type /Annot /Subtype /Square /Rect [20 20 80 80] /Subj (Box subject) /C [0 0 1] >>");
		pdf.page(200, 300, "", 20, 250, "No comments here.");
		pdf.page(200, 300, "/Annots [" + note + " 0 R " + box + " 0 R]", 20, 250, "Two comments here.");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "comments.pdf")));

		Ui.menu(s, R.id.cer_menu_comments);
		// The comments list counts both annotations, shows the box by its /Subj, and takes the
		// note's /Contents as the row to tap.
		assertEquals("2 comments found", footer(s));
		assertNotNull(Ui.find(popup().getContentView(), "Page 2"));
		assertNotNull(Ui.find(popup().getContentView(), "Box subject"));
		assertTrue(Ui.click(s, "Check this"));
		pageDone(s);
		assertEquals(2, view(s).getPageNum());
	}

	// ---- read aloud

	/**
	 * The device's speech engine: it takes each utterance (heard without the white space around it,
	 * as a voice reads it) and reports it spoken when the test says so, as the engine does when its
	 * voice has read it out.
	 */
	@Implements(TextToSpeech.class)
	public static class Engine extends ShadowTextToSpeech {
		/**
		 * Every utterance spoken by any instance, trimmed, in order; static so that tests can read
		 * it after the engine is gone.
		 */
		static final List<String> heard = new ArrayList<String>();
		/**
		 * The voices the engine offers; the tests fill it before the language is looked up.
		 */
		static final List<Locale> voices = new ArrayList<Locale>();
		/**
		 * The id of the last utterance, which spoken reports as done.
		 */
		private String utterance;

		@Implementation
		@Override
		protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
			// Trimming lets the tests compare sentences without the spaces the app leaves around
			// them.
			heard.add(text.toString().trim());
			utterance = utteranceId;
			return TextToSpeech.SUCCESS;
		}

		/** As an engine answers: the country matters only when the locale names one. */
		@Implementation
		@Override
		protected int isLanguageAvailable(Locale locale) {
			// Keeps the best answer over all voices of the language. With US English installed,
			// en_US gives LANG_COUNTRY_AVAILABLE, plain "en" gives LANG_AVAILABLE, and French
			// gives LANG_NOT_SUPPORTED.
			int available = TextToSpeech.LANG_NOT_SUPPORTED;
			for (Locale voice : voices)
				if (voice.getLanguage().equals(locale.getLanguage()))
					available = Math.max(available, voice.getCountry().equals(locale.getCountry()) && locale.getCountry().length() > 0
							? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE);
			return available;
		}

		/** The last utterance has been read out. */
		void spoken() {
			// Reporting the last utterance done is what makes the app send the next one.
			getUtteranceProgressListener().onDone(utterance);
			Ui.idle();
		}
	}

	/** The engine last started. */
	private static Engine engine() {
		// The shadow of the most recently created TextToSpeech, that is, the engine the app made
		// last.
		return (Engine) Shadow.extract(Engine.getLastTextToSpeechInstance());
	}

	@Test
	@Config(shadows = {Ui.Surface.class, Engine.class})
	public void readAloudSpeaksSentenceBySentenceWithAHighlightOnToTheNextPageAndBackStopsIt() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "First sentence here. Second one.", 20, 200, "Last line.");
		pdf.page(200, 300, "", 20, 250, "Page two.");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "aloud.pdf")));
		Engine.voices.add(Locale.US);
		int highlight = s.getResources().getColor(R.color.cer_tts_highlight);

		Ui.menu(s, R.id.cer_menu_read_aloud);
		// The shadow never finishes initialising on its own, so the test reports success itself to
		// let reading start.
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(view(s).ttsHelper.isActive(false));
		// While reading, the screen is locked to portrait and kept on.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, s.getRequestedOrientation());
		assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(Arrays.asList("First sentence here."), Engine.heard);
		assertTrue("the sentence is highlighted", count(surface(s, b -> count(b, highlight) > 50), highlight) > 50);
		// Each done report brings the next sentence: two reports after the first give "Second
		// one." and "Last line.".
		engine().spoken();
		engine().spoken();
		assertEquals(Arrays.asList("First sentence here.", "Second one.", "Last line."), Engine.heard);
		// Finishing the last sentence of page 1 turns to page 2 and speaks its text as the fourth
		// utterance.
		engine().spoken();
		pageDone(s);
		assertEquals(2, view(s).getPageNum());
		assertEquals("Page two.", Engine.heard.get(3));
		engine().spoken();
		assertFalse("the last page ends it", view(s).ttsHelper.isActive(false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, s.getRequestedOrientation());
		assertEquals(0, s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Once reading stops, the highlight is gone from the next picture.
		assertEquals(0, count(surface(s, b -> count(b, highlight) == 0), highlight));

		Ui.menu(s, R.id.cer_menu_read_aloud);
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(view(s).ttsHelper.isActive(false));
		// Back stops a reading in progress.
		Ui.key(s, KeyEvent.KEYCODE_BACK);
		assertFalse(view(s).ttsHelper.isActive(false));
		assertFalse("Back only stopped reading", s.isFinishing());
	}

	// ---- viewer settings

	@Test
	@Config(shadows = {Ui.Surface.class, Engine.class})
	public void settingsTakeEffectInTheOpenDocument() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Settings.");
		pdf.page(200, 300, "", 20, 250, "Two");
		RenderScreen s = Ui.open(pdf.write(new File(tmp.getRoot(), "settings.pdf")));
		// The layout value is read before the settings are changed, to compare with the one after.
		assertEquals(131073, view(s).getRenderState().rc.getLayout());
		Engine.voices.add(Locale.US);
		Engine.voices.add(Locale.UK);

		Ui.menu(s, R.id.cer_menu_settings);
		// The intent is kept so the result can be delivered for it later.
		Intent intent = shadowOf(s).peekNextStartedActivityForResult().intent;
		Activity settings = Ui.follow(s);
		assertTrue(settings instanceof SettingsScreen);
		assertTrue(Ui.click(settings, s.getString(R.string.cer_pref_page_nav_title)));
		assertTrue(Ui.click(settings, s.getString(R.string.cer_pref_page_nav_horz_sum)));
		assertTrue(Ui.click(settings, s.getString(R.string.cer_pref_keep_screen_on_title)));
		// The settings screen makes its own engine; its init has to succeed before the language
		// list can show the voices.
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(Ui.click(settings, s.getString(R.string.cer_pref_read_aloud_lang_title)));
		assertTrue(Ui.click(settings, Locale.UK.getDisplayName(Locale.UK)));
		settings.finish();

		// The settings are applied even though the result is RESULT_CANCELED.
		shadowOf(s).receiveResult(intent, Activity.RESULT_CANCELED, null);
		Ui.settle(300);
		assertEquals("one page at a time, horizontally", 65538, view(s).getRenderState().rc.getLayout());
		assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		Ui.menu(s, R.id.cer_menu_read_aloud);
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The next read aloud uses the UK voice picked in the settings.
		assertEquals(Locale.UK, engine().getCurrentLanguage());
		assertTrue(view(s).ttsHelper.isActive(false));
	}
}
