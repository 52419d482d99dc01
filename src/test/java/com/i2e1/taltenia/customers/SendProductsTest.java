/*
 * Creates two products on the listing through the API, opens the catalogue editor and uses its
 * Send menu item to reach the send screen. The second product is selected and sent. The test then
 * checks the last intent that left the app and the local store's record of sent products, using
 * the product ids the API returned to tie the selection to that record.
 */
package com.i2e1.taltenia.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SendProductActivity;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

import api.request.UpdateProductsRequest;
import app.database.LocalDataStore;

/** J43: the products chosen on the send screen are shared on WhatsApp and recorded as sent. */
@RunWith(AppTestRunner.class)
public class SendProductsTest {

    @Test
    public void chosenProductIsSharedAndRecordedAsSent() throws Exception {
        TestSession.signIn("9000000431");
        long listing = TestSession.createListing("Asha Stores");
        ArrayList<Product> products = new ArrayList<>();
        for (String[] p : new String[][]{{"Masala Tea", "25"}, {"Samosa", "15"}}) {
            Product product = new Product();
            product.setTitle(p[0]);
            product.setPrice(p[1]);
            products.add(product);
        }
        // The response's data array holds the created products' ids, and index 1 is taken as the
        // second product's.
        JSONArray ids = new org.json.JSONObject(TestSession.call(l -> AppController.getApiClient()
                .updateProducts(new UpdateProductsRequest(listing, products), l))).getJSONArray("data");
        TestSession.installWhatsApp();
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);

        // the catalogue screen's Send
        AppUtils.openEditScreen(runner.top(), (int) listing, "editcatalogue", null, "EditOutlet");
        runner.settle(2000);
        shadowOf(runner.top()).clickMenuItem(R.id.action_send);
        runner.settle(2000);
        assertEquals(SendProductActivity.class, runner.top().getClass());
        // Both products are listed on the send screen.
        assertTrue(runner.texts().containsAll(java.util.List.of("Masala Tea", "Samosa")));

        // Row 1, the second product, is selected.
        TestSession.row(runner.top().findViewById(R.id.selected_list), 1).findViewById(R.id.select_area).performClick();
        runner.settle(500);
        runner.top().findViewById(R.id.send_button).performClick();
        // A longer settle gives the share step time to build and fire its intent.
        runner.settle(4000);

        // The last outgoing intent is the share.
        Intent shared = runner.outside().get(runner.outside().size() - 1);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.whatsapp", shared.getPackage());
        // Send counts are keyed by product id, and only the selected product's id may be present.
        assertEquals(java.util.Set.of(ids.getLong(1)), LocalDataStore.getInstance(AppRunner.app()).getProductSendCounts().keySet());
    }
}
