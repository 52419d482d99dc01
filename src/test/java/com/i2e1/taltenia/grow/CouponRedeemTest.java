/*
 * Gives the signed-in number three referrals on the server so the board offers a reward to claim,
 * then opens the coupon screen. It fetches the page the WebView was asked to load, using the same
 * URL and headers, and checks its text. Finally it calls the page's JavaScript bridge by
 * reflection to reach the plans screen.
 */
package com.i2e1.taltenia.grow;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.i2e1.taltenia.activities.CouponRedeemActivity;
import com.i2e1.taltenia.activities.SubscriptionPlanActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/** The coupon a claimed reward gives opens the stand-in's voucher page, which leads to the plans. */
@RunWith(AppTestRunner.class)
public class CouponRedeemTest {

    @Test
    public void couponPageFromStandInLeadsToPlans() throws Exception {
        TestSession.signIn("9000003701");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        // Three referrals are added, and the page checked below names a coupon starting "REF3-".
        for (int i = 0; i < 3; i++) TestSession.server().addReferral("9000003701");
        AppRunner runner = new AppRunner();
        openBoard(runner);
        assertTrue(tap(runner.top().getWindow().getDecorView(), "Claim"));
        settleUntil(runner, () -> runner.top() instanceof CouponRedeemActivity);

        ShadowWebView web = shadowOf((WebView) runner.top().findViewById(com.i2e1.taltenia.R.id.web_view));
        String url = web.getLastLoadedUrl();
        // The shadow records the last URL and extra headers asked of the WebView; the page body is
        // fetched here with those same headers.
        String page = TestSession.page(url, web.getLastAdditionalHttpHeaders());
        // (?s) lets .* span line breaks; the page must name a coupon made of "REF3-" and word
        // characters, and later call Android.showView with 'subscription_plan'.
        assertTrue(page, page.matches("(?s).*Coupon REF3-\\w+ is yours.*Android.showView\\('subscription_plan'.*"));

        // The page's script runs in the WebView once it has started loading the page.
        web.getWebViewClient().onPageStarted((WebView) runner.top().findViewById(com.i2e1.taltenia.R.id.web_view), url, null);
        Object bridge = web.getJavascriptInterface("Android");
        // The bridge is only known as Object here, so showView is found and called by reflection,
        // with the page's first argument and an empty string as the second.
        bridge.getClass().getMethod("showView", String.class, String.class).invoke(bridge, "subscription_plan", "");
        settleUntil(runner, () -> runner.top() instanceof SubscriptionPlanActivity);
    }
}
