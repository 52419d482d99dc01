package com.i2e1.taltenia.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddOffersNativeActivity;
import com.i2e1.taltenia.activities.OfferAdvancedSettingsTranslucentActivity;
import com.i2e1.taltenia.greetings.DailyGreetingReminderTest;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.i2e1.taltenia.widget.touch.ItemTouchListener;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import api.request.UpdateListingRequest;

/** J14: an offer made from a template, with its schedule, and its image saved to the phone. */
@RunWith(AppTestRunner.class)
public class OffersTest {

    /** Signs in with a listing and opens its offers screen as the edit hub opens it; returns the listing's id. */
    private static long openOffers(AppRunner runner, String mobile) {
        TestSession.signIn(mobile);
        long listingId = TestSession.createListing("Tea Corner");
        runner.launch();
        AppUtils.openEditScreen(runner.top(), (int) listingId, "add_offers", null, "EditOutlet");
        runner.settle(1500);
        return listingId;
    }

    @Test
    public void templateOfferIsStoredWithItsScheduleAndItsImageSaved() throws Exception {
        AppRunner runner = new AppRunner();
        long listingId = openOffers(runner, "9800000810");
        Activity offers = runner.top();
        assertEquals(AddOffersNativeActivity.class, offers.getClass());

        // a listing without an offer opens on the percentage card
        CatalogueTest.tap(runner, offers.findViewById(R.id.text_offer_more_settings));
        Activity settings = runner.top();
        assertEquals(OfferAdvancedSettingsTranslucentActivity.class, settings.getClass());
        ((EditText) settings.findViewById(R.id.edit_percentage_template_translucent_percentage)).setText("20");
        ((EditText) settings.findViewById(R.id.edit_percentage_template_translucent_offer_code)).setText("TEA20");
        ((EditText) settings.findViewById(R.id.edit_percentage_template_translucent_title)).setText("On all teas");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 10);
        CatalogueTest.tap(runner, settings.findViewById(R.id.layout_add_offers_advanced_settings_end_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CatalogueTest.tap(runner, settings.findViewById(R.id.button_offer_advanced_settings_save));
        TestSession.until(settings::isFinishing);
        CatalogueTest.returnResult(runner, offers, settings);

        CatalogueTest.tap(runner, offers.findViewById(R.id.card_add_offers_save));
        runner.settle(1000);
        JSONObject offer = new JSONObject(TestSession.server().listingJson(listingId)).getJSONObject("offerInfo");
        assertEquals(5, offer.getInt("contentType"));
        JSONObject template = offer.getJSONArray("attributes").getJSONObject(0);
        assertEquals("template_x_off", template.getString("type"));
        assertEquals(20, template.getJSONObject("data").getInt("discount"));
        assertEquals("TEA20", template.getJSONObject("data").getString("label"));
        assertEquals(String.format("%tF", end), offer.getJSONArray("offerAdvanceConfigs").getJSONObject(0).getString("endDate"));

        // the phone has given the app its storage permission before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CatalogueTest.tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.button_positive));
        CatalogueTest.tap(runner, offers.findViewById(R.id.card_offer_template));
        File saved = new File(Environment.getExternalStorageDirectory(), "My Linq/My Linq Images");
        TestSession.until(() -> {
            runner.settle(100);
            return saved.list() != null && saved.list().length == 1;
        });
        assertTrue(saved.list()[0].startsWith("Store Offer"));
        assertTrue(new File(saved, saved.list()[0]).length() > 0);
    }

    @Test
    public void offerEndingTodayIsAcceptedInTheAfternoon() {
        TimeZone zone = TimeZone.getDefault();
        DailyGreetingReminderTest.localTimeIs(15, 0);
        try {
            AppRunner runner = new AppRunner();
            openOffers(runner, "9800000811");
            CatalogueTest.tap(runner, runner.top().findViewById(R.id.text_offer_more_settings));
            Activity settings = runner.top();
            ((EditText) settings.findViewById(R.id.edit_percentage_template_translucent_percentage)).setText("10");
            ((EditText) settings.findViewById(R.id.edit_percentage_template_translucent_offer_code)).setText("TODAY10");
            Calendar today = Calendar.getInstance();
            CatalogueTest.tap(runner, settings.findViewById(R.id.layout_add_offers_advanced_settings_end_date));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            runner.settle(300);
            CatalogueTest.tap(runner, settings.findViewById(R.id.button_offer_advanced_settings_save));
            assertTrue(settings.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void offerLinkIsSavedOnlyWhenWellFormed() throws Exception {
        AppRunner runner = new AppRunner();
        long listingId = openOffers(runner, "9800000809");
        Activity offers = runner.top();

        // leaving the card for a link asks first
        CatalogueTest.tap(runner, offers.findViewById(R.id.layout_offers_type_link));
        CatalogueTest.tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.button_switch_switch));
        EditText link = offers.findViewById(R.id.edittext_offers_url);
        link.setText("tea corner offers");
        assertFalse(offers.findViewById(R.id.card_add_offers_save).isEnabled());
        link.setText("teacorner.in/offers");
        CatalogueTest.tap(runner, offers.findViewById(R.id.card_add_offers_save));

        JSONObject offer = new JSONObject(TestSession.server().listingJson(listingId)).getJSONObject("offerInfo");
        assertEquals(2, offer.getInt("contentType"));
        assertEquals("teacorner.in/offers", offer.getString("url"));
    }

    @Test
    public void removingStoredPhotosTakesTheirSchedulesWithThem() throws Exception {
        TestSession.signIn("9800000812");
        long listingId = TestSession.createListing("Tea Corner");
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DATE, 10);
        Calendar second = Calendar.getInstance();
        second.add(Calendar.DATE, 40);
        UpdateListingRequest photoOffer = new UpdateListingRequest();
        photoOffer.setListingId(listingId);
        photoOffer.setOfferInfo(new JSONObject().put("contentType", 0).put("attributes", new JSONArray())
                .put("photoUrls", new JSONArray().put(TestSession.server().baseUrl() + "/upload/tea.jpg").put(TestSession.server().baseUrl() + "/upload/cake.jpg")
                        .put(TestSession.server().baseUrl() + "/upload/bun.jpg")) // the third photo has no schedule
                .put("offerAdvanceConfigs", new JSONArray().put(new JSONObject().put("endDate", String.format("%tF", first)))
                        .put(new JSONObject().put("endDate", String.format("%tF", second)))));
        TestSession.call(l -> AppController.getApiClient().updateListing(photoOffer, l));
        AppRunner runner = new AppRunner();
        runner.launch();
        AppUtils.openEditScreen(runner.top(), (int) listingId, "add_offers", null, "EditOutlet");
        runner.settle(1500);
        Activity offers = runner.top();
        RecyclerView photos = offers.findViewById(R.id.recycler_pictures);
        assertEquals(3, photos.getAdapter().getItemCount());

        ((ItemTouchListener) photos.getAdapter()).onItemDismiss(0); // what a swipe calls, then its end
        ((ItemTouchListener) photos.getAdapter()).onItemClear();
        CatalogueTest.tap(runner, TestSession.row(photos, 1).findViewById(R.id.button_remove_picture)); // the photo without a schedule
        CatalogueTest.tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.button_positive));
        assertEquals(1, photos.getAdapter().getItemCount());
        CatalogueTest.tap(runner, offers.findViewById(R.id.card_add_offers_save));
        runner.settle(1000);
        JSONArray configs = new JSONObject(TestSession.server().listingJson(listingId)).getJSONObject("offerInfo").getJSONArray("offerAdvanceConfigs");
        assertEquals(1, configs.length());
        assertEquals(String.format("%tF", second), configs.getJSONObject(0).getString("endDate"));
    }
}
