/*
 * Runs the whole app in one Robolectric test for a person to inspect. Local servers for
 * registration, Box and Drive start first, and their URLs go into any unset preferences. Then the
 * start screen or a given PDF opens and the steps from the system property are replayed. Screens
 * started on the way are followed on a stack and unwound with their results when they finish. At
 * the end the window is saved as a PNG and the visible texts are printed, and the servers are
 * stopped in a finally even when a step throws.
 */
package com.cylevex.reader.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevex.reader.stubs.LocalBoxServer;
import com.cylevex.reader.stubs.LocalCloud;
import com.cylevex.reader.stubs.LocalDriveServer;
import com.cylevex.reader.stubs.RegistrationReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a device does, for a person to look at (not a test of its own):
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dpdf=FILE] [-Dsteps="Accept;..."]
 * As the host, it first starts the stand-in servers of Box, Google Drive and the registration on
 * 127.0.0.1 over the stand-in cloud root (-Dlocalcloud.root), points the app's preferences at them
 * unless set, and puts the Play Store and a Google account on the device.
 * Steps, separated by ";": a text to tap (a button, list row or tab), "menu:TITLE", "type:TEXT" into
 * the focused field, "field:HINT" to focus a text field, "hold:TEXT" to long-press an item, "back",
 * "page:N". A screen that finishes returns to the one below with its result; another app's screen
 * is only named. It then writes what the window shows to target/start.png (or -Dpng), prints the
 * texts on the screen and the registrations that the receiver got.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RegistrationReceiver receiver = new RegistrationReceiver();
		LocalBoxServer box = new LocalBoxServer(LocalCloud.folder("box"));
		LocalDriveServer drive = new LocalDriveServer(LocalCloud.folder("gdrive"));
		SharedPreferences prefs = Prefs.getSharedPreferences(app);
		// A preference that already exists is left alone, so only unset URLs are pointed at the
		// local servers.
		for (String[] pref : new String[][] {{ServiceRequest.KEY_REGISTRATION_URL, receiver.getUrl()},
				{Box.KEY_API_URL, box.getUrl()}, {GoogleDrive.KEY_DRIVE_URL, drive.getUrl()}})
			if (!prefs.contains(pref[0]))
				prefs.edit().putString(pref[0], pref[1]).commit();
		Ui.googleDevice(LocalCloud.EMAIL);
		try {
			run();
			// Registrations are printed only after run, once the steps have had a chance to submit
			// the form.
			for (Map<String, String> form : receiver.getRegistrations())
				System.out.println("registration: " + form);
		} finally {
			receiver.stop();
			box.stop();
			drive.stop();
		}
	}

	private void run() throws Exception {
		String pdf = System.getProperty("pdf", "");
		Activity a = pdf.isEmpty() ? Ui.home() : Ui.open(new File(pdf));
		// below and requestCodes are pushed and popped together, so each screen underneath pairs
		// with the request code it used to start the screen above.
		Deque<Activity> below = new ArrayDeque<Activity>();
		Deque<Integer> requestCodes = new ArrayDeque<Integer>();
		Instrumentation host = ActivityThread.currentActivityThread().getInstrumentation();
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			boolean done = true;
			// done records whether the step found its target, and back and type: steps always
			// count as done.
			if (step.equals("back"))
				Ui.key(a, KeyEvent.KEYCODE_BACK);
			else if (step.startsWith("hold:")) {
				View item = null;
				// Searches each root that Ui.roots gives and stops at the first match.
				for (View root : Ui.roots(a))
					if (item == null)
						item = Ui.find(root, step.substring(5));
				if (item != null)
					Ui.longPress(item);
				done = item != null;
			} else if (step.startsWith("field:"))
				done = Ui.field(a, step.substring(6));
			else if (step.startsWith("menu:"))
				done = Ui.menu(a, step.substring(5));
			else if (step.startsWith("type:"))
				Ui.type(a, step.substring(5));
			else if (step.startsWith("page:")) {
				// Opens Go to page, types the number and confirms with the app's own OK text.
				Ui.menu(a, R.id.cer_menu_go_to_page);
				Ui.settle(200);
				Ui.type(a, step.substring(5));
				done = Ui.button(a.getString(R.string.cer_misc_ok));
			} else if (step.length() > 0)
				done = Ui.button(step);
			if (!done)
				System.out.println("step not possible: " + step);
			Ui.settle(300);
			// The loop repeats until nothing changes, because one step may start several screens
			// and one finished screen may reveal another that is also finishing.
			for (;;) {
				// A plain start comes through here too, with the negative request code that
				// Android uses for starts that want no result.
				ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
				ActivityInfo ai = started == null ? null : started.intent.resolveActivityInfo(a.getPackageManager(), 0);
				// An intent that no activity resolves, or one belonging to another package, is
				// also taken off the plain started queue and only named.
				if (started != null && (ai == null || !ai.packageName.equals(a.getPackageName()))) {
					shadowOf(a).getNextStartedActivity();
					System.out.println("screen of another app, not shown: " + started.intent);
				} else if (started != null) {
					// The current screen is paused before the next one is shown, as the system
					// would do.
					host.callActivityOnPause(a);
					below.push(a);
					requestCodes.push(started.requestCode);
					a = Ui.follow(a);
				} else if (a.isFinishing() && !below.isEmpty()) {
					Activity top = a;
					a = below.pop();
					int requestCode = requestCodes.pop();
					// A negative request code marks a start that asked for no result, so nothing
					// is delivered for it.
					if (requestCode >= 0)
						shadowOf(a).callOnActivityResult(requestCode, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
					host.callActivityOnResume(a);
					// Ui.screen is kept pointing at the screen now on top.
					Ui.screen = a;
				} else
					break;
				Ui.settle(300);
			}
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
		// A hidden or off-screen view is skipped together with all its children.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(where + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(where, ((ViewGroup) v).getChildAt(i));
	}
}
