/*
 * Registers the app's notification channels and one channel group with the system on Android O and
 * later. It does nothing on older versions or when no notification manager is returned.
 * getInstance keeps the context of the first caller for the life of the process and ignores later
 * ones. createChannels can run repeatedly, because creating a channel whose id already exists only
 * updates its name rather than adding a duplicate.
 */
package com.i2e1.taltenia.share;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
    private static NotificationChannels instance;
    private Context context;

    private NotificationChannels() {}

    public static NotificationChannels getInstance(Context context) {
        if(instance == null) {
            instance = new NotificationChannels();
            // Stored only on the first call, so every later createChannels uses this context.
            instance.context = context;
        }
        return instance;
    }

    public void createChannels() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            {
                // Notifications refer to channels by these ids. Changing an id creates a new
                // channel and leaves the old one on devices that already have it.
                NotificationChannel importantNotifChannel =
                        new NotificationChannel("channel_id_vhlinq",
                                "Critical App Alerts", NotificationManager.IMPORTANCE_HIGH);
                // Only this channel and the Smart Reply channel ask for vibration. The system
                // keeps a channel's importance and vibration from its first creation, so editing
                // them here does not alter existing installs.
                importantNotifChannel.enableVibration(true);
                notificationManager.createNotificationChannel(importantNotifChannel);
            }

            {
                // Same high importance as the previous channel, but vibration is left at the
                // channel default.
                NotificationChannel importantNotifChannel =
                        new NotificationChannel("channel_id_hlinq",
                                "App Alerts", NotificationManager.IMPORTANCE_HIGH);
                                notificationManager.createNotificationChannel(importantNotifChannel);
            }

            {
                NotificationChannel otherChannel =
                        new NotificationChannel("channel_id_mlinq",
                                "Other Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(otherChannel);
            }

            {
                // Low importance, so the system shows these notifications without sound.
                NotificationChannel chatChannel =
                        new NotificationChannel("channel_id_linq",
                                "Silent Notifications", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(chatChannel);
            }

            {
                // The "Chathead" id is also low importance and appears to users under the name
                // "General".
                NotificationChannel notificationChannel =
                        new NotificationChannel("Chathead",
                                "General", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            {
                // Smart Reply
                NotificationChannel importantNotifChannel =
                        new NotificationChannel("channel_id_smreply",
                                "Smart Reply", NotificationManager.IMPORTANCE_HIGH);
                importantNotifChannel.enableVibration(true);
                notificationManager.createNotificationChannel(importantNotifChannel);
            }


            // create group
            NotificationChannelGroup group = new NotificationChannelGroup("Background",
                    "Background");
            // The group is registered, but none of the channels above calls setGroup, so none of
            // them belongs to it.
            notificationManager.createNotificationChannelGroup(group);
        }
    }
}
