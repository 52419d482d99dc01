/*
 * Persists two scratch-card lists as JSON array strings in a private SharedPreferences file. One
 * lazily created instance serves the whole app. Each getter parses its key into a fresh ArrayList,
 * and each setter overwrites the whole key with the serialised list.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Singleton over the private "scratch_card_prefs" SharedPreferences file. The two lists are kept
 * parallel by the scratch-card screen: entry i of one belongs to entry i of the other.
 */
public class LanguageStore {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static LanguageStore instance;

    private final SharedPreferences prefs;

    private LanguageStore(Context context) {
        prefs = context.getSharedPreferences("scratch_card_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized LanguageStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton never holds on to an Activity.
            instance = new LanguageStore(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<Integer> getScratchCardAmounts() {
        ArrayList<Integer> amounts = new ArrayList<>();
        JSONArray array = readArray("scratch_card_amounts");
        for (int i = 0; i < array.length(); i++) {
            // optInt yields 0 for an entry that is not numeric, so a stored list always reads back
            // at its full length.
            amounts.add(array.optInt(i));
        }
        return amounts;
    }

    public void setScratchCardAmounts(ArrayList<Integer> amounts) {
        // apply writes in the background; the two lists live under separate keys, so updating both
        // takes two separate edits.
        prefs.edit().putString("scratch_card_amounts", new JSONArray(amounts).toString()).apply();
    }

    public ArrayList<Long> getScratchCardTimes() {
        ArrayList<Long> times = new ArrayList<>();
        JSONArray array = readArray("scratch_card_times");
        for (int i = 0; i < array.length(); i++) {
            times.add(array.optLong(i));
        }
        return times;
    }

    public void setScratchCardTimes(ArrayList<Long> times) {
        prefs.edit().putString("scratch_card_times", new JSONArray(times).toString()).apply();
    }

    private JSONArray readArray(String key) {
        try {
            // A key that was never written reads as "[]", giving an empty list.
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
