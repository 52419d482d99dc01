/*
 * Runs a two-card swipeable onboarding stack whose texts are all read from a context localized to
 * the chosen display language. onCreate picks the language from the "display_language" extra or
 * the device default and builds localizedContext, then initViews configures the
 * CardStackLayoutManager and posts setupAdapter. setupAdapter in turn posts focusFirstCard, which
 * starts the blinking action text. cardListener reacts as cards appear: it reschedules an 8-second
 * auto-advance that swipes only the first card, hides the header, reveals the continue and login
 * controls on the last card, and logs page loads. Continue and the language dialog's buttons go
 * through completeOnboarding and navigateNext to the main screen, sign-up or sign-in, while start
 * relaunches the activity in the other language. The pending auto-advance is cancelled on every
 * manual swipe, dialog, relaunch, pause and destroy.
 */
package com.i2e1.taltenia.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.TimerStub;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.OnboardingViewModel;
import com.i2e1.taltenia.widget.stackview.CardStackLayoutManager;
import com.i2e1.taltenia.widget.stackview.CardStackListener;
import com.i2e1.taltenia.widget.stackview.CardStackView;
import com.i2e1.taltenia.widget.stackview.StackAnimation;
import com.i2e1.taltenia.widget.stackview.StackFrom;
import com.i2e1.taltenia.widget.stackview.SwipeMode;
import com.i2e1.taltenia.widget.stackview.internal.SwipeStatus;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnBoardingActivityNew extends BaseActivity {

    /**
     * Time of the previous back press, null until the first one; onBackPressed compares it against
     * now minus two seconds.
     */
    private Calendar lastBackPressTime;
    /**
     * Static, so other code can read it without an instance; onCreate sets it true, and both
     * onDestroy and restartWithLanguage clear it.
     */
    public static boolean isOnboardingVisible = false;

    /**
     * Item count reported by the adapter; because the view type equals the position, position 0
     * gets the image layout and every later position gets the text layout.
     */
    private static int cardCount = 2;
    private Handler handler;
    private CardStackView cardStackView;
    private CardAdapter adapter;
    private CardStackLayoutManager layoutManager;
    /**
     * Gate read by startAutoAdvance; while false, that method only cancels and never reschedules.
     * setupAdapter sets it true.
     */
    private boolean autoScroll = true;
    /**
     * Position from the previous onCardAppeared call; starting at -1 lets the first appearance of
     * position 0 be logged.
     */
    private int lastIndex = -1;
    private String language = "";  // selected display language
    /**
     * Set in onCreate before initViews runs, since initViews and every card bind read their
     * strings through it rather than through the activity's own resources.
     */
    private Context localizedContext = null;
    private TextView titleText, subtitleText, bottomText, loginText;
    private CardView continueCard, startCard;
    /**
     * Passed as the tag handler to HtmlCompat.fromHtml for the card texts only; the header and
     * login texts are parsed without it.
     */
    private BoldTagHandler textFormatter = null;
    /**
     * Whether the image card's action text is shown; updateNextIndicator writes it and
     * onBindViewHolder reads it, so a rebind keeps the last state.
     */
    private boolean nextVisible = true;
    private OnboardingViewModel viewModel;

    /**
     * Supplies cardCount cards, picking the layout and holder by position and binding localized
     * HTML texts plus tap-to-swipe listeners.
     */
    public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /** Holder for the first card (with image). */
        class ImageCardHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final TextView titleText;
            public final TextView subtitleText;
            public final TextView actionText;
            public final ImageView iconImage;

            /**
             * Looks up the card views by id; root receives the click listener and focus requests,
             * and actionText is the view that blinks and is shown or hidden.
             */
            ImageCardHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(2131363429);
                itemView.findViewById(2131362163);
                titleText = itemView.findViewById(2131364120);
                subtitleText = itemView.findViewById(2131364123);
                actionText = itemView.findViewById(2131363983);
                iconImage = itemView.findViewById(2131362709);
            }
        }

        /**
         * Holder for the second card; it uses the same ids as the image card for root, title and
         * subtitle, but has no action text or icon.
         */
        class TextCardHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final TextView titleText;
            public final TextView subtitleText;

            TextCardHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(2131363429);
                itemView.findViewById(2131362163);
                titleText = itemView.findViewById(2131364120);
                subtitleText = itemView.findViewById(2131364123);
            }
        }


        /**
         * Returning the position makes each card its own view type; onCreateViewHolder treats 0 as
         * the image card and any other value as the text card.
         */
        @Override
        public int getItemViewType(int position) {
            return position; // 0 = image, 1 = text
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(2131558927, parent, false);
                return new ImageCardHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(2131558928, parent, false);
                return new TextCardHolder(v);
            }
        }

        /**
         * Chooses the branch by holder class rather than by position, and reads each string
         * through localizedContext so the texts follow the selected language.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImageCardHolder) {
                // ---- First card ----
                ImageCardHolder imgHolder = (ImageCardHolder) holder;
                imgHolder.root.setOnClickListener(this::onFirstCardClick);
                imgHolder.titleText.setText(
                        HtmlCompat.fromHtml(
                                localizedContext.getString(2131953197),
                                HtmlCompat.FROM_HTML_MODE_COMPACT,
                                null,
                                textFormatter
                        )
                );

                imgHolder.subtitleText.setText(
                        HtmlCompat.fromHtml(
                                localizedContext.getString(2131953198),
                                HtmlCompat.FROM_HTML_MODE_COMPACT,
                                null,
                                textFormatter
                        )
                );
                imgHolder.actionText.setText(
                        HtmlCompat.fromHtml(
                                localizedContext.getString(2131953690),
                                HtmlCompat.FROM_HTML_MODE_COMPACT,
                                null,
                                textFormatter
                        )
                );
                imgHolder.iconImage.setImageDrawable(AppUtils.getCompatDrawable(localizedContext, 2131230829));
                // Reapplies the last updateNextIndicator state, so a card rebound after a drag
                // keeps its action text hidden.
                imgHolder.actionText.setVisibility(nextVisible ? View.VISIBLE : View.GONE);
            } else if (holder instanceof TextCardHolder) {
                // ---- Second card ----
                TextCardHolder txtHolder = (TextCardHolder) holder;
                txtHolder.root.setOnClickListener(this::onSecondCardClick);
                txtHolder.titleText.setText(
                        HtmlCompat.fromHtml(
                                localizedContext.getString(2131953199),
                                HtmlCompat.FROM_HTML_MODE_COMPACT,
                                null,
                                textFormatter
                        )
                );
                txtHolder.subtitleText.setText(
                        HtmlCompat.fromHtml(
                                localizedContext.getString(2131953200),
                                HtmlCompat.FROM_HTML_MODE_COMPACT,
                                null,
                                textFormatter
                        )
                );
            }
        }

        /**
         * Swipes only while the stack is Idle, so taps during a running swipe are ignored; the
         * pending auto-advance is removed first so it can't add a second swipe.
         */
        private void onSecondCardClick(View v) {
            if (layoutManager.getSwipeStatus().phase == SwipeStatus.SwipePhase.Idle) {
                handler.removeCallbacks(autoAdvanceTask);
                cardStackView.swipe();
            }
        }

        /**
         * Same rule as the second card: a tap while Idle cancels the pending auto-advance and then
         * swipes the top card.
         */
        private void onFirstCardClick(View v) {
            if (layoutManager.getSwipeStatus().phase == SwipeStatus.SwipePhase.Idle) {
                handler.removeCallbacks(autoAdvanceTask);
                cardStackView.swipe();
            }
        }

        @Override
        public int getItemCount() {
            return cardCount;
        }
    }

    /**
     * Posted by startAutoAdvance with an 8000 ms delay; it swipes only when the top card is
     * position 0, so a run that fires after the user reaches card 1 does nothing.
     */
    private Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            if (layoutManager.getTopPosition() == 0) {
                cardStackView.swipe();
            }
        }
    };

    /**
     * Registered with the layout manager in initViews; it drives the timer, the header, the
     * last-card controls and the action-text visibility from swipe events.
     */
    private CardStackListener cardListener = new CardStackListener() {
        @Override
        public void onCardDragging(StackAnimation direction, float ratio) {
            // stop auto rotation while user drags
            handler.removeCallbacks(autoAdvanceTask);

            // A drag toward the right resets the visible count to 2, then invalidates and relays
            // out the stack so the change is drawn at once.
            if (direction.equals(StackAnimation.Right)) {
                layoutManager.setVisibleCount(2);
                cardStackView.invalidate();
                cardStackView.requestLayout();
            }

            // Hides the image card's action text for as long as any drag is in progress.
            updateNextIndicator(false);
        }

        @Override
        public void onCardSwiped(StackAnimation direction) {

        }

        @Override
        public void onCardRewound() {

        }

        @Override
        public void onCardAppeared(View view, int position) {
            Logger.log("StackView", "onCardAppeared : " + position);
            // findViewHolderForAdapterPosition returns null when the card has no laid-out view, so
            // focus is requested only on a bound holder.
            if (cardStackView.findViewHolderForAdapterPosition(position) != null) {
                if (cardStackView.findViewHolderForAdapterPosition(position) instanceof CardAdapter.ImageCardHolder) {
                    ((CardAdapter.ImageCardHolder) cardStackView.findViewHolderForAdapterPosition(position)).root.requestFocus();
                } else if (cardStackView.findViewHolderForAdapterPosition(position) instanceof CardAdapter.TextCardHolder) {
                    ((CardAdapter.TextCardHolder) cardStackView.findViewHolderForAdapterPosition(position)).root.requestFocus();
                }
            }

            // Position 1 is the last of the two cards; only after it appears do the continue card
            // and login text become visible.
            if (position == 1) { // last card position
                layoutManager.setVisibleCount(2);
                cardStackView.invalidate();
                cardStackView.requestLayout();
                continueCard.setVisibility(View.VISIBLE);
                loginText.setVisibility(View.VISIBLE);
            }

            // The visibility check makes this a one-time step: the first time a card other than 0
            // appears, the header title is hidden and the start card's elevation is dropped.
            if (position != 0) {
                if (titleText.getVisibility() == View.VISIBLE) {
                    titleText.setVisibility(View.GONE);
                    startCard.setCardElevation(0f);
                }
                updateNextIndicator(false);
            } else {
                updateNextIndicator(true);
            }

            // Reschedules the timer unless the top card is the last one; with 2 cards, a top of 0
            // gives 0 != 1 and schedules, while a top of 1 does not.
            if (layoutManager.getTopPosition() != (layoutManager.getItemCount() - 1)) { // last index
                startAutoAdvance();
            }
            // Logs a page only when the position changed since the last call and that card is now
            // on top; repeated callbacks for the same position log once, and lastIndex is updated
            // on every call.
            if (lastIndex != position && layoutManager.getTopPosition() == position) {
                viewModel.logOnboardingPageLoad("AppOnBoarding", position);
            }
            lastIndex = position;
        }

        @Override
        public void onCardDisappeared(View view, int position) {
            Logger.log("cardStackListener", "onCardDisappeared : " + position);
        }

        @Override
        public void onCardSwipeStart() {
            // The action text is shown only when the swipe starts from the first card.
            updateNextIndicator(layoutManager.getTopPosition() == 0);
        }
    };

    /**
     * Guards startBlink so the color animation starts at most once for each activity instance.
     */
    boolean blinkStarted = false;

    /**
     * Animates the TextView's textColor from soft to bright and back, repeating forever with
     * ArgbEvaluator; synchronized together with blinkStarted keeps a second caller from starting
     * another animator.
     */
    private synchronized void startBlink(TextView targetTextView) {
        if (blinkStarted) return;
        blinkStarted = true;

        int soft = AppUtils.getCompatColor(this, 2131099712);
        int bright = AppUtils.getCompatColor(this, 2131099719);

        ObjectAnimator blinkAnim = ObjectAnimator.ofInt(
                targetTextView,         // target TextView
                "textColor",            // property to animate
                soft,                   // starting color
                bright,                 // mid color
                soft                    // back to start color
        );
        blinkAnim.setDuration(1500);             // total duration for one blink cycle
        blinkAnim.setEvaluator(new ArgbEvaluator()); // smooth color interpolation
        blinkAnim.setRepeatMode(ValueAnimator.REVERSE); // go back to original
        blinkAnim.setRepeatCount(ValueAnimator.INFINITE); // loop forever
        blinkAnim.start();
    }

    /**
     * Final and created with the activity; onDestroy detaches repeatListener from it.
     */
    private final AnimatorSet animatorSet = new AnimatorSet();

    /**
     * Restarts an animation when it ends unless it was cancelled, up to repeatsLeft times;
     * onAnimationStart clears the cancel flag again.
     */
    private AnimatorListenerAdapter repeatListener = new AnimatorListenerAdapter() {
        private int repeatsLeft = 1; // No. of restarts left
        private boolean cancelled;

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // With repeatsLeft starting at 1, the first natural end restarts the animation and
            // drops the count to 0, so it plays twice in total; a cancel blocks the restart.
            if (!cancelled && repeatsLeft > 0) {
                animation.start();
                repeatsLeft--;
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
        }
    };

    /**
     * Cards stack from the right with 2 visible, translated by 4 and scaled by 0.95 per level.
     * They swipe only left once a drag passes 30%, tilt at most 60 degrees, and allow both
     * code-driven and manual swipes.
     */
    private void initViews() {
        cardStackView = findViewById(2131363579);
        adapter = new CardAdapter();
        layoutManager = new CardStackLayoutManager(this, cardListener);
        layoutManager.setStackFrom(StackFrom.Right);
        layoutManager.setVisibleCount(2);
        layoutManager.setTranslationInterval(4f);

        layoutManager.setScaleInterval(.95f);
        layoutManager.setSwipeThreshold(0.3f);
        layoutManager.setMaxDegree(60f);
        layoutManager.setSwipeDirection(StackAnimation.Left);
        layoutManager.setSwipeMode(SwipeMode.AutomaticAndManual);
        layoutManager.setSwipeInterpolator(new LinearInterpolator());
        // Horizontal scrolling stays off until setupAdapter turns it on after the adapter is
        // attached, so no drag can start on an empty stack.
        layoutManager.setCanScrollHorizontal(false);
        layoutManager.setCanScrollVertical(false);

        cardStackView.setLayoutManager(layoutManager);
        cardStackView.setItemAnimator(new DefaultItemAnimator());
        cardStackView.setNestedScrollingEnabled(false);

        startCard = findViewById(2131362289);
        titleText = findViewById(2131364066);
        subtitleText = findViewById(2131363919);
        titleText.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953283), HtmlCompat.FROM_HTML_MODE_COMPACT));
        subtitleText.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953684), HtmlCompat.FROM_HTML_MODE_COMPACT));


        bottomText = findViewById(2131364096);
        bottomText.setText(localizedContext.getString(2131952300));

        continueCard = findViewById(2131362010);
        continueCard.setOnClickListener(this::onContinueClicked);

        loginText = findViewById(2131363958);
        loginText.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952850), HtmlCompat.FROM_HTML_MODE_COMPACT));
        loginText.setOnClickListener(this::onLoginClicked);

        findViewById(2131363337);
        // Attaching the adapter is posted to the view's queue, so it runs after the current setup
        // and layout requests have been processed.
        cardStackView.post(this::setupAdapter);
        startCard.setOnClickListener(this::onStartClicked);
    }

    /**
     * Passes language through AppUtils.toggleLanguage, applies the new setting app-wide through
     * LocaleHelper, and starts a fresh instance with NEW_TASK and CLEAR_TASK, which clears the
     * task holding this one; overridePendingTransition(0, 0) removes the transition animation.
     */
    private void restartWithLanguage() {
        language = AppUtils.toggleLanguage(language);
        LanguageSetting langSetting = new LanguageSetting();
        langSetting.languageCode = language;
        LocaleHelper.changeLanguage(AppController.getInstance(), langSetting, "AppOnBoarding", "App");
        isOnboardingVisible = false;
        startActivity(new Intent(OnBoardingActivityNew.this, OnBoardingActivityNew.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(0, 0);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, OnBoardingActivityNew.class);
    }

    /**
     * Requires two presses within two seconds to leave: a press at t=0 shows the toast, a press at
     * t=1.5 finds the stored time after t-2 and exits, and a press at t=3 shows the toast again.
     * The stored time is refreshed on every press.
     */
    @Override
    public void onBackPressed() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, -2);
        if (lastBackPressTime != null && lastBackPressTime.after(cal)) {
            super.onBackPressed();
        } else {
            AppUtils.showToast(OnBoardingActivityNew.this, localizedContext.getString(2131952949));
        }
        lastBackPressTime = Calendar.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views, and localizedContext must be
        // built before initViews reads its strings.
        setContentView(2131558509);
        textFormatter = new BoldTagHandler();
        // Pairs with the unregister in onDestroy; while registered, a TimerStub event on the main
        // thread may finish this screen.
        EventBus.getDefault().register(this);
        viewModel = new ViewModelProvider(this).get(OnboardingViewModel.class);
        // A non-empty "display_language" extra wins; a missing or empty value falls back to the
        // device default language.
        if (this.getIntent() != null && getIntent().getExtras() != null && this.getIntent().hasExtra("display_language")) {
            language = getIntent().getExtras().getString("display_language");
        }
        if (TextUtils.isEmpty(language)) {
            language = DeviceLocale.getDefaultLanguage();
        }
        LanguageSetting langSetting = new LanguageSetting();
        langSetting.languageCode = language;
        localizedContext = LocaleHelper.applyLocale(this, langSetting);
        isOnboardingVisible = true;
        this.getResources().getDimensionPixelSize(2131165266);
        getResources().getDimensionPixelSize(2131165649);
        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // autoAdvanceTask runs on the UI thread.
        handler = new Handler();
        initViews();
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "On Boarding");
        viewModel.logOnboardingLanding();
    }

    /**
     * Cancelling the language dialog resumes the auto-advance that showLanguageDialog stopped;
     * closing it through its buttons does not.
     */
    private void onDialogCancelled(DialogInterface dialogInterface) {
        startAutoAdvance();
    }

    /**
     * Attaches the adapter, enables horizontal dragging, and then posts focusFirstCard so it runs
     * once the first card can be laid out.
     */
    private void setupAdapter() {
        cardStackView.setAdapter(adapter);
        layoutManager.setCanScrollHorizontal(true);
        autoScroll = true;
        cardStackView.post(this::focusFirstCard);
    }

    /**
     * Calls completeOnboarding(true, false), which logs source "WelcomeBack" and, for a user who
     * is not both verified and never logged out, opens sign-up.
     */
    private void onContinueClicked(View view) {
        completeOnboarding(true, /*fromOnboarding=*/false);
    }

    /**
     * Opens the language dialog instead of going to sign-in directly; the dialog's two buttons
     * then lead to sign-up or sign-in.
     */
    private void onLoginClicked(View view) {
        showLanguageDialog();
    }

    /**
     * Relaunches the onboarding in the other language through proceedWithLanguage.
     */
    private void onStartClicked(View view) {
        proceedWithLanguage(language);
    }

    /**
     * Focus first card when visible (image card).
     */
    private void focusFirstCard() {
        // Acts only when card 0 is on top and bound; otherwise neither the focus request nor the
        // blink happens on this call.
        if (layoutManager.getTopPosition() == 0 &&
                cardStackView.findViewHolderForAdapterPosition(0) != null) {
            if (cardStackView.findViewHolderForAdapterPosition(0) instanceof CardAdapter.ImageCardHolder) {
                ((CardAdapter.ImageCardHolder) cardStackView.findViewHolderForAdapterPosition(0)).root.requestFocus();

                // Start the blink animation on the action text
                startBlink(((CardAdapter.ImageCardHolder) cardStackView.findViewHolderForAdapterPosition(0)).actionText);
            }
        }
    }

    /**
     * Routing: a verified user who never logged out goes to the main screen and this activity
     * finishes. Otherwise, shouldCreate with swipeNext swipes to the next card, shouldCreate alone
     * opens sign-up, and no shouldCreate opens sign-in.
     */
    private void navigateNext(boolean shouldCreate, boolean swipeNext) {
        if (AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified() &&
                !AppPreferences.getInstance(AppController.getInstance()).isEverLoggedOut()) {
            Intent mainActivity = new Intent(OnBoardingActivityNew.this, MainActivityWithTabs.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainActivity);
            finish();
            return;
        }

        if (shouldCreate) {
            if (swipeNext) {
                cardStackView.swipe();
            } else {
                openSignUp();
            }
        } else {
            openSignIn(shouldCreate);
        }
    }

    /**
     * Removes the pending auto-advance before relaunching, so it can't fire a swipe on the
     * instance being replaced.
     */
    private void proceedWithLanguage(String lang) {
        if (handler != null) {
            handler.removeCallbacks(autoAdvanceTask);
        }
        restartWithLanguage();
    }

    /**
     * Always removes the pending run before posting a new one, so at most one auto-advance is
     * queued at any time.
     */
    private void startAutoAdvance() {
        Logger.log("fatal", "startAnimation");
        handler.removeCallbacks(autoAdvanceTask);
        if (autoScroll)
            handler.postDelayed(autoAdvanceTask, 8000);
    }

    /**
     * Stores the flag for later binds and applies it right away to card 0's action text if that
     * holder is bound; any exception while doing so is swallowed.
     */
    private void updateNextIndicator(boolean isFirst) {
        nextVisible = isFirst;
        Logger.logFatal("updateNextIndicatorVisibility : " + nextVisible + ",   " + cardStackView.findViewHolderForAdapterPosition(0));
        try {
            if (cardStackView.findViewHolderForAdapterPosition(0) != null) {
                if (cardStackView.findViewHolderForAdapterPosition(0) instanceof CardAdapter.ImageCardHolder) {
                    ((CardAdapter.ImageCardHolder) cardStackView.findViewHolderForAdapterPosition(0)).actionText.setVisibility(nextVisible ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }

    private void openSignUp() {
        // Skipped while the activity is finishing; the sign-in screen gets EXTRA_SHOULD_CREATE
        // true here and false in openSignIn.
        if (isFinishing()) return;
        Intent intent = new Intent(this, SignInNewActivity.class);
        intent.putExtra("EXTRA_SHOULD_CREATE", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The dialog's tap text leads to the sign-up path (shouldCreate true) and the OK button to the
     * sign-in path; both log source "WelcomeBack" and then dismiss.
     */
    private void onPopupYes(AlertDialog dialog, View view) {
        completeOnboarding(true, false);
        dialog.dismiss();
    }

    private void onPopupNo(AlertDialog dialog, View view) {
        completeOnboarding(false, false);
        dialog.dismiss();
    }

    /**
     * Skipped while the activity is finishing; it always puts EXTRA_SHOULD_CREATE false, whatever
     * is passed in.
     */
    private void openSignIn(boolean shouldCreate) {
        if (isFinishing()) return;
        Intent intentSign = new Intent(this, SignInNewActivity.class);
        intentSign.putExtra("EXTRA_SHOULD_CREATE", false);
        intentSign.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentSign);
    }

    /**
     * fromOnboarding chooses the analytics source and also serves as navigateNext's swipeNext
     * flag.
     */
    public void completeOnboarding(boolean shouldCreate, boolean fromOnboarding) {
        String source = fromOnboarding ? "AppOnBoarding" : "WelcomeBack";
        viewModel.logOnboardingCreateOrLogin(shouldCreate, source);
        navigateNext(shouldCreate, fromOnboarding);
    }

    /**
     * Stops the auto-advance while the dialog is up. langToSet is a one-element array, so the
     * click lambda can change the language it holds across taps; it starts at the device default.
     */
    private void showLanguageDialog() {
        if (handler != null) {
            handler.removeCallbacks(autoAdvanceTask);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2132017164);
        LayoutInflater inflater = getLayoutInflater();
        final String[] langToSet = {DeviceLocale.getDefaultLanguage()};
        View dialogView = inflater.inflate(2131558981, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        TextView dialogInfo = dialogView.findViewById(2131363876);
        // Uses the same id as tapBt below, so this one view shows the info text and also acts as
        // the "yes" button.
        dialogInfo.setText(HtmlCompat.fromHtml(getString(2131953109), HtmlCompat.FROM_HTML_MODE_COMPACT));

        View okButton = dialogView.findViewById(2131362009);
        okButton.setOnClickListener(okButtonView -> onPopupNo(dialog, okButtonView));

        View tapBt = dialogView.findViewById(2131363876);
        tapBt.setOnClickListener(tapBtnView -> onPopupYes(dialog, tapBtnView));

        TextView langName = dialogView.findViewById(2131363920);
        dialogView.findViewById(2131362730).setOnClickListener(view -> showPopupDetails(langToSet, langName, dialogView, view));
        // The dialog is cancelable, so back or an outside tap counts as a cancel and restarts the
        // auto-advance through onDialogCancelled.
        dialog.setOnCancelListener(this::onDialogCancelled);
        try {
            dialog.show();
        } catch (Exception ignored) {
            // failures to show the dialog are ignored
        }
        // Runs after show() even when show() threw, and widens the dialog window to the full
        // screen width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Each tap flips langToSet[0] again, reports the choice with the "popup" source, and rewrites
     * the dialog texts through a context built for that language.
     */
    private void showPopupDetails(String[] langToSet, TextView langName, View dialogView, View view) {
        langToSet[0] = AppUtils.toggleLanguage(langToSet[0]);
        LanguageSetting langSetting = new LanguageSetting();
        langSetting.languageCode = langToSet[0];
        Context dynamicContext = LocaleHelper.applyLocale(this, langSetting);
        LocaleHelper.postLanguageSetting("AppOnBoarding", langToSet[0], "popup");

        langName.setText(dynamicContext.getString(2131953684));
        String dialogTitle = dynamicContext.getString(2131952745);
        TextView tvDialogTitle = dialogView.findViewById(2131364140);
        tvDialogTitle.setText(dialogTitle);
        String dialogDescription = dynamicContext.getString(2131953459);
        TextView tvDialogDescription = dialogView.findViewById(2131363705);
        tvDialogDescription.setText(dialogDescription);
        String okButtonTitle = dynamicContext.getString(2131952606);
        TextView tvOkButton = dialogView.findViewById(2131364095);
        tvOkButton.setText(okButtonTitle);
        Spanned dialogInfoText = HtmlCompat.fromHtml(dynamicContext.getString(2131953109), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tapBt = dialogView.findViewById(2131363876);
        tapBt.setText(dialogInfoText);
    }

    /**
     * Subscribe to {@link TimerStub} events on the event bus.
     *
     * @param event the event object
     */
    @Subscribe
    public void onEvent(final TimerStub event) {

    }

    /**
     * Unregister errors are ignored. The static visibility flag is cleared, and the auto-advance
     * is removed so no swipe runs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {

        }
        if (animatorSet != null) {
            animatorSet.removeListener(repeatListener);
        }
        super.onDestroy();
        isOnboardingVisible = false;
        if (handler != null) {
            handler.removeCallbacks(autoAdvanceTask);
        }
    }

    /**
     * This method will run on the UI thread.
     *
     * @param event the event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final TimerStub event) {
        // Any TimerStub delivered on the main thread closes the onboarding once the phone is
        // verified.
        if (AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Removes the pending auto-advance; onResume only calls super, so the timer comes back
        // only on the next card appearance or dialog cancel.
        super.onPause();

        if (handler != null) {
            handler.removeCallbacks(autoAdvanceTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
