/*
 * Opens the menu screen for a fresh listing and checks its two ways of saving. Picked photos pass
 * through the crop screen, end up in the listing's stored menuInfo and reappear when the screen is
 * reopened. A link is refused when it is malformed. It reuses tap, pickImage and returnResult from
 * CatalogueTest and reads the outcome from the test server's stored listing JSON.
 */
package com.i2e1.taltenia.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.MenuBrochureActivity;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** J13: menu or brochure pages, as photos or as a link. */
@RunWith(AppTestRunner.class)
public class MenuBrochureTest {

    private static Activity openMenu(AppRunner runner, long listingId) {
        // "editmenu" is the edit-hub key that opens the menu screen; the settle lets it load the
        // listing.
        AppUtils.openEditScreen(runner.top(), (int) listingId, "editmenu", null, "EditOutlet");
        runner.settle(1500);
        return runner.top();
    }

    /**
     * A depth-first search of the view tree for the first Button whose text equals the given text;
     * it returns null when none matches.
     */
    private static Button button(View view, String text) {
        // contentEquals compares the given text with the CharSequence the Button holds, whatever
        // its type.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject storedMenu(long listingId) throws Exception {
        // optJSONObject yields null when the listing has no menuInfo, which the refusal test
        // checks for.
        return new JSONObject(TestSession.server().listingJson(listingId)).optJSONObject("menuInfo");
    }

    @Test
    public void menuPagePhotoIsUploadedSavedAndShownOnReopening() throws Exception {
        TestSession.signIn("9800000813");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        Activity menu = openMenu(runner, listingId);
        assertEquals(MenuBrochureActivity.class, menu.getClass());

        // Tapping the label must select the photos radio button.
        CatalogueTest.tap(runner, menu.findViewById(R.id.photosLabel));
        assertTrue(((RadioButton) menu.findViewById(R.id.rb_photos)).isChecked());
        CatalogueTest.tap(runner, menu.findViewById(R.id.add_photo_btn));
        // the crop screen opens the picker first
        Activity cropper = runner.find(com.theartofdev.edmodo.cropper.CropImagesActivity.class);
        CatalogueTest.pickImage(runner, cropper);
        runner.settle(1000);
        // The Done button is found by its text anywhere in the cropper's window.
        CatalogueTest.tap(runner, button(cropper.getWindow().getDecorView(), "Done"));
        TestSession.until(cropper::isFinishing);
        // The cropper's result goes to the menu screen, which enables submit once it holds the
        // photo.
        CatalogueTest.returnResult(runner, menu, cropper);
        TestSession.until(() -> menu.findViewById(R.id.submitCard).isEnabled());
        CatalogueTest.tap(runner, menu.findViewById(R.id.submitCard));
        TestSession.until(menu::isFinishing);

        JSONObject stored = storedMenu(listingId);
        // The stored menu must have the contentType the photos mode saves and exactly one photo
        // id.
        assertEquals(0, stored.getInt("contentType"));
        assertEquals(1, stored.getJSONArray("photoIds").length());

        // Reopening loads the saved menu: one photo in the list, with photos still the chosen
        // mode.
        Activity reopened = openMenu(runner, listingId);
        TestSession.until(() -> ((RecyclerView) reopened.findViewById(R.id.photoList)).getAdapter().getItemCount() == 1);
        assertTrue(((RadioButton) reopened.findViewById(R.id.rb_photos)).isChecked());

        // sharing the saved menu draws its card over the demo image from the server setting's host
        org.robolectric.Shadows.shadowOf(reopened).clickMenuItem(R.id.submit);
        // The share action must fetch a demo card image from the server's asset path; the wait
        // ends when the log holds a GET matching that pattern for any density folder and group
        // number.
        TestSession.until(() -> { runner.settle(100); return TestSession.server().requestLog().stream()
                .anyMatch(r -> r.matches("GET /assets/demo_cards/drawable-\\w+/group_\\d+\\.webp")); });
    }

    @Test
    public void malformedMenuLinkIsRefused() throws Exception {
        TestSession.signIn("9800000814");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        runner.launch();
        Activity menu = openMenu(runner, listingId);

        // Switches the screen to its link mode.
        CatalogueTest.tap(runner, menu.findViewById(R.id.button_url_label));
        ((EditText) menu.findViewById(R.id.url)).setText("tea corner menu");
        runner.settle(300);
        CatalogueTest.tap(runner, menu.findViewById(R.id.submitCard));

        // The refusal shows the invalid-URL toast, keeps the screen open and stores no menuInfo.
        assertEquals(menu.getString(R.string.err_invalid_url), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        assertEquals(null, storedMenu(listingId));
    }
}
