/*
 * Drives the Cloud tab's Google Drive account against LocalDriveServer, which serves the Drive v2
 * API from the gdrive remote folder. setUp points the app at the server's URL through
 * GoogleDrive.KEY_DRIVE_URL and registers a device account, and tearDown stops the server. Tests
 * seed files with put, sign in through passSignIn, act through CloudTab and read the served folder
 * directly. otherDevice builds a second Drive client with its own bearer token, so a test can
 * change the drive behind the app's back. idOf finds the id of a root file through such a client.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.cylevex.reader.stubs.GoogleSignInActivity;
import com.cylevex.reader.stubs.LocalDriveServer;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Google Drive jobs of the Cloud tab, run against the local Drive v2 server on a folder that
 * the test fills.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
	/**
	 * The device account that Ui.googleDevice registers. The status line and the details dialog
	 * must show it.
	 */
	private static final String USER = "ada@example.org";
	private static final String UP = "..";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudTab tab;
	private File folder;
	private LocalDriveServer server;

	@Before
	public void setUp() throws Exception {
		tab = new CloudTab(tmp.getRoot());
		// The gdrive remote tree is the folder that the server serves, so it must exist before the
		// server is built on it.
		folder = tab.remote("gdrive", "");
		folder.mkdirs();
		server = new LocalDriveServer(folder);
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the app reads the local URL on its very first request.
		Prefs.getSharedPreferences(app).edit().putString(GoogleDrive.KEY_DRIVE_URL, server.getUrl()).commit();
		Ui.googleDevice(USER);
	}

	@After
	public void tearDown() {
		// Stops the server that setUp started for this test.
		server.stop();
	}

	/** Passes the sign-in screens that the app opens; returns their actions, in order. */
	private String passSignIn() {
		StringBuilder screens = new StringBuilder();
		ShadowActivity.IntentForResult started;
		// Loops while the activity has another activity started for a result, because answering
		// one sign-in screen can start the next.
		while ((started = shadowOf(tab.activity).getNextStartedActivityForResult()) != null) {
			// Drops the same start from the tab's queue of started intents, so later nextStarted
			// calls see only newer ones.
			tab.nextStarted();
			// Keeps only the action's last dotted segment with a leading space. For example, an
			// action ending in .CHOOSE_ACCOUNT adds " CHOOSE_ACCOUNT".
			screens.append(started.intent.getAction().replaceAll(".*\\.", " "));
			// The sign-in activity answers the intent. Its result code and intent are handed to
			// onActivityResult with the original request code, as the platform does when the
			// screen returns.
			ShadowActivity signIn = shadowOf(Robolectric.buildActivity(GoogleSignInActivity.class, started.intent).setup().get());
			tab.activity.onActivityResult(started.requestCode, signIn.getResultCode(), signIn.getResultIntent());
			CloudTab.idle();
		}
		// trim removes the leading space, giving for example "CHOOSE_ACCOUNT GRANT_CREDENTIALS".
		return screens.toString().trim();
	}

	private void signIn() {
		tab.start().acceptLicence().openCloudTab();
		tab.addAccount("Google Drive");
		// The account chooser, then the consent screen: the first request needs consent
		// (UserRecoverableAuthIOException), which restarts the sign-in with its intent.
		assertEquals("CHOOSE_ACCOUNT GRANT_CREDENTIALS", passSignIn());
	}

	private void put(String path, String content) throws Exception {
		tab.putRemote("gdrive", path, content);
	}

	private String remote(String path) throws Exception {
		// Reads the served folder directly, without going through the app.
		return CloudTab.read(new File(folder, path));
	}

	/** Taps the file and returns the viewer's intent, or null when none was started. */
	private Intent open(String name) {
		tab.tap(name);
		Intent intent = tab.nextStarted();
		// Any started activity must be the viewer. A null return means the tap opened nothing,
		// which the unavailable-file test expects.
		if (intent != null)
			assertEquals(RenderScreen.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Another device working on the same drive, through the same client library. */
	private Drive otherDevice() {
		return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), new HttpRequestInitializer() {
			public void initialize(HttpRequest request) {
				// Sends a fixed bearer token that differs from the app's, so these requests come
				// from a second client.
				request.getHeaders().setAuthorization("Bearer other-device");
			}
		}).setRootUrl(server.getUrl()).setApplicationName("other").build();
	}

	private String idOf(Drive drive, String title) throws Exception {
		// Lists only items with root among their parents, so titles in subfolders are not matched.
		// The first match wins when titles repeat.
		for (com.google.api.services.drive.model.File f : drive.files().list().setQ("'root' in parents").execute().getItems())
			if (f.getTitle().equals(title))
				return f.getId();
		throw new AssertionError(title + " not on the drive");
	}

	@Test
	public void addAccountAndSignIn() throws Exception {
		signIn();
		assertEquals(Arrays.asList("Google Drive"), tab.items());
		String saved = Prefs.getSharedPreferences(tab.activity).getString("cer_account_1", "");
		// Saved Google Drive accounts start with 5|, while the Dropbox test expects 4|.
		assertTrue(saved, saved.startsWith("5|"));
		tab.tap("Google Drive");
		assertEquals("Google Drive (" + USER + ")", tab.status());
	}

	@Test
	public void accountInfoShowsTheQuota() throws Exception {
		signIn();
		// 3000 'x' make the PDF large. used is read from disk afterwards, so the expected text
		// matches whatever size the PDF ends up with.
		put("big.pdf", CloudTab.pdf(new String(new char[3000]).replace('\0', 'x')));
		long used = new File(folder, "big.pdf").length();
		// The account list asked the sync service for the account info.
		tab.runSyncService();
		tab.action("Google Drive", R.id.cer_menu_details);
		// Both sizes go through the same formatter, so the check follows its rounding rather than
		// fixed text.
		assertEquals(Utils.getHumanReadableSize(used, true) + " used of " + Utils.getHumanReadableSize(LocalDriveServer.QUOTA_TOTAL, true), tab.dialogText(R.id.cer_details_storage));
		assertEquals(USER, tab.dialogText(R.id.cer_details_user));
	}

	@Test
	public void listFolder() throws Exception {
		put("b.pdf", CloudTab.pdf("b"));
		put("a.pdf", CloudTab.pdf("a"));
		put("notes.txt", "not a PDF");
		put("Reports/q1.pdf", CloudTab.pdf("q1"));
		// Small pages, so that the listing needs three requests.
		server.setPageSize(2);
		signIn();
		tab.tap("Google Drive");
		// notes.txt is dropped, and the Reports folder comes first. The PDFs follow sorted by
		// name, although they were put in reverse order.
		assertEquals(Arrays.asList(UP, "Reports", "a.pdf", "b.pdf"), tab.items());
		tab.tap("Reports");
		assertEquals(Arrays.asList(UP, "q1.pdf"), tab.items());
		assertEquals("Google Drive (" + USER + ")/Reports", tab.status());
	}

	@Test
	public void openRemotePdf() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		signIn();
		tab.tap("Google Drive");
		Intent viewer = open("a.pdf");
		assertNotNull("the viewer opened", viewer);
		// The viewer's data URI is a file path into the cache, and its bytes must equal the
		// drive's file.
		assertEquals(remote("a.pdf"), CloudTab.read(new File(viewer.getData().getPath())));
	}

	@Test
	public void syncBackAfterSave() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		signIn();
		tab.tap("Google Drive");
		File cached = new File(open("a.pdf").getData().getPath());
		// The viewer saves an annotation: an update appended to the cached copy.
		FileOutputStream out = new FileOutputStream(cached, true);
		// ISO-8859-1 maps each char to one byte, so the appended bytes read back as the same text.
		out.write("% saved annotation\n".getBytes("ISO-8859-1"));
		out.close();
		// Coming back to the folder starts the sync service, which uploads the changed copy.
		tab.menu(R.id.cer_menu_refresh);
		tab.runSyncService();
		// The drive's file now equals the whole cached copy, appended part included.
		assertEquals(CloudTab.read(cached), remote("a.pdf"));
		assertTrue(remote("a.pdf").endsWith("% saved annotation\n"));
	}

	@Test
	public void deleteFile() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		put("b.pdf", CloudTab.pdf("b"));
		signIn();
		tab.tap("Google Drive");
		// The id is taken before the delete, because the trash keeps the file under it.
		String id = idOf(otherDevice(), "b.pdf");
		tab.delete("b.pdf");
		assertEquals(Arrays.asList(UP, "a.pdf"), tab.items());
		// Drive keeps deleted files in its trash.
		assertFalse(new File(folder, "b.pdf").exists());
		// A deleted file is kept at .trash/<id>/<title> in the served folder.
		assertEquals(CloudTab.pdf("b"), CloudTab.read(new File(folder, ".trash/" + id + "/b.pdf")));
	}

	@Test
	public void renameFile() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		signIn();
		tab.tap("Google Drive");
		// The new name is typed without an extension and gets .pdf added.
		tab.rename("a.pdf", "Minutes");
		assertEquals(Arrays.asList(UP, "Minutes.pdf"), tab.items());
		assertFalse(new File(folder, "a.pdf").exists());
		assertEquals(CloudTab.pdf("a"), remote("Minutes.pdf"));
	}

	@Test
	public void removeAccount() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		signIn();
		tab.tap("Google Drive");
		File cached = new File(open("a.pdf").getData().getPath());
		tab.tap(UP);
		tab.delete("Google Drive");
		assertEquals(Collections.emptyList(), tab.items());
		// contains, unlike a read with a default, shows that the key itself is gone.
		assertFalse(Prefs.getSharedPreferences(tab.activity).contains("cer_account_1"));
		assertFalse("the account's cache is gone", cached.exists());
		// The drive itself is left alone.
		assertEquals(CloudTab.pdf("a"), remote("a.pdf"));
	}

	@Test
	public void trashedOrRenamedRemoteFileIsUnavailable() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		put("b.pdf", CloudTab.pdf("b"));
		signIn();
		tab.tap("Google Drive");
		String unavailable = tab.activity.getString(R.string.cer_err_open_unavailable);
		Drive other = otherDevice();
		// Trashed by the second client after the listing, so the app's list still shows a.pdf.
		other.files().trash(idOf(other, "a.pdf")).execute();
		// The tap starts no viewer and shows the unavailable alert. After OK the list is read
		// again without a.pdf.
		assertNull(open("a.pdf"));
		assertEquals(unavailable, tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
		assertEquals(Arrays.asList(UP, "b.pdf"), tab.items());

		com.google.api.services.drive.model.File title = new com.google.api.services.drive.model.File().setTitle("c.pdf");
		// Changing only the title, with the id unchanged, also makes the listed name unavailable.
		other.files().patch(idOf(other, "b.pdf"), title).execute();
		assertNull(open("b.pdf"));
		assertEquals(unavailable, tab.alert());
	}

	@Test
	public void refusedTokenAsksToSignInAgain() throws Exception {
		put("a.pdf", CloudTab.pdf("a"));
		signIn();
		// From here the server refuses the token the app got during sign-in.
		server.revokeTokens();
		tab.tap("Google Drive");
		assertEquals(tab.activity.getString(R.string.cer_err_authorization_required), tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
		// Only the consent screen comes back, because the account is already chosen.
		assertEquals("GRANT_CREDENTIALS", passSignIn());
		tab.tap("Google Drive");
		assertEquals(Arrays.asList(UP, "a.pdf"), tab.items());
	}
}
