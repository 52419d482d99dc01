/*
 * Starts GhostActivity with the GOOGLE_POSTER_SHARE code and a title, then follows the app into
 * the poster web page and on to the WhatsApp share. The loaded URL is checked for the listing id,
 * mobile, app id and token, and the page is fetched from the test server to confirm it names the
 * listing. The share button is pressed by calling the page's JavaScript bridge directly, and the
 * outgoing intent is read from runner.outside().
 */
package com.i2e1.taltenia.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.ShareGoogleNoOneWebViewActivity;
import com.i2e1.taltenia.activities.UrlShareOneToManyActivity;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.grow.GrowBoardTest;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Google poster (J33): the poster notification opens the stand-in's poster page for the listing;
 * its share button hands WhatsApp the poster image and the listing's link.
 */
@RunWith(AppTestRunner.class)
public class GooglePosterTest {

    @Test
    public void posterNotificationOpensThePosterPageAndItsShareSendsThePoster() {
        TestSession.installWhatsApp();
        TestSession.signIn("9000000993");
        long id = TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        runner.start(new Intent(AppRunner.app(), GhostActivity.class)
                .putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.GOOGLE_POSTER_SHARE.getCode())
                .putExtra("title", "Be No. 1 on Google"));
        runner.settle(1000);

        assertEquals(ShareGoogleNoOneWebViewActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Be No. 1 on Google"));
        ShadowWebView web = shadowOf((WebView) runner.top().findViewById(R.id.webView));
        String url = web.getLastLoadedUrl();
        // The prefix check fixes the order of linqId, mobile and the start of appId, while the
        // token only has to appear somewhere after them.
        assertTrue(url, url.startsWith(TestSession.server().baseUrl() + "/google_pe_no_1?linqId=" + id + "&mobile=9000000993&appId="));
        assertTrue(url, url.contains("&token="));
        String page = TestSession.page(url, null);
        assertTrue(page, page.contains("Find Asha Stores on Google") && page.contains("/L" + id + "/"));

        // the page's share button
        ((ShareGoogleNoOneWebViewActivity.JavascriptBridge) web.getJavascriptInterface("Android")).shareToApp("google_pe_no_1", "{}");
        runner.settle(2000);
        assertEquals(UrlShareOneToManyActivity.class, runner.top().getClass());
        // Taps the "Groups" option on the one-to-many share screen, which leads to the WhatsApp
        // send.
        GrowBoardTest.tap(runner.top().getWindow().getDecorView(), "Groups");
        runner.settle(1000);
        Intent send = runner.outside().stream().filter(i -> "com.whatsapp".equals(i.getPackage())).findFirst().orElse(null);
        assertNotNull(runner.outside().toString(), send);
        // The image is sent as a content URI in the app's own authority, pointing at the cached
        // share_whatsapp.jpg.
        assertEquals("content://com.i2e1.taltenia/cache/share_whatsapp.jpg", String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        String link = TestSession.server().baseUrl().replaceFirst("^https?://", "") + "/9000000993";
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertTrue(TestSession.page("http://" + link, null).contains("<h1>Asha Stores</h1>"));
    }
}
