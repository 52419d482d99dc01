/*
 * Shows a subscription, plan or sample page from the web app in a WebView, picked by the "type"
 * intent extra, and links it to Razorpay Checkout. onCreate reads the extras, records a page view,
 * sets up the views and loads a URL that carries a token, which is also sent as an Authorization
 * header. The page calls back through the "Android" JavaScript bridge, and each bridge method
 * except getAppVersion first checks that the current page is on the taltenia host. Before checkout
 * opens, the page's callback URL is stored in app config; the payment result loads that URL as a
 * fresh page and then clears it.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ServerPaths;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import app.database.LocalDataStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends BaseActivity implements PaymentResultWithDataListener {
    /**
     * The six type values this activity maps to a page path, a toolbar title and an analytics
     * screen; the static block fills it once when the class loads.
     */
    public static final ArrayList<String> validTypes = new ArrayList<>();
    private WebView webView;
    /**
     * type comes from the "type" extra, and onCreate finishes when it is empty; coupon is added to
     * the URL only for the three purchase types.
     */
    String type = "", coupon = "";
    private CustomProgressBarView progressView;
    /**
     * Read from EXTRA_ORIGIN and set to "" when null, then recorded with every page-view event.
     */
    private String origin = "";
    /**
     * Written by the WebViewClient callbacks and read by bridge methods, which WebView calls on
     * its own bridge thread; volatile makes the latest written URL visible there.
     */
    private volatile String currentPageUrl;
    /**
     * Shared by both error handlers and by onPageFinished when the blank error page is shown.
     */
    View.OnClickListener retryClickListener = view -> onRetryClick(view);

    static {
        validTypes.add("subscription_history");
        validTypes.add("subscription_linq");
        validTypes.add("subscription_reports");
        validTypes.add("view_sample_report");
        validTypes.add("view_sample_qr");
        validTypes.add("buy_prints");
    }

    /**
     * Set by loadFreshUrl; the next onPageFinished resets it and clears history, so Back cannot
     * return to pages shown before the callback page.
     */
    private boolean pendingReload = false;

    /**
     * Bridge methods act only while the current page has the same scheme and host as the taltenia
     * base URL; port and path are not compared. An empty page URL or an empty base URL gives
     * false.
     */
    private boolean isTalteniaPageLoaded() {
        // The volatile field is read once, so the empty check and the parse see the same value.
        String url = currentPageUrl;
        String base = ServerPaths.getTalteniaWebUrl();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(base)) {
            return false;
        }
        Uri pageUri = Uri.parse(url);
        Uri baseUri = Uri.parse(base);
        // Example: a page on https with the base host and another path gives true; the same host
        // over http gives false because the schemes differ.
        return pageUri.getScheme() != null && pageUri.getHost() != null
                && pageUri.getScheme().equalsIgnoreCase(baseUri.getScheme())
                && pageUri.getHost().equalsIgnoreCase(baseUri.getHost());
    }

    /**
     * The error handlers replace a failed page with about:blank; when there is history behind it,
     * going back requests the failed page again, and otherwise the subscription URL is rebuilt
     * from scratch.
     */
    private void onRetryClick(View view) {
        if (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase("about:blank") && webView.canGoBack()) {
            progressView.showLoading(getString(R.string.please_wait));
            webView.goBack();
        } else {
            loadSubscriptionPage();
        }
    }

    /**
     * The WebView stays hidden behind the spinner until onPageFinished makes it visible again.
     */
    private void loadFreshUrl(String url) {
        progressView.showLoading(getString(R.string.please_wait));
        webView.setVisibility(View.GONE);
        webView.loadUrl(url);
        pendingReload = true;
    }

    /**
     * paymentStatus is only logged: both outcomes load the stored callback URL if there is one and
     * refresh the paid-user data.
     */
    private void notifyPaymentStatus(int paymentStatus) {
        // payment status -- 0 is success , 1 is failure
        Logger.log("fatal", "notifyPaymentStatus : " + paymentStatus);
        String callbackUrl = AppController.getAppConfig().getString("DEFAULT_STORE", "razor_pay_callback_url", "");
        if (!TextUtils.isEmpty(callbackUrl)) {
            loadFreshUrl(callbackUrl);
        }
        // Cleared even when it was empty, so a later result or recreation never loads the same
        // callback URL twice.
        AppController.getAppConfig().putString("DEFAULT_STORE", "razor_pay_callback_url", "");
        WebRequestUtils.loadPaidUserData(null);
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first; on the about:blank error page it closes the
        // activity instead of returning to the page that failed.
        boolean canGoBack = webView != null;
        canGoBack &= webView.canGoBack() && !webView.getUrl().equalsIgnoreCase("about:blank");
        if (canGoBack) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Example for buy_prints with coupon C: the /subscriptionsv1 path plus the web params, then
     * &pid=10002&coupon=C&mobile=…&appId=…, and last &token=…. A type that matches no branch gets
     * no path, only the trailing parameters.
     */
    private void loadSubscriptionPage() {
        progressView.showLoading(getString(R.string.please_wait));
        webView.setVisibility(View.GONE);
        StringBuilder url = new StringBuilder();
        if ("subscription_history".equals(type)) {
            url.append(ServerPaths.appendTalteniaWebParams("/plandetailv1")).append("&type=payment-histry");
        } else if ("subscription_linq".equals(type)) {
            url.append(ServerPaths.appendTalteniaWebParams("/subscriptionsv1")).append("&pid=10001");
            if (!TextUtils.isEmpty(coupon)) {
                url.append("&coupon=").append(coupon);
            }
        } else if ("subscription_reports".equals(type)) {
            url.append(ServerPaths.appendTalteniaWebParams("/subscriptionsv1")).append("&pid=10000");
            if (!TextUtils.isEmpty(coupon)) {
                url.append("&coupon=").append(coupon);
            }
        } else if ("view_sample_report".equals(type)) {
            url.append(ServerPaths.appendTalteniaWebParams("/plandetailv1")).append("&type=sample-report");
        } else if ("view_sample_qr".equals(type)) {
            url.append(ServerPaths.appendTalteniaWebParams("/plandetailv1")).append("&type=sample-qr");
        } else if ("buy_prints".equals(type)) {
            url.append(ServerPaths.appendTalteniaWebParams("/subscriptionsv1")).append("&pid=10002");
            if (!TextUtils.isEmpty(coupon)) {
                url.append("&coupon=").append(coupon);
            }
        }
        // mobile and appId are appended before the token is generated, so the token is computed
        // over them as well.
        url.append("&mobile=").append(DeviceLocale.getMobileNumber());
        url.append("&appId=").append(DeviceLocale.getAppId());

        // An empty token means the URL and headers both go out without it.
        String token = DeviceLocale.generateToken(url.toString());
        if (!TextUtils.isEmpty(token)) {
            url.append("&token=").append(token);
        }
        // the token is masked in the log
        Logger.log("fatal", "Url : " + (TextUtils.isEmpty(token) ? url : url.toString().replace(token, "***")));

        // Extra headers given to loadUrl go only with this request; pages reached later through
        // links do not carry them.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("version-code", String.valueOf(436));
        headers.put("version-name", "2.2.7");
        headers.put("package-name", "com.i2e1.taltenia");
        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        webView.loadUrl(url.toString(), headers);
    }

    /**
     * Must run before loadSubscriptionPage, which uses progressView and webView; onCreate keeps
     * that order. JavaScript is enabled because the page drives payments and navigation through
     * the bridge.
     */
    public void initViews() {
        setSupportActionBar((androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar));
        if ("subscription_history".equals(type)) {
            getSupportActionBar().setTitle(R.string.subscription_history);
        } else if ("subscription_linq".equals(type)) {
            getSupportActionBar().setTitle(R.string.subscription_taltenia_title);
        } else if ("subscription_reports".equals(type)) {
            getSupportActionBar().setTitle(R.string.subscription_reports);
        } else if ("view_sample_report".equals(type)) {
            getSupportActionBar().setTitle(R.string.view_sample_report);
        } else if ("view_sample_qr".equals(type)) {
            getSupportActionBar().setTitle(R.string.view_sample_qr);
        } else if ("buy_prints".equals(type)) {
            getSupportActionBar().setTitle(R.string.buy_prints);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        progressView = (CustomProgressBarView) findViewById(R.id.progressLayout);
        progressView.setAnalyticsOrigin("SubscriptionLinq");
        webView = (WebView) findViewById(R.id.webView);
        // The light grey background shows while the page loads, and onPageFinished removes it.
        webView.setBackgroundColor(0);
        webView.setBackgroundResource(R.color.light_grey);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new SubscriptionWebViewClient());
        // The bridge is exposed to every page this WebView loads, which is why the bridge methods
        // check isTalteniaPageLoaded before acting.
        webView.addJavascriptInterface(new JavaScriptBridge(), "Android");
    }

    /**
     * Tracks the current URL, reveals the view when a load finishes, decides which links stay
     * inside, and turns network failures into a retry prompt.
     */
    public class SubscriptionWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set at the start of a load, so bridge checks follow the page being loaded rather
            // than the one before it.
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            currentPageUrl = url;
            // Removes the grey loading background set in initViews.
            view.setBackground(null);
            view.setBackgroundColor(0);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);

            // scroll to the top once more after a short delay
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);

            progressView.hideMessage();
            // about:blank is what the error handlers load, so a finished blank page means a failed
            // request; for any other page, hideMessage alone removes the spinner.
            if ("about:blank".equalsIgnoreCase(url)) {
                progressView.showRetry(getString(R.string.something_went_wrong), retryClickListener);
            }
            // Clearing history here, after the fresh page has finished, leaves that page as the
            // first entry.
            if(pendingReload) {
                pendingReload = false;
                webView.clearHistory();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log("fatal", "shouldOverrideUrlLoading : " + url);
            // Links containing pageNotFoundUrl are swallowed. Empty links, and links that are
            // neither under the taltenia base nor http(s), go to an external app if one resolves, or
            // are dropped. Everything else loads here. Note that && binds tighter than ||.
            if (!url.contains(ServerPaths.pageNotFoundUrl)) {
                final Uri uri = Uri.parse(url);
                // Example: a tel: link is neither under the base nor a network URL, so it goes to
                // an ACTION_VIEW intent; an https link on another host is a network URL, so it
                // returns false and loads here.
                if (TextUtils.isEmpty(uri.toString()) || !uri.toString().startsWith(ServerPaths.getTalteniaWebUrl()) && !URLUtil.isNetworkUrl(uri.toString())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                } else {
                    return false;
                }
            }

            // true tells the WebView not to load the link, whether or not an external app was
            // started.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.log("fatal", "shouldOverrideUrlLoading : " + request.getUrl());
            // Same rules as the String overload, applied to the string form of the request URI.
            if (!("" + request.getUrl()).contains(ServerPaths.pageNotFoundUrl)) {
                final Uri uri = request.getUrl();
                if (TextUtils.isEmpty(uri.toString()) || !uri.toString().startsWith(ServerPaths.getTalteniaWebUrl()) && !URLUtil.isNetworkUrl(uri.toString())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
            // Only connect, host-lookup and timeout failures whose URL contains one of the three
            // host strings blank the page and show retry; other errors leave the WebView's own
            // error page in place.
            if ((errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT)
                    && (failingUrl.contains("i2e1.in") || failingUrl.contains("linq.app") || failingUrl.contains("taltenia.in"))) {
                view.loadUrl("about:blank");
                progressView.showRetry(getString(R.string.something_went_wrong), retryClickListener);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
            int errorCode = error.getErrorCode();
            // isForMainFrame keeps failed images or scripts from blanking the page, and the host
            // must equal one of the three names exactly, so a subdomain does not match.
            if (request.isForMainFrame() && (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT)
                    && ("i2e1.in".equalsIgnoreCase(request.getUrl().getHost()) ||
                    "linq.app".equalsIgnoreCase(request.getUrl().getHost()) || "taltenia.in".equalsIgnoreCase(request.getUrl().getHost()))) {
                view.loadUrl("about:blank");
                progressView.showRetry(getString(R.string.something_went_wrong), retryClickListener);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon in the toolbar goes through onBackPressed, so it steps back inside the
        // WebView before it closes the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openRazorpayCheckout(String callbackUrl, JSONObject object) {
        // Stored before checkout opens, because the result can arrive after the activity has been
        // recreated; onCreate keeps this value when it restores from saved state.
        AppController.getAppConfig().putString("DEFAULT_STORE", "razor_pay_callback_url", callbackUrl);
        final Checkout checkout = new Checkout.Builder()
                .setKeyId(ServerPaths.isTestMode() ? "YOUR_RAZORPAY_TEST_KEY_ID" : "YOUR_RAZORPAY_LIVE_KEY_ID")
                .setImage(R.drawable.live_logo)
                .build();
        try {
            // putting null removes these entries from the options
            object.put("key", null);
            object.put("callback_url", null);
            object.put("redirect", null);
            checkout.open(this, object);
        } catch (Exception e) {
            // Any failure, including one from open, is only logged; no checkout appears and the
            // stored callback URL stays.
            Logger.logFatal("Error in starting Razorpay Checkout" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        // A missing type leaves it empty, so the check below finishes the activity before any view
        // is set up.
        if (getIntent() != null && getIntent().getExtras() != null) {
            type = getIntent().getStringExtra("type");
            if(getIntent().hasExtra("coupon")){
                coupon = getIntent().getStringExtra("coupon");
            }
            if (getIntent().hasExtra("EXTRA_ORIGIN")) {
                origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            }
        }
        if(origin==null) {
            origin = "";
        }
        // saved_called is true only when the activity is recreated from a bundle written by
        // onSaveInstanceState. Then a stored callback URL is kept for the payment result, and
        // while one is stored the subscription page is not requested again.
        boolean saved_called = false;
        // onSaveInstanceState always writes true, so any recreation from a saved bundle sets this.
        if(savedInstanceState != null){
            saved_called = savedInstanceState.getBoolean("saved_called", false);
        }
        // Preloads checkout resources early, so a later openRazorpayCheckout call starts faster.
        Checkout.preload(this.getApplicationContext());
        if (!TextUtils.isEmpty(type)) {
            if ("subscription_history".equals(type)) {
                Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Subscription History");
                logPageView("subscription_history");
            } else if ("subscription_linq".equals(type)) {
                Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Subscription Insights");
                logPageView("subscription_linq");
            } else if ("subscription_reports".equals(type)) {
                Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Subscription Linqs");
                logPageView("subscription_reports");
            } else if ("view_sample_report".equals(type)) {
                Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Sample Report");
                logPageView("view_sample_report");
            } else if ("view_sample_qr".equals(type)) {
                Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Sample QR");
                logPageView("view_sample_qr");
            } else if ("buy_prints".equals(type)) {
                Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Buy Prints");
                logPageView("buy_prints");
            }
            initViews();
        } else {
            finish();
            return;
        }
        // Fresh start: a stale callback URL from an earlier session is cleared and the page loads.
        // Recreated with a stored URL: nothing loads here, and the payment result's
        // notifyPaymentStatus loads the callback page instead.
        if(!saved_called || TextUtils.isEmpty(AppController.getAppConfig().getString("DEFAULT_STORE", "razor_pay_callback_url", ""))) {
            AppController.getAppConfig().putString("DEFAULT_STORE", "razor_pay_callback_url", "");
            loadSubscriptionPage();
        }
    }

    /**
     * The type string is stored as both city and country on a LocationRecord, with origin as the
     * address, and is also used as the analytics event name with Origin attached.
     */
    private void logPageView(String intentSubscriptionHistory) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity(intentSubscriptionHistory);
        locationRecord.setCountry(intentSubscriptionHistory);
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("Origin", origin);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), dataMap);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear webview memory
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        // Success is reported as status 0, which loads the stored callback URL.
        Logger.logFatal("onPaymentSuccess : " + paymentData.getData().toString());
        notifyPaymentStatus(0);
    }

    @Override
    public void onPaymentError(int code, String s, PaymentData paymentData) {
        Logger.logFatal("onPaymentError code : " + code + " description : " + s + " data : " + paymentData.getData().toString());
        // With code 0 nothing loads, and the stored callback URL stays in app config until the
        // next payment result or fresh onCreate clears it.
        if (code != 0)
            notifyPaymentStatus(1);
    }

    /**
     * Methods are reached from page JavaScript as Android.name(...) and run on the WebView bridge
     * thread, not the UI thread.
     */
    public class JavaScriptBridge {

        @android.webkit.JavascriptInterface
        public void initPaymentFlow(String callbackUrl, String billDetailJson) {
            if (!isTalteniaPageLoaded()) {
                return;
            }
            try {
                Logger.logFatal("initPaymentFlow callBackUrl : " + callbackUrl + " json : " + billDetailJson);
                JSONObject billDetailJsonObject = new JSONObject(billDetailJson);
                openRazorpayCheckout(callbackUrl, billDetailJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void showToast(String toast) {
            if (!isTalteniaPageLoaded()) {
                return;
            }
            AppUtils.showToast(AppController.getInstance(), toast);
        }

        @android.webkit.JavascriptInterface
        public void showView(String viewType, String data) {
            Logger.log("fatal", "showView action : " + viewType + " data : " + data);
            if (!isTalteniaPageLoaded()) {
                return;
            }
            Intent intent;
            if ("performance_reports".equals(viewType)) {
                intent = new Intent(SubscriptionActivity.this, PerformanceReportsActivity.class);
                startActivity(intent);
            } else if ("add_location".equals(viewType)) {
                intent = new Intent(SubscriptionActivity.this, AddNewOutletActivity.class);
                intent.putExtra("EXTRA_ORIGIN", "SubscriptionLinq");
                startActivity(intent);
            } else if ("subscription_plan".equals(viewType)) {
                intent = new Intent(SubscriptionActivity.this, SubscriptionPlanActivity.class);
                startActivity(intent);
            } else if ("view_invoice".equals(viewType)) {
                if (URLUtil.isNetworkUrl(data)) {
                    AppUtils.openWebPage(SubscriptionActivity.this, data);
                }
            } else if ("sample_report".equals(viewType)) {
                intent = new Intent(SubscriptionActivity.this, SubscriptionActivity.class);
                intent.putExtra("type", "view_sample_report");
                startActivity(intent);
            } else if ("sample_qr".equals(viewType)) {
                intent = new Intent(SubscriptionActivity.this, SubscriptionActivity.class);
                intent.putExtra("type", "view_sample_qr");
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public int getAppVersion() {
            return 436;
        }

        @android.webkit.JavascriptInterface
        public void closeWebPage() {
            Logger.log("fatal", "closeWebPage called");
            if (!isTalteniaPageLoaded()) {
                return;
            }
            finish();
        }

        @android.webkit.JavascriptInterface
        public void closeWebPage(int status) {
            Logger.log("fatal", "closeWebPage status : " + status);
            if (!isTalteniaPageLoaded()) {
                return;
            }
            Intent intent;
            if (status == 1) {
                if ("subscription_linq".equals(type)) {
                    intent = new Intent(SubscriptionActivity.this, AddNewOutletActivity.class);
                    intent.putExtra("EXTRA_ORIGIN", "SubscriptionLinq");
                    startActivity(intent);
                } else if ("subscription_reports".equals(type)) {
                    intent = new Intent(SubscriptionActivity.this, PerformanceReportsActivity.class);
                    startActivity(intent);
                } else if ("buy_prints".equals(type)) {
                    intent = new Intent(SubscriptionActivity.this, SubscriptionPlanActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                intent = new Intent(SubscriptionActivity.this, SubscriptionPlanActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("saved_called", true);
    }
}
