/*
 * Collects a business address in a form, fills it from geocoding results that the host activity
 * pushes in, and on confirm writes the chosen values into BrandPrefs before navigating to the
 * details step. Typing in the area field schedules a debounced marketplace search on a background
 * task. Its results fill the drop-down adapter, and stale or cancelled results are dropped.
 * Geocoded country, state, city, sublocality, address and pincode are kept in fields, so confirm
 * can fall back to them when the matching input is empty. Language changes arrive through a
 * LiveData title on an activity-scoped view model and relabel the header, hints and button.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.LocationSelectorActivityNew2;
import com.i2e1.taltenia.activities.SetLocationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.GeocodeResult;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.Marketplace;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.ServerPaths;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.LocationEventViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.database.LocalDataStore;
import api.ApiCallback.ResultListener;
import api.request.SearchRequest;
import account.BaseResponse;
import account.ItemListResponse;
import account.ResponseParser;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * isViewAttached, used by several public methods below, is inherited from BaseFragment.
 */
public class AddBusinessAddressBottomSheetFragment extends BaseFragment {

    private TextView headerText, subtitleText;
    private AutoCompleteTextView placeSearchInput;
    private CustomFontTextView setLocationButton;
    /**
     * Last geocoded parts, written by onGeocodeResult. Each starts empty and is replaced only when
     * a non-null result arrives.
     */
    private String country = "", state = "", city = "", subLocality = "", addressText = "", pincode = "";
    private EditText pincodeInput;
    private EditText cityInput;
    private EditText addressInput;
    private EditText landmarkInput;
    private SelectionViewModel searchViewModel;
    private CardView confirmCard;
    private TextInputLayout landmarkLayout,addressLayout,searchLayout,cityLayout,pincodeLayout;
    /**
     * Coordinates saved on confirm; validateInputs refuses to continue while this is null.
     * onAttach sets it to the default location unless the host is LocationSelectorActivityNew2, in
     * which case it is assigned from outside through this public field.
     */
    public LatLng location;
    private LocationEventViewModel locationViewModel;
    private LanguageViewModel languageViewModel;
    private MarketPlaceAdapter placeAdapter;
    private MarketPlaceSearchTask searchTask;
    /**
     * Written by onPostExecute for each visible completed search, before the staleness check, so
     * it can hold a query whose results were ignored.
     */
    private String lastSearchQuery;
    /**
     * Upper bound in pixels for the suggestion drop-down: 140dp, converted once in onCreate.
     */
    private int maxDropDownHeight;
    /**
     * Makes the missing-details toast in updateHeader appear at most once per fragment instance.
     */
    private boolean hintShown = false;
    /**
     * Set in onAttach. bindViews reads it to show the location button, because onAttach normally
     * runs before the button view exists.
     */
    private boolean isLocationSelectorHost = false;

    /**
     * Joins sublocality and city with a comma and skips empty parts. For example, "Block B, Sector
     * 5" and city "CityA" give "Block B, Sector 5, CityA"; an empty sublocality gives "CityA";
     * both empty give "".
     */
    private String getFullAddress() {
        String fullAddress = subLocality;
        if (!TextUtils.isEmpty(city)) {
            if (!TextUtils.isEmpty(fullAddress)) fullAddress += ", ";
            fullAddress += city;
        }
        return fullAddress;
    }

    /**
     * One search per instance, since an AsyncTask can execute only once, so startSearch creates a
     * new task each time. Items gathered in results are handed to the adapter in onPostExecute.
     */
    private class MarketPlaceSearchTask extends AsyncTask<String, Void, BaseResponse> {
        ArrayList<Marketplace> results = new ArrayList<>();
        private String query;
        /**
         * Read in onPostExecute, so a result that arrives after cancelSearch is ignored even if
         * the framework still delivers it.
         */
        private boolean cancelSearch = false;
        private Call<String> apiCall;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Stops the network call, marks the task for onPostExecute, and cancels the AsyncTask so
         * that an unfinished task ends in onCancelled rather than onPostExecute.
         */
        protected void cancelSearch() {
            cancelSearch = true;
            if (apiCall != null) {
                apiCall.cancel();
                apiCall = null;
            }
            cancel(true);
        }

