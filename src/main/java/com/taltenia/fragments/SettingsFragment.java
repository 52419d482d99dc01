/*
 * Builds a settings screen as a list of IconTextView rows added at runtime to a container in the
 * inflated layout, each wired to a handler that opens another screen, a web page or a language
 * dialog. Most handlers first record the tap. They fill a LocationRecord with "More" as address
 * and an event key as city and country, store it through LocalDataStore, then log an Analytics
 * event named by that key with an Origin property of "More". Choosing a different language in the
 * dialog passes the new code to LocaleHelper and restarts the task through GhostActivity. Rows and
 * toolbar are built in onViewCreated, once the inflated view exists.
 */
package com.taltenia.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AppSettingsActivity;
import com.i2e1.taltenia.activities.EditProfileActivityNew;
import com.i2e1.taltenia.activities.FAQActivity;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.NotificationSettingsActivity;
import com.i2e1.taltenia.activities.NotificationWebViewActivity;
import com.i2e1.taltenia.activities.feedbackui.FeedbackActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.IconTextView;
import com.i2e1.taltenia.data.FeatureAction;

import app.database.LocalDataStore;

import java.util.HashMap;
import java.util.Objects;

public class SettingsFragment extends BaseFragment {


    private CustomFontTextView versionText;

    /**
     * Row views are kept as fields, but only setupRows reads them, to set content and attach click
     * listeners.
     */
    private IconTextView profileRow;
    private IconTextView feedbackRow;
    private IconTextView rateRow;
    private IconTextView privacyRow;
    private IconTextView faqRow;
    private IconTextView languageRow;
    private IconTextView appSettingsRow;
    private IconTextView notificationsRow;


    /**
     * Opens app settings without recording a tap, unlike the profile, feedback, rate, FAQ and
     * privacy handlers.
     */
    private void openAppSettings() {

        startActivity(new Intent(getContext(), AppSettingsActivity.class));
    }


