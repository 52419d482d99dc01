/*
 * Lets the user set a listing's menu or brochure either as an ordered set of photos or as a single
 * URL, and saves that choice to the server. On view creation it builds the toolbar and views,
 * registers with the shared UploadManager, and fetches the saved sub-listing; restoreFromDetail
 * then checks the matching radio button and, for photos, fetches the listing's assets into the
 * photos list. Photos picked in the cropper come back through onActivityResult, are put at the top
 * of photos, indexed by file path in photosByPath and uploaded at once; uploader status and
 * progress callbacks update those items, the counters and the save card. updateSubmitState
 * compares the current input with the saved state, and its result decides whether saving is
 * allowed and whether leaving needs confirmation. saveMenu sends the content type, the URL and the
 * ordered photo ids.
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
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.UploadItem;
import com.i2e1.taltenia.model.UploadItem.UploadStatus;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.TemplateContent;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.share.UploadManager;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomProgressBarView;
import com.i2e1.taltenia.widget.touch.ItemTouchCallback;
import com.i2e1.taltenia.widget.touch.ItemTouchListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.database.LocalDataStore;
import api.ApiCallback.ResultListener;
import api.request.SubSectionRequest;
import api.request.LinqAssetsRequest;
import api.request.UpdateListingRequest;
import account.BaseResponse;
import account.AttributeListResponse;
import account.ListingDetails;
import account.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu Edit Screen
 */
