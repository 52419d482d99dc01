/*
 * Teaches the user about the draw-over-other-apps permission and opens the system overlay
 * settings. onCreate finishes at once below Android M or when the permission is already granted.
 * With UI, it shows a looping switch animation and a countdown that opens the settings by itself
 * after educationDelay ms; without UI, it opens them at once. A long press pauses the countdown
 * and release resumes it from the remaining time. After settings open, recheckTimer polls every
 * 500 ms for the grant, and the result is logged under origin as "DOA" 1 or 0.
 */
package com.i2e1.callbubbles;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.activities.BaseActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.ClippableTextView;
import com.i2e1.taltenia.widget.CustomFontSwitch;

import org.json.JSONObject;

public class DrawOverOtherPermissionActivity extends BaseActivity {

    /**
     * Built from remainingMillis each time, so a restart continues where the previous run stopped.
     */
    private CountDownTimer holdTimer;

    private CustomFontSwitch overlaySwitch;
    private View grantButton;
    private ClippableTextView countdownText;

    private EventLoggerViewModel viewModel;

    /**
     * The first onResume follows onCreate; later ones are returns, for example from the settings
     * screen.
     */
    boolean firstResume = true;
    /**
     * Kept by onPause and onResume; it decides how recheckTimer reacts and halts the switch loop.
     */
    private boolean paused = false;
    private boolean hasUi = true;

    private String origin = "";

