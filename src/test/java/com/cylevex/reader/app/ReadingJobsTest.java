package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class ReadingJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File pages(String name, int n) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		for (int i = 1; i <= n; i++)
			pdf.page(200, 300, "", 20, 250, "Page " + i);
		return pdf.write(new File(tmp.getRoot(), name));
	}

	static RenderView rv(RenderScreen s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	static String state(RenderScreen s) {
		RenderView rv = rv(s);
		RenderState rs = rv.getRenderState();
		TextView pn = (TextView) s.findViewById(R.id.cer_pagenum_display);
		return "page " + rs.pageNum + "/" + rv.getNumPages() + " [" + pn.getText() + " shown=" + pn.isShown() + "] scroll " + rs.scroll.x + "," + rs.scroll.y
				+ " zoom " + rs.zoomLevel + " rot " + rs.rotation + " layout " + Integer.toHexString(rs.rc.getLayout()) + " range " + rs.rc.getScrollRange().x + "," + rs.rc.getScrollRange().y
				+ " dialog " + (Ui.dialog() == null ? null : Ui.dialog().getClass().getSimpleName()) + " bars " + rv.isOverlayBarsVisible();
	}

	static void png(RenderScreen s, String name) throws Exception {
		Bitmap b = Ui.frame(s);
		FileOutputStream o = new FileOutputStream("/tmp/readA-" + name + ".png");
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
	}

	static void swipe(RenderScreen s, float x0, float y0, float x1, float y1, long ms) {
		View root = s.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		int steps = 10;
		for (int i = 1; i <= steps && ms > 0; i++) {
			Ui.settle(ms / steps);
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
		Ui.idle();
	}

	@Test
	public void explore() throws Exception {
		File f = pages("five.pdf", 5);
		RenderScreen s = Ui.open(f);
		Ui.acceptLicence();
		Ui.waitForPage(s);
		System.out.println("B1 " + state(s));
		png(s, "b1");
		// B7: tap centre
		swipe(s, 160, 235, 160, 235, 0);
		Ui.settle(500);
		System.out.println("B7 tap " + state(s));
		swipe(s, 160, 235, 160, 235, 0);
		Ui.settle(500);
		System.out.println("B7 tap2 " + state(s));
		// B4 drag up
		swipe(s, 160, 400, 160, 100, 300);
		Ui.settle(800);
		System.out.println("B4 drag " + state(s));
		swipe(s, 160, 400, 160, 100, 50);
		Ui.settle(1500);
		System.out.println("B4 fling " + state(s));
		Ui.key(s, KeyEvent.KEYCODE_N);
		Ui.settle(800);
		System.out.println("B4 N " + state(s));
		Ui.key(s, KeyEvent.KEYCODE_P);
		Ui.settle(800);
		System.out.println("B4 P " + state(s));
		Ui.key(s, KeyEvent.KEYCODE_DPAD_DOWN);
		Ui.settle(800);
		System.out.println("B4 DPAD " + state(s));
		// taps at bottom edge
		swipe(s, 160, 460, 160, 460, 0);
		Ui.settle(1500);
		System.out.println("B4 edge tap " + state(s));
		// B5
		Ui.menu(s, R.id.cer_menu_go_to_page);
		Ui.settle(300);
		System.out.println("B5 dialog " + state(s));
		Ui.type(s, "4");
		Ui.button("OK");
		Ui.settle(800);
		System.out.println("B5 " + state(s));
		png(s, "b5");
		// B8
		Ui.menu(s, R.id.cer_menu_zoom_200);
		Ui.settle(800);
		System.out.println("B8 200 " + state(s));
		Ui.key(s, KeyEvent.KEYCODE_O);
		Ui.settle(800);
		System.out.println("B8 O " + state(s));
		Ui.key(s, KeyEvent.KEYCODE_I);
		Ui.settle(800);
		System.out.println("B8 I " + state(s));
		Ui.menu(s, R.id.cer_menu_zoom_fit_page);
		Ui.settle(800);
		System.out.println("B8 fit " + state(s));
		// B10
		Ui.menu(s, R.id.cer_menu_rotate_right);
		Ui.settle(800);
		System.out.println("B10 " + state(s));
		png(s, "b10");
		// B6: bars on, touch nav bar
		if (!rv(s).isOverlayBarsVisible()) {
			swipe(s, 160, 235, 160, 235, 0);
			Ui.settle(500);
		}
		View nav = s.findViewById(R.id.cer_nav_bar);
		int[] at = new int[2];
		nav.getLocationInWindow(at);
		System.out.println("nav at " + at[0] + "," + at[1] + " " + nav.getWidth() + "x" + nav.getHeight());
		swipe(s, at[0] + 15, at[1] + nav.getHeight() / 2, at[0] + 15, at[1] + nav.getHeight() / 2, 0);
		Ui.settle(800);
		System.out.println("B6 " + state(s));
		png(s, "b6");
		// back: close -> recent
		Ui.key(s, KeyEvent.KEYCODE_BACK);
		Ui.settle(500);
		System.out.println("back finishing=" + s.isFinishing() + " recent " + RecentDocuments.find(s, f.getPath()));
		RenderScreen s2 = Ui.open(f);
		System.out.println("B2 " + state(s2));
		png(s2, "b2");
	}
}
