/*
 * Sends login and onboarding analytics through the shared event tracker. Most events are
 * LocationRecords with the origin in the address, the event name in city and country, details as
 * JSON extras and the same details in a map. Policy, terms and typing events go to dedicated
 * tracker methods instead.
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

public class LoginViewModel extends AndroidViewModel {

    private EventTracker tracker;

    public LoginViewModel(Application app){
        super(app);
        tracker = AppController.getEventTracker();
    }

    /**
     * Always sends a Login_option event carrying the option. Then, unless the option is "Use
     * Different Number", it sends a second event with no extras. option must not be null, because
     * equals is called on it after the first event has been sent.
     */
    public void trackLoginOption(String option) {
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("Login_option");
        location.setCountry("Login_option");
        JSONObject json = new JSONObject();
        try {
            json.put("option", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin",location.getAddress());
        extras.put("option",option);

            tracker.sendPreparedEvent(extras, location);

        if (!option.equals("Use Different Number")) {
            LocationRecord locationRecord2 = new LocationRecord();
            locationRecord2.setAddress("AppOnBoarding");
            // "Create New Linq" maps to create_new and every other option to log_in_existing; for
            // example, "Log In" gives log_in_existing.
            locationRecord2.setCity(option.equals("Create New Linq") ? "create_new" : "log_in_existing" );
            locationRecord2.setCountry(locationRecord2.getCity());

            HashMap<String, String> extras2 = new HashMap<>();
            // Origin is taken from the first record, whose address is also AppOnBoarding.
            extras2.put("Origin",location.getAddress());
            tracker.sendPreparedEvent(extras2, locationRecord2);

        }
    }

    public void trackEnterMobile(String option){
        LocationRecord location = new LocationRecord();
        location.setAddress("AppOnBoarding");
        location.setCity("enter_mobile");
        location.setCountry("enter_mobile");

        JSONObject json = new JSONObject();
        try {
            // Unlike most events here, a JSONException is swallowed without a trace; the event
            // still goes out with the input in the map.
            json.put("input", option);
        } catch (JSONException e) {
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin",location.getAddress());
        extras.put("input",option);
        tracker.sendPreparedEvent(extras, location);
    }
    public void trackTypingStarted(String type, String name) {
        tracker.sendTypingStarted(type, name);
    }
    /**
     * Sends the same event as BrandViewModel.trackOnboardingEducation: type is the origin and the
     * event is onboarding_education.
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
        extras.put("Origin",type );
        extras.put("action", action);
        tracker.sendPreparedEvent(extras, location);
    }

    public void trackLoginPolicy(String email) {
        tracker.sendLoginPolicy(email);
    }
    public void trackLoginTerms(String terms) {
        tracker.sendLoginTerms(terms);
    }
}
