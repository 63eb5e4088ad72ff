package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.render.XYPoint;

import java.io.File;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class MarkupJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void phone() {
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
	}

	File textPdf() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Hello world", 20, 200, "Second line");
		return pdf.write(new File(tmp.getRoot(), "text.pdf"));
	}

	static RenderScreen open(File f) {
		RenderScreen s = Ui.open(f);
		if (Ui.dialog() != null) {
			Ui.acceptLicence();
			Ui.waitForPage(s);
		}
		return s;
	}

	static RenderView rv(RenderScreen s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	/** The screen point of a point in the page's own (PDF) coordinates. */
	static Point at(RenderView rv, float x, float y) {
		XYPoint p = rv.getRenderState().pdfRender.cvtUserToDev(x, y, 1);
		return rv.getScreenPoint(1, p.x, p.y);
	}

	static void touch(RenderView rv, int action, long down, Point p) {
		rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
		Ui.idle();
	}

	static void drag(RenderView rv, Point... pts) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, pts[0]);
		for (int i = 1; i < pts.length; i++) {
			Point a = pts[i - 1], b = pts[i];
			for (int j = 1; j <= 4; j++) {
				Ui.settle(10);
				touch(rv, MotionEvent.ACTION_MOVE, down, new Point(a.x + (b.x - a.x) * j / 4, a.y + (b.y - a.y) * j / 4));
			}
		}
		touch(rv, MotionEvent.ACTION_UP, down, pts[pts.length - 1]);
		Ui.settle(50);
	}

	static void longPress(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		Ui.settle(ViewConfiguration.getLongPressTimeout() + 300);
		touch(rv, MotionEvent.ACTION_UP, down, p);
	}

	static void tap(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		touch(rv, MotionEvent.ACTION_UP, down, p);
		Ui.settle(400);
	}

	static void action(android.app.Activity a, int id) {
		android.view.View b = a.findViewById(id);
		if (b != null && b.isShown()) { b.performClick(); Ui.idle(); return; }
		a.findViewById(R.id.cer_menu_moreoverflow).performClick();
		android.widget.PopupMenu p = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
		p.dismiss();
		Ui.idle();
	}

	static Vector<PdfAnnot> annots(RenderScreen s) {
		return rv(s).getRenderState().pdfRender.getAnnotList().getAnnotObjs(1, true);
	}

	static void dump(String what, RenderScreen s) {
		for (PdfAnnot a : annots(s))
			System.out.println("MARK " + what + " type " + a.getType() + " rect " + a.getUserRect() + " col " + a.getForeColor() + " contents [" + a.getContents() + "] subj [" + a.getSubject() + "] author [" + a.getAuthor() + "]");
	}

	@Test
	public void textCommands() throws Exception {
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		longPress(rv, at(rv, 25, 253));
		System.out.println("MARK sel [" + rv.getSelectedText() + "] am " + rv.getActionBarHelper().inActionMode());
		// drag the end handle to the end of "world"
		Point end = at(rv, 20 + 27, 250 - 3);
		System.out.println("MARK end " + end);
		action(s, R.id.cer_menu_copy);
		ClipboardManager cm = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
		System.out.println("MARK clip [" + cm.getText() + "] am " + rv.getActionBarHelper().inActionMode());
		longPress(rv, at(rv, 25, 253));
		action(s, R.id.cer_menu_share_text);
		Intent i = shadowOf(s).getNextStartedActivity();
		System.out.println("MARK share " + i + " inner " + i.getParcelableExtra(Intent.EXTRA_INTENT) + " text " + ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		longPress(rv, at(rv, 25, 253));
		action(s, R.id.cer_menu_web_search);
		i = shadowOf(s).getNextStartedActivity();
		System.out.println("MARK search " + i + " inner " + i.getParcelableExtra(Intent.EXTRA_INTENT));
		longPress(rv, at(rv, 25, 253));
		action(s, R.id.cer_menu_lookup);
		i = shadowOf(s).getNextStartedActivity();
		System.out.println("MARK lookup " + i + " dialog " + Ui.dialog());
	}

	@Test
	public void stickyNote() throws Exception {
		Prefs.setAuthor(org.robolectric.RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		System.out.println("MARK click " + Ui.click(s, "Sticky note") + " sel " + rv.selector.type());
		tap(rv, at(rv, 100, 100));
		System.out.println("MARK dialog " + Ui.dialog() + " focused " + Ui.focused(s));
		Ui.type(s, "My note");
		System.out.println("MARK ok " + Ui.button("OK"));
		dump("sticky", s);
		Ui.click(s, "Done");
		Ui.menu(s, R.id.cer_menu_save);
		dump("sticky saved", open(f));
	}

	@Test
	public void textBox() throws Exception {
		Prefs.setAuthor(org.robolectric.RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		System.out.println("MARK click " + Ui.click(s, "Text box") + " sel " + rv.selector.type());
		drag(rv, at(rv, 40, 150), at(rv, 160, 100));
		System.out.println("MARK sel " + rv.selector.type() + " focused " + Ui.focused(s) + " editing " + rv.selector.isEditing());
		Ui.type(s, "Boxed");
		dump("box", s);
		Ui.click(s, "Done");
		Ui.menu(s, R.id.cer_menu_save);
		dump("box saved", open(f));
	}

	@Test
	public void freehand() throws Exception {
		Prefs.setAuthor(org.robolectric.RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		System.out.println("MARK click " + Ui.click(s, "Pencil") + " sel " + rv.selector.type());
		drag(rv, at(rv, 40, 150), at(rv, 160, 150));
		drag(rv, at(rv, 40, 100), at(rv, 40, 50));
		drag(rv, at(rv, 100, 100), at(rv, 150, 50));
		System.out.println("MARK am " + rv.getActionBarHelper().inActionMode() + " menu " + rv.getActionBarHelper().getActionModeMenuResId() + " fh " + R.menu.cer_freehand_draw_actions);
		action(s, R.id.cer_menu_undo);
		Ui.click(s, "Done");
		dump("ink", s);
		Ui.menu(s, R.id.cer_menu_save);
		RenderScreen s2 = open(f);
		dump("ink saved", s2);
		for (PdfAnnot a : annots(s2)) {
			XYPoint p = rv(s2).getRenderState().pdfRender.cvtUserToDev(100, 150, 1);
			XYPoint q = rv(s2).getRenderState().pdfRender.cvtUserToDev(125, 75, 1);
			System.out.println("MARK contains " + a.contains(p.x, p.y, false) + " undone " + a.contains(q.x, q.y, false));
		}
	}
}
