/*
 * Shows an editor of nine social and contact links for one listing, loads their current values
 * from the API and saves only the ones the user changed. Nine static arrays describe the rows by
 * position in siteKeys; initViews builds one InputFieldView per position, and rows and
 * originalValues share those indexes. loadListing fills the rows and records each loaded value in
 * originalValues, and updateSaveButton compares the two both to enable saving and to decide
 * whether leaving needs a confirmation dialog. Saving runs validateFields first, which rejects a
 * bad email and rewrites several link fields into full URLs, then saveListing sends the differing
 * keys and closes the activity on success.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.HowToAddInfoActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.renritia.taltenia.model.callback.EditOption;
import com.renritia.taltenia.model.callback.SelectionListener;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.InputFieldView;

import api.ApiCallback;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Reads EXTRA_LINQ_ID, EXTRA_ORIGIN, EXTRA_SECTION and EXTRA_OPTION from its arguments; only the
 * id decides which listing is loaded and saved, the other three only feed the analytics call made
 * after a successful save.
 */
public class SocialMediaFragment extends BaseFragment {

    /**
     * Static and empty until onCreate fills it with nine display labels; createOptionData indexes
     * it, so building rows before onCreate has run would throw ArrayIndexOutOfBoundsException.
     */
    private static String[] siteLabels = new String[]{};
    /**
     * Fixes the order and count of rows: every other per-row array here, plus rows and
     * originalValues, is read at the same index, and validateFields and saveListing use fixed
     * indexes 0 to 8, so a new key needs an entry at the same position everywhere.
     */
    private final static String[] siteKeys = new String[]{"email", "website", "zomato", "practo", "youtube", "instagram", "linkedin", "facebook", "twitter"};
    /**
     * Copied unchanged into each row's EditOption.flag at the matching index.
     */
    private final static boolean[] boolFlags = new boolean[]{true, true, false, true, false, false, false, false, false};
    /**
     * Resource ids given to each row as its hint.
     */
    private final static int[] labelResIds = new int[]{
            2131951949, 2131951999, 2131952003, 2131951985,
            2131952002, 2131951971, 2131951974, 2131951964, 2131951997
    };
    /**
     * Copied into EditOption.activeIcon, while the array below goes to inactiveIcon.
     */
    private final static int[] iconResIds = new int[]{
            2131231077, 2131231816, 2131231824, 2131231753,
            2131231823, 2131231661, 2131231664,
            2131231112, 2131231811
    };
    private final static int[] iconSelectedResIds = new int[]{
            2131231076, 2131231815, 2131231825, 2131231752,
            2131231822, 2131231660, 2131231663,
            2131231111, 2131231810
    };
    /**
     * The first row takes email input, the other eight take URI input.
     */
    private final static int[] inputTypes = new int[]{
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT,
    };
    /**
     * Caps each row at 256 characters, one filter object per row.
     */
    private final static InputFilter.LengthFilter[] maxLengthFilters = new InputFilter.LengthFilter[]{
            new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256),
            new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256),
            new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256)
    };
    private ProgressDialog progressDialog;
    /**
     * Listing id taken from the arguments, -1 when absent; used for both the load request and the
     * save.
     */
    private int linqId = -1;

    private CardView saveCard;
    private LinearLayout container;
    private InputFieldView[] rows;
    /**
     * Values as last loaded, one per row; they start as empty strings so updateSaveButton and
     * saveListing can call equals on them before any load completes.
     */
    private String[] originalValues;
    /**
     * Server copy of the listing; null until a load succeeds.
     */
    private ListingDetails listingParam;
    private NestedScrollView scrollView;
    private String origin, section, option;
    /**
     * Row callbacks: a selected row index opens the help screen for that row's key, and a reset
     * re-evaluates the save button; both do nothing while the fragment is not visible.
     */
    private SelectionListener rowListener = new SelectionListener() {
        @Override
        public void onIndexSelected(int index) {
            if (isVisible()) {
                startActivity(HowToAddInfoActivity.createIntent(getActivity(), siteKeys[index]));
            }
        }

        @Override
        public void onReset() {
            if (isVisible())
                updateSaveButton();
        }
    };

    /**
     * Builds a row description from the static arrays at one index, or returns null when the index
     * is past the last key. It reads siteLabels, so it depends on onCreate having filled them.
     */
    private static EditOption createOptionData(int itemIndex) {
        EditOption item = null;
        if (itemIndex < siteKeys.length) {
            Logger.logFatal("getEditOptionsData id : " + siteKeys[itemIndex] + " index : " + itemIndex);
            item = new EditOption();
            item.key = siteKeys[itemIndex];
            item.index = itemIndex;
            item.label = siteLabels[itemIndex];
            item.activeIcon = iconResIds[itemIndex];
            item.inactiveIcon = iconSelectedResIds[itemIndex];
            item.hint = labelResIds[itemIndex];
            item.inputType = inputTypes[itemIndex];
            item.lengthFilter = maxLengthFilters[itemIndex];
            item.flag = boolFlags[itemIndex];
            Logger.logFatal("getBoolOptionsData name : " + siteLabels[itemIndex]);
        }
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Rebuilt on every onCreate from string resources into the shared static array, in the
        // same order as siteKeys.
        siteLabels = new String[]{getString(2131952250), getString(2131952738), getString(2131952780), getString(2131952494),
                getString(2131952779), getString(2131952337), getString(2131952357), getString(2131952279), getString(2131952680)
        };
        if (getArguments() != null)
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN"))
            origin = getArguments().getString("EXTRA_ORIGIN");
        // Missing or empty arguments fall back to fixed defaults: origin "Board", the EDIT_SOCIAL
        // action value as section, and "auto" as option.
        if (TextUtils.isEmpty(origin))
            origin = "Board";
        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_SOCIAL.getValue();
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option))
            option = "auto";

        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Social Media Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558797, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: rows must exist before updateSaveButton reads them and before the load
        // response reaches fillFields.
        initViews(view);
        updateSaveButton();
        loadListing();
    }

    private void loadListing() {
        // The dialog is cancelable, so the user can close it while the request still runs; both
        // callbacks dismiss it only if it is still showing.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952364));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        SubSectionRequest param = new SubSectionRequest(linqId);
        // Asks the server for the social section of the listing.
        param.socialInfo = true;

        AppController.getApiClient().getSubListing(param, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", response);
                // Status 0 is the success case; any other status only logs and leaves the rows as
                // they are.
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    listingParam = (ListingDetails) baseResponse;
                    fillFields();
                } else {
                    Logger.log("fatal", "error : " + response);
                }
                // Any exception from dismissing the dialog is swallowed so it cannot escape the
                // callback.
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("fatal", "error : " + error);
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Walks every row index in order and stops at the first invalid email. Indexes 2 to 6 are
     * rewritten in place into full URLs, so the values saveListing compares and sends are the
     * normalized ones; indexes 7 and 8 pass through unchanged. Returns true once all rows are
     * walked.
     */
    private boolean validateFields() {
        int i = 0;
        while (i < siteKeys.length) {
            switch (i) {
                case 0:
                    // An empty email is allowed; a non-empty invalid one shows a toast, scrolls to
                    // that row and blocks the save.
                    if(!TextUtils.isEmpty(rows[i].inputItem.value) && !AppUtils.isValidEmail(rows[i].inputItem.value)) {
                        AppUtils.showToast(getActivity(), "Please enter a valid email");
                        scrollView.scrollTo((int) rows[i].getX(),(int) rows[i].getY());
                        return false;
                    }
                    break;
                case 1:
                    if (!TextUtils.isEmpty(rows[i].inputItem.value)) {
                        URLUtil.isValidUrl(rows[i].inputItem.value);
                    }

                    break;
                case 2:
                    if (!TextUtils.isEmpty(rows[i].inputItem.value)) {
                        rows[i].inputItem.value = normalizeZomato(rows[i].inputItem.value);
                    }
                    break;
                case 3:
                    if (!TextUtils.isEmpty(rows[i].inputItem.value)) {
                        rows[i].inputItem.value = normalizeSocialUrl("practo.com", rows[i].inputItem.value);
                    }
                    break;
                case 4:
                    if (!TextUtils.isEmpty(rows[i].inputItem.value)) {
                        rows[i].inputItem.value = normalizeSocialUrl("youtube.com", rows[i].inputItem.value);
                    }
                    break;
                case 5:
                    if (!TextUtils.isEmpty(rows[i].inputItem.value)) {
                        rows[i].inputItem.value = normalizeInstagram(rows[i].inputItem.value);
                    }
                    break;
                case 6:
                    if (!TextUtils.isEmpty(rows[i].inputItem.value)) {
                        rows[i].inputItem.value = normalizeSocialUrl("linkedin.com", rows[i].inputItem.value);
                    }
                    break;
            }
            i++;
        }
        return true;
    }

    /**
     * Wired to the back view in initViews.
     */
    private void onBackButtonClick(View view) {
        handleBack();
    }

    /**
     * Sends only the keys whose value differs from originalValues, merged into the loaded
     * socialInfo, so the other keys keep what the server returned. Marks socialFilled on the
     * listing before sending.
     */
    private void saveListing(final int listingId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952364));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        final UpdateListingRequest param = new UpdateListingRequest();
        param.setListingId(listingId);
        // When no load has succeeded, a new empty ListingDetails is used.
        if (listingParam == null) {
            listingParam = new ListingDetails();
        }
        listingParam.socialFilled = true;
        try {
            for (int i = 0; i < siteKeys.length; i++) {
                InputFieldView row = rows[i];
                // equals is called on originalValues, which holds no nulls, so a null row value
                // counts as changed.
                if (!originalValues[i].equals(row.inputItem.value)) {
                    TextUtils.isEmpty(row.inputItem.value);
                    listingParam.socialInfo.put(row.inputItem.key, row.inputItem.value);
                }
            }
            param.setSocialInfo(listingParam.socialInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getApiClient().updateListing(param, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                // The dialog is dismissed before parsing, so it closes on every success response,
                // whatever its status.
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                }
                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, listingId + "",option);
                    // User properties record "1" or "0" for whether rows 5, 7 and 8, the
                    // instagram, facebook and twitter keys, are non-empty after the save.
                    HashMap<String,String> params = new HashMap<>();
                    params.put("instagram",!TextUtils.isEmpty(rows[5].inputItem.value) ? "1" : "0");
                    params.put("facebook",!TextUtils.isEmpty(rows[7].inputItem.value) ? "1" : "0");
                    params.put("twitter", TextUtils.isEmpty(rows[8].inputItem.value) ? "0" : "1");
                    Analytics.getInstance(AppController.getInstance()).setUserProperties(params);
                    // If the fragment was detached or hidden while the request ran, stops here
                    // without posting the event, finishing or showing a toast; the marker load and
                    // analytics above have already run.
                    if (getActivity() == null || !isVisible()) {
                        return;
                    }

                    // Tells subscribers the social section was edited, with a value derived by
                    // ListingUtils from the saved socialInfo.
                    EventBus.getDefault().post(new Choice(ListingUtils.isOtherType(ListingUtils.hasAnyValueExceptWhatsapp(listingParam.socialInfo)),ActionType.EDIT_SOCIAL));
                    getActivity().finish();
                    AppUtils.showToast(getContext(),getString(2131952653));
                } else {
                    Logger.log("fatal", "error : " + response);
                    // The failure toast appears only while the fragment is visible; the dialog has
                    // already been dismissed above.
                    if (isVisible()) {
                        AppUtils.showToast(getContext(), getString(2131953396));
                    }
                }

            }

            @Override
            public void onError(BaseResponse error) {
                try {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                }
                Logger.log("fatal", "error : " + error);
                if (isVisible()) {
                    AppUtils.showToast(getContext(), getString(2131953396));
                }
            }
        });
    }

    /**
     * Runs only while the fragment is visible; otherwise a loaded response stays in listingParam
     * but is never shown. Each row and its original receive the same value, with missing keys as
     * "", so right after filling no row counts as edited and the save button is disabled.
     */
    private void fillFields() {
        if (listingParam != null && isVisible()) {
            for (int i = 0; i < siteKeys.length; i++) {
                InputFieldView row = rows[i];
                String value = listingParam.socialInfo.optString(siteKeys[i], "");
                row.setText(value);
                originalValues[i] = value;
            }
            updateSaveButton();
        }
    }

    private void initViews(View root) {
        scrollView = root.findViewById(R.id.root_container);
        root.findViewById(R.id.back).setOnClickListener(v -> onBackButtonClick(v));
        container = root.findViewById(R.id.container);

        saveCard = root.findViewById(R.id.btntext);
        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first and may rewrite field values that saveListing then
                // compares with the originals.
                if (validateFields()) {
                    saveListing(linqId);
                }
            }
        });
        // Rows are created in siteKeys order and stored at the same index, which the index-based
        // callbacks and validation rely on.
        rows = new InputFieldView[siteKeys.length];
        originalValues = new String[siteKeys.length];
        for (int rowIndex = 0; rowIndex < siteKeys.length; rowIndex++) {
            InputFieldView row = new InputFieldView(getActivity());
            row.bind(createOptionData(rowIndex), rowListener);
            container.addView(row);
            rows[rowIndex] = row;
            originalValues[rowIndex] = "";
        }
    }

    // Enables the save button only while some field differs from its loaded value.
    private synchronized boolean updateSaveButton() {
        // Returns whether any row differs from its original; handleBack uses this result, so each
        // call also repaints the button.
        boolean edited = false;
        for (int i = 0; i < siteKeys.length; i++) {
            if (!originalValues[i].equals(rows[i].inputItem.value)) {
                edited = true;
                break;
            }
        }
        if (edited) {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(2131099712)));
            saveCard.setEnabled(true);
            return true;
        } else {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(2131099987)));
            saveCard.setEnabled(false);
        }
        return false;
    }

    private String normalizeInstagram(String input) {
        if (Pattern.compile("https?://(www.)?instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,28}(?:[A-Za-z0-9_]))(?:/))").matcher(input).matches()) {
            return input;
        }
        if (Pattern.compile("https?://(www.)?instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,28}(?:[A-Za-z0-9_])))").matcher(input).matches()) {
            return input + "/";
        }
        if (Pattern.compile("www.?instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,28}(?:[A-Za-z0-9_]))(?:/))").matcher(input).matches()) {
            return "https://" + input;
        }
        if (Pattern.compile("www.?instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,28}(?:[A-Za-z0-9_])))").matcher(input).matches()) {
            return "https://" + input + "/";
        }
        if (Pattern.compile("instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,28}(?:[A-Za-z0-9_]))(?:/))").matcher(input).matches()) {
            return "https://www." + input;
        }
        if (Pattern.compile("instagram.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,28}(?:[A-Za-z0-9_])))").matcher(input).matches()) {
            return "https://www." + input + "/";
        }
        if (Pattern.compile("([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|){0,28}(?:[A-Za-z0-9_]))(?:/))").matcher(input).matches()) {
            return "https://www.instagram.com/" + input;
        }
        if (Pattern.compile("([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|){0,28}(?:[A-Za-z0-9_])))").matcher(input).matches()) {
            return "https://www.instagram.com/" + input + "/";
        }
        return input;
    }

    // Prefixes the scheme (and "www." where missing); input that is not a URL is treated as a path under the site.
    private String normalizeSocialUrl(String site, String input) {
        String prefix = "";
        boolean valid = false;
        if (input.length() > 7 && !input.substring(0, 6).contains("http")) {
            prefix = "https://";
        } else {
            valid = true;
        }
        // The www check runs only when a scheme was added, and looks at the first ten characters.
        if (input.length() > 11 && !valid && !input.substring(0, 10).contains("www")) {
            prefix = prefix + "www.";
        }

        if (Pattern.compile("^(https?:\\/\\/)?((([a-zA-Z\\d]([a-zA-Z\\d-]{0,61}[a-zA-Z\\d])*\\.)+[a-zA-Z]{2,13})|((\\d{1,3}\\.){3}\\d{1,3})|localhost)(\\:\\d{1,5})?(\\/[a-zA-Z\\&\\d%_.~+-:@]*)*(\\?[a-zA-Z\\&\\d%_.,~+-:@=;&]*)?(\\#[-a-zA-Z&\\d_]*)?$").matcher(input).matches()) {
            return prefix + input;
        } else {
            if (input.startsWith("/")) {
                return prefix + site + input;
            } else {
                return prefix + site + "/" + input;
            }
        }
    }

    private String normalizeZomato(String input) {
        if (Pattern.compile("https?://(www.)?zomato.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,255}(?:[A-Za-z0-9_]))?)/([A-Za-z0-9_](?:(?:[A-Za-z0-9_-]|(?:.(?!.))){0,}(?:[A-Za-z0-9_-]))(?:/))").matcher(input).matches()) {
            return input;
        }
        if (Pattern.compile("https?://(www.)?zomato.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,255}(?:[A-Za-z0-9_]))?)/([A-Za-z0-9_](?:(?:[A-Za-z0-9_-]|(?:.(?!.))){0,}(?:[A-Za-z0-9_-])))").matcher(input).matches()) {
            return input + "/";
        }
        if (Pattern.compile("www?zomato.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,}(?:[A-Za-z0-9_]))?)/([A-Za-z0-9_](?:(?:[A-Za-z0-9_-]|(?:.(?!.))){0,}(?:[A-Za-z0-9_-]))(?:/))").matcher(input).matches()) {
            return "https://" + input;
        }
        if (Pattern.compile("www?zomato.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,255}(?:[A-Za-z0-9_]))?)/([A-Za-z0-9_](?:(?:[A-Za-z0-9_-]|(?:.(?!.))){0,}(?:[A-Za-z0-9_-])))").matcher(input).matches()) {
            return "https://" + input + "/";
        }
        if (Pattern.compile("zomato.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,255}(?:[A-Za-z0-9_]))?)/([A-Za-z0-9_](?:(?:[A-Za-z0-9_-]|(?:.(?!.))){0,}(?:[A-Za-z0-9_-]))(?:/))").matcher(input).matches()) {
            return "https://www." + input;
        }
        if (Pattern.compile("zomato.com/([A-Za-z0-9_](?:(?:[A-Za-z0-9_]|(?:.(?!.))){0,255}(?:[A-Za-z0-9_])))").matcher(input).matches()) {
            return "https://www." + input + "/";
        }
        return input;
    }

    /**
     * Shows a confirmation dialog; its confirm button dismisses it and finishes the activity only
     * when action is "back", while cancel just dismisses it. handleBack passes "back".
     */
    public void showExitDialog(final String action) {
        if (getActivity() == null && isVisible()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2132017164);
        View view = getLayoutInflater().inflate(2131558649, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.layout_btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ("back".equals(action))
                    getActivity().finish();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Any exception from show is swallowed; the window size is set afterwards.
        try {
            dialog.show();
        } catch (Exception e) {
        }
        // Width and height are changed on a copy of the window's attributes, which is then applied
        // back.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Finishes at once when no row differs from its loaded value, otherwise asks for confirmation
     * through showExitDialog.
     */
    public void handleBack() {
        if (getActivity() == null && isVisible()) {
            return;
        }
        if (!updateSaveButton()) {
            getActivity().finish();
        } else {
            showExitDialog("back");
        }
    }
}
