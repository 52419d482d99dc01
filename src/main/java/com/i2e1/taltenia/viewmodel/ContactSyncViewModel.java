/*
 * Holds contact-sync screen state for its observers: a selected group with its string key, a
 * progress number, a status message and a count, each in a LiveData, plus a plain query string.
 * The setters use setValue, so they must be called on the main thread.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.i2e1.taltenia.data.ContactGroup;

public class ContactSyncViewModel extends AndroidViewModel {

    /**
     * This is not a LiveData, so a new query reaches no observer; readers must call getQuery.
     */
    private String query;
    private MutableLiveData<Pair<String, ContactGroup>> groupRequest;
    private MutableLiveData<Integer> progress;
    private MutableLiveData<String> statusMessage;
    private MutableLiveData<Integer> count;

    public ContactSyncViewModel(Application application) {
        super(application);
        query = "";
        groupRequest = new MutableLiveData<>();
        statusMessage = new MutableLiveData<>();
        progress = new MutableLiveData<>();
        count = new MutableLiveData<>(0);
    }

    public MutableLiveData<String> getStatusMessage() {
        return statusMessage;
    }

    public MutableLiveData<Integer> getProgress() {
        return progress;
    }

    public MutableLiveData<Pair<String, ContactGroup>> getGroupRequest() {
        return groupRequest;
    }

    public MutableLiveData<Integer> getCountLiveData() {
        return count;
    }

    /**
     * count starts at 0, so this returns null only after setCount(null).
     */
    public Integer getCount() {
        return count.getValue();
    }

    public String getQuery() {
        return query;
    }

    public void setProgress(Integer messageCount) {
        progress.setValue(messageCount);
    }

    public void setGroup(Pair<String, ContactGroup> status) {
        groupRequest.setValue(status);
    }

    public void setCount(Integer messageCount) {
        count.setValue(messageCount);
    }

    public void setQuery(String newQuery) {
        query = newQuery;
    }

}