public class MenuEditFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Log tag passed to Logger.log in the upload callback and the save callbacks.
     */
    private static final String TAG = "fatal";
    /**
     * Upper bound on photos in the list; onClick passes the remaining slots to the cropper, so
     * with 47 photos present the picker allows 3 more.
     */
    private static final int MAX_PHOTO_COUNT = 50;

    /**
     * Read from the EXTRA_LINQ_ID argument in onCreate, or -1 when absent; used in every server
     * request and in the upload folder "listings/original/<id>".
     */
    private int linqId;
    /**
     * Saved menuInfo JSON from the server; null until loadSubListing succeeds, then read for
     * "contentType" and "url".
     */
    private JSONObject subListing;

    /**
     * Display order of the photos, shared by reference with PhotoAdapter, so every change to it
     * must be followed by a notify call on the adapter. Index 0 holds the newest locally picked
     * photo.
     */
    private ArrayList<UploadItem> photos = new ArrayList<UploadItem>();
    /**
     * Maps a local file path to its item, because the uploader callbacks report only a path.
     * Server photos have no uri and are never put here.
     */
    private HashMap<String, UploadItem> photosByPath = new HashMap<String, UploadItem>();

    /**
     * 8dp and 32dp converted to pixels in onViewCreated; itemMargin spaces the outer grid columns
     * in onBindViewHolder.
     */
    private int itemMargin, largeMargin;

    /**
     * Created anew on each save in saveMenu and dismissed by the save callbacks; loadAssets also
     * dismisses it if it is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Background of the save card when it is enabled; also tints the radio buttons and the upload
     * spinners, so it must be set before bindViews runs.
     */
    private int accentColor;
    /**
     * Background of the save card when it is disabled.
     */
    private int disabledColor;

    private View scrollView;
    private CustomProgressBarView loadingBar;
    private View loadingView;
    private TextView titleText;

    private RecyclerView photoList;
    private PhotoAdapter photoAdapter;
    private ItemTouchHelper touchHelper;

    private TextView countText;

    private EditText urlInput;
    private ImageView clearUrlButton;

    private CardView submitCard;

    private RadioGroup sourceGroup;
    private RadioButton photosRadio;
    private RadioButton urlRadio;

    private View urlLayout;
    private CustomFontTextView emptyText;
    private View addPhotoButton;
    private View brochureOptions;
    private View listHeader;
    private View reorderHint;

    /**
     * Evaluated when the fragment is constructed: true for the FNB brand category. It picks every
     * menu-versus-brochure string and is sent as "isMenu" on save.
     */
    private boolean isMenu = BrandPrefs.BrandCategory.FNB.id == AppController.getBrandPrefs().getCategoryId();

    private View openUrlButton;

    private UploadManager imageUploader;
    private View countLayout;

    /**
     * Its items' byte counts drive updateProgress, and it is cleared there once no photo is left
     * unuploaded.
     */
    private ArrayList<UploadItem> pendingPhotos = new ArrayList<UploadItem>(); // photos of the current upload batch
    private View progressLayout;
    private ProgressBar uploadProgress;

    /**
     * origin, option and section come from arguments in onCreate, with defaults "Board", "auto"
     * and the EDIT_MENU value, and are passed to Analytics when a save succeeds.
     */
    private String origin;
    private String option;
    private String section;

    /**
     * Records the chosen source in two places: a LocationRecord saved to the local store, whose
     * address and city fields carry the origin and the event name, and an Analytics event with the
     * same name and properties. If building the JSON fails, the record is saved without extras.
     */
    private void trackMenuTypeSelected(String brochureType) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("AddOffers");
        locationRecord.setCity("select_menu");
        // The country field repeats the event name taken from the city field.
        locationRecord.setCountry(locationRecord.getCity());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", brochureType);
            locationRecord.setExtrasJson(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Origin", locationRecord.getAddress());
        properties.put("type", brochureType);

        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), properties);
    }


    /**
     * Comma-joined asset ids of the photos as loaded from the server, in order. updateSubmitState
     * builds the same string from the current list, so ids 11,12 give "11,12", and swapping the
     * two gives "12,11", which counts as a change.
     */
    public String selectedIds = "";

    /**
     * Registered in initImageUploader and removed in onDestroy. Every status other than 4 disables
     * the save card; status 4 re-checks all photos through refreshUploadState, so the card is
     * enabled only when every item is uploaded.
     */
    private UploadManager.StatusListener uploadCallback = new UploadManager.StatusListener() {
        public void onStatusChanged(String locationTag, int status) {
            Logger.log(TAG, "imageUploadCallback.onImageUpload : " + locationTag + " -- " + photosByPath.containsKey(locationTag) + ", status : " + status  + ",   " + photosByPath);

            // Tags of uploads this screen did not start find no item and change nothing here.
            UploadItem uploadItem = photosByPath.get(locationTag);
            if (uploadItem != null) {
                // 0 = pending, 1 = uploading, 2 and 3 = failed, 4 = uploaded
                switch (status) {
                    case 0:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        uploadItem.status = UploadStatus.PENDING;
                        break;

                    case 1:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        uploadItem.status = UploadStatus.UPLOADING;
                        break;

                    case 4:
                        uploadItem.status = UploadStatus.UPLOADED;
                        refreshUploadState();

                        updateCountViews();
                        break;
                    case 2:
                    case 3:
                        submitCard.setEnabled(false);
                        submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));
                        uploadItem.status = UploadStatus.FAILED;
                        break;
                }
            }

            // With no matching item, indexOf returns -1 and no row is redrawn; otherwise only the
            // changed row is rebound to show its spinner or failed overlay.
            int index = photos.indexOf(uploadItem);
            if (index != -1) { // single update
                photoAdapter.updateItem(index);
            }
        }
    };

    /**
     * Uses the shared uploader instance. It must run after bindViews, because the callbacks touch
     * submitCard and photoAdapter; uploadListener is a field initialized at construction, so it is
     * already set here.
     */
    private void initImageUploader() {
        imageUploader = UploadManager.getInstance();
        imageUploader.addStatusListener(uploadCallback);
        imageUploader.setProgressListener(uploadListener);
    }

    /**
     * Requires the host to be an AppCompatActivity; the title is formatted with the menu or
     * brochure word and the up arrow is shown.
     */
    private void setupToolbar(View rootView) {
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString(R.string.menu_edit_head
                        , getString(isMenu ? R.string.screen_header_menu : R.string.screen_header_brochure)));

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Builds a 3-column grid and attaches an ItemTouchHelper whose callback reports moves and
     * dismissals to the adapter. bindViews finds submitCard before calling this, which the enabled
     * state set below depends on.
     */
    private void setupPhotoList(View rootView) {
        photoList = (RecyclerView) rootView.findViewById(R.id.photoList);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        photoList.setLayoutManager(layoutManager);

        photoAdapter = new PhotoAdapter(photos);
        photoList.setAdapter(photoAdapter);


        ItemTouchCallback callback = new ItemTouchCallback(photoAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(photoList);

        listHeader = rootView.findViewById(R.id.list_header);

        reorderHint = rootView.findViewById(R.id.reorder_hint);

        countText = (TextView) rootView.findViewById(R.id.countText);

        addPhotoButton = rootView.findViewById(R.id.add_photo_btn);
        emptyText = (CustomFontTextView) rootView.findViewById(R.id.emptyText);

        sourceGroup = (RadioGroup) rootView.findViewById(R.id.sourceGroup);

        brochureOptions = rootView.findViewById(R.id.brochureOptions);

        countLayout = rootView.findViewById(R.id.countLayout);
        progressLayout = rootView.findViewById(R.id.progressLayout);
        uploadProgress = (ProgressBar) rootView.findViewById(R.id.uploadProgress);

        // bind events
        addPhotoButton.setOnClickListener(this);

        // refreshAll also invalidates the options menu, so the toolbar share icon is recomputed.
        photoAdapter.refreshAll();

        // enable disable save button initially based on the photo status
        submitCard.setEnabled(photos.size() > 0);

        updateReorderHint();
        updateCountViews();

        submitCard.setCardBackgroundColor(ColorStateList.valueOf(photos.size() > 0 ? accentColor : disabledColor));
    }


    /**
     * One listener per view holder; a long press starts a drag of that holder through the
     * fragment's startDrag.
     */
    class PhotoGestureListener extends GestureDetector.SimpleOnGestureListener {
        private PhotoAdapter.PhotoViewHolder holder;

        PhotoGestureListener(PhotoAdapter.PhotoViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // don't return false here or else none of the other
            // gestures will work
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            if (holder != null) {
                startDrag(holder);
            }

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

    }


    /**
     * Binds UploadItem rows into grid tiles and implements ItemTouchListener so drag and dismiss
     * events edit the list. Each structural notify also invalidates the options menu, keeping the
     * share icon in step with the list.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchListener {

        /**
         * The same list object as the fragment's photos, so changes made here are seen by the
         * fragment's counters and saving.
         */
        private ArrayList<UploadItem> photoList;

        PhotoAdapter(ArrayList<UploadItem> photoList) {
            this.photoList = photoList;
        }

        protected class PhotoViewHolder extends RecyclerView.ViewHolder {

            private final View root;
            private final ImageView thumbnail;
            private final RelativeLayout failedOverlay;
            private final ImageView deleteButton;
            private final TextView indexText;

            private final ProgressBar uploadSpinner;
            private final GestureDetector gestureDetector;

            /**
             * Finds the tile's views, tints the upload spinner with the accent colour and routes
             * touches on the root to a gesture detector for long-press dragging.
             */
            public PhotoViewHolder(View itemView) {
                super(itemView);

                this.root = itemView.findViewById(R.id.root);
                itemView.findViewById(R.id.thumbnail_wrapper);

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                this.failedOverlay = (RelativeLayout) itemView.findViewById(R.id.failedOverlay);

                this.deleteButton = (ImageView) itemView.findViewById(R.id.deleteButton);
                this.indexText = (TextView) itemView.findViewById(R.id.index);


                this.uploadSpinner = (ProgressBar) itemView.findViewById(R.id.uploadSpinner);
                // mutate gives this spinner its own drawable state, so the colour filter does not
                // spread to other views sharing the same drawable.
                Drawable progressDrawable = uploadSpinner.getIndeterminateDrawable().mutate();
                progressDrawable.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                uploadSpinner.setProgressDrawable(progressDrawable);

                gestureDetector = new GestureDetector(
                        getActivity(),
                        new PhotoGestureListener(this));

                // The touch result comes straight from the gesture detector.
                this.root.setOnTouchListener((view, motionEvent) -> onItemTouch(view, motionEvent));
            }

            private boolean onItemTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }

        }

        /**
         * Opens the confirmation dialog; the row is only removed once the user confirms.
         */
        private void onDeleteClick(int position, View view) {
            showDeletePhotoDialog(position);
        }

        /**
         * Re-uploads the same local file into the listing's folder; the status callbacks then move
         * the item out of FAILED.
         */
        private void onRetryUploadClick(UploadItem uploadItem, View view) {
            imageUploader.startUpload(uploadItem.uri.getPath(), "listings/original/" + linqId);
        }

        /**
         * Removes the item from the list, the path map and the current batch, then refreshes the
         * counts and the save state, since a removal changes what would be saved.
         */
        @Override
        public void onItemDismiss(int position) {
            UploadItem uploadItem = photoList.remove(position);
            Logger.log("fatal","removing : " + uploadItem.uri.getPath());
            if (uploadItem != null) {
                photosByPath.remove(uploadItem.uri.getPath());
            }
            // notifyRemoved must come after the list removal so the RecyclerView sees the new
            // size.
            notifyRemoved(position);
            updateReorderHint();

            pendingPhotos.remove(uploadItem);
            updateCountViews();
            updateSubmitState();
        }

        @Override
        public int getItemCount() {
            return photoList != null ? photoList.size() : 0;
        }

        /**
         * Removes then reinserts the item, so moving from 0 to 2 in [A, B, C] gives [B, C, A].
         * Order is part of the saved state, which is why the save state is rechecked.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            final UploadItem item = photoList.remove(fromPosition);
            photoList.add(toPosition, item);
            notifyMoved(fromPosition, toPosition);
            updateReorderHint();

            updateCountViews();
            updateSubmitState();
            return true;
        }

        /**
         * Called when a drag ends; a full rebind renumbers the index labels and refreshes the
         * positions captured in the click listeners, which notifyItemMoved alone does not do.
         */
        @Override
        public void onItemClear() {
            refreshAll();
        }

        void refreshAll() {
            notifyDataSetChanged();

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        void updateItem(int index) {
            notifyItemChanged(index);

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder _holder, final int position) {
            final PhotoViewHolder holder = (PhotoViewHolder) _holder;

            // With 3 spans, position 4 gives column 1 (the middle). Column 0 is pushed to the
            // cell's end with a right margin and column 2 to its start with a left margin, pulling
            // the outer tiles toward the centre; each branch both adds and removes rules because
            // holders are recycled across columns.
            final int columnIndex = position % 3;


            RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) holder.root.getLayoutParams();
            if (columnIndex == 0) {
                rootParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                rootParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                rootParams.addRule(RelativeLayout.ALIGN_PARENT_END);

                rootParams.rightMargin = itemMargin;
                rootParams.leftMargin = 0;
            } else if (columnIndex == 1) {
                rootParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rootParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
                rootParams.removeRule(RelativeLayout.ALIGN_PARENT_END);

                rootParams.rightMargin = 0;
                rootParams.leftMargin = 0;
            } else {
                rootParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                rootParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                rootParams.removeRule(RelativeLayout.ALIGN_PARENT_END);

                rootParams.rightMargin = 0;
                rootParams.leftMargin = itemMargin;
            }

            holder.root.setLayoutParams(rootParams);

            // set image into view
            Logger.log("fatal", "onBindViewHolder : " + position);

            final UploadItem item = photoList.get(position);

            RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_default_image);

            // Shows the 1-based order number, for example "1" at position 0.
            holder.indexText.setText("" + (position + 1));
            // A local uri wins over a server asset URL; with neither, the placeholder image is
            // shown directly.
            if (item.uri != null) { // photo from mobile
                Glide.with(getActivity())
                        .load(item.uri)
                        .apply(options)
                        .into(holder.thumbnail);
            } else if (item.asset != null && !TextUtils.isEmpty(item.asset.url)) { // from server
                Glide.with(getActivity())
                        .load(item.asset.url)
                        .apply(options)
                        .into(holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_default_image);
            }

            // Only UPLOADING shows the spinner and only FAILED shows the overlay, which is also
            // the retry target.
            switch (item.status) {
                case PENDING:
                    holder.uploadSpinner.setVisibility(View.GONE);
                    holder.failedOverlay.setVisibility(View.GONE);
                    break;
                case UPLOADING:
                    holder.uploadSpinner.setVisibility(View.VISIBLE);
                    holder.failedOverlay.setVisibility(View.GONE);
                    break;
                case UPLOADED:
                    holder.uploadSpinner.setVisibility(View.GONE);
                    holder.failedOverlay.setVisibility(View.GONE);

                    break;
                case FAILED:
                    holder.uploadSpinner.setVisibility(View.GONE);
                    holder.failedOverlay.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Listeners are set again on every bind, since a recycled holder still has the
            // previous row's listeners.
            holder.deleteButton.setOnClickListener((View view) -> onDeleteClick(position, view));
            holder.failedOverlay.setOnClickListener((View view) -> onRetryUploadClick(item, view));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int type) {
            Logger.log("fatal", "onCreateViewHolder");
            // Every row uses the same white_tile layout; the view type is not used.
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.white_tile, viewGroup, false);

            final PhotoViewHolder holder = new PhotoViewHolder(view);

            return holder;
        }


        void notifyMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        void notifyRemoved(int position) {
            notifyItemRemoved(position);

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }


    // starts dragging the long-pressed photo
    public void startDrag(RecyclerView.ViewHolder holder) {
        // Hands the holder to the ItemTouchHelper so it starts dragging immediately, then calls
        // AppUtils.vibrate(50) as feedback.
        touchHelper.startDrag(holder);

        AppUtils.vibrate(50);
    }

    /**
     * Finds the screen's views, tints the radio buttons and wires the click handlers. submitCard
     * is found before setupPhotoList runs, since that method sets its initial state.
     */
    private void bindViews(View rootView) {
        rootView.findViewById(R.id.root);

        scrollView = rootView.findViewById(R.id.scrollView);

        photosRadio = (RadioButton) rootView.findViewById(R.id.rb_photos);
        CompoundButtonCompat.setButtonTintList(photosRadio, ColorStateList.valueOf(accentColor));

        urlRadio = (RadioButton) rootView.findViewById(R.id.rb_url);
        CompoundButtonCompat.setButtonTintList(urlRadio, ColorStateList.valueOf(accentColor));

        titleText = (TextView) rootView.findViewById(R.id.titleText);
        submitCard = (CardView) rootView.findViewById(R.id.submitCard);

        loadingView = rootView.findViewById(R.id.loadingView);
        loadingBar = (CustomProgressBarView) rootView.findViewById(R.id.loadingBar);
        loadingBar.setAnalyticsOrigin("MenuBrochure");
        setupPhotoList(rootView);
        setupUrlInput(rootView);

        if (isMenu) {
            titleText.setText(R.string.menu_heading);
        } else {
            titleText.setText(R.string.brochure_heading);
        }

        // bind events
        sourceGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> onSourceChanged(group, checkedId));

        rootView.findViewById(R.id.photosLabel).setOnClickListener((View view) -> onPhotosClick(view));
        rootView.findViewById(R.id.button_url_label).setOnClickListener((View view) -> onUrlClick(view));

        submitCard.setOnClickListener((View view) -> onSubmitClick(view));
    }

    /**
     * Sets up the URL field, its clear button and its help button, and watches the text so the
     * share icon and the clear button follow edits.
     */
    private void setupUrlInput(View rootView) {
        urlLayout = rootView.findViewById(R.id.urlLayout);
        urlInput = (EditText) rootView.findViewById(R.id.url);

        clearUrlButton = (ImageView) rootView.findViewById(R.id.clearUrl);
        clearUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides this button again.
                urlInput.getText().clear();
            }
        });

        if (isMenu) {
            urlInput.setHint(R.string.hint_menu_url);
        } else {
            urlInput.setHint(R.string.hint_brochure_url);
        }

        openUrlButton = rootView.findViewById(R.id.openUrlButton);

        openUrlButton.setOnClickListener((View view) -> onUrlHelpClick(view)); // this button is invisible in beginning, it will be visibile when a URL is pre-filled during app load


        // live-update submit button on url change
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    clearUrlButton.setVisibility(View.GONE);
                } else {
                    clearUrlButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Asks before removing the photo at index; the index is captured when the dialog opens and is
     * used as-is on confirm.
     */
    private void showDeletePhotoDialog(int index) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BaseAlertDialog);
        final View alertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_photo_delete, null);
        builder.setView(alertView);
        builder.setCancelable(true);

        final AlertDialog alertDialog = builder.create();

        TextView textView = (TextView) alertView.findViewById(R.id.message);
        textView.setText(getString(isMenu ? R.string.menu_info_remove_photo : R.string.brochure_info_remove_photo));

        alertView.findViewById(R.id.deleteBtn).setOnClickListener((View view) -> onDeletePhotoConfirmed(alertDialog, index, view));

        alertView.findViewById(R.id.cancelBtn).setOnClickListener((View view) -> alertDialog.dismiss());

        // A failure to show is swallowed, so the width adjustment below still runs.
        try {
            alertDialog.show();
        } catch (Exception e) {

        }

        // manually set width
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the window's current attributes and then forces full width with wrapped height;
        // this is done after show so that the window's attributes are in place.
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Shows the add button, the list header and the photo options and hides the URL field; the
     * counts are refreshed because the header visibility depends on them.
     */
    private void showPhotosLayout() {
        urlLayout.setVisibility(View.GONE);

        addPhotoButton.setVisibility(View.VISIBLE);
        listHeader.setVisibility(View.VISIBLE);

        brochureOptions.setVisibility(View.VISIBLE);

        updateCountViews();
    }

    /**
     * Reached from openUrlButton, which is only made visible when a saved URL is restored. OK
     * calls saveMenu with saveUrlOnly set, which sends content type 100 and an empty URL.
     */
    private void showUrlConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.URLBaseAlertDialog);
        final View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_url_dialog, null);
        builder.setView(alertView);
        builder.setCancelable(true);

        TextView message = (TextView) alertView.findViewById(R.id.urlWarning);
        message.setText(isMenu ? R.string.menu_url_warning : R.string.brochure_url_warning);

        TextView leaveBtn = (TextView) alertView.findViewById(R.id.leaveBtn);
        // The leave button reuses the menu or brochure remove-photo string.
        leaveBtn.setText(isMenu ? R.string.menu_info_remove_photo : R.string.brochure_info_remove_photo);

        final AlertDialog alertDialog = builder.create();

        try {
        alertDialog.show();
        } catch (Exception e) {

        }

        alertView.findViewById(R.id.warnCancelBtn).setOnClickListener((View view) -> {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {

            }
        });

        // The dialog is dismissed only after saveMenu has been started.
        alertView.findViewById(R.id.warnOkBtn).setOnClickListener((View view) -> onUrlConfirmed(alertDialog, view));

