/*
 * Walks a caller from the recent-calls list through the chat's payment actions to the bill screen,
 * then checks the bill's HTML. The setup order matters: the listing first gets a UPI id through
 * the API. Then WhatsApp is installed, a missed call is added, a WhatsApp contact cursor is set
 * and one image goes into the media store, all before the app launches. dialog finds the fragment
 * dialogs opened on the way, and deliverResult hands the picker's result back to the chat
 * activity. The last step checks that sending fails and that nothing is shared.
 */
package com.i2e1.taltenia.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.BillPDFActivity;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;
import com.taltenia.fragments.MarkerActionsDialogFragment;
import com.taltenia.fragments.PaymentOptionsSheet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Arrays;

import api.request.UpdateListingRequest;

/**
 * J42: a bill for a caller, from the chat's shop-info actions: a photo of the items and the amount
 * give a bill whose payment link carries the listing's UPI id and the amount.
 */
@RunWith(AppTestRunner.class)
public class BillTest {

    /** The window of the shown dialog fragment of that class, at any depth. */
    private static View dialog(AppRunner runner, Class<?> cls) {
        // Breadth-first walk from the top activity's fragments; child fragment managers are queued
        // so that dialogs shown from inside other fragments are found too.
        ArrayDeque<Fragment> all = new ArrayDeque<>(((FragmentActivity) runner.top()).getSupportFragmentManager().getFragments());
        while (!all.isEmpty()) {
            Fragment f = all.poll();
            if (cls.isInstance(f)) {
                // The first match wins, and the decor view of its dialog window is returned so the
                // test can find buttons inside it.
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        // Reached only when no fragment at any depth is an instance of the class.
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void billForACallerCarriesTheUpiIdAndTheAmount() throws Exception {
        TestSession.signIn("9000000421");
        long listing = TestSession.createListing("Asha Stores");
        UpdateListingRequest payment = new UpdateListingRequest();
        payment.setListingId(listing);
        payment.setPaymentInfo(new JSONObject().put("upi", "asha@upi"));
        // The UPI id is stored on the listing through the same API client the app uses, so the
        // bill later reads it from the listing.
        TestSession.call(l -> AppController.getApiClient().updateListing(payment, l));
        // the phone: WhatsApp with the caller among its contacts, the call, and a photo of the items
        TestSession.installWhatsApp();
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_MEDIA_IMAGES);
        // One missed call a minute ago (60,000 ms) with zero duration, so the recent-calls list
        // has a single row.
        TestSession.callLog(new Object[]{"9811122233", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60_000, 0L});
        RoboCursor whatsApp = new RoboCursor();
        whatsApp.setColumnNames(Arrays.asList("raw_contact_id", "display_name", "data1", "photo_uri", "mimetype", "account_type_and_data_set"));
        // A single contact row for the calling number, whose account type marks it as a WhatsApp
        // contact.
        whatsApp.setResults(new Object[][]{{7, "Ravi", "9811122233", null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "com.whatsapp"}});
        shadowOf(AppRunner.app().getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, whatsApp);
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "items.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting one image gives the picker's grid a photo tile after the camera tile.
        AppRunner.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);

        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);
        runner.top().findViewById(R.id.fab_recent_call).performClick();
        runner.settle(2000);
        // Row 0 is the only call, and tapping its root opens the chat with that number.
        TestSession.row(runner.top().findViewById(R.id.rv_calls), 0).findViewById(R.id.ll_row_root).performClick();
        runner.settle(2000);
        assertEquals(ClientCommunicationActivity.class, runner.top().getClass());

        // Send with shop info > Payment > Bill > the photo
        runner.top().findViewById(R.id.button_right).performClick();
        runner.settle(1000);
        dialog(runner, MarkerActionsDialogFragment.class).findViewById(R.id.paymentButton).performClick();
        runner.settle(1000);
        // The chat activity is kept before the picker opens, because the picker's result must be
        // delivered back to it.
        android.app.Activity chat = runner.top();
        dialog(runner, PaymentOptionsSheet.class).findViewById(R.id.bill_option).performClick();
        runner.settle(1000);
        android.app.Activity picker = runner.top();
        TestSession.row(TestSession.find(picker.getWindow().getDecorView(), RecyclerView.class), 1).performClick(); // tile 0 is the camera
        runner.settle(500);
        // The picker's result is handed to the chat explicitly, and the chat then opens the bill
        // screen.
        TestSession.deliverResult(chat, picker);
        runner.settle(1500);
        assertEquals(BillPDFActivity.class, runner.top().getClass());
        // With no saved name, the customer field is prefilled with the caller's number.
        assertEquals("9811122233", ((EditText) runner.top().findViewById(R.id.bills_customer_name_edit)).getText().toString());
        ((EditText) runner.top().findViewById(R.id.bills_amount_payable_edit)).setText("250");
        // The preview is rebuilt after the amount changes, so the test waits before reading it.
        runner.settle(1500);

        String bill = shadowOf((WebView) runner.top().findViewById(R.id.bills_preview_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(bill.contains("Amount payable: 250"));
        // The link's ampersands appear as &amp; in the HTML, and the link joins the server base
        // URL, the listing's UPI id, the signed-in mobile and the amount 250.
        assertTrue(bill.contains(TestSession.server().baseUrl() + "/payment.html?upi=asha@upi&amp;mobile=9000000421&amp;amount=250"));
        // The page refers to the QR image file and to the photo of the items.
        assertTrue(bill.contains("payment_qr_temp.jpg") && bill.contains("items"));

        // Robolectric's WebView has no renderer (it never gets a size), so the page can't be
        // printed here: the app says so and shares nothing.
        runner.top().findViewById(R.id.bills_send_button_card).performClick();
        runner.settle(3000);
        assertEquals(AppRunner.app().getString(R.string.bill_failed), ShadowToast.getTextOfLatestToast());
        // No intent addressed to WhatsApp left the app.
        assertTrue(runner.outside().stream().noneMatch(i -> "com.whatsapp".equals(i.getPackage())));
    }
}
