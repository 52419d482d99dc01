/*
 * Sends location-related analytics through the EventTracker, tagging each event with an origin
 * that the screen stores first with setOrigin. Each log method builds a LocationRecord with the
 * origin as address and the event name as both city and country, and adds a small extras JSON. It
 * then sends the record with a map that repeats the same fields as strings. locationState is only
 * stored and read back for the screen.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.repository.EventTracker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationEventViewModel extends AndroidViewModel {

    private EventTracker repository;
    /**
     * Null until setOrigin is called. After that it is sent as-is as the Origin of every event.
     */
    private String origin;
    /**
     * Defaults to 0. Nothing here reads it except the getter.
     */
    private int locationState;

    public LocationEventViewModel(Application application) {
        super(application);
        repository = AppController.getEventTracker();
    }

    public String getOrigin() {
        return origin;
    }

    public int getLocationState() {
        return locationState;
    }

    public void logLocationEnable(String action) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("Location_Enable");
        record.setCountry("Location_Enable");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", action);
        } catch (JSONException e) {
        }
        record.setExtrasJson(jsonObject.toString());
        HashMap<String, String> map = new HashMap<>();
        // Origin is read back from the record.
        map.put("Origin", record.getAddress());
        map.put("action", action);
        repository.sendPreparedEvent(map, record);
    }

    public void logLocationPermissionDialog(boolean isFromSettingsButton) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("Location_Permission_Dialog");
        record.setCountry("Location_Permission_Dialog");
        JSONObject jsonObject = new JSONObject();
        try {
            // The JSON keeps a real boolean, while the map below gets "true" or "false".
            jsonObject.put("redirectToSettings", isFromSettingsButton);
        } catch (JSONException e) {
        }
        record.setExtrasJson(jsonObject.toString());
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        map.put("redirectToSettings", isFromSettingsButton + "");
        repository.sendPreparedEvent(map, record);
    }

    public void logLocationPermission(String action) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("Location_Permission");
        record.setCountry("Location_Permission");
        JSONObject jsonObject = new JSONObject();
        try {
            // Same record layout as logLocationEnable, under the event name Location_Permission.
            jsonObject.put("action", action);
        } catch (JSONException e) {
        }
        record.setExtrasJson(jsonObject.toString());
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        map.put("action", action);
        repository.sendPreparedEvent(map, record);
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setLocationState(int locationState) {
        this.locationState = locationState;
    }

}
