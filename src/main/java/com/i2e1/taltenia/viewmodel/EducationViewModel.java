/*
 * Records an onboarding-education analytics event. Each call builds a LocationRecord whose fields
 * carry event labels rather than a place: address holds the origin, city and country hold a fixed
 * tag, and the action goes into a JSON extras string. The record is sent together with an
 * Origin/action map through the shared EventTracker.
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

public class EducationViewModel extends AndroidViewModel {
    private EventTracker repository;

    public EducationViewModel(Application application) {
        super(application);
        this.repository = AppController.getEventTracker();
    }

    public void trackEducationAction(String origin, String actionName) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("onboarding_education");
        locationRecord.setCountry("onboarding_education");
        JSONObject extraData = new JSONObject();

        try {
            extraData.put("action", actionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        locationRecord.setExtrasJson(extraData.toString());

        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("action", actionName);
        // The origin and action are sent twice, once as map entries and once inside the record
        // (origin as address, action in the extras).
        this.repository.sendPreparedEvent(map, locationRecord);
    }
}