        @Override
        protected BaseResponse doInBackground(String... params) {
            if (AddBusinessAddressBottomSheetFragment.this == null) return null;
            if (params == null || params.length == 0) {
                query = "";
                return null;
            }
            query = params[0].trim();
            if (apiCall != null) {
                apiCall.cancel();
            }
            apiCall = null;
            final BaseResponse[] results1 = new BaseResponse[1];
            SearchRequest request = new SearchRequest(query);
            apiCall = AppController.getApiClient().searchMarketPlaces(request, new ResultListener() {

                @Override
                public void onSuccess(String response) {
                    // Status 0 marks success; only then is the response cast to ItemListResponse
                    // and its items appended. Any other status leaves results as they were.
                    BaseResponse bs = ResponseParser.parse("ElasticMarketPlaceParam", response);
                    results1[0] = bs;
                    if (bs.status == 0) {
                        ItemListResponse mresponse = (ItemListResponse) bs;
                        if (mresponse.items.size() > 0) {
                            results.addAll(mresponse.items);
                        }
                    }
                }

                @Override
                public void onError(BaseResponse e) {
                    // The error is only stored. results stays empty, so onPostExecute would clear
                    // the drop-down list.
                    results1[0] = e;
                }
            });
            return results1[0];
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            // Skips all view work when the fragment is detached or not visible.
            if(getActivity()==null || !AddBusinessAddressBottomSheetFragment.this.isVisible()){
                return;
            }
            AddBusinessAddressBottomSheetFragment.this.lastSearchQuery = query;
            try {
                if(getActivity()==null){
                    return;
                }
                // Ignore results that no longer match the typed text or were cancelled
                if (AddBusinessAddressBottomSheetFragment.this == null || !query.equalsIgnoreCase(placeSearchInput.getText() == null ? "" : placeSearchInput.getText().toString().trim()) || cancelSearch) {
                    return;
                }

                int[] editTextPos = new int[2];
                placeSearchInput.getLocationOnScreen(editTextPos);
                // Each row is budgeted at 40dp. For example, 3 results want 120dp and fit under
                // the 140dp cap, while 5 want 200dp and are held to 140dp, so the remaining rows
                // scroll.
                int desiredHeight = results.size() * AppUtils.dpToPx(40f, AddBusinessAddressBottomSheetFragment.this.getContext());
                int maxHeight = Math.min(maxDropDownHeight, desiredHeight);
                placeSearchInput.setDropDownHeight(maxHeight);
                placeAdapter.replaceItems(results);

            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Keeps its own items list. getItem, getPosition, getCount and getView all read it, while the
     * superclass is given only a fresh empty list.
     */
    public class MarketPlaceAdapter extends ArrayAdapter<Marketplace> {
        ArrayList<Marketplace> items = new ArrayList<>();
        Context context;

        public MarketPlaceAdapter(Context context) {
            super(context, R.layout.list_item_place_search, new ArrayList<Marketplace>());
            this.context = context;
        }

        @Override
        public Marketplace getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getPosition(Marketplace item) {
            return items.indexOf(item);
        }

        /**
         * Copies the entries into items, so later changes to the caller's list do not reach the
         * adapter. notifyDataSetChanged then redraws the drop-down.
         */
        public void replaceItems(ArrayList<Marketplace> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given. Each row shows the marketplace followed by
            // its city, separated by a comma.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_place_search, parent, false);
            }
            Marketplace marketplace = items.get(position);
            CustomFontTextView txtPlaceSearchLocation = convertView.findViewById(R.id.txtPlaceSearchLocation);
            txtPlaceSearchLocation.setText(marketplace.marketplace + ", " + marketplace.city);
            return convertView;
        }
    }

    /**
     * Checks address, area, city, pincode and location in that order and stops at the first
     * failure. A failure shows a toast and, except for location, focuses the field and opens the
     * keyboard.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(addressInput.getText().toString().trim())) {
            AppUtils.showToast(getContext(), getString(R.string.txtPleaseEnterYourAddress));
            addressInput.requestFocus();
            AppUtils.showKeyboard(getContext(), addressInput);
            return false;
        }

        if (TextUtils.isEmpty(placeSearchInput.getText().toString().trim())) {
            AppUtils.showToast(getContext(), getString(R.string.txtPleaseEnterYourBusinessArea));
            placeSearchInput.requestFocus();
            AppUtils.showKeyboard(getContext(), placeSearchInput);
            return false;
        }

        // City and pincode pass when either the field has text or a geocoded value exists,
        // matching the fallback that onConfirmClicked uses.
        if (TextUtils.isEmpty(cityInput.getText().toString().trim()) && TextUtils.isEmpty(city)) {
            AppUtils.showToast(getContext(), getString(R.string.txtPleaseEnterYourCity));
            cityInput.requestFocus();
            AppUtils.showKeyboard(getContext(), cityInput);
            return false;
        }

        if (TextUtils.isEmpty(pincodeInput.getText().toString().trim()) && TextUtils.isEmpty(pincode)) {
            AppUtils.showToast(getContext(), getString(R.string.txtPleaseEnterYourPincode));
            pincodeInput.requestFocus();
            AppUtils.showKeyboard(getContext(), pincodeInput);
            return false;
        }

        // Location has no input field, so this check only shows the toast.
        if (location == null) {
            AppUtils.showToast(getContext(), getString(R.string.txtPleaseSelectYourLocation));
            return false;
        }

        return true;
    }

    /**
     * Each focus handler passes its layout, field and hint pair to updateHint. The address, city
     * and pincode handlers below follow the same pattern.
     */
    private void onLandmarkFocusChanged(View v, boolean hasFocus) {
        updateHint(landmarkLayout,landmarkInput, R.string.txtLandmarkHint, R.string.txtLandmarkHint2, hasFocus);
    }
    private void onAddressFocusChanged(View v, boolean hasFocus) {
        updateHint(addressLayout,addressInput, R.string.txtEtHintShopAddress, R.string.txtEtHintShopAddress2, hasFocus);
    }

    private void onCityFocusChanged(View v, boolean hasFocus) {
        updateHint(cityLayout,cityInput, R.string.txtCity, R.string.txtEtHintCity, hasFocus);
    }

    private void onPincodeFocusChanged(View v, boolean hasFocus) {
        updateHint(pincodeLayout,pincodeInput, R.string.txtPincodeLabel, R.string.txtEtHintPincode, hasFocus);
    }

    /**
     * Starts the picker with the host activity's startActivityForResult and request code 234. The
     * result is therefore delivered to the activity, not to this fragment. Origin and location
     * state come from the activity-scoped LocationEventViewModel.
     */
    private void openLocationPicker(View v) {
        Intent intent = new Intent(getActivity(), SetLocationActivity.class);
        intent.putExtra("EXTRA_SHOW_OTHER_OPTIONS", true);
        intent.putExtra("EXTRA_ORIGIN", locationViewModel.getOrigin());
        intent.putExtra("EXTRA_OPTION", "search");
        intent.putExtra("EXTRA_LINQ_ID", locationViewModel.getLocationState());
        getActivity().startActivityForResult(intent, 234);
    }

    /**
     * Does nothing when validation fails. Otherwise it records a confirm event, writes each
     * address part to BrandPrefs, and navigates to the details step.
     */
    private void onConfirmClicked(View v) {

        if (validateInputs()) {

            // The record carries the event name "confirm_location" in its city and country and the
            // origin in its address. That city value is then used as the analytics event name.
            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(locationViewModel.getOrigin());
            locationRecord.setCity("confirm_location");
            locationRecord.setCountry("confirm_location");
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
            HashMap<String, String> params = new HashMap<>();
            params.put("Origin", locationRecord.getAddress());
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);

            // Country is only logged here; state and sublocality are stored as geocoded.
            BrandPrefs prefs = BrandPrefs.getInstance(AppController.getInstance());
            Logger.logFatal("Selected country " + country);
            prefs.setState(state);
            Logger.logFatal("Selected state " + state);
            // A typed city wins over the geocoded one, and the same holds for pincode below. The
            // address works the same way: typed text wins over the geocoded addressText.
            if (TextUtils.isEmpty(cityInput.getText().toString().trim())) {
                prefs.setCity(city);
                Logger.logFatal("Selected city " + city);
            } else {
                prefs.setCity(cityInput.getText().toString().trim());
                Logger.logFatal("Selected city " + cityInput.getText().toString().trim());
            }
            prefs.setSublocality(subLocality);
            Logger.logFatal("Selected sublocality " + subLocality);

            // Area text is stored as typed. The else branch joins subLocality and BrandPrefs'
            // database provider value with a comma, so "Block B" and "X" give "Block B, X", and an
            // empty sublocality gives just "X".
            String getMarketPlaceText = placeSearchInput.getText().toString().trim();
            if (!TextUtils.isEmpty(getMarketPlaceText)) {
                prefs.setMarketPlace(getMarketPlaceText);
            } else {
                String complete = subLocality;
                String district = AppController.getBrandPrefs().getDatabaseProvider();
                if (!TextUtils.isEmpty(district)) {
                    if (!TextUtils.isEmpty(complete))
                        complete += ", ";
                    complete += district;
                }
                prefs.setMarketPlace(complete);
                getMarketPlaceText = complete;
            }
            Logger.logFatal("Selected getMarketPlaceText " + getMarketPlaceText);
            prefs.setAddress(!TextUtils.isEmpty(addressInput.getText().toString().trim()) ? addressInput.getText().toString().trim() : addressText);
            Logger.logFatal("Selected address " + (!TextUtils.isEmpty(addressInput.getText().toString().trim()) ? addressInput.getText().toString().trim() : addressText));
            if (TextUtils.isEmpty(pincodeInput.getText().toString().trim())) {
                prefs.setPincode(pincode);
                Logger.logFatal("Selected pincode " + pincode);
            } else {
                prefs.setPincode(pincodeInput.getText().toString().trim());
                Logger.logFatal("Selected pincode " + pincodeInput.getText().toString().trim());
            }
            // Coordinates are narrowed to float for storage, which keeps about seven significant
            // digits.
            prefs.setLatitude((float) location.latitude);
            prefs.setLongitude((float) location.longitude);
            Logger.logFatal("Selected Location " + location.latitude + ", " + location.longitude);
            // Additional details are reset to empty on every confirm. The landmark is stored
            // trimmed, or as an empty string when it is blank.
            prefs.setAdditionalDetails("");
            prefs.setShopLandmark(landmarkInput.getText()!=null&&!landmarkInput.getText().toString().trim().isEmpty()?landmarkInput.getText().toString().trim():"");
            Logger.logFatal("Selected landmark "+(landmarkInput.getText()!=null&&!landmarkInput.getText().toString().trim().isEmpty()?landmarkInput.getText().toString().trim():""));

            // Navigation runs only while the fragment still has a view.
            if (getView() != null) {
                Navigation.findNavController(getView()).navigate(R.id.actionAddAddressFormToAddDetails);
            }
        }
    }