    /**
     * The negative button picks Hindi and the positive button picks English, so neither button
     * means cancel. Because the dialog is cancelable, tapping outside it closes it without a
     * choice.
     */
    private void showLanguageDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme_Custom);
        builder.setCancelable(true);

        builder.setTitle(getString(R.string.text_preferred));


        builder.setNegativeButton(getString(R.string.hindi), this::onHindiSelected);
        builder.setPositiveButton(getString(R.string.english), this::onEnglishSelected);

        Dialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception e) {

        }
        // Copies the current window attributes first so that only width and height are replaced:
        // width becomes MATCH_PARENT and height fits the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

    }


    /**
     * Starts the FAQ screen and then records the tap. startActivity only queues the launch, so the
     * logging below still runs within this call.
     */
    private void openFaq() {
        startActivity(new Intent(getContext(), FAQActivity.class));
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("More");
        locationRecord.setCity("faqs");
        locationRecord.setCountry("faqs");
        // The record is stored locally before the analytics call. The event name is the record's
        // city, here "faqs", and Origin is the record's address, "More".
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("Origin", locationRecord.getAddress());


        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProperties);


    }

    /**
     * Records the tap under "feedback" before launching the screen, using the intent that
     * FeedbackActivity.createIntent builds.
     */
    private void openFeedback() {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("More");
        locationRecord.setCity("feedback");
        locationRecord.setCountry("feedback");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("Origin", locationRecord.getAddress());


        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProperties);


        startActivity(FeedbackActivity.createIntent(getContext()));

    }

    private void openNotificationSettings() {
        startActivity(new Intent(getContext(), NotificationSettingsActivity.class));
    }

    /**
     * Opens a web view screen with three extras: an origin tag, the page address resolved through
     * UrlHelper.onServer, and the localized title. The tap is then recorded under
     * "privacy_policy".
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(getActivity(), NotificationWebViewActivity.class);
        intent.putExtra("EXTRA_ORIGIN", "PrivacyPolicy");
        intent.putExtra("url", UrlHelper.onServer("https://cdn.example/privacy_policy.html"));
        intent.putExtra("title", getString(R.string.privacy_policy));
        startActivity(intent);
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("More");
        locationRecord.setCity("privacy_policy");
        locationRecord.setCountry("privacy_policy");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("Origin", locationRecord.getAddress());


        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProperties);


    }

    /**
     * Records the tap under "my_profile" and then opens the profile editor.
     */
    private void openEditProfile() {



        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("More");
        locationRecord.setCity("my_profile");
        locationRecord.setCountry("my_profile");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("Origin", locationRecord.getAddress());


        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProperties);
        Intent intent = new Intent(getActivity(), EditProfileActivityNew.class);
        startActivity(intent);

    }

    /**
     * Records the tap under "rate" and then hands the host activity to AppUtils.rateApp.
     */
    private void openRateApp() {

        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("More");
        locationRecord.setCity("rate");
        locationRecord.setCountry("rate");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("Origin", locationRecord.getAddress());


        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), eventProperties);

        AppUtils.rateApp(getActivity());

    }

    /**
     * Makes the layout's toolbar the host's support action bar, then sets its title and enables up
     * navigation. The host must be an AppCompatActivity or the cast throws. Objects.requireNonNull
     * turns a missing action bar into a NullPointerException rather than a silently skipped call.
     */
    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        Objects.requireNonNull(((AppCompatActivity) getActivity())
                .getSupportActionBar()).setTitle(getString(R.string.settings_heading));
        Objects.requireNonNull(((AppCompatActivity) getActivity())
                .getSupportActionBar()).setHomeButtonEnabled(true);
        Objects.requireNonNull(((AppCompatActivity) getActivity())
                .getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rows are appended to items_container in this order, after any children the layout already
     * has: profile, feedback, rate, FAQ, language, privacy, app settings, notifications. Each row
     * gets a label, an icon and two flags. Only the rate row passes false as the first flag, and
     * only the notifications row passes false as the second.
     */
    private void setupRows(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        versionText = rootView.findViewById(R.id.version_text);
        LinearLayout itemsContainer = rootView.findViewById(R.id.items_container);
        profileRow = new IconTextView(getContext());
        profileRow.setContent(getString(R.string.profile), R.drawable.ic_settings_profile, true, true);
        itemsContainer.addView(profileRow);
        feedbackRow = new IconTextView(getContext());
        feedbackRow.setContent(getString(R.string.feedback), R.drawable.ic_settings_feedback, true, true);
        itemsContainer.addView(feedbackRow);
        rateRow = new IconTextView(getContext());
        rateRow.setContent(getString(R.string.rate_taltenia), R.drawable.ic_settings_rate_taltenia, false, true);
        itemsContainer.addView(rateRow);

        faqRow = new IconTextView(getContext());
        faqRow.setContent(getString(R.string.faq), R.drawable.ic_settings_faq, true, true);
        itemsContainer.addView(faqRow);
        languageRow = new IconTextView(getContext());
        languageRow.setContent(getString(R.string.language), R.drawable.ic_settings_language, true, true);
        itemsContainer.addView(languageRow);
        privacyRow = new IconTextView(getContext());
        privacyRow.setContent(getString(R.string.privacy_policy), R.drawable.ic_settings_privacy_policy, true, true);
        itemsContainer.addView(privacyRow);

        appSettingsRow = new IconTextView(getContext());
        appSettingsRow.setContent(getString(R.string.app_settings), R.drawable.ic_settings_app_settings, true, true);
        itemsContainer.addView(appSettingsRow);
        notificationsRow = new IconTextView(getContext());
        notificationsRow.setContent(getString(R.string.text_notifications), R.drawable.ic_notifications, true, false);
        itemsContainer.addView(notificationsRow);

        versionText.setText(getString(R.string.text_version, "2.2.7(436)"));
        // Listeners are attached once every row exists. Each handler below only delegates to an
        // open or show method.
        profileRow.setOnClickListener(this::onProfileClicked);
        feedbackRow.setOnClickListener(this::onFeedbackClicked);
        rateRow.setOnClickListener(this::onRateClicked);
        privacyRow.setOnClickListener(this::onPrivacyClicked);
        faqRow.setOnClickListener(this::onFaqClicked);
        languageRow.setOnClickListener(this::onLanguageClicked);
        appSettingsRow.setOnClickListener(this::onAppSettingsClicked);
        notificationsRow.setOnClickListener(this::onNotificationsClicked);
    }

    private void onProfileClicked(View v) {
        openEditProfile();
    }

    private void onFeedbackClicked(View v) {
        openFeedback();
    }

    private void onRateClicked(View v) {
        openRateApp();
    }

    private void onPrivacyClicked(View v) {
        openPrivacyPolicy();
    }

    private void onFaqClicked(View v) {
        openFaq();
    }

    private void onLanguageClicked(View v) {
        showLanguageDialog();
    }

    private void onAppSettingsClicked(View v) {
        openAppSettings();
    }

    private void onNotificationsClicked(View v) {
        openNotificationSettings();
    }

    /**
     * Compares "hi" with the code held by a newly constructed LanguageSetting. Only when they
     * differ does it set the code and pass it to LocaleHelper.changeLanguage with the labels
     * "More" and "App". It then restarts.
     */
    private void onHindiSelected(DialogInterface v, int which) {
        LanguageSetting currentLanguage = new LanguageSetting();
        String languageCode = "hi";
        String currentLanguageCode = currentLanguage.languageCode;
        if (!languageCode.equals(currentLanguageCode)) {
            currentLanguage.languageCode = languageCode;
            LocaleHelper.changeLanguage(AppController.getInstance(), currentLanguage, "More", "App");
            // Starts GhostActivity with the SELECT_TAB_ON_MAIN code as a string and tab_name
            // "manage". NEW_TASK together with CLEAR_TASK clears the existing task first, so no
            // screen built before the switch stays on the back stack.
            Intent intent = new Intent(getActivity(), GhostActivity.class);
            intent.putExtra(NotificationHelper.TYPE_EXTRA, FeatureAction.SELECT_TAB_ON_MAIN.getCode() + "");
            intent.putExtra("tab_name", "manage");
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));


        }
    }

    /**
     * Mirrors onHindiSelected with "en". Both must stay in step if the restart path changes.
     */
    private void onEnglishSelected(DialogInterface v, int which) {
        LanguageSetting currentLanguage = new LanguageSetting();
        String languageCode = "en";
        String currentLanguageCode = currentLanguage.languageCode;
        if (!languageCode.equals(currentLanguageCode)) {
            currentLanguage.languageCode = languageCode;
            LocaleHelper.changeLanguage(AppController.getInstance(), currentLanguage, "More", "App");
            Intent intent = new Intent(getActivity(), GhostActivity.class);
            intent.putExtra(NotificationHelper.TYPE_EXTRA, FeatureAction.SELECT_TAB_ON_MAIN.getCode() + "");
            intent.putExtra("tab_name", "manage");
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        }
    }


    /**
     * Declares no options menu and reports the screen to Analytics as "Settings". This happens
     * once per fragment creation, not on each view recreation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Settings");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    /**
     * Rows are built before the toolbar. Both look up views in the freshly inflated view, so
     * neither may run before this callback.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRows(view);
        setupToolbar(view);
    }
}