//      manually set width
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Shown when the saved content is of the other type. OK checks the given radio button, which
     * runs onSourceChanged and resets the content for that source.
     */
    private void showSwitchToPhotosDialog(final RadioButton radioButton) {
        if (getActivity() == null && isVisible()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.URLBaseAlertDialog);
        final View alertView = getLayoutInflater().inflate(R.layout.switch_to_photos_dialog, null);
        builder.setView(alertView);
        builder.setCancelable(true);

        final AlertDialog alertDialog = builder.create();

        TextView content = (TextView) alertView.findViewById(R.id.content);
        content.setText(getString(R.string.switch_to_photos, getString(isMenu ? R.string.screen_header_menu : R.string.screen_header_brochure)));

        alertView.findViewById(R.id.warnCancelBtn).setOnClickListener((View view) -> alertDialog.dismiss());
        alertView.findViewById(R.id.warnOkBtn).setOnClickListener((View view) -> {
            alertDialog.dismiss();

            radioButton.setChecked(true);
        });

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        // manually set width
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }


    /**
     * Returns true when there is nothing new to save and false when the input differs from what is
     * saved, and colours and enables the save card to match. Even with changes, the card stays
     * disabled until every photo is uploaded. handleBack, the label clicks and the menu handlers
     * use the return value as a "clean" flag.
     */
    private boolean updateSubmitState() {
        boolean disable; // disabled = highlighter red

        int contentType = getContentType();
        // Content types other than 0 (photos) and 2 (url), including 100 for nothing saved, only
        // need some input to count as a change.
        if (contentType != 2 && contentType != 0) {
            // nothing saved yet, only check whether something is selected
            if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_url) {
                disable = TextUtils.isEmpty(urlInput.getText());
            } else if (sourceGroup.getCheckedRadioButtonId() != R.id.rb_photos) {
                // when no photo option is selected
                disable = true;
            } else {
                disable = photos == null || photos.isEmpty();
            }
        } else {
            int checkedRadioButtonId = sourceGroup.getCheckedRadioButtonId();
            if (checkedRadioButtonId == R.id.rb_photos) {
                // check photo assets list with photos list
                String ids = "";
                if (photos != null && !photos.isEmpty()) {
                    for (int i = 0; i < (photos.size()); i++) {

                        if (!ids.isEmpty()) {
                            ids += ",";
                        }
                        Asset tracker = photos.get(i).asset;
                        ids += tracker != null ? tracker.assetId : photos.get(i).uri;
                    }
                }
                // Equal strings, ignoring case, mean the photos and their order are unchanged.
                disable = ids.equalsIgnoreCase(selectedIds);
            } else if (checkedRadioButtonId == R.id.rb_url) {
                // validate against saved URL value
                String url = subListing.optString("url");
                if (TextUtils.isEmpty(url)) { // if no URL saved, check for new value
                    disable = TextUtils.isEmpty(urlInput.getText());
                } else { // if there is a saved value, compare
                    disable = url.equalsIgnoreCase(urlInput.getText().toString());
                }
            } else {
                // when no photo option is selected
                disable = true;
            }
        }


        if (disable) {
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(disabledColor));

            submitCard.setEnabled(false);
        } else {
            // With unsaved changes present, the card is still enabled only when countUnuploaded is
            // 0.
            boolean uploaded = countUnuploaded() == 0;
            submitCard.setCardBackgroundColor(ColorStateList.valueOf(uploaded ? accentColor : disabledColor));
            submitCard.setEnabled(uploaded);
        }


        return disable;
    }

    /**
     * Warns that the current input will be lost; OK checks the given radio button, which resets
     * the content for the new source.
     */
    private void showSwitchConfirmDialog(final RadioButton radioButton) {
        if (getActivity() == null && isVisible()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.URLBaseAlertDialog);
        final View alertView = getLayoutInflater().inflate(R.layout.keep_data_dialog, null);
        builder.setView(alertView);
        builder.setCancelable(true);

        final AlertDialog alertDialog = builder.create();

        alertView.findViewById(R.id.btn_cancel).setOnClickListener((View view) -> alertDialog.dismiss());

        alertView.findViewById(R.id.btn_ok).setOnClickListener((View view) -> {
            alertDialog.dismiss();
            radioButton.setChecked(true);
        });
        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        // manually set width
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * enables saving only once every photo is uploaded
     */
    private void refreshUploadState() {

        // Starts as true, so an empty photo list leaves the save card enabled.
        boolean enableSave = true;
        for (UploadItem item : photos) {
            if (item.status != UploadStatus.UPLOADED) {
                enableSave = false;
                break;
            }
        }

        submitCard.setEnabled(enableSave);

        submitCard.setCardBackgroundColor(ColorStateList.valueOf(enableSave ? accentColor : disabledColor));
    }

    /**
     * Runs on every source change: clears the URL and the photos, then restores the saved content
     * only when the saved type matches the newly checked source. Photos are rebuilt from the
     * assets already fetched, not fetched again.
     */
    private void resetContent() {
        scrollView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        urlInput.setText(null);
        photos.clear();
        photoAdapter.refreshAll();

        openUrlButton.setVisibility(View.GONE);

        try {
            if (subListing != null && subListing.has("contentType")) {
                int contentType = subListing.getInt("contentType");

                switch (contentType) {
                    case 0: // photos
                        if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_photos) {
                            // If assets were never fetched, this only refreshes the counts.
                            loadAssetsIntoPhotos();
                        }

                        break;
                    case 2: // url
                        if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_url) {
                            urlInput.setText(subListing.getString("url"));
                            // The help button appears only alongside a restored saved URL.
                            openUrlButton.setVisibility(View.VISIBLE);
                        }

                        break;

                    default:
                        break;
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides every photo control and shows the URL field; unlike showPhotosLayout, it does not
     * refresh the counts.
     */
    private void showUrlLayout() {
        addPhotoButton.setVisibility(View.GONE);
        listHeader.setVisibility(View.GONE);

        brochureOptions.setVisibility(View.GONE);

        urlLayout.setVisibility(View.VISIBLE);
    }

    /**
     * @return saved content type, 100 when there is none
     */
    private int getContentType() {
        // A JSON failure leaves the value at 100, the same as having nothing saved.
        int contentType = 100;

        if (subListing == null) {
            return contentType;
        }
        // existing content type
        try {
            contentType = (subListing.has("contentType") ? subListing.getInt("contentType") : 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentType;
    }

    /**
     * Finishes at once when nothing has changed; otherwise asks whether to leave through the
     * "back" command.
     */
    public void handleBack() { // back-pressed or home navigation click
        if (getActivity() == null && isVisible()) {
            return;
        }

        if (updateSubmitState()) {
            getActivity().finish();
        } else {
            showLeaveDialog("back");
        }
    }

    /**
     * The command, either "back" or "switch", is handed to onLeaveConfirmed to decide what happens
     * after the activity finishes.
     */
    public void showLeaveDialog(String command) {
        if (getActivity() == null && isVisible()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.URLBaseAlertDialog);
        final View alertView = getLayoutInflater().inflate(R.layout.keep_data_dialog, null);
        builder.setView(alertView);
        builder.setCancelable(true);

        final AlertDialog alertDialog = builder.create();

        alertView.findViewById(R.id.btn_ok).setOnClickListener((View view) -> onLeaveConfirmed(alertDialog, command, view));

        alertView.findViewById(R.id.btn_cancel).setOnClickListener((View view) -> alertDialog.dismiss());

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        // manually set width
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }


    /**
     * Sends the selected source to the server. With saveUrlOnly it sends content type 100 and an
     * empty URL; otherwise the type of the checked radio button, and the trimmed URL when the URL
     * source is checked. Success finishes the activity and posts a Choice event.
     */
    private void saveMenu(int linqId, boolean saveUrlOnly) {

        // Nothing is sent while no source radio button is checked.
        if (getContentTypeForSource() == 100) {
            return;
        }

        // The URL is validated only on a full save; an invalid one shows a toast, focuses the
        // field and stops before any dialog opens.
        if (!saveUrlOnly && sourceGroup.getCheckedRadioButtonId() == R.id.rb_url) {

            boolean validUrl = AppUtils.isValidUrl(urlInput.getText().toString());
            if (!validUrl) {
                try {
                AppUtils.showToast(getActivity(), getString(R.string.err_invalid_url));
                urlInput.requestFocus();
                } catch (Exception e) {

                }
                return;
            }
        }

        // save url or photos based on radio selection


        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(true);


        if (progressDialog != null) {
            progressDialog.show();
        }

        UpdateListingRequest request = new UpdateListingRequest();
        request.setListingId(linqId);

        final JSONObject menuInfo = new JSONObject();
        try {
            menuInfo.put("isMenu", isMenu);
            // 0 stands for photos and 2 for url, matching getContentTypeForSource; 100 is sent
            // when clearing through saveUrlOnly.
            menuInfo.put("contentType", (saveUrlOnly ? 100 : getContentTypeForSource()));
            menuInfo.put("isRenderable", false);

            if (!saveUrlOnly && sourceGroup.getCheckedRadioButtonId() == R.id.rb_url) {
                menuInfo.put("url", urlInput.getText().toString().trim());
            } else {
                menuInfo.put("url", "");
            }

            // collect all the asset ids in sequence
            JSONArray ids = new JSONArray();
            // The ids follow the list's display order, so the order the user sees is the order
            // saved.
            if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_photos) {


                for (int i = 0; i < (photos.size()); i++) {
                    if (photos.get(i).uri != null) {
                        Asset pathTracker = photos.get(i).asset;
                        // Local photos get their asset id from the uploader state kept under the
                        // file path, not from the item's asset.
                        UploadManager.UploadState uploadState = imageUploader.getState(photos.get(i).uri.getPath());
                        if (uploadState != null) {
                            // JSONArray.put(index, value) pads any gap with nulls, so a local
                            // photo without uploader state leaves a null at its position. For a
                            // list of one uploaded local photo and then server asset 12, the array
                            // becomes [uploadedId, 12].
                            ids.put(i, uploadState.id);
                        }
                    } else if (photos.get(i).asset != null) {
                        // Server photos already carry their asset id.
                        ids.put(i, photos.get(i).asset.assetId);
                    }
                }
            }

            menuInfo.put("photoIds", ids);

            Logger.logFatal("updateMenuDetail : " + menuInfo.toString());
            request.setMenuInfo(menuInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        AppController.getApiClient().updateListing(request, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }

                // Status 0 is success; any other status only shows the failure toast.
                if (ResponseParser.parse("CreateListingParam", response).status == 0) {
                    Logger.log(TAG, "success : " + response);

                    WebRequestUtils.loadMarker(linqId);

                    Analytics.trackMenuSaved(origin, section, "" + linqId, option);
                    // Resets the stored MagicQrUrlsUpdated preference to 0 after a successful
                    // save.
                    AppPreferences.getInstance(AppController.getInstance()).setMagicQrUrlsUpdated(0L);

                    // UI work is skipped when the fragment is detached or hidden. The posted
                    // Choice reports through ListingUtils whether the saved menuInfo counts as the
                    // other type.
                    if (getActivity() != null && isVisible()) {

                        EventBus.getDefault().post(new Choice(ListingUtils.isOtherType(ListingUtils.hasValidContent(menuInfo)), ActionType.EDIT_MENU));

                        getActivity().finish();

                        AppUtils.showToast(MenuEditFragment.this.getContext(), getString(R.string.err_msg_menu_save_success));
                    }

                } else {
                    Logger.log(TAG, "error : " + response);

                    if (getContext() != null && isVisible()) {
                        AppUtils.showToast(getContext(), getString(R.string.err_msg_menu_save_failed));
                    }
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
                Logger.log(TAG, "error : " + error);

                if (getContext() != null && isVisible()) {
                    AppUtils.showToast(getContext(), getString(R.string.err_msg_menu_save_failed));
                }
            }
        });

    }

    /**
     * Shows the loading view and fetches the saved menuInfo; on success it stores it and restores
     * the screen from it. Offline or failed requests show a retry button bound to
     * retryMenuListener, which calls this method again.
     */
    private void loadSubListing() {
        scrollView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        loadingBar.showLoading(getString(R.string.please_wait));

        if (getActivity() != null && !UrlHelper.isNetworkConnected(getActivity())) {
            loadingBar.showRetry(getString(R.string.no_internet), retryMenuListener);
            return;
        }


        final SubSectionRequest request = new SubSectionRequest(linqId);
        request.menuInfo = true;
        AppController.getApiClient().getSubListing(request, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                // The response is parsed as GetSubListingParam, and a status of 0 means it can be
                // cast to ListingDetails.
                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", response);

                if (baseResponse.status == 0) {
                    ListingDetails subListingResponse = (ListingDetails) baseResponse;

                    subListing = subListingResponse.menuInfo;

                    restoreFromDetail();

                } else {

                    try {
                    // showRetry and getString are guarded because the fragment may be detached by
                    // the time the callback runs.
                    loadingBar.showRetry(getString(R.string.unknown_error), retryMenuListener);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onError(BaseResponse error) {

                try {
                loadingBar.showRetry(getString(R.string.unknown_error), retryMenuListener);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Kept as fields so the same listener object is passed to every showRetry call.
     */
    private View.OnClickListener retryMenuListener = (View view) -> onRetryMenuClick(view);

    private View.OnClickListener retryAssetsListener = (View view) -> onRetryAssetsClick(view);

    /**
     * With no photos, hides the count, the header and the hint and shows the empty caption.
     * Otherwise the count reads uploaded over batch size, so a batch of 4 with 1 photo still
     * unuploaded shows "(3/4)", and the upload progress bar is refreshed.
     */
    private synchronized void updateCountViews() {

        if (photos == null || photos.isEmpty()) {
            countText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);

            photoAdapter.updateItem(0);

            countLayout.setVisibility(View.GONE);

            reorderHint.setVisibility(View.GONE);
            listHeader.setVisibility(View.GONE);

            emptyText.setText(getString(R.string.not_menu_caption));
        } else {
            countLayout.setVisibility(View.VISIBLE);
            countText.setText("(" + ((pendingPhotos.size()) - countUnuploaded()) + "/" + (pendingPhotos.size()) + ")");
            countText.setVisibility(View.VISIBLE);

            countText.setVisibility(View.VISIBLE);

            photoAdapter.updateItem(photos.size());
            updateProgress();

            reorderHint.setVisibility(View.VISIBLE);
            listHeader.setVisibility(View.VISIBLE);

            emptyText.setText(getString(R.string.edit_mode_help));
        }

    }

    /**
     * Sums the batch's byte counts into a percentage: 300 of 1200 bytes gives 25. A total of 0,
     * before any size is reported, shows 0 and avoids dividing by zero. Once no photo is
     * unuploaded, the bar is hidden and the batch is cleared, so the next pick starts a new count.
     */
    private void updateProgress() {

        long totalUploadBytes = 0;
        long currentUploadBytes = 0;
        if (pendingPhotos != null) {
            for (int i = 0; i < pendingPhotos.size(); i++) {
                totalUploadBytes += pendingPhotos.get(i).totalBytes;
                currentUploadBytes += pendingPhotos.get(i).uploadedBytes;
            }
        }

        if (totalUploadBytes == 0) {
            uploadProgress.setProgress(0);
        } else {
            float uploadProgressValue = (currentUploadBytes) * 100f / (totalUploadBytes);

            Logger.logFatal("progress : " + currentUploadBytes + " / " + totalUploadBytes + " = " + uploadProgressValue);
            uploadProgress.setProgress((int) uploadProgressValue);
        }


        if (countUnuploaded() == 0) {
            uploadProgress.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);

            pendingPhotos.clear();
        } else {
            uploadProgress.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the listing's assets; on success they are cached in assets and added to photos, and
     * any open progress dialog is closed. Offline or failed requests show a retry bound to
     * retryAssetsListener.
     */
    private void loadAssets() { // always fetches from server

        scrollView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        loadingBar.showLoading(getString(R.string.please_wait));

        if (getActivity() != null && !UrlHelper.isNetworkConnected(getActivity())) {
            loadingBar.showRetry(getString(R.string.no_internet), retryAssetsListener);
            return;
        }

        LinqAssetsRequest assetsRequest = new LinqAssetsRequest(linqId);
        assetsRequest.subField1 = true;
        AppController.getApiClient().getAssets(assetsRequest, new ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse baseResponse = ResponseParser.parse("GetAssetsParam", response);

                if (baseResponse.status == 0) {
                    AttributeListResponse getAssetsResponse = (AttributeListResponse) baseResponse;

                    // Cached so resetContent can refill photos without another request.
                    assets = getAssetsResponse.attributes;

                    loadAssetsIntoPhotos();

                } else {

                    try {
                    loadingBar.showRetry(getString(R.string.unknown_error), retryAssetsListener);
                    } catch (Exception e) {

                    }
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

                try {
                    loadingBar.showRetry(getString(R.string.unknown_error), retryAssetsListener);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Last asset list from the server, or null if it was never fetched.
     */
    public ArrayList<Asset> assets;

    /**
     * Adds an UPLOADED item for each server asset and rebuilds selectedIds in the same order, so
     * assets 5 and 9 give "5,9". It adds to photos without clearing it, so callers clear the list
     * first.
     */
    private void loadAssetsIntoPhotos() {

        scrollView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        selectedIds = "";
        if (assets != null) {

            for (int i = 0; i < assets.size(); i++) {

                // populate photos from server
                UploadItem item = new UploadItem();
                item.asset = assets.get(i);
                item.status = UploadStatus.UPLOADED;
                photos.add(item);

                // read selected IDs (for updateSubmitState method)
                if (!selectedIds.isEmpty()) {
                    selectedIds += ",";
                }
                selectedIds += item.asset.assetId;


            }

            photoAdapter.refreshAll();

        }

        updateCountViews();
    }

    /**
     * Maps the checked radio button to the saved content type codes: 2 for url, 0 for photos and
     * 100 when neither is checked.
     */
    private int getContentTypeForSource() {

        int contentType = 100;
        switch (sourceGroup.getCheckedRadioButtonId()) {
            case (R.id.rb_url):
                contentType = 2;
                break;

            case (R.id.rb_photos):
                contentType = 0;
                break;

            default:
                // when no photo option is selected

                break;
        }
        return contentType;
    }

    /**
     * Only request code 205 is handled, and its result is read through
     * CropImage.getActivityResult. The new batch is made of the photos not yet uploaded plus the
     * new picks, so the count and the progress cover both; only the new picks are sent to the
     * uploader.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 205) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {

                ArrayList<Uri> resultUriList = result.getUris();
                ArrayList<String> captions = result.getCaptions();
                // A cancelled or empty pick leaves the list and the batch as they were.
                if (resultUriList == null || resultUriList.isEmpty()) {
                    return;
                }
                // collect photos for upload
                ArrayList<UploadItem> upload = new ArrayList<UploadItem>();

                // first, collect all photos not uploaded yet
                for (int i = 0; i < photos.size(); i++) {
                    if (photos.get(i).status != UploadStatus.UPLOADED) {

                        upload.add(photos.get(i));
                    }
                }

                // add newly taken photo
                for (int i = 0; i < resultUriList.size(); i++) {
                    Uri photo = resultUriList.get(i);

                    // captions must have at least as many entries as the picked uris, since they
                    // are read by the same index.
                    UploadItem item = new UploadItem(photo, captions.get(i));

                    // Each pick is inserted at index 0, so picks [a, b] end up as [b, a] at the
                    // top of the list.
                    photos.add(0, item); // new photo is at top

                    upload.add(item);

                    Logger.log("fatal", "adding : " + photo.getPath() + ",   " + photosByPath);
                    // Registered before the upload starts, so the first status callback can find
                    // the item by its path.
                    photosByPath.put(photo.getPath(), item);
                    Logger.log("fatal", "contains " + photosByPath.containsKey(photo.getPath()) + ",   " + photosByPath);
                }
                photoAdapter.refreshAll();

                updateReorderHint();

                // Replaces the previous batch, so its counts and progress restart from this pick.
                pendingPhotos.clear();
                pendingPhotos.addAll(upload);

                updateCountViews();

                // start photo upload immediately
                for (Uri photo : resultUriList) {

                    Logger.log("fatal", "uploading : " + photo.getPath() + ",   " + photosByPath);
                    imageUploader.startUpload(photo.getPath(), "listings/original/" + linqId);
                }

            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add-photo button is routed here. The cropper is limited to the remaining slots,
        // for example 50 minus 47 gives 3, with 1280×1280 requested output and 480×480 minimum
        // crop size; at the limit a toast is shown instead.
        if (view.getId() == R.id.add_photo_btn) {
            if (photos != null && photos.size() < MAX_PHOTO_COUNT) {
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
                builder.setMaximumPhotoLimit(MAX_PHOTO_COUNT - (photos != null ? photos.size() : 0), getString(R.string.max_photos_limit, "50"));
                builder.setImageTextAllowed(false);
                builder.setImageSuggestionAllowed(true);
                builder.startMultiple(getActivity(), this, "MenuBrochure");
            } else {
                AppUtils.showToast(getActivity(), getString(R.string.max_photos_limit, "50"));
            }
        }
    }

    /**
     * The list header is shown only when there are at least two photos.
     */
    private void updateReorderHint() {
        listHeader.setVisibility(photos.size() > 1 ? View.VISIBLE : View.GONE);
    }


    /**
     * Counts every item that is not UPLOADED, including PENDING, UPLOADING and FAILED; a null or
     * empty list gives 0.
     */
    private int countUnuploaded() {

        int count1 = 0;
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                if (photos.get(i).status != UploadStatus.UPLOADED) {
                    count1++;
                }
            }
        }
        return count1;
    }


    /**
     * @return whether photos are present or a valid url is entered
     */
    private boolean hasSelection() {
        // Any state other than the photos radio, including no selection, is judged by whether the
        // URL field holds a valid URL.
        boolean selection = false;
        if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_photos) {
            selection = (photos != null && !photos.isEmpty());
        } else {
            selection = AppUtils.isValidUrl(urlInput.getText().toString());
        }
        return selection;
    }


    /**
     * Runs updateProgress on the handler's thread; returning false lets the Handler carry on with
     * its default handling.
     */
    private boolean handleProgressMessage(Message msg) {
        updateProgress();
        return false;
    }

    /**
     * Reads the listing id and the analytics arguments, filling in defaults for empty values, and
     * registers with EventBus; onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // A missing listing id becomes -1.
            linqId = getArguments().getInt("EXTRA_LINQ_ID", -1);

        }

        if ((getArguments() != null) && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "Board";
        }

        if ((getArguments() != null) && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }
        if (TextUtils.isEmpty(section)) {
            section = ActionType.EDIT_MENU.getValue();
        }

        if ((getArguments() != null) && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }
        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        // Register the event receiver
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_share, menu);
    }

    /**
     * Only inflates the layout; view setup happens in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_edit, container, false);

        return view;
    }

    /**
     * Removes the status listener so the shared uploader stops calling into this fragment, then
     * unregisters from EventBus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageUploader != null) {
            imageUploader.removeStatusListener(uploadCallback);
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * The submit item shares the saved menu card rather than saving it: it needs a selection and
     * no unsaved changes, and otherwise toasts why. The catalogues item asks before leaving
     * unsaved changes, or else finishes and opens the catalogue editor.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.submit) {
            String linqOrListing = getString(isMenu ? R.string.screen_header_menu : R.string.screen_header_brochure);

            if (!hasSelection()) {
                if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_photos) {
                    AppUtils.showToast(getActivity(), String.format(getString(R.string.menu_save_not_selected_photos), linqOrListing));
                } else if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_url) {
                    AppUtils.showToast(getActivity(), String.format(getString(R.string.menu_save_not_selected_url), linqOrListing));
                } else {
                    AppUtils.showToast(getActivity(), String.format(getString(R.string.menu_save_not_selected), linqOrListing));
                }
            } else if (!updateSubmitState()) {
                AppUtils.showToast(getActivity(), String.format(getString(R.string.menu_save_not_uploaded), linqOrListing));
            } else {
                TemplateContent cardContent = new TemplateContent();
                cardContent.content = "menu";
                cardContent.type = "imageText";
                cardContent.linqId = linqId;
                ShareUtils.shareCard(getActivity(), "MenuBrochure", cardContent);
            }

            return true;
        } else if (i == R.id.cataloguesLink) {

            boolean disable = updateSubmitState();
            if (!disable) { // dirty state => confirm before navigate
                showLeaveDialog("switch");

            } else {
                // In this branch nothing is unsaved, so handleBack finishes the activity before
                // the catalogue section is opened.
                handleBack();

                AppUtils.openEditSection(getActivity(), linqId, ActionType.EDIT_CATALOGUE.getValue(), "MenuBrochure");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.submit);
        menuItem.setIcon(updateSubmitState() && hasSelection()
                ? R.drawable.ic_share_menu_popup_enabled
                : R.drawable.ic_share_menu_popup_disabled);
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Sets dimensions and colours first because bindViews and the view holders use them, then
     * builds the views, connects the uploader and starts loading the saved menu.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        itemMargin = AppUtils.dpToPx(8, getActivity());
        largeMargin = AppUtils.dpToPx(32, getActivity());

        accentColor = AppUtils.getCompatColor(getActivity(), R.color.taltenia_accent);
        disabledColor = AppUtils.getCompatColor(getActivity(), R.color.taltenia_accent_disabled);

        setupToolbar(view);

        bindViews(view);

        initImageUploader();

        loadSubListing();

        SessionHelper.trackSectionView(linqId, section);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastStub s) {
    }

    @Subscribe
    public void onEvent(ToastStub s) {
    }

    /**
     * Does nothing if photos are already selected. A saved URL leads to the switch-to-photos
     * dialog, unsaved input to the keep-data dialog, and otherwise the switch happens at once.
     */
    private void onPhotosClick(View view) {
        // don't do anything if photo option is already selected
        if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_photos) {
            return;
        }

        int contentType = getContentType();
        if (contentType == 2) {
            // show dialog before switching
            showSwitchToPhotosDialog(photosRadio);
        } else if (!updateSubmitState()) {
            showSwitchConfirmDialog(photosRadio);
        } else {
            photosRadio.setChecked(true);
        }
    }

    /**
     * Mirrors onPhotosClick: saved photos lead to the switch dialog, unsaved input to the
     * keep-data dialog, and otherwise the URL option is checked at once.
     */
    private void onUrlClick(View view) {

        // don't do anything if url option is already selected
        if (sourceGroup.getCheckedRadioButtonId() == R.id.rb_url) {
            return;
        }

        // do it only when option selection is changed
        int contentType = getContentType();

        if (contentType == 0) {
            showSwitchToPhotosDialog(urlRadio);
        } else if (!updateSubmitState()) {
            showSwitchConfirmDialog(urlRadio);
        } else {
            urlRadio.setChecked(true);
        }
    }

    private void onSubmitClick(View view) {
        saveMenu(linqId, false);
    }

    private void onRetryMenuClick(View view) {
        loadSubListing();
    }

    private void onRetryAssetsClick(View view) {
        loadAssets();

    }

    /**
     * Handler(Callback) uses the looper of the thread that constructs the fragment, so progress
     * callbacks reach updateProgress on that thread.
     */
    private Handler progressHandler = new Handler((Message msg) -> handleProgressMessage(msg));
    private UploadManager.ProgressListener uploadListener = (UploadManager.ProgressInfo info) -> onImageProgress(info);

    /**
     * Stores the reported byte counts on the matching item and then asks the handler to redraw the
     * progress; paths of other uploads still trigger a redraw.
     */
    private void onImageProgress(UploadManager.ProgressInfo progress) {
        UploadItem uploadItem = photosByPath.get(progress.imagePath);
        if (uploadItem != null) {
            uploadItem.uploadedBytes = progress.uploaded;
            uploadItem.totalBytes = progress.total;
        }


        progressHandler.sendEmptyMessage(1);
    }

    private void onUrlHelpClick(View view) {
        showUrlConfirmDialog();
    }

    /**
     * Removes the photo at the index chosen when the dialog opened, together with its path entry
     * for local photos and its place in the batch, then refreshes the list, the counts and the
     * save state.
     */
    private void onDeletePhotoConfirmed(AlertDialog alertDialog, int index, View viw) {
        alertDialog.dismiss();

        UploadItem item = photos.remove(index);
        if (item != null) {
            if (item.uri != null) {
                photosByPath.remove(item.uri.getPath());
            }
        }

        photoAdapter.refreshAll();
        updateReorderHint();

        pendingPhotos.remove(item);
        updateCountViews();
        updateSubmitState();
    }

    /**
     * Starts the URL-clearing save, then closes the dialog, ignoring any failure to dismiss.
     */
    private void onUrlConfirmed(AlertDialog alertDialog, View viw) {
        saveMenu(linqId, true);

        try {
            alertDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Both commands finish the activity; "switch" also opens the catalogue editor for the same
     * listing.
     */
    private void onLeaveConfirmed(AlertDialog alertDialog, String command, View view) {
        alertDialog.dismiss();

        if ("back".equals(command)) {
            getActivity().finish();
        } else if ("switch".equals(command)) {
            getActivity().finish();

            AppUtils.openEditSection(getActivity(), linqId, ActionType.EDIT_CATALOGUE.getValue(), "MenuBrochure");

        }
    }

    /**
     * Does nothing when the fragment is not visible. Otherwise it resets the views and checks the
     * radio button for the saved type; that runs onSourceChanged, which resets the content again.
     * Photos are then fetched fresh, and a URL is written into the field with the help button
     * shown.
     */
    private void restoreFromDetail() {
        if (!isVisible()) {
            return;
        }

        // reset all view states like the default

        scrollView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        urlInput.setText(null);
        photos.clear();
        photoAdapter.refreshAll();

        openUrlButton.setVisibility(View.GONE);


        try {
            if (subListing.has("contentType")) {
                int contentType = subListing.getInt("contentType");

                switch (contentType) {
                    case 0: // photos
                        photosRadio.setChecked(true);

                        // Refetches assets, because the resetContent triggered by setChecked may
                        // have found no cached assets.
                        loadAssets();

                        break;
                    case 2: // url
                        urlRadio.setChecked(true);

                        urlInput.setText(subListing.getString("url"));
                        openUrlButton.setVisibility(View.VISIBLE);
                        break;

                    default:
                        // An unknown saved type leaves no radio button checked, so
                        // updateSubmitState treats the screen as having no selection.
                        break;
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the chosen source, swaps the visible layout, reloads the saved content for it and
     * refreshes the options menu so the share icon follows.
     */
    private void onSourceChanged(RadioGroup view, int checkedId) {
        switch (checkedId) {

            case (R.id.rb_photos):
                trackMenuTypeSelected("photos");

                showPhotosLayout();

                break;

            case (R.id.rb_url):
                trackMenuTypeSelected("url");

                showUrlLayout();
                break;

            default:
                // when no photo option is selected

                break;
        }

        resetContent();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

}
