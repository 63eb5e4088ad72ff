/*
 * Builds small PDF files in memory and drives the app's real screens under Robolectric the way a
 * user and the system would. Pdf collects object strings, and bytes() then fills in the catalog
 * and page tree and computes the cross-reference offsets. The static screen field is shared by
 * settle(), button() and frame(): whichever of home(), open(), follow() or waitForPage() ran last
 * decides which activity gets a frame drawn every 50 ms and which one receives fallback taps. The
 * Surface shadow stands in for the display: frame() creates each SurfaceView's surface and
 * composites what was last posted. It has to be installed through @Config before open() or frame()
 * runs.
 */
package com.cylevex.reader.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the job tests share: a small PDF maker, and the steps of a user on the real screens
 * (start the launcher, accept the licence, open a PDF as another app would, tap, type, wait).
 */
class Ui {
	/** Longest wait for the engine's threads, in ms. */
	static final long WAIT = 60000;

	/** The screen shown: the one last started by home(), open() or follow(), or waited for. */
	static Activity screen;

	/**
	 * A PDF under construction. Object 1 is the catalog, 2 the page tree, 3 the font /F1
	 * (Helvetica); pages and other objects follow in the order added.
	 */
	static class Pdf {
		/**
		 * Index i holds object number i + 1. Slots 0 and 1 stay null until bytes() writes the
		 * catalog and page tree, and slot 2 is the font that every page's /F1 resource points to.
		 */
		final List<String> objs = new ArrayList<String>();
		/**
		 * Object numbers of the pages, in the order they were added; bytes() lists them as /Kids
		 * in this order.
		 */
		final List<Integer> pages = new ArrayList<Integer>();
		/**
		 * Each holds entries separated by spaces and gets spliced into the catalog or trailer
		 * dictionary when bytes() runs.
		 */
		String catalog = "", trailer = "";
		/**
		 * Font size written into every Tf operator that page() emits from now on; changing it
		 * affects only pages added afterwards.
		 */
		float fontSize = 12;

		/**
		 * The two nulls reserve object numbers 1 and 2, so the font becomes object 3 and the first
		 * add() returns 4.
		 */
		Pdf() {
			objs.add(null);
			objs.add(null);
			objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		}

		/** Adds an object ("<< ... >>", "[...]", ...) and returns its number. */
		int add(String obj) {
			// Passing null reserves a number that set() fills in later, which lets an object refer
			// to one that is built after it.
			objs.add(obj);
			// The new size equals the 1-based object number: with the three fixed objects in
			// place, the first call returns 4.
			return objs.size();
		}

		/** Adds a stream object with the dictionary entries and data; returns its number. */
		int stream(String entries, String data) {
			// /Length counts chars, which equals bytes because bytes() encodes as ISO-8859-1 at
			// one byte per char, but only for text inside that charset.
			return add("<< " + entries + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream");
		}

		/** Replaces object num, e.g. an object reserved with add(null). */
		void set(int num, String obj) {
			// Object numbers are 1-based and the list is 0-based, so number 5 goes to index 4.
			objs.set(num - 1, obj);
		}

		/**
		 * Adds a page of w x h points with extra dictionary entries (e.g. "/Annots [9 0 R]", or "")
		 * and text lines given as x, y, text; returns the page object's number.
		 */
		int page(float w, float h, String entries, Object... lines) {
			// Builds a content stream with one BT..ET block per line, each positioned absolutely
			// by Td from the page's bottom-left corner.
			StringBuilder c = new StringBuilder();
			// Takes the arguments three at a time (x, y, text); one or two trailing arguments that
			// don't make a full triple are ignored.
			for (int i = 0; i + 2 < lines.length; i += 3) {
				// Backslashes are escaped first so the backslashes added in front of parentheses
				// don't get doubled; unescaped parentheses would end the PDF string early.
				String s = lines[i + 2].toString().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
				c.append("BT /F1 ").append(fontSize).append(" Tf ").append(lines[i]).append(' ').append(lines[i + 1])
						.append(" Td (").append(s).append(") Tj ET\n");
			}
			// The content stream is added before the page, so the page's number is always the
			// stream's number plus one.
			int content = stream("", c.toString());
			// /Parent 2 0 R relies on the page tree that bytes() writes into slot 1.
			int page = add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ content + " 0 R " + entries + " >>");
			pages.add(page);
			return page;
		}

