/*
 * Shows a grid of editable sections for one listing, whose id comes from the launching intent,
 * under a header with a cover image, a profile picture, a name and a subtitle. Each listing
 * emitted by ListingViewModel reaches listingObserver, which rebuilds sectionsByType from the Shop
 * and then shows either every default section (mode 100) or, after loading criteria from the
 * session cache or the API, only the pending sections (mode 101). Tapping a section opens an edit
 * screen through AppUtils; the picture sections instead start a crop activity, whose result starts
 * an ImageUploader upload, and a finished upload sends an update request. EventBus Choice and
 * CountHolder events highlight sections and, in mode 101, show and then dismiss a progress dialog
 * and re-filter the list. pendingImageTarget and progressDialog are shared by the click handlers,
 * the crop result, both uploader listeners and the event handlers.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.model.ApiResponse;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.activities.feedbackui.ImageUploader;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import api.ApiCallback;
import api.request.UpdateListingRequest;
import api.request.VelfieCriteriaRequest;
import account.BaseResponse;
import account.CompletionTracker;
import account.ResponseParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class EditLinqActivity extends BaseActivity {
    private Toolbar toolbar;
    private Toolbar selectionToolbar;
    private ImageView coverImage;
    private ImageView coverEditButton;
    private ProfilePicOrNameView profileView;
    private CustomFontTextView nameText;
    private CustomFontTextView subtitleText;
    private CustomProgressBarView progressView;
    private RecyclerView recyclerView;
    private EditSectionAdapter adapter;
    private ImageUploader coverUploader;
    private ImageUploader profileUploader;
    private ListingViewModel viewModel;
    /**
     * Holds "cover" or "profile" while a crop started by a header click is pending.
     * onActivityResult uploads only when it is non-empty, and the uploader listeners reset it to
     * empty.
     */
    private String pendingImageTarget = "";
    /**
     * Criteria tracker parsed from the criteria JSON. It stays null until loadListing succeeds,
     * and the mode 101 refresh paths do nothing while it is null.
     */
    private CompletionTracker listing;
    /**
     * Raw string extra, parsed later with Integer.parseInt, Integer.valueOf and Long.parseLong, so
     * it must hold a decimal number or those calls throw NumberFormatException.
     */
    private String listingId = null;
    /**
     * Shared by both upload listeners and the Choice handler. Each of them assigns a new dialog
     * here, so a later dismiss reaches only the most recently created one.
     */
    private ProgressDialog progressDialog;
    /**
     * Evaluated once, when the activity object is constructed; buildSections uses it to choose
     * between two title strings for the catalogue section.
     */
    private boolean isFnb = BrandPrefs.BrandCategory.FNB.id == AppController.getBrandPrefs().getListingType();
    // 100 lists every section, 101 only the sections still pending in the criteria
    private int editMode = 100;
    // 1 once an update progress dialog has been shown
    private int progressState = 0;

    /**
     * Ignores shops whose id is zero or negative. buildSections must run before
     * getDefaultSections, because the default list is read from the map it fills.
     */
    private Observer<Shop> listingObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shop) {
            if (shop.getId() <= 0) {
                return;
            }

            buildSections(shop);
            bindHeader(shop);
            ArrayList<SectionItem> defaultSections = new ArrayList<>();
            if (editMode == 100) {
                defaultSections.addAll(getDefaultSections());
            }
            // In mode 101 this passes an empty list, clearing the grid until showListing fills it
            // from the criteria tracker.
            adapter.replaceItems(defaultSections);
            if (editMode == 101) {
                loadListing();
            }

        }
    };

    /**
     * Rebuilt on every listing emission, with each put replacing the previous entry.
     * filterSections uses its keys to decide which tracker entries can be shown, and clones its
     * values as templates.
     */
    private HashMap<ActionType, SectionItem> sectionsByType = new HashMap<>();
    private View.OnClickListener retryClickListener = v -> onRetryClick(v);

    /**
     * Reuses the cached criteria JSON when it is non-empty and the session reports it as fresh;
     * otherwise it shows a loading message and requests the criteria. Every failure path shows a
     * retry control, whose listener calls this method again.
     */
    private void loadListing() {
        JSONArray criteriaJson = session.getCachedCriteria();
        if (criteriaJson != null && criteriaJson.length() > 0 && session.isCriteriaFresh()) {
            listing = new CompletionTracker(criteriaJson.toString());
            showListing();
        } else {
            progressView.showLoading(getString(2131952366));
            VelfieCriteriaRequest request = new VelfieCriteriaRequest();
            AppController.getApiClient().getVelfieCriteria(request, new ApiCallback.ResultListener() {
                @Override
                public void onSuccess(String response) {
                    BaseResponse baseResponse = ResponseParser.parse("GetVelfieCriteriaParam", response);
                    // Success needs both a zero status and a parsed object of type
                    // CompletionTracker; any other outcome takes the retry branch below.
                    if (baseResponse.status == 0 && baseResponse instanceof CompletionTracker) {
                        listing = (CompletionTracker) baseResponse;
                        session.setCriteriaFetchTime(Calendar.getInstance().getTimeInMillis());
                        // Stores the fetch time and the raw JSON in the session so that a later
                        // call can take the cache branch above instead of a new request.
                        session.setCriteriaJson(listing.rawJson);
                        showListing();

                        Logger.log("fatal", "success : " + response);
                        // The callback can arrive after the activity is closing, so the progress
                        // view is touched only while it is not finishing, and any exception thrown
                        // here is ignored.
                        try {
                            if (!EditLinqActivity.this.isFinishing()) {
                                progressView.hideMessage();
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        Logger.log("fatal", "error : " + response);

                        try {
                            if (!EditLinqActivity.this.isFinishing()) {
                                progressView.showRetry(getString(2131952365), retryClickListener);
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onError(BaseResponse response) {
                    Logger.log("fatal", "error : " + response);
                    try {
                        if (!EditLinqActivity.this.isFinishing()) {
                            progressView.showRetry(getString(2131952365), retryClickListener);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    /**
     * Each entry holds a title, an icon for the highlighted state, an icon for the normal state,
     * its type, an empty key, and a highlighted flag taken from a Shop predicate. For example,
     * EDIT_LOCATION is highlighted when shop.getAddress().isComplete() is true, and the adapter
     * then draws it with its first icon.
     */
    private void buildSections( Shop shop) {
        sectionsByType.put(ActionType.EDIT_BASIC, new SectionItem(getString(2131952007), 2131231631, 2131231630, ActionType.EDIT_BASIC, "", shop.getBusiness().hasNameAndOwner()));
        sectionsByType.put(ActionType.EDIT_LOCATION, new SectionItem(getString(2131952011), 2131231429, 2131231428, ActionType.EDIT_LOCATION, "", shop.getAddress().isComplete()));
        sectionsByType.put(ActionType.EDIT_SPECIAL, new SectionItem(getString(2131952012), 2131231643, 2131231642, ActionType.EDIT_SPECIAL, "", shop.getStoreProfile().hasContent()));
        // True if the shop has either a banner or a logo; only when it has neither does the
        // catalogue section start unhighlighted.
        boolean hasMedia = shop.hasBanner() || shop.hasLogo();
        sectionsByType.put(ActionType.EDIT_CATALOGUE, new SectionItem(getString(isFnb ? 2131952388 : 2131952136), 2131231634, 2131231633, ActionType.EDIT_CATALOGUE, "", hasMedia));
        sectionsByType.put(ActionType.ADD_OFFERS, new SectionItem(getString(2131952015), 2131231646, 2131231645, ActionType.ADD_OFFERS, "", shop.hasCatalog()));
        sectionsByType.put(ActionType.EDIT_ORDER, new SectionItem(getString(2131952016), 2131231648, 2131231647, ActionType.EDIT_ORDER, "", shop.hasVideo()));
        sectionsByType.put(ActionType.EDIT_IMAGES, new SectionItem(getString(2131952017), 2131231641, 2131231640, ActionType.EDIT_IMAGES, "", shop.hasReviews()));
        sectionsByType.put(ActionType.EDIT_FACILITIES, new SectionItem(getString(2131952018), 2131231639, 2131231638, ActionType.EDIT_FACILITIES, "", shop.isVerified()));
        sectionsByType.put(ActionType.EDIT_PAYMENT, new SectionItem(getString(2131952008), 2131231652, 2131231651, ActionType.EDIT_PAYMENT, "", shop.getPayment().hasPaymentMethod()));
        sectionsByType.put(ActionType.EDIT_SOCIAL, new SectionItem(getString(2131952009), 2131231656, 2131231655, ActionType.EDIT_SOCIAL, "", shop.isPremium()));
        sectionsByType.put(ActionType.EDIT_LINKS, new SectionItem(getString(2131952010), 2131231650, 2131231649, ActionType.EDIT_LINKS, "", shop.isPublished()));
    }

    /**
     * Does nothing while finishing or before criteria are loaded. It updates the tracker's
     * validity with the numeric listing id, then swaps the adapter items for the filtered tracker
     * sections.
     */
    private void showListing() {
        if (!isFinishing() && listing != null) {
            listing.updateValidity(Long.parseLong(listingId));
            adapter.items.clear();
            adapter.items.addAll(filterSections(listing.sectionItems));
            adapter.notifyDataSetChanged();

            // An empty filtered list means no tracker entry passed the filter, so the dialog is
            // shown instead of an empty grid.
            if (adapter.items.isEmpty()) {
                showIncompleteDialog();
            }
        }
    }

    private void onRetryClick(View view) {
        loadListing();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Both dialog buttons dismiss the dialog and then finish the activity.
     */
    private void onExitDialogConfirm(AlertDialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onExitDialogDismiss(AlertDialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Works only once the view model holds a Shop; a null value makes every tap a no-op. The
     * picture sections reuse the header click handlers through performClick, so they go through
     * the same crop and upload flow.
     */
    private void onSectionClicked(ActionType sectionType) {
        Shop listing = viewModel.getListingValue();

        if (listing != null) {
            if (sectionType == ActionType.PROFILE_PICTURE) {
                profileView.performClick();
            } else if (sectionType == ActionType.COVER_PICTURE) {
                coverEditButton.performClick();
            } else if (sectionType == ActionType.EDIT_MENU || sectionType == ActionType.EDIT_CATALOGUE) {

                // The menu and catalogue sections share one choice of target. With both a banner
                // and a logo, the stored preference for this listing decides: only a value equal
                // to EDIT_MENU's gives the menu, any other value gives the catalogue. A banner
                // alone gives the menu; no banner gives the catalogue.
                String paramStr = "";

                if (listing.hasBanner() && listing.hasLogo()) {
                    String currentMode = AppController.getAppPreferences().getCatalogueMenuOpened(listing.getId());

                    if (ActionType.EDIT_MENU.getValue().equals(currentMode)) {
                        paramStr = ActionType.EDIT_MENU.getValue();
                    } else {
                        paramStr = ActionType.EDIT_CATALOGUE.getValue();
                    }

                } else if (listing.hasBanner()) {
                    paramStr = ActionType.EDIT_MENU.getValue();
                } else {
                    paramStr = ActionType.EDIT_CATALOGUE.getValue();
                }

                AppUtils.openEditSection(this, (int) listing.getId(), paramStr, viewModel.getLocationFilter());
            } else {
                AppUtils.openEditSection(this, (int) listing.getId(), sectionType.getValue(), viewModel.getLocationFilter());
            }
        }
    }

    /**
     * Returns the eleven sections in a fixed display order. It must run after buildSections, since
     * a missing key makes get return null and that null would be added to the list.
     */
    private ArrayList<SectionItem> getDefaultSections() {
        ArrayList<SectionItem> sections = new ArrayList<>();
        sections.add(sectionsByType.get(ActionType.EDIT_BASIC));
        sections.add(sectionsByType.get(ActionType.EDIT_LOCATION));
        sections.add(sectionsByType.get(ActionType.EDIT_SPECIAL));
        sections.add(sectionsByType.get(ActionType.EDIT_CATALOGUE));
        sections.add(sectionsByType.get(ActionType.ADD_OFFERS));
        sections.add(sectionsByType.get(ActionType.EDIT_ORDER));
        sections.add(sectionsByType.get(ActionType.EDIT_IMAGES));
        sections.add(sectionsByType.get(ActionType.EDIT_FACILITIES));
        sections.add(sectionsByType.get(ActionType.EDIT_PAYMENT));
        sections.add(sectionsByType.get(ActionType.EDIT_SOCIAL));
        sections.add(sectionsByType.get(ActionType.EDIT_LINKS));
        return sections;
    }

    /**
     * Keeps a tracker entry only when its count is greater than its total and its type has a
     * template in sectionsByType. For example, an EDIT_LOCATION entry with count 2, total 1 and a
     * non-empty message becomes an unhighlighted copy of the location section titled with that
     * message, while an entry with count 1 and total 1 is dropped.
     */
    private ArrayList<SectionItem> filterSections(ArrayList<ApiResponse> sectionTrackers) {
        ArrayList<SectionItem> filtered = new ArrayList<>();

        for (ApiResponse section : sectionTrackers) {
            if (section.count > section.total && sectionsByType.containsKey(section.sectionType)) {
                // EDIT_BASIC entries keyed profilePhoto or coverPhoto become dedicated picture
                // items, which use the same icon for both states. Any other key falls through to
                // the normal template copy.
                if (section.sectionType == ActionType.EDIT_BASIC && !TextUtils.isEmpty(section.key)) {
                    if ("profilePhoto".equals(section.key)) {
                        filtered.add(new EditLinqActivity.SectionItem(getString(2131952512), 2131231537, 2131231537, ActionType.PROFILE_PICTURE, "", false));
                        continue;
                    } else if ("coverPhoto".equals(section.key)) {
                        filtered.add(new EditLinqActivity.SectionItem(getString(2131952197), 2131231324, 2131231324, ActionType.COVER_PICTURE, "", false));
                        continue;
                    }
                }

                SectionItem item = sectionsByType.get(section.sectionType);
                if (item != null) {
                    // Copies the template so that changing highlighted, key and title leaves the
                    // shared map entry untouched for later rebuilds.
                    item = item.clone();
                    item.highlighted = false;
                    item.key = section.key;
                    if (!TextUtils.isEmpty(section.message)) {
                        item.title = section.message;
                    }
                    filtered.add(item);
                }


            }
        }
        return filtered;
    }

    /**
     * Loads a non-empty source through Glide, showing the placeholder drawable while it loads. A
     * null or empty source sets the placeholder directly, with no request.
     */
    private void loadCoverImage(String resourceName) {
        if (!TextUtils.isEmpty(resourceName)) {
            Glide.with(coverImage.getContext())
                    .load(resourceName)
                    .apply(new RequestOptions().placeholder(2131231042))
                    .into(coverImage);
        } else {
            coverImage.setImageResource(2131231042);
        }
    }

    /**
     * Uses the values returned by getSecondaryPhone and getPrimaryPhone as the cover and profile
     * image sources.
     */
    private void bindHeader(Shop listing) {
        if (listing != null) {
            loadCoverImage(listing.getSecondaryPhone());
            loadProfileImage(listing.getPrimaryPhone());

            nameText.setText(listing.getBusiness().getName());
            subtitleText.setText(listing.getBusiness().getSubCategoryText());
        }
    }

    /**
     * Each uploader gets its own listener, and only the listener's isCover argument differs when
     * it calls updateListingImage.
     */
    private void createUploaders() {
        coverUploader = new ImageUploader(this, coverUploadListener);
        profileUploader = new ImageUploader(this, profileUploadListener);
    }

    /**
     * State 1 creates and shows a new cancelable progress dialog. State 4 clears the pending
     * target and sends the uploaded URL as the cover photo, leaving the dialog open until the
     * update request answers. Every other state dismisses the dialog, clears the target and shows
     * the same toast. A Java switch matches on case values, so placing default before cases 4 and
     * 1 does not change which branch runs.
     */
    private ImageUploader.UploadListener coverUploadListener = new ImageUploader.UploadListener() {
        @Override
        public synchronized void onUploadStateChanged(int state) {
            if (EditLinqActivity.this.isFinishing()) {
                return;
            }
            switch (state) {
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    pendingImageTarget = "";
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952696));
                    break;
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    pendingImageTarget = "";
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952696));
                    break;
                default:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    pendingImageTarget = "";
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952696));
                    break;
                case 4:
                    pendingImageTarget = "";
                    updateListingImage(Integer.valueOf(listingId), true, coverUploader.getImageUrl());
                    break;
                case 1:

                    progressDialog = new ProgressDialog(EditLinqActivity.this);
                    progressDialog.setMessage(getString(2131952698));
                    progressDialog.setCancelable(true);
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Mirrors coverUploadListener, except that a state 4 update sends the URL as the profile
     * photo.
     */
    private ImageUploader.UploadListener profileUploadListener = new ImageUploader.UploadListener() {
        @Override
        public synchronized void onUploadStateChanged(int state) {
            if (EditLinqActivity.this.isFinishing()) {
                return;
            }
            switch (state) {
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    pendingImageTarget = "";
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952696));
                    break;
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    pendingImageTarget = "";
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952696));
                    break;
                default:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    pendingImageTarget = "";
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952696));
                    break;
                case 4:
                    pendingImageTarget = "";
                    updateListingImage(Integer.valueOf(listingId), false, profileUploader.getImageUrl());
                    break;
                case 1:

                    progressDialog = new ProgressDialog(EditLinqActivity.this);
                    progressDialog.setMessage(getString(2131952698));
                    progressDialog.setCancelable(true);
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Needs the current Shop, because the business name is passed to the view together with the
     * image source. It does nothing when the view model holds no listing.
     */
    private void loadProfileImage(String resourceName) {
        Shop listing = viewModel.getListingValue();
        if (listing != null) {
            profileView.updateData(resourceName, listing.getBusiness().getName());
        }
    }

    /**
     * Mode 100 uses the main toolbar and hides the selection toolbar; any other mode does the
     * opposite. getSupportActionBar is used right after setSupportActionBar, which supplies it.
     */
    private void setupToolbar() {
        if (editMode == 100) {
            setSupportActionBar(toolbar);
            selectionToolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(selectionToolbar);
            toolbar.setVisibility(View.GONE);
        }

        getSupportActionBar().setTitle(getString(2131952240));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setupRecyclerView() {
        adapter = new EditSectionAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Needs viewModel and editMode to be set already, since it reads both, so onCreate calls it
     * only after filling them. The adapter it creates must exist before the listing observer is
     * registered, because the observer writes to it.
     */
    private void bindViews() {
        // Mode 101 reveals the progress container, where loading and retry messages appear; any
        // other mode reveals the empty view.
        findViewById(editMode == 101 ? R.id.shop_metadata_progress : R.id.empty_view).setVisibility(View.VISIBLE);
        findViewById(R.id.empty_back_button).setOnClickListener(v -> onBackClick(v));
        toolbar = (Toolbar) findViewById(R.id.shop_detail_toolbar);
        selectionToolbar = (Toolbar) findViewById(R.id.shop_detail_selection_toolbar);

        coverImage = (ImageView) findViewById(R.id.shop_profile_image);
        coverEditButton = (ImageView) findViewById(R.id.shop_profile_image_edit_btn);
        profileView = (ProfilePicOrNameView) findViewById(R.id.create_shop_logo);
        recyclerView = (RecyclerView) findViewById(R.id.edit_sections_recycler);
        progressView = (CustomProgressBarView) findViewById(R.id.shop_metadata_progress_message);
        progressView.setAnalyticsOrigin(viewModel.getLocationFilter());
        progressView.setTextColor(Color.WHITE);
        progressView.hideMessage();
        subtitleText = (CustomFontTextView) findViewById(R.id.shop_category);
        nameText = (CustomFontTextView) findViewById(R.id.shop_name);

        setupToolbar();
        createUploaders();
        setupRecyclerView();

        // Clears the previous uploaded URL and cancels any running upload before marking the
        // target, so a late callback from an earlier upload does not act on the new selection.
        coverEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coverUploader.setImageUrl(null);
                coverUploader.cancelUpload();
                pendingImageTarget = "cover";
                startCoverCrop();
            }
        });

        profileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileUploader.setImageUrl(null);
                profileUploader.cancelUpload();
                pendingImageTarget = "profile";
                startProfileCrop();
            }
        });
    }

    /**
     * Both buttons finish the activity, while cancelling only dismisses the dialog and leaves the
     * user on this screen.
     */
    private void showIncompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2132017164);
        View promptView = getLayoutInflater().inflate(2131558711, null);
        builder.setView(promptView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(dialogInterface -> dialog.dismiss());

        promptView.findViewById(R.id.exit_edit_confirm).setOnClickListener(v -> onExitDialogConfirm(dialog, v));
        promptView.findViewById(R.id.exit_edit_dismiss).setOnClickListener(v -> onExitDialogDismiss(dialog, v));

        try {
            dialog.show();
        } catch (Exception e) {
        }

        // The width and height are set after show, starting from the window's current attributes
        // and overriding only these two values, so the dialog spans the full width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Starts a crop fixed at a 306:191 aspect ratio, with rotation and flipping turned off, a
     * requested size of 1280 by 1280 and a minimum result of 480 by 480. The result returns
     * through onActivityResult.
     */
    private void startCoverCrop() {
        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setAllowRotation(false);
        builder.setAllowCounterRotation(false);
        builder.setAllowFlipping(false);
        builder.setAutoZoomEnabled(true);
        builder.setRequestedSize(1280, 1280);
        builder.setMinCropResultSize(480, 480);
        builder.setAspectRatio(306, 191);
        builder.setActivityMenuIconColor(AppUtils.getCompatColor(null, 2131099712));
        builder.start(this, "EditOutlet");
    }

    /**
     * Same settings as the cover crop but square, and it also keeps the crop window at least 480
     * by 480.
     */
    private void startProfileCrop() {
        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setAllowRotation(false);
        builder.setAllowCounterRotation(false);
        builder.setAllowFlipping(false);
        builder.setAutoZoomEnabled(true);
        builder.setRequestedSize(1280, 1280);
        builder.setMinCropResultSize(480, 480);
        builder.setMinCropWindowSize(480, 480);
        builder.setAspectRatio(1, 1);
        builder.setActivityMenuIconColor(AppUtils.getCompatColor(null, 2131099712));
        builder.start(this, "EditOutlet");
    }

    /**
     * Sends exactly one of the two photo URLs, chosen by isCover. Both callbacks dismiss the
     * upload progress dialog before anything else.
     */
    private void updateListingImage(final int listingId, final boolean isCover, final String imageUrl) {
        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listingId);
        if (isCover) {
            request.setCoverPhotoUrl(imageUrl);
        } else {
            request.setProfilePhotoUrl(imageUrl);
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

                // A zero status counts as success; any other status, like onError, shows the same
                // failure toast.
                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    WebRequestUtils.loadMarker(listingId);
                    AppUtils.showToast(EditLinqActivity.this, getString(2131952697));
                    if (isCover) {
                        // This Choice is also received by this activity's main-thread handler,
                        // which highlights the picture section and, in mode 101, shows a progress
                        // dialog that waits for a CountHolder event.
                        EventBus.getDefault().post(new Choice(true, ActionType.COVER_PICTURE));

                        loadCoverImage(imageUrl);
                    } else {
                        EventBus.getDefault().post(new Choice(true, ActionType.PROFILE_PICTURE));
                        loadProfileImage(imageUrl);
                    }

                } else {
                    Logger.log("fatal", "error : " + response);
                    if (!EditLinqActivity.this.isFinishing()) {
                        AppUtils.showToast(EditLinqActivity.this, getString(2131953396));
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
                if (!EditLinqActivity.this.isFinishing()) {
                    AppUtils.showToast(EditLinqActivity.this, getString(2131953396));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: crop activity request, 204: crop error result
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // Uploads only when a header click set a target and the crop returned RESULT_OK. An OK
            // result with no pending target falls through to the 204 check below and is dropped.
            if (!TextUtils.isEmpty(pendingImageTarget) && resultCode == Activity.RESULT_OK) {
                if ("cover".equals(pendingImageTarget)) {
                    // Both uploads go to a folder path made of "brands/" and the current brand
                    // user id.
                    coverUploader.startUpload(result.getUri().getPath(), "brands/"+AppController.getBrandPrefs().getUserId());
                } else if ("profile".equals(pendingImageTarget)) {
                    profileUploader.startUpload(result.getUri().getPath(), "brands/"+AppController.getBrandPrefs().getUserId());
                }
            } else if (resultCode == 204) {
                Exception error = result.getError();
                error.printStackTrace();
            }
        }
    }

    /**
     * Registers on EventBus first, so the early finish below still passes through onDestroy, which
     * unregisters. A missing listing id shows a toast and closes the screen before any view is
     * bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(2131558468);

        if (getIntent() != null) {
            listingId = getIntent().getStringExtra("EXTRA_LISTING_ID");
        }

        if (listingId == null) {
            AppUtils.showToast(this, "Please select location before editing business");
            finish();
            return;
        } else {
            viewModel = new ViewModelProvider(this).get(ListingViewModel.class);
            viewModel.setSelectedIndex(Integer.parseInt(listingId));
            if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
                viewModel.setLocationFilter(getIntent().getStringExtra("EXTRA_ORIGIN"));
            }
            // Falls back to "EditOutlet" when no origin extra was given or it was empty; bindViews
            // and the analytics call below both read this value.
            if (TextUtils.isEmpty(viewModel.getLocationFilter())) {
                viewModel.setLocationFilter("EditOutlet");
            }

            if (getIntent() != null && getIntent().hasExtra("EXTRA_EDIT_MODE")) {
                // Any int passed in the extra is kept as given; only 100 and 101 are checked
                // anywhere in this class.
                editMode = getIntent().getIntExtra("EXTRA_EDIT_MODE", 100);
            }

        }

        bindViews();

        // Registered after bindViews, because the observer writes to the adapter and the header
        // views.
        viewModel.getListing().observe(this, listingObserver);

        Analytics.trackEditLocation(viewModel.getLocationFilter(), "", listingId, "auto");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Choice choice) {

    }

    @Subscribe
    public void onEvent(CountHolder choice) {

    }

    /**
     * Highlights the first grid item whose type matches, if there is one. In mode 101 it also
     * marks progressState and shows a new cancelable dialog, which the CountHolder handler
     * dismisses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Choice choice) {
        if (choice != null && !EditLinqActivity.this.isFinishing()) {
            adapter.setSectionHighlighted(choice.choice, choice.enabled);

            if (editMode == 101) {
                progressState = 1;
                progressDialog = new ProgressDialog(EditLinqActivity.this);
                progressDialog.setMessage(getString(2131952364));
                progressDialog.setCancelable(true);
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen without going through onBackPressed.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses the dialog only after a Choice event has set progressState to 1. In mode 101 it
     * then re-filters the grid from the loaded tracker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder choice) {
        if (choice != null && !EditLinqActivity.this.isFinishing()) {
            if (progressState == 1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (editMode == 101 && listing != null) {
                showListing();
            }
        }
    }

    /**
     * In mode 101, re-filters the pending sections each time the screen returns to the foreground,
     * such as after an edit screen closes; nothing happens until the criteria have been loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (editMode == 101 && listing != null) {
            showListing();
        }

    }

    /**
     * Its item list is public, and showListing clears and refills it directly before calling
     * notifyDataSetChanged itself.
     */
    class EditSectionAdapter extends RecyclerView.Adapter<EditSectionAdapter.SectionViewHolder> {
        public ArrayList<SectionItem> items = new ArrayList<>();

        @Override
        public EditSectionAdapter.SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(2131558911, parent, false);
            return new EditSectionAdapter.SectionViewHolder(item);
        }

        @Override
        public void onBindViewHolder(EditSectionAdapter.SectionViewHolder holder, final int position) {

            // Highlighted items get the first icon, one background and text color, and a bold
            // font; all others get the second icon, other colors and a regular font. The badge is
            // hidden in both cases.
            if (items.get(position).highlighted) {
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.backgroundLayout.setBackgroundColor(EditLinqActivity.this.getResources().getColor(2131099970));
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), items.get(position).iconResId, null));
                holder.titleView.setTextColor(AppUtils.getCompatColor(EditLinqActivity.this, 2131099969));
                holder.titleView.setFont("lato_bold");
            }
            else {
                holder.backgroundLayout.setBackgroundColor(EditLinqActivity.this.getResources().getColor(2131099777));
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), items.get(position).disabledIconResId, null));
                holder.titleView.setTextColor(AppUtils.getCompatColor(EditLinqActivity.this, 2131099791));
                holder.titleView.setFont("lato_regular");
            }

            holder.titleView.setText(items.get(position).title);



            // The position captured at bind time is read from items only when the click happens,
            // so the tapped item is taken from the list as it is then.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ActionType actionType = items.get(position).section;
                    EditLinqActivity.this.onSectionClicked(actionType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A null list is ignored, and the current items are kept.
         */
        void replaceItems(ArrayList<SectionItem> list) {
            if (list != null) {
                items.clear();
                items.addAll(list);
                notifyDataSetChanged();
            }
        }

        /**
         * Updates only the first item with a matching type and redraws that one row; if no item
         * matches, nothing changes.
         */
        public void setSectionHighlighted(ActionType section, boolean highlighted) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).section == section) {
                    items.get(i).highlighted = highlighted;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        class SectionViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;
            private CustomFontTextView titleView;
            private ImageView badgeView;
            private ConstraintLayout clickArea;
            private ConstraintLayout backgroundLayout;

            SectionViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.section_icon);
                clickArea = (ConstraintLayout) itemView.findViewById(R.id.section_click_area);
                titleView = (CustomFontTextView) itemView.findViewById(R.id.section_title);
                badgeView = (ImageView) itemView.findViewById(R.id.section_badge_incomplete);
                backgroundLayout = (ConstraintLayout) itemView.findViewById(R.id.section_image_view);

            }
        }
    }

    /**
     * Mutable: filterSections and setSectionHighlighted change fields in place, so map templates
     * are copied before they are edited.
     */
    private class SectionItem {
        private ActionType section;
        private String title;
        private String key;
        private int iconResId;
        private boolean highlighted;
        private int disabledIconResId;

        SectionItem(String title, int icon, int disabledIcon, ActionType section, String key, boolean highlighted) {
            this.title = title;
            this.iconResId = icon;
            this.disabledIconResId = disabledIcon;
            this.section = section;
            this.key = key;
            this.highlighted = highlighted;
        }

        /**
         * Builds a new SectionItem through the constructor instead of calling super.clone, so the
         * class does not need to implement Cloneable.
         */
        @Override
        protected SectionItem clone() {
            return new SectionItem(title, iconResId, disabledIconResId, section, key, highlighted);
        }
    }
}
