/*
 * Counts activities at each lifecycle stage from the Application's callbacks and turns the visible
 * count into app-wide foreground and background events. A start that raises the count from zero
 * posts a sticky "foreground" event and stops the back-to-app chat head. A stop that drops it to
 * zero posts a sticky "background" event. Both are skipped around configuration-change recreation.
 */
package com.taltenia.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.i2e1.taltenia.events.TextHolder;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private int startedCount = 0;
    private int resumedCount = 0;
    private int createdCount = 0;

    /**
     * Changes on the same starts and stops as startedCount, but it is the counter that drives the
     * foreground and background switch.
     */
    private int visibleActivityCount = 0;
    /**
     * Holds the flag from the last stopped activity. On rotation, the old instance stops with it
     * true, so reaching zero is silent, and the new instance's start back to one is also skipped.
     */
    private boolean changingConfigurations = false;

    public int getCreatedCount() {
        return createdCount;
    }

    public boolean hasResumedActivity() {
        return resumedCount > 0;
    }

    public boolean hasCreatedActivity() {
        return createdCount > 0;
    }

    public boolean hasStartedActivity() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        createdCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        Logger.log("AppController", activity.getClass().getName() + " onActivityStarted : " + startedCount);
        visibleActivityCount += 1;

        //If Activity is visible and not being recreated via configuration change then Switched from Background to foreground
        if (visibleActivityCount == 1 && !changingConfigurations) {
            //Switched to Forground.
            notifyAppForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        Logger.log("AppController", activity.getClass().getName() + " onActivityStopped : " + startedCount);

        // Read before the decrement, so both the background check here and the next start's
        // foreground check see it.
        changingConfigurations = activity.isChangingConfigurations();

        visibleActivityCount--;
        if (visibleActivityCount == 0 && !changingConfigurations) {
            notifyAppBackground();
        }
    }

    private void notifyAppBackground() {
        Logger.logFatal("setApplicationState -> background");
        // Sticky posts keep the latest state for subscribers that register later.
        EventBus.getDefault().postSticky(new TextHolder("background"));
    }

    private void notifyAppForeground() {
        Logger.logFatal("setApplicationState -> foreground");
        EventBus.getDefault().postSticky(new TextHolder("foreground"));
        AppUtils.stopBackToAppChatHead(AppController.getInstance());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Config-change recreations decrement here and increment again in the new instance's
        // onActivityCreated, so the count stays balanced.
        createdCount--;
    }
}
