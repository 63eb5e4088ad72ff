package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cylevex.reader.stubs.BoxSignInActivity;
import com.cylevex.reader.stubs.LocalBoxServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File remote;
	private LocalBoxServer server;
	private HomeScreen home;

	@Before
	public void setUp() throws Exception {
		// The app keeps its account list and cache root in statics; each test starts afresh.
		reset(AccountManager.class, "instance");
		reset(Device.class, "cacheRoot");
		remote = tmp.newFolder("box");
		server = new LocalBoxServer(remote);
		ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
		home = controller.get();
		Prefs.getSharedPreferences(home).edit().putString(Box.KEY_API_URL, server.getUrl()).commit();
		// First start: the licence must be accepted.
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		home.getActionBar().selectTab(home.getActionBar().getTabAt(2));
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addAccountSignsInAndShowsIt() throws Exception {
		signIn();
		AbsListView list = cloudList();
		assertEquals(1, list.getCount());
		FileItem item = (FileItem) list.getItemAtPosition(0);
		assertEquals("Box", item.getName(home));
		assertEquals(LocalBoxServer.LOGIN, item.getDetails(home));
	}

	private void signIn() throws Exception {
		shadowOf(home).clickMenuItem(R.id.cer_menu_add_account);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		ListView types = add.getListView() != null ? add.getListView() : (ListView) shadowOf(add).getView();
		int box = -1;
		for (int i = 0; i < types.getCount(); i++) {
			if (((FileItem) types.getItemAtPosition(i)).getName(home).equals("Box"))
				box = i;
		}
		types.performItemClick(null, box, box);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Box.ACTION_SIGN_IN, started.intent.getAction());
		assertEquals(Constants.REQUEST_ACCOUNT, started.requestCode);
		BoxSignInActivity signIn = Robolectric.buildActivity(BoxSignInActivity.class, started.intent).create().get();
		shadowOf(home).callOnActivityResult(started.requestCode, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Prefs.getSharedPreferences(home).contains("cer_account_1");
			}
		});
	}

	private FilesFragment cloudTab() {
		return (FilesFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
	}

	private AbsListView cloudList() {
		View view = cloudTab().getView();
		AbsListView list = (AbsListView) view.findViewById(R.id.cer_list_with_icons);
		return list.getVisibility() == View.VISIBLE ? list : (AbsListView) view.findViewById(R.id.cer_grid);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			Thread.sleep(5);
		}
		idle();
	}

	private static void reset(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}
}
