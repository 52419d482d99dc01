/*
 * Sends onboarding analytics events through the shared event tracker. Each event is packed into a
 * LocationRecord whose address holds the origin and whose city and country both hold the event
 * name. The details go out twice: as a JSON string in the record's extras and as the same keys in
 * a HashMap sent beside it.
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

public class BrandViewModel extends AndroidViewModel {

    private EventTracker tracker;

    public BrandViewModel(Application app){
        super(app);
        tracker = AppController.getEventTracker();
    }

    public void trackBrandName() {
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("brand_name");
        location.setCountry("brand_name");

        JSONObject json = new JSONObject();
        try {
            // A JSONException is only printed, and the event is still sent with the JSON built so
            // far, while the map below still carries the brand name.
            json.put("brandName", AppController.getBrandPrefs().getBrandName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin","AppOnBoarding");
        extras.put("brandName",AppController.getBrandPrefs().getBrandName());
        tracker.sendPreparedEvent(extras, location);
    }
    public void trackTypingStarted(String type, String name) {
        tracker.sendTypingStarted(type, name);
    }


    /**
     * For example, type "Intro" and action "next" give an onboarding_education event with origin
     * Intro, {"action":"next"} as extras and the same two values in the map.
     */
    public void trackOnboardingEducation(String type, String action) {
        LocationRecord location = new LocationRecord();
        location.setAddress(type);
        location.setCity("onboarding_education");
        location.setCountry("onboarding_education");
        JSONObject json = new JSONObject();

        try {
            json.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", type);
        extras.put("action", action);
        tracker.sendPreparedEvent(extras, location);
    }
}
