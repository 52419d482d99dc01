/*
 * Sends one analytics event, verified_page_load, through the EventTracker. The event is a
 * LocationRecord whose address is the caller's origin and whose city and country hold the event
 * name, plus a map with Origin.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.repository.EventTracker;

import java.util.HashMap;

public class VerifiedPageViewModel extends AndroidViewModel {

    private EventTracker repository;

    public VerifiedPageViewModel(Application application) {
        super(application);
        repository = AppController.getEventTracker();
    }

    public void logVerifiedPageLoad(String origin) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("verified_page_load");
        record.setCountry("verified_page_load");
        HashMap<String, String> map = new HashMap<>();
        // Origin is read back from the record rather than from the parameter.
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }
}
