/*
 * Shows a business listing as a horizontal row of cards: a profile card, then prompt cards for
 * sections the listing still lacks, along with a completion bar, a hint view and a share action.
 * Three view-model streams feed it: the listing, a comma-separated preference of dismissed card
 * keys, and a list from the user view model that toggles the hint. updateItems rebuilds the card
 * list only after both the listing and the dismissed keys have arrived, and the adapter renders
 * that same list. Card taps open edit sections or BoardNewActivity, and dismissing a card writes
 * its key back to the preference. EventBus events reset the listing's selection and, after a
 * Choice, open InformationAddedActivity for the section last opened from a prompt card.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.BoardNewActivity;
import com.i2e1.taltenia.activities.InformationAddedActivity;
import com.i2e1.taltenia.activities.SingleVideoPopupActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.events.Choice;
import com.i2e1.taltenia.events.CountHolder;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.VideoItem;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.message.ChatRow;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.ShareCardPresenter;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.PreferenceViewModel;
import com.i2e1.taltenia.viewmodel.UserDataViewModel;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LinqInHorizontalListFragment extends BaseFragment {

    /**
     * Built in initViews around the same items list object, so clearing and refilling items in
     * updateItems and then notifying is what changes the row.
     */
    private HorizontalAdapter adapter;
    /**
     * Cards in display order; each card's type picks its view holder in onCreateViewHolder.
     */
    private ArrayList<CardItem> items = new ArrayList<>();
    /**
     * The view fields are found in initViews, which onViewCreated calls before any observer is
     * attached, so the observers never see them null.
     */
    private View contentContainer;
    private View hintView;
    private Group progressGroup;
    private ProgressBar progressBar;
    private TextView completionText;
    private TextView titleText;
    private RecyclerView recyclerView;

    private ListingViewModel linqViewModel;
    private PreferenceViewModel cardsViewModel;
    /**
     * Latest listing from linqObserver; null until the first emission, and updateItems hides the
     * content while it is null.
     */
    private Shop linq;
    private UserDataViewModel userViewModel;
    /**
     * Keys of dismissed cards parsed from the preference; null until the preference observer first
     * fires, which updateItems treats as not ready.
     */
    private ArrayList<String> deletedCards;
    /**
     * Profile card sizes in pixels; onBindViewHolder applies the small or large pair depending on
     * whether the listing has any feature.
     */
    private int smallCardWidth;
    private int smallCardHeight;
    private int largeCardWidth;
    private int largeCardHeight;
    /**
     * Label passed as "parent" in share data and as the origin of edit screens; defaults to
     * "MagicBox" when the argument is missing or empty.
     */
    private String origin;
    /**
     * Key of the prompt card last opened through onPageClicked. A Choice event consumes it, and
     * onResume clears it.
     */
    private String pendingSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getCompatColor(getActivity(), 2131099712);
        // Sizes are converted from dp to pixels once here with the application context, before any
        // card is bound.
        smallCardWidth = AppUtils.dpToPx(128.0F, AppController.getInstance());
        smallCardHeight = AppUtils.dpToPx(158.0F, AppController.getInstance());

        largeCardWidth = AppUtils.dpToPx(120.0F, AppController.getInstance());
        largeCardHeight = AppUtils.dpToPx(150.0F, AppController.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments may be absent, so origin can stay null here and is then covered by the
            // default below.
            origin = bundle.getString("EXTRA_ORIGIN");
        }
        if (TextUtils.isEmpty(origin))
            origin = "MagicBox";
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(2131558770, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated so events are received only while a view
        // exists; EventBus refuses a second registration of the same subscriber, so the two must
        // stay balanced.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder countHolder) {
        // Skips events that arrive without a view or with a null payload, otherwise resets the
        // listing view model's selected index to -1.
        if (!isViewAttached() || countHolder == null) return;
        linqViewModel.setSelectedIndex(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs whenever the screen returns to the foreground, a pending section only
        // lasts from a card tap until the next resume; a Choice posted after that finds it null.
        pendingSection = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration comes before the observers so events posted while the first data loads are
        // not missed.
        EventBus.getDefault().register(this);
        // The listing and preference view models are scoped to this fragment, while the user view
        // model is scoped to the activity and shared with anything else using it there.
        linqViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        cardsViewModel = new ViewModelProvider(this).get(PreferenceViewModel.class);
        userViewModel = new ViewModelProvider(requireActivity()).get(UserDataViewModel.class);
        // initViews must run first: LiveData delivers an already-set value as soon as it is
        // observed, and showLinq and updateItems then use the view fields.
        initViews(view);
       linqViewModel.getListing().observe(getViewLifecycleOwner(), linqObserver);
        cardsViewModel.observePreference("taltenia.in", "deleteCards").observe(getViewLifecycleOwner(), deletedCardsObserver);
        userViewModel.getUsersInsights().observe(getViewLifecycleOwner(), listObserver);
    }

    /**
     * Parses the stored comma list, for example "map,payment" into ["map", "payment"]; an empty or
     * null value gives an empty list, which still counts as loaded for updateItems.
     */
    private void loadDeletedCards(String value) {
        Logger.logFatal("DeletedCards : " + value);
        deletedCards = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            // Empty pieces such as the middle one in "a,,b" are kept here; deleteItem drops them
            // when it writes the list back.
            Collections.addAll(deletedCards, value.split(","));
        }
        updateItems();
    }

    /**
     * Observers are kept as fields so each registration in onViewCreated uses a fixed instance
     * tied to the view lifecycle.
     */
    private Observer<Shop> linqObserver = shop -> showLinq(shop);
    private Observer<String> deletedCardsObserver = value -> loadDeletedCards(value);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Choice choice) {
        // Acts only if a prompt card set a section, then clears it in every case, so one Choice
        // starts at most one InformationAddedActivity.
        if (!TextUtils.isEmpty(pendingSection)) {
            Intent intent = new Intent(getActivity(), InformationAddedActivity.class);
            intent.putExtra("EXTRA_SECTION", pendingSection);
            startActivity(intent);
        }
        pendingSection = null;
    }

    /**
     * Handlers for the same event types on the posting thread; they do nothing, and the
     * main-thread handlers above carry the behaviour.
     */
    @Subscribe
    public void onEvent(CountHolder countHolder) {}

    @Subscribe
    public void onEvent(Choice choice) {}

    private Observer<ArrayList<ChatRow>> listObserver = new Observer<ArrayList<ChatRow>>() {
        @Override
        public void onChanged(ArrayList<ChatRow> chatModels) {
            // The hint is shown only when the list has items; it starts hidden in initViews.
            if (hintView != null)
                hintView.setVisibility(chatModels.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    };

    private void showLinq(Shop shop) {
        linq = shop;
        // String.valueOf turns a null name into the text "null" instead of failing.
        titleText.setText(getString(2131952786, String.valueOf(shop.getName())));
        updateItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 234 is the request code playVideo uses, so a successful return from the video popup goes
        // straight to the share dialog.
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            showShareDialog();
        }
    }

    private void showShareDialog() {
        // Reads the view model's current listing rather than the linq field; nothing is shown if
        // no listing has loaded.
        Shop shop = linqViewModel.getListingValue();
        if (shop == null) return;
        // The presenter receives the share action as a callback and runs it when the user
        // confirms.
        new ShareCardPresenter(getContext(), shop, () -> shareLinq(shop));
    }

    private void shareLinq(Shop shop) {
        // The callback can fire after the view is gone, so it stops here instead of touching
        // requireActivity.
        if (!isViewAttached()) return;
        Uri shareUri = null;
        // A share image cached in the app cache directory is attached only if the file exists;
        // otherwise mediaUri stays null.
        File shareCacheFile = new File(
                requireActivity().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (shareCacheFile.exists()) {
            shareUri = FileProvider.getUriForFile(requireActivity(),
                    "com.i2e1.taltenia", shareCacheFile);
        }
        // The same four values go both into the params map and into the extras JSON on the
        // location record.
        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", shop.getId() + "");
        params.put("shop_name", shop.getBusiness().getName());
        params.put("type", "basic");
        params.put("parent", origin);
        LocationRecord mediaItem = new LocationRecord();
        mediaItem.setAddress(origin);
        mediaItem.setCity("share");
        mediaItem.setCountry("share");
        JSONObject extras = new JSONObject();
        try {
            extras.put("linq_id", shop.getId() + "");
            extras.put("shop_name", shop.getBusiness().getName());
            extras.put("type", "basic");
            extras.put("parent", origin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mediaItem.setExtrasJson(extras.toString());
        MediaPost post = new MediaPost();
        post.postId = (shop.getId());
        post.description = ("");
        post.mediaUri = shareUri;
        post.extras = null;
        post.thumbnail = ("");
        post.audience = (MediaPost.PostAudience.ALL_TYPE);
        post.type = (MediaPost.PostType.GREETING);
        post.params = params;
        post.media = mediaItem;
        post.footer = "Basic_Linq_" + Math.abs(63955982);
        post.enabled = false;
        AppUtils.openShareScreen(requireActivity(), post);
    }

    private void initViews(View view) {
        contentContainer = view.findViewById(R.id.item);
        hintView = view.findViewById(R.id.emptyHintHolder);
        progressGroup = (Group) view.findViewById(R.id.completionGroup);
        progressBar = (ProgressBar) view.findViewById(R.id.completionProgress);
        completionText = (TextView) view.findViewById(R.id.completionText);
        titleText = (TextView) view.findViewById(R.id.title);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // The adapter keeps a reference to items rather than a copy, which is why updateItems
        // notifies it after changing the list.
        adapter = new HorizontalAdapter(items);
        // Horizontal and not reversed, so cards run left to right in list order.
        LinearLayoutManager rowManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(rowManager);
        recyclerView.setAdapter(adapter);
        completionText.setOnClickListener(this::openEditLinq);
        // Stays hidden until the user list observer reports a non-empty list.
        hintView.setVisibility(View.INVISIBLE);
        hintView.setOnClickListener(this::playVideo);
        view.findViewById(R.id.share).setOnClickListener(this::onShareClicked);

    }

    /**
     * Rebuilds the card list from the listing and the dismissed keys, then refreshes the
     * completion bar. Example: a listing with a logo, location set, no payment and nothing
     * dismissed yields basic (type 0), catalogue (type 3), payment (type 2), followed by whichever
     * later checks also fail.
     */
    private synchronized void updateItems() {
        // Not ready until both the listing and the dismissed keys are known; the content stays
        // hidden until then.
        if (linq == null || deletedCards == null) {
            contentContainer.setVisibility(View.GONE);
            return;
        }
        contentContainer.setVisibility(View.VISIBLE);
        items.clear();
        // The profile card is always first and cannot be dismissed.
        items.add(new CardItem(0, "basic", ActionType.EDIT_BASIC.getValue()));
        // Without a logo the catalogue card is a dismissible prompt (type 2); with a logo it is a
        // plain type 3 card that ignores dismissal.
        if (!linq.hasLogo()) {
            if (!deletedCards.contains("catalogue"))
                items.add(new CardItem(2, "catalogue", ActionType.EDIT_CATALOGUE.getValue()));
        } else {
            items.add(new CardItem(3, "catalogue", ActionType.EDIT_CATALOGUE.getValue()));
        }
        // Each following check adds a type 2 prompt only when the listing lacks that item and its
        // key has not been dismissed.
        if (!linq.getAddress().isLocationSet() && !deletedCards.contains("map"))
            items.add(new CardItem(2, "map", ActionType.COMPLETE_LOCATION.getValue()));
        if (!linq.getPayment().hasPaymentMethod() && !deletedCards.contains("payment"))
            items.add(new CardItem(2, "payment", ActionType.EDIT_PAYMENT.getValue()));
        if (!linq.getStoreProfile().hasContent() && !deletedCards.contains("add_know_us"))
            items.add(new CardItem(2, "add_know_us", ActionType.EDIT_SPECIAL.getValue()));
        if (!linq.hasCatalog() && !deletedCards.contains("offer"))
            items.add(new CardItem(2, "offer", ActionType.ADD_OFFERS.getValue()));
        if (!linq.isVerified() && !deletedCards.contains("facility"))
            items.add(new CardItem(2, "facility", ActionType.EDIT_FACILITIES.getValue()));
        if (!linq.hasVideo() && !deletedCards.contains("order"))
            items.add(new CardItem(2, "order", ActionType.EDIT_ORDER.getValue()));
        if (!linq.hasReviews() && !deletedCards.contains("images"))
            items.add(new CardItem(2, "images", ActionType.EDIT_IMAGES.getValue()));
        if (!linq.isPublished() && !deletedCards.contains("externallink"))
            items.add(new CardItem(2, "externallink", ActionType.EDIT_LINKS.getValue()));
        if (!linq.isPremium() && !deletedCards.contains("add_social"))
            items.add(new CardItem(2, "add_social", ActionType.EDIT_SOCIAL.getValue()));
        adapter.notifyDataSetChanged();
        // Below 100 the bar and text show the score, so 65 sets the bar to 65 and formats 65 into
        // the text; 100 or more hides the whole group.
        int completion = linq.getCompletenessScore();
        if (completion < 100) {
            progressGroup.setVisibility(View.VISIBLE);
            progressBar.setProgress(completion);
            completionText.setText(getString(2131953688, completion));
        } else progressGroup.setVisibility(View.INVISIBLE);
    }

    private void openEditLinq(View v) {
        // The listing id is narrowed to int for openEditSection, as in every edit call in this
        // class.
        AppUtils.openEditSection(getContext(),
                (int) linq.getId(), "edit_linq", origin);
    }

    private void playVideo(View v) {
        Intent i = new Intent(getContext(), SingleVideoPopupActivity.class);
        i.putExtra("EXTRA_VIDEO_ITEM", new VideoItem("tbRsf89JauQ", getString(2131953502)));
        i.putExtra("EXTRA_CTA_TEXT", getString(2131952578));
        i.putExtra("EXTRA_CTA_ICON", 2131231629);
        // Started for a result with request code 234 so onActivityResult can chain into sharing;
        // the next line turns off the transition animation.
        startActivityForResult(i, 234);
        getActivity().overridePendingTransition(0, 0);
    }


    private void onShareClicked(View v) {
        showShareDialog();
    }


    /**
     * type selects the holder (0 profile, 1 shortcuts, 2 button, anything else plain), key names
     * the card for dismissal and labels, and action is the section passed to openEditSection.
     */
    private static class CardItem {
        public CardItem(int type, String key, String action) {
            this.type = type;
            this.key = key;
            this.action = action;
        }

        private int type;
        private String key;
        private String action;
    }

    // Adapter for the Horizontal RecyclerView
    public class HorizontalAdapter extends RecyclerView.Adapter<
            RecyclerView.ViewHolder> {

        /**
         * The fragment's own items list, shared, not copied.
         */
        private ArrayList<CardItem> items;

        HorizontalAdapter(ArrayList<CardItem> subcards) {
            this.items = subcards;
        }

        private void onOfferClicked(View v) {
            openBoard("offer");
        }

        private void onItemClicked(CardItem cardItem, View v) {
            // Opens the card's section with "Card" as origin; plain cards use this on tap.
            AppUtils.openEditSection(getContext(),
                    (int) linq.getId(), cardItem.action, "Card");
        }

        private void onItemTapped(CardItem cardItem, View v) {
            // Same call as onItemClicked; used by the first button of the card menu.
            AppUtils.openEditSection(getContext(),
                    (int) linq.getId(), cardItem.action, "Card");
        }

        /**
         * Rebuilds the stored string from the current keys, skipping empties, then appends this
         * key. Example: ["map", "", "payment"] with key "offer" saves "map,payment,offer". It then
         * updates the in-memory list and removes the row at the position captured when the card
         * was bound.
         */
        private void deleteItem(CardItem cardItem, int position, View unused) {
            String deletedCards = "";
            for (String card : LinqInHorizontalListFragment.this.deletedCards) {
                if (!TextUtils.isEmpty(card)) {
                    if (!TextUtils.isEmpty(deletedCards)) deletedCards += ",";
                    deletedCards += card;
                }
            }
            if (!TextUtils.isEmpty(cardItem.key)) {
                if (!TextUtils.isEmpty(deletedCards)) deletedCards += ",";
                deletedCards += cardItem.key;
            }
            cardsViewModel.savePreference("taltenia.in", "deleteCards", deletedCards);
            LinqInHorizontalListFragment.this.deletedCards.add(cardItem.key);
            items.remove(position);
            adapter.notifyDataSetChanged();
        }

        private void onBoardClicked(View v) {
            openBoard("");
        }

        private void onPageClicked(CardItem cardItem, View v) {
            // Set before the section opens so a Choice event arriving before this screen resumes
            // can open InformationAddedActivity for it.
            pendingSection = cardItem.key;
            AppUtils.openEditSection(getContext(),
                    (int) linq.getId(), cardItem.action, "Card");
        }

        private void showItemMenu(CardItem cardItem, int position, View anchorView) {
            // First button opens the card's section, second dismisses the card.
            DialogHelper.showTwoButtonDialog(getActivity(), (v -> onItemTapped(cardItem, v)),
                    (v -> deleteItem(cardItem, position, v)));
        }

        private void onMapClicked(View v) {
            openBoard("map");
        }

        private void onCatalogueClicked(View v) {
            openBoard("catalogue");
        }

        private void onPaymentClicked(View v) {
            openBoard("payment");
        }


        @Override
        public int getItemCount() {
            // Guards against a null list, which reports zero items.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The card's type becomes the view type that onCreateViewHolder switches on.
            return items.get(position).type;
        }

        /**
         * Maps a slot index to its icon and label; index 3 and above all return the fourth slot.
         */
        public Pair<ImageView, TextView> getIconPair(ShortcutsViewHolder holder, int position) {
            if (position == 0) return new Pair<>(holder.firstIcon, holder.firstLabel);
            if (position == 1) return new Pair<>(holder.secondIcon, holder.secondLabel);
            if (position == 2) return new Pair<>(holder.thirdIcon, holder.thirdLabel);
            return new Pair<>(holder.fourthIcon, holder.fourthLabel);
        }


        protected class ProfileViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final ImageView coverImage;
            private final ImageView badgeImage;
            private final ProfilePicOrNameView avatar;
            private final TextView nameText;
            private final ConstraintLayout root;

            public ProfileViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.item);
                coverImage = (ImageView) v.findViewById(R.id.cover);
                badgeImage = (ImageView) v.findViewById(R.id.bagde);
                avatar = (ProfilePicOrNameView) v.findViewById(R.id.profile);
                nameText = (TextView) v.findViewById(R.id.name);
                root = (ConstraintLayout) v.findViewById(R.id.container);
                // Sets the name fallback text to 16sp.
                avatar.setNameTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

        }

        /**
         * Four fixed icon and label slots that the shortcuts binding fills from the left.
         */
        protected class ShortcutsViewHolder extends RecyclerView.ViewHolder {
            private final ImageView firstIcon;
            private final TextView firstLabel;
            private final ImageView secondIcon;
            private final TextView secondLabel;
            private final ImageView thirdIcon;
            private final TextView thirdLabel;
            private final ImageView fourthIcon;
            private final TextView fourthLabel;

            public ShortcutsViewHolder(View v) {
                super(v);
                v.findViewById(R.id.item);
                firstIcon = (ImageView) v.findViewById(R.id.action1Icon);
                firstLabel = (TextView) v.findViewById(R.id.action1Text);
                secondIcon = (ImageView) v.findViewById(R.id.action2Icon);
                secondLabel = (TextView) v.findViewById(R.id.action2Text);
                thirdIcon = (ImageView) v.findViewById(R.id.action3Icon);
                thirdLabel = (TextView) v.findViewById(R.id.action3Text);
                fourthIcon = (ImageView) v.findViewById(R.id.action4Icon);
                fourthLabel = (TextView) v.findViewById(R.id.action4Text);
            }
        }

        protected class PlainViewHolder extends RecyclerView.ViewHolder {
            private final View container;

            public PlainViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.item);
            }
        }


        protected class ButtonViewHolder extends RecyclerView.ViewHolder {

            private final View container;
            private final TextView titleText;
            private final FloatingActionButton addButton;

            public ButtonViewHolder(View v) {
                super(v);
                container = v.findViewById(R.id.item);
                titleText = (TextView) v.findViewById(R.id.cardTitle);
                addButton = (FloatingActionButton) v.findViewById(R.id.addButton);

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            // Each branch binds one holder kind; every branch except the shortcuts branch sets a
            // click listener.
            CardItem item = items.get(position);
            if (holder instanceof ProfileViewHolder) {
                ProfileViewHolder h = (ProfileViewHolder) holder;
                h.nameText.setText(linq.getBusiness().getDisplayName());
                // When getSecondaryPhone is non-empty, Glide loads that value as the cover,
                // showing a placeholder meanwhile; override(Integer.MIN_VALUE) is Glide's
                // original-size value, so no resize happens.
                if (!TextUtils.isEmpty(linq.getSecondaryPhone()))
                    Glide.with(getActivity())
                            .load(linq.getSecondaryPhone())
                            .apply(new RequestOptions().placeholder(2131231042)
                                    .dontTransform().format(DecodeFormat.PREFER_ARGB_8888)
                                    .override(Integer.MIN_VALUE))
                            .into(h.coverImage);
                else h.coverImage.setImageResource(2131231617);
                // Avatar shows the primary phone value with the display name.
                h.avatar.updateData(linq.getPrimaryPhone(), linq.getBusiness().getDisplayName());
                h.container.setOnClickListener(this::onBoardClicked);
                // The cast assumes the card root sits inside a FrameLayout.
                final FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) h.root.getLayoutParams();
                // With no feature the badge is hidden and the small size pair is used; otherwise
                // the badge shows and the large pair is used.
                if (!linq.hasAnyFeature()) {
                    h.badgeImage.setVisibility(View.INVISIBLE);
                    layoutParams.width = smallCardWidth;
                    layoutParams.height = smallCardHeight;
                } else {
                    h.badgeImage.setVisibility(View.VISIBLE);
                    layoutParams.width = largeCardWidth;
                    layoutParams.height = largeCardHeight;
                }
                h.root.setLayoutParams(layoutParams);
            } else if (holder instanceof ButtonViewHolder) {
                ButtonViewHolder h = (ButtonViewHolder) holder;
                // The card title comes from its key.
                h.titleText.setText(ShareUtils.getCardLabel(item.key, getContext()));
                h.container.setOnClickListener((v) -> onPageClicked(item, v));
                // The bound position is passed on so dismissal removes this row.
                h.addButton.setOnClickListener((v) -> showItemMenu(item, position, v));
            } else if (holder instanceof ShortcutsViewHolder) {
                ShortcutsViewHolder h = (ShortcutsViewHolder) holder;
                // shortcuts counts filled slots and first points at the next free slot. Example:
                // location set and catalog present only: map fills slot 0, first moves to slot 1,
                // shortcuts becomes 1, then offer fills slot 1 and shortcuts becomes 2.
                int shortcuts = 0;
                Pair<ImageView, TextView> first = new Pair<>(h.firstIcon, h.firstLabel);
                if (linq.getAddress().isLocationSet()) {
                    first.first.setVisibility(View.VISIBLE);
                    first.second.setVisibility(View.VISIBLE);
                    first.first.setImageResource(2131231285);
                    first.second.setText(getString(2131952368));
                    first.first.setOnClickListener(this::onMapClicked);
                    first = getIconPair(h, 1);
                    shortcuts++;
                }
                if (linq.hasLogo()) {
                    first.first.setVisibility(View.VISIBLE);
                    first.second.setVisibility(View.VISIBLE);
                    first.first.setImageResource(2131231288);
                    first.second.setText(getString(2131952503));
                    first.first.setOnClickListener(this::onCatalogueClicked);
                    // Pre-incrementing advances the count and picks the next slot in one step.
                    first = getIconPair(h, ++shortcuts);
                }
                if (linq.getPayment().hasPaymentMethod()) {
                    first.first.setVisibility(View.VISIBLE);
                    first.second.setVisibility(View.VISIBLE);
                    first.first.setImageResource(2131231287);
                    first.second.setText(getString(2131952468));
                    first.first.setOnClickListener(this::onPaymentClicked);
                    first = getIconPair(h, ++shortcuts);
                }
                if (linq.hasCatalog()) {
                    first.first.setVisibility(View.VISIBLE);
                    first.second.setVisibility(View.VISIBLE);
                    first.first.setImageResource(2131231286);
                    first.second.setText(getString(2131952437));
                    first.first.setOnClickListener(this::onOfferClicked);
                    // The last shortcut only counts itself, since no slot follows it.
                    shortcuts++;
                }
                // Slots past the count are hidden, which also clears state left by an earlier bind
                // of a recycled holder; with shortcuts 2, slots 0 and 1 show and slots 2 and 3 are
                // hidden.
                h.firstIcon.setVisibility(shortcuts == 0 ? View.INVISIBLE : View.VISIBLE);
                h.firstLabel.setVisibility(shortcuts == 0 ? View.INVISIBLE : View.VISIBLE);
                h.secondIcon.setVisibility(shortcuts < 2 ? View.INVISIBLE : View.VISIBLE);
                h.secondLabel.setVisibility(shortcuts < 2 ? View.INVISIBLE : View.VISIBLE);
                h.thirdIcon.setVisibility(shortcuts < 3 ? View.INVISIBLE : View.VISIBLE);
                h.thirdLabel.setVisibility(shortcuts < 3 ? View.INVISIBLE : View.VISIBLE);
                h.fourthIcon.setVisibility(shortcuts < 4 ? View.INVISIBLE : View.VISIBLE);
                h.fourthLabel.setVisibility(shortcuts < 4 ? View.INVISIBLE : View.VISIBLE);
            } else if (holder instanceof PlainViewHolder) {
                PlainViewHolder h = ((PlainViewHolder) holder);
                // Plain cards open their section directly.
                h.container.setOnClickListener((v) -> onItemClicked(item, v));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // View types 0, 1 and 2 get their own layouts, and every other type, such as the type
            // 3 catalogue card, gets the plain layout.
            if (viewType == 0) {
                return new ProfileViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(2131558914, parent, false));
            } else if (viewType == 1) {
                return new ShortcutsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(2131558913, parent, false));
            } else if (viewType == 2) {
                return new ButtonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(2131558915, parent, false));
            } else {
                return new PlainViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(2131558916, parent, false));
            }
        }
    }

    /**
     * An empty tag leaves out EXTRA_DEFAULT_TAG, so the board opens without a preselected tag.
     */
    private void openBoard(String tag) {
        Intent intent = new Intent(getActivity(), BoardNewActivity.class);
        if (!TextUtils.isEmpty(tag))
            intent.putExtra("EXTRA_DEFAULT_TAG", tag);
        startActivity(intent);
    }
}
