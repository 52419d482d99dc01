/*
 * Screen for editing a listing's payment details: a phone or handle text field, a UPI ID field and
 * a card-payment checkbox. onCreate reads the listing id and three analytics labels, with
 * defaults. onViewCreated builds the field views, sets the submit button state and fetches the
 * listing's payment info. The loaded values are kept as originals, and the submit button is
 * enabled only while some field differs from them. Saving writes only the changed keys into the
 * loaded paymentInfo JSON and sends it in an update request. On success it refreshes the marker,
 * records analytics, posts a Choice event and finishes the activity. Going back with unsaved
 * changes opens a discard dialog.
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
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.renritia.taltenia.model.callback.CheckableOption;
import com.renritia.taltenia.model.callback.EditOption;
import com.renritia.taltenia.model.callback.SelectionListener;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.listing.Payment;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CheckableItemView;
import com.i2e1.taltenia.widget.InputFieldView;

import account.BaseResponse;
import account.ResponseParser;
import account.ListingDetails;

import api.ApiCallback;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPaymentFragment extends BaseFragment {

    /**
     * Holds the JSON keys, the field option keys and the checkbox tag. Index 0 is the phone/handle
     * field, index 1 is UPI and index 2 is card payment, and every use relies on this order.
     */
    private static final String[] paymentKeys = new String[]{"paytmNumber", "upi", "ccDc"};

    private CardView submitCard;
    private InputFieldView paytmField;
    private InputFieldView upiField;
    private CheckableItemView ccDcField;
    private LinearLayout container;

    private String option;
    private String origin;
    private String section;
    /**
     * Stays -1 when no arguments are given, and that id is then used for both the fetch and the
     * save.
     */
    private int linqId = -1;
    /**
     * The originals stay empty and false until a fetch succeeds. Until then, any non-empty entry
     * or a checked box counts as a change.
     */
    private String originalPaytm = "";
    private String originalUpi = "";
    private boolean originalCcDc = false;
    private ProgressDialog progressDialog;
    /**
     * Null until the fetch succeeds. saveListing refuses to send while it is null.
     */
    private ListingDetails listingResponse;

    /**
     * Index selection is ignored. Only onReset is acted on, re-evaluating the submit button while
     * the fragment is visible.
     */
    private SelectionListener fieldListener = new SelectionListener() {

        @Override
        public void onIndexSelected(int position) {

        }

        @Override
        public void onReset() {
            if (isVisible()) updateSubmitState();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
        // origin, section and option are only passed to the save analytics event. Each falls back
        // to a default when it is missing or empty.
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_PAYMENT.getValue();
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Payment Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_edit_payment, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        // Runs once the field views exist, comparing them against the empty originals before any
        // data arrives. It must follow initViews, because it reads the field views.
        updateSubmitState();

        loadListing();
    }

    /**
     * Empty values pass, so clearing a field is allowed. Only the first failing field is reported,
     * with a toast, and gets focus. For example, "12345" is neither ten digits nor a host with a
     * dot and a 2–5 letter suffix, so it fails, and a UPI value of "abc" fails because it has no
     * "@".
     */
    private boolean validateInputs() {

        if (!TextUtils.isEmpty(paytmField.inputItem.value) && !AppUtils.isTenDigits(paytmField.inputItem.value) &&
                !AppUtils.matchesPattern(paytmField.inputItem.value, "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$")) {

            AppUtils.showToast(getActivity(), getString(R.string.invalid_phone));
            paytmField.requestFocus();
            return false;
        } else if (!TextUtils.isEmpty(upiField.inputItem.value) && !AppUtils.matchesPattern(upiField.inputItem.value, "[\\w.-]*[@][\\w]*")) {
            AppUtils.showToast(getActivity(), getString(R.string.invalid_upi));
            upiField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Uses updateSubmitState only for its result: with no changes the activity finishes at once,
     * otherwise the discard dialog opens with action "back". As a side effect the submit button is
     * restyled.
     */
    public void handleBack() {
        if (getActivity() == null && isVisible()) {
            return;
        }
        if (!updateSubmitState()) {
            getActivity().finish();
        } else {
            showExitDialog("back");
        }

    }

    private void onBackClicked(View view) {
        handleBack();
    }

    /**
     * Needs a successfully loaded listing. Otherwise a network error toast is shown and nothing is
     * sent.
     */
    private void saveListing(final int listingId) {
        if (listingResponse == null) {
            AppUtils.showToast(getActivity(), getString(R.string.network_error_2));
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) progressDialog.show();

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listingId);
        try {
            // compare and add modified entries only
            if (!originalPaytm.equals(paytmField.inputItem.value)) {
                listingResponse.paymentInfo.put(paymentKeys[0], paytmField.inputItem.value.trim());
            }
            if (!originalUpi.equals(upiField.inputItem.value)) {
                listingResponse.paymentInfo.put(paymentKeys[1], upiField.inputItem.value.trim());
            }
            if (originalCcDc != ccDcField.item.checked) {
                listingResponse.paymentInfo.put(paymentKeys[2], ccDcField.item.checked);
            }
            request.setPaymentInfo(listingResponse.paymentInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getApiClient().updateListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                BaseResponse resultsResponse = ResponseParser.parse("CreateListingParam", response);
                // If result parsed without any errors
                if (resultsResponse.status == 0) {
                    Logger.log("fatal", "success : " + response);

                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, listingId + "", option);

                    HashMap<String, String> properties = new HashMap<>();
                    // The user properties record "1" or "0" for whether each text field is
                    // non-empty at save time.
                    properties.put("paytm", !TextUtils.isEmpty(paytmField.inputItem.value) ? "1" : "0");
                    properties.put("upi", !TextUtils.isEmpty(upiField.inputItem.value) ? "1" : "0");
                    Analytics.getInstance(AppController.getInstance()).setUserProperties(properties);
                    AppPreferences.getInstance(AppController.getInstance()).setMagicQrUrlsUpdated(0L);

                    // UI work runs only while the fragment is attached and visible. The Payment is
                    // read from the already updated paymentInfo, so the Choice event reflects the
                    // saved state.
                    if (getActivity() != null && isVisible()) {
                        Payment payment = new Payment();
                        payment.readFromJson(listingResponse.paymentInfo);
                        EventBus.getDefault().post(new Choice(payment.hasPaymentMethod(), ActionType.EDIT_PAYMENT));

                        getActivity().finish();
                        AppUtils.showToast(getContext(), getString(R.string.payment_info_updated));
                    }

                } else { // show api error
                    Logger.log("fatal", "error : " + response);
                    if (isVisible())
                        AppUtils.showToast(getContext(), getString(R.string.network_error_2));
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                // hiding dialog
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                Logger.log("fatal", "error : " + errorResponse);
                if (isVisible()) AppUtils.showToast(getContext(), getString(R.string.network_error_2));
            }
        });
    }

    /**
     * Keeps the loaded values as originals and shows them in the fields. A missing key reads as ""
     * or false.
     */
    private void populateFields() {
        if (listingResponse == null && !isVisible()) {
            return;
        }

        originalPaytm = listingResponse.paymentInfo.optString(paymentKeys[0], "");
        paytmField.setText(originalPaytm);

        originalUpi = listingResponse.paymentInfo.optString(paymentKeys[1], "");
        upiField.setText(originalUpi);

        originalCcDc = listingResponse.paymentInfo.optBoolean(paymentKeys[2], false);
        ccDcField.setCheck(originalCcDc);
    }

    private void initViews(View layout) {
        // The fields are created in code and added to the container in key order. All three report
        // to the same fieldListener.
        layout.findViewById(R.id.btn_back).setOnClickListener((v) -> onBackClicked(v));

        container = layout.findViewById(R.id.container);

        submitCard = layout.findViewById(R.id.cv_1);
        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving only proceeds when validation passes, and it always targets linqId.
                if (validateInputs()) {
                    saveListing(linqId);
                }
            }
        });

        paytmField = new InputFieldView(getActivity());
        paytmField.bind(createPaytmField(), fieldListener);
        container.addView(paytmField);

        upiField = new InputFieldView(getActivity());
        upiField.bind(createUpiField(), fieldListener);
        container.addView(upiField);

        ccDcField = new CheckableItemView(getActivity());
        ccDcField.setTag(paymentKeys[2]);
        ccDcField.bind(createCcDcField(), fieldListener);
        container.addView(ccDcField);

        int margin = AppUtils.dpToPx(20.0F, getActivity());

        // After addView the container has given the checkbox LinearLayout params. Their top margin
        // is set to 20dp converted to pixels to space it from the text fields.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ccDcField.getLayoutParams();
        lp.topMargin = margin;
        ccDcField.setLayoutParams(lp);
    }

    /**
     * Returns true when any field differs from its original. With originals "", "" and false,
     * typing "x@y" into UPI returns true and turns the button blue and enabled. With no difference
     * the button is grey and disabled, and false is returned.
     */
    private synchronized boolean updateSubmitState() {
        if (originalPaytm.equals(paytmField.inputItem.value) &&
                originalUpi.equals(upiField.inputItem.value) &&
                (originalCcDc == ccDcField.item.checked)) {

            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.dark_grey)));
            submitCard.setEnabled(false);
            return false;
        } else {
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.color_blue)));
            submitCard.setEnabled(true);
            return true;
        }
    }

    /**
     * Shows a cancelable progress dialog and requests the sub-listing with payment info. The
     * dialog is dismissed on every outcome. On failure listingResponse stays null, so a later save
     * only shows a network error.
     */
    private void loadListing() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) progressDialog.show();

        SubSectionRequest request = new SubSectionRequest(linqId);
        request.paymentInfo = true;

        AppController.getApiClient().getSubListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse base = ResponseParser.parse("GetSubListingParam", response);

                // If result parsed without any errors
                if (base.status == 0) {
                    Logger.log("fatal", "success : " + response);

                    // The cast relies on parsing with "GetSubListingParam" producing a
                    // ListingDetails when the status is 0.
                    listingResponse = (ListingDetails) base;
                    populateFields();

                } else {
                    Logger.log("fatal", "error : " + response);
                }
                // hiding dialog
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(BaseResponse errorResponse) {
                Logger.log("fatal", "error : " + errorResponse);
                // hiding dialog
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private EditOption createPaytmField() {
        EditOption option = new EditOption();
        option.key = paymentKeys[0];
        option.label = getString(R.string.paytm_number);
        option.activeIcon = R.drawable.ic_paytm;
        option.inactiveIcon = R.drawable.ic_clear_paytm;
        option.hint = R.string.enter_phone;
        // Free text in URI style, up to 64 characters, which matches validation accepting either
        // ten digits or a URL-like value.
        option.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        option.lengthFilter = new InputFilter.LengthFilter(64);
        return option;
    }

    private EditOption createUpiField() {
        EditOption option = new EditOption();
        option.key = paymentKeys[1];
        option.label = getString(R.string.upi_id);
        option.activeIcon = R.drawable.ic_upi;
        option.inactiveIcon = R.drawable.ic_clear_upi;
        option.hint = R.string.enter_upi;
        option.inputType = InputType.TYPE_CLASS_TEXT;
        // UPI IDs are limited to 128 characters of plain text.
        option.lengthFilter = new InputFilter.LengthFilter(128);
        return option;
    }

    private CheckableOption createCcDcField() {
        CheckableOption option = new CheckableOption();
        option.key = paymentKeys[2];
        option.label = getString(R.string.card_payment);
        option.checkedIcon = R.drawable.ic_checked;
        option.uncheckedIcon = R.drawable.ic_unchecked;
        return option;
    }

    /**
     * The first button dismisses the dialog and, for action "back", finishes the activity. The
     * second button only dismisses it. Any exception from show is swallowed.
     */
    public void showExitDialog(String action) {
        if (getActivity() == null && isVisible()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
        View view = getLayoutInflater().inflate(R.layout.dialog_discard_changes, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ("back".equals(action)) {
                    getActivity().finish();
                }
            }
        });

        view.findViewById(R.id.btn_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
        }
        // After showing, the window attributes are copied and the width set to match the parent
        // and the height to wrap content, so the dialog spans the screen width.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

}
