/*
 * Checks the registration request from end to end under Robolectric. A preference points
 * ServiceRequest at a URL, and register submits the three form values. The outcome is read both
 * from what a local receiver recorded and from the latest alert dialog. One test expects a
 * recorded form and no alert. The other expects the connection error and then the operation error,
 * with nothing recorded.
 */
package com.cylevex.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import com.cylevex.reader.stubs.RegistrationReceiver;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {
	/**
	 * The URL is written first because the request takes its target from this key in the shared
	 * preferences.
	 */
	private static void register(Activity activity, String url) {
		Prefs.getSharedPreferences(activity).edit().putString(ServiceRequest.KEY_REGISTRATION_URL, url).commit();
		// As the Register dialog does once all three fields are filled in
		new ServiceRequest().register(activity, "Ada", "Lovelace & Byron", "ada@example.org");
		// The callers check the receiver and the dialog as soon as this returns, so pending work
		// is drained here to let them see a finished request.
		SerialAsyncTaskTest.drain();
	}

	/**
	 * The message of the most recent alert dialog, or null when none has been shown; a successful
	 * registration shows none.
	 */
	private static String alert() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg == null ? null : shadowOf(dlg).getMessage().toString();
	}

	@Test
	public void registrationReachesTheServer() throws Exception {
		RegistrationReceiver receiver = new RegistrationReceiver();
		try {
			Activity activity = Robolectric.setupActivity(Activity.class);
			register(activity, receiver.getUrl());

			assertEquals(1, receiver.getRegistrations().size());
			Map<String, String> form = receiver.getRegistrations().get(0);
			assertEquals("Ada", form.get("first_name"));
			assertEquals("Lovelace & Byron", form.get("last_name"));
			assertEquals("ada@example.org", form.get("email"));
			assertEquals(Utils.getAppVersionName(activity), form.get("app_version"));
			assertNull(alert());
		} finally {
			receiver.stop();
		}
	}

	@Test
	public void unreachableOrRefusingServerIsReported() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Port 0 lets the system pick a free loopback port. Closing the socket at once leaves a
		// port with no listener, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		register(activity, "http://127.0.0.1:" + closed.getLocalPort() + "/register");
		assertEquals(activity.getString(R.string.cer_err_connection_failed), alert());

		RegistrationReceiver receiver = new RegistrationReceiver();
		try {
			// The receiver only answers at its own path, so here the server is reached but refuses
			// the request, and no form may be recorded.
			register(activity, receiver.getUrl().replace("/register", "/unknown"));
			assertEquals(activity.getString(R.string.cer_err_operation_failed), alert());
			assertEquals(0, receiver.getRegistrations().size());
		} finally {
			receiver.stop();
		}
	}
}
