/*
 * Reads the CleverTap app inbox on AppController's thread pool and reports either the newest
 * message's time and title or the unread count through a MutableLiveData that the method returns
 * at once. Both methods get the CleverTap instance from Analytics and post nothing when it is
 * null.
 */
package com.i2e1.taltenia.repository;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.clevertap.android.sdk.CTInboxMessage;
import com.clevertap.android.sdk.CleverTapAPI;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Analytics;

import java.util.ArrayList;
import java.util.Collections;

public class InboxRepository {

    private static volatile InboxRepository instance;

    private InboxRepository() {}

    public static InboxRepository getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (InboxRepository.class) {
            if (instance == null) {
                instance = new InboxRepository();
            }
            return instance;
        }
    }

    /**
     * Returns without posting when CleverTap is unavailable or the inbox is empty, so in those
     * cases the LiveData never receives a value.
     */
    public MutableLiveData<Pair<Long, String>> getLatestInboxMessage() {
        final MutableLiveData<Pair<Long, String>>
                messageLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            CleverTapAPI cl = Analytics.getInstance(AppController.getInstance()).getCleverTapApi();
            if (cl == null) {
                return;
            }
            ArrayList<CTInboxMessage> inboxMessages = cl.getAllInboxMessages();
            if (inboxMessages == null || inboxMessages.isEmpty()) {
                return;
            }
            // Sorts ascending by date so the last element is the newest message.
            Collections.sort(inboxMessages, (m1, m2)
                    -> (int) (m1.getDate() - m2.getDate()));
            // Multiplies the newest message's getDate() by 1000, so a date of 1,500 is posted as
            // 1,500,000.
            Long time = inboxMessages.get(inboxMessages.size() - 1).getDate() * 1000;
            // Takes the title from the first content item of the newest message, so that message
            // must have at least one content item.
            String title = inboxMessages.get(inboxMessages.size() - 1).getInboxMessageContents()
                    .get(0).getTitle();
            messageLiveData.postValue(new Pair<>(time, title));
        });
        return messageLiveData;
    }

    /**
     * The count is posted exactly as getInboxMessageUnreadCount returns it.
     */
    public MutableLiveData<Integer> getUnreadInboxCount() {
        final MutableLiveData<Integer> countLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            CleverTapAPI cl = Analytics.getInstance(AppController.getInstance()).getCleverTapApi();
            if (cl == null) {
                return;
            }
            int count = cl.getInboxMessageUnreadCount();
            countLiveData.postValue(count);
        });
        return countLiveData;
    }

}
