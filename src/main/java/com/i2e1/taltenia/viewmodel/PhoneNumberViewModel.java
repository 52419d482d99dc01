/*
 * Sends phone number screen analytics. Two methods build a LocationRecord with the origin as
 * address and the event name in both city and country, then send it with a map holding Origin and
 * any flags. logPhoneEvent instead passes straight to sendTypingStarted.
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

public class PhoneNumberViewModel extends AndroidViewModel {

    private EventTracker repository;

    public PhoneNumberViewModel(Application application) {
        super(application);
        repository = AppController.getEventTracker();
    }

    public void logPhoneNumberAdd(String origin){
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("phone_number_add");
        record.setCountry("phone_number_add");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }

    public void logContactsSaved(String origin, boolean isSave, boolean isAutoSave) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("contacts_saved");
        record.setCountry("contacts_saved");
        JSONObject jsonObject = new JSONObject();
        try {
            // Both flags go in as "true" or "false" strings, here and again in the map: isSave
            // under "phone" and isAutoSave under "whatsapp".
            jsonObject.put("phone", isSave + "");
            jsonObject.put("whatsapp", isAutoSave + "");
        } catch (JSONException e) {
            // A JSON failure is only printed, and the record is still sent.
            e.printStackTrace();
        }
        record.setExtrasJson(jsonObject.toString());
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        map.put("phone", isSave + "");
        map.put("whatsapp", isAutoSave + "");
        repository.sendPreparedEvent(map, record);
    }

    public void logPhoneEvent(String origin, String eventName) {
        repository.sendTypingStarted(origin, eventName);
    }
}
