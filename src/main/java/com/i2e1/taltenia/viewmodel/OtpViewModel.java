/*
 * Sends OTP screen analytics. Three methods build a LocationRecord with the origin as address and
 * the event name in both city and country, then send it with a map holding Origin. logOtpEvent
 * instead passes its arguments to the tracker's sendTypingStarted.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.repository.EventTracker;

import java.util.HashMap;

public class OtpViewModel extends AndroidViewModel {

    private EventTracker repository;

    public OtpViewModel(Application application) {
        super(application);
        repository = AppController.getEventTracker();
    }

    public void logChangeNumber() {
        LocationRecord record = new LocationRecord();
        // change_number and resend_otp always use the fixed origin "AppOnBoarding". Only the page
        // load event takes its origin from the caller.
        record.setAddress("AppOnBoarding");//origin
        record.setCity("change_number");
        record.setCountry("change_number");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }

    public void logOtpPageLoad(String screen) {
        LocationRecord record = new LocationRecord();
        record.setAddress(screen);//origin
        record.setCity("otp_page_load");
        record.setCountry("otp_page_load");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }

    public void logResendOtp() {
        LocationRecord record = new LocationRecord();
        record.setAddress("AppOnBoarding");//origin
        record.setCity("resend_otp");
        record.setCountry("resend_otp");
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        repository.sendPreparedEvent(map, record);
    }

    public void logOtpEvent(String origin, String eventName) {
        // Argument order is origin then event name, the same as logPhoneEvent in
        // PhoneNumberViewModel.
        repository.sendTypingStarted(origin, eventName);
    }
}
