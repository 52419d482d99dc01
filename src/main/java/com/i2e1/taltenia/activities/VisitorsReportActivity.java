/*
 * Shows the visitor dashboard web page inside a WebView. loadReport builds the page URL from the
 * shared web parameters, the stored phone number and uuid, the optional listing id and an auth
 * token, and keeps the WebView hidden behind a progress view until the page finishes.
 * ReportWebViewClient reveals the page, turns connection failures into a retry prompt that calls
 * loadReport again, and sends every link the page opens out of the WebView. WebAppInterface,
 * registered as Android, lets page scripts close the screen, show a toast and read a version
 * number.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomProgressBarView;

import java.util.HashMap;

public class VisitorsReportActivity extends BaseActivity {

    private WebView webView;
    private CustomProgressBarView progressView;

    ShopInfo linqInfo;

    /**
     * Page scripts call these methods through the Android object. The WebView runs them on its own
     * background thread, not the main thread.
     */
    public class WebAppInterface {

        @JavascriptInterface
        public void closeWebPage() {
            Logger.log("fatal", "closeWebPage called");
            VisitorsReportActivity.this.finish();
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Uses the application context, so the toast does not depend on this activity.
            AppUtils.showToast(AppController.getInstance(), message);
        }

        @JavascriptInterface
        public int getAppVersion() {
            // The same 436 is sent as the version-code header in loadReport.
            return 436;
        }
    }

    /**
     * A retry runs the whole of loadReport again, so the URL and token are built anew.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadReport();
        }
    };

    private void loadReport() {
        progressView.showLoading(getString(R.string.label_please_wait));
        webView.setVisibility(View.GONE);

        StringBuilder url = new StringBuilder();
        // Each parameter added below starts with &, so the URL returned here must already carry a
        // query part.
        url.append(UrlHelper.appendTalteniaWebParams("/visitors"));
        url.append("&mobile=");
        url.append(session.getPhoneNumber());
        url.append("&appId=");
        url.append(session.getUuid());

        if (linqInfo != null) {
            url.append("&linqId=");
            url.append(linqInfo.getListingId());
        }

        // The token is requested for the URL as built so far, then sent both as a token parameter
        // and as a Bearer header. With an empty token, neither is added.
        String xsrfToken = session.getAuthToken(url.toString());
        // Logged before the token is appended so it never reaches the log
        Logger.log("fatal", "Url : " + url);
        if (!TextUtils.isEmpty(xsrfToken)) {
            url.append("&token=");
            url.append(xsrfToken);
        }

        // WebView sends these extra headers only with this top-level load, not with the page's own
        // later requests.
        HashMap extraHeaders = new HashMap();
        extraHeaders.put("version-code", String.valueOf(436));
        extraHeaders.put("version-name", "2.2.7");
        extraHeaders.put("package-name", "com.i2e1.taltenia");
        if (!TextUtils.isEmpty(xsrfToken)) {
            extraHeaders.put("Authorization", "Bearer " + xsrfToken);
        }
        webView.loadUrl(url.toString(), extraHeaders);
    }

    public void setupWebView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_visitor_dashboard);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        progressView = (CustomProgressBarView) findViewById(R.id.progress_view);
        progressView.setAnalyticsOrigin("VisitorsReport");

        webView = (WebView) findViewById(R.id.web_view);
        // Background 0 is fully transparent; the white resource then gives a plain backdrop while
        // the WebView is hidden.
        webView.setBackgroundColor(0);
        webView.setBackgroundResource(R.color.white);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        ReportWebViewClient webViewClient = new ReportWebViewClient();
        webView.setWebViewClient(webViewClient);
        // Page scripts must use the name Android to reach WebAppInterface.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        loadReport();
    }

    public class ReportWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished load, including about:blank, clears the background, scrolls to the top
            // and shows the view. The scroll is repeated once 300 ms later through the webView
            // field.
            view.setBackground(null);
            view.setBackgroundColor(0);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);
            progressView.hideMessage();

            // The error handlers load about:blank, so reaching it here shows the retry prompt
            // again over the empty page.
            if ("about:blank".equalsIgnoreCase(url)) {
                progressView.showRetry(getString(R.string.error_title_send), retryListener);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
            int errorCode = error.getErrorCode();
            // Offer a retry only for connection failures on the report's own hosts
            if (request.isForMainFrame() && (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT)
                    && ("backend.example".equalsIgnoreCase(request.getUrl().getHost()) || "webapp.example".equalsIgnoreCase(request.getUrl().getHost()) || "landing.example".equalsIgnoreCase(request.getUrl().getHost()))) {
                webView.loadUrl("about:blank");
                progressView.showRetry(getString(R.string.error_title_send), retryListener);
            }
        }

        /**
         * This overload is used on newer platforms and the String overload below on older ones.
         * Returning true for every URL stops the WebView from navigating itself. Links to
         * pageNotFoundUrl are dropped, http and https links go to openWebPage, and other schemes
         * open with ACTION_VIEW only when some app can handle them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!("" + request.getUrl()).contains(UrlHelper.pageNotFoundUrl)) {
                Uri uri = request.getUrl();
                if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                    AppUtils.openWebPage(VisitorsReportActivity.this, uri.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
            }
            return true;
        }

        /**
         * Older callback form, with no main-frame check. It matches the hosts as substrings
         * anywhere in the failing URL, not by exact host name.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
            if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT)
                    && (failingUrl.contains("backend.example") || failingUrl.contains("webapp.example") || failingUrl.contains("landing.example"))) {
                view.loadUrl("about:blank");
                progressView.showRetry(getString(R.string.error_title_send), retryListener);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains(UrlHelper.pageNotFoundUrl)) {
                Uri uri = Uri.parse(url);
                if (!TextUtils.isEmpty(uri.getScheme()) && uri.getScheme().startsWith("http")) {
                    AppUtils.openWebPage(VisitorsReportActivity.this, uri.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors_report);
        if (getIntent() != null && getIntent().getExtras() != null) {
            linqInfo = getIntent().getParcelableExtra("EXTRA_SHARED_MARKER");
        }
        // Records both a screen view and an event under the same VisitorsReport name.
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "VisitorsReport");
        Analytics.getInstance(AppController.getInstance()).logEvent("VisitorsReport", null);
        setupWebView();
    }

    /**
     * Clears history and cache and loads a blank page, so the report content does not stay in the
     * WebView after the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
