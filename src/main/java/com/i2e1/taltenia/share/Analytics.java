/*
 * Records user actions in a local event store and forwards them to Firebase Analytics, CleverTap
 * and Facebook app events. The static track helpers build a LocationRecord, with the origin in its
 * address and the event name in its city and country, save it through LocalDataStore, and then
 * pass a parameter map to logEvent on the lazily created singleton. logEvent merges device and
 * user fields into that map and sends the event to each enabled backend. It then queues
 * processEventConversions on the app thread pool, which derives extra Firebase and Facebook
 * events, some gated by persisted counters. Other instance methods push user profile properties,
 * location, login and push tokens.
 */
package com.i2e1.taltenia.share;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.events.ShareStub;

import app.database.LocalDataStore;
import account.BaseResponse;
import account.PagingResponse;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    /**
     * Filled by the first getInstance call and never replaced afterwards, so every static helper
     * shares one set of SDK handles.
     */
    private static Analytics instance;
    /**
     * Always an application context, because getInstance passes context.getApplicationContext();
     * buildCommonParams and syncMerchantProfile read preferences through it.
     */
    private Context context;
    /**
     * Stays null when cleverTapEnabled is false at construction, so CleverTap uses below check for
     * null before calling it.
     */
    private CleverTapAPI cleverTapApi;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Created only when facebookEnabled is true at construction.
     */
    private AppEventsLogger facebookLogger;
    private CTInboxListener inboxListener;

    /**
     * These switches start true and no code in this class changes them; they are read at
     * construction and before most sends.
     */
    private boolean firebaseEnabled = true;
    private boolean cleverTapEnabled = true;
    private boolean facebookEnabled = true;

    /**
     * Runs once, from getInstance. It creates the Firebase handle, turns Crashlytics collection on
     * and, when enabled, sets up the CleverTap default instance with an inbox listener and the
     * Facebook logger.
     */
    private Analytics(Context context) {
        this.context = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        if (cleverTapEnabled) {
            cleverTapApi = CleverTapAPI.getDefaultInstance(context);
            inboxListener = new CTInboxListener() {
                @Override
                public void inboxDidInitialize() {
                    Logger.logFatal("inboxDidInitialize");
                }

                @Override
                public void inboxMessagesDidUpdate() {
                    // Runs on each inbox update and keeps the stored seen-unread count in step
                    // with the current unread count.
                    AppPreferences pre = AppPreferences.getInstance(AppController.getInstance());
                    int unread = 0;
                    // Unread stays 0 when the CleverTap handle is missing, which lowers the stored
                    // seen count to 0 below.
                    if (cleverTapApi != null)
                        unread = cleverTapApi.getInboxMessageUnreadCount();
                    // The stored count only moves down. With seen 5 and unread 3, the stored value
                    // becomes 3. With seen 3 and unread 7, it stays 3, so the four extra messages
                    // still count as unseen.
                    if (unread <= pre.getSeenUnreadNotificationCount()) {
                        pre.setSeenUnreadNotificationCount(unread);
                    }
                    Logger.logFatal("inboxMessagesDidUpdate");
                    // Posts a ShareStub on the default EventBus so subscribers can refresh after
                    // the inbox changes.
                    EventBus.getDefault().post(new ShareStub());
                }
            };
            // The listener is attached before initializeInbox is called, so it is in place when
            // inbox callbacks start.
            if (cleverTapApi != null) {
                cleverTapApi.setCTNotificationInboxListener(inboxListener);
                cleverTapApi.initializeInbox();
            }
        }
        if (facebookEnabled) {
            facebookLogger = AppEventsLogger.newLogger(this.context);
        }
    }

    /**
     * Does nothing when locationRecord is null. It changes the caller's params map, when one is
     * given, and the record's extras in place. Unlike the other helpers it logs the event before
     * saving the record, and the event name is whatever city the caller set on the record.
     */
    public static void trackShareCancel(HashMap<String, String> params, LocationRecord locationRecord) {
        if (locationRecord != null) {
            if (params == null) {
                params = new HashMap<>();
            }
            String origin = locationRecord.getAddress();
            params.put("Origin", origin);
            params.put("utm_source", "appshare");
            params.put("utm_medium", "none");
            params.put("package", "none");
            params.put("share_url", "none");
            params.put("status", "cancel");
            // Existing extras are kept and extended. When they are empty or fail to parse, the
            // method starts from an empty object, so the cancel fields are written in every case.
            JSONObject underscoreJson = null;
            String extrasJson = locationRecord.getExtrasJson();
            if (!TextUtils.isEmpty(extrasJson)) {
                try {
                    underscoreJson = new JSONObject(extrasJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (underscoreJson == null) {
                underscoreJson = new JSONObject();
            }
            try {
                underscoreJson.put("utm_source", "appshare");
                underscoreJson.put("utm_medium", "none");
                underscoreJson.put("package", "none");
                underscoreJson.put("share_url", "none");
                underscoreJson.put("status", "cancel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The merged JSON replaces the record's extras before the save below, so the stored
            // row carries the cancel fields as well.
            locationRecord.setExtrasJson(underscoreJson.toString());
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        }
    }

    public static void trackSmartReplyClick(String reason) {
        // Falls back to "SmartReply" when reason is null or empty.
        String origin = "SmartReply";
        if (!TextUtils.isEmpty(reason)) {
            origin = reason;
        }
        // Every helper follows the same layout: address holds the origin, city and country hold
        // the event name, and city later becomes the event key for logEvent.
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("smart_reply_click");
        locationRecord.setCountry("smart_reply_click");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    public static void trackViewAssetsBasic(String path, String type, String active) {
        // Passing a null status makes trackViewAssets leave the status key out of both the stored
        // extras and the sent params.
        trackViewAssets(path, type, active, null);
    }

    /**
     * Writes the same fields to the stored extras and to the sent params. An empty assetType
     * becomes "", status is included only when it is non-empty, and active is passed through
     * unchanged.
     */
    public static void trackViewAssets(String path, String assetType, String active, String status) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(path);
        locationRecord.setCity("view_assets");
        locationRecord.setCountry("view_assets");
        JSONObject underscoreJson = new JSONObject();
        try {
            if (TextUtils.isEmpty(assetType))
                assetType = "";
            underscoreJson.put("asset_type", assetType);
            // JSONObject.put with a null value removes the key, so a null active is missing from
            // the stored extras but present as a null in the params map.
            underscoreJson.put("active", active);
            if (!TextUtils.isEmpty(status))
                underscoreJson.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(underscoreJson.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        if (TextUtils.isEmpty(assetType))
            assetType = "";
        params.put("asset_type", assetType);
        params.put("active", active);
        if (!TextUtils.isEmpty(status))
            params.put("status", status);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * First pushes the Daily_Greeting user property as "1" or "0", then logs a set_reminder event
     * whose state is "true" or "false".
     */
    public static void trackReminderSet(String path, boolean state) {
        HashMap<String, String> params = new HashMap<>();
        String reminderString = state ? "1" : "0";
        params.put("Daily_Greeting", reminderString);
        Analytics.getInstance(AppController.getInstance()).setUserProperties(params);

        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(path);
        locationRecord.setCity("set_reminder");
        locationRecord.setCountry("set_reminder");
        JSONObject underscoreJson = new JSONObject();
        try {
            underscoreJson.put("state", "" + state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(underscoreJson.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        // A fresh map keeps the Daily_Greeting profile field, and the Time_Stamp that
        // setUserProperties added, out of the event params.
        params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("state", "" + state);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * Finds the first key=value piece that contains qp anywhere, not only as its key, and takes
     * the text after the first '=' up to any second '='. A piece with no '=' throws, and
     * getUtmParams catches that and falls back to its default. An empty result also returns the
     * default; anything else is URL-encoded in UTF-8. For example, qp "utm_source" with the piece
     * "utm_source=news letter" gives "news+letter".
     */
    private static String getQueryParam(String qp, String defaultValue, String[] params) throws Exception {
        String out = "";
        for (String param : params) {
            if (param.contains(qp)) {
                String[] qpams = param.split("=");
                out = qpams[1];
                break;
            }
        }
        if (TextUtils.isEmpty(out)) {
            out = defaultValue;
        } else {
            out = URLEncoder.encode(out, "UTF-8");
        }
        return out;
    }

    /**
     * Built fresh on every logEvent and logFirebaseEvent call, including a database count query.
     * Preference values that are null are left out, and the location falls back to (0, 0). Gender
     * 1 maps to MALE and 2 to FEMALE; any other value adds no Gender key.
     */
    private HashMap<String, String> buildCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        AppPreferences pre = AppPreferences.getInstance(context);
        String timestamp = AppUtils.getCurrentTimestamp();
        params.put("Time_Stamp", timestamp);
        String ip = pre.getNasId();
        if (ip != null) {
            params.put("Mac_Id", ip);
        }

        LatLng location = AppController.getLocationOrDefault(new LatLng(0, 0));
        // Concatenates the doubles with an underscore: latitude 12.5 and longitude 77.25 give
        // "12.5_77.25", and the fallback gives "0.0_0.0".
        params.put("Location", location.latitude + "_" + location.longitude);
        String phone = pre.getPhoneNumber();
        if (phone != null) {
            params.put("Mobile_number", phone);
        }

        String uuid = pre.getUuid();
        if (uuid != null) {
            params.put("App_Id", uuid);
        }

        String userName = pre.getUserName();
        if (userName != null) {
            params.put("Name", userName);
        }

        params.put("Device", AppUtils.getDeviceName());

        params.put("App_Version", "2.2.7");
        params.put("App_Version_Code", "436");
        params.put("os", "" + Build.VERSION.SDK_INT);

        int gender = pre.getGender();
        if (gender == 1) {
            params.put("Gender", "MALE");
        } else if (pre.getGender() == 2) {
            params.put("Gender", "FEMALE");
        }

        LocalDataStore profileStore = LocalDataStore.getInstance(AppController.getInstance());
        // True when the count query returns any number above zero.
        boolean isMerchant = profileStore.getMarkerCount("select count(*) from t_shared_marker where type in (6,1)") > 0;
        params.put("isMerchant", "" + isMerchant);
        return params;
    }

    /**
     * Only the context from the first call is used. It is reduced to the application context
     * before it is stored.
     */
    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Always returns all three utm keys. Each one falls back to "app_direct" when the referrer is
     * empty, decoding fails, the key is absent or its parsing throws. For example, the referrer
     * "utm_source%3Dads%26utm_medium%3Dcpc" decodes to "utm_source=ads&utm_medium=cpc", which
     * gives source "ads", medium "cpc" and campaign "app_direct".
     */
    private static HashMap<String, String> getUtmParams() {
        HashMap<String, String> params = new HashMap<>();
        String referrer = AppController.getAppPreferences().getInstallReferrer();
        if (!TextUtils.isEmpty(referrer)) {
            try {
                // Decoding first turns an encoded "&" and "=" back into separators, so the split
                // below can find the pieces.
                referrer = URLDecoder.decode(referrer, "UTF-8");
                String[] rps = referrer.split("&");
                // Each key has its own try block, so a failure on one key does not reset keys
                // already found.
                try {
                    String st = getQueryParam("utm_campaign", "app_direct", rps);
                    params.put("utm_campaign", st);
                } catch (Exception e) {
                    params.put("utm_campaign", "app_direct");
                }
                try {
                    String st = getQueryParam("utm_source", "app_direct", rps);
                    params.put("utm_source", st);
                } catch (Exception e) {
                    params.put("utm_source", "app_direct");
                }
                try {
                    String st = getQueryParam("utm_medium", "app_direct", rps);
                    params.put("utm_medium", st);
                } catch (Exception e) {
                    params.put("utm_medium", "app_direct");
                }
            } catch (Exception ex) {
                params.put("utm_campaign", "app_direct");
                params.put("utm_source", "app_direct");
                params.put("utm_medium", "app_direct");
            }
        } else {
            params.put("utm_campaign", "app_direct");
            params.put("utm_source", "app_direct");
            params.put("utm_medium", "app_direct");
        }
        return params;
    }

    /**
     * The cardId goes into the extras and the params only when a card is given. Without a card the
     * record's extras are left unset.
     */
    public static void trackCardHelp(String source, BoardCard card) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(source);
        locationRecord.setCity("card_help");
        locationRecord.setCountry("card_help");
        if (card != null) {
            JSONObject underscoreJson =  new JSONObject();
            try {
                underscoreJson.put("cardId", card.cardId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(underscoreJson.toString());
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        if (card != null) {
            params.put("cardId", "" + card.cardId);
        }
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * The event name comes from the caller. An empty action is turned into null, so the stored
     * JSON drops the action key, while the params map still holds action with a null value.
     */
    public static void trackAction(String event, String source, String action) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(source);
        locationRecord.setCity(event);
        locationRecord.setCountry(event);
        JSONObject underscoreJson =  new JSONObject();
        try {
            if (TextUtils.isEmpty(action))
                action = null;
            underscoreJson.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(underscoreJson.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        if (TextUtils.isEmpty(action))
            action = null;
        params.put("action", action);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * A JSON failure here is ignored without logging. A null option leaves the Option key out of
     * the extras but keeps it as null in the params.
     */
    public static void trackHelpMe(String option, String origin) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("help_me");
        locationRecord.setCountry("help_me");
        JSONObject underscoreJson = new JSONObject();
        try {
            underscoreJson.put("Option", option);
        } catch (JSONException e) {
        }
        locationRecord.setExtrasJson(underscoreJson.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("Option", option);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    public static void trackScratch(String origin) {
        // Falls back to "MagicBox" when origin is null or empty.
        String title = "MagicBox";
        if (!TextUtils.isEmpty(origin)) {
            title = origin;
        }
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(title);
        locationRecord.setCity("scratch");
        locationRecord.setCountry("scratch");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /** A revealed scratch card is recorded as the scratch event. */
    public static void logScratchCardRevealed(String origin) {
        trackScratch(origin);
    }

    /**
     * Records only the origin under the ar_help event.
     */
    public static void trackArHelp(String source) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(source);
        locationRecord.setCity("ar_help");
        locationRecord.setCountry("ar_help");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * Skips the event when the name is empty or params is null or empty. From logEvent the map
     * always holds the common fields, so only an empty name stops it there. The task reads the
     * same map object that logEvent built.
     */
    private void dispatchEventAsync(String event, HashMap<String, String> params) {
        if (!TextUtils.isEmpty(event) && params != null && params.size() > 0) {
            AppController.getThreadPool().submit(() -> {
                processEventConversions(event, params);
            });
        }
    }

    /**
     * Runs on the thread pool. It uses two independent switches: the first sends derived Firebase
     * events and updates counters stored under EVENT_STORE, and the second sends Facebook events.
     * One event such as share or Chat_Head_Send can trigger both. Derived Firebase events go
     * through logFirebaseEvent, which merges the common fields into the same map again.
     */
    private void processEventConversions(String event, HashMap<String, String> params) {
        SharedPrefsManager appConfig = AppController.getAppConfig();
        // firebase conversion events, sent once a counter reaches 5
        switch (event) {
        case "edit_location_save": {
            String section = params.get("section");
            // The section is lowercased and checked for containing the EDIT_CATALOGUE action
            // value.
            if (!TextUtils.isEmpty(section) && section.toLowerCase().contains(ActionType.EDIT_CATALOGUE.getValue())) {
                Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("edit_catalog_save", params);
            }

            // The counter grows on every save, but the convert event fires only when it reaches
            // exactly 5. A stored 4 becomes 5 and sends the event; a stored 5 becomes 6 and sends
            // nothing, so the event fires once per stored counter.
            int saveConvert = appConfig.getInt("EVENT_STORE", "edit_location_save_convert", 0);
            saveConvert++;
            appConfig.putInt("EVENT_STORE", "edit_location_save_convert", saveConvert);
            if (saveConvert == 5) {
                Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("edit_location_save_convert", params);
            }
        }
        break;
        case "share": {
            String status = params.get("status");
            // Only statuses containing "sent", in any case, count here, so the "cancel" status
            // that trackShareCancel writes never reaches the share counter.
            if (!TextUtils.isEmpty(status) && status.toLowerCase().contains("sent")) {
                String type = params.get("type");
                // "greeting" is a substring of "dailygreeting", so a type such as "DailyGreeting"
                // sends both greeting_share and daily_greeting_share.
                if (!TextUtils.isEmpty(type) && (type.toLowerCase().contains("festive") || type.toLowerCase()
                        .contains("greeting"))) {
                    Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("greeting_share", params);
                }
                if (!TextUtils.isEmpty(type) && type.toLowerCase()
                        .contains("dailygreeting")) {
                    Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("daily_greeting_share", params);
                }

                // This counter moves only for sent shares, and like the save counter it fires when
                // it reaches exactly 5.
                int shareConvert = appConfig.getInt("EVENT_STORE", "share_convert", 0);
                shareConvert++;
                appConfig.putInt("EVENT_STORE", "share_convert", shareConvert);
                if (shareConvert == 5) {
                    Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("share_convert", params);
                }
            }
        }
        break;
        case "edit_location": {
            String section = params.get("section");
            if (!TextUtils.isEmpty(section) && section.toLowerCase().contains(ActionType.EDIT_CATALOGUE.getValue())) {
                Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("edit_catalog", params);
            }
        }
        break;
        case "Chat_Head_Send": {
            int sendConvert = appConfig.getInt("EVENT_STORE", "chat_head_send_convert", 0);
            sendConvert++;
            appConfig.putInt("EVENT_STORE", "chat_head_send_convert", sendConvert);
            if (sendConvert == 5) {
                Analytics.getInstance(AppController.getInstance()).logFirebaseEvent("chat_head_send_convert", params);
            }
        }
        break;
        }

        // facebook logic
        switch (event) {
        // Reports a board load to Facebook as a tutorial completion, with the Origin as content
        // and the user id prefixed by "_".
        case "board_load": {
            String origin = params.get("Origin");
            Bundle bundle = new Bundle();
            bundle.putString("fb_content", origin);
            bundle.putString("fb_content_id", "_" + AppController.getAppPreferences().getUserId());
            bundle.putInt("fb_success", 1);
            this.facebookLogger.logEvent("fb_mobile_tutorial_completion", bundle);
        }
        break;

        case "edit_location_save": {
            // CustomizeProduct is sent on every save; the wishlist event below is sent only for
            // catalogue sections, with a value of 1.
            this.facebookLogger.logEvent("CustomizeProduct");
            String section = params.get("section");
            if (!TextUtils.isEmpty(section) && section.toLowerCase().contains(ActionType.EDIT_CATALOGUE.getValue())) {
                Bundle bundle = new Bundle();
                bundle.putString("fb_content", "edit");
                bundle.putString("fb_content_id", "_" + AppController.getAppPreferences().getUserId());
                bundle.putString("fb_content_type", "edit_catalog_save");
                bundle.putString("fb_currency", "INR");
                this.facebookLogger.logEvent("fb_mobile_add_to_wishlist", 1, bundle);
            }
        }
        break;

        case "set_reminder": {
            Bundle bundle = new Bundle();
            bundle.putString("fb_level", "daily_greeting_set_reminder");
            this.facebookLogger.logEvent("fb_mobile_level_achieved", bundle);
        }
        break;

        case "share": {
            String status = params.get("status");
            if (!TextUtils.isEmpty(status) && status.toLowerCase().contains("sent")) {
                String type = params.get("type");
                if (!TextUtils.isEmpty(type) && type.toLowerCase()
                        .contains("dailygreeting")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fb_content", "greeting");
                    bundle.putString("fb_content_id", "_" + AppController.getAppPreferences().getUserId());
                    bundle.putString("fb_content_type", "daily_greeting_share");
                    this.facebookLogger.logEvent("fb_mobile_spent_credits", 1, bundle);
                }

                if (!TextUtils.isEmpty(type) && type.toLowerCase().contains("catalogue")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fb_description", "catalog_share");
                    facebookLogger.logEvent("fb_mobile_achievement_unlocked", bundle);
                }

                String origin = params.get("Origin");
                // Logs a purchase of 1 INR for each sent share unless the origin contains
                // "apponboarding" in any case. An empty origin also skips it.
                if (!TextUtils.isEmpty(origin) && !origin.toLowerCase().contains("AppOnBoarding".toLowerCase())) {
                    this.facebookLogger.logPurchase(BigDecimal.ONE, Currency.getInstance("INR"), null);
                }
            }
        }
        break;

        case "Smart_Reply_Action": {
            // Reads "Status" with a capital S, unlike the lowercase "status" key checked for
            // share.
            String status = params.get("Status");
            if (!TextUtils.isEmpty(status) && status.toLowerCase().contains("success")) {
                Bundle bundle = new Bundle();
                bundle.putString("fb_content", "click");
                bundle.putString("fb_content_id", "_" + AppController.getAppPreferences().getUserId());
                bundle.putString("fb_content_type", "Smart_Reply_Action");
                bundle.putString("fb_currency", "INR");
                this.facebookLogger.logEvent("fb_mobile_add_to_cart", 1, bundle);
            }
        }
        break;

        // Every Chat_Head_Send is reported as StartTrial with value 1, separately from the
        // Firebase counter above.
        case "Chat_Head_Send": {
            Bundle bundle = new Bundle();
            bundle.putString("fb_order_id", "_" + AppController.getAppPreferences().getUserId());
            bundle.putString("fb_currency", "INR");
            this.facebookLogger.logEvent("StartTrial", 1, bundle);
        }
        break;
        }
    }

    /**
     * An empty option defaults to "auto", and Status is always "Success". The shop is looked up by
     * linqId twice, once for the stored JSON and once for the params. When no shop is found, both
     * get empty Shop_Name and SubCategory values.
     */
    public static void trackEditLocationSave(String origin, String section, String linqId, String option) {
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("edit_location_save");
        locationRecord.setCountry("edit_location_save");
        JSONObject underscoreJson =  new JSONObject();
        try {
            underscoreJson.put("Status", "Success");
            underscoreJson.put("linq_id", linqId);
            ShopInfo shop = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByMac(linqId);
            if (shop != null) {
                underscoreJson.put("Shop_Name", shop.getName());
                underscoreJson.put("SubCategory", shop.getSubCategory());
            } else {
                underscoreJson.put("Shop_Name", "");
                underscoreJson.put("SubCategory", "");
            }
            underscoreJson.put("section", TextUtils.isEmpty(section) ? "" : section);
            underscoreJson.put("option", TextUtils.isEmpty(option) ? "" : option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(underscoreJson.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("Status", "Success");
        // Concatenation turns a null linqId into the text "null" in the params, while the JSON put
        // above drops the linq_id key.
        params.put("linq_id", "" + linqId);
        ShopInfo shop = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByMac(linqId);
        if (shop != null) {
            params.put("Shop_Name", shop.getName());
            params.put("SubCategory", shop.getSubCategory());
        } else {
            params.put("Shop_Name", "");
            params.put("SubCategory", "");
        }
        params.put("section", TextUtils.isEmpty(section) ? "" : section);
        params.put("option", TextUtils.isEmpty(option) ? "" : option);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /** Saving the menu section is the listing editor's save event. */
    public static void trackMenuSaved(String origin, String section, String linqId, String option) {
        trackEditLocationSave(origin, section, linqId, option);
    }

    /**
     * Country is copied from the city, so both hold edit_location. The section is stored raw in
     * the extras but sent as "" when empty, and option defaults to "auto".
     */
    public static void trackEditLocation(String origin, String section, String linqId, String option) {
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("edit_location");
        locationRecord.setCountry(locationRecord.getCity());
        JSONObject underscoreJson = new JSONObject();
        try {
            underscoreJson.put("section", section);
            underscoreJson.put("linqId", linqId);
            underscoreJson.put("option", option);
            // The extras are set inside the try block, so if a put throws, the record is saved
            // without extras.
            locationRecord.setExtrasJson(underscoreJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("section", TextUtils.isEmpty(section) ? "" : section);
        params.put("linqId", "" + linqId);
        params.put("option", option);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * Derives isMerchant and three role flags from the stored markers and pushes them as user
     * properties. It then stores the merchant flag in preferences, republishes the dynamic
     * shortcuts and updates the user profile, in that order. Positions 1, 0 and 2 set is_owner,
     * is_moderator and is_ambassador; any other position sets no flag.
     */
    public void syncMerchantProfile() {
        LocalDataStore profileStore = LocalDataStore.getInstance(AppController.getInstance());
        boolean isMerchant = profileStore.getMarkerCount("select count(*) from t_shared_marker where type in (6,1)") > 0;
        HashMap<String, String> params = new HashMap<>();
        params.put("isMerchant", "" + isMerchant);
        ArrayList<ShopInfo> myMarkers = LocalDataStore.getInstance(AppController.getInstance()).getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC");
        boolean isOwner = false;
        boolean isModerator = false;
        boolean isAmbassador = false;
        if (myMarkers != null) {
            for (ShopInfo shopInfo : myMarkers) {
                int role = shopInfo.getOwnerInfo().getPosition();
                if (role == 1) {
                    isOwner = true;
                } else if (role == 0) {
                    isModerator = true;
                } else if (role == 2) {
                    isAmbassador = true;
                }
                // Once all three flags are true, further rows cannot change the result, so the
                // loop stops.
                if (isOwner && isAmbassador && isModerator) {
                    break;
                }
            }
        }

        params.put("is_owner", "" + isOwner);
        params.put("is_moderator", "" + isModerator);
        params.put("is_ambassador", "" + isAmbassador);
        Analytics.getInstance(AppController.getInstance()).setUserProperties(params);
        AppPreferences.getInstance(AppController.getInstance()).setMerchant(isMerchant);
        AppController.getShortcutManagerHelper().publishDynamicShortcuts();
        WebRequestUtils.updateUserProfile(context);
    }

    public CleverTapAPI getCleverTapApi() {
        return cleverTapApi;
    }

    public void trackEvent(String key, HashMap<String, String> params) {
        // Forwards to logEvent without any other work.
        logEvent(key, params);
    }

    /**
     * Adds the common fields into the caller's map, so callers' own values for the same keys, such
     * as Location, are replaced. One Bundle serves both Firebase and Facebook, and CleverTap gets
     * a copy typed as an Object map. The same map then goes to the async conversion step.
     */
    public void logEvent(String key, HashMap<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.putAll(buildCommonParams());
        Bundle bundle = new Bundle();
        for (String paramKey : params.keySet()) {
            bundle.putString(paramKey, params.get(paramKey));
        }
        if (firebaseEnabled && firebaseAnalytics != null)
            firebaseAnalytics.logEvent(key, bundle);
        if (cleverTapEnabled && cleverTapApi != null) {
            HashMap<String, Object> cleverParams = new HashMap<>();
            cleverParams.putAll(params);
            cleverTapApi.pushEvent(key, cleverParams);
        }
        if (facebookEnabled && facebookLogger != null)
            facebookLogger.logEvent(key, bundle);
        dispatchEventAsync(key, params);
    }

    /**
     * Sends the bundle unchanged, without the common fields and without conversion processing.
     */
    public void logFacebookEvent(String fbEvent, Bundle bundle) {
        if (facebookEnabled && this.facebookLogger != null) {
            facebookLogger.logEvent(fbEvent, bundle);
        }
    }

    /**
     * Sends to Firebase only and skips dispatchEventAsync, so derived events never trigger further
     * derived events.
     */
    public void logFirebaseEvent(String key, HashMap<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.putAll(buildCommonParams());
        Bundle bundle = new Bundle();
        for (String paramKey : params.keySet()) {
            bundle.putString(paramKey, params.get(paramKey));
        }
        if (firebaseEnabled && firebaseAnalytics != null)
            firebaseAnalytics.logEvent(key, bundle);
    }

    public void pushUtmProfile() {
        // getUtmParams always returns three keys, so this pushes the campaign, source and medium
        // profile fields on every call.
        setUserProperties(getUtmParams());
    }

    /**
     * Firebase only; passing null keeps the default screen class.
     */
    public void trackScreen(Activity context, String screenName) {
        if (firebaseEnabled && firebaseAnalytics != null)
            firebaseAnalytics.setCurrentScreen(context, screenName, null /* class override */);
    }

    /**
     * Acts only when the cached billing response is a PagingResponse with status 0. It then sends
     * hasMore as premium_reports and pageSize as linqs_allowed. The pushed flag is set only on
     * that path, so it stays unchanged otherwise.
     */
    public void pushPremiumProfile() {
        BaseResponse response = AppController.getAppPreferences().getBillingDataResponse();
        if (response != null && response instanceof PagingResponse && response.status == 0) {
            HashMap<String, String> params = new HashMap<>();
            PagingResponse billingDataResponse = (PagingResponse)response;
            params.put("premium_reports", "" + billingDataResponse.hasMore);
            params.put("linqs_allowed", "" + billingDataResponse.pageSize);
            setUserProperties(params);
            AppController.getAppPreferences().setPremiumProfilePushed(true);
        }
    }

    /**
     * Ignores a null map. It adds Time_Stamp to the caller's map, sends one CleverTap profile push
     * with every key, and sets each key as a separate Firebase user property.
     */
    public void setUserProperties(HashMap<String, String> props) {
        if (props == null) {
            return;
        }
        props.put("Time_Stamp", AppUtils.getCurrentTimestamp());
        if (cleverTapEnabled && cleverTapApi != null) {
            HashMap<String, Object> cleverProps = new HashMap<>();
            cleverProps.putAll(props);
            cleverTapApi.pushProfile(cleverProps);
        }
        if (firebaseAnalytics != null) {
            for (String key: props.keySet()) {
                firebaseAnalytics.setUserProperty(key, props.get(key));
            }
        }
    }

    /**
     * CleverTap only. The float coordinates are widened to doubles on a Location built under a
     * fixed provider name.
     */
    public void setLocation(float lat, float lon) {
        if (cleverTapEnabled && this.cleverTapApi != null) {
            Location location = new Location("Current location");
            location.setLatitude(lat);
            location.setLongitude(lon);
            cleverTapApi.setLocation(location);
        }
    }

    public void trackUserLogin() {
        if (cleverTapApi != null) {
            HashMap<String, Object> params = new HashMap<>();
            // Passes an empty profile map, so the login call carries no identity fields from here.
            cleverTapApi.onUserLogin(params);
        }
    }

    /**
     * Registers the token with CleverTap only and only when its handle exists; the true flag is
     * passed as the SDK's second argument.
     */
    public void registerFcmToken(String fcmToken) {
        if (cleverTapEnabled && cleverTapApi != null) {
            this.cleverTapApi.pushFcmRegistrationId(fcmToken, true);
        }
    }
}
