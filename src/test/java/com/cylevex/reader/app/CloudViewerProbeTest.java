package com.cylevex.reader.app;

import static org.junit.Assert.*;
import android.content.Intent;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class CloudViewerProbeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Test public void viewer() throws Exception {
		CloudTab tab = new CloudTab(tmp.getRoot());
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("remote"));
		tab.start().acceptLicence().openCloudTab();
		tab.addAccount("Dropbox");
		Intent signIn = tab.nextStarted();
		Robolectric.buildActivity(com.dropbox.client2.android.AuthActivity.class, signIn).setup();
		tab.controller.pause().resume();
		CloudTab.idle();
		tab.tap("Dropbox");
		tab.tap("doc.pdf");
		long t0 = System.currentTimeMillis();
		android.app.Activity a = Ui.follow(tab.activity);
		System.out.println("SCRATCH follow " + a);
		Ui.frame(a);
		Ui.waitForPage((RenderScreen) a);
		RenderView rv = (RenderView) a.findViewById(R.id.cer_render_view);
		RenderState rs = rv.getRenderState();
		System.out.println("SCRATCH loaded " + rs.docLoaded + " err " + rs.docError + " page " + rv.getPageNum() + " t " + (System.currentTimeMillis() - t0) + " title " + a.getTitle());
		System.out.println("SCRATCH comments " + Ui.menu(a, "Comments"));
		Ui.settle(100);
		System.out.println("SCRATCH sticky " + Ui.click(a, "Sticky note"));
		Ui.settle(100);
		android.graphics.Point p = rv.getScreenPoint(1, 100, 100);
		long down = android.os.SystemClock.uptimeMillis();
		rv.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		Ui.idle();
		rv.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, p.x, p.y, 0));
		Ui.settle(300);
		for (int i = 0; i < 4 && Ui.dialog() != null; i++) {
			android.app.Dialog d = Ui.dialog();
			System.out.println("SCRATCH dialog " + d + " " + (d instanceof android.app.AlertDialog ? org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage() : ""));
			if (d instanceof android.app.AlertDialog && ((android.app.AlertDialog) d).getButton(-1) != null) ((android.app.AlertDialog) d).getButton(-1).performClick(); else d.dismiss();
			Ui.settle(200);
		}
		System.out.println("SCRATCH modified " + rs.pdfRender.getAnnotList().hasModifiedAnnots());
		File local = new File(((RenderScreen) a).getIntent().getData().getPath());
		long len = local.length();
		Ui.menu(a, R.id.cer_menu_save);
		Ui.settle(300);
		System.out.println("SCRATCH saved " + len + " -> " + local.length() + " dialog " + Ui.dialog());
		tab.runSyncService();
		System.out.println("SCRATCH remote " + tab.remote("dropbox", "doc.pdf").length() + " " + CloudTab.read(tab.remote("dropbox", "doc.pdf")).contains("/Annot"));
	}
}
