package com.taltenia.fragments;

import com.i2e1.taltenia.activities.DeviceLocale;
import com.i2e1.taltenia.share.AppPreferences;
import com.taltenia.application.AppController;

/**
 * Static facade over {@link AppPreferences} (nothing is stored here).
 */
public class SessionHelper {

    private static AppPreferences prefs() {
        return AppPreferences.getInstance(AppController.getInstance());
    }

    /**
     * A new brand is named "Brand " plus the phone number it is created for
     * (AddYourPhoneNumberFragment), so this is the signed-in phone number.
     */
    public static String getBrandSuffix() {
        return prefs().getPhoneNumber();
    }

    public static String getSessionInfo() {
        return DeviceLocale.getSessionInfo();
    }

    public static String getLanguageCode() {
        return prefs().getSelectedLanguage();
    }

    /** Remembers which editor section of the listing was opened last. */
    public static void trackSectionView(long listingId, String section) {
        prefs().setLinqSection(listingId, section);
    }

    /** The inbox has been seen down to this unread count. */
    public static void setInboxUnreadCount(int count) {
        prefs().setSeenUnreadNotificationCount(count);
    }
}
