/*
 * Holds smart-reply settings in the "smart_alert" SharedPreferences file behind a lazily created
 * singleton, with a default returned by each getter when its key is absent. The reply texts for
 * each call type are keyed per language through keyForLanguage, so Hindi and other texts are
 * stored separately. On top of the raw values it decides whether a reminder is due, whether the
 * configured timing allows sending now, and whether preconditions still hold. When they fail,
 * disableAutoReply switches the feature off, records the reason locally and in analytics, and may
 * remove the app's sync accounts.
 */
package com.i2e1.taltenia.share;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.listing.Business;
import com.i2e1.taltenia.repository.SharedMarkerRepository;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores "When to share" -> "How" preferences.
 * <p>
 * All values live in the "smart_alert" shared preferences, e.g.
 * SHARED_PREFERENCES::KEY_IS_AUTO_REPLY_ACTIVE
 * SHARED_PREFERENCES::KEY_WHICH_CALL_TYPE
 * SHARED_PREFERENCES::KEY_WHOM_TO_SEND_SMS
 * SHARED_PREFERENCES::KEY_HOW_TO_SEND_SMS
 * <p>
 * Call type texts are stored per language (suffix "_HI" for Hindi).
 */

public class SmartAlertPrefs {
    /**
     * Created from the first context passed to getInstance; later calls ignore their context
     * argument.
     */
    private static SmartAlertPrefs instance;
    private final SharedPreferences prefs;
    /**
     * Kept for the profile update that setAutoReplyActive sends.
     */
    private Context context;

    private SmartAlertPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("smart_alert", Context.MODE_PRIVATE);
    }

    public static SmartAlertPrefs getInstance(Context context) {
        if (instance == null)
            instance = new SmartAlertPrefs(context);

        return instance;
    }

    /**
     * Reads the selected language on every call, so a language change switches which stored text
     * is read or written. For example, "KEY_CALL_TYPE_MISSED_TEXT_2" becomes
     * "KEY_CALL_TYPE_MISSED_TEXT_2_HI" when "hi" is selected.
     */
    private static String keyForLanguage(String baseKey) {
        String languageCode = AppPreferences.getInstance(AppController.getInstance()).getSelectedLanguage();
        if (languageCode.equals("hi"))
            return baseKey + "_HI";
        return baseKey;
    }

    public void setAutoReplyActive(boolean isActive) {
        prefs.edit().putBoolean("KEY_IS_AUTO_REPLY_ACTIVE", isActive).apply();

        // Every change to the active flag, including the one made by disableAutoReply, also pushes
        // the user profile to the server.
        WebRequestUtils.updateUserProfile(context);
    }

    public void setDeclinedText(String message) {
        prefs.edit().putString(keyForLanguage("KEY_CALL_TYPE_DECLINED_TEXT_2"), message).apply();
    }

    public void setDidNotPickUpText(String message) {
        prefs.edit().putString(keyForLanguage("KEY_CALL_TYPE_DID_NOT_PICKED_UP_TEXT_2"), message).apply();
    }

    public void setIncomingText(String message) {
        prefs.edit().putString(keyForLanguage("KEY_CALL_TYPE_INCOMING_TEXT_2"), message).apply();
    }

    public void setMissedText(String message) {
        prefs.edit().putString(keyForLanguage("KEY_CALL_TYPE_MISSED_TEXT_2"), message).apply();
    }

    public void setPickedUpText(String message) {
        prefs.edit().putString(keyForLanguage("KEY_CALL_TYPE_PICKED_UP_TEXT_2"), message).apply();
    }

    /**
     * Joins the values with commas, so [102, 105] is stored as "102,105". An empty list is stored
     * as "", which getWhichCallTypes reads back as an empty list rather than the defaults.
     */
    public void setWhichCallTypes(ArrayList<Integer> callTypes) {
        StringBuilder callTypesCsv = new StringBuilder();
        for (int callType : callTypes) {
            if (callTypesCsv.length() > 0)
                callTypesCsv.append(",");
            callTypesCsv.append(callType);
        }

        prefs.edit().putString("KEY_WHICH_CALL_TYPE", callTypesCsv.toString()).apply();
    }

