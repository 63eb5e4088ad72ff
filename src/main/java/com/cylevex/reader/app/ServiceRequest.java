/*
 * Builds a URL-encoded registration form from the user's names, email address and the app version.
 * It sends the form on SerialAsyncTask's shared worker, so it queues behind other tasks. The
 * outcome becomes an error string resource that is shown in an alert on the UI thread. register
 * reads the URL and the version on the calling thread; post does the blocking HTTP exchange.
 */
package com.cylevex.reader.app;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the product's registration server. Its address is a setting, the preference
 * KEY_REGISTRATION_URL. A registration is an HTTP POST of a UTF-8 form with the fields
 * first_name, last_name, email and app_version; any 2xx answer accepts it.
 */
public class ServiceRequest
{
	public static final String KEY_REGISTRATION_URL = "cer_registration_url";

	/**
	 * The value is in milliseconds and applies separately to connecting and to reading the answer.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Sends the registration off the UI thread. The user hears only of a failure: no connection
	 * (cer_err_connection_failed), or an answer that was not a success (cer_err_operation_failed).
	 */
	public void register(final Context ctx, final String firstName, final String lastName, final String email) {
		// With no URL set, this is empty. new URL then throws MalformedURLException, which is an
		// IOException, so the user sees the connection-failed message.
		final String url = Prefs.getSharedPreferences(ctx).getString(KEY_REGISTRATION_URL, "");
		final String version = Utils.getAppVersionName(ctx);
		new SerialAsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String form = "first_name=" + URLEncoder.encode(firstName, "UTF-8")
							+ "&last_name=" + URLEncoder.encode(lastName, "UTF-8")
							+ "&email=" + URLEncoder.encode(email, "UTF-8")
							+ "&app_version=" + URLEncoder.encode(version, "UTF-8");
					// 0 means success; any other value is the string resource of the message to
					// show.
					return post(url, form) ? 0 : R.string.cer_err_operation_failed;
				} catch (IOException e) {
					return R.string.cer_err_connection_failed;
				}
			}

			@Override
			protected void onPostExecute(Integer errStringResID) {
				if (errStringResID != 0)
					Utils.showAlertDlg(ctx, errStringResID, false);
			}
		}.execute();
	}

	private static boolean post(String url, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Writing a request body makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// Integer division by 100 groups the codes by class: 204 gives 2 and succeeds, 302
			// gives 3 and fails.
			return conn.getResponseCode() / 100 == 2;
		} finally {
			conn.disconnect();
		}
	}
}
