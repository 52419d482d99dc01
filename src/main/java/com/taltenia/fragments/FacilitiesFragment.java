/*
 * Lets the user toggle a listing's service flags and facilities and saves only the rows they
 * changed. setupOptions builds one checkable row per key: first the five boolean options, then the
 * facilities offered for the brand's plan. loadFacilities fetches the listing, and populateOptions
 * checks the rows and records each starting state in originalChecks, kept index-aligned with
 * optionViews. The save card is enabled only while some row differs from that record. Saving
 * writes the changed rows into facilitiesInfo and, on success, posts a Choice event and finishes
 * the activity. Going back with unsaved changes asks for confirmation first.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.cards.model.ActionType;
import com.renritia.taltenia.model.callback.CheckableOption;
import com.renritia.taltenia.model.callback.SelectionListener;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CheckableItemView;

import api.ApiCallback.ResultListener;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method that loops over the rows reads the plan from preferences again. They all rely on it
 * being the same plan as when setupOptions sized the arrays.
 */
public class FacilitiesFragment extends BaseFragment {


    private LinearLayout optionsContainer;

    private ProgressDialog progressDialog;
    private CardView saveCard;

    /**
     * Listing id from EXTRA_LINQ_ID; -1 when absent, and it is sent as-is to both requests.
     */
    private int linqId = -1;

    private String origin;
    private String section;
    private String option;

    private ListingDetails listingResponse;

    /**
     * Lookup table for boolean options. Its index lines up with boolOptionIcons,
     * boolOptionIconsAlt and boolOptionLabels, so a new key must be added at the same position in
     * all four.
     */
    private static final String[] boolOptionKeys = {
            "homeDelivery",
            "khata",
            "lateNight",
            "tfour",
            "expressDelivery",
    };

    /**
     * Icon shown when the matching boolean option is checked.
     */
    private static final int[] boolOptionIcons = {
            R.drawable.ic_home_delivery_checked,
            R.drawable.ic_khata_checked,
            R.drawable.ic_late_night_checked,
            R.drawable.ic_four_t_checked,
            R.drawable.ic_express_delivery_checked,
    };

    /**
     * Icon shown when the matching boolean option is unchecked.
     */
    private static final int[] boolOptionIconsAlt = {
            R.drawable.ic_home_delivery,
            R.drawable.ic_khata,
            R.drawable.ic_late_night,
            R.drawable.ic_four_t,
            R.drawable.ic_express_delivery,
    };

    /**
     * Filled in onCreate from string resources, in the same order as boolOptionKeys.
     */
    private static String[] boolOptionLabels;


    /**
     * Lookup table for facilities. Its 20 entries line up by index with facilityIcons,
     * facilityIconsAlt and facilityLabels.
     */
    private static final String[] facilityKeys = {
            "takeaway",
            "tableBooking",
            "outdoorSeating",
            "pureVeg",
            "bar",
            "sportsScreening",
            "buffet",
            "happyHours",
            "catering",
            "flexibleCheckin",
            "taxiBooking",
            "laundry",
            "pool",
            "valet",
            "spaSauna",
            "247kitchen",
            "seniorCitizenCare",
            "wholesale",
            "ac",
            "wifi"
    };

    private static final int[] facilityIcons = {
            R.drawable.ic_takeaway_checked,
            R.drawable.ic_table_booking_checked,
            R.drawable.ic_outdoor_seating_checked,
            R.drawable.ic_pure_veg_checked,
            R.drawable.ic_bar_checked,
            R.drawable.ic_sports_screening_checked,
            R.drawable.ic_buffet_checked,
            R.drawable.ic_happy_hours_checked,
            R.drawable.ic_catering_checked,
            R.drawable.ic_flexible_checkin_checked,
            R.drawable.ic_taxi_booking_checked,
            R.drawable.ic_laundry_checked,
            R.drawable.ic_pool_checked,
            R.drawable.ic_valet_checked,
            R.drawable.ic_spa_sauna_checked,
            R.drawable.ic_24_7_kitchen_checked,
            R.drawable.ic_senior_citizen_care_checked,
            R.drawable.ic_wholesale_checked,
            R.drawable.ic_ac_checked,
            R.drawable.ic_wifi_checked,
    };