		/** Adds entries to the catalog ("/Outlines 9 0 R", "/AcroForm ..."). */
		Pdf catalog(String entries) {
			// Entries accumulate, each with a leading space, so several calls add up instead of
			// replacing one another.
			catalog += " " + entries;
			return this;
		}

		/** Adds entries to the trailer ("/Encrypt 9 0 R /ID [...]"). */
		Pdf trailer(String entries) {
			trailer += " " + entries;
			return this;
		}

		/**
		 * Safe to call more than once: catalog and page tree are rebuilt from the current pages
		 * each time.
		 */
		byte[] bytes() {
			StringBuilder kids = new StringBuilder();
			for (int p : pages)
				kids.append(p).append(" 0 R ");
			objs.set(0, "<< /Type /Catalog /Pages 2 0 R" + catalog + " >>");
			objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
			// The second line is a binary-marker comment; the offsets below count from the first
			// char of this header.
			StringBuilder sb = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
			// Subsection "0 N" covers the free entry for object 0 plus every object, e.g. 6
			// objects gives "0 7".
			StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
			for (int i = 0; i < objs.size(); i++) {
				// Each entry records the offset where its object starts, before the object is
				// appended. Offsets are 10 digits, as the fixed-width xref format requires.
				xref.append(String.format("%010d 00000 n \n", sb.length()));
				sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
			}
			// startxref must point at the "xref" keyword, which begins right after the last
			// object.
			int start = sb.length();
			sb.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R").append(trailer)
					.append(" >>\nstartxref\n").append(start).append("\n%%EOF\n");
			try {
				// ISO-8859-1 maps each char to one byte, so the char offsets above are also byte
				// offsets.
				return sb.toString().getBytes("ISO-8859-1");
			} catch (IOException e) {
				// ISO-8859-1 is always available, so this catch should not be reached in practice.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Overwrites the file and returns it, so a test can write and open in a single expression.
		 */
		File write(File file) throws IOException {
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes());
			out.close();
			return file;
		}
	}

	/** The device has the Play Store and a Google account of this name. */
	static void googleDevice(String account) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy")), store);
		shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
	}

	/** Starts the launcher screen as Android does. */
	static HomeScreen home() {
		// setup() runs create, start and resume, and home() assigns screen before settling so that
		// settle draws this activity's frames.
		ActivityController<HomeScreen> c = Robolectric.buildActivity(HomeScreen.class).setup();
		screen = c.get();
		settle(200);
		return c.get();
	}

	/** The user taps Accept on the first start's licence dialog. */
	static void acceptLicence() {
		button("Accept");
	}

	/**
	 * Another app opens the file with a VIEW intent for application/pdf, resolved through the
	 * manifest; on a first start the user accepts the licence; waits for page 1. Needs @Config(shadows = Ui.Surface.class).
	 */
	static RenderScreen open(File pdf) {
		// Only the action and the MIME type are set, so resolution goes through the manifest's
		// intent filters, as a real caller's would.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(pdf.getAbsoluteFile()), "application/pdf");
		// Throws a NullPointerException if no activity in the manifest accepts application/pdf.
		ActivityInfo ai = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		// Makes the intent explicit so the built activity receives it just as the system would
		// hand it over.
		intent.setClassName(ai.packageName, ai.name);
		RenderScreen screen = (RenderScreen) Robolectric.buildActivity(activityClass(ai.name), intent).setup().get();
		// The licence dialog appears only on a first start; once the preference records
		// acceptance, it is skipped.
		if (!Prefs.getAcceptedLicense(screen))
			acceptLicence();
		waitForPage(screen);
		return screen;
	}

