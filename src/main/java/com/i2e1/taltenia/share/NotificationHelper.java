/*
 * Posts system notifications described by a NotificationConfig. show and showWithIntent build a
 * big-text notification whose tap opens either a supplied intent or the config's target activity.
 * When no intent is supplied and the config title is non-empty, BitmapLoadTask instead downloads a
 * bitmap, using the title as the URL, off the main thread and hands it to showImageNotification,
 * which posts a big-picture notification. Both builders post under the config's request code, so a
 * later notification with the same code replaces an earlier one.
 */
package com.i2e1.taltenia.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.NotificationConfig;

public class NotificationHelper {
    /**
     * Extra keys written into the tap intent's bundle.
     */
    public static String APP_TYPE_EXTRA = "app_type";
    public static String TYPE_EXTRA = "type";
    public static String MESSAGE_EXTRA = "MESSAGE";

    public static void show(NotificationConfig config) {
        showWithIntent(config, null);
    }

    public static void showWithIntent(NotificationConfig config, Intent intent) {
        // With an image url and no supplied intent the bitmap is loaded first and a picture notification is shown instead
        if (intent == null && config.getTitle() != null && !config.getTitle().isEmpty()) {
            new BitmapLoadTask(config).execute();
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(config.getContext(), config.getChannelId());
        builder.setSmallIcon(config.getIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(config.getContext().getResources(), config.getSmallIcon()));
        // The title shown is the config's action, while getTitle serves as the image URL.
        builder.setContentTitle(config.getAction());
        builder.setChannelId(config.getChannelId());
        builder.setContentText(config.getText());
        // When isSilent is true, all default alerts apply, with a four-pulse vibration and the
        // config's sound; when false, only default lights apply and the vibration pattern is a
        // single zero-ms entry, so the device does not vibrate.
        if (config.isSilent()) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000});/*1 second *4*/
            builder.setSound(config.getSound());
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setVibrate(new long[]{0});
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(config.getText());
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(config.isEnabled());

        Bundle extras = config.getExtras();
        if (extras == null)
            extras = new Bundle();
        // Writes the app type back onto itself, defaulting to 0, so the key is always present in
        // the extras.
        extras.putInt(APP_TYPE_EXTRA, extras.getInt(APP_TYPE_EXTRA, 0));
        extras.putString(MESSAGE_EXTRA, config.getText());
        // Casting the millisecond clock to int keeps its low 32 bits; a fresh request code per
        // call keeps each notification's PendingIntent separate, so FLAG_UPDATE_CURRENT does not
        // overwrite an earlier one's extras.
        int notificationCode = (int) System.currentTimeMillis();
        // A caller-supplied intent is used unchanged; the extras above are attached only to the
        // intent built here.
        if (intent == null) {
            intent = new Intent(AppController.getInstance(), config.getTargetActivity());
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        builder.setContentIntent(PendingIntent.getActivity(AppController.getInstance(), notificationCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = builder.build();
        // Assigning the flags replaces those the builder set, auto-cancel included, with ongoing
        // and no-clear.
        if (config.isOngoing()) {
            notification.flags = Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_NO_CLEAR;
        }


        NotificationManager notificationManager = (NotificationManager) config.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(config.getRequestCode(), notification);
    }


    public static void showImageNotification(NotificationConfig config, Bitmap image) {
        Logger.logFatal("notification with image");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(config.getContext(), config.getChannelId());
        builder.setSmallIcon(config.getIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(config.getContext().getResources(), config.getSmallIcon()));
        builder.setContentTitle(config.getAction());
        builder.setChannelId(config.getChannelId());
        builder.setContentText(config.getText());
        // Sound is set here whatever the value of isSilent.
        builder.setSound(config.getSound());
        if (config.isSilent()) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000});/*1 second *4*/
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setVibrate(new long[]{0});
        }


        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(image);
        bigPictureStyle.setBigContentTitle(config.getText());
        builder.setStyle(bigPictureStyle);
        builder.setAutoCancel(config.isEnabled());

        // Defaults to MainActivityWithTabs unless the config names a target activity.
        Intent intent = new Intent(config.getContext(), MainActivityWithTabs.class);
        if (config.getTargetActivity() != null) {
            intent = new Intent(config.getContext(), config.getTargetActivity());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle extras = config.getExtras();
        if (extras == null)
            extras = new Bundle();
        extras.putInt(APP_TYPE_EXTRA, extras.getInt(APP_TYPE_EXTRA, 0));
        intent.putExtras(extras);

        PendingIntent pendingIntent;
        // Every image notification uses request code 0, and FLAG_ONE_SHOT lets the PendingIntent
        // be sent only once.
        pendingIntent = PendingIntent.getActivity(config.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        if (config.isOngoing()) {
            notification.flags = Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_NO_CLEAR;
        }


        NotificationManager notificationManager = (NotificationManager) config.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(config.getRequestCode(), notification);
    }

    /**
     * Downloads the notification image off the main thread, then posts the image notification from
     * onPostExecute on the main thread.
     */
    public static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

        NotificationConfig params;

        public BitmapLoadTask(NotificationConfig params) {
            this.params = params;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Logger.logFatal("get Image for url");
            return AppUtils.downloadBitmap(params.getTitle());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap == null) Logger.logFatal("bitmap is null");
            // Posts even when the download returned null, passing the null bitmap on.
            NotificationHelper.showImageNotification(params, bitmap);
        }
    }
}
