/*
 * Exposes the unread inbox count and the latest inbox message from the inbox repository. Each
 * refresh call sets a trigger LiveData, and switchMap then asks the repository again and observes
 * the LiveData it returns.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.i2e1.taltenia.repository.InboxRepository;

public class CustomerViewModel extends AndroidViewModel {

    private InboxRepository repository;

    private MutableLiveData<String> unreadTrigger;
    private LiveData<Integer> unreadCount;

    private MutableLiveData<String> latestTrigger;
    private LiveData<Pair<Long, String>> latestMessage;

    public CustomerViewModel(Application application) {
        super(application);

        unreadTrigger = new MutableLiveData<>();
        unreadCount = Transformations.switchMap(unreadTrigger, this::fetchUnreadCount);

        latestTrigger = new MutableLiveData<>();
        latestMessage = Transformations.switchMap(latestTrigger, this::fetchLatestMessage);

        repository = InboxRepository.getInstance();
    }


    /**
     * The trigger string is ignored; only its arrival matters. refreshUnreadCount and
     * refreshLatest therefore fetch the same data for any argument, and repeating an equal value
     * still fetches again.
     */
    private LiveData fetchUnreadCount(String trigger) {
        return repository.getUnreadInboxCount();
    }

    private LiveData fetchLatestMessage(String trigger) {
        return repository.getLatestInboxMessage();
    }

    public LiveData<Pair<Long, String>> getLatestMessage() {
        return latestMessage;
    }

    public LiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    public void refreshLatest(String number) {
        latestTrigger.setValue(number);
    }

    public void refreshUnreadCount(String calltype) {
        unreadTrigger.setValue(calltype);
    }
}
