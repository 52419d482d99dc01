/*
 * Reads call-log data on AppController's thread pool and hands each result back through a LiveData
 * that the method returns at once and fills later with postValue from the worker thread.
 * getCallLogs turns log entries into CallItems and attaches the locally stored contacts found for
 * their normalized numbers. countNewCallers counts distinct numbers in a time window that
 * LocalDataStore does not list for the same window. getFilteredCallLogs passes a call type through
 * to CallLogReader and posts its list unchanged.
 */
package com.i2e1.taltenia.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.database.LocalDataStore;
import com.i2e1.callbubbles.calllog.CallItem;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.CallLogEntry;
import com.i2e1.taltenia.model.ConversationStore;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.CallLogReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CallLogRepository {

    /**
     * Set once under the class lock in getInstance; volatile so the unlocked read there sees a
     * fully built object.
     */
    private static volatile CallLogRepository instance;

    private CallLogRepository() {}

    public static CallLogRepository getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (CallLogRepository.class) {
            if (instance == null) {
                instance = new CallLogRepository();
            }
            return instance;
        }
    }

    /**
     * The returned LiveData stays empty until the task posts; if anything inside the task throws,
     * postValue is never reached and observers get no value.
     */
    public LiveData<ConversationStore> getCallLogs(final Long start, final Long end,
                                                        final Integer maxLimit) {
        final MutableLiveData<ConversationStore> callbackLiveData =
                new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            ArrayList<CallLogEntry> callLogs =
                    CallLogReader.getCallsInRange(AppController.getInstance(),
                            start, end, maxLimit);
            ArrayList<CallItem> callLogItems = new ArrayList<>();
            // Collects normalized numbers so each is looked up once, while every CallItem keeps
            // the raw number from the log.
            HashSet<String> hashSet = new HashSet<>();
            for (CallLogEntry callLogEntry : callLogs) {
                Logger.logFatal(callLogEntry + "");
                CallItem callItem = new CallItem(callLogEntry.number,
                        CallItem.CallType.fromCallState(callLogEntry.type, callLogEntry.duration));
                callItem.setTime(callLogEntry.date);
                hashSet.add(AppUtils.normalizePhoneNumber(callLogEntry.number));
                callLogItems.add(callItem);
            }
            HashMap<String, com.i2e1.taltenia.message.Contact> contactHashMap =
                    LocalDataStore.getInstance(AppController.getInstance())
                    .getContactsByNumbers(hashSet);
            ConversationStore conversationStore =
                    new ConversationStore();
            conversationStore.entries.addAll(callLogItems);
            // Numbers without a stored contact simply have no entry in entriesByKey, so readers
            // must handle a missing key.
            conversationStore.entriesByKey.putAll(contactHashMap);
            callbackLiveData.postValue(conversationStore);
        });
        return callbackLiveData;
    }

    /**
     * The call log is queried with start and end as given, while LocalDataStore gets both divided
     * by 1000 using integer division, so 90,500 becomes 90 and any remainder is dropped.
     */
    public MutableLiveData<Integer> countNewCallers(final long start, final long end) {
        final MutableLiveData<Integer> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            ArrayList<CallLogEntry> entries = CallLogReader.getCallsInRange(AppController.getInstance(),
                    start, end, -1);
            HashSet<String> numbers = LocalDataStore.getInstance(AppController.getInstance())
                    .getNumbersInBetween(start / 1000, end / 1000);
            // Tracks numbers already seen so repeated calls count once: calls from A, A and B
            // where only B is stored give a count of 1.
            HashSet<String> uniqueNumbers = new HashSet<>();
            int countNew = 0;
            for (CallLogEntry callLogEntry : entries) {
                if (uniqueNumbers.contains(callLogEntry.number)) {
                    continue;
                }
                // Compares raw numbers from the log with no normalizing, unlike getCallLogs.
                if (!numbers.contains(callLogEntry.number)) {
                    countNew += 1;
                }
                uniqueNumbers.add(callLogEntry.number);
            }
            callbackLiveData.postValue(countNew);
        });
        return callbackLiveData;
    }

    /**
     * callType is not checked here; it goes straight to CallLogReader and whatever list comes back
     * is posted.
     */
    public MutableLiveData<ArrayList<CallLogEntry>> getFilteredCallLogs(final long start, final long end, final String callType) {
        final MutableLiveData<ArrayList<CallLogEntry>> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            ArrayList<CallLogEntry> entries = CallLogReader.getCallsInRangeFiltered(AppController.getInstance(),
                    start, end, -1, callType);
            callbackLiveData.postValue(entries);
        });
        return callbackLiveData;
    }
}
