/*
 * Lets a user pick one of their draft or active listings, load that listing's current offer from
 * the server, edit it as a photo set, a link or a discount template, and save or remove it.
 * onCreate loads and sorts the listings and logs an open event. onViewCreated builds the detached
 * offer editor, registers with the shared UploadManager and binds one listing. bindListing resets
 * the form and fetches the offer, and applyListingData then checks the matching radio, whose
 * listener shows the right panel. photoItems, photoAdvanceSettings and templateSettings are
 * index-aligned lists shared by the adapters, the activity results and submitOffer. saveCard's
 * enabled state tracks whether there is anything to save.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.OfferAdvancedSettingsTranslucentActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.Asset;
import com.i2e1.taltenia.model.Attribute;
import com.i2e1.taltenia.model.DateRange;
import com.i2e1.taltenia.model.Discount;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.Offer;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.UploadItem;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UploadManager;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.CustomOfferTemplateViewPercent;
import com.i2e1.taltenia.widget.OfferCardView;
import com.i2e1.taltenia.widget.PercentOfferView;
import com.i2e1.taltenia.widget.TextOfferView;
import com.i2e1.taltenia.widget.touch.ItemTouchCallback;
import com.i2e1.taltenia.widget.touch.ItemTouchListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.database.LocalDataStore;
import api.ApiCallback;
import api.request.LinqAssetsRequest;
import api.request.SubSectionRequest;
import api.request.UpdateListingRequest;
import account.AttributeListResponse;
import account.BaseResponse;
import account.ListingDetails;
import account.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single editor view, offerView, is built once and moved into whichever listing row is selected.
 * This class is also the click listener for the add-photo button, which is the only view that
 * setupPhotoGrid wires to it.
 */
