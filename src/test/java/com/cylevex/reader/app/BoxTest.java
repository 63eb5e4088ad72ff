/*
 * Robolectric tests that run the Cloud tab's Box jobs against LocalBoxServer, which serves the box
 * subfolder of a temporary folder. CloudTab drives the UI and writes remote files into that same
 * folder, so putRemote changes what the server lists. Each test signs in first. signIn points the
 * Box API URL at the server, adds the account from the tab and returns the sign-in screen's
 * result. The tests then list, open, sync, rename, delete and remove the account, and they cover
 * token renewal and files that changed on the server since they were listed.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.cylevex.reader.stubs.BoxSignInActivity;
import com.cylevex.reader.stubs.LocalBoxServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Box jobs of the Cloud tab, run against the stand-in Box server and its local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxTest {
	/**
	 * The name of the parent folder entry, which heads every folder listing.
	 */
	private static final String UP = "..";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudTab tab;
	private LocalBoxServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh temporary root per test, so no test sees the accounts, cache or remote files of
		// another.
		tab = new CloudTab(tmp.getRoot());
		server = new LocalBoxServer(new File(tmp.getRoot(), "box"));
	}

	@After
	public void tearDown() {
		// Stopped after each test so the next one starts its own server.
		server.stop();
	}

	/** Starts the app on the stand-in server, adds a Box account from the Cloud tab and signs in. */
	private void signIn() {
		tab.start();
		// Must come after start, which creates the activity that holds the preferences, and before
		// addAccount, so every Box request goes to the local server.
		Prefs.getSharedPreferences(tab.activity).edit().putString(Box.KEY_API_URL, server.getUrl()).commit();
		tab.acceptLicence().openCloudTab();
		tab.addAccount("Box");
		passSignIn();
	}

	/** The sign-in screen opened for a result; its answer comes back to the app. */
	private void passSignIn() {
		// The sign-in screen must have been started for a result; its request code is needed below
		// to return the answer.
		ShadowActivity.IntentForResult signIn = shadowOf(tab.activity).getNextStartedActivityForResult();
		assertNotNull("sign-in screen opened", signIn);
		// The same launch also shows up in the application's list of started activities, with the
		// same action.
		assertEquals(signIn.intent.getAction(), tab.nextStarted().getAction());
		// The sign-in intent must resolve through the manifest to BoxSignInActivity.
		assertEquals(BoxSignInActivity.class.getName(), tab.activity.getPackageManager().resolveActivity(signIn.intent, 0).activityInfo.name);
		// Running the screen through setup lets it set its result code and intent.
		Activity screen = Robolectric.buildActivity(BoxSignInActivity.class, signIn.intent).setup().get();
		// Pausing before and resuming after delivery follows the order Android uses when the app
		// comes back from another activity.
		tab.controller.pause();
		shadowOf(tab.activity).callOnActivityResult(signIn.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		tab.controller.resume();
		// Waits for the work that the sign-in answer started to finish and reach the UI.
		CloudTab.idle();
	}

	private File remote(String path) {
		return tab.remote("box", path);
	}

	private String saved() {
		// The first account's saved record, or null once the account is removed.
		return Prefs.getSharedPreferences(tab.activity).getString("cer_account_1", null);
	}

	@Test
	public void addAccountAndSignIn() {
		signIn();
		assertEquals(Arrays.asList("Box"), tab.items());
		// The account's detail line shows the server's login name.
		assertEquals(LocalBoxServer.LOGIN, ((FileItem) tab.list().getItemAtPosition(0)).getDetails(tab.activity));
		// Type code, path, name, user, quota used and total, then the access and refresh tokens.
		String[] fields = saved().split("[|]");
		// The record was split with the regex [|], because split takes a regex and a bare | would
		// match the empty string. The first field is the type code, 6 here for Box.
		assertEquals("6", fields[0]);
		assertEquals(8, fields.length);
	}

	@Test
	public void accountInfoShowsUserAndQuota() throws Exception {
		tab.putRemote("box", "notes.txt", "12345678");
		signIn();
		// The second file is added after sign-in, so the quota shown must come from a later
		// refresh.
		tab.putRemote("box", "Docs/big.txt", new String(new char[4000]).replace('\0', 'x'));
		// Pause and resume, plus the sync run below, are what bring in the new usage.
		tab.controller.pause().resume();
		tab.runSyncService();
		tab.action("Box", R.id.cer_menu_details);
		assertEquals(LocalBoxServer.LOGIN, tab.dialogText(R.id.cer_details_user));
		// 8 + 4000 = 4008 bytes, which at 1024 bytes per KB is 3.9 KB.
		assertEquals("3.9 KB used of 10.0 GB", tab.dialogText(R.id.cer_details_storage));
	}

	@Test
	public void listRemoteFolder() throws Exception {
		tab.putRemote("box", "top.pdf", CloudTab.pdf("top"));
		tab.putRemote("box", "Docs/a.pdf", CloudTab.pdf("a"));
		tab.putRemote("box", "Docs/notes.txt", "not listed");
		tab.putRemote("box", "Docs/Sub/c.pdf", CloudTab.pdf("c"));
		signIn();
		tab.tap("Box");
		// Folders and PDFs are listed, but notes.txt is left out.
		assertEquals(Arrays.asList(UP, "Docs", "top.pdf"), tab.items());
		tab.tap("Docs");
		assertEquals(Arrays.asList(UP, "Sub", "a.pdf"), tab.items());
		// The status shows the account name with its login, followed by the open folder's path.
		assertEquals("Box (" + LocalBoxServer.LOGIN + ")/Docs", tab.status());
		tab.putRemote("box", "Docs/B.pdf", CloudTab.pdf("b"));
		tab.menu(R.id.cer_menu_refresh);
		// Refresh lists a file added on the server since the last listing.
		assertEquals(Arrays.asList(UP, "Sub", "a.pdf", "B.pdf"), tab.items());
	}

	@Test
	public void openRemotePdf() throws Exception {
		tab.putRemote("box", "Docs/doc.pdf", CloudTab.pdf("remote"));
		signIn();
		tab.tap("Box");
		tab.tap("Docs");
		File local = tab.open("doc.pdf");
		assertEquals(CloudTab.pdf("remote"), CloudTab.read(local));
		// The cached copy sits under cloud/Box and follows the remote path.
		assertTrue(local.getPath().endsWith("/cloud/Box/Docs/doc.pdf"));
	}

	@Test
	public void openAgainFetchesRemoteChangesButKeepsLocalEdits() throws Exception {
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("v1"));
		signIn();
		tab.tap("Box");
		File local = tab.open("doc.pdf");
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("v2 from elsewhere"));
		// Opening again reuses the same cached file.
		assertEquals(local, tab.open("doc.pdf"));
		// The unedited copy was replaced by the newer remote version.
		assertEquals(CloudTab.pdf("v2 from elsewhere"), CloudTab.read(local));
		CloudTab.write(local, CloudTab.pdf("edited here"));
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("v3 from elsewhere"));
		assertEquals(local, tab.open("doc.pdf"));
		// A locally edited copy is not overwritten by a remote change.
		assertEquals(CloudTab.pdf("edited here"), CloudTab.read(local));
	}

	@Test
	public void syncBackAfterSave() throws Exception {
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("remote"));
		signIn();
		tab.tap("Box");
		File local = tab.open("doc.pdf");
		// The viewer saves the edited document over the cached copy.
		CloudTab.write(local, CloudTab.pdf("saved in the viewer"));
		// Refresh lets the app notice the saved copy, and the sync service run then uploads it.
		tab.menu(R.id.cer_menu_refresh);
		tab.runSyncService();
		assertEquals(CloudTab.pdf("saved in the viewer"), CloudTab.read(remote("doc.pdf")));
		// The status keeps the last upload progress message.
		assertEquals("Uploading doc.pdf (100%)", tab.status());
		assertFalse("the cached copy counts as uploaded", Cache.isModified(local));
	}

	@Test
	public void deleteRemoteFile() throws Exception {
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("doc"));
		tab.putRemote("box", "keep.pdf", CloudTab.pdf("keep"));
		tab.putRemote("box", "Old/a.pdf", CloudTab.pdf("a"));
		signIn();
		tab.tap("Box");
		tab.action("doc.pdf", R.id.cer_menu_delete);
		assertEquals("Delete doc.pdf?", tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Yes");
		// A folder is deleted through the same action and confirmation as a file.
		tab.delete("Old");
		assertFalse(remote("doc.pdf").exists());
		assertFalse(remote("Old").exists());
		assertTrue(remote("keep.pdf").exists());
		// The listing drops both deleted entries.
		assertEquals(Arrays.asList(UP, "keep.pdf"), tab.items());
	}

	@Test
	public void renameRemoteFile() throws Exception {
		tab.putRemote("box", "Docs/doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap("Box");
		tab.tap("Docs");
		// The new name is typed without an extension, and the file gets .pdf added.
		tab.rename("doc.pdf", "report");
		assertFalse(remote("Docs/doc.pdf").exists());
		assertEquals(CloudTab.pdf("doc"), CloudTab.read(remote("Docs/report.pdf")));
		assertEquals(Arrays.asList(UP, "report.pdf"), tab.items());
		// The renamed file keeps its id and opens under its new name.
		assertEquals(CloudTab.pdf("doc"), CloudTab.read(tab.open("report.pdf")));
	}

	@Test
	public void removeAccount() throws Exception {
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap("Box");
		File local = tab.open("doc.pdf");
		tab.tap(UP);
		// Removing the account uses the same delete action as a file entry.
		tab.delete("Box");
		// Waits for the removal work to delete the cache before the checks.
		CloudTab.idle();
		assertEquals(Arrays.asList(), tab.items());
		assertFalse(local.exists());
		assertNull(saved());
		// Only the local copy and the saved record go; the remote files stay.
		assertTrue("Box keeps its files", remote("doc.pdf").exists());
	}

	@Test
	public void expiredTokenIsRenewedAndRefusedTokenAsksToSignInAgain() throws Exception {
		tab.putRemote("box", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		String before = saved();
		// An expired access token is renewed with the refresh token, without asking the user.
		server.expireAccessTokens();
		// Listing still works after the access tokens expire, because the refresh token renews
		// them.
		tab.tap("Box");
		assertEquals(Arrays.asList(UP, "doc.pdf"), tab.items());
		// The saved record changes because it holds the new tokens.
		assertNotEquals("the renewed tokens are saved", before, saved());
		// Once Box refuses both tokens (access withdrawn), the user is asked to sign in again.
		server.revokeTokens();
		// With both tokens refused, a refresh ends in the sign-in prompt.
		tab.menu(R.id.cer_menu_refresh);
		assertEquals("You need to sign in to this account again.", tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
		// Signing in again goes through the same sign-in screen as the first time.
		passSignIn();
		tab.tap("Box");
		assertEquals(Arrays.asList(UP, "doc.pdf"), tab.items());
	}

	@Test
	public void fileRenamedOrDeletedSinceListingIsUnavailable() throws Exception {
		tab.putRemote("box", "moved.pdf", CloudTab.pdf("moved"));
		tab.putRemote("box", "gone.pdf", CloudTab.pdf("gone"));
		signIn();
		tab.tap("Box");
		// Another Box client renames one file (same id, new name), then deletes the other.
		server.rename("moved.pdf", "elsewhere.pdf");
		// The listed entry now points to a name the server no longer has.
		tab.tap("moved.pdf");
		assertEquals("This file is no longer available and cannot be opened.", tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
		assertNull("no viewer", tab.nextStarted());
		// After the alert the listing is reloaded and shows the server's new name.
		assertEquals(Arrays.asList(UP, "elsewhere.pdf", "gone.pdf"), tab.items());
		// Deleting the file straight from the server folder makes it vanish without the app
		// knowing.
		assertTrue(remote("gone.pdf").delete());
		tab.tap("gone.pdf");
		assertEquals("This file is no longer available and cannot be opened.", tab.alert());
		// Neither stale entry starts the viewer.
		assertNull("no viewer", tab.nextStarted());
	}
}
