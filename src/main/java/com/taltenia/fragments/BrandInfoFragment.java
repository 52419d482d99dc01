/*
 * Edits a brand's name, category and cover and profile images, then saves them to the server and
 * to BrandPrefs. onViewCreated binds views, creates two ImageUploaders, fills the form from a
 * default listing and BrandPrefs, and fetches listing details when exactly one listing is active.
 * Every edit runs updateSaveButton, which compares the form with BrandPrefs to enable the save
 * card. A tap on an image starts a crop, and mPendingImageCrop routes the crop result to the
 * matching uploader. Saving sends a CreateBrandRequest and may follow it with an
 * UpdateListingRequest; the uploads and both requests share one progressDialog field.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.feedbackui.ImageUploader;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.ChatStub;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import api.request.CreateBrandRequest;
import api.request.GetListingRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;
import api.ApiCallback;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * A single onClick serves the six category containers, both image targets and the save card; only
 * the back button uses its own lambda.
 */
public class BrandInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shows the brand image; loadLogo fills it from populateForm and again when a cover upload
     * finishes.
     */
    private ImageView logoView;
    private ImageView profileImageView;
    /**
     * The six category icons; selectCategory sets all of them to their off drawable and then
     * lights only the chosen one.
     */
    private ImageView fnbIcon;
    private ImageView healthCareIcon;
    private ImageView hotelIcon;
    private ImageView individualIcon;
    private ImageView retailIcon;
    private ImageView othersIcon;
    private EditText businessNameEdit;
    /**
     * Acts as the save button; only updateSaveButton changes its colour and enabled state.
     */
    private CardView saveCard;

    /**
     * Shared by both upload listeners, submitListing and saveBrand; each start replaces the field,
     * so a dismiss acts on whichever dialog was created last.
     */
    private ProgressDialog progressDialog;
    /**
     * getImageUrl holds the uploaded cover URL; onClick resets it to null before each new cover
     * crop.
     */
    private ImageUploader coverPicker;
    private ImageUploader profilePicker;
    /**
     * Null until populateForm selects the stored category; updateSaveButton compares its id with
     * BrandPrefs.
     */
    private BrandPrefs.BrandCategory mSelectedCategory;
    /**
     * Set asynchronously by fetchListingParam; it stays null when the fetch fails or when more
     * than one listing is active, and saveBrand checks for null before calling submitListing.
     */
    private ListingDetails mListingParam;
    // "cover" or "profile" while a crop started from this screen is pending
    private String mPendingImageCrop = "";

    // States: 1 = upload started, 4 = upload finished, any other = upload failed
    private ImageUploader.UploadListener mCoverUploadListener = new ImageUploader.UploadListener() {
        // Returns early while the fragment is not visible, so a late callback touches no views,
        // strings or dialog.
        @Override
        public synchronized void onUploadStateChanged(int state) {

            if (!isVisible()) {
                return;
            }

            switch (state) {
                case 1:
                    // Each upload start creates a fresh dialog; the finish and failure branches
                    // dismiss it through the field.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.txt_uploading));
                    progressDialog.setCancelable(true);
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    break;

                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Clearing the pending target means a crop result that arrives later, without
                    // a new tap, is not routed to an uploader.
                    mPendingImageCrop = "";

                    AppUtils.showToast(getContext(), getString(R.string.image_upload_prog_success));
                    // Shows the uploaded cover in logoView; updateSaveButton then compares the new
                    // URL with the stored cover photo, so a new picture enables saving.
                    loadLogo(coverPicker.getImageUrl());
                    updateSaveButton();
                    break;

                // States 2 and 3 behave exactly like the default branch: they dismiss the dialog,
                // clear the pending target and show the failure toast.
                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    mPendingImageCrop = "";
                    AppUtils.showToast(getContext(), getString(R.string.image_upload_fail));
                    break;

                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    mPendingImageCrop = "";
                    AppUtils.showToast(getContext(), getString(R.string.image_upload_fail));
                    break;

                default:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    mPendingImageCrop = "";
                    AppUtils.showToast(getContext(), getString(R.string.image_upload_fail));
                    break;
            }
        }
    };

    /**
     * Mirrors the cover listener, but a finished upload shows profilePicker's URL in
     * profileImageView.
     */
    private ImageUploader.UploadListener mProfileUploadListener = new ImageUploader.UploadListener() {
        @Override
        public synchronized void onUploadStateChanged(int state) {

            if (!isVisible()) {
                return;
            }

            switch (state) {
                case 1:
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.txt_uploading));
                    progressDialog.setCancelable(true);
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    break;

                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mPendingImageCrop = "";

                    AppUtils.showToast(getContext(), getString(R.string.image_upload_prog_success));
                    // Shows the new profile image, then re-checks it against the stored profile
                    // photo to enable the save card.
                    loadProfileImage(profilePicker.getImageUrl());
                    updateSaveButton();
                    break;

                case 2:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mPendingImageCrop = "";

                    AppUtils.showToast(getContext(), getString(R.string.image_upload_fail));
                    break;

                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mPendingImageCrop = "";
                    AppUtils.showToast(getContext(), getString(R.string.image_upload_fail));
                    break;

                default:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    mPendingImageCrop = "";
                    AppUtils.showToast(getContext(), getString(R.string.image_upload_fail));
                    break;
            }
        }
    };

    /**
     * Given a null or empty url, it sets the book logo drawable directly; otherwise Glide loads
     * the url and shows the same drawable as a placeholder until it arrives.
     */
    private void loadLogo(final String url) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(logoView.getContext())
                    .load(url)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_book_logo)
                    ).into(logoView);
        } else {
            logoView.setImageResource(R.drawable.ic_book_logo);
        }
    }

    /**
     * Takes the name and both images from AppUtils.createDefaultListing, but the category from
     * BrandPrefs.
     */
    private void populateForm() {

        ShopInfo shopInfo = AppUtils.createDefaultListing();

        loadLogo(shopInfo.getOwnerInfo().getDescription());
        loadProfileImage(shopInfo.getOwnerInfo().getImageUrl());

        // If the stored id matches no category, requireNonNull throws a NullPointerException here
        // and the rest of the view setup does not run.
        BrandPrefs.BrandCategory category = BrandPrefs.BrandCategory.fromId(AppController.getBrandPrefs().getBrandCategory());
        Objects.requireNonNull(category);
        // selectCategory also stores mSelectedCategory and calls updateSaveButton, which reads
        // both pickers, so initImagePickers must already have run.
        selectCategory(category);


        // setText fires the TextWatcher added in bindViews, which runs updateSaveButton once more
        // with the filled name.
        businessNameEdit.setText(shopInfo.getName());
    }

    /**
     * Each uploader reports to its own listener, so a finished upload refreshes only the matching
     * image view.
     */
    private void initImagePickers() {
        coverPicker = new ImageUploader(getContext(), mCoverUploadListener);
        profilePicker = new ImageUploader(getContext(), mProfileUploadListener);
    }

    /**
     * Works like loadLogo, but uses the default profile photo drawable as both fallback and
     * placeholder.
     */
    private void loadProfileImage(final String url) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(profileImageView.getContext())
                    .load(url)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_default_profile_photo)
                    ).into(profileImageView);
        } else {
            profileImageView.setImageResource(R.drawable.ic_default_profile_photo);
        }
    }

    /**
     * Opens the crop screen with guidelines, no rotation or flipping, a 16:10 frame, a requested
     * output of 1280 by 1280 and a minimum result of 480 by 480; the result comes back through
     * onActivityResult.
     */
    private void startCoverCrop() {

        CropImage.ActivityBuilder listingPermissionHelper = CropImage.activity();
        listingPermissionHelper.setGuidelines(CropImageView.Guidelines.ON);
        listingPermissionHelper.setAllowRotation(false);
        listingPermissionHelper.setAllowCounterRotation(false);
        listingPermissionHelper.setAllowFlipping(false);
        listingPermissionHelper.setAutoZoomEnabled(true);
        listingPermissionHelper.setRequestedSize(1280, 1280);
        listingPermissionHelper.setMinCropResultSize(480, 480);
        listingPermissionHelper.setAspectRatio(16, 10);
        listingPermissionHelper.setActivityMenuIconColor(AppUtils.getCompatColor(null, R.color.colorAccent));
        listingPermissionHelper.start(getContext(), BrandInfoFragment.this, "EditBrand");
    }

    /**
     * Same as startCoverCrop, but with a square 1:1 frame and a minimum crop window of 480 by 480,
     * so the window cannot be dragged smaller than the minimum result.
     */
    private void startProfileCrop() {

        CropImage.ActivityBuilder listingPermissionHelper = CropImage.activity();
        listingPermissionHelper.setGuidelines(CropImageView.Guidelines.ON);
        listingPermissionHelper.setAllowRotation(false);
        listingPermissionHelper.setAllowCounterRotation(false);
        listingPermissionHelper.setAllowFlipping(false);
        listingPermissionHelper.setAutoZoomEnabled(true);
        listingPermissionHelper.setRequestedSize(1280, 1280);
        listingPermissionHelper.setMinCropResultSize(480, 480);
        listingPermissionHelper.setMinCropWindowSize(480, 480);
        listingPermissionHelper.setAspectRatio(1, 1);
        listingPermissionHelper.setActivityMenuIconColor(AppUtils.getCompatColor(null, R.color.colorAccent));
        listingPermissionHelper.start(getContext(), BrandInfoFragment.this, "EditBrand");
    }

    /**
     * Called only from saveBrand's success path; it copies the brand name into the fetched
     * listing's basic info and sends a listing update for the given listing.
     */
    private void submitListing(ShopInfo shopInfo, BrandInfo brand) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(shopInfo.getListingId());


        try {
            // Reads the name from BrandPrefs, which saveBrand's success path has just overwritten,
            // so the listing receives the name that was saved.
            mListingParam.basicInfo.put("businessName", AppController.getBrandPrefs().getBrandName());
            request.setBasicInfo(mListingParam.basicInfo);
        } catch (JSONException e) {
            // On a JSONException the basic info is not set, but the request is still sent.
            e.printStackTrace();
        }

        // Flags the photos only when saveBrand put them on the brand, which it does only when the
        // picker URL differed from the stored one.
        if (!TextUtils.isEmpty(brand.getCoverPhoto())) {
            request.setCoverPhotoFromShop();
        }

        if (!TextUtils.isEmpty(brand.getProfilePhoto())) {
            request.setProfilePhotoFromUser();
        }

        AppController.getApiClient().updateListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String data) {

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }


                // A status of 0 counts as success; any other status takes the error toast path.
                BaseResponse response = ResponseParser.parse("CreateListingParam", data);
                if (response.status == 0) {

                    Logger.log("fatal", "success : " + data);

                    // The map marker refresh runs before the visibility check, so it happens even
                    // if the screen has already closed.
                    WebRequestUtils.loadMarker(shopInfo.getListingId());

                    if ((getActivity() == null) || !isVisible()) {
                        return;
                    }

                    // Finishes the host activity; the toast is shown after finish is requested.
                    getActivity().finish();
                    AppUtils.showToast(getContext(), getString(R.string.brand_success));

                } else {
                    Logger.log("fatal", "error : " + data);
                    if (!isVisible()) {
                        return;
                    }
                    AppUtils.showToast(getContext(), getString(R.string.something_wrong));
                }
            }

            @Override
            public void onError(BaseResponse error) {

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }

                Logger.log("fatal", "error : " + error);
                if (!isVisible()) {
                    return;
                }
                AppUtils.showToast(getContext(), getString(R.string.something_wrong));
            }
        });
    }


    /**
     * coverView and profileOverlayView are only looked up here; their taps are wired in
     * bindClickListeners by id.
     */
    private void bindViews(View view) {

        logoView = view.findViewById(R.id.brand_logo);

        ImageView coverView = view.findViewById(R.id.brand_cover);
        profileImageView = view.findViewById(R.id.profile_picture);

        ImageView profileOverlayView = view.findViewById(R.id.profile_picture_overlay);

        fnbIcon = view.findViewById(R.id.fnb_icon);
        healthCareIcon = view.findViewById(R.id.healthcare_icon);
        hotelIcon = view.findViewById(R.id.hotel_icon);
        individualIcon = view.findViewById(R.id.individual_icon);
        retailIcon = view.findViewById(R.id.retail_icon);
        othersIcon = view.findViewById(R.id.other_icon);

        businessNameEdit = view.findViewById(R.id.business_name);
        saveCard = view.findViewById(R.id.save_card);

        businessNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to the name re-checks whether the form differs from BrandPrefs.
                updateSaveButton();
            }
        });
    }

    /**
     * Returns true and enables the card when any field differs from BrandPrefs: the category id, a
     * non-empty name, a non-empty cover URL or a non-empty profile URL. For example, with a stored
     * name "Cafe", typing "Cafe " enables saving, while clearing the field leaves the name counted
     * as unchanged.
     */
    private boolean updateSaveButton() {
        BrandPrefs device = AppController.getBrandPrefs();

        if (
                (mSelectedCategory != null && mSelectedCategory.id != device.getBrandCategory())
                        || (!TextUtils.isEmpty(businessNameEdit.getText()) && !businessNameEdit.getText().toString().equals(device.getBrandName()))
                        || (!TextUtils.isEmpty(coverPicker.getImageUrl()) && !coverPicker.getImageUrl().equals(device.getCoverPhoto()))
                        || (!TextUtils.isEmpty(profilePicker.getImageUrl()) && !profilePicker.getImageUrl().equals(device.getProfilePhoto()))
        ) {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
            saveCard.setEnabled(true);
            return true;
        } else {
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.very_light_gray)));
            saveCard.setEnabled(false);
        }

        return false;
    }


    /**
     * Requests details for the latest active listing; on status 0 the parsed response is kept as
     * ListingDetails, and any failure is only logged.
     */
    private void fetchListingParam() {

        GetListingRequest request = new GetListingRequest(AppUtils.getLatestActiveListing().getListingId(), true);

        AppController.getApiClient().getListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String data) {

                BaseResponse response = ResponseParser.parse("GetListingParam", data);
                if (response.status == 0) {
                    Logger.log("fatal", "success : " + data);
                    mListingParam = (ListingDetails) response;
                } else {
                    Logger.log("fatal", "error : " + data);
                }
            }

            @Override
            public void onError(BaseResponse error) {
                Logger.log("fatal", "error : " + error);

            }
        });
    }

    /**
     * The clicked view is ignored; the back button behaves the same as handleBackPress.
     */
    private void onBackButtonClick(final View view) {
        handleBackPress();
    }

    /**
     * Rejects a name that is empty or only whitespace, and a category id below 1, with the brand
     * error toast before any request is made.
     */
    private void saveBrand() {

        if (TextUtils.isEmpty(businessNameEdit.getText()) || TextUtils.isEmpty(businessNameEdit.getText().toString().trim()) || mSelectedCategory.id < 1) {
            AppUtils.showToast(getActivity(), getString(R.string.brand_error));
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        final BrandInfo brandInfo = new BrandInfo();
        // Reuses the stored brand id and sends the trimmed name with the selected category id.
        brandInfo.setBrandId(AppController.getBrandPrefs().getBrandId());
        brandInfo.setBrandName(businessNameEdit.getText().toString().trim());
        brandInfo.setCategory(mSelectedCategory.id);

        // A photo is sent only when it is new: for example, a freshly uploaded cover URL that
        // differs from the stored cover is set, while an unchanged or empty one is left off.
        if (!TextUtils.isEmpty(coverPicker.getImageUrl()) && !coverPicker.getImageUrl().equals(AppController.getBrandPrefs().getCoverPhoto())) {
            brandInfo.setCoverPhoto(coverPicker.getImageUrl());
        }

        if (!TextUtils.isEmpty(profilePicker.getImageUrl()) && !profilePicker.getImageUrl().equals(AppController.getBrandPrefs().getProfilePhoto())) {
            brandInfo.setProfilePhoto(profilePicker.getImageUrl());
        }

        final CreateBrandRequest request = new CreateBrandRequest(brandInfo);

        AppController.getApiClient().createBrand(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String data) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                BaseResponse response = ResponseParser.parse("SetBrandParam", data);
                if (response.status == 0) {

                    // The name, id and category are stored only after the server reports status 0.
                    AppController.getBrandPrefs().setBrandName(brandInfo.getBrandName());
                    AppController.getBrandPrefs().setBrandIdentifier(brandInfo.getBrandId());
                    AppController.getBrandPrefs().setBrandCategory(brandInfo.getCategory());

                    // BrandPrefs still holds the old cover at this point, so this repeats the
                    // check made when the request was built and stores the new URL.
                    if (!TextUtils.isEmpty(coverPicker.getImageUrl()) && !coverPicker.getImageUrl().equals(AppController.getBrandPrefs().getCoverPhoto())) {
                        AppController.getBrandPrefs().setCoverPhoto(brandInfo.getCoverPhoto());
                    }

                    if (!TextUtils.isEmpty(profilePicker.getImageUrl()) && !profilePicker.getImageUrl().equals(AppController.getBrandPrefs().getProfilePhoto())) {
                        AppController.getBrandPrefs().setProfilePhoto(brandInfo.getProfilePhoto());
                    }

                    // Continues with a listing update only when exactly one listing is active and
                    // its fetched details report basicFilled; otherwise the screen closes straight
                    // away.
                    if (AppUtils.countActiveListings() == 1 && mListingParam != null && mListingParam.basicFilled) {
                        if ((getActivity() != null) && isVisible()) {
                            // submitListing shows its own progress dialog and finishes the
                            // activity once its request succeeds.
                            submitListing(AppUtils.getLatestActiveListing(), brandInfo);
                        }
                    } else {
                        if ((getActivity() != null) && isVisible()) {
                            getActivity().finish();
                            AppUtils.showToast(getContext(), getString(R.string.brand_success));
                        }
                    }

                    // Posted on the default EventBus after every successful save, whether or not
                    // the fragment is still visible.
                    EventBus.getDefault().post(new ChatStub());
                } else {
                    Logger.log("fatal", "error : " + data);
                    if (!isVisible()) {
                        return;
                    }
                    AppUtils.showToast(getContext(), getString(R.string.something_wrong));
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Logger.log("fatal", "error : " + error);
                if (!isVisible()) {
                    return;
                }
                AppUtils.showToast(getContext(), getString(R.string.something_wrong));
            }
        });

    }

    /**
     * The default branch lights the "others" icon for OTHERS and for any category not listed
     * above.
     */
    private void selectCategory(BrandPrefs.BrandCategory category) {

        fnbIcon.setImageResource(R.drawable.ic_fnb_light_off);
        healthCareIcon.setImageResource(R.drawable.ic_health_care_light_off);
        hotelIcon.setImageResource(R.drawable.ic_hotel_light_off);
        individualIcon.setImageResource(R.drawable.ic_individual_light_off);
        retailIcon.setImageResource(R.drawable.ic_retail_light_off);
        othersIcon.setImageResource(R.drawable.ic_others_light_off);

        switch (category) {
            case FNB:
                fnbIcon.setImageResource(R.drawable.ic_fnb_light_on);
                break;
            case HEALTH_CARE:
                healthCareIcon.setImageResource(R.drawable.ic_health_care_light_on);
                break;
            case HOTEL:
                hotelIcon.setImageResource(R.drawable.ic_hotel_light_on);
                break;
            case INDIVIDUAL:
                individualIcon.setImageResource(R.drawable.ic_individual_light_on);
                break;
            case RETAIL:
                retailIcon.setImageResource(R.drawable.ic_retail_light_on);
                break;
            default:
                othersIcon.setImageResource(R.drawable.ic_others_light_on);
                break;
        }

        // Storing the category before updateSaveButton lets the comparison see the new choice.
        mSelectedCategory = category;
        updateSaveButton();
    }

    /**
     * Must run after bindViews, because saveCard is assigned there.
     */
    private void bindClickListeners(View view) {
        view.findViewById(R.id.fnb_icon_container).setOnClickListener(this);
        view.findViewById(R.id.healthcare_icon_container).setOnClickListener(this);
        view.findViewById(R.id.hotel_icon_container).setOnClickListener(this);
        view.findViewById(R.id.individual_icon_container).setOnClickListener(this);
        view.findViewById(R.id.retail_icon_container).setOnClickListener(this);
        view.findViewById(R.id.other_icon_container).setOnClickListener(this);
        view.findViewById(R.id.brand_cover).setOnClickListener(this);
        view.findViewById(R.id.profile_picture_overlay).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(view1 -> onBackButtonClick(view1));

        saveCard.setOnClickListener(this);
    }

    /**
     * Shows the exit confirmation layout; its confirm button closes the activity only when
     * actionName is "back", and the cancel button only dismisses the dialog.
     */
    public void showExitDialog(final String actionName) {

        if (getActivity() == null && isVisible()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialAlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.dialog_exit_screen, null);
        builder.setView(layout);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        layout.findViewById(R.id.index_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if ("back".equals(actionName)) {
                    getActivity().finish();
                }
            }
        });

        layout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // An exception while showing the dialog is ignored, and the window is still resized
        // afterwards.
        try {
            dialog.show();
        } catch (Exception ex) {
        }

        // The window attributes are copied and changed after show(), so the dialog spans the full
        // screen width and wraps its content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled; mPendingImageCrop decides which uploader gets the file,
        // and both upload to "brands/" followed by the stored brand id.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            // A cancelled crop leaves mPendingImageCrop set until the next image tap or upload
            // callback changes it.
            if (!TextUtils.isEmpty(mPendingImageCrop) && resultCode == Activity.RESULT_OK) {
                switch (mPendingImageCrop) {
                    case "cover":
                        coverPicker.startUpload(result.getUri().getPath(), "brands/" + AppController.getBrandPrefs().getBrandId());
                        break;

                    case "profile":
                        profilePicker.startUpload(result.getUri().getPath(), "brands/" + AppController.getBrandPrefs().getBrandId());
                        break;
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On the crop error code, the error carried by the crop result is printed.
                result.getError().printStackTrace();
            }
        }
    }


    /**
     * Each category container selects its category, which also refreshes the save card.
     */
    @Override
    public synchronized void onClick(View v) {
        switch (v.getId()) {

            case R.id.fnb_icon_container:
                selectCategory(BrandPrefs.BrandCategory.FNB);
                break;
            case R.id.healthcare_icon_container:
                selectCategory(BrandPrefs.BrandCategory.HEALTH_CARE);
                break;
            case R.id.hotel_icon_container:
                selectCategory(BrandPrefs.BrandCategory.HOTEL);
                break;
            case R.id.individual_icon_container:
                selectCategory(BrandPrefs.BrandCategory.INDIVIDUAL);
                break;
            case R.id.other_icon_container:
                selectCategory(BrandPrefs.BrandCategory.OTHERS);
                break;
            case R.id.retail_icon_container:
                selectCategory(BrandPrefs.BrandCategory.RETAIL);
                break;
            case R.id.brand_cover:
                // Clearing the URL and cancelling any running upload before the crop keeps
                // updateSaveButton from counting the previous image.
                coverPicker.setImageUrl(null);
                coverPicker.cancelUpload();

                // Records the target before the crop screen opens, so onActivityResult knows which
                // uploader receives the result.
                mPendingImageCrop = "cover";
                startCoverCrop();
                break;
            case R.id.profile_picture_overlay:
                profilePicker.setImageUrl(null);
                profilePicker.cancelUpload();

                mPendingImageCrop = "profile";
                startProfileCrop();
                break;

            // The save card is disabled by updateSaveButton when nothing has changed, so this runs
            // only after an edit.
            case R.id.save_card:
                saveBrand();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no options menu items.
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_brand, container, false);
    }

    /**
     * Order matters: views first, then listeners that use saveCard, then the uploaders read by
     * updateSaveButton, and only then populateForm.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        bindClickListeners(view);

        initImagePickers();

        populateForm();

        // Listing details are fetched under the same one-active-listing condition that saveBrand
        // checks before calling submitListing.
        if (AppUtils.countActiveListings() == 1) {
            fetchListingParam();
        }


    }


    /**
     * Finishes the activity at once when updateSaveButton reports no changes; otherwise it asks
     * for confirmation through the exit dialog. The call also repaints the save card as a side
     * effect.
     */
    public void handleBackPress() {

        if (getActivity() == null && isVisible()) {
            return;
        }

        if (!updateSaveButton()) {
            getActivity().finish();
        } else {
            showExitDialog("back");
        }
    }

}