	/**
	 * Turns the class name resolved from the manifest into a class that Robolectric can build; an
	 * unknown name becomes an unchecked exception.
	 */
	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the main looper and the engine's threads run until the page shows, or an error or password prompt does. */
	static void waitForPage(RenderScreen screen) {
		// Sets the shared screen so the settle calls below draw this viewer's frames, which also
		// creates its surface.
		Ui.screen = screen;
		// The deadline is measured in wall-clock time because the engine's threads run in real
		// time, while the main looper runs on the fake clock.
		long end = System.currentTimeMillis() + WAIT;
		RenderView rv = (RenderView) screen.findViewById(R.id.cer_render_view);
		// If nothing finishes within WAIT (60 s), the loop simply stops and the caller's
		// assertions decide the outcome.
		while (System.currentTimeMillis() < end) {
			settle(10);
			RenderState rs = rv.getRenderState();
			// Stops on a load error, a cancel, or a password prompt as well as on success, so
			// tests of those cases don't sit out the full minute. A success only counts once the
			// rendered page is the one the view is showing.
			if (rs != null && (rs.docError || rs.docCancelled || dialog() instanceof PasswordDialog
					|| rs.docLoaded && rs.pageFinished && rs.pageNum == rv.getPageNum()))
				break;
		}
		// Extra time for the frames and UI updates that follow the finished page.
		settle(300);
	}

