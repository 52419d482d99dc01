package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.EditBrandInfoDetailsActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** J10: brand name, category and a picked cover photo reach the stand-in and are shown again. */
@RunWith(AppTestRunner.class)
public class BrandIdentityTest {

    @Test
    public void brandNameCategoryAndCoverAreSaved() throws Exception {
        TestSession.signIn("9000000761");
        TestSession.createListing("Rao Tailors");
        long id = TestSession.server().listingIds("9000000761").get(0);
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(3000);
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        runner.start(new Intent(runner.top(), TalteNiaActivity.class));
        EditFlow.click(runner, R.id.btn_edit_maybe_text);
        Activity brandScreen = runner.top();
        assertEquals(EditBrandInfoDetailsActivity.class, brandScreen.getClass());
        assertEquals("Rao Tailors", ((TextView) brandScreen.findViewById(R.id.business_name)).getText().toString());

        EditFlow.type(runner, R.id.business_name, "   ");
        EditFlow.click(runner, R.id.save_card);
        assertEquals("Enter your business name and pick a category", ShadowToast.getTextOfLatestToast());
        assertEquals(brandScreen, runner.top());

        EditFlow.type(runner, R.id.business_name, "Rao Boutique");
        EditFlow.click(runner, R.id.retail_icon_container);
        EditFlow.putPicturesOnDevice(Color.GREEN);
        EditFlow.click(runner, R.id.brand_cover);
        EditFlow.pickAndCrop(runner, brandScreen, 1);
        EditFlow.click(runner, R.id.save_card);
        assertEquals(TalteNiaActivity.class, runner.top().getClass());

        JSONObject brand = new JSONObject(TestSession.server().brandJson("9000000761"));
        assertEquals("Rao Boutique", brand.getString("brand_name"));
        assertEquals(6, brand.getInt("brand_category"));
        String cover = brand.getString("cover_photo");
        assertTrue(cover, cover.startsWith(TestSession.server().baseUrl() + "/upload/"));
        JSONObject listing = new JSONObject(TestSession.server().listingJson(id));
        assertEquals("Rao Boutique", listing.getJSONObject("basicInfo").getString("businessName"));
        assertEquals(cover, listing.getJSONObject("coverInfo").getString("coverPhoto"));

        EditFlow.click(runner, R.id.btn_edit_maybe_text);
        assertEquals("Rao Boutique", ((TextView) runner.top().findViewById(R.id.business_name)).getText().toString());
        // the screen opens again on the saved category
        assertEquals(6, AppController.getBrandPrefs().getBrandCategory());
        // a listing without photos of its own shows the brand's cover, and no phone number as its profile photo
        assertEquals(cover, new Shop().getSecondaryPhone());
        assertEquals("", new Shop().getPrimaryPhone());
    }
}
