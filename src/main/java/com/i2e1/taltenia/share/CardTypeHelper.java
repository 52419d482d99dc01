package com.i2e1.taltenia.share;

import android.text.TextUtils;

import com.taltenia.application.AppController;

import app.database.LocalDataStore;
import app.file.FileUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes cached card data per card type.
 */
public class CardTypeHelper {

    /**
     * @param type ActionType.getValue()
     * @return json string or empty json string.
     */
    public static String loadCardType(String type) {
        // Each type has its own file; for example, type "7" reads card_type_7.json.
        String json = FileUtils.readFile(AppController.getInstance(), "card_type_" + type + ".json");
        // A missing or empty file yields "{}", so parsers always receive a JSON object.
        return TextUtils.isEmpty(json) ? "{}" : json;
    }

    public static void saveCardType(String type, String json) {
        FileUtils.writeFile(AppController.getInstance(), "card_type_" + type + ".json", json);
    }

    /**
     * Save cards to local data store, flattening nested arrays of cards.
     *
     * @param type   card type
     * @param cards  card json array
     * @param expiry expiry passed on to the local data store.
     */
    public static void saveCards(int type, JSONArray cards, long expiry) {
        // Flattens one level only: [{a},[{b},[{c}]],5] yields {a},{b}. Deeper arrays and
        // non-object values are dropped.
        ArrayList<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            if (cards.optJSONObject(i) != null) {
                items.add(cards.optJSONObject(i));
            } else if (cards.optJSONArray(i) != null) {
                JSONArray a = cards.optJSONArray(i);
                for (int j = 0; j < a.length(); j++) {
                    if (a.optJSONObject(j) != null) {
                        items.add(a.optJSONObject(j));
                    }
                }
            }
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveBoardCards(type, items, expiry);
    }
}
