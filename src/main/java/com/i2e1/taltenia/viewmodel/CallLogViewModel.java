/*
 * Serves call-log pages, filtered call lists and new-caller counts from the call-log repository.
 * Each query has a request LiveData that the screen sets and a switchMap result that it observes.
 * Setting a request makes switchMap call the matching fetch method, which returns the repository's
 * LiveData for those arguments. Call-detail pages also read the paging offset kept here, which
 * requestCallDetails moves before it sets the request.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.i2e1.taltenia.model.CallLogEntry;
import com.i2e1.taltenia.model.ConversationStore;
import com.i2e1.taltenia.repository.CallLogRepository;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;

import kotlin.Triple;

public class CallLogViewModel extends AndroidViewModel {

    private LiveData<ConversationStore> callDetails;
    private MutableLiveData<Pair<Long, Long>> callDetailRequest;

    private LiveData<ArrayList<CallLogEntry>> filteredCallLogs;
    private MutableLiveData<Triple<Long, Long, String>> filteredCallRequest;

    private LiveData<Integer> freshCallCount;
    private MutableLiveData<Pair<Long, Long>> freshCallCountRequest;

    private CallLogRepository repository;
    /**
     * Row offset of the next call-detail page, stepped by 20; only fetchCallDetails reads it.
     */
    private int offset = 0;


    public CallLogViewModel(Application application) {
        super(application);
        callDetailRequest = new MutableLiveData<>();

        callDetails = Transformations.switchMap(callDetailRequest, this::fetchCallDetails);

        freshCallCountRequest = new MutableLiveData<>();
        freshCallCount = Transformations.switchMap(freshCallCountRequest, this::fetchFreshCallCount);


        filteredCallRequest = new MutableLiveData<>();
        filteredCallLogs = Transformations.switchMap(filteredCallRequest,this::fetchFilteredCallDetails);

        repository = CallLogRepository.getInstance();
    }

    /**
     * offset is read when switchMap runs, not when the request is made, so it sees the value that
     * requestCallDetails set just before setValue.
     */
    private LiveData fetchCallDetails(Pair<Long, Long> callData) {
        Logger.logFatal("callDetailTime called : " + callData + " offset : " + offset);
        return repository.getCallLogs(callData.first, callData.second, offset);
    }

    /**
     * This list is not paged: offset appears only in the log line.
     */
    private LiveData fetchFilteredCallDetails(Triple<Long, Long, String> callData) {
        Logger.logFatal("callDetailTime called : " + callData + " offset : " + offset);
        return repository.getFilteredCallLogs(callData.getFirst(), callData.getSecond(), callData.getThird());
    }

    private LiveData fetchFreshCallCount(Pair<Long, Long> callData) {
        Logger.logFatal("freshCallCountTime called " + callData);
        return repository.countNewCallers(callData.first, callData.second);
    }

    public LiveData<ArrayList<CallLogEntry>> getFilteredCallLogs() {
        return filteredCallLogs;
    }

    public LiveData<ConversationStore> getCallDetails() {
        return callDetails;
    }

    public LiveData<Integer> getFreshCallCount() {
        return freshCallCount;
    }

    /**
     * An adapterPosition of 0 or below starts over at offset 0, and any positive position moves
     * one page of 20 further. For example, positions 0, 18 and 38 give offsets 0, 20 and 40. The
     * range may stay the same from page to page, because setValue notifies observers even for an
     * equal Pair, so switchMap fetches again with the new offset.
     */
    public void requestCallDetails(Pair<Long, Long> callData, int adapterPosition) {
        if(adapterPosition > 0){
            offset += 20;
        }
        else{
            offset = 0;
        }
        callDetailRequest.setValue(callData);
    }

    public void requestFilteredCallDetails(Triple<Long, Long, String> callData) {
        filteredCallRequest.setValue(callData);
    }

    public void requestFreshCallCount(Pair<Long, Long> callData) {
        freshCallCountRequest.setValue(callData);
    }

    /**
     * The main screen asks for the count of new callers in a time range under this name.
     */
    public void fetchCallLogs(Pair<Long, Long> callData) {
        requestFreshCallCount(callData);
    }

    /**
     * The new-caller count of the last fetchCallLogs / requestFreshCallCount range.
     */
    public LiveData<Integer> getUnreadCount() {
        return freshCallCount;
    }
}
