/*
 * Sends verification and sign-in analytics through the shared event tracker. Page load, call
 * verification and sign-in failure are built here as LocationRecords with the origin in the
 * address and the event name in city and country, the details in JSON extras and the same keys in
 * a map. Login sign-in goes to a dedicated tracker method. The four methods at the end only
 * forward to the methods above under the names the verification screen uses.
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

public class VerificationViewModel extends AndroidViewModel {

    private EventTracker tracker;

    public VerificationViewModel(Application app) {
        super(app);
        tracker = AppController.getEventTracker();
    }

    public void trackCallVerification(String type , String status) {
        LocationRecord location = new LocationRecord();
        location.setAddress(type);
        location.setCity("call_verification");
        location.setCountry("call_verification");
        JSONObject json = new JSONObject();
        try {
            // A JSONException here is swallowed silently; the status still reaches the map.
            json.put("status", status);
        } catch (JSONException e) {
        }
        location.setExtrasJson(json.toString());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin",location.getAddress());
        extras.put("status", status);
        tracker.sendPreparedEvent(extras, location);
    }

    /**
     * Carries no details beyond the origin, so no JSON extras are set.
     */
    public void trackVerificationPageLoad(String origin){
        LocationRecord location = new LocationRecord();
        location.setAddress(origin);
        location.setCity("verification_page_load");
        location.setCountry("verification_page_load");
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        tracker.sendPreparedEvent(extras, location);
    }

    /**
     * Always reports Status Fail and Resend No; only the permission flag varies. That flag is sent
     * as the text "true" or "false" under PermissionStatus in both the JSON and the map. The
     * origin is fixed to Login, whichever screen calls this method.
     */
    public void trackSignInFailed(boolean permissionGranted) {
        LocationRecord location = new LocationRecord();
        location.setAddress("Login");
        location.setCity("Login_SignIn");
        location.setCountry("Login_SignIn");
        JSONObject json = new JSONObject();
        try {
            json.put("Status", "Fail");
            json.put("Resend", "No");
            json.put("PermissionStatus", permissionGranted + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(json.toString());
        HashMap<String, String> extras = new HashMap<>();
        extras.put("Origin", location.getAddress());
        extras.put("Status", "Fail");
        extras.put("Resend", "No");
        extras.put("PermissionStatus", permissionGranted + "");
        tracker.sendPreparedEvent(extras, location);
    }

    public void trackLoginSignIn(boolean resend, String status) {
        tracker.sendLoginSignIn(resend, status);
    }

    // VerificationActivity calls the events above by these names.

    public void trackStart(String origin) {
        trackVerificationPageLoad(origin);
    }

    public void trackStatus(String type, String status) {
        trackCallVerification(type, status);
    }

    public void trackFailure(boolean permissionGranted) {
        trackSignInFailed(permissionGranted);
    }

    public void trackSuccess(boolean permissionGranted, String verificationType) {
        trackLoginSignIn(permissionGranted, verificationType);
    }
}
