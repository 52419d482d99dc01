/*
 * Links chat screens to the ChatRepository from AppController. Three input LiveData feed
 * switchMaps: insightsQuery, messagesRequest and userIdInput. Setting one of them makes the
 * matching output fetch from the repository while that output is observed. The other methods
 * return LiveData owned by the repository or pass writes straight to it.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.message.MessageItem;
import com.i2e1.taltenia.repository.ChatRepository;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserDataViewModel extends AndroidViewModel {

    private LiveData<ArrayList<ChatRow>> usersInsights;
    private LiveData<ArrayList<MessageItem>> userMessages;
    private MutableLiveData<String> insightsQuery;
    private MutableLiveData<Pair<String, Long>> messagesRequest;
    private MutableLiveData<String> userIdInput;
    private LiveData<Contact> userData;
    private ChatRepository repository;

    public UserDataViewModel(Application application) {
        super(application);
        insightsQuery = new MutableLiveData<>();
        // Outputs only fetch once observed. The mappers read repository when they run, which is
        // after the constructor has set it.
        usersInsights = Transformations.switchMap(insightsQuery, this::fetchUsersInsights);
        messagesRequest = new MutableLiveData<>();
        userMessages = Transformations.switchMap(messagesRequest, this::fetchUsersMessages);
        userIdInput = new MutableLiveData<>();
        userData = Transformations.switchMap(userIdInput, this::fetchUserData);
        repository = AppController.getChatRepository();
    }

    private LiveData fetchUsersInsights(String query) {
        Logger.logFatal("fetchUsersInsights called " + query);
        // The query string is only logged. Every new value reloads the same unfiltered list
        // through getItems(null).
        return repository.getItems(null);
    }

    private LiveData fetchUsersMessages(Pair<String, Long> messagesRequest) {
        Logger.logFatal("fetchUsersMessagesData called " + messagesRequest);
        // Only the String half of the pair picks the messages; the Long is just logged. A null
        // request would fail here while observed, so always pass a pair.
        return repository.getMessages(messagesRequest.first);
    }

    private LiveData fetchUserData(String userId) {
        Logger.logFatal("fetchUserData called " + userId);
        return repository.findUser(userId);
    }

    public void logUserEvent(Contact mUserData, JSONObject data, int eventType) {
        // A null contact saves nothing.
        if (mUserData == null) return;
        repository.saveMessage(mUserData, data, eventType);
    }

    public void setUserId(String userId) {
        // Uses setValue, so call it from the main thread.
        userIdInput.setValue(userId);
    }

    public void setInsightsQuery(String query) {
        insightsQuery.setValue(query);
    }

    public void setMessagesRequest(Pair<String, Long> request) {
        messagesRequest.setValue(request);
    }

    public MutableLiveData<Pair<String, String>> observeStatusPairs() {
        // These return the repository's own LiveData, shared with anything else that reads them.
        return repository.getConnectionStatus();
    }

    public MutableLiveData<Long> observeTimestamp() {
        return repository.getChatUpdateTime();
    }

    public MutableLiveData<Long> observeCounter() {
        return repository.getSyncTime();
    }

    public LiveData<Contact> getUserData() {
        return userData;
    }

    public MutableLiveData<Pair<String, Long>> observeSyncState() { return repository.getPresence(); }

    public LiveData<ArrayList<ChatRow>> getUsersInsights() {
        return usersInsights;
    }

    public LiveData<ArrayList<MessageItem>> getUserMessages() {
        return userMessages;
    }

    public void updateUser(String path) {
        // Passes path to setPresence. The repository's presence LiveData is what observeSyncState
        // returns.
        repository.setPresence(path);
    }

    public LiveData<Boolean> checkUserStatus(Contact contact) {
        return repository.saveUser(contact);
    }

}
