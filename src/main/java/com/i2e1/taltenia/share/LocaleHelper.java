/*
 * Switches the app's language. It sets the process default locale and returns a context whose
 * resources use that language, its layout direction, a font scale of 1 and, on Android N and
 * later, at least the stable display density. applyStoredLocale takes the language from a
 * LanguageSetting built from the context and records it as selected. changeLanguage also reports
 * the change as an event and as an analytics user property before applying it.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.LocationRecord;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleHelper {

  /**
   * Packs the change into a LocationRecord with city and country both "set_language" and extras of
   * {"language","option"} as JSON. The address is also sent as the Origin header. If building the
   * JSON fails, the record is sent without extras.
   */
  public static void postLanguageSetting(String address, String language, String option) {
    LocationRecord locationRecord = new LocationRecord();
    locationRecord.setAddress(address);
    locationRecord.setCity("set_language");
    locationRecord.setCountry(locationRecord.getCity());

    JSONObject payload = new JSONObject();
    try {
      payload.put("language", language);
      payload.put("option", option);
      locationRecord.setExtrasJson(payload.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    HashMap<String, String> headers = new HashMap<>();
    headers.put("Origin", locationRecord.getAddress());
    headers.put("language", language);
    headers.put("option", option);
    AppController.getEventTracker().sendPreparedEvent(headers, locationRecord);
  }

  public static Context applyStoredLocale(Context context) {
    LanguageSetting languageSetting = new LanguageSetting(context);
    AppPreferences.getInstance(context).setSelectedLanguage(languageSetting.languageCode);
    return applyLocale(context, languageSetting);
  }

  public static Context applyLocale(Context context, LanguageSetting languageSetting) {
    return updateResources(context, languageSetting);
  }
  
  public static Context changeLanguage(Context context, LanguageSetting languageSetting, String address, String option) {

    postLanguageSetting(address, languageSetting.languageCode, option);

    HashMap<String, String> attributes = new HashMap<>();
    attributes.put("App_language", languageSetting.languageCode);
    Analytics.getInstance(AppController.getInstance()).setUserProperties(attributes);

    AppPreferences.getInstance(context).setSelectedLanguage(languageSetting.languageCode);


    return updateResources(context, languageSetting);
  }

  private static Context updateResources(Context context,
                                         LanguageSetting languageSetting) {
    Logger.log("fatal", "LocaleHelper updating resources to "+languageSetting);
    String language = languageSetting.languageCode;
    Locale locale = new Locale(language);
    // Changes the JVM-wide default, so formatting elsewhere that relies on Locale.getDefault also
    // follows the app language.
    Locale.setDefault(locale);

    Resources res = context.getResources();
    Configuration config = res.getConfiguration();
    DisplayMetrics displayMetrics = res.getDisplayMetrics();

    config.setLocale(locale);
    config.setLayoutDirection(locale);
    // Pins text scaling to 1, so the system text-size setting does not enlarge text in the
    // returned context.
    config.fontScale = 1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      int stableDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
      Logger.logFatal("LocaleHelper stableDensityDpi "+stableDensityDpi
              +" displayMetrics.densityDpi : "+displayMetrics.densityDpi);

      // Only a lowered density is raised. For example, a current 360 under a stable 420 makes both
      // the metrics and the config 420, while a higher current density is kept.
      if (displayMetrics.densityDpi < stableDensityDpi) {
        displayMetrics.densityDpi = stableDensityDpi;
        config.densityDpi = stableDensityDpi;
      }
    }

    return context.createConfigurationContext(config);
  }


}
