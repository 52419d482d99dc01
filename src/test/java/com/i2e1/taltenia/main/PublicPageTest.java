/*
 * Checks two ways to reach a listing's public page. A notification tap is simulated by starting
 * GhostActivity with the feature code and the listing id. The app must then send an ACTION_VIEW
 * intent outward, and TestSession.page fetches that URL from the test server. The page screen,
 * MarkerWebInfoActivityNew, is started directly after a normal launch. The test reads the URL and
 * headers its WebView loaded, fetches the page with them, and calls the registered JavaScript
 * bridge as the page would.
 */
package com.i2e1.taltenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.MarkerWebInfoActivityNew;
import com.i2e1.taltenia.activities.UrlShareActivity;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/** The listing's public page (J23): in the browser from a notification, and in the app's own page screen. */
@RunWith(AppTestRunner.class)
public class PublicPageTest {

    @Test
    public void listingNotificationOpensThePublicPageInTheBrowser() {
        TestSession.signIn("9000000971");
        long id = TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        // Both extras are passed as strings, built with "" +, not as numbers.
        Intent tap = new Intent(AppRunner.app(), GhostActivity.class)
                .putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.LISTING_OPEN.getCode())
                .putExtra("listing_id", "" + id);
        runner.start(tap);
        runner.settle(1000);

        // runner.outside() lists the intents that left the app. The first ACTION_VIEW one is the
        // browser open, and the whole list is printed as the message if none is found.
        Intent browser = runner.outside().stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(runner.outside().toString(), browser);
        String url = browser.getDataString();
        // For id 7 the URL must begin with the base URL plus /linq/7? and end with the mobile and
        // the UUID from the app preferences.
        assertTrue(url, url.startsWith(TestSession.server().baseUrl() + "/linq/" + id + "?"));
        assertTrue(url, url.endsWith("&mobile=9000000971&appId=" + AppController.getAppPreferences().getUuid()));
        // Fetched with null headers, so the browser URL alone must be enough to get the page.
        assertTrue(TestSession.page(url, null).contains("<h1>Asha Stores</h1>"));
    }

    @Test
    public void pageScreenLoadsTheListingsPageAndItsShareOpensTheShareScreen() {
        TestSession.signIn("9000000972");
        long id = TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        // A full launch lets the app finish starting before the page screen is started on its own.
        runner.launch();
        runner.settle(1500);
        // as a board card's "view" action opens it
        runner.start(new Intent(AppRunner.app(), MarkerWebInfoActivityNew.class)
                .putExtra("EXTRA_LISTING_ID", "" + id).putExtra("EXTRA_TITLE", "Asha Stores"));
        MarkerWebInfoActivityNew screen = (MarkerWebInfoActivityNew) runner.top();
        assertTrue(runner.texts().contains("Asha Stores"));
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.web_view));
        String url = web.getLastLoadedUrl();
        // Unlike the browser URL, this one must carry a token parameter.
        assertTrue(url, url.startsWith(TestSession.server().baseUrl() + "/linq/" + id + "?") && url.contains("&token="));
        // Fetched with the WebView's extra headers, so the page is requested as the WebView would
        // request it; it must show the title and the listing's address.
        String page = TestSession.page(url, web.getLastAdditionalHttpHeaders());
        assertTrue(page.contains("<h1>Asha Stores</h1>") && page.contains("12 Market Road"));

        // the page's share button calls the bridge
        ((MarkerWebInfoActivityNew.JsBridge) web.getJavascriptInterface("Android")).shakeToShare();
        runner.settle(1000);
        assertEquals(UrlShareActivity.class, runner.top().getClass());
    }
}
