package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import com.cylevex.reader.stubs.GoogleSignInActivity;
import com.cylevex.reader.stubs.LocalDriveServer;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalDriveServer server;
	private File folder;
	private HomeScreen home;

	private static void reset(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		reset(AccountManager.class, "instance");
		reset(Device.class, "cacheRoot");
		Application app = RuntimeEnvironment.getApplication();
		folder = tmp.newFolder("drive");
		server = new LocalDriveServer(folder);
		Prefs.getSharedPreferences(app).edit().putString(GoogleDrive.KEY_DRIVE_URL, server.getUrl()).commit();
		// The device has the Play Store and a Google account.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy")), store);
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("ada@example.org", "com.google"));

		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		home.getActionBar().selectTab(home.getActionBar().getTabAt(2));
		idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		SerialAsyncTaskTest.drain();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FilesFragment cloud() {
		return (FilesFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
	}

	private AbsListView shownList() {
		View v = cloud().getView();
		AbsListView grid = (AbsListView) v.findViewById(R.id.cer_grid);
		return grid.getVisibility() == View.VISIBLE ? grid : (AbsListView) v.findViewById(R.id.cer_list_with_icons);
	}

	private List<String> shown() {
		AbsListView list = shownList();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cer_name)).getText().toString());
		return names;
	}

	/** Runs each sign-in screen the app starts and hands its answer back, as the user finishing it. */
	private void finishSignIn() {
		ShadowActivity shadow = shadowOf(home);
		ShadowActivity.IntentForResult started;
		while ((started = shadow.getNextStartedActivityForResult()) != null) {
			GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, started.intent).setup().get();
			ShadowActivity s = shadowOf(signIn);
			shadow.receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
			idle();
		}
	}

	private void addAccount() {
		shadowOf(home).clickMenuItem(R.id.cer_menu_add_account);
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView types = (ListView) ((AlertDialog) dlg).getListView();
		System.out.println("DLG " + dlg + " " + types);
	}

	@Test
	public void signIn() throws Exception {
		FilesFragment c = cloud();
		System.out.println("FRAG " + c + " resumed=" + (c == null ? null : c.isResumed()) + " dir=" + (c == null ? null : c.getCurDir()) + " pager=" + ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		try { Field g = FilesFragment.class.getDeclaredField("gridView"); g.setAccessible(true); AbsListView gv = (AbsListView) g.get(c);
		System.out.println("GRID " + gv + " " + gv.getAdapter() + " vis=" + gv.getVisibility() + " found=" + c.getView().findViewById(R.id.cer_grid) + " view=" + c.getView());
		} catch (Exception e) { throw new RuntimeException(e); }
		System.out.println("SHOWN " + shown());
		addAccount();
	}
}
