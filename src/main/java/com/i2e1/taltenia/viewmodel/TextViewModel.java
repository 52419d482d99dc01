/*
 * Shares one string between views through a MutableLiveData.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class TextViewModel extends AndroidViewModel {

    private MutableLiveData<String> text;

    public TextViewModel(Application application) {
        super(application);
        this.text = new MutableLiveData<>();
    }

    public MutableLiveData<String> getTextLiveData() {
        return text;
    }

    public String getText() {
        // Null until setText has been called.
        return text.getValue();
    }

    public void setText(String text) {
        this.text.setValue(text);
    }
}
