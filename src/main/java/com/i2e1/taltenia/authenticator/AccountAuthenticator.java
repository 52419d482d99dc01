/*
 * Account-manager authenticator for the app's account type; it creates no accounts itself and
 * holds no credentials. addAccount answers with an intent to the app's entry activity, and the
 * account manager starts that intent. The intent carries the response object so that the screen
 * can report back later. Feature checks always answer false, confirmCredentials returns null, and
 * every other operation throws.
 */
package com.i2e1.taltenia.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.i2e1.taltenia.activities.GhostActivity;

/**
 * The account is created by ContactSync with addAccountExplicitly after the phone number is
 * verified, and it has no password or auth tokens. Adding an account from the system settings
 * opens the app, where signing in creates it. Token and credential requests are not supported.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used only to build the intent in addAccount.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Returning KEY_INTENT instead of an account makes the account manager start this
        // activity; the response extra lets that screen finish or cancel the request later.
        Intent intent = new Intent(context, GhostActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        // No check is made; a null bundle means the result is expected to arrive through response.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        Bundle result = new Bundle();
        // No feature is supported, so every feature query reports false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
