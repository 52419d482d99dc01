/*
 * Checks how the edit hub and the main screen's cards follow the listing held by the server. One
 * test sets payment info before launch and checks which hub tiles show highlighted. Another checks
 * that a filled section turns highlighted after an edit. Pending mode, started with
 * EXTRA_EDIT_MODE 101, must list only what is still missing and drop each item once it is filled.
 * On the main screen, the completeness card must rise after About us is added. The profile card
 * must open the listing page, whose HTML is fetched with the WebView's own headers, and it must
 * leave the loading state only when the page's bridge call arrives.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.BoardNewActivity;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.activities.InformationAddedActivity;
import com.i2e1.taltenia.activities.KnowAboutUsActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import api.request.UpdateListingRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J8: the edit hub's tiles follow the listing the stand-in holds, and an edit. */
@RunWith(AppTestRunner.class)
public class EditHubTest {

    @Test
    public void tilesShowFilledSectionsAndFollowAnEdit() {
        // This prior edit sends payment info through the app's own API client; TestSession.call
        // waits for the reply before the app is launched.
        AppRunner runner = EditFlow.openHub("9000000741", "Joshi Sweets", () -> {
            UpdateListingRequest payment = new UpdateListingRequest();
            // The listing id is read from the brand prefs the app keeps.
            payment.setListingId(AppController.getBrandPrefs().getListId());
            payment.setPaymentInfo(new JSONObject(java.util.Map.of("upi", "joshi@upi")));
            TestSession.call(l -> AppController.getApiClient().updateListing(payment, l));
        });
        assertTrue(filled(runner, "Payment"));
        assertFalse(filled(runner, "About us"));
        assertFalse(filled(runner, "Basic details"));

        EditFlow.openTile(runner, "About us");
        EditFlow.type(runner, R.id.famousForEdit, "Kaju katli");
        // Only the famous-for text is entered, and that alone must turn the About us tile
        // highlighted once the hub is back on top.
        EditFlow.click(runner, R.id.submitCard);
        assertEquals(EditLinqActivity.class, runner.top().getClass());
        assertTrue(filled(runner, "About us"));
    }

    @Test
    public void pendingModeListsOnlyWhatTheCriteriaStillMiss() throws Exception {
        AppRunner runner = EditFlow.openHub("9000000742", "Khan Bakery", null);
        long id = TestSession.server().listingIds("9000000742").get(0);
        // The listing id goes in as a string extra, not as a long.
        Intent pending = new Intent(runner.top(), EditLinqActivity.class)
                .putExtra("EXTRA_EDIT_MODE", 101).putExtra("EXTRA_LISTING_ID", "" + id);
        runner.start(pending);
        runner.settle(1500);
        assertTrue(runner.texts().contains("Say what you are famous for"));
        assertTrue(runner.texts().contains("Profile photo"));
        // Only missing criteria are listed, so a section title that pending mode does not show
        // must be absent.
        assertFalse(runner.texts().contains("Add your business details"));

        EditFlow.openTile(runner, "Say what you are famous for");
        assertEquals(KnowAboutUsActivity.class, runner.top().getClass());
        EditFlow.type(runner, R.id.famousForEdit, "Rusks");
        EditFlow.click(runner, R.id.submitCard);
        runner.settle(1500);
        assertEquals(EditLinqActivity.class, runner.top().getClass());
        assertFalse(runner.texts().contains("Say what you are famous for"));

        // The hub is kept so pickAndCrop can deliver the cropper's result to it, and so it can be
        // checked to be on top afterwards.
        Activity hub = runner.top();
        EditFlow.putPicturesOnDevice(Color.YELLOW);
        EditFlow.openTile(runner, "Profile photo");
        EditFlow.pickAndCrop(runner, hub, 1);
        runner.settle(1500);
        assertEquals(hub, runner.top());
        String photo = new JSONObject(TestSession.server().listingJson(id)).getJSONObject("profilePhotoInfo").getString("profilePhoto");
        // The profile photo must be stored as a URL under the server's /upload/ path.
        assertTrue(photo, photo.startsWith(TestSession.server().baseUrl() + "/upload/"));
        assertFalse(runner.texts().contains("Profile photo"));
        // Once the profile photo is uploaded, only its item leaves the list, and the cover photo
        // item stays.
        assertTrue(runner.texts().contains("Cover photo"));
    }

    @Test
    public void completenessCardFollowsAnEdit() {
        TestSession.signIn("9000000743");
        TestSession.createListing("Iyer Mess");
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(3000);
        View cards = runner.top().findViewById(R.id.headerContainer);
        // A fresh listing with only its name counts as 15% complete.
        assertEquals("15% complete", ((TextView) cards.findViewById(R.id.completionText)).getText().toString());

        RecyclerView list = cards.findViewById(R.id.list);
        View aboutUs = null;
        // Only laid-out cards exist as children, so the list is scrolled one position at a time
        // until a card titled About us appears. If none appears, aboutUs stays null and the click
        // throws.
        for (int position = 0; aboutUs == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            runner.settle(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.cardTitle);
                // Some cards have no cardTitle, so a null title is skipped.
                if (title != null && "About us".contentEquals(title.getText())) {
                    aboutUs = list.getChildAt(i);
                }
            }
        }
        aboutUs.performClick();
        runner.settle(1500);
        assertEquals(KnowAboutUsActivity.class, runner.top().getClass());
        EditFlow.type(runner, R.id.storyEdit, "Meals since 1975");
        EditFlow.click(runner, R.id.submitCard);
        // Submitting from the main screen's card leads to InformationAddedActivity, not straight
        // back.
        assertEquals(InformationAddedActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("About us added"));

        EditFlow.click(runner, R.id.btn_close);
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        // The cards view was found before the edit, so this reads the same view, which must have
        // been updated in place from 15% to 25%.
        assertEquals("25% complete", ((TextView) cards.findViewById(R.id.completionText)).getText().toString());
    }

    @Test
    public void profileCardOpensTheListingBoardFromTheStandIn() throws Exception {
        TestSession.signIn("9000000744");
        TestSession.createListing("Nair Flowers");
        long id = TestSession.server().listingIds("9000000744").get(0);
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(3000);
        RecyclerView list = runner.top().findViewById(R.id.headerContainer).findViewById(R.id.list);
        // The first child of the card list is the profile card.
        list.getChildAt(0).performClick();
        runner.settle(1500);
        assertEquals(BoardNewActivity.class, runner.top().getClass());

        WebView page = runner.top().findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must load from the server's /mylinqv1/ path with this listing's id and a query
        // string.
        assertTrue(url, url.startsWith(TestSession.server().baseUrl() + "/mylinqv1/" + id + "?"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The extra headers the WebView sent are copied, so the server answers this fetch as it
        // would answer the app.
        shadowOf(page).getLastAdditionalHttpHeaders().forEach(connection::setRequestProperty);
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("Nair Flowers"));
        assertTrue(html.contains("Android.pageLoadComplete()"));

        // The page's script does not run here, so the test invokes pageLoadComplete by reflection
        // on the interface registered as Android, just as the page would call it.
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        bridge.getClass().getMethod("pageLoadComplete").invoke(bridge);
        runner.settle(300);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, runner.top().findViewById(R.id.loading_view).getVisibility());
    }

    /**
     * A tile counts as filled when its title's current colour equals section_title_highlighted.
     */
    private static boolean filled(AppRunner runner, String title) {
        TextView label = EditFlow.tile(runner, title).findViewById(R.id.section_title);
        return label.getCurrentTextColor() == ContextCompat.getColor(runner.top(), R.color.section_title_highlighted);
    }
}
