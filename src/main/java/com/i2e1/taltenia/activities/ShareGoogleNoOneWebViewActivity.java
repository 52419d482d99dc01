/*
 * Shows one web page for the currently selected shop listing in a WebView and lets that page's
 * script start a share flow. onCreate reads the url, title and origin extras, then builds the
 * toolbar and WebView in setupWebView. It then observes the listing LiveData, and every emitted
 * listing calls loadMainUrl, which builds the page URL from the listing id when no url extra was
 * given and adds mobile, appId and token parameters for the app's own hosts. PageWebViewClient
 * shows the page once it finishes loading, replaces it with a blank page and a retry prompt on
 * network failures, keeps same-host links inside the WebView and sends all other links outside.
 * JavascriptBridge, exposed to the page as "Android", reports sizes, closes the screen, shows
 * toasts and starts the share card.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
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
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ShareCard2;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGoogleNoOneWebViewActivity extends BaseActivity {

    /**
     * Analytics origin from EXTRA_ORIGIN, never null after onCreate; it is reused as "parent" in
     * the share params and as the address of the share location record.
     */
    private String origin = "";
    private ListingViewModel viewModel;
    private CustomProgressBarView progressView;
    private WebView webView;
    private String pageTitle;
    /**
     * Held in a field so the same observer instance is registered; every listing emission,
     * including the first, reloads the page.
     */
    private Observer<Shop> linqObserver = listObj -> refreshOnLinqChange(listObj);
    /**
     * Comes from the "url" extra; when that is empty, it is built once on the first load from the
     * listing id and then kept, so later reloads reuse the same page even if the listing changes.
     */
    private String mainUrl;

    private void refreshOnLinqChange(Shop listObj) {
        // The emitted listing is not used here; loadMainUrl reads the listing from the view model
        // instead.
        loadMainUrl();
    }

    private void loadMainUrl() {
        if(TextUtils.isEmpty(mainUrl)) {
            // Needs a listing value in the view model; this path is reached from the observer
            // after a listing has been emitted, or from retry.
            mainUrl = UrlHelper.onServer("https://www.shop.example/google_pe_no_1?linqId=" + viewModel.getListingValue().getId());
        }
        Logger.log("fatal", "mainUrl : " + mainUrl);
        Logger.log("fatal", "width : " + webView.getMeasuredWidth() + " height : " + webView.getMeasuredHeight());
        // The WebView stays hidden behind the loading overlay until onPageFinished shows it; while
        // the overlay is visible, shouldOverrideUrlLoading keeps every navigation in the WebView.
        webView.setVisibility(View.INVISIBLE);
        progressView.showLoading(getString(R.string.txt_loading));
        StringBuilder newUrl = new StringBuilder(mainUrl);
        // Parsed from the bare mainUrl, so the host check and the log below see the URL without
        // the added parameters.
        Uri uri = Uri.parse(mainUrl);
        Logger.log("fatal", "mainUrl host : " + uri.getHost());
        // Parameters are added only when the host matches one of the app hosts after server
        // mapping; any other URL is loaded unchanged.
        if (isOwnHost(uri.getHost(), "biz.example") || isOwnHost(uri.getHost(), "app.example") || isOwnHost(uri.getHost(), "shop.example") || isOwnHost(uri.getHost(), "dev.shop.example")
                || isOwnHost(uri.getHost(), "www.biz.example") || isOwnHost(uri.getHost(), "www.app.example") || isOwnHost(uri.getHost(), "www.shop.example") || isOwnHost(uri.getHost(), "dev.shop.example")) {
            if (mainUrl.contains("?")) {
                newUrl.append("&");
                newUrl.append("mobile");
                newUrl.append("=");
                newUrl.append(DeviceLocale.getMobile());
            } else {
                newUrl.append("?");
                newUrl.append("mobile");
                newUrl.append("=");
                newUrl.append(DeviceLocale.getMobile());
            }
            // A plain "&" is always correct here because the mobile parameter was just added.
            newUrl.append("&");
            newUrl.append("appId");
            newUrl.append("=");
            newUrl.append(DeviceLocale.getAppId());
            // The token is generated over the whole URL including mobile and appId, so it must
            // come after them; it is added only when non-empty.
            String enUrl = DeviceLocale.generateToken(newUrl.toString());
            if (!TextUtils.isEmpty(enUrl)) {
                newUrl.append("&");
                newUrl.append("token");
                newUrl.append("=");
                newUrl.append(enUrl);
            }
        }
        // the mobile number and token are kept out of the log
        Logger.log("fatal", "mainUrl updated : " + uri.getHost() + uri.getPath());
        webView.loadUrl(newUrl.toString());
    }

    /** Whether host is the given web host of the app, as the server setting gives it. */
    private static boolean isOwnHost(String host, String ownHost) {
        // A null host argument yields false, because equalsIgnoreCase returns false for null.
        return Uri.parse(UrlHelper.onServer("https://" + ownHost)).getHost().equalsIgnoreCase(host);
    }

    /**
     * True only when the WebView has a current URL and both hosts match ignoring case; a null on
     * either side gives false, so such links are handed off outside.
     */
    private static boolean isSameHost(WebView view, Uri uri) {
        String current = view.getUrl();
        return current != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(current).getHost());
    }

    /**
     * Stays empty until a page has finished loading; while it is empty, no link is kept inside the
     * WebView.
     */
    private String mLastUrl = "";
    // Keeps the current page's URL up to its path, without the scheme, so links within that site stay in the WebView
    private void updateLastUrl(){
        try{
            if(!TextUtils.isEmpty(webView.getUrl())){
                Uri asd = Uri.parse(webView.getUrl());
                int index = -1;
                if(!TextUtils.isEmpty(asd.getPath())){
                    index = webView.getUrl().indexOf(asd.getPath());
                }
                mLastUrl = webView.getUrl().substring(0, index);

                if(!TextUtils.isEmpty(mLastUrl)){
                    mLastUrl = mLastUrl.replace("https://","");
                    mLastUrl = mLastUrl.replace("http://","");
                }
                Logger.logFatal("mLastUrl : " + mLastUrl);
            }
        }catch (Exception e){
            // Any failure while parsing resets it to empty, which stops links from being followed
            // inside the WebView.
            mLastUrl = "";
        }
    }

    /**
     * Controls loading for the single WebView, using progressView visibility and mLastUrl as
     * shared state with the activity.
     */
    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            view.setBackground(null);
            view.setBackgroundColor(Color.TRANSPARENT);
            // The page is scrolled to the top now and again 300 ms later, after it has had more
            // time to lay out.
            view.scrollTo(0,0);
            view.setVisibility(View.VISIBLE);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        webView.scrollTo(0, 0);
                    }
                }
            }, 300);
            // Hiding the overlay also lets shouldOverrideUrlLoading start deciding where links go.
            progressView.hideMessage();
            updateLastUrl();
            // The error handlers load about:blank, so when that page finishes, the retry prompt is
            // shown again after hideMessage above has cleared it.
            if("about:blank".equalsIgnoreCase(url)){
                progressView.showRetry(getString(R.string.txt_internet_error_message), retryClickListener);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.log("fatal","onReceivedError : " + error.getErrorCode() + " description : "+error.getDescription() + " failingUrl : " + request.getUrl());
            // The page is replaced only on main-frame host lookup, connect or timeout failures for
            // these three hosts; failed subresources and other errors leave the page as it is.
            if(request.isForMainFrame() && (error.getErrorCode() == ERROR_HOST_LOOKUP || error.getErrorCode() == ERROR_CONNECT || error.getErrorCode() == ERROR_TIMEOUT) && ("portal.example".equalsIgnoreCase(request.getUrl().getHost()) || "app.example".equalsIgnoreCase(request.getUrl().getHost()) || "shop.example".equalsIgnoreCase(request.getUrl().getHost()))) {
                // Loading the blank page leads to onPageFinished with "about:blank", which shows
                // the retry prompt again.
                view.loadUrl("about:blank");
                progressView.showRetry(getString(R.string.txt_internet_error_message), retryClickListener);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Logger.logFatal("shouldOverrideUrlLoading getOriginalUrl : "+view.getOriginalUrl());
            Logger.logFatal("shouldOverrideUrlLoading getUrl : "+view.getUrl());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger.logFatal("shouldOverrideUrlLoading requestUrl : " + request.getUrl());
            }
            // While the loading overlay is up, all navigations, such as redirects during the first
            // load, stay in the WebView.
            if(progressView.getVisibility() == View.VISIBLE){
                return false;
            }

            // Returning true cancels navigation to error or not-found pages without opening
            // anything else.
            if (("" + request.getUrl()).contains(UrlHelper.errorPagesUrl) || ("" + request.getUrl()).contains(UrlHelper.pageNotFoundUrl)) {
                return true;
            }

            Uri uri = request.getUrl();
            // Stays in the WebView only for http or https URLs (contains("http") matches both) on
            // the current page's host, once a page has finished loading.
            if ((!TextUtils.isEmpty(uri.toString())) && (!TextUtils.isEmpty(uri.getScheme())) && uri.getScheme().contains("http") && (!TextUtils.isEmpty(mLastUrl)) && isSameHost(view, uri)) {
                return false;
            }
            // Other web URLs go to AppUtils.openWebPage; other schemes go to an ACTION_VIEW
            // intent, which is started only if some activity resolves it and is otherwise dropped.
            if (URLUtil.isNetworkUrl(uri.toString())) {
                AppUtils.openWebPage(ShareGoogleNoOneWebViewActivity.this, uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal","onReceivedError : " + errorCode + " description : "+description + " failingUrl : " + failingUrl);
            if((errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) && (failingUrl.contains("portal.example") || failingUrl.contains("app.example") || failingUrl.contains("shop.example"))) {
                view.loadUrl("about:blank");
                progressView.showRetry(getString(R.string.txt_internet_error_message), retryClickListener);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            Logger.logFatal("shouldOverrideUrlLoading getOriginalUrl : "+view.getOriginalUrl());
            Logger.logFatal("shouldOverrideUrlLoading getUrl : "+view.getUrl());
            Logger.logFatal("shouldOverrideUrlLoading requestUrl : " + url);
            if(progressView.getVisibility() == View.VISIBLE){
                return false;
            }

            if (url.contains(UrlHelper.errorPagesUrl) || url.contains(UrlHelper.pageNotFoundUrl)) {
                return true;
            }
            Uri uri = Uri.parse(url);
            if ((!TextUtils.isEmpty(uri.toString())) && (!TextUtils.isEmpty(uri.getScheme())) && uri.getScheme().contains("http") && (!TextUtils.isEmpty(mLastUrl)) && isSameHost(view, uri)) {
                return false;
            }
            if (URLUtil.isNetworkUrl(uri.toString())) {
                AppUtils.openWebPage(ShareGoogleNoOneWebViewActivity.this, uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            return true;
        }
    }

    /**
     * Retry runs loadMainUrl again, reusing the stored mainUrl with freshly added parameters and a
     * new token.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMainUrl();
        }
    };

    /**
     * Must run after setContentView and before any load, because loadMainUrl and the client use
     * the webView and progressView assigned here.
     */
    public void setupWebView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(!TextUtils.isEmpty(pageTitle)) {
            getSupportActionBar().setTitle(pageTitle);
        }else {
            getSupportActionBar().setTitle(R.string.app_name);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        progressView = findViewById(R.id.progress_hud_view);
        progressView.setAnalyticsOrigin(origin);
        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.color.common_background_color);
        // JavaScript and DOM storage are enabled for the page script, which calls the bridge added
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new PageWebViewClient());
        webView.addJavascriptInterface(new JavascriptBridge(), "Android");

        // The WebView starts hidden under the loading overlay, so nothing is shown until the
        // observer triggers the first load.
        webView.setVisibility(View.INVISIBLE);
        progressView.showLoading(getString(R.string.txt_loading));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_google_no_one_webview);

        viewModel = new ViewModelProvider(this).get(ListingViewModel.class);

        mainUrl = getIntent().getStringExtra("url");
        pageTitle = getIntent().getStringExtra("title");
        if (getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        if (origin == null) {
            origin = "";
        }
        // The event records the url extra, which is null when the page is built from the listing
        // id.
        HashMap<String, String> params = new HashMap<>();
        params.put("url", mainUrl);
        params.put("title", pageTitle);
        Analytics.getInstance(AppController.getInstance()).logEvent("WebPage_Open", params);

        setupWebView();

        // Registered after setupWebView so the first listing delivered finds webView and
        // progressView assigned; LiveData delivers values only once the activity is started.
        viewModel.getListing().observe(ShareGoogleNoOneWebViewActivity.this, linqObserver);
        viewModel.setSelectedIndex(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing history, including disk cache, and loading a blank page drops the page state
        // when the screen goes away.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class JavascriptBridge {
        @JavascriptInterface
        public int getWebViewHeight() {
            return webView.getMeasuredHeight();
        }

        @JavascriptInterface
        public int getWebViewWidth() {
            return webView.getMeasuredWidth();
        }

        @JavascriptInterface
        public int getAppVersion() {
            return 436;
        }

        @JavascriptInterface
        public void closeWebPage() {
            Logger.log("fatal", "closeWebPage called");
            // Lets the page close this screen.
            finish();
        }

        /**
         * Builds a greeting MediaPost for the share screen; it returns early if the activity is
         * finishing, since ShareCard2 may call back after the screen has closed.
         */
        private void shareGreeting(Shop shop, Context localeContext, String language) {
            if (isFinishing()) {
                return;
            }

            // The image is attached only if the cached file exists, exposed through the
            // "com.i2e1.taltenia" FileProvider authority; otherwise mediaUri stays null.
            File chatImage = new File(getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
            Uri chatImagePath = null;
            if(chatImage.exists()){
                chatImagePath = FileProvider.getUriForFile(ShareGoogleNoOneWebViewActivity.this, "com.i2e1.taltenia", chatImage);
            }

            // The same fields go into both the params map and the extras JSON, so both the
            // analytics params and the location record carry them.
            HashMap<String, String> params = new HashMap<>();
            params.put("linq_id", ""+shop.getId());
            params.put("shop_name", shop.getBusiness().getName());
            params.put("type", "basic");

            params.put("parent", ShareGoogleNoOneWebViewActivity.this.origin);

            // The location record carries share context: the address holds the origin, and the
            // city and country are "share".
            LocationRecord location = new LocationRecord();
            location.setAddress(ShareGoogleNoOneWebViewActivity.this.origin);
            location.setCity("share");
            location.setCountry("share");

            JSONObject extrasJson = new JSONObject();
            try {
                extrasJson.put("linq_id", ""+shop.getId());
                extrasJson.put("shop_name", shop.getBusiness().getName());
                extrasJson.put("type", "basic");

                extrasJson.put("parent", ShareGoogleNoOneWebViewActivity.this.origin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            location.setExtrasJson(extrasJson.toString());

            MediaPost newPost = new MediaPost();
            newPost.postId = shop.getId();
            // Read through localeContext so the text is in the chosen language.
            newPost.description = localeContext.getString(R.string.txt_basic_text);
            newPost.name = language;
            newPost.mediaUri = chatImagePath;
            newPost.extras = null;
            newPost.thumbnail = "";
            newPost.audience = MediaPost.PostAudience.ALL_TYPE;
            newPost.type = MediaPost.PostType.GREETING;
            newPost.params = params;
            newPost.media = location;
            newPost.footer = "Basic_Linq_"+Math.abs(63955982);
            newPost.enabled = false;
            newPost.tag = "$google_pe_no_1$";

            AppUtils.openShareScreen(ShareGoogleNoOneWebViewActivity.this, newPost);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            //pass to AppController to avoid self toast cancel.
            AppUtils.showToast(AppController.getInstance(), toast);
        }

        @JavascriptInterface
        public void shareToApp(String appName, String param) {
            // Only the "google_pe_no_1" app name does anything; every other name is ignored.
            if("google_pe_no_1".equalsIgnoreCase(appName)){
                Shop listing = viewModel.getListingValue();
                if(listing != null) {
                    String lang = null;
                    String googleUrl = null;
                    try {
                        // param must be a JSON object; invalid JSON leaves lang and googleUrl
                        // null, and missing keys yield "". An empty lang falls back to the app's
                        // language preference.
                        JSONObject jsonObject = new JSONObject(param);
                        lang = jsonObject.optString("lang", "");
                        googleUrl = jsonObject.optString("googleUrl", "");
                    } catch (JSONException exS) {
                    }
                    if(TextUtils.isEmpty(lang)){
                        lang = AppController.getAppPreferences().getLanguage();
                    }
                    LanguageSetting languageSetting = new LanguageSetting();
                    languageSetting.languageCode = lang;
                    // localeContext returns resources in the chosen language, used later for the
                    // post description.
                    final Context localeContext = LocaleHelper.applyLocale(ShareGoogleNoOneWebViewActivity.this, languageSetting);
                    String finalGoogleUrl = googleUrl;
                    // shareGreeting runs only when ShareCard2 invokes the callback; finalGoogleUrl
                    // is an effectively final copy so that the lambda can capture it.
                    new ShareCard2(ShareGoogleNoOneWebViewActivity.this, listing, lang, () -> {
                        shareGreeting(listing, localeContext, finalGoogleUrl);
                    });
                }
            }
        }
    }
}
