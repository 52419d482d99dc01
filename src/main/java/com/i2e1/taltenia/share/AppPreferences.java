package com.i2e1.taltenia.share;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.i2e1.taltenia.model.PageViewStats;
import com.i2e1.taltenia.model.Stats;
import com.i2e1.taltenia.model.ViewStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import account.BaseResponse;
import account.ResponseParser;
import app.file.PermissionChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton over the private "USER_PREFS" SharedPreferences file: the user's identity (phone,
 * country code, app id, auth token, FCM id, name, email), language, sign-in and onboarding state,
 * counters, and server answers cached with the time (and language) they were fetched.
 * Several callers read the same stored value under other names; each such value has one key here
 * and the other names read or write that key. Writes use apply(): the value is visible at once in
 * this process and reaches disk later.
 */
public class AppPreferences {

    /**
     * Cached answers older than this (4 * 60 * 60 * 1000 ms, the window BrandPrefs and the
     * profile refresh use) are stale. Math.abs makes a time in the future count as near too.
     */
    private static final long FRESH_DURATION = 4 * 60 * 60 * 1000L;

    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_FCM_ID = "fcm_id";
    private static final String KEY_FCM_ID_UPDATED = "fcm_id_updated";
    private static final String KEY_LANGUAGE = "selected_language";
    private static final String KEY_PHONE_VERIFIED = "phone_verified";
    private static final String KEY_PRE_VERIFIED = "pre_verified";
    private static final String KEY_LOGGED_OUT = "ever_logged_out";
    private static final String KEY_MERCHANT = "is_merchant";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAS_ID = "nas_id";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_INVITE_CODE = "invite_code";
    private static final String KEY_INVITE_URL = "invite_url";
    private static final String KEY_SHARE_URLS = "share_urls";
    private static final String KEY_USER_DETAILS_UPDATED = "LAST_TIME_USER_DETAILS_UPDATED";
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_REFERRER_CAPTURED = "referrer_captured";
    private static final String KEY_REFERRER_UPDATED = "referrer_updated";
    private static final String KEY_IDENTITY_BACK_FILLED = "identity_back_filled";
    private static final String KEY_FIRST_START = "first_start";
    private static final String KEY_LOCATION_SET_ONCE = "location_set_once";
    private static final String KEY_LATITUDE = "user_latitude";
    private static final String KEY_LONGITUDE = "user_longitude";
    private static final String KEY_ONBOARDING_PENDING = "onboarding_pending";
    private static final String KEY_ONBOARDING_STEP = "onboarding_step";
    private static final String KEY_LOGIN_STEP = "login_step";
    private static final String KEY_PROFILE_COMPLETE = "profile_complete";
    private static final String KEY_SPLASH_STATUS = "splash_status";
    private static final String KEY_AR_SUGGESTION_COUNT = "ar_suggestion_shown_count";
    private static final String KEY_AR_SUGGESTION_TIME = "ar_suggestion_last_shown_time";
    private static final String KEY_CHAT_HEAD_TIME = "last_chat_head_shown_time";
    private static final String KEY_COUNTER_ICON_TIME = "last_counter_icon_clicked_time";
    private static final String KEY_SEEN_UNREAD = "seen_unread_notification_count";
    private static final String KEY_VIEWS_TRACKING = "views_tracking";
    private static final String KEY_CLAPS_TRACKING = "claps_tracking";
    private static final String KEY_REVIEWS_TRACKING = "reviews_tracking";
    private static final String KEY_VIEWS_LAST = "views_last_count";
    private static final String KEY_CLAPS_LAST = "claps_last_count";
    private static final String KEY_REVIEWS_LAST = "reviews_last_count";
    private static final String KEY_DAILY_GREETING = "DailyGreeting";
    private static final String KEY_DAILY_GREETING_SHOWN = "daily_greeting_last_show_time";
    private static final String KEY_DIALOG_SHOWING = "auto_reply_dialog_shown";
    private static final String KEY_BRAND_DIALOG_SHOWN = "brand_dialog_shown";
    private static final String KEY_PERMISSION_DIALOG = "permission_dialog_shown";
    private static final String KEY_PERMISSION_PROMPTED = "permission_prompted";
    private static final String KEY_CAMERA_ASKED = "camera_permission_asked";
    private static final String KEY_DOWNLOAD_ASKED = "download_permission_asked";
    private static final String KEY_CONTACT_ADDED = "contact_added";
    private static final String KEY_WHATSAPP_STATUS_SHOWN = "whatsapp_status_shown";
    private static final String KEY_MANAGE_CATALOG = "manage_catalog_clicked";
    private static final String KEY_WHATSAPP_PACKAGE = "whatsapp_package";
    private static final String KEY_GREETING_PLACEHOLDER = "greeting_placeholder_number";
    private static final String KEY_RANDOM_TOKEN = "random_token";
    private static final String KEY_CRITERIA = "velfie_criteria";
    private static final String KEY_CRITERIA_TIME = "velfie_criteria_time";
    private static final String KEY_MAGIC_QR = "magic_qr_urls";
    private static final String KEY_MAGIC_QR_TIME = "magic_qr_urls_time";
    private static final String KEY_PDF_ASSETS = "pdf_asset_urls";
    private static final String KEY_PDF_ASSETS_TIME = "pdf_asset_urls_time";
    private static final String KEY_PREMIUM = "premium_details";
    private static final String KEY_PREMIUM_TIME = "premium_details_time";
    private static final String KEY_PREMIUM_PUSHED = "premium_profile_pushed";
    private static final String KEY_CATEGORY_TIME = "category_update_time";
    private static final String KEY_SHARED_MARKER_TIME = "LAST_SHARED_MARKER_UPDATE_TIME_2";
    private static final String KEY_REPORT_TIME = "report_saved_time";
    private static final String KEY_REPORT_LANG = "report_saved_lang";
    private static final String KEY_DAILY_GREETING_TIME = "daily_greeting_saved_time";
    private static final String KEY_DAILY_GREETING_LANG = "daily_greeting_saved_lang";
    private static final String KEY_FESTIVAL_TIME = "festival_greeting_saved_time";
    private static final String KEY_FESTIVAL_LANG = "festival_greeting_saved_lang";
    private static final String PREFIX_BOARD_TIME = "board_sync_time_";
    private static final String PREFIX_BOARD_LANG = "board_sync_lang_";
    private static final String SUFFIX_CARD_TYPE_TIME = "_time";
    private static final String PREFIX_LINQ_SECTION = "linq_section_";
    private static final String PREFIX_SYNC = "sync_";
    private static final String KEY_OFFER_SYNC = "offer_sync_time";

