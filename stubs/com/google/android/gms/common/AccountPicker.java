package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stands in for AccountPicker of Google Play services (not served as a jar). The intent starts
 * the local sign-in stand-in (com.cylevex.reader.stubs.GoogleSignInActivity), which returns the
 * first device account of an allowed type as the extra "authAccount".
 */
public class AccountPicker
{
	public static final String ACTION_CHOOSE_ACCOUNT = "com.cylevex.reader.stubs.CHOOSE_ACCOUNT";

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		// Passes on only the account types, whereas Play services' picker also honours the
		// selected and allowed accounts.
		return new Intent(ACTION_CHOOSE_ACCOUNT).putExtra("allowableAccountTypes", allowableAccountTypes);
	}
}
