/*
 * Forwards saved-photo counts to the shared event tracker, with AppOnBoarding as the first
 * argument.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.repository.EventTracker;

public class OnboardingTracker extends AndroidViewModel {

    private EventTracker tracker;

    public OnboardingTracker(Application app){
        super(app);
        tracker = AppController.getEventTracker();
    }

    public void trackPhotosSave(int savedPhotos, String origin, String track, String category) {
        // The argument order differs from this method's own: origin comes before the count.
        tracker.sendPhotosSave("AppOnBoarding", origin, savedPhotos, track, category);
    }
}
