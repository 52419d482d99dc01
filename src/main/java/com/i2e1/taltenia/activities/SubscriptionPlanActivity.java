/*
 * Shows the subscription plan web page in a WebView and connects it to Razorpay checkout. onCreate
 * sets up the views and loads the plan page, or restores a saved WebView state. The page then
 * drives the native side through the "Android" JavaScript bridge, which can open native screens,
 * close or restart this screen, or start a payment. Before checkout, the page's callback URL is
 * stored in the app config under "razor_pay_callback_url". The payment success or error callback
 * reads it back, loads it in the WebView, clears it and refreshes paid-user data.
 * PlanWebViewClient keeps links on the app's web host inside the WebView, hands other links to
 * external apps, and replaces some network failures with a blank page and a retry prompt.
 */
package com.i2e1.taltenia.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ServerPaths;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionPlanActivity extends BaseActivity implements PaymentResultWithDataListener {
    private WebView webView;
    private CustomProgressBarView progressView;
    /**
     * Set after a payment callback URL is loaded so that the next onPageFinished clears WebView
     * history; it is reset there, so only one clear happens per callback load.
     */
    private boolean pendingHistoryClear = false;

    /**
     * One listener is shared by every retry prompt, whether it comes from onPageFinished or from
     * either onReceivedError overload.
     */
    View.OnClickListener retryListener = v -> onRetryClick(v);

    /**
     * The error handlers load about:blank over the failed page. If that placeholder is showing and
     * there is history, going back reloads the page that failed. Otherwise the plan page is
     * fetched fresh with type "plandetail".
     */
    private void onRetryClick(View view) {
        if (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase("about:blank") && webView.canGoBack()) {
            progressView.showLoading(getString(R.string.please_wait));
            webView.goBack();
        } else {
            loadPlanDetail("plandetail");
        }
    }

    /**
     * The WebView stays hidden behind the loading view until onPageFinished makes it visible
     * again.
     */
    private void loadCallbackUrl(String callBackUrl) {
        progressView.showLoading(getString(R.string.please_wait));
        webView.setVisibility(View.GONE);
        webView.loadUrl(callBackUrl);
        pendingHistoryClear = true;

    }

    /**
     * The status is only logged: success (0) and error (1) take the same path.
     */
    private void notifyPaymentStatus(int status) {

        Logger.log("fatal", "notifyPaymentStatus : " + status);

        String callbackUrl = AppController.getAppConfig().getString("DEFAULT_STORE", "razor_pay_callback_url", "");
        // If no URL was stored, nothing is loaded and the WebView keeps its current page.
        if (!TextUtils.isEmpty(callbackUrl)) {
            loadCallbackUrl(callbackUrl);
        }

        // Clearing after use means a second payment callback for the same checkout loads nothing.
        AppController.getAppConfig().putString("DEFAULT_STORE", "razor_pay_callback_url", "");
        WebRequestUtils.loadPaidUserData(null);


    }

    /**
     * The WebView is hidden until onPageFinished shows it. Example: with type "plandetail", the
     * URL ends in "&mobile=<number>&appId=<id>&type=plandetail&token=<token>".
     */
    private void loadPlanDetail(String type) {
        progressView.showLoading(getString(R.string.please_wait));
        webView.setVisibility(View.GONE);
        StringBuilder url = new StringBuilder().append(ServerPaths.buildUrl("/plandetailv1"));
        url.append("&mobile=").append(DeviceLocale.getMobileNumber());
        url.append("&appId=").append(DeviceLocale.getAppId());
        url.append("&type=").append(type);
        // The token is generated from the URL as it stands before the token is appended, so it
        // covers mobile, appId and type but not itself.
        String token = DeviceLocale.generateToken(url.toString());
        if (!TextUtils.isEmpty(token)) {
            url.append("&token=").append(token);
        }
        // The token is masked so that it never reaches the log
        String loggedUrl = TextUtils.isEmpty(token) ? url.toString() : url.toString().replace(token, "****");
        Logger.log("fatal", "Url : " + loggedUrl);
        // WebView sends these extra headers only with this load request, not with later
        // navigations made inside the page.
        Map<String, String> headers = new HashMap<>();

        // The hard-coded version code matches the value that JsBridge.getAppVersion reports to the
        // page.
        headers.put("version-code", String.valueOf(436));
        headers.put("version-name", "2.2.7");
        headers.put("package-name", "com.i2e1.taltenia");

        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        webView.loadUrl(url.toString(), headers);
    }

    /**
     * onCreate calls this before any load, so that webView and progressView are set by the time
     * other methods use them.
     */
    public void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        progressView = findViewById(R.id.custom_progress);
        progressView.setAnalyticsOrigin("SubscriptionPlans");

        webView = findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // This white background shows while loading. onPageFinished removes it and makes the view
        // transparent.
        webView.setBackgroundResource(R.color.color_white);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both for the plan page and for the "Android" bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        String cachePath = AppController.getInstance().getCacheDir().getPath();
        webSettings.setAppCachePath(cachePath);
        webSettings.setAllowFileAccess(true);

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new PlanWebViewClient());
        // Page scripts reach JsBridge as window.Android. Only its methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(new JsBridge(), "Android");


    }

    /**
     * The callback URL is stored before checkout opens so that notifyPaymentStatus can find it
     * when the payment result arrives. The checkout key is picked by ServerPaths.isTestMode().
     */
    public void startRazorpayCheckout(String callbackUrl, JSONObject options) {
        AppController.getAppConfig().putString("DEFAULT_STORE", "razor_pay_callback_url", callbackUrl);

        String key = ServerPaths.isTestMode() ? "rzp_test_YOUR_KEY_ID" : "rzp_live_YOUR_KEY_ID";

        final Checkout co = new Checkout.Builder().
                setKeyId(key).setImage(R.drawable.ic_app_icon).
                build();

        try {
            // With org.json, putting null removes the mapping, so any key, callback_url or
            // redirect sent by the page is dropped and the key set on the builder stands.
            options.put("key", null);
            options.put("callback_url", null);
            options.put("redirect", null);
            co.open(this, options);

        } catch (Exception e) {
            // If opening fails, the error is only logged and the stored callback URL stays set.
            Logger.logFatal("Error in starting Razorpay Checkout" + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        boolean flag = webView != null;
        // Back moves through WebView history, except on the about:blank placeholder, which closes
        // the screen instead. After a callback URL loads, history is cleared, so back then closes
        // the screen.
        if (flag & (webView.canGoBack() && !webView.getUrl().equalsIgnoreCase("about:blank"))) {
            webView.goBack();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcription_plan);

        // "saved_called" is true only after onSaveInstanceState. A recreated activity therefore
        // skips screen tracking and restores the saved WebView state, loading the plan page only
        // if nothing can be restored.
        boolean savedCalled = (savedInstanceState != null) ? savedInstanceState.getBoolean("saved_called", false) : false;

        // Checkout is preloaded here so that it is ready before the page can call initPaymentFlow.
        Checkout.preload(getApplicationContext());
        setupViews();
        if (!savedCalled) {
            Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Subscription Plan");
            // A fresh start drops any callback URL left from an earlier session, so a payment
            // result only loads a URL stored during this screen's life.
            AppController.getAppConfig().putString("DEFAULT_STORE", "razor_pay_callback_url", "");
            loadPlanDetail("plandetail");
        } else if (webView.restoreState(savedInstanceState) == null) {
            loadPlanDetail("plandetail");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.razor_pay_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // History and the cache, including disk files (true), are cleared, and the page is
            // replaced with a blank one.
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The close icon in the toolbar acts like back, so it can step back through WebView
        // history before it closes the screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.razor_pay_menu_subs_detail) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("type", "subscription_history");
            intent.putExtra("EXTRA_ORIGIN", "SubscriptionPlans");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPaymentError(int code, String description, PaymentData paymentData) {
        Logger.logFatal("onPaymentError code : " + code + " description : " + description + " data : " + paymentData.getData().toString());

        // Code 0 is logged and otherwise ignored. Any other code loads the stored callback URL,
        // just as a success does.
        if (code != 0) {
            notifyPaymentStatus(1);
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData) {
        Logger.logFatal("onPaymentSuccess : " + paymentData.getData().toString());
        notifyPaymentStatus(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This flag, together with the saved WebView state, makes onCreate restore the page
        // instead of reloading it.
        outState.putBoolean("saved_called", true);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Each of onReceivedError and shouldOverrideUrlLoading has a request-based overload and an
     * older deprecated one. Each pair applies the same logic, so behaviour matches across API
     * levels.
     */
    public class PlanWebViewClient extends WebViewClient {

        private boolean isAppWebUrl(Uri uri) {
            String base = ServerPaths.getTalteniaWebUrl();
            if (uri == null || TextUtils.isEmpty(base) || !uri.toString().startsWith(base)) {
                return false;
            }
            String baseHost = Uri.parse(base).getHost();
            return baseHost != null && baseHost.equalsIgnoreCase(uri.getHost());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This undoes the white loading background set in setupViews.
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);

            // The scroll to the top is repeated 300 ms later. webView is checked first because
            // this may run after the activity is gone.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);

            progressView.hideMessage();
            // about:blank is the placeholder loaded by the error handlers, so finishing it shows
            // the retry prompt.
            if ("about:blank".equalsIgnoreCase(url)) {
                progressView.showRetry(getString(R.string.failed_to_load_page_retry), retryListener);
            }

            // Clearing only after the callback page has finished leaves that page as the only
            // history entry.
            if (pendingHistoryClear) {
                pendingHistoryClear = false;
                webView.clearHistory();
            }

            super.onPageFinished(view, url);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
            int errorCode = error.getErrorCode();
            // Only main-frame host-lookup, connect or timeout failures on these three exact hosts
            // get the blank page and retry. All other errors are only logged.
            if (request.isForMainFrame() && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT)) {
                if ("host-one.example".equalsIgnoreCase(request.getUrl().getHost())
                        || "host-two.example".equalsIgnoreCase(request.getUrl().getHost())
                        || "host-three.example".equalsIgnoreCase(request.getUrl().getHost())) {

                    view.loadUrl("about:blank");
                    progressView.showRetry(getString(R.string.failed_to_load_page_retry), retryListener);

                }
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.log("fatal", "shouldOverrideUrlLoading : " + request.getUrl());

            // URLs containing ServerPaths.appUrlMarker are consumed (true) with no action. Network
            // URLs on the app's web host return false so the WebView loads them. Anything else
            // goes to an external app if one can handle it, and is otherwise dropped.
            String url = request.getUrl() + "";
            if (!url.contains(ServerPaths.appUrlMarker)) {
                Uri url2 = request.getUrl();
                if (!TextUtils.isEmpty(url2.toString())
                        && URLUtil.isNetworkUrl(url2.toString())
                        && isAppWebUrl(url2)) {
                    return false;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, url2);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
            // No main-frame check is made here. Because the hosts are matched as substrings, a
            // failing URL that has one of these names anywhere, even in its path or query, also
            // triggers the retry.
            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                if (failingUrl.contains("host-one.example") || failingUrl.contains("host-two.example") || failingUrl.contains("host-three.example")) {

                    view.loadUrl("about:blank");
                    progressView.showRetry(getString(R.string.failed_to_load_page_retry), retryListener);

                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log("fatal", "shouldOverrideUrlLoading : " + url);

            // Same routing as the request-based overload: marker URLs are consumed, app web host
            // URLs stay in the WebView, and other URLs go to external apps when one can handle
            // them.
            if (!url.contains(ServerPaths.appUrlMarker)) {
                Uri url2 = Uri.parse(url);
                if (!TextUtils.isEmpty(url2.toString())
                        && URLUtil.isNetworkUrl(url2.toString())
                        && isAppWebUrl(url2)) {
                    return false;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, url2);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }

    }

    public class JsBridge {
        @JavascriptInterface
        public void closeWebPage() {
            Logger.log("fatal", "closeWebPage called");
            finish();

        }

        /**
         * The status is only logged. The screen is restarted as a fresh instance, which reloads
         * the plan page and resets the stored callback URL.
         */
        @JavascriptInterface
        public void closeWebPage(int status) {
            Logger.log("fatal", "closeWebPage status : " + status);

            Intent intent = new Intent(SubscriptionPlanActivity.this, SubscriptionPlanActivity.class);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void initPaymentFlow(String callBackUrl, String json) {
            // If the JSON is invalid, the stack trace is printed and no checkout starts.
            try {
                Logger.logFatal("initPaymentFlow callBackUrl : " + callBackUrl + " json : " + json);
                startRazorpayCheckout(callBackUrl, new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public int getAppVersion() {
            return 436;
        }

        @JavascriptInterface
        public void showToast(String message) {
            AppUtils.showToast(AppController.getInstance(), message);
        }

        /**
         * The name picks the screen to open, and unknown names are ignored. For "view_invoice",
         * data is opened only if it is a network URL. "subscription_plan" restarts this screen the
         * same way closeWebPage(int) does.
         */
        @JavascriptInterface
        public void showView(String name, String data) {
            Logger.log("fatal", "showView action : " + name + " data : " + data);
            Intent intent;
            if ("performance_reports".equals(name)) {
                intent = new Intent(SubscriptionPlanActivity.this, PerformanceReportsActivity.class);
                startActivity(intent);
            } else if ("add_location".equals(name)) {
                intent = new Intent(SubscriptionPlanActivity.this, AddNewOutletActivity.class);
                intent.putExtra("EXTRA_ORIGIN", "SubscriptionLinq");
                startActivity(intent);

            } else if ("subscription_plan".equals(name)) {
                intent = new Intent(SubscriptionPlanActivity.this, SubscriptionPlanActivity.class);
                startActivity(intent);
                finish();
            } else if ("view_invoice".equals(name)) {
                if (URLUtil.isNetworkUrl(data)) {
                    AppUtils.openWebPage(SubscriptionPlanActivity.this, data);
                }
            } else if ("sample_report".equals(name)) {
                intent = new Intent(SubscriptionPlanActivity.this, SubscriptionActivity.class);
                intent.putExtra("type", "view_sample_report");
                intent.putExtra("EXTRA_ORIGIN", "SubscriptionPlans");
                startActivity(intent);
            } else if ("sample_qr".equals(name)) {
                intent = new Intent(SubscriptionPlanActivity.this, SubscriptionActivity.class);
                intent.putExtra("type", "view_sample_qr");
                intent.putExtra("EXTRA_ORIGIN", "SubscriptionPlans");
                startActivity(intent);
            }

        }


    }
}