    /**
     * Reads the tapped entry from the adapter's own list. setSearchEnabled(false) disables the
     * field and cancels any in-flight search so its results cannot replace the list. The field is
     * then filled with marketplace and city, and the cursor is placed at the end.
     */
    private void onPlaceItemClicked(AdapterView<?> parent, View view, int position, long id) {
        Marketplace marketplace = placeAdapter.items.get(position);
        AppUtils.hideKeyboard(getContext(), placeSearchInput);
        setSearchEnabled(false);
        placeSearchInput.setText(null);
        placeSearchInput.setText(marketplace.marketplace + ", " + marketplace.city);
        placeSearchInput.setSelection(placeSearchInput.length());
        Logger.log("fatalText", "MarketPlace : " + marketplace.marketplace + ", " + marketplace.city);
    }

    /**
     * On focus, moves the cursor to the end of the text, then refreshes the area hint for the new
     * focus state.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        Logger.log("fatalText", "etPlaceSearch focus : " + hasFocus);
        if (hasFocus) {
            Logger.log("fatalText", "focusingHeight etPlaceSearch focus");
            placeSearchInput.setSelection(placeSearchInput.length());
        }
        updateHint(searchLayout,placeSearchInput, R.string.txtEtHintFirstName, R.string.txtEtHintFirstName2, hasFocus);
    }

    /**
     * When map is false, the header shows the full address or the default title. When it is true,
     * it also shows a one-time toast and prompts for whatever is missing. Returns early if views
     * are not bound yet.
     */
    public void updateHeader(boolean map) {
        if(headerText ==null){
            return;
        }
        String fullAddress = getFullAddress();
        if (!map) {
            if (TextUtils.isEmpty(fullAddress)) {
                headerText.setText(R.string.txtAddYourDetails);
            } else {
                headerText.setText(fullAddress);
            }
            return;
        }

        if (!hintShown) {
            hintShown = true;
            AppUtils.showToast(getContext(), getString(R.string.txtPleaseEnterMissingDetails));
        }

        // With no geocoded address, the header asks for an address when the address field is
        // empty, and for missing details otherwise.
        if (TextUtils.isEmpty(fullAddress)) {
            if (TextUtils.isEmpty(addressInput.getText())) {
                headerText.setText(R.string.txtEnterAddress);
            } else {
                headerText.setText(R.string.txtEnterMissingDetails);
            }
        } else {
            headerText.setText(fullAddress);
        }
    }

