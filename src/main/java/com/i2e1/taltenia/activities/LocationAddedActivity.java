/*
 * Shows a four-card, swipeable stack built from the current listing (ShopInfo) and the brand
 * preferences, with every string taken from a context localized to the chosen display language.
 * onCreate resolves the language and listing, then calls initViews. initViews posts
 * onViewMeasured, which attaches the adapter and starts a timed chain: fadeInOverlay, then
 * scheduleCardsAnimation, then fadeInCards. Only at the end of that chain are swipes enabled and
 * auto-advance started. After that, cardStackListener reschedules an automatic swipe each time a
 * card appears, until the last card shows the action group. The info button opens a language
 * dialog chain that relaunches the activity in a fresh task with the toggled language.
 */
package com.i2e1.taltenia.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.LanguageSetting;
import com.taltenia.fragments.ShareBottomSheetFragment;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.ListingUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;
import com.i2e1.taltenia.widget.stackview.CardStackLayoutManager;
import com.i2e1.taltenia.widget.stackview.CardStackView;
import com.i2e1.taltenia.widget.stackview.CardStackListener;
import com.i2e1.taltenia.widget.stackview.StackAnimation;
import com.i2e1.taltenia.widget.stackview.StackFrom;
import com.i2e1.taltenia.widget.stackview.SwipeMode;

import app.database.LocalDataStore;
import account.BaseResponse;
import account.ListingDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * State here is shared between three parts: the card stack listener, the adapter's bind code and
 * the fade-in animation chain. The flags animationReady and isLastCard decide whether an automatic
 * swipe may be scheduled.
 */
public class LocationAddedActivity extends BaseActivity {

    private CardStackView cardStackView;
    private CardStackLayoutManager layoutManager;
    private CardAdapter adapter;

    private int currentPosition;

    /**
     * Posts and cancels autoAdvanceTask. The fade-in delays use their own new Handler instances
     * instead, so onDestroy does not remove them; each step of that chain checks isFinishing
     * instead.
     */
    private Handler handler;

    /**
     * Set once the card at index getItemCount() - 1 appears. From then on, startAutoAdvance posts
     * nothing more.
     */
    private boolean isLastCard = false;
    /**
     * Stays false until the card fade-in ends. Until then no automatic swipe is posted, and
     * onCardAppeared leaves the greeting visibility alone.
     */
    private boolean animationReady = false;
    private View moreButton;

    /**
     * Taken from the "display_language" extra, or from the device locale when that extra is empty.
     * Both restart paths replace it with AppUtils.toggleLanguage before relaunching.
     */
    private String displayLanguage = "";
    private String originalLanguage = "";
    private String pageLanguage = "";

    /**
     * Context localized to displayLanguage. It is built in onCreate before initViews, which reads
     * every label from it, and it is also the Glide context for the cover photo.
     */
    private Context themedContext = null;

    private View overlayView;
    private TextView greetingText;
    private View closeButton;
    private View infoButton;
    private TextView headerText;
    private TextView firstLabel;
    private TextView secondLabel;
    private TextView thirdLabel;
    private TextView fourthLabel;
    private View editLinqButton;
    private TextView skipButton;
    private Group cardGroup;
    /**
     * Resolved in onCreate from the EXTRA_LINQ_ID lookup, falling back to
     * AppUtils.getLatestActiveListing(). The profile card, the hours card and the edit button all
     * dereference it.
     */
    private ShopInfo linq;

    /**
     * Starts at the onboarding_card_height dimension. onViewMeasured may raise it to the measured
     * container height; it is then applied to the hours and info cards.
     */
    public int cardHeight;
    private View cardContainer;

    /**
     * Only reassigned when a swipe is actually posted. Calls blocked by animationReady or
     * isLastCard therefore keep the 4000 ms value for the first real swipe.
     */
    private int autoDelayMillis = 4000;

