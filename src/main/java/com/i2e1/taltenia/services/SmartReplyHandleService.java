package com.i2e1.taltenia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.i2e1.taltenia.model.CallSettings;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.taltenia.application.AppController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.database.LocalDataStore;

/**
 * Started by SetUpAutoReplyDialogActivity and AutoReplyPhoneCallStartActivity with
 * EXTRA_SMART_REPLY_OBJECT (CallSettings), EXTRA_ORIGIN and EXTRA_TYPE "activate_auto_reply".
 * Stores the settings in SmartAlertPrefs (the inverse of the CallSettings(Context) constructor),
 * turns the auto-reply on, sends the new state with the user profile and records the activation.
 * Any other type only stops the service.
 */
public class SmartReplyHandleService extends Service {

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_smreply");
        builder.setOngoing(true);
        builder.setSmallIcon(2131231476);
        builder.setColor(-14835214);
        builder.setContentTitle(getString(2131952366));
        builder.setChannelId("channel_id_smreply");
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinq://taltenia.in/inappmsg"));
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getInstance(), 1014,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(10125, buildNotification());
        if (intent != null && "activate_auto_reply".equals(intent.getStringExtra("EXTRA_TYPE"))) {
            CallSettings settings = intent.getParcelableExtra("EXTRA_SMART_REPLY_OBJECT");
            if (settings == null) {
                settings = new CallSettings(this);
            }
            activate(settings, intent.getStringExtra("EXTRA_ORIGIN"));
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void activate(CallSettings settings, String origin) {
        SmartAlertPrefs prefs = SmartAlertPrefs.getInstance(AppController.getInstance());
        prefs.setWhatListingId(settings.linqId);
        if (settings.shareTypes != null) {
            prefs.setWhichCallTypes(settings.shareTypes);
        }
        prefs.setSendSmsTiming(settings.smsTimingType);
        prefs.setWhomToSendSms(settings.sendWhomType);
        prefs.setSendSmsFrequency(settings.smsFrequencyType);
        prefs.setSendSmsFrequencyDayCount(settings.timeFrequencyDailyCount);
        prefs.setHowToSendSms(settings.timeFrequencyCount);
        prefs.setMissedText(settings.missedCallMessage);
        prefs.setDeclinedText(settings.declinedCallMessage);
        prefs.setIncomingText(settings.incomingCallMessage);
        prefs.setPickedUpText(settings.pickedUpCallMessage);
        prefs.setDidNotPickUpText(settings.didNotPickedUpCallMessage);
        prefs.setAutoReplyActive(true);
        Logger.logFatal("SmartReplyHandleService activated: " + settings);

        // The profile body carries the auto-reply state.
        WebRequestUtils.updateUserProfile(AppController.getInstance());

        LocationRecord record = new LocationRecord();
        record.setAddress(TextUtils.isEmpty(origin) ? "SmartReply" : origin);
        record.setCity("Smart_Reply_Action");
        record.setCountry("Smart_Reply_Action");
        JSONObject json = new JSONObject();
        try {
            json.put("Status", "Activated");
            json.put("action", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        record.setExtrasJson(json.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", record.getAddress());
        params.put("Status", "Activated");
        Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), params);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
