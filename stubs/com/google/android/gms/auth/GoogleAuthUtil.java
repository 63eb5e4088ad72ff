package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stands in for GoogleAuthUtil of Google Play services (not served as a jar), the device's token
 * store, with no network and no real Google sign-in. A token is handed out only after the user has
 * consented for that account and scope in the local sign-in stand-in
 * (com.cylevex.reader.stubs.GoogleSignInActivity, reached through the intent of the
 * UserRecoverableAuthException); consents and tokens are kept in the app's preference file
 * "gms_auth". With no server to renew a token silently, invalidating a token also drops the
 * consent, so the next getToken asks the user again.
 */
public class GoogleAuthUtil
{
	public static final String ACTION_GRANT = "com.cylevex.reader.stubs.GRANT_CREDENTIALS";

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("gms_auth", Context.MODE_PRIVATE);
	}

	/**
	 * This stub runs on any thread and never fails for want of a network, whereas Play services'
	 * getToken throws IllegalStateException on the main thread and IOException when the server
	 * cannot be reached.
	 */
	public static synchronized String getToken(Context context, String accountName, String scope)
			throws UserRecoverableAuthException {
		SharedPreferences sp = store(context);
		String key = accountName + " " + scope;
		if (!sp.getBoolean("grant " + key, false))
			throw new UserRecoverableAuthException("NeedPermission",
					new Intent(ACTION_GRANT).putExtra("authAccount", accountName).putExtra("scope", scope));
		String token = sp.getString("token " + key, null);
		if (token == null) {
			token = "local." + UUID.randomUUID();
			sp.edit().putString("token " + key, token).commit();
		}
		return token;
	}

	/**
	 * Records the user's consent; called by the sign-in stand-in.
	 */
	public static synchronized void grant(Context context, String accountName, String scope) {
		store(context).edit().putBoolean("grant " + accountName + " " + scope, true).commit();
	}

	public static synchronized void invalidateToken(Context context, String token) {
		SharedPreferences sp = store(context);
		SharedPreferences.Editor editor = sp.edit();
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith("token ") && token.equals(sp.getString(key, null))) {
				editor.remove(key).remove("grant " + key.substring(6));
			}
		}
		editor.commit();
	}
}