    private static AppPreferences instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Keeps only the application context, so the long-lived instance never holds an Activity. While
     * the application attaches its base context there is no application context yet; the base
     * context is kept then.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AppPreferences(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Sign-out: every stored value goes except those that belong to the device and install rather
     * than to the user (FCM id, chosen language, install referrer), which the next sign-in still
     * needs (VerificationActivity sends the stored FCM id right after verification). Keys are
     * removed one by one, so change listeners on this file (ShortcutManagerHelper,
     * TalteNiaFragment) get each key's name rather than the null key Editor.clear() reports.
     */
    public void clear(Context context) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (!KEY_FCM_ID.equals(key) && !KEY_LANGUAGE.equals(key)
                    && !KEY_INSTALL_REFERRER.equals(key) && !KEY_REFERRER_CAPTURED.equals(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // ---- generic access ----

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // ---- identity ----

    public String getPhoneNumber() {
        return prefs.getString(KEY_PHONE, "");
    }

    public void setPhoneNumber(String phoneNumber) {
        prefs.edit().putString(KEY_PHONE, phoneNumber).apply();
    }

    /**
     * The id put in the user's share links and chat topic: the verified phone number (AppUtils
     * builds the same links from getPhoneNumber()).
     */
    public String getUserId() {
        return getPhoneNumber();
    }

    public String getUserHandle() {
        return getPhoneNumber();
    }

    public String getProfileId() {
        return getPhoneNumber();
    }

    public String getSyncKey() {
        return getPhoneNumber();
    }

    public String getCountryCode() {
        // 91 is the default the verification screen starts with.
        return prefs.getString(KEY_COUNTRY_CODE, "91");
    }

    public void setCountryCode(String countryCode) {
        prefs.edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    /**
     * The app id sent as "appId" with requests. AppController creates one on first start; the
     * server's appId replaces it at sign-in and a new one is made at sign-out.
     */
    public String getUuid() {
        return prefs.getString(KEY_UUID, null);
    }

    public void setUuid(String uuid) {
        prefs.edit().putString(KEY_UUID, uuid).apply();
    }

    /** The MQTT client id: the app id, unique per install. */
    public String getClientId() {
        return getUuid();
    }

    /** Seed of the random part of share links (AppUtils seeds it with the app id). */
    public String getUserKey() {
        return getUuid();
    }

    public String getSessionId() {
        return getUuid();
    }

    public void setAuthToken(String token) {
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply();
    }

    /**
     * The token that goes with a request to the given URL (Authorization header, "token" query
     * parameter, MQTT password): the auth token the server gave at sign-in or renewal, or "" when
     * there is none or no URL.
     */
    public String getTokenForUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return prefs.getString(KEY_AUTH_TOKEN, "");
    }

    public String getAuthToken(String url) {
        return getTokenForUrl(url);
    }

    public String getFcmId() {
        return prefs.getString(KEY_FCM_ID, null);
    }

    public void setFcmId(String fcmId) {
        prefs.edit().putString(KEY_FCM_ID, fcmId).apply();
    }

    public boolean isFcmIdUpdated() {
        return prefs.getBoolean(KEY_FCM_ID_UPDATED, false);
    }

    public void setFcmIdUpdated(boolean updated) {
        prefs.edit().putBoolean(KEY_FCM_ID_UPDATED, updated).apply();
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "");
    }

    public void setUserName(String userName) {
        prefs.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public String getName() {
        return getUserName();
    }

    public String getOwnerName() {
        return getUserName();
    }

    /** The name last sent to the server with the profile. */
    public String getProfileName() {
        return prefs.getString(KEY_PROFILE_NAME, "");
    }

    public void setProfileLastUpdatedName(String name) {
        prefs.edit().putString(KEY_PROFILE_NAME, name).apply();
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        prefs.edit().putString(KEY_EMAIL, email).apply();
    }

    /** The user's public handle ("nasid" of the server's user): the path of the shop link. */
    public String getNasId() {
        return prefs.getString(KEY_NAS_ID, "");
    }

    public void setNasId(String nasId) {
        prefs.edit().putString(KEY_NAS_ID, nasId).apply();
    }

    public String getShopSlug() {
        return getNasId();
    }

    public String getProfileSlug() {
        return getNasId();
    }

    /** 1 is male, 2 female, 0 not given. */
    public int getGender() {
        return prefs.getInt(KEY_GENDER, 0);
    }

    public void setGender(int gender) {
        prefs.edit().putInt(KEY_GENDER, gender).apply();
    }

    public boolean isMerchant() {
        return prefs.getBoolean(KEY_MERCHANT, false);
    }

    public void setMerchant(boolean merchant) {
        prefs.edit().putBoolean(KEY_MERCHANT, merchant).apply();
    }

    public String getReferralCode() {
        return prefs.getString(KEY_INVITE_CODE, "");
    }

    public void setInviteCode(String inviteCode) {
        prefs.edit().putString(KEY_INVITE_CODE, inviteCode).apply();
    }

    public String getInviteUrl() {
        return prefs.getString(KEY_INVITE_URL, "");
    }

    public void setInviteUrl(String inviteUrl) {
        prefs.edit().putString(KEY_INVITE_URL, inviteUrl).apply();
    }

    public void setShareUrls(ArrayList<String> shareUrls) {
        prefs.edit().putString(KEY_SHARE_URLS, new JSONArray(shareUrls).toString()).apply();
    }

    public void markUserDetailsUpdated() {
        prefs.edit().putLong(KEY_USER_DETAILS_UPDATED, System.currentTimeMillis()).apply();
    }

    public long getUserDetailsUpdatedTime() {
        return prefs.getLong(KEY_USER_DETAILS_UPDATED, 0L);
    }

    // ---- language ----

    /**
     * The app language ("en" or "hi"). Until one is chosen it follows the device: Hindi on a
     * Hindi device, English otherwise.
     */
    public String getSelectedLanguage() {
        String language = prefs.getString(KEY_LANGUAGE, null);
        if (TextUtils.isEmpty(language)) {
            language = "hi".equals(Locale.getDefault().getLanguage()) ? "hi" : "en";
        }
        return language;
    }

    public void setSelectedLanguage(String language) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply();
    }

    public String getLanguage() {
        return getSelectedLanguage();
    }

    public String getLanguageCode() {
        return getSelectedLanguage();
    }

    public String getAppLanguage() {
        return getSelectedLanguage();
    }

    // ---- sign-in state ----

    public boolean isPhoneVerified() {
        return prefs.getBoolean(KEY_PHONE_VERIFIED, false);
    }

    public void setPhoneVerified(boolean verified) {
        prefs.edit().putBoolean(KEY_PHONE_VERIFIED, verified).apply();
    }

    public boolean isLoggedIn() {
        return isPhoneVerified();
    }

    /** The server's "isSalesPerson" flag of the signed-in user. */
    public boolean isPreVerified() {
        return prefs.getBoolean(KEY_PRE_VERIFIED, false);
    }

    public void setPreVerified(boolean preVerified) {
        prefs.edit().putBoolean(KEY_PRE_VERIFIED, preVerified).apply();
    }

    public boolean isEverLoggedOut() {
        return prefs.getBoolean(KEY_LOGGED_OUT, false);
    }

    public void setLoggedOut(boolean loggedOut) {
        prefs.edit().putBoolean(KEY_LOGGED_OUT, loggedOut).apply();
    }

    public String getInstallReferrer() {
        return prefs.getString(KEY_INSTALL_REFERRER, "");
    }

    public String getReferrerUrl() {
        return getInstallReferrer();
    }

    public void setInstallReferrer(String referrer) {
        prefs.edit().putString(KEY_INSTALL_REFERRER, referrer).apply();
    }

    public boolean hasStoredReferrer() {
        return prefs.getBoolean(KEY_REFERRER_CAPTURED, false);
    }

    public void setReferrerCaptured(boolean captured) {
        prefs.edit().putBoolean(KEY_REFERRER_CAPTURED, captured).apply();
    }

    public boolean isInstallReferrerSaved() {
        return hasStoredReferrer();
    }

    public void setInstallReferrerSaved(boolean saved) {
        setReferrerCaptured(saved);
    }

    /** Whether the UTM profile has been pushed to analytics. */
    public boolean isReferrerUpdated() {
        return prefs.getBoolean(KEY_REFERRER_UPDATED, false);
    }

    public void setReferrerUpdated(boolean updated) {
        prefs.edit().putBoolean(KEY_REFERRER_UPDATED, updated).apply();
    }

    public boolean isIdentityBackFilled() {
        return prefs.getBoolean(KEY_IDENTITY_BACK_FILLED, false);
    }

    public void setIdentityBackFilled(boolean backFilled) {
        prefs.edit().putBoolean(KEY_IDENTITY_BACK_FILLED, backFilled).apply();
    }

    public void setFirstStart(String timestamp) {
        prefs.edit().putString(KEY_FIRST_START, timestamp).apply();
    }

    // ---- location ----

    public boolean isLocationSet() {
        return prefs.getBoolean(KEY_LOCATION_SET_ONCE, false);
    }

    public void setLocationSetOnce(boolean set) {
        prefs.edit().putBoolean(KEY_LOCATION_SET_ONCE, set).apply();
    }

    /**
     * Returns null when no location has been stored.
     */
    public LatLng getUserLocation() {
        String latitude = prefs.getString(KEY_LATITUDE, null);
        String longitude = prefs.getString(KEY_LONGITUDE, null);
        if (latitude == null || longitude == null) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setUserLocation(LatLng location) {
        if (location == null) {
            prefs.edit().remove(KEY_LATITUDE).remove(KEY_LONGITUDE).apply();
        } else {
            prefs.edit().putString(KEY_LATITUDE, Double.toString(location.latitude))
                    .putString(KEY_LONGITUDE, Double.toString(location.longitude)).apply();
        }
    }

    // ---- onboarding ----

    /** Set when the post-login onboarding starts, cleared by the first board view after it. */
    public boolean isOnboardingPending() {
        return prefs.getBoolean(KEY_ONBOARDING_PENDING, false);
    }

    public void setOnboardingPending(boolean pending) {
        prefs.edit().putBoolean(KEY_ONBOARDING_PENDING, pending).apply();
    }

    public void setOnboardingStep(int step) {
        prefs.edit().putInt(KEY_ONBOARDING_STEP, step).apply();
    }

    public void setLoginStep(int step) {
        prefs.edit().putInt(KEY_LOGIN_STEP, step).apply();
    }

    public void setProfileComplete(boolean complete) {
        prefs.edit().putBoolean(KEY_PROFILE_COMPLETE, complete).apply();
    }

    /** 0 until the splash has once handed over to the next screen, then 1. */
    public int getSplashStatus() {
        return prefs.getInt(KEY_SPLASH_STATUS, 0);
    }

    public void setSplashStatus(int status) {
        prefs.edit().putInt(KEY_SPLASH_STATUS, status).apply();
    }

    // ---- counters and times ----

    /** The auto-reply ("AR") suggestion: how often it was shown, and when last. */
    public int getArSuggestionShownCount() {
        return prefs.getInt(KEY_AR_SUGGESTION_COUNT, 0);
    }

    public void setArSuggestionShownCount(int count) {
        prefs.edit().putInt(KEY_AR_SUGGESTION_COUNT, count).apply();
    }

    public int getAutoReplySuggestionShownCount() {
        return getArSuggestionShownCount();
    }

    public void setAutoReplySuggestionShownCount(int count) {
        setArSuggestionShownCount(count);
    }

    public long getAutoReplySuggestionLastShownTime() {
        return prefs.getLong(KEY_AR_SUGGESTION_TIME, 0L);
    }

    public void setAutoReplySuggestionLastShownTime(long time) {
        prefs.edit().putLong(KEY_AR_SUGGESTION_TIME, time).apply();
    }

    /** The suggestion waits until the post-login onboarding is over. */
    public boolean shouldShowArSuggestionAfterOnboarding() {
        return isPhoneVerified() && !isOnboardingPending();
    }

    public long getLastChatHeadShownTime() {
        return prefs.getLong(KEY_CHAT_HEAD_TIME, 0L);
    }

    public void setLastChatHeadShownTime(long time) {
        prefs.edit().putLong(KEY_CHAT_HEAD_TIME, time).apply();
    }

    /** When the calls counter was last opened; calls after it count as new. */
    public long getLastCounterIconClickedTime() {
        return prefs.getLong(KEY_COUNTER_ICON_TIME, 0L);
    }

    public void setLastCounterIconClickedTime(long time) {
        prefs.edit().putLong(KEY_COUNTER_ICON_TIME, time).apply();
    }

    public int getSeenUnreadNotificationCount() {
        return prefs.getInt(KEY_SEEN_UNREAD, 0);
    }

    public void setSeenUnreadNotificationCount(int count) {
        prefs.edit().putInt(KEY_SEEN_UNREAD, count).apply();
    }

    // ---- report counts pushed by the server ----

    public PageViewStats getViewsTracking() {
        return new PageViewStats(readJson(KEY_VIEWS_TRACKING));
    }

    public void setViewsTracking(PageViewStats stats) {
        prefs.edit().putString(KEY_VIEWS_TRACKING, stats.toJson().toString()).apply();
    }

    public PageViewStats getPageViewStats() {
        return getViewsTracking();
    }

    public long getViewCount() {
        return getViewsTracking().pageViews;
    }

    public ViewStats getClapsTracking() {
        return new ViewStats(readJson(KEY_CLAPS_TRACKING));
    }

    public void setClapsTracking(ViewStats stats) {
        prefs.edit().putString(KEY_CLAPS_TRACKING, stats.toJson().toString()).apply();
    }

    public Stats getReviewsTracking() {
        return new Stats(readJson(KEY_REVIEWS_TRACKING));
    }

    public void setReviewsTracking(Stats stats) {
        prefs.edit().putString(KEY_REVIEWS_TRACKING, stats.toJson().toString()).apply();
    }

    /** The counts the user has seen, stored when the report screen opens. */
    public long getViewsLastCount() {
        return prefs.getLong(KEY_VIEWS_LAST, 0L);
    }

    public void setViewsLastCount(long count) {
        prefs.edit().putLong(KEY_VIEWS_LAST, count).apply();
    }

    public long getClapsLastCount() {
        return prefs.getLong(KEY_CLAPS_LAST, 0L);
    }

    public void setClapsLastCount(long count) {
        prefs.edit().putLong(KEY_CLAPS_LAST, count).apply();
    }

    public long getReviewsLastCount() {
        return prefs.getLong(KEY_REVIEWS_LAST, 0L);
    }

    public void setReviewsLastCount(long count) {
        prefs.edit().putLong(KEY_REVIEWS_LAST, count).apply();
    }

    // ---- daily greeting ----

    public boolean isDailyGreetingReminderSet() {
        return prefs.getBoolean(KEY_DAILY_GREETING, false);
    }

    /**
     * Stores the reminder switch and reports the change with the screen it came from.
     */
    public void setDailyGreetingReminderSet(String origin, boolean set) {
        prefs.edit().putBoolean(KEY_DAILY_GREETING, set).apply();
        HashMap<String, String> props = new HashMap<>();
        props.put("Daily_Greeting", set ? "1" : "0");
        Analytics.getInstance(context).setUserProperties(props);
        Analytics.trackAction("daily_greeting_reminder", origin, set ? "1" : "0");
    }

    /**
     * The reminder popup counts as shown for the day once it was shown or a daily greeting was
     * shared that day.
     */
    public void markShownAt(long time) {
        prefs.edit().putLong(KEY_DAILY_GREETING_SHOWN, time).apply();
    }

    public void setDailyGreetingReminderLastShowTime(long time) {
        markShownAt(time);
    }

    public void setLastGreetingShareTime(long time) {
        markShownAt(time);
    }

    public boolean wasShownToday() {
        return isToday(prefs.getLong(KEY_DAILY_GREETING_SHOWN, 0L));
    }

    public void setDailyGreetingSavedInfo(long time, String language) {
        prefs.edit().putLong(KEY_DAILY_GREETING_TIME, time).putString(KEY_DAILY_GREETING_LANG, language).apply();
    }

    /**
     * The cached festival greetings are for today only, and only in the language they were
     * fetched in.
     */
    public boolean isTodayFestivalGreetingExpired() {
        return !isToday(prefs.getLong(KEY_FESTIVAL_TIME, 0L))
                || !getSelectedLanguage().equals(prefs.getString(KEY_FESTIVAL_LANG, null));
    }

    public boolean isTodayFestivalGreetingDue() {
        return isTodayFestivalGreetingExpired();
    }

    public void setTodayFestivalGreetingSavedInfo(long time, String language) {
        prefs.edit().putLong(KEY_FESTIVAL_TIME, time).putString(KEY_FESTIVAL_LANG, language).apply();
    }

    // ---- one-time prompts and choices ----

    public void setDialogShowing(boolean shown) {
        prefs.edit().putBoolean(KEY_DIALOG_SHOWING, shown).apply();
    }

    public void setDialogShown(boolean shown) {
        prefs.edit().putBoolean(KEY_BRAND_DIALOG_SHOWN, shown).apply();
    }

    public boolean isPermissionDialogShown() {
        return prefs.getBoolean(KEY_PERMISSION_DIALOG, false);
    }

    public void setPermissionDialogShown(boolean shown) {
        prefs.edit().putBoolean(KEY_PERMISSION_DIALOG, shown).apply();
    }

    public boolean isPermissionRequested() {
        return prefs.getBoolean(KEY_PERMISSION_PROMPTED, false);
    }

    public void setPermissionPrompted(boolean prompted) {
        prefs.edit().putBoolean(KEY_PERMISSION_PROMPTED, prompted).apply();
    }

    public boolean isCameraPermissionAsked() {
        return prefs.getBoolean(KEY_CAMERA_ASKED, false);
    }

    public void setCameraPermissionAsked(boolean asked) {
        prefs.edit().putBoolean(KEY_CAMERA_ASKED, asked).apply();
    }

    public boolean isDownloadPermissionAsked() {
        return prefs.getBoolean(KEY_DOWNLOAD_ASKED, false);
    }

    public void setDownloadPermissionAsked(boolean asked) {
        prefs.edit().putBoolean(KEY_DOWNLOAD_ASKED, asked).apply();
    }

    /** Whether the WhatsApp status share has shown its one-time info dialog. */
    public boolean isWhatsAppStatusShown() {
        return prefs.getBoolean(KEY_WHATSAPP_STATUS_SHOWN, false);
    }

    public void setWhatsAppStatusShown(boolean shown) {
        prefs.edit().putBoolean(KEY_WHATSAPP_STATUS_SHOWN, shown).apply();
    }

    public void setContactAdded(boolean added) {
        prefs.edit().putBoolean(KEY_CONTACT_ADDED, added).apply();
    }

    public boolean isManageCatalogClicked() {
        return prefs.getBoolean(KEY_MANAGE_CATALOG, false);
    }

    public void setManageCatalogClicked(boolean clicked) {
        prefs.edit().putBoolean(KEY_MANAGE_CATALOG, clicked).apply();
    }

    /** "com.whatsapp" or "com.whatsapp.w4b"; "" until the user picks one. */
    public String getWhatsAppPackage() {
        return prefs.getString(KEY_WHATSAPP_PACKAGE, "");
    }

    public void setWhatsAppPackage(String packageName) {
        prefs.edit().putString(KEY_WHATSAPP_PACKAGE, packageName).apply();
    }

    /**
     * Saved customers are mirrored into the phone's contacts under the app account only for a
     * verified user who has granted both contacts permissions (the same gate ContactSync uses).
     */
    public boolean isContactSyncEnabled() {
        return isPhoneVerified() && PermissionChecker.hasPermissions(context,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
    }

    /** The number of the placeholder contact ContactSync keeps for greetings, or "". */
    public String getPhoneNumberForGreeting() {
        return prefs.getString(KEY_GREETING_PLACEHOLDER, "");
    }

    public void setPhoneNumberForGreeting(String number) {
        prefs.edit().putString(KEY_GREETING_PLACEHOLDER, number).apply();
    }

    /**
     * A fresh random number is stored after each performance trace; about one API timing in ten
     * is then traced (the first one always is).
     */
    public void setRandomToken(String token) {
        prefs.edit().putString(KEY_RANDOM_TOKEN, token).apply();
    }

    public boolean isTimingTracked(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String token = prefs.getString(KEY_RANDOM_TOKEN, "");
        if (TextUtils.isEmpty(token)) {
            return true;
        }
        try {
            return Double.parseDouble(token) < 0.1;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    // ---- listing sections ----

    /** The catalogue section (menu or catalogue editor) last opened for a listing. */
    public void setLinqSection(long listingId, String section) {
        prefs.edit().putString(PREFIX_LINQ_SECTION + listingId, section).apply();
    }

    public String getCatalogueMenuOpened(long listingId) {
        return prefs.getString(PREFIX_LINQ_SECTION + listingId, "");
    }

    // ---- sync times ----

    /** Sync time of a user's data of one kind; 0 makes the next sync fetch everything. */
    public void queueSync(long time, String userId, int type) {
        prefs.edit().putLong(PREFIX_SYNC + type + "_" + userId, time).apply();
    }

    public void saveSyncState(long time, String userId, int type) {
        queueSync(time, userId, type);
    }

    public void resetOfferSync(long time) {
        prefs.edit().putLong(KEY_OFFER_SYNC, time).apply();
    }

    public boolean isSharedMarkerFresh() {
        return isFresh(KEY_SHARED_MARKER_TIME);
    }

    public void setSharedMarkerUpdateTime(long time) {
        prefs.edit().putLong(KEY_SHARED_MARKER_TIME, time).apply();
    }

    public boolean areCategoriesLoaded() {
        return isFresh(KEY_CATEGORY_TIME);
    }

    public void setCategoryUpdateTime(long time) {
        prefs.edit().putLong(KEY_CATEGORY_TIME, time).apply();
    }

    public boolean isReportFresh() {
        return isFresh(KEY_REPORT_TIME)
                && getSelectedLanguage().equals(prefs.getString(KEY_REPORT_LANG, null));
    }

    public void setReportSavedInfo(long time, String language) {
        prefs.edit().putLong(KEY_REPORT_TIME, time).putString(KEY_REPORT_LANG, language).apply();
    }

    /**
     * Cards of one type are cached with their time, and with their language under the type's own
     * name (getString(type) reads it back).
     */
    public void setBoardCardTypeInfo(long time, String language, String type) {
        prefs.edit().putLong(type + SUFFIX_CARD_TYPE_TIME, time).putString(type, language).apply();
    }

    public boolean isBoardCardTypeFresh(String type) {
        return isFresh(type + SUFFIX_CARD_TYPE_TIME)
                && getSelectedLanguage().equals(prefs.getString(type, null));
    }

    public void setBoardContentInfo(long time, String language, int boardType) {
        prefs.edit().putLong(PREFIX_BOARD_TIME + boardType, time)
                .putString(PREFIX_BOARD_LANG + boardType, language).apply();
    }

    /** The save time of the board's cached cards, 0 when there are none. */
    public long getBoardSyncTime(int boardType) {
        return prefs.getLong(PREFIX_BOARD_TIME + boardType, 0L);
    }

    /** Whether cards of the board are cached in the current language. */
    public boolean hasBoardCards(int boardType) {
        return getBoardSyncTime(boardType) > 0
                && getSelectedLanguage().equals(prefs.getString(PREFIX_BOARD_LANG + boardType, null));
    }

    public boolean hasLocalCards(int boardType) {
        return hasBoardCards(boardType);
    }

    // ---- cached server answers ----

    /** The listing criteria (GetVelfieCriteria "data" array), or null when none is stored. */
    public JSONArray getVelfieCriteria() {
        String json = prefs.getString(KEY_CRITERIA, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setVelfieCriteria(String json) {
        prefs.edit().putString(KEY_CRITERIA, json).apply();
    }

    public boolean isVelfieCriteriaFresh() {
        return isFresh(KEY_CRITERIA_TIME);
    }

    public void setVelfieCriteriaTime(long time) {
        prefs.edit().putLong(KEY_CRITERIA_TIME, time).apply();
    }

    public JSONArray getCachedCriteria() {
        return getVelfieCriteria();
    }

    public void setCriteriaJson(String json) {
        setVelfieCriteria(json);
    }

    public boolean isCriteriaFresh() {
        return isVelfieCriteriaFresh();
    }

    public void setCriteriaFetchTime(long time) {
        setVelfieCriteriaTime(time);
    }

    public void setMagicQrUrls(String response) {
        prefs.edit().putString(KEY_MAGIC_QR, response).apply();
    }

    public void setMagicQrUrlsUpdated(long time) {
        prefs.edit().putLong(KEY_MAGIC_QR_TIME, time).apply();
    }

    public boolean isMagicQrUrlsFresh() {
        return isFresh(KEY_MAGIC_QR_TIME);
    }

    /** The stored GenerateMagicQRAssets answer, parsed; null when none is stored. */
    public BaseResponse getMagicQrAssetsParam() {
        return parseStored(KEY_MAGIC_QR, "GenerateMagicQRAssetsParam");
    }

    public void setPdfAssetUrls(String response) {
        prefs.edit().putString(KEY_PDF_ASSETS, response).apply();
    }

    public void setPdfAssetUrlsUpdated(long time) {
        prefs.edit().putLong(KEY_PDF_ASSETS_TIME, time).apply();
    }

    public boolean isPdfAssetUrlsFresh() {
        return isFresh(KEY_PDF_ASSETS_TIME);
    }

    /** The stored GeneratePdfAssets answer, parsed; null when none is stored. */
    public BaseResponse getPdfAssetsParam() {
        return parseStored(KEY_PDF_ASSETS, "GeneratePdfAssetsParam");
    }

    /** The paid-plan answer (getPaidUserData, or the pushed plan update), as the server sent it. */
    public void setPremiumDetails(String response) {
        prefs.edit().putString(KEY_PREMIUM, response).apply();
    }

    public void setPremiumDetailsUpdated(long time) {
        prefs.edit().putLong(KEY_PREMIUM_TIME, time).apply();
    }

    public boolean isPremiumDetailsFresh() {
        return isFresh(KEY_PREMIUM_TIME);
    }

    /** The stored paid-plan answer, parsed (a PagingResponse); null when none is stored. */
    public BaseResponse getPaidUserData() {
        return parseStored(KEY_PREMIUM, "GetPaidUserDataParam");
    }

    public BaseResponse getPaidUserResponse() {
        return getPaidUserData();
    }

    public BaseResponse getBillingDataResponse() {
        return getPaidUserData();
    }

    public boolean isSubscriptionPropertyUpdated() {
        return prefs.getBoolean(KEY_PREMIUM_PUSHED, false);
    }

    public void setPremiumProfilePushed(boolean pushed) {
        prefs.edit().putBoolean(KEY_PREMIUM_PUSHED, pushed).apply();
    }

    // ---- helpers ----

    private JSONObject readJson(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private BaseResponse parseStored(String key, String action) {
        String response = prefs.getString(key, null);
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        return ResponseParser.parse(action, response);
    }

    private boolean isFresh(String timeKey) {
        return Math.abs(System.currentTimeMillis() - prefs.getLong(timeKey, 0L)) <= FRESH_DURATION;
    }

    private static boolean isToday(long time) {
        if (time <= 0) {
            return false;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
