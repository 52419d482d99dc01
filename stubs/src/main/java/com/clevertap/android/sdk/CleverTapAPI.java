// Stand-in for the CleverTap Android SDK (3.x API). No CleverTap account is configured in this
// build, so, like the SDK without an account id, getDefaultInstance returns null and pushes from
// CleverTap are not rendered. With no instance, the instance members never run: they are the
// signatures the app calls, with empty bodies.
package com.clevertap.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Analytics, profile, push and inbox client of one CleverTap account. */
public class CleverTapAPI {

    private static final String TAG = "CleverTap";

    private CleverTapAPI() {
    }

    /** The client of the account in the manifest; null, as no account is configured here. */
    public static CleverTapAPI getDefaultInstance(Context context) {
        return null;
    }

    /** Whether a push payload was sent by CleverTap (it carries the "wzrk_pn" key). */
    public static NotificationInfo getNotificationInfo(Bundle extras) {
        return new NotificationInfo(extras != null && extras.containsKey("wzrk_pn"));
    }

    /** Renders a CleverTap push through the account's client; with no account nothing is shown. */
    public static void createNotification(Context context, Bundle extras) {
        if (getDefaultInstance(context) == null) {
            Log.d(TAG, "No CleverTap account: push not rendered");
        }
    }

    public void setCTNotificationInboxListener(CTInboxListener listener) {
    }

    public void initializeInbox() {
    }

    /**
     * Always 0 in this stub, while the SDK counts the unread messages in the inbox.
     */
    public int getInboxMessageUnreadCount() {
        return 0;
    }

    /**
     * Always a new empty list here, whatever the SDK's inbox would hold.
     */
    public ArrayList<CTInboxMessage> getAllInboxMessages() {
        return new ArrayList<>();
    }

    public void messageDidShow(Activity inboxActivity, CTInboxMessage message, Bundle data) {
    }

    public void messageDidClick(Activity inboxActivity, CTInboxMessage message, Bundle data, HashMap<String, String> keyValue) {
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
    }

    public void pushProfile(Map<String, Object> profile) {
    }

    public void onUserLogin(Map<String, Object> profile) {
    }

    public void setLocation(Location location) {
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
    }

    public void pushXiaomiRegistrationId(String regId, boolean register) {
    }
}
