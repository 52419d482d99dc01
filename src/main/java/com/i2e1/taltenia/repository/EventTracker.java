/*
 * Saves app events locally and logs them to Analytics. Most send methods queue their work on one
 * lazily created executor with a single thread, so queued events run one at a time, in the order
 * they were submitted and off the calling thread. sendPermissionReminder and sendPermissionAsk do
 * the same work directly on the caller's thread. The API failure and timing methods also record a
 * Firebase Performance trace and then go through logEvent with save off, so they reach Analytics
 * only. setLastCallType and setFlag push single user properties through the same queue, and the
 * class itself is a lazily built singleton.
 */
package com.i2e1.taltenia.repository;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.UrlHelper;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each send method stores a LocationRecord in LocalDataStore and logs matching fields to
 * Analytics. The record's address holds the origin, its city holds the event name, its
 * country copies the city, and its extras hold a JSON copy of the fields.
 */
public class EventTracker {

    /**
     * Volatile so that the unsynchronized first check in getInstance sees a fully built instance
     * when another thread published it.
     */
    private volatile static EventTracker instance;

    /**
     * Created on first use by getExecutor and shared by every queued task of the class; it is
     * static, so it belongs to the class rather than to the instance.
     */
    private static ExecutorService eventExecutor;

    private EventTracker() {
    }

