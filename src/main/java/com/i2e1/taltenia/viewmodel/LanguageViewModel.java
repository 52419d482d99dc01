/*
 * Holds a language code for a screen. loadLanguage reads it from the app preferences, and
 * toggleLanguage flips it in memory only, without saving it.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;

public class LanguageViewModel extends AndroidViewModel {

    /**
     * Null until loadLanguage runs.
     */
    private String language;

    public LanguageViewModel(Application application) {
        super(application);
    }

    public String getLanguage() {
        return language;
    }

    public void loadLanguage() {
        language = AppController.getAppPreferences().getLanguage();
    }

    public void toggleLanguage() {
        // Only "en" becomes "hi". Anything else, including null or "hi", becomes "en".
        if("en".equals(language))
            language = "hi";
        else language = "en";
    }

    /** Same as loadLanguage. */
    public void loadLanguages() {
        loadLanguage();
    }
}
