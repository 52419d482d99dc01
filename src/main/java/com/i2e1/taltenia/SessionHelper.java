/*
 * Each getter fetches the preferences instance again from the application object and returns one
 * stored value, so nothing is cached here and changes show up at once.
 */
package com.i2e1.taltenia;

import com.i2e1.taltenia.share.AppPreferences;
import com.taltenia.application.AppController;

/**
 * Static facade over {@link AppPreferences} for the web pages that carry the session in their URL.
 */
public class SessionHelper {

    private static AppPreferences prefs() {
        return AppPreferences.getInstance(AppController.getInstance());
    }

    public static String getMobile() {
        return prefs().getPhoneNumber();
    }

    public static String getAppId() {
        return prefs().getUuid();
    }

    /** The token to send with a request to the given URL. */
    public static String getAuthToken(String url) {
        return prefs().getTokenForUrl(url);
    }
}
