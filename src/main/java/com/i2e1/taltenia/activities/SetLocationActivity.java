/*
 * Provides a place search screen: each edit in the search field schedules a search 300 ms later,
 * and only the last edit in that window runs. The scheduled search cancels any running
 * PlacesSearchTask and starts a new one, which fetches autocomplete predictions over HTTP and
 * parses them off the main thread. The results are handed back through resultHandler into the
 * shared predictions list that PlacesAdapter renders. Tapping a row returns that prediction as the
 * activity result and finishes. Typed words are gathered into searchedTerms, which onDestroy
 * stores locally and sends to analytics; a COMPLETE_LOCATION Choice event also closes the screen.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.JsonUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ServerPaths;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.viewmodel.LocationViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLocationActivity extends BaseActivity {

    private RecyclerView predictionList;
    private ImageView clearButton;
    /**
     * Rows shown by PlacesAdapter. resultHandler, clearSearch and the scheduled search change it,
     * all on the main thread, and each change is followed by adapter.refresh().
     */
    private ArrayList<Prediction> predictions = new ArrayList<>();
    private PlacesAdapter adapter;
    /**
     * Latest search task; the scheduled search cancels it before creating its replacement, so at
     * most one task's results are accepted.
     */
    private PlacesSearchTask searchTask;
    private ProgressBar progressBar;
    private EditText searchField;
    private View manualEntryOption;
    /**
     * Comma-separated record of the distinct words typed, built in onTextChanged and reported once
     * in onDestroy.
     */
    private String searchedTerms = "";
    /**
     * Set only when linqId is positive and the intent carries EXTRA_SHOW_OTHER_OPTIONS; it decides
     * whether the manual entry option can ever appear.
     */
    boolean showOtherOptions = false;
    /**
     * Makes trackSearchStart fire at most once per activity instance, on the first text change.
     */
    boolean userTyped = false;

    private String origin;
    private LocationViewModel locationViewModel;
    /**
     * Stays -1 when the intent has no EXTRA_LINQ_ID; it is forwarded unchanged to the manual entry
     * screen.
     */
    private int linqId = -1;
    private TextView titleView;
    private TextView hintView;
    private TextView otherOptionsView;
    private TextView emptyStateView;
    private TextView footerView;
    private View backButton;



    /**
     * Drives the progress bar from message codes: 232 is sent by onPreExecute to show it, 230
     * after results are posted, and 231 when a query is skipped as too short or offline; the last
     * two hide it.
     */
    private Handler statusHandler = new Handler(new Handler.Callback() {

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
            return false;

        }
    });
    /**
     * The task's list is copied into the activity's list with addAll, so the adapter never holds
     * the task's own list; a message whose obj is not an ArrayList is ignored.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj != null && msg.obj instanceof ArrayList) {
                predictions.clear();
                predictions.addAll((ArrayList<Prediction>) (msg.obj));
                adapter.refresh();
            }
            return false;

        }
    });

    /**
     * This screen stays open underneath; it closes later when a COMPLETE_LOCATION Choice reaches
     * onEventMainThread.
     */
    private void openManualEntry(View view) {
        locationViewModel.trackAction("AppOnBoarding", "add_manually");
        Intent intent = new Intent(this, LocationSelectorManuallyActivity.class);
        intent.putExtra("EXTRA_ORIGIN", origin);
        intent.putExtra("EXTRA_LINQ_ID", linqId);
        startActivity(intent);
    }

    /**
     * Setting empty text also fires the TextWatcher, which hides the clear button and schedules a
     * search that clears the list again and sends 231.
     */
    private void clearSearch(View view) {
        predictions.clear();
        searchField.setText("");
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Strings are read from the given locale-specific context, so only these views change language
     * and the activity's own configuration does not.
     */
    private void applyLocalizedStrings(Context context) {
        titleView.setText(context.getString(2131953684));
        getSupportActionBar().setTitle(context.getString(2131953306));
        hintView.setText(context.getText(2131953277));
        searchField.setHint(context.getText(2131951992));
        otherOptionsView.setText(context.getText(2131952455));
        emptyStateView.setText(context.getText(2131952800));
        footerView.setText(context.getText(2131953165));
    }

    private void setupToolbar() {
        // A one-element array lets the anonymous click listener keep the current language between
        // clicks, because captured locals must be effectively final.
        final String[] deviceLocale = new String[]{DeviceLocale.getLanguage()};
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(2131953306));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = toolbar.findViewById(R.id.toolbar_title);

        backButton = toolbar.findViewById(R.id.back_button);
        // Switches the screen texts to the next language
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceLocale[0] = AppUtils.toggleLanguage(deviceLocale[0]);
                LanguageSetting tempDeviceLanguage = new LanguageSetting();
                tempDeviceLanguage.languageCode = deviceLocale[0];
                Context context = LocaleHelper.applyLocale(getApplicationContext(), tempDeviceLanguage);
                applyLocalizedStrings(context);
            }
        });
    }
    /**
     * Also reached from the toolbar home button through onOptionsItemSelected, so both exits are
     * tracked.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        locationViewModel.trackScreen(origin, "SearchMarketPlace");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558537);

        // Registered here and unregistered in onDestroy, so Choice events are only received while
        // this screen exists.
        EventBus.getDefault().register(this);
        locationViewModel = new androidx.lifecycle.ViewModelProvider(this).get(LocationViewModel.class);

        // Missing or empty extras fall back to defaults: origin becomes "AppOnBoarding" and option
        // becomes "search".
        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "AppOnBoarding";
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_LINQ_ID")) {
            linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
        }
        String option = null;
        if (getIntent() != null && getIntent().hasExtra("EXTRA_OPTION")) {
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option)) {
            option = "search";
        }
        locationViewModel.trackEntry(origin, option);

        setupToolbar();

        clearButton = (ImageView) findViewById(R.id.clear_button);
        searchField = (EditText) findViewById(R.id.search_view);
        manualEntryOption = findViewById(R.id.manual_entry);
        hintView = findViewById(R.id.hint_view);
        otherOptionsView = findViewById(R.id.other_options);
        emptyStateView = findViewById(R.id.empty_state);
        footerView = findViewById(R.id.hint_footer);
        // Because of the linqId check, a linqId of -1 keeps showOtherOptions false even when the
        // extra is true.
        if (linqId > 0 && getIntent()!=null && getIntent().hasExtra("EXTRA_SHOW_OTHER_OPTIONS")){
            showOtherOptions = getIntent().getBooleanExtra("EXTRA_SHOW_OTHER_OPTIONS", false);
        }

        // When showOtherOptions is true, these views are left to refresh(), which shows them only
        // while the list is empty.
        if (!showOtherOptions){
            otherOptionsView.setVisibility(View.GONE);
            manualEntryOption.setVisibility(View.GONE);
        }
        manualEntryOption.setOnClickListener((view -> openManualEntry(view)));
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        predictionList = findViewById(R.id.predictions_list);

        clearButton.setOnClickListener((view -> clearSearch(view)));

        adapter = new PlacesAdapter();

        LinearLayoutManager manager = new LinearLayoutManager(this);
        predictionList.setLayoutManager(manager);
        predictionList.setNestedScrollingEnabled(false);
        predictionList.setHasFixedSize(false);
        predictionList.setAdapter(adapter);

        // The first refresh runs with an empty list, so the other options start visible whenever
        // showOtherOptions is true.
        adapter.refresh();

        // mutate() gives this bar its own drawable state, so the color filter does not tint other
        // views sharing the same drawable.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
        progressDrawable.setColorFilter(androidx.core.content.ContextCompat.getColor(this, 2131099712), PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);
        searchField.addTextChangedListener(new TextWatcher() {
            // Posts the scheduled search on the main thread; pendingSearch holds the latest
            // scheduled runnable so the next keystroke can remove it.
            final Handler handler = new Handler();
            Runnable pendingSearch;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!userTyped) {
                    userTyped = true;
                    // track search attempt only once
                    locationViewModel.trackSearchStart(origin, "MarketPlaceSearch");
                }

                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Removing the pending runnable here, and posting a new one in afterTextChanged,
                // means typing "delhi" quickly runs only one search.
                handler.removeCallbacks(pendingSearch);

                // Commas become spaces because searchedTerms uses commas as its separator.
                String searchedWord = s.toString().replaceAll(",", " ").trim();
                // Substring matching means backspacing from "delhi" to "del" adds nothing, since
                // "delhi" already contains "del".
                if (searchedWord.isEmpty() || searchedTerms.contains(searchedWord))
                    return;

                // Replace the shorter previous form of the word, otherwise add it as a new term
                if (searchedWord.length() > 1) {
                    String oldWordTrimmed = searchedWord.substring(0, searchedWord.length() - 1).trim();
                    if (searchedTerms.equals(oldWordTrimmed) ||
                            searchedTerms.startsWith(oldWordTrimmed + ",") ||
                            searchedTerms.endsWith("," + oldWordTrimmed)) {
                        searchedTerms = searchedTerms.replace(oldWordTrimmed, searchedWord);
                    } else {
                        searchedTerms = searchedTerms.isEmpty() ? searchedWord : searchedTerms + "," + searchedWord;
                    }

                } else {
                    searchedTerms = searchedTerms.isEmpty() ? searchedWord : searchedTerms + "," + searchedWord;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The term is fixed now, and the delayed runnable searches exactly this text.
                final String term = s != null ? s.toString().trim() : "";

                // Runs on the main thread after the delay, so cancelling the old task and starting
                // the new one never overlap.
                pendingSearch = () -> {
                    if (searchTask != null) {
                        searchTask.cancelSearch();
                    }

                    // Example: "d" has length 1, so the list is emptied, the spinner is hidden and
                    // no request is made; the same happens with no network.
                    if ((TextUtils.isEmpty(term) || term.length() < 2) || !ServerPaths.isNetworkConnected(AppController.getInstance())) {
                        predictions.clear();
                        if (adapter != null)
                            adapter.refresh();
                        statusHandler.sendEmptyMessage(231);

                        return;
                    }

                    searchTask = new PlacesSearchTask();
                    searchTask.execute(term);

                };

                // 300 ms of quiet typing is required before a search starts.
                handler.postDelayed(pendingSearch, 300);
            }
        });
        AppUtils.showKeyboard(getApplicationContext(), searchField);
    }

    /**
     * Builds an event record with fixed address, city and country and a JSON extra holding
     * searchedTerms, saves it to LocalDataStore, then logs it to Analytics under the record's city
     * with its address as Origin.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        LocationRecord record = new LocationRecord();
        record.setAddress("LocationSelector");
        record.setCity("search");
        record.setCountry("search");
        JSONObject jsonObject = new JSONObject();
        // If put() throws, the extra is logged as "{}" and saving still goes ahead.
        try {
            jsonObject.put("searchedTerms", searchedTerms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        record.setExtrasJson(jsonObject.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);

        HashMap<String, String> keys = new HashMap<>();
        keys.put("Origin", record.getAddress());
        keys.put("searchedTerms", searchedTerms);

        Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), keys);
    }

    /**
     * Ignores events once the screen is finishing or destroyed; a COMPLETE_LOCATION choice closes
     * this screen as well, for example after the manual entry flow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Choice actorChoice) {
        if (actorChoice == null || isFinishing() ||
                isDestroyed()) {
            return;
        }
        if (ActionType.COMPLETE_LOCATION == actorChoice.choice) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(Choice choice) {

    }

    /**
     * Reads the activity's predictions list directly, so every change to that list must be
     * followed by refresh().
     */
    private class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlacesViewHolder> {

        @Override
        public int getItemCount() {
            return predictions.size();
        }

        /**
         * When showOtherOptions is true, the manual entry and other options views appear only
         * while there are no predictions.
         */
        public void refresh() {
            notifyDataSetChanged();
            if (showOtherOptions) {
                otherOptionsView.setVisibility(predictions.size() == 0 ? View.VISIBLE : View.GONE);
                manualEntryOption.setVisibility(predictions.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }


        @Override
        public void onBindViewHolder(PlacesViewHolder placesViewHolder, int i) {
            // Example with three rows: rows 0 and 1 show a divider, while row 2 hides it with
            // INVISIBLE, so its space is kept.
            placesViewHolder.divider.setVisibility(i != predictions.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            placesViewHolder.subtitleView.setText(predictions.get(i).getSecondaryText());
            placesViewHolder.titleView.setText(predictions.get(i).getMainText());
            // The listener captures the position at bind time, which stays valid because each list
            // change calls notifyDataSetChanged.
            placesViewHolder.container.setOnClickListener(view -> onPredictionSelected(i, view));
        }

        /**
         * Puts description, id and place_id into a bundle under "prediction" and finishes with
         * RESULT_OK, so a caller that started this screen for a result receives the chosen place.
         */
        private void onPredictionSelected(int position, View view) {
            locationViewModel.trackAction(origin, "search_market_place_selected");
            Bundle bundle = new Bundle();
            bundle.putString("description", predictions.get(position).description);
            bundle.putString("id", predictions.get(position).id);
            bundle.putString("place_id", predictions.get(position).placeId);
            Intent intent = new Intent();
            intent.putExtra("prediction", bundle);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public PlacesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(2131558918, viewGroup, false);
            return new PlacesViewHolder(view);
        }

        /**
         * Caches the row views that onBindViewHolder fills.
         */
        protected class PlacesViewHolder extends RecyclerView.ViewHolder {
            private final View divider;
            private CustomFontTextView titleView;
            private CustomFontTextView subtitleView;
            private ConstraintLayout container;

            public PlacesViewHolder(View view) {
                super(view);
                ImageView iconBox = (ImageView) view.findViewById(R.id.image_view);
                titleView = (CustomFontTextView) view.findViewById(R.id.title);
                subtitleView = (CustomFontTextView) view.findViewById(R.id.subtitle);
                divider = view.findViewById(R.id.divider);
                container = view.findViewById(R.id.content_box);
            }
        }
    }

    /**
     * Each instance is executed once by the scheduled search. doInBackground returns only a
     * status, and the parsed rows live in the task's own predictions field.
     */
    private class PlacesSearchTask extends AsyncTask<String, Void, String> {

        /**
         * onPostExecute checks this as well as AsyncTask's own cancellation, so a cancelled task
         * never posts results.
         */
        private boolean cancelled = false;

        /**
         * Called on the main thread; the disconnect runs on a new thread so it cannot hold up
         * typing, and cancel(true) also interrupts the worker.
         */
        protected void cancelSearch() {
            cancelled = true;
            if (connection != null) {
                final HttpURLConnection httpURLConnection = connection;
                // Disconnecting may block, so it runs off the calling thread
                Thread disconnectThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e) {
                        }
                    }
                };

                disconnectThread.start();
            }
            connection = null;
            cancel(true);
        }

        private HttpURLConnection connection = null;
        /**
         * Shadows the activity's predictions list, so inside this task the name refers only to
         * this task's results.
         */
        ArrayList<Prediction> predictions = new ArrayList<>();

        private String query;

        @Override
        protected String doInBackground(String... queries) {

            if (SetLocationActivity.this == null) {
                return null;
            }

            if (queries == null || queries.length == 0) {
                query = "";
                return null;
            }
            // The trimmed query is kept so onPostExecute can compare it with the field's current
            // text.
            query = queries[0].trim();
            if (connection != null)
                connection.disconnect();
            connection = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";
                // The request carries the key, the URL-encoded input (spaces become "+"), a
                // country filter of "in", and a location bias when AppController supplies a
                // position.
                StringBuilder sb = new StringBuilder(UrlHelper.onServer("https://maps.googleapis.com/maps/api/place/autocomplete/json"));
                sb.append("?key=").append(apiKey);
                String encodedInput = URLEncoder.encode(query, "utf-8");
                sb.append("&input=").append(encodedInput);
                sb.append("&components=country:in");
                LatLng LatLng = AppController.getLocationOrDefault(null);
                if (LatLng != null) {
                    sb.append("&location=").append(LatLng.latitude).append(",").append(LatLng.longitude);
                }
                // The key is masked before the URL is logged.
                Logger.log("fatal", sb.toString().replace(apiKey, "***"));
                URL url = new URL(sb.toString());
                // Kept in a field so cancelSearch can disconnect it from the main thread while the
                // read is blocked.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                InputStreamReader in = new InputStreamReader(connection.getInputStream());
                int read;
                char[] buff = new char[1024];
                // The whole response body is read in 1024-char chunks.
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                }
            }
            // After a network failure the body is empty, so parsing throws, the list stays empty
            // and the method still returns "success".
            try {
                Logger.log("fatal", jsonResults.toString());
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
                // Only entries with a non-null description are kept.
                predictions.clear();
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    Prediction prediction = new Prediction(predsJsonArray.getJSONObject(i));
                    if (prediction.description != null)
                        predictions.add(prediction);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "success";

        }

        @Override
        protected void onPostExecute(String result) {
            // A finishing activity gets no updates.
            if (SetLocationActivity.this.isFinishing()) {
                return;
            }
            try {
                // Only show results that still match the current input
                String currentText = searchField.getText() == null ? "" : searchField.getText().toString().trim();
                // Drops stale responses: if the field changed from "delhi" to "delhi g", the
                // "delhi" task returns without posting; the match ignores case.
                if (!query.equalsIgnoreCase(currentText) || cancelled) {
                    return;
                }
                // Results go through resultHandler, which copies them into the adapter's list; 230
                // then hides the spinner.
                Message msg = new Message();
                msg.obj = predictions;
                resultHandler.sendMessage(msg);
                statusHandler
                        .sendEmptyMessage(230);
            } catch (Exception ex) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusHandler
                    .sendEmptyMessage(232);
        }

    }

    /**
     * Holds one autocomplete entry; it keeps the ids for the activity result and the two strings
     * each row displays.
     */
    private class Prediction {
        private String description;
        private String id;
        private String placeId;
        private String mainText;
        private String secondaryText;

        public String getMainText() {
            return mainText;
        }

        public String getSecondaryText() {
            return secondaryText;
        }

        public Prediction(JSONObject json) {
            try {
                description = JsonUtils.optString(json, "description");
                id = JsonUtils.optString(json, "id");
                placeId = JsonUtils.optString(json, "place_id");
                // Without structured_formatting, mainText and secondaryText stay null; any
                // exception leaves the fields set so far.
                JSONObject structuredFormatting = JsonUtils.optJSONObject(json, "structured_formatting");
                if (structuredFormatting != null) {
                    String structuredMainText = JsonUtils.optString(structuredFormatting, "main_text");
                    String structuredSecondText = JsonUtils.optString(structuredFormatting, "secondary_text");
                    // Fallback: "Pune, Maharashtra" gives "Pune" as the main text; a description
                    // of only "," splits into nothing, so the whole "," is used.
                    if (structuredMainText != null) {
                        mainText = structuredMainText;
                    } else {
                        if (description.split(",").length > 0) {
                            mainText = description.split(",")[0];
                        } else {
                            mainText = description;
                        }
                    }
                    // The secondary text follows main_text's presence: when main_text exists,
                    // secondary_text is used even if it is null; otherwise the same first comma
                    // segment as the main text is used.
                    if (structuredMainText != null) {
                        secondaryText = structuredSecondText;
                    } else {
                        if (description.split(",").length > 0) {
                            secondaryText = description.split(",")[0];
                        } else {
                            secondaryText = description;
                        }
                    }
                }


            } catch (Exception e) {

            }
        }
    }
}
