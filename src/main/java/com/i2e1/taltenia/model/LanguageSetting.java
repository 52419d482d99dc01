/*
 * Captures the selected language code from app preferences once, at construction. The no-arg form
 * reads through the app-wide AppController instance, the other through the given Context.
 */
package com.i2e1.taltenia.model;

import android.content.Context;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;

public class LanguageSetting {
    public String languageCode; //selected language code
    public LanguageSetting() {
        languageCode = AppPreferences.getInstance(AppController.getInstance()).getSelectedLanguage();
    }

    public LanguageSetting(Context context) {
        languageCode = AppPreferences.getInstance(context).getSelectedLanguage();
    }

    @Override
    public String toString() {
        return "Language code : '" + languageCode + "'";
    }
}
