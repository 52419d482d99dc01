/*
 * Shows a web page passed in the intent inside a WebView, with a progress view covering it until a
 * page finishes. loadMainUrl builds the address and adds the user's mobile number, app id and an
 * auth token for a fixed set of https hosts. LinkWebViewClient keeps same-host navigation in the
 * view and hands other links to the app's web page handler or to another app. It also turns
 * connectivity failures into a retry prompt that calls loadMainUrl again. JsBridge lets page
 * scripts read the view size and app version, close the screen and show toasts.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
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

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomProgressBarView;

import java.util.HashMap;

public class NotificationWebViewActivity extends BaseActivity {

  private WebView webView;
  private String url;
  private String title;
  private CustomProgressBarView progressView;

  private String origin = "";

  /**
   * Shared by both retry prompts; it rebuilds the address from url, so the parameters and token
   * are fetched again.
   */
  View.OnClickListener retryListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      loadMainUrl();
    }
  };
  /**
   * Authority of the last finished page, such as site.example or site.example:8443. It stays empty
   * until a page finishes or when parsing fails, and while empty every link is sent outside the
   * view.
   */
  private String baseHost = "";

  private void initialLoad() {
    loadMainUrl();
  }

  private void loadMainUrl() {
    Logger.log("fatal", "mainUrl : " + url);
    Logger.log("fatal", "width : " + webView.getMeasuredWidth() + " height : " + webView.getMeasuredHeight());
    // Shown again in onPageFinished, so during the load the user sees only the progress view.
    webView.setVisibility(View.INVISIBLE);
    progressView.showLoading(getString(R.string.msg_loading));
    StringBuilder updatedUrl = new StringBuilder(url);

    // Add the user's mobile number, app id and token for the app's own hosts over https
    Uri urlUri = Uri.parse(url);
    Logger.log("fatal", "mainUrl host : " + urlUri.getHost());
    if ("https".equalsIgnoreCase(urlUri.getScheme()) &&
        ("portal.example".equalsIgnoreCase(urlUri.getHost()) ||
        "site.example".equalsIgnoreCase(urlUri.getHost()) ||
        "web.example".equalsIgnoreCase(urlUri.getHost()) ||
        "www.portal.example".equalsIgnoreCase(urlUri.getHost()) ||
        "www.site.example".equalsIgnoreCase(urlUri.getHost()) ||
        "www.web.example".equalsIgnoreCase(urlUri.getHost()))) {
      if (url.contains("?")) {
        updatedUrl.append("&mobile=");
        updatedUrl.append(session.getPhoneNumber());
      } else {
        updatedUrl.append("?mobile=");
        updatedUrl.append(session.getPhoneNumber());
      }

      updatedUrl.append("&appId=");
      updatedUrl.append(session.getUuid());

      // The token is requested for the address built so far, mobile and appId included, and is
      // appended only when non-empty.
      String token = session.getAuthToken(updatedUrl.toString());
      if (!TextUtils.isEmpty(token)) {
        updatedUrl.append("&token=");
        updatedUrl.append(token);
      }
    }
    // The query carries the token and mobile number, so it is left out of the log
    Logger.log("fatal", "mainUrl updated : " + Uri.parse(updatedUrl.toString()).buildUpon().clearQuery().build());
    webView.loadUrl(updatedUrl.toString());
  }

  private void updateBaseHost() {
    try {
      if(!TextUtils.isEmpty(webView.getUrl())) {

        Uri uri = Uri.parse(webView.getUrl());
        // Host with any port and user info as written in the address; an exception here resets
        // baseHost to empty.
        baseHost = uri.getEncodedAuthority();
        if (!TextUtils.isEmpty(baseHost)) {
          baseHost = baseHost.replace("https://", "");
          baseHost = baseHost.replace("http://", "");
        }

        Logger.logFatal("mLastUrl : " + baseHost);
      }
    } catch (Exception e) {
      baseHost = "";
    }
  }

  /**
   * Navigation and error policy for the page. Each request-based overload is called on newer
   * platform versions and its string-based twin on older ones, and both apply the same rules.
   */
  public class LinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Logger.logFatal("shouldOverrideUrlLoading getOriginalUrl : " + view.getOriginalUrl());
      Logger.logFatal("shouldOverrideUrlLoading getUrl : " + view.getUrl());
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Logger.logFatal("shouldOverrideUrlLoading requestUrl : " + request.getUrl());
      }

      // Let the WebView load the page itself while the progress view is shown
      if (progressView.getVisibility() == View.VISIBLE) {
        return false;
      }

      String url = "" + request.getUrl();
      // Error and not-found page addresses are swallowed: returning true cancels the load and
      // nothing else opens.
      boolean isErrorPage = url.contains(UrlHelper.errorPagesUrl) || url.contains(UrlHelper.pageNotFoundUrl);
      if (isErrorPage) {
        return true;
      }

      Uri uri = request.getUrl();
      // Loads in the view only when the scheme contains "http" and the full address contains
      // baseHost as a substring; anything else is consumed here and opened elsewhere.
      if (!TextUtils.isEmpty(uri.toString()) && !TextUtils.isEmpty(uri.getScheme())
          && uri.getScheme().contains("http")
          && !TextUtils.isEmpty(baseHost) && uri.toString().contains(baseHost)) {
        return false;
      } else {
        // Open http/https urls through the app's web page handler
        if (URLUtil.isNetworkUrl(uri.toString())) {
          AppUtils.openWebPage(NotificationWebViewActivity.this, uri.toString());
        } else {
          // Non-network schemes such as tel: or mailto: go to whichever app handles them; with no
          // handler the link is dropped.
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
          }
        }

        return true;
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clearing the background drawable lets the transparent colour show what lies behind the
      // view.
      view.setBackground(null);
      view.setBackgroundColor(Color.TRANSPARENT);
      view.scrollTo(0, 0);
      view.setVisibility(View.VISIBLE);

      // Scroll to top again in 300 ms
      view.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (webView != null) {
            webView.scrollTo(0, 0);
          }
        }
      }, 300);
      progressView.hideMessage();
      // Updated on every finished page, so after a redirect to another host, later links are
      // judged against the new host.
      updateBaseHost();

      // about:blank is what both onReceivedError methods load after a connectivity failure, which
      // is how this check sees that failure.
      if ("about:blank".equalsIgnoreCase(url)) {
        //if actual url is about:blank web page didn't load properly
        progressView.showRetry(getString(R.string.msg_no_internet), retryListener);
      }

      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
      int errorCode = error.getErrorCode();
      // Only main-frame failures count, so a failing image or script leaves the page shown; the
      // hosts must match one of three exactly, ignoring case.
      if (request.isForMainFrame() && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT)) {//handle only connectivity errors in webview
        if ("network.example".equalsIgnoreCase(request.getUrl().getHost()) || "site.example".equalsIgnoreCase(request.getUrl().getHost()) || "web.example".equalsIgnoreCase(request.getUrl().getHost())) {
          view.loadUrl("about:blank");
          progressView.showRetry(getString(R.string.msg_no_internet), retryListener);
        }
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
      Logger.logFatal("shouldOverrideUrlLoading getOriginalUrl : " + view.getOriginalUrl());
      Logger.logFatal("shouldOverrideUrlLoading getUrl : " + view.getUrl());
      Logger.logFatal("shouldOverrideUrlLoading requestUrl : " + urlNewString);

      if (progressView.getVisibility() == View.VISIBLE) {
        return false;
      }
      boolean isErrorPage = urlNewString.contains(UrlHelper.errorPagesUrl) || urlNewString.contains(UrlHelper.pageNotFoundUrl);
      if (isErrorPage) {
        return true;
      }

      Uri uri = Uri.parse(urlNewString);

      if (!TextUtils.isEmpty(uri.toString()) && !TextUtils.isEmpty(uri.getScheme())
          && uri.getScheme().contains("http")
          && !TextUtils.isEmpty(baseHost) && uri.toString().contains(baseHost)) {
        return false;
      } else {
        // Open http/https urls through the app's web page handler
        if (URLUtil.isNetworkUrl(uri.toString())) {
          AppUtils.openWebPage(NotificationWebViewActivity.this, uri.toString());
        } else {
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
          }
        }

        return true;
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
      if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {//handle only connectivity errors in webview
        // This older overload has no main-frame flag and matches the hosts as substrings anywhere
        // in the failing address.
        if (failingUrl.contains("network.example") || failingUrl.contains("site.example") || failingUrl.contains("web.example")) {
          view.loadUrl("about:blank");
          progressView.showRetry(getString(R.string.msg_no_internet), retryListener);
        }
      }
    }
  }

  /**
   * Exposed to page scripts as window.Android; the platform calls these methods on a background
   * thread, not the UI thread.
   */
  public class JsBridge {

    @JavascriptInterface
    public int getWebViewWidth() {
      // Measured size in pixels, 0 before the view has been measured.
      return webView.getMeasuredWidth();
    }

    @JavascriptInterface
    public int getWebViewHeight() {
      return webView.getMeasuredHeight();
    }

    @JavascriptInterface
    public int getAppVersion() {
      // Constant value; nothing is read from package info.
      return 436;
    }

    @JavascriptInterface
    public void closeWebPage() {
      Logger.log("fatal", "closeWebPage called");
      finish();
    }

    @JavascriptInterface
    public void showToast(String message) {
      // Uses the application context rather than this activity.
      AppUtils.showToast(AppController.getInstance(), message);
    }

  }

  public void setupWebView() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // An empty or missing title falls back to the app name.
    if (!TextUtils.isEmpty(title)) {
      getSupportActionBar().setTitle(title);
    } else {
      getSupportActionBar().setTitle(R.string.app_name);
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black);
    progressView = findViewById(R.id.progress_view);
    progressView.setAnalyticsOrigin(origin);

    webView = findViewById(R.id.web_view);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setBackgroundResource(R.color.transparent);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
    webView.getSettings().setAllowFileAccess(true);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(false);
    webView.setWebViewClient(new LinkWebViewClient());
    // Registered before the first load, so the first page's scripts can already reach the bridge.
    webView.addJavascriptInterface(new JsBridge(), "Android");
    // The first load is posted to the view's queue, so it runs after onCreate returns rather than
    // inside it.
    webView.post(new Runnable() {
      @Override
      public void run() {
        initialLoad();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_web_view);

    url = getIntent().getStringExtra("url");
    title = getIntent().getStringExtra("title");

    // origin ends up empty rather than null when the extra is missing or null, before
    // progressView.setAnalyticsOrigin receives it.
    if (getIntent().hasExtra("EXTRA_ORIGIN")) {
      origin = getIntent().getStringExtra("EXTRA_ORIGIN");
    }
    if (origin == null) {
      origin = "";
    }

    HashMap<String, String> attrs = new HashMap<>();
    attrs.put("url", url);
    attrs.put("title", title);
    // Logged once per creation with the raw intent url, before any parameters are added.
    Analytics.getInstance(AppController.getInstance()).logEvent("WebPage_Open", attrs);

    setupWebView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {

      finish();

      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears history and the cache, disk files included, and loads a blank page on the way out.
    if (webView != null) {
      webView.clearHistory();
      webView.clearCache(true);
      webView.loadUrl("about:blank");
    }
  }
}
