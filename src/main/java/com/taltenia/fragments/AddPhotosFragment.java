/*
 * Shows the photos of one listing in a three-column grid and lets the user add, crop, caption,
 * reorder, remove and upload them, then submit the final list. On view creation it binds the grid,
 * registers with the shared UploadManager, and fetches the listing's existing assets. Those assets
 * seed both the displayed photos list and the baseline photoIds and captions lists. It then opens
 * the cropper for any pictures passed in the arguments. New photos are put at the front, keyed by
 * file path in photoMap, and uploaded; status callbacks update each item and the submit card,
 * which sends ids and captions in display order.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UploadManager;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.touch.ItemTouchCallback;
import com.i2e1.taltenia.widget.touch.ItemTouchListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImagesActivity;
import com.theartofdev.edmodo.cropper.EditImageActivity;

import api.ApiCallback;
import api.request.LinqAssetsRequest;
import api.request.UpdateListingRequest;
import account.AttributeListResponse;
import account.BaseResponse;
import account.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPhotosFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private PhotoAdapter adapter;
    private View divider;

    private CardView submitCard;

    private RelativeLayout addLayout;
    private ImageView addIcon;

    private TextView counterText;

    /**
     * Built in bindViews and used by startDrag when a cell is long-pressed.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Side margin in pixels for cells in the first and third columns, computed from 8dp in
     * onViewCreated before the adapter binds anything.
     */
    private int itemMargin;

    /**
     * Shared by loadListing and submitListing; each call replaces the previous dialog and its
     * callbacks dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Displayed list, passed by reference to PhotoAdapter, so adds, removes and moves made here or
     * in the adapter act on the same list; index 0 is the first grid cell.
     */
    private ArrayList<PhotoItem> photos = new ArrayList<>();

    /**
     * Baseline asset ids in server order, filled only by onListingLoaded and never changed
     * afterwards; updateSubmitState compares the current photos against it.
     */
    private ArrayList<Long> photoIds = new ArrayList<>();

    /**
     * Baseline captions, parallel to photoIds, with an empty string for an asset that had no
     * caption.
     */
    private ArrayList<String> captions = new ArrayList<>();

    /**
     * Maps a new photo's file path to its item, because upload callbacks carry only the path;
     * loaded photos have no uri and are never in this map.
     */
    private HashMap<String, PhotoItem> photoMap = new HashMap<>();

    private int accentColor;

    private int disabledColor;

    /**
     * Stays -1 when the arguments carry no listing id.
     */
    private int listingId = -1;

    private AttributeListResponse listingData;

    /**
     * Analytics labels for origin, section and option; onCreate gives each a default when the
     * argument is missing or empty.
     */
    private String origin;

    private String section;

    private String option;

    private UploadManager uploader;

    /**
     * Index of the photo whose caption editor is open, or -1 when none is open; read when request
     * 206 returns.
     */
    private int editPosition = -1;

    private EventLoggerViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Accent colour for an enabled submit card and the cropper menu icon; the disabled colour
        // is used whenever submit is not allowed.
        accentColor = AppUtils.getCompatColor(getActivity(), 2131099712);
        disabledColor = AppUtils.getCompatColor(getActivity(), 2131099987);

        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        // Without arguments listingId keeps -1 and the asset request below is made with that
        // value.
        if (getArguments() != null) {
            listingId = getArguments().getInt("EXTRA_LINQ_ID", -1);
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }

        // A missing or empty origin falls back to "Board"; section and option below follow the
        // same pattern with their own defaults.
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }

        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_IMAGES.getValue();
        }


        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }

        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        // Set tracking
        final Analytics analyticsHelper = Analytics.getInstance(AppController.getInstance());
        analyticsHelper.trackScreen(getActivity(), "Add Images Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(2131558738, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        itemMargin = AppUtils.dpToPx(8.0F, getActivity());
        // Views must be bound first, because updateSubmitState touches submitCard and the load
        // callbacks call into the adapter. With both lists empty the sizes match at zero, so the
        // card starts disabled.
        bindViews(view);
        registerUploadListener();
        updateSubmitState();
        loadListing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from the shared upload manager so later status changes no longer reach this
        // fragment's views.
        if (uploader != null) {
            uploader.removeStatusListener(uploadListener);
        }
    }

    /**
     * Shows a progress dialog and requests the listing's assets. Success with status 0 builds the
     * baseline through onListingLoaded. Both the success path and the error path dismiss the
     * dialog and then call launchCropper, so the passed-in pictures are offered even when loading
     * fails.
     */
    private void loadListing() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952364));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        LinqAssetsRequest request = new LinqAssetsRequest(listingId);
        request.subField2 = true;

        AppController.getApiClient().getAssets(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse result = ResponseParser.parse("GetAssetsParam", response);
                if (result.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    listingData = (AttributeListResponse) result;
                    onListingLoaded();
                } else {
                    Logger.log("fatal", "error : " + response);
                }
                // Any exception from dismissing is swallowed so that the cropper launch after it
                // still runs.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                launchCropper();
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                launchCropper();
            }
        });
    }

    /**
     * Turns each returned asset into an UPLOADED item. It appends the item to photos and records
     * its id and caption as the baseline, so right after a load index i matches in photos,
     * photoIds and captions.
     */
    private void onListingLoaded() {
        if (listingData == null && !isVisible()) {
            return;
        }
        for (int i = 0; i < listingData.attributes.size(); i++) {
            PhotoItem item = new PhotoItem();
            item.listing = listingData.attributes.get(i);
            item.status = PhotoItem.UploadStatus.UPLOADED;
            photos.add(item);
            photoIds.add(item.listing.assetId);
            captions.add(item.listing.attributes.optString("caption", ""));
        }

        // Refreshes the grid, then the add tile, counter and submit state, which finds no change
        // at this point.
        adapter.notifyDataSetChanged();
        updateLayoutState();
        updateCounter();
    }

    /**
     * Returns early if the activity is gone or finishing, or if the arguments hold no picture list
     * or an empty one. Otherwise it opens the multi-image cropper, whose result returns as request
     * 205.
     */
    private void launchCropper() {
        if (getActivity() == null || getActivity().isFinishing() || getArguments() == null || !getArguments().containsKey("EXTRA_PICTURES_LIST")) {
            return;
        }
        ArrayList<Uri> preList = getArguments().getParcelableArrayList("EXTRA_PICTURES_LIST");
        if (preList == null || preList.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), CropImagesActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("CROP_IMAGE_EXTRA_SOURCE", preList);

        CropImageOptions options = new CropImageOptions();
        // validate runs on the defaults before the fields below are overridden.
        options.validate();
        options.guidelines = CropImageView.Guidelines.ON;
        options.allowRotation = true;
        options.allowCounterRotation = true;
        options.outputRequestWidth = 1280;
        options.outputRequestHeight = 1280;
        options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
        options.allowFlipping = false;
        options.autoZoomEnabled = true;
        options.minCropResultWidth = 480;
        options.minCropResultHeight = 480;
        options.minCropWindowWidth = 480;
        options.minCropWindowHeight = 480;
        options.activityMenuIconColor = accentColor;

        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);

        // Remaining slots under the 50-photo cap; for example, 12 loaded photos leave 38.
        intent.putExtra("MAXIMUM_PHOTO_LIMIT", 50 - (photos != null ? photos.size() : 0));
        intent.putExtra("PHOTO_LIMIT_EXCEEDED_MESSAGE", getString(2131952918, "50"));
        intent.putExtra("IMAGE_TEXT_ALLOWED", true);
        intent.putExtra("IMAGE_SUGGESTION_ALLOWED", false);

        intent.putExtra("EXTRA_ORIGIN", "AddPhotos");
        startActivityForResult(intent, 205);
    }


    /**
     * updateSubmitState both refreshes the submit card and reports whether anything differs from
     * the baseline. Unsaved changes trigger the exit dialog; otherwise the activity finishes at
     * once.
     */
    public void onBackPressed() {
        if (getActivity() == null && isVisible()) {
            return;
        }
        if (updateSubmitState()) {
            showExitDialog("back");
        } else {
            getActivity().finish();
        }


    }

    /**
     * Exit dismisses the dialog and finishes the activity only when the event is "back"; Stay only
     * dismisses it.
     */
    public void showExitDialog(String event) {

        if (getActivity() == null && isVisible()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2132017164);
        View view = getLayoutInflater().inflate(2131558649, null);
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if ("back".equals(event)) {
                    getActivity().finish();
                }
            }
        });

        view.findViewById(R.id.stay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        // After showing, the window takes the full width and wraps its height; copying the current
        // attributes first keeps the rest of the window settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 205 is the cropper. On RESULT_OK each returned URI becomes a new PENDING item
        // with its caption, and all uploads start after the grid is refreshed. The add event is
        // logged even when cropping was cancelled, with a count of 0.
        if (requestCode == 205) {

            int newPhotos = 0;

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> uris = result.getUris();
                // Local list of captions from the cropper, one per returned URI, separate from the
                // baseline captions field.
                ArrayList<String> captions = result.getCaptions();

                if (uris != null && !uris.isEmpty()) {

                    photos.size();

                    newPhotos = uris.size();

                    for (int i = 0; i < uris.size(); i++) {
                        Uri uri = uris.get(i);
                        PhotoItem item = new PhotoItem(uri, captions.get(i));
                        // Each item goes to index 0 in turn, so URIs [a, b, c] end up shown as c,
                        // b, a ahead of the existing photos.
                        photos.add(0, item);
                        Logger.log("fatal", "adding : " + uri.getPath() + ",   " + photoMap);
                        photoMap.put(uri.getPath(), item);
                        Logger.log("fatal", "contains " + photoMap.containsKey(uri.getPath()) + ",   " + photoMap);
                    }

                    adapter.notifyDataSetChanged();

                    updateLayoutState();
                    updateCounter();

                    for (Uri uri : uris) {
                        Logger.log("fatal", "uploading : " + uri.getPath() + ",   " + photoMap);
                        // Uploads are keyed by local path into "listings/original/<listingId>";
                        // the status listener receives the same path and resolves it through
                        // photoMap.
                        uploader.startUpload(uri.getPath(), "listings/original/" + listingId);
                    }
                }

            }
            viewModel.logPhotosAdd(origin, newPhotos, "other", "", "");

        } else if (requestCode == 206 && resultCode == Activity.RESULT_OK) {
            // Request 206 is the caption editor. The caption is updated only if the stored
            // position is still in range and the text actually changed; the position is then
            // reset.
            if (editPosition >= 0 && editPosition < photos.size()) {
                String result = data.getStringExtra("result_text");
                PhotoItem photoItem = photos.get(editPosition);
                if (!photoItem.listing.attributes.optString("caption", "").equals(result)) {
                    photoItem.listing.addCaption(result);
                    adapter.notifyItemChanged(editPosition);
                    updateSubmitState();
                }
            }
            editPosition = -1;
        }
    }

    /**
     * With no photos the counter is hidden; otherwise it reads, for example, "(7/50)" for seven
     * photos. Either way the submit state is re-evaluated afterwards.
     */
    private void updateCounter() {
        if (photos == null || photos.isEmpty()) {
            counterText.setText(null);
            counterText.setVisibility(View.GONE);
            adapter.notifyItemChanged(0);
        } else {
            counterText.setText("(" + photos.size() + "/50)");
            counterText.setVisibility(View.VISIBLE);
            adapter.notifyItemChanged(photos.size());
        }
        updateSubmitState();
    }

    /**
     * Returns true when the count, the order of asset ids or any caption differs from the loaded
     * baseline; submit is then enabled once every photo is uploaded. Reordering two loaded photos
     * is enough to count as a change.
     */
    private synchronized boolean updateSubmitState() {

        // Starts as true so that any difference in count alone counts as a change; the id and
        // caption checks run only when the counts match.
        boolean changed = true;

        if (photoIds.size() == photos.size()) {
            changed = false;
            for (int i = 0; i < photoIds.size(); i++) {
                if (photoIds.get(i) != photos.get(i).listing.assetId) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                // Here captions, photoIds and photos all have the same length, so index i is valid
                // in each.
                for (int i = 0; i < captions.size(); i++) {
                    String photoCaption = photos.get(i).listing.attributes.optString("caption", "");
                    String originalCaption = captions.get(i);
                    if (!(photoCaption.equals(originalCaption))) {
                        changed = true;
                        break;
                    }
                }
            }
        }

        // When something changed, the card is enabled only if every photo is uploaded. When
        // nothing changed, it stays disabled whatever the upload states are.
        if (changed) {
            updateSubmitButton();
        } else {
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
            submitCard.setEnabled(false);
        }

        return changed;
    }

    private void updateLayoutState() {
        // The divider shows once there are two or more photos. The add tile's background and icon
        // switch once the count reaches 50.
        divider.setVisibility((photos.size() > 1 ? View.VISIBLE : View.GONE));
        addLayout.setBackgroundResource(photos.size() < 50 ? 2131230910 : 2131230944);
        addIcon.setImageResource(photos.size() < 50 ? 2131231315 : 2131231313);
    }

    // Status codes: 0 pending, 1 uploading, 2 and 3 failed, 4 uploaded
    private UploadManager.StatusListener uploadListener = new UploadManager.StatusListener() {
        @Override
        public void onStatusChanged(String path, int status) {
            Logger.log("fatal", "imageUploadCallback.onImageUpload : " + path + " -- " + photoMap.containsKey(path) + ", status : " + status + ",   " + String.valueOf(photoMap));
            PhotoItem item = photoMap.get(path);
            if (item != null) {
                // Codes 0 to 3 disable submit at once. Code 4 marks the item uploaded and lets
                // updateSubmitButton enable submit only if all photos are uploaded.
                switch (status) {
                    case 0:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        item.status = PhotoItem.UploadStatus.PENDING;
                        break;
                    case 1:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        item.status = PhotoItem.UploadStatus.UPLOADING;
                        break;
                    case 2:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        item.status = PhotoItem.UploadStatus.FAILED;
                        break;
                    case 3:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        item.status = PhotoItem.UploadStatus.FAILED;
                        break;
                    case 4:
                        item.status = PhotoItem.UploadStatus.UPLOADED;
                        updateSubmitButton();
                        break;
                }
            }

            int pos = photos.indexOf(item);
            if (pos != -1) {
                adapter.notifyItemChanged(pos);
            }
        }
    };


    /**
     * Enables submit only if every item is UPLOADED. An empty list has nothing to fail the check,
     * so it enables submit, for example after every photo is removed.
     */
    private void updateSubmitButton() {
        boolean allUploaded = true;
        for (PhotoItem item : photos) {
            if (item.status != PhotoItem.UploadStatus.UPLOADED) {
                allUploaded = false;
                break;
            }
        }
        submitCard.setEnabled(allUploaded);
        submitCard.setCardBackgroundColor(ColorStateList.valueOf(allUploaded ? accentColor : disabledColor));
    }

    /**
     * Uses the process-wide upload manager; the same listener instance is removed in onDestroy.
     */
    private void registerUploadListener() {
        uploader = UploadManager.getInstance();
        uploader.addStatusListener(uploadListener);
    }

    private void bindViews(View parent) {
        recyclerView = (RecyclerView) parent.findViewById(R.id.recycler_view);

        // Three columns; onBindViewHolder uses position % 3 to place each cell within its column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new PhotoAdapter(photos);
        recyclerView.setAdapter(adapter);
        // The touch helper is built on the adapter, which implements ItemTouchListener, so drags
        // and swipes reach onItemMove and onItemDismiss.
        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        addLayout = (RelativeLayout) parent.findViewById(R.id.add_layout);
        addIcon = (ImageView) parent.findViewById(R.id.add_icon);
        divider = parent.findViewById(R.id.divider);
        counterText = (TextView) parent.findViewById(R.id.counter);

        addLayout.setOnClickListener(this);

        submitCard = (CardView) parent.findViewById(R.id.submit_card);
        submitCard.setOnClickListener(this);

        parent.findViewById(R.id.back).setOnClickListener(this);

    }

    /**
     * The add tile shows a limit toast at 50 photos. Otherwise it opens the cropper with the same
     * settings as launchCropper and the remaining slot count. The submit card and back button
     * route to submitListing and onBackPressed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_layout) {
            if (photos == null || photos.size() >= 50) {
                AppUtils.showToast(getActivity(), getString(2131952918, "50"));
                return;
            }
            CropImage.ActivityBuilder builder = CropImage.activity();

            builder.setGuidelines(CropImageView.Guidelines.ON);
            builder.setAllowRotation(true);
            builder.setAllowCounterRotation(true);
            builder.setRequestedSize(1280, 1280);
            builder.setAllowFlipping(false);
            builder.setAutoZoomEnabled(true);
            builder.setMinCropResultSize(480, 480);
            builder.setMinCropWindowSize(480, 480);
            builder.setActivityMenuIconColor(accentColor);

            builder.setMaximumPhotoLimit(50 - (photos != null ? photos.size() : 0), getString(2131952918, "50"));
            builder.setImageTextAllowed(true);

            builder.startMultiple(getActivity(), this, "AddPhotos");
        } else if (id == R.id.submit_card) {
            submitListing(listingId);
        } else if (id == R.id.back) {
            onBackPressed();
        }
    }

    /**
     * Sends the listing update with an empty shopPhotos array, an empty profilePhoto, and photoIds
     * and captions in the current display order. On status 0 it refreshes the marker and
     * analytics, posts a Choice event saying whether any photos remain, finishes and toasts.
     * Otherwise it toasts an error if still visible.
     */
    private void submitListing(final int listingId) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(2131952364));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(listingId);

        JSONObject imageData = new JSONObject();

        try {
            imageData.put("shopPhotos", new JSONArray());
            imageData.put("profilePhoto", "");

            JSONArray captions = new JSONArray();
            JSONArray photoIds = new JSONArray();

            // Items with a uri are new photos whose id comes from the upload state; items without
            // a uri are loaded photos sent with their own asset id.
            for (int i = 0; i < photos.size(); i++) {
                if (photos.get(i).uri != null) {
                    Asset listing = photos.get(i).listing;
                    String fileName = photos.get(i).uri.getPath();
                    // For a photo added here, the asset id from its upload state is sent
                    // as its id. A photo with no upload state is skipped at its index.
                    UploadManager.UploadState uploadSate = uploader.getState(fileName);
                    if (uploadSate != null) {
                        // JSONArray.put(index, value) pads any gap with nulls. If photo 1 of three
                        // has no upload state, the arrays become [id0, null, id2]; a missing last
                        // entry just shortens them.
                        photoIds.put(i, uploadSate.id);
                        captions.put(i, listing.attributes.optString("caption", ""));
                    }

                } else if (photos.get(i).listing != null) {
                    Asset listing = photos.get(i).listing;
                    photoIds.put(i, listing.assetId);
                    captions.put(i, listing.attributes.optString("caption", ""));
                }
            }

            imageData.put("photoIds", photoIds);
            imageData.put("captions", captions);
            request.setImageInfo(imageData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getApiClient().updateListing(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                BaseResponse result = ResponseParser.parse("CreateListingParam", response);
                if (result.status == 0) {
                    Logger.log("fatal", "success : " + response);
                    WebRequestUtils.loadMarker(listingId);
                    Analytics.trackEditLocationSave(origin, section, "" + listingId, option);
                    HashMap userProperties = new HashMap<>();
                    userProperties.put("photos", "" + photos.size());
                    Analytics.getInstance(AppController.getInstance()).setUserProperties(userProperties);

                    // Finishing and the toast happen only while the fragment is still attached and
                    // visible; the server update, marker refresh and analytics run regardless.
                    if (getActivity() != null && isVisible()) {
                        EventBus.getDefault().post(new Choice(photos.size() > 0, ActionType.EDIT_IMAGES));
                        getActivity().finish();
                        AppUtils.showToast(getContext(), getString(2131952653));
                    }
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (getContext() != null && isVisible()) {
                        AppUtils.showToast(getContext(), getString(2131953396));
                    }
                }
            }

            @Override
            public void onError(BaseResponse response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                Logger.log("fatal", "error : " + response);
                if (getContext() != null && isVisible()) {
                    AppUtils.showToast(getContext(), getString(2131953396));
                }
            }
        });
    }

    /**
     * The primary text is set from a string resource, while the secondary button performs the
     * removal and cancel only dismisses. The window is widened after showing, as in
     * showExitDialog.
     */
    private void showRemoveDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2132017161);
        View view = LayoutInflater.from(getContext()).inflate(2131558683, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView button1 = (TextView) view.findViewById(R.id.primary);
        button1.setText(getString(2131953258));
        view.findViewById(R.id.secondary).setOnClickListener(v -> removeImage(dialog, position, v));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

    }

    /**
     * Drops the item and its photoMap entry, so later upload callbacks for that path are ignored.
     * The baseline is untouched, so removing a loaded photo makes the counts differ and counts as
     * a change.
     */
    private void removeImage(AlertDialog dialog, int position, View view) {
        dialog.dismiss();
        PhotoItem item = photos.remove(position);
        if (item != null && item.uri != null) {
            photoMap.remove(item.uri.getPath());
        }
        adapter.notifyDataSetChanged();
        updateLayoutState();
        updateCounter();
    }

    /**
     * Called on long press; starts the drag handled by the touch helper and vibrates for 50 ms.
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
        AppUtils.vibrate(50L);
    }

    /**
     * Holds a local uri for photos added on this screen and an Asset carrying the caption, asset
     * id and url, plus the item's upload status.
     */
    public static class PhotoItem {

        public Uri uri;

        public Asset listing;

        public UploadStatus status = UploadStatus.PENDING;

        /**
         * New-photo constructor: the item starts PENDING, with its caption stored in a fresh
         * Asset.
         */
        private PhotoItem(Uri uri, String caption) {
            listing = new Asset();
            this.uri = uri;
            listing.addCaption(caption);
        }

        /**
         * Used for loaded photos; onListingLoaded replaces listing with the server asset
         * immediately afterwards.
         */
        private PhotoItem() {
            listing = new Asset();
        }

        /**
         * The constructor argument is not stored, so these numbers are not available at runtime.
         * They are not the listener's codes either: the listener's switch maps its codes, for
         * example 4, to these values.
         */
        public enum UploadStatus {
            PENDING(0),
            UPLOADING(1),
            UPLOADED(2),
            FAILED(3);

            UploadStatus(int value) {
            }
        }
    }

    /**
     * Only a long press does anything, starting a drag of the holder it was created for; down and
     * single-tap defer to the default behaviour.
     */
    class ItemGestureListener extends GestureDetector.SimpleOnGestureListener {

        private PhotoAdapter.PhotoViewHolder holder;

        ItemGestureListener(PhotoAdapter.PhotoViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (holder != null) {
                startDrag(holder);
            }
        }
    }

    /**
     * Binds the shared photos list to grid cells and, as the ItemTouchListener, applies drag moves
     * and dismissals to that same list.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchListener {

        private ArrayList<PhotoItem> photos;

        PhotoAdapter(ArrayList<PhotoItem> photos) {
            this.photos = photos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(2131558936, parent, false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


            // The column comes from the position; for example, position 4 gives column 1, which is
            // centred. Every rule is set or removed explicitly because a recycled holder keeps the
            // layout params of its previous position.
            int col = position % 3;

            PhotoViewHolder vh = (PhotoViewHolder) holder;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.container.getLayoutParams();

            // The first column aligns to the end of its cell and the third to the start, each with
            // itemMargin on the outer side.
            if (col == 0) {
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.rightMargin = itemMargin;
                params.leftMargin = 0;
            } else if (col == 1) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                params.rightMargin = 0;
                params.leftMargin = 0;
            } else {
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                params.rightMargin = 0;
                params.leftMargin = itemMargin;
            }

            vh.container.setLayoutParams(params);

            final PhotoItem item = photos.get(position);

            RequestOptions requestOptions = new RequestOptions().placeholder(2131231531);

            // Shows the 1-based position, so the first cell reads 1.
            vh.indexText.setText((position + 1) + "");

            // A local uri takes precedence over the server url; with neither, only the placeholder
            // is shown.
            if (item.uri != null) {
                Glide.with(getActivity()).load(item.uri).apply(requestOptions).into(vh.thumbnail);
            } else if (item.listing != null && !TextUtils.isEmpty(item.listing.url)) {
                Glide.with(getActivity()).load(item.listing.url).apply(requestOptions).into(vh.thumbnail);
            } else {
                vh.thumbnail.setImageResource(2131231531);
            }

            // The progress bar shows only while uploading and the retry overlay only after a
            // failure.
            switch (item.status) {
                case PENDING:
                    vh.progressBar.setVisibility(View.GONE);
                    vh.retryOverlay.setVisibility(View.GONE);
                    break;
                case UPLOADING:
                    vh.progressBar.setVisibility(View.VISIBLE);
                    vh.retryOverlay.setVisibility(View.GONE);
                    break;
                case FAILED:
                    vh.progressBar.setVisibility(View.GONE);
                    vh.retryOverlay.setVisibility(View.VISIBLE);
                    break;
                case UPLOADED:
                    vh.progressBar.setVisibility(View.GONE);
                    vh.retryOverlay.setVisibility(View.GONE);
                    break;
            }

            // The listeners capture the position at bind time; onItemClear rebinds every cell
            // after a drag, so the captured positions match the new order.
            vh.removeButton.setOnClickListener(v -> onRemoveClicked(position, v));
            vh.editButton.setVisibility(View.VISIBLE);
            vh.editButton.setOnClickListener(v -> onEditClicked(position, item, v));
            vh.retryOverlay.setOnClickListener(v -> onUploadClicked(item, v));
        }

        private void onRemoveClicked(int position, View view) {
            showRemoveDialog(position);
        }

        private void onEditClicked(int position, PhotoItem item, View view) {
            editCaption(position, item);
        }

        /**
         * Restarts the upload under the same path. Only FAILED items show this overlay, and FAILED
         * is set only through photoMap, which holds only items with a uri.
         */
        private void onUploadClicked(PhotoItem item, View view) {
            uploader.startUpload(item.uri.getPath(), "listings/original/" + listingId);
        }

        /**
         * Removes the item and its path mapping, then refreshes the add tile, counter and submit
         * state.
         */
        @Override
        public void onItemDismiss(int position) {
            PhotoItem item = photos.remove(position);
            Logger.log("fatal", "removing : " + item.uri.getPath());
            if (item != null) {
                photoMap.remove(item.uri.getPath());
            }
            notifyItemRemoved(position);

            updateLayoutState();
            updateCounter();
        }

        @Override
        public int getItemCount() {
            return photos != null ? photos.size() : 0;
        }

        protected class PhotoViewHolder extends RecyclerView.ViewHolder {

            private final View container;
            private final ImageView thumbnail;
            private final ProgressBar progressBar;
            private final ImageView removeButton;
            private final ImageView editButton;
            private final TextView indexText;
            private final RelativeLayout retryOverlay;
            private final GestureDetector gestureDetector;

            public PhotoViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.container);
                view.findViewById(R.id.item_overlay);
                thumbnail = (ImageView) view.findViewById(R.id.thumb);
                retryOverlay = (RelativeLayout) view.findViewById(R.id.retry_overlay);

                removeButton = (ImageView) view.findViewById(R.id.remove);
                editButton = (ImageView) view.findViewById(R.id.edit);
                indexText = (TextView) view.findViewById(R.id.index);

                progressBar = (ProgressBar) view.findViewById(R.id.progress);

                // mutate gives this bar its own drawable state, so tinting it with the accent
                // colour does not change other bars that share the drawable.
                Drawable d = progressBar.getIndeterminateDrawable().mutate();
                d.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(d);

                gestureDetector = new GestureDetector(getActivity(), new ItemGestureListener(this));

                container.setOnTouchListener((v, event) -> onTouch(v, event));

            }

            private boolean onTouch(View v, MotionEvent event) {

                // Events the detector does not consume return false, leaving them to the other
                // touch handling on the view.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                return false;
            }
        }

        /**
         * Removes the item, then inserts it at the target index; for example, moving 0 to 2 in [A,
         * B, C] gives [B, C, A]. updateCounter then re-runs the baseline check, so reordering
         * loaded photos enables submit.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            PhotoItem item = photos.remove(fromPosition);
            photos.add(toPosition, item);
            notifyItemMoved(fromPosition, toPosition);

            updateLayoutState();
            updateCounter();

            return true;
        }

        @Override
        public void onItemClear() {
            notifyDataSetChanged();
        }
    }

    /**
     * Records the position for the 206 result. It passes the image source, either the local uri as
     * a string or the server url, and the current caption (empty if none) to the editor.
     */
    private void editCaption(int position, PhotoItem item) {

        editPosition = position;

        String uri = "";
        if (item.uri != null) {
            uri = item.uri.toString();
        } else if (item.listing != null && !TextUtils.isEmpty(item.listing.url)) {
            uri = item.listing.url;
        }

        String text = "";
        if (item.listing != null) {
            text = item.listing.attributes.optString("caption", "");
        }

        Intent intent = new Intent(getActivity(), EditImageActivity.class);
        intent.putExtra("source_uri", uri);
        intent.putExtra("text", text);
        startActivityForResult(intent, 206);

    }

}
