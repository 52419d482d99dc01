/*
 * Sends board analytics through the shared event tracker. Board refresh and board view events use
 * a LocationRecord with the origin in the address. API timing is sent at most once, until
 * setApiTimingSent(false) allows it again.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.repository.EventTracker;
import com.i2e1.taltenia.share.Logger;

import java.util.HashMap;

public class TrackingViewModel extends AndroidViewModel {

    private EventTracker tracker;
    private boolean apiTimingSent;

    public TrackingViewModel(Application application) {
        super(application);
        tracker = AppController.getEventTracker();
        apiTimingSent = false;
    }


    public void trackBoardRefresh(String type){
        LocationRecord location = new LocationRecord();
        location.setAddress(type);
        location.setCity("board_refresh");
        location.setCountry("board_refresh");
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin",location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    /**
     * synchronized so that two threads cannot both see the flag unset and send twice.
     */
    public synchronized void trackApiTiming(long timeElapsed, String name, String page, String duration){
        if(!apiTimingSent) {
            apiTimingSent = true;
            tracker.sendApiTiming(timeElapsed, name, page, duration);
        }
    }

    /**
     * The origin argument only reaches the log line. The event's origin is AppOnBoarding on the
     * first board view after onboarding, which also clears the pending flag, and Board on every
     * later view.
     */
    public void trackBoardView(String origin){
        Logger.logFatal("sendBoardViewEvent : " + origin);
        if(AppController.getAppPreferences().isOnboardingPending())
        {
            AppController.getAppPreferences().setOnboardingPending(false);
            origin = "AppOnBoarding";
        }
        else
            origin = "Board";
        LocationRecord location = new LocationRecord();
        location.setAddress(origin);
        location.setCity("board_view");
        location.setCountry("board_view");
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin",location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    /**
     * false lets the next trackApiTiming send again; true suppresses it.
     */
    public void setApiTimingSent(boolean flag){
        apiTimingSent = flag;
    }

}
