/*
 * Sends onboarding analytics through sendPreparedEvent. Each event is a LocationRecord whose
 * address is the origin and whose city and country both hold the event name, paired with a map
 * carrying Origin and any extra fields as strings.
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

public class OnboardingViewModel extends AndroidViewModel {

    private EventTracker repository;

    public OnboardingViewModel(Application application) {
        super(application);
        repository = AppController.getEventTracker();
    }

    public void logOnboardingCreateOrLogin(boolean isCreate, String from) {
        LocationRecord record = new LocationRecord();
        record.setAddress(from);//origin
        // Both ternaries give the same value: true sets "create_new" twice and false sets
        // "log_in_existing" twice.
        record.setCity(isCreate ? "create_new" : "log_in_existing");
        record.setCountry(!isCreate ? "log_in_existing" : "create_new");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }

    public void logOnboardingLanding() {
        LocationRecord record = new LocationRecord();
        // The landing event always reports the fixed origin "AppOnBoarding".
        record.setAddress("AppOnBoarding");//origin
        record.setCity("onboarding_landing");
        record.setCountry("onboarding_landing");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }

    public void logOnboardingPageLoad(String screen, int index) {
        LocationRecord record = new LocationRecord();
        record.setAddress(screen);//origin
        record.setCity("onboarding_page_load");
        record.setCountry("onboarding_page_load");
        JSONObject jsonObject = new JSONObject();
        try {
            // Index 2 goes into the JSON as the number 2 and into the map as the string "2". A
            // JSON failure is ignored.
            jsonObject.put("index", index);
        } catch (JSONException e) {
        }
        record.setExtrasJson(jsonObject.toString());
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        map.put("index", index+"");
        repository.sendPreparedEvent(map, record);
    }
}
