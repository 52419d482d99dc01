/*
 * Sends working-hours analytics through the shared event tracker. Each event is a LocationRecord
 * with origin AppOnBoarding in the address and the event name in city and country, plus a map
 * whose Origin repeats the address. Load and change events carry nothing more; trackWorkingHours
 * adds whether a schedule was given.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.repository.EventTracker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingsViewModel extends AndroidViewModel {
    private EventTracker tracker;

    public TimingsViewModel(Application app){
        super(app);
        tracker = AppController.getEventTracker();
    }

    public void trackWorkHoursChanged() {
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("work_hours_changed");
        location.setCountry("work_hours_changed");

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    public void trackWorkHoursLoad() {
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("work_hours_load");
        location.setCountry("work_hours_load");

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    public void trackWorkingHours(String schedule) {
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("working_hours");
        location.setCountry("working_hours");
        JSONObject json = new JSONObject();
        // Only presence counts, not the schedule itself: null or "" gives false, and any other
        // text gives true.
        boolean hours = !TextUtils.isEmpty(schedule);
        try {
            // Sent as the string "true" or "false" rather than a JSON boolean, so the JSON and the
            // map hold the same text; for example, schedule "" gives workinghr "false".
            json.put("workinghr", hours + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        extras.put("workinghr", hours + "");
        tracker.sendPreparedEvent(extras, location);
    }
}
