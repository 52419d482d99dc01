/*
 * Shows a web page for transferring admin rights of a listing, which is passed as a ShopInfo
 * parcelable under EXTRA_ITEM; without it the screen closes at once. The result starts as
 * RESULT_CANCELED and becomes RESULT_OK only when the page calls ownerChanged through the
 * "Android" JavaScript bridge. loadTransferPage builds the URL, adds a token, and loads it with
 * version headers, keeping the web view hidden until AdminWebViewClient reports the page finished.
 * Connection failures for the listed hosts load about:blank and show a retry that calls
 * loadTransferPage again. Every link the page tries to open is handed to something outside this
 * web view.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.taltenia.application.AppController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class AdminRightsBusinessActivity extends BaseActivity {
    /**
     * Shows loading during a page load and the retry message after a failure.
     */
    private CustomProgressBarView progressBar;
    private WebView webView;
    /**
     * Supplies the listing id for the URL; onCreate checks it is non-null before any page load.
     */
    private ShopInfo listingItem = null;
    /**
     * Shared by both error callbacks and the about:blank check; an exception from loadTransferPage
     * is only printed.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                loadTransferPage();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Can run several times through retry; each call hides the web view and rebuilds the whole
     * URL.
     */
    private void loadTransferPage() throws UnsupportedEncodingException {
        progressBar.showLoading(getString(R.string.progress_loading));

        webView.setVisibility(View.GONE);

        StringBuilder urlBuild = new StringBuilder();
        urlBuild.append(UrlHelper.appendLinqWebParams("/admin/transfer-business/index.html"));

        urlBuild.append("&mobile=" + DeviceLocale.getMobile());
        urlBuild.append("&app_id=" + DeviceLocale.getAppId());
        urlBuild.append("&listingId=" + listingItem.getListingId());

        // The token is generated from the URL including listingId but before the token parameter
        // is added, so changing any parameter above changes what the token is generated from.
        String userToken = DeviceLocale.generateToken(urlBuild.toString());
        // logged without the token
        String loggedUrl = urlBuild.toString();
        // With an empty token the URL is sent without a token and no Authorization header is
        // added.
        if (!TextUtils.isEmpty(userToken)) {
            urlBuild.append("&token=");
            urlBuild.append(userToken);
        }

        Logger.log("fatal", "Url : " + loggedUrl);

        HashMap<String, String> extraHeaders = new HashMap<>();
        // The version headers are fixed values; 436 matches what getAppVersion returns to the
        // page.
        extraHeaders.put("version-code", String.valueOf(436));
        extraHeaders.put("version-name", "2.2.7");
        extraHeaders.put("package-name", "com.i2e1.taltenia");

        if(!TextUtils.isEmpty(userToken)){
            extraHeaders.put("Authorization", "Bearer " + userToken);
        }

        webView.loadUrl(urlBuild.toString(), extraHeaders);
    }

    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.title_admin_rights_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        progressBar = (CustomProgressBarView) findViewById(R.id.progress_bar);
        progressBar.setAnalyticsOrigin("AdminRights");

        webView = (WebView) findViewById(R.id.web_view);
        // Both calls keep the web view transparent behind the page content.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.color.transparent);

        WebSettings settings = webView.getSettings();

        // JavaScript must stay enabled for the page and the bridge to work; DOM storage and the
        // app cache let the page keep data between loads.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        settings.setAllowFileAccess(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.setWebViewClient(new AdminWebViewClient());
        webView.addJavascriptInterface(new JavascriptBridge(), "Android");

        // The first load happens only after the client and bridge are attached, so the page can
        // reach both.
        try {
            loadTransferPage();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_rights_business1);

        if (getIntent() != null) {
            listingItem = getIntent().getParcelableExtra("EXTRA_ITEM");
        }

        // Set before the null check so an early exit or a back press reports cancellation to the
        // caller.
        setResult(Activity.RESULT_CANCELED);
        if (listingItem == null) {
            finish();
            return;
        }

        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "AdminRights");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Covers the case where onCreate finished early and initViews never assigned the web view.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class AdminWebViewClient extends WebViewClient {

        /**
         * When loading ends, the page's background is cleared, it is scrolled to the top and made
         * visible, and the loading message is hidden.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);

            // Repeats the scroll to the top after 300 ms, with a null check on the field.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);
            progressBar.hideMessage();

            // The error handlers load about:blank, so finishing on it means the load failed and
            // the retry is shown.
            if ("about:blank".equalsIgnoreCase(url)) {
                progressBar.showRetry(getString(R.string.msg_no_internet), retryClickListener);
            }
            super.onPageFinished(view, url);
        }

        /**
         * API 23+ variant: only main-frame failures of the three connection error kinds on the
         * listed hosts show the retry; other errors are only logged.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());

            int errorCode = error.getErrorCode();
            // Example: a DNS failure (ERROR_HOST_LOOKUP) on the main page at one of the listed
            // hosts loads about:blank and shows retry, while the same error for an image or
            // another host is only logged.
            if (request.isForMainFrame() && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT)) {
                if ("primary.example".equalsIgnoreCase(request.getUrl().getHost())
                        || "secondary.example".equalsIgnoreCase(request.getUrl().getHost())
                        || "tertiary.example".equalsIgnoreCase(request.getUrl().getHost())) {
                    view.loadUrl("about:blank");
                    progressBar.showRetry(getString(R.string.msg_no_internet), retryClickListener);
                }
            }
        }

        /**
         * Returning true keeps every navigation out of this web view: the page-not-found URL is
         * dropped, http(s) links go to AppUtils.openWebPage, and other schemes go to an app that
         * can handle them, if one exists.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String message = "" + request.getUrl();
            if (!message.contains(UrlHelper.pageNotFoundUrl)) {
                Uri uri = request.getUrl();
                // "https" starts with "http", so it goes to openWebPage; "tel" or a missing scheme
                // goes to an ACTION_VIEW intent.
                if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else {
                    AppUtils.openWebPage(AdminRightsBusinessActivity.this, uri.toString());
                }
            }
            return true;
        }

        /**
         * Older callback with no main-frame flag, so the hosts are matched by substring of the
         * failing URL instead.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);

            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                if (failingUrl.contains("primary.example")
                        || failingUrl.contains("secondary.example")
                        || failingUrl.contains("tertiary.example")) {
                    view.loadUrl("about:blank");
                    progressBar.showRetry(getString(R.string.msg_no_internet), retryClickListener);
                }
            }
        }


        /**
         * Older-API counterpart of the request-based override, with the same routing.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains(UrlHelper.pageNotFoundUrl)) {
                Uri uriResult = Uri.parse(url);
                if (TextUtils.isEmpty(uriResult.getScheme()) || !uriResult.getScheme().startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uriResult);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else {
                    AppUtils.openWebPage(AdminRightsBusinessActivity.this, uriResult.toString());
                }
            }
            return true;
        }
    }

    /**
     * Methods the page can call as window.Android.
     */
    public class JavascriptBridge {

        @JavascriptInterface
        public void closeWebPage() {
            Logger.log("fatal", "closeWebPage called");
            finish();
        }

        /**
         * The only path that returns RESULT_OK to the caller.
         */
        @JavascriptInterface
        public void ownerChanged() {
            Logger.log("fatal", "ownerChanged called");
            setResult(Activity.RESULT_OK);
            finish();
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Uses the application context rather than this activity for the toast.
            AppUtils.showToast(AppController.getInstance(), message);
        }

        @JavascriptInterface
        public int getAppVersion() {
            // The same value sent in the version-code header.
            return 436;
        }
    }

}
