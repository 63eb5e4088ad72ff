package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cylevex.reader.stubs.LocalCloud;

import java.io.IOException;

/**
 * Stands in for LiveAuthClient of the Live SDK for Android, with no network and no web page: login
 * is answered by the local sign-in service, which signs the user in at once, issues a token (see
 * LocalCloud) and tells the listener on the main thread, as the real sign-in returns. The token is
 * kept in the app's preferences until logout; initialize restores a session from it synchronously,
 * and fails ("invalid_grant") when there is none or the service no longer knows it.
 */
public class LiveAuthClient {
	static final String SERVICE = "skydrive";
	private static final String KEY_TOKEN = "token";
	private final Context ctx;

	public LiveAuthClient(Context ctx, String clientId) {
		this.ctx = ctx;
	}

	private SharedPreferences prefs() {
		return this.ctx.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
	}

	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		final String token;
		try {
			token = LocalCloud.issueToken(SERVICE);
		} catch (final IOException e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAuthError(new LiveAuthException("server_error", e.getMessage()), null);
				}
			});
			return;
		}
		prefs().edit().putString(KEY_TOKEN, token).commit();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(token), null);
			}
		});
	}

	public void logout(LiveAuthListener listener) {
		prefs().edit().remove(KEY_TOKEN).commit();
	}

	public LiveConnectSession initialize(Iterable<String> scopes) throws LiveAuthException {
		String token = prefs().getString(KEY_TOKEN, null);
		if (!LocalCloud.isTokenValid(SERVICE, token))
			throw new LiveAuthException("invalid_grant", "The session has ended; sign in again.");
		return new LiveConnectSession(token);
	}
}
