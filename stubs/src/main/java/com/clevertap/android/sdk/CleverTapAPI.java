// Stand-in for the CleverTap Android SDK (3.x API). No CleverTap account is configured in this
// build, so, like the SDK without an account id, getDefaultInstance returns null and pushes from
// CleverTap are not rendered. The instance members keep their state in memory only.
package com.clevertap.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Analytics, profile, push and inbox client of one CleverTap account. */
public class CleverTapAPI {

    private static final String TAG = "CleverTap";

    private final List<CTInboxMessage> inboxMessages = new ArrayList<>();
    private final Map<String, Object> profile = new HashMap<>();
    private CTInboxListener inboxListener;
    private Location location;
    private String fcmRegistrationId;
    private String xiaomiRegistrationId;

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

    public synchronized void setCTNotificationInboxListener(CTInboxListener listener) {
        this.inboxListener = listener;
    }

    /** Opens the inbox; the listener is told on the main looper. */
    public void initializeInbox() {
        new Handler(Looper.getMainLooper()).post(() -> {
            CTInboxListener listener;
            synchronized (CleverTapAPI.this) {
                listener = inboxListener;
            }
            if (listener != null) {
                listener.inboxDidInitialize();
            }
        });
    }

    public synchronized int getInboxMessageUnreadCount() {
        int unread = 0;
        for (CTInboxMessage message : inboxMessages) {
            if (!message.isRead()) {
                unread++;
            }
        }
        return unread;
    }

    public synchronized ArrayList<CTInboxMessage> getAllInboxMessages() {
        return new ArrayList<>(inboxMessages);
    }

    /** Records that an inbox message was shown: it counts as read from now on. */
    public synchronized void messageDidShow(Activity inboxActivity, CTInboxMessage message, Bundle data) {
        message.markRead();
    }

    public void messageDidClick(Activity inboxActivity, CTInboxMessage message, Bundle data, HashMap<String, String> keyValue) {
        Log.d(TAG, "inbox message clicked");
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        Log.d(TAG, "event " + eventName + " " + eventActions);
    }

    public synchronized void pushProfile(Map<String, Object> profile) {
        this.profile.putAll(profile);
    }

    public synchronized void onUserLogin(Map<String, Object> profile) {
        this.profile.clear();
        this.profile.putAll(profile);
    }

    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    public synchronized void pushFcmRegistrationId(String fcmId, boolean register) {
        this.fcmRegistrationId = register ? fcmId : null;
    }

    public synchronized void pushXiaomiRegistrationId(String regId, boolean register) {
        this.xiaomiRegistrationId = register ? regId : null;
    }
}