    /**
     * Receives the shared title value. "PageLanguageChanged" relabels the form and reports
     * "completed"; any other value is forwarded as it is. In both cases the current language and
     * "LocationSelector" are sent to the view model's items.
     */
    private Observer<String> pageLanguageObserver = new Observer<String>() {

        @Override
        public void onChanged(String state) {
            Logger.logFatal("AddAddressBottomSheetFragment getPageLangLiveData state : "+state+" page lang : "+languageViewModel.getLanguage());
            if ("PageLanguageChanged".equals(state)) {
                onLanguageChanged();
                searchViewModel.setItems(new String[]{"completed", languageViewModel.getLanguage(), "LocationSelector"});
            } else searchViewModel.setItems(new String[]{state, languageViewModel.getLanguage(), "LocationSelector"});
        }

    };

    /**
     * Runs only while the view is attached. It flips the view model's language, builds a context
     * with that locale, and hands it to setLabels, so texts are read in the new language without
     * recreating the fragment.
     */
    private void onLanguageChanged() {
        if (isViewAttached()) {
            Logger.logFatal("Observed language change");
            languageViewModel.toggleLanguage();
            LanguageSetting languageSetting = new LanguageSetting();
            languageSetting.languageCode = languageViewModel.getLanguage();
            Context localeContext = LocaleHelper.applyLocale(getContext(), languageSetting);
            setLabels(localeContext);
        }
    }

