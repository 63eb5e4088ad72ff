/*
 * Robolectric helper that drives HomeScreen's Cloud tab for the cloud tests. The constructor
 * points LocalCloud at a new root and clears two static fields, so each test starts as a fresh
 * install. start must run before anything that uses the activity or the controller. After start,
 * the lookups read the tab's list, dialogs and status, and the actions tap, long-press and click
 * menus and dialog buttons. idle runs after each action, so a caller sees the UI as it is once the
 * background tasks are done. Remote files are plain files under root/service.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevex.reader.stubs.LocalCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the Cloud tab of HomeScreen as a user would, for the cloud job tests: starts the app on a
 * fresh stand-in cloud folder, accepts the licence, opens the tab, taps items, menus and dialog
 * buttons, and waits for the background tasks.
 */
class CloudTab {
	/**
	 * The root folder; each service keeps its remote files in a subfolder named after it.
	 */
	final File cloud;
	/**
	 * Set by start; until then both fields are null, and the methods that use the UI fail.
	 */
	ActivityController<HomeScreen> controller;
	HomeScreen activity;

	/**
	 * Starts the app with the stand-ins' root in a new folder; the accounts and cache of an earlier
	 * test are forgotten, as on a fresh install.
	 */
	CloudTab(File root) throws Exception {
		// LocalCloud.PROPERTY names the root folder for the LocalCloud classes.
		System.setProperty(LocalCloud.PROPERTY, root.getPath());
		this.cloud = root;
		// Set through reflection, so renaming either field in AccountManager or Device makes this
		// throw NoSuchFieldException.
		setStatic(AccountManager.class, "instance", null);
		setStatic(Device.class, "cacheRoot", null);
	}

	CloudTab start() {
		// setup runs create, start and resume.
		this.controller = Robolectric.buildActivity(HomeScreen.class).setup();
		this.activity = this.controller.get();
		idle();
		return this;
	}

	/** Closes the app and starts it again, as after the process ended. */
	CloudTab restart() throws Exception {
		// The lifecycle steps run in Android's order. The account list is then cleared so it is
		// loaded again from the saved preferences.
		this.controller.pause().stop().destroy();
		setStatic(AccountManager.class, "instance", null);
		return start().openCloudTab();
	}

	/** The first start shows the licence; the user accepts it. */
	CloudTab acceptLicence() {
		tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Accept");
		return this;
	}

	CloudTab openCloudTab() {
		// Index 2 matches the position in the fragment tag that fragment() looks up.
		this.activity.getActionBar().setSelectedNavigationItem(2);
		idle();
		return this;
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// Passing null as the target only works for static fields.
		f.set(null, value);
	}

	/** A file in the service's folder that stands for the cloud. */
	File remote(String service, String path) {
		return new File(new File(this.cloud, service), path);
	}

	File putRemote(String service, String path, String content) throws IOException {
		File file = remote(service, path);
		// Creates missing parents for nested paths such as Docs/Sub/c.pdf.
		file.getParentFile().mkdirs();
		write(file, content);
		return file;
	}

