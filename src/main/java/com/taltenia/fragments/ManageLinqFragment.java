/*
 * Shows a management screen of cards for the current listing and sends each card tap to another
 * activity, logging a click event for some of them. One ListingViewModel supplies the current
 * listing and location counts, which fill the header and counter cards. A second, keyed instance
 * resolves the listing that a catalogue or review action applies to. Single-listing cases act
 * right away, and others first open SelectSingleLinqActivity for a result whose request code picks
 * the follow-up. EventBus registration and the view-bound observers both last only as long as the
 * view.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.barcodereader.BarcodeCaptureActivity;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddNewOutletActivity;
import com.i2e1.taltenia.activities.AddOffersNativeActivity;
import com.i2e1.taltenia.activities.SetUpAutoReplyDialogActivity;
import com.i2e1.taltenia.activities.LinqReviewsActivity;
import com.i2e1.taltenia.activities.TalteNiaActivity;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.i2e1.taltenia.activities.ReferralEarnRewardsListActivity;
import com.i2e1.taltenia.activities.SelectSingleLinqActivity;
import com.i2e1.taltenia.activities.SettingsActivity;
import com.i2e1.taltenia.activities.SmartReplyConfigActivity;
import com.i2e1.taltenia.activities.SubscriptionPlanActivity;
import com.i2e1.taltenia.activities.VisitorsRegistrationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.events.ErrorStub;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import account.BaseResponse;
import account.PagingResponse;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageLinqFragment extends BaseFragment implements View.OnClickListener {

    private EventLoggerViewModel analyticsViewModel;
    private ListingViewModel listingViewModel;
    private ImageView backButton;
    private ProfilePicOrNameView profilePicView;
    private TextView nameText, subtitleText, linqCountText, pendingCountText, locationsText;
    private CardView outletCard, talteNiaCard, locationCard, selectLinqCard, subscriptionCard;
    private CardView performanceCard, offersCard, smartReplyContainer, visitorsCard, reviewsCard;
    private boolean hasMarkers = false;
    /**
     * Evaluated once, when the fragment is constructed, from the stored brand category. It picks
     * the wording of the select card title in bindViews.
     */
    private boolean isFnb = BrandPrefs.BrandCategory.FNB.id == AppController.getBrandPrefs().getCategoryId();
    /**
     * Count pair pushed by listingViewModel. Clicks may read it before any emission, and the -1
     * defaults count as at most one, so those taps take the single-listing path.
     * updateLocationCounts shows second as the count and first minus second as pending.
     */
    private Pair<Integer, Integer> locationCountPair = new Pair<>(-1, -1);
    // Pending action for the other listing: 112 = edit menu/catalogue, 113 = reviews
    private int requestCode = 0;
    private Observer<Shop> markerListingObserver = this::onMarkerListingChanged;
    /**
     * Stores each new pair and repaints the counter texts and card visibility from it.
     */
    private Observer<Pair<Integer, Integer>> locationCountObserver = new Observer<Pair<Integer, Integer>>() {
        @Override
        public void onChanged(Pair<Integer, Integer> locationCountPai) {
            Logger.logFatal("locationCountPair : " + locationCountPai);
            locationCountPair = locationCountPai;
            updateLocationCounts();
        }
    };
    /**
     * Used by the incomplete-location popup. It does nothing until the current listing has loaded,
     * then opens the complete-location edit section for that listing's id.
     */
    private View.OnClickListener completeLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listingViewModel.getListingValue() != null) {
                AppUtils.openEditSection(getContext(), (int) listingViewModel.getListingValue().getId(), ActionType.COMPLETE_LOCATION.getValue(), "ORIGIN_MANAGE");
            }
        }
    };
    private TextView smartReplyTitle, smartReplySubtitle;
    /**
     * Separate instance, obtained under its own key, holding the listing that a catalogue or
     * review action targets, so it never replaces the header listing.
     */
    private ListingViewModel otherListingViewModel;
    private ImageView badgeIcon;
    private Observer<Shop> otherListingObserver = this::onOtherListingChanged;

    /**
     * Runs on each current-listing emission. It records whether the address is complete, which
     * gates the register card and the location text, then resets the query and refills the header.
     */
    private void onMarkerListingChanged(Shop listingModel) {
        Logger.logFatal("markerModelObserver listingModel : " + listingModel.getId());
        hasMarkers = listingModel.getAddress().isComplete();
        listingViewModel.setQuery("");
        bindHeader();
    }

    /**
     * Carries out the action queued in requestCode once the target listing arrives. 112 opens an
     * edit section and 113 opens reviews; any other code only resets the field.
     */
    private void onOtherListingChanged(Shop listingModel) {
        Logger.logFatal("otherListingModelObserver listingModel : " + listingModel.getId());
        // Ids of zero or less return before requestCode is cleared, so the queued action waits for
        // a real listing.
        if (listingModel.getId() <= 0) return;
        if (requestCode == 112) {
            String type = null;
            // With both banner and logo, the last section opened for this listing decides: a
            // stored EDIT_MENU value reopens the menu, and anything else, including nothing
            // stored, opens the catalogue. With only a banner the menu opens; otherwise the
            // catalogue opens.
            if (listingModel.hasBanner() && listingModel.hasLogo()) {
                String lastOpened = AppController.getAppPreferences().getCatalogueMenuOpened(listingModel.getId());
                type = ActionType.EDIT_MENU.getValue().equals(lastOpened) ? ActionType.EDIT_MENU.getValue() : ActionType.EDIT_CATALOGUE.getValue();
            } else type = listingModel.hasBanner() ? ActionType.EDIT_MENU.getValue() : ActionType.EDIT_CATALOGUE.getValue();
            AppUtils.openEditSection(getContext(), (int) listingModel.getId(), type, "ORIGIN_MANAGE");
        } else if (requestCode == 113) {
            openLinqReviews(listingModel.getId());
        }
        // Cleared after handling, so a later emission of the same listing does not reopen the
        // editor or reviews.
        requestCode = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selects index -1 again each time the screen resumes.
        listingViewModel.setSelectedIndex(-1);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unregistered in onDestroyView, so bus events reach the fragment only while it has a
        // view. Registration comes before bindViews, which is why updateSmartReplyCard guards
        // against unbound views.
        EventBus.getDefault().register(this);
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        listingViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        // The key yields a ListingViewModel distinct from listingViewModel, so the two listings
        // are kept apart.
        otherListingViewModel = new ViewModelProvider(this).get("otherListingViewModel", ListingViewModel.class);
        // Tied to the view lifecycle, these observers detach with the view and are added again on
        // each onViewCreated.
        listingViewModel.getListing().observe(getViewLifecycleOwner(), markerListingObserver);
        listingViewModel.getLocationPairCount().observe(getViewLifecycleOwner(), locationCountObserver);
        otherListingViewModel.getListing().observe(getViewLifecycleOwner(), otherListingObserver);
        bindViews(view);
    }

    private void closeScreen(View view) {
        requireActivity().finish();
    }

    private void openLinqReviews(long listingId) {
        Intent writeReview = new Intent(getContext(), LinqReviewsActivity.class);
        writeReview.putExtra("EXTRA_LINQ_ID", listingId);
        writeReview.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
        startActivity(writeReview);
    }

    private void openVisitorRegistration(ShopInfo shopInfo) {
        Intent visitorIntent = new Intent(getContext(), VisitorsRegistrationActivity.class);
        visitorIntent.putExtra("EXTRA_SHARED_MARKER", shopInfo);
        startActivity(visitorIntent);
        analyticsViewModel.logEventIfValid("visitor_registration", "ORIGIN_MANAGE", null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            listingViewModel.setSelectedIndex(-1);
        }
    }

    /**
     * Example: first 5, second 3 sets the count text to "3" and pending to "2". The location text
     * uses 3 only when the address is complete, otherwise 0. The location card shows because 2 is
     * above 0; with first equal to second it is hidden.
     */
    private void updateLocationCounts() {
        linqCountText.setText("" + locationCountPair.second);
        pendingCountText.setText("" + (locationCountPair.first - locationCountPair.second));
        if (!hasMarkers) {
            locationsText.setText(getString(R.string.str_multiple_locations_placeholder, 0));
        } else locationsText.setText(getString(R.string.str_multiple_locations_placeholder, locationCountPair.second));
        if (locationCountPair.first - locationCountPair.second > 0) locationCard.setVisibility(View.VISIBLE);
        else locationCard.setVisibility(View.GONE);
        // Hidden by default and shown only when the stored paid-user data is a PagingResponse with
        // hasMore set.
        visitorsCard.setVisibility(View.GONE);
        BaseResponse object = AppController.getAppPreferences().getPaidUserData();
        if (object instanceof PagingResponse && ((PagingResponse) object).hasMore) visitorsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every view the other methods use and attaches this fragment as the click listener
     * for all cards. It must finish before updateLocationCounts or bindHeader touch those fields.
     */
    private void bindViews(View view) {
        nameText = view.findViewById(R.id.name_text);
        subtitleText = view.findViewById(R.id.subtitle_text);
        profilePicView = view.findViewById(R.id.profile_pic_view);
        backButton = view.findViewById(R.id.back_button);
        ((CustomFontTextView) view.findViewById(R.id.register_title_text)).setTypeface(AppController.getTypefaceCache().getTypeface("lato_italic", getContext()));
        ((CustomFontTextView) view.findViewById(R.id.register_subtitle_text)).setTypeface(AppController.getTypefaceCache().getTypeface("lato_italic", getContext()));
        ((CustomFontTextView) view.findViewById(R.id.smart_alert_subtitle)).setTypeface(AppController.getTypefaceCache().getTypeface("lato_italic", getContext()));
        ((CustomFontTextView) view.findViewById(R.id.smart_alert_title)).setTypeface(AppController.getTypefaceCache().getTypeface("lato_italic", getContext()));
        ((CustomFontTextView) view.findViewById(R.id.invite_title_text)).setTypeface(AppController.getTypefaceCache().getTypeface("lato_italic", getContext()));
        outletCard = view.findViewById(R.id.register_card);
        talteNiaCard = view.findViewById(R.id.my_linq_item);
        locationCard = view.findViewById(R.id.location_card);
        smartReplyContainer = view.findViewById(R.id.smart_reply_container);
        subscriptionCard = view.findViewById(R.id.subscription_card);
        visitorsCard = view.findViewById(R.id.visitors_card);
        performanceCard = view.findViewById(R.id.performance_card);
        offersCard = view.findViewById(R.id.offers_card);
        selectLinqCard = view.findViewById(R.id.select_linq_card);
        badgeIcon = view.findViewById(R.id.badge_icon);
        reviewsCard = view.findViewById(R.id.reviews_card);
        ((CustomFontTextView) view.findViewById(R.id.select_linq_title)).setText(getString(R.string.str_manage_catalogue_title, getString(isFnb ? R.string.str_fnb_title : R.string.str_independent_title)));
        linqCountText = view.findViewById(R.id.linq_count_text);
        pendingCountText = view.findViewById(R.id.pending_count_text);
        locationsText = view.findViewById(R.id.linq_text);
        smartReplySubtitle = view.findViewById(R.id.smart_reply_subtitle);
        smartReplySubtitle.setTypeface(AppController.getTypefaceCache().getTypeface("lato_italic", getContext()));
        smartReplyTitle = view.findViewById(R.id.smart_reply_title);
        outletCard.setOnClickListener(this);
        talteNiaCard.setOnClickListener(this);
        locationCard.setOnClickListener(this);
        subscriptionCard.setOnClickListener(this);
        visitorsCard.setOnClickListener(this);
        performanceCard.setOnClickListener(this);
        selectLinqCard.setOnClickListener(this);
        reviewsCard.setOnClickListener(this);
        offersCard.setOnClickListener(this);
        smartReplyContainer.setOnClickListener(this);
        view.findViewById(R.id.qr_card).setOnClickListener(this);
        view.findViewById(R.id.settings_card).setOnClickListener(this);
        view.findViewById(R.id.invite_card).setOnClickListener(this);
        // The badge stays visible until the select card has been tapped once, which stores the
        // flag in the preferences.
        badgeIcon.setVisibility(appSession.isManageCatalogClicked() ? View.GONE : View.VISIBLE);
        updateSmartReplyCard();
        // Devices without a camera lose the QR scanner card entirely.
        if (!AppUtils.hasCamera()) view.findViewById(R.id.qr_card).setVisibility(View.GONE);
    }

    /**
     * Reads the current listing without a null check; only the listing observer calls it, after a
     * listing has been emitted. The back button listener is set here, on every emission.
     */
    private void bindHeader() {
        profilePicView.updateData(listingViewModel.getListingValue().getPrimaryPhone(), listingViewModel.getListingValue().getBusiness().getName());
        nameText.setText(listingViewModel.getListingValue().getBusiness().getName());
        subtitleText.setText(listingViewModel.getListingValue().getName());
        backButton.setOnClickListener(((View view) -> closeScreen(view)));
    }

    /**
     * With auto-reply already active, the config screen opens. Otherwise the setup dialog activity
     * opens with dialog type 1.
     */
    private void openSmartReplyConfig() {
        if (SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) startActivity(new Intent(getContext(), SmartReplyConfigActivity.class));
        else {
            Intent alertIntent = new Intent(getContext(), SetUpAutoReplyDialogActivity.class);
            alertIntent.putExtra("EXTRA_DIALOG_TYPE", 1);
            startActivity(alertIntent);
        }
    }

    /**
     * Any ToastStub posted on the bus refreshes the smart reply card from the stored auto-reply
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastStub toastStub) {
        updateSmartReplyCard();
    }

    @Subscribe
    public void onEvent(ErrorStub error) {
    }

    @Subscribe
    public void onEvent(ToastStub toastEvent) {

    }

    /**
     * Resets the selection to -1 on an error, but only while the view is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ErrorStub errorEvent) {
        if (isViewAttached()) {
            listingViewModel.setSelectedIndex(-1);
        }
    }

    /**
     * Returns early if views are not bound yet. The subtitle shows only in the active state; the
     * inactive state shows just the setup title.
     */
    private void updateSmartReplyCard() {
        if (smartReplyContainer == null) return;
        smartReplyContainer.setVisibility(View.VISIBLE);
        if (SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            smartReplyTitle.setText(R.string.setup_completed);
            smartReplySubtitle.setText(R.string.str_successful_active);
            smartReplySubtitle.setVisibility(View.VISIBLE);
        } else {
            smartReplyTitle.setText(R.string.setup_auto_response);
            smartReplySubtitle.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_linq, container, false);
    }

    /**
     * Handles only RESULT_OK returns from SelectSingleLinqActivity and reads the chosen ShopInfo
     * from the intent. 111 goes to visitor registration and 113 opens reviews directly. 112 goes
     * through otherListingViewModel because the edit type depends on the loaded listing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.log("fatal", "requestCode : " + requestCode + " resultCode : " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            ShopInfo shopInfo = intent.getParcelableExtra("EXTRA_SHARED_MARKER");
            if (requestCode == 111) {
                openVisitorRegistration(shopInfo);
            } else if (requestCode == 113) {
                openLinqReviews(shopInfo.getListingId());
            } else if (requestCode == 112) {
                // Sets the field, not the parameter, so onOtherListingChanged opens the editor
                // once the chosen listing is loaded.
                this.requestCode = 112;
                otherListingViewModel.setSelectedIndex(shopInfo.getListingId());
            }
        }
    }

    /**
     * Each case may replace eventCategory, so one log call at the end covers all cards. My listing
     * and location cards keep "manage_linq_click", the subscription, smart reply and performance
     * cards set their own names, and the rest pass null.
     */
    @Override
    public void onClick(View view) {
        String eventCategory = "manage_linq_click";
        HashMap<String, String> params = new HashMap<>();
        switch (view.getId()) {
            case R.id.register_card:
                eventCategory = null;
                // Adding an outlet needs a complete address. Without one, the popup offers
                // completeLocationClickListener instead.
                if (hasMarkers) {
                    Intent intent = new Intent(getContext(), AddNewOutletActivity.class);
                    intent.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
                    startActivity(intent);
                } else
                    DialogHelper.showPaymentOrCataloguePopup(getContext(), "map", completeLocationClickListener);
                break;

            case R.id.my_linq_item:
                startActivity(new Intent(getContext(), TalteNiaActivity.class));
                break;
            case R.id.location_card:
                startActivity(new Intent(getContext(), TalteNiaActivity.class));
                break;
            case R.id.select_linq_card:
                eventCategory = null;
                appSession.setManageCatalogClicked(true);
                badgeIcon.setVisibility(appSession.isManageCatalogClicked() ? View.GONE : View.VISIBLE);
                // Example: a second count of 1, or the -1 default, queues 112 and selects -1 on
                // otherListingViewModel, skipping the picker. A count of 3 opens the picker
                // instead.
                if (locationCountPair.second <= 1) {
                    requestCode = 112;
                    otherListingViewModel.setSelectedIndex(-1);
                } else
                    startActivityForResult(new Intent(getContext(), SelectSingleLinqActivity.class), 112);
                break;
            case R.id.invite_card:
                eventCategory = null;
                Intent inviteIntent = new Intent(getContext(), ReferralEarnRewardsListActivity.class);
                inviteIntent.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
                startActivity(inviteIntent);
                break;
            case R.id.reviews_card:
                eventCategory = null;
                if (locationCountPair.second <= 1) {
                    requestCode = 113;
                    otherListingViewModel.setSelectedIndex(-1);
                } else
                    startActivityForResult(new Intent(getContext(), SelectSingleLinqActivity.class), 113);
                break;
            case R.id.qr_card:
                eventCategory = null;
                Intent scannerIntent = new Intent(getContext(), BarcodeCaptureActivity.class);
                scannerIntent.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
                scannerIntent.putExtra("EXTRA_AUTO_FOCUS", true);
                scannerIntent.putExtra("EXTRA_USE_FLASH", false);
                startActivity(scannerIntent);
                break;

            case R.id.settings_card:
                eventCategory = null;
                startActivity(new Intent(getContext(), SettingsActivity.class));
                break;
            case R.id.subscription_card:
                eventCategory = "subscription_plan";
                startActivity(new Intent(getContext(), SubscriptionPlanActivity.class));
                break;
            case R.id.smart_reply_container:
                eventCategory = "smart_reply_click";
                openSmartReplyConfig();
                break;
            case R.id.visitors_card:
                eventCategory = null;
                // One listing or fewer uses the latest active listing directly. More than one asks
                // the picker, returning with code 111.
                if (locationCountPair.second <= 1) {
                    openVisitorRegistration(AppUtils.getLatestActiveListing());
                } else startActivityForResult(new Intent(getContext(), SelectSingleLinqActivity.class), 111);
                break;
            case R.id.performance_card:
                eventCategory = "performance_report";
                // Only this card adds a parameter, so every other logged tap sends an empty map.
                params.put("option", "auto");
                JSONObject json = new JSONObject();
                try {
                    json.put("option", "auto");
                } catch (JSONException jse) {
                }
                startActivity(new Intent(getContext(), PerformanceReportsActivity.class));
                break;
            case R.id.offers_card:
                eventCategory = null;
                Intent addOfferIntent = new Intent(getContext(), AddOffersNativeActivity.class);
                addOfferIntent.putExtra("EXTRA_ORIGIN", "ORIGIN_MANAGE");
                startActivity(addOfferIntent);
                break;
            default:
                eventCategory = null;
                break;
        }
        // Runs after every tap, including the default case, with whatever category and params the
        // switch left.
        analyticsViewModel.logEventIfValid(eventCategory, "ORIGIN_MANAGE", params);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super so no bus event reaches handlers once the view starts going
        // away.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
