package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.cylevex.reader.stubs.LocalCloud;
import com.dropbox.client2.session.AccessTokenPair;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands in for the sign-in screen of the Dropbox Core API v1 Android SDK, with no network and no
 * web page: the local sign-in service signs the user in at once, issues a token pair whose key
 * the DropboxAPI stand-in accepts, leaves it for AndroidAuthSession and finishes, so that the app's
 * activity resumes and finishes the authentication as it would after the real sign-in. Declared in
 * AndroidManifest.xml.
 */
public class AuthActivity extends Activity {
	/** The tokens of the last sign-in, until a session takes them. */
	static AccessTokenPair result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			result = new AccessTokenPair(LocalCloud.issueToken("dropbox"), UUID.randomUUID().toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
