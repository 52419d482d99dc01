// Stand-in for the CleverTap SDK's NotificationInfo: whether a push payload came from CleverTap.
package com.clevertap.android.sdk;

/** What CleverTap makes of a push payload. */
public final class NotificationInfo {

    public final boolean fromCleverTap;

    NotificationInfo(boolean fromCleverTap) {
        this.fromCleverTap = fromCleverTap;
    }
}
