/*
 * Sends location-screen analytics through the shared event tracker. Events built here put the
 * origin in a LocationRecord's address and the event name in its city and country, with an Origin
 * map entry copied from the address. Back clicks and typing start go to the tracker's own methods.
 * The last three methods only forward to the others under the names the screen uses.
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

public class LocationViewModel extends AndroidViewModel {

    private EventTracker tracker;

    public LocationViewModel(Application app){
        super(app);
        tracker = AppController.getEventTracker();
    }


    public void trackBackClicked(String type, String origin) {
        tracker.sendBackClicked(type, origin);
    }

    /**
     * name is the event name itself, so each distinct name is a distinct event:
     * trackScreen("Home", "map_opened") sends event map_opened with origin Home.
     */
    public void trackScreen(String type, String name){
        LocationRecord location = new LocationRecord();
        location.setAddress(type);
        location.setCity(name);
        location.setCountry(name);
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    /**
     * The chosen option goes out both as JSON extras and in the map under option; a JSONException
     * is only printed.
     */
    public void trackSearchLocationLoad(String type, String value) {
        LocationRecord location = new LocationRecord();
        location.setAddress(type);
        location.setCity("search_location_load");
        location.setCountry("search_location_load");
        JSONObject json = new JSONObject();
        try {
            json.put("option", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin",location.getAddress());
        extras.put("option", value);
        tracker.sendPreparedEvent(extras, location);
    }

    public void trackTypingStarted(String origin, String name) {
        tracker.sendTypingStarted(origin, name);
    }

    // The set-location screen calls the events above by these names.

    /** A plain screen action, with action as the event key. */
    public void trackAction(String origin, String action) {
        trackScreen(origin, action);
    }

    public void trackEntry(String origin, String option) {
        trackSearchLocationLoad(origin, option);
    }

    public void trackSearchStart(String origin, String name) {
        trackTypingStarted(origin, name);
    }

}
