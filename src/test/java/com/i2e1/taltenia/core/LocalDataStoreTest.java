package com.i2e1.taltenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.CategoryStore;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

import app.database.LocalDataStore;

/** LocalDataStore's queries on its SQLite tables: listings, messages, the web pages' storage, the event queue; and the files kept beside them. */
@RunWith(AppTestRunner.class)
public class LocalDataStoreTest {

    private final LocalDataStore store = LocalDataStore.getInstance(AppRunner.app());

    private static ShopInfo listing(int id, String name, String category) {
        ShopInfo shop = new ShopInfo();
        shop.setWifiMacAddress("shop-" + id);
        shop.setListingId(id);
        shop.setName(name);
        shop.setCategory(category);
        shop.setActive(true);
        return shop;
    }

    @Test
    public void listingsAreStoredReadBackCountedAndDeleted() {
        // saving a listing syncs it with the server, which needs a session
        TestSession.signIn("9811100011");
        store.saveMarker(listing(11, "Sharma Stores", "grocery"));
        store.saveMarker(listing(12, "Gupta Sweets", "sweets"));
        store.saveMarker(listing(11, "Sharma General Stores", "grocery"));

        assertEquals(2, store.getMarkerCount(null));
        ShopInfo read = store.getMarkerByListingId(11);
        assertEquals("Sharma General Stores", read.getName());
        assertEquals("Grocery", read.getCategory());

        store.deleteMarker(11);
        assertEquals(1, store.getMarkerCount(null));
        assertNull(store.getMarkerByListingId(11));
    }

    @Test
    public void messagesAreReadBackUnderTheNumberAsTheCallerWritesIt() throws Exception {
        store.saveMessage("+91 98123-45678", new JSONObject().put("type", "enquiry"), 1, 1000L);

        assertEquals(1, store.getMessages("+91 98123-45678").size());
        assertEquals(1, store.getMessages("9812345678").size());
    }

    @Test
    public void aWriteThatFailsKeepsTheFileItWouldReplace() {
        CategoryStore.saveCategoryJson("{\"grocery\":1}");
        CategoryStore.saveCategoryJson(null);
        assertEquals("{\"grocery\":1}", CategoryStore.getCategoryJson());
    }

    @Test
    public void webPageStorageIsKeptPerHostAndKey() {
        store.setLocalStorage("shop.example", "cart", "2 items");
        store.setLocalStorage("shop.example", "cart", "3 items");
        store.setLocalStorage("other.example", "cart", "1 item");

        assertEquals("3 items", store.getLocalStorage("shop.example", "cart"));
        store.deleteLocalStorageForHost("shop.example");
        assertNull(store.getLocalStorage("shop.example", "cart"));
        assertEquals("1 item", store.getLocalStorage("other.example", "cart"));
    }

    @Test
    public void queuedEventsCarryTheirRowIdSoTheUploadedOnesAreDeleted() throws Exception {
        for (String type : new String[]{"share", "edit"}) {
            LocationRecord record = new LocationRecord();
            record.setAddress("Main");
            record.setCity(type);
            record.setCountry("click");
            record.setEnabled(false);
            store.saveEvent(record);
        }

        JSONArray events = store.getEventsJson(AppRunner.app());
        assertEquals(2, events.length());
        ArrayList<Integer> sent = new ArrayList<>();
        sent.add(events.getJSONObject(0).getInt("id"));
        store.deleteEvents(sent, true);

        JSONArray left = store.getEventsJson(AppRunner.app());
        assertEquals(1, left.length());
        assertEquals(events.getJSONObject(1).getString("type"), left.getJSONObject(0).getString("type"));
    }
}
