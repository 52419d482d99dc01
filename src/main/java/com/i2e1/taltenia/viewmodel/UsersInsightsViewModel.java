/*
 * Holds a list of chat rows and filters it by a search query off the main thread, publishing the
 * matches through filteredUsers. setUsers and setSearchQuery update the shared state under the
 * object's lock and submit filterUsers to the AppController thread pool. filterUsers rebuilds the
 * result under the same lock and posts it. Separately, setFilter drives usersLiveData, which
 * switches to the repository's items for the chosen message type.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.repository.ChatRepository;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;

public class UsersInsightsViewModel extends AndroidViewModel {

    private MutableLiveData<ArrayList<ChatRow>> filteredUsers;
    /**
     * Private copy filled by setUsers. Only filterUsers reads it, under the lock.
     */
    private ArrayList<ChatRow> users;
    private String searchQuery;
    private MutableLiveData<MessageType> filterState;
    private LiveData<ArrayList<ChatRow>> usersLiveData;
    private ChatRepository repository;

    public UsersInsightsViewModel(Application application) {
        super(application);
        filteredUsers = new MutableLiveData<>();
        users = new ArrayList<>();
        searchQuery = "";
        filterState = new MutableLiveData<>();
        usersLiveData = Transformations.switchMap(filterState, this::fetchInsights);
        repository = AppController.getChatRepository();
    }

    private void applyFilterAsync() {
        // Each call queues its own run, and each run reads the state current when it starts. So
        // the run queued by the last setter reflects the latest list and query.
        AppController.getThreadPool().submit(this::filterUsers);
    }

    // Runs on a worker thread, so the result is posted.
    private synchronized void filterUsers() {
        ArrayList<ChatRow> filtered = new ArrayList<>();
        for (ChatRow user : users) {
            // An empty or null query keeps every row. For example, with rows A, B and C where only
            // B matches "ra", the result is [B].
            if (!TextUtils.isEmpty(searchQuery)) {
                if (user.matchesQuery(searchQuery))
                    filtered.add(user);
            } else filtered.add(user);
        }
        // postValue is used because this runs on a worker thread. If several posts arrive before
        // the main thread handles them, only the last one is delivered.
        filteredUsers.postValue(filtered);
    }

    private LiveData fetchInsights(MessageType type) {
        Logger.logFatal("filterUsersInsights called " + type);
        return repository.getItems(type);
    }

    public void setFilter(MessageType query) {
        filterState.setValue(query);
    }

    public MessageType getFilter() {
        return filterState.getValue();
    }

    public LiveData<ArrayList<ChatRow>> getFilteredUsers() {
        return filteredUsers;
    }

    public LiveData<ArrayList<ChatRow>> getUsersLiveData() {
        return usersLiveData;
    }

    public synchronized void setUsers(ArrayList<ChatRow> users) {
        // Copied into the private list, so later changes to the caller's list do not affect
        // filtering. A null list would fail at addAll.
        this.users.clear();
        this.users.addAll(users);
        applyFilterAsync();
    }

    public synchronized void setSearchQuery(String query) {
        this.searchQuery = query;
        applyFilterAsync();
    }

    // The customer search screen uses these names: the full list it sets, and the rows of it
    // that match the search query.

    public void setDefaultList(ArrayList<ChatRow> users) {
        setUsers(users);
    }

    public LiveData<ArrayList<ChatRow>> getDefaultList() {
        // Returns usersLiveData, which setFilter drives.
        return usersLiveData;
    }

    public LiveData<ArrayList<ChatRow>> getSearchResults() {
        return filteredUsers;
    }

}
