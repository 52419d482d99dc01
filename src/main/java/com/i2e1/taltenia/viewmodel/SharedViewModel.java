/*
 * Holds one enabled flag as LiveData, true until something sets it otherwise.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

public class SharedViewModel extends AndroidViewModel {

    private MutableLiveData<Boolean> enabledState;

    public SharedViewModel(Application application) {
        super(application);
        enabledState = new MutableLiveData<>(true);
    }

    public MutableLiveData<Boolean> getEnabledState() {
        return enabledState;
    }

    /**
     * Reads the current value and treats null as true; null can only appear through setValue(null)
     * on the exposed LiveData.
     */
    public boolean isEnabled() {
        if(enabledState.getValue() != null)
            return enabledState.getValue();
        else
            return true;
    }

    /**
     * Main thread only, as with any setValue.
     */
    public void setEnabled(boolean status) {
        enabledState.setValue(status);
    }

}
