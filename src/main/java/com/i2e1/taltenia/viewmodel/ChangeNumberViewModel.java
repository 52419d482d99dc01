/*
 * Sends three onboarding analytics events through the shared event tracker. Each is a
 * LocationRecord with origin AppOnBoarding in the address and the event name in both city and
 * country, plus a map whose Origin key repeats that address.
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

public class ChangeNumberViewModel extends AndroidViewModel {

    private EventTracker tracker;

    public ChangeNumberViewModel(Application app) {
        super(app);
        tracker = AppController.getEventTracker();
    }


    public void trackChangeNumber() {
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("change_number");
        location.setCountry("change_number");
        HashMap<String, String> extras = new HashMap<>();
        // Read back from the record, so the map's Origin matches the address set above.
        extras.put("Origin", location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    public void trackUseOtp(){
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("use_otp");
        location.setCountry("use_otp");
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    /**
     * permissionGranted is a string passed through as it is under permissionStatus, both in the
     * record's JSON extras and in the map. A JSONException is only printed, and the event still
     * goes out.
     */
    public void trackVerificationInitiated(String permissionGranted){
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("verification_initiated");
        location.setCountry("verification_initiated");
        JSONObject json = new JSONObject();
        try {
            json.put("permissionStatus", permissionGranted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        extras.put("permissionStatus", permissionGranted);
        tracker.sendPreparedEvent(extras, location);
    }
}
