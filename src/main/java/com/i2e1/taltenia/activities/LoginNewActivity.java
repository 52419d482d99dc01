/*
 * Runs the login flow inside a navigation graph, records the install referrer once, and handles
 * language changes through two confirm dialogs. onCreate reads EXTRA_SHOULD_CREATE, which defaults
 * to true; when it is false, setupViews jumps straight to the landing login screen.
 * SelectionViewModel carries traffic both ways: the help button and page-change actions set its
 * title, and its items deliver language picks. A "popup" tag opens the first dialog, while any
 * other tag only re-localizes the header. IndexHolder events on the bus toggle helpVisible, which
 * onBackPressed reads to show the help popup instead of leaving, and the second dialog's restart
 * path relaunches this activity in a fresh task.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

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

public class LoginNewActivity extends BaseActivity {

    private LanguageViewModel pageViewModel;
    private SelectionViewModel eventViewModel;
    private NavController navController;
    /**
     * Starts false. It becomes true after an IndexHolder with index 0 arrives and false after one
     * with any other index.
     */
    public boolean helpVisible = false;
    private View backButton, helpButton;
    /**
     * Static, so it is readable without an instance. It is set true in each onCreate and false in
     * each onDestroy, so when instances overlap the last call wins.
     */
    public static boolean isActive;
    private TextView languageText;
    /**
     * Defaults to true. A false value skips loginFragment and is carried into the restart intent.
     */
    private boolean shouldCreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // A missing extra reads as true, so a plain launch does no automatic navigation in
        // setupViews.
        shouldCreate = getIntent().getBooleanExtra("EXTRA_SHOULD_CREATE", true);
        setContentView(R.layout.fragment_activity_login_new);

        isActive = true;
        pageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        pageViewModel.loadLanguage();

        eventViewModel = new ViewModelProvider(this).get(SelectionViewModel.class);
        setupViews();
        // The connection completes asynchronously, so the referrer is read later from the listener
        // callback rather than before onCreate returns.
        connectInstallReferrer();

        // Registered after setupViews, so languageText is already bound when an item is delivered.
        eventViewModel.getItems().observe(this, this::onLanguageSelected);
    }


    private void setupViews() {
        backButton = findViewById(R.id.clBackBtn);
        helpButton = findViewById(R.id.rlHelpBtn);
        languageText = findViewById(R.id.tvTitle);

        helpButton.setOnClickListener(v -> onHelpButtonClick(v));
        backButton.setOnClickListener(v -> onSkipButtonClick(v));

        navController  = Navigation.findNavController(this, R.id.nav_host_fragment_content_home);

        // Popping up to loginFragment with inclusive set to true removes it from the back stack,
        // so back from the landing screen does not return to it. The flag is forwarded in the
        // navigation arguments.
        if(!shouldCreate) {
            NavOptions.Builder navOptions = new NavOptions.Builder();
            navOptions.setPopUpTo(R.id.loginFragment, true);
            NavOptions navOptionsBuild = navOptions.build();
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_SHOULD_CREATE", shouldCreate);
            navController.navigate(R.id.action_landing_login, bundle, navOptionsBuild);
        }
    }

    private void onHelpButtonClick(View v) {
        eventViewModel.setTitle("popup");
    }
    /**
     * Calls the superclass directly and bypasses this class's onBackPressed, so this button leaves
     * the screen even while help is visible.
     */
    private void onSkipButtonClick(View v) {
        super.onBackPressed();
    }

    /**
     * Example: an item {"popup", A, B} opens the first dialog with A as the selected language and
     * B as the origin. An item {"x", A} localizes with A and refreshes only the title text.
     */
    private void onLanguageSelected(String[] lang) {

        Logger.logFatal("getDisplayLangClick lang : " + Arrays.toString(lang));
        if ("popup".equals(lang[0])) {
            showFirstLanguageDialog(lang[1], lang[2]);
        } else {
            LanguageSetting _langSetting = new LanguageSetting();
            _langSetting.languageCode = lang[1];
            Context ctx = LocaleHelper.applyLocale(this, _langSetting);
            languageText.setText(ctx.getString(R.string.lang_display));
        }
    }

    private void onFirstDialogChangeClick(String origin, String toLang, AlertDialog dialog, View v) {
        changeLanguage(origin, toLang);
        dialog.dismiss();
    }

    private void onFirstDialogOtherClick(Context ctx, String origin, String toLang, AlertDialog dialog, View v) {
        showSecondLanguageDialog(ctx, origin, toLang);
        dialog.dismiss();
    }

    private void onSecondDialogRestartClick(String origin, AlertDialog dialog, View v) {
        restartWithLanguage(origin);
        dialog.dismiss();
    }

    private void onSecondDialogChangeClick(String origin, String toLang, AlertDialog dialog, View v) {
        changeLanguage(origin, toLang);
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

    }

    @Override
    public void onBackPressed() {
        // Back is intercepted only on the landing login screen while help is visible. There it
        // asks the view model for the help popup instead of leaving.
        if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() == R.id.landing_login_fragment && helpVisible) {
            eventViewModel.setSelection("help_popup");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        isActive = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IndexHolder indexHolder ) {
        if (indexHolder != null && !isDestroyed() && !isFinishing()) {
            // Index 0 turns help on and any other index turns it off. A null event or an activity
            // that is going away leaves the flag unchanged.
            helpVisible = indexHolder.index == 0;
        }
    }

    @Subscribe
    public void onEvent(IndexHolder indexHolder ) {
    }

    /**
     * Shared by connectInstallReferrer and readInstallReferrer. It is assigned before
     * startConnection so that the callback can read from it.
     */
    InstallReferrerClient referrerClient;
    private void connectInstallReferrer() {

        try {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.d("fatal","InstallReferrerSetupFinished : " + responseCode);
                    // The referrer is read and the connection closed only on OK. Any other
                    // response code is logged and nothing more happens.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Connection established.
                        readInstallReferrer();
                        referrerClient.endConnection();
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
            Log.d("fatal","getInstallReferrer : " + response.getInstallReferrer());

            // An empty referrer is never stored and an existing stored one is never overwritten,
            // so the first non-empty value that gets saved is the one that stays.
            if (!TextUtils.isEmpty(response.getInstallReferrer())) {
                if (!DeviceLocale.hasStoredReferrer()) {
                    DeviceLocale.saveReferrer(response.getInstallReferrer());
                    DeviceLocale.setReferrerCaptured(true);
                }
            }

            Log.d("fatal","getReferrerClickTimestampSeconds : " + response.getReferrerClickTimestampSeconds());
            Log.d("fatal","getInstallBeginTimestampSeconds : " + response.getInstallBeginTimestampSeconds());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFirstLanguageDialog(String selectedLang, String originLang) {
        LanguageSetting langSetting = new LanguageSetting();
        langSetting.languageCode = selectedLang;
        // ctx is localized to the selected language, so the dialog text appears in that language
        // before the switch happens. It is passed on to the second dialog for the same reason.
        Context ctx = LocaleHelper.applyLocale(this, langSetting);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FullScreenDialogStyle);
        View view = getLayoutInflater().inflate(R.layout.confirm_to_change_language_dialog, null);
        builder.setView(view);
        builder.setCancelable(true);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        TextView title = view.findViewById(R.id.tvDialogTitle);
        TextView message = view.findViewById(R.id.tvMessage);
        TextView btnO = view.findViewById(R.id.btnO);

        title.setText(ctx.getString(R.string.exisiting_lang));
        message.setText(ctx.getString(R.string.existing_lang_will_be_deleted));
        btnO.setText(ctx.getString(R.string.others));

        view.findViewById(R.id.ivClose).setOnClickListener(v -> dialog.dismiss());
        // Change applies the switch directly, and the other button opens the second dialog. Both
        // dismiss this dialog after their action runs.
        view.findViewById(R.id.btnChange).setOnClickListener(v -> onFirstDialogChangeClick(originLang, selectedLang, dialog, v));
        view.findViewById(R.id.btnO).setOnClickListener(v -> onFirstDialogOtherClick(ctx, originLang, selectedLang, dialog, v));

        // A failed show is only printed, and the window resize below still runs.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Copies the dialog window's current attributes and sets both width and height to
        // MATCH_PARENT, so the dialog covers the whole screen.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wmlp);
    }

    private void showSecondLanguageDialog(Context ctx, String originLang, String selectedLang) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FullScreenDialogStyle);
        View view1 = getLayoutInflater().inflate(R.layout.confirm_if_stucked_change_language, null);
        builder.setView(view1);
        builder.setCancelable(true);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        TextView title1 = view1.findViewById(R.id.tvDialogTitle);
        TextView message1 = view1.findViewById(R.id.tvDescription);
        // In this layout the view with id btnO acts as the restart button and the view with id
        // tvMessage acts as the change button.
        TextView btnR = view1.findViewById(R.id.btnO);
        TextView btnC = view1.findViewById(R.id.tvMessage);

        title1.setText(ctx.getString(R.string.change_lang));
        message1.setText(ctx.getString(R.string.do_you_want_to_restart));
        btnR.setText(ctx.getString(R.string.restart));
        btnC.setText(ctx.getString(R.string.change_confirm));

        view1.findViewById(R.id.ivClose).setOnClickListener(v -> dialog.dismiss());
        view1.findViewById(R.id.btnO).setOnClickListener(v -> onSecondDialogRestartClick(originLang, dialog, v));
        view1.findViewById(R.id.tvMessage).setOnClickListener(v -> onSecondDialogChangeClick(originLang, selectedLang, dialog, v));

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        WindowManager.LayoutParams wmlp1 = new WindowManager.LayoutParams();
        Window window1 = dialog.getWindow();
        wmlp1.copyFrom(window1.getAttributes());
        wmlp1.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp1.height = WindowManager.LayoutParams.MATCH_PARENT;
        window1.setAttributes(wmlp1);
    }

    /**
     * Toggles the stored language and passes it to LocaleHelper with the origin and the tag "App".
     * It then relaunches this activity with NEW_TASK and CLEAR_TASK, which drops the old task's
     * screens. shouldCreate is carried over so the relaunch makes the same navigation choice.
     */
    private void restartWithLanguage(String originLang) {
        pageViewModel.toggleLanguage();
        LanguageSetting langSetting1 = new LanguageSetting();
        langSetting1.languageCode = pageViewModel.getLanguage();
        LocaleHelper.changeLanguage(this, langSetting1, originLang, "App");
        Intent intent = new Intent(this, LoginNewActivity.class);
        intent.putExtra("EXTRA_SHOULD_CREATE", shouldCreate);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Signals the page change through the view model first. It then posts the setting under the
     * tag "Page", with toLang passed through AppUtils.toggleLanguage.
     */
    private void changeLanguage(String originLang, String toLang) {
        eventViewModel.setTitle("PageLanguageChanged");
        LocaleHelper.postLanguageSetting(originLang, AppUtils.toggleLanguage(toLang), "Page");
    }

}
