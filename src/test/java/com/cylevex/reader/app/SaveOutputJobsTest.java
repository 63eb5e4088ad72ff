/*
 * Robolectric tests that drive the viewer, home and settings screens through the Ui helper as a
 * user would, then check the outcome on disk, in dialogs, toasts and started intents. Each test
 * builds PDFs in a fresh temporary folder with pdf(), opens them with open() or openContent(), and
 * adds a sticky note or pencil stroke with touch events. Taps are aimed at page coordinates that
 * at() converts to screen points. Most tests end with reopened(), which opens the file in a new
 * viewer and lists the comments on page 1, so only what was actually written counts. The author
 * and auto-save preferences are set before a viewer opens, because the viewer reads them.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.Preference;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cylevex.reader.cpdf.PdfAnnot;
import com.cylevex.reader.render.XYPoint;
import com.cylevex.reader.stubs.RegistrationReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The save and output jobs and the rest, each driven from its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class SaveOutputJobsTest {
	/**
	 * Each test gets its own empty folder, removed afterwards; documents, output folders and the
	 * spooled print file are all created in it, so the Save As folder button starts at its path.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void author() {
		// The commenter's name is set, so no author prompt follows the first comment.
		Prefs.setAuthor(RuntimeEnvironment.getApplication(), "Ann");
	}

	/**
	 * Writes a PDF with the given number of pages, each labelled "Page n" for n from 1, into the
	 * temporary folder and returns the written file.
	 */
	File pdf(String name, int pages) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		for (int i = 1; i <= pages; i++)
			pdf.page(200, 300, "", 20, 250, "Page " + i);
		return pdf.write(new File(tmp.getRoot(), name));
	}

	/**
	 * If a dialog is up once the file is opened, it is taken to be the licence prompt: accepting
	 * it and waiting for the page again lets the caller act on a rendered page.
	 */
	static RenderScreen open(File f) {
		RenderScreen s = Ui.open(f);
		if (Ui.dialog() != null) {
			Ui.acceptLicence();
			Ui.waitForPage(s);
		}
		return s;
	}

	/** Another app (a mail app) hands over the PDF as a content URI, with no file behind it. */
	static RenderScreen openContent(File f) throws Exception {
		// The file's bytes are registered with the shadow content resolver under this URI, so the
		// viewer can reach the document only through the resolver.
		Uri uri = Uri.parse("content://com.example.mail/attachment/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(f));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// An explicit class name makes Robolectric build RenderScreen for the intent instead of
		// resolving it.
		intent.setClassName(RuntimeEnvironment.getApplication(), RenderScreen.class.getName());
		RenderScreen s = Robolectric.buildActivity(RenderScreen.class, intent).setup().get();
		// Unlike open(), it waits for the page before looking for the licence dialog, and waits
		// again after accepting it.
		Ui.waitForPage(s);
		if (Ui.dialog() != null) {
			Ui.acceptLicence();
			Ui.waitForPage(s);
		}
		return s;
	}

	static RenderView rv(Activity s) {
		return (RenderView) s.findViewById(R.id.cer_render_view);
	}

	/** The comments on page 1 as "type:contents", after opening the file anew. */
	static String reopened(File f) {
		RenderScreen s = open(f);
		// Page 1 only: a multi-page file is judged by its first page. Annotations are joined with
		// single spaces and a null content becomes empty. A pencil stroke therefore reads "type:",
		// and a file with no comments gives "".
		Vector<PdfAnnot> annots = rv(s).getRenderState().pdfRender.getAnnotList().getAnnotObjs(1, true);
		StringBuilder sb = new StringBuilder();
		for (PdfAnnot a : annots)
			sb.append(sb.length() > 0 ? " " : "").append(a.getType()).append(':').append(a.getContents() == null ? "" : a.getContents());
		return sb.toString();
	}

	static Point at(RenderView rv, float x, float y) {
		// Page user coordinates go to device coordinates for page 1, then to a point in the view,
		// so a tap lands on the same spot of the page whatever the zoom or scroll.
		XYPoint p = rv.getRenderState().pdfRender.cvtUserToDev(x, y, 1);
		return rv.getScreenPoint(1, p.x, p.y);
	}

	static void touch(RenderView rv, int action, long down, Point p) {
		// All events of one gesture share the same down time. Ui.idle after each event lets the
		// view handle it before the next one is sent.
		rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
		Ui.idle();
	}

	/** The user picks Sticky note on the toolbar, taps the page at (x, y), types the note, taps OK and Done. */
	static void stickyNote(RenderScreen s, float x, float y, String text) {
		RenderView rv = rv(s);
		assertTrue(Ui.click(s, "Sticky note"));
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, at(rv, x, y));
		touch(rv, MotionEvent.ACTION_UP, down, at(rv, x, y));
		// The pause lets the note dialog appear before the text is typed into it.
		Ui.settle(400);
		Ui.type(s, text);
		Ui.button("OK");
		Ui.click(s, "Done");
		Ui.settle(100);
	}

	/** The user picks the Pencil, draws a stroke from (x0, y0) to (x1, y1) and taps Done. */
	static void stroke(RenderScreen s, float x0, float y0, float x1, float y1) {
		RenderView rv = rv(s);
		// The Pencil button is looked up by its label in the window's views.
		if (Ui.find(s.getWindow().getDecorView(), "Pencil") == null) {
			// The bars are hidden: a tap on the page brings them back.
			long down = SystemClock.uptimeMillis();
			touch(rv, MotionEvent.ACTION_DOWN, down, at(rv, 100, 200));
			touch(rv, MotionEvent.ACTION_UP, down, at(rv, 100, 200));
			Ui.settle(500);
		}
		assertTrue(Ui.click(s, "Pencil"));
		long down = SystemClock.uptimeMillis();
		touch(rv, MotionEvent.ACTION_DOWN, down, at(rv, x0, y0));
		// Five MOVE events at fifths of the way. From (40, 150) to (160, 150) they fall at x = 64,
		// 88, 112, 136, 160, with y staying 150, so the view sees a drag rather than a tap.
		for (int i = 1; i <= 5; i++) {
			Ui.settle(10);
			touch(rv, MotionEvent.ACTION_MOVE, down, at(rv, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
		}
		touch(rv, MotionEvent.ACTION_UP, down, at(rv, x1, y1));
		Ui.settle(50);
		Ui.click(s, "Done");
		Ui.settle(100);
	}

	/** The message of the alert on top, or null. */
	static String message() {
		Dialog d = Ui.dialog();
		// Returns null when no dialog is up, when it is not an AlertDialog, or when it has no
		// message.
		return d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null ? shadowOf((AlertDialog) d).getMessage().toString() : null;
	}

	static void autoSave(boolean on) {
		// commit() writes at once, so a viewer opened after this call reads the new value.
		Prefs.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(Prefs.KEY_AUTO_SAVE, on).commit();
	}

	/** The folder picker is open: the user scrolls its list to the folder and taps it. */
	static void pick(Activity a, String name) {
		// The picker is the first visible list found in the top dialog's window.
		AbsListView list = list(Ui.dialog().getWindow().getDecorView());
		// The last row whose name matches is scrolled into view before the tap by label.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((FileItem) list.getItemAtPosition(i)).getName(a)))
				list.setSelection(i);
		Ui.settle(50);
		// The assertion message names the folder that could not be tapped.
		assertTrue(name, Ui.click(a, name));
		Ui.tasks();
	}

	/**
	 * Depth-first search for the first shown AbsListView. A hidden list is passed over, but its
	 * children are still searched. Returns null when none is found.
	 */
	static AbsListView list(View v) {
		if (v instanceof AbsListView && v.isShown())
			return (AbsListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	/** In the settings list, the user scrolls to the entry with this title and taps it. */
	static void setting(Activity settings, String title) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Only Preference rows are compared by title; rows of other types are skipped.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle())))
				list.setSelection(i);
		Ui.settle(50);
		assertTrue(title, Ui.click(settings, title));
	}

	static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Save stays disabled until there is a change, and is disabled again after saving. An explicit
	 * save and the save on close both append to the file and leave its earlier bytes untouched.
	 */
	@Test
	public void saveInPlaceThenAutoSaveOnClose() throws Exception {
		File f = pdf("doc.pdf", 1);
		byte[] original = bytes(f);
		RenderScreen s = open(f);
		// A freshly opened, unchanged document cannot be saved.
		assertFalse(Ui.optionsMenu(s).findItem(R.id.cer_menu_save).isEnabled());

		stickyNote(s, 100, 100, "First");
		assertTrue(Ui.optionsMenu(s).findItem(R.id.cer_menu_save).isEnabled());
		Ui.menu(s, R.id.cer_menu_save);
		assertEquals("Document saved", ShadowToast.getTextOfLatestToast());
		// An incremental update: the file as it was, with the update appended; no update file is left.
		byte[] saved = bytes(f);
		assertTrue(saved.length > original.length);
		assertArrayEquals(original, Arrays.copyOf(saved, original.length));
		// The temporary name next to the document is gone after the save.
		assertFalse(new File(tmp.getRoot(), ".doc.pdf.tmp").exists());
		assertFalse(Ui.optionsMenu(s).findItem(R.id.cer_menu_save).isEnabled());

		// A second change is saved by itself when the viewer closes (auto-save is on by default).
		stroke(s, 40, 150, 160, 150);
		// With auto-save on, Back closes the viewer without the save prompt.
		Ui.key(s, KeyEvent.KEYCODE_BACK);
		assertNull(Ui.dialog());
		assertTrue(s.isFinishing());
		// The file after closing still starts with the bytes of the first save, so the second
		// change was appended in turn.
		assertArrayEquals(saved, Arrays.copyOf(bytes(f), saved.length));
		// The note comes before the stroke, in the order they were added.
		assertEquals(PdfAnnot.STICKY_NOTE + ":First " + PdfAnnot.PENCIL + ":", reopened(f));
	}

	@Test
	public void autoSaveWhenTheScreenIsPutAway() throws Exception {
		File f = pdf("doc.pdf", 1);
		long length = f.length();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		intent.setClassName(RuntimeEnvironment.getApplication(), RenderScreen.class.getName());
		// The controller is kept so the test can run pause, saveInstanceState and stop itself.
		// Here the licence is accepted without checking for the dialog first.
		ActivityController<RenderScreen> c = Robolectric.buildActivity(RenderScreen.class, intent).setup();
		Ui.waitForPage(c.get());
		Ui.acceptLicence();
		Ui.waitForPage(c.get());
		stickyNote(c.get(), 100, 100, "Kept");
		// Another app comes to the front: Android asks the screen for its state.
		c.pause().saveInstanceState(new Bundle()).stop();
		// The file has grown before any close or Back, so the save ran during the put-away steps.
		assertTrue(f.length() > length);
		assertEquals(PdfAnnot.STICKY_NOTE + ":Kept", reopened(f));
	}

	@Test
	public void saveOntoAReadOnlyFileGoesToSaveAs() throws Exception {
		File f = pdf("doc.pdf", 1);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Note");
		// The storage turns read-only. (Root, as CI runs, may write anyway, so the file's probe name
		// is taken too, as Device.isReadOnly tries it.)
		f.setReadOnly();
		assertTrue(new File(f.getPath() + ".tmp").mkdir());
		// The reference bytes are taken after the file turned read-only and before any save
		// attempt.
		byte[] before = bytes(f);

		Ui.menu(s, R.id.cer_menu_save);
		// Save on a read-only file offers Save As instead of writing.
		assertEquals("This file is read-only. Save the changes to another file?", message());
		Ui.button("OK");
		assertTrue(Ui.dialog() instanceof SaveAsDialog);
		Ui.button("Cancel");
		// Auto-save passes a read-only file by, so closing asks.
		Ui.key(s, KeyEvent.KEYCODE_BACK);
		assertEquals("Save the changes made to this document?", message());
		Ui.button("Yes");
		assertEquals("This file is read-only. Save the changes to another file?", message());
		Ui.button("OK");
		assertTrue(Ui.dialog() instanceof SaveAsDialog);
		// Called from the close prompt, Save As closes the document as it goes, saved or not.
		Ui.button("Cancel");
		assertTrue(s.isFinishing());
		// After the cancelled Save As, both from the menu and from the close prompt, the file is
		// byte for byte as before.
		assertArrayEquals(before, bytes(f));

		// Opened again, the file takes no comment: the tool offers a copy instead.
		RenderScreen s2 = open(f);
		Ui.click(s2, "Sticky note");
		// Picking a comment tool on a read-only file prompts for a copy before any comment is
		// placed.
		assertEquals("This file is read-only. Comments can only be added to a copy. Save a copy now?", message());
		Ui.button("Yes");
		assertTrue(Ui.dialog() instanceof SaveAsDialog);
	}

	@Test
	public void saveAsThroughTheFolderPicker() throws Exception {
		File f = pdf("doc.pdf", 1);
		File out = tmp.newFolder("out");
		byte[] original = bytes(f);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Copied");

		Ui.menu(s, R.id.cer_menu_save_as);
		Ui.settle(200);
		Dialog saveAs = Ui.dialog();
		Button folder = (Button) saveAs.findViewById(R.id.cer_path_btn);
		// The folder button starts at the open document's folder.
		assertEquals(tmp.getRoot().getPath(), folder.getText().toString());
		// The typed name has no extension; the saved file comes out as copy.pdf.
		Ui.type(s, "copy");
		// The folder picker lists folders only.
		Ui.click(s, tmp.getRoot().getPath());
		Ui.tasks();
		// Tapping the folder button opens a picker titled Select folder.
		assertEquals("Select folder", shadowOf(Ui.dialog()).getTitle().toString());
		assertNull(Ui.find(Ui.dialog().getWindow().getDecorView(), "doc.pdf"));
		pick(s, "out");
		Ui.button("OK");
		// OK in the picker writes the chosen folder back onto the Save As folder button.
		assertEquals(out.getPath(), folder.getText().toString());
		((AlertDialog) saveAs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.settle(200);

		File copy = new File(out, "copy.pdf");
		assertFalse(saveAs.isShowing());
		assertEquals("Document saved", ShadowToast.getTextOfLatestToast());
		// After Save As the viewer works on the new file: its title and render state point at the
		// copy.
		assertEquals("copy.pdf", s.getTitle().toString().trim());
		assertEquals(copy.getPath(), rv(s).getRenderState().fileItem.getPath());
		// The source file is unchanged, and the copy begins with its bytes followed by the saved
		// change.
		assertArrayEquals(original, bytes(f));
		assertArrayEquals(original, Arrays.copyOf(bytes(copy), original.length));
		assertEquals(PdfAnnot.STICKY_NOTE + ":Copied", reopened(copy));
	}

	/**
	 * Tries two targets in one Save As dialog. A read-only file is refused and the dialog stays
	 * open. An existing file asks to be replaced: Cancel keeps it and the dialog, OK overwrites
	 * it. Only then does the dialog close.
	 */
	@Test
	public void saveAsOntoAnExistingOrReadOnlyFile() throws Exception {
		File f = pdf("doc.pdf", 1);
		File old = pdf("old.pdf", 2);
		File ro = pdf("ro.pdf", 2);
		ro.setReadOnly();
		// As in the read-only test, the probe name beside ro.pdf is taken by a folder so the file
		// cannot be written even when the tests run as root.
		assertTrue(new File(ro.getPath() + ".tmp").mkdir());
		byte[] oldBytes = bytes(old), roBytes = bytes(ro);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Replaced");
		Ui.menu(s, R.id.cer_menu_save_as);
		Ui.settle(200);
		Dialog saveAs = Ui.dialog();

		Ui.type(s, "ro");
		Ui.button("Save");
		assertEquals("This file is read-only. Save the changes to another file?", message());
		Ui.button("OK");
		assertTrue(saveAs.isShowing());
		// The refused target's bytes are unchanged.
		assertArrayEquals(roBytes, bytes(ro));

		((EditText) saveAs.findViewById(R.id.cer_rename_edit)).setText("old");
		((AlertDialog) saveAs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the replace prompt come up before its message is read.
		Ui.idle();
		assertEquals("old.pdf already exists. Replace it?", message());
		Ui.button("Cancel");
		assertTrue(saveAs.isShowing());
		// Cancelling the prompt leaves old.pdf as it was.
		assertArrayEquals(oldBytes, bytes(old));

		((AlertDialog) saveAs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		Ui.button("OK");
		Ui.settle(200);
		assertFalse(saveAs.isShowing());
		assertEquals("old.pdf", s.getTitle().toString().trim());
		// old.pdf had two pages; its first page now carries the note from doc.pdf.
		assertEquals(PdfAnnot.STICKY_NOTE + ":Replaced", reopened(old));
	}

	@Test
	public void aDocumentFromAContentUriIsSavedThroughSaveAs() throws Exception {
		// External storage is marked mounted so a storage root can be offered as the starting
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File out = tmp.newFolder("out");
		RenderScreen s = openContent(pdf("mail.pdf", 1));
		// The viewer keeps the document opened from the content URI in this temporary file.
		File temp = rv(s).getRenderState().tempFile;
		byte[] copied = bytes(temp);
		stickyNote(s, 100, 100, "From mail");

		// Shared, it goes out as a copy with the comment written in; the temporary copy stays as it was.
		Ui.menu(s, R.id.cer_menu_share);
		// Share starts a chooser; the send intent travels inside it as EXTRA_INTENT.
		Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Sharing writes the comment only into the outgoing copy; the temporary copy still holds
		// the bytes read from the URI.
		assertArrayEquals(copied, bytes(temp));

		// Save has no file to write back to: it asks where to save, from the storage root on.
		Ui.screen = s;
		Ui.menu(s, R.id.cer_menu_save);
		Ui.settle(200);
		Dialog saveAs = Ui.dialog();
		assertTrue(saveAs instanceof SaveAsDialog);
		assertEquals(Device.getStorageRoot(), ((Button) saveAs.findViewById(R.id.cer_path_btn)).getText().toString());
		// Opening the Save As dialog does not write into the temporary copy either.
		assertArrayEquals(copied, bytes(temp));
		Ui.type(s, "kept");
		Ui.click(s, Device.getStorageRoot());
		Ui.tasks();
		// The picker is walked from the storage root one folder at a time. The canonical path of
		// the output folder, without its leading slash, is split on "/", so /a/b/out is picked as
		// a, then b, then out.
		for (String name : out.getCanonicalPath().substring(1).split("/"))
			pick(s, name);
		Ui.button("OK");
		((AlertDialog) saveAs).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.settle(200);

		assertEquals("kept.pdf", s.getTitle().toString().trim());
		// Once saved to a real file, the viewer drops the temporary copy and deletes it.
		assertNull(rv(s).getRenderState().tempFile);
		assertFalse(temp.exists());
		assertEquals(PdfAnnot.STICKY_NOTE + ":From mail", reopened(new File(out, "kept.pdf")));
		assertEquals(PdfAnnot.STICKY_NOTE + ":From mail", reopened(shared));
	}

	@Test
	public void closeWithUnsavedChanges() throws Exception {
		autoSave(false);
		File f = pdf("doc.pdf", 1);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Closing");

		Ui.key(s, KeyEvent.KEYCODE_BACK);
		assertEquals("Save the changes made to this document?", message());
		Ui.button("Cancel");
		assertFalse(s.isFinishing());

		Ui.key(s, KeyEvent.KEYCODE_BACK);
		Ui.button("Yes");
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(PdfAnnot.STICKY_NOTE + ":Closing", reopened(f));
	}

	@Test
	public void closingWithoutSavingKeepsTheFileUnchanged() throws Exception {
		autoSave(false);
		File f = pdf("doc.pdf", 1);
		byte[] original = bytes(f);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Dropped");

		Ui.key(s, KeyEvent.KEYCODE_BACK);
		Ui.button("No");
		assertTrue(s.isFinishing());
		assertArrayEquals(original, bytes(f));
		assertEquals("", reopened(f));
	}

	@Test
	public void shareTheOpenDocument() throws Exception {
		File f = pdf("doc.pdf", 1);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Shared");

		Ui.menu(s, R.id.cer_menu_share);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals("Sending doc.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(f), uri);
		assertEquals(PdfAnnot.STICKY_NOTE + ":Shared", reopened(new File(uri.getPath())));
	}

	@Test
	public void withoutAutoSaveShareAndPrintAskForASaveFirst() throws Exception {
		autoSave(false);
		File f = pdf("doc.pdf", 1);
		byte[] original = bytes(f);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Unsaved");

		Ui.menu(s, R.id.cer_menu_share);
		assertEquals("Please save your changes first.", message());
		Ui.button("OK");
		Ui.menu(s, R.id.cer_menu_print);
		assertEquals("Please save your changes first.", message());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertArrayEquals(original, bytes(f));
	}

	@Test
	@Config(shadows = {Ui.Surface.class, PrintDialogTest.ShadowPrintService.class})
	public void printTheOpenDocument() throws Exception {
		File f = pdf("doc.pdf", 1);
		RenderScreen s = open(f);
		stickyNote(s, 100, 100, "Printed");

		Ui.menu(s, R.id.cer_menu_print);
		Activity print = Ui.follow(s);
		assertTrue(print instanceof PrintDialog);
		assertEquals("doc.pdf", PrintDialogTest.ShadowPrintService.jobName);
		// The print service spools what the adapter writes.
		File spooled = new File(tmp.getRoot(), "spooled.pdf");
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
		// A one-element array lets the anonymous callback hand back the pages it was given.
		final PageRange[][] written = new PageRange[1][];
		PrintDialogTest.ShadowPrintService.adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						written[0] = pages;
					}
				});
		// The callback has run by the time onWrite returns; the spooled file holds the note.
		assertNotNull(written[0]);
		assertEquals(PdfAnnot.STICKY_NOTE + ":Printed", reopened(spooled));
	}

	@Test
	public void keyboardShortcuts() throws Exception {
		RenderScreen s = open(pdf("three.pdf", 3));
		RenderView rv = rv(s);
		Ui.key(s, KeyEvent.KEYCODE_N);
		// The page change is not immediate; the pause lets it complete before the page number is
		// read.
		Ui.settle(300);
		assertEquals(2, rv.getPageNum());
		Ui.key(s, KeyEvent.KEYCODE_P);
		Ui.settle(300);
		assertEquals(1, rv.getPageNum());

		int zoom = rv.getRenderState().zoomLevel;
		Ui.key(s, KeyEvent.KEYCODE_I);
		assertTrue(rv.getRenderState().zoomLevel > zoom);
		// W: back to the whole page (zoom level 0 stands for fit page).
		Ui.key(s, KeyEvent.KEYCODE_W);
		Ui.settle(100);
		assertEquals(0, rv.getRenderState().zoomLevel);

		Ui.key(s, KeyEvent.KEYCODE_R);
		assertTrue(rv.isReadingView());
		Ui.key(s, KeyEvent.KEYCODE_R);
		assertFalse(rv.isReadingView());

		Ui.key(s, KeyEvent.KEYCODE_F);
		assertTrue(rv.getSearchPopup().isShowing());
		// The popup is dismissed so it does not stay on top for the G shortcut.
		rv.getSearchPopup().dismiss();
		Ui.key(s, KeyEvent.KEYCODE_G);
		assertTrue(Ui.dialog() instanceof GoToPageDialog);
	}

	@Test
	public void registerTheProduct() throws Exception {
		RegistrationReceiver receiver = new RegistrationReceiver();
		try {
			HomeScreen home = Ui.home();
			Ui.acceptLicence();
			Prefs.getSharedPreferences(home).edit().putString(ServiceRequest.KEY_REGISTRATION_URL, receiver.getUrl()).commit();
			Ui.menu(home, R.id.cer_menu_settings);
			Activity settings = Ui.follow(home);

			// A field left empty is refused, and nothing is sent.
			setting(settings, "Register");
			Ui.settle(200);
			// The first text typed goes into the first name field. The focus then moves straight
			// to the email field, so the last name stays empty.
			Ui.type(settings, "Ada");
			assertTrue(Ui.field(settings, "Email address"));
			Ui.type(settings, "ada@example.org");
			Ui.button("OK");
			assertEquals("Please fill in all fields.", message());
			Ui.button("OK");
			Ui.tasks();
			// The refused form sent nothing, even after pending tasks have run.
			assertEquals(0, receiver.getRegistrations().size());

			setting(settings, "Register");
			Ui.settle(200);
			Ui.type(settings, "Ada");
			assertTrue(Ui.field(settings, "Last name"));
			Ui.type(settings, "Lovelace");
			assertTrue(Ui.field(settings, "Email address"));
			Ui.type(settings, "ada@example.org");
			Ui.button("OK");
			Ui.tasks();
			assertNull(Ui.dialog());
			// The complete form arrives once, with each field under its own key.
			assertEquals(1, receiver.getRegistrations().size());
			Map<String, String> form = receiver.getRegistrations().get(0);
			assertEquals("Ada", form.get("first_name"));
			assertEquals("Lovelace", form.get("last_name"));
			assertEquals("ada@example.org", form.get("email"));
		} finally {
			receiver.stop();
		}
	}

	@Test
	public void keepTheScreenOnAndShowTheStatusBar() throws Exception {
		File f = pdf("doc.pdf", 1);
		RenderScreen s = open(f);
		int flags = s.getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		Ui.menu(s, R.id.cer_menu_settings);
		// The request is read before Ui.follow starts the settings screen, because receiveResult
		// needs the same intent to deliver the result.
		Intent asked = shadowOf(s).peekNextStartedActivityForResult().intent;
		Activity settings = Ui.follow(s);
		setting(settings, "Keep screen on");
		setting(settings, "Show status bar");
		Ui.key(settings, KeyEvent.KEYCODE_BACK);
		assertTrue(settings.isFinishing());
		// Even a cancelled result makes the viewer apply the settings changed meanwhile.
		shadowOf(s).receiveResult(asked, Activity.RESULT_CANCELED, null);

		flags = s.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Showing the status bar also sets FORCE_NOT_FULLSCREEN, not only clears FULLSCREEN.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
		// The next viewer starts that way.
		flags = open(f).getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