    private static final int[] facilityIconsAlt = {
            R.drawable.ic_takeaway,
            R.drawable.ic_table_booking,
            R.drawable.ic_outdoor_seating,
            R.drawable.ic_pure_veg,
            R.drawable.ic_bar,
            R.drawable.ic_sports_screening,
            R.drawable.ic_buffet,
            R.drawable.ic_happy_hours,
            R.drawable.ic_catering,
            R.drawable.ic_flexible_checkin,
            R.drawable.ic_taxi_booking,
            R.drawable.ic_laundry,
            R.drawable.ic_pool,
            R.drawable.ic_valet,
            R.drawable.ic_spa_sauna,
            R.drawable.ic_24_7_kitchen,
            R.drawable.ic_senior_citizen_care,
            R.drawable.ic_wholesale,
            R.drawable.ic_ac,
            R.drawable.ic_wifi,
    };
    /**
     * Filled in onCreate from string resources, in the same order as facilityKeys.
     */
    private static String[] facilityLabels;

    /**
     * Display order of the boolean rows; each key is looked up by value in boolOptionKeys, so this
     * order may differ from the table's.
     */
    private static final String[] boolOptionKeyList = {
            "homeDelivery",
            "khata",
            "lateNight",
            "tfour",
            "expressDelivery"
    };

    // facility keys offered for each plan, indexed by the plan number
    private static final String[][] facilityKeysByPlan = {
            new String[]{},
            new String[]{
                    "takeaway",
                    "tableBooking",
                    "outdoorSeating",
                    "pureVeg",
                    "bar",
                    "sportsScreening",
                    "buffet",
                    "happyHours",
                    "catering",
                    "ac",
                    "wifi"
            },
            new String[]{
                    "seniorCitizenCare",
                    "ac",
                    "wifi"
            },
            new String[]{
                    "flexibleCheckin",
                    "taxiBooking",
                    "bar",
                    "buffet",
                    "laundry",
                    "pool",
                    "valet",
                    "spaSauna",
                    "247kitchen",
                    "ac",
                    "wifi"
            },
            new String[]{
                    "takeaway",
                    "tableBooking",
                    "outdoorSeating",
                    "pureVeg",
                    "bar",
                    "sportsScreening",
                    "buffet",
                    "happyHours",
                    "catering",
                    "flexibleCheckin",
                    "taxiBooking",
                    "laundry",
                    "pool",
                    "valet",
                    "spaSauna",
                    "247kitchen",
                    "seniorCitizenCare",
                    "wholesale",
                    "ac",
                    "wifi"
            },
            new String[]{
                    "takeaway",
                    "tableBooking",
                    "outdoorSeating",
                    "pureVeg",
                    "bar",
                    "sportsScreening",
                    "buffet",
                    "happyHours",
                    "catering",
                    "flexibleCheckin",
                    "taxiBooking",
                    "laundry",
                    "pool",
                    "valet",
                    "spaSauna",
                    "247kitchen",
                    "seniorCitizenCare",
                    "wholesale",
                    "ac",
                    "wifi"
            },
            new String[]{
                    "wholesale",
                    "ac",
                    "wifi"
            }
    };

    /**
     * One row view per key, boolean rows first; originalChecks has the same length and order.
     */
    private CheckableItemView[] optionViews;
    /**
     * Starting state of each row. All entries stay false until populateOptions copies in the
     * server values, so before then any checked row counts as a change.
     */
    private boolean[] originalChecks;


    /**
     * Only onReset reacts, refreshing the save card while the fragment is visible; onIndexSelected
     * is left empty.
     */
    private final SelectionListener optionListener = new SelectionListener() {
        @Override
        public void onIndexSelected(int index) {

        }

        @Override
        public void onReset() {
            if (isVisible()) {
                updateSaveButton();
            }
        }
    };

