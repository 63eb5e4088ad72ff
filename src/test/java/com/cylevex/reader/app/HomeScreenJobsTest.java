/*
 * Exercises the home screen end to end under Robolectric. start builds HomeScreen and makes it
 * Ui's current screen, and startOnDevice also accepts the licence and opens the Device tab. The
 * tap, action, item and names helpers work through whichever list of a FilesFragment is visible,
 * found by its pager tag. Files are real PDFs written by Ui.Pdf into external storage, and read()
 * adds recent entries directly. setUp clears two statics by reflection and points the Device tab
 * at the storage root. Most steps end with Ui.idle, Ui.tasks or Ui.settle so background work
 * settles before the next assertion.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The home screen's jobs, each driven from HomeScreen as a user would. The Device tab browses
 * Robolectric's external storage, which each test fills with real files; the last session is taken
 * to have ended there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class HomeScreenJobsTest {
	/**
	 * The application context, used for strings and preferences. It outlives the HomeScreen
	 * instances that each start call builds.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private File storage;
	/**
	 * Kept so a test can pause and resume the current HomeScreen around the viewer.
	 */
	private ActivityController<HomeScreen> controller;
	private HomeScreen home;

	@Before
	public void setUp() throws Exception {
		// A fresh install: what an earlier test left in the app's statics is forgotten.
		setStatic(Device.class, "cacheRoot", null);
		setStatic(AccountManager.class, "instance", null);
		storage = Environment.getExternalStorageDirectory();
		// The Device tab opens where the last session ended, so this makes the storage root the
		// first folder shown.
		Prefs.setCurrentDeviceDirectory(ctx, storage.getPath());
	}

	@Test
	public void licenceIsAskedUntilAcceptedAndDecliningClosesTheScreen() {
		start();
		assertEquals(ctx.getString(R.string.cer_misc_license), message());
		Ui.button(ctx.getString(R.string.cer_misc_decline));
		// Declining finishes the screen without saving acceptance, so the next start asks again.
		assertTrue(home.isFinishing());

		start();
		assertEquals(ctx.getString(R.string.cer_misc_license), message());
		Ui.acceptLicence();
		assertNull(Ui.dialog());
		assertFalse(home.isFinishing());

		start();
		// Once accepted, later starts show no dialog at all.
		assertNull("asked once per install", Ui.dialog());
	}

	@Test
	public void browsesDeviceFoldersAndRemembersTheLastOne() throws Exception {
		File docs = dir(storage, "Docs");
		pdf(new File(docs, "b.pdf"));
		dir(docs, "Empty");
		pdf(new File(storage, "a.pdf"));
		pdf(new File(storage, "notes.txt"));
		dir(storage, ".hidden");
		FilesFragment dev = startOnDevice();
		assertEquals(storage.getPath(), status(dev));
		List<String> names = names(dev);
		assertEquals("..", names.get(0));
		// Docs sits after the parent entry and before a.pdf, because folders come before files.
		assertTrue(names + "", names.indexOf("Docs") > 0 && names.indexOf("Docs") < names.indexOf("a.pdf"));
		// notes.txt holds a real PDF but is still left out, because the name decides. .hidden is
		// left out because its name starts with a dot.
		assertFalse(names.contains("notes.txt") || names.contains(".hidden"));

		tap(dev, "Docs");
		assertEquals(docs.getPath(), status(dev));
		assertEquals(Arrays.asList("..", "Empty", "b.pdf"), names(dev));
		tap(dev, "Empty");
		assertEquals(Arrays.asList(".."), names(dev));
		// Back from Empty goes up to Docs instead of leaving the screen.
		Ui.key(home, KeyEvent.KEYCODE_BACK);
		Ui.tasks();
		assertEquals(docs.getPath(), status(dev));

		dev = startOnDevice();
		// A new HomeScreen reopens Docs, the folder where the previous one ended.
		assertEquals("the last folder is remembered", docs.getPath(), status(dev));
		tap(dev, "..");
		assertEquals(storage.getPath(), status(dev));
	}

	@Test
	public void opensTappedPdfInTheViewerAndReportsAVanishedOne() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		File gone = pdf(new File(storage, "gone.pdf"));
		FilesFragment dev = startOnDevice();

		tap(dev, "a.pdf");
		// peek leaves the intent queued, so viewer() can still follow it.
		Intent intent = shadowOf(home).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(a), intent.getData());
		RenderView rv = viewer();
		assertTrue(rv.getRenderState().docLoaded);
		assertEquals(1, rv.getPageNum());
		assertEquals(a.getPath(), rv.getRenderState().fileItem.getPath());

		// gone.pdf was listed before it was deleted. Tapping it now shows the open error and
		// starts nothing.
		assertTrue(gone.delete());
		tap(dev, "gone.pdf");
		assertEquals(ctx.getString(R.string.cer_err_open_file), message());
		assertNull(started());
	}

	@Test
	public void recentTabListsReadDocumentsReopensAndClearsThem() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		read(pdf(new File(storage, "b.pdf")));
		FilesFragment dev = startOnDevice();
		tap(dev, "a.pdf");
		// home is paused while the viewer runs. Back then closes the viewer, and resume brings
		// home to the front, so Ui.screen must point at it again.
		controller.pause();
		RenderView rv = viewer();
		Ui.key((RenderScreen) rv.getContext(), KeyEvent.KEYCODE_BACK);
		assertTrue(((RenderScreen) rv.getContext()).isFinishing());
		controller.resume();
		Ui.screen = home;
		Ui.tasks();

		assertTrue(Ui.click(home, ctx.getString(R.string.cer_tab_recent)));
		Ui.settle(500);
		FilesFragment recent = fragment(FilesFragment.FRAGMENT_ID_RECENT);
		assertEquals(ctx.getString(R.string.cer_misc_recent_documents), status(recent));
		// a.pdf was closed in the viewer after b.pdf's entry was added, so it comes first.
		assertEquals("most recent first", Arrays.asList("a.pdf", "b.pdf"), names(recent));
		tap(recent, "a.pdf");
		Intent intent = started();
		assertEquals(Uri.fromFile(a), intent.getData());
		assertEquals(RenderScreen.class.getName(), intent.getComponent().getClassName());

		// The long press selects b.pdf and opens the selection bar that action works through.
		Ui.longPress(item(recent, "b.pdf"));
		action(recent, R.id.cer_menu_clear_recent);
		assertEquals(Arrays.asList("a.pdf"), names(recent));

		assertTrue(Ui.menu(home, ctx.getString(R.string.cer_menu_clear_recent_docs)));
		// The menu's clear empties the whole list. The check on a.pdf below shows the files
		// themselves stay.
		assertEquals(0, names(recent).size());
		assertNotNull(Ui.find(recent.getView(), ctx.getString(R.string.cer_no_recent)));
		assertEquals(0, RecentDocuments.getFileItems(ctx).length);
		assertTrue(a.isFile());
	}

	@Test
	public void recentEntryWhoseFileIsGoneIsOfferedForRemoval() throws Exception {
		// The recent entry and the bookmark both outlive the file they point to.
		File old = pdf(new File(storage, "old.pdf"));
		read(old);
		Bookmarks.add(ctx, new Bookmarks.BookmarkInfo(old.getPath(), 1));
		assertTrue(old.delete());
		start();
		Ui.acceptLicence();
		FilesFragment recent = fragment(FilesFragment.FRAGMENT_ID_RECENT);

		tap(recent, "old.pdf");
		assertEquals(ctx.getString(R.string.cer_err_recent_file_not_found), message());
		// Yes removes the entry and the file's bookmark instead of opening anything.
		Ui.button(ctx.getString(R.string.cer_misc_yes));
		assertNull(started());
		assertEquals(0, names(recent).size());
		assertEquals(0, RecentDocuments.getFileItems(ctx).length);
		assertNull(Bookmarks.find(ctx, old.getPath(), 0));
	}

	@Test
	public void switchesAllTabsBetweenIconsAndList() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		read(a);
		FilesFragment dev = startOnDevice();
		FilesFragment recent = fragment(FilesFragment.FRAGMENT_ID_RECENT);
		// Icons in a grid are the default view.
		assertEquals(R.id.cer_grid, list(dev).getId());

		// The view mode is shared, so switching it in one tab switches the Recent tab too.
		assertTrue(Ui.menu(home, ctx.getString(R.string.cer_menu_view_list)));
		assertEquals(R.id.cer_list_with_icons, list(dev).getId());
		assertEquals(View.GONE, dev.getView().findViewById(R.id.cer_grid).getVisibility());
		assertEquals(R.id.cer_list_with_icons, list(recent).getId());
		TextView details = (TextView) item(dev, "a.pdf").findViewById(R.id.cer_details);
		assertEquals(new FileItem(a).getDetails(ctx), details.getText().toString());

		// Only the option for the other mode is shown in the menu.
		assertFalse(Ui.optionsMenu(home).findItem(R.id.cer_menu_view_list).isVisible());
		assertTrue(Ui.menu(home, ctx.getString(R.string.cer_menu_view_icons)));
		assertEquals(R.id.cer_grid, list(dev).getId());
		assertEquals(R.id.cer_grid, list(recent).getId());
	}

	@Test
	public void refreshRereadsTheFolder() throws Exception {
		pdf(new File(storage, "a.pdf"));
		FilesFragment dev = startOnDevice();
		pdf(new File(storage, "new.pdf"));
		// A file added after the listing appears only once the folder is read again.
		assertFalse(names(dev).contains("new.pdf"));

		assertTrue(Ui.menu(home, ctx.getString(R.string.cer_menu_refresh)));
		Ui.tasks();
		assertTrue(names(dev).contains("new.pdf"));
	}

	@Test
	public void listsShowFirstPageThumbnails() throws Exception {
		// The thumbnail cache takes 1% of the system partition.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000000, 500000, 500000);
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.fontSize = 72;
		// A 200 by 300 page with one large W, which leaves dark pixels in the thumbnail.
		pdf.page(200, 300, "", 10, 200, "W");
		pdf.write(new File(storage, "a.pdf"));
		FilesFragment dev = startOnDevice();

		Bitmap generic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.cer_ic_list_pdf);
		Bitmap shown = generic;
		// Thumbnails are made in the background. The loop polls every 50 ms until the icon differs
		// from the generic PDF icon or Ui.WAIT runs out.
		for (long end = System.currentTimeMillis() + Ui.WAIT; shown.sameAs(generic) && System.currentTimeMillis() < end; Ui.settle(50)) {
			ImageView icon = (ImageView) item(dev, "a.pdf").findViewById(R.id.cer_icon);
			shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		}
		// The page in small, in its shape (2:3) and with its black glyph on white.
		assertEquals(shown.getWidth() * 3 / 2, shown.getHeight(), 2);
		assertTrue(shown.getHeight() <= Utils.getThumbSize(home));
		assertTrue(darkPixels(shown) > 0);
		File[] cached = new File(home.getFilesDir(), "cache").listFiles();
		// Exactly one thumbnail file is written to the cache folder, and it is not empty.
		assertEquals(1, cached.length);
		assertTrue(cached[0].length() > 0);
	}

	@Test
	public void renamesAFileAndItsRecentEntryFollows() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		read(a);
		FilesFragment dev = startOnDevice();
		Ui.longPress(item(dev, "a.pdf"));
		action(dev, R.id.cer_menu_rename);
		EditText edit = (EditText) Ui.dialog().findViewById(R.id.cer_rename_edit);
		// The dialog opens with the full current name in the field.
		assertEquals("a.pdf", edit.getText().toString());
		// Gives the dialog time to show and focus the field before keys are typed.
		Ui.settle(200);
		Ui.type(home, "Report");
		Ui.button(ctx.getString(R.string.cer_misc_ok));
		Ui.tasks();

		assertFalse(a.exists());
		assertTrue(new File(storage, "Report.pdf").isFile());
		assertTrue(names(dev).contains("Report.pdf"));
		// The recent entry follows the rename, so the Recent tab shows only the new name.
		assertEquals(Arrays.asList("Report.pdf"), names(fragment(FilesFragment.FRAGMENT_ID_RECENT)));
	}

	@Test
	public void renamesARecentFileWhoseNameHasNoExtension() throws Exception {
		File notes = pdf(new File(storage, "notes"));
		read(notes);
		start();
		Ui.acceptLicence();
		FilesFragment recent = fragment(FilesFragment.FRAGMENT_ID_RECENT);
		Ui.longPress(item(recent, "notes"));
		action(recent, R.id.cer_menu_rename);
		EditText edit = (EditText) Ui.dialog().findViewById(R.id.cer_rename_edit);
		// With no extension the selection covers the whole name. The rename still ends in .pdf, as
		// the checks below show.
		assertEquals("the whole name is selected", "notes".length(), edit.getSelectionEnd() - edit.getSelectionStart());
		Ui.settle(200);
		Ui.type(home, "Report");
		Ui.button(ctx.getString(R.string.cer_misc_ok));
		Ui.tasks();

		assertFalse(notes.exists());
		assertTrue(new File(storage, "Report.pdf").isFile());
		assertEquals(Arrays.asList("Report.pdf"), names(recent));
	}

	@Test
	public void renameOntoAnExistingOrInvalidNameIsRefused() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		File b = pdf(new File(storage, "b.pdf"));
		long size = b.length();
		FilesFragment dev = startOnDevice();

		Ui.longPress(item(dev, "a.pdf"));
		action(dev, R.id.cer_menu_rename);
		Ui.settle(200);
		// "b" becomes b.pdf, which already exists. The rename fails, a.pdf stays, and b.pdf keeps
		// its size.
		Ui.type(home, "b");
		Ui.button(ctx.getString(R.string.cer_misc_ok));
		Ui.tasks();
		assertEquals(ctx.getString(R.string.cer_err_rename_failed), message());
		Ui.button(ctx.getString(R.string.cer_misc_ok));
		assertTrue(a.isFile());
		assertEquals(size, b.length());
		assertTrue(names(dev).containsAll(Arrays.asList("a.pdf", "b.pdf")));

		Ui.longPress(item(dev, "a.pdf"));
		action(dev, R.id.cer_menu_rename);
		Dialog rename = Ui.dialog();
		Ui.settle(200);
		// A colon is refused before any file work, and the rename dialog stays open for a
		// correction.
		Ui.type(home, "x:y");
		Ui.button(ctx.getString(R.string.cer_misc_ok));
		assertEquals(ctx.getString(R.string.cer_err_invalid_file_name), message());
		assertTrue("the name can be corrected", rename.isShowing());
		// Only a.pdf and b.pdf exist, so neither failed rename created or changed a file.
		assertEquals(Arrays.asList("a.pdf", "b.pdf"), pdfsIn(storage));
	}

	@Test
	public void deletesASelectedFileWithItsBookmarksAndRecentEntry() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		read(a);
		Bookmarks.add(ctx, new Bookmarks.BookmarkInfo(a.getPath(), 1));
		FilesFragment dev = startOnDevice();
		Ui.longPress(item(dev, "a.pdf"));
		action(dev, R.id.cer_menu_delete);
		assertEquals("Delete a.pdf?", message());
		Ui.button(ctx.getString(R.string.cer_misc_yes));
		Ui.tasks();

		assertFalse(a.exists());
		assertFalse(names(dev).contains("a.pdf"));
		assertEquals(0, RecentDocuments.getFileItems(ctx).length);
		// Deleting the file also drops its bookmarks.
		assertNull(Bookmarks.find(ctx, a.getPath(), 0));
	}

	@Test
	public void deletesAFolderWithTheFilesInIt() throws Exception {
		File docs = dir(storage, "Docs");
		pdf(new File(docs, "b.pdf"));
		File c = pdf(new File(dir(docs, "Sub"), "c.pdf"));
		read(c);
		pdf(new File(storage, "a.pdf"));
		FilesFragment dev = startOnDevice();
		Ui.longPress(item(dev, "Docs"));
		// While the selection bar is open, a tap adds a.pdf to the selection instead of opening
		// it.
		tap(dev, "a.pdf");
		action(dev, R.id.cer_menu_delete);
		// Two items are selected: the Docs folder and a.pdf.
		assertEquals("Delete these 2 items?", message());
		Ui.button(ctx.getString(R.string.cer_misc_yes));
		Ui.tasks();

		assertFalse(docs.exists());
		assertFalse(new File(storage, "a.pdf").exists());
		assertFalse(names(dev).contains("Docs"));
		// c.pdf's recent entry, deep in Docs/Sub, goes with the folder.
		assertEquals(0, RecentDocuments.getFileItems(ctx).length);
	}

	@Test
	public void sharesSelectedPdfs() throws Exception {
		File a = pdf(new File(storage, "a.pdf"));
		File b = pdf(new File(storage, "b.pdf"));
		FilesFragment dev = startOnDevice();
		Ui.longPress(item(dev, "a.pdf"));
		action(dev, R.id.cer_menu_share);
		// A single file is sent with ACTION_SEND, wrapped in a chooser.
		Intent send = shared();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Sending a.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// With a second file the chooser carries ACTION_SEND_MULTIPLE, with the URIs in selection
		// order.
		tap(dev, "b.pdf");
		action(dev, R.id.cer_menu_share);
		send = shared();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("application/pdf", send.getType());
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void showsDetailsOfAFolderWithItsTotalSize() throws Exception {
		File docs = dir(storage, "Docs");
		File b = pdf(new File(docs, "b.pdf"));
		File c = pdf(new File(dir(docs, "Sub"), "c.pdf"));
		FilesFragment dev = startOnDevice();
		Ui.longPress(item(dev, "Docs"));
		action(dev, R.id.cer_menu_details);
		Ui.settle(200);

		View view = Ui.dialog().getWindow().getDecorView();
		assertEquals("Docs", text(view, R.id.cer_details_name));
		assertEquals(storage.getPath(), text(view, R.id.cer_details_location));
		assertEquals(new FileItem(docs).getDate(), text(view, R.id.cer_details_modified));
		// The folder size sums the files in its subfolders too: b.pdf plus Sub/c.pdf.
		assertEquals(Utils.getHumanReadableSize(b.length() + c.length(), true), text(view, R.id.cer_details_size));
	}

	@Test
	public void selectAllChecksEveryItemButUp() throws Exception {
		dir(storage, "Docs");
		pdf(new File(storage, "a.pdf"));
		pdf(new File(storage, "b.pdf"));
		FilesFragment dev = startOnDevice();
		Ui.longPress(item(dev, "a.pdf"));
		ActionMode mode = actionMode(dev);
		// The bar's title is a button whose popup menu holds Select all.
		Button title = (Button) mode.getCustomView();
		assertEquals("1 selected", title.getText().toString());
		assertTrue(mode.getMenu().findItem(R.id.cer_menu_share).isVisible());

		title.performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.cer_menu_select_all, 0);
		Ui.idle();
		AbsListView list = list(dev);
		// The parent entry at position 0 is never checked, so every item but one is.
		assertFalse(list.isItemChecked(0));
		assertEquals(list.getCount() - 1, list.getCheckedItemCount());
		assertEquals((list.getCount() - 1) + " selected", title.getText().toString());
		assertTrue(mode.getMenu().findItem(R.id.cer_menu_delete).isVisible());
		// For this selection only delete stays visible, while share, rename and details are
		// hidden.
		assertFalse(mode.getMenu().findItem(R.id.cer_menu_share).isVisible());
		assertFalse(mode.getMenu().findItem(R.id.cer_menu_rename).isVisible());
		assertFalse(mode.getMenu().findItem(R.id.cer_menu_details).isVisible());
	}

	@Test
	public void settingsFromHomeSetAndClearTheCacheAndShowAbout() throws Exception {
		// A PDF written into the cloud cache, so the cache size starts above zero.
		File cached = new File(new File(Device.getCachePath(ctx, "cloud"), "account"), "x.pdf");
		cached.getParentFile().mkdirs();
		Ui.Pdf pdf = new Ui.Pdf();
		pdf.page(200, 200, "", 10, 10, "cached");
		pdf.write(cached);
		start();
		Ui.acceptLicence();
		assertTrue(Ui.menu(home, ctx.getString(R.string.cer_menu_settings)));
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// Settings are started for a result with this request code.
		assertEquals(10002, started.requestCode);
		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class, started.intent).setup().get();
		Ui.tasks();
		Preference cacheSize = settings.getPreferenceScreen().findPreference("cer_cache_size");
		// The summary's first line gives the used size and the limit, 25 MB here.
		assertEquals(Utils.getHumanReadableSize(cached.length(), true) + " used, limit 25 MB",
				cacheSize.getSummary().toString().split("\n")[0]);

		assertTrue(Ui.click(settings, ctx.getString(R.string.cer_pref_cache_size_title)));
		assertTrue(Ui.click(settings, "50 MB"));
		Ui.tasks();
		// 50 MB is stored as bytes: 50 × 1024 × 1024 = 52428800.
		assertEquals(52428800L, Prefs.getCacheSize(ctx));
		assertTrue(cacheSize.getSummary().toString().contains("limit 50 MB"));

		assertTrue(Ui.click(settings, ctx.getString(R.string.cer_pref_clear_cache_title)));
		assertEquals(ctx.getString(R.string.cer_misc_clear_cache), message());
		Ui.button(ctx.getString(R.string.cer_misc_ok));
		Ui.tasks();
		assertFalse(cached.exists());
		// Clearing deletes the cached files, and the summary drops to 0 bytes.
		assertTrue(cacheSize.getSummary().toString().startsWith("0 bytes used"));

		assertTrue(Ui.click(settings, ctx.getString(R.string.cer_pref_about_title)));
		TextView about = (TextView) Ui.dialog().findViewById(R.id.cer_about_view);
		assertTrue(about.getText().toString().contains("Version " + Utils.getAppVersionName(ctx)));

		// Back on the home screen, the lists are read again.
		read(pdf(new File(storage, "later.pdf")));
		// Even a cancelled result makes home read its lists again, so the entry added meanwhile
		// appears.
		shadowOf(home).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
		Ui.tasks();
		assertEquals(Arrays.asList("later.pdf"), names(fragment(FilesFragment.FRAGMENT_ID_RECENT)));
	}

	/* The user's steps */

	private void start() {
		controller = Robolectric.buildActivity(HomeScreen.class).setup();
		home = controller.get();
		// Ui's helpers act on Ui.screen, so it must be the new HomeScreen.
		Ui.screen = home;
		Ui.settle(200);
	}

	/** Starts the app, accepts the licence and picks the Device tab. */
	private FilesFragment startOnDevice() {
		start();
		// Accepts only when not already accepted in this test, since otherwise no licence dialog
		// is shown.
		if (!Prefs.getAcceptedLicense(ctx))
			Ui.acceptLicence();
		assertTrue(Ui.click(home, ctx.getString(R.string.cer_tab_device)));
		Ui.settle(500);
		Ui.tasks();
		return fragment(FilesFragment.FRAGMENT_ID_DEVICE);
	}

	/** Taps the item of the tab's list. */
	private void tap(FilesFragment f, String name) {
		AbsListView list = list(f);
		int pos = position(f, name);
		// Passes the item's view, position and id, as a real tap delivers them to the list's
		// listener.
		list.performItemClick(item(f, name), pos, list.getItemIdAtPosition(pos));
		Ui.idle();
		Ui.tasks();
	}

	/** Picks the action of the selection's bar: its button if shown, else from its overflow. */
	private void action(FilesFragment f, int id) throws Exception {
		ActionMode mode = actionMode(f);
		assertTrue(mode.getMenu().findItem(id).isVisible());
		// A visible button is clicked directly. Otherwise the action sits in the overflow and is
		// picked from the menu.
		View button = home.findViewById(id);
		if (button != null && button.isShown())
			button.performClick();
		else
			mode.getMenu().performIdentifierAction(id, 0);
		Ui.idle();
	}

	/** The PDF was read earlier: its recent entry, as the viewer leaves it on closing. */
	private void read(File file) {
		RecentDocuments.RecentDocumentInfo info = new RecentDocuments.RecentDocumentInfo();
		info.fileItem = new FileItem(file);
		// Page 1 is the page the viewer would record after showing the first page.
		info.pageNum = 1;
		RecentDocuments.add(ctx, info);
	}

	/** Starts the viewer that the app asked for and waits for page 1. */
	private RenderView viewer() {
		RenderScreen screen = (RenderScreen) Ui.follow(home);
		Ui.waitForPage(screen);
		return (RenderView) screen.findViewById(R.id.cer_render_view);
	}

	/* What the user sees */

	private FilesFragment fragment(int id) {
		FilesFragment f = (FilesFragment) home.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + (id - 1));
		assertNotNull("tab " + id, f);
		return f;
	}

	private static AbsListView list(FilesFragment f) {
		AbsListView list = (AbsListView) f.getView().findViewById(R.id.cer_list_with_icons);
		// Both grid and list exist in the layout, and whichever is visible is the one in use.
		return list.getVisibility() == View.VISIBLE ? list : (AbsListView) f.getView().findViewById(R.id.cer_grid);
	}

	private List<String> names(FilesFragment f) {
		List<String> names = new ArrayList<String>();
		AbsListView list = list(f);
		// A list with no adapter yet gives an empty list instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++)
			names.add(((FileItem) list.getItemAtPosition(i)).getName(ctx));
		return names;
	}

	private int position(FilesFragment f, String name) {
		int pos = names(f).indexOf(name);
		assertTrue(name + " is listed in " + names(f), pos >= 0);
		return pos;
	}

	/** The item's view on the screen. */
	private View item(FilesFragment f, String name) {
		AbsListView list = list(f);
		// Child views exist only for rows on screen, so the index is taken relative to the first
		// visible position.
		View v = list.getChildAt(position(f, name) - list.getFirstVisiblePosition());
		assertNotNull(name + " is on the screen", v);
		return v;
	}

	private static String status(FilesFragment f) {
		return text(f.getView(), R.id.cer_status_label);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String message() {
		Dialog d = Ui.dialog();
		assertNotNull("an alert is shown", d);
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	private static ActionMode actionMode(FilesFragment f) throws Exception {
		// actionMode is private to FilesFragment, so it is read by reflection.
		Field field = FilesFragment.class.getDeclaredField("actionMode");
		field.setAccessible(true);
		ActionMode mode = (ActionMode) field.get(f);
		assertNotNull("the selection's bar is shown", mode);
		return mode;
	}

	private Intent started() {
		// Takes the next start recorded on the application, whichever activity made it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent offered in the share chooser. */
	private Intent shared() {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static int darkPixels(Bitmap bmp) {
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if ((bmp.getPixel(x, y) & 0xFF) < 0x80)
					n++;
		return n;
	}

	/* Files */

	private static File dir(File parent, String name) {
		File d = new File(parent, name);
		// mkdirs returns false when the folder already exists, so each folder is made only once
		// per test.
		assertTrue(d.mkdirs());
		return d;
	}

	private static File pdf(File file) throws Exception {
		Ui.Pdf pdf = new Ui.Pdf();
		// A 200 by 300 page that shows the file's own name.
		pdf.page(200, 300, "", 20, 250, file.getName());
		return pdf.write(file);
	}

	private static List<String> pdfsIn(File dir) {
		List<String> names = new ArrayList<String>();
		for (String n : dir.list())
			if (n.endsWith(".pdf"))
				names.add(n);
		java.util.Collections.sort(names);
		return names;
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// A null target sets the static field.
		f.set(null, value);
	}
}
