/*
 * Shows a dialog that teaches the user to turn on auto-start, then sends them to the system
 * auto-start settings. onCreate first sets RESULT_CANCELED; if there is no auto-start screen to
 * open, it finishes at once with RESULT_OK, and otherwise it reads the origin and calls
 * showDialog. The dialog can end in three ways: its dismiss link, a 4-second timer, or being
 * cancelled. The link and the timer both open the settings and show the helper popup, while
 * cancelling finishes the activity. A result with request code 1070 stops the popup, stamps the
 * chat head times, posts SaveStub and finishes with RESULT_OK.
 */
package com.i2e1.callbubbles;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.activities.BaseActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.SaveStub;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class AutoStartPermissionActivity extends BaseActivity {

    /**
     * The dialog currently on screen, kept so showDialog can dismiss an earlier one and so the
     * click and timer paths can close it.
     */
    private AlertDialog dialog;

    private String origin = "";

    /**
     * Posts dismissRunnable on the thread that built the activity; onDismissClicked and onDestroy
     * remove the pending post so it does not fire after those points.
     */
    private Handler handler = new Handler();

    /**
     * Fires 4 s after showDialog and gives the same outcome as tapping the dismiss link.
     */
    private Runnable dismissRunnable = () -> {
        dismissAndFinish();
    };

    /**
     * language is a one-element array shared with the click lambda in showDialog, so each tap
     * toggles from the code left by the previous tap; the four texts are then reloaded from a
     * context carrying that locale.
     */
    private void openAppOnBoarding(String[] language, TextView tvHead, CustomFontTextView tvStep1, CustomFontTextView tvStep2, CustomFontTextView textDismiss, View view) {
        language[0] = AppUtils.toggleLanguage(language[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        Context dialogContext = LocaleHelper.applyLocale(this, languageSetting);

        LocaleHelper.postLanguageSetting("AppOnBoarding", language[0], "popup");

        tvHead.setText(dialogContext.getString(R.string.autostart_title));
        tvStep1.setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.autostart_step1), HtmlCompat.FROM_HTML_MODE_COMPACT));
        tvStep2.setText( HtmlCompat.fromHtml(dialogContext.getString(R.string.autostart_step2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        textDismiss.setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.autostart_dismiss), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Back press or a touch outside the dialog ends the activity without changing the result, so
     * the caller still sees RESULT_CANCELED from onCreate.
     */
    private void onDialogCancel(DialogInterface dialog) {
        finish();
    }

    private void showDialog() {
        // Only one dialog is kept on screen; failures while dismissing the old one are ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) { }
        }

        //Dismiss the dialog and open the auto-start settings after 4 seconds
        handler.postDelayed(dismissRunnable, 4000);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundedCornersDialog);
        final LayoutInflater inflater = getLayoutInflater();

        // Starts from the session's language so the first render and the first toggle agree.
        final String[] language = {session.getLanguageCode()};

        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language[0];
        // Strings are read from dialogContext rather than the activity, so the dialog follows the
        // chosen language even if the activity's locale differs.
        Context dialogContext = LocaleHelper.applyLocale(this, languageSetting);

        final View dialogView = inflater.inflate(R.layout.dialog_auto_start_permission, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        dialog = builder.create();

        final TextView tvHead = dialogView.findViewById(R.id.dialog_title);
        final CustomFontTextView tvStep1 = dialogView.findViewById(R.id.text_step1);
        final CustomFontTextView tvStep2 = dialogView.findViewById(R.id.text_step2);
        final CustomFontTextView textDismiss = dialogView.findViewById(R.id.textDismiss);

        tvHead.setText(dialogContext.getString(R.string.autostart_title));
        tvStep1.setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.autostart_step1), HtmlCompat.FROM_HTML_MODE_COMPACT));
        tvStep2.setText( HtmlCompat.fromHtml(dialogContext.getString(R.string.autostart_step2), HtmlCompat.FROM_HTML_MODE_COMPACT));
        textDismiss.setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.autostart_dismiss), HtmlCompat.FROM_HTML_MODE_COMPACT));

        // The link cancels the 4 s timer before acting, so settings open only once.
        textDismiss.setOnClickListener(view1 -> onDismissClicked(view1));

        View languageButton = dialogView.findViewById(R.id.languageToggle);
        languageButton.setOnClickListener((view) -> openAppOnBoarding(language, tvHead, tvStep1, tvStep2, textDismiss, view));

        final Switch toggle = dialogView.findViewById(R.id.toggleSwitch);

        //Flip the switch repeatedly to show the user what to do
        final ValueAnimator toggleAnimator = ValueAnimator.ofInt(0, 1, 2);
        // With values 0, 1, 2 over 1500 ms and a linear interpolator, the value stays 0 for the
        // first 750 ms and is 1 or more after that.
        toggleAnimator.setDuration(1500);
        toggleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The switch is checked only while the value is 0, so it shows on for about 750 ms and off
        // for about 750 ms in every cycle.
        toggleAnimator.addUpdateListener(valueAnimator ->
                toggle.setChecked(((int) valueAnimator.getAnimatedValue()) == 0));
        toggleAnimator.setStartDelay(0);
        toggleAnimator.setInterpolator(new LinearInterpolator());

        toggleAnimator.start();

        // Stops the endlessly repeating animator on any dismissal so it stops touching the switch.
        dialog.setOnDismissListener(dialog1 -> {
            try {
                toggleAnimator.end();
            }
            catch (Exception ex) { }
        });

        dialog.setOnCancelListener(dialog1 -> onDialogCancel(dialog1));

        // Failures from show() are swallowed; the window sizing below still runs.
        try {
            dialog.show();
        }
        catch (Exception ex) {}

        // Applied after show() so the dialog spans the full screen width with its height fitted to
        // content.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Dismisses only a dialog still showing, because the user may already have closed it, then
     * opens settings and shows the popup just as the link does.
     */
    private void dismissAndFinish() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AppUtils.openAutoStartSettings(this);
        AppUtils.showAutoStartPopup(AppController.getInstance());
    }

    /**
     * Removes the timer first; otherwise the runnable would open settings a second time.
     */
    private void onDismissClicked(View view) {
        handler.removeCallbacks(dismissRunnable);

        dialog.dismiss();

        AppUtils.openAutoStartSettings(this);
        AppUtils.showAutoStartPopup(AppController.getInstance());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale before any resources are loaded.
        super.attachBaseContext(LocaleHelper.applyStoredLocale(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses one timestamp for both the init time and the show time, so the two stored values
        // match exactly.
        if (requestCode == 1070) {
            AppUtils.stopAutoStartPopup(AppController.getInstance());

            long time = Calendar.getInstance().getTimeInMillis();

            SmartAlertPrefs smartAlertPrefs = SmartAlertPrefs.getInstance(AppController.getInstance());
            smartAlertPrefs.setLastChatHeadInitTime(time);
            smartAlertPrefs.setLastChatHeadShowTime(time);

            EventBus.getDefault().post(new SaveStub());

            setResult(Activity.RESULT_OK);
            finish();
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
        // Default result; only the paths below change it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        if (!AppUtils.hasAutoStartSettings()) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        // A missing or empty extra falls back to "SmartReply".
        if (TextUtils.isEmpty(origin)) {
            origin = "SmartReply";
        }

        EventLoggerViewModel viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        showDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                handler.removeCallbacks(dismissRunnable);
            }
        }
        catch (Exception ex) { }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including the return from the settings screen.
        AppUtils.stopAutoStartPopup(AppController.getInstance());
    }
}
