/*
 * Shows the user's shared markers from a local table, grouped by city, and lets the user filter
 * them with a debounced search box, refresh them from the server, share the profile and open edit
 * or menu screens for a marker. On view creation the cached rows are shown first; if the cache is
 * stale a swipe refresh runs, saves the server list locally and shows it again. Every path that
 * changes the list goes through showMarkers, which calls groupByCity and then resets markerCount,
 * groupKeys and expandedGroups. The nested adapters read these fields directly. A global layout
 * listener watches for the soft keyboard and resizes a spacer view so the list can scroll above
 * it.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.activities.AddNewOutletActivity;
import com.i2e1.taltenia.activities.EditBrandInfoDetailsActivity;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.activities.LinqMenuOptionsTranslucentActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ViewStub;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import api.ApiCallback;
import api.request.SharedListRequest;
import account.BaseResponse;
import account.BusinessListResponse;
import account.ResponseParser;
import app.database.LocalDataStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteNiaFragment extends BaseFragment implements View.OnClickListener {
    private Toolbar toolbar;
    private View locationButton;
    private CustomFontTextView countText;
    private CustomFontTextView expandToggle;
    private NestedScrollView scrollView;
    private RelativeLayout profileLayout;
    private EditText searchEdit;
    private View focusView;
    private View spacer;
    private RecyclerView groupList;
    private RecyclerView linqList;
    private RelativeLayout expandLayout;
    private RelativeLayout moreLayout;
    private ImageView clearButton;
    private SwipeRefreshLayout refreshLayout;
    private ImageView profileImage;
    /**
     * City name, trimmed, mapped to that city's markers. Rebuilt by groupByCity on every
     * showMarkers call.
     */
    private HashMap<String, ArrayList<ShopInfo>> groupedMarkers;
    /**
     * Keys of groupedMarkers in the map's own iteration order. A group's adapter position is its
     * index here.
     */
    private ArrayList<String> groupKeys;
    /**
     * Adapter positions, not city names, of the groups that are currently open. It is refilled
     * with every index whenever showMarkers runs, so all groups start open.
     */
    private Set<Integer> expandedGroups = new HashSet<>();
    /**
     * Each entry is read by TimingsAdapter as at least three strings, and five when the third is
     * not "not_working": range start, range end, status, open time and close time.
     */
    ArrayList<String[]> timings = new ArrayList<>();

    /**
     * Number of markers that passed the position filter in the last groupByCity call. It drives
     * the expand toggle, the "more" layout and whether group headers can be tapped.
     */
    private int markerCount = 0;

    private MarketGroupAdapter groupAdapter;
    private TimingsAdapter timingsAdapter;
    private SharedPreferences prefs;
    private ListingViewModel viewModel;

    /**
     * Comma-joined history of the distinct search terms typed while the fragment lived. It is
     * logged once in onDestroy.
     */
    private String searchedTerms = "";
    /**
     * Rebinds the profile and reruns the current search when this one preference key changes. The
     * current search box text is passed as is, untrimmed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("LAST_SHARED_MARKER_UPDATE_TIME_2")) {
                bindProfile();
                searchMarkers(searchEdit.getText().toString());
            }
        }
    };

    /**
     * The last search started. It is kept so a newer search can cancel it before it posts stale
     * results.
     */
    private SearchMarkersTask searchTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558779, container, false);

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to this fragment, so the listing LiveData outlives view
        // recreation but not the fragment.
        viewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        bindViews(view);
        addLayoutListener(view);
        // Observed with the view lifecycle owner, so updates stop when the view is destroyed and
        // no duplicate observer piles up on recreation.
        viewModel.getListing().observe(getViewLifecycleOwner(), detailsObserver);
        prefs = getActivity().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // bindViews must run before this call, because showMarkers touches expandLayout,
        // countText, searchEdit and groupAdapter.
        showMarkers(LocalDataStore.getInstance(AppController.getInstance())
                .getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC"));
        // The cached rows are already on screen; a stale cache only adds a refresh on top. Calling
        // onRefresh directly does not show the spinner, so setRefreshing(true) is set first.
        if (!AppPreferences.getInstance(getActivity()).isSharedMarkerFresh()) {
            refreshLayout.setRefreshing(true);
            refreshListener.onRefresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow enabled in setupActionBar closes the hosting activity rather than popping a
        // back stack.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds every view, wires the adapters and listeners, and sets up the search box debounce.
     * Fields read by later callbacks are all assigned here.
     */
    private void bindViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        setupActionBar();

        scrollView = view.findViewById(R.id.scrollView);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);

        moreLayout = view.findViewById(R.id.more_layout);
        searchEdit = view.findViewById(R.id.edit_search);
        clearButton = view.findViewById(R.id.btn_clear);
        focusView = view.findViewById(R.id.view_focus_me);
        spacer = view.findViewById(R.id.spacer);
        // Giving focus to this placeholder view keeps the search box from grabbing focus, and so
        // from opening the keyboard, when the screen opens.
        focusView.requestFocus();
        profileLayout = view.findViewById(R.id.root_profile);
        expandLayout = view.findViewById(R.id.expand_layout);
        locationButton = view.findViewById(R.id.btn_add_location);
        groupList = view.findViewById(R.id.rv_market_group);
        expandToggle = view.findViewById(R.id.tv_toggle_expand);
        countText = view.findViewById(R.id.tv_location_count);
        CustomFontTextView typeText = view.findViewById(R.id.tv_profile_type);
        linqList = view.findViewById(R.id.rv_linq_list);
        profileImage = view.findViewById(R.id.iv_profile_image);

        groupList.setLayoutManager(new LinearLayoutManager(getActivity()));
        linqList.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupAdapter = new MarketGroupAdapter();
        groupList.setAdapter(groupAdapter);
        // Nested scrolling is off because both lists sit inside the NestedScrollView and must
        // scroll with it instead of on their own.
        groupList.setNestedScrollingEnabled(false);
        groupList.setHasFixedSize(false);


        timingsAdapter = new TimingsAdapter();
        linqList.setAdapter(timingsAdapter);
        linqList.setNestedScrollingEnabled(false);
        linqList.setHasFixedSize(false);


        expandToggle.setOnClickListener(v -> toggleAllGroups(v));
        locationButton.setOnClickListener(v -> onAddLocationClick(v));

        clearButton.setOnClickListener(v -> clearSearch(v));

        // Debounces search. Android calls onTextChanged before afterTextChanged. onTextChanged
        // removes the runnable posted on the previous keystroke, and afterTextChanged posts a new
        // one 300 ms out. Only a pause of 300 ms lets a search run.
        searchEdit.addTextChangedListener(new TextWatcher() {
            final Handler handler = new Handler();
            Runnable pendingRunnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable text) {
                // A null Editable is treated as an empty query. An empty query makes
                // SearchMarkersTask reload the full list.
                final String query = text != null ? text.toString().trim() : "";
                int imageRes = query.isEmpty() ? 2131231567 : 2131231310;
                clearButton.setImageResource(imageRes);
                // The runnable can fire after the view is gone, so it checks the activity and view
                // before touching the list.
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || !isViewAttached()) {
                            return;
                        }
                        searchMarkers(query);
                    }
                };
                handler.postDelayed(pendingRunnable, 300);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Commas become spaces so a typed comma cannot split an entry in the comma-joined
                // searchedTerms.
                String newSearchedValue = s.toString().replaceAll(",", " ").trim();
                if (!newSearchedValue.isEmpty()) {
                    // Skips values already recorded. Because contains is a substring test,
                    // shortening "abc" back to "ab" adds nothing.
                    if (!searchedTerms.contains(newSearchedValue)) {
                        // A value that extends the last recorded term by one character replaces
                        // that term instead of adding a new one. For example, searchedTerms "a"
                        // plus typing "b" gives old value "a", which equals searchedTerms, so it
                        // becomes "ab".
                        if (newSearchedValue.length() > 1) {
                            String oldSearchedValue = newSearchedValue.substring(0, newSearchedValue.length() - 1).trim();
                            if (searchedTerms.equals(oldSearchedValue)) {
                                searchedTerms = searchedTerms.replace(oldSearchedValue, newSearchedValue);
                            } else if (searchedTerms.startsWith(oldSearchedValue + ",")) {
                                searchedTerms = searchedTerms.replace(oldSearchedValue, newSearchedValue);
                            } else if (searchedTerms.endsWith("," + oldSearchedValue)) {
                                searchedTerms = searchedTerms.replace(oldSearchedValue, newSearchedValue);
                            } else {
                                // No earlier term matches the value minus its last character, so
                                // it is appended as a new term. For example, "ab" then a fresh "x"
                                // gives "ab,x".
                                if (!searchedTerms.isEmpty())
                                    searchedTerms += ",";
                                searchedTerms += newSearchedValue;
                            }
                        } else {
                            // One-character values are always appended as new terms, with a comma
                            // when the history is not empty.
                            if (!searchedTerms.isEmpty())
                                searchedTerms += ",";

                            searchedTerms += newSearchedValue;
                        }
                    }
                }
                // Cancels the debounce runnable from the previous keystroke. pendingRunnable is
                // null before the first afterTextChanged.
                handler.removeCallbacks(pendingRunnable);
            }
        });
    }

    /**
     * When no group is open, every group opens; otherwise, even if only one group is open, all of
     * them close.
     */
    private void toggleAllGroups(View toggle) {
        if (expandedGroups.size() == 0) {
            groupAdapter.expandAll();
        } else {
            groupAdapter.collapseAll();
        }
    }

    private void onAddLocationClick(View btnAddLocation) {

        // hasLocation comes from detailsObserver and stays false until the listing LiveData first
        // emits. Until then the popup branch is taken.
        if (hasLocation) {
            Intent intent = new Intent(getContext(), AddNewOutletActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
            getContext().startActivity(intent);
            Logger.log("fatal","location add ");

        }else {

            Logger.log("fatal","location not add ");
            DialogHelper.showPaymentOrCataloguePopup(getContext(), "map", locationMenuClick);
        }
    }

    private boolean hasLocation = false;

    /**
     * Updates hasLocation from the shop's address on each emission. It assumes shop and its
     * address are non-null.
     */
    private Observer<Shop> detailsObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shop) {
            Logger.logFatal("Details data changed " + shop);
            hasLocation = shop.getAddress().isLocationSet();
        }
    };


    /**
     * Opens the edit section of the latest active listing at the location-completion step. It is
     * passed to the popup shown when no location is set.
     */
    private View.OnClickListener locationMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.openEditSection(getContext(),
                    AppUtils.getLatestActiveListing().getListingId(),
                    ActionType.COMPLETE_LOCATION.getValue(),
                    "ORIGIN_MANAGE");
        }
    };

    /**
     * Setting null text fires the TextWatcher, which schedules an empty-query search that reloads
     * the full list.
     */
    private void clearSearch(View v) {
        searchEdit.setText(null);
    }

    /**
     * Fetches the shared list from the server, then parses it in a ParseTask. On status 0 it saves
     * the markers locally, stamps the update time and redraws from the local table. On failure it
     * only stops the spinner. On success the spinner is stopped later by syncMarkers.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            SharedListRequest request = new SharedListRequest();
            AppController.getApiClient().getSharedList(request, new ApiCallback.ResultListener() {
                @Override
                public void onSuccess(String result) {
                    ResponseParser.ParseTask parseTask = new ResponseParser.ParseTask("GetSharedListParam", result, new ResponseParser.ResponseListener() {
                        @Override
                        public void onResponse(BaseResponse response1) {
                            Logger.log("fatal", "I2e1BaseResponse : " + response1);
                            // Only a status of 0 is treated as success; the response is then cast
                            // to BusinessListResponse.
                            if (response1.status == 0) {
                                BusinessListResponse listResponse = (BusinessListResponse) response1;
                                // The list is written to the local table before it is read back,
                                // so the query below sees the fresh rows.
                                LocalDataStore.getInstance(AppController.getInstance()).saveMarkers(listResponse.businesses);
                                AppController.getAppPreferences().setSharedMarkerUpdateTime(Calendar.getInstance().getTimeInMillis());

                                // This call is what ends the refresh animation on the success
                                // path, whether loadBrand succeeds or fails.
                                syncMarkers();
                                // The server reply can arrive after the view is destroyed, so
                                // views are touched only while it is attached.
                                if (isViewAttached()) {
                                    searchEdit.setText(null);
                                    showMarkers(
                                            LocalDataStore.getInstance(AppController.getInstance())
                                                    .getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC"));
                                }
                            } else {
                                Logger.log("fatal", "error : " + response1);
                                if (isViewAttached()) {
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        }
                    });
                    parseTask.execute();

                }

                // Network or server errors only stop the spinner. The cached list stays on screen.
                @Override
                public void onError(BaseResponse response) {
                    Logger.log("fatal", "error : " + response);
                    if (isViewAttached()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });

        }
    };

    /**
     * Calls loadBrand. Either outcome only logs the result and clears the refresh spinner.
     */
    private void syncMarkers() {
        WebRequestUtils.loadBrand(new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.log("fatal", "success : " + response);
                if (isViewAttached()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Logger.log("fatal", "fail : " + errorMessage);
                if (isViewAttached()) {
                    refreshLayout.setRefreshing(false);
                }

            }
        });
    }

    /**
     * Cancels any running search before starting a new one, so at most one task is live from this
     * field. onPostExecute also checks the query, which guards against a result that was already
     * on its way.
     */
    private void searchMarkers(String query) {
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
        searchTask = new SearchMarkersTask();
        searchTask.execute(query);
    }

    /**
     * Fills the profile header from AppUtils.createDefaultListing and wires the share and
     * brand-info buttons. It runs from onResume, onHiddenChanged, preference changes and EventBus
     * events, so the header follows the latest stored listing.
     */
    private void bindProfile() {
        ShopInfo shop = AppUtils.createDefaultListing();


        ProfilePicOrNameView profilePic = profileLayout.findViewById(R.id.profile_pic_view);
        CustomFontTextView title = profileLayout.findViewById(R.id.tv_profile_title);
        CustomFontTextView subtitle = profileLayout.findViewById(R.id.tv_profile_subtitle);
        ImageView btnShareAll = profileLayout.findViewById(R.id.btn_share_all);
        ImageView btnTextAction = profileLayout.findViewById(R.id.btn_edit_maybe_text);

        // An empty image URL shows the placeholder directly. Otherwise Glide loads the URL and
        // shows the same placeholder until it finishes.
        if (!TextUtils.isEmpty(shop.getOwnerInfo().getImageUrl())) {
            Glide.with(this.profileImage.getContext())
                    .load(shop.getOwnerInfo().getImageUrl())
                    .apply(new RequestOptions().placeholder(2131231042))
                    .into(this.profileImage);
        } else {
            this.profileImage.setImageResource(2131231042);
        }

        profilePic.updateData(shop.getOwnerInfo().getLogoUrl(), shop.getName());
        title.setText(shop.getName());
        subtitle.setText(shop.getSubCategory());

        // The lambda captures the shop built on this bind; the next bindProfile replaces the
        // listener with a new one.
        btnShareAll.setOnClickListener(view -> onDirectShare(shop, view));
        btnTextAction.setOnClickListener((view) -> openBrandInfo(view));
    }

    private void openBrandInfo(View view) {
        Intent newIntent = new Intent(getActivity(), EditBrandInfoDetailsActivity.class);
        startActivity(newIntent);
    }

    private void onDirectShare(ShopInfo shopInfo, View view) {
        shareMarker(shopInfo, true);

    }

    /**
     * Builds a MediaPost that carries the listing id and name twice: as plain params and as JSON
     * extras in a LocationRecord whose address, city and country tag the share origin. It then
     * hands the post to AppUtils.shareListing. The direct flag only picks the audience.
     */
    private void shareMarker(ShopInfo shop, boolean direct) {
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "" + shop.getListingId());
        params.put("shop_name", shop.getName());
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("TalteNia");
        locationRecord.setCity("share");
        locationRecord.setCountry("share");
        // A JSONException here is only printed; the record then gets whatever keys were put before
        // the failure.
        JSONObject json = new JSONObject();
        try {
            json.put("linq_id", "" + shop.getListingId());
            json.put("shop_name", shop.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationRecord.setExtrasJson(json.toString());
        MediaPost shareRequest = new MediaPost();
        shareRequest.postId = shop.getListingId();
        shareRequest.description = "";
        shareRequest.thumbnail = null;
        shareRequest.mediaUri = null;
        shareRequest.name = "";
        if (direct) {
            shareRequest.audience = MediaPost.PostAudience.DIRECT;
        } else {
            shareRequest.audience = MediaPost.PostAudience.ALL_TYPE;
        }
        shareRequest.type = MediaPost.PostType.OTHER;
        shareRequest.params = params;
        shareRequest.media = locationRecord;
        shareRequest.location = null;
        AppUtils.shareListing(getActivity(), shareRequest);
    }

    /**
     * Single entry point for redrawing the list, used by the initial load, refresh and search
     * results. A null list is drawn as empty: count 0, expand controls hidden, and the "more"
     * layout hidden when the search box is empty.
     */
    private void showMarkers(ArrayList<ShopInfo> markers) {
        if (markers == null) {
            markers = new ArrayList<>();
        }
        // groupByCity resets markerCount as a side effect, so the checks below must come after
        // this call.
        groupedMarkers = groupByCity(markers);
        // Expand and collapse controls only make sense with more than one marker; with 0 or 1 they
        // are hidden.
        if (markerCount > 1) {
            expandLayout.setVisibility(View.VISIBLE);
        } else {
            expandLayout.setVisibility(View.GONE);
        }
        countText.setText(getString(2131952673, markerCount));
        // groupKeys and expandedGroups are replaced together so positions in the adapter and
        // indexes in the set stay in step.
        groupKeys = new ArrayList<>(groupedMarkers.keySet());
        expandedGroups.clear();
        for (int i = 0; i < groupKeys.size(); i++) {
            expandedGroups.add(i);
        }
        groupAdapter.notifyDataSetChanged();
        // The "more" layout changes only when no search is typed, so a filtered result keeps the
        // visibility set by the last unfiltered list. It needs at least 3 markers.
        if (TextUtils.isEmpty(searchEdit.getText())) {
            moreLayout.setVisibility(markerCount >= 3 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Installs the toolbar as the activity's action bar with a title and an up arrow.
     * requireNonNull throws if the activity gives no action bar after setSupportActionBar.
     */
    private void setupActionBar() {
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle(2131952374);
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar())
                .setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar())
                .setDisplayShowHomeEnabled(true);
    }

    /**
     * Filters the local markers on a background thread. It returns "zero" for an empty query,
     * which makes onPostExecute reload the full list, and "success" with markers filled otherwise.
     */
    private class SearchMarkersTask extends AsyncTask<String, Void, String> {
        ArrayList<ShopInfo> markers = new ArrayList<>();
        private boolean cancelled = false;
        private String query;

        /**
         * Sets a flag as well as calling AsyncTask.cancel, so onPostExecute can tell this task was
         * superseded.
         */
        void cancelSearch() {
            cancelled = true;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread, so it only reads the database and never touches views.
         */
        @Override
        protected String doInBackground(String... param) {
            // A null result matches neither branch in onPostExecute, so nothing is drawn.
            if (getActivity() == null || !TalteNiaFragment.this.isViewAttached()) {
                return null;
            }
            // Missing or empty input reports "zero" and leaves query empty.
            if (param == null || param.length == 0 || TextUtils.isEmpty(param[0])) {
                query = "";
                return "zero";
            }
            query = param[0].trim();
            markers.clear();
            // quotes are doubled so the search term stays inside the SQL string literal
            String escapedQuery = query.replace("'", "''");
            String sql = "select * from t_shared_marker where type in (6,1)" +
                    " and (marketPlace like '%" + escapedQuery + "%'" + " or city like '%" + escapedQuery + "%'"
                    + " or address like '%" + escapedQuery + "%' ) order by listing_id DESC";
            // Matches the query against marketPlace, city or address as a substring, newest
            // listing first.
            ArrayList<ShopInfo> tempMarkers = LocalDataStore.getInstance(AppController.getInstance()).getMarkers(sql);
            // Keeps only owner position 1, the same rule groupByCity applies. For example, rows
            // with positions 1, 2 and 1 keep the first and third.
            for (ShopInfo marker : tempMarkers) {
                if (marker.getOwnerInfo().getPosition() == 1) {
                    markers.add(marker);
                }
            }

            return "success";
        }

        /**
         * Applies the result on the main thread, only while the view is attached.
         */
        @Override
        protected void onPostExecute(String result) {
            if (TalteNiaFragment.this.isViewAttached()) {
                // An empty query reloads every marker from the table instead of showing an empty
                // filtered list.
                if ("zero".equals(result)) {
                    showMarkers(
                            LocalDataStore.getInstance(AppController.getInstance())
                                    .getMarkers("select * from t_shared_marker where type in (6,1) order by listing_id DESC"));
                } else if ("success".equals(result)) {
                    // Shows results only if the task's query still equals the box's trimmed text,
                    // ignoring case, and the task was not cancelled. A slow search for "ab" is
                    // dropped once the box reads "abc".
                    if (query.equalsIgnoreCase(searchEdit.getText() == null ? "" : searchEdit.getText().toString().trim()) && !cancelled) {
                        showMarkers(markers);
                    }
                }
            }
        }
    }

    /**
     * One row per city. Each row owns a nested LinqAdapter that holds the city's markers when open
     * and an empty list when closed.
     */
    class MarketGroupAdapter extends RecyclerView.Adapter<MarketGroupAdapter.MarketGroupViewHolder> {


        @NonNull
        @Override
        public MarketGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131558720, parent, false);
            return new MarketGroupViewHolder(view);
        }

        /**
         * Uses the position as an index into groupKeys and as the key in expandedGroups, so both
         * must describe the same data set.
         */
        @Override
        public void onBindViewHolder(@NonNull MarketGroupViewHolder holder, int position) {
            String city = groupKeys.get(position);

            holder.titleText.setText(city + " (" + groupedMarkers.get(city).size() + ")");
            // This value is captured by the header click lambda. notifyItemChanged in
            // onGroupToggle rebinds the row, so the next click sees the new state.
            boolean isExpanded = expandedGroups.contains(position);

            if (isExpanded) {
                holder.linqAdapter.setItems(groupedMarkers.get(city));
                holder.arrowIcon.setRotation(0);
            } else {
                holder.linqAdapter.setItems(new ArrayList<>());
                holder.arrowIcon.setRotation(180);
            }

            // With at most one marker, headers cannot be toggled. The arrow is hidden and the
            // click listener removed, since a recycled holder may carry an old one.
            if (markerCount <= 1) {
                holder.arrowIcon.setVisibility(View.INVISIBLE);
                holder.headerView.setOnClickListener(null);
            } else {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.headerView.setOnClickListener(v -> onGroupToggle(isExpanded, position, v));
            }
        }

        /**
         * Flips one group and rebinds only that row. The "all" toggle label follows whether any
         * group is still open.
         */
        private void onGroupToggle(boolean isExpanded, int pos, View v) {
            if (isExpanded) {
                // Set has no remove(int), so pos is boxed and removed as a value, not as an index.
                expandedGroups.remove(pos);
            } else {
                expandedGroups.add(pos);
            }
            if (expandedGroups.size() == 0) {
                expandToggle.setText(2131952275);
            } else {
                expandToggle.setText(2131952174);
            }
            this.notifyItemChanged(pos);
        }

        @Override
        public int getItemCount() {
            // Returns zero before the first showMarkers has set groupKeys.
            return groupKeys == null ? 0 : groupKeys.size();
        }

        /**
         * Closes every group and relabels the global toggle. It rebinds all rows because each
         * row's nested list changes.
         */
        void collapseAll() {
            expandedGroups.clear();
            expandToggle.setText(2131952275);
            groupAdapter.notifyDataSetChanged();
        }

        /**
         * Adds every current index. The set ignores indexes that are already present, so calling
         * this twice is harmless.
         */
        void expandAll() {
            for (int i = 0; i < groupKeys.size(); i++) {
                expandedGroups.add(i);
            }
            expandToggle.setText(2131952174);
            groupAdapter.notifyDataSetChanged();
        }

        class MarketGroupViewHolder extends RecyclerView.ViewHolder {

            private final CustomFontTextView titleText;
            private final ImageView arrowIcon;
            private final RecyclerView subList;
            private final View headerView;
            private final LinqAdapter linqAdapter;

            MarketGroupViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.tv_market_place);
                arrowIcon = itemView.findViewById(R.id.iv_arrow);
                headerView = itemView.findViewById(R.id.root_marketplace);
                subList = itemView.findViewById(R.id.rv_marketplace_linq_list);
                // Each group row gets its own nested list and adapter, created once per holder and
                // reused when the holder is rebound.
                subList.setLayoutManager(new LinearLayoutManager(getActivity()));
                linqAdapter = new LinqAdapter();
                subList.setAdapter(linqAdapter);
                subList.setNestedScrollingEnabled(false);
                subList.setHasFixedSize(false);
            }
        }

    }


    /**
     * Lists one city's markers. With more than three, it appends a footer row that switches
     * between the first three and the full list.
     */
    class LinqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * True means only the first three markers plus the footer are shown. setItems resets it to
         * true.
         */
        private boolean showAll = true;
        private ArrayList<ShopInfo> items = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 is the footer produced by getItemViewType; all other rows are markers.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(2131558722, parent, false);
                return new ShowMoreViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131558721, parent, false);
            return new LinqViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The footer label follows showAll, and tapping it flips the flag and redraws the
            // whole list.
            if (getItemViewType(position) == 1) {
                ShowMoreViewHolder showMoreHolder = (ShowMoreViewHolder) holder;
                if (showAll) {
                    showMoreHolder.showMoreText.setText(2131952607);
                } else {
                    showMoreHolder.showMoreText.setText(2131952324);
                }

                showMoreHolder.showMoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showAll) {
                            showAll = false;
                        } else {
                            showAll = true;
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                LinqViewHolder linqHolder = (LinqViewHolder) holder;
                // Marker positions are direct indexes into items. The footer is always the last
                // position, so it never reaches this line.
                ShopInfo item = items.get(position);
                linqHolder.titleText.setText(item.getMarketPlace());
                linqHolder.menuButton.setOnClickListener(v -> onMenuClick(item, v));
                linqHolder.editButton.setOnClickListener(v -> onEditClick(item, v));
            }
        }

        /**
         * Opens the marker's menu screen for a result. onActivityResult handles request 2345 and
         * shows the copy-link dialog when result 22 returns a marker.
         */
        private void onMenuClick(ShopInfo item, View v) {
            Intent menuIntent = new Intent(getActivity(),
                    LinqMenuOptionsTranslucentActivity.class);
            menuIntent.putExtra("EXTRA_ORIGIN", "TalteNia");
            menuIntent.putExtra("EXTRA_SHOULD_HIDE_BASIC_OPTIONS", true);
            menuIntent.putExtra("EXTRA_SHARED_MARKER_MODEL", item);
            startActivityForResult(menuIntent, 2345);
        }

        /**
         * Opens the marker's edit screen and records an "Edit" tracking event.
         */
        private void onEditClick(ShopInfo item, View v) {
            Intent editIntent = new Intent(getActivity(), EditLinqActivity.class);
            editIntent.putExtra("EXTRA_ORIGIN", "TalteNia");
            // A positive listing id is sent as text; otherwise the marker's wifi MAC address is
            // sent as the id.
            editIntent.putExtra("EXTRA_LISTING_ID", item.getListingId() > 0
                    ? "" + item.getListingId() : item.getWifiMacAddress());
            startActivity(editIntent);
            trackLocationMenu(item, "Edit");
        }

        /**
         * Counts marker rows plus one footer. With 5 items and showAll true it returns 4, three
         * markers and a footer. With showAll false it returns 6, five markers and a footer. With 3
         * or fewer it returns the item count and adds no footer.
         */
        @Override
        public int getItemCount() {
            if (items != null) {
                if (items.size() > 3) {
                    if (showAll) {
                        return 4;

                    } else {
                        return items.size() + 1;
                    }
                } else return items.size();
            } else return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (items != null) {
                // The footer exists only above three items and is always the last position. With 5
                // items collapsed it is position 3.
                if (items.size() > 3 && position == getItemCount() - 1) return 1;
                else return 0;
            } else return 0;
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not show here. Each new list starts collapsed.
         */
        void setItems(ArrayList<ShopInfo> items) {
            this.showAll = true;
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        class LinqViewHolder extends RecyclerView.ViewHolder {
            private final View editButton;
            private final View menuButton;
            private final CustomFontTextView titleText;

            LinqViewHolder(View itemView) {
                super(itemView);
                editButton = itemView.findViewById(R.id.root);
                menuButton = itemView.findViewById(R.id.rvMenu);
                titleText = itemView.findViewById(R.id.tv_marker_type);
            }
        }

        class ShowMoreViewHolder extends RecyclerView.ViewHolder {
            private final CustomFontTextView showMoreText;

            ShowMoreViewHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.root);
                showMoreText = itemView.findViewById(R.id.tv_show_more);
            }
        }
    }

    /**
     * Runs on every global layout to infer the soft keyboard's height. It compares the root view's
     * height with the visible window frame plus the system bars.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!TalteNiaFragment.this.isViewAttached()) {
                return;
            }
            // A missing system dimen resource leaves the height at 0.
            int navBarHeight = 0;
            int status = AppController.getInstance().getResources()
                    .getIdentifier("navigation_bar_height", "dimen", "android");
            if (status > 0) {
                navBarHeight = AppController.getInstance().getResources()
                        .getDimensionPixelSize(status);
            }

            int statusBarHeight = 0;
            status = AppController.getInstance().getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (status > 0) {
                statusBarHeight = AppController.getInstance().getResources()
                        .getDimensionPixelSize(status);
            }
            Rect r = new Rect();
            TalteNiaFragment.this.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The visible frame's top is used instead of the resource value when it is larger.
            statusBarHeight = r.top > statusBarHeight ? r.top : statusBarHeight;
            // For example, root 2000 px, status bar 60, navigation bar 120 and visible frame 1820
            // give 0, which means hidden. A visible frame of 1100 gives 720, which is passed as
            // the keyboard height.
            int keyHeight = rootLayout.getRootView().getHeight() - (statusBarHeight + navBarHeight + r.height());
            if (keyHeight <= 0) {
                onKeyboardHidden();
            } else {
                onKeyboardShown(keyHeight);
            }
        }
    };
    /**
     * Set while layoutListener is attached to rootLayout, so addLayoutListener attaches it once
     * per view.
     */
    private boolean layoutListening = false;
    /**
     * Remembers the last keyboard state. Global layouts fire often, and each show or hide handler
     * acts only on a change.
     */
    private boolean keyboardVisible = false;
    private ViewGroup rootLayout;

    /**
     * Attaches the keyboard listener to this view's root. onDestroyView clears the flag, so a
     * recreated view gets the listener again.
     */
    private void addLayoutListener(View view) {
        if (layoutListening) {
            return;
        }
        rootLayout = view.findViewById(R.id.root);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutListening = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Shows one row per entry in the outer timings list, as a day-range label and an hours or
     * status label.
     */
    class TimingsAdapter extends RecyclerView.Adapter<TimingsAdapter.TimingViewHolder> {

        @NonNull
        @Override
        public TimingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131558921, parent, false);
            return new TimingViewHolder(view);
        }

        /**
         * The local array shadows the field of the same name; the field is reached through
         * TalteNiaFragment.this.
         */
        @Override
        public void onBindViewHolder(@NonNull TimingViewHolder holder, int position) {
            String[] timings = TalteNiaFragment.this.timings.get(position);

            // Equal start and end labels collapse to a single label, so "Mon" to "Mon" shows "Mon"
            // and not "Mon - Mon".
            if (timings[0].equals(timings[1])) {
                holder.nameText.setText(timings[0]);
            } else {
                holder.nameText.setText(timings[0] + " - " + timings[1]);
            }
            // "not_working" gets its own text and color; any other status is read as working hours
            // from entries 3 and 4.
            String status = timings[2];

            if ("not_working".equals(status)) {
                holder.statusText.setText(2131953551);
                holder.statusText.setTextColor(AppUtils.getCompatColor(getActivity(), 2131099708));
            } else {
                try {
                    // Equal open and close times show a fixed text instead of a range. If
                    // formatTime throws ParseException, the status label keeps its old text and
                    // only the color is set.
                    if (timings[3].equals(timings[4])) {
                        holder.statusText.setText(2131953781);
                    } else {
                        holder.statusText.setText(AppUtils.formatTime(timings[3]) + " - " + AppUtils.formatTime(timings[4]));
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                holder.statusText.setTextColor(AppUtils.getCompatColor(getActivity(), 2131099730));
            }
        }

        @Override
        public int getItemCount() {
            return timings != null ? timings.size() : 0;
        }

        class TimingViewHolder extends RecyclerView.ViewHolder {

            private final CustomFontTextView nameText;
            private final CustomFontTextView statusText;

            TimingViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_time_range);
                statusText = itemView.findViewById(R.id.tv_time);
            }
        }
    }


    /**
     * Runs once per hide transition. It returns focus to the placeholder view and collapses the
     * spacer to zero height.
     */
    protected synchronized void onKeyboardHidden() {
        if (!keyboardVisible) {
            return;
        }
        keyboardVisible = false;
        if (focusView != null) {
            focusView.requestFocus();
        }
        // The cast assumes the spacer sits inside a LinearLayout.
        LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        lParam.height = 0;
        spacer.setLayoutParams(lParam);
    }

    /**
     * Runs once per show transition. It grows the spacer by the keyboard height so the list can
     * scroll above the keyboard.
     */
    protected synchronized void onKeyboardShown(int keyHeight) {
        if (keyboardVisible) {
            return;
        }
        keyboardVisible = true;
        // When the search box has focus, it scrolls past the profile image and header so the box
        // and results sit near the top.
        if (searchEdit != null && searchEdit.hasFocus()) {
            scrollView.smoothScrollTo(0, profileImage.getMeasuredHeight() + profileLayout.getMeasuredHeight());
        }
        LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        lParam.height = keyHeight;
        spacer.setLayoutParams(lParam);

    }

    /**
     * Registers with EventBus in onCreate, and onDestroy unregisters it. The handlers can fire
     * while the view is gone, so onEventMainThread checks for an attached view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Records a marker menu action twice: as a local event with JSON extras and as an analytics
     * event named by the record's city. A null marker records nothing, and an empty option is
     * logged as "None".
     */
    private void trackLocationMenu(ShopInfo marker, String option) {
        if (marker == null) {
            return;
        }
        if (TextUtils.isEmpty(option)) {
            option = "None";
        }
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("TalteNia");
        locationRecord.setCity("location_menu");
        locationRecord.setCountry("location_menu");
        JSONObject json = new JSONObject();
        try {
            json.put("linq_id", marker.getListingId());
            json.put("name", marker.getName());
            json.put("option", option);
        } catch (JSONException jx) {
        }
        locationRecord.setExtrasJson(json.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("linq_id", "" + marker.getListingId());
        params.put("name", marker.getName());
        params.put("option", option);
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * Drops the keyboard listener and the preference listener that belong to this view. Resetting
     * layoutListening and keyboardVisible lets a recreated view start fresh.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        keyboardVisible = false;
        if (layoutListening) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListening
                    ? layoutListener : null);
        }
        layoutListening = false;
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    /**
     * Shown again after being hidden, the fragment restores its action bar and refreshes the
     * header, as onResume does.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupActionBar();
            bindProfile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        bindProfile();

    }

    /**
     * Unregisters from EventBus to pair with onCreate. If anything was typed, it records the
     * search history once, both locally and to analytics.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (!TextUtils.isEmpty(searchedTerms)) {
            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress("TalteNia");
            locationRecord.setCity("search");
            locationRecord.setCountry("search");

            JSONObject json = new JSONObject();
            try {
                json.put("searchedTerms", searchedTerms);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            locationRecord.setExtrasJson(json.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
            HashMap<String, String> params = new HashMap<>();
            params.put("Origin", locationRecord.getAddress());
            params.put("searchedTerms", searchedTerms);

            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
        }
    }

    @Subscribe
    public void onEvent(ViewStub event) {

    }

    /**
     * On each event it reruns the current search and rebinds the profile on the main thread. A
     * null or missing search box counts as an empty query, which reloads the full list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ViewStub event) {
        if (getActivity() == null || !TalteNiaFragment.this.isViewAttached()) {
            return;
        }
        searchMarkers(searchEdit != null && searchEdit.getText() != null ? searchEdit.getText().toString() : "");
        bindProfile();
    }

    /**
     * Handles only the menu screen started by onMenuClick with code 2345. Result code 22 with a
     * marker extra opens the copy-link dialog for that marker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2345 && resultCode == 22 &&
                data != null && data.hasExtra("EXTRA_SHARED_MARKER_MODEL")) {
            ShopInfo marker = data.getParcelableExtra("EXTRA_SHARED_MARKER_MODEL");
            AppUtils.showCopyLinkDialog(getActivity(), marker);
        }
    }

    /**
     * Groups markers with owner position 1 by trimmed city and recounts markerCount. For example,
     * cities "North ", "North" and "South" with positions 1, 1 and 2 give one group "North" of two
     * markers and a markerCount of 2.
     */
    public HashMap<String, ArrayList<ShopInfo>> groupByCity(ArrayList<ShopInfo> shopList) {
        HashMap<String, ArrayList<ShopInfo>> groupedShops = new HashMap<>();
        // markerCount is reset here, so callers must read it only after this returns.
        markerCount = 0;
        if (shopList == null) {
            shopList = new ArrayList<>();
        }
        for (int i = 0; i < shopList.size(); i++) {
            ShopInfo shop = shopList.get(i);
            if (shop.getOwnerInfo().getPosition() != 1) {
                continue;
            }
            // The trimmed city is the key, so names that differ only in surrounding spaces share
            // one group. Names that differ in case do not.
            ArrayList<ShopInfo> subList = groupedShops.get(shop.getCity().trim());
            if (subList == null) {
                subList = new ArrayList<>();
            }
            subList.add(shop);
            markerCount++;
            groupedShops.put(shop.getCity().trim(), subList);
        }
        return groupedShops;
    }


}
