// Stand-in for Firebase Crashlytics: there is no Firebase project or crash server here, so the
// switch, custom keys and user id are only kept in memory for the running process.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

/** Crash-report settings of the app. */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Kept only in memory, never read or sent; Crashlytics attaches these to its crash reports.
     */
    private final Map<String, String> customKeys = new HashMap<>();
    private boolean collectionEnabled;
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String identifier) {
        this.userId = identifier;
    }
}