public class AddOffersFragment extends BaseFragment implements View.OnClickListener {


    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);

        // Each of origin, section and option falls back to a default when its argument is missing
        // or empty, so the analytics calls below and in bindListing always receive a non-empty
        // value.
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            origin = getArguments().getString("EXTRA_ORIGIN");
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "AddOffers";
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_SECTION")) {
            section = getArguments().getString("EXTRA_SECTION");
        }

        if (TextUtils.isEmpty(section)) {
            section = ActionType.ADD_OFFERS.getValue();
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_OPTION")) {
            option = getArguments().getString("EXTRA_OPTION");
        }

        if (TextUtils.isEmpty(option)) {
            option = "auto";
        }

        // itemMargin is the side gap that PhotoAdapter puts between the two grid columns;
        // bigMargin is four times that, the equivalent of 32 dp.
        itemMargin = AppUtils.dpToPx(8.0F, getActivity());
        bigMargin = itemMargin * 4;
        gridColor = AppUtils.getCompatColor(getActivity(), R.color.colorPrimary);
        AppUtils.getCompatColor(getActivity(), R.color.offer_panel_color);

        // EventBus registration comes before the empty check, so onDestroy's unregister still has
        // a matching registration when the activity is finished just below.
        listings = AppUtils.getDraftAndActiveListings();
        eventTracker = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        EventBus.getDefault().register(this);

        // The rest of the screen needs at least one listing, because onViewCreated reads
        // listings.get(0), so with none the host activity is closed.
        if (listings == null || listings.isEmpty()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // Sorts by ascending listing id. For ids 42 and 7 the comparator returns 35 for (42, 7), a
        // positive value, so 7 comes first, and listings.get(0) later is the lowest id.
        Collections.sort(listings, new Comparator<ShopInfo>() {
            @Override
            public int compare(ShopInfo shopInfo, ShopInfo other) {
                return shopInfo.getListingId() - other.getListingId();
            }
        });

        // LocationRecord serves as a generic event record here: the address holds the origin, city
        // and country both hold the event name "add_offers", and the extras JSON holds the option.
        // The same event is stored locally and sent to Analytics with the city as its name.
        LocationRecord action = new LocationRecord();
        action.setAddress(origin);
        action.setCity("add_offers");
        action.setCountry("add_offers");
        JSONObject extras = new JSONObject();
        try {
            extras.put("option", option);
        } catch (JSONException ignored) {
        }
        action.setExtrasJson(extras.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(action);
        HashMap<String, String> event = new HashMap<>();
        event.put("Origin", action.getAddress());
        event.put("option", option);
        Analytics.getInstance(AppController.getInstance()).logEvent(action.getCity(), event);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // attachToRoot is false because the fragment framework attaches the returned view to its
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_add_offers, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // UploadManager is a shared instance obtained in registerUploader, so the status listener
        // is removed here to stop uploads that are still running from calling back into a
        // destroyed fragment.
        if (imageUploader != null) {
            imageUploader.removeStatusListener(uploadCallback);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Order matters: setupViews creates offerView and photoAdapter, setupOfferList creates
        // listingAdapter, and bindListing calls resetForm, which notifies both adapters, so both
        // must exist first.
        setupToolbar(view);
        setupViews();
        setupOfferList(view);
        registerUploader();

        // The lowest-id listing is the default. A nonzero EXTRA_LINQ_ID replaces it with the
        // listing of that id; an id of 0 or one that matches no listing keeps the default.
        ShopInfo shopInfo = listings.get(0);
        if(getArguments()!=null && getArguments().containsKey("EXTRA_LINQ_ID")) {
            int linqId = getArguments().getInt("EXTRA_LINQ_ID");
            if(linqId!=0) {
                for (ShopInfo info : listings) {
                    if (linqId == info.getListingId()) {
                        shopInfo = info;
                        break;
                    }
                }
            }
        }
        bindListing(shopInfo);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch for 205 reads its data through CropImage.getActivityResult, so it handles
        // images returned by the picker that the add-photo button starts.
        if (requestCode == 205) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> cropImageUris = result.getUris();
                ArrayList<String> displayNames = result.getCaptions();

                if (cropImageUris != null && !cropImageUris.isEmpty()) {
                    ArrayList<UploadItem> items = new ArrayList<>();

                    // The new batch starts with every existing photo that is not yet UPLOADED, so
                    // the count and progress bar also cover uploads still pending or failed. With
                    // three photos, one of them FAILED, plus two picks, the batch holds three
                    // items.
                    for (int i = 0; i < photoItems.size(); i++) {
                        if (photoItems.get(i).status != UploadItem.UploadStatus.UPLOADED) {
                            items.add(photoItems.get(i));
                        }
                    }


                    // Each picked image is inserted at index 0, so picks A then B end up as B, A
                    // at the top of the grid. A default DateRange goes in at index 0 of
                    // photoAdvanceSettings for each one, keeping schedules aligned with photos.
                    // displayNames must be at least as long as cropImageUris.
                    for (int i = 0; i < cropImageUris.size(); i++) {
                        Uri uri = cropImageUris.get(i);

                        UploadItem item = new UploadItem(uri, displayNames.get(i));
                        photoItems.add(0, item);
                        items.add(item);

                        Logger.log("fatal", "adding : " + uri.getPath() + ",   " + photosByPath);
                        // The key is the same uri path later passed to startUpload, which is what
                        // lets the status and progress callbacks find this item again.
                        photosByPath.put(uri.getPath(), item);
                        Logger.log("fatal", "contains " + photosByPath.containsKey(uri.getPath()) + ",   " + photosByPath);
                        // resetForm sets photoAdvanceSettings to null, so it is created again
                        // before the first insert.
                        if (photoAdvanceSettings == null) {
                            photoAdvanceSettings = new ArrayList<>();
                        }
                        photoAdvanceSettings.add(0, new DateRange());
                    }

                    photoAdapter.notifyDataSetChanged();
                    updateReorderHint();

                    // uploadingItems is replaced rather than extended, so the "(done/total)" count
                    // in refreshCounts describes only this batch.
                    uploadingItems.clear();
                    uploadingItems.addAll(items);
                    refreshCounts();

                    // Uploads start only after the items are in photosByPath, so the first status
                    // callback can already find them. Each file goes under "listings/original/"
                    // followed by the current listingId.
                    for (Uri uri : cropImageUris) {
                        Logger.log("fatal", "uploading : " + uri.getPath() + ",   " + photosByPath);
                        imageUploader.startUpload(uri.getPath(), "listings/original/" + listingId);
                    }
                }
            }

            // The photo-add event is logged whenever this branch runs, including when the picker
            // was cancelled.
            eventTracker.logPhotosAdd("AddOffers", 0, "other", "", "");
        } else if (requestCode == 1000) {
            // The settings result for request 1000 comes from openPhotoSettings or
            // openUrlSettings. It is ignored until an offer has been loaded and when the schedule
            // or the position is missing.
            if (offerResponse == null || data == null || !data.hasExtra("EXTRA_ADVANCE_SETTINGS") || !data.hasExtra("EXTRA_POSITION")) {
                return;
            }
            DateRange settings = data.getParcelableExtra("EXTRA_ADVANCE_SETTINGS");
            if (settings == null) {
                return;
            }
            final int position = data.getIntExtra("EXTRA_POSITION", 0);

            // The checked offer type decides where the schedule is stored: code 0 (photos) puts it
            // at the row's index, code 2 (link) replaces the single link schedule, and any other
            // code stores nothing but still enables save below.
            if (getCheckedOfferTypeCode() == 0) {
                photoSettingsChanged = true;
                // position is the photo row that opened the settings. Photos without a stored
                // schedule get a default one up to that index first.
                addDefaultSchedules(photoAdvanceSettings, position + 1);
                // With two stored schedules and position 3, addDefaultSchedules grows the list to
                // four entries, so set(3, settings) stays in range.
                photoAdvanceSettings.set(position, settings);
            } else if (getCheckedOfferTypeCode() == 2) {
                urlSettingsChanged = true;
                urlAdvanceSettings = settings;
            }

            // Any returned schedule enables save, even one equal to the stored schedule.
            saveCard.setEnabled(true);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            if (getCheckedOfferTypeCode() == 0) {
                // Only an existing row is refreshed; the schedule list can be longer than the
                // photo list after padding.
                if (photoAdapter != null && photoItems.size() > position) {
                    photoAdapter.notifyItemChanged(position);
                }
            }
        } else if (requestCode == 1001) {
            // The result for request 1001 comes from the template settings screen opened by
            // advancedSettingsText. It carries the template type, its Discount and its schedule.
            if (offerResponse == null || data == null || !data.hasExtra("EXTRA_ADVANCE_SETTINGS")) {
                return;
            }

            DateRange settings = data.getParcelableExtra("EXTRA_ADVANCE_SETTINGS");
            selectedOfferType = (OfferAdvancedSettingsTranslucentActivity.OfferTemplate) data.getSerializableExtra("EXTRA_TYPE");
            Discount discount = data.getParcelableExtra("EXTRA_DATA");

            // Template attributes and templateSettings are matched by index. The first attribute
            // whose type equals the returned template name gets the new discount, and its schedule
            // slot is padded and then set. With attributes [BOGO, TEXT], no schedules and a TEXT
            // result, the schedules grow to two and index 1 is set.
            if(offerResponse.attributes!=null && !offerResponse.attributes.isEmpty()) {
                boolean exists = false;
                for (int i = 0; i < offerResponse.attributes.size(); i++) {
                    if (!selectedOfferType.getTemplateName().equals(offerResponse.attributes.get(i).type)) {
                        continue;
                    }
                    offerResponse.attributes.get(i).data = discount;
                    offerChanged = true;

                    addDefaultSchedules(templateSettings, i + 1);
                    templateSettings.set(i, settings);
                    exists = true;
                    break;
                }

                // A template that is not yet in the offer is appended to the end of both the
                // attribute list and templateSettings.
                if(!exists) {
                    offerChanged = true;
                    offerResponse.attributes.add(new Attribute(selectedOfferType.getTemplateName(), discount));
                    templateSettings.add(settings);
                }
            } else {
                // With no attributes yet, templateSettings is cleared so that its single entry
                // lines up with the one new attribute at index 0.
                ArrayList<Attribute> attributes = new ArrayList<>();
                attributes.add(new Attribute(selectedOfferType.getTemplateName(), discount));
                offerResponse.attributes = attributes;
                offerChanged = true;
                templateSettings.clear();
                templateSettings.add(settings);
            }

            // Clicking the matching card rebuilds the detail view from the updated data. The card
            // handlers return at once when their card is already at full scale, so the view is
            // rebuilt only when a different card was selected.
            switch (selectedOfferType) {
                case PERCENTAGE:
                    percentageCard.callOnClick();
                    break;
                case BOGO:
                    bogoCard.callOnClick();
                    break;
                case PERCENTAGE_2:
                    percentage2Card.callOnClick();
                    break;
                case TEXT:
                    textCard.callOnClick();
                    break;
            }

            if(offerChanged) {
                saveCard.setEnabled(true);
                saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            } else {
                saveCard.setEnabled(false);
                saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            }
        }
    }

    @Subscribe
    public void onEvent(ToastStub event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastStub event) {

    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.button_toolbar_back:
                onBackPressed();
                break;
            case R.id.button_add_offers_add_photo:
                // At most 50 photos per offer. The picker is told how many more it may return:
                // with 46 photos already present the limit passed is 4.
                if (photoItems == null || photoItems.size() >= 50) {
                    AppUtils.showToast(getActivity(), getString(R.string.upload_limit_exceeded, "50"));
                } else {
                    CropImage.ActivityBuilder builder = CropImage.activity();
                    builder.setGuidelines(CropImageView.Guidelines.ON);
                    builder.setAllowRotation(true);


                    builder.setAllowCounterRotation(true);
                    // Results are requested at 1280 by 1280, and the crop window and result may
                    // not go below 480 by 480.
                    builder.setRequestedSize(1280, 1280);
                    builder.setAllowFlipping(false);
                    builder.setAutoZoomEnabled(true);
                    builder.setMinCropResultSize(480, 480);
                    builder.setMinCropWindowSize(480, 480);
                    builder.setActivityMenuIconColor(gridColor);
                    builder.setMaximumPhotoLimit(50 - (photoItems != null ? photoItems.size() : 0), getString(R.string.upload_limit_exceeded, "50"));
                    builder.setImageTextAllowed(false);
                    builder.setImageSuggestionAllowed(true);
                    builder.startMultiple(getActivity(), this, "AddOffers");
                }
                break;
        }
    }

    /**
     * Called by LongPressListener on a long press. ItemTouchHelper then drives the drag, which
     * reaches PhotoAdapter.onItemMove. The 50 ms vibration marks the start of the drag.
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
        AppUtils.vibrate(50L);
    }

    public void onBackPressed() {
        if (getActivity() == null && isVisible()) {
            return;
        }
        // When nothing differs from the saved offer, the screen closes at once; otherwise closing
        // waits for the user to confirm the discard.
        if (isOfferUnchanged()) {
            getActivity().finish();
        } else {
            showDiscardDialog(new DiscardAction() {
                @Override
                public void onDiscard() {
                    closeScreen();
                }
            });
        }
    }

    /**
     * Run by showDiscardDialog only after the user taps its discard button.
     */
    private interface DiscardAction {
        void onDiscard();
    }

    /**
     * Run by showConfirmDialog only after the user taps its positive button.
     */
    private interface ConfirmAction {
        void onConfirm();
    }

    /**
     * Passed to the BOGO offer view, which reports the asset type it shared.
     */
    public interface AssetTypeListener {
        void onAssetShared(String assetType);
    }

    /**
     * Each shared asset is logged as "view_assets" with a fixed active value of "none" and a
     * status of "download".
     */
    private AssetTypeListener assetTypeListener = new AssetTypeListener() {
        @Override
        public void onAssetShared(String assetType) {
            HashMap<String, String> event = new HashMap<>();
            event.put("asset_type", assetType);
            event.put("active", "none");
            event.put("status", "download");
            eventTracker.logEventIfValid("view_assets", "AddOffers", event);
        }
    };

    /**
     * One instance per photo row, bound to that row's holder. Of the gestures it receives, only a
     * long press has an effect: it starts a drag of its own row.
     */
    class LongPressListener extends GestureDetector.SimpleOnGestureListener {

        private PhotoAdapter.PhotoViewHolder viewHolder;


        LongPressListener(PhotoAdapter.PhotoViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (viewHolder != null) {
                startDrag(viewHolder);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }

    /**
     * One row per listing. The selected listing's row hosts the shared offerView in place of its
     * summary card once the offer has loaded.
     */
    public class ListingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ListingAdapter() {
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            Logger.log("fatal", "onCreateViewHolder");

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listing_layout, viewGroup, false);
            return new ListingViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            ListingViewHolder holder = (ListingViewHolder) viewHolder;

            Logger.log("fatal", "onBindViewHolder : " + position);

            final ShopInfo shopInfo = listings.get(position);

            // A view can have only one parent, so offerView is detached from whichever row held it
            // before being added here. In the other branch a recycled holder that still holds it
            // gives it up, so it never appears in two rows.
            if (listingId == shopInfo.getListingId() && offerResponse != null) {
                Logger.log("fatal", "onBindViewHolder offerView : " + position);
                if (offerView.getParent() != holder.container) {
                    if (offerView.getParent() != null) {
                        ViewGroup group = (ViewGroup) offerView.getParent();
                        group.removeView(offerView);
                    }
                    holder.container.addView(offerView);
                }

                holder.card.setVisibility(View.GONE);
            } else {
                Logger.log("fatal", "onBindViewHolder !offerView : " + position);
                if(offerView.getParent() == holder.container) {
                    ViewGroup group = (ViewGroup) offerView.getParent();
                    group.removeView(offerView);
                }
                holder.card.setVisibility(View.VISIBLE);
                holder.nameText.setText(shopInfo.getFullLocation().trim());
                // Offer content type 100 shows no status, 101 shows expired and any other type
                // shows live. submitOffer and fetchSubListing store 101 for an expired offer and
                // the offer's own type otherwise.
                if (shopInfo.getOfferContentType() == 100) {
                    holder.statusText.setVisibility(View.GONE);
                } else if (shopInfo.getOfferContentType() == 101) {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(AppUtils.getCompatColor(getContext(), R.color.expired_color));
                    holder.statusText.setText(R.string.expired);
                } else {
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setTextColor(AppUtils.getCompatColor(getContext(), R.color.live_color));
                    holder.statusText.setText(R.string.live);
                }

                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onListingClick(shopInfo, view);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return listings != null ? listings.size() : 0;
        }

        private void onListingClick(final ShopInfo shopInfo, View view) {
            // A discard prompt appears only when a listing is already open and save is enabled,
            // which is how the screen marks unsaved changes; otherwise the tapped listing is bound
            // at once.
            boolean showConfirm = selectedListing != null && saveCard.isEnabled();

            if (showConfirm) {
                showDiscardDialog(new DiscardAction() {
                    @Override
                    public void onDiscard() {
                        selectListing(shopInfo);
                    }
                });
            } else {
                bindListing(shopInfo);
            }
        }

        private void selectListing(ShopInfo shopInfo) {
            bindListing(shopInfo);
        }

        protected class ListingViewHolder extends RecyclerView.ViewHolder {

            private final RelativeLayout container;
            private final CardView card;
            private final TextView nameText;
            private final TextView statusText;

            public ListingViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.layout_listing_offers);
                card = view.findViewById(R.id.card_listing);
                nameText = view.findViewById(R.id.text_listing_name);
                statusText = view.findViewById(R.id.text_listing_status);
            }
        }
    }

    /**
     * Shows photoItems in a two-column grid and receives swipe and drag events from
     * ItemTouchCallback. Each change it makes to photoItems is mirrored in photoAdvanceSettings at
     * the same index, so each schedule stays with its photo.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchListener {

        PhotoAdapter() {
        }

        @Override
        public int getItemCount() {
            return photoItems != null ? photoItems.size() : 0;
        }

        @Override
        public void onItemDismiss(int position) {
            // A swipe drops the photo together with its schedule, its path entry and its place in
            // the upload batch, then enables save. Save is enabled here even when no photo
            // remains.
            UploadItem item = photoItems.remove(position);
            Logger.log("fatal", "removing : " + item.uri);
            removeSettings(position);
            if (item != null && item.uri != null) {
                photosByPath.remove(item.uri.getPath());
            }
            notifyItemRemoved(position);
            updateReorderHint();
            uploadingItems.remove(item);
            refreshCounts();
            saveCard.setEnabled(true);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Schedules are padded to the photo count first so that removing at fromPosition and
            // inserting at toPosition stay in range. With three photos and one schedule, moving 2
            // to 0 pads the list to three and then moves index 2 to the front.
            final UploadItem item = photoItems.remove(fromPosition);
            photoItems.add(toPosition, item);

            if (offerResponse != null && photoAdvanceSettings != null) {
                addDefaultSchedules(photoAdvanceSettings, photoItems.size());
                DateRange movedSettings = photoAdvanceSettings.remove(fromPosition);
                photoAdvanceSettings.add(toPosition, movedSettings);
            }

            notifyItemMoved(fromPosition, toPosition);
            updateReorderHint();
            refreshCounts();
            saveCard.setEnabled(true);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

            return true;
        }

        @Override
        public void onItemClear() {
            // Rows are bound with the position they had at bind time, so after a drag every row is
            // rebound to refresh its index label and the positions captured by its listeners.
            notifyDataSetChanged();
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            Logger.log("fatal", "onCreateViewHolder");

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_picture, viewGroup, false);
            return new PhotoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            // Even positions are the left column and sit at the end of their cell with a right
            // margin; odd positions are the right column and sit at the start with a left margin.
            // Positions 0 and 1 form the first row, with a gap between them.
            int mod = position % 2;

            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.container.getLayoutParams();
            if (mod == 0) {
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.rightMargin = itemMargin;
                params.leftMargin = 0;
            } else {
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                params.rightMargin = 0;
                params.leftMargin = itemMargin;
            }

            holder.container.setLayoutParams(params);

            Logger.log("fatal", "onBindViewHolder : " + position);
            final UploadItem item = photoItems.get(position);
            RequestOptions options =
                    new RequestOptions()
                            .placeholder(R.drawable.blank_photo)
                            ;

            // The label is one-based: position 0 shows "1".
            holder.indexText.setText("" + (position + 1));



            // A freshly picked photo loads from its local uri, a saved photo from its asset url,
            // and an item with neither shows the blank placeholder.
            if (item.uri != null) {
                Glide.with(getActivity())
                        .load(item.uri)
                        .apply(options)
                        .into(holder.photo);
            } else if (item.asset != null && !TextUtils.isEmpty(item.asset.url)) {
                Glide.with(getActivity())
                        .load(item.asset.url)
                        .apply(options)
                        .into(holder.photo);
            } else {
                holder.photo.setImageResource(R.drawable.blank_photo);
            }

            // The spinner shows only while UPLOADING and the retry layer only when FAILED.
            switch (item.status) {
                case PENDING:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.retryLayer.setVisibility(View.GONE);
                    break;
                case UPLOADING:
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.retryLayer.setVisibility(View.GONE);
                    break;
                case UPLOADED:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.retryLayer.setVisibility(View.GONE);
                    break;
                case FAILED:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.retryLayer.setVisibility(View.VISIBLE);
                    break;
            }

            // These listeners capture the position at bind time, which is why removal and the end
            // of a drag rebind every row.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmRemove(position, view);
                }
            });

            holder.retryLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryUpload(item, view);
                }
            });

            holder.openSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPhotoSettings(position, view);
                }
            });

            // The row shows the end date of its schedule as day number, short English month name
            // and year. It shows "--" until an offer is loaded, when the photo has no schedule, or
            // when the schedule has no end date.
            if (offerResponse != null && photoAdvanceSettings != null && photoAdvanceSettings.size() > position) {
                if (photoAdvanceSettings.get(position).endCalendar != null) {
                    Calendar calendar = photoAdvanceSettings.get(position).endCalendar;
                    holder.dateText.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + calendar.get(Calendar.YEAR));
                } else {
                    holder.dateText.setText("--");
                }
            } else {
                holder.dateText.setText("--");
            }
        }

        private void confirmRemove(final int position, View view) {
            showConfirmDialog(new ConfirmAction() {
                @Override
                public void onConfirm() {
                    removePhoto(position);
                }
            });
        }

        /**
         * Removes the settings entry of the photo at position. An offer may carry fewer configs
         * than photos, and the photos past them have no entry.
         */
        private void removeSettings(int position) {
            if (photoAdvanceSettings != null && photoAdvanceSettings.size() > position) {
                photoAdvanceSettings.remove(position);
            }
        }

        /**
         * Runs after the confirm dialog. Save stays enabled only while at least one photo remains.
         */
        private void removePhoto(int position) {
            UploadItem item = photoItems.remove(position);
            removeSettings(position);
            if (item != null && item.uri != null) {
                photosByPath.remove(item.uri.getPath());
            }
            notifyDataSetChanged();
            updateReorderHint();
            uploadingItems.remove(item);
            refreshCounts();
            saveCard.setEnabled(!photoItems.isEmpty());
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(photoItems.isEmpty() ? R.color.grey : R.color.colorPrimary)));
        }

        /**
         * The retry layer appears only on FAILED items, which come from local picks with a uri,
         * and the retry reuses the same path and folder so the existing photosByPath entry
         * receives the callbacks.
         */
        private void retryUpload(final UploadItem item, View view) {
            imageUploader.startUpload(item.uri.getPath(), "listings/original/" + listingId);
        }

        /**
         * Opens the schedule editor with request 1000 and passes the row's current schedule when
         * one exists. EXTRA_POSITION tells the result branch which schedule to replace.
         */
        private void openPhotoSettings(int position, View view) {
            Intent intent = new Intent(getActivity(), OfferAdvancedSettingsTranslucentActivity.class);
            if(offerResponse!=null && photoAdvanceSettings != null && photoAdvanceSettings.size() > position) {
                intent.putExtra("EXTRA_ADVANCE_SETTINGS", photoAdvanceSettings.get(position));
            }
            intent.putExtra("EXTRA_ORIGIN", "AddOffers");
            intent.putExtra("EXTRA_POSITION", position);
            intent.putExtra("EXTRA_TYPE", OfferAdvancedSettingsTranslucentActivity.OfferTemplate.PHOTOS);
            startActivityForResult(intent, 1000);
            logManageOffer("photos", position);
        }

        protected class PhotoViewHolder extends RecyclerView.ViewHolder {

            private final View container;
            private final ImageView photo;
            private final RelativeLayout retryLayer;
            private final ImageView removeButton;
            private final TextView indexText;
            private final ProgressBar progressBar;
            private final TextView dateText;
            private final GestureDetector gestureDetector;
            private final View openSettingsButton;

            public PhotoViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.layout_picture);
                view.findViewById(R.id.layout_picture_frame);
                photo = view.findViewById(R.id.picture_offers);

                retryLayer = view.findViewById(R.id.layer_retry);
                removeButton = view.findViewById(R.id.button_remove_picture);
                indexText = view.findViewById(R.id.text_picture_index);
                progressBar = view.findViewById(R.id.progress_picture);
                // mutate gives this bar its own copy of the drawable, so tinting it with gridColor
                // does not change the drawable shared with other progress bars.
                Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
                drawable.setColorFilter(gridColor, PorterDuff.Mode.SRC_IN);

                progressBar.setProgressDrawable(drawable);

                dateText = (TextView) view.findViewById(R.id.text_picture_date);
                openSettingsButton = view.findViewById(R.id.button_picture_settings);

                // The detector is bound to this holder, so a long press drags the row that was
                // touched.
                gestureDetector = new GestureDetector(getActivity(), new LongPressListener(this));

                container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return PhotoViewHolder.this.onTouch(view, motionEvent);
                    }
                });
            }

            private boolean onTouch(View v, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        }
    }

    /**
     * Builds one JSON object per attribute, holding its type and a data object with discount,
     * additionalDetails and label. Attributes with null data are left out, and an offer with no
     * attributes gives an empty array.
     */
    public JSONArray buildAttributes() {
        JSONArray attributesArray = new JSONArray();
        if (offerResponse == null || offerResponse.attributes == null || offerResponse.attributes.isEmpty()) {
            return attributesArray;
        }
        for (Attribute attribute : offerResponse.attributes) {
            JSONObject attribItem = new JSONObject();
            JSONObject attributeData = new JSONObject();

            try {
                attribItem.put("type", attribute.type);
                if (attribute.data != null) {
                    attributeData.put("discount", attribute.data.discount);
                    attributeData.put("additionalDetails", attribute.data.additionalDetails);
                    attributeData.put("label", attribute.data.label);

                    attribItem.put("data", attributeData);
                    attributesArray.put(attribItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return attributesArray;
    }

    /**
     * Chooses schedules by the checked offer type: every photo schedule, the single link schedule,
     * or every template schedule. Any other type gives an empty array. Each schedule becomes an
     * object with startDate, endDate in yyyy-MM-dd form and a highLight array copied from
     * highlightDays.
     */
    public JSONArray buildOfferConfigs() {
        JSONArray configArray = new JSONArray();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<DateRange> settings = new ArrayList<>();
        switch (getCheckedOfferTypeCode()) {
            case 0:
                if (photoAdvanceSettings != null) {
                    settings.addAll(photoAdvanceSettings);
                }
                break;
            case 2:
                if (urlAdvanceSettings != null) {
                    settings.add(urlAdvanceSettings);
                }
                break;
            case 5:
                if (templateSettings != null) {
                    settings.addAll(templateSettings);
                }
                break;
        }

        for (DateRange setting : settings) {
            JSONObject config = new JSONObject();
            // A schedule without a start date starts at the moment of the build.
            Calendar startCalendar = Calendar.getInstance();
            if (setting.startCalendar != null) {
                startCalendar = setting.startCalendar;
            }

            Calendar endCalendar = setting.endCalendar;

            // without an end date the offer runs for 30 days from its start
            if (endCalendar == null) {
                endCalendar = Calendar.getInstance();
                endCalendar.setTime(startCalendar.getTime());
                // Starting on the 10th of a 31-day month, adding 30 days gives the 9th of the next
                // month.
                endCalendar.add(Calendar.DATE, 30);
            }


            try {
                config.put("startDate", sdf.format(startCalendar.getTime()));
                config.put("endDate", sdf.format(endCalendar.getTime()));

                JSONArray highlights = new JSONArray();
                for (int i = 0; i < setting.highlightDays.length; i++) {
                    highlights.put(setting.highlightDays[i]);
                }

                config.put("highLight", highlights);
                configArray.put(config);
            } catch (JSONException ignored) {
            }
        }
        return configArray;

    }

    private void setupToolbar(View view) {
        // The host activity must be an AppCompatActivity for these casts, and setSupportActionBar
        // must run before getSupportActionBar returns this toolbar.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_toolbar_add_offers));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void setupViews() {
        // offerView is inflated with no parent and stays detached until ListingAdapter adds it to
        // the selected row. Every editor control below is looked up inside it, not in the
        // fragment's root view.
        offerView = getLayoutInflater().inflate(R.layout.fragment_offers, null);
        titleText = offerView.findViewById(R.id.text_listing_name);
        templateRadio = offerView.findViewById(R.id.radio_add_offers_template);
        CompoundButtonCompat.setButtonTintList(this.templateRadio, ColorStateList.valueOf(this.gridColor));
        this.photosRadio = offerView.findViewById(R.id.radio_add_offers_photo);
        CompoundButtonCompat.setButtonTintList(this.photosRadio, ColorStateList.valueOf(this.gridColor));
        this.urlRadio = offerView.findViewById(R.id.radio_add_offers_url);
        CompoundButtonCompat.setButtonTintList(this.urlRadio, ColorStateList.valueOf(this.gridColor));
        optionsPanel = offerView.findViewById(R.id.panel_add_offers_options);
        saveCard = offerView.findViewById(R.id.card_add_offers_save);
        saveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClick(view);
            }
        });

        // Taps on this button go through onRemoveClick, which asks for confirmation and then
        // submits with remove set.
        advancedSettingsButton = offerView.findViewById(R.id.button_offers_advanced_settings);
        advancedSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveClick(view);
            }
        });

        offerView.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResetClick(view);
            }
        });

        // The card, photo-grid and link setups must run before the radio listener is attached,
        // because the listener's panel methods use the views they look up.
        setupOfferCards();
        setupPhotoGrid();
        setupUrlInput();

        offerTypeGroup = offerView.findViewById(R.id.group_offers_type);
        // Checking a radio, whether by the user or by code, is what switches the visible panels,
        // through onOfferTypeChanged.
        offerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                onOfferTypeChanged(radioGroup, checkedId);
            }
        });

        // Taps on the type rows do not check the radios directly; the click handlers decide
        // whether a switch or discard dialog comes first.
        offerView.findViewById(R.id.layout_offers_type_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTemplateClick(view);
            }
        });


        offerView.findViewById(R.id.layout_offers_type_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhotosClick(view);
            }
        });

        offerView.findViewById(R.id.layout_offers_type_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUrlClick(view);
            }
        });


        offerView.findViewById(R.id.button_advanced_settings_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrlSettings(view);
            }
        });
    }

    private void setupOfferList(View view) {
        offerRecycler = view.findViewById(R.id.recycler_listings);
        // Listings are stacked vertically, one row each.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        offerRecycler.setLayoutManager(layoutManager);
        listingAdapter = new ListingAdapter();
        offerRecycler.setAdapter(listingAdapter);
    }

    private void setupPhotoGrid() {
        photoRecycler = offerView.findViewById(R.id.recycler_pictures);
        // Two columns, which matches the even and odd column layout in
        // PhotoAdapter.onBindViewHolder.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        photoRecycler.setLayoutManager(layoutManager);
        photoAdapter = new PhotoAdapter();
        photoRecycler.setAdapter(photoAdapter);
        // ItemTouchCallback forwards swipes and drags to photoAdapter as onItemDismiss and
        // onItemMove.
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(photoAdapter);
        itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(photoRecycler);

        photoSection = offerView.findViewById(R.id.photo_panel);

        offerView.findViewById(R.id.button_refresh);

        countText = offerView.findViewById(R.id.text_add_offers_count);

        addPhotoButton = offerView.findViewById(R.id.button_add_offers_add_photo);

        reorderHint = offerView.findViewById(R.id.hint_reorder_photos);

        countContainer = offerView.findViewById(R.id.container_offers_count);

        uploadProgressContainer = offerView.findViewById(R.id.layout_upload_progress);
        uploadProgress = offerView.findViewById(R.id.progress_upload);
        addPhotoButton.setOnClickListener(this);

        // photoItems can already hold items at this point, so the adapter, section visibility and
        // counts are refreshed once.
        photoAdapter.notifyDataSetChanged();
        updateReorderHint();

        refreshCounts();
    }

    private void setupOfferCards() {
        offerPickerLayout = offerView.findViewById(R.id.layout_offer_types);

        percentageCard = offerView.findViewById(R.id.discount_card_1);
        bogoCard = offerView.findViewById(R.id.discount_card_2);
        percentage2Card = offerView.findViewById(R.id.discount_card_3);
        textCard = offerView.findViewById(R.id.offer_card_4);

        ImageView optionImage1 = offerView.findViewById(R.id.display_image_1);
        ImageView optionImage2 = offerView.findViewById(R.id.display_image_2);
        typeIcon = offerView.findViewById(R.id.fixed_image);
        ImageView optionImage3 = offerView.findViewById(R.id.display_image_3);

        percentagePanel = offerView.findViewById(R.id.panel_offer_percentage);
        bogoPanel = offerView.findViewById(R.id.panel_offer_bogo);
        textPanel = offerView.findViewById(R.id.panel_offer_text);
        percentage2Panel = offerView.findViewById(R.id.panel_offer_percentage_2);

        detailContainer = offerView.findViewById(R.id.container_offer_details);
        advancedSettingsText = offerView.findViewById(R.id.text_offer_more_settings);
        // Full scale marks the selected card. A tap on a card already at scale 1.0 does nothing;
        // otherwise the tapped card is raised to 8 dp and full scale and the others shrink to 0.8.
        percentageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (percentageCard.getScaleX() == 1.0f) {
                    return;
                }

                selectedOfferType = OfferAdvancedSettingsTranslucentActivity.OfferTemplate.PERCENTAGE;

                percentageCard.setCardElevation(AppUtils.dpToPx(8.0F, getContext()));
                percentageCard.setScaleX(1f);
                percentageCard.setScaleY(1f);
                bogoCard.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                bogoCard.setScaleX(.8f);
                bogoCard.setScaleY(.8f);
                percentage2Card.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                percentage2Card.setScaleX(.8f);
                percentage2Card.setScaleY(.8f);
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_percentage, null));
                textCard.setScaleX(.8f);
                textCard.setScaleY(.8f);

                percentagePanel.setVisibility(View.VISIBLE);
                bogoPanel.setVisibility(View.GONE);
                textPanel.setVisibility(View.GONE);
                percentage2Panel.setVisibility(View.GONE);

                // Each selection builds a new detail view. It binds the discount of the latest
                // PERCENTAGE attribute seen and stops at the first one that has a schedule at its
                // index; without a match it binds an empty Discount and DateRange.
                detailContainer.removeAllViews();
                percentageTemplateView = new CustomOfferTemplateViewPercent(getContext());
                detailContainer.addView(percentageTemplateView);

                Discount discount = new Discount();
                DateRange setting = new DateRange();
                if(offerResponse!=null && offerResponse.attributes!=null && !offerResponse.attributes.isEmpty()) {
                    for(int i=0; i<offerResponse.attributes.size(); i++) {
                        if(offerResponse.attributes.get(i).type.equals(OfferAdvancedSettingsTranslucentActivity.OfferTemplate.PERCENTAGE.getTemplateName())) {
                            discount = offerResponse.attributes.get(i).data;
                            if(templateSettings.size() > i) {
                                setting = templateSettings.get(i);
                                break;
                            }
                        }
                    }
                }
                percentageTemplateView.bind(discount, setting, selectedListing);
            }
        });
        bogoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bogoCard.getScaleX() == 1.0f) {
                    return;
                }

                selectedOfferType = OfferAdvancedSettingsTranslucentActivity.OfferTemplate.BOGO;

                percentageCard.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                percentageCard.setScaleX(.8f);
                percentageCard.setScaleY(.8f);
                bogoCard.setCardElevation(AppUtils.dpToPx(8.0F, getContext()));
                bogoCard.setScaleX(1f);
                bogoCard.setScaleY(1f);
                percentage2Card.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                percentage2Card.setScaleX(.8f);
                percentage2Card.setScaleY(.8f);
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_percentage, null));
                textCard.setScaleX(.8f);
                textCard.setScaleY(.8f);

                percentagePanel.setVisibility(View.GONE);
                bogoPanel.setVisibility(View.VISIBLE);
                textPanel.setVisibility(View.GONE);
                percentage2Panel.setVisibility(View.GONE);

                detailContainer.removeAllViews();
                bogoView = new OfferCardView(getContext());
                // Shares made from the BOGO view are reported to assetTypeListener and logged as
                // "view_assets".
                bogoView.listener = assetTypeListener;
                detailContainer.addView(bogoView);

                Discount discount = new Discount();
                DateRange setting = new DateRange();
                if(offerResponse!=null && offerResponse.attributes!=null && !offerResponse.attributes.isEmpty()) {
                    for(int i=0; i<offerResponse.attributes.size(); i++) {
                        // This loop does not stop early, so the last BOGO attribute in the list
                        // supplies the discount, along with its schedule when one exists at that
                        // index.
                        if(offerResponse.attributes.get(i).type.equals(OfferAdvancedSettingsTranslucentActivity.OfferTemplate.BOGO.getTemplateName())) {
                            discount = offerResponse.attributes.get(i).data;
                            if(templateSettings.size() > i) {
                                setting = templateSettings.get(i);
                            }
                        }
                    }
                }
                bogoView.bind(discount, setting, selectedListing);
            }
        });
        percentage2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (percentage2Card.getScaleX() == 1.0f) {
                    return;
                }

                selectedOfferType = OfferAdvancedSettingsTranslucentActivity.OfferTemplate.PERCENTAGE_2;

                percentageCard.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                percentageCard.setScaleX(.8f);
                percentageCard.setScaleY(.8f);
                bogoCard.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                bogoCard.setScaleX(.8f);
                bogoCard.setScaleY(.8f);
                percentage2Card.setCardElevation(AppUtils.dpToPx(8.0F, getContext()));
                percentage2Card.setScaleX(1f);
                percentage2Card.setScaleY(1f);
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_percentage, null));
                textCard.setScaleX(.8f);
                textCard.setScaleY(.8f);

                percentagePanel.setVisibility(View.GONE);
                bogoPanel.setVisibility(View.GONE);
                textPanel.setVisibility(View.GONE);
                percentage2Panel.setVisibility(View.VISIBLE);

                detailContainer.removeAllViews();
                percentageView = new PercentOfferView(getContext());
                detailContainer.addView(percentageView);

                Discount discount = new Discount();
                DateRange setting = new DateRange();
                if(offerResponse!=null && offerResponse.attributes!=null && !offerResponse.attributes.isEmpty()) {
                    for(int i=0; i<offerResponse.attributes.size(); i++) {
                        // As with BOGO, the last PERCENTAGE_2 attribute wins.
                        if(offerResponse.attributes.get(i).type.equals(OfferAdvancedSettingsTranslucentActivity.OfferTemplate.PERCENTAGE_2.getTemplateName())) {
                            discount = offerResponse.attributes.get(i).data;
                            if(templateSettings.size() > i) {
                                setting = templateSettings.get(i);
                            }
                        }
                    }
                }
                percentageView.bind(discount, setting, selectedListing);
            }
        });
        textCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textCard.getScaleX() == 1.0f) {
                    return;
                }

                selectedOfferType = OfferAdvancedSettingsTranslucentActivity.OfferTemplate.TEXT;
                percentageCard.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                percentageCard.setScaleX(.8f);
                percentageCard.setScaleY(.8f);
                bogoCard.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                bogoCard.setScaleX(.8f);
                bogoCard.setScaleY(.8f);
                percentage2Card.setCardElevation(AppUtils.dpToPx(0.0F, getContext()));
                percentage2Card.setScaleX(.8f);
                percentage2Card.setScaleY(.8f);
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_percentage_2, null));
                textCard.setScaleX(1f);
                textCard.setScaleY(1f);

                percentagePanel.setVisibility(View.GONE);
                bogoPanel.setVisibility(View.GONE);
                textPanel.setVisibility(View.VISIBLE);
                percentage2Panel.setVisibility(View.GONE);

                detailContainer.removeAllViews();
                textOfferView = new TextOfferView(getContext());
                detailContainer.addView(textOfferView);

                Discount discount = new Discount();
                DateRange setting = new DateRange();
                if(offerResponse!=null && offerResponse.attributes!=null && !offerResponse.attributes.isEmpty()) {
                    for(int i=0; i<offerResponse.attributes.size(); i++) {
                        // As with BOGO, the last TEXT attribute wins.
                        if(offerResponse.attributes.get(i).type.equals(OfferAdvancedSettingsTranslucentActivity.OfferTemplate.TEXT.getTemplateName())) {
                            discount = offerResponse.attributes.get(i).data;
                            if(templateSettings.size() > i) {
                                setting = templateSettings.get(i);
                            }
                        }
                    }
                }
                textOfferView.bind(discount, setting, selectedListing);
            }
        });

        advancedSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the template settings with request 1001 for the selected card's template.
                // When the offer already has that template, its first matching discount goes
                // along, with its schedule if one exists. selectedOfferType must already be set by
                // a card tap.
                Intent intent = new Intent(getContext(), OfferAdvancedSettingsTranslucentActivity.class);
                intent.putExtra("EXTRA_ORIGIN", "AddOffers");
                intent.putExtra("EXTRA_TYPE", selectedOfferType);
                if(offerResponse!=null && offerResponse.attributes!=null && !offerResponse.attributes.isEmpty()) {
                    for(int i=0; i<offerResponse.attributes.size(); i++) {
                        if(selectedOfferType.getTemplateName().equals(offerResponse.attributes.get(i).type)) {
                            intent.putExtra("EXTRA_DATA", offerResponse.attributes.get(i).data);
                            if(templateSettings.size() > i) {
                                intent.putExtra("EXTRA_ADVANCE_SETTINGS", templateSettings.get(i));
                            }
                            break;
                        }
                    }
                }
                startActivityForResult(intent, 1001);
            }
        });
    }

    private void setupUrlInput() {
        urlPanel = offerView.findViewById(R.id.panel_offer_url);
        urlInput = offerView.findViewById(R.id.edittext_offers_url);
        clearUrlButton = offerView.findViewById(R.id.button_offers_clear_url);
        clearUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher below, which recomputes save and hides this
                // button.
                urlInput.getText().clear();
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Once the link schedule has changed, save stays enabled whatever the text.
                // Otherwise, with the link option checked, save is enabled only for a non-empty
                // valid URL that differs from the saved one; typing back the saved URL disables it
                // again.
                if (urlSettingsChanged) {
                    saveCard.setEnabled(true);
                    saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                } else if (getCheckedOfferTypeCode() == 2) {
                    if (!urlInput.getText().toString().trim().isEmpty() && AppUtils.isValidUrl(urlInput.getText().toString().trim()) && (offerResponse == null || !urlInput.getText().toString().equals(offerResponse.url))) {
                        saveCard.setEnabled(true);
                        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    } else {
                        saveCard.setEnabled(false);
                        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text.
                if (editable.length() == 0) {
                    clearUrlButton.setVisibility(View.GONE);
                } else {
                    clearUrlButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean handleMessage(Message message) {
        // Each message redraws the upload progress. Returning false lets the Handler's own
        // handleMessage run as well, as Handler.Callback defines.
        updateProgress();
        return false;
    }

    /**
     * Maps upload status codes to item states: 0 PENDING, 1 UPLOADING, 2 and 3 FAILED, 4 UPLOADED.
     * Codes 0 to 3 disable save; 4 recomputes it through updateSubmitEnabled. An unknown path
     * gives a null item, and indexOf(null) finds no row.
     */
    private UploadManager.StatusListener uploadCallback = new UploadManager.StatusListener() {

        @Override
        public void onStatusChanged(String imagePath, int status) {
            Logger.log("fatal", "imageUploadCallback.onImageUpload : " + imagePath + " -- " + photosByPath.containsKey(imagePath) + ", status : " + status + ",   " + String.valueOf(photosByPath));
            UploadItem item = photosByPath.get(imagePath);
            if (item != null) {
                switch (status) {
                    case 0:
                        saveCard.setEnabled(false);
                        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                        item.status = UploadItem.UploadStatus.PENDING;
                        break;
                    case 1:
                        saveCard.setEnabled(false);
                        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                        item.status = UploadItem.UploadStatus.UPLOADING;

                        break;
                    case 2:
                        saveCard.setEnabled(false);
                        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                        item.status = UploadItem.UploadStatus.FAILED;

                        break;
                    case 3:
                        saveCard.setEnabled(false);
                        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                        item.status = UploadItem.UploadStatus.FAILED;

                        break;
                    case 4:
                        item.status = UploadItem.UploadStatus.UPLOADED;

                        updateSubmitEnabled();
                        refreshCounts();
                        break;
                }
            }

            // Only the changed row is rebound, to update its spinner or retry layer.
            int position = photoItems.indexOf(item);
            if(position!=-1) {
                photoAdapter.notifyItemChanged(position);
            }
        }
    };

    private UploadManager.ProgressListener progressCallback = new UploadManager.ProgressListener() {
        @Override
        public void onProgressChanged(final UploadManager.ProgressInfo progressInfo) {
            onPhotoProgress(progressInfo);
        }
    };

    private void registerUploader() {
        // The status listener is added here and removed in onDestroy; the progress listener is set
        // on the shared manager.
        imageUploader = UploadManager.getInstance();
        imageUploader.addStatusListener(uploadCallback);
        imageUploader.setProgressListener(progressCallback);
    }

    private void onPhotoProgress(final UploadManager.ProgressInfo progressInfo) {
        // A path with no item skips the byte bookkeeping but still triggers a redraw.
        UploadItem item = photosByPath.get(progressInfo.imagePath);
        if (item != null) {
            item.uploadedBytes = progressInfo.uploaded;
            item.totalBytes = progressInfo.total;
        }

        // progress is redrawn on the handler's thread
        handler.sendEmptyMessage(1);
    }

    /**
     * Sorted by ascending id in onCreate; the listing rows follow this order.
     */
    private ArrayList<ShopInfo> listings = new ArrayList<>();

    /**
     * Display order of the grid, which is also the order in which photo ids are sent and compared.
     */
    private ArrayList<UploadItem> photoItems = new ArrayList<>();
    /**
     * Keyed by the local uri path used for the upload. Removing a photo removes its entry.
     */
    private HashMap<String, UploadItem> photosByPath = new HashMap<>();
    /**
     * The single schedule of a link offer, taken from the offer's first config.
     */
    private DateRange urlAdvanceSettings = new DateRange();
    /**
     * Index-aligned with photoItems. resetForm sets it to null; applyListingData replaces it with
     * the loaded configs.
     */
    private ArrayList<DateRange> photoAdvanceSettings = new ArrayList<>();
    /**
     * Index-aligned with offerResponse.attributes, one schedule per template attribute.
     */
    private ArrayList<DateRange> templateSettings = new ArrayList<>();
    /**
     * The current upload batch that the "(done/total)" count and the progress bar measure.
     * updateProgress clears it once every photo is uploaded.
     */
    private ArrayList<UploadItem> uploadingItems = new ArrayList<>();
    /**
     * Built with the Looper of the thread that creates the fragment, so progress messages posted
     * from upload callbacks are handled on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            return AddOffersFragment.this.handleMessage(message);
        }
    });
    /**
     * 0 means no listing is bound; resetForm sets it to 0, and bindListing shows an error and
     * skips the fetch while it stays 0.
     */
    private int listingId;
    private ShopInfo selectedListing;
    /**
     * Null until the offer loads. After a save it is rebuilt from the request body that was sent.
     */
    private Offer offerResponse;
    private ConstraintLayout offerPickerLayout;
    private CardView percentageCard;
    private CardView bogoCard;
    private CardView percentage2Card;
    private RelativeLayout textCard;
    private RecyclerView offerRecycler;

    private ProgressDialog progressDialog;
    private ProgressBar uploadProgress;
    private UploadManager imageUploader;
    private EditText urlInput;
    private TextView titleText;
    private RadioButton templateRadio;
    private RadioButton photosRadio;
    private TextView countText;
    private RadioButton urlRadio;
    private View addPhotoButton;
    private int gridColor;
    private View optionsPanel;
    private CardView saveCard;
    private RadioGroup offerTypeGroup;
    private View urlPanel;
    private View photoSection;
    private int itemMargin;
    private int bigMargin;
    private View percentagePanel;
    private View bogoPanel;
    private View textPanel;
    private View percentage2Panel;
    private FrameLayout detailContainer;
    private CustomFontTextView advancedSettingsText;
    private ImageView clearUrlButton;

    private View advancedSettingsButton;
    public ArrayList<Asset> uploadedPhotos;
    private ItemTouchHelper itemTouchHelper;
    private PhotoAdapter photoAdapter;
    private ListingAdapter listingAdapter;
    /**
     * Comma-joined asset ids of the saved photos, in saved order. Comparing it with getPhotoIds
     * shows whether the photo set or its order changed.
     */
    public String selectedPhotoIds = "";
    private RecyclerView photoRecycler;
    private View uploadProgressContainer;
    private View countContainer;

    private OfferAdvancedSettingsTranslucentActivity.OfferTemplate selectedOfferType;
    private ImageView typeIcon;
    private CustomOfferTemplateViewPercent percentageTemplateView;
    private PercentOfferView percentageView;
    private TextOfferView textOfferView;
    private OfferCardView bogoView;
    private View reorderHint;

    /**
     * Set when a schedule comes back from a settings screen, cleared by a successful submit and by
     * resetForm. They keep save enabled even when the content itself is unchanged.
     */
    private boolean urlSettingsChanged = false;
    private boolean photoSettingsChanged = false;
    private boolean offerChanged = false;
    private String origin;
    private String section;
    private String option;
    private EventLoggerViewModel eventTracker;
    /**
     * "auto" when code checks a radio to match loaded data, "select" when the user picks a type.
     * It is always set before setChecked, because checking fires logSelectOffer, which records it.
     */
    private String offerOption = "auto";

    private View offerView;

    /**
     * These codes are sent as contentType in submitOffer and compared with getOfferType. No
     * checked radio (-1) gives 100.
     */
    private int getCheckedOfferTypeCode() {
        switch (offerTypeGroup.getCheckedRadioButtonId()) {
            case R.id.radio_add_offers_photo:
                return 0;
            case R.id.radio_add_offers_template:
                return 5;
            case R.id.radio_add_offers_url:
                return 2;
            default:
                return 100;
        }
    }

    private String getCheckedOfferTypeName() {
        switch (offerTypeGroup.getCheckedRadioButtonId()) {
            case R.id.radio_add_offers_photo:
                return "photos";
            case R.id.radio_add_offers_template:
                return "template";
            case R.id.radio_add_offers_url:
                return "url";
            default:
                return "none";
        }
    }

    /**
     * Prefers the loaded offer's type and then the listing's cached type; the cached value can be
     * 101 for an expired offer. With neither, 100 is returned.
     */
    private int getOfferType() {
        if (offerResponse != null) {
            return offerResponse.contentType;
        }
        if (selectedListing != null) {
            return selectedListing.getOfferContentType();
        }
        return 100;
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_offers_success, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        // Each of the three buttons only closes the dialog.
        dialogView.findViewById(R.id.button_positive).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.button_negative).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.button_success_more_offers).setOnClickListener(v -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        // The size is applied after show, once the dialog's window exists, to make the dialog full
        // width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void bindListing(ShopInfo shopInfo) {
        // resetForm clears listingId and the selection first, so a null listing leaves listingId
        // at 0 and ends with the invalid listing toast.
        resetForm();
        selectedListing = shopInfo;
        if (selectedListing != null) {
            listingId = selectedListing.getListingId();
            titleText.setText(selectedListing.getFullLocation().trim());
            Analytics.trackEditLocation(origin, section, "" + selectedListing.getListingId(), option);
        }

        if (listingId == 0) {
            AppUtils.showToast(getActivity(), getString(R.string.invalid_listing));
        } else {
            fetchSubListing();
        }
    }

    private void onSubmitClick(View view) {
        submitOffer(listingId, false);
    }

    private void onRemoveClick(View view) {
        showConfirmDialog(new ConfirmAction() {
            @Override
            public void onConfirm() {
                updateListing();
            }
        });
    }

    private void onOfferTypeChanged(final RadioGroup group, final int checkedId) {
        // Panels change only when the reported id is the one now checked. clearCheck reports -1,
        // which takes the default branch and shows optionsPanel, so resetForm hides that panel
        // again afterwards.
        if (checkedId == offerTypeGroup.getCheckedRadioButtonId()) {
            switch (checkedId) {
                case R.id.radio_add_offers_url:
                    showUrlView();
                    this.logSelectOffer("url");
                    break;
                case R.id.radio_add_offers_template:
                    this.logSelectOffer("template");
                    showTemplateView();

                    break;
                case R.id.radio_add_offers_photo:
                    this.showPhotoOptions();
                    this.logSelectOffer("photos");
                    break;
                default:
                    optionsPanel.setVisibility(View.VISIBLE);

                    this.hideUrlPanel();
                    this.hidePhotoPanel();
                    this.hideOfferPicker();

                    this.logSelectOffer("none");
                    break;
            }
        }

        // Dismisses any open progress dialog on each type change; applyListingData and fetchAssets
        // check a radio as their last step.
        dismissProgress();
    }

    private void onUrlClick(View view) {
        if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_url) {
            return;
        }

        // With nothing checked the link option is checked at once. A saved offer of another type
        // asks to switch, and edits to a saved link offer ask to discard them. For example,
        // tapping the link row on a listing whose saved offer is photos opens the switch dialog.
        if(offerTypeGroup.getCheckedRadioButtonId() == -1) {
            offerOption = "select";
            urlRadio.setChecked(true);
        } else if (getOfferType() != 2) {
            showSwitchDialog(urlRadio);
        } else if (!isOfferUnchanged()) {
            showDiscardDialog(new DiscardAction() {
                @Override
                public void onDiscard() {
                    selectUrlOption();
                }
            });
        } else {
            offerOption = "select";
            urlRadio.setChecked(true);
        }
    }

    private void onTemplateClick(View view) {
        if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_template) {
            return;
        }

        // Same decision as onUrlClick, with 5 as the template type code.
        if(offerTypeGroup.getCheckedRadioButtonId() == -1) {
            offerOption = "select";
            templateRadio.setChecked(true);
        } else if (getOfferType() != 5) {
            showSwitchDialog(templateRadio);
        } else if (!isOfferUnchanged()) {
            showDiscardDialog(new DiscardAction() {
                @Override
                public void onDiscard() {
                    selectTemplateOption();
                }
            });
        } else {
            offerOption = "select";
            templateRadio.setChecked(true);
        }
    }

    private void onPhotosClick(View view) {
        if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_photo) {
            return;
        }

        // Same decision as onUrlClick, with 0 as the photos type code.
        if(offerTypeGroup.getCheckedRadioButtonId() == -1) {
            offerOption = "select";
            photosRadio.setChecked(true);
        } else if (getOfferType() != 0) {
            showSwitchDialog(photosRadio);
        } else if (!isOfferUnchanged()) {
            showDiscardDialog(new DiscardAction() {
                @Override
                public void onDiscard() {
                    selectPhotosOption();
                }
            });
        } else {
            offerOption = "select";
            photosRadio.setChecked(true);
        }
    }

    private void openUrlSettings(View view) {
        Intent intent = new Intent(getActivity(), OfferAdvancedSettingsTranslucentActivity.class);
        // The link schedule goes along only once an offer has loaded. Position 0 is a placeholder,
        // since the result branch stores the link schedule whole while the link option is checked.
        if(offerResponse != null && urlAdvanceSettings != null) {
            intent.putExtra("EXTRA_ADVANCE_SETTINGS", urlAdvanceSettings);
        }
        intent.putExtra("EXTRA_ORIGIN", "AddOffers");
        intent.putExtra("EXTRA_POSITION", 0);
        intent.putExtra("EXTRA_TYPE", OfferAdvancedSettingsTranslucentActivity.OfferTemplate.URL);
        startActivityForResult(intent, 1000);
        logManageOffer("url", 0);
    }

    private void onResetClick(final View view) {
        // resetForm also clears listingId and the selection, so after this no listing is open and
        // each row shows its card again.
        resetForm();
        listingAdapter.notifyDataSetChanged();
    }

    private void showDiscardDialog(final DiscardAction action) {
        // Dialogs are built with the host activity, which must be attached.
        if (getActivity() == null && isVisible()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_discard_changes, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.button_discard_cancel).setOnClickListener(v -> dialog.dismiss());

        // Closes the dialog first and then runs the action, which may rebind a listing or close
        // the screen.
        dialogView.findViewById(R.id.button_discard_discard).setOnClickListener(v -> {
            dialog.dismiss();
            if (action != null) {
                action.onDiscard();
            }
        });

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

    }

    private void showSwitchDialog(final RadioButton button) {
        if (getActivity() == null && isVisible()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_switch_offer_type, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.button_switch_cancel).setOnClickListener(v -> dialog.dismiss());

        // Switching checks the chosen radio as a user choice, which shows its panel.
        dialogView.findViewById(R.id.button_switch_switch).setOnClickListener(v -> onSwitchChoice(dialog, button, v));

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void showConfirmDialog(final ConfirmAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // The title is set to the save option string for every confirm, including removal.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_option, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        ((TextView) dialogView.findViewById(R.id.text_single_option_title)).setText(getString(R.string.option_save));
        dialogView.findViewById(R.id.button_negative).setOnClickListener(view -> {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        });
        // Runs the action before closing the dialog; a null action only closes it.
        dialogView.findViewById(R.id.button_positive).setOnClickListener(view -> {
            if (action != null) {
                action.onConfirm();
            }
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        });

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void onSwitchChoice(final AlertDialog dialog, final RadioButton button, View v) {
        dialog.dismiss();

        offerOption = "select";
        button.setChecked(true);
    }

    private void showTemplateView() {
        offerPickerLayout.setVisibility(View.VISIBLE);

        optionsPanel.setVisibility(View.VISIBLE);

        addPhotoButton.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        reorderHint.setVisibility(View.GONE);
        urlPanel.setVisibility(View.GONE);

        // The advanced settings button, which goes through removal, shows only when the saved
        // offer is already a template.
        advancedSettingsButton.setVisibility(getOfferType() == 5 ? View.VISIBLE : View.GONE);

        // Picks a card from offerResponse.attributes, so an offer must be loaded with a non-null
        // attribute list.
        selectOfferCardFromData();
    }

    private void hidePhotoPanel() {
        addPhotoButton.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        reorderHint.setVisibility(View.GONE);

        // Recounts so the count container follows the current photo list.
        refreshCounts();
    }

    private void hideOfferPicker() {
        offerPickerLayout.setVisibility(View.GONE);
    }

    private void showPhotoOptions() {
        optionsPanel.setVisibility(View.VISIBLE);
        urlPanel.setVisibility(View.GONE);
        addPhotoButton.setVisibility(View.VISIBLE);
        photoSection.setVisibility(View.VISIBLE);
        reorderHint.setVisibility(View.VISIBLE);
        offerPickerLayout.setVisibility(View.GONE);

        refreshCounts();

        advancedSettingsButton.setVisibility(getOfferType() == 0 ? View.VISIBLE : View.GONE);

        // Save is enabled when schedules changed or the photo ids or their order differ from the
        // saved ones, and at least one photo exists.
        if ((photoSettingsChanged || !getPhotoIds().equals(selectedPhotoIds)) && !photoItems.isEmpty()) {
            saveCard.setEnabled(true);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        } else {
            saveCard.setEnabled(false);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
        }
    }

    private void showUrlView() {
        optionsPanel.setVisibility(View.VISIBLE);

        addPhotoButton.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        reorderHint.setVisibility(View.GONE);
        urlPanel.setVisibility(View.VISIBLE);

        advancedSettingsButton.setVisibility(getOfferType() == 2 ? View.VISIBLE : View.GONE);

        offerPickerLayout.setVisibility(View.GONE);

        if (urlSettingsChanged) {
            saveCard.setEnabled(true);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        } else if (getCheckedOfferTypeCode() == 2) {

            // Save is enabled unless the text is empty or equals the saved URL. Unlike the
            // watcher, this check does not validate the URL; submitOffer checks it before sending.
            if (urlInput.getText().toString().trim().isEmpty() || (offerResponse != null && urlInput.getText().toString().equals(offerResponse.url))) {
                saveCard.setEnabled(false);
                saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            } else {
                saveCard.setEnabled(true);
                saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
        }
    }

    private void selectPhotosOption() {
        offerOption = "select";
        photosRadio.setChecked(true);
    }

    private void selectUrlOption() {
        offerOption = "select";
        urlRadio.setChecked(true);
    }

    private void selectTemplateOption() {
        offerOption = "select";
        templateRadio.setChecked(true);

    }

    /**
     * Turns the server's assets into UPLOADED items appended to photoItems, which resetForm
     * emptied, and cuts extra schedules so there is one per asset. Five schedules with three
     * assets leave the first three.
     */
    private void applyAssets() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = null;
        rebuildSelectedIds();
        if (uploadedPhotos != null) {
            for (int i = 0; i < uploadedPhotos.size(); i++) {
                UploadItem uploadItem = new UploadItem();
                uploadItem.asset = uploadedPhotos.get(i);
                uploadItem.status = UploadItem.UploadStatus.UPLOADED;
                photoItems.add(uploadItem);
            }
            if (photoAdvanceSettings.size() > uploadedPhotos.size()) {
                ArrayList<DateRange> temp = new ArrayList<>();
                for (int i = 0; i < uploadedPhotos.size(); i++) {
                    temp.add(photoAdvanceSettings.get(i));
                }
                photoAdvanceSettings.clear();
                photoAdvanceSettings.addAll(temp);
            }

            photoAdapter.notifyDataSetChanged();
        }

        refreshCounts();
    }

    private void rebuildSelectedIds() {
        // Assets with ids 11 and 12 give "11,12"; no assets give the empty string.
        selectedPhotoIds = "";
        if (uploadedPhotos != null) {
            for (int i = 0; i < uploadedPhotos.size(); i++) {
                if (!selectedPhotoIds.isEmpty()) {
                    selectedPhotoIds += ",";
                }
                selectedPhotoIds += uploadedPhotos.get(i).assetId;
            }
        }
    }

    private boolean isOfferUnchanged() {
        // With no saved offer, an empty link field or an empty photo list counts as unchanged, and
        // any other choice is unchanged.
        if (getOfferType() == 100) {
            if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_url) {
                return TextUtils.isEmpty(urlInput.getText());
            } else if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_photo) {
                return photoItems == null || photoItems.isEmpty();
            } else {
                return true;
            }
        }

        // With a saved offer, photos compare the current ids against the saved ids, ignoring case,
        // and a link compares the field with the saved URL, also ignoring case.
        if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_photo) {
            return getPhotoIds().equalsIgnoreCase(selectedPhotoIds);
        } else if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_url) {
            if (TextUtils.isEmpty(offerResponse.url)) {
                return TextUtils.isEmpty(urlInput.getText());
            }

            return offerResponse.url.equalsIgnoreCase(urlInput.getText().toString());
        } else if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_url) {
            return TextUtils.isEmpty(urlInput.getText());
        } else if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_photo) {
            return photoItems == null || photoItems.isEmpty();
        }

        return true;
    }

    /** Appends default schedules until the list holds size entries, for items stored without one. */
    private static void addDefaultSchedules(ArrayList<DateRange> schedules, int size) {
        while (schedules.size() < size) {
            schedules.add(new DateRange());
        }
    }

    /**
     * Save is enabled when photo settings changed or the photo ids differ from the saved ones,
     * and every photo is UPLOADED. An empty photo list passes the upload check.
     */
    private void updateSubmitEnabled() {
        boolean enable = photoSettingsChanged || !getPhotoIds().equals(selectedPhotoIds);
        if (enable) {
            for (UploadItem item : photoItems) {
                if (item.status != UploadItem.UploadStatus.UPLOADED) {
                    enable = false;
                    break;
                }
            }
        }

        saveCard.setEnabled(enable);
        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(enable ? R.color.colorPrimary : R.color.grey)));
    }

    private void submitOffer(final int listingId, final boolean remove) {
        // Nothing is sent while no offer type is checked.
        if (getCheckedOfferTypeCode() == 100) {
            return;
        }

        // The URL is validated only when saving, not when removing.
        if (!remove && offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_url && !AppUtils.isValidUrl(urlInput.getText().toString())) {
            try {
                AppUtils.showToast(getActivity(), getString(R.string.invalid_link));
                urlInput.requestFocus();
            } catch (Exception ignored) {
            }

            return;
        }

        final String offerType = getCheckedOfferTypeName();

        // The dialog is dismissed in both callbacks below.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        final UpdateListingRequest params = new UpdateListingRequest();
        params.setListingId(listingId);

        final JSONObject body = new JSONObject();
        try {
            // removing an offer sends content type 100 with empty content
            body.put("contentType", !remove ? getCheckedOfferTypeCode() : 100);
            body.put("isRenderable", false);
            if (!remove && offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_url) {
                body.put("url", urlInput.getText().toString().trim());
            } else {
                body.put("url", "");
            }
            body.put("text", "");
            JSONArray photoIds = new JSONArray();
            JSONArray photoUrls = new JSONArray();
            if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_photo && !remove) {
                // A local pick contributes the id and URL its upload reported, at its own index. A
                // saved photo contributes only its asset id, so org.json pads the skipped
                // photoUrls slots with null. For [saved, new] the body holds photoIds [assetId,
                // uploadId] and photoUrls [null, uploadUrl].
                for (int i = 0; i < photoItems.size(); i++) {
                    if (photoItems.get(i).uri != null) {
                        Asset asset = photoItems.get(i).asset;
                        UploadManager.UploadState state = imageUploader.getState(photoItems.get(i).uri.getPath());
                        if (state != null) {
                            photoIds.put(i, state.id);
                            photoUrls.put(i, state.url);
                        }
                    } else if (photoItems.get(i).asset != null) {
                        photoIds.put(i, photoItems.get(i).asset.assetId);
                    }
                }
            }

            body.put("photoIds", photoIds);
            body.put("photoUrls", photoUrls);


            if (!remove) {
                body.put("offerAdvanceConfigs", buildOfferConfigs());
            } else {
                body.put("offerAdvanceConfigs", new JSONArray());
            }

            if (offerTypeGroup.getCheckedRadioButtonId() == R.id.radio_add_offers_template && !remove) {
                body.put("attributes", buildAttributes());
            } else {
                body.put("attributes", new JSONArray());
            }

            Logger.logFatal("updateOffersDetail : " + body.toString());

            params.setOfferInfo(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getApiClient().updateListing(params, new ApiCallback.ResultListener() {


            @Override
            public void onSuccess(String response) {

                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                BaseResponse baseResponse = ResponseParser.parse("CreateListingParam", response);

                // A status of 0 means success.
                if (baseResponse.status == 0) {
                    Logger.log("fatal", "success : " + response);

                    WebRequestUtils.loadMarker(listingId);
                    if (!remove) {
                        Analytics.trackEditLocationSave(origin, section, "" + listingId, option);
                    } else {
                        logRemoveOffer(offerType);
                    }

                    // The local offer is rebuilt from the body that was sent, not from the
                    // server's reply.
                    offerResponse = new Offer(body);
                    uploadedPhotos = new ArrayList<>();
                    // After a photo save, uploadedPhotos takes each item's asset, so the rebuilt
                    // selectedPhotoIds reflects the saved order. Other types and removal drop the
                    // local photo list.
                    if (offerResponse.contentType == 0 && !remove) {
                        // After a photo save, uploadedPhotos takes each item's asset so
                        // selectedPhotoIds can be rebuilt.
                        if (photoItems != null) {
                            for (UploadItem item : photoItems) {
                                uploadedPhotos.add(item.asset);
                            }
                        }
                    } else {
                        photoItems = new ArrayList<>();
                    }

                    AppPreferences.getInstance(AppController.getInstance()).setMagicQrUrlsUpdated(0L);
                    // The listing's cached type is updated before the visibility check, so the
                    // list and the local store stay current even if the screen has gone.
                    if (offerResponse != null && selectedListing != null) {
                        selectedListing.setOfferContentType(offerResponse.expired ? 101 : offerResponse.contentType);
                        LocalDataStore.getInstance(AppController.getInstance()).updateOfferContentType(selectedListing.getListingId(), selectedListing.getOfferContentType());
                    }
                    if (getActivity() == null || !isVisible()) {
                        return;
                    }
                    // Posts a Choice event for ADD_OFFERS so other subscribers on the bus can
                    // react to the update.
                    EventBus.getDefault().post(new Choice(ListingUtils.isOtherType(ListingUtils.hasPageData(body)),
                            ActionType.ADD_OFFERS));
                    onSubmitSuccess(remove);
                    AppUtils.showToast(getContext(), getString(R.string.message_offer_updated));
                } else {
                    Logger.log("fatal", "error : " + response);
                    if (getContext() == null || !isVisible()) {
                        return;
                    }

                    AppUtils.showToast(getContext(), getString(R.string.failed_to_update_listing));
                }
            }

            @Override
            public void onError(BaseResponse baseResponse) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                Logger.log("fatal", "error : " + baseResponse);
                if (getContext() == null || !isVisible()) {
                    return;
                }

                AppUtils.showToast(getContext(), getString(R.string.failed_to_update_listing));
            }
        });
    }

    private void onSubmitSuccess(boolean remove) {
        // Clears the three change flags in both cases. Removal resets the whole form; a save
        // rebuilds the saved ids, disables save, reapplies the offer without fetching assets again
        // and shows the success dialog.
        photoSettingsChanged = false;
        urlSettingsChanged = false;
        offerChanged = false;
        if (remove) {
            resetForm();
            listingAdapter.notifyDataSetChanged();
        } else {
            rebuildSelectedIds();
            saveCard.setEnabled(false);
            saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            applyListingData(false);
            showSuccessDialog();
        }
    }

    private void resetForm() {
        urlSettingsChanged = false;
        photoSettingsChanged = false;
        offerChanged = false;
        offerOption = "auto";

        // clearCheck fires the radio listener with -1, which makes optionsPanel visible, so
        // optionsPanel must be hidden later in this method.
        offerTypeGroup.clearCheck();

        hidePhotoPanel();
        hideUrlPanel();
        hideOfferPicker();

        addPhotoButton.setVisibility(View.GONE);
        reorderHint.setVisibility(View.GONE);
        photoSection.setVisibility(View.GONE);
        // Clears the bound listing and offer. photoAdvanceSettings becomes null, and the pick
        // branch of onActivityResult creates it again.
        listingId = 0;
        selectedListing = null;
        offerResponse = null;
        urlAdvanceSettings = new DateRange();
        photoAdvanceSettings = null;
        uploadedPhotos = null;
        optionsPanel.setVisibility(View.GONE);
        saveCard.setEnabled(false);
        saveCard.setCardBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
        advancedSettingsButton.setVisibility(View.GONE);

        // Clearing the text fires the link watcher; the change flags are already false by this
        // point.
        urlInput.setText(null);


        photoItems.clear();

        photoAdapter.notifyDataSetChanged();
        // Rebinding the listings moves offerView out of its row, since offerResponse is now null.
        listingAdapter.notifyDataSetChanged();
    }

    private void hideUrlPanel() {
        urlPanel.setVisibility(View.GONE);
    }

    private void dismissProgress() {
        // cancel also dismisses the dialog, and the null reference lets the next load create a new
        // one.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = null;
    }

    private void closeScreen() {
        // Needs an attached activity.
        getActivity().finish();
    }

    /**
     * Same comma format as selectedPhotoIds. Every item's asset is read.
     */
    private String getPhotoIds() {
        String photoIds = "";
        if (photoItems != null && !photoItems.isEmpty()) {
            for (int i = 0; i < photoItems.size(); i++) {
                if (!photoIds.isEmpty()) {
                    photoIds += ",";
                }
                photoIds += photoItems.get(i).asset.assetId;
            }
        }
        return photoIds;
    }

    private void selectOfferCardFromData() {
        // The first attribute's type picks the card, and an empty list picks the percentage card.
        // Any type that fromTemplateName maps to another template also falls back to percentage.
        ArrayList<Attribute> attributes = offerResponse.attributes;
        if (attributes.isEmpty()) {
            percentageCard.callOnClick();
        } else {
            OfferAdvancedSettingsTranslucentActivity.OfferTemplate type = OfferAdvancedSettingsTranslucentActivity.OfferTemplate.fromTemplateName(attributes.get(0).type);
            switch (type) {
                case PERCENTAGE:
                    percentageCard.callOnClick();
                    break;
                case BOGO:
                    bogoCard.callOnClick();
                    break;
                case PERCENTAGE_2:
                    percentage2Card.callOnClick();
                    break;
                case TEXT:
                    textCard.callOnClick();
                    break;
                default:
                    percentageCard.callOnClick();
                    break;
            }
        }
    }

    private void applyListingData(boolean fetchAssets) {
        // A fragment that is not visible skips the whole update, progress dismissal included.
        if (!isVisible()) {
            return;
        }

        boolean offerConfigured = false;
        if (offerResponse != null) {
            switch (getOfferType()) {
                case 0:
                    // For a photo offer the stored configs become the photo schedules. On the
                    // first load, assets are fetched and fetchAssets checks the radio later; after
                    // a save the radio is checked directly.
                    if (offerResponse.advanceConfigs != null) {
                        photoAdvanceSettings = offerResponse.advanceConfigs;
                    } else {
                        photoAdvanceSettings = new ArrayList<>();
                    }
                    if (fetchAssets) {
                        fetchAssets();
                    } else {
                        offerOption = "auto";
                        photosRadio.setChecked(true);
                        offerConfigured = true;
                    }
                    break;
                case 2:
                    // A link offer uses its first config as the schedule, or an empty DateRange
                    // when it has none.
                    ArrayList<DateRange> settings = offerResponse.advanceConfigs;
                    if (settings != null && !settings.isEmpty()) {
                        urlAdvanceSettings = offerResponse.advanceConfigs.get(0);
                    } else {
                        urlAdvanceSettings = new DateRange();
                    }
                    offerOption = "auto";
                    urlRadio.setChecked(true);
                    urlInput.setText(offerResponse.url);
                    advancedSettingsButton.setVisibility(View.VISIBLE);
                    offerConfigured = true;
                    break;
                case 5:
                    // A template offer's configs become templateSettings, index-aligned with its
                    // attributes.
                    if (offerResponse.advanceConfigs != null) {
                        templateSettings = offerResponse.advanceConfigs;
                    } else {
                        templateSettings = new ArrayList<>();
                    }
                    selectOfferCardFromData();
                    advancedSettingsButton.setVisibility(View.VISIBLE);
                    offerOption = "auto";
                    templateRadio.setChecked(true);
                    offerConfigured = true;
                    break;
                default:
                    // Any other type, such as 100 or 101, opens the template option with the
                    // percentage card.
                    templateRadio.setChecked(true);
                    percentageCard.callOnClick();
                    offerConfigured = true;
                    break;
            }

            listingAdapter.notifyDataSetChanged();
        }

        // The photo load path leaves its dialog open; fetchAssets closes it when the assets
        // arrive.
        if (offerConfigured) {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    private void logSelectOffer(String type) {
        // Same record shape as the open event: address "AddOffers", city and country set to the
        // event name, and the type and option as extras.
        LocationRecord action = new LocationRecord();
        action.setAddress("AddOffers");
        action.setCity("select_offer");
        action.setCountry(action.getCity());
        JSONObject extras = new JSONObject();
        try {
            extras.put("type", type);
            extras.put("option", offerOption);
            action.setExtrasJson(extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(action);
        HashMap<String, String> event = new HashMap<>();
        event.put("Origin", action.getAddress());
        event.put("type", type);
        event.put("option", offerOption);
        Analytics.getInstance(AppController.getInstance()).logEvent(action.getCity(), event);
    }

    private void logManageOffer(String type, int position) {
        // Logs which schedule editor was opened and for which row; the link editor always logs
        // position 0.
        LocationRecord action = new LocationRecord();
        action.setAddress("AddOffers");
        action.setCity("manage_offer");
        action.setCountry(action.getCity());
        JSONObject extras = new JSONObject();
        try {
            extras.put("type", type);
            extras.put("position", position);
            action.setExtrasJson(extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(action);
        HashMap<String, String> event = new HashMap<>();
        event.put("Origin", action.getAddress());
        event.put("type", type);
        event.put("position", "" + position);
        Analytics.getInstance(AppController.getInstance()).logEvent(action.getCity(), event);
    }

    private void logRemoveOffer(String type) {
        // Logs the type that was checked when the removal was sent.
        LocationRecord action = new LocationRecord();
        action.setAddress("AddOffers");
        action.setCity("remove_offer");
        action.setCountry(action.getCity());
        JSONObject extras = new JSONObject();
        try {
            extras.put("type", type);
            action.setExtrasJson(extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(action);
        HashMap<String, String> event = new HashMap<>();
        event.put("Origin", action.getAddress());
        event.put("type", type);
        Analytics.getInstance(AppController.getInstance()).logEvent(action.getCity(), event);
    }

    private void fetchSubListing() {
        // Without a connection the load is skipped with a toast, and listingId stays set.
        if (getActivity() != null && !UrlHelper.isNetworkConnected(getActivity())) {
            AppUtils.showToast(getActivity(), getString(R.string.no_internet_connection));
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_please_wait));
        progressDialog.setCancelable(true);
        if (progressDialog != null) {
            progressDialog.show();
        }
        final SubSectionRequest params = new SubSectionRequest(listingId);
        // offerInfo asks the server to include the listing's offer in the reply.
        params.offerInfo = true;

        AppController.getApiClient().getSubListing(params, new ApiCallback.ResultListener() {


            @Override
            public void onSuccess(String response) {

                BaseResponse baseResponse = ResponseParser.parse("GetSubListingParam", response);

                if (baseResponse.status == 0) {
                    ListingDetails details = (ListingDetails) baseResponse;
                    // The listing's cached type becomes 101 for an expired offer and the offer's
                    // type otherwise, and is stored locally as well.
                    offerResponse = new Offer(details.offerInfo);
                    if (offerResponse != null && selectedListing != null) {
                        selectedListing.setOfferContentType(offerResponse.expired ? 101 : offerResponse.contentType);
                        LocalDataStore.getInstance(AppController.getInstance()).updateOfferContentType(selectedListing.getListingId(), selectedListing.getOfferContentType());
                    }

                    applyListingData(true);
                } else {
                    try {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        progressDialog = null;
                        AppUtils.showToast(getActivity(), getString(R.string.failed_to_load_listing));
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onError(BaseResponse baseResponse) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    progressDialog = null;
                    AppUtils.showToast(getActivity(), getString(R.string.failed_to_load_listing));
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void fetchAssets() {
        if (getActivity() != null && !UrlHelper.isNetworkConnected(getActivity())) {
            AppUtils.showToast(getActivity(), getString(R.string.no_internet_connection));
            return;
        }

        // An already showing dialog from fetchSubListing is reused rather than stacked.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.message_please_wait));
            progressDialog.setCancelable(true);
        }

        if (progressDialog != null) {
            progressDialog.show();
        }

        final LinqAssetsRequest params = new LinqAssetsRequest(listingId);
        params.subField3 = true;

        AppController.getApiClient().getAssets(params, new ApiCallback.ResultListener() {


            @Override
            public void onSuccess(String response) {

                BaseResponse baseResponse = ResponseParser.parse("GetAssetsParam", response);

                if (baseResponse.status == 0) {
                    AttributeListResponse paramResponse = (AttributeListResponse) baseResponse;
                    // applyAssets closes the dialog and fills the grid, and then the photo radio
                    // is checked with option "auto". The dismiss step below finds progressDialog
                    // already null after this path.
                    uploadedPhotos = paramResponse.attributes;
                    applyAssets();

                    offerOption = "auto";
                    photosRadio.setChecked(true);
                } else {
                    try {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        progressDialog = null;
                        AppUtils.showToast(getActivity(), getString(R.string.failed_to_load_listing));
                    } catch (Exception ignored) {
                    }
                }


                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(BaseResponse baseResponse) {
                try {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    progressDialog = null;
                    AppUtils.showToast(getActivity(), getString(R.string.failed_to_load_listing));
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void updateListing() {
        // The only caller of submitOffer with remove set, reached through the confirm dialog of
        // onRemoveClick.
        submitOffer(listingId, true);
    }

    /**
     * With photos, the count shows how many in the current batch are done: a batch of three with
     * one photo still uploading shows "(2/3)". An empty list hides the count and the photo
     * section.
     */
    private synchronized void refreshCounts() {
        if (photoItems == null || photoItems.isEmpty()) {
            countText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            photoAdapter.notifyItemChanged(0);

            countContainer.setVisibility(View.GONE);
            photoSection.setVisibility(View.GONE);
        } else {
            countContainer.setVisibility(View.VISIBLE);
            countText.setText("("+(uploadingItems.size()-countNotUploaded())+"/"+uploadingItems.size()+")");
            countText.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            photoAdapter.notifyItemChanged(photoItems.size());

            updateProgress();

            photoSection.setVisibility(View.VISIBLE);
        }
    }

    private int countNotUploaded() {
        // Counts PENDING, UPLOADING and FAILED photos across the whole grid, not just the batch.
        int remaining = 0;
        if (photoItems != null) {
            for (int i = 0; i < photoItems.size(); i++) {
                if (photoItems.get(i).status != UploadItem.UploadStatus.UPLOADED) {
                    remaining++;
                }
            }
        }

        return remaining;
    }

    private void updateProgress() {

        long total = 0;
        long uploaded = 0;
        if (uploadingItems != null) {
            for (int i = 0; i < uploadingItems.size(); i++) {
                total += uploadingItems.get(i).totalBytes;
                uploaded += uploadingItems.get(i).uploadedBytes;
            }
        }

        if (total == 0) {
            uploadProgress.setProgress(0);
        } else {
            // Progress is the percentage of bytes sent over the batch: 300 of 1200 bytes gives 25.
            // A batch that has reported no sizes shows 0.
            float progress = uploaded * 100f / total;
            Logger.logFatal("progress : " + uploaded + " / " + total + " = " + progress);
            uploadProgress.setProgress((int) progress);
        }

        // Once no photo is left unuploaded, the bar is hidden and the batch is cleared, so the
        // next pick starts a new count.
        if (countNotUploaded() == 0) {
            uploadProgress.setVisibility(View.GONE);
            uploadProgressContainer.setVisibility(View.GONE);
            uploadingItems.clear();
        } else {
            uploadProgress.setVisibility(View.VISIBLE);
            uploadProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateReorderHint() {
        // The photo section is shown only when there are two or more photos.
        if(photoItems.size() > 1) {
            photoSection.setVisibility(View.VISIBLE);
        } else {
            photoSection.setVisibility(View.GONE);
        }
    }
}
