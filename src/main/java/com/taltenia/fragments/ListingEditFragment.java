/*
 * Edits three text parts of a listing's profile: the famousFor text (at most 76 characters), a
 * story (at most 2048) and a list of product names. When the view is created, the fields are wired
 * up and the listing is fetched by linqId. populateListing then fills the inputs and records the
 * fetched values as the baseline. Every edit calls hasChanges, which compares the form with
 * listing.specialInfo and enables or greys out the submit card. The floating button only moves
 * comma-separated typed products into the list. The submit card sends all fields in one update
 * request and closes the activity on success.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.listing.StoreProfile;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.EducationViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;
import api.ApiCallback.ResultListener;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingEditFragment extends BaseFragment {

    private AppCompatEditText famousForInput;
    private CustomFontTextView famousForCounter;
    private AppCompatEditText storyInput;
    private CustomFontTextView storyCounter;
    private AppCompatEditText productsInput;
    private RecyclerView productsList;
    private ProductsAdapter productsAdapter;
    /**
     * Working product list that the adapter renders directly. The floating button inserts new
     * entries at index 0, so the newest appear first. The delete buttons and updateProductsLimit
     * remove entries from it.
     */
    private ArrayList<String> products = new ArrayList<>();
    private CustomFontTextView errorText;
    private FloatingActionButton saveButton;
    /**
     * Holds the last fetched listing. loadListing replaces it, and hasChanges compares the form
     * against its specialInfo. saveListing writes the edited fields into that same object before
     * sending it.
     */
    private ListingDetails listing = new ListingDetails();
    private ProgressDialog progressDialog;
    private String origin;
    private String section;
    private String focusField;
    private String option;
    private View addFamousForButton;
    /**
     * Stays -1 when the EXTRA_LINQ_ID argument is absent. It is sent as the id in both the fetch
     * and the update request.
     */
    private int linqId = -1;
    /**
     * Baseline values captured in populateListing. Only originalProducts is used in hasChanges;
     * story and famousFor are compared against listing.specialInfo instead.
     */
    private String originalFamousFor = "";
    private ArrayList<String> originalProducts = new ArrayList<>();
    private String originalStory = "";
    private CardView submitCard;
    private EducationViewModel viewModel;

    public ListingEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }

        //Track...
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
            section = ActionType.EDIT_SPECIAL.getValue();
        }

        //Which field to focus...
        if (getArguments() != null && getArguments().containsKey("EXTRA_FIELD")) {
            // focusField has no default. focusEditField ignores null or unknown values.
            focusField = getArguments().getString("EXTRA_FIELD");
        }

        //Track...
        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        Analytics.getInstance(AppController.getAppContext()).trackScreen(getActivity(), "Know About Us Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_quicklinq_edit, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view model is scoped to this fragment and is used only to track the add-famousFor
        // click.
        viewModel = new ViewModelProvider(this).get(EducationViewModel.class);

        // bindViews must run first because every setup method and hasChanges dereference the bound
        // views. setupProductsList must run before loadListing so that productsAdapter exists when
        // the response arrives.
        bindViews(view);
        setupFamousForInput();
        setupProductsInput();
        setupStoryInput();
        setupProductsList();
        setupSaveButton();

        //Check for pending changes...
        hasChanges();
        //Fetch listing from backend...
        loadListing();

        //Listeners...
        View backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(this::onBackClick);
    }


    public void handleBack() {
        if (getActivity() == null && isVisible())
            return;

        //Check for changes...
        boolean hasChanged = hasChanges();
        // With nothing edited the activity closes at once. Otherwise the discard dialog asks
        // first, and its confirm button finishes the activity for the "back" action.
        if (!hasChanged) {
            getActivity().finish();
        } else
            showDiscardDialog("back");
    }

    //==============================================================================================
    //UI Code...
    //==============================================================================================
    private void bindViews(View rootView) {
        productsInput = (AppCompatEditText) rootView.findViewById(R.id.tipsEdit);
        famousForInput = (AppCompatEditText) rootView.findViewById(R.id.famousForEdit);
        storyInput = (AppCompatEditText) rootView.findViewById(R.id.storyEdit);
        famousForCounter = (CustomFontTextView) rootView.findViewById(R.id.famousForCount);
        storyCounter = (CustomFontTextView) rootView.findViewById(R.id.storyCount);
        productsList = (RecyclerView) rootView.findViewById(R.id.tipsList);
        errorText = (CustomFontTextView) rootView.findViewById(R.id.error);
        saveButton = (FloatingActionButton) rootView.findViewById(R.id.save);
        submitCard = rootView.findViewById(R.id.submitCard);

        addFamousForButton = rootView.findViewById(R.id.add_famous_for_btn);
        addFamousForButton.setOnClickListener(this::onAddFamousForClick);

        // The submit card is the only path that sends data to the backend. It saves whatever the
        // inputs and product list hold at that moment.
        submitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveListing(linqId);
            }
        });
    }


    /**
     * Renders the outer products list, with no copy of its own, as a horizontal row of chips, each
     * with a delete icon.
     */
    public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listing_product_item, parent, false);
            return new ProductViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ProductViewHolder productViewHolder = (ProductViewHolder) holder;
            productViewHolder.textView.setText(products.get(position));
            productViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the entry at the position captured at bind time. It then rebinds
                    // every row and recomputes the product limit so the input filter can grow
                    // again. Finally it re-checks for edits, because a removal can make the list
                    // differ from, or match again, the fetched one.
                    products.remove(position);
                    notifyDataSetChanged();
                    updateProductsLimit();

                    //Check for pending edits...
                    hasChanges();
                }
            });
        }

        @Override
        public int getItemCount() {
            return products != null ? products.size() : 0;
        }

        class ProductViewHolder extends RecyclerView.ViewHolder {

            private CustomFontTextView textView;
            private ImageView deleteButton;

            ProductViewHolder(View itemView) {
                super(itemView);
                textView = (CustomFontTextView) itemView.findViewById(R.id.productName);
                deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            }
        }
    }


    private void setupFamousForInput() {
        //famousForInput
        famousForInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(76)});
        famousForCounter.setText(famousForInput.length() + "/76");
        famousForInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter updates on every keystroke, for example "12/76" after twelve
                // characters.
                famousForCounter.setText(s.length() + "/76");
            }

            // Each completed edit re-evaluates the submit card state.
            @Override
            public void afterTextChanged(Editable s) {
                //Check for pending edits...
                hasChanges();
            }
        });
    }

    private void setupStoryInput() {
        //storyInput
        storyInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
        // Same counter pattern as the famousFor field, with a 2048-character cap.
        storyCounter.setText(storyInput.length() + "/" + 2048);
        storyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                storyCounter.setText(s.length() + "/" + 2048);
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Check for pending edits...
                hasChanges();
            }
        });
    }

    private void setupProductsList() {
        //productsList
        productsAdapter = new ProductsAdapter();
        // A horizontal list inside the form. Nested scrolling is off so it does not take vertical
        // scroll gestures from the surrounding layout.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        productsList.setLayoutManager(layoutManager);
        productsList.setNestedScrollingEnabled(false);
        productsList.setHasFixedSize(false);
        productsList.setAdapter(productsAdapter);
    }

    private void setupProductsInput() {
        //productsInput
        productsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024)});
        productsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Typing hides any earlier "enter tips" error. It also tints the floating button
                // violet while the input holds non-blank text and grey when it is blank or only
                // spaces.
                errorText.setVisibility(View.GONE);
                saveButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), TextUtils.isEmpty(charSequence.toString().trim()) ? R.color.button_disabled_bg : R.color.violet_button_bg)));

                if (charSequence != null && !TextUtils.isEmpty(charSequence.toString())) {
                    StringBuffer resultString = new StringBuffer();
                    // Rewrites every run of letters as title case. For example, "green TEA,
                    // coffee" becomes "Green Tea, Coffee" and "iPhone" becomes "Iphone". Digits
                    // and punctuation are left as they are.
                    Pattern regex = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
                    Matcher regexMatcher = regex.matcher(charSequence);
                    while (regexMatcher.find()) {
                        regexMatcher.appendReplacement(resultString, regexMatcher.group(1).toUpperCase() + regexMatcher.group(2).toLowerCase());
                    }
                    String result = regexMatcher.appendTail(resultString).toString();
                    // setText re-enters this watcher. The second pass produces identical text and
                    // stops, so the equality check prevents endless recursion. The cursor is then
                    // moved to the end, because setText resets it.
                    if (!result.equals(charSequence.toString())) {
                        productsInput.setText(result);
                        productsInput.setSelection(productsInput.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Check for pending edits...
                hasChanges();
            }
        });
    }

    private void setupSaveButton() {
        //saveButton
        saveButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), productsInput.getText() != null && !TextUtils.isEmpty(productsInput.getText().toString().trim()) ? R.color.violet_button_bg : R.color.button_disabled_bg)));
        // The floating button only stages products locally; nothing is sent until the submit card
        // is used. Blank input shows the error text and a toast.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = productsInput.getText().toString().trim();
                if (TextUtils.isEmpty(input)) {
                    errorText.setText(R.string.enter_tips);
                    errorText.setVisibility(View.VISIBLE);
                    AppUtils.showToast(getActivity(), getString(R.string.enter_tips));
                } else {
                    AppUtils.hideKeyboard(getContext(), productsInput);
                    // "tea, , coffee" splits into three pieces. The empty middle piece is skipped
                    // after trimming. Each remaining name gets an uppercase first character.
                    String[] products1 = input.split(",");
                    for (String product : products1) {
                        product = product.trim();
                        if (!TextUtils.isEmpty(product)) {
                            char[] array = product.toCharArray();
                            array[0] = Character.toUpperCase(array[0]);
                            product = new String(array);
                            // Exact duplicates are ignored. Each new name goes to index 0, so
                            // input "Tea, Coffee" yields Coffee before Tea at the front of the
                            // list.
                            if (!products.contains(product)) {
                                products.add(0, product);
                            }
                        }
                    }
                    productsAdapter.notifyDataSetChanged();
                    // Recomputes the remaining character budget before the input is cleared.
                    // Clearing fires the watcher, which re-runs hasChanges.
                    updateProductsLimit();
                    productsInput.setText(null);
                }
            }
        });
    }

    private void updateSubmitButton(boolean enable) {
        // Returns early when isViewAttached reports false, so late network callbacks do not touch
        // views. A disabled card also ignores clicks, which blocks saving until something differs.
        if (!isViewAttached())
            return;

        if (enable) {
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.violet_button_bg)));
            submitCard.setEnabled(true);
        } else {
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.button_disabled_bg)));
            submitCard.setEnabled(false);
        }
    }

    //==============================================================================================
    //Events handler...
    //==============================================================================================
    private void onAddFamousForClick(View view) {

        // Shows an informational popup and records the click. The form itself is not changed.
        DialogHelper.showInfoPopupWithPromo(getContext(), "AddFamousFor");
        viewModel.trackEducationAction("AddFamousFor", "click");

    }

    private void onBackClick(View view) {
        handleBack();
    }

    //==============================================================================================
    //Helper methods...
    //==============================================================================================
    private void focusEditField() {
        // Runs after the fetch finishes or fails, so the keyboard opens on a field that may
        // already be filled. The keys "famousfor", "products" and "story" select the input; any
        // other value does nothing.
        if (!TextUtils.isEmpty(focusField) && getActivity() != null && !getActivity().isFinishing() && famousForInput != null) {
            switch (focusField) {
                case "famousfor":
                    AppUtils.showKeyboard(getActivity(), famousForInput);
                    break;
                case "products":
                    AppUtils.showKeyboard(getActivity(), productsInput);
                    break;
                case "story":
                    AppUtils.showKeyboard(getActivity(), storyInput);
                    break;
            }
        }
    }

    /**
     * Reads famousFor, story and productsOffered from specialInfo, with empty defaults for the
     * text fields. It fills both the working list and the baseline list.
     */
    private void populateListing(ListingDetails listing) {
        if (listing != null && isViewAttached()) {

            originalFamousFor = listing.specialInfo.optString("famousFor", "");


            JSONArray products = listing.specialInfo.optJSONArray("productsOffered");
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    try {
                        // Inserting at index i puts fetched products, in server order, ahead of
                        // anything already in the list.
                        this.products.add(i, (String) products.get(i));
                        this.originalProducts.add(i, (String) products.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            originalStory = listing.specialInfo.optString("story", "");

            // setText fires the text watchers, which update the counters and call hasChanges. The
            // explicit call below covers the product list, which has no watcher.
            famousForInput.setText(originalFamousFor);
            storyInput.setText(originalStory);

            productsAdapter.notifyDataSetChanged();
            updateProductsLimit();

            hasChanges();
        }
    }


    //==============================================================================================
    //Check for changes....Network call or Backend...
    //==============================================================================================

    private boolean hasChanges() {
        //Check for changes in all the fields...
        if (listing == null) {
            // With no listing object, any form state counts as a change and the submit card stays
            // enabled.
            updateSubmitButton(true);
            return true;
        }

        boolean hasChanged = false;

        JSONObject object = listing.specialInfo;
        try {
            if (storyInput.getText() != null) {
                // A missing "story" key counts as changed only when the input is non-empty. A
                // present key must equal the input exactly, including whitespace.
                if (object.has("story")) {
                    //Check for changes...
                    if (!object.getString("story").equals(storyInput.getText().toString())) {
                        hasChanged = true;
                    }
                } else if (storyInput.getText().toString().length() > 0)
                    hasChanged = true;
            }

            // Each field returns as soon as it differs, so later fields are not checked.
            if (hasChanged) {
                updateSubmitButton(true);
                return true;
            }

            //Famous for..
            if (famousForInput.getText() != null) {
                if (object.has("famousFor")) {
                    //Check for changes...
                    if (!object.getString("famousFor").equals(famousForInput.getText().toString())) {
                        hasChanged = true;
                    }
                } else if (famousForInput.getText().toString().length() > 0)
                    hasChanged = true;
            }
            if (hasChanged) {
                updateSubmitButton(true);
                return true;
            }

            //Products offered ...

            JSONArray productsOffered = new JSONArray();
            for (int i = 0; i < products.size(); i++)
                productsOffered.put(products.get(i));

            // Products still typed in the input count as pending edits. They are normalised
            // exactly as the floating button would normalise them and appended after the staged
            // list. For example, baseline [Tea] with staged [Tea] and typed "coffee" gives [Tea,
            // Coffee], which is a change.
            if (productsInput.getText() != null && !TextUtils.isEmpty(productsInput.getText().toString())) {
                String[] products = productsInput.getText().toString().trim().split(",");
                for (String product : products) {
                    product = product.trim();
                    if (!TextUtils.isEmpty(product)) {
                        char[] array = product.toCharArray();
                        array[0] = Character.toUpperCase(array[0]);
                        product = new String(array);
                        if (!this.products.contains(product)) {
                            productsOffered.put(product);
                        }
                    }
                }
            }

            // A length difference settles the result. The loop below only runs when both lists
            // have the same size.
            if (originalProducts.size() != productsOffered.length())
                hasChanged = true;

            if (hasChanged) {
                updateSubmitButton(true);
                return true;
            }

            // The comparison is order-sensitive. Baseline [Tea, Coffee] against [Coffee, Tea]
            // counts as a change.
            for (int i = 0; i < originalProducts.size(); i++) {
                if (!originalProducts.get(i).equals(productsOffered.getString(i))) {
                    updateSubmitButton(true);
                    return true;
                }
            }

            updateSubmitButton(false);
            return false;   //no changes
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException. The card is then disabled, as if nothing had
        // changed.
        updateSubmitButton(false);
        return false;
    }

    /**
     * The dialog is cancelable, so the user can dismiss it while the request is running. Only a
     * status-0 response replaces listing. On any other status or on error, the form keeps whatever
     * it had.
     */
    private void loadListing() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();

        SubSectionRequest request = new SubSectionRequest(linqId);
        // Asks the backend to include the specialInfo object that populateListing and hasChanges
        // read.
        request.specialInfo = true;

        AppController.getApiClient().getSubListing(request, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", response);
                if (baseResponse.status == 0) {
                    Logger.info("fatal", "success : " + response);

                    listing = ((ListingDetails) baseResponse);
                    populateListing(listing);
                } else {
                    Logger.info("fatal", "error : " + response);
                }
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Runs on both success and failure, so the keyboard request happens after the
                // progress dialog is gone.
                focusEditField();
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.info("fatal", "error : " + error);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                focusEditField();
            }
        });
    }

    /**
     * Builds the update from the current inputs, the staged products and any products still typed
     * in the input, merged the same way as in hasChanges.
     */
    private void saveListing(final int listingId) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();

        UpdateListingRequest updateListingRequest = new UpdateListingRequest();
        updateListingRequest.setListingId(listingId);

        // A missing listing is replaced with an empty one, so the put calls below have an object
        // to write into.
        if (listing == null) {
            listing = new ListingDetails();
        }

        listing.specialFilled = true;

        try {

            // These writes change listing.specialInfo before the request is sent. Any later
            // hasChanges call compares against the submitted values, whatever the outcome.
            if (famousForInput.getText() != null) {
                listing.specialInfo.put("famousFor", famousForInput.getText().toString());
            }
            if (storyInput.getText() != null) {
                listing.specialInfo.put("story", storyInput.getText().toString());
            }

            JSONArray productsOffered = new JSONArray();
            for (int i = 0; i < products.size(); i++)
                productsOffered.put(products.get(i));

            if (productsInput.getText() != null && !TextUtils.isEmpty(productsInput.getText().toString())) {
                String[] products = productsInput.getText().toString().trim().split(",");
                for (String product : products) {
                    product = product.trim();
                    if (!TextUtils.isEmpty(product)) {
                        char[] array = product.toCharArray();
                        array[0] = Character.toUpperCase(array[0]);
                        product = new String(array);
                        if (!this.products.contains(product)) {
                            productsOffered.put(product);
                        }
                    }
                }
            }

            // Replaces the whole product array on each save. Products deleted in the form are
            // therefore absent from the request.
            listing.specialInfo.put("productsOffered", productsOffered);

            updateListingRequest.setSpecialInfo(listing.specialInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getApiClient().updateListing(updateListingRequest, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {

                }

                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);
                // Status 0 means success, as in loadListing. The other handlers dismiss the dialog
                // inside try blocks that swallow any exception.
                if (baseResponse.status == 0) {
                    Logger.info("fatal", "success : " + response);

                    // After a successful update, it reloads the listing's marker and reports the
                    // save along with the origin, section and option read in onCreate.
                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, listingId + "", option);

                    // The result event and the activity close happen only while the fragment is
                    // visible and attached. The event carries whether the saved specialInfo,
                    // parsed into a StoreProfile, has content.
                    if (getActivity() != null && isVisible()) {
                        StoreProfile profile = new StoreProfile();
                        profile.populateFromJson(listing.specialInfo);
                        EventBus.getDefault().post(new Choice(profile.hasContent(), ActionType.EDIT_SPECIAL));

                        getActivity().finish();
                        AppUtils.showToast(getContext(), getString(R.string.product_updated));
                    }
                } else {
                    Logger.info("fatal", "error : " + response);
                    if (isVisible())
                        AppUtils.showToast(getContext(), getString(R.string.product_failed));
                }
            }

            @Override
            public void onError(BaseResponse error) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {

                }

                Logger.info("fatal", "error : " + error);
                if (isVisible())
                    AppUtils.showToast(getContext(), getString(R.string.product_failed));
            }
        });
    }

    /**
     * Measures the staged list as if it were joined with commas: the sum of the name lengths plus
     * one comma between each pair. For example, [Tea, Coffee] gives 3 + 6 + 1 = 10. The joined
     * string built here is only logged.
     */
    private void updateProductsLimit() {
        int charCount = 0;

        String products = "";
        if (this.products != null && !this.products.isEmpty()) {
            for (String product : this.products) {
                charCount += product.length();
                products += product;
                if (this.products.indexOf(product) != this.products.size() - 1)
                    products += ",";
            }
            charCount += (this.products.size() - 1);
        }

        Logger.info("fatal2", "text : " + products);
        Logger.info("fatal2", "length : " + products.length() + ", " + charCount);

        // Over 1024, the last entry (the oldest added) is dropped and the method recurses until
        // the total fits, then shows a toast. Otherwise the input is capped at the remaining space
        // minus one for a joining comma; for the example above that is 1013, and for an empty list
        // 1023.
        if (charCount > 1024) {
            this.products.remove(this.products.size() - 1);
            productsAdapter.notifyDataSetChanged();
            updateProductsLimit();
            AppUtils.showToast(getActivity(), getString(R.string.max_story_products));
        } else
            productsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1024 - charCount - 1/*comma or empty*/)});
    }

    /**
     * Shows a full-width confirmation dialog. Confirming dismisses it and, for the "back" action,
     * finishes the activity without saving. Cancel or an outside tap only dismisses it.
     */
    public void showDiscardDialog(final String action) {

        if (getActivity() == null && isVisible())
            return;

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_discard_changes_dialog, null);
        builder1.setView(dialogView);

        builder1.setCancelable(true);

        // Create the AlertDialog object
        final AlertDialog dialog = builder1.create();

        View okButton = dialogView.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if ("back".equals(action)) {
                    getActivity().finish();
                }
            }
        });
        View cancelButton = dialogView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception e) {

        }

        // The width is applied after show(), once the dialog window exists, so the dialog
        // stretches across the screen while its height follows its content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

    }


}