    /**
     * Disabling also cancels the running search task. Enabling only turns the field back on.
     */
    private void setSearchEnabled(boolean enabled) {
        placeSearchInput.setEnabled(enabled);
        if (!enabled) {
            if (searchTask != null) {
                searchTask.cancelSearch();
            }
        }
    }

    /**
     * Sets the header, the inactive hint variants, the button and the subtitle from the given
     * locale context. It then attaches the text and focus listeners that keep each hint matched to
     * focus and content.
     */
    private void setLabels(Context localeContext) {
        headerText.setText(localeContext.getString(R.string.txtAddYourDetails));
        addressLayout.setHint(localeContext.getString(R.string.txtEtHintShopAddress2));
        searchLayout.setHint(localeContext.getString(R.string.txtEtHintFirstName2));
        landmarkLayout.setHint(localeContext.getString(R.string.txtLandmarkHint2));
        cityLayout.setHint(localeContext.getString(R.string.txtEtHintCity));
        pincodeLayout.setHint(localeContext.getString(R.string.txtEtHintPincode));
        setLocationButton.setText(localeContext.getString(R.string.txtChooseLocation));
        subtitleText.setText(localeContext.getString(R.string.txtDetailsAddressHint));

        // The text watchers refresh hints on every edit, so a field filled in code, as
        // onGeocodeResult does, switches to its normal hint even without focus.
        landmarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateHint(landmarkLayout,landmarkInput, R.string.txtLandmarkHint, R.string.txtLandmarkHint2, landmarkInput.isFocused());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateHint(addressLayout,addressInput, R.string.txtEtHintShopAddress, R.string.txtEtHintShopAddress2, addressInput.isFocused());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateHint(cityLayout,cityInput, R.string.txtCity, R.string.txtEtHintCity, cityInput.isFocused());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pincodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateHint(pincodeLayout,pincodeInput, R.string.txtPincodeLabel, R.string.txtEtHintPincode, pincodeInput.isFocused());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        landmarkInput.setOnFocusChangeListener((v, hasFocus) -> onLandmarkFocusChanged(v, hasFocus));
        addressInput.setOnFocusChangeListener((v, hasFocus) -> onAddressFocusChanged(v, hasFocus));
        cityInput.setOnFocusChangeListener((v, hasFocus) -> onCityFocusChanged(v, hasFocus));
        pincodeInput.setOnFocusChangeListener((v, hasFocus) -> onPincodeFocusChanged(v, hasFocus));
    }

