/*
 * Hands the system the binder of a new AccountAuthenticator, built with this service as its
 * context, on each bind request.
 */
package com.i2e1.taltenia.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
