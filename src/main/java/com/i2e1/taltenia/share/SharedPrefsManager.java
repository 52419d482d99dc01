/*
 * Lazily created singleton that hands out SharedPreferences by store name. It opens each store in
 * private mode on first use and caches it in a map, so later reads and writes reuse the same
 * object. Getters return the caller's default when a key is absent, and setters commit
 * asynchronously with apply.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taltenia.application.AppController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SharedPrefsManager {

    private static SharedPrefsManager instance;

    public static SharedPrefsManager getInstance() {
        if (instance == null) {
            instance = new SharedPrefsManager();
        }
        return instance;
    }

    private HashMap<String, SharedPreferences> prefsCache;

    private SharedPrefsManager() {
        prefsCache = new HashMap<>();
    }

    private SharedPreferences getPrefs(String storeName) {
        // A null or empty store name falls back to the store named DEFAULT_STORE.
        final String STORE_NAME = !TextUtils.isEmpty(storeName) ? storeName : "DEFAULT_STORE";
        SharedPreferences sp = prefsCache.get(STORE_NAME);
        if (sp == null) {
            sp = AppController.getInstance().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
            prefsCache.put(storeName, sp);
        }
        return sp;
    }

    /**
     * Clears only stores held in the cache, that is, those opened through this instance since it
     * was created; other stores are left untouched.
     */
    public void clearAll(Context context) {
        if (prefsCache.size() > 0) {
            final Set<String> keys = prefsCache.keySet();
            final Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                final String key = it.next();
                SharedPreferences sp = prefsCache.get(key);
                if (sp != null) {
                    // apply updates memory at once and writes to disk in the background.
                    sp.edit().clear().apply();
                }
            }
        }
    }

    public int getInt(String storeName, String key, int def) {
        return getPrefs(storeName).getInt(key, def);
    }

    public long getLong(String storeName, String key, long def) {
        return getPrefs(storeName).getLong(key, def);
    }

    public String getString(String storeName, String key, String def) {
        return getPrefs(storeName).getString(key, def);
    }

    public void putInt(String storeName, String key, int value) {
        getPrefs(storeName).edit().putInt(key, value).apply();
    }

    public void putLong(String storeName, String key, long value) {
        getPrefs(storeName).edit().putLong(key, value).apply();
    }

    public void putString(String storeName, String key, String value) {
        getPrefs(storeName).edit().putString(key, value).apply();
    }
}
