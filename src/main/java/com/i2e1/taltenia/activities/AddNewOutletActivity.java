/*
 * Decides whether the user may add another outlet listing. onCreate logs the screen, saves an
 * event record and sets up the toolbar and progress bar, then calls checkSubscriptionAndProceed.
 * That method counts active listings, refreshes the paid-user data and compares the count with the
 * paging response's pageSize. Below the limit it opens the location selector; at or above it, it
 * opens subscription activation for a result. A failed request or a non-paging response shows the
 * offline warning and closes the screen.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.model.LocationRecord;
import com.taltenia.application.AppController;

import app.database.LocalDataStore;
import account.BaseResponse;
import account.PagingResponse;

import java.util.HashMap;

public class AddNewOutletActivity extends BaseActivity {

    private CustomProgressBarView progressBar;
    private String origin;

    private void checkSubscriptionAndProceed() {
        progressBar.showLoading(getString(R.string.progress_loading));

        // The count is taken before the request starts, so a listing added while the request runs
        // is not included.
        final int activeCount = AppUtils.countActiveListings();
        WebRequestUtils.loadPaidUserData(new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {

                // The callback's response string is not used; the result is read from the
                // paid-user response stored in app preferences.
                BaseResponse baseResponse = AppController.getAppPreferences().getPaidUserResponse();
                if (baseResponse instanceof PagingResponse) {
                    //proceed further
                    progressBar.setVisibility(View.GONE);
                    PagingResponse pagingResponse = (PagingResponse) baseResponse;

                    // Example: with pageSize 3 and 3 active listings, 3 >= 3 so the subscription
                    // screen opens; with 2 active listings the selector opens instead.
                    if (activeCount >= pagingResponse.pageSize) {
                        //Show Subscription page
                        Intent subscriptionIntent = new Intent(AddNewOutletActivity.this, SubscriptionActivationActivity.class);
                        subscriptionIntent.putExtra(SubscriptionActivationActivity.originExtraKey, "AddOutlet");
                        subscriptionIntent.putExtra("type", "subscription_linq");
                        // 1005 is the request code that onActivityResult checks for.
                        startActivityForResult(subscriptionIntent, 1005);
                    } else {
                        //start location selector activity
                        Intent intentBrowse = new Intent(AddNewOutletActivity.this, LocationSelectorActivityNew2.class);
                        intentBrowse.putExtra("EXTRA_ORIGIN", origin);
                        startActivity(intentBrowse);
                        // Finishing here means pressing back in the selector does not return to
                        // this screen.
                        finish();
                    }
                } else {
                    // Any other response type, including null (instanceof is false for it), is
                    // handled the same as being offline.
                    AppUtils.showToast(AddNewOutletActivity.this, getString(R.string.offline_mode_warning));
                    finish();
                }
            }

            @Override
            public void onFailure(String responseStr) {
                AppUtils.showToast(AddNewOutletActivity.this, getString(R.string.offline_mode_warning));
                finish();
            }
        });
    }

    /**
     * Must run before checkSubscriptionAndProceed, which uses progressBar right away.
     */
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.title_add_outlet);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setAnalyticsOrigin("AddOutlet");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        if (requestCode == 1005) {
            //Subscription activated, proceed further
            if (resultCode == Activity.RESULT_OK) {
                Intent subscriptionIntent = new Intent(this, SubscriptionActivity.class);
                subscriptionIntent.putExtra("type", "subscription_linq");
                subscriptionIntent.putExtra("EXTRA_ORIGIN", "AddOutlet");
                startActivity(subscriptionIntent);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_outlet);

        // A launch through the app-shortcut action is logged as a shortcut click, in addition to
        // the usual screen events below.
        if (getIntent() != null && "com.i2e1.taltenia.addBusiness".equals(getIntent().getAction())) {
            HashMap<String, String> appShortCutEventMap = new HashMap<>();
            appShortCutEventMap.put("Button", "AppShortcut_addBusiness");
            Analytics.getInstance(AppController.getInstance()).logEvent("TYPE_APPSHORTCUTS_ACTION_CLICK", appShortCutEventMap);
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        // Falls back to "AddOutlet" when the extra is missing, null or empty.
        if (TextUtils.isEmpty(origin)) {
            origin = "AddOutlet";
        }

        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "AddOutlet");
        // The LocationRecord is reused as an event record: address carries the origin, city
        // carries the event name "add_location", and country copies the city.
        LocationRecord browseEventRecord = new LocationRecord();
        browseEventRecord.setAddress(origin);
        browseEventRecord.setCity("add_location");
        browseEventRecord.setCountry(browseEventRecord.getCity());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(browseEventRecord);

        HashMap<String, String> eventDataMap = new HashMap<>();
        eventDataMap.put("Origin", browseEventRecord.getAddress());
        // Analytics gets the same event name and origin, read back from the record so the two logs
        // match.
        Analytics.getInstance(AppController.getInstance()).logEvent(browseEventRecord.getCity(), eventDataMap);

        initViews();
        checkSubscriptionAndProceed();
    }
}
