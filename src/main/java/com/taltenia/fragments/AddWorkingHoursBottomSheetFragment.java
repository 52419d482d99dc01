/*
 * Lets the user edit weekly operating hours and then either restarts the app flow or pushes the
 * hours to a server-side listing. The timings view is prefilled from the JSON stored in
 * BrandPrefs, and the edited JSON is written back on save and on view teardown. On save, a
 * location state of zero or less restarts StartSharingActivity. A positive state is used as a
 * listing id: the code fetches the sub-listing, merges the stored hours into its basic info, and
 * sends an update. A progress dialog stays up from the fetch until the update succeeds or an error
 * is shown. An activity-scoped SelectionViewModel title carries page-language state; the observer
 * relays it to setItems tagged "LocationSelector".
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.StartSharingActivity;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.LocationEventViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;
import com.i2e1.taltenia.viewmodel.TimingsViewModel;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomWeeklyTimingsView;

import api.ApiCallback;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Hosts the working-hours step; every network call goes through AppController.getApiClient() with
 * ApiCallback listeners.
 */
public class AddWorkingHoursBottomSheetFragment extends BaseFragment {
    private CardView saveCard;
    private CustomWeeklyTimingsView timingsView;
    private CustomFontTextView headerText;
    private CustomFontTextView hintText;

    private ProgressDialog progressDialog;
    /**
     * Fragment-scoped and created in onCreate, so it already exists when timingsListener first
     * fires from loadTimings in bindViews.
     */
    private TimingsViewModel timingsViewModel;

    /**
     * Activity-scoped, so it shares location state and origin with the other screens;
     * getLocationState() picks the branch in saveAndContinue.
     */
    private LocationEventViewModel sourceViewModel;
    private LanguageViewModel pageViewModel;
    /**
     * Activity-scoped; its title LiveData is the channel observed by pageLangObserver, and
     * setItems reports this screen's state back through it.
     */
    private SelectionViewModel flowViewModel;

