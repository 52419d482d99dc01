/*
 * Opens the subscription plans web page in the app and calls its JavaScript bridge directly, with
 * Checkout primed beforehand with the result it should report. The first two tests check what a
 * failed, cancelled or successful checkout does to the loaded page, the callback URL stored in app
 * config, and the paid-user data. The paid state is fetched asynchronously into AppController's
 * preferences, so those tests wait with TestSession.until before reading it. The last test checks
 * that the subscriptions page's bridge ignores payment calls while a page from another host is
 * loading.
 */
package com.i2e1.taltenia.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SubscriptionPlanActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.razorpay.Checkout;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import account.PagingResponse;

/** J48: the plans page from the stand-in starts a checkout through the app's bridge; no payment makes the user paid. */
@RunWith(AppTestRunner.class)
public class SubscriptionPlansTest {

    /** Signs in with a listing and opens the plans page from the Manage hub; returns its web view. */
    private static ShadowWebView openPlans(AppRunner runner, String mobile) {
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        TestSession.launchToManage(runner).findViewById(R.id.subscription_card).performClick();
        runner.settle(1000);
        return shadowOf((WebView) runner.top().findViewById(R.id.web_view));
    }

    @Test
    public void failedCheckoutReloadsTheCallbackAndKeepsThePlanUnpaid() throws Exception {
        AppRunner runner = new AppRunner();
        ShadowWebView web = openPlans(runner, "9000004801");
        String page = TestSession.page(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders());
        assertTrue(page, page.contains("Your plan: Free"));
        // Captures the arguments of the first Android.initPaymentFlow(...) call in the page; the
        // lazy group stops at the first ")'" so the capture ends where the onclick attribute
        // closes.
        Matcher buy = Pattern.compile("Android\\.initPaymentFlow\\((.*?)\\)'").matcher(page);
        assertTrue(page, buy.find());
        // Wrapping the captured text in brackets parses it as a JSON array, so argument 0 is the
        // callback URL and argument 1 the bill.
        JSONArray args = new JSONArray("[" + buy.group(1) + "]");
        String callback = args.getString(0);

        // Primes the next checkout to fail with code 2 and "Network error"; the bridge call below
        // then runs as if the page's buy button had been pressed.
        Checkout.setNextResultForTest(null, 2, "Network error", null);
        ((SubscriptionPlanActivity.JsBridge) web.getJavascriptInterface("Android")).initPaymentFlow(callback, args.getString(1));
        runner.settle(1000);

        // After the failure the web view loads the callback URL, and the server's page at that URL
        // reports the payment as not confirmed.
        assertEquals(callback, web.getLastLoadedUrl());
        assertTrue(TestSession.page(callback, null).contains("Payment not confirmed"));
        // The plan arrives asynchronously, so the test polls the preferences until it is there;
        // hasMore being false is what the test name takes as the plan staying unpaid.
        TestSession.until(() -> AppController.getAppPreferences().getPaidUserData() != null);
        PagingResponse plan = (PagingResponse) AppController.getAppPreferences().getPaidUserData();
        assertEquals(2, plan.pageSize);
        assertFalse(plan.hasMore);
    }

    /**
     * Reads the callback URL the bridge saves in app config under DEFAULT_STORE, with an empty
     * string returned when nothing is stored under that key.
     */
    private static String storedCallback() {
        return AppController.getAppConfig().getString("DEFAULT_STORE", "razor_pay_callback_url", "");
    }

    @Test
    public void checkoutCancelChangesNothingAndSuccessAloneGrantsNothing() throws Exception {
        AppRunner runner = new AppRunner();
        ShadowWebView web = openPlans(runner, "9000004802");
        String plans = web.getLastLoadedUrl();
        SubscriptionPlanActivity.JsBridge bridge = (SubscriptionPlanActivity.JsBridge) web.getJavascriptInterface("Android");
        String callback = TestSession.server().baseUrl() + "/payment/callback?pid=10000";
        String bill = "{\"amount\":49900,\"currency\":\"INR\"}";

        // The stand-in's checkout ends unpaid (cancelled): the page stays and nothing is fetched.
        int before = TestSession.server().requestLog().size();
        bridge.initPaymentFlow(callback, bill);
        runner.settle(500);
        assertEquals(plans, web.getLastLoadedUrl());
        // The callback is stored in config before the checkout runs, and it stays stored when the
        // checkout ends cancelled.
        assertEquals(callback, storedCallback());
        // Only the part of the request log added after `before` is checked, so requests made while
        // the page was opening do not count; a paid-user fetch here would mean the cancel changed
        // something.
        assertFalse(TestSession.server().requestLog().subList(before, TestSession.server().requestLog().size()).contains("GET /api/LinqApi/getPaidUserData"));

        // A success reported by the checkout alone makes no one paid: the plan is read from the server.
        Checkout.setNextResultForTest("pay_test_1", 0, null, null);
        bridge.initPaymentFlow(callback, bill);
        runner.settle(500);
        assertEquals(callback, web.getLastLoadedUrl());
        // After the reported success the stored callback is cleared and the callback page loaded,
        // yet the plan fetched from the server still has hasMore false, so the checkout's success
        // alone grants nothing.
        assertEquals("", storedCallback());
        TestSession.until(() -> AppController.getAppPreferences().getPaidUserData() != null);
        assertFalse(((PagingResponse) AppController.getAppPreferences().getPaidUserData()).hasMore);
    }

    @Test
    public void subscriptionPageBridgeServesOnlyTheAppsOwnPages() {
        TestSession.signIn("9000004803");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        // A GhostActivity intent with type "33" and section "subscription_reports" must open
        // SubscriptionActivity with its web view on the server's /subscriptionsv1 page.
        runner.start(new android.content.Intent(AppRunner.app(), com.i2e1.taltenia.activities.GhostActivity.class)
                .putExtra("type", "33").putExtra("section", "subscription_reports"));
        runner.settle(500);
        assertEquals(com.i2e1.taltenia.activities.SubscriptionActivity.class, runner.top().getClass());
        WebView view = runner.top().findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(TestSession.server().baseUrl() + "/subscriptionsv1"));
        com.i2e1.taltenia.activities.SubscriptionActivity.JavaScriptBridge bridge =
                (com.i2e1.taltenia.activities.SubscriptionActivity.JavaScriptBridge) web.getJavascriptInterface("Android");
        String callback = TestSession.server().baseUrl() + "/payment/callback?pid=10000";

        // Reporting a load started from a foreign host makes the bridge refuse the call, so
        // initPaymentFlow stores no callback.
        web.getWebViewClient().onPageStarted(view, "https://pages.elsewhere.example/pay", null);
        bridge.initPaymentFlow(callback, "{}");
        assertEquals("", storedCallback());

        // Once the app's own page has finished loading, the same call is accepted and the callback
        // stored, which shows that the refusal depends on the page being loaded.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        bridge.initPaymentFlow(callback, "{}");
        assertEquals(callback, storedCallback());
    }
}
