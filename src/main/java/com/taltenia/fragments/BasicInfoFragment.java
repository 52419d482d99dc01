/*
 * Lets a user edit a listing's basic details: owner and business name, GST number, founding year,
 * WhatsApp number, up to two sub-categories, up to four phone numbers and weekly opening hours.
 * onCreate reads the fragment arguments, and onViewCreated wires the views before it fetches the
 * listing with getSubListing and fills the fields through populateFields. Text watchers, list
 * edits and timing changes keep the save button's enabled state in step with unsaved edits, using
 * checkChanges and the shared dataChanged flag. On save, validateInputs runs first, then
 * saveListing writes every value into listingDetails.basicInfo and sends it with updateListing.
 * Sub-category suggestions come from a catalogue parsed by CategoryLoadTask and matched by
 * categoryFilter, which reaches CategoryAutoCompleteAdapter through filterHandler.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.listing.Business;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.model.ServiceCategory;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.CategoryStore;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomWeeklyTimingsView;

import api.ApiCallback;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ProductListResponse;
import account.ResponseParser;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the timings listener so that edits in timingsView reach onTimingChanged;
 * populateFields registers this fragment when it loads the saved hours.
 */
public class BasicInfoFragment extends BaseFragment implements CustomWeeklyTimingsView.OnTimingChangeListener {

