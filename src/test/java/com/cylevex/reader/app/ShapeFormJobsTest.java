package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class ShapeFormJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void phone() {
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
	}

	File textPdf() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 300, "", 20, 250, "Hello world");
		return pdf.write(new File(tmp.getRoot(), "shapes.pdf"));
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

	static Point at(RenderView rv, float x, float y) {
		XYPoint p = rv.getRenderState().pdfRender.cvtUserToDev(x, y, 1);
		return rv.getScreenPoint(1, p.x, p.y);
	}

	static void touch(RenderView rv, int action, long down, Point p) {
		rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
		Ui.idle();
	}

	static void drag(RenderView rv, Point a, Point b) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, a);
		for (int j = 1; j <= 4; j++) {
			Ui.settle(10);
			touch(rv, MotionEvent.ACTION_MOVE, down, new Point(a.x + (b.x - a.x) * j / 4, a.y + (b.y - a.y) * j / 4));
		}
		rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, b.x, b.y, 0));
		Ui.settle(100);
	}

	static Vector<PdfAnnot> annots(RenderScreen s) {
		return rv(s).getRenderState().pdfRender.getAnnotList().getAnnotObjs(1, true);
	}

	static String r(com.cylevex.reader.render.XYRect r) {
		return r == null ? "null" : r.x + "," + r.y + " " + r.width + "x" + r.height;
	}

	static void dump(String what, RenderScreen s) {
		for (PdfAnnot a : annots(s))
			System.out.println("MARK " + what + " type " + a.getType() + " rect " + r(a.getUserRect()) + " col " + a.getForeColor() + " fill " + a.getFillColor() + " w " + a.getUserBorderWidth() + " contents [" + a.getContents() + "] subj [" + a.getSubject() + "] author [" + a.getAuthor() + "]");
	}

	@Test
	public void lineAndArrow() throws Exception {
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		System.out.println("MARK pin " + Ui.click(s, "Pin"));
		System.out.println("MARK click " + Ui.click(s, "Line") + " sel " + rv.selector.type());
		drag(rv, at(rv, 40, 150), at(rv, 160, 100));
		System.out.println("MARK sel " + rv.selector.type() + " am " + rv.getActionBarHelper().inActionMode() + " dlg " + Ui.dialog());
		dump("line", s);
		Ui.click(s, "Done");
		System.out.println("MARK click " + Ui.click(s, "Arrow") + " sel " + rv.selector.type());
		drag(rv, at(rv, 40, 50), at(rv, 160, 80));
		dump("arrow", s);
		Ui.click(s, "Done");
		System.out.println("MARK click " + Ui.click(s, "Rectangle") + " sel " + rv.selector.type());
		drag(rv, at(rv, 40, 200), at(rv, 100, 230));
		Ui.click(s, "Done");
		System.out.println("MARK click " + Ui.click(s, "Oval") + " sel " + rv.selector.type());
		drag(rv, at(rv, 110, 200), at(rv, 190, 280));
		Ui.click(s, "Done");
		dump("all", s);
		Ui.menu(s, R.id.cer_menu_save);
		dump("saved", open(f));
	}

	File formPdf() throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		int yes = pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "0 0 1 rg 4 4 12 12 re f");
		int off = pdf.stream("/Type /XObject /Subtype /Form /BBox [0 0 20 20]", "");
		int page = pdf.add(null);
		String w = "/Type /Annot /Subtype /Widget /P " + page + " 0 R /F 4 ";
		int name = pdf.add("<< " + w + "/FT /Tx /T (Name) /MaxLen 5 /Rect [20 250 120 270] /DA (/Helv 12 Tf 0 g) >>");
		int city = pdf.add("<< " + w + "/FT /Tx /T (City) /Rect [20 220 120 240] /DA (/Helv 12 Tf 0 g) >>");
		int agree = pdf.add("<< " + w + "/FT /Btn /T (Agree) /V /Off /AS /Off /Rect [20 180 40 200] /MK << /CA (4) >> /AP << /N << /Yes " + yes + " 0 R /Off " + off + " 0 R >> >> >>");
		int size = pdf.add(null);
		int s = pdf.add("<< " + w + "/Parent " + size + " 0 R /AS /Off /Rect [20 140 40 160] /AP << /N << /S " + yes + " 0 R /Off " + off + " 0 R >> >> >>");
		int l = pdf.add("<< " + w + "/Parent " + size + " 0 R /AS /Off /Rect [60 140 80 160] /AP << /N << /L " + yes + " 0 R /Off " + off + " 0 R >> >> >>");
		pdf.set(size, "<< /FT /Btn /Ff 49152 /T (Size) /V /Off /Kids [" + s + " 0 R " + l + " 0 R] >>");
		int color = pdf.add("<< " + w + "/FT /Ch /Ff 131072 /T (Color) /Opt [[(r) (Red)] [(b) (Blue)]] /Rect [20 100 120 120] /DA (/Helv 12 Tf 0 g) >>");
		int fixed = pdf.add("<< " + w + "/FT /Tx /Ff 1 /T (Fixed) /V (Same) /Rect [20 60 120 80] /DA (/Helv 12 Tf 0 g) >>");
		String annots = name + " 0 R " + city + " 0 R " + agree + " 0 R " + s + " 0 R " + l + " 0 R " + color + " 0 R " + fixed + " 0 R";
		int content = pdf.stream("", "");
		pdf.set(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Resources << /Font << /F1 3 0 R >> >> /Contents " + content + " 0 R /Annots [" + annots + "] /Tabs /R >>");
		pdf.pages.add(page);
		pdf.catalog("/AcroForm << /Fields [" + name + " 0 R " + city + " 0 R " + agree + " 0 R " + size + " 0 R " + color + " 0 R " + fixed + " 0 R] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv 3 0 R >> >> >>");
		return pdf.write(new File(tmp.getRoot(), "form.pdf"));
	}

	static void tap(RenderView rv, Point p) {
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, p);
		Ui.settle(50);
		touch(rv, MotionEvent.ACTION_UP, down, p);
		Ui.settle(400);
	}

	static void dumpFields(String what, RenderScreen s) {
		for (PdfAnnot a : annots(s))
			if (a instanceof com.cylevex.reader.cpdf.PdfWidgetAnnot) {
				com.cylevex.reader.cpdf.PdfField fld = ((com.cylevex.reader.cpdf.PdfWidgetAnnot) a).getField();
				com.cylevex.reader.cpdf.PdfField.FieldValue v = fld == null ? null : fld.getValue();
				System.out.println("MARK " + what + " field " + (fld == null ? null : fld.fullyQualifiedName()) + " type " + (fld == null ? -1 : fld.getType()) + " supported " + a.isSupported()
						+ " value " + (v == null ? null : v.isString() ? "S:" + v.getString() : v.isName() ? "N:" + v.getName().getName() : v.isArray() ? "A" : "?") + " display [" + ((com.cylevex.reader.cpdf.PdfWidgetAnnot) a).getDisplayText() + "] rect " + r(a.getUserRect()));
			}
	}

	@Test
	public void forms() throws Exception {
		File f = formPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		dumpFields("open", s);
		tap(rv, at(rv, 70, 260));
		System.out.println("MARK sel " + rv.selector.type() + " editing " + rv.selector.isEditing() + " focused " + Ui.focused(s));
		Ui.type(s, "Alexandra");
		dumpFields("typed", s);
		android.view.View v = Ui.focused(s);
		v.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).performEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
		Ui.idle();
		Ui.type(s, "Paris");
		dumpFields("typed2", s);
		tap(rv, at(rv, 30, 190));
		tap(rv, at(rv, 70, 150));
		tap(rv, at(rv, 70, 110));
		System.out.println("MARK dialog " + Ui.dialog());
		System.out.println("MARK blue " + Ui.click(s, "Blue"));
		tap(rv, at(rv, 70, 70));
		System.out.println("MARK fixed sel " + rv.selector.type() + " editing " + rv.selector.isEditing());
		dumpFields("filled", s);
		Ui.menu(s, R.id.cer_menu_save);
		System.out.println("MARK saved dialog " + Ui.dialog());
		String text = new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
		System.out.println("MARK file " + text.substring(text.indexOf("%%EOF")));
		dumpFields("saved", open(f));
	}

	static void swatch(int color) {
		android.view.ViewGroup table = (android.view.ViewGroup) ((android.view.ViewGroup) Ui.dialog().getWindow().getDecorView().findViewById(android.R.id.custom)).getChildAt(0);
		table = (android.view.ViewGroup) ((android.view.ViewGroup) find(Ui.dialog().getWindow().getDecorView(), android.widget.TableLayout.class));
		for (int r = 0; r < table.getChildCount(); r++) {
			android.view.ViewGroup row = (android.view.ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				android.view.View b = row.getChildAt(c);
				int col = (Integer) getField(b, "color");
				if (col == color) {
					long t = SystemClock.uptimeMillis();
					b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
					b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
					Ui.idle();
					return;
				}
			}
		}
		throw new AssertionError("no swatch");
	}

	static Object getField(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				for (java.lang.reflect.Field f : c.getDeclaredFields())
					if (f.getName().equals(name)) { f.setAccessible(true); return f.get(o); }
		} catch (Exception e) { throw new RuntimeException(e); }
		return null;
	}

	static android.view.View find(android.view.View v, Class<?> c) {
		if (c.isInstance(v)) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View r = find(((android.view.ViewGroup) v).getChildAt(i), c);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void edit() throws Exception {
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann");
		File f = textPdf();
		RenderScreen s = open(f);
		RenderView rv = rv(s);
		Ui.click(s, "Pin");
		Ui.click(s, "Rectangle");
		drag(rv, at(rv, 40, 200), at(rv, 100, 230));
		System.out.println("MARK am " + rv.getActionBarHelper().inActionMode() + " menu " + (rv.getActionBarHelper().getActionModeMenuResId() == R.menu.cer_shape_sel_actions));
		Ui.action(s, R.id.cer_menu_color);
		System.out.println("MARK dlg " + Ui.dialog());
		swatch(0xFFFF0000);
		Ui.action(s, R.id.cer_menu_fill_color);
		swatch(0xFFFFFF00);
		Ui.action(s, R.id.cer_menu_thickness);
		System.out.println("MARK 3pt " + Ui.click(s, "3 points"));
		Ui.action(s, R.id.cer_menu_note);
		System.out.println("MARK note dlg " + Ui.dialog() + " focused " + Ui.focused(s));
		Ui.type(s, "Boxed in");
		System.out.println("MARK ok " + Ui.button("OK"));
		dump("restyled", s);
		Ui.click(s, "Done");
		System.out.println("MARK prefs " + Integer.toHexString(Prefs.getDrawingColor(s)) + " fill " + Integer.toHexString(Prefs.getDrawingFillColor(s)) + " w " + Prefs.getDrawingWidth(s));
		Ui.click(s, "Text box");
		drag(rv, at(rv, 40, 100), at(rv, 160, 60));
		Ui.type(s, "Hi");
		Ui.action(s, R.id.cer_menu_font_size);
		System.out.println("MARK 16 " + Ui.click(s, "16 points"));
		Ui.click(s, "Done");
		dump("all", s);
		Ui.menu(s, R.id.cer_menu_save);
		s = open(f);
		rv = rv(s);
		dump("saved", s);
		for (PdfAnnot a : annots(s)) if (a instanceof com.cylevex.reader.cpdf.PdfTextBoxAnnot) System.out.println("MARK fs " + ((com.cylevex.reader.cpdf.PdfTextBoxAnnot) a).getFontSize());
		// D8: select, move, resize, delete
		tap(rv, at(rv, 70, 215));
		System.out.println("MARK selected " + rv.selector.type() + " am " + rv.getActionBarHelper().inActionMode());
		drag(rv, at(rv, 70, 215), at(rv, 80, 185));
		dump("moved", s);
		drag(rv, at(rv, 110, 170), at(rv, 130, 150));
		dump("resized", s);
		Ui.click(s, "Done");
		tap(rv, at(rv, 100, 80));
		System.out.println("MARK selected " + rv.selector.type() + " am " + rv.getActionBarHelper().inActionMode());
		Ui.action(s, R.id.cer_menu_delete);
		System.out.println("MARK confirm " + Ui.dialog());
		Ui.button("Yes");
		dump("deleted", s);
		Ui.menu(s, R.id.cer_menu_save);
		dump("saved2", open(f));
	}
}