    /**
     * Logs every fragment attached to this activity, such as the share bottom sheet opened by
     * onMoreClicked.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
    }

    /**
     * Order matters here: the language must be resolved and themedContext built before initViews,
     * because initViews reads strings through themedContext.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_added);
        cardHeight = getResources().getDimensionPixelSize(R.dimen.onboarding_card_height);
        getResources().getDimensionPixelSize(R.dimen.card_top_margin);
        getResources().getDimensionPixelSize(R.dimen.card_bottom_margin);
        new BoldTagHandler();

        // The extra is read only when the intent carries extras and has this key. A present but
        // empty or null value is handled by the check below.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().hasExtra("display_language")) {
            displayLanguage = getIntent().getExtras().getString("display_language");
        }

        if (TextUtils.isEmpty(displayLanguage)) {
            displayLanguage = DeviceLocale.getLanguageCode();
        }

        // Both copies start equal to the resolved language and are not changed by the toggles,
        // which only rewrite displayLanguage before relaunching.
        originalLanguage = displayLanguage;
        pageLanguage = displayLanguage;

        // getLongExtra yields 0 when the value is missing or not a long. A lookup that returns
        // null falls through to the latest active listing below.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_LINQ_ID")) {
            long listingId = getIntent().getLongExtra("EXTRA_LINQ_ID", 0);
            linq = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(listingId);
        }

        if (linq == null) {
            linq = AppUtils.getLatestActiveListing();
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHOULD_ANIMATE")) {
            getIntent().getBooleanExtra("EXTRA_SHOULD_ANIMATE", true);
        }

        // Only languageCode is set; LocaleHelper.applyLocale returns the context later used for
        // every label.
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = displayLanguage;
        themedContext = LocaleHelper.applyLocale(this, languageSetting);
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "On Boarding");
        // Created on the thread running onCreate, so autoAdvanceTask runs on the main thread,
        // where touching the card stack is allowed.
        this.handler = new Handler();
        initViews();
    }


    /**
     * Called on every card appearance and once at the end of fadeInCards. It posts at most one
     * delayed swipe per call, and nothing before the fade-in ends or once the last card has
     * appeared.
     */
    private void startAutoAdvance() {
        Logger.log("fatal", "startAnimation");
        if (animationReady && !isLastCard) {
            handler.postDelayed(autoAdvanceTask, autoDelayMillis);
            // the first card stays longer, later cards advance faster
            autoDelayMillis = 1500;
        }
    }

