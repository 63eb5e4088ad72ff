package com.cylevex.reader.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device does, for a person to look at (not a test of its own):
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dpdf=FILE] [-Dsteps="Accept;..."]
 * Steps, separated by ";": a text to tap (a button, list row or tab), "menu:TITLE", "type:TEXT" into
 * the focused field, "page:N". It then writes what the window shows to target/start.png (or -Dpng)
 * and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class Start {
	@Test
	public void start() throws Exception {
		String pdf = System.getProperty("pdf", "");
		Activity a = pdf.isEmpty() ? Ui.home() : Ui.open(new File(pdf));
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			boolean done = true;
			if (step.startsWith("menu:"))
				done = Ui.menu(a, step.substring(5));
			else if (step.startsWith("type:"))
				Ui.type(a, step.substring(5));
			else if (step.startsWith("page:")) {
				Ui.menu(a, R.id.cer_menu_go_to_page);
				Ui.settle(200);
				Ui.type(a, step.substring(5));
				done = Ui.button(a.getString(R.string.cer_misc_ok));
			} else if (step.length() > 0)
				done = Ui.button(step);
			if (!done)
				System.out.println("step not possible: " + step);
			Ui.settle(300);
			a = Ui.follow(a);
		}
		if (a instanceof RenderScreen)
			Ui.waitForPage((RenderScreen) a);
		Ui.settle(500);

		Bitmap bmp = Ui.frame(a);
		File png = new File(System.getProperty("png", "target/start.png")).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("screen: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closed)" : "") + ", title: " + a.getTitle().toString().trim());
		if (Ui.dialog() != null)
			texts("dialog", Ui.dialog().getWindow().getDecorView());
		texts("screen", a.getWindow().getDecorView());
		System.out.println("picture: " + png);
	}

	private static void texts(String where, View v) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(where + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(where, ((ViewGroup) v).getChildAt(i));
	}
}
