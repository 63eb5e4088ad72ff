package com.cylevex.reader.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;

import com.cylevex.reader.app.Box;
import com.cylevex.reader.app.Constants;
import com.cylevex.reader.app.Prefs;
import com.cylevex.reader.app.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Stands in for Box's OAuth2 sign-in (the Box Android library's OAuthActivity with its web page
 * and code exchange), with no web page: it shows nothing, trades a fixed authorization code for
 * tokens at the token endpoint under the base URL in Box.KEY_API_URL (a LocalBoxServer), and
 * finishes at once. Success returns RESULT_OK with the tokens as Box.EXTRA_ACCESS_TOKEN and
 * Box.EXTRA_REFRESH_TOKEN; failure returns Constants.RESULT_ERROR with the string id
 * cer_err_connection_failed as Constants.EXTRA_ERROR.
 */
public class BoxSignInActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exchange is one loopback request, made here at once.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		Intent result = new Intent();
		try {
			String url = Prefs.getSharedPreferences(this).getString(Box.KEY_API_URL, "") + "oauth2/token";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String form = "grant_type=authorization_code&code=local"
					+ "&client_id=" + URLEncoder.encode("" + getIntent().getStringExtra(Box.EXTRA_CLIENT_ID), "UTF-8")
					+ "&client_secret=" + URLEncoder.encode("" + getIntent().getStringExtra(Box.EXTRA_CLIENT_SECRET), "UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.getBytes("UTF-8"));
			os.close();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = is.read(b)) > 0)
				buf.write(b, 0, n);
			is.close();
			JSONObject tokens = new JSONObject(buf.toString("UTF-8"));
			result.putExtra(Box.EXTRA_ACCESS_TOKEN, tokens.getString("access_token"));
			result.putExtra(Box.EXTRA_REFRESH_TOKEN, tokens.getString("refresh_token"));
			setResult(RESULT_OK, result);
		} catch (Exception e) {
			result.putExtra(Constants.EXTRA_ERROR, R.string.cer_err_connection_failed);
			setResult(Constants.RESULT_ERROR, result);
		}
		finish();
	}
}