    /**
     * About 2.8 hours in total (10,000,000 ms) with 500 ms ticks; onFinish does nothing, so
     * polling simply ends then, and onDestroy cancels it sooner.
     */
    private CountDownTimer recheckTimer = new CountDownTimer(10000000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(AppController.getInstance())) {
                    //Permission granted: bring this screen back to the front if it is in the
                    //background, otherwise close it
                    if (paused) {
                        // While this screen is in the background, each tick starts it again; once
                        // it resumes, onResume sees the permission and finishes.
                        Intent newIntent = new Intent(DrawOverOtherPermissionActivity.this, DrawOverOtherPermissionActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(newIntent);
                    }
                    else {
                        finish();
                    }
                }
            }
        }

        @Override
        public void onFinish() { }
    };

    /**
     * Field initialisers run in order, so config must be read before educationDelay uses it.
     */
    private JSONObject config = AppController.getBrandPrefs().getConfig();
    /**
     * Countdown length in ms, taken from the brand config with 8000 as the default.
     */
    private final int educationDelay = config.optInt("delayOnEducationScreen", 8000);

    private boolean switchOn = false;
    /**
     * Time left on the countdown; 0 means it is stopped, and createHoldTimer will then build
     * nothing.
     */
    private long remainingMillis = educationDelay;
    /**
     * Set by a long press and cleared on the ACTION_UP that follows it.
     */
    private boolean holding = false;

    /**
     * Stops the countdown so it cannot open the settings a second time. Request code 1011 matches
     * onActivityResult. If starting the activity throws, recheckTimer is not started.
     */
    private void requestOverlayPermission() {
        stopHoldTimer();
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1011);

            // Cancelling before starting restarts polling from the beginning instead of leaving
            // two runs.
            recheckTimer.cancel();
            recheckTimer.start();
        }
        catch (Exception ex) { }
    }

    private void createHoldTimer() {
        // A stopped countdown is left as is, and holdTimer keeps whatever it held before.
        if (remainingMillis == 0) {
            return;
        }

        holdTimer = new CountDownTimer(remainingMillis, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                if (countdownText != null) {
                    // Fraction of time already used; for example, with a delay of 8000 and 6000 ms
                    // left, the offset is 1 - 0.75 = 0.25. The 1.0f factor forces float division.
                    countdownText.setClipOffset(1.0f - (1.0f * millisUntilFinished/educationDelay));
                }
            }

            @Override
            public void onFinish() {
                // No settings screen is opened for an activity that is already closing.
                if (!isFinishing()) {
                    requestOverlayPermission();
                }
            }
        };
    }

    private void onGrantClicked(View view) {
        requestOverlayPermission();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Returning true consumes ACTION_DOWN, which keeps the rest of the gesture coming to this
     * listener and the detector.
     */
    private boolean onBubbleTouch(GestureDetector gestureDetector, View v, MotionEvent event) {
        //Resume the countdown when a long press is released
        if (holding) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    holding = false;

                    createHoldTimer();
                    if (holdTimer != null) {
                        holdTimer.start();
                    }
                    break;
            }
        }

        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The next toggle is scheduled using the state before the flip: from off it waits 1000 ms and
     * from on it waits 500 ms. So the switch stays on for 1000 ms and off for 500 ms.
     */
    private void toggleSwitch() {
        scheduleSwitchToggle();

        switchOn = !switchOn;
        if (overlaySwitch != null) {
            overlaySwitch.setChecked(switchOn);
        }
    }

    private void cancelHoldTimer() {
        if (holdTimer != null) {
            holdTimer.cancel();
        }
    }

    private void initViews() {
        overlaySwitch = findViewById(R.id.toggleSwitch);

        grantButton = findViewById(R.id.buttonGrant);
        countdownText = findViewById(R.id.textCountdown);

        grantButton.setOnClickListener((view) -> onGrantClicked(view));
        findViewById(R.id.closeButton).setOnClickListener((view) -> onCloseClicked(view));

        GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) { }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            // The countdown is cancelled, but remainingMillis keeps the last tick's value for the
            // restart on release.
            @Override
            public void onLongPress(MotionEvent e) {
                holding = true;
                cancelHoldTimer();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        };

        GestureDetector gestureDetector = new GestureDetector(DrawOverOtherPermissionActivity.this, gestureListener);

        findViewById(R.id.rootLayout).setOnTouchListener((view, event) -> {
            return onBubbleTouch(gestureDetector, view, event);
        });
    }

    /**
     * In the shown code it runs only from onCreate, when holdTimer is null, so a new full-length
     * timer is created and started.
     */
    private void resetHoldTimer() {
        remainingMillis = educationDelay;

        if (holdTimer == null) {
            createHoldTimer();
        }

        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer.start();
        }
    }

    /**
     * Setting 0 makes createHoldTimer a no-op, so releasing a long press cannot bring the
     * countdown back.
     */
    private void stopHoldTimer() {
        remainingMillis = 0;
        if (holdTimer != null) {
            holdTimer.cancel();
        }
        //Make sure this timer is forcefully cleared
        holdTimer = null;
    }

    /**
     * The loop ends once the activity is finishing, paused or without UI; onResume starts it
     * again.
     */
    public void scheduleSwitchToggle() {
        if ( !isFinishing() && !paused && hasUi ) {
            new Handler().postDelayed(() -> {
                toggleSwitch();
            }, switchOn ? 500 : 1000);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyStoredLocale(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Logs whether the permission is now granted, however the settings screen was left.
        if (requestCode == 1011) {
            boolean drawOverEnabled = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                drawOverEnabled = Settings.canDrawOverlays(AppController.getInstance());
            }

            viewModel.logEventWithValue(origin, "DOA", "", drawOverEnabled ? 1 : 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.applyStoredLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below Android M, overlays need no runtime grant, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "SmartReply";
        }

        // Created before the early finish below, so it exists whenever onActivityResult runs.
        viewModel = new ViewModelProvider(DrawOverOtherPermissionActivity.this).get(EventLoggerViewModel.class);

        if (Settings.canDrawOverlays(AppController.getInstance())) {
            finish();
            return;
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_HAS_UI")) {
            // Defaults to true when the extra is present but not a boolean.
            hasUi = getIntent().getBooleanExtra("EXTRA_HAS_UI", true);
        }

        if (hasUi) {
            setContentView(R.layout.activity_draw_over_other_apps);
            initViews();
            resetHoldTimer();
        }
        else {
            requestOverlayPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops polling so no tick restarts or finishes a destroyed activity.
        if (recheckTimer != null) {
            try {
                recheckTimer.cancel();
            }
            catch (Exception ex) { }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        scheduleSwitchToggle();

        if (firstResume) {
            firstResume = false;
        }
        else {
            boolean canDrawOverlays = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canDrawOverlays = Settings.canDrawOverlays(AppController.getInstance());
            }
            // Without UI there is nothing more to show, so the activity finishes whether or not
            // permission was granted.
            if (canDrawOverlays || !hasUi) {
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the countdown for good; returning does not restart it.
        stopHoldTimer();
    }
}