    /**
     * Runs on every edit in the timings view and only records analytics; the edited values are
     * read from the view on save.
     */
    private CustomWeeklyTimingsView.OnTimingChangeListener timingsListener = new CustomWeeklyTimingsView.OnTimingChangeListener() {
        @Override
        public void onTimingChanged() {
            timingsViewModel.trackWorkHoursChanged();
        }
    };
    /**
     * Example: a state of "PageLanguageChanged" re-renders texts and reports {"completed", lang,
     * "LocationSelector"}; the "init" set just before observing is forwarded as {"init", lang,
     * "LocationSelector"}.
     */
    private Observer<String> pageLangObserver = new Observer<String>() {
        @Override
        public void onChanged(String state) {
            Logger.logFatal("AddAddressBottomSheetFragment getPageLangLiveData state : " + state +
                    " page lang : " + pageViewModel.getLanguage());
            if("PageLanguageChanged".equals(state)) {
                onLanguageChanged();
                flowViewModel.setItems(new String[]{"completed",
                        pageViewModel.getLanguage(), "LocationSelector"});
            } else {
                flowViewModel.setItems(new String[]{state, pageViewModel.getLanguage(), "LocationSelector"});
            }
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        int chevronCenterX = AppUtils.dpToPx(140.f, getActivity());
        int popUpCenterX = AppUtils.dpToPx(50.f, getActivity());
        timingsViewModel = new ViewModelProvider(this).get(TimingsViewModel.class);
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Add your brand name");

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates; views are looked up later in onViewCreated through bindViews.
        View rootView = inflater.inflate(2131558745, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BrandPrefs preferences = BrandPrefs.getInstance(AppController.getInstance());
        // Persisting here as well as on save means that leaving without saving still keeps the
        // edits for the next bindViews load.
        preferences.setOperatingHours(timingsView.getTimings().toString());
        flowViewModel.getTitle().removeObserver(pageLangObserver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // sourceViewModel must be obtained before updateTexts, which reads its origin to choose
        // the hint text.
        sourceViewModel = new ViewModelProvider(requireActivity()).get(LocationEventViewModel.class);
        pageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        pageViewModel.loadLanguage();
        flowViewModel = new ViewModelProvider(requireActivity()).get(SelectionViewModel.class);
        bindViews(view);
        setupListeners();
        timingsViewModel.trackWorkHoursLoad();
        updateTexts(requireContext());
        // Setting the title before observing makes the observer's first delivery the "init" state.
        flowViewModel.setTitle("init");
        flowViewModel.getTitle().observe(getViewLifecycleOwner(), pageLangObserver);
    }

    private void saveAndContinue() {
        BrandPrefs preferences = BrandPrefs.getInstance(AppController.getInstance());
        preferences.setOperatingHours(timingsView.getTimings().toString());


        // Zero or negative means there is no listing to update; any positive value is passed on as
        // the listing id.
        if(sourceViewModel.getLocationState() <= 0) {
            Intent intent = new Intent(getContext(), StartSharingActivity.class);
            // NEW_TASK with CLEAR_TASK drops the current back stack, so the finish() below only
            // ends this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("EXTRA_ORIGIN", sourceViewModel.getOrigin());
            startActivity(intent);
            getActivity().finish();
        } else {
            fetchSubListing(sourceViewModel.getLocationState());
        }

    }

    /**
     * The progress dialog opened here is not dismissed on the success path; createListingWithHours
     * dismisses it after the update succeeds.
     */
    private void fetchSubListing(int listId) {
        showProgress();
        SubSectionRequest obj = new SubSectionRequest(listId);
        // Requests basic info because createListingWithHours edits and resends the returned
        // basicInfo.
        obj.basicInfo = true;

        AppController.getApiClient().getSubListing(obj, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                BaseResponse response = ResponseParser.parse("GetSubListingParam", result);
                // Only status 0 continues, and the parsed response is then cast to ListingDetails
                // for the next request.
                if(response.status == 0) {
                    createListingWithHours(listId, (ListingDetails)response);
                } else {
                    Logger.log("fatal", "error : " + result);
                    showError(AppController.getInstance().getString(2131953396));
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                showError(AppController.getInstance().getString(2131953396));
            }
        });
    }

    /**
     * The toast is skipped when the view is detached, but the dialog is still dismissed; any
     * exception from dismiss is swallowed.
     */
    private void showError(String error) {
        if(isViewAttached())
            AppUtils.showToast(requireContext(), error);

        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void onSaveClick(View view) {
        timingsViewModel.trackWorkingHours(timingsView.getTimings().toString());
        saveAndContinue();
    }


    /**
     * toggleLanguage flips the language rather than setting it, so each "PageLanguageChanged"
     * delivery switches once. The texts are then rebuilt from a context localized to the new code.
     */
    private void onLanguageChanged() {
        if (!isViewAttached())
            return;

        Logger.logFatal("Observed language change");
        pageViewModel.toggleLanguage();
        LanguageSetting settings = new LanguageSetting();
        settings.languageCode = pageViewModel.getLanguage();
        updateTexts(LocaleHelper.applyLocale(getContext(), settings));
    }


    private void setupListeners() {
        saveCard.setOnClickListener(view -> onSaveClick(view));
    }

    private void updateTexts(Context context) {
        headerText.setText(HtmlCompat.fromHtml( context.getString(2131953060),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Case-insensitive match on the origin chooses between the two hint strings.
        if("SmartReplyChatHead".equalsIgnoreCase(sourceViewModel.getOrigin())) {
            hintText.setText(context.getString(2131953005));
        } else {
            hintText.setText(context.getString(2131952953));
        }


    }

    private void bindViews(View view) {
        saveCard = view.findViewById(R.id.continueCard);
        hintText = view.findViewById(R.id.continue_hint);
        timingsView = view.findViewById(R.id.timingView);
        ConstraintLayout root = view.findViewById(R.id.main_layout);
        // Disabling the view's own state saving keeps its timings from being restored over the
        // values loaded from prefs below.
        timingsView.setSaveEnabled(false);
        JSONArray timings = new JSONArray();
        // Stored hours that are empty or unparseable fall back to an empty array, so the view
        // loads with no timings.
        try{timings = new JSONArray(AppController.getBrandPrefs().getOperatingHours());} catch (Exception e){}
        timingsView.loadTimings(timings, timingsListener);
        headerText = view.findViewById(R.id.header);
    }


    private void showProgress() {
        // Creates a new dialog on each call; it is cancelable, so the user can dismiss it before
        // the request returns.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952366));
        progressDialog.setCancelable(true);

        /* starts modal popup */
        if (progressDialog != null) progressDialog.show();
    }

    private void createListingWithHours(int listId, ListingDetails listInfo) {
        BrandPrefs preferences = BrandPrefs.getInstance(AppController.getInstance());

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listId);
        try {
            // Reads back the JSON that saveAndContinue just stored. An empty array leaves the
            // listing's existing operatingHours untouched.
            JSONArray hoursArray = new JSONArray(preferences.getOperatingHours());
            if(hoursArray.length() > 0) {
                listInfo.basicInfo.put("operatingHours", hoursArray);
            }
            // If parsing throws, this is skipped and the request carries no basic info; the
            // address below is still set.
            request.setBasicInfo(listInfo.basicInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setAddress(preferences.getAddress(),
                preferences.getSublocality(), preferences.getCity(), preferences.getState(),
                preferences.getPincode(), preferences.getMarketPlace(), preferences.getLatitude(),
                preferences.getLongitude(),preferences.getAdditionalDetails(), preferences.getShopLandmark());

        AppController.getApiClient().updateListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                if(ResponseParser.parse("CreateListingParam", result).status == 0) {
                    Logger.log("fatal", "success : " + result);
                    try {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    // Runs after the dialog is dismissed. Only a failure is handled, and only
                    // while the view is still attached.
                    WebRequestUtils.loadMarkerById(listId, new WebRequestUtils.ResponseCallback() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onFailure(String error) {
                            if(!isViewAttached())
                                return;
                            showError(getString(2131953396));
                        }
                    });
                    Analytics.trackEditLocationSave(sourceViewModel.getOrigin(), ActionType.COMPLETE_LOCATION.getValue(),
                            listId + "", "");
                    // Posted right after the marker request starts, without waiting for it;
                    // subscribers receive COMPLETE_LOCATION with the origin.
                    EventBus.getDefault().post(new Choice(true, ActionType.COMPLETE_LOCATION, sourceViewModel.getOrigin()));
                } else {
                    Logger.log("fatal", "error : " + result);
                    showError(AppController.getInstance().getString(2131953396));
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                showError(AppController.getInstance().getString(2131953396));
            }
        });
    }
}
