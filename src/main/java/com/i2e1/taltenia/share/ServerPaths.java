/*
 * Aliases for UrlHelper's URLs and checks, so callers in those screens depend on this class alone;
 * every member forwards directly to UrlHelper.
 */
package com.i2e1.taltenia.share;

import android.content.Context;

/**
 * The same URLs and checks as UrlHelper, under the names the subscription, location and catalogue
 * screens use.
 */
public class ServerPaths {

    /**
     * The same string as UrlHelper.pageNotFoundUrl.
     */
    public static final String pageNotFoundUrl = UrlHelper.pageNotFoundUrl;

    /**
     * A link containing it is the app's own "page not found" page, which the web views swallow.
     */
    public static final String appUrlMarker = UrlHelper.pageNotFoundUrl;

    public static String getTalteniaWebUrl() {
        return UrlHelper.getTalteniaWebUrl();
    }

    public static String appendTalteniaWebParams(String page) {
        return UrlHelper.appendTalteniaWebParams(page);
    }

    /**
     * Same result as appendTalteniaWebParams: both names forward to the one UrlHelper method.
     */
    public static String buildUrl(String page) {
        return UrlHelper.appendTalteniaWebParams(page);
    }

    public static boolean isTestMode() {
        return UrlHelper.isTestMode();
    }

    /**
     * Forwards the context unchanged to UrlHelper.
     */
    public static boolean isNetworkConnected(Context context) {
        return UrlHelper.isNetworkConnected(context);
    }
}
