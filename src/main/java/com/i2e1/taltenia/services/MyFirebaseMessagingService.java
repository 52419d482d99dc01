/*
 * Receives FCM pushes and token refreshes. onMessageReceived copies the data map into a Bundle and
 * sends each message down one of three paths. CleverTap pushes are logged and handed to that SDK
 * to render. Custom pushes that carry a notification body are logged and shown as a silent local
 * notification. Pure data pushes go to handleDataMessage, which updates preferences or the local
 * database according to the action key and posts EventBus events. Pushes with no data only get a
 * receipt log. Any Throwable thrown while handling a message is caught and logged. onNewToken
 * stores the token, registers it with analytics and, for phone-verified users, sends it to the
 * server.
 */
package com.i2e1.taltenia.services;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.i2e1.taltenia.activities.GhostActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ErrorStub;
import com.i2e1.taltenia.events.MessageHolder;
import com.i2e1.taltenia.events.NameHolder;
import com.i2e1.taltenia.events.ValueHolder;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.NotificationConfig;
import com.i2e1.taltenia.model.PageViewStats;
import com.i2e1.taltenia.model.Stats;
import com.i2e1.taltenia.model.ViewStats;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.share.SendCounter;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push notifications (FCM) and token refresh.
 * Logs receipt metadata, triggers data-sync actions, and shows optional notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Persists a minimal notification receipt event for analytics/debugging.
     */
    private void logNotificationReceived(RemoteMessage remoteMessage, @Nullable Bundle extras) {
        // Build a basic record
        LocationRecord locationRecord = new LocationRecord();
        // Receipt events reuse the LocationRecord shape: address holds the source ("Firebase" or
        // "CleverTap") and city and country hold the event name. The city is read back later as
        // the analytics event name.
        locationRecord.setAddress("Firebase");
        locationRecord.setCity("Notification_Received");
        locationRecord.setCountry("Notification_Received");
        JSONObject extrasObject = new JSONObject();
        try {
            if (extras != null) {
                // Bundle.toString gives a readable text form, not nested JSON, so it is stored as
                // one string value.
                extrasObject.put("Notification_Data", extras.toString());
            }
            // Extract common FCM metadata if available
            extrasObject.put("Notification_Collapse_Key", remoteMessage.getCollapseKey() != null ? remoteMessage.getCollapseKey() : "");
            extrasObject.put("Notification_From", remoteMessage.getFrom() != null ? remoteMessage.getFrom() : "");
            extrasObject.put("Notification_Message_Id", remoteMessage.getMessageId() != null ? remoteMessage.getMessageId() : "");
            extrasObject.put("Notification_Message_Type", remoteMessage.getMessageType() != null ? remoteMessage.getMessageType() : "");
            // Sent time comes from FCM in epoch milliseconds and is stored as a number here.
            extrasObject.put("Notification_Sent_Time", remoteMessage.getSentTime());
            if (remoteMessage.getNotification() != null) {
                extrasObject.put("Notification_Body", remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "");
                extrasObject.put("Notification_Click_Action", remoteMessage.getNotification().getClickAction() != null ? remoteMessage.getNotification().getClickAction() : "");
                extrasObject.put("Notification_Color", remoteMessage.getNotification().getColor() != null ? remoteMessage.getNotification().getColor() : "");
                extrasObject.put("Notification_Icon", remoteMessage.getNotification().getIcon()!= null ? remoteMessage.getNotification().getIcon() : "");
                extrasObject.put("Notification_Linq", remoteMessage.getNotification().getLink()!= null ? remoteMessage.getNotification().getLink().toString() : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(extrasObject.toString());
        // The local event is saved before the analytics event is sent.
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        // Send to analytics
        HashMap<String, String> eventProps = new HashMap<>();
        if (extras != null) {
            eventProps.put("Notification_Data", extras.toString());
        }
        // The analytics map repeats the stored JSON fields, but its values must be strings, which
        // is why the sent time goes through String.valueOf.
        eventProps.put("Notification_Collapse_Key", remoteMessage.getCollapseKey() != null ? remoteMessage.getCollapseKey() : "");
        eventProps.put("Notification_From", remoteMessage.getFrom() != null ? remoteMessage.getFrom() : "");
        eventProps.put("Notification_Message_Id", remoteMessage.getMessageId() != null ? remoteMessage.getMessageId() : "");
        eventProps.put("Notification_Message_Type", remoteMessage.getMessageType() != null ? remoteMessage.getMessageType() : "");
        eventProps.put("Notification_Sent_Time", String.valueOf(remoteMessage.getSentTime()));
        if (remoteMessage.getNotification() != null) {
            eventProps.put("Notification_Body", remoteMessage.getNotification().getBody() != null ? remoteMessage.getNotification().getBody() : "");
            eventProps.put("Notification_Click_Action", remoteMessage.getNotification().getClickAction() != null ? remoteMessage.getNotification().getClickAction() : "");
            eventProps.put("Notification_Color", remoteMessage.getNotification().getColor()!= null ? remoteMessage.getNotification().getColor() : "");
            eventProps.put("Notification_Icon", remoteMessage.getNotification().getIcon()!= null ? remoteMessage.getNotification().getIcon() : "");
            eventProps.put("Notification_Linq", remoteMessage.getNotification().getLink()!= null ? remoteMessage.getNotification().getLink().toString() : "");
        }
        // The event name is the city value, "Notification_Received".
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProps);
    }

    /**
     * Processes data payload FCM messages by routing based on `action` key.
     * Common actions:
     * - update_payment_plan: store plan JSON and notify subscribers
     * - update_get_config: store app config JSON
     * - update_linq_board: persist board rows/changes, notify observers
     * - update_clap_count / update_review_count / update_performance_report: analytics/metrics
     * - update_reward_balance: update reward count and notify UI
     * - short_url_status: update shortcut URLs in local store
     */
    private void handleDataMessage(RemoteMessage remoteMessage, Bundle extras) {
        JSONObject messageJson;
        // A missing action becomes "default", which matches no case, so the push is ignored.
        String action = extras.getString("action", "default");
        switch (action) {
            case "update_payment_plan":
                try {
                    // The JSON is built from the whole data map, so it includes the action key
                    // itself.
                    messageJson = new JSONObject(remoteMessage.getData());
                    // Wrap raw payload with success shape expected by UI parsing
                    JSONObject dataResponse = new JSONObject();
                    dataResponse.put("status", 0);
                    dataResponse.put("msg", "");
                    dataResponse.put("data", messageJson);
                    // The plan and its update time are stored together; posting ErrorStub is the
                    // change signal for subscribers.
                    AppController.getAppPreferences().setPremiumDetails(dataResponse.toString());
                    AppController.getAppPreferences().setPremiumDetailsUpdated(Calendar.getInstance().getTimeInMillis());
                    Analytics.getInstance(AppController.getInstance()).pushPremiumProfile();
                    EventBus.getDefault().post(new ErrorStub());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "update_get_config":
                messageJson = new JSONObject(remoteMessage.getData());
                if (messageJson.length() > 0) {
                    // The config and its last-updated time are written together.
                    AppController.getBrandPrefs().setConfigDetails(messageJson);
                    AppController.getBrandPrefs().setConfigLastUpdated(Calendar.getInstance().getTimeInMillis());

                }
                break;
            case "update_linq_board":
                messageJson = new JSONObject(remoteMessage.getData());
                boolean hasBoardType = messageJson.has("boardType");
                boolean hasUpdatedTime = messageJson.has("updated_time");
                boolean hasData = messageJson.has("data");
                // All three keys must be present, or the push is ignored.
                if (hasBoardType && hasUpdatedTime && hasData) {
                    try {
                        // A boardType that is missing or not an integer becomes -1 and is still
                        // passed on.
                        int boardType = messageJson.optInt("boardType", -1);
                        JSONArray data1 = new JSONArray(messageJson.optString("data", "[]"));
                        String lastUpdateTime = messageJson.optString("updated_time");
                        long lastUpdated = 0;
                        if (!TextUtils.isEmpty(lastUpdateTime)) {
                            // An ISO date-time string is converted to a long time value; an empty
                            // updated_time leaves it at 0.
                            lastUpdated = AppUtils.parseIsoDateTime(lastUpdateTime);
                        }
                        LocalDataStore.getInstance(AppController.getInstance()).applyBoardChanges(boardType, data1, lastUpdated);
                        // ValueHolder carries the board type, so observers know which board
                        // changed.
                        EventBus.getDefault().post(new ValueHolder(boardType));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "update_clap_count":
                messageJson = new JSONObject(remoteMessage.getData());
                // Each stats object is built from the whole payload, and the NameHolder label
                // ("clap", "review", "view") tells listeners which counter changed.
                ViewStats viewStats = new ViewStats(messageJson);
                AppController.getAppPreferences().setClapsTracking(viewStats);
                EventBus.getDefault().post(new NameHolder("clap"));
                break;

            case "update_review_count":
                messageJson = new JSONObject(remoteMessage.getData());
                Stats newStats = new Stats(messageJson);
                AppController.getAppPreferences().setReviewsTracking(newStats);
                EventBus.getDefault().post(new NameHolder("review"));
                break;
            case "update_performance_report":
                messageJson = new JSONObject(remoteMessage.getData());
                PageViewStats newViewStats = new PageViewStats(messageJson);
                AppController.getAppPreferences().setViewsTracking(newViewStats);
                EventBus.getDefault().post(new NameHolder("view"));
                break;

            case "update_reward_balance":
                SendCounter sendCounter = SendCounter.getInstance(AppController.getInstance());
                // A missing rewards key keeps the current value. A non-numeric value throws
                // NumberFormatException, which the Throwable catch in onMessageReceived handles.
                sendCounter.setSendValue(Integer.parseInt(extras.getString("rewards", String.valueOf(sendCounter.getSendValue()))));
                EventBus.getDefault().post(new MessageHolder("done"));
                break;
            case "short_url_status":
                try {
                    messageJson = new JSONObject(remoteMessage.getData());
                    // The data field holds a JSON array encoded as a string, so it is parsed a
                    // second time here; if it is missing, it defaults to an empty array.
                    JSONArray data = new JSONArray(messageJson.optString("data", "[]"));
                    LocalDataStore.getInstance(AppController.getInstance()).updateShortUrls(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Creates and shows a simple silent notification for incoming notification payloads.
     */
    private void showNotification(RemoteMessage.Notification notificationPayload, Bundle extras) {
        NotificationConfig config = new NotificationConfig(this);
        // A blank title falls back to the app name. The notification is silent, and tapping it
        // opens GhostActivity with the push data attached as extras.
        config.setAction(!TextUtils.isEmpty(notificationPayload.getTitle()) ? notificationPayload.getTitle() : getString(R.string.app_name));
        config.setText(notificationPayload.getBody());
        config.setEnabled(true);
        config.setTargetActivity(GhostActivity.class);
        config.setSilent(true);
        if (extras != null)
            config.setExtras(extras);
        NotificationHelper.show(config);
    }


    /**
     * Entry point for all FCM messages. Routes CleverTap messages, custom data messages, or notification payloads.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Data pushes are handled here; pushes without a data map go to the else branch and
            // are only logged.
            if (remoteMessage.getData().size() > 0) {
                // Convert data map into a Bundle for convenience
                Bundle extras = new Bundle();
                // Every FCM data value is a string, so putString covers all entries.
                for (Map.Entry<String, String> entrySet : remoteMessage.getData().entrySet()) {
                    String key = entrySet.getKey();
                    String value = entrySet.getValue();
                    extras.putString(key, value);
                }

                // Route CleverTap-originated messages to SDK
                if(CleverTapAPI.getNotificationInfo(extras).fromCleverTap){
                    // Pushes recognized by the CleverTap SDK are logged locally and to analytics
                    // with source "CleverTap", then the SDK builds and shows the notification
                    // itself.
                    Logger.log("fromCleverTap", "Message data payload1: " + extras);
                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setAddress("CleverTap");
                    locationRecord.setCity("Notification_Received");
                    locationRecord.setCountry("Notification_Received");
                    JSONObject extrasObject = new JSONObject();
                    try {
                        extrasObject.put("Notification_Data", extras.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    locationRecord.setExtrasJson(extrasObject.toString());
                    LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
                    HashMap<String, String> eventProps = new HashMap<>();
                    eventProps.put("Notification_Data", extras.toString());
                    Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProps);
                    CleverTapAPI.createNotification(getApplicationContext(), extras);
                }else {
                    // Non-CleverTap custom/data messages
                    Logger.logFatal("Notification Message data payload1: " + remoteMessage.getData());

                    // A push with both a data map and a notification body is shown but never
                    // reaches handleDataMessage, so its action is not processed.
                    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                        // Notification with body: show local notification too
                        logNotificationReceived(remoteMessage, extras);
                        showNotification(remoteMessage.getNotification(), extras);
                    } else if (remoteMessage.getNotification() == null && remoteMessage.getData() != null) {
                        // Pure data message
                        handleDataMessage(remoteMessage, extras);
                    }
                }
            }else {
                // Pushes with no data only get a receipt log here; no local notification is built
                // on this path.
                logNotificationReceived(remoteMessage, null);
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a malformed payload, a bad number or a failing store from
            // escaping the service.
            Logger.logFatal("Error parsing FCM message"
                    + e);
        }
    }

    /**
     * Called when a new FCM token is generated. Persists token, registers with analytics,
     * and synchronizes with server if the user is verified.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Logger.logFatal("FCM ID: Refreshed token: " + s);
        AppPreferences appPreferences = AppPreferences.getInstance(AppController.getInstance());
        // The token is saved before the analytics and server calls, so it is kept even if those
        // calls throw.
        appPreferences.setFcmId(s);
        try {
            Analytics.getInstance(this).registerFcmToken(s);
            // Only phone-verified users have the token sent to the server; otherwise it stays in
            // preferences and analytics.
            if (appPreferences.isPhoneVerified()) {
                // Server update to keep push tokens in sync
                WebRequestUtils.updateFcmId(this, s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
