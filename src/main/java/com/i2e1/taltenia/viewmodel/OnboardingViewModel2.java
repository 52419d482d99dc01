/*
 * Sends onboarding analytics through the shared EventTracker. trackOwnerName packs the brand owner
 * name from brand preferences into a LocationRecord and a matching map. trackEvent forwards an
 * action and activity name to sendTypingStarted.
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

public class OnboardingViewModel2 extends AndroidViewModel {
    private EventTracker repository;

    public OnboardingViewModel2(Application application) {
        super(application);
        this.repository = AppController.getEventTracker();
    }

    public void trackOwnerName() {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("AppOnBoarding");
        locationRecord.setCity("owner_name");
        locationRecord.setCountry("owner_name");
        JSONObject extraData = new JSONObject();

        try {
            // getBrandOwnerName is read twice, here and for the map, so both values reflect the
            // preference at call time. A null name is dropped from the JSON by JSONObject.put but
            // stored as a null value in the map.
            extraData.put("ownerName", AppController.getBrandPrefs().getBrandOwnerName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        locationRecord.setExtrasJson(extraData.toString());

        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", locationRecord.getAddress());
        map.put("ownerName", AppController.getBrandPrefs().getBrandOwnerName());
        this.repository.sendPreparedEvent(map, locationRecord);
    }

    public void trackEvent(String actionName, String activityName) {
        this.repository.sendTypingStarted(actionName, activityName);
    }
}
