// Stand-in for the Sinch Verification SDK's PhoneNumberUtils: E.164 formatting for a default
// country, and the device's default country ISO.
package com.sinch.verification;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/** Phone number helpers used before a verification is created. */
public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    /**
     * The number in E.164 form ("+919876543210"), read in the given default country when it has
     * no country code; null when it is not a valid number.
     */
    public static String formatNumberToE164(String number, String defaultCountryIso) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String iso = TextUtils.isEmpty(defaultCountryIso) ? "" : defaultCountryIso.toUpperCase(Locale.ROOT);
        return android.telephony.PhoneNumberUtils.formatNumberToE164(number, iso);
    }

    /**
     * The upper-case ISO 3166 country of the device: the network's, else the SIM's, else the
     * default locale's.
     */
    public static String getDefaultCountryIso(Context context) {
        String iso = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            iso = telephony.getNetworkCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = telephony.getSimCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso == null ? "" : iso.toUpperCase(Locale.ROOT);
    }
}
