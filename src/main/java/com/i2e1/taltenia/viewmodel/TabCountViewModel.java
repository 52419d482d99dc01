/*
 * Keeps the current tab index and a badge count for a tabbed screen. It also exposes the
 * repository's listing count LiveData, which is separate from the badge.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.i2e1.taltenia.repository.SharedMarkerRepository;

public class TabCountViewModel extends AndroidViewModel {

    private MutableLiveData<Integer> badgeCount;
    private SharedMarkerRepository repository;
    private int tabIndex;

    public TabCountViewModel(Application application) {
        super(application);
        // Starts on tab 0.
        tabIndex = 0;
        badgeCount = new MutableLiveData<>();
        repository = SharedMarkerRepository.getInstance();
    }

    public MutableLiveData<Integer> observeListingCount() {
        // Returns a LiveData owned by the repository. Setting it does not change badgeCount, and
        // setting badgeCount does not change it.
        return repository.getMarkerCount();
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public int getBadgeCountValue() {
        Integer count = badgeCount.getValue();
        // If no badge count has been set yet, this returns 0.
        return count==null?0:count;
    }

    public MutableLiveData<Integer> getBadgeCount() {
        return badgeCount;
    }

    public void setTabIndex(int tabIndex) { this.tabIndex = tabIndex; }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount.setValue(badgeCount);
    }
}
