package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Stands in for AndroidAuthSession of the Dropbox Core API v1 Android SDK: a session that is
 * linked when it holds an access token pair. startAuthentication opens the local sign-in service
 * (AuthActivity); once the caller resumes, authenticationSuccessful and finishAuthentication take
 * the tokens it issued.
 */
public class AndroidAuthSession implements Session {
	private AccessTokenPair tokens;

	/**
	 * Both constructors drop the app keys and access type in this stub, whereas the SDK's session
	 * keeps them to sign its requests.
	 */
	public AndroidAuthSession(AppKeyPair appKeys, Session.AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeys, Session.AccessType type, AccessTokenPair tokens) {
		this.tokens = tokens;
	}

	public void startAuthentication(Context ctx) {
		AuthActivity.result = null;
		ctx.startActivity(new Intent(ctx, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null;
	}

	/**
	 * Links this session with the tokens of the sign-in; IllegalStateException when there was none.
	 */
	public void finishAuthentication() {
		if (AuthActivity.result == null)
			throw new IllegalStateException("no sign-in to finish");
		this.tokens = AuthActivity.result;
		AuthActivity.result = null;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return this.tokens;
	}

	public void unlink() {
		this.tokens = null;
	}
}
