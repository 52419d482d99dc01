package com.i2e1.taltenia.share;

import android.webkit.JavascriptInterface;

import com.taltenia.application.AppController;

import app.database.LocalDataStore;

public class LocalStorageBridge {

    /**
     * Host of the page that the web view shows, set by its WebViewClient as each page starts. A
     * script reaches only the values stored under its own page's host.
     */
    public volatile String pageHost;

    private boolean isPageHost(String host) {
        return host != null && host.equalsIgnoreCase(pageHost);
    }

    @JavascriptInterface
    public void SetInLocalStorage(String host, String key, String value) {
        if (!isPageHost(host)) return;
        LocalDataStore.getInstance(AppController.getInstance()).setLocalStorage(host, key, value);
    }

    @JavascriptInterface
    public String GetFromLocalStorage(String host, String key) {
        if (!isPageHost(host)) return null;
        String value = LocalDataStore.getInstance(AppController.getInstance()).getLocalStorage(host, key);
        return value;
    }

    @JavascriptInterface
    public void ClearFromLocalStorage(String host, String key) {
        if (!isPageHost(host)) return;
        LocalDataStore.getInstance(AppController.getInstance()).deleteLocalStorage(host, key);
    }

    @JavascriptInterface
    public void ClearAllFromLocalStorage(String host) {
        if (!isPageHost(host)) return;
        LocalDataStore.getInstance(AppController.getInstance()).deleteLocalStorageForHost(host);
    }
}
