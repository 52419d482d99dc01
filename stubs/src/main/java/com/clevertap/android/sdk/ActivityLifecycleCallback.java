// Stand-in for the CleverTap SDK's ActivityLifecycleCallback: it would report activity starts to
// the CleverTap clients; there are none here (no account), so nothing is registered.
package com.clevertap.android.sdk;

import android.app.Application;

/** Registers CleverTap's activity tracking for an application. */
public final class ActivityLifecycleCallback {

    private ActivityLifecycleCallback() {
    }

    /**
     * Does nothing here, unlike the SDK, which registers activity lifecycle callbacks on the
     * application.
     */
    public static synchronized void register(Application application) {
    }
}