    /**
     * Swiping the top card makes the next card appear. onCardAppeared then calls startAutoAdvance
     * again, so the stack keeps advancing one card per delay until the last card.
     */
    private Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            cardStackView.swipe();
        }
    };

    /**
     * Drops any pending automatic swipe so it cannot run against the views of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(autoAdvanceTask);
        }
    }

    /**
     * Binds the views, configures the stack and sets the localized labels. The adapter is not
     * attached here but in onViewMeasured, once the card container has a measured height.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        infoButton = findViewById(R.id.back_button);
        headerText = findViewById(R.id.popup_header);
        firstLabel = findViewById(R.id.text1);
        secondLabel = findViewById(R.id.text2);
        thirdLabel = findViewById(R.id.text3);
        fourthLabel = findViewById(R.id.addListingBtnText);
        closeButton.setOnClickListener(view -> onCloseClicked(view));
        infoButton.setOnClickListener(view -> onInfoClicked(view));
        cardStackView = findViewById(R.id.recyclerView);
        greetingText = findViewById(R.id.greeting_text);
        overlayView = findViewById(R.id.overlay);
        moreButton = findViewById(R.id.moreBtn);
        editLinqButton = findViewById(R.id.editLinqButton);
        skipButton = findViewById(R.id.skipButton);
        cardGroup = findViewById(R.id.group);
        cardContainer = findViewById(R.id.item_root);
        adapter = new CardAdapter();

        // Shows four stacked cards offset to the right; a drag past 0.3 of the swipe distance
        // completes a swipe. Both scroll directions start disabled. fadeInCards enables horizontal
        // swiping only, so cards cannot be dragged during the intro animation and never
        // vertically.
        layoutManager = new CardStackLayoutManager(this, cardStackListener);
        layoutManager.setStackFrom(StackFrom.Right);
        layoutManager.setVisibleCount(4);
        layoutManager.setTranslationInterval(4f);
        layoutManager.setScaleInterval(0.95f);
        layoutManager.setSwipeThreshold(0.3f);
        layoutManager.setMaxDegree(60.0f);
        layoutManager.setStackAnimation(StackAnimation.DEFAULT);
        layoutManager.setSwipeMode(SwipeMode.AutomaticAndManual);
        layoutManager.setOverlayInterpolator(new LinearInterpolator());
        layoutManager.setCanScrollHorizontal(false);
        layoutManager.setCanScrollVertical(false);
        cardStackView.setLayoutManager(layoutManager);
        cardStackView.setItemAnimator(new DefaultItemAnimator());
        cardStackView.setNestedScrollingEnabled(false);

        headerText.setText(themedContext.getString(R.string.onboarding_60_linq_is_created));
        firstLabel.setText(themedContext.getString(R.string.onboarding_66_add_location));
        secondLabel.setText(themedContext.getString(R.string.onboarding_67_add_photos_and_details));
        thirdLabel.setText(themedContext.getString(R.string.onboarding_58_add_fun_cards));
        fourthLabel.setText(themedContext.getString(R.string.onboarding_17_add_your_services));

        skipButton.setText(themedContext.getString(R.string.onboarding_44_skip));
        // The greeting resource takes the brand display name as its format argument. The result is
        // parsed as compact HTML so inline tags in the translation render.
        greetingText.setText(HtmlCompat.fromHtml(themedContext.getString(R.string.onboarding_59_helloname,
                AppController.getBrandPrefs().getDisplayName()), HtmlCompat.FROM_HTML_MODE_COMPACT));

        // The runnable runs after the layout pass, when cardContainer.getMeasuredHeight() holds a
        // real value.
        cardContainer.post(() -> onViewMeasured());
        moreButton.setOnClickListener(view -> onMoreClicked(view));
        editLinqButton.setOnClickListener(view -> onEditClicked(view));
        skipButton.setOnClickListener(view -> onSkipClicked(view));
    }

    /**
     * Per-page language switch. It toggles the code, records it with LocaleHelper under the "Page"
     * scope and relaunches with the new code as an extra. CLEAR_TASK with NEW_TASK replaces this
     * instance, and overridePendingTransition(0, 0) makes the swap instant.
     */
    private void restartActivity() {
        displayLanguage = AppUtils.toggleLanguage(displayLanguage);
        LocaleHelper.postLanguageSetting("PostLoginOnBoarding", displayLanguage, "Page");
        Intent intent = new Intent(this, LocationAddedActivity.class);
        intent.putExtra("display_language", displayLanguage);
        intent.putExtra("EXTRA_SHOULD_ANIMATE", false);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(0, 0);
    }

    /**
     * App-wide language switch through LocaleHelper.changeLanguage with the "App" scope. The
     * relaunch carries no "display_language" extra, so the new instance resolves its language
     * through the empty-value fallback in onCreate.
     */
    private void restartActivityWithLanguage() {
        displayLanguage = AppUtils.toggleLanguage(displayLanguage);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = displayLanguage;
        LocaleHelper.changeLanguage(this, languageSetting, "PostLoginOnBoarding", "App");
        Intent intent = new Intent(this, LocationAddedActivity.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(0, 0);
    }

    /**
     * Opens the first language dialog. Its "next" button leads to the confirmation dialog.
     */
    private void onInfoClicked(View view) {
        showLanguageDialog(displayLanguage);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Takes the larger of the configured and measured heights. For example, a 900 px dimension and
     * a 1020 px container give 1020, while a container measured as 0 leaves 900. Attaching the
     * adapter here means cards are bound with the final height; the intro animation then starts.
     */
    private void onViewMeasured() {
        int height = cardContainer.getMeasuredHeight();
        cardHeight = Math.max(cardHeight, height);


        cardStackView.setAdapter(adapter);
        scheduleHeaderAnimation();
    }

    /**
     * Builds fixed chat-head data and shows the share bottom sheet; dismissing the sheet finishes
     * this activity. Tapping the info card reaches here as well, through onCardClicked.
     */
    private void onMoreClicked(View view) {
        ChatHeadData chatHeadData = new ChatHeadData();
        chatHeadData.settings = null;
        chatHeadData.label = null;
        chatHeadData.message = "map";
        chatHeadData.chatHeadName = "EditOutlet";
        chatHeadData.subtitle = "Board";
        ShareBottomSheetFragment shareBottomSheetFragment = new ShareBottomSheetFragment(chatHeadData);
        shareBottomSheetFragment.setDismissListener(this::finish);
        shareBottomSheetFragment.show(getSupportFragmentManager(), shareBottomSheetFragment.getTag());
    }

    /**
     * The listing id is sent as a String extra, and linq must be non-null. Finishing right away
     * means back from the editor does not return to this screen.
     */
    private void onEditClicked(View view) {
        Intent intent = new Intent(this, EditLinqActivity.class);
        intent.putExtra("EXTRA_ORIGIN", "ORIGIN_LINQ_DETAIL");
        intent.putExtra("EXTRA_LISTING_ID", "" + linq.getListingId());
        startActivity(intent);
        finish();
    }


    private void onSkipClicked(View view) {
        finish();

    }

    /**
     * Each position is its own view type because getItemViewType returns the position. Position 0
     * and position 2 both inflate the hours card, position 1 the profile card, and position 3 the
     * info card.
     */
    public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return ITEM_COUNT;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ProfileViewHolder) {
                ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
                // In a ConstraintLayout a bias of 0.5 centres the card; 0.55 places it slightly
                // below centre.
                ConstraintLayout.LayoutParams cardParam = (ConstraintLayout.LayoutParams) profileHolder.cardView.getLayoutParams();
                cardParam.verticalBias = 0.55f;
                profileHolder.cardView.setLayoutParams(cardParam);
                LanguageSetting languageSetting = new LanguageSetting();
                languageSetting.languageCode = originalLanguage;
                profileHolder.handleText.setText("~ " + AppController.getBrandPrefs().getHandle());
                profileHolder.nameText.setText(AppController.getBrandPrefs().getDisplayName());

                // INVISIBLE rather than GONE keeps the subtitle's space, so the rest of the card
                // keeps the same position whether or not a subtitle exists.
                if (TextUtils.isEmpty(AppController.getBrandPrefs().getSubtitle())) {
                    profileHolder.subtitleContainer.setVisibility(View.INVISIBLE);
                } else {
                    profileHolder.subtitleContainer.setVisibility(View.VISIBLE);
                    profileHolder.subtitleText.setText(AppController.getBrandPrefs().getSubtitle());
                }

                // A saturation of 0 turns the drawable grey. It filters whatever drawable the
                // photo view holds at this moment, before the cover load below sets an image.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                if (profileHolder.photoView.getDrawable() != null) {
                    profileHolder.photoView.getDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
                }

                if (profileHolder.photoView.getDrawable() != null) {
                    profileHolder.photoView.getDrawable().setColorFilter(new ColorMatrixColorFilter(matrix));
                }

                // With an empty cover URL the placeholder is shown directly. Otherwise Glide shows
                // the placeholder until the image loads.
                String coverUrl = linq.getOwnerInfo().getCoverUrl();

                if (!TextUtils.isEmpty(coverUrl)) {
                    Glide.with(themedContext).load(coverUrl)
                            .apply(new RequestOptions().placeholder(R.drawable.ic_placeholder))
                            .into(profileHolder.photoView);
                } else {
                    profileHolder.photoView.setImageResource(R.drawable.ic_placeholder);
                }

                String ownerPic = linq.getOwnerInfo().getProfilePicUrl();

                // The brand-preference picture is used only when the listing owner has none and
                // the preference is non-empty. In every other case the avatar view receives the
                // owner picture, possibly empty, together with the display name.
                if (TextUtils.isEmpty(ownerPic) && !TextUtils.isEmpty(AppController.getBrandPrefs().getProfilePicUrl())) {
                    profileHolder.avatarView.setImageUri(Uri.parse(AppController.getBrandPrefs().getProfilePicUrl()));
                } else {
                    profileHolder.avatarView.updateData(ownerPic, AppController.getBrandPrefs().getDisplayName());
                }
                profileHolder.ownerNameText.setText(AppController.getAppPreferences().getOwnerName());
                // Shows the owner block and hides the status icon only when the brand's linq name
                // equals the stored owner name. Otherwise both keep their layout defaults, which
                // holds because this holder is never rebound for another position.
                if (AppController.getBrandPrefs().getLinqName().equals(AppController.getAppPreferences().getOwnerName())) {
                    profileHolder.ownerContainer.setVisibility(View.VISIBLE);
                    profileHolder.statusIcon.setVisibility(View.GONE);
                    profileHolder.linqNameText.setText(AppController.getBrandPrefs().getLinqName());
                }
            } else if (holder instanceof HoursViewHolder) {
                LanguageSetting languageSetting = new LanguageSetting();
                languageSetting.languageCode = pageLanguage;
                HoursViewHolder hoursViewHolder = (HoursViewHolder) holder;
                FrameLayout.LayoutParams cardParam = (FrameLayout.LayoutParams) hoursViewHolder.rootView.getLayoutParams();
                cardParam.height = cardHeight;
                hoursViewHolder.rootView.setLayoutParams(cardParam);
                // Address text is built in order of preference. First the listing's address JSON,
                // where each optString falls back to the listing's own field when the key is
                // missing. If that yields nothing, the listing's address and city. Below this
                // block the listing is read without a null check, so this card needs linq to be
                // non-null.
                String address = "";
                String marketPlace = "";
                ShopInfo linq = LocationAddedActivity.this.linq;

                if (linq != null) {
                    BaseResponse data = ListingUtils.loadListingParam(LocationAddedActivity.this.linq.getListingId());

                    if (data instanceof ListingDetails) {
                        JSONObject addressInfo = ((ListingDetails) data).addressInfo;
                        if (addressInfo != null) {
                            // For example, JSON {"address":"12 Main St","pincode":"560001"} with a
                            // listing city of "Pune" gives "12 Main St, Pune, 560001". The city
                            // comes from the fallback because the key is absent.
                            if (!TextUtils.isEmpty(addressInfo.optString("address", LocationAddedActivity.this.linq.getAddress()))) {
                                address = addressInfo.optString("address", LocationAddedActivity.this.linq.getAddress());
                            }

                            if (!TextUtils.isEmpty(addressInfo.optString("city", LocationAddedActivity.this.linq.getCity()))) {
                                if (!TextUtils.isEmpty(address)) {
                                    address = address + ", ";
                                }
                                address = address + addressInfo.optString("city", LocationAddedActivity.this.linq.getCity());
                            }

                            // A pincode is appended only after some address or city text, so a
                            // lone pincode never becomes the address.
                            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(addressInfo.optString("pincode", ""))) {
                                if (!TextUtils.isEmpty(address)) {
                                    address = address + ", ";
                                }
                                address = address + addressInfo.optString("pincode", "");
                            }
                            marketPlace = addressInfo.optString("marketPlace", "");
                        }
                    }
                }

                // Used when the JSON path produced nothing, for example when no ListingDetails or
                // addressInfo was loaded. Address and city are joined with ", ", and either part
                // is skipped when empty.
                if (TextUtils.isEmpty(address)) {
                    if (!TextUtils.isEmpty(LocationAddedActivity.this.linq.getAddress())) {
                        address = LocationAddedActivity.this.linq.getAddress();
                    }

                    if (!TextUtils.isEmpty(LocationAddedActivity.this.linq.getCity())) {
                        if (!TextUtils.isEmpty(address)) {
                            address = address + ", ";
                        }
                        address = address + LocationAddedActivity.this.linq.getCity();
                    }
                }

                if (TextUtils.isEmpty(marketPlace)) {
                    marketPlace = LocationAddedActivity.this.linq.getMarketPlace();
                }

                hoursViewHolder.titleText.setText(HtmlCompat.fromHtml(themedContext.getString(R.string.onboarding_62_working_hours), HtmlCompat.FROM_HTML_MODE_COMPACT));
                hoursViewHolder.subtitleText.setText(HtmlCompat.fromHtml(themedContext.getString(R.string.onboarding_65_opening_hours_for_your_linq), HtmlCompat.FROM_HTML_MODE_COMPACT));
                hoursViewHolder.marketPlaceText.setText(marketPlace);
                hoursViewHolder.addressText.setText(address);

                // Converts 24-hour times to 12-hour ones in the default locale. For example,
                // "09:30" becomes "09:30 AM" and "18:00" becomes "06:00 PM".
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");

                // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7. The returned array is
                // read here as a status at index 0, an opening time at index 1 and a closing time
                // at index 2.
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                String[] operatingHours = linq.getOperatingHours(currentDay);

                String openingHours = "";

                // Only a "working" status, compared ignoring case, is formatted. A null array, any
                // other status or a ParseException leaves openingHours empty, and the card then
                // shows "Closed".
                if (operatingHours != null && "working".equalsIgnoreCase(operatingHours[0])) {
                    try {
                        String openingTime = "" + outputFormat.format(dateFormat.parse(operatingHours[1]));
                        String openingPrefix = openingTime + " - ";
                        openingHours = openingPrefix + outputFormat.format(dateFormat.parse(operatingHours[2]));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(openingHours)) {
                    hoursViewHolder.hoursText.setText(openingHours);
                } else {
                    hoursViewHolder.hoursText.setText("Closed");
                }
            } else if (holder instanceof InfoViewHolder) {
                LanguageSetting languageSetting = new LanguageSetting();
                languageSetting.languageCode = pageLanguage;
                InfoViewHolder infoViewHolder = (InfoViewHolder) holder;
                FrameLayout.LayoutParams cardParam = (FrameLayout.LayoutParams) infoViewHolder.rootView.getLayoutParams();
                cardParam.height = cardHeight;
                infoViewHolder.rootView.setLayoutParams(cardParam);
                infoViewHolder.titleText.setText(HtmlCompat.fromHtml(themedContext.getString(R.string.onboarding_49_posting_fun_cards),
                        HtmlCompat.FROM_HTML_MODE_COMPACT));
                // The custom BoldTagHandler handles tags in the description that fromHtml leaves
                // to a tag handler.
                infoViewHolder.bodyText.setText(HtmlCompat.fromHtml(themedContext.getString(R.string.onboarding_50_posting_fun_cards_description),
                        HtmlCompat.FROM_HTML_MODE_COMPACT, null, new BoldTagHandler()));
                infoViewHolder.rootView.setOnClickListener(view -> onCardClicked(view));
            }
        }

        /**
         * callOnClick runs moreButton's listener, so tapping the info card behaves like tapping
         * the more button and opens the share sheet.
         */
        private void onCardClicked(View view) {
            moreButton.callOnClick();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                holder = new HoursViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.working_hours_item, parent, false));
            } else if (viewType == 1) {
                holder = new ProfileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_item, parent, false));
            } else if (viewType == 2) {
                holder = new HoursViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.working_hours_item, parent, false));
            } else {
                holder = new InfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_onboarding_info, parent, false));
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Holder for the last card; onBindViewHolder sets its root height to cardHeight and binds
         * a click.
         */
        class InfoViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView titleText;
            public final TextView bodyText;

            InfoViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.item_root);
                titleText = itemView.findViewById(R.id.info_title);
                bodyText = itemView.findViewById(R.id.info_body);
            }
        }


        /**
         * Holder for the two hours cards. Its root height is forced to cardHeight during binding.
         */
        class HoursViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            private final TextView titleText;
            private final TextView subtitleText;
            private final TextView marketPlaceText;
            private final TextView addressText;
            private final TextView hoursText;

            HoursViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.item_root);
                titleText = itemView.findViewById(R.id.hours_title);
                subtitleText = itemView.findViewById(R.id.subtitle);
                marketPlaceText = itemView.findViewById(R.id.placename);
                addressText = itemView.findViewById(R.id.address);
                hoursText = itemView.findViewById(R.id.hours);
            }
        }

        /**
         * Holder for the profile card, whose vertical bias and texts are set in onBindViewHolder.
         */
        class ProfileViewHolder extends RecyclerView.ViewHolder {
            public final View cardView;
            public final TextView handleText;
            public final TextView nameText;
            public final ImageView photoView;
            public final ImageView statusIcon;
            final View subtitleContainer;
            final TextView subtitleText;
            final ProfilePicOrNameView avatarView;
            public final LinearLayout ownerContainer;
            public final TextView ownerNameText;
            public final TextView linqNameText;

            ProfileViewHolder(View view) {
                super(view);
                view.findViewById(R.id.item_container);
                cardView = view.findViewById(R.id.root);
                view.findViewById(R.id.item_root);
                handleText = view.findViewById(R.id.chathead_handle);
                nameText = view.findViewById(R.id.name_text);
                subtitleContainer = view.findViewById(R.id.subtitle_container);
                subtitleText = view.findViewById(R.id.subtitle_text);
                photoView = view.findViewById(R.id.photo_img);
                avatarView = view.findViewById(R.id.profile_view);
                ImageView userPhoto = view.findViewById(R.id.user_photo);
                statusIcon = view.findViewById(R.id.status_icon);
                ownerContainer = view.findViewById(R.id.owner_container);
                ownerNameText = view.findViewById(R.id.ownerNameTxt);
                linqNameText = view.findViewById(R.id.linqName);
            }
        }
    }

    /**
     * Receives card events from CardStackLayoutManager. Appearances drive the greeting and overlay
     * visibility, reveal the action group and reschedule auto-advance; a drag cancels the pending
     * swipe.
     */
    private CardStackListener cardStackListener = new CardStackListener() {
        @Override
        public void onCardAppeared(View view, int position) {
            Logger.log("StackView", "onCardAppeared : " + position);

            if (animationReady) {
                // Once the intro has finished, the greeting is shown over the two hours cards
                // (positions 0 and 2) and hidden over the others.
                if (position == 0 || position == 2) {
                    greetingText.setVisibility(View.VISIBLE);
                } else {
                    greetingText.setVisibility(View.GONE);
                }
            }

            // The overlay is hidden when position 1 appears and nothing shows it again during
            // swiping.
            if (position == 1) {
                overlayView.setVisibility(View.GONE);
            }

            // With ITEM_COUNT of 4 this is position 3. startAutoAdvance below then posts nothing,
            // so the stack stops on this card.
            if (position == layoutManager.getItemCount() - 1) {
                isLastCard = true;
                cardGroup.setVisibility(View.VISIBLE);
            }
            startAutoAdvance();
            currentPosition = position;
        }

        @Override
        public void onCardDragging(StackAnimation animation, float offset) {
            // A manual drag cancels the pending automatic swipe. Auto-advance resumes only when
            // another card appears and onCardAppeared schedules again.
            handler.removeCallbacks(autoAdvanceTask);
        }

        @Override
        public void onCardDisappeared(View view, int position) {
            Logger.log("cardStackListener", "onCardDisappeared : " + position);
        }

        @Override
        public void onCardRewound() {
        }

        @Override
        public void onCardSwiped(StackAnimation animation) {
        }

        @Override
        public void onCardCanceled() {
        }
    };

    /**
     * Card count returned by getItemCount, giving positions 0 to 3; onCreateViewHolder and the
     * listener's last-card check both depend on it.
     */
    private static int ITEM_COUNT = 4;

    /**
     * First step of the intro, started from onViewMeasured. Timeline: 500 ms wait, 400 ms overlay
     * fade, 1000 ms wait, then a 400 ms card fade. Swiping and auto-advance therefore start about
     * 2300 ms after measurement.
     */
    private void scheduleHeaderAnimation() {
        if (isFinishing()){
            return;
        }
        Logger.log("AnimationTiming", "runHeaderMessage : " + Calendar.getInstance().getTimeInMillis());
        new Handler().postDelayed(() -> fadeInOverlay(), 500);
    }

    /**
     * Called when the overlay fade ends; it waits 1000 ms before fading in the cards.
     */
    private void scheduleCardsAnimation() {
        if (isFinishing()){
            return;
        }
        new Handler().postDelayed(() -> fadeInCards(), 1000);
    }

    /**
     * Makes the overlay visible before animating its alpha from 0 to 1, so the fade is seen. The
     * end listener continues the chain only if the activity is not finishing.
     */
    private void fadeInOverlay() {
        if (isFinishing()){
            return;
        }
        overlayView.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishing()){
                    return;
                }
                scheduleCardsAnimation();
            }
        });
        animatorSet.playTogether(alphaAnimation);
        animatorSet.start();
    }

    /**
     * Fades the greeting and the card stack in together. Its end listener is the only place that
     * sets animationReady and enables horizontal swiping, so no card moves before this point.
     */
    private void fadeInCards() {
        if (isFinishing()){
            return;
        }
        greetingText.setVisibility(View.VISIBLE);
        cardStackView.setVisibility(View.VISIBLE);

        ObjectAnimator greetingTextAlpha = ObjectAnimator.ofFloat(greetingText, View.ALPHA, 0, 1.0f);
        ObjectAnimator cardAnimator = ObjectAnimator.ofFloat(cardStackView, View.ALPHA, 0, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishing()){
                    return;
                }
                infoButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                layoutManager.setCanScrollHorizontal(true);
                animationReady = true;
                // This is the first call that can post a swipe, so it uses the initial 4000 ms
                // delay.
                startAutoAdvance();
            }
        });
        animatorSet.playTogether(greetingTextAlpha, cardAnimator);
        animatorSet.start();
    }

    /**
     * Full-screen dialog. button2 relaunches with the toggled language for this page only, and
     * button3 opens the confirmation dialog; both close this dialog afterwards. The
     * currentLanguageCode argument is not read.
     */
    private void showLanguageDialog(String currentLanguageCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyTheme_AlertDialog);
        View dialogView = getLayoutInflater()
                .inflate(R.layout.onboarding_language_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();

        TextView titleView = dialogView.findViewById(R.id.title);
        TextView bodyView = dialogView.findViewById(R.id.body_text);
        TextView nextButton = dialogView.findViewById(R.id.button3);
        titleView.setText(themedContext.getString(R.string.onboarding_16_choose_your_language));
        bodyView.setText(themedContext.getString(R.string.onboarding_11_select_language_message));
        nextButton.setText(themedContext.getString(R.string.onboarding_12_next));
        dialogView.findViewById(R.id.close).setOnClickListener(v -> alertDialog.dismiss());
        dialogView.findViewById(R.id.button2).setOnClickListener(v -> onLanguageChangeRestart(alertDialog, v));
        dialogView.findViewById(R.id.button3).setOnClickListener(v -> onLanguageDialogNext(alertDialog, v));

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copies the current window attributes so only width and height change, stretching the
        // dialog to fill the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Starts the relaunch first, then dismisses the dialog of this instance, which is being
     * replaced.
     */
    private void onLanguageChangeRestart(AlertDialog alertDialog, View view) {
        restartActivity();
        alertDialog.dismiss();
    }

    private void onLanguageDialogNext(AlertDialog alertDialog, View view) {
        showConfirmDialog();
        alertDialog.dismiss();
    }

    /**
     * Second language dialog. Here button3 applies the toggled language app-wide, while the view
     * with id body_text acts as a button for the per-page switch.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyTheme_AlertDialog);
        View dialogView = getLayoutInflater()
                .inflate(R.layout.onboarding_language_confirm, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();

        TextView titleView = dialogView.findViewById(R.id.title);
        TextView bodyView = dialogView.findViewById(R.id.description);
        TextView nextButton = dialogView.findViewById(R.id.button3);
        TextView changeLanguageButton = dialogView.findViewById(R.id.body_text);
        titleView.setText(themedContext.getString(R.string.onboarding_13_change_language));
        bodyView.setText(themedContext.getString(R.string.onboarding_14_change_language_message));
        nextButton.setText(themedContext.getString(R.string.onboarding_61_yes_change_for_everyone));
        changeLanguageButton.setText(themedContext.getString(R.string.onboarding_10_change_language));
        dialogView.findViewById(R.id.close).setOnClickListener(v -> alertDialog.dismiss());
        dialogView.findViewById(R.id.button3).setOnClickListener(v -> onConfirmRestart(alertDialog, v));
        dialogView.findViewById(R.id.body_text).setOnClickListener(v -> onConfirmLanguageRestart(alertDialog, v));

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
    }

    /**
     * App-wide path: LocaleHelper.changeLanguage with the "App" scope, then a relaunch without a
     * language extra.
     */
    private void onConfirmRestart(AlertDialog alertDialog, View view) {
        restartActivityWithLanguage();
        alertDialog.dismiss();
    }

    /**
     * Per-page path, the same as button2 in the first dialog: it toggles the language and
     * relaunches with the new code as an extra.
     */
    private void onConfirmLanguageRestart(AlertDialog alertDialog, View view) {
        restartActivity();
        alertDialog.dismiss();
    }
}
