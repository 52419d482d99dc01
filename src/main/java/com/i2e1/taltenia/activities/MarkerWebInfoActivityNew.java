/*
 * Shows one listing as a web page in a WebView and connects that page back to the app. onCreate
 * reads the listing id and display options from the intent, looks the listing up in the local
 * store, sets up the views and calls reload, which builds the authorised URL in loadPage.
 * LinqWebViewClient keeps the app's own pages inside the WebView, sends other links outward and
 * turns connection failures into a blank page with a retry prompt. The page calls back through
 * JsBridge to start sharing. The paused flag, shared by shareListing and the lifecycle methods,
 * limits this to one share screen per resume.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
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
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomProgressBarView;

import app.database.LocalDataStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerWebInfoActivityNew extends BaseActivity {
    private WebView webView;
    private CustomProgressBarView progressBar;
    /**
     * Stays "-1" when the intent has no extras at all, so the page is still requested for that id.
     * A null or empty id read from the extras makes onCreate finish instead.
     */
    private String listingId = "-1";
    private ShopInfo listing;
    private String title = "";
    private int assetId = 0;
    private String cardSection = "";
    private boolean isClickable = true;
    /**
     * True between onPause and onResume. shareListing also sets it as soon as it opens the share
     * screen, so further share calls from the page are ignored until the activity resumes.
     */
    private boolean paused = false;

    View.OnClickListener retryClickListener = this::onRetryClick;

    /**
     * After a connection error the WebView is left on about:blank. If there is a real page behind
     * it in history, going back restores that page; otherwise the whole URL is rebuilt and loaded
     * again.
     */
    private void onRetryClick(View view) {
        if (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase("about:blank") && webView.canGoBack()) {
            progressBar.showLoading(getString(R.string.loading));
            webView.goBack();
        } else {
            reload();
        }
    }

    public class LinqWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the background drops the white placeholder set in initViews. The view
            // hidden by loadPage becomes visible once any page has loaded, including the blank
            // error page.
            webView.setBackground(null);
            webView.setBackgroundColor(0);
            webView.setVisibility(View.VISIBLE);
            progressBar.hideMessage();
            // The error handlers load about:blank when a connection fails, so finishing on it
            // means the retry prompt has to be shown over the empty page.
            if ("about:blank".equalsIgnoreCase(url)) {
                progressBar.showRetry(getString(R.string.could_not_connect), retryClickListener);
            }
            // Makes the menu be prepared again, so the edit item's enabled state follows the
            // progress bar's new visibility.
            invalidateOptionsMenu();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
            // Only connect, host lookup and timeout errors are handled; every other error is just
            // logged and the WebView shows its own result.
            switch (error.getErrorCode()) {
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_TIMEOUT:
                    // Only a failure of the top-level page on one of three hosts blanks the view,
                    // so a failing image or script inside the page leaves it alone.
                    if (request.isForMainFrame() && ("vendor.example".equalsIgnoreCase(request.getUrl().getHost()) || "storefront.example".equalsIgnoreCase(request.getUrl().getHost())
                            || "mystorefront.example".equalsIgnoreCase(request.getUrl().getHost()))) {
                        view.loadUrl("about:blank");
                        progressBar.showRetry(getString(R.string.could_not_connect), retryClickListener);
                    }
                    break;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Concatenating with "" turns the Uri into its string form for the substring checks
            // below.
            String url = "" + request.getUrl();
            // Returning true cancels the navigation, so links to the error and not-found pages are
            // dropped without opening anything.
            if (url.contains(UrlHelper.errorPagesUrl) || url.contains(UrlHelper.pageNotFoundUrl)) {
                return true;
            } else {
                Uri uri = request.getUrl();
                // Links under the app's own web base URL return false, which lets the WebView load
                // them in place.
                if (!TextUtils.isEmpty(uri.toString()) && uri.toString().startsWith(UrlHelper.getTalteniaWebUrl())) {
                    return false;
                }
                // Other http or https links open through AppUtils.openWebPage. Any other scheme,
                // for example a tel: link, goes to an ACTION_VIEW intent and is dropped silently
                // when no installed activity can handle it. Either way, returning true keeps the
                // WebView on the current page.
                if (URLUtil.isNetworkUrl(uri.toString())) {
                    AppUtils.openWebPage(MarkerWebInfoActivityNew.this, uri.toString());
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
         * Overload without a WebResourceRequest, so it has no main-frame information. It matches
         * the hosts by substring anywhere in the failing URL, so any URL that contains one of the
         * host names qualifies.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
            switch (errorCode) {
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_TIMEOUT:
                    if (failingUrl.contains("vendor.example") || failingUrl.contains("storefront.example") || failingUrl.contains("mystorefront.example")) {
                        view.loadUrl("about:blank");
                        progressBar.showRetry(getString(R.string.could_not_connect), retryClickListener);
                    }
                    break;
            }
        }

        /**
         * Applies the same rules as the request-based overload to a plain URL string, parsed into
         * a Uri.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String addUrl) {
            String url = addUrl;
            if (url.contains(UrlHelper.errorPagesUrl) || url.contains(UrlHelper.pageNotFoundUrl)) {
                return true;
            } else {
                Uri uri = Uri.parse(url);
                if (!TextUtils.isEmpty(uri.toString()) && uri.toString().startsWith(UrlHelper.getTalteniaWebUrl())) {
                    return false;
                }
                if (URLUtil.isNetworkUrl(uri.toString())) {
                    AppUtils.openWebPage(MarkerWebInfoActivityNew.this, uri.toString());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
        }
    }

    /**
     * The WebView stays hidden behind the loading message until onPageFinished shows it. With no
     * network, only the retry prompt is shown and nothing is requested.
     */
    private void loadPage() {
        webView.setVisibility(View.GONE);
        progressBar.showLoading(getString(R.string.loading));
        if (UrlHelper.isNetworkConnected(AppController.getInstance())) {
            StringBuilder url = new StringBuilder(AppUtils.buildLinqUrl("" + listingId));
            url.append("&isIos=").append(false);
            if (!isClickable) {
                url.append("&sample=true");
            }
            // The token is derived from the URL as built so far. It covers the listing id, isIos
            // and sample parameters but not the assetId or card section added after it. Example:
            // with id 42, not clickable, assetId 7 and section "menu", the URL ends
            // "&isIos=false&sample=true&token=T&assetId=7#menu".
            final String token = DeviceLocale.generateToken(url.toString());
            if (!TextUtils.isEmpty(token)) {
                url.append("&token=").append(token);
            }
            if (assetId > 0) {
                url.append("&assetId=").append(assetId);
            }
            // The section is added as a URL fragment after '#', so it has to come after every
            // query parameter. It is skipped when null or empty.
            if (!TextUtils.isEmpty(cardSection)) {
                url.append("#").append(cardSection);
            }
            // The token is masked so it never reaches the log
            Logger.log("fatal", "Url : " + (TextUtils.isEmpty(token) ? url : url.toString().replace(token, "***")));

            // These extra request headers carry fixed app version and package details. When a
            // token exists, it is also sent as a bearer Authorization header alongside the query
            // parameter.
            Map<String, String> map = new HashMap<>();
            map.put("version-code", String.valueOf(436));
            map.put("version-name", "2.2.7");
            map.put("package-name", "com.i2e1.taltenia");
            if (!TextUtils.isEmpty(token)) {
                map.put("Authorization", "Bearer " + token);
            }

            webView.loadUrl(url.toString(), map);
        } else {
            progressBar.showRetry(getString(R.string.could_not_connect), retryClickListener);
        }
        // Runs on both paths so the edit item is re-evaluated while the loading or retry message
        // is visible.
        invalidateOptionsMenu();
    }

    private void scrollToTop() {
        try {
            webView.scrollTo(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateTitle() {
        // Relies on setupToolbar having installed the toolbar as the action bar before reload
        // calls this.
        getSupportActionBar().setTitle(title);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        updateTitle();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        setupToolbar();
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setAnalyticsOrigin("ORIGIN_LINQ_DETAIL");
        webView = findViewById(R.id.web_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        webView.setBackgroundColor(0);
        webView.setBackgroundResource(R.color.white);
        // JavaScript has to stay enabled for the page to reach JsBridge, which page scripts see as
        // the global object named "Android".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new LinqWebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "Android");
        scrollToTop();
    }

    /**
     * Does nothing when the listing lookup gave null or the activity is paused. Setting paused
     * first means repeated calls from the page open only one share screen. The share params and
     * the record's extras JSON both carry the listing id and shop name. A JSONException leaves the
     * JSON with whatever keys were added before it.
     */
    private void shareListing(String image) {
        if (listing != null && !paused) {
            paused = true;
            String message = ShareUtils.buildShareMessage(this, image, AppUtils.getWhatsAppBusinessPackage(this), listing);

            HashMap<String, String> params = new HashMap<>();
            params.put("linq_id", "" + listing.getListingId());
            params.put("shop_name", listing.getName());

            LocationRecord recordRef = new LocationRecord();
            recordRef.setAddress("Shake");
            recordRef.setCity("share");
            recordRef.setCountry("share");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("linq_id", "" + listing.getListingId());
                jsonObject.put("shop_name", listing.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            recordRef.setExtrasJson(jsonObject.toString());

            MediaPost post = new MediaPost();
            post.postId = listing.getListingId();
            post.description = message;
            post.mediaUri = null;
            post.extras = null;
            post.thumbnail = image;
            post.audience = MediaPost.PostAudience.DIRECT;
            post.type = MediaPost.PostType.OTHER;
            post.params = params;
            post.media = recordRef;
            post.location = null;
            AppUtils.openShareScreen(MarkerWebInfoActivityNew.this, post);
        }
    }

    public class JsBridge {

        @JavascriptInterface
        public void shakeToShare() {
            Logger.logFatal("shakeToShare called");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareListing("");
                }
            });
        }

        @JavascriptInterface
        public void shakeToShareV2(String id, String imagePath) {
            Logger.logFatal("shakeToShareV2 called");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareListing(imagePath);
                }
            });
        }

        @JavascriptInterface
        public void showToast(String message) {
            AppUtils.showToast(AppController.getInstance(), message);
        }

        @JavascriptInterface
        public int getAppVersion() {
            // Returns the same fixed version code that loadPage sends in the version-code header.
            return 436;
        }
    }

    /**
     * Does nothing before initViews has created the WebView. After that it refreshes the title and
     * rebuilds and loads the page URL.
     */
    private void reload() {
        if (webView != null) {
            updateTitle();
            loadPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one used to start EditLinqActivity from the edit menu item, so a
        // successful edit reloads the page to show the changes.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            reload();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listing_web_info);
        // With extras present, any missing string extra becomes null. A missing title falls back
        // to "Linq", and a null card section is later skipped by the isEmpty check in loadPage.
        if (getIntent() != null && getIntent().getExtras() != null) {
            title = getIntent().getStringExtra("EXTRA_TITLE");
            listingId = getIntent().getStringExtra("EXTRA_LISTING_ID");
            cardSection = getIntent().getStringExtra("EXTRA_CARD_SECTION");
            isClickable = getIntent().getBooleanExtra("EXTRA_IS_CLICKABLE", true);
            assetId = getIntent().getIntExtra("EXTRA_ASSET_ID", 0);
            if (TextUtils.isEmpty(title)) {
                title = "Linq";
            }
        }
        if (TextUtils.isEmpty(listingId)) {
            finish();
        } else {
            // When this lookup yields null, the page still loads, but shareListing and
            // onCreateOptionsMenu skip their work.
            listing = LocalDataStore.getInstance(this).getMarkerByMac(listingId);
            initViews();
            reload();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        // The edit menu is added only when the listing's owner position is 0 or 1.
        if (listing != null && (listing.getOwnerInfo().getPosition() == 0 || listing.getOwnerInfo().getPosition() == 1)) {
            getMenuInflater().inflate(R.menu.edit_menu_listing_web_info, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        // The item exists only if the edit menu was inflated. While the progress bar is visible
        // for loading or retry, the item is disabled and shows the greyed icon.
        if (menu.findItem(R.id.menu_edit) != null) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                menu.findItem(R.id.menu_edit).setEnabled(false);
                menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_edit_white_disabled);
            } else {
                menu.findItem(R.id.menu_edit).setEnabled(true);
                menu.findItem(R.id.menu_edit).setIcon(R.drawable.ic_edit_white);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_edit) {
            Intent intent = new Intent(this, EditLinqActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "ORIGIN_LINQ_DETAIL");
            intent.putExtra("EXTRA_LISTING_ID", listingId);
            startActivityForResult(intent, 100);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here allows sharing again once this activity returns from the share
        // screen opened by shareListing.
        paused = false;
    }
}