    /**
     * Sizes both arrays to five plus the plan's facility count; plan 2, for example, gives 5 + 3 =
     * 8 rows. Only facility rows are tagged with their key. Must run before loadFacilities, whose
     * callback writes into these arrays.
     */
    private void setupOptions(View rootView) {

        View backBtnView = rootView.findViewById(R.id.icon_back);
        backBtnView.setOnClickListener(v -> onBackClick(v));

        optionsContainer = rootView.findViewById(R.id.options_container);

        saveCard = rootView.findViewById(R.id.done_btn_card);
        // Taps before the listing has loaded do nothing, since saving needs the fetched
        // facilitiesInfo.
        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listingResponse != null) {
                    saveFacilities(linqId);
                }
            }
        });

        int plan = AppController.getBrandPrefs().getPlan();

        optionViews = new CheckableItemView[boolOptionKeyList.length + facilityKeysByPlan[plan].length];
        originalChecks = new boolean[boolOptionKeyList.length + facilityKeysByPlan[plan].length];

        int position = 0;

        for (int i = 0; i < boolOptionKeyList.length; i++) {
            CheckableItemView item = new CheckableItemView(getActivity());
            CheckableOption option = buildOption(boolOptionKeyList[i], true);

            item.bind(option, optionListener);
            optionsContainer.addView(item);

            optionViews[position] = item;
            originalChecks[position] = false;
            position++;
        }

        for (int i = 0; i < facilityKeysByPlan[plan].length; i++) {
            CheckableItemView item = new CheckableItemView(getActivity());
            item.setTag(facilityKeysByPlan[plan][i]);
            CheckableOption option = buildOption(facilityKeysByPlan[plan][i], false);

            item.bind(option, optionListener);
            optionsContainer.addView(item);

            optionViews[position] = item;
            originalChecks[position] = false;
            position++;
        }

    }

    /**
     * Stops at the first row whose current check differs from its recorded one. It paints the card
     * orange and enables it when there is a change, grey and disabled when not, and returns the
     * same flag for handleBack.
     */
    private synchronized boolean updateSaveButton() {

        int plan = AppController.getBrandPrefs().getPlan();
        boolean hasChecks = false;

        for (int i = 0; i < boolOptionKeyList.length + facilityKeysByPlan[plan].length; i++) {
            if (originalChecks[i] != optionViews[i].item.checked) {
                hasChecks = true;
                break;
            }
        }

        if (hasChecks) {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryOrange)));
            saveCard.setEnabled(true);
        } else {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.greyColor)));
            saveCard.setEnabled(false);
        }

        return hasChecks;
    }

    /**
     * Finds the key by linear search in the matching table. When the key is absent the index ends
     * equal to the table length and null is returned. For example, "lateNight" gives index 2, so
     * the option takes boolOptionLabels[2] and the icons at index 2. It reads the label arrays, so
     * onCreate must already have filled them.
     */
    private CheckableOption buildOption(String id, boolean bool) {

        CheckableOption option = null;

        if (bool) {
            int index = 0;
            for (index = 0; index < boolOptionKeys.length; index++) {
                if (boolOptionKeys[index].equals(id)) {
                    break;
                }
            }

            Logger.logFatal("getBoolOptionsData id : " + id + " index : " + index);
            if (index < boolOptionKeys.length) {
                option = new CheckableOption();
                option.key = id;
                option.label = boolOptionLabels[index];
                option.checkedIcon = boolOptionIcons[index];
                option.uncheckedIcon = boolOptionIconsAlt[index];
                option.boolOption = true;

                Logger.logFatal("getBoolOptionsData name : " + boolOptionLabels[index]);
            }
        } else {
            int index = 0;
            for (index = 0; index < facilityKeys.length; index++) {
                if (facilityKeys[index].equals(id)) {
                    break;
                }
            }

            Logger.logFatal("getBoolOptionsData id : " + id + " index : " + index);
            if (index < facilityKeys.length) {
                option = new CheckableOption();
                option.key = id;
                option.label = facilityLabels[index];
                option.checkedIcon = facilityIcons[index];
                option.uncheckedIcon = facilityIconsAlt[index];
                option.boolOption = false;

                Logger.logFatal("getBoolOptionsData name : " + facilityLabels[index]);
            }
        }

        return option;
    }

    /**
     * Shows a cancelable progress dialog and asks for the listing's facilities info. A response
     * with status 0 is stored and applied to the rows; any other status is only logged.
     */
    private void loadFacilities() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.just_a_moment));
        progressDialog.setCancelable(true);

        if (progressDialog != null) {
            progressDialog.show();
        }

        SubSectionRequest request = new SubSectionRequest(linqId);
        request.facilitiesInfo = true;

        AppController.getApiClient().getSubListing(request, new ResultListener() {
            @Override
            public void onSuccess(String response) {

                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", response);

                if (baseResponse.status == 0) {

                    Logger.log("fatal", "success : " + response);

                    listingResponse = (ListingDetails) baseResponse;

                    populateOptions();

                } else {
                    Logger.log("fatal", "error : " + response);
                }

                // The dialog is dismissed on both outcomes; exceptions thrown while dismissing are
                // swallowed.
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {

                Logger.log("fatal", "error : " + errorResponse);

                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void onBackClick(View rootView) {
        handleBack();
    }

    /**
     * Starts from the fetched facilitiesInfo, changes only rows whose state differs from
     * originalChecks, and sends the whole object. Boolean options are written at the top level as
     * true or false, and facilities go inside facilityList as "1" or "0". For example, wifi going
     * from unchecked to checked writes facilityList.wifi = "1".
     */
    private void saveFacilities(int listingId) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.just_a_moment));
        progressDialog.setCancelable(true);

        if (progressDialog != null) {
            progressDialog.show();
        }

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listingId);

        int plan = AppController.getBrandPrefs().getPlan();

        // A missing facilityList is replaced by a new object. Putting it back below ensures
        // facilitiesInfo always carries one.
        JSONObject facilityList = listingResponse.facilitiesInfo.optJSONObject("facilityList");
        if (facilityList == null) {
            facilityList = new JSONObject();
        }

        try {
            // only options whose state changed are written back
            for (int i = 0; i < boolOptionKeyList.length + facilityKeysByPlan[plan].length; i++) {

                CheckableItemView checkView = optionViews[i];
                boolean originalValue = originalChecks[i];
                boolean currentValue = checkView.item.checked;

                if (originalValue != currentValue) {

                    if (checkView.item.boolOption) {
                        listingResponse.facilitiesInfo.put(checkView.item.key, currentValue);
                    } else {
                        facilityList.put(checkView.item.key, currentValue ? "1" : "0");
                    }
                }
            }

            listingResponse.facilitiesInfo.put("facilityList", facilityList);
            request.setFacilitiesInfo(listingResponse.facilitiesInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getApiClient().updateListing(request, new ResultListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception ignored) {
                }

                // The update reply is parsed as "CreateListingParam", and only status 0 counts as
                // saved.
                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);

                if (baseResponse.status == 0) {

                    Logger.log("fatal", "success : " + response);
                    // On success the marker is reloaded and the save is tracked with the origin,
                    // section and option from onCreate.
                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, listingId + "", option);

                    if (getActivity() != null) {
                        if (isVisible()) {

                            // The event, activity finish and toast happen only while an activity
                            // is attached and the fragment is visible. The event's first value is
                            // derived from the saved facilitiesInfo.
                            EventBus.getDefault().post(new Choice(ListingUtils.isOtherType(ListingUtils.hasEnabledFlag(listingResponse.facilitiesInfo)), ActionType.EDIT_FACILITIES));

                            getActivity().finish();

                            AppUtils.showToast(getContext(), getString(R.string.changes_saved));
                        }
                    }
                } else {

                    Logger.log("fatal", "error : " + response);

                    if (isVisible()) {
                        AppUtils.showToast(getContext(), getString(R.string.some_issue));
                    }
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {

                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception ignored) {
                }

                Logger.log("fatal", "error : " + errorResponse);

                if (isVisible()) {
                    AppUtils.showToast(getContext(), getString(R.string.some_issue));
                }
            }
        });
    }

    /**
     * Boolean rows read true or false with a default of false. Facility rows read strings with a
     * default of "0", and any number above zero counts as checked. A non-numeric facility value
     * throws NumberFormatException. The same values become originalChecks, so later changes
     * compare against the server state. The save card is not refreshed here.
     */
    private void populateOptions() {

        if (listingResponse == null && !isVisible()) {
            return;
        }

        int position = 0;
        int plan = AppController.getBrandPrefs().getPlan();

        for (int i = 0; i < boolOptionKeyList.length; i++) {
            CheckableItemView checkView = optionViews[position];

            boolean checked = listingResponse.facilitiesInfo.optBoolean(boolOptionKeyList[i], false);
            checkView.setCheck(checked);

            originalChecks[position] = checked;
            position++;
        }

        JSONObject facilityList = listingResponse.facilitiesInfo.optJSONObject("facilityList");
        if (facilityList == null) {
            facilityList = new JSONObject();
        }

        for (int i = 0; i < facilityKeysByPlan[plan].length; i++) {
            CheckableItemView checkView = optionViews[position];

            String checked = facilityList.optString(facilityKeysByPlan[plan][i], "0");
            checkView.setCheck(Integer.parseInt(checked) > 0);

            originalChecks[position] = Integer.parseInt(checked) > 0;
            position++;
        }
    }

    /**
     * The label arrays are built here because getString needs an attached fragment. They are
     * rebuilt on every onCreate.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        boolOptionLabels = new String[]{
                getString(R.string.homeDelivery),
                getString(R.string.khata),
                getString(R.string.lateNight),
                getString(R.string.tFour),
                getString(R.string.expressDelivery)

        };

        facilityLabels = new String[]{
                getString(R.string.takeaway),
                getString(R.string.tableBooking),
                getString(R.string.outdoorSeating),
                getString(R.string.pureVeg),
                getString(R.string.bar),
                getString(R.string.sportsScreening),
                getString(R.string.buffet),
                getString(R.string.happyHours),
                getString(R.string.catering),
                getString(R.string.flexibleCheckin),
                getString(R.string.taxiBooking),
                getString(R.string.laundry),
                getString(R.string.pool),
                getString(R.string.valet),
                getString(R.string.spaSauna),
                getString(R.string.kitchen247),
                getString(R.string.seniorCitizenCare),
                getString(R.string.wholesale),
                getString(R.string.ac),
                getString(R.string.wifi)
        };

        if (getArguments() != null) {
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }

        // Empty or missing arguments fall back to "Board", the EDIT_FACILITIES value and "auto";
        // all three are only used for tracking after a save.
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }

        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_FACILITIES.getValue();
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }

        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Facilities Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_facilities, container, false);
    }

    /**
     * Order matters: rows must exist before the save card is evaluated. The card starts from that
     * check and is evaluated again only after a row reports a reset.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupOptions(view);

        updateSaveButton();

        loadFacilities();
    }

    /**
     * Uses the dirty flag from updateSaveButton. With no changes the activity finishes at once;
     * otherwise the exit dialog asks first.
     */
    public void handleBack() {

        if (getActivity() == null && isVisible()) {
            return;
        }

        boolean isDirty = updateSaveButton();

        if (!isDirty) {
            getActivity().finish();
        } else {
            showExitDialog("back");
        }
    }

    /**
     * OK dismisses the dialog and, only for the "back" action, finishes the activity. Cancel just
     * dismisses, leaving the edits in place.
     */
    public void showExitDialog(String action) {

        if (getActivity() == null && isVisible()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.AlertDialogCustom);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.btn_ok_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                if ("back".equals(action)) {
                    getActivity().finish();
                }
            }
        });

        dialogView.findViewById(R.id.btn_cancel_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Any exception thrown while showing the dialog is swallowed.
        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        // Applied after the dialog is shown: it stretches the dialog to the full screen width and
        // sizes its height to the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

}
