/*
 * Drives the catalogue screens under Robolectric from the app's start. Products are either added
 * through the detail screen or preloaded through the API, then sorted, searched and deleted in the
 * list. Each result is checked both on screen and in the test server's stored product JSON. The
 * static helpers returnResult, pickImage and tap are shared with the other catalogue tests:
 * pickImage delivers its result through returnResult, and tap settles the looper after each click.
 * The tall screen qualifier matters because names reads only the rows laid out as child views.
 */
package com.i2e1.taltenia.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddCatalogueActivity;
import com.i2e1.taltenia.activities.CatalogueProductDetailActivity2;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import api.request.UpdateProductsRequest;
import media.picker.model.ImageResult;

/** J12: the product catalogue, from the app's start (on a phone tall enough to show three rows). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class CatalogueTest {

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    static void returnResult(AppRunner runner, Activity caller, Activity finished) {
        // Settles first so the finished screen's setResult and finish have run before its result
        // is read.
        runner.settle(200);
        // receiveResult hands the caller the finished screen's start intent, result code and data,
        // which the caller matches to its request.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Gives the caller time to act on the result before the test goes on.
        runner.settle(500);
    }

    /** Answers the open picker with one small image file the way Android would, and closes it. */
    static void pickImage(AppRunner runner, Activity caller) throws Exception {
        // The picker must be the top activity when this is called.
        Activity picker = runner.top();
        // nanoTime keeps each picked file's name distinct, so repeated picks in one run do not
        // overwrite each other.
        File file = new File(caller.getCacheDir(), "pick-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap written as PNG is a real image the caller can decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<ImageResult> picked = new ArrayList<>();
        picked.add(new ImageResult(Uri.fromFile(file)));
        // The caller reads the picks from the MODEL_LIST extra as a list of ImageResult.
        picker.setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MODEL_LIST", picked));
        picker.finish();
        returnResult(runner, caller, picker);
    }

    /** A user's tap: only on an enabled view. */
    static void tap(AppRunner runner, View view) {
        // performClick runs the listener even on a disabled view, so the check makes a test fail
        // here, at the tap a user could not make.
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        runner.settle(300);
    }

    /**
     * Collects the names of the rows the RecyclerView has laid out, top to bottom; rows that are
     * not laid out are missing from the list.
     */
    private static List<String> names(Activity catalogue) {
        RecyclerView list = catalogue.findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    private static Activity openCatalogue(AppRunner runner, long listingId) {
        runner.launch();
        // Opens the catalogue the way the edit hub does, with "editcatalogue" as the screen key
        // and the id narrowed to int.
        AppUtils.openEditScreen(runner.top(), (int) listingId, "editcatalogue", null, "EditOutlet");
        // The settle lets the screen load the listing's products, and possibly open another
        // screen, before the top activity is read.
        runner.settle(1500);
        return runner.top();
    }

    @Test
    public void productAddedWithNameAndPriceIsStoredAndListed() throws Exception {
        TestSession.signIn("9800000812");
        long listingId = TestSession.createListing("Tea Corner");
        AppRunner runner = new AppRunner();
        // an empty catalogue opens the add screen at once
        Activity detail = openCatalogue(runner, listingId);
        assertEquals(CatalogueProductDetailActivity2.class, detail.getClass());
        // The add screen shows "0/40" while nothing has been typed.
        assertTrue(runner.texts().contains("0/40"));

        RecyclerView images = detail.findViewById(R.id.image_list);
        // The first image slot opens a dialog whose file_view row starts the picker.
        tap(runner, images.findViewHolderForAdapterPosition(0).itemView);
        tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.file_view));
        pickImage(runner, detail);
        ((EditText) detail.findViewById(R.id.title_input)).setText("Masala Tea");
        ((EditText) detail.findViewById(R.id.price_input)).setText("25");
        // Save may become enabled some time after the pick and the typing, so the test waits for
        // it.
        TestSession.until(() -> detail.findViewById(R.id.save_card).isEnabled());
        tap(runner, detail.findViewById(R.id.save_card));
        TestSession.until(detail::isFinishing);
        runner.settle(300);
        // Once the detail screen is finishing, the catalogue list beneath it is on top and
        // receives the result.
        Activity catalogue = runner.top();
        returnResult(runner, catalogue, detail);
        TestSession.until(() -> runner.texts().contains("Masala Tea"));

        assertEquals(AddCatalogueActivity.class, catalogue.getClass());
        // The price is shown with the rupee sign, for example "25" as "₹25".
        assertTrue(runner.texts().contains("₹25"));
        // The stored product must carry the typed title in attributes and the one picked image.
        JSONObject stored = new JSONArray(TestSession.server().productsJson(listingId)).getJSONObject(0);
        assertEquals("Masala Tea", stored.getJSONObject("attributes").getString("title"));
        assertEquals(1, stored.getJSONArray("images").length());
    }

    private static Product product(String title, String price) {
        Product product = new Product();
        product.setTitle(title);
        product.setPrice(price);
        product.setDescription("");
        product.setImages(new ArrayList<>());
        return product;
    }

    @Test
    public void productsAreSortedSearchedAndDeletedTogether() throws Exception {
        TestSession.signIn("9800000811");
        long listingId = TestSession.createListing("Tea Corner");
        ArrayList<Product> products = new ArrayList<>();
        products.add(product("Masala Tea", "25"));
        products.add(product("Ginger Tea", "30"));
        products.add(product("Bun Maska", "20"));
        // Preloading through the API makes the list open populated instead of on the add screen.
        TestSession.call(l -> AppController.getApiClient().updateProducts(new UpdateProductsRequest(listingId, products), l));
        AppRunner runner = new AppRunner();
        Activity catalogue = openCatalogue(runner, listingId);
        assertEquals(AddCatalogueActivity.class, catalogue.getClass());
        // Unsorted, the rows keep the order in which the products were sent.
        assertEquals(List.of("Masala Tea", "Ginger Tea", "Bun Maska"), names(catalogue));

        tap(runner, catalogue.findViewById(R.id.iv_sort));
        tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.tv_alphabetical));
        assertEquals(List.of("Bun Maska", "Ginger Tea", "Masala Tea"), names(catalogue));
        // the price order alternates: low to high first, then high to low
        tap(runner, catalogue.findViewById(R.id.iv_sort));
        tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.tv_price));
        // The first price sort runs low to high: 20, 25, 30.
        assertEquals(List.of("Bun Maska", "Masala Tea", "Ginger Tea"), names(catalogue));
        tap(runner, catalogue.findViewById(R.id.iv_sort));
        tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.tv_price));
        // The second price sort runs high to low: 30, 25, 20.
        assertEquals(List.of("Ginger Tea", "Masala Tea", "Bun Maska"), names(catalogue));

        tap(runner, catalogue.findViewById(R.id.iv_search_icon));
        ((SearchView) catalogue.findViewById(R.id.searchView)).setQuery("TEA", false);
        runner.settle(300);
        assertEquals(List.of("Masala Tea", "Ginger Tea"), names(catalogue));
        tap(runner, catalogue.findViewById(R.id.v_clear));
        // Clearing the search brings back all three rows.
        assertEquals(3, names(catalogue).size());

        // a long press starts the selection with that row; a tap adds another
        RecyclerView list = catalogue.findViewById(R.id.recycler_view);
        // After the search is cleared, the rows are back in the order sent, so index 0 is Masala
        // Tea and index 2 is Bun Maska, and deleting both leaves Ginger Tea.
        list.getChildAt(0).performLongClick();
        runner.settle(300);
        tap(runner, list.getChildAt(2));
        // The multi-delete action is in the menu shown while rows are selected.
        shadowOf(catalogue).clickMenuItem(R.id.action_multi_delete);
        runner.settle(300);
        tap(runner, ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete));
        // Settling inside the wait lets the delete request and the list refresh run between
        // checks.
        TestSession.until(() -> { runner.settle(100); return names(catalogue).size() == 1; });

        assertEquals(List.of("Ginger Tea"), names(catalogue));
        // The server must keep only the product that was not selected.
        JSONArray stored = new JSONArray(TestSession.server().productsJson(listingId));
        assertEquals(1, stored.length());
        assertEquals("Ginger Tea", stored.getJSONObject(0).getJSONObject("attributes").getString("title"));
    }
}