	/** A small one-page PDF whose first comment line carries the tag. */
	static String pdf(String tag) {
		String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>"};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n%" + tag + "\n");
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			// Each cross-reference entry holds the object's offset, taken before the object is
			// appended, as a 10-digit number. It is one 20-byte line, as the PDF format requires.
			xref.append(String.format("%010d 00000 n \n", sb.length()));
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		// The cross-reference table starts here, and startxref must give this offset. Offsets
		// count chars, which match bytes only because write uses ISO-8859-1, one byte per char.
		int start = sb.length();
		return sb.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
	}

	static void write(File file, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("ISO-8859-1"));
		out.close();
	}

	static String read(File file) throws IOException {
		// The same charset is used both ways, so text written by write comes back unchanged.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	FilesFragment fragment() {
		FilesFragment fragment = (FilesFragment) this.activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		assertNotNull("cloud tab", fragment);
		return fragment;
	}

	AbsListView list() {
		View root = fragment().getView();
		AbsListView list = (AbsListView) root.findViewById(R.id.cer_list_with_icons);
		// The tab shows either the list or the grid; whichever list view is visible is returned.
		return list.getVisibility() == View.VISIBLE ? list : (AbsListView) root.findViewById(R.id.cer_grid);
	}

	/** The names of the items that the tab shows. */
	List<String> items() {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list().getAdapter();
		// With no adapter yet the result is an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((FileItem) adapter.getItem(i)).getName(this.activity));
		return names;
	}

	int position(String name) {
		int pos = items().indexOf(name);
		// The failure message includes the names that are shown.
		assertTrue(name + " is shown in " + items(), pos >= 0);
		return pos;
	}

	void tap(String name) {
		AbsListView list = list();
		int pos = position(name);
		// The click goes through the list's item-click listener with no row view.
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	/** Taps the file in the open folder; returns the file that the viewer was started on. */
	File open(String name) {
		tap(name);
		Intent viewer = nextStarted();
		assertNotNull("viewer started", viewer);
		assertEquals(RenderScreen.class.getName(), viewer.getComponent().getClassName());
		// The viewer's intent data path is the cached local copy.
		return new File(viewer.getData().getPath());
	}

	String status() {
		return ((TextView) fragment().getView().findViewById(R.id.cer_status_label)).getText().toString();
	}

	void menu(int id) {
		shadowOf(this.activity).clickMenuItem(id);
		idle();
	}

	/** Long-presses the item and picks the action from the selection's action bar. */
	void action(String name, int id) throws Exception {
		// Checking an item starts the fragment's selection mode, which is read from its private
		// field.
		list().setItemChecked(position(name), true);
		idle();
		Field f = FilesFragment.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		ActionMode mode = (ActionMode) f.get(fragment());
		assertNotNull("selection mode", mode);
		// The action must be visible for this item, not just present in the menu.
		assertTrue(mode.getMenu().findItem(id).isVisible());
		mode.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	Dialog dialog() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertNotNull("a dialog is shown", dlg);
		assertTrue("a dialog is shown", dlg.isShowing());
		return dlg;
	}

	/** The message of the alert on top. */
	String alert() {
		return shadowOf((AlertDialog) dialog()).getMessage().toString();
	}

	/** The text of a view in the dialog on top. */
	String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	void tapDialogButton(int which, String label) {
		AlertDialog dlg = (AlertDialog) dialog();
		// Checking the label first makes a test fail on the wrong dialog rather than clicking it.
		assertEquals(label, dlg.getButton(which).getText().toString());
		dlg.getButton(which).performClick();
		idle();
	}

	/** Deletes the item through its action and answers Yes. */
	void delete(String name) throws Exception {
		action(name, R.id.cer_menu_delete);
		tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Yes");
	}

	/** Renames the item through its action: types the new name and taps OK. */
	void rename(String name, String newName) throws Exception {
		action(name, R.id.cer_menu_rename);
		((EditText) dialog().findViewById(R.id.cer_rename_edit)).setText(newName);
		tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
	}

	/** Taps the account type in the add-account dialog. */
	void addAccount(String type) {
		menu(R.id.cer_menu_add_account);
		// The first ListView found depth-first in the dialog's view tree.
		ListView types = (ListView) findView(dialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < types.getCount(); i++) {
			if (((FileItem) types.getItemAtPosition(i)).getName(this.activity).equals(type)) {
				// The position is passed as the id too.
				types.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when no entry's name matches.
		fail(type + " is not offered");
	}

	private static View findView(View v, Class<?> type) {
		// Depth-first: v itself first, then its children in order; null when nothing matches.
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findView(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The activity that the app started last, or null. */
	Intent nextStarted() {
		// Each call takes one intent out of Robolectric's record, so the same start is not
		// returned twice.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the file, follows the app into the viewer that it started, and waits for the first page. */
	RenderScreen viewer(String name) {
		tap(name);
		// Ui.follow moves on to the activity that the app started.
		Activity a = Ui.follow(this.activity);
		assertTrue("viewer started", a instanceof RenderScreen);
		Ui.waitForPage((RenderScreen) a);
		return (RenderScreen) a;
	}

	/** The cached copy that the viewer shows. */
	static File local(RenderScreen viewer) {
		return new File(viewer.getIntent().getData().getPath());
	}

	/** Opens the file in the viewer, adds the note there and saves, then runs the sync service; returns the cached copy. */
	File annotateAndSync(String name, String note) {
		RenderScreen viewer = viewer(name);
		addNoteAndSave(viewer, note);
		runSyncService();
		return local(viewer);
	}

	/** In the viewer: Comments, Sticky note, a tap on page 1, the note's text, OK, then Save. */
	static void addNoteAndSave(RenderScreen screen, String note) {
		RenderView rv = (RenderView) screen.findViewById(R.id.cer_render_view);
		assertTrue(Ui.menu(screen, "Comments"));
		Ui.settle(100);
		assertTrue(Ui.click(screen, "Sticky note"));
		Ui.settle(100);
		// Page 1's point (100, 100) is turned into screen pixels for the tap.
		Point p = rv.getScreenPoint(1, 100, 100);
		long down = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at the same point make a tap. Idling in between lets the down
		// event be handled first.
		rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		Ui.idle();
		rv.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		Ui.settle(300);
		// The tap in note mode must open the note dialog before any text can be typed.
		assertTrue("note dialog", Ui.dialog() instanceof NoteDialog);
		((EditText) findView(Ui.dialog().getWindow().getDecorView(), EditText.class)).setText(note);
		assertTrue(Ui.button("OK"));
		Ui.settle(200);
		Ui.menu(screen, R.id.cer_menu_save);
		Ui.settle(300);
	}

	/** Runs the SyncService requests that the app has made, as Android would. */
	void runSyncService() {
		Intent intent;
		// Takes every service start that the app recorded; only SyncService intents are run, and
		// on this thread.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SyncService.class.getName().equals(intent.getComponent().getClassName()))
				Robolectric.buildIntentService(SyncService.class, intent).create().get().onHandleIntent(intent);
		}
		idle();
	}

	/** Waits until every queued background task has finished and told the UI. */
	static void idle() {
		// A finished task may post to the main looper, and that may queue another task. Three
		// rounds handle chains up to that depth, and a longer chain needs more rounds.
		for (int round = 0; round < 3; round++) {
			SerialAsyncTaskTest.drain();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
