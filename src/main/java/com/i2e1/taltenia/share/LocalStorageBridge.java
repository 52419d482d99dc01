/*
 * Exposes a host-keyed key/value store to JavaScript in a WebView, so page script can call these
 * methods by name once this object is added as a JavaScript interface. Each call passes straight
 * to the LocalDataStore instance obtained from the application, scoped by the host string that the
 * page supplies.
 */
package com.i2e1.taltenia.share;

import android.webkit.JavascriptInterface;

import com.taltenia.application.AppController;

import app.database.LocalDataStore;

public class LocalStorageBridge {

    @JavascriptInterface
    public void SetInLocalStorage(String host, String key, String value) {
        LocalDataStore.getInstance(AppController.getInstance()).setLocalStorage(host, key, value);
    }

    @JavascriptInterface
    public String GetFromLocalStorage(String host, String key) {
        String value = LocalDataStore.getInstance(AppController.getInstance()).getLocalStorage(host, key);
        return value;
    }

    @JavascriptInterface
    public void ClearFromLocalStorage(String host, String key) {
        LocalDataStore.getInstance(AppController.getInstance()).deleteLocalStorage(host, key);
    }

    @JavascriptInterface
    public void ClearAllFromLocalStorage(String host) {
        LocalDataStore.getInstance(AppController.getInstance()).deleteLocalStorageForHost(host);
    }
}
