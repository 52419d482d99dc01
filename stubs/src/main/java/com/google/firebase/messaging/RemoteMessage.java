// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push read from its Bundle in the FCM wire
// form (from, collapse_key, message_type, google.message_id, google.sent_time, gcm.n.* for the
// notification payload, every other key as data).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** One received push message. */
public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    /** Sending time in ms since the epoch, 0 when unknown. */
    public long getSentTime() {
        Object sent = bundle.get("google.sent_time");
        if (sent instanceof Long) {
            return (Long) sent;
        }
        if (sent instanceof String) {
            try {
                return Long.parseLong((String) sent);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The data payload: every string entry that is not an FCM key. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !isReservedKey(key)) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public synchronized Notification getNotification() {
        if (notification == null && hasNotification()) {
            notification = new Notification(bundle);
        }
        return notification;
    }

    private boolean hasNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReservedKey(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key") || key.equals("message_id");
    }

    /** The notification payload of a message. */
    public static class Notification {
        private final String title;
        private final String body;
        private final String icon;
        private final String color;
        private final String clickAction;
        private final String link;

        /**
         * Reads only title, body, icon, color, click_action and link; FCM's Notification also
         * exposes tag, sound, channel id and localization keys.
         */
        Notification(Bundle bundle) {
            title = read(bundle, "title");
            body = read(bundle, "body");
            icon = read(bundle, "icon");
            color = read(bundle, "color");
            clickAction = read(bundle, "click_action");
            link = read(bundle, "link");
        }

        private static String read(Bundle bundle, String name) {
            String value = bundle.getString("gcm.n." + name);
            return value != null ? value : bundle.getString("gcm.notification." + name);
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getIcon() {
            return icon;
        }

        public String getColor() {
            return color;
        }

        public String getClickAction() {
            return clickAction;
        }

        public Uri getLink() {
            return TextUtils.isEmpty(link) ? null : Uri.parse(link);
        }
    }
}
