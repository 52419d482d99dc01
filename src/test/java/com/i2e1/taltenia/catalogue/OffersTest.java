package com.i2e1.taltenia.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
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

    /** The end dates of the stored photo offers' two schedules. */
    private final Calendar first = daysFromNow(10);
    private final Calendar second = daysFromNow(40);

    /** Signs in with a listing and opens its offers screen as the edit hub opens it; returns the listing's id. */
    private static long openOffers(AppRunner runner, String mobile) {
        return openOffers(runner, mobile, null);
    }

    /** The same, for a listing whose stored offer is offerInfo (none when null). */
    private static long openOffers(AppRunner runner, String mobile, JSONObject offerInfo) {
        TestSession.signIn(mobile);
        long listingId = TestSession.createListing("Tea Corner");
        if (offerInfo != null) {
            UpdateListingRequest stored = new UpdateListingRequest();
            stored.setListingId(listingId);
            stored.setOfferInfo(offerInfo);
            TestSession.call(l -> AppController.getApiClient().updateListing(stored, l));
        }
        runner.launch();
        AppUtils.openEditScreen(runner.top(), (int) listingId, "add_offers", null, "EditOutlet");
        runner.settle(1500);
        return listingId;
    }

    private static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    /** Three stored photos, the first two with a schedule ending on first and second. */
    private JSONObject threePhotosTwoSchedules() throws Exception {
        return new JSONObject().put("contentType", 0).put("attributes", new JSONArray())
                .put("photoUrls", new JSONArray().put(TestSession.server().baseUrl() + "/upload/tea.jpg").put(TestSession.server().baseUrl() + "/upload/cake.jpg")
                        .put(TestSession.server().baseUrl() + "/upload/bun.jpg")) // the third photo has no schedule
                .put("offerAdvanceConfigs", new JSONArray().put(new JSONObject().put("endDate", String.format("%tF", first)))
                        .put(new JSONObject().put("endDate", String.format("%tF", second))));
    }

    /** Sets the end date on the open schedule screen and saves it, as a user does. */
    private static void scheduleUntil(AppRunner runner, Activity settings, Calendar end) {
        CatalogueTest.tap(runner, settings.findViewById(R.id.layout_add_offers_advanced_settings_end_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.settle(300);
        CatalogueTest.tap(runner, settings.findViewById(R.id.button_offer_advanced_settings_save));
    }

    /** Taps save and returns the offer the listing now holds on the stand-in. */
    private static JSONObject saveOffer(AppRunner runner, Activity offers, long listingId) throws Exception {
        CatalogueTest.tap(runner, offers.findViewById(R.id.card_add_offers_save));
        runner.settle(1000);
        return new JSONObject(TestSession.server().listingJson(listingId)).getJSONObject("offerInfo");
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
        Calendar end = daysFromNow(10);
        scheduleUntil(runner, settings, end);
        TestSession.until(settings::isFinishing);
        CatalogueTest.returnResult(runner, offers, settings);

        JSONObject offer = saveOffer(runner, offers, listingId);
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
            scheduleUntil(runner, settings, Calendar.getInstance());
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
        AppRunner runner = new AppRunner();
        long listingId = openOffers(runner, "9800000812", threePhotosTwoSchedules());
        Activity offers = runner.top();
        RecyclerView photos = offers.findViewById(R.id.recycler_pictures);
        assertEquals(3, photos.getAdapter().getItemCount());

        ((ItemTouchListener) photos.getAdapter()).onItemDismiss(0); // what a swipe calls, then its end
        ((ItemTouchListener) photos.getAdapter()).onItemClear();
        CatalogueTest.tap(runner, TestSession.row(photos, 1).findViewById(R.id.button_remove_picture)); // the photo without a schedule
        CatalogueTest.tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.button_positive));
        assertEquals(1, photos.getAdapter().getItemCount());
        JSONArray configs = saveOffer(runner, offers, listingId).getJSONArray("offerAdvanceConfigs");
        assertEquals(1, configs.length());
        assertEquals(String.format("%tF", second), configs.getJSONObject(0).getString("endDate"));
    }

    @Test
    public void movingStoredPhotosPastTheirSchedulesKeepsEachScheduleWithItsPhoto() throws Exception {
        AppRunner runner = new AppRunner();
        long listingId = openOffers(runner, "9800000815", threePhotosTwoSchedules());
        Activity offers = runner.top();
        ItemTouchListener photos = (ItemTouchListener) ((RecyclerView) offers.findViewById(R.id.recycler_pictures)).getAdapter();

        photos.onItemMove(0, 1); // what a drag of the first photo to the end calls, step by step, then its end
        photos.onItemMove(1, 2);
        photos.onItemClear();
        runner.settle(300);
        JSONArray configs = saveOffer(runner, offers, listingId).getJSONArray("offerAdvanceConfigs");
        assertEquals(3, configs.length());
        assertEquals(String.format("%tF", second), configs.getJSONObject(0).getString("endDate"));
        assertEquals(String.format("%tF", first), configs.getJSONObject(2).getString("endDate"));
    }

    @Test
    public void aScheduleForAStoredPhotoWithoutOneIsSavedAfterANewPhotoUploads() throws Exception {
        Calendar third = daysFromNow(20);
        AppRunner runner = new AppRunner();
        long listingId = openOffers(runner, "9800000813", threePhotosTwoSchedules());
        Activity offers = runner.top();
        RecyclerView photos = offers.findViewById(R.id.recycler_pictures);

        CatalogueTest.tap(runner, TestSession.row(photos, 2).findViewById(R.id.button_picture_settings)); // the photo without a schedule
        Activity settings = runner.top();
        scheduleUntil(runner, settings, third);
        TestSession.until(settings::isFinishing);
        CatalogueTest.returnResult(runner, offers, settings);

        // then a new photo comes back from the cropper and is uploaded
        offers.findViewById(R.id.button_add_offers_add_photo).performClick();
        Intent crop = shadowOf(AppRunner.app()).getNextStartedActivity();
        shadowOf(offers).receiveResult(crop, Activity.RESULT_OK, TestSession.croppedPicture("cake.jpg"));
        TestSession.until(() -> {
            runner.settle(100);
            return TestSession.server().requestLog().stream().anyMatch(r -> r.startsWith("PUT /upload/"));
        });
        runner.settle(500);
        JSONArray configs = saveOffer(runner, offers, listingId).getJSONArray("offerAdvanceConfigs");
        assertEquals(4, configs.length()); // the new photo comes first
        assertEquals(String.format("%tF", third), configs.getJSONObject(3).getString("endDate"));
    }

    @Test
    public void aStoredSecondPercentageOfferOpensOnItsCardAndTakesItsFirstSchedule() throws Exception {
        JSONObject stored = new JSONObject().put("contentType", 5).put("offerAdvanceConfigs", new JSONArray())
                .put("attributes", new JSONArray().put(new JSONObject().put("type", "template_x_off_2")
                        .put("data", new JSONObject().put("discount", 15).put("label", "").put("additionalDetails", "On all cakes"))));
        AppRunner runner = new AppRunner();
        long listingId = openOffers(runner, "9800000814", stored);
        Activity offers = runner.top();
        assertEquals(View.VISIBLE, offers.findViewById(R.id.panel_offer_percentage_2).getVisibility());

        CatalogueTest.tap(runner, offers.findViewById(R.id.text_offer_more_settings));
        Activity settings = runner.top();
        Calendar end = daysFromNow(10);
        scheduleUntil(runner, settings, end);
        TestSession.until(settings::isFinishing);
        CatalogueTest.returnResult(runner, offers, settings);
        JSONObject offer = saveOffer(runner, offers, listingId);
        JSONObject template = offer.getJSONArray("attributes").getJSONObject(0);
        assertEquals("template_x_off_2", template.getString("type"));
        assertEquals(15, template.getJSONObject("data").getInt("discount"));
        assertEquals(String.format("%tF", end), offer.getJSONArray("offerAdvanceConfigs").getJSONObject(0).getString("endDate"));
    }
}
