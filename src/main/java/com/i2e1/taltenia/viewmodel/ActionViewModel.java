package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class ActionViewModel extends AndroidViewModel {

    private MutableLiveData<String> action;

    public ActionViewModel(Application application) {
        super(application);
        // Holds "init" until setAction is first called.
        action = new MutableLiveData<>("init");
    }

    public MutableLiveData<String> getAction() {
        return action;
    }

    public void setAction(String st) {
        action.setValue(st);
    }

    /**
     * Like setAction but through postValue, so it may be called from any thread.
     */
    public void postAction(String st) {
        action.postValue(st);
    }

    /** Same LiveData as getAction. */
    public MutableLiveData<String> getActions() {
        return action;
    }

}