    /**
     * Double-checked locking: once the instance exists, the fast path returns without taking the
     * lock. The second check inside the lock stops two racing threads from each creating an
     * instance.
     */
    public static EventTracker getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (EventTracker.class) {
            if (instance == null) {
                instance = new EventTracker();
            }
        }
        return instance;
    }

    /**
     * Builds the pool lazily with exactly one thread, so tasks run one after another in submission
     * order. For example, sendPhotosSave followed by sendPhotosSkip from one thread are saved and
     * logged in that order. Nothing in this class shuts the pool down.
     */
    private ExecutorService getExecutor() {

        if (eventExecutor != null) {
            return eventExecutor;
        }

        synchronized (EventTracker.class) {
            if (eventExecutor == null) {
                Logger.logFatal("get event ExecutorService newFixedThreadPool");
                eventExecutor = Executors.newFixedThreadPool(1);
            }
        }
        return eventExecutor;
    }

    /**
     * Runs wholly on the calling thread, so the database write and the Analytics call both block
     * the caller. The JSON extras also repeat Origin next to permission and option.
     */
    public void sendPermissionReminder(String origin, String permission, String option) {

        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("permission_reminder");
        locationRecord.setCountry(locationRecord.getCity());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Origin", origin);
            jsonObject.put("permission", permission);
            jsonObject.put("option", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(jsonObject.toString());
        // Saving comes before Analytics logging; if saveEvent throws, the Analytics call below is
        // skipped for this event.
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        HashMap<String, String> data = new HashMap<>();
        data.put("Origin", origin);
        data.put("permission", permission);
        data.put("option", option);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
    }

    /**
     * The arguments are captured by the lambda and used later on the executor thread. count goes
     * into both the JSON and the map as a decimal string, so 3 becomes "3".
     */
    public void sendPhotosSave(String origin, String type, int count, String profilePackage, String coverPackage) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("photos_save");
            locationRecord.setCountry("photos_save");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("count", "" + count);
                jsonObject.put("type", type);
                jsonObject.put("profilePackage", profilePackage);
                jsonObject.put("coverPackage", coverPackage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            // Origin is read back from the record's address, which was set from the origin
            // argument above.
            data.put("Origin", locationRecord.getAddress());
            data.put("count", "" + count);
            data.put("type", type);
            data.put("profilePackage", profilePackage);
            data.put("coverPackage", coverPackage);

            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });

    }

    /**
     * Follows the same store-then-log order as the other queued senders, with type and action as
     * the extra fields.
     */
    public void sendPhotosSkip(String origin, String type, String action) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("photos_skip");
            locationRecord.setCountry("photos_skip");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", type);
                jsonObject.put("action", action);
            } catch (JSONException e) {
                // ignored
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", locationRecord.getAddress());
            data.put("type", type);
            data.put("action", action);

            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * Uses the same store-then-log sequence, with medium as the only extra field. Country is
     * copied from the city that was just set.
     */
    public void sendToggleMedium(String origin, String medium) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("toggle_medium");
            locationRecord.setCountry(locationRecord.getCity());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("medium", medium);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", origin);
            data.put("medium", medium);
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * Stores and logs a typing_started event carrying only type beside the origin.
     */
    public void sendTypingStarted(String origin, String type) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("typing_started");
            locationRecord.setCountry("typing_started");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", type);
            } catch (JSONException e) {
                // ignored
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", locationRecord.getAddress());
            data.put("type", type);
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });

    }

    /**
     * Returns without queueing anything unless PermissionChecker.hasPermissions reports both the
     * call-log and the phone-state permissions, so in that case nothing is logged or saved.
     */
    public void sendSmartReplyLog(String option) {

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{"android.permission.READ_CALL_LOG", "android.permission.READ_PHONE_STATE"})) {
            return;
        }

        getExecutor().submit(() -> {

            HashMap<String, String> data = new HashMap<>();
            // isAutoReplyActive is read when the task runs on the executor, not when the method is
            // called.
            data.put("smartReplyStatus", "" + SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive());
            data.put("option", option);

            // If the lifecycle tracker is null, the else branch still writes all four keys with
            // empty strings, so every event has the same key set.
            if (AppController.getLifecycleTracker() != null) {
                data.put("isAppInForeground", "" + AppController.getLifecycleTracker().hasResumedActivity());
                data.put("isAppRunning", "" + AppController.getLifecycleTracker().hasCreatedActivity());
                data.put("isAppVisible", "" + AppController.getLifecycleTracker().hasStartedActivity());
                // The three flags and the count are turned into strings: true becomes "true" and a
                // count of 2 becomes "2".
                data.put("getRunningActivityCount", "" + AppController.getLifecycleTracker().getCreatedCount());
            } else {
                data.put("isAppInForeground", "");
                data.put("isAppRunning", "");
                data.put("isAppVisible", "");
                data.put("getRunningActivityCount", "");
            }

            // The JSON is built from the finished map, so the stored extras match the Analytics
            // fields. Here the Analytics call comes before the save, the reverse of the other
            // senders.
            JSONObject jsonObject = new JSONObject(data);
            Analytics.getInstance(AppController.getInstance()).logEvent("Chat_Head_Log", data);

            LocationRecord locationRecord = new LocationRecord();
            // Address gets the fixed origin "Call" because this method takes no origin argument.
            locationRecord.setAddress("Call");
            locationRecord.setCity("Chat_Head_Log");
            locationRecord.setCountry(locationRecord.getCity());
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        });
    }

    /**
     * Splits the work in two. The trace is queued on the executor, while the Analytics map is
     * built on the calling thread and passed to logEvent with save false, which queues an
     * Analytics-only log with no LocalDataStore record.
     */
    public void sendApiFailure(String action, String status, String message, String url) {

        getExecutor().submit(() -> {

            /**
             * Records the API failure as a Firebase Performance trace
             */

            Trace myTrace = FirebasePerformance.getInstance().newTrace("Linq_Api");
            myTrace.start();
            Logger.logFatal("sendApiFailure action : " + action);

            // Each reported failure overwrites the stored random token with a fresh Math.random()
            // value in [0, 1), as a string.
            AppController.getAppPreferences().setRandomToken("" + Math.random());

            myTrace.putAttribute("action", action);
            myTrace.putAttribute("url", UrlHelper.stripQuery(url));

            // A message over 100 chars is cut to its first 99, so a 150-char message keeps chars 0
            // to 98. A message of exactly 100 chars stays whole, and an empty or null message
            // becomes "none" on the next line.
            String shortMessage = !TextUtils.isEmpty(message) && message.length() > 100 ? message.substring(0, 99) : message;
            myTrace.putAttribute("message", TextUtils.isEmpty(message) ? "none" : shortMessage);

            // status must be a decimal long string: "500" becomes metric 500.
            myTrace.putMetric("status", Long.parseLong(status));

            myTrace.stop();
        });

        // The map keeps the full message, unlike the shortened trace attribute, together with the
        // url stripped of its query.
        HashMap<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("status", status);
        map.put("message", message);
        map.put("url", UrlHelper.stripQuery(url));
        logEvent("Linq_Api", null, map, false);
    }

    /**
     * Does nothing unless the preferences report that timing is tracked for this url. Otherwise it
     * mirrors sendApiFailure with a Linq_Time trace, adds timing as a metric and sends timing as a
     * string in the map.
     */
    public void sendApiTiming(long timing, String status, String message, String url) {

        if (!AppController.getAppPreferences().isTimingTracked(url)) {
            return;
        }

        getExecutor().submit(() -> {

            /**
             * Records the API timing as a Firebase Performance trace
             */

            Trace myTrace = FirebasePerformance.getInstance().newTrace("Linq_Time");
            myTrace.start();
            Logger.logFatal("sendApiTiming :  timing : " + timing);

            AppController.getAppPreferences().setRandomToken("" + Math.random());

            myTrace.putAttribute("url", UrlHelper.stripQuery(url));

            String shortMessage = !TextUtils.isEmpty(message) && message.length() > 100 ? message.substring(0, 99) : message;
            myTrace.putAttribute("message", TextUtils.isEmpty(message) ? "none" : shortMessage);

            myTrace.putMetric("status", Long.parseLong(status));
            // timing is stored unchanged as a long metric next to status.
            myTrace.putMetric("timing", timing);

            myTrace.stop();
        });

        HashMap<String, String> map = new HashMap<>();
        map.put("timing", "" + timing);
        map.put("status", status);
        map.put("message", message);
        map.put("url", UrlHelper.stripQuery(url));
        logEvent("Linq_Time", null, map, false);
    }


    /** Pushes the type of the last phone call (a SmartAlertPrefs.CallType name) as a user property. */
    public void setLastCallType(String callType) {
        setUserProperty("LastCallType", callType);
    }

    /** Pushes a named flag (for example "AppOnBoarding" once onboarding is done) as a user property. */
    public void setFlag(String name, boolean value) {
        setUserProperty(name, "" + value);
    }

    /**
     * The one-entry map is built on the calling thread and handed to the queued task, so user
     * property updates keep their order relative to the other queued events.
     */
    private void setUserProperty(String key, String value) {
        HashMap<String, String> props = new HashMap<>();
        props.put(key, value);
        getExecutor().submit(() -> Analytics.getInstance(AppController.getInstance()).setUserProperties(props));
    }

    /**
     * Public entry point that always saves a record before logging.
     */
    public void sendEvent(String eventName, String eventType, HashMap<String, String> data) {
        logEvent(eventName, eventType, data, true);
    }

    /**
     * Mutates the caller's map. A null map is replaced by a new one, and a non-empty eventType is
     * put under Origin on the calling thread before queueing, so eventType "Home" adds
     * Origin=Home. With save true, the record's address is eventType (possibly null or empty), and
     * its extras are the JSON of the whole map.
     */
    public void logEvent(String eventName, String eventType, HashMap<String, String> data, boolean save) {

        if (data == null) {
            data = new HashMap<>();
        }

        if (!TextUtils.isEmpty(eventType)) {
            data.put("Origin", eventType);
        }
        // Final reference to the possibly replaced map, so the lambda can capture it.
        final HashMap<String, String> finalData = data;

        getExecutor().submit(() -> {

            if (save) {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.setAddress(eventType);
                locationRecord.setCity(eventName);
                locationRecord.setCountry(locationRecord.getCity());

                JSONObject jsonObject = new JSONObject(finalData);
                locationRecord.setExtrasJson(jsonObject.toString());
                LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
            }
            // Analytics logging happens whatever the value of save; save only controls the
            // LocalDataStore write.
            Analytics.getInstance(AppController.getInstance()).logEvent(eventName, finalData);
        });
    }

    /**
     * The caller builds the record. The Analytics event name is taken from its city, and data is
     * logged exactly as given, with no Origin added.
     */
    public void sendPreparedEvent(HashMap<String, String> data, LocationRecord locationRecord) {
        getExecutor().submit(() -> {
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * No extras are set, so only address, city and country are stored; the fixed Option value
     * reaches Analytics only.
     */
    public void sendLoginPolicy(String origin) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("Login_Policy");
            locationRecord.setCountry(locationRecord.getCity());

            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", origin);
            data.put("Option", "Privacy policy");
            Analytics.getInstance(AppController.getInstance()).logEvent("Login_Policy", data);
        });
    }

    /**
     * Sends three things in order: the Login_SignIn record, the matching Analytics event, and a
     * Facebook registration event whose method is the id argument. isPreVerified is read
     * separately for the JSON and for the map.
     */
    public void sendLoginSignIn(boolean permStatus, String id) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress("Login");
            locationRecord.setCity("Login_SignIn");
            locationRecord.setCountry(locationRecord.getCity());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Status", "Success");
                jsonObject.put("Resend", "No");
                jsonObject.put("Pre-verified Account", AppController.getAppPreferences().isPreVerified() ? "Yes" : "No");
                jsonObject.put("option", id);
                jsonObject.put("PermissionStatus", "" + permStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Status", "Success");
            data.put("Resend", "No");
            data.put("Pre-verified Account", AppController.getAppPreferences().isPreVerified() ? "Yes" : "No");
            data.put("option", id);
            data.put("PermissionStatus", "" + permStatus);
            Analytics.getInstance(AppController.getInstance()).logEvent("Login_SignIn", data);

            // Parameters go in a Bundle because logFacebookEvent takes one instead of the String
            // map.
            Bundle parameters = new Bundle();
            parameters.putString("fb_registration_method", id);
            Analytics.getInstance(AppController.getInstance()).logFacebookEvent("fb_mobile_complete_registration", parameters);
        });
    }

    /**
     * Same as sendLoginPolicy but with the Login_Terms event name and the fixed Terms and
     * Conditions option.
     */
    public void sendLoginTerms(String origin) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("Login_Terms");
            locationRecord.setCountry(locationRecord.getCity());

            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", origin);
            data.put("Option", "Terms and Conditions");
            Analytics.getInstance(AppController.getInstance()).logEvent("Login_Terms", data);
        });
    }

    /**
     * This only queues Analytics.trackSmartReplyClick. Nothing is written to LocalDataStore.
     */
    public void trackSmartReplyClick(String origin) {

        getExecutor().submit(() -> {

            Analytics.trackSmartReplyClick(origin);
        });
    }

    /**
     * The event name is the name argument. A negative counter leaves out the counter key, and an
     * empty or null action leaves out the action key, in both the JSON and the map. For example,
     * counter -1 with action "tap" yields only action, plus Origin in the map.
     */
    public void sendCounterEvent(String name, String origin, int counter, String action) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity(name);
            locationRecord.setCountry(locationRecord.getCity());

            JSONObject jsonObject = new JSONObject();
            try {
                if (counter >= 0) {
                    // In the JSON the counter is a number, while the Analytics map holds its
                    // string form.
                    jsonObject.put("counter", counter);
                }
                if (!TextUtils.isEmpty(action)) {
                    jsonObject.put("action", action);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", locationRecord.getAddress());
            if (counter >= 0) {
                data.put("counter", "" + counter);
            }
            if (!TextUtils.isEmpty(action)) {
                data.put("action", action);
            }
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * Stores and logs a Back_clicked event with type beside the origin.
     */
    public void sendBackClicked(String origin, String type) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("Back_clicked");
            locationRecord.setCountry(locationRecord.getCity());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", type);
            } catch (JSONException e) {
                // ignored
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", locationRecord.getAddress());
            data.put("type", type);
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * Stores and logs the bill name and amount under nameOnBill and amountOnBill; amount stays as
     * the caller's string.
     */
    public void sendBillAdded(String origin, String nameOnBill, String amount) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("BillAdded");
            locationRecord.setCountry(locationRecord.getCity());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("nameOnBill", nameOnBill);
                jsonObject.put("amountOnBill", amount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", origin);
            data.put("nameOnBill", nameOnBill);
            data.put("amountOnBill", amount);
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * The event name comes from the caller. id is a number in the JSON extras and its
     * String.valueOf form in the map, for example 42 and "42".
     */
    public void sendLinqEvent(String origin, String name, String option, long id, String hashId) {

        getExecutor().submit(() -> {

            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity(name);
            locationRecord.setCountry(locationRecord.getCity());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Option", option);
                jsonObject.put("linq_id", id);
                jsonObject.put("Person_Number", hashId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", locationRecord.getAddress());
            data.put("Option", option);
            data.put("linq_id", String.valueOf(id));
            data.put("Person_Number", hashId);
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
        });
    }

    /**
     * firstTime picks the event: true gives linq_created plus a Facebook Subscribe event, false
     * gives add_location_save without it. The remaining fields report which shop details in
     * BrandPrefs are filled in.
     */
    public void sendLinqCreated(String origin, boolean firstTime) {

        getExecutor().submit(() -> {

            // BrandPrefs is read on the executor thread when the task runs, so the flags reflect
            // the values at that moment.
            BrandPrefs sessionMgr = AppController.getBrandPrefs();
            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            if (!firstTime) {
                locationRecord.setCity("add_location_save");
                locationRecord.setCountry("add_location_save");
            } else {
                locationRecord.setCity("linq_created");
                locationRecord.setCountry("linq_created");
            }

            int photosCount = 0;
            int productCount = 0;
            // A null photo or product collection counts as zero.
            if (sessionMgr.getPhotos() != null) {
                photosCount = sessionMgr.getPhotos().length();
            }
            if (sessionMgr.getProducts() != null) {
                productCount = sessionMgr.getProducts().length();
            }

            String number = sessionMgr.getNumber();
            // Falls back to the phone number in app preferences when BrandPrefs has none, so phone
            // is true if either one is set.
            if (TextUtils.isEmpty(number)) {
                number = AppController.getAppPreferences().getPhoneNumber();
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("market", !TextUtils.isEmpty(sessionMgr.getMarketPlace()));
                // location counts as set when latitude is anything other than 0.0F.
                jsonObject.put("location", sessionMgr.getLatitude() != 0.0F );
                jsonObject.put("phone", !TextUtils.isEmpty(number));
                jsonObject.put("whatsapp", !TextUtils.isEmpty(sessionMgr.getWhatsapp()));
                jsonObject.put("workinghr", !TextUtils.isEmpty(sessionMgr.getOperatingHours()));
                jsonObject.put("photosCount", photosCount);
                jsonObject.put("productCount", productCount);
                // These two are stored as the strings "true" or "false", while the five flags
                // above are JSON booleans.
                jsonObject.put("additionalDetails", "" + !TextUtils.isEmpty(sessionMgr.getAdditionalDetails()));
                jsonObject.put("landMark", "" + !TextUtils.isEmpty(sessionMgr.getShopLandmark()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(jsonObject.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> data = new HashMap<>();
            data.put("Origin", locationRecord.getAddress());
            data.put("market", "" + !TextUtils.isEmpty(sessionMgr.getMarketPlace()));
            data.put("location", (sessionMgr.getLatitude() != 0.0F ) + "");
            data.put("phone", "" + !TextUtils.isEmpty(number));
            data.put("whatsapp", "" + !TextUtils.isEmpty(sessionMgr.getWhatsapp()));
            data.put("workinghr", "" + !TextUtils.isEmpty(sessionMgr.getOperatingHours()));
            data.put("photosCount", "" + photosCount);
            data.put("productCount", "" + productCount);
            data.put("additionalDetails", "" + !TextUtils.isEmpty(sessionMgr.getAdditionalDetails()));
            data.put("landMark", "" + !TextUtils.isEmpty(sessionMgr.getShopLandmark()));
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);

            if (firstTime) {
                Analytics.getInstance(AppController.getInstance()).logFacebookEvent("Subscribe", null);
            }
        });
    }

    /**
     * Synchronous like sendPermissionReminder, with an int status that is a JSON number in the
     * extras and a string in the map. The JSON uses the key option, but the map stores the same
     * value under the key otion.
     */
    public void sendPermissionAsk(String origin, String permission, String option, int status) {

        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("permission_ask");
        locationRecord.setCountry(locationRecord.getCity());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Origin", origin);
            jsonObject.put("permission", permission);
            jsonObject.put("option", option);
            jsonObject.put("status", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(jsonObject.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        HashMap<String, String> data = new HashMap<>();
        data.put("Origin", origin);
        data.put("permission", permission);
        data.put("otion", option);
        data.put("status", status + "");
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), data);
    }
}