    /**
     * Registers this fragment as the host's bottomSheet when the host is
     * LocationSelectorActivityNew2. Any other host gets the app's default location, so
     * validateInputs can pass without a picker.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.log("fatal", "onAttach " + setLocationButton);
        if (context instanceof LocationSelectorActivityNew2) {
            ((LocationSelectorActivityNew2) context).bottomSheet = this;
            isLocationSelectorHost = true;

            // Only true when views were bound before this attach. On a first attach, bindViews
            // shows the button instead.
            if (setLocationButton != null) {
                setLocationButton.setVisibility(View.VISIBLE);
            }
        } else {
            location = AppController.getDefaultLocation();
        }
    }

    /**
     * Computes the drop-down cap in pixels for the current display and reports the screen to
     * analytics.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        maxDropDownHeight = AppUtils.dpToPx(140f, getActivity());
        AppUtils.dpToPx(50f, getActivity());
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Add Business Address");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_business_address, container, false);
    }

    private void setupExtras(View view) {
    }

    /**
     * Detaches the language observer from the activity-scoped title LiveData.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchViewModel.getTitle().removeObserver(pageLanguageObserver);
    }

    /**
     * The view models must exist before the views are bound and labelled. Location and search
     * models are shared with the activity, while the language model belongs to this fragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        locationViewModel = new ViewModelProvider(requireActivity()).get(LocationEventViewModel.class);
        languageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        languageViewModel.loadLanguage();
        searchViewModel = new ViewModelProvider(requireActivity()).get(SelectionViewModel.class);

        bindViews(view);
        setupExtras(view);
        Logger.log("fatalText","onViewCreated");
        // Prefills the area field from the last saved marketplace. Setting the text schedules the
        // debounced search, which startSearch runs only if the fragment is visible by then.
        String defaultMarketPlace = BrandPrefs.getInstance(AppController.getInstance()).getMarketPlace();
        if(defaultMarketPlace!=null&& !defaultMarketPlace.trim().isEmpty()){
            placeSearchInput.setText(defaultMarketPlace.trim());
        }
        // setLabels uses the bound views and the prefilled text, so it runs after bindViews.
        setLabels(requireContext());
        placeSearchInput.setSelection(placeSearchInput.length());
        // Setting "init" before observing means the observer's first delivery forwards "init" with
        // the current language once the view lifecycle is active.
        searchViewModel.setTitle("init");
        searchViewModel.getTitle().observe(getViewLifecycleOwner(), pageLanguageObserver);
    }

    /**
     * Older overload, which also registers with LocationSelectorActivityNew2. It does not set
     * isLocationSelectorHost or the default location; only the Context overload does.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        Logger.log("fatal", "onAttach " + activity);
        if (activity instanceof LocationSelectorActivityNew2) {
            ((LocationSelectorActivityNew2) activity).bottomSheet = this;
        }
    }

    /**
     * Finds every view, wires the click, focus and text listeners, and attaches the suggestion
     * adapter to the area field.
     */
    private void bindViews(View view) {
        headerText = view.findViewById(R.id.txtMainHeading);

        Marketplace marketplace = null;
        if (getArguments() != null) {
            marketplace = getArguments().getParcelable("extra_market_place");
        }

        setLocationButton = view.findViewById(R.id.loc_btn_set_location);

        if (isLocationSelectorHost) {
            setLocationButton.setVisibility(View.VISIBLE);
        }

        setLocationButton.setOnClickListener(this::openLocationPicker);

        subtitleText = view.findViewById(R.id.txtDetailsAddressHint);

        confirmCard = view.findViewById(R.id.btnAddAllDetailsBtn);
        confirmCard.setOnClickListener(this::onConfirmClicked);

        pincodeInput = view.findViewById(R.id.etPincode);
        cityInput = view.findViewById(R.id.etCity);
        addressInput = view.findViewById(R.id.etShopAddress);
        landmarkInput = view.findViewById(R.id.etLandmark);
        addressLayout = view.findViewById(R.id.til_shop_address);
        searchLayout = view.findViewById(R.id.til_place_search);
        landmarkLayout = view.findViewById(R.id.til_landmark);
        cityLayout = view.findViewById(R.id.til_city);
        pincodeLayout = view.findViewById(R.id.til_pincode);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        placeSearchInput = view.findViewById(R.id.etPlaceSearch);
        placeAdapter = new MarketPlaceAdapter(getContext());
        placeSearchInput.setAdapter(placeAdapter);
        // Threshold 0 lets the drop-down show with any amount of text, including none.
        placeSearchInput.setThreshold(0);
        placeSearchInput.setDropDownHorizontalOffset(0);
        placeSearchInput.setDropDownVerticalOffset(0);
        // Turns off the framework's saved state for this field, so its text is not restored on its
        // own.
        placeSearchInput.setSaveEnabled(false);
        placeSearchInput.addTextChangedListener(new TextWatcher() {
            // Created on the UI thread, so pending searches run there too. pendingSearch is
            // replaced on each change.
            private final android.os.Handler handler = new android.os.Handler();
            private Runnable pendingSearch;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Drops the search scheduled by the previous change. For example, typing "a" then
                // "b" quickly posts "a", removes it when "b" arrives, and leaves only "ab" to run.
                handler.removeCallbacks(pendingSearch);
                if (s != null && s.length() != 0) ;
                updateHint(searchLayout,placeSearchInput, R.string.txtEtHintFirstName, R.string.txtEtHintFirstName2, placeSearchInput.isFocused());
            }

            // Cancels any earlier task before starting a new one. A search starts only while the
            // fragment is visible, the query is non-empty and a network is connected.
            private void startSearch(final String query) {
                if (!AddBusinessAddressBottomSheetFragment.this.isVisible()) return;
                if (searchTask != null) searchTask.cancelSearch();
                if (!TextUtils.isEmpty(query) && query.length() >= 1 && ServerPaths.isNetworkConnected(AppController.getInstance())) {

                    searchTask = new MarketPlaceSearchTask();
                    searchTask.execute(query);
                }
            }

            // Debounced: the search starts 300 ms after the last change
            @Override
            public void afterTextChanged(final Editable s) {
                // The query is captured when the change happens, so the delayed runnable searches
                // that exact trimmed text.
                final String query = s != null ? s.toString().trim() : "";
                pendingSearch = () -> {
                    startSearch(query);
                };
                handler.postDelayed(pendingSearch, 300);
            }
        });