	/**
	 * Draws what the window shows as the display does on each frame: the window, the surfaces'
	 * last posted pictures with the views above them, and the dialog on top. Robolectric has no
	 * display; the first frame with a sized surface view creates its surface, as Android does.
	 */
	static Bitmap frame(Activity a) {
		// Each dimension is at least 1 because createBitmap rejects a zero width or height, which
		// an unlaid-out decor view would have.
		View decor = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		for (SurfaceView sv : surfaces(decor, new ArrayList<SurfaceView>())) {
			Object shadow = Shadow.extract(sv);
			if (!(shadow instanceof Surface))
				throw new IllegalStateException("run with @Config(shadows = Ui.Surface.class)");
			Surface s = (Surface) shadow;
			// A surface is created only once, and only after its view has a non-zero width. The
			// callbacks receive the real size, so they never start drawing into a 0-sized buffer.
			if (!s.created && sv.getWidth() > 0) {
				s.created = true;
				// Iterates over a copy so a callback can add or remove callbacks without breaking
				// the loop.
				for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(s.holder.getCallbacks())) {
					cb.surfaceCreated(s.holder);
					cb.surfaceChanged(s.holder, PixelFormat.RGBA_8888, sv.getWidth(), sv.getHeight());
				}
			}
			// Locks the same holder that the synchronized unlockCanvasAndPost uses, so the posted
			// bitmap is never read while another thread replaces it.
			synchronized (s.holder) {
				if (s.posted != null)
					draw(canvas, sv, s.posted);
			}
			// decor.draw painted the views above the surface before the surface's picture went
			// over them, so the later siblings at every ancestor level are redrawn on top, the way
			// the display layers a surface below its window.
			for (View child = sv; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
				ViewGroup p = (ViewGroup) child.getParent();
				// Only siblings after the child count, since a higher child index means drawn
				// later, that is, on top.
				for (int i = p.indexOfChild(child) + 1; i < p.getChildCount(); i++)
					if (p.getChildAt(i).getVisibility() == View.VISIBLE)
						draw(canvas, p.getChildAt(i), null);
			}
		}
		if (dialog() != null) {
			View d = dialog().getWindow().getDecorView();
			// Dims the activity under the dialog and then centres the dialog's decor view. The
			// integer halves can be off by a pixel for odd differences.
			canvas.drawColor(0x99000000);
			canvas.translate((decor.getWidth() - d.getWidth()) / 2, (decor.getHeight() - d.getHeight()) / 2);
			d.draw(canvas);
		}
		return bmp;
	}

	/**
	 * Draws either a surface picture or a view at the view's position in its window. Save and
	 * restore keep the translation from carrying over to the next draw.
	 */
	private static void draw(Canvas canvas, View v, Bitmap picture) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		canvas.save();
		canvas.translate(xy[0], xy[1]);
		if (picture != null)
			canvas.drawBitmap(picture, 0, 0, null);
		else
			v.draw(canvas);
		canvas.restore();
	}

	/**
	 * Depth-first walk that collects every shown SurfaceView in child order, so frame() handles
	 * them in drawing order.
	 */
	private static List<SurfaceView> surfaces(View v, List<SurfaceView> found) {
		if (v instanceof SurfaceView && v.isShown())
			found.add((SurfaceView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				surfaces(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/**
	 * The display's side of a SurfaceView, which Robolectric leaves out: lockCanvas gives a canvas
	 * of the view's size, and unlockCanvasAndPost shows it on the next frame. Tests that open the
	 * viewer run with @Config(shadows = Ui.Surface.class).
	 */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		/**
		 * A single holder per view, so callbacks registered through getHolder() are the ones
		 * frame() calls.
		 */
		final Holder holder = new Holder();
		/**
		 * Set once by frame() on the first frame where the view is wider than 0 pixels.
		 */
		boolean created;
		/**
		 * back is the buffer handed out by lockCanvas; posted is a frozen copy taken at each post,
		 * and it is what frame() and the tests read.
		 */
		Bitmap back, posted;

		@Implementation
		public SurfaceHolder getHolder() {
			return holder;
		}

		class Holder extends FakeSurfaceHolder {
			@Override
			public synchronized Canvas lockCanvas() {
				// The buffer is reused unless the view's size has changed, so drawing continues on
				// the previous picture the way a surface's buffer keeps its content; a size of 0
				// becomes 1.
				if (back == null || back.getWidth() != realView.getWidth() || back.getHeight() != realView.getHeight())
					back = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
				return new Canvas(back);
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				// The dirty rectangle is ignored: the canvas always covers the whole buffer, so a
				// partial redraw writes onto the old content.
				return lockCanvas();
			}

			@Override
			public synchronized void unlockCanvasAndPost(Canvas canvas) {
				// A copy is taken so the next lockCanvas drawing into back does not change the
				// picture already posted.
				posted = back.copy(Bitmap.Config.ARGB_8888, false);
			}

			@Override
			public Rect getSurfaceFrame() {
				// Always reports the view's current size, which matches the size lockCanvas
				// allocates.
				return new Rect(0, 0, realView.getWidth(), realView.getHeight());
			}
		}
	}

	/** Starts the screen that a was told to start, as Android does, and returns it; else a. */
	static Activity follow(Activity a) {
		// Takes the intent off the activity's queue, so calling follow twice starts each queued
		// activity only once.
		Intent next = shadowOf(a).getNextStartedActivity();
		if (next == null)
			return a;
		// Resolves through the package manager, so both explicit intents and intents matched by a
		// filter work.
		ActivityInfo ai = next.resolveActivityInfo(a.getPackageManager(), 0);
		screen = Robolectric.buildActivity(activityClass(ai.name), next).setup().get();
		settle(200);
		return screen;
	}

	/**
	 * Runs what the main looper holds now. A task that posts itself again at once (a frame of
	 * FlingManager's animation) runs once a call here, as time passes only in settle.
	 */
	static void idle() {
		// The cast works only while Robolectric runs in paused-looper mode.
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int n = 0; n < 1000; n++) {
			// A time of 0 means nothing is queued, and a later time means the next task is not due
			// yet; in both cases idle() runs whatever is due now and returns.
			long next = main.getNextScheduledTaskTime().toMillis();
			if (next == 0 || next > SystemClock.uptimeMillis()) {
				main.idle();
				return;
			}
			// Runs due tasks one at a time, at most 1000 of them, so a task that keeps posting
			// already-due work cannot loop forever.
			main.runOneTask();
		}
	}

	/**
	 * Lets ms pass for the main looper's clock and the background threads alike, drawing a frame
	 * of the screen last started here every 50 ms.
	 */
	static void settle(long ms) {
		// Advances in 10 ms steps, so settle(5) still moves 10 ms and settle(0) does nothing. Each
		// step sleeps in real time for the background threads and also moves the fake clock for
		// the main looper.
		for (long t = 0; t < ms; t += 10) {
			sleep(10);
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			idle();
			// t is a multiple of 10, so a frame is drawn at t = 0, 50, 100 and so on; for
			// settle(200) that makes 4 frames. Destroyed screens are skipped.
			if (t % 50 == 0 && screen != null && !screen.isDestroyed())
				frame(screen);
		}
	}

	/**
	 * Turns an interrupt into an unchecked exception so callers need no throws clause.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The dialog on top, or null. */
	static Dialog dialog() {
		// The latest dialog may already have been dismissed, so it counts only while it is
		// showing.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The decor views that take a touch: the top dialog's first, then a popup's, then the activity's. */
	static List<View> roots(Activity a) {
		// The order decides which window a text is searched in first, as in the window stacking:
		// dialog, then popup, then the activity.
		List<View> roots = new ArrayList<View>();
		if (dialog() != null)
			roots.add(dialog().getWindow().getDecorView());
		// Only the latest popup is considered, and only while it is showing.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing())
			roots.add(popup.getContentView().getRootView());
		if (a != null)
			roots.add(a.getWindow().getDecorView());
		return roots;
	}

	/** The first shown view under root whose text (or description) is text, or null. */
	static View find(View root, String text) {
		// A hidden subtree is skipped completely, so a match can only be something a user could
		// see.
		if (!root.isShown())
			return null;
		// TextView text is trimmed before comparing, but the content description must match
		// exactly; the first match in depth-first order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())
				|| root.getContentDescription() != null && text.equals(root.getContentDescription().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Taps the view that shows the text: a list row, a button, a tab. */
	static boolean click(Activity a, String text) {
		// Tries the windows from top to bottom and taps in the first one that shows the text; it
		// returns false only if no window does.
		for (View root : roots(a)) {
			View v = find(root, text);
			if (v == null)
				continue;
			// If the view sits inside a list, the row (the list's direct child) receives an item
			// click with its position and id, as a tap on a row would.
			for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
				ViewParent p = child.getParent();
				if (p instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) p;
					int pos = list.getPositionForView(child);
					list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
					idle();
					return true;
				}
			}
			// Otherwise it climbs to the nearest clickable ancestor. If none is clickable, the
			// outermost View is clicked.
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			v.performClick();
			idle();
			return true;
		}
		return false;
	}

	/** Taps the button of the top dialog with this label, else the view with this text on screen. */
	static boolean button(String label) {
		// The tap goes to the dialog's own buttons first, since AlertDialog buttons may not be
		// found by text search in every window.
		Dialog d = dialog();
		if (d instanceof AlertDialog)
			for (int which = -1; which >= -3; which--) {
				View b = ((AlertDialog) d).getButton(which);
				if (b != null && b.isShown() && label.equals(((TextView) b).getText().toString())) {
					b.performClick();
					idle();
					return true;
				}
			}
		// Falls back to the shared screen, not to an activity passed in, so a fallback tap goes to
		// the screen last started or waited for.
		return click(screen, label);
	}

	/** The options menu of the screen, as its menu key would build it. */
	static Menu optionsMenu(Activity a) {
		// The PopupMenu is used only to get a real Menu instance. The activity then fills it
		// through the panel callbacks, so item visibility reflects the prepare step.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks a menu item: its button on the screen's bar if shown, else from the options menu. */
	static void menu(Activity a, int id) {
		View b = a.findViewById(id);
		// An item shown as an action button is tapped directly; otherwise the window carries out
		// the menu item as if it had been picked from the options panel.
		if (b != null && b.isShown())
			b.performClick();
		else
			a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}

	/**
	 * Picks an item of the viewer's action bar (ActionBarCompat), in action mode too: its button if
	 * shown, else from the bar's overflow menu.
	 */
	static void action(Activity a, int id) {
		View b = a.findViewById(id);
		if (b != null && b.isShown()) {
			b.performClick();
		} else {
			// Opens the bar's overflow, then calls the popup's item listener directly with the
			// item that has this id, and closes the popup afterwards.
			a.findViewById(R.id.cer_menu_moreoverflow).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
			popup.dismiss();
		}
		idle();
	}

	/** Picks the menu item with this title; false if the menu has none. */
	static boolean menu(Activity a, String title) {
		// The menu is rebuilt on every call, so titles and visibility are current; item visibility
		// is not checked here.
		Menu menu = optionsMenu(a);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// String.valueOf turns a null title into "null" instead of throwing.
			if (title.equals(String.valueOf(item.getTitle()))) {
				menu(a, item.getItemId());
				return true;
			}
		}
		return false;
	}

	/**
	 * The view with the input focus: in the top dialog, else in a popup or the screen (asked of their
	 * views, since Robolectric's Activity.getCurrentFocus only returns what a test set).
	 */
	static View focused(Activity a) {
		// Returns the first focused view found, searching the windows from top to bottom.
		for (View root : roots(a))
			if (root.findFocus() != null)
				return root.findFocus();
		return null;
	}

	/** Taps the text field that shows this hint (while empty), which gives it the input focus. */
	static boolean field(Activity a, String hint) {
		// Only touchable TextViews are searched, and their hint is compared with String.valueOf,
		// so a view without a hint never matches a real hint text.
		for (View root : roots(a))
			for (View v : root.getTouchables())
				if (v instanceof TextView && v.isShown() && hint.equals(String.valueOf(((TextView) v).getHint()))) {
					int[] at = new int[2];
					v.getLocationInWindow(at);
					// Taps the middle of the field: for example, at (40, 100) with size 200x50 the
					// tap lands at (140, 125).
					float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
					long t = SystemClock.uptimeMillis();
					// The touch goes to the root rather than to the field, so it passes through
					// the normal dispatch and gives the field its focus as a real tap would.
					root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
					idle();
					return true;
				}
		return false;
	}

	/** Types text into the focused field as the soft keyboard does. */
	static void type(Activity a, String text) {
		View v = focused(a);
		// Goes through an InputConnection, so the field's input handling and text watchers run.
		// newCursorPosition 1 puts the cursor after the committed text.
		InputConnection ic = v.onCreateInputConnection(new EditorInfo());
		ic.commitText(text, 1);
		idle();
	}

	/** Presses and releases a key in the window on top. */
	static void key(Activity a, int code) {
		long t = SystemClock.uptimeMillis();
		// Both events share one timestamp. A shown dialog takes the keys, as the window on top
		// would.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent e = new KeyEvent(t, t, action, code, 0);
			if (dialog() != null)
				dialog().dispatchKeyEvent(e);
			else
				a.dispatchKeyEvent(e);
		}
		idle();
	}

	/**
	 * Moves a finger over the window from (x0, y0) to (x1, y1) in ms, as a touch screen reports it
	 * (a drag, or a fling when fast); with ms 0 it is a tap.
	 */
	static void swipe(Activity a, float x0, float y0, float x1, float y1, long ms) {
		// Coordinates are in window space because the events go to the decor view.
		View root = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten evenly spaced moves: with ms 200, each step settles 20 ms and moves a tenth of the
		// way. The speed of these moves decides whether the gesture ends as a drag or a fling.
		for (int i = 1; i <= 10 && ms > 0; i++) {
			settle(ms / 10);
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		// With ms 0 no moves are sent: only a down at the start point and an up at the end point.
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	/**
	 * Touches the middle of the view and holds it until it counts as a long press; a frame passes
	 * first, so that a list shows what it was last given.
	 */
	static void longPress(View v) {
		// One frame before the press lets a list draw its latest data, so the view's position is
		// current.
		settle(50);
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds 200 ms past the platform's long-press timeout, and settle moves the fake clock so
		// the view's delayed long-press check fires before the release.
		settle(ViewConfiguration.getLongPressTimeout() + 200);
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Waits until the background tasks queued so far (SerialAsyncTask: listing, deleting, the
	 * cache summary) and those their results queue in turn have run and told the UI.
	 */
	static void tasks() {
		// Each round queues an empty task and waits for its onPostExecute, pumping the main looper
		// every 2 ms. The later rounds catch tasks that earlier results queued in turn.
		for (int round = 0; round < 3; round++) {
			// An array, because the anonymous class can only capture effectively final locals but
			// still has to set the flag.
			final boolean[] done = {false};
			new SerialAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					done[0] = true;
				}
			}.execute();
			// Each round waits at most WAIT of wall-clock time; on timeout it moves on without
			// failing.
			long end = System.currentTimeMillis() + WAIT;
			while (!done[0] && System.currentTimeMillis() < end) {
				sleep(2);
				idle();
			}
			idle();
		}
	}
}
