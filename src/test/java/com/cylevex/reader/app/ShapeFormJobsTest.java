/*
 * Builds small PDFs with the Ui.Pdf helper, opens them in RenderScreen, and drives its drawing,
 * editing, form and refusal paths with synthetic touches, menu picks and typing. Each scenario
 * saves through the program's own menu and reopens the same file, so its checks read what was
 * written rather than what was held in memory. Page coordinates are turned into screen points
 * through the render engine, so touches land on given PDF points whatever the view's scale. The
 * later checks read the saved bytes directly: the object as last written, its flate-compressed
 * appearance stream, and a PDF that is encrypted only so that permissions can be denied.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.cpdf.PdfField;
import com.cylevex.reader.cpdf.PdfTextBoxAnnot;
import com.cylevex.reader.cpdf.PdfWidgetAnnot;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.render.XYRect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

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
import org.robolectric.shadows.ShadowViewConfiguration;

/**
 * Lines and arrows, rectangles and ovals, restyling, editing existing comments, the comment
 * author and form filling, each driven from RenderScreen as a user does it, saved with the
 * program's own save and found again in the reopened file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class ShapeFormJobsTest {
	/**
	 * Each test gets a fresh directory for the PDFs it writes, so files from one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void phone() {
		// Runs before each test, so every screen is built for a device that reports no hardware
		// menu key.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
	}

	/**
	 * One 200 by 300 point page carrying "Hello world" at (20, 280), written under the given name
	 * in the test's folder.
	 */
	File textPdf(String name) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 280, "Hello world");
		return pdf.write(new File(tmp.getRoot(), name));
	}

	static RenderScreen open(File f) {
		RenderScreen s = Ui.open(f);
		// A dialog right after opening is taken to be the licence; once it is accepted, the page
		// has to be waited for again.
		if (Ui.dialog() != null) {
			Ui.acceptLicence();
			Ui.waitForPage(s);
		}
		return s;
	}

	static RenderScreen saveAndReopen(RenderScreen s, File f) {
		// Only the program's own save writes the file, and reopening it gives a new RenderScreen,
		// which callers must use from then on.
		Ui.menu(s, R.id.cer_menu_save);
		return open(f);
	}

	static RenderView rv(Activity s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	/** Where a point of page 1, in PDF units, shows in the view. */
	static Point at(RenderView rv, float x, float y) {
		// The last argument is the page number, 1, in both conversions.
		XYPoint dev = rv.getRenderState().pdfRender.cvtUserToDev(x, y, 1);
		return rv.getScreenPoint(1, dev.x, dev.y);
	}

	/** The PDF point of a device point of page 1. */
	static PointF user(RenderView rv, int x, int y) {
		return rv.getRenderState().pdfRender.cvtDevToUserF(x, y, 1);
	}

	static void touch(RenderView rv, int action, long down, Point p) {
		// Every event of one gesture carries the same down time, so the view reads them as a
		// single touch; idle then runs the work they posted.
		rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
		Ui.idle();
	}

	/** A finger put down at a, moved slowly to b and lifted. */
	static void drag(RenderView rv, Point a, Point b) {
		// Four moves at quarter steps, 20 ms apart; from (0, 0) to (100, 40) they pass (25, 10),
		// (50, 20), (75, 30) and (100, 40), and integer division rounds any step down.
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, a);
		for (int i = 1; i <= 4; i++) {
			Ui.settle(20);
			touch(rv, MotionEvent.ACTION_MOVE, down, new Point(a.x + (b.x - a.x) * i / 4, a.y + (b.y - a.y) * i / 4));
		}
		touch(rv, MotionEvent.ACTION_UP, down, b);
		Ui.settle(100);
	}

	static void tap(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		Ui.settle(30);
		touch(rv, MotionEvent.ACTION_UP, down, p);
		// The long pause after the lift lets what the tap started finish before the test goes on.
		Ui.settle(400);
	}

	static void longPress(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		// Holding 300 ms past the platform's long-press timeout makes the press count as long even
		// with the looper's timing slack.
		Ui.settle(ViewConfiguration.getLongPressTimeout() + 300);
		touch(rv, MotionEvent.ACTION_UP, down, p);
		Ui.settle(100);
	}

	static Vector<PdfAnnot> annots(Activity s) {
		return rv(s).getRenderState().pdfRender.getAnnotList().getAnnotObjs(1, true);
	}

	/** The only annotation of this type on page 1, or null. */
	static PdfAnnot annot(Activity s, int type) {
		// Fails the test as soon as a second annotation of the type turns up, so callers can rely
		// on "the" annotation; it returns null when there is none.
		PdfAnnot found = null;
		for (PdfAnnot a : annots(s))
			if (a.getType() == type) {
				assertNull("one of type " + type, found);
				found = a;
			}
		return found;
	}

	/**
	 * x is in PDF units and the user rect in hundredths of a point, so x * 100 within 100 picks
	 * the kid whose left edge lies within a point of x. This tells apart widgets that share a
	 * field, such as the two Size radio buttons at 20 and 60. With no match it fails with the
	 * field's name.
	 */
	static PdfWidgetAnnot widget(Activity s, String field, float x) {
		for (PdfAnnot a : annots(s))
			if (a instanceof PdfWidgetAnnot && field.equals(((PdfWidgetAnnot) a).getField().fullyQualifiedName())
					&& Math.abs(a.getUserRect().x - x * 100) < 100)
				return (PdfWidgetAnnot) a;
		throw new AssertionError(field);
	}

	static String value(Activity s, String field) {
		PdfField.FieldValue v = widget(s, field, 20).getField().getValue();
		// Names are read through getName().getName() and arrays are shown with Arrays.toString, so
		// the callers can compare every kind of value as a string.
		return v == null ? null : v.isString() ? v.getString() : v.isName() ? v.getName().getName() : Arrays.toString(v.getArray());
	}

	/** Checks a rectangle in hundredths of a point against PDF units, to within a point. */
	static void assertRect(XYRect r, float x1, float y1, float x2, float y2) {
		// The raw rect goes into every failure message, so a miss shows all four edges at once.
		String got = r.x + " " + r.y + " " + (r.x + r.width) + " " + (r.y + r.height);
		assertEquals(got, x1, r.x / 100f, 1);
		assertEquals(got, y1, r.y / 100f, 1);
		assertEquals(got, x2, (r.x + r.width) / 100f, 1);
		assertEquals(got, y2, (r.y + r.height) / 100f, 1);
	}

	/** A line annotation's device rect runs from its start point to its end point. */
	static void assertEnds(RenderView rv, PdfAnnot line, float x1, float y1, float x2, float y2) {
		XYRect d = line.getDevRect();
		// The far corner is width - 1 and height - 1, the last device pixel inside the rect; both
		// corners are mapped back to PDF units of page 1.
		PointF start = user(rv, d.x, d.y), end = user(rv, d.x + d.width - 1, d.y + d.height - 1);
		String got = start + " " + end;
		assertEquals(got, x1, start.x, 1);
		assertEquals(got, y1, start.y, 1);
		assertEquals(got, x2, end.x, 1);
		assertEquals(got, y2, end.y, 1);
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Taps a swatch of the colour picker: row and column of its palette, row 5 is "No Color". */
	static void swatch(int row, int col) {
		// The dialog's custom view holds a container whose first child is the table of rows, and
		// each row's children are the swatches.
		ViewGroup custom = (ViewGroup) Ui.dialog().findViewById(android.R.id.custom);
		ViewGroup table = (ViewGroup) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
		View b = ((ViewGroup) table.getChildAt(row)).getChildAt(col);
		long t = SystemClock.uptimeMillis();
		// The touch lands at (5, 5) in the swatch's own coordinates, a down and then an up 50 ms
		// later, which the button takes as a click.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Ui.idle();
	}

	@Test
	public void drawLineAndArrow() throws Exception {
		// With an author already set, finishing a comment asks nothing;
		// authorPromptLeadsToSettings covers the case where it is not set.
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf("lines.pdf");
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Pin"));

		assertTrue(Ui.click(s, "Line"));
		// The line runs from (40, 150) to (160, 100) on the page, and its ends are read back in
		// exactly those coordinates after the reload.
		drag(rv, at(rv, 40, 150), at(rv, 160, 100));
		// the new line is selected, with its endpoint handles and the line menu
		assertEquals(4, rv.selector.type());
		assertEquals(R.menu.cer_line_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		assertTrue(Ui.click(s, "Done"));
		assertTrue(Ui.click(s, "Arrow"));
		drag(rv, at(rv, 40, 50), at(rv, 160, 80));
		assertTrue(Ui.click(s, "Done"));

		// Both annotations are looked up on the reopened screen, since the old one no longer shows
		// the file.
		s = saveAndReopen(s, f);
		PdfAnnot line = annot(s, 10), arrow = annot(s, 11);
		assertEnds(rv(s), line, 40, 150, 160, 100);
		assertEnds(rv(s), arrow, 40, 50, 160, 80);
		// The colour, the 3 point width and the "Line" subject are what both tools write when no
		// style has been chosen.
		for (PdfAnnot a : new PdfAnnot[] {line, arrow}) {
			assertEquals("0 0 1", a.getForeColor().toString());
			assertEquals(3, a.getUserBorderWidth(), 0);
			assertEquals("Ann", a.getAuthor());
			assertEquals("Line", a.getSubject());
		}
	}

	@Test
	public void drawRectangleAndOval() throws Exception {
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf("shapes.pdf");
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Pin"));

		assertTrue(Ui.click(s, "Rectangle"));
		// Dragged from (40, 200) to (100, 230), which is the box checked after the reload once it
		// is widened by the border.
		drag(rv, at(rv, 40, 200), at(rv, 100, 230));
		assertEquals(R.menu.cer_shape_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		assertTrue(Ui.click(s, "Done"));
		assertTrue(Ui.click(s, "Oval"));
		drag(rv, at(rv, 110, 150), at(rv, 190, 270));
		assertTrue(Ui.click(s, "Done"));

		s = saveAndReopen(s, f);
		PdfAnnot rect = annot(s, 12), oval = annot(s, 13);
		// the box takes in half the 3 point border on each side
		assertRect(rect.getUserRect(), 38.5f, 198.5f, 101.5f, 231.5f);
		assertRect(oval.getUserRect(), 108.5f, 148.5f, 191.5f, 271.5f);
		for (PdfAnnot a : new PdfAnnot[] {rect, oval}) {
			assertEquals("0 0 1", a.getForeColor().toString());
			// A fill colour of 0 is what a freshly drawn shape carries.
			assertEquals(0, a.getFillColor().intValue());
			assertEquals(3, a.getUserBorderWidth(), 0);
			assertEquals("Ann", a.getAuthor());
		}
		assertEquals("Rectangle", rect.getSubject());
		assertEquals("Oval", oval.getSubject());
	}

	@Test
	public void restyleShapeAndTextBox() throws Exception {
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf("styles.pdf");
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Pin"));
		assertTrue(Ui.click(s, "Rectangle"));
		drag(rv, at(rv, 40, 200), at(rv, 100, 230));

		// The style menu acts on the rectangle still selected after the drag; swatch (2, 0) gives
		// the red read back as "1 0 0", and (3, 2) gives the yellow 0xFFFFFF00.
		Ui.action(s, R.id.cer_menu_color);
		swatch(2, 0);
		Ui.action(s, R.id.cer_menu_fill_color);
		swatch(3, 2);
		Ui.action(s, R.id.cer_menu_thickness);
		assertTrue(Ui.click(s, "5 points"));
		Ui.action(s, R.id.cer_menu_note);
		Ui.type(s, "Boxed in");
		assertTrue(Ui.button("OK"));
		assertTrue(Ui.click(s, "Done"));
		// the choices become the defaults for the next shapes
		assertEquals(0xFFFF0000, Prefs.getDrawingColor(s));
		assertEquals(0xFFFFFF00, Prefs.getDrawingFillColor(s));
		assertEquals(5, Prefs.getDrawingWidth(s), 0);

		assertTrue(Ui.click(s, "Text box"));
		// A text box is drawn like a shape and then takes typed text and its own font size before
		// Done.
		drag(rv, at(rv, 40, 100), at(rv, 160, 60));
		Ui.type(s, "Hi");
		Ui.action(s, R.id.cer_menu_font_size);
		assertTrue(Ui.click(s, "16 points"));
		assertTrue(Ui.click(s, "Done"));
		assertEquals(16, Prefs.getTextBoxFontSize(s), 0);

		s = saveAndReopen(s, f);
		PdfAnnot rect = annot(s, 12);
		assertEquals("1 0 0", rect.getForeColor().toString());
		assertEquals(0xFFFFFF00, rect.getFillColor().intValue());
		assertEquals(5, rect.getUserBorderWidth(), 0);
		assertEquals("Boxed in", rect.getContents());
		// Type 7 is read back as a PdfTextBoxAnnot, which gives the font size.
		PdfTextBoxAnnot box = (PdfTextBoxAnnot) annot(s, 7);
		assertEquals(16, box.getFontSize(), 0);
		assertEquals("Hi", box.getContents());
	}

	@Test
	public void selectMoveResizeEditAndDelete() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The page lists objects 6 to 9, so the four annotations must be added in this order,
		// right after the page, to get those numbers.
		int page = pdf.page(200, 300, "/Annots [6 0 R 7 0 R 8 0 R 9 0 R]");
		// Every annotation shares this prefix: its page and the author Zed, which has to survive
		// the edits.
		String annot = "/Type /Annot /P " + page + " 0 R /T (Zed) ";
		// a modification date may stop after the day
		pdf.add("<< " + annot + "/Subtype /Square /Rect [40 200 100 230] /C [0 0 1] /BS << /W 2 >> /Contents (Box) /M (D:20230115) >>");
		// The line runs from (40, 130) to (160, 90) inside a larger /Rect, so the end points come
		// from /L.
		pdf.add("<< " + annot + "/Subtype /Line /Rect [30 80 170 140] /L [40 130 160 90] /C [1 0 0] /BS << /W 2 >> >>");
		pdf.add("<< " + annot + "/Subtype /FreeText /Rect [40 30 160 60] /DA (/Helv 12 Tf 0 g) /Contents (Old) >>");
		pdf.add("<< " + annot + "/Subtype /Circle /Rect [130 240 190 280] /C [0 1 0] >>");
		File f = pdf.write(new File(tmp.getRoot(), "existing.pdf"));
		RenderScreen s = open(f);
		RenderView rv = rv(s);

		// the square: tap, move by its middle, resize by a corner, change its note
		tap(rv, at(rv, 70, 215));
		assertEquals(R.menu.cer_shape_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		// Dragging from the middle moves the square by +10, -30, from 40..100 x 200..230 to
		// 50..110 x 170..200; the next drag pulls the corner at (110, 170) to (130, 150), giving
		// 50..130 x 150..200, as checked after the reload.
		drag(rv, at(rv, 70, 215), at(rv, 80, 185));
		drag(rv, at(rv, 110, 170), at(rv, 130, 150));
		Ui.action(s, R.id.cer_menu_note);
		// The note dialog opens with the existing Contents, "Box"; selecting all first lets the
		// typing replace it.
		assertEquals("Box", ((TextView) Ui.focused(s)).getText().toString());
		((EditText) Ui.focused(s)).selectAll();
		Ui.type(s, "Moved");
		assertTrue(Ui.button("OK"));
		assertTrue(Ui.click(s, "Done"));

		// the line: drag its end point
		tap(rv, at(rv, 100, 110));
		assertEquals(R.menu.cer_line_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		// Only the end at (160, 90) moves, so the start stays at (40, 130).
		drag(rv, at(rv, 160, 90), at(rv, 180, 60));
		assertTrue(Ui.click(s, "Done"));

		// the text box: a second tap edits its text in place
		tap(rv, at(rv, 100, 45));
		tap(rv, at(rv, 100, 45));
		assertTrue(rv.selector.isEditing());
		Ui.type(s, " and new");
		assertTrue(Ui.click(s, "Done"));

		// the circle: a long press selects it; deleting asks first (the setting is on by default)
		longPress(rv, at(rv, 160, 260));
		assertEquals(4, rv.selector.type());
		Ui.action(s, R.id.cer_menu_delete);
		assertEquals(s.getString(R.string.cer_confirm_delete_comment), message(Ui.dialog()));
		// Answering No has to leave the circle on the page.
		assertTrue(Ui.button("No"));
		assertNotNull(annot(s, 13));
		Ui.action(s, R.id.cer_menu_delete);
		assertTrue(Ui.button("Yes"));
		assertNull(annot(s, 13));

		s = saveAndReopen(s, f);
		PdfAnnot square = annot(s, 12);
		assertRect(square.getUserRect(), 50, 150, 130, 200);
		assertEquals("Moved", square.getContents());
		// Editing keeps the author from the file rather than taking the device's setting.
		assertEquals("Zed", square.getAuthor());
		assertEnds(rv(s), annot(s, 10), 40, 130, 180, 60);
		assertEquals("Old and new", annot(s, 7).getContents());
		assertNull(annot(s, 13));
	}

	@Test
	public void dragEndOfArrowWithoutEndings() throws Exception {
		// an arrow intent without /LE: both ends are plain
		Ui.Pdf pdf = new Ui.Pdf();
		int page = pdf.page(200, 300, "/Annots [6 0 R]");
		// A line whose /IT names an arrow is listed as type 11, which is how the check after the
		// reload finds it.
		pdf.add("<< /Type /Annot /P " + page + " 0 R /Subtype /Line /IT /LineArrow /Rect [30 80 170 140] /L [40 130 160 90] /C [1 0 0] /BS << /W 2 >> >>");
		File f = pdf.write(new File(tmp.getRoot(), "arrow.pdf"));
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		tap(rv, at(rv, 100, 110));
		assertEquals(R.menu.cer_line_sel_actions, rv.getActionBarHelper().getActionModeMenuResId());
		drag(rv, at(rv, 160, 90), at(rv, 180, 60));
		assertTrue(Ui.click(s, "Done"));

		s = saveAndReopen(s, f);
		assertEnds(rv(s), annot(s, 11), 40, 130, 180, 60);
	}

	@Test
	public void authorPromptLeadsToSettings() throws Exception {
		// No author is set here, so finishing the first comment brings up the prompt.
		File f = textPdf("author.pdf");
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Pin"));
		assertTrue(Ui.click(s, "Line"));
		drag(rv, at(rv, 40, 150), at(rv, 160, 100));
		assertTrue(Ui.click(s, "Done"));
		// no author yet: the user is asked, and Yes opens the settings
		assertNotNull(Ui.dialog().findViewById(R.id.cer_dont_ask_checkbox));
		assertTrue(Ui.button("Yes"));
		// Starts the activity that Yes launched and returns it, so the settings screen can be
		// driven directly.
		Activity settings = Ui.follow(s);
		assertTrue(settings instanceof SettingsScreen);
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Scrolls the list to the "Author name" row so that it is on screen before the click.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && "Author name".equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle())))
				list.setSelection(i);
		Ui.settle(50);
		assertTrue(Ui.click(settings, "Author name"));
		Ui.type(settings, "Bob");
		assertTrue(Ui.button("OK"));
		settings.finish();
		// Hands RenderScreen the settings result the real return would bring; the waits that
		// follow let it apply the new name.
		shadowOf(s).receiveResult(new Intent(s, SettingsScreen.class), Activity.RESULT_OK, null);
		Ui.waitForPage(s);
		// The name reaches the line drawn before it was set.
		assertEquals("Bob", annot(s, 10).getAuthor());

		// the next comment carries the name without asking
		assertTrue(Ui.click(s, "Rectangle"));
		drag(rv, at(rv, 40, 200), at(rv, 100, 230));
		assertTrue(Ui.click(s, "Done"));
		// With the name set, no prompt shows at all.
		assertNull(Ui.dialog());

		s = saveAndReopen(s, f);
		assertEquals("Bob", annot(s, 10).getAuthor());
		assertEquals("Bob", annot(s, 12).getAuthor());
	}

	File formPdf() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The "on" appearance paints a blue 12 point square inside a 20 point box; the "off" one
		// is empty.
		int on = pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 1 rg 4 4 12 12 re f");
		int off = pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "");
		// Every widget here is printable and uses Helvetica at 12 point in black.
		String w = "/Type /Annot /Subtype /Widget /F 4 /DA (/Helv 12 Tf 0 g) ";
		// Name takes at most 5 characters, so "Alexandra" is cut to "Alexa".
		int name = pdf.add("<< " + w + "/FT /Tx /T (Name) /MaxLen 5 /Rect [20 250 120 270] >>");
		int city = pdf.add("<< " + w + "/FT /Tx /T (City) /Rect [20 220 120 240] >>");
		int agree = pdf.add("<< " + w + "/FT /Btn /T (Agree) /V /Off /AS /Off /Rect [20 180 40 200] /AP << /N << /Yes " + on + " 0 R /Off " + off + " 0 R >> >> >>");
		// Size's number is reserved first because its kids need it as /Parent and it needs theirs
		// in /Kids; set fills it in once both exist.
		int size = pdf.add(null);
		int small = pdf.add("<< " + w + "/Parent " + size + " 0 R /AS /Off /Rect [20 140 40 160] /AP << /N << /S " + on + " 0 R /Off " + off + " 0 R >> >> >>");
		int large = pdf.add("<< " + w + "/Parent " + size + " 0 R /AS /Off /Rect [60 140 80 160] /AP << /N << /L " + on + " 0 R /Off " + off + " 0 R >> >> >>");
		// The value is kept on the parent field, and each kid names its own "on" state, /S or /L.
		pdf.set(size, "<< /FT /Btn /Ff 49152 /T (Size) /V /Off /Kids [" + small + " 0 R " + large + " 0 R] >>");
		int color = pdf.add("<< " + w + "/FT /Ch /Ff 131072 /T (Color) /Opt [[(r) (Red)] [(b) (Blue)]] /Rect [20 100 120 120] >>");
		// Fixed carries /Ff 1 and the value "Same", the field that later has to refuse input and
		// keep that value.
		int fixed = pdf.add("<< " + w + "/FT /Tx /Ff 1 /T (Fixed) /V (Same) /Rect [20 60 120 80] >>");
		// City comes first in the page's list; /Tabs /R orders the fields by rows
		pdf.page(200, 300, "/Tabs /R /Annots [" + city + " 0 R " + name + " 0 R " + agree + " 0 R " + small + " 0 R " + large + " 0 R "
				+ color + " 0 R " + fixed + " 0 R]");
		pdf.catalog("/AcroForm << /Fields [" + name + " 0 R " + city + " 0 R " + agree + " 0 R " + size + " 0 R " + color + " 0 R "
				+ fixed + " 0 R] /DR << /Font << /Helv 3 0 R >> >> >>");
		return pdf.write(new File(tmp.getRoot(), "form.pdf"));
	}

	/** The text of object num as the file last writes it. */
	static String object(File f, int num) throws Exception {
		// ISO-8859-1 maps each byte to one char, so indexes and binary stream data keep their byte
		// positions.
		String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		// lastIndexOf finds the object's latest definition, since a save can append a new copy of
		// an object; the + 1 steps past the newline.
		int at = pdf.lastIndexOf("\n" + num + " 0 obj") + 1;
		return pdf.substring(at, pdf.indexOf("endobj", at));
	}

	/** The content of the widget's normal appearance stream, as the saved file holds it. */
	static String appearance(File f, PdfAnnot widget) throws Exception {
		// The pattern matches the program's compact "/AP<</N" spelling with no spaces, and the
		// group is the appearance object's number.
		Matcher m = Pattern.compile("/AP<</N (\\d+) 0 R").matcher(object(f, widget.getRef().getNum()));
		assertTrue(m.find());
		String obj = object(f, Integer.parseInt(m.group(1)));
		Inflater inflater = new Inflater();
		// The bytes between "stream\n" and "\nendstream" are inflated as flate data.
		inflater.setInput(obj.substring(obj.indexOf("stream\n") + 7, obj.lastIndexOf("\nendstream")).getBytes(StandardCharsets.ISO_8859_1));
		// Only the first 4096 bytes of the inflated content are returned.
		byte[] data = new byte[4096];
		return new String(data, 0, inflater.inflate(data), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void longPressOnACheckBoxTicksItOnce() throws Exception {
		RenderScreen s = open(formPdf());
		RenderView rv = rv(s);
		// (30, 190) is the centre of the Agree box; the value must be /Yes, so the long press may
		// not both tick and untick it.
		longPress(rv, at(rv, 30, 190));
		assertEquals("/Yes", value(s, "Agree"));
		// a tap beside the fields puts the form tool away
		tap(rv, at(rv, 160, 20));
		// Selector type 0 is what the test expects once nothing is selected.
		assertEquals(0, rv.selector.type());
	}

	@Test
	public void fillForm() throws Exception {
		File f = formPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);

		// text, cut at the field's length limit, then the keyboard's Next goes on in tab order
		tap(rv, at(rv, 70, 260));
		// The tap selects the Name field and opens it for typing straight away.
		assertEquals(5, rv.selector.type());
		assertTrue(rv.selector.isEditing());
		Ui.type(s, "Alexandra");
		assertEquals("Alexa", value(s, "Name"));
		// Sends the keyboard's Next through the focused editor's input connection, which moves to
		// City, the next field by rows.
		Ui.focused(s).onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_NEXT);
		Ui.idle();
		Ui.type(s, "Paris");

		// check box, radio button, choice
		tap(rv, at(rv, 30, 190));
		// Tapping Small and then Large leaves Large on: Size's value becomes /L and Small's /AS
		// goes back to /Off.
		tap(rv, at(rv, 30, 150));
		tap(rv, at(rv, 70, 150));
		// Tapping the choice field opens its list, and picking the shown "Blue" stores the export
		// value "b".
		tap(rv, at(rv, 70, 110));
		assertTrue(Ui.click(s, "Blue"));

		// a read-only field takes no input
		tap(rv, at(rv, 70, 70));
		assertFalse(rv.selector.isEditing());

		s = saveAndReopen(s, f);
		assertEquals("Alexa", value(s, "Name"));
		assertEquals("Paris", value(s, "City"));
		assertEquals("/Yes", value(s, "Agree"));
		assertEquals("/L", value(s, "Size"));
		assertEquals("b", value(s, "Color"));
		assertEquals("Same", value(s, "Fixed"));
		// The Name and Color checks search the inflated appearance for the text shown, and the
		// message prints the whole stream when they fail.
		assertTrue(appearance(f, widget(s, "Name", 20)), appearance(f, widget(s, "Name", 20)).contains("(Alexa) Tj"));
		assertTrue(appearance(f, widget(s, "Color", 20)), appearance(f, widget(s, "Color", 20)).contains("(Blue) Tj"));
		// The Agree and Size checks read /AS from the raw widget objects in the saved file.
		assertTrue(object(f, widget(s, "Agree", 20).getRef().getNum()).contains("/AS /Yes"));
		assertTrue(object(f, widget(s, "Size", 60).getRef().getNum()).contains("/AS /L"));
		assertTrue(object(f, widget(s, "Size", 20).getRef().getNum()).contains("/AS /Off"));
	}

	@Test
	public void fillFieldWithACidFontWritesTheFontsCodes() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// The ToUnicode map pairs the single code <0003> with U+4E2D, the character typed below.
		int cmap = pdf.stream("", "/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /U def\n"
				+ "1 begincodespacerange <0000> <FFFF> endcodespacerange\n1 beginbfchar <0003> <4E2D> endbfchar\n"
				+ "endcmap CMapName currentdict /CMap defineresource pop end end");
		// A Type0 font with Identity-H encoding, so the codes in its strings are two-byte CIDs.
		int cid = pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /Han /Encoding /Identity-H /ToUnicode " + cmap + " 0 R "
				+ "/DescendantFonts [<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Han /DW 1000 "
				+ "/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> >>] >>");
		// The field's /DA names that font, so the appearance has to show the text in its codes.
		int name = pdf.add("<< /Type /Annot /Subtype /Widget /F 4 /DA (/Han 12 Tf 0 g) /FT /Tx /T (Name) /Rect [20 250 120 270] >>");
		pdf.page(200, 300, "/Annots [" + name + " 0 R]");
		pdf.catalog("/AcroForm << /Fields [" + name + " 0 R] /DR << /Font << /Han " + cid + " 0 R >> >> >>");
		File f = pdf.write(new File(tmp.getRoot(), "cid.pdf"));
		RenderScreen s = open(f);

		tap(rv(s), at(rv(s), 70, 260));
		Ui.type(s, "\u4E2D");
		// a tap beside the field puts the form tool away
		tap(rv(s), at(rv(s), 160, 20));
		s = saveAndReopen(s, f);
		assertEquals("\u4E2D", value(s, "Name"));
		// The saved appearance must show the character as the font's code <0003> rather than as
		// Unicode text.
		assertTrue(appearance(f, widget(s, "Name", 20)), appearance(f, widget(s, "Name", 20)).contains("<0003> Tj"));
	}

	// The standard security handler, revision 2 (40-bit RC4): an empty user password, so the
	// document opens at once with only the permissions perms, and owner password "owner".
	private static final byte[] PAD = {(byte) 0x28, (byte) 0xbf, (byte) 0x4e, (byte) 0x5e, (byte) 0x4e, (byte) 0x75, (byte) 0x8a,
		(byte) 0x41, (byte) 0x64, (byte) 0x00, (byte) 0x4e, (byte) 0x56, (byte) 0xff, (byte) 0xfa, (byte) 0x01, (byte) 0x08,
		(byte) 0x2e, (byte) 0x2e, (byte) 0x00, (byte) 0xb6, (byte) 0xd0, (byte) 0x68, (byte) 0x3e, (byte) 0x80, (byte) 0x2f,
		(byte) 0x0c, (byte) 0xa9, (byte) 0xfe, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7a};

	/**
	 * Adds a revision 2 /Encrypt dictionary and the trailer /ID that it depends on, using a fixed
	 * 16-byte file ID.
	 */
	static void encrypt(Ui.Pdf pdf, int perms) throws Exception {
		byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
		// The owner password is padded to 32 bytes with the first 27 bytes of PAD.
		byte[] owner = Arrays.copyOf("owner".getBytes(StandardCharsets.ISO_8859_1), 32);
		System.arraycopy(PAD, 0, owner, 5, 27);
		// /O is PAD RC4-encrypted under the first 5 bytes of the MD5 of the padded owner password.
		byte[] o = rc4(Arrays.copyOf(md5(owner), 5), PAD);
		// The 5-byte file key hashes PAD, /O, perms as four little-endian bytes and the ID; /U is
		// PAD encrypted under that key.
		byte[] key = Arrays.copyOf(md5(PAD, o, new byte[] {(byte) perms, (byte) (perms >> 8), (byte) (perms >> 16), (byte) (perms >> 24)}, id), 5);
		int enc = pdf.add("<< /Filter /Standard /V 1 /R 2 /O " + hex(o) + " /U " + hex(rc4(key, PAD)) + " /P " + perms + " >>");
		// Both entries of /ID are the same bytes, the ID the key was hashed with.
		pdf.trailer("/Encrypt " + enc + " 0 R /ID [" + hex(id) + hex(id) + "]");
	}

	/**
	 * MD5 over the parts in order, as if they were one array.
	 */
	static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts)
			md.update(p);
		return md.digest();
	}

	/**
	 * RC4 through the JCE's "ARCFOUR" cipher; one call both encrypts and decrypts.
	 */
	static byte[] rc4(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c.doFinal(data);
	}

	/**
	 * Lowercase hex of each byte inside angle brackets, a PDF hex string; for example {0x0a, 0xff}
	 * gives "<0aff>".
	 */
	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder("<");
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.append('>').toString();
	}

	@Test
	public void formRefusals() throws Exception {
		// permissions without form filling (nor commenting); nothing in the file needs encrypting
		Ui.Pdf pdf = new Ui.Pdf();
		// The page refers to object 6, the widget added next.
		pdf.page(200, 300, "/Annots [6 0 R]");
		pdf.add("<< /Type /Annot /Subtype /Widget /F 4 /FT /Tx /Rect [20 250 120 270] >>");
		pdf.catalog("/AcroForm << /Fields [6 0 R] >>");
		// All bits are set except 0x20 and 0x100.
		encrypt(pdf, -1 & ~0x120);
		RenderScreen s = open(pdf.write(new File(tmp.getRoot(), "locked.pdf")));
		RenderView rv = rv(s);
		tap(rv, at(rv, 70, 260));
		// Tapping the field brings up the form-field security message and no selection.
		assertEquals(s.getString(R.string.cer_security_form_fields), message(Ui.dialog()));
		assertTrue(Ui.button("OK"));
		assertEquals(0, rv.selector.type());

		// a file that can't be written: Save As is offered instead
		File f = formPdf();
		// A directory named like the file plus ".tmp" takes that path, which is what makes this
		// file count as one that cannot be written.
		assertTrue(new File(f.getPath() + ".tmp").mkdir());
		s = open(f);
		rv = rv(s);
		tap(rv, at(rv, 70, 260));
		// The test answers No, so nothing gets selected.
		assertEquals(s.getString(R.string.cer_save_as_needed), message(Ui.dialog()));
		assertTrue(Ui.button("No"));
		assertEquals(0, rv.selector.type());
	}
}