        placeSearchInput.setOnItemClickListener((parent, view1, position, id) -> {
            onPlaceItemClicked(parent, view1, position, id);
        });

        placeSearchInput.setOnFocusChangeListener((v, hasFocus) -> {

            onSearchFocusChanged(v, hasFocus);
        });
        // Enables the field; this is the only place where searching is switched on.
        setSearchEnabled(true);
        view.findViewById(R.id.mainScrollView).requestFocus();
    }

    /**
     * Uses the inactive hint only when the field is unfocused and empty. For example, focusing an
     * empty city field gives txtCity, while leaving it empty gives txtEtHintCity.
     */
    private void updateHint(TextInputLayout layout, EditText et, int hintNormal, int hintInactive, boolean hasFocus) {
        String hint = (!hasFocus && (et.getText() == null || et.getText().length() <= 0))
                ? getString(hintInactive)
                : getString(hintNormal);

        layout.setHint(hint);
    }

    /**
     * Guards expandForm and collapseForm, so repeated calls in the same direction are no-ops.
     */
    private boolean isExpanded = false;

    /**
     * Shows the header in map mode the first time after a collapse.
     */
    public void expandForm(int anchorY) {
        if (isExpanded) return;
        isExpanded = true;
        updateHeader(true);
    }

    public void focusAddressInput() {
        if (!isViewAttached()) return;
        if (addressInput != null) {
            addressInput.requestFocus();
            AppUtils.showKeyboard(getContext(), addressInput);
            addressInput.setSelection(addressInput.length());
        }
    }

