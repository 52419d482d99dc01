/*
 * Sign-in screen that handles language switching and stores the Play install referrer once.
 * onCreate registers with EventBus, loads the language through LanguageViewModel and observes
 * SelectionViewModel's items. An item starting with "popup" opens a confirmation dialog; any other
 * item relabels the footer in the given language. The dialog either changes the page language
 * through LocaleHelper.postLanguageSetting or opens a second dialog that can restart this activity
 * in a cleared task. fetchInstallReferrer connects to the referrer service asynchronously and, on
 * success, saves the referrer into the inherited session.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.IndexHolder;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInNewActivity extends BaseActivity {

    /**
     * Read from the intent (default true) and forwarded in restartActivity so the new instance
     * gets the same value.
     */
    private boolean shouldCreate = true;
    private LanguageViewModel signInViewModel;
    private SelectionViewModel languageViewModel;
    private View backButton, languageButton;
    private TextView languageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is matched by unregister in onDestroy.
        EventBus.getDefault().register(this);
        shouldCreate = getIntent().getBooleanExtra("EXTRA_SHOULD_CREATE", true);
        setContentView(2131558490);
        signInViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        signInViewModel.loadLanguage();

        languageViewModel = new ViewModelProvider(this).get(SelectionViewModel.class);

        bindViews();

        fetchInstallReferrer();

        // The observer is attached after bindViews, so languageLabel exists when the first value
        // arrives.
        languageViewModel.getItems().observe(this, this::onLanguageSelected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void onLanguageSelected(String[] lang) {
        Logger.logFatal("getDisplayLangClick lang : " + Arrays.toString(lang));
        // Index 0 holds the mode. A "popup" array needs three entries: the current language code
        // and the calling activity. Any other array needs at least the language code at index 1.
        if ("popup".equals(lang[0])) {
            showLanguagePopup(lang[1], lang[2]);
        } else {
            LanguageSetting setting = new LanguageSetting();
            setting.languageCode = lang[1];
            Context localizedContext = LocaleHelper.applyLocale(this, setting);
            // Only the footer label is redrawn in the chosen language; the rest of the screen
            // keeps its text.
            languageLabel.setText(localizedContext.getString(2131953684));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void bindViews() {
        backButton = findViewById(R.id.back_button);
        languageButton = findViewById(R.id.language_click);
        languageLabel = findViewById(R.id.footer);

        languageButton.setOnClickListener(this::onLanguagePopupClick);
        backButton.setOnClickListener(this::onBackClick);
    }

    private void onLanguagePopupClick(View view) {
        languageViewModel.setTitle("popup");
    }

    /**
     * Goes through the superclass's back handling rather than the override above.
     */
    private void onBackClick(View view) {
        super.onBackPressed();
    }

    /**
     * Delivered on the UI thread. The guard ignores events that arrive while the activity is
     * finishing or destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IndexHolder message) {
        if (message != null && !isDestroyed() && !isFinishing()) {
            final int phoneId = message.index;
        }
    }

    @Subscribe
    public void onEvent(IndexHolder info) {

    }

    /**
     * Toggles the language in the view model, stores it with "App" scope, then starts a fresh
     * instance. NEW_TASK with CLEAR_TASK removes this and every other activity in the task.
     */
    private void restartActivity(String origin) {
        signInViewModel.toggleLanguage();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = signInViewModel.getLanguage();
        LocaleHelper.changeLanguage(this, setting, origin, "App");
        Intent intent = new Intent(this, SignInNewActivity.class);
        intent.putExtra("EXTRA_SHOULD_CREATE", shouldCreate);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    // ---------- Install Referrer------------

    InstallReferrerClient referrerClient;

    private void fetchInstallReferrer() {
        try {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.d("fatal", "InstallReferrerSetupFinished : " + responseCode);
                    // Response code 0 is the library's OK code. Only in that case is the referrer
                    // read and the connection ended; other codes read nothing.
                    switch (responseCode) {
                        case 0:
                            readInstallReferrer();
                            referrerClient.endConnection();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

            });
        } catch (Exception e) {

        }
    }

    private void readInstallReferrer() {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            Log.d("fatal", "getInstallReferrer : " + response.getInstallReferrer());
            // The referrer is stored only if it is non-empty and none was saved before. Setting
            // the saved flag stops later launches from overwriting it.
            if (!TextUtils.isEmpty(response.getInstallReferrer()) && !session.isInstallReferrerSaved()) {
                session.setInstallReferrer(response.getInstallReferrer());
                session.setInstallReferrerSaved(true);
            }
            // The click and install-begin timestamps are only logged, not stored.
            Log.d("fatal", "getReferrerClickTimestampSeconds : " + response.getReferrerClickTimestampSeconds());
            Log.d("fatal", "getInstallBeginTimestampSeconds : " + response.getInstallBeginTimestampSeconds());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showLanguagePopup(final String currentLangCode, final String callingActivity) {
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = currentLangCode;
        // Dialog strings come from a context in the current language, not the one being switched
        // to.
        final Context context = LocaleHelper.applyLocale(this, setting);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignInNewActivity.this, 2132017164);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(2131558695, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);
        final AlertDialog pref_dialog = dialogBuilder.create();

        TextView title = dialogView.findViewById(R.id.tv_title);
        TextView message = dialogView.findViewById(R.id.tv_content);
        TextView btnNo = dialogView.findViewById(R.id.tv_no);

        title.setText(context.getString(2131952703));
        message.setText(context.getString(2131952452));
        btnNo.setText(context.getString(2131952265));

        // Close only dismisses. Yes changes the page language. No opens the second, restart
        // dialog, passing the same localized context along.
        dialogView.findViewById(R.id.close_dialog).setOnClickListener(v -> pref_dialog.dismiss());
        dialogView.findViewById(R.id.tv_yes).setOnClickListener(v -> onChangeLanguageConfirmed(callingActivity, currentLangCode, pref_dialog, v));
        dialogView.findViewById(R.id.tv_no).setOnClickListener(v -> onShowSecondPopup(context, callingActivity, currentLangCode, pref_dialog, v));

        try {
            pref_dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Window attributes are adjusted after show() so the dialog stretches to fill the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        Window window = pref_dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    private void showRestartPopup(final Context context, final String callingActivity, final String currentLangCode) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignInNewActivity.this, 2132017164);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(2131558696, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);
        final AlertDialog restartDialog = dialogBuilder.create();

        TextView title = dialogView.findViewById(R.id.tv_title);
        TextView message = dialogView.findViewById(R.id.tv_message);
        TextView btnNo = dialogView.findViewById(R.id.tv_no);
        TextView btnChange = dialogView.findViewById(R.id.tv_content);

        title.setText(context.getString(2131952704));
        message.setText(context.getString(2131952230));
        btnNo.setText(context.getString(2131952702));
        btnChange.setText(context.getString(2131952453));

        dialogView.findViewById(R.id.close_dialog).setOnClickListener(v -> restartDialog.dismiss());
        // In this dialog the "no" button restarts the whole activity, while the content button
        // changes only the page language.
        dialogView.findViewById(R.id.tv_no).setOnClickListener(v -> onRestartConfirmed(callingActivity, restartDialog, v));
        dialogView.findViewById(R.id.tv_content).setOnClickListener(v -> onLanguageChangeConfirmed(callingActivity, currentLangCode, restartDialog, v));

        try {
            restartDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        Window window = restartDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Each handler below performs its action first and then dismisses the dialog it was opened
     * from.
     */
    private void onChangeLanguageConfirmed(String origin, String currentLang, AlertDialog changeLanguageDialog, View view) {
        changeLanguage(origin, currentLang);
        changeLanguageDialog.dismiss();
    }

    private void onShowSecondPopup(Context context, String origin, String currentLang, AlertDialog changeLanguageDialog, View view) {
        showRestartPopup(context, origin, currentLang);
        changeLanguageDialog.dismiss();
    }

    private void onRestartConfirmed(String origin, AlertDialog changeLanguageDialog, View view) {
        restartActivity(origin);
        changeLanguageDialog.dismiss();
    }

    private void onLanguageChangeConfirmed(String origin, String currentLang, AlertDialog changeLanguageDialog, View view) {
        changeLanguage(origin, currentLang);
        changeLanguageDialog.dismiss();
    }

    private void changeLanguage(String origin, String currentLang) {
        // Posts "PageLanguageChanged" before switching to the other language code. The setting is
        // stored with "Page" scope, whereas restartActivity uses "App".
        languageViewModel.setTitle("PageLanguageChanged");
        String newLang = AppUtils.toggleLanguage(currentLang);
        LocaleHelper.postLanguageSetting(origin, newLang, "Page");
    }

}
