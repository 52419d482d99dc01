package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.i2e1.callbubbles.calllog.CallItem;

public class ShareOptionsViewModel extends AndroidViewModel {

    private String mode;
    private String target;
    /**
     * Starts null; callers of getCallItem must handle that until setCallItem runs.
     */
    private CallItem callItem;
    private int count;
    private MutableLiveData<String> status;
    private String message;
    /** EXTRA_TYPE of the smart-reply screen; only stored. */
    private String type;


    /**
     * Defaults: mode "SmartReply", empty target and message, count 0 and status "init"; getters
     * return these until a setter runs.
     */
    public ShareOptionsViewModel(Application application) {
        super(application);
        mode = "SmartReply";
        target = "";
        callItem = null;
        count = 0;
        message = "";
        status = new MutableLiveData<>("init");
    }

    public String getMode() {
        return mode;
    }

    public String getTarget() {
        return target;
    }

    public CallItem getCallItem() {
        return callItem;
    }

    public int getCount() {
        return count;
    }

    public String getMessage() {
        return message;
    }

    public MutableLiveData<String> getStatusLiveData() {
        return status;
    }


    public void setMode(String mode){
        this.mode = mode;
    }

    public void setTarget(String target){
        this.target = target;
    }

    public void setCallItem(CallItem item){
        callItem = item;
    }

    public void setCount(int count){
        this.count = count;
    }

    public void setMessage(String msg){
        this.message = msg;
    }

    public void setStatus(String st) {
        status.setValue(st);
    }

    public void clearStatus(String st) {
    }

    // The screens name the same state otherwise: origin is the mode, the selected app (the
    // package shared to) is the target, the parent origin (the flow, shown as subtitle) is the
    // message, the quick reply is the call item, the remaining calls are the count and the
    // state is the status.

    public String getOrigin() {
        return mode;
    }

    public void setOrigin(String origin) {
        this.mode = origin;
    }

    public String getSelectedApp() {
        return target;
    }

    public void setSelectedApp(String packageName) {
        this.target = packageName;
    }

    public void setPackageName(String packageName) {
        this.target = packageName;
    }

    public String getSourcePackage() {
        return target;
    }

    public String getParentOrigin() {
        return message;
    }

    public void setParentOrigin(String parentOrigin) {
        this.message = parentOrigin;
    }

    public void setFlow(String flow) {
        this.message = flow;
    }

    public String getSubtitle() {
        return message;
    }

    public CallItem getQuickReply() {
        return callItem;
    }

    public void setQuickReply(CallItem item) {
        callItem = item;
    }

    /**
     * The number of the current call item, or null while there is none.
     */
    public String getNumber() {
        return callItem != null ? callItem.getNumber() : null;
    }

    public int getCallCount() {
        return count;
    }

    public void setRemaining(int remaining) {
        this.count = remaining;
    }

    public LiveData<String> getState() {
        return status;
    }

    public void setUpdateReason(String reason) {
        status.setValue(reason);
    }

    public void setType(String type) {
        this.type = type;
    }

}