    private AppCompatEditText ownerNameInput;
    private AppCompatEditText businessNameInput;
    private AppCompatEditText gstInput;
    private AppCompatEditText yearInput;
    private AppCompatEditText whatsappInput;
    private AutoCompleteTextView subCategoryInput;
    private CustomWeeklyTimingsView timingsView;
    private AppCompatEditText phoneInput;
    private ImageView businessNameInfoIcon;
    private ImageView phoneInfoIcon;
    private CustomFontTextView businessNameError;
    private CustomFontTextView gstError;
    private CustomFontTextView labelTitle;
    private CustomFontTextView labelOwnerName;
    private CustomFontTextView labelBusinessName;
    private CustomFontTextView labelGstNumber;
    private CustomFontTextView labelPhoneNumbers;
    private CustomFontTextView phoneError;
    private CardView saveButton;
    private ProgressDialog progressDialog;
    /**
     * Stays -1 unless the arguments carry EXTRA_LINQ_ID. The same id is used for the load request,
     * the update request, loadMarker and the analytics event.
     */
    private int listingId = -1;
    private ProgressBar progressBar;
    private RecyclerView subCategoryList;
    private RecyclerView phoneList;
    private NestedScrollView scrollView;
    private FloatingActionButton subCategoryAddButton;
    private FloatingActionButton phoneAddButton;
    /**
     * Full sub-category catalogue. CategoryLoadTask clears and refills it on a background thread,
     * and filterCategories reads it when building suggestions.
     */
    private ArrayList<ServiceCategory> categories = new ArrayList<>();
    /**
     * Chips the user has chosen, filled from the server and by picks or free text. Once it holds
     * two entries the input is disabled, which keeps it from growing further through the UI.
     */
    private ArrayList<ServiceCategory> selectedSubCategories = new ArrayList<>();
    /**
     * Confirmed phone numbers shown as chips. Numbers added through addPhoneNumber have their
     * spaces removed, and the input is disabled when the list holds exactly four.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<>();
    private SubCategoryAdapter subCategoryAdapter;
    private PhoneNumberAdapter phoneAdapter;
    private View limitHint;
    private String origin;
    private String section;
    private String option;
    private BrandPrefs.BrandCategory brandCategory;
    private CustomFontTextView subCategoryError;
    /**
     * Starts as an empty object so that checkChanges can compare against it before the load
     * finishes. A successful load replaces it, and saveListing writes the edited values into this
     * same object's basicInfo.
     */
    private ListingDetails listingDetails = new ListingDetails();
    private CustomFontTextView ownerNameError;
    /**
     * Set to true by any list edit or timing change and never cleared. checkChanges and the
     * empty-input watchers fall back to it, so the save button stays enabled after a chip edit
     * even when all text fields match the saved values.
     */
    private boolean dataChanged = false;
    /**
     * Upper bound in pixels for the suggestion dropdown, computed as 140dp in onCreate.
     */
    private int maxDropDownHeight;
    // 230: categories loaded, 231: loading failed, 232: loading started
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 230:
                    progressBar.setVisibility(View.GONE);
                    break;
                case 231:
                    progressBar.setVisibility(View.GONE);
                    break;
                case 232:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
            // Returning false lets Handler.handleMessage run afterwards, and its default does
            // nothing.
            return false;
        }
    });
    private CategoryAutoCompleteAdapter categoryAdapter;
    /**
     * Returned by CategoryAutoCompleteAdapter.getFilter, so the AutoCompleteTextView runs it as
     * the user types. performFiltering runs on the filter's worker thread and publishResults on
     * the UI thread.
     */
    private Filter categoryFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Decides the text written into the field when a suggestion is chosen: the
            // sub-category name rather than the object's toString.
            if (resultValue instanceof ServiceCategory) {
                ServiceCategory category = (ServiceCategory) resultValue;
                return category.subCategory;
            }
            return super.convertResultToString(resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty constraint yields an empty list, so clearing the field empties the
            // suggestions instead of listing the whole catalogue.
            if (TextUtils.isEmpty(constraint)) {
                FilterResults results = new FilterResults();
                results.values = new ArrayList<>();
                results.count = 0;
                return results;
            }
            // Trimming lets padded input still match. For example, " sal" becomes "sal" and then
            // matches "Salon" case-insensitively.
            String query = constraint.toString().trim();
            // call filter and send message

            ArrayList<ServiceCategory> filteredCategories = filterCategories(query);
            FilterResults results = new FilterResults();
            results.values = filteredCategories;
            results.count = filteredCategories.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Skips the update once the fragment is no longer visible, so results that arrive late
            // do not touch a hidden dropdown.
            if (!isVisible()) {
                return;
            }
            // Results are handed to filterHandler, which resizes the dropdown and only then swaps
            // the adapter's items.
            Message uiMessage = new Message();
            uiMessage.obj = results.values;
            filterHandler.sendMessage(uiMessage);
        }
    };
    private Handler filterHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Object obj = msg.obj;
            if (obj != null && obj instanceof ArrayList) {
                ArrayList<ServiceCategory> filteredCategories = (ArrayList<ServiceCategory>) obj;
                int[] location = new int[2];
                subCategoryInput.getLocationOnScreen(location);
                // The dropdown is 40dp per result, capped at maxDropDownHeight. At a density of 2,
                // 40dp is 80px and the cap is 280px, so 2 results give 160px while 5 results would
                // give 400px and are clamped to 280px.
                int min = Math.min(maxDropDownHeight, filteredCategories.size() * AppUtils.dpToPx(40.0F, getContext()));
                subCategoryInput.setDropDownHeight(min);
                categoryAdapter.updateResults(filteredCategories);
            }
            return false;
        }
    });

    /**
     * An index of -1, or one past the end, appends; an index within range inserts before that
     * position. For example, "98 765 43210" is stored as "9876543210". The method then clears the
     * input and re-applies the four-number limit.
     */
    private void addPhoneNumber(int index, String phone) {
        phone = phone.trim().replaceAll(" ", "");
        if (index != -1 && index < phoneNumbers.size()) {
            phoneNumbers.add(index, phone);
        } else {
            phoneNumbers.add(phone);
        }
        dataChanged = true;
        setSaveEnabled(true);
        phoneAdapter.refresh();
        // Clearing the text fires the phone watcher, which hides the add button and sets the save
        // state from dataChanged, which is already true at this point.
        phoneInput.setText(null);
        updatePhoneInputEnabled();
    }


    /**
     * Binds every view field and attaches all listeners. onViewCreated calls this before
     * checkChanges and loadListing because both of them read these fields. Label text comes from
     * string resources parsed as HTML.
     */
    private void initViews(View v) {
        businessNameError = (CustomFontTextView) v.findViewById(R.id.business_name_error);
        gstError = (CustomFontTextView) v.findViewById(R.id.gst_error);
        phoneError = (CustomFontTextView) v.findViewById(R.id.phone_error);
        ownerNameError = (CustomFontTextView) v.findViewById(R.id.owner_name_error);
        subCategoryError = (CustomFontTextView) v.findViewById(R.id.sub_category_error);
        yearError = (CustomFontTextView) v.findViewById(R.id.year_error);
        whatsappError = (CustomFontTextView) v.findViewById(R.id.whatsapp_error);
        scrollView = (NestedScrollView) v.findViewById(R.id.scrollView);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        ownerNameInput = (AppCompatEditText) v.findViewById(R.id.owner_name_input);
        businessNameInput = (AppCompatEditText) v.findViewById(R.id.business_name_input);
        subCategoryInput = (AutoCompleteTextView) v.findViewById(R.id.sub_category_input);
        phoneInput = (AppCompatEditText) v.findViewById(R.id.phone_input);
        gstInput = (AppCompatEditText) v.findViewById(R.id.gst_input);
        yearInput = (AppCompatEditText) v.findViewById(R.id.year_input);
        whatsappInput = (AppCompatEditText) v.findViewById(R.id.whatsapp_input);
        CustomFontTextView headerText = (CustomFontTextView) v.findViewById(R.id.header_text);

        labelTitle = (CustomFontTextView) v.findViewById(R.id.label_title);
        labelTitle.setText(HtmlCompat.fromHtml(this.getString(R.string.label_basic_info), HtmlCompat.FROM_HTML_MODE_COMPACT));
        labelOwnerName = (CustomFontTextView) v.findViewById(R.id.label_owner_name);
        labelOwnerName.setText(HtmlCompat.fromHtml(this.getString(R.string.label_owner_name), HtmlCompat.FROM_HTML_MODE_COMPACT));
        labelBusinessName = (CustomFontTextView) v.findViewById(R.id.label_business_name);
        labelBusinessName.setText(HtmlCompat.fromHtml(this.getString(R.string.label_business_name), HtmlCompat.FROM_HTML_MODE_COMPACT));
        labelGstNumber = (CustomFontTextView) v.findViewById(R.id.label_gst_number);
        labelGstNumber.setText(HtmlCompat.fromHtml(this.getString(R.string.label_gst_nnmber), HtmlCompat.FROM_HTML_MODE_COMPACT));
        CustomFontTextView labelSubCategories = (CustomFontTextView) v.findViewById(R.id.label_sub_categories);
        CustomFontTextView labelTimings = (CustomFontTextView) v.findViewById(R.id.label_timings);
        labelPhoneNumbers = (CustomFontTextView) v.findViewById(R.id.label_phone_numbers);
        labelPhoneNumbers.setText(HtmlCompat.fromHtml(this.getString(R.string.label_phone_numbers), HtmlCompat.FROM_HTML_MODE_COMPACT));
        timingsView = (CustomWeeklyTimingsView) v.findViewById(R.id.weekly_hours);
        businessNameInfoIcon = (ImageView) v.findViewById(R.id.business_name_info_icon);
        phoneInfoIcon = (ImageView) v.findViewById(R.id.phone_info_icon);
        subCategoryList = (RecyclerView) v.findViewById(R.id.sub_category_list);
        phoneList = (RecyclerView) v.findViewById(R.id.phone_list);
        subCategoryAddButton = (FloatingActionButton) v.findViewById(R.id.category_add_button);
        phoneAddButton = (FloatingActionButton) v.findViewById(R.id.phone_add_button);
        saveButton = (CardView) v.findViewById(R.id.save_button);
        // The request is sent only if every rule in validateInputs passes; otherwise the first
        // failing field shows its error.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    saveListing(listingId);
                }
            }
        });
        // The button starts disabled; checkChanges in onViewCreated then sets its real state.
        setSaveEnabled(false);
        setupSubCategory(v);
        setupPhone(v);
        setupOwnerName();
        attachBusinessNameWatcher();
        setupYear();
        setupWhatsapp();
        setupGst();
    }

    /**
     * Compares each text field with its saved value in basicInfo and enables save at the first
     * difference. A missing key counts as a change only when the input is non-empty, and the
     * business name is trimmed before that emptiness check. For example, a saved businessName of
     * "Shop" against input "Shop " differs, because the comparison is an untrimmed equals. If
     * nothing differs, the save state falls back to dataChanged.
     */
    private boolean checkChanges() {
        // With no listing object there is nothing to compare against, so every state counts as
        // changed.
        if (listingDetails == null) {
            setSaveEnabled(true);
            return true;
        }
        JSONException ex;
        // A JSONException from getString stops the remaining checks; the stack trace is printed
        // and the dataChanged fallback below applies.
        try {
            if (ownerNameInput.getText() != null) {
                if (listingDetails.basicInfo.has("businessOwnerName")) {
                    String savedOwnerName = listingDetails.basicInfo.getString("businessOwnerName");
                    if (!savedOwnerName.equals(ownerNameInput.getText().toString())) {
                        setSaveEnabled(true);
                        return true;
                    }
                } else if (ownerNameInput.getText().toString().length() > 0) {
                    setSaveEnabled(true);
                    return true;
                }
            }
            if (businessNameInput.getText() != null) {
                if (listingDetails.basicInfo.has("businessName")) {
                    if (!listingDetails.basicInfo.getString("businessName").equals(businessNameInput.getText().toString())) {
                        setSaveEnabled(true);
                        return true;
                    }
                } else if (businessNameInput.getText().toString().trim().length() > 0) {
                    setSaveEnabled(true);
                    return true;
                }
            }
            if (gstInput.getText() != null) {
                if (listingDetails.basicInfo.has("gstNumber")) {
                    String gst = listingDetails.basicInfo.getString("gstNumber");
                    if (!gst.equals(gstInput.getText().toString())) {
                        setSaveEnabled(true);
                        return true;
                    }
                } else if (gstInput.getText().toString().length() > 0) {
                    setSaveEnabled(true);
                    return true;
                }
            }
            if (yearInput.getText() != null) {
                if (listingDetails.basicInfo.has("establishYear")) {
                    if (!listingDetails.basicInfo.getString("establishYear").equals(yearInput.getText().toString())) {
                        setSaveEnabled(true);
                        return true;
                    }
                } else if (yearInput.getText().toString().length() > 0) {
                    setSaveEnabled(true);
                    return true;
                }
            }
            if (whatsappInput.getText() != null) {
                if (listingDetails.basicInfo.has("whatsapp")) {
                    if (!listingDetails.basicInfo.getString("whatsapp").equals(whatsappInput.getText().toString())) {
                        setSaveEnabled(true);
                        return true;
                    }
                } else if (whatsappInput.getText().toString().length() > 0) {
                    setSaveEnabled(true);
                    return true;
                }
            }
        } catch (JSONException e) {
            ex = e;
            ex.printStackTrace();
        }
        setSaveEnabled(dataChanged);
        return false;
    }

    /**
     * Bound in initViews together with the other error labels.
     */
    private CustomFontTextView yearError;
    private CustomFontTextView whatsappError;

    private void attachBusinessNameWatcher() {

        // Each keystroke hides the business-name error shown by validateInputs, and save is
        // re-evaluated once the edit is applied.
        businessNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                businessNameError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChanges();
            }
        });
    }

    /**
     * Sets up the chip list, the autocomplete field with its add button, and the info and
     * limit-hint taps.
     */
    private void setupSubCategory(View v) {

        subCategoryAdapter = new SubCategoryAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        subCategoryList.setLayoutManager(linearLayoutManager);
        subCategoryList.setNestedScrollingEnabled(false);
        subCategoryList.setHasFixedSize(false);
        subCategoryList.setAdapter(subCategoryAdapter);
        categoryAdapter = new CategoryAutoCompleteAdapter(getContext());
        subCategoryInput.setAdapter(categoryAdapter);
        // AutoCompleteTextView treats a threshold at or below zero as one character, so filtering
        // starts with the first typed character.
        subCategoryInput.setThreshold(0);
        subCategoryInput.setDropDownHorizontalOffset(0);
        subCategoryInput.setDropDownVerticalOffset(0);
        subCategoryInput.setOnItemClickListener((parent, view, position, id) -> {
            onSubCategorySelected(parent, view, position, id);
        });
        subCategoryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                subCategoryError.setVisibility(View.GONE);
                // Typed but unadded sub-category text counts as a pending change, because
                // saveListing also sends it. An empty field hides the add button and restores the
                // save state from dataChanged.
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    setSaveEnabled(dataChanged);
                    subCategoryAddButton.hide();
                } else {
                    subCategoryAddButton.show();
                    setSaveEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Hidden at the start because the field is empty; the watcher shows the button once text
        // appears.
        subCategoryAddButton.hide();

        subCategoryAddButton.setOnClickListener(v1 -> onAddSubCategory(v1));
        limitHint = v.findViewById(R.id.limit_hint);
        // The hint only produces a toast while the input is disabled at the two-chip limit.
        limitHint.setOnClickListener(v1 -> onSubCategoryClicked(v1));
        businessNameInfoIcon.setOnClickListener(v1 -> onBusinessInfoClick(v1));
    }

    /**
     * Sets up the phone input watcher, the chip list of numbers and the add button.
     */
    private void setupPhone(View v) {

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phoneError.setVisibility(View.GONE);
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    phoneAddButton.hide();
                    setSaveEnabled(dataChanged);
                } else {
                    phoneAddButton.show();
                    setSaveEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneAdapter = new PhoneNumberAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        phoneList.setLayoutManager(linearLayoutManager);
        phoneList.setNestedScrollingEnabled(false);
        phoneList.setHasFixedSize(false);
        phoneList.setAdapter(phoneAdapter);
        phoneAddButton.hide();

        phoneAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty input is simply cleared. Non-empty text must pass isTenOrElevenDigits;
                // if it does not, a toast is shown and the text stays so the user can correct it.
                if (phoneInput.getText() != null && !TextUtils.isEmpty(phoneInput.getText())) {
                    dataChanged = true;
                    setSaveEnabled(true);
                    String phone = phoneInput.getText().toString();
                    if (TextUtils.isEmpty(phone)) {

                    } else {
                        // Validation sees the raw text; spaces are stripped only afterwards,
                        // inside addPhoneNumber.
                        if (!AppUtils.isTenOrElevenDigits(String.valueOf(phoneInput.getText()))) {
                            AppUtils.showToast(getActivity(), getString(R.string.error_invalid_phone_number));
                            return;
                        }
                        addPhoneNumber(-1, phone);
                    }
                } else {
                    phoneInput.setText(null);
                }
            }
        });
        phoneInfoIcon.setOnClickListener(v12 -> onPhoneInfoClick(v12));
    }

    /**
     * Limits the year to four numeric characters; validateInputs still requires isFourDigits
     * before saving.
     */
    private void setupYear() {
        yearInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        yearInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        yearInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                yearError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChanges();
            }
        });
    }

    /**
     * Caps GST input at 15 characters with capital letters; validateInputs checks the value with
     * isValidGstin.
     */
    private void setupGst() {
        gstInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        gstInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_DATETIME | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        gstInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                gstError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChanges();
            }
        });
    }

    /**
     * The owner name has no filter. The watcher only clears its error and re-checks for changes.
     */
    private void setupOwnerName() {

        ownerNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ownerNameError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChanges();
            }
        });
    }

    /**
     * Caps the WhatsApp number at 10 numeric characters, the same length that isTenDigits checks
     * in validateInputs.
     */
    private void setupWhatsapp() {
        whatsappInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        whatsappInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        whatsappInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                whatsappError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChanges();
            }
        });
    }

    /**
     * Does nothing while no view is attached. The button's enabled flag also serves as the
     * unsaved-changes marker that handleBack reads.
     */
    private void setSaveEnabled(boolean save) {
        if (!isViewAttached()) {
            return;
        }
        if (save) {
            saveButton.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorOrange)));
            saveButton.setEnabled(true);
        } else {
            saveButton.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorButtonDisabled)));
            saveButton.setEnabled(false);
        }
    }

    /**
     * Requests only the basic-info section of the listing. A status of 0 replaces listingDetails
     * and fills the fields; any other outcome is only logged, and the dialog is dismissed in both
     * callbacks.
     */
    private void loadListing() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        // Because the dialog is cancelable, the user can dismiss it while the request is still
        // running; the callbacks below still run afterwards.
        progressDialog.setCancelable(true);
        {
            // The dialog was assigned just above, so this check always passes.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        SubSectionRequest listingRequest = new SubSectionRequest(listingId);
        listingRequest.basicInfo = true;
        AppController.getApiClient().getSubListing(listingRequest, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String text) {

                // The key passed to ResponseParser selects the response type; status 0 counts as
                // success here, as it does in the save callback.
                BaseResponse response = ResponseParser.parse("GetSubListingParam", text);
                if (response.status == 0) {
                    listingDetails = (ListingDetails) response;
                    populateFields(listingDetails);
                } else {
                    Logger.log("fatal", "error : " + text);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing that field's
     * error and scrolling towards it. The GST number, year and WhatsApp number are optional and
     * fail only when they are non-empty and invalid.
     */
    private boolean validateInputs() {
        if (businessNameInput.getText() == null || TextUtils.isEmpty(businessNameInput.getText().toString().trim())) {
            businessNameError.setVisibility(View.VISIBLE);
            businessNameError.setText(getString(R.string.error_business_name_cannot_be_blank));
            scrollView.smoothScrollTo(0, businessNameInput.getBottom());
            return false;
        }
        if (TextUtils.isEmpty(ownerNameInput.getText())) {
            ownerNameError.setVisibility(View.VISIBLE);
            ownerNameError.setText(getString(R.string.error_owner_name_cannot_be_blank));
            scrollView.smoothScrollTo(0, ownerNameInput.getBottom());
            return false;
        }
        // The double negation reduces to "non-empty and invalid". For example, an empty GST
        // passes, while "ABC" shows the GST error and stops validation.
        if (!(!TextUtils.isEmpty(gstInput.getText()) && AppUtils.isValidGstin(gstInput.getText() != null ? gstInput.getText().toString() : ""))) {
            if (!TextUtils.isEmpty(gstInput.getText())) {
                gstError.setVisibility(View.VISIBLE);
                gstError.setText(getString(R.string.error_invalid_gst));
                scrollView.smoothScrollTo(0, gstInput.getBottom());
                return false;
            }
        }
        if (!(!TextUtils.isEmpty(yearInput.getText()) && AppUtils.isFourDigits(yearInput.getText() != null ? yearInput.getText().toString() : ""))) {
            if (!TextUtils.isEmpty(yearInput.getText())) {
                yearError.setVisibility(View.VISIBLE);
                yearError.setText(getString(R.string.error_invalid_year));
                scrollView.smoothScrollTo(0, yearInput.getBottom());
                return false;
            }
        }
        if (!(!TextUtils.isEmpty(whatsappInput.getText()) && AppUtils.isTenDigits(whatsappInput.getText() != null ? whatsappInput.getText().toString() : ""))) {
            if (!TextUtils.isEmpty(whatsappInput.getText())) {
                whatsappError.setVisibility(View.VISIBLE);
                whatsappError.setText(getString(R.string.error_invalid_whatsapp));
                scrollView.smoothScrollTo(0, whatsappInput.getBottom());
                return false;
            }
        }
        // Either a chip or pending text in the field satisfies this rule, since saveListing sends
        // pending text as an extra sub-category.
        if (TextUtils.isEmpty(subCategoryInput.getText()) && selectedSubCategories.isEmpty()) {
            subCategoryError.setVisibility(View.VISIBLE);
            subCategoryError.setText(getString(R.string.error_sub_cat_empty));
            scrollView.smoothScrollTo(0, subCategoryInput.getBottom());
            return false;
        }
        // Fails when there is neither a chip nor typed text, or when the typed text is not 10 or
        // 11 digits. The message shown depends on whether the input is empty.
        if ((TextUtils.isEmpty(phoneInput.getText()) && phoneNumbers.isEmpty()) || (!TextUtils.isEmpty(phoneInput.getText()) && !AppUtils.isTenOrElevenDigits(phoneInput.getText().toString()))) {
            phoneError.setVisibility(View.VISIBLE);
            phoneError.setText(getString(TextUtils.isEmpty(phoneInput.getText()) ? R.string.error_owner_phone_cannot_be_blank : R.string.error_invalid_phone_number));
            scrollView.smoothScrollTo(0, phoneInput.getBottom());
            return false;
        }
        return true;
    }

    /**
     * The position indexes the adapter's filtered items, not the catalogue. A pick already present
     * according to contains only produces a toast, but the field is cleared and the form is marked
     * dirty in both cases.
     */
    private void onSubCategorySelected(AdapterView<?> parent, View view, int position, long id) {

        AppUtils.hideKeyboard(getContext(), subCategoryInput);
        try {
            int correctPosition = position;
            ServiceCategory filteredCategory = categoryAdapter.items.get(correctPosition);
            Logger.log("fatal", "Subacategory : " + filteredCategory.subCategory);
            if (!selectedSubCategories.contains(filteredCategory)) {
                selectedSubCategories.add(filteredCategory);
                // The second chip disables further input.
                if (selectedSubCategories.size() >= 2) {
                    subCategoryInput.setEnabled(false);
                }
                subCategoryAdapter.refresh();
            } else {
                AppUtils.showToast(getActivity(), getString(R.string.error_subcat_duplicate));
            }
            subCategoryInput.setText(null);
            dataChanged = true;
            setSaveEnabled(true);
            updateSubCategoryState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the trimmed typed text as a new category with id -1, the same id saveListing gives
     * pending text. Blank input only produces a toast.
     */
    private void onAddSubCategory(View view) {
        if (TextUtils.isEmpty(subCategoryInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.error_enter_sub_category));
            return;
        }
        try {
            ServiceCategory category = new ServiceCategory(-1, subCategoryInput.getText().toString().trim());
            selectedSubCategories.add(category);
            if (selectedSubCategories.size() >= 2) {
                subCategoryInput.setEnabled(false);
            }
            subCategoryAdapter.refresh();
            subCategoryInput.setText(null);
            dataChanged = true;
            setSaveEnabled(true);
            updateSubCategoryState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes 2 as the format argument of the limit message, matching the two-chip cap used
     * elsewhere.
     */
    private void onSubCategoryClicked(View view) {
        if (!subCategoryInput.isEnabled()) {
            AppUtils.showToast(getActivity(), getString(R.string.error_subcat_limit_reached, 2));
        }
    }

    /**
     * Both info popups receive origin, which onCreate defaults to "Board".
     */
    private void onBusinessInfoClick(View v) {
        DialogHelper.showInfoPopupWithTwoLines(getContext(), origin);
    }

    private void onPhoneInfoClick(View v) {
        DialogHelper.showInfoPopupWithThreeLines(getContext(), origin);
    }

    /**
     * The back arrow goes through the same unsaved-changes check as handleBack.
     */
    private void onBackClick(View view) {
        handleBack();
    }


    /**
     * The listingId parameter shadows the field. Every non-null text field is written into
     * listingDetails.basicInfo, so the loaded object is changed in place before it is sent.
     */
    private void saveListing(int listingId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
        UpdateListingRequest listingRequest = new UpdateListingRequest();
        listingRequest.setListingId(listingId);
        {
            if (listingDetails == null) {
                listingDetails = new ListingDetails();
            }
            // Marks the basic section as filled on the object whose basicInfo is about to be sent.
            listingDetails.basicFilled = true;
            try {
                if (ownerNameInput.getText() != null) {
                    listingDetails.basicInfo.put("businessOwnerName", ownerNameInput.getText().toString());
                }
                if (businessNameInput.getText() != null) {
                    listingDetails.basicInfo.put("businessName", businessNameInput.getText().toString().trim());
                }
                if (gstInput.getText() != null) {
                    listingDetails.basicInfo.put("gstNumber", gstInput.getText().toString());
                }
                if (yearInput.getText() != null) {
                    listingDetails.basicInfo.put("establishYear", yearInput.getText().toString());
                }
                if (whatsappInput.getText() != null) {
                    listingDetails.basicInfo.put("whatsapp", whatsappInput.getText().toString());
                }

                JSONArray phoneNumbersArray = new JSONArray();
                for (String phoneNumber : phoneNumbers) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("number", phoneNumber);
                    phoneNumbersArray.put(jsonObject);
                }
                // Pending phone text is appended as typed, without the space stripping that
                // addPhoneNumber applies. For example, chips ["9876543210"] plus input
                // "0112345678" send two number objects.
                if (!(phoneInput.getText() == null || TextUtils.isEmpty(phoneInput.getText()))) {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("number", phoneInput.getText().toString());
                    phoneNumbersArray.put(jsonObject2);
                }
                // Phone numbers, sub-categories and hours are put only when non-empty, so a key
                // already loaded into basicInfo keeps its earlier value otherwise.
                if (phoneNumbersArray.length() > 0) {
                    listingDetails.basicInfo.put("phoneNumbers", phoneNumbersArray);
                }

                JSONArray subCategoriesArray = new JSONArray();
                for (ServiceCategory category : selectedSubCategories) {
                    subCategoriesArray.put(category.toJson());
                }
                if (!(subCategoryInput.getText() == null || TextUtils.isEmpty(subCategoryInput.getText()))) {
                    // Pending sub-category text is sent untrimmed with id -1.
                    subCategoriesArray.put(new ServiceCategory(-1, subCategoryInput.getText().toString()).toJson());
                }
                if (subCategoriesArray.length() > 0) {
                    listingDetails.basicInfo.put("shopSubCat", subCategoriesArray);
                }

                JSONArray timings = timingsView.getTimings();
                if (timings.length() > 0) {
                    listingDetails.basicInfo.put("operatingHours", timings);
                }

                // A JSONException skips the remaining puts and this call, yet the update request
                // below is still sent.
                listingRequest.setBasicInfo(listingDetails.basicInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppController.getApiClient().updateListing(listingRequest, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String text) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                // On status 0 the code refreshes the marker and logs analytics. Then, only if the
                // fragment is still visible, it rebuilds a Business from the saved basicInfo,
                // posts a Choice holding hasNameAndOwner and EDIT_BASIC, closes the activity and
                // shows a success toast.
                BaseResponse response = ResponseParser.parse("CreateListingParam", text);
                if (response.status == 0) {
                    Logger.log("fatal", "success : " + text);
                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, "" + listingId, option);
                    if (getActivity() != null && isVisible()) {
                        Business business = new Business();
                        business.readFromJson(listingDetails.basicInfo);
                        EventBus.getDefault().post(new Choice(business.hasNameAndOwner(), ActionType.EDIT_BASIC));
                        getActivity().finish();
                        AppUtils.showToast(getContext(), getString(R.string.listing_save_success));
                    }
                } else {
                    Logger.log("fatal", "error : " + text);
                    if (isVisible()) {
                        AppUtils.showToast(getContext(), getString(R.string.error_cannot_save_listing));
                    }
                }
            }

            @Override
            public void onError(BaseResponse response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                Logger.log("fatal", "error : " + response);
                if (isVisible()) {
                    AppUtils.showToast(getContext(), getString(R.string.error_cannot_save_listing));
                }
            }
        });
    }

    /**
     * Locks the input at exactly four numbers and unlocks it for any other count, for example
     * after a chip is removed.
     */
    private void updatePhoneInputEnabled() {
        if (phoneNumbers.size() == 4) {
            phoneInput.setEnabled(false);
        } else {
            phoneInput.setEnabled(true);
        }
    }

    @Override
    public void onTimingChanged() {
        if (!isViewAttached()) {
            return;
        }
        dataChanged = true;
        setSaveEnabled(true);
    }

    /**
     * Two or more chips hide the keyboard, disable the field and show limitHint; fewer re-enable
     * the field and hide the hint.
     */
    private void updateSubCategoryState() {
        if (selectedSubCategories != null && selectedSubCategories.size() >= 2) {
            AppUtils.hideKeyboard(getActivity(), subCategoryInput);
            subCategoryInput.setEnabled(false);
            limitHint.setVisibility(View.VISIBLE);
        } else {
            subCategoryInput.setEnabled(true);
            limitHint.setVisibility(View.GONE);
        }
    }

    /**
     * Missing keys default to "", so those fields are cleared. Numbers and sub-categories are
     * appended to the current lists without clearing them first. The setText calls fire the text
     * watchers, and checkChanges then finds the fields equal to the saved values, so the save
     * state follows dataChanged.
     */
    private void populateFields(ListingDetails listingDetails) {
        if (listingDetails == null) {
            return;
        }
        String businessName = listingDetails.basicInfo.optString("businessName", "");
        String businessOwnerName = listingDetails.basicInfo.optString("businessOwnerName", "");
        String gstNumber = listingDetails.basicInfo.optString("gstNumber", "");
        String shopEstablishYear = listingDetails.basicInfo.optString("establishYear", "");
        String whatsappNumber = listingDetails.basicInfo.optString("whatsapp", "");
        JSONArray phoneNumbersArray = listingDetails.basicInfo.optJSONArray("phoneNumbers");
        String famousFor = listingDetails.basicInfo.optString("famousFor", "");
        int s = 0;
        // Entries with an empty "number" are skipped, and entries that are not objects are printed
        // and skipped.
        for (int i = 0; phoneNumbersArray != null && i < phoneNumbersArray.length(); i++) {
            try {
                String phoneNumber = phoneNumbersArray.getJSONObject(i).optString("number", "");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    phoneNumbers.add(phoneNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray subCategoriesArray = listingDetails.basicInfo.optJSONArray("shopSubCat");
        // Walks shopSubCat with the counter s; an entry that fails to parse is printed and
        // skipped.
        while (true) {
            int j = s;
            if (subCategoriesArray == null || j >= subCategoriesArray.length()) {
                break;
            }
            try {
                ServiceCategory category = new ServiceCategory(subCategoriesArray.getJSONObject(j));
                selectedSubCategories.add(category);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            s = j + 1;
        }
        // Applies the two-chip lock to loaded data; the adapters are refreshed only after all
        // fields are set.
        if (selectedSubCategories.size() >= 2) {
            subCategoryInput.setEnabled(false);
        }
        businessNameInput.setText(businessName);
        ownerNameInput.setText(businessOwnerName);
        gstInput.setText(gstNumber);
        yearInput.setText(shopEstablishYear);
        whatsappInput.setText(whatsappNumber);
        phoneAdapter.refresh();
        subCategoryAdapter.refresh();
        // Passes this fragment as the listener, so later timing edits call onTimingChanged.
        timingsView.loadTimings(listingDetails.basicInfo.optJSONArray("operatingHours"), this);
    }

    /**
     * An enabled save button means unsaved edits, so the user is asked through the exit dialog;
     * otherwise the activity closes straight away.
     */
    public void handleBack() {

        if (getActivity() == null && isVisible()) {
            return;
        }
        if (!saveButton.isEnabled()) {
            getActivity().finish();
        } else {
            showExitDialog("back");
        }
    }

    /**
     * Matches case-insensitive substrings in two passes, listing the user's brand category first.
     * With query "cut" and brand id 3, "Hair cut" (brand 3) is listed before "Wood cutting" (brand
     * 5). brandCategory is assigned in onViewCreated.
     */
    ArrayList<ServiceCategory> filterCategories(String query) {
        query = query.toLowerCase();
        ArrayList<ServiceCategory> filteredCategories = new ArrayList<>();

        for (ServiceCategory category : categories) {
            if (category != null && category.subCategory != null && brandCategory.id == category.brandCatId) {
                if (category.subCategory.toLowerCase().contains(query)) {
                    filteredCategories.add(category);
                }
            }
        }

        for (ServiceCategory category : categories) {
            if (category != null && category.subCategory != null && brandCategory.id != category.brandCatId) {
                if (category.subCategory.toLowerCase().contains(query)) {
                    filteredCategories.add(category);
                }
            }
        }

        return filteredCategories;
    }

    /**
     * Parses the cached category JSON from CategoryStore off the main thread and replaces the
     * catalogue on success. Progress is reported to uiHandler before and after parsing.
     */
    private class CategoryLoadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            uiHandler.sendEmptyMessage(232);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            BaseResponse response = ResponseParser.parse("GetCategoryParam", CategoryStore.getCategoryJson());
            Logger.logFatal("status : " + response.status);
            if (response.status == 0) {
                ProductListResponse productListResponse = (ProductListResponse) response;
                categories.clear();
                categories.addAll(productListResponse.products);
                Logger.logFatal("Categories :" + categories.size());
                uiHandler.sendEmptyMessage(230);
            } else {
                uiHandler.sendEmptyMessage(231);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Reads the arguments with defaults: listingId -1, origin "Board", section from EDIT_BASIC and
     * option "auto". An empty string also falls back to the default. The method also converts the
     * dropdown cap to pixels and logs the screen view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        maxDropDownHeight = AppUtils.dpToPx(140.0F, getActivity());
        if (getArguments() != null) {
            listingId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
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
            section = ActionType.EDIT_BASIC.getValue();
        }


        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }

        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Basic Info Screen");
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_basic_info, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // initViews must run first because checkChanges and loadListing read the bound views and
        // adapters.
        initViews(v);
        // Before the load, basicInfo is empty and the fields are blank, so this ends at the
        // dataChanged fallback and leaves save disabled.
        checkChanges();
        loadListing();
        v.findViewById(R.id.back).setOnClickListener(v12 -> onBackClick(v12));
        // brandCategory is set before the catalogue task starts, and filterCategories reads it to
        // order suggestions.
        brandCategory = BrandPrefs.BrandCategory.fromId(AppController.getBrandPrefs().getBrandCategoryId());
        new CategoryLoadTask().execute();
    }

    /**
     * Shows a proceed/cancel dialog. Proceed closes the activity only for the "back" action;
     * cancel only dismisses the dialog.
     */
    public void showExitDialog(final String action) {
        if (getActivity() == null && isVisible()) {
            return;
        }
        final View layout = getLayoutInflater().inflate(R.layout.layout_exit_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        {
            builder.setView(layout);
            builder.setCancelable(true);
        }
        final AlertDialog alert = builder.create();
        layout.findViewById(R.id.btn_proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                {
                    alert.dismiss();
                    if ("back".equals(action)) {
                        getActivity().finish();
                    }
                }
            }
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        // A failure to show the dialog is swallowed.
        try {
            alert.show();
        } catch (Exception e) {
        }
        // The window attributes are set after show so the dialog spans the full width and wraps
        // its height.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alert.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Keeps its own items list rather than the backing list given to ArrayAdapter, which stays
     * empty. getItem, getCount, getPosition and getView all read items, and getFilter returns
     * categoryFilter.
     */
    public class CategoryAutoCompleteAdapter extends ArrayAdapter<ServiceCategory> {

        Context context;
        ArrayList<ServiceCategory> items = new ArrayList<>();

        public CategoryAutoCompleteAdapter(Context context) {
            super(context, R.layout.layout_sub_category, new ArrayList<ServiceCategory>());
            this.context = context;
        }

        @Override
        public ServiceCategory getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getPosition(ServiceCategory item) {
            return items.indexOf(item);
        }

        /**
         * Copies the results into items, so later changes to the passed list do not alter what is
         * shown.
         */
        public void updateResults(ArrayList<ServiceCategory> result) {
            items.clear();
            items.addAll(result);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Filter getFilter() {
            return categoryFilter;
        }

        /**
         * Reuses convertView when one is supplied and inflates a row only when none is.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_sub_category,
                        parent, false);

            }
            ServiceCategory category = items.get(position);
            TextView label = ((TextView) convertView.findViewById(R.id.sub_category_label));
            label.setText(category.subCategory);
            return convertView;
        }
    }

    /**
     * Renders phoneNumbers directly, so callers must call refresh after every change to that list.
     */
    public class PhoneNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return phoneNumbers == null ? 0 : phoneNumbers.size();
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhoneNumberViewHolder viewHolder = (PhoneNumberViewHolder) holder;
            viewHolder.numberText.setText(phoneNumbers.get(position));

            viewHolder.removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the number at the bound position, then refresh rebinds every row so
                    // the positions match the list again.
                    String remove = phoneNumbers.remove(position);
                    refresh();
                    dataChanged = true;
                    setSaveEnabled(true);
                    updatePhoneInputEnabled();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both chip adapters inflate the same row layout, with a label and a remove icon.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_categories, parent, false);
            return new PhoneNumberViewHolder(itemView);
        }

        class PhoneNumberViewHolder extends RecyclerView.ViewHolder {

            private ImageView removeIcon;
            private CustomFontTextView numberText;

            PhoneNumberViewHolder(View v) {
                super(v);
                numberText = ((CustomFontTextView) v.findViewById(R.id.label));
                removeIcon = (ImageView) v.findViewById(R.id.remove_icon);
            }
        }
    }

    /**
     * Renders selectedSubCategories as removable chips, showing at most two.
     */
    public class SubCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The count is the smaller of the list size and 2. For example, 3 selected entries
            // display as 2 rows.
            int mCount = 0;
            if (selectedSubCategories.size() < 2) {
                mCount = selectedSubCategories.size();
            } else {
                mCount = 2;
            }
            return selectedSubCategories == null ? 0 : mCount;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SubCategoryViewHolder viewHolder = (SubCategoryViewHolder) holder;
            viewHolder.labelText.setText(selectedSubCategories.get(position).subCategory);

            viewHolder.removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // After removal the field is re-enabled below two chips;
                    // updateSubCategoryState then applies the same rule again and also toggles
                    // limitHint.
                    ServiceCategory remove = selectedSubCategories.remove(position);
                    if (selectedSubCategories.size() < 2) {
                        subCategoryInput.setEnabled(true);
                    } else {
                        subCategoryInput.setEnabled(false);
                    }
                    refresh();
                    dataChanged = true;
                    setSaveEnabled(true);
                    updateSubCategoryState();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_categories, parent, false);
            return new SubCategoryViewHolder(itemView);
        }

        class SubCategoryViewHolder extends RecyclerView.ViewHolder {

            private ImageView removeIcon;
            private CustomFontTextView labelText;

            SubCategoryViewHolder(View v) {
                super(v);
                labelText = ((CustomFontTextView) v.findViewById(R.id.label));
                removeIcon = (ImageView) v.findViewById(R.id.remove_icon);
            }
        }
    }
}
