/*
 * Builds an editable form of order-channel fields for one listing, loads that listing's current
 * order info from the server, and sends back only the fields the user changed. The constructor
 * picks one of two parallel sets of keys, labels, icons, input types and length limits by brand
 * category, and bindViews creates one InputFieldView per key in that order. fillFields,
 * refreshSaveState, validateInputs and updateListing all index the views and savedValues by that
 * same position. savedValues holds the last loaded text of each field, so comparing it with each
 * view's current value decides whether saving is enabled and which keys go into the update.
 * onViewCreated must run bindViews before refreshSaveState and fetchListing, since both need the
 * arrays and views it creates.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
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
import androidx.core.widget.NestedScrollView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.cards.model.ActionType;
import com.renritia.taltenia.model.callback.EditOption;
import com.renritia.taltenia.model.callback.SelectionListener;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.widget.InputFieldView;

import api.ApiCallback;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditOrderOptionsFragment extends BaseFragment {

    private static final String PATTERN_URL = "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$";

    /**
     * Listing id read from the arguments in onCreate; it stays -1 when absent, and that value is
     * still sent by both requests.
     */
    private int linqId;

    /**
     * Text last loaded into each field, by the same index as optionKeys; it starts as empty
     * strings in bindViews and is overwritten by fillFields. A field counts as changed when its
     * view's value differs from this entry.
     */
    private String[] savedValues;
    /**
     * One input view per option key, created in bindViews in optionKeys order; validateInputs
     * relies on index 0 being the number field and index 1 the website field.
     */
    private InputFieldView[] optionViews;

    private LinearLayout optionsContainer;
    private CardView saveCard;
    private NestedScrollView scrollView;

    /**
     * Shared by fetchListing and updateListing; each call replaces it, and the callbacks dismiss
     * whichever dialog the field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Passed to every option view; a reset from a view re-evaluates the save card, and index
     * selections are ignored.
     */
    private SelectionListener listener;

    /**
     * Server copy loaded by fetchListing; null until that succeeds, and the save click refuses to
     * submit while it is null. updateListing writes changed values into its orderInfo in place.
     */
    private ListingDetails listing;

    /**
     * origin, section and option only feed analytics on a successful save; onCreate gives each a
     * default when its argument is missing or empty.
     */
    private String origin;
    private String section;
    private String option;

    /**
     * Parallel per-option tables: entry i of each array describes the same field, so all six
     * arrays must keep the same length and order.
     */
    private String[] optionKeys;
    private String[] optionNames;
    private int[] optionTitles;
    private int[] optionIcons;
    private int[] optionHintIcons;
    private int[] optionInputTypes;

    private LengthFilter[] optionFilters;

    /**
     * The option tables are chosen here from the stored brand category, so they exist before any
     * view is built; resources come from the application instance because the fragment has no
     * context yet.
     */
    public EditOrderOptionsFragment() {
        Resources res = AppController.getInstance().getResources();
        Logger.logFatal("brand category : " + BrandPrefs.BrandCategory.fromId(AppController.getBrandPrefs().getCategoryId()));
        // FNB gets four fields and every other category five; validateInputs tells the two sets
        // apart only by that length.
        if (BrandPrefs.BrandCategory.fromId(AppController.getBrandPrefs().getCategoryId()) ==
                BrandPrefs.BrandCategory.FNB) {
            optionKeys = new String[]{"order_whatsapp", "order_website", "swiggy", "zomato"};
            optionNames = new String[]{res.getString(R.string.whatsapp), res.getString(R.string.website), res.getString(R.string.swiggy), res.getString(R.string.zomato)};
            optionTitles = new int[]{R.string.option_whatsapp, R.string.option_open_website, R.string.option_swiggy, R.string.option_zomato};
            optionIcons = new int[]{R.drawable.ic_whatsapp_new, R.drawable.globe, R.drawable.swiggy_new, R.drawable.zomato};
            optionHintIcons = new int[]{R.drawable.ic_whatsapp_hint, R.drawable.globe_hint, R.drawable.swiggy_hint, R.drawable.zomato_new_hint};
            // The first field takes digits with a 10-character limit, and every other field is URI
            // text limited to 256 characters.
            optionInputTypes = new int[]{InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI};
            optionFilters = new LengthFilter[]{new LengthFilter(10), new LengthFilter(256), new LengthFilter(256), new LengthFilter(256)};
        } else {
            optionKeys = new String[]{"order_whatsapp", "order_website", "amazon", "flipkart", "myntra"};
            optionNames = new String[]{res.getString(R.string.whatsapp), res.getString(R.string.website), res.getString(R.string.amazon), res.getString(R.string.flipkart), res.getString(R.string.myntra)};
            optionTitles = new int[]{R.string.option_whatsapp, R.string.option_open_website, R.string.option_amazon, R.string.option_flipkart, R.string.option_myntra};
            optionIcons = new int[]{R.drawable.ic_whatsapp_new, R.drawable.globe, R.drawable.amazon_new, R.drawable.flipkart_new, R.drawable.myntra_new};
            optionHintIcons = new int[]{R.drawable.ic_whatsapp_hint, R.drawable.globe_hint, R.drawable.amazon_hint, R.drawable.flipkart_hint, R.drawable.myntra_hint};
            optionInputTypes = new int[]{InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI};
            optionFilters = new LengthFilter[]{new LengthFilter(10), new LengthFilter(256), new LengthFilter(256), new LengthFilter(256), new LengthFilter(256)};
        }
        // -1 marks no listing id until onCreate reads the arguments.
        linqId = -1;

        listener = new SelectionListener() {
            @Override
            public void onReset() {
                // The isVisible guard keeps resets that arrive while the fragment is hidden or
                // detached from touching the save card and resources.
                if (isVisible()) refreshSaveState();
            }

            @Override
            public void onIndexSelected(int index) {
            }
        };
    }

    /**
     * Sends the listing's order info with each changed field written over it. Only keys whose view
     * value differs from savedValues are put, so unchanged keys keep what the server returned, and
     * a field the user cleared is sent as an empty string. A JSONException ends the loop and skips
     * setOrderInfo; the request is still sent.
     */
    private void updateListing(int listingId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.label_please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listingId);
        try {
            for (int i = 0; i < optionKeys.length; i++) {
                InputFieldView inputFieldView = optionViews[i];
                // Example: loaded value "" and typed "9876543210" differ, so that key is written
                // into orderInfo, while a field left as loaded is skipped.
                if (!savedValues[i].equals(inputFieldView.inputItem.value)) {
                    JSONObject orderInfo = listing.orderInfo;
                    EditOption inputItem = inputFieldView.inputItem;
                    orderInfo.put(inputItem.key, inputItem.value);
                }
            }
            request.setOrderInfo(listing.orderInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks dismiss the dialog first, inside a try because its window may already be
        // gone, and check visibility before showing a toast.
        AppController.getApiClient().updateListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String success) {
                try {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                // Status 0 means success: the listing's marker is reloaded and the save is tracked
                // before the visibility check, so both happen even if the user has left the
                // screen.
                if (ResponseParser.parse("CreateListingParam", success).status == 0) {
                    Logger.log("fatal", "success : " + success);
                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, "" + listingId, option);
                    // Returns early when detached or hidden, since the following steps need the
                    // activity and a context.
                    if (getActivity() == null || !isVisible()) {
                        return;
                    }
                    // Posts the edit to event bus subscribers with a flag derived from the updated
                    // orderInfo, then closes the activity; the toast is shown after finish is
                    // requested.
                    EventBus.getDefault().post(new Choice(ListingUtils.isOtherType(ListingUtils.hasSectionData(listing.orderInfo)), ActionType.EDIT_ORDER));
                    getActivity().finish();
                    AppUtils.showToast(getContext(), getString(R.string.message_order_via_updated_sucessfully));
                } else {
                    Logger.log("fatal", "error : " + success);
                    if (isVisible()) {
                        AppUtils.showToast(getContext(), getString(R.string.some_error_occured));
                    }
                }
            }

            @Override
            public void onError(BaseResponse error) {
                try {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                Logger.log("fatal", "error : " + error);
                if (isVisible()) {
                    AppUtils.showToast(getContext(), getString(R.string.some_error_occured));
                }
            }
        });
    }

    /**
     * Copies each key's value from the loaded orderInfo into its view and records it in
     * savedValues, so the form starts unchanged; a missing key becomes an empty string. It is
     * called from fetchListing's success path after listing is set.
     */
    private void fillFields() {
        if ((listing == null) && (!isVisible())) return;

        for (int i = 0; i < optionKeys.length; i++) {
            InputFieldView option = optionViews[i];
            String inputValue = listing.orderInfo.optString(optionKeys[i], "");
            option.setText(inputValue);
            savedValues[i] = inputValue;
        }
    }

    /**
     * Wires back and save, then builds the option views in optionKeys order and sizes optionViews
     * and savedValues to match. Filling savedValues with empty strings here gives refreshSaveState
     * and updateListing a value to compare against before the fetch returns.
     */
    private void bindViews(@NonNull final View root) {
        root.findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        scrollView = root.findViewById(R.id.scroll_view);
        optionsContainer = root.findViewById(R.id.linear_options);
        saveCard = root.findViewById(R.id.card_save);
        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is refused until the listing has loaded, because updateListing writes
                // into its orderInfo.
                if (listing == null) {
                    AppUtils.showToast(getActivity(), getString(R.string.some_error_occured));
                } else if (validateInputs()) {
                    updateListing(linqId);
                }
            }
        });

        optionViews = new InputFieldView[optionKeys.length];
        savedValues = new String[optionKeys.length];
        for (int i = 0; i < optionKeys.length; i++) {
            InputFieldView optionView = new InputFieldView(getActivity());
            optionView.bind(getOptionData(optionKeys[i]), listener);
            optionsContainer.addView(optionView);
            optionViews[i] = optionView;
            savedValues[i] = "";
        }
    }

    /**
     * Enables the save card with the primary color when any field differs from its saved value,
     * otherwise disables it with the disabled color, and returns that flag; handleBack uses it to
     * choose between closing and asking first. Example: all saved values "" and the first view
     * holding "98" gives true at i = 0 and stops the loop.
     */
    private synchronized boolean refreshSaveState() {
        boolean dirty = false;
        for (int i = 0; i < optionKeys.length; i++) {
            if (!savedValues[i].equals(optionViews[i].inputItem.value)) {
                dirty = true;
                break;
            }
        }

        if (dirty) {
            // Enabled state and color change together, so a disabled card does not deliver clicks
            // and cannot reach validateInputs.
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primary_color)));
            saveCard.setEnabled(true);
        } else {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorDisabled)));
            saveCard.setEnabled(false);
        }
        return dirty;
    }

    /**
     * Finds the key's position by linear search and copies that row of the tables into a new
     * EditOption. An unknown key leaves index equal to the table length and returns null;
     * bindViews passes only keys taken from optionKeys, so each of its lookups finds its own row.
     */
    private EditOption getOptionData(String Id) {
        int index = 0;
        while (index < optionKeys.length) {
            if (optionKeys[index].equals(Id)) {
                break;
            }
            index++;
        }

        Logger.logFatal("getEditOptionsData id : " + Id + " index : " + index);
        EditOption item = null;
        if (index < optionKeys.length) {
            item = new EditOption();
            item.key = Id;
            item.label = optionNames[index];
            item.activeIcon = optionIcons[index];
            item.inactiveIcon = optionHintIcons[index];
            item.hint = optionTitles[index];
            item.inputType = optionInputTypes[index];
            item.lengthFilter = optionFilters[index];

            Logger.logFatal("getBoolOptionsData name : " + item.label);
        }

        return item;
    }

    /**
     * Requests the listing with order info included and fills the form on status 0. On any failure
     * the fields keep the empty strings from bindViews and listing stays null, which blocks
     * saving. On success the dialog is dismissed after fillFields.
     */
    private void fetchListing() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.label_please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        SubSectionRequest request = new SubSectionRequest(linqId);
        request.orderInfo = true;
        AppController.getApiClient().getSubListing(request, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String success) {
                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", success);
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + success);
                    listing = (ListingDetails) baseResponse;
                    fillFields();
                } else {
                    Logger.log("fatal", "error : " + success);
                }
                try {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("fatal", "error : " + error);
                try {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Checks only non-empty fields, in display order, and stops at the first bad one: it shows
     * that field's message, scrolls to the view and focuses it. Empty fields always pass, so
     * clearing a link is allowed. Example: an empty first field and website "abc" skip the number
     * check, then fail PATTERN_URL for lack of a dotted suffix, returning false.
     */
    private boolean validateInputs() {
        if (!TextUtils.isEmpty(optionViews[0].inputItem.value)) {
            if (!AppUtils.isTenDigits(optionViews[0].inputItem.value)) {
                AppUtils.showToast(getActivity(), getString(R.string.message_enter_10_digit_number));
                // getX and getY give the view's position relative to its parent container, used
                // here as the scroll offset.
                scrollView.scrollTo((int) optionViews[0].getX(), (int) optionViews[0].getY());
                optionViews[0].requestFocus();
                return false;
            }
        }

        if (!TextUtils.isEmpty(optionViews[1].inputItem.value)) {
            if (!AppUtils.matchesPattern(optionViews[1].inputItem.value, PATTERN_URL)) {
                AppUtils.showToast(getActivity(), getString(R.string.message_enter_valid_web_url));
                scrollView.scrollTo((int) optionViews[1].getX(), (int) optionViews[1].getY());
                optionViews[1].requestFocus();
                return false;
            }
        }

        // Length 4 is how the FNB set is recognized; the messages differ per index, but every link
        // field uses the same PATTERN_URL check.
        if (optionViews.length == 4) {  // FNB options: swiggy and zomato
            if (!TextUtils.isEmpty(optionViews[2].inputItem.value)) {
                if (!AppUtils.matchesPattern(optionViews[2].inputItem.value, PATTERN_URL)) {
                    AppUtils.showToast(getActivity(), getString(R.string.message_enter_valid_swiggy_url));
                    scrollView.scrollTo((int) optionViews[2].getX(), (int) optionViews[2].getY());
                    optionViews[2].requestFocus();
                    return false;
                }
            }

            if (!TextUtils.isEmpty(optionViews[3].inputItem.value)) {
                if (!AppUtils.matchesPattern(optionViews[3].inputItem.value, PATTERN_URL)) {
                    AppUtils.showToast(getActivity(), getString(R.string.message_enter_valid_zomato_url));
                    scrollView.scrollTo((int) optionViews[3].getX(), (int) optionViews[3].getY());
                    optionViews[3].requestFocus();
                    return false;
                }
            }

        } else {    // other brands: amazon, flipkart and myntra
            // Five-field set: indexes 2 to 4 each get their own message, all with the same URL
            // pattern.
            if (!TextUtils.isEmpty(optionViews[2].inputItem.value)) {
                if (!AppUtils.matchesPattern(optionViews[2].inputItem.value, PATTERN_URL)) {
                    AppUtils.showToast(getActivity(), getString(R.string.message_enter_valid_amazon_url));
                    scrollView.scrollTo((int) optionViews[2].getX(), (int) optionViews[2].getY());
                    optionViews[2].requestFocus();
                    return false;
                }
            }
            if (!TextUtils.isEmpty(optionViews[3].inputItem.value)) {
                if (!AppUtils.matchesPattern(optionViews[3].inputItem.value, PATTERN_URL)) {
                    AppUtils.showToast(getActivity(), getString(R.string.message_enter_valid_flipkart_url));
                    scrollView.scrollTo((int) optionViews[3].getX(), (int) optionViews[3].getY());
                    optionViews[3].requestFocus();
                    return false;
                }
            }
            if (!TextUtils.isEmpty(optionViews[4].inputItem.value)) {
                if (!AppUtils.matchesPattern(optionViews[4].inputItem.value, PATTERN_URL)) {
                    AppUtils.showToast(getActivity(), getString(R.string.message_enter_valid_myntra_url));
                    scrollView.scrollTo((int) optionViews[4].getX(), (int) optionViews[4].getY());
                    optionViews[4].requestFocus();
                    return false;
                }
            }
        }

        return true;
    }

    private void onBackClick(@NonNull View view) {
        handleBack();
    }

    /**
     * Reads the listing id and analytics labels from the arguments; missing or empty labels
     * default to "Board", the EDIT_ORDER action value and "auto". The options menu is turned off
     * for this screen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
        if ((getArguments() != null) && (getArguments().containsKey("EXTRA_ORIGIN"))) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }

        if ((getArguments() != null) && (getArguments().containsKey("EXTRA_SECTION"))) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_ORDER.getValue();
        }

        if ((getArguments() != null) && (getArguments().containsKey("EXTRA_OPTION"))) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Order Via Screen");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_order_options, container, false);
    }

    /**
     * Order matters: bindViews creates the views and savedValues that refreshSaveState reads, and
     * fetchListing's callback later fills those same views.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Sets the save card's initial state before any server data arrives.
        refreshSaveState();

        fetchListing();
    }

    /**
     * Closes the activity directly when nothing has changed, and otherwise asks through the exit
     * dialog; calling refreshSaveState here also updates the save card.
     */
    public void handleBack() {
        if (getActivity() == null && isVisible())
            return;
        if (!refreshSaveState()) {
            getActivity().finish();
        } else
            showExitDialog("back");
    }

    /**
     * Shows a confirmation dialog: the exit button finishes the activity only when action is
     * "back", and resume just dismises the dialog. A failure inside show is caught and ignored.
     */
    public void showExitDialog(final String action) {
        if (getActivity() == null && isVisible())
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        (dialogView.findViewById(R.id.btn_exist)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if ("back".equals(action))
                    getActivity().finish();
            }
        });
        (dialogView.findViewById(R.id.btn_resume)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
        // Window attributes are set after show so the dialog spans the full width and wraps its
        // content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }
}
