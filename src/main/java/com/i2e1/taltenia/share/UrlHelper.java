/*
 * Builds the app's backend URLs. Base hosts pass through onServer, and page paths get a query of
 * utm campaign, source and medium, optionally lang, and a screen_size bucket. The utm values come
 * from the stored referrer URL when it has them and otherwise fall back to app_direct. The static
 * fields are computed once at class load, so changing the server property afterwards affects the
 * methods but not those fields.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.taltenia.application.AppController;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlHelper {

    /**
     * Keeps the {listId} and {fileFormate} placeholders for the caller to replace.
     */
    public static final String visitorAnswerReportUrl = isTestMode()?
            onServer("https://s3.ap-south-1.amazonaws.com/example-bucket-test/VisitorAnswerReport/Visitor_Answers_Report_{listId}.{fileFormate}")
            : onServer("https://s3.ap-south-1.amazonaws.com/example-bucket/VisitorAnswerReport/Visitor_Answers_Report_{listId}.{fileFormate}");

    public static final String errorPagesUrl = getCompanyBaseUrl()+"/ErrorPages/";

    private static final String myresourceUrls = getWebBaseUrl()+"/assets/myresources";

    /**
     * Shared by buildUtmQuery and defaultUtmParams, so both report the same density bucket.
     */
    public static final String screenSizeParam = "screen_size="+AppUtils.getDensityBucket(AppController.getInstance());

    /**
     * Returned whole when buildUtmQuery fails, so the result has no lang parameter even when the
     * caller asked for one.
     */
    public static final String defaultUtmParams =
            "utm_campaign=app_direct&utm_source=app_direct&utm_medium=app_direct"
            + "&" + screenSizeParam;

    public static final String pageNotFoundUrl = getWebBaseUrl()+"/page_not_found";

    /**
     * Takes the first referrer parameter whose text contains key anywhere, not only as its name,
     * and uses its text between the first and second "=". That value is URL-encoded, while a
     * missing or empty value becomes the replacement unencoded, and a null replacement prints as
     * "null". A matching parameter with no "=" makes k[1] throw, which buildUtmQuery turns into
     * the defaults. For example, utm_source with [utm_source=a b] gives utm_source=a+b.
     */
    private static String findParam(String key, String replacement, String[] params)
            throws Exception {
        String param = "";
        for (String p : params) {
            if (p.contains(key)) {
                String[] k = p.split("=");
                param = k[1];
                break;
            }
        }

        if (TextUtils.isEmpty(param)) {
            param = replacement;
        } else {
            param = URLEncoder.encode(param, "UTF-8");
        }

        return key + "=" + param;
    }

    public static String appendAppParams(String page) {
        return appendParams(page, true);
    }

    /**
     * Joins with "&" when the path already has "?" and with "?" otherwise, so "/p?id=3" becomes
     * the base, then "/p?id=3&utm_campaign=…". Passing appendLang as false leaves out lang.
     */
    public static String appendParams(String page, boolean appendLang) {

        StringBuilder sb = new StringBuilder(getAppBaseUrl());
        sb.append(page);
        String utm = buildUtmQuery(appendLang, true);

        if(page.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append(utm);
        return sb.toString();
    }

    /**
     * Same query shape as appendParams, but on the web host and always with lang.
     */
    public static String appendWebParams(String page) {
        StringBuilder sb = new StringBuilder(getWebBaseUrl());
        sb.append(page);
        String utm = buildUtmQuery(true, true);

        if(page.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append(utm);
        return sb.toString();
    }

    /**
     * Same query shape as appendWebParams, but on the company host.
     */
    public static String appendCompanyParams(String page) {
        StringBuilder sb = new StringBuilder(getCompanyBaseUrl());
        sb.append(page);
        String utm = buildUtmQuery(true, true);

        if(page.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append(utm);
        return sb.toString();
    }

    /**
     * Cuts at the first "?", so "/a/b?x=1" gives "/a/b"; a path without "?" is returned as it is.
     */
    public static String stripQuery(String path) {
        String pathOnly = path;
        int questionMark = pathOnly.indexOf('?');
        if (questionMark >= 0) {
            pathOnly = pathOnly.substring(0, questionMark);
        }
        return pathOnly;
    }

    /**
     * The referrer is URL-decoded once, split on "&", and each utm key is looked up in it. With
     * isPageOpen, the selected language is the lang fallback, and addDpi appends screenSizeParam.
     * A null referrer makes decode throw, and any failure returns defaultUtmParams. For example,
     * "utm_source=ads&x=1" with both flags gives
     * utm_campaign=app_direct&utm_source=ads&utm_medium=app_direct&lang=…&screen_size=….
     */
    public static String buildUtmQuery(boolean isPageOpen, boolean addDpi) {
        final AppPreferences locationProvider = AppController.getAppPreferences();
        String referrerUrl = locationProvider.getReferrerUrl();

        StringBuilder resultBuilder = new StringBuilder();
        try {
            referrerUrl = URLDecoder.decode(referrerUrl, "UTF-8");
            String[] params = referrerUrl.split("&");
            resultBuilder.append(findParam("utm_campaign", "app_direct", params)).append("&");
            resultBuilder.append(findParam("utm_source", "app_direct", params)).append("&");
            resultBuilder.append(findParam("utm_medium", "app_direct", params));
            if (isPageOpen) {
                resultBuilder.append("&");
                String language = locationProvider.getSelectedLanguage();
                resultBuilder.append(findParam("lang", language, params));
            }

            if(addDpi) {
                resultBuilder.append("&").append(screenSizeParam);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return defaultUtmParams;
        }

        String result = resultBuilder.toString();
        return result;
    }

    /**
     * Same query as appendWebParams but on the web app host, which onServer also moves.
     */
    public static String appendWebAppParams(String page) {
        StringBuilder sb = new StringBuilder(onServer("https://web.storefront-app.example"));
        sb.append(page);
        String utm = buildUtmQuery(true, true);

        if(page.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append(utm);
        return sb.toString();
    }

    public static boolean isTestMode() {
        return false;
    }

    /**
     * True only when an active network exists and reports itself connected; it does not check that
     * any server is reachable.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        return isConnected;
    }

    public static String getCompanyBaseUrl() {
        return onServer("https://www.vendor.example");
    }

    /**
     * getAppBaseUrl and getWebBaseUrl return the same host, and both are routed through onServer.
     */
    public static String getAppBaseUrl() {
        return onServer("https://www.storefront.example");
    }

    public static String getWebBaseUrl() {
        return onServer("https://www.storefront.example");
    }

    /**
     * The one server setting: the system property taltenia.server (for example
     * http://127.0.0.1:8080). When it is set, every backend host the app builds (API, web pages,
     * search, short links, CDN, MQTT) is that server; when unset, each keeps the code's own host.
     * It is read here only, on each call.
     */
    public static String getServer() {
        String server = System.getProperty("taltenia.server");
        return server == null || server.trim().isEmpty() ? null : server.trim().replaceAll("/+$", "");
    }

    /**
     * A backend URL written with the code's own host, on the server setting: its scheme and host
     * become the setting's, its path and query stay. Unchanged when the setting is unset.
     */
    public static String onServer(String url) {
        String server = getServer();
        int hostStart = url == null ? -1 : url.indexOf("://");
        if (server == null || hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * The MQTT broker URI: the code's own broker, or on the server setting's host a plain tcp
     * broker on the MQTT port 1883 (or the port in the system property taltenia.mqtt.port).
     */
    public static String getMqttBrokerUri(String codeBroker) {
        String server = getServer();
        // Keeps only the host of the server setting and replaces its scheme and port with tcp and
        // the MQTT port. URI.create throws if the setting is malformed.
        return server == null ? codeBroker : "tcp://" + java.net.URI.create(server).getHost() + ":"
                + System.getProperty("taltenia.mqtt.port", "1883");
    }

    /**
     * Retrofit's base URL. Every request class gives an absolute URL, so this only has to be a
     * valid base (it ends in "/", as Retrofit requires).
     */
    public static String getPlatformBaseUrl() {
        return getAppBaseUrl() + "/";
    }

    // The API calls of every area (listing, core, platform) are on the one API host the code
    // names, with the same query as appendAppParams.
    public static String appendTalteniaParams(String page) {
        return appendAppParams(page);
    }

    public static String appendCoreParams(String page) {
        return appendAppParams(page);
    }

    public static String appendPlatformParams(String page) {
        return appendAppParams(page);
    }

    // The web pages (listing page, subscriptions, visitors, voucher, share links) are on the web
    // host of appendWebParams; the admin pages are on the web app host.
    public static String getTalteniaWebUrl() {
        return getWebBaseUrl();
    }

    public static String appendTalteniaWebParams(String page) {
        return appendWebParams(page);
    }

    public static String appendLinqWebParams(String page) {
        return appendWebAppParams(page);
    }
}
