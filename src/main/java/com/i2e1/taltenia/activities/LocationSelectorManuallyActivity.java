/*
 * Hosts a navigation graph for picking a location by hand and keeps its header text in the
 * language the user picks. onCreate loads the language, then stores in LocationEventViewModel the
 * linq id (or -1) and an origin, which defaults to "AppOnBoarding". It then wires the header
 * views. Language picks arrive through SelectionViewModel's items and re-localize the header. A
 * CountHolder event on the bus whose count matches the stored location state closes the activity,
 * and back and the home button share one rule that walks up the graph first.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.LocationEventViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationSelectorManuallyActivity extends BaseActivity {

    private LanguageViewModel pageViewModel;
    private SelectionViewModel eventViewModel;
    private LocationEventViewModel linqViewModel;

    private NavController navController;
    /**
     * Starts null and becomes this activity. It is then replaced by the locale-wrapped context
     * from LocaleHelper after each non-popup language pick.
     */
    private Context currentContext=null;
    private View backButton, languageButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity_location_selector_manually);
        // Registered here and unregistered in onDestroy, so CountHolder events reach the activity
        // for its whole lifetime, including while it is stopped.
        EventBus.getDefault().register(this);
        pageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        pageViewModel.loadLanguage();

        eventViewModel = new ViewModelProvider(this).get(SelectionViewModel.class);

        linqViewModel = new ViewModelProvider(this).get(LocationEventViewModel.class);

        currentContext = this;


        linqViewModel = new ViewModelProvider(this).get(LocationEventViewModel.class);

        // Without the extra the location state is -1, which the CountHolder handler then compares
        // against like any other id.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_LINQ_ID")) {

            linqViewModel.setLocationState(getIntent().getIntExtra("EXTRA_LINQ_ID", -1));

        } else {

            linqViewModel.setLocationState(-1);
        }


        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {

            linqViewModel.setOrigin(getIntent().getStringExtra("EXTRA_ORIGIN"));
        }
        // Covers both a missing extra and an empty string, so the origin is never left empty.
        if (TextUtils.isEmpty(linqViewModel.getOrigin())) {
            linqViewModel.setOrigin("AppOnBoarding");
        }

        // Must follow setContentView, because the nav host fragment lives in that layout.
        // setupViews must also run before applyLocalizedText, which writes to titleText.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_home);
        setupViews();
        applyLocalizedText(this);
    }

    private void setupViews() {
        backButton = findViewById(R.id.clBackBtn);
        languageButton = findViewById(R.id.rlHelpBtn);
        titleText = findViewById(R.id.tvTitle);
        languageButton.setOnClickListener(v -> onLanguageButtonClick(v));
        eventViewModel.getItems().observe(this, this::onLanguagePicked);
        backButton.setOnClickListener(v -> onBackButtonClick(v));
    }

    private void applyLocalizedText(Context ctx) {
        TextView btnText = findViewById(R.id.btnText);
        btnText.setText(ctx.getString(R.string.change));
        titleText.setText(ctx.getString(R.string.lang_display));
    }

    private void onLanguageButtonClick(View v) {
        eventViewModel.setTitle("PageLanguageChanged");
    }

    /**
     * Items are string arrays whose first element tags the source and whose second holds a
     * language code. An item tagged "popup" is ignored here. Any other tag applies lang[1] and
     * re-reads both header strings from the new context.
     */
    private void onLanguagePicked(String[] lang) {
        Logger.logFatal("getDisplayLangClick lang : " + Arrays.toString(lang));
        if (!"popup".equals(lang[0])) {
            LanguageSetting _langSetting = new LanguageSetting();
            _langSetting.languageCode = lang[1];
            currentContext = LocaleHelper.applyLocale(this, _langSetting);
            applyLocalizedText(currentContext);
        }
    }

    private void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // Inside the graph, back steps up one destination, or leaves the activity when there is
        // none above. On the added-linq details screen, or with no current destination, it
        // leaves the activity.
        if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() != R.id.nav_onboard_added_linq_details) {

            if (!navController.navigateUp()) {
                super.onBackPressed();
            }
        } else {

            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, and the finishing and destroyed checks stop a second finish on an
     * activity already going away. Example: when started with EXTRA_LINQ_ID 7, a CountHolder with
     * count 7 finishes it and a count of 3 is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder indexHolder ) {
        if (!isFinishing() && !isDestroyed()) {
            if (indexHolder.count == linqViewModel.getLocationState()) {
                finish();
            }
        }
    }

    @Subscribe
    public void onEvent(CountHolder indexHolder ) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up button goes through onBackPressed, so it follows the same graph-aware
        // rule as the system back key.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
