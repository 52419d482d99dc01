package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.taltenia.application.AppController;

/**
 * Its constructor only calls getEventTracker. The class keeps no fields and has no other methods.
 */
public class InitViewModel extends AndroidViewModel {

    public InitViewModel(Application application) {
        super(application);
        AppController.getEventTracker();
        new MutableLiveData<>("init");
    }

}
