package com.cylevex.reader.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Stands in for the account chooser and the consent screen of Google Play services, with no
 * network and no real Google sign-in; it shows nothing and finishes at once. Started by the
 * intent of AccountPicker.newChooseAccountIntent, it returns the first device account of an
 * allowed type as "authAccount" (none: RESULT_CANCELED). Started by the intent of a
 * UserRecoverableAuthException, it records the consent with GoogleAuthUtil and returns the
 * account as "authAccount".
 */
public class GoogleSignInActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Intent result = null;
		if (GoogleAuthUtil.ACTION_GRANT.equals(intent.getAction())) {
			String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			GoogleAuthUtil.grant(this, accountName, intent.getStringExtra("scope"));
			result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		} else {
			for (String type : intent.getStringArrayExtra("allowableAccountTypes")) {
				Account[] accounts = AccountManager.get(this).getAccountsByType(type);
				if (accounts.length > 0 && result == null)
					result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name)
							.putExtra(AccountManager.KEY_ACCOUNT_TYPE, type);
			}
		}
		setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
}
