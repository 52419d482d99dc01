/*
 * Shows a bottom sheet of actions for one listing, which is passed in as a ShopInfo parcel, and
 * finishes once an option is picked or the sheet is cancelled. onCreate reads the model and
 * origin, and setupViews then shows or hides rows by the owner's position and the stored admin
 * count and wires each row to a handler. Most handlers start another activity or return a result,
 * then finish, set actionTaken and log the option through trackOption. trackOption saves a
 * LocationRecord to LocalDataStore and sends the same fields to Analytics, and onDestroy logs
 * "None" when no handler set actionTaken.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinqMenuOptionsTranslucentActivity extends BaseActivity {
    private RelativeLayout sheetLayout;
    private BottomSheetBehavior<RelativeLayout> sheetBehavior;
    private ShopInfo linqModel;
    private String origin;
    /**
     * Set by option handlers; onDestroy reads it to tell a chosen option apart from a sheet closed
     * without one.
     */
    private boolean actionTaken = false;

    private void setStatusBarTransparent(boolean setTransparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(setTransparent ? Color.TRANSPARENT : androidx.core.content.ContextCompat.getColor(this,
                    getThemeColor(R.attr.colorPrimaryDark)));
        }
    }

    /**
     * Resolves a theme attribute to its resource id, not to a colour value, and returns 0 when the
     * attribute has no resource; the TypedArray is recycled before returning.
     */
    private int getThemeColor(int colorAttrib) {
        TypedArray arr = getTheme().obtainStyledAttributes(new int[]{colorAttrib});
        int resId = arr.getResourceId(0, 0);
        arr.recycle();
        return resId;
    }

    private void trackOption(String optionName) {
        // Nothing is logged without a model, which is the case when onCreate finished early
        // because the parcel extra was missing.
        if (linqModel == null) {
            return;
        }
        if (TextUtils.isEmpty(optionName)) {
            optionName = "None";
        }
        // The record reuses its location fields: address carries the origin, and city and country
        // both carry the fixed "location_menu" tag, with the city also used as the Analytics event
        // name below.
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);
        record.setCity("location_menu");
        record.setCountry("location_menu");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("linq_id", linqModel.getListingId());
            jsonObject.put("name", linqModel.getName());
            jsonObject.put("option", optionName);
        } catch (JSONException e) {
            // ignore
        }
        record.setExtrasJson(jsonObject.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveRecord(record);

        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", record.getAddress());
        // The listing id is concatenated to a string because the map holds only strings.
        map.put("linq_id", linqModel.getListingId() + "");
        map.put("name", linqModel.getName());
        map.put("option", optionName);
        Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), map);
    }

    private void setupViews() {
        sheetLayout = (RelativeLayout) findViewById(R.id.listing_options_bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(sheetLayout);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((TextView) findViewById(R.id.business_name)).setText(linqModel.getMarketPlace());
        findViewById(R.id.rate_your_experience).setVisibility(View.GONE);

        int adminCount = LocalDataStore.getInstance(this).getAdminCount();
        // Position 2 hides the edit, performance, admin rights and offers rows. Position 1 shows
        // the delete row only when more than one admin is stored, so with adminCount 1 the row
        // keeps whatever visibility the layout gives it.
        if (linqModel.getOwnerInfo().getPosition() == 2) {
            findViewById(R.id.edit_layout).setVisibility(View.GONE);
            findViewById(R.id.performance_layout).setVisibility(View.GONE);
            findViewById(R.id.admin_rights_layout).setVisibility(View.GONE);
            findViewById(R.id.offers_layout).setVisibility(View.GONE);
        } else if (linqModel.getOwnerInfo().getPosition() == 1 && adminCount > 1) {
            findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
        }

        // Every row gets a listener whether it is visible or not; the rate row's listener does
        // nothing, and that row is hidden above.
        findViewById(R.id.tv_cancel).setOnClickListener(v -> closeSheet(v));
        findViewById(R.id.edit_layout).setOnClickListener(v -> openEdit(v));
        findViewById(R.id.view_layout).setOnClickListener(v -> openView(v));
        findViewById(R.id.performance_layout).setOnClickListener(v -> openPerformance(v));
        findViewById(R.id.assets_layout).setOnClickListener(v -> openAssets(v));
        findViewById(R.id.admin_rights_layout).setOnClickListener(v -> openAdminRights(v));
        findViewById(R.id.rate_your_experience).setOnClickListener(v -> {});
        findViewById(R.id.offers_layout).setOnClickListener(v -> openOffers(v));
        findViewById(R.id.copy_url_layout).setOnClickListener(v -> openCopyUrl(v));
        findViewById(R.id.smart_reply_layout).setOnClickListener(v -> openSmartReply(v));
        findViewById(R.id.delete_layout).setOnClickListener(v -> openDelete(v));
    }

    private void closeSheet(View v) {
        finish();
    }

    private void openEdit(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, EditLinqActivity.class);
        intent.putExtra("EXTRA_ORIGIN", origin);
        // A listing id above 0 is sent as text, otherwise the Wi-Fi MAC address is sent instead;
        // for example, id 0 sends the MAC.
        intent.putExtra("EXTRA_LISTING_ID",
                linqModel.getListingId() > 0 ? linqModel.getListingId() + "" : linqModel.getWifiMacAddress());
        startActivity(intent);
        finish();
        // finish() only requests destruction, so setting actionTaken after it still happens before
        // onDestroy runs and prevents the "None" log.
        actionTaken = true;
        trackOption("Edit");
    }

    private void openOffers(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, AddOffersNativeActivity.class);
        // Offers always get origin "TalteNia" and the listing id as is, with no MAC fallback.
        intent.putExtra("EXTRA_ORIGIN", "TalteNia");
        intent.putExtra("EXTRA_LINQ_ID", linqModel.getListingId());
        startActivity(intent);
        finish();
        actionTaken = true;
        trackOption("offers");
    }

    private void openCopyUrl(View v) {
        // Returns result code 22 together with the launching intent and starts no activity, so the
        // caller acts on the result.
        setResult(22, getIntent());
        finish();
        actionTaken = true;
        trackOption("copy_url");
    }

    private void openSmartReply(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, SmartReplyConfigActivity.class);
        // Passes the whole model as a parcelable extra rather than just its id.
        intent.putExtra("EXTRA_MARKER_OBJECT", linqModel);
        startActivity(intent);
        finish();
        actionTaken = true;
        trackOption("smart_reply");
    }

    private void openView(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, MarkerWebInfoActivityNew.class);
        // View sends the listing id as text with no MAC fallback, so id 0 is sent as "0".
        intent.putExtra("EXTRA_LISTING_ID", linqModel.getListingId() + "");
        intent.putExtra("EXTRA_TITLE", linqModel.getName());
        startActivity(intent);
        finish();
        actionTaken = true;
        trackOption("View");
    }

    private void openPerformance(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, PerformanceReportsActivity.class);
        intent.putExtra("EXTRA_LINQ_ID",
                linqModel.getListingId() > 0 ? linqModel.getListingId() + "" : linqModel.getWifiMacAddress());
        startActivity(intent);
        finish();
        actionTaken = true;
        trackOption("Performance");
    }

    private void openAssets(View v) {
        // AppUtils handles the assets download using the model, and the sheet closes right after
        // that call.
        AppUtils.openDownloadAssets(this, linqModel);
        finish();
        actionTaken = true;
        trackOption("Assets");
    }

    private void openAdminRights(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, AdminRightsBusinessActivity.class);
        intent.putExtra("EXTRA_ITEM", linqModel);
        startActivity(intent);
        finish();
        actionTaken = true;
        trackOption("admin_rights");
    }

    private void openDelete(View v) {
        Intent intent = new Intent(LinqMenuOptionsTranslucentActivity.this, DeleteLinqDialogActivity.class);
        intent.putExtra("EXTRA_LINQ_ID", linqModel.getListingId());
        intent.putExtra("EXTRA_ORIGIN", "TalteNia");
        startActivity(intent);
        finish();
    }

    private void setupSheetCallback() {
        // Both callbacks are empty, so dragging or collapsing the sheet does not finish or
        // otherwise affect the activity.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the transparent branch is used here, and on API levels below Lollipop the call does
        // nothing.
        setStatusBarTransparent(true);
        linqModel = getIntent().getParcelableExtra("EXTRA_SHARED_MARKER_MODEL");
        // Without the model there is nothing to show, so the activity finishes before any layout
        // is set; onDestroy still runs, but trackOption returns early.
        if (linqModel == null) {
            finish();
            return;
        }
        if (getIntent() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        // An absent or empty origin becomes "TalteNia", which tracking then records as Origin.
        if (TextUtils.isEmpty(origin)) {
            origin = "TalteNia";
        }
        setContentView(R.layout.listing_options_menu_translucent);
        setupViews();
        setupSheetCallback();
        // Runs after setupViews so it overrides that step's choices: edit and view are hidden
        // whatever the owner's position.
        if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_SHOULD_HIDE_BASIC_OPTIONS", false)) {
            findViewById(R.id.edit_layout).setVisibility(View.GONE);
            findViewById(R.id.view_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sheet closed without choosing an option
        if (!actionTaken) {
            trackOption(null);
        }
    }
}
