/*
 * Opens the admin-rights transfer screen from a listing's row menu using MyBusinessesTest's
 * helpers and checks the WebView it loads. The URL must start at the server's transfer page and
 * carry the listing id and a token. The page, fetched with the WebView's headers, must name the
 * listing. Calling the bridge registered under "Android" as the page's script would must finish
 * the screen with RESULT_OK.
 */
package com.i2e1.taltenia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AdminRightsBusinessActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/** Transferring admin rights (J25): the stand-in's transfer page for the listing, and its bridge. */
@RunWith(AppTestRunner.class)
public class AdminTransferTest {

    @Test
    public void transferPageOpensForTheListingAndClosesWhenTheOwnerChanged() {
        AppRunner runner = MyBusinessesTest.openMyLinqs("9000000954");
        // The first of this number's listings on the server is the one behind the row opened
        // below.
        long id = TestSession.server().listingIds("9000000954").get(0);
        MyBusinessesTest.openRowMenu(runner, "Central Market");
        runner.top().findViewById(R.id.admin_rights_layout).performClick();
        runner.settle(500);
        AdminRightsBusinessActivity screen = (AdminRightsBusinessActivity) runner.top();
        assertTrue(runner.texts().contains("Transfer admin rights"));

        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.web_view));
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith(TestSession.server().baseUrl() + "/admin/transfer-business/index.html?"));
        // listingId must be followed directly by token, so the check also fixes the order of these
        // parameters.
        assertTrue(url, url.contains("&listingId=" + id + "&token="));
        assertTrue(TestSession.page(url, web.getLastAdditionalHttpHeaders()).contains("<h1>Transfer Asha Stores</h1>"));

        // the page's script reports the new owner through the bridge
        ((AdminRightsBusinessActivity.JavascriptBridge) web.getJavascriptInterface("Android")).ownerChanged();
        assertTrue(screen.isFinishing());
        // The shadow reports the result code set before finishing, which the opener receives.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
