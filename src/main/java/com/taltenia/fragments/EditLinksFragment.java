/*
 * Lets the user edit up to five labelled external links for a listing whose id arrives in the
 * fragment arguments. When the view is created, bindViews builds five InputFieldView rows and
 * seeds externalLinksJson with one default label/url baseline per row. fetchSubListing then loads
 * the stored links, and populateLinks writes them into both the rows and that baseline.
 * updateSaveButton compares the rows against the baseline to enable or disable the save card and
 * to decide whether going back needs a discard prompt. Saving runs validateLinks, sends all five
 * pairs in one update request, and on success posts a Choice event and finishes the activity.
 */
package com.taltenia.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.cards.model.ActionType;
import com.renritia.taltenia.model.callback.EditOption;
import com.renritia.taltenia.model.callback.SelectionListener;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.InputFieldView;
import com.i2e1.taltenia.R;

import api.ApiCallback;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditLinksFragment extends BaseFragment {
    /**
     * onCreate fills these from string resources, five entries each and indexed by row index. They
     * are static so the static getEditOptionsData can read names, which means that method only
     * works after onCreate has run.
     */
    private static String[] titles;
    private static String[] contents;
    private static String[] buttonTexts;
    /**
     * Per-row configuration tables, each five long and indexed by row index. The first two rows
     * have fixed labels; the empty labels of rows 2–4 are filled in by the user.
     */
    private static final String[] defaultLabels = {"feedback", "booking", "", "", ""};
    private static final boolean[] requiredFlags = {false, false, false, false, false};
    private static final int[] iconResIds = {2131231742, 2131231740, 2131231746, 2131231749, 2131231744};
    private static final int[] selectedIconResIds = {2131231741, 2131231739, 2131231745, 2131231748, 2131231743};
    private static final int[] hintResIds = {2131951966, 2131951940, 2131952106, 2131952106, 2131952106};
    private static final int[] inputTypes = {17, 17, 17, 17, 17};
    /**
     * Every row's input is capped at 256 characters.
     */
    private static final InputFilter.LengthFilter[] lengthFilters = {new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256), new InputFilter.LengthFilter(256)};
    private static String[] names;
    private ViewGroup listContainer;
    private CardView saveCard;
    private NestedScrollView scrollView;
    private LinearLayout linksContainer;
    private ProgressDialog progressDialog;

    private InputFieldView firstLinkRow;
    private InputFieldView secondLinkRow;
    private InputFieldView thirdLinkRow;
    private InputFieldView fourthLinkRow;
    private InputFieldView fifthLinkRow;
    /**
     * Holds the same five rows as the named fields, in the same order, so loops can index rows in
     * step with externalLinksJson.
     */
    private InputFieldView[] linkRows = new InputFieldView[5];

    private ListingDetails linksResponse;

    /**
     * Baseline label/url per row that the current input is compared against. Index i must
     * correspond to linkRows[i].
     */
    private JSONArray externalLinksJson = new JSONArray();
    /**
     * Stays -1 unless the EXTRA_LINQ_ID argument is present.
     */
    private int linqId = -1;
    private String origin;
    private String section;
    private String option;

    /**
     * Rows with an empty url always pass. A row with a url fails when its label is empty or the
     * url misses the pattern. The first failing row ends the loop: it shows a toast, scrolls to
     * the row and focuses it, so only one error is reported at a time.
     */
    private boolean validateLinks() {
        for (InputFieldView views : linkRows) {
            if (!TextUtils.isEmpty(views.inputItem.value)) {
                if (TextUtils.isEmpty(views.inputItem.id) || !AppUtils.matchesPattern(views.inputItem.value, "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$")) {
                    AppUtils.showToast(getActivity(), "Please enter a valid url & label");
                    scrollView.scrollTo((int) views.getX(), (int) views.getY());
                    views.requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * All five rows share this listener. Row selection opens that row's info dialog, and a reset
     * re-runs the change check. Both callbacks do nothing while the fragment is not visible.
     */
    private SelectionListener optionsListener = new SelectionListener() {
        @Override
        public void onIndexSelected(int selectedIndex) {
            if (!isVisible()) {
                return;
            }
            showInfoDialog(selectedIndex);
        }

        @Override
        public void onReset() {
            if (!isVisible()) {
                return;
            }
            updateSaveButton();
        }
    };

    private void onCloseClicked(View view) {
        handleBack();
    }

    /**
     * Records which layout state is applied, so that restoreLayout and hideBottomPadding each act
     * only once per keyboard transition.
     */
    private boolean keyboardShown = false;
    /**
     * 72dp converted to pixels. This bottom padding is put back on the scroll view whenever the
     * save card is shown again.
     */
    private int bottomPadding = AppUtils.dpToPx(72.0F, getContext());

    // Detects the soft keyboard by comparing the visible frame with the root view height.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (!isViewAttached()) {
                return;
            }
            // Heights of the system status bar and navigation bar are looked up by dimension
            // resource name; each stays 0 when the resource is not found.
            int statusBarHeight = 0;
            int resourceId = AppController.getInstance().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navHeight = 0;
            if (resourceId > 0) {
                navHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceId);
            }
            int resourceIdSB = AppController.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceIdSB > 0) {
                statusBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(resourceIdSB);
            }
            Rect r = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // When the visible frame starts lower than the status bar height, that lower top is
            // used instead.
            if (r.top > statusBarHeight)
                statusBarHeight = r.top;
            // The space not accounted for by the bars and the visible frame is taken as keyboard
            // height. Example: root 2000, status 60, nav 120, visible 1820 gives 0, so the layout
            // is restored. With visible 1020 the result is 800, so the card is hidden.
            int heightDiff = listContainer.getRootView().getHeight() - (statusBarHeight + navHeight + r.height());

            // A zero or negative difference means no keyboard covers the window.
            if (heightDiff <= 0) {
                restoreLayout();
                return;
            }

            hideBottomPadding(heightDiff);
        }
    };

    /**
     * Shows the save card again and restores the bottom padding only if the keyboard state was
     * set. Any exception from the views is swallowed.
     */
    private synchronized void restoreLayout() {
        if (!keyboardShown) {
            return;
        }
        keyboardShown = false;
        try {
            if (saveCard != null) {
                saveCard.setVisibility(View.VISIBLE);
            }
            scrollView.setPadding(0, 0, 0, bottomPadding);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the save card and drops the scroll padding so the content uses the space above the
     * keyboard. It runs only once until restoreLayout resets the flag.
     */
    private synchronized void hideBottomPadding(int keyboardHeight) {
        if (keyboardShown) {
            return;
        }
        keyboardShown = true;
        try {
            if (saveCard != null) {
                saveCard.setVisibility(View.GONE);
            }
            scrollView.setPadding(0, 0, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Ensures the layout listener is added once and is removed only if it was added.
     */
    private boolean layoutListening = false;

    /**
     * The row index picks the title, content and button text from the tables filled in onCreate.
     * After show(), the dialog window is stretched to full width with a height that wraps its
     * content.
     */
    private void showInfoDialog(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2132017164);
        View view = getLayoutInflater().inflate(2131558664, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        ((CustomFontTextView) view.findViewById(R.id.title)).setText(titles[index]);
        ((CustomFontTextView) view.findViewById(R.id.content)).setText(contents[index]);
        ((CustomFontTextView) view.findViewById(R.id.button_text)).setText(buttonTexts[index]);
        CardView okCard = (CardView) view.findViewById(R.id.ok_card);
        okCard.setOnClickListener(view1 -> dialog.dismiss());
        try {
            dialog.show();
        } catch (Exception e) {
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /**
     * updateSaveButton both refreshes the save card and reports whether any row differs from the
     * baseline. With changes, the user is asked before leaving; without changes, the activity
     * finishes directly.
     */
    public void handleBack() {
        if (getActivity() == null && isVisible()) {
            return;
        }
        if (!updateSaveButton()) {
            getActivity().finish();
        } else {
            showDiscardDialog("back");
        }
    }

    /**
     * Always sends five entries in row order as {"externalLinks":[{label,url},...]}. Rows 0 and 1
     * send their label even when the url is empty. Rows 2–4 send an empty label in that case; for
     * example, label "menu" with url "" is sent as {"label":"","url":""}.
     */
    private void saveLinks(final int linqId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952364));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();
        UpdateListingRequest saveLinksRequest = new UpdateListingRequest();
        saveLinksRequest.setListingId(linqId);
        JSONObject data = new JSONObject();
        try {
            JSONArray externalLinksArray = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("label", firstLinkRow.inputItem.id);
            item.put("url", firstLinkRow.inputItem.value);
            externalLinksArray.put(0, item);

            item = new JSONObject();
            item.put("label", secondLinkRow.inputItem.id);
            item.put("url", secondLinkRow.inputItem.value);
            externalLinksArray.put(1, item);

            item = new JSONObject();
            item.put("label", TextUtils.isEmpty(thirdLinkRow.inputItem.value) ? "" : thirdLinkRow.inputItem.id);
            item.put("url", thirdLinkRow.inputItem.value);
            externalLinksArray.put(2, item);

            item = new JSONObject();
            item.put("label", TextUtils.isEmpty(fourthLinkRow.inputItem.value) ? "" : fourthLinkRow.inputItem.id);
            item.put("url", fourthLinkRow.inputItem.value);
            externalLinksArray.put(3, item);

            item = new JSONObject();
            item.put("label", TextUtils.isEmpty(fifthLinkRow.inputItem.value) ? "" : fifthLinkRow.inputItem.id);
            item.put("url", fifthLinkRow.inputItem.value);
            externalLinksArray.put(4, item);

            // The callback also reuses data to work out the Choice event argument.
            data.put("externalLinks", externalLinksArray);
            saveLinksRequest.setExternalLinksInfo(data);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        AppController.getApiClient().updateListing(saveLinksRequest, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                // The progress dialog is dismissed before the response is handled, and any error
                // during dismissal is swallowed.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", result);
                // Status 0 counts as success. The marker is reloaded and analytics are recorded
                // first. Only when the fragment is still attached and visible does it post the
                // Choice event (built from ListingUtils.hasExternalLinks on the sent payload),
                // finish the activity and show a toast.
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + result);
                    WebRequestUtils.loadMarker(linqId);
                    Analytics.trackEditLocationSave(origin, section, "" + linqId, option);
                    if (getActivity() != null && isVisible()) {
                        EventBus.getDefault().post(new Choice(ListingUtils.isOtherType(ListingUtils.hasExternalLinks(data)), ActionType.EDIT_LINKS));
                        getActivity().finish();
                        AppUtils.showToast(getContext(), getString(2131952653));
                    }
                } else {
                    Logger.log("fatal", "error : " + result);
                    // A failed save keeps the screen open with the user's edits and only shows an
                    // error toast.
                    if (!isVisible()) {
                        return;
                    }
                    AppUtils.showToast(getContext(), getString(2131953396));
                }
            }

            @Override
            public void onError(BaseResponse error) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                Logger.log("fatal", "error : " + error);
                if (!isVisible()) {
                    return;
                }
                AppUtils.showToast(getContext(), getString(2131953396));
            }
        });
    }

    /**
     * Handles each index 0–4 of the server array separately, in its own try, so one bad entry does
     * not skip the rest. Each index that holds an object replaces the baseline entry and fills its
     * row. If externalLinks is absent, rows and baseline keep their defaults.
     */
    private void populateLinks() {
        if (linksResponse == null && !isVisible()) {
            return;
        }
        JSONObject linksData = linksResponse.externalLinksInfo;
        JSONArray externalLinksJSON = linksData.optJSONArray("externalLinks");
        if (externalLinksJSON != null) {
            try {
                JSONObject jsonObject = externalLinksJSON.optJSONObject(0);
                if (jsonObject != null) {
                    externalLinksJson.put(0, jsonObject);
                    // Rows 0 and 1 take the stored label and fall back to the default when the key
                    // is missing.
                    firstLinkRow.setId(jsonObject.optString("label", defaultLabels[0]));
                    firstLinkRow.setText(jsonObject.optString("url", ""));
                }
            } catch (JSONException ex) {
            }
            try {
                JSONObject jsonObject = externalLinksJSON.optJSONObject(1);
                if (jsonObject != null) {
                    externalLinksJson.put(1, jsonObject);
                    secondLinkRow.setId(jsonObject.optString("label", defaultLabels[1]));
                    secondLinkRow.setText(jsonObject.optString("url", ""));
                }
            } catch (JSONException ex) {
            }
            try {
                JSONObject jsonObject = externalLinksJSON.optJSONObject(2);
                if (jsonObject != null) {
                    externalLinksJson.put(2, jsonObject);
                    String url = jsonObject.optString("url", "");
                    // For rows 2–4, an empty url forces the default empty label, so a stored label
                    // without a url is not shown.
                    thirdLinkRow.setId(TextUtils.isEmpty(url) ? defaultLabels[2] : jsonObject.optString("label", defaultLabels[2]));
                    thirdLinkRow.setText(url);
                }
            } catch (JSONException ex) {
            }
            try {
                JSONObject jsonObject = externalLinksJSON.optJSONObject(3);
                if (jsonObject != null) {
                    externalLinksJson.put(3, jsonObject);
                    String url = jsonObject.optString("url", "");
                    fourthLinkRow.setId(TextUtils.isEmpty(url) ? defaultLabels[3] : jsonObject.optString("label", defaultLabels[3]));
                    fourthLinkRow.setText(url);
                }
            } catch (JSONException ex) {
            }
            try {
                JSONObject jsonObject = externalLinksJSON.optJSONObject(4);
                if (jsonObject != null) {
                    externalLinksJson.put(4, jsonObject);
                    String url = jsonObject.optString("url", "");
                    fifthLinkRow.setId(TextUtils.isEmpty(url) ? defaultLabels[4] : jsonObject.optString("label", defaultLabels[4]));
                    fifthLinkRow.setText(url);
                }
            } catch (JSONException ex) {
            }
        }
    }

    private void registerLayoutListener() {
        if (layoutListening)
            return;
        listContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutListening = true;
    }

    /**
     * Compares each row's value and id with the baseline url and label. optString gives "" for a
     * missing key. The first mismatch enables the save card in one colour; no mismatch disables it
     * in another. Example: baseline {"label":"booking","url":""} and a typed url in row 1 gives a
     * mismatch, so the card is enabled and true is returned.
     */
    private synchronized boolean updateSaveButton() {
        boolean updated = false;
        // The loop is bounded by the baseline length, so linkRows must have at least as many
        // entries.
        for (int i = 0; i < externalLinksJson.length(); i++) {
            JSONObject item = externalLinksJson.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (!linkRows[i].inputItem.value.equals(item.optString("url")) || !linkRows[i].inputItem.id.equals(item.optString("label"))) {
                updated = true;
                break;
            }
        }
        if (updated) {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(2131099712)));
            saveCard.setEnabled(true);
            return true;
        } else {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(2131099987)));
            saveCard.setEnabled(false);
            return false;
        }
    }

    /**
     * Builds one row's configuration from the static tables and returns null for an index of 5 or
     * more. hideIdField is true for indices 0 and 1, whose labels are fixed, and false for 2–4,
     * where the label is editable.
     */
    private static EditOption getEditOptionsData(int id) {
        Logger.logFatal("getEditOptionsData id : " + "index : " + id);
        EditOption item = null;
        if (id < defaultLabels.length) {
            item = new EditOption();
            item.id = defaultLabels[id];
            item.label = names[id];
            item.index = id;
            item.activeIcon = iconResIds[id];
            item.inactiveIcon = selectedIconResIds[id];
            item.hint = hintResIds[id];
            item.inputType = inputTypes[id];
            item.lengthFilter = lengthFilters[id];
            item.required = requiredFlags[id];
            item.hideIdField = id > 1 ? false : true;
            Logger.logFatal("getEditOptionsData name : " + names[id]);
        }
        return item;
    }

    /**
     * Requests the listing with only the external links part flagged. On status 0 it stores the
     * response and fills the rows. A failure is only logged and leaves the default rows. The
     * progress dialog is dismissed after either outcome.
     */
    private void fetchSubListing() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952364));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();
        SubSectionRequest request = new SubSectionRequest(linqId);
        request.externalLinksInfo = true;
        AppController.getApiClient().getSubListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", result);
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + result);
                    linksResponse = (ListingDetails) baseResponse;
                    populateLinks();
                } else {
                    Logger.log("fatal", "error : " + result);
                }
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("fatal", "error : " + error);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Wires the close and save clicks, then creates the five rows in order. Each row is bound to
     * its configuration and the shared listener, given its default label, added to the container,
     * and seeded in the baseline with its default label and an empty url. This must run before
     * populateLinks and updateSaveButton, which index both linkRows and externalLinksJson.
     */
    private void bindViews(View view) {
        listContainer = (ViewGroup) view.findViewById(R.id.list_container);
        view.findViewById(R.id.close).setOnClickListener(view1 -> onCloseClicked(view1));
        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);
        linksContainer = (LinearLayout) view.findViewById(R.id.links_container);
        saveCard = (CardView) view.findViewById(R.id.save_options);
        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out only when every filled row passes validation.
                if (validateLinks())
                    saveLinks(linqId);
            }
        });

        firstLinkRow = new InputFieldView(getActivity());
        firstLinkRow.bind(getEditOptionsData(0), optionsListener);
        firstLinkRow.setId(defaultLabels[0]);
        linksContainer.addView(firstLinkRow);
        try {
            JSONObject item = new JSONObject();
            item.put("label", defaultLabels[0]);
            item.put("url", "");
            // put(item) appends, so baseline index 0 pairs with the first row only because rows
            // are seeded in this order.
            externalLinksJson.put(item);
        } catch (Exception ex) {

        }
        linkRows[0] = firstLinkRow;

        secondLinkRow = new InputFieldView(getActivity());
        secondLinkRow.bind(getEditOptionsData(1), optionsListener);
        secondLinkRow.setId(defaultLabels[1]);
        linksContainer.addView(secondLinkRow);
        try {
            JSONObject item = new JSONObject();
            item.put("label", defaultLabels[1]);
            item.put("url", "");
            externalLinksJson.put(item);
        } catch (Exception ex) {

        }
        linkRows[1] = secondLinkRow;

        thirdLinkRow = new InputFieldView(getActivity());
        thirdLinkRow.bind(getEditOptionsData(2), optionsListener);
        thirdLinkRow.setId(defaultLabels[2]);
        linksContainer.addView(thirdLinkRow);
        try {
            JSONObject item = new JSONObject();
            item.put("label", defaultLabels[2]);
            item.put("url", "");
            externalLinksJson.put(item);
        } catch (Exception ex) {

        }
        linkRows[2] = thirdLinkRow;

        fourthLinkRow = new InputFieldView(getActivity());
        fourthLinkRow.bind(getEditOptionsData(3), optionsListener);
        fourthLinkRow.setId(defaultLabels[3]);
        linksContainer.addView(fourthLinkRow);
        try {
            JSONObject item = new JSONObject();
            item.put("label", defaultLabels[3]);
            item.put("url", "");
            externalLinksJson.put(item);
        } catch (Exception ex) {

        }
        linkRows[3] = fourthLinkRow;

        fifthLinkRow = new InputFieldView(getActivity());
        fifthLinkRow.bind(getEditOptionsData(4), optionsListener);
        fifthLinkRow.setId(defaultLabels[4]);
        linksContainer.addView(fifthLinkRow);
        try {
            JSONObject item = new JSONObject();
            item.put("label", defaultLabels[4]);
            item.put("url", "");
            externalLinksJson.put(item);
        } catch (Exception ex) {

        }
        linkRows[4] = fifthLinkRow;

    }

    /**
     * Fills the static text tables and reads the arguments, with defaults: linqId -1, origin
     * "Board", section the EDIT_LINKS value, option "auto". origin, section and option are
     * reported to analytics on a successful save.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        names = new String[]{
                getString(2131952287),
                getString(2131952133),
                getString(2131952081),
                getString(2131952082),
                getString(2131952083)
        };
        titles = new String[]{
                getString(2131953461),
                getString(2131953461),
                getString(2131953461),
                getString(2131953461),
                getString(2131953461)
        };
        contents = new String[]{
                getString(2131953095),
                getString(2131952892),
                getString(2131952853),
                getString(2131952853),
                getString(2131952853)
        };
        buttonTexts = new String[]{
                getString(2131953096),
                getString(2131952893),
                getString(2131952854),
                getString(2131952854),
                getString(2131952854)
        };
        if (getArguments() != null) {
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin))
            origin = "Board";

        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        if (TextUtils.isEmpty(section))
            section = ActionType.EDIT_LINKS.getValue();

        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option))
            option = "auto";
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Other Links Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558778, container, false);
        return view;
    }

    /**
     * Removes the layout listener only if it was registered, and resets both flags so a new view
     * registers again and starts in the no-keyboard state.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("ganga", "on view destroyed");
        keyboardShown = false;
        if (layoutListening) {
            listContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListening = false;
    }

    /**
     * The order matters. Rows and baseline are built first; the first updateSaveButton then finds
     * no differences and disables saving. The keyboard listener is registered next, and the fetch
     * runs last so populateLinks has rows to fill.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        updateSaveButton();
        registerLayoutListener();
        fetchSubListing();
    }

    /**
     * The confirm button dismisses the dialog and finishes the activity only when action is
     * "back". Cancel just dismisses and keeps the edits.
     */
    public void showDiscardDialog(final String action) {
        if (getActivity() == null && isVisible()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2132017164);
        View view = getLayoutInflater().inflate(2131558649, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        View allow = view.findViewById(R.id.yes_i_grant);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ("back".equals(action))
                    getActivity().finish();
            }
        });
        View cancel = view.findViewById(R.id.no_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
