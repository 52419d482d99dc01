/*
 * Shows a voucher web page for a CouponRedeemAction inside a WebView and lets page scripts call
 * back into the app through a bridge named "Android". The flow runs onCreate, then setupWebView,
 * then loadCouponUrl. CouponWebViewClient records each page URL as it starts. The bridge uses that
 * URL to act only for the Taltenia web host. Load errors on a few listed hosts swap in
 * about:blank, and onPageFinished answers a blank page with a retry prompt. onRetryClicked either
 * goes back to the failed page or rebuilds the whole URL.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import androidx.appcompat.widget.Toolbar;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.CouponRedeemAction;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomProgressBarView;

import java.util.HashMap;

public class CouponRedeemActivity extends BaseActivity
{
	CouponRedeemAction couponData = null;

	private WebView webView;
	private CustomProgressBarView progressView;
	/**
	 * Volatile because onPageStarted writes it on the UI thread while bridge methods read it on
	 * the WebView's JavaScript thread.
	 */
	private volatile String currentPageUrl;

	private boolean isTalteniaPage()
	{
		String pageUrl = currentPageUrl;
		String baseUrl = UrlHelper.getTalteniaWebUrl();
		if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(baseUrl)) return false;
		Uri page = Uri.parse(pageUrl);
		Uri base = Uri.parse(baseUrl);
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost());
	}

	/**
	 * Exposed to page scripts as "Android". Every method except getAppVersion does nothing unless
	 * isTalteniaPage holds.
	 */
	public class JsBridge
	{
		/* Show Native Toast */
		@JavascriptInterface
		public void showToast(String message)
		{
			if (!isTalteniaPage()) return;
			AppUtils.showToast(AppController.getInstance(), message);
		}

		@JavascriptInterface
		public void closeWebPage()
		{
			if (!isTalteniaPage()) return;
			Logger.log("fatal", "closeWebPage called");
			finish();
		}

		@JavascriptInterface
		public int getAppVersion()
		{
			// Returns the same build number sent in the version-code header, with no page check.
			return 436;
		}

		@JavascriptInterface
		public void showView(String action, String url)
		{
			if (!isTalteniaPage()) return;
			Logger.log("fatal", "showView action : " + action + " data : " + url);
			// Only two actions are handled and any other is ignored; an invoice opens only for an
			// http or https URL.
			if ("subscription_plan".equals(action))
			{
				Intent intent = new Intent(CouponRedeemActivity.this, SubscriptionPlanActivity.class);
				startActivity(intent);
			}
			else if ("view_invoice".equals(action))
			{
				if (URLUtil.isNetworkUrl(url))
				{
					AppUtils.openWebPage(CouponRedeemActivity.this, url);
				}
			}
		}

		@JavascriptInterface
		public void closeWebPage(int status)
		{
			if (!isTalteniaPage()) return;
			Logger.log("fatal", "closeWebPage status : " + status);
			Intent intent = new Intent(CouponRedeemActivity.this, SubscriptionPlanActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public class CouponWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Updated before the new page's scripts run, so bridge calls are checked against the
			// page that is now loading.
			currentPageUrl = url;
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Logger.log("fatal", "shouldOverrideUrlLoading : " + url);
			// Returning true cancels the load, so the not-found page is never shown.
			if (url.contains(UrlHelper.pageNotFoundUrl)) return true;
			Uri link = Uri.parse(url);
			// Returning false lets the WebView load web links itself. Anything else, such as a
			// tel: link, goes to an app that can handle it, and is dropped if none can.
			if ((!TextUtils.isEmpty(link.toString()) && link.toString().startsWith(UrlHelper.getTalteniaWebUrl())) || URLUtil.isNetworkUrl(link.toString()))
			{
				// Do Nothing
				return false;
			} else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, link);
				if (intent.resolveActivity(getPackageManager()) != null)
				{
					startActivity(intent);
				}
			}
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Logger.log("fatal", "shouldOverrideUrlLoading : " + request.getUrl());
			if (("" + request.getUrl()).contains(UrlHelper.pageNotFoundUrl)) return true;
			Uri link = request.getUrl();
			if ((!TextUtils.isEmpty(link.toString()) && link.toString().startsWith(UrlHelper.getTalteniaWebUrl())) || URLUtil.isNetworkUrl(link.toString()))
			{
				// Do Nothing
				return false;
			} else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, link);
				if (intent.resolveActivity(getPackageManager()) != null)
				{
					startActivity(intent);
				}
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.log("fatal", "onReceivedError : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
			// These are WebViewClient's host-lookup, connect and timeout errors; only failing URLs
			// containing one of the listed hosts are replaced by a blank page.
			if (errorCode == -2 || errorCode == -6 || errorCode == -8)
			{
				if (failingUrl.contains("portal.example") || failingUrl.contains("shopapp.example") || failingUrl.contains("store.example"))
				{
					view.loadUrl("about:blank");
					progressView.showRetry(getString(2131952365), retryClickListener);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			super.onReceivedError(view, request, error);
			Logger.log("fatal", "onReceivedError : " + error.getErrorCode() + " description : " + error.getDescription() + " failingUrl : " + request.getUrl());
			// Unlike the older overload, this one reacts only to main-frame failures and matches
			// the host exactly, not by substring.
			if (request.isForMainFrame() && (error.getErrorCode() == -2 || error.getErrorCode() == -6 || error.getErrorCode() == -8))
			{
				if ("portal.example".equalsIgnoreCase(request.getUrl().getHost()) || "shopapp.example".equalsIgnoreCase(request.getUrl().getHost()) || "store.example".equalsIgnoreCase(request.getUrl().getHost()))
				{
					view.loadUrl("about:blank");
					progressView.showRetry(getString(2131952365), retryClickListener);
				}
			}
		}

		@Override
		public void onPageFinished(final WebView view, String url)
		{
			view.setBackground(null);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.scrollTo(0, 0);
			view.setVisibility(View.VISIBLE);
			// The scroll is reset again 300 ms later, because content laid out after the page
			// finishes can move it.
			view.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (webView != null) webView.scrollTo(0, 0);
				}
			}, 300);

			progressView.hideMessage();

			// A blank page means an error was caught; offer a retry.
			if ("about:blank".equalsIgnoreCase(url))
			{
				progressView.showRetry(getString(2131952365), retryClickListener);
			}
			super.onPageFinished(view, url);
		}
	}

	View.OnClickListener retryClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onRetryClicked(v);
		}
	};

	/**
	 * Called when the retry button is clicked for WebView
	 *
	 * @param v View
	 */
	private void onRetryClicked(View v)
	{
		// After an error the blank page sits on top of the failed one, so going back reloads the
		// failed page; otherwise the full URL is rebuilt.
		if (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase("about:blank") && webView.canGoBack())
		{
			progressView.showLoading(getString(2131952366));
			webView.goBack();
		} else
		{
			loadCouponUrl();
		}
	}

	/**
	 * Sets up the toolbar and the {@link android.webkit.WebView}, then loads the coupon page.
	 */
	public void setupWebView()
	{
		Toolbar toolbar = (Toolbar) findViewById(2131363674);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(2131952149);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(2131231231);

		progressView = (CustomProgressBarView) findViewById(2131363237);
		progressView.setAnalyticsOrigin("MagicBox");
		webView = (WebView) findViewById(2131364337);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundResource(2131099775);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(AppController.getInstance().getCacheDir().getPath());
		webView.getSettings().setAllowFileAccess(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		webView.setWebViewClient(new CouponWebViewClient());
		webView.addJavascriptInterface(new JsBridge(), "Android");

		loadCouponUrl();
	}

	private void loadCouponUrl()
	{
		progressView.showLoading(getString(2131952366));
		// Kept hidden until onPageFinished makes it visible, so only the progress view shows while
		// loading.
		webView.setVisibility(View.GONE);

		StringBuilder url = new StringBuilder();
		// Parameters are appended in this order, and the coupon code is added only when non-empty.
		url.append(UrlHelper.appendTalteniaWebParams("/voucher"));
		url.append("&pid=10002");
		url.append("&mobile=" + DeviceLocale.getMobileNumber());
		url.append("&appId=" + DeviceLocale.getAppId());
		if (!TextUtils.isEmpty(couponData.value))
		{
			url.append("&cuponCode=" + couponData.value);

		}

		// The token is generated over every parameter except itself.
		String token = DeviceLocale.generateToken(url.toString());

		// Logged before the token is appended so it never reaches the log.
		Logger.log("fatal", "Url : " + url);

		if (!TextUtils.isEmpty(token))
		{
			url.append("&token=" + token);
		}

		// These headers go only with this load call, not with the page's later navigations.
		HashMap<String, String> headers = new HashMap<>();
		headers.put("version-code", String.valueOf(436));
		headers.put("version-name", "2.2.7");
		headers.put("package-name", "com.i2e1.taltenia");
		if (!TextUtils.isEmpty(token))
		{
			headers.put("Authorization", "Bearer " + token);
		}
		webView.loadUrl(url.toString(), headers);
	}

	@Override
	public void onBackPressed()
	{
		// Back stays inside the web history unless the current page is the blank error page.
		boolean canGoBackInWeb = webView != null && webView.canGoBack() && !webView.getUrl().equalsIgnoreCase("about:blank");
		if (canGoBackInWeb)
		{
			webView.goBack();
		} else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131558456);

		if (getIntent() != null && getIntent().getExtras() != null)
		{
			// A missing action_data leaves couponData null, and the activity closes without
			// building the page.
			couponData = getIntent().getParcelableExtra("action_data");
		}

		if (couponData != null)
		{
			setupWebView();
		} else
		{
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// History and cache are cleared on destroy, and the page is replaced by a blank one.
		if (webView != null)
		{
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar up arrow follows the same web-history-first back logic.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
