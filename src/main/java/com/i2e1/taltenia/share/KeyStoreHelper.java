/*
 * Keeps one shared instance that can remove the app's RSA key entry from the Android key store.
 * deleteKey loads the store fresh on each call and removes the entry under keyAlias only when it
 * is present, so calling it with no key is harmless.
 */
package com.i2e1.taltenia.share;

import android.content.Context;

import java.security.KeyStore;

public class KeyStoreHelper {
    private static KeyStoreHelper instance;
    private String keyAlias = "RSA_I2e1_Key";

    private KeyStoreHelper(Context context) {
        context.getApplicationContext();
    }

    public static KeyStoreHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStoreHelper(context);
        }
        return instance;
    }

    public void deleteKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias);
        }
    }
}
