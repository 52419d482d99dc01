package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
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
        status.n(st);
    }

    public void clearStatus(String st) {
    }

}
