/*
 * Drives the Cloud tab's Dropbox account through a CloudTab helper built on a temporary folder.
 * Each test seeds remote files with putRemote, signs in with signIn, then taps items, menus and
 * dialogs, and checks the listing, the status line, the saved preferences and the files under the
 * remote tree. signIn has to run before the account can be tapped. passSignIn has to follow every
 * step that opens the sign-in screen. A non-empty dropbox.tokens file in the temporary root goes
 * with a linked session, and deleting it makes the next request ask for sign-in again.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Dropbox jobs of the Cloud tab, run against the Dropbox v1 stand-in's local folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Ui.Surface.class)
public class DropboxJobsTest {
	/**
	 * Name of the parent entry that heads every folder listing inside the account. Tapping it goes
	 * one level up, as removeAccount does to get back to the account list.
	 */
	private static final String UP = "..";
	/**
	 * Gives each test a fresh folder, so the token file, remote trees and cached copies from one
	 * test never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudTab tab;

	@Before
	public void setUp() throws Exception {
		// Built per test on the temporary root, which holds the tokens file and the remote trees
		// that remote() reads.
		tab = new CloudTab(tmp.getRoot());
	}

	/** Adds a Dropbox account from the Cloud tab and passes the sign-in screen. */
	private void signIn() {
		// The licence must be accepted before the Cloud tab can be opened. addAccount then starts
		// the sign-in screen that passSignIn takes over.
		tab.start().acceptLicence().openCloudTab();
		tab.addAccount("Dropbox");
		passSignIn();
	}

	private void passSignIn() {
		// Takes the next started activity's intent. Null here means that adding the account opened
		// no sign-in screen, and the assertion below fails.
		Intent signIn = tab.nextStarted();
		assertNotNull("sign-in screen opened", signIn);
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
		// Runs AuthActivity with the app's own intent, so it finishes the sign-in as a user would.
		// Afterwards dropbox.tokens is non-empty, as addAccountAndSignIn checks.
		Robolectric.buildActivity(AuthActivity.class, signIn).setup();
		// The app comes back to the front after the sign-in screen.
		tab.controller.pause().resume();
		// Waits for the work queued by the resume, so the account list is current before the
		// caller asserts.
		CloudTab.idle();
	}

	private File remote(String path) {
		// Maps an account-relative path to its file in the Dropbox remote tree, for checks that go
		// around the app.
		return tab.remote("dropbox", path);
	}

	@Test
	public void addAccountAndSignIn() {
		signIn();
		assertEquals(Arrays.asList("Dropbox"), tab.items());
		// Accounts are stored under numbered preference keys. This first account's value must
		// begin with the 4| prefix.
		String saved = Prefs.getSharedPreferences(tab.activity).getString("cer_account_1", null);
		assertTrue(saved, saved != null && saved.startsWith("4|"));
		assertTrue(new File(tmp.getRoot(), "dropbox.tokens").length() > 0);
	}

	@Test
	public void accountInfoShowsUserAndQuota() throws Exception {
		// notes.txt is 8 bytes and exists before sign-in. Docs/big.txt is 4000 bytes and is added
		// after it.
		tab.putRemote("dropbox", "notes.txt", "12345678");
		signIn();
		// new char[4000] is all '\0' chars, and replace turns them into 4000 'x', a 4000-byte
		// text. That size alone rounds to 3.9 KB (4000 / 1024 ≈ 3.906), as does 4008 with
		// notes.txt (≈ 3.914). So the check does not tell whether notes.txt is counted.
		tab.putRemote("dropbox", "Docs/big.txt", new String(new char[4000]).replace('\0', 'x'));
		// The pause/resume and the sync service run must come before the details dialog, so that
		// it shows account info read after big.txt was added.
		tab.controller.pause().resume();
		tab.runSyncService();
		tab.action("Dropbox", R.id.cer_menu_details);
		assertEquals("Local User", tab.dialogText(R.id.cer_details_user));
		assertEquals("3.9 KB used of 2.0 GB", tab.dialogText(R.id.cer_details_storage));
	}

	@Test
	public void listRemoteFolder() throws Exception {
		tab.putRemote("dropbox", "top.pdf", CloudTab.pdf("top"));
		tab.putRemote("dropbox", "Docs/a.pdf", CloudTab.pdf("a"));
		tab.putRemote("dropbox", "Docs/notes.txt", "not listed");
		tab.putRemote("dropbox", "Docs/Sub/c.pdf", CloudTab.pdf("c"));
		signIn();
		tab.tap("Dropbox");
		// The parent entry comes first, then folders, then PDFs. Docs/notes.txt is not listed,
		// because only PDFs and folders are kept.
		assertEquals(Arrays.asList(UP, "Docs", "top.pdf"), tab.items());
		tab.tap("Docs");
		assertEquals(Arrays.asList(UP, "Sub", "a.pdf"), tab.items());
		assertEquals("Dropbox (Local User)/Docs", tab.status());
		// An unchanged folder keeps its list; a change made elsewhere shows on the next refresh.
		tab.menu(R.id.cer_menu_refresh);
		// The refresh on an unchanged folder must give back the same list, with nothing added or
		// reordered.
		assertEquals(Arrays.asList(UP, "Sub", "a.pdf"), tab.items());
		tab.putRemote("dropbox", "Docs/B.pdf", CloudTab.pdf("b"));
		tab.menu(R.id.cer_menu_refresh);
		// B.pdf sorts after a.pdf, so names are ordered without regard to case. A plain code-point
		// order would put uppercase B first.
		assertEquals(Arrays.asList(UP, "Sub", "a.pdf", "B.pdf"), tab.items());
		assertEquals("Dropbox (Local User)/Docs", tab.status());
	}

	@Test
	public void openRemotePdf() throws Exception {
		tab.putRemote("dropbox", "Docs/doc.pdf", CloudTab.pdf("remote"));
		signIn();
		tab.tap("Dropbox");
		tab.tap("Docs");
		// Tapping the PDF starts the viewer on the downloaded copy. Its title is the file name,
		// trimmed of padding.
		RenderScreen viewer = tab.viewer("doc.pdf");
		assertEquals("doc.pdf", viewer.getTitle().toString().trim());
		File local = CloudTab.local(viewer);
		// The cached copy mirrors the remote path under cloud/<account name>/, here
		// cloud/Dropbox/Docs/doc.pdf.
		assertTrue(local.getPath(), local.getPath().endsWith("/cloud/Dropbox/Docs/doc.pdf"));
		assertEquals(CloudTab.pdf("remote"), CloudTab.read(local));
	}

	@Test
	public void syncBackAfterSave() throws Exception {
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("remote"));
		signIn();
		tab.tap("Dropbox");
		File local = tab.annotateAndSync("doc.pdf", "Checked on the train");
		String uploaded = CloudTab.read(remote("doc.pdf"));
		// The upload keeps the remote file's original bytes as a prefix and adds an /Annots entry,
		// so the save is an appended update of the same document.
		assertTrue("saved as an update of the remote file", uploaded.startsWith(CloudTab.pdf("remote")) && uploaded.contains("/Annots"));
		assertTrue(uploaded.contains("Checked on the train"));
		assertEquals(CloudTab.read(local), uploaded);
		// Once uploaded, the cached copy is no longer marked modified, so it is not sent again.
		assertFalse("the cached copy counts as uploaded", Cache.isModified(local));
	}

	@Test
	public void deleteRemoteFile() throws Exception {
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("doc"));
		tab.putRemote("dropbox", "keep.pdf", CloudTab.pdf("keep"));
		signIn();
		tab.tap("Dropbox");
		tab.action("doc.pdf", R.id.cer_menu_delete);
		assertEquals("Delete doc.pdf?", tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "Yes");
		assertFalse(remote("doc.pdf").exists());
		assertTrue(remote("keep.pdf").exists());
		// After the delete the list is read again, leaving only the parent entry and keep.pdf.
		assertEquals(Arrays.asList(UP, "keep.pdf"), tab.items());
	}

	@Test
	public void renameRemoteFile() throws Exception {
		tab.putRemote("dropbox", "Docs/doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap("Dropbox");
		tab.tap("Docs");
		// The new name is typed without an extension, and .pdf is added, giving report.pdf.
		tab.rename("doc.pdf", "report");
		assertFalse(remote("Docs/doc.pdf").exists());
		assertEquals(CloudTab.pdf("doc"), CloudTab.read(remote("Docs/report.pdf")));
		assertEquals(Arrays.asList(UP, "report.pdf"), tab.items());
	}

	@Test
	public void removeAccount() throws Exception {
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap("Dropbox");
		// open downloads doc.pdf into the cache. Going up to the account list is needed because
		// accounts are removed from there.
		File local = tab.open("doc.pdf");
		tab.tap(UP);
		tab.delete("Dropbox");
		// Lets the removal's background work finish before the checks.
		CloudTab.idle();
		assertEquals(Arrays.asList(), tab.items());
		// Removing the account deletes its cached copy and its preference entry, but the remote
		// files stay.
		assertFalse(local.exists());
		assertNull(Prefs.getSharedPreferences(tab.activity).getString("cer_account_1", null));
		assertTrue("the cloud keeps its files", remote("doc.pdf").exists());
	}

	@Test
	public void unlinkedSessionAsksToSignInAgain() throws Exception {
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		// The service forgets the app's access (as when the user revokes it on the web).
		assertTrue(new File(tmp.getRoot(), "dropbox.tokens").delete());
		tab.tap("Dropbox");
		// The first request after the tokens are gone shows this alert. OK starts the sign-in
		// screen again, which passSignIn completes.
		assertEquals("You need to sign in to this account again.", tab.alert());
		tab.tapDialogButton(DialogInterface.BUTTON_POSITIVE, "OK");
		passSignIn();
		tab.tap("Dropbox");
		assertEquals(Arrays.asList(UP, "doc.pdf"), tab.items());
	}

	@Test
	public void fileDeletedSinceListingIsUnavailable() throws Exception {
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("doc"));
		signIn();
		tab.tap("Dropbox");
		// Deleted after the listing, so the list still shows doc.pdf but opening it fails.
		assertTrue(remote("doc.pdf").delete());
		tab.tap("doc.pdf");
		assertEquals("This file is no longer available and cannot be opened.", tab.alert());
		// The failed open must start no viewer at all.
		assertNull("no viewer", tab.nextStarted());
	}

	@Test
	public void localEditIsNotOverwrittenByDownload() throws Exception {
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("v1"));
		signIn();
		tab.tap("Dropbox");
		// The first open downloads v1. The write below then stands for an edit made on the device.
		File local = tab.open("doc.pdf");
		CloudTab.write(local, CloudTab.pdf("edited here"));
		tab.putRemote("dropbox", "doc.pdf", CloudTab.pdf("v2 from elsewhere"));
		// Reopening returns the same cached file and keeps the local edit, although the remote
		// copy has changed since.
		assertEquals(local, tab.open("doc.pdf"));
		assertEquals(CloudTab.pdf("edited here"), CloudTab.read(local));
	}
}