// HOW TO REPLY

    public void setHowToSendSms(int howToSendSms_from_SmartAlerts) {
        prefs.edit().putInt("KEY_HOW_TO_SEND_SMS", howToSendSms_from_SmartAlerts).apply();
    }

    public void setLastChatHeadInitTime(long time) {
        prefs.edit().putLong("KEY_LAST_CHAT_HEAD_INIT_TIME", time).apply();
    }

    public void setLastChatHeadShowTime(long time) {
        prefs.edit().putLong("KEY_LAST_CHAT_HEAD_SHOW_TIME", time).apply();
    }

    public void setWhatListingId(long listingId) {
        prefs.edit().putLong("KEY_WHAT_LISITNG_ID", listingId).apply();
    }

    public void setNewFlowHandled(boolean isHandled) {
        // Uses commit, so the value is written to disk before the method returns; its result is
        // ignored.
        prefs.edit().putBoolean("KEY_NEW_FLOW_HANDLED", isHandled).commit();
    }

    public void setSendSmsFrequency(int frequency) {
        prefs.edit().putInt("KEY_SEND_SMS_FREQUENCY_2", frequency).apply();
    }

    public void setSendSmsFrequencyDayCount(long dayCount) {
        prefs.edit().putLong("KEY_SEND_SMS_FREQUENCY_DAY_COUNT", dayCount).apply();
    }

    public void setSendSmsTiming(int sendSmsTiming_from_smartAlerts) {
        prefs.edit().putInt("KEY_SEND_SMS_TIMING", sendSmsTiming_from_smartAlerts).apply();
    }

    public void setWhomToSendSms(int whomToSendSms_from_smartReplies) {
        prefs.edit().putInt("KEY_WHOM_TO_SEND_SMS", whomToSendSms_from_smartReplies).apply();
    }

    public boolean isReminderDue() {
        // When the overlay permission is in place (always true before Android M) and no auto-start
        // settings exist, no reminder is needed.
        boolean overlayReady = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(AppController.getInstance())) && !AppUtils.hasAutoStartSettings();

        if (overlayReady)
            return false;
        long lastChatHeadInitTime = getLastChatHeadInitTime();
        long lastChatHeadShowTime = getLastChatHeadShowTime();
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // The window defaults to 2 days, which is 172,800,000 ms, unless the brand config supplies
        // smartReplyWarningTime.
        long tillWhen = AppController.getBrandPrefs().getConfigDetails().optLong("smartReplyWarningTime", 2L * 24L * 60L * 60L * 1000L);
        // Due when the chat head was initialized within the window but last shown outside it. For
        // example, init one day ago and last shown three days ago gives true. An init time still
        // at its default of 0 is far outside the window, so the result is false.
        boolean shouldShowReminder_2 = Math.abs(lastChatHeadInitTime - currentTime) <= tillWhen &&
                Math.abs(lastChatHeadShowTime - currentTime) > tillWhen;
        return shouldShowReminder_2;
    }

    public boolean isReminderRetryDue() {
        if (isAutoReplyActive()) {
            // On Android Q and later, a missing overlay permission makes a retry due at once,
            // regardless of timing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    !Settings.canDrawOverlays(AppController.getInstance()))
                return true;

            long lastChatHeadInitTime = getLastChatHeadInitTime();
            long lastChatHeadShowTime = getLastChatHeadShowTime();
            long currentTime = Calendar.getInstance().getTimeInMillis();

            long tillWhen = AppController.getBrandPrefs().getConfigDetails().optLong("smartReplyWarningTime", 2L * 24L * 60L * 60L * 1000L);
            boolean shouldShowReminderRetry = Math.abs(lastChatHeadInitTime - currentTime) <= tillWhen &&
                    Math.abs(lastChatHeadShowTime - currentTime) > tillWhen;
            return shouldShowReminderRetry;
        }
        return false;
    }

    /**
     * checks if at-least the pre-conditions for running smart-replies are met, i.e.
     * 1. permission given by user to get call-state
     * 2. the selected listing (or, without one, at-least one linq location) exists
     * and disables smart-replies otherwise.
     */
    public void checkPreconditions() {
        if (isAutoReplyActive()) {
            String reasons = "";
            // Only one permission reason is kept: on Android P and later, READ_CALL_LOG is checked
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!PermissionChecker.hasPermission(AppController.getInstance(), Manifest.permission.READ_CALL_LOG))
                    reasons = "READ_CALL_LOG permission not granted";
                else if (!PermissionChecker.hasPermission(AppController.getInstance(), Manifest.permission.READ_PHONE_STATE))
                    reasons = "READ_PHONE_STATE permission not granted";
            } else {
                if (!PermissionChecker.hasPermission(AppController.getInstance(), Manifest.permission.READ_PHONE_STATE))
                    reasons = "READ_PHONE_STATE permission not granted";
            }

            // -2 is the default listing id and means no specific listing was chosen; in that case
            // any shared marker of type 6 or 1 is enough. A failure here overwrites any earlier
            // permission reason.
            if (getWhatListingId() != -2) {
                if (LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(getWhatListingId()) == null)
                    reasons = "shared marker doesn't exist";
            } else if (LocalDataStore.getInstance(AppController.getInstance()).getMarkerCount
                    ("select count(*) from t_shared_marker where type in (6,1)") == 0)
                reasons = "no linq location exists";


            if (!TextUtils.isEmpty(reasons)) {
                disableAutoReply(reasons);
            }
        }
    }

    public void checkBusinessOpen(final CompletionListener completionListener) {
        final long listingId = getWhatListingId();
        final int sendSmsTiming = getSendSmsTiming();
        // The default timing, 201, answers "true" synchronously without loading the marker.
        if (sendSmsTiming == 201) {
            completionListener.onComplete("true");
            return;
        }

        // The listener receives "true" or "false" as a string, and for timings other than 201 it
        // runs only after the repository returns the marker.
        SharedMarkerRepository.getInstance().loadSharedMarkerDetail(listingId, (shopData) -> {
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            // Calendar numbers Sunday as 1, so Monday (2) becomes (2+5)%7 = 0 and Sunday becomes
            // 6.
            dayOfWeek = (dayOfWeek + 5) % 7; // converting to a day index which starts from Monday
            String[] hours = shopData.getBusiness().getHoursForDay(dayOfWeek);
            // A marker without a positive id uses fixed working hours of 09:30 to 18:30 for the
            // open check.
            if (shopData.getId() <= 0L) {
                hours = new String[3];
                hours[0] = "working";
                hours[1] = "09:30";
                hours[2] = "18:30";
            }
            hours = Business.resolveOpenStatus(hours);
            // Timing 202 passes only while the business is open, 203 only while it is not open,
            // and any other value always passes.
            String onlyWorkingTime = "" + (sendSmsTiming == 202 ? "open".equals(hours[0]) :
                    (sendSmsTiming == 203 ? !("open".equals(hours[0])) : true));

            completionListener.onComplete(onlyWorkingTime);
        });
    }

    public String getDeclinedText(Context context) {
        return prefs.getString(keyForLanguage("KEY_CALL_TYPE_DECLINED_TEXT_2"),
                context.getString(R.string.default_message_declined));
    }

    public String getDidNotPickUpText(Context context) {
        return prefs.getString(keyForLanguage("KEY_CALL_TYPE_DID_NOT_PICKED_UP_TEXT_2"),
                context.getString(R.string.default_message_didnotpick_up));
    }

    public String getIncomingText(Context context) {
        return prefs.getString(keyForLanguage("KEY_CALL_TYPE_INCOMING_TEXT_2"),
                context.getString(R.string.default_message_incoming));
    }

    public String getMissedText(Context context) {
        return prefs.getString(keyForLanguage("KEY_CALL_TYPE_MISSED_TEXT_2"),
                context.getString(R.string.default_message_missed));
    }

    public String getPickedUpText(Context context) {
        return prefs.getString(keyForLanguage("KEY_CALL_TYPE_PICKED_UP_TEXT_2"),
                context.getString(R.string.default_message_pickedup));
    }

    public ArrayList<Integer> getWhichCallTypes() {
        ArrayList<Integer> callTypes = new ArrayList<>();

        // Malformed entries are skipped silently, so "102,x,104" yields [102, 104].
        String callTypesCsv = prefs.getString("KEY_WHICH_CALL_TYPE", defaultCallTypes());
        if (!TextUtils.isEmpty(callTypesCsv)) {
            String[] callTypesArray = callTypesCsv.split(",");
            for (String callType : callTypesArray) {
                try {
                    callTypes.add(Integer.parseInt(callType.trim()));
                } catch (Exception ignored) {
                }
            }
        }

        return callTypes;
    }

    public String getListingPath() {
        return buildListingPath(getWhatListingId());
    }

    /**
     * The default id -2 builds the path from the profile name; any other id becomes "L" followed
     * by the id, so 57 gives base + "/L57/" plus the fixed trailing segment.
     */
    public String buildListingPath(long listingId) {
        if (listingId == -2)
            return UrlHelper.getTalteniaWebUrl() + "/" +
                    AppController.getAppPreferences().getProfileName() +
                    "/VLXvZK";
        else
            return (UrlHelper.getTalteniaWebUrl() + "/" +
                    "L" + listingId +
                    "/VLXvZK");
    }

    public int getHowToSendSms() {
        return prefs.getInt("KEY_HOW_TO_SEND_SMS", 502);
    }

    public long getLastChatHeadInitTime() {
        return prefs.getLong("KEY_LAST_CHAT_HEAD_INIT_TIME", 0L);
    }

    public long getLastChatHeadShowTime() {
        return prefs.getLong("KEY_LAST_CHAT_HEAD_SHOW_TIME", 0L);
    }

    public long getWhatListingId() {
        // Returns -2 both when nothing is stored and when -2 was stored; hasListingId tells the
        // two apart.
        return prefs.getLong("KEY_WHAT_LISITNG_ID", -2L);
    }

    public int getSendSmsFrequency() {
        return prefs.getInt("KEY_SEND_SMS_FREQUENCY_2", 401);
    }

    public long getSendSmsFrequencyDayCount() {
        return prefs.getLong("KEY_SEND_SMS_FREQUENCY_DAY_COUNT", 1L);
    }

    public int getSendSmsTiming() {
        return prefs.getInt("KEY_SEND_SMS_TIMING", 201);
    }

    public int getWhomToSendSms() {
        return prefs.getInt("KEY_WHOM_TO_SEND_SMS", 301);
    }

    public boolean hasListingId() {
        return prefs.contains("KEY_WHAT_LISITNG_ID");
    }

    public boolean isAutoReplyActive() {
        return prefs.getBoolean("KEY_IS_AUTO_REPLY_ACTIVE", false);
    }

    /**
     * Whether the auto-reply banner is shown (AR_Banner user property); shown unless hidden.
     */
    public boolean isArBannerShown() {
        return prefs.getBoolean("KEY_AR_BANNER_SHOWN", true);
    }

    public boolean isNewFlowHandled() {
        return prefs.getBoolean("KEY_NEW_FLOW_HANDLED", false);
    }

    public void reset() {
        // Clears every key synchronously, so afterwards each getter returns its default, and
        // auto-reply reads as inactive.
        prefs.edit().clear().commit();
        EventBus.getDefault().post(new ToastStub());
    }

    public void disableAutoReply(String reason) {
        setAutoReplyActive(false);

        EventBus.getDefault().post(new ToastStub());

        if (!TextUtils.isEmpty(reason)) {
            // The event stores the reason as its address and uses "Remove_Smart_Reply" as both
            // city and country; the city value is also reused as the analytics event name.
            LocationRecord event = new LocationRecord();
            event.setAddress(reason);
            event.setCity("Remove_Smart_Reply");
            event.setCountry("Remove_Smart_Reply");
            JSONObject extrasObj = new JSONObject();
            try {
                extrasObj.put("Reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            event.setExtrasJson(extrasObj.toString());

            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(event);
            HashMap<String, String> params = new HashMap<>();
            params.put("Reason", reason);
            Analytics.getInstance(AppController.getInstance()).logEvent(event.getCity(), params);
        }

        // Account removal happens only when contact sync is enabled and a reason is given. On each
        // account of the app's type, contacts sync is cancelled before the account is removed, and
        // only on API 22 and later.
        if (AppController.getAppPreferences().isContactSyncEnabled() && !TextUtils.isEmpty(reason)) {
            AccountManager accountManager = (AccountManager) AppController.getInstance()
                    .getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = accountManager.getAccountsByType("com.i2e1.taltenia");

            if (accounts != null && accounts.length > 0) {
                for (Account accounts1 : accounts) {
                    Logger.logFatal("Account : " + accounts1);
                }

                for (Account account : accounts) {
                    Logger.logFatal("Account : " + account);
                    if (account != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { //Lollipop
                            ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
                            if (accountManager.removeAccountExplicitly(account)) {
                                Logger.logFatal("Account deleted");
                            } else {
                                Logger.logFatal("Account deletion failed. Look at previous logs to investigate");
                            }
                        }
                    }
                }
            }
        }
    }

    private static String defaultCallTypes() {
        return "102,103,104,105,106";
    }

    public enum CallType {
        Missed,
        Incoming,
        Declined,
        PickedUp,
        DidnotPickUp,
        None
    }

    public enum SendMode {
        AUTOMATICALLY,
        ASK_ME_EVERY_TIME
    }
}
