/*
 * Holds a status string as LiveData, starting at "init", for screens to observe and set on the
 * main thread.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.taltenia.application.AppController;

public class StatusViewModel extends AndroidViewModel {

    private MutableLiveData<String> status;

    public StatusViewModel(Application application) {
        super(application);
        // The returned tracker is not kept, and nothing here uses it.
        AppController.getEventTracker();
        status = new MutableLiveData<>("init");
    }

    public MutableLiveData<String> getStatus() {
        return status;
    }

    public void setStatus(String st) {
        status.setValue(st);
    }

}
