package com.i2e1.taltenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.i2e1.taltenia.SessionHelper;
import com.i2e1.taltenia.activities.DeviceLocale;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The stored session is one: what AppPreferences stores, the static facades read back, and back. */
@RunWith(AppTestRunner.class)
public class SessionStoreTest {

    @Test
    public void sessionStoredThroughPreferencesIsReadThroughTheFacades() {
        AppPreferences prefs = AppPreferences.getInstance(AppRunner.app());
        prefs.setPhoneNumber("9876543210");
        prefs.setCountryCode("91");
        prefs.setUuid("app-id-1");
        prefs.setAuthToken("token-1");
        prefs.setSelectedLanguage("hi");

        assertEquals("9876543210", DeviceLocale.getMobile());
        assertEquals("9876543210", SessionHelper.getMobile());
        assertEquals("app-id-1", DeviceLocale.getAppId());
        assertEquals("app-id-1", SessionHelper.getAppId());
        assertEquals("token-1", SessionHelper.getAuthToken("http://127.0.0.1/api/LinqApi/GetListing"));
        assertEquals("hi", DeviceLocale.getLanguageCode());
        assertEquals("hi", com.taltenia.fragments.SessionHelper.getLanguageCode());
    }

    @Test
    public void signInStateWrittenThroughDeviceLocaleIsThePreferencesState() {
        AppPreferences prefs = AppPreferences.getInstance(AppRunner.app());
        assertFalse(prefs.isPhoneVerified());

        DeviceLocale.setMobileNumber("9123456780");
        DeviceLocale.setLoggedIn(true);

        assertTrue(prefs.isPhoneVerified());
        assertTrue(DeviceLocale.isAppInitialized());
        assertEquals("9123456780", prefs.getPhoneNumber());

        prefs.clear(AppRunner.app());
        assertFalse(DeviceLocale.isAppInitialized());
    }
}
