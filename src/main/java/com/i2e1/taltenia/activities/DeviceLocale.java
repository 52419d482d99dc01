/*
 * Every method fetches the AppPreferences instance for the application and reads or writes one
 * value through it, so nothing is held in this class. Several names lead to the same stored value:
 * getLanguage, getLanguageCode and getDefaultLanguage all return the selected language. getMobile
 * and getMobileNumber both return the phone number. setOnboardingStarted and
 * setPostLoginOnboardingPending write the same pending flag. Changing how one of these is stored
 * changes all of its aliases.
 */
package com.i2e1.taltenia.activities;

import com.i2e1.taltenia.model.PageViewStats;
import com.i2e1.taltenia.model.Stats;
import com.i2e1.taltenia.model.ViewStats;
import com.i2e1.taltenia.share.AppPreferences;
import com.taltenia.application.AppController;

/**
 * Static facade over {@link AppPreferences} (nothing is stored here): language, identity, sign-in
 * and onboarding state, report counts. The sign-in screen passes the server's user fields from
 * ProfileResponse to the setters below.
 */
public class DeviceLocale {

    private static AppPreferences prefs() {
        return AppPreferences.getInstance(AppController.getInstance());
    }

    // ---- language ----

    public static String getLanguage() {
        return prefs().getSelectedLanguage();
    }

    /**
     * Returns the same stored value as getLanguage; no separate code is kept.
     */
    public static String getLanguageCode() {
        return prefs().getSelectedLanguage();
    }

    /** The app language, which follows the device until the user picks one. */
    public static String getDefaultLanguage() {
        return prefs().getSelectedLanguage();
    }

    // ---- identity ----

    public static String getMobile() {
        return prefs().getPhoneNumber();
    }

    public static String getMobileNumber() {
        return prefs().getPhoneNumber();
    }

    /**
     * Stored as given; the country code is kept separately through setCountryCode.
     */
    public static void setMobileNumber(String number) {
        prefs().setPhoneNumber(number);
    }

    public static void setCountryCode(String countryCode) {
        prefs().setCountryCode(countryCode);
    }

    /**
     * Reads the same stored uuid as SessionHelper.getAppId and setAppId.
     */
    public static String getAppId() {
        return prefs().getUuid();
    }

    /** The server's appId for the user. */
    public static void setAppId(String appId) {
        prefs().setUuid(appId);
    }

    /** The user's handle ("nasid"). */
    public static void setNasId(String nasId) {
        prefs().setNasId(nasId);
    }

    /** The user's name. */
    public static void setUserName(String name) {
        prefs().setUserName(name);
    }

    /** The name as last sent with the profile. */
    public static void setProfileLastUpdatedName(String name) {
        prefs().setProfileLastUpdatedName(name);
    }

    /** The user's email. */
    public static void setEmail(String email) {
        prefs().setEmail(email);
    }

    public static String getFcmId() {
        return prefs().getFcmId();
    }

    /** The token to send with a request to the given URL. */
    public static String generateToken(String url) {
        // Performs the same stored token lookup as SessionHelper.getAuthToken.
        return prefs().getTokenForUrl(url);
    }

    public static String getSessionInfo() {
        AppPreferences p = prefs();
        // Builds one line such as "mobile: …, countryCode: …, appId: …, verified: true, language:
        // …"; string concatenation prints any null value as the text null.
        return "mobile: " + p.getPhoneNumber() + ", countryCode: " + p.getCountryCode()
                + ", appId: " + p.getUuid() + ", verified: " + p.isPhoneVerified()
                + ", language: " + p.getSelectedLanguage();
    }

    // ---- sign-in and onboarding state ----

    public static void setLoggedIn(boolean loggedIn) {
        // Writes the phone-verified flag; there is no separate logged-in value, so isLoggedIn
        // reads this same flag.
        prefs().setPhoneVerified(loggedIn);
    }

    public static boolean isLoggedIn() {
        return prefs().isPhoneVerified();
    }

    /** The server's "isSalesPerson" flag (a pre-verified account). */
    public static void setPreVerified(boolean salesPerson) {
        prefs().setPreVerified(salesPerson);
    }

    public static void setOnboardingStarted(boolean started) {
        // Writes the same onboarding-pending flag as setPostLoginOnboardingPending, so passing
        // true marks onboarding as pending.
        prefs().setOnboardingPending(started);
    }

    public static boolean isPostLoginOnboardingPending() {
        return prefs().isOnboardingPending();
    }

    public static void setPostLoginOnboardingPending(boolean pending) {
        prefs().setOnboardingPending(pending);
    }

    public static void setOnboardingStep(int step) {
        prefs().setOnboardingStep(step);
    }

    public static void setLoginStep(int step) {
        prefs().setLoginStep(step);
    }

    public static void setProfileComplete(boolean complete) {
        prefs().setProfileComplete(complete);
    }

    /** The listings' update time; 0 makes the next start load them again. */
    public static void setLastUpdateTime(long time) {
        prefs().setSharedMarkerUpdateTime(time);
    }

    public static boolean hasStoredReferrer() {
        return prefs().hasStoredReferrer();
    }

    public static void saveReferrer(String referrer) {
        prefs().setInstallReferrer(referrer);
    }

    public static void setReferrerCaptured(boolean captured) {
        prefs().setReferrerCaptured(captured);
    }

    public static boolean isDailyGreetingEnabled() {
        return prefs().isDailyGreetingReminderSet();
    }

    /**
     * Writes any boolean under a key chosen by the caller, outside the named settings above.
     */
    public static void putBoolean(String key, boolean value) {
        prefs().putBoolean(key, value);
    }

    /** Calls after this time are new; it is when the calls counter was last opened. */
    public static long getLastCallLogSyncTime() {
        return prefs().getLastCounterIconClickedTime();
    }

    // ---- report counts ----

    public static PageViewStats getViewsReport() {
        // The three report getters and the three getSeen…Count getters each read their own stored
        // value; nothing in this class links them.
        return prefs().getViewsTracking();
    }

    public static Stats getReviewsReport() {
        return prefs().getReviewsTracking();
    }

    public static ViewStats getClapsReport() {
        return prefs().getClapsTracking();
    }

    public static long getSeenViewsCount() {
        return prefs().getViewsLastCount();
    }

    public static long getSeenReviewsCount() {
        return prefs().getReviewsLastCount();
    }

    public static long getSeenClapsCount() {
        return prefs().getClapsLastCount();
    }
}
