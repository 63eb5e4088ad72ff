/*
 * Exercises the Cloud tab's SkyDrive account from sign-in to removal. Each test seeds the remote
 * folder with putRemote, signs in, and then drives the CloudTab helper by taps, menu actions and
 * dialogs. CloudTab owns the activity and a folder under the temporary root that holds the remote
 * drive, so remote() reads back what the app uploaded, renamed or deleted. Every test calls signIn
 * before it taps the account, since the account item only appears once the add-account step has
 * run.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SkyDrive jobs of the Cloud tab, run against the Live SDK stand-in's local folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class MicrosoftSkyDriveJobsTest {
	/**
	 * The parent-folder entry that heads every folder listing; the account list itself has none.
	 */
	private static final String UP = "..";
	/**
	 * The account type is picked under this name in the add-account step. The account's item then
	 * shows the same name, and it is the root of the status path.
	 */
	private static final String ACCOUNT = "Microsoft SkyDrive";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Rebuilt for each test over a fresh temporary root, so no account, cache or remote file
	 * carries over between tests.
	 */
	private CloudTab tab;

	@Before
	public void setUp() throws Exception {
		tab = new CloudTab(tmp.getRoot());
	}

	/** Adds a SkyDrive account from the Cloud tab; the sign-in answers through its listener. */
	private void signIn() {
		// The licence must be accepted before the Cloud tab opens; each step returns the helper,
		// so the chain keeps that order.
		tab.start().acceptLicence().openCloudTab();
		tab.addAccount(ACCOUNT);
	}

	private File remote(String path) {
		// Remote files live under the helper's "skydrive" folder, so a path like Docs/doc.pdf maps
		// to the copy the app sees remotely.
		return tab.remote("skydrive", path);
	}

	@Test
	public void addAccountAndSignIn() {
		signIn();
		assertEquals(Arrays.asList(ACCOUNT), tab.items());
		// The account is stored in preferences under its slot key; only its leading marker is
		// checked.
		String saved = Prefs.getSharedPreferences(tab.activity).getString("cer_account_1", null);
		assertTrue(saved, saved != null && saved.startsWith("7|"));
	}

	@Test
	public void accountInfoShowsUserAndQuota() throws Exception {
		// 3000 one-byte characters make the used space: 3000 / 1024 is about 2.93, which the
		// details dialog shows as 2.9 KB.
		tab.putRemote("skydrive", "Docs/big.txt", new String(new char[3000]).replace('\0', 'x'));
		signIn();
		tab.runSyncService();
		tab.action(ACCOUNT, R.id.cer_menu_details);
		assertEquals("local.user@localhost", tab.dialogText(R.id.cer_details_user));
		assertEquals("2.9 KB used of 2.0 GB", tab.dialogText(R.id.cer_details_storage));
	}

	@Test
	public void listRemoteFolder() throws Exception {
		tab.putRemote("skydrive", "top.pdf", CloudTab.pdf("top"));
		tab.putRemote("skydrive", "Docs/a.pdf", CloudTab.pdf("a"));
		tab.putRemote("skydrive", "Docs/notes.txt", "not listed");
		tab.putRemote("skydrive", "Docs/Sub/c.pdf", CloudTab.pdf("c"));
		signIn();
		tab.tap(ACCOUNT);
		// Only folders and PDFs are listed, folders before files, so notes.txt is left out and
		// Sub/c.pdf only shows once inside Docs.
		assertEquals(Arrays.asList(UP, "Docs", "top.pdf"), tab.items());
		tab.tap("Docs");
		assertEquals(Arrays.asList(UP, "Sub", "a.pdf"), tab.items());
		// The status line is the account name followed by the folder path.
		assertEquals(ACCOUNT + "/Docs", tab.status());
		tab.tap("Sub");
		assertEquals(Arrays.asList(UP, "c.pdf"), tab.items());
	}

	@Test
	public void openRemotePdf() throws Exception {
		tab.putRemote("skydrive", "Docs/doc.pdf", CloudTab.pdf("remote"));
		signIn();
		tab.tap(ACCOUNT);
		tab.tap("Docs");
		RenderScreen viewer = tab.viewer("doc.pdf");
		assertEquals("doc.pdf", viewer.getTitle().toString().trim());
		File local = CloudTab.local(viewer);
		// The download is cached under a cloud folder named after the account, keeping the remote
		// folder path below it.
		assertTrue(local.getPath(), local.getPath().endsWith("/cloud/" + ACCOUNT + "/Docs/doc.pdf"));
		assertEquals(CloudTab.pdf("remote"), CloudTab.read(local));
	}

	@Test
	public void syncBackAfterSave() throws Exception {
		tab.putRemote("skydrive", "Docs/doc.pdf", CloudTab.pdf("remote"));
		signIn();
		tab.tap(ACCOUNT);
		tab.tap("Docs");
		File local = tab.annotateAndSync("doc.pdf", "Checked on the train");
		String uploaded = CloudTab.read(remote("Docs/doc.pdf"));
		// The upload is checked as an incremental update: the original bytes come first unchanged,
		// and the annotation follows them.
		assertTrue("saved as an update of the remote file", uploaded.startsWith(CloudTab.pdf("remote")) && uploaded.contains("/Annots"));
		assertTrue(uploaded.contains("Checked on the train"));
		assertEquals(CloudTab.read(local), uploaded);
		assertFalse("the cached copy counts as uploaded", Cache.isModified(local));
	}

	@Test
	public void deleteRemoteFile() throws Exception {
		tab.putRemote("skydrive", "doc.pdf", CloudTab.pdf("doc"));
		tab.putRemote("skydrive", "keep.pdf", CloudTab.pdf("keep"));
		signIn();
		tab.tap(ACCOUNT);
		tab.delete("doc.pdf");
		assertFalse(remote("doc.pdf").exists());
		assertTrue(remote("keep.pdf").exists());
		// Only the deleted file leaves the remote folder and the listing; its sibling stays in
		// both.
		assertEquals(Arrays.asList(UP, "keep.pdf"), tab.items());
	}

	@Test
	public void renameRemoteFile() throws Exception {
		tab.putRemote("skydrive", "Docs/doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap(ACCOUNT);
		tab.tap("Docs");
		// The new name is typed without an extension, and the remote check for report.pdf shows
		// that .pdf is added.
		tab.rename("doc.pdf", "report");
		assertFalse(remote("Docs/doc.pdf").exists());
		assertEquals(CloudTab.pdf("doc"), CloudTab.read(remote("Docs/report.pdf")));
		assertEquals(Arrays.asList(UP, "report.pdf"), tab.items());
		// The renamed file opens under its new name.
		assertEquals(CloudTab.pdf("doc"), CloudTab.read(tab.open("report.pdf")));
	}

	@Test
	public void removeAccount() throws Exception {
		tab.putRemote("skydrive", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap(ACCOUNT);
		// Opening the file first leaves a cached copy whose removal with the account can then be
		// checked.
		File local = tab.open("doc.pdf");
		// Accounts are deleted from the account list, so the test goes back up out of the folder
		// first.
		tab.tap(UP);
		tab.delete(ACCOUNT);
		// Lets pending work finish before the cache, preferences and list are checked.
		CloudTab.idle();
		assertEquals(Arrays.asList(), tab.items());
		assertFalse(local.exists());
		assertNull(Prefs.getSharedPreferences(tab.activity).getString("cer_account_1", null));
		assertTrue("the cloud keeps its files", remote("doc.pdf").exists());
		// The account was signed out: it can be added again, with a new sign-in.
		tab.addAccount(ACCOUNT);
		assertEquals(Arrays.asList(ACCOUNT), tab.items());
	}

	@Test
	public void endedSessionAsksToSignInAgain() throws Exception {
		tab.putRemote("skydrive", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		// The service forgets the session; the app restores it on its next start.
		assertTrue(new File(tmp.getRoot(), "skydrive.tokens").delete());
		tab.restart();
		tab.tap(ACCOUNT);
		assertEquals("You need to sign in to this account again.", tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
		// Once the alert is confirmed, a second tap gets through and lists the folder.
		tab.tap(ACCOUNT);
		assertEquals(Arrays.asList(UP, "doc.pdf"), tab.items());
	}

	@Test
	public void fileRenamedElsewhereSinceListingIsUnavailable() throws Exception {
		tab.putRemote("skydrive", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap(ACCOUNT);
		// Another device renames the file through the service.
		LiveConnectClient other = new LiveConnectClient(new LiveAuthClient(tab.activity, "other").initialize(null));
		// The root folder id comes from me/skydrive and its files from <id>/files. doc.pdf is the
		// only file, so it is at index 0.
		String root = other.get("me/skydrive").getResult().getString("id");
		JSONArray files = other.get(root + "/files").getResult().getJSONArray("data");
		other.put(files.getJSONObject(0).getString("id"), new JSONObject().put("name", "moved.pdf"));
		tab.tap("doc.pdf");
		assertEquals("This file is no longer available and cannot be opened.", tab.alert());
		assertNull("no viewer", tab.nextStarted());
		// After the failed open, the listing shows the file under its new name.
		assertEquals(Arrays.asList(UP, "moved.pdf"), tab.items());
	}

	@Test
	public void localEditIsNotOverwrittenByDownload() throws Exception {
		tab.putRemote("skydrive", "doc.pdf", CloudTab.pdf("v1"));
		signIn();
		tab.tap(ACCOUNT);
		File local = tab.open("doc.pdf");
		// The cached copy is edited before the remote one changes, so both sides differ from v1.
		CloudTab.write(local, CloudTab.pdf("edited here"));
		tab.putRemote("skydrive", "doc.pdf", CloudTab.pdf("v2 from elsewhere, longer"));
		// Opening again returns the same cached file and keeps the local edit rather than taking
		// the newer remote copy.
		assertEquals(local, tab.open("doc.pdf"));
		assertEquals(CloudTab.pdf("edited here"), CloudTab.read(local));
	}
}
