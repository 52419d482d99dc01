/*
 * Walks an array of step ids one at a time, using next as the cursor and two flags to tell when
 * the user has returned from a step's screen. onCreate opens the first step that applies. onPause
 * marks that the step's screen has taken over, and the following onResume opens the next step.
 * openStep decides whether each id applies and launches its screen. openNextStep skips ids that do
 * not apply until none are left, then finishes.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.i2e1.callbubbles.AutoStartPermissionActivity;
import com.i2e1.callbubbles.DrawOverOtherPermissionActivity;
import com.i2e1.taltenia.share.AppUtils;

/**
 * Started by SetUpAutoReplyDialogActivity with EXTRA_PERMISSION_ARRAY, the guide steps to go
 * through in order: 101 draw over other apps, 102 battery optimisation, 103 the Xiaomi pop-up
 * permission, 104 auto-start (the four AUTO_REPLY_OPTIMIZATION steps GhostActivity opens from a
 * notification). A step whose setting is already right, or that the device lacks, is skipped;
 * each other step opens its screen and the next one follows when the user comes back. Ends with
 * RESULT_OK once every step has been offered.
 */
public class AutoReplyPermissionGuideActivity extends BaseActivity {

    /**
     * Stays empty when the intent carries no array; the activity then finishes at once with
     * RESULT_OK.
     */
    private int[] steps = new int[0];
    /**
     * Only ever moves forward, so each array entry is tried at most once, although an id that
     * appears twice in the array is tried twice.
     */
    private int next = 0;
    /** True while a step's screen is open; it has been left once this activity is paused. */
    private boolean stepOpen = false;
    private boolean leftForStep = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().hasExtra("EXTRA_PERMISSION_ARRAY")) {
            int[] ids = getIntent().getIntArrayExtra("EXTRA_PERMISSION_ARRAY");
            if (ids != null) {
                steps = ids;
            }
        }
        openNextStep();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (stepOpen) {
            leftForStep = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are needed. The onResume that follows onCreate sees stepOpen true but
        // leftForStep false and does nothing, so the step just opened is not skipped.
        if (stepOpen && leftForStep) {
            stepOpen = false;
            leftForStep = false;
            openNextStep();
        }
    }

    private void openNextStep() {
        while (next < steps.length) {
            // The cursor advances before openStep, so a step that opened is not offered again when
            // the user comes back.
            int step = steps[next++];
            if (openStep(step)) {
                stepOpen = true;
                return;
            }
        }
        // Whether the user changed any setting makes no difference to the result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /** Opens the screen of one step; false when there is nothing to do for it on this device. */
    private boolean openStep(int step) {
        switch (step) {
            case 101:
                if (!AppUtils.needsOverlayPermission(this)) {
                    return false;
                }
                Intent overlayIntent = new Intent(this, DrawOverOtherPermissionActivity.class);
                overlayIntent.putExtra("EXTRA_ORIGIN", "SmartReply");
                startActivity(overlayIntent);
                return true;
            case 102:
                // Below API 23 this step is always skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !AppUtils.isBatteryOptimized(this)) {
                    return false;
                }
                AppUtils.openBatterySettings(this);
                return true;
            case 103:
                if (!AppUtils.isXiaomiDevice(Build.BRAND)) {
                    return false;
                }
                AppUtils.openMiuiPermissionEditor(this);
                return true;
            case 104:
                if (!AppUtils.hasAutoStartSettings()) {
                    return false;
                }
                Intent autoStartIntent = new Intent(this, AutoStartPermissionActivity.class);
                autoStartIntent.putExtra("EXTRA_ORIGIN", "SmartReply");
                startActivity(autoStartIntent);
                return true;
            // Unknown ids are skipped silently.
            default:
                return false;
        }
    }
}