    public void setHeaderText(String text) {
        if (headerText == null) return;
        headerText.setText(text);
    }
    /**
     * Restores the plain header and removes focus from the address and landmark fields. Unlike the
     * other public methods, it does not check for bound views.
     */
    public void collapseForm() {
        if (!isExpanded) return;
        isExpanded = false;
        updateHeader(false);

        addressInput.clearFocus();
        landmarkInput.clearFocus();
    }
    /**
     * Enables the confirm card, then copies the geocoded parts into the fields and inputs. Both
     * adminAreas and subLocalities are read at indexes 0 and 1, so each needs at least two
     * entries, which may be empty.
     */
    public void onGeocodeResult(GeocodeResult geocodeResult, boolean appendCityState, boolean hasError) {
        if (!isViewAttached()) return;
        confirmCard.setCardBackgroundColor(AppUtils.getCompatColor(getContext(), R.color.colorPrimary));
        confirmCard.setEnabled(true);
        Logger.log("fatal", "geo code street address onPostExecute if");
        if (geocodeResult != null) {
            Logger.log("fatal", "geo code street address onPostExecute address : " + geocodeResult.formattedAddress);
            // State comes from the first admin area, and city falls back to the second admin area
            // when the result has no city.
            country = geocodeResult.country;
            state = "";
            if (!TextUtils.isEmpty(geocodeResult.adminAreas.get(0)))
                state = geocodeResult.adminAreas.get(0);
            city = "";
            if (!TextUtils.isEmpty(geocodeResult.city)) {
                city = geocodeResult.city;
            } else if (!TextUtils.isEmpty(geocodeResult.adminAreas.get(1))) {
                city = geocodeResult.adminAreas.get(1);
            }
            // The finer sublocality goes first. For example, entries "Sector 5" at index 0 and
            // "Block B" at index 1 give "Block B, Sector 5".
            subLocality = "";
            if (!TextUtils.isEmpty(geocodeResult.subLocalities.get(1)))
                subLocality += geocodeResult.subLocalities.get(1);
            if (!TextUtils.isEmpty(geocodeResult.subLocalities.get(0))) {
                if (!TextUtils.isEmpty(subLocality)) {
                    subLocality += ", ";
                }
                subLocality += geocodeResult.subLocalities.get(0);
            }
            addressText = "";
            // With appendCityState, the address becomes city and state joined by a comma, e.g.
            // "CityA, StateA", or just "StateA" when the city is empty. Otherwise the street
            // address is used, or the formatted address when there is no street address.
            if (appendCityState) {
                addressText = city;
                if(!addressText.isEmpty() && !state.isEmpty()){
                    addressText += ", ";
                }
                addressText += state;
            } else if (!TextUtils.isEmpty(geocodeResult.getStreetAddress())) {
                addressText = geocodeResult.getStreetAddress();
            } else addressText = geocodeResult.formattedAddress;
            pincode = "";
            if (!TextUtils.isEmpty(geocodeResult.postalCode))
                pincode = geocodeResult.postalCode;

            Logger.log("fatal", "geo code addressText : " + addressText);
            Logger.log("fatal", "geo code city : " + city);
            Logger.log("fatal", "geo code pincode : " + pincode);

            // Filling the inputs fires their text watchers. Putting the full address into the area
            // field also schedules a marketplace search for that text.
            addressInput.setText(addressText);
            cityInput.setText(city);
            pincodeInput.setText(pincode);
            placeSearchInput.setText(this.getFullAddress());
        } else {
            // On a null result only the text fields are cleared. country, state, city,
            // subLocality, addressText and pincode keep their previous values, and
            // onConfirmClicked falls back to those for city and pincode when the fields are empty.
            addressInput.setText("");
            pincodeInput.setText("");
            cityInput.setText("");
        }
        // hasError selects map mode in updateHeader, which shows the one-time toast and prompts
        // for missing details.
        updateHeader(hasError);
    }
}
