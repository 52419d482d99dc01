/*
 * Runs the post-login onboarding screen, which shows the shop's profile card and QR call to
 * action, plays a chained intro animation with a welcome audio clip, and then hands off to the
 * next screen. onCreate reads the language, animation and audio-position extras, builds a
 * localised context, binds the views, writes the QR images and observes three view models. The
 * shop listing observer fills the card and, on its first delivery only, starts either the animated
 * sequence or the static layout. Each animation step starts the next through delays or end
 * listeners, ending in an 8 second timeout that queries the location count and routes to the main
 * tabs or the splash screen. The contacts permission, share sheet and "set to go" dialogs are
 * driven by string actions posted on the action view model and handled by one observer.
 */
package com.i2e1.taltenia.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.dialog.SetToGoDialogFragment;
import com.i2e1.taltenia.events.CountHolder;
import com.taltenia.fragments.ShareBottomSheetFragment;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SharedPrefsManager;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.ActionViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import app.file.PermissionChecker;

import java.io.File;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Onboarding activity built on BaseActivity; its static isActive flag is set in onCreate and
 * cleared in onDestroy and just before each language restart.
 */
public class PostLoginOnBoardingActivityLatest extends BaseActivity {

    private View welcomeLayout, startButton, autoReplyButton, animatedContainer, slideView;
    private TextView subtitleView, titleView, contactsLabel, shareLabel, skipLabel;
    /**
     * Filled from the "display_language" extra, or from DeviceLocale.getLanguage() when that is
     * empty; both restart paths toggle it and pass the result on.
     */
    private String displayLanguage = "";
    /**
     * Time of the previous back press; a second press less than 2 seconds later leaves the screen.
     */
    private Calendar lastBackPressTime;
    /**
     * Context with the display language's locale applied, so every label follows displayLanguage
     * rather than the activity's own configuration; it is null until onCreate sets it, so
     * initViews must run after that.
     */
    private Context localContext = null;
    private ImageView audioToggleIcon, avatarImage;
    /**
     * Measured height of the animated container, captured once after the first listing arrives; it
     * is the end value of the top margin animation, so the container slides down by its own
     * height.
     */
    public int contentHeight;
    /**
     * True unless the intent carries EXTRA_SHOULD_ANIMATE; restartWithAudioState passes false so
     * the restarted screen skips the intro and shows the final layout at once.
     */
    private boolean shouldAnimate = true;
    private EventLoggerViewModel onboardingViewModel;
    private ListingViewModel profileViewModel;
    private View headerView;
    private TextView roleLabel, nameLabel, phoneLabel, altPhoneLabel, companyLabel;
    private ProfilePicOrNameView profileView;
    private ActionViewModel navViewModel;
    private ImageView doubleCheckIcon, checkIcon;
    private Handler uiHandler;
    /**
     * modelPending stays true until the first listing is handled, so later listings refresh the
     * labels but never restart the animation sequence; animationsDone is set when the slide
     * animation ends or when the static path runs.
     */
    private boolean modelPending = true, animationsDone;
    private MediaPlayer welcomePlayer;
    /**
     * Start position for the welcome clip: 0 plays from the beginning, a positive value seeks to
     * that many milliseconds, and -1 means the clip was paused before a restart, so it is prepared
     * but not started.
     */
    private int audioPosition = 0;
    /**
     * Receives the action strings posted on navViewModel and routes them in onClickEvent.
     */
    private Observer<String> clickObserver = this::onClickEvent;
    /**
     * Holds the contacts permission dialog; any previous one is dismissed before a new one is
     * built, so this path keeps at most one open.
     */
    private AlertDialog currentDialog;
    /**
     * Set when the share sheet closes; onResume consumes it and posts setToGoRunnable after 200
     * ms.
     */
    private boolean pendingDismissAction;
    /**
     * Pixel end margin applied to the share dialog's container, read once in onCreate.
     */
    private int shareMarginEnd;
    /**
     * Fills the profile card on every listing delivery and, on the first one only, triggers the
     * intro.
     */
    private Observer<Shop> shopObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shopModel) {
            Logger.log("PostLoginOnBoarding modelObserver :" + shopModel);
            // The secondary phone value is loaded as an image URL into the avatar; when it is
            // empty the placeholder drawable is set directly.
            String iUrl = shopModel.getSecondaryPhone();
            if (!TextUtils.isEmpty(iUrl)) {
                Glide.with(localContext).load(iUrl).apply(new RequestOptions().placeholder(R.drawable.qr_square_icon)).into(avatarImage);
            } else {
                avatarImage.setImageResource(R.drawable.qr_square_icon);
            }
            String phone = shopModel.getPrimaryPhone();
            profileView.updateData(phone, shopModel.getBusiness().getName());
            nameLabel.setText("~ " + shopModel.getBusiness().getOwnerName());
            companyLabel.setText(shopModel.getBusiness().getBusinessNameOrDefault());
            phoneLabel.setText(shopModel.getName());
            // With a business name that differs from the shop name, the single check and an extra
            // label with the business name are shown; with equal names only the double check is
            // shown; with an empty business name neither is shown.
            if (!TextUtils.isEmpty(shopModel.getBusiness().getBusinessName())) {
                if (!shopModel.getName().equals(shopModel.getBusiness().getBusinessName())) {
                    checkIcon.setVisibility(View.VISIBLE);
                    altPhoneLabel.setVisibility(View.VISIBLE);
                    altPhoneLabel.setText(shopModel.getBusiness().getBusinessName());
                } else {
                    doubleCheckIcon.setVisibility(View.VISIBLE);
                }
            }
            roleLabel.setText(shopModel.getBusiness().getSubCategoryText());
            // Posting to the header view defers the work until after the layout pass, when
            // animatedContainer has a measured height; reading it synchronously here could yield 0
            // and collapse the slide.
            if (modelPending) {
                headerView.post(() -> onHeaderMeasured());
            }
        }

        // Clears modelPending, captures contentHeight, then either starts the animated chain or
        // jumps to the final state: all texts and the start button shown, the container hidden,
        // audio started (resuming at audioPosition) and only the slide step scheduled.
        private void onHeaderMeasured() {
            modelPending = false;
            contentHeight = animatedContainer.getMeasuredHeight();
            if (shouldAnimate) {
                runDiyaAnimation();
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                welcomeLayout.setVisibility(View.VISIBLE);
                animatedContainer.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                animationsDone = true;
                startWelcomeAudio();
                scheduleOtherAnimations();
            }
        }
    };

    /**
     * Posted 8 seconds after the slide animation ends; onDestroy removes it from uiHandler.
     */
    private Runnable delayedTimeoutRunnable = this::onDelayedTimeout;
    /**
     * Posts the "showSetToGoDialog" action instead of showing the dialog directly, so the dialog
     * opens through clickObserver; posted from onActivityResult and onResume.
     */
    private Runnable setToGoRunnable = new Runnable() {
        @Override
        public void run() {
            navViewModel.postAction("showSetToGoDialog");
        }
    };
    /**
     * Set once a permission result still lacks the contacts permissions; after that,
     * requestContactsPermission shows the explanatory dialog instead of the system prompt.
     */
    private boolean contactsPermissionDenied = false;
    private final AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Restarts the animation after an end that was not cancelled; repeatsLeft counts down from 1,
     * so one listener instance repeats at most once, and each start clears the cancel flag.
     * onDestroy removes it from animatorSet.
     */
    private AnimatorListenerAdapter repeatListener = new AnimatorListenerAdapter() {

        private int repeatsLeft = 1;
        private boolean cancelled;

        @Override
        public void onAnimationCancel(Animator animation) {
            this.cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (!this.cancelled && repeatsLeft > 0) {
                animation.start();
                repeatsLeft--;
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            this.cancelled = false;
        }
    };
    private TextView shareShortCodeLabel;

    /**
     * True from onCreate until onDestroy or until a restart is launched.
     */
    public static boolean isActive;
    /**
     * Both permissions are checked, requested and logged together as one group.
     */
    public static final String[] CONTACT_PERMISSIONS = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};

    /**
     * Binds the views and sets their texts from localContext, so it must run after localContext is
     * set. The start button opens the share dialog, the audio icon toggles playback, the auto
     * reply button opens its setup screen and the skip label starts the contacts flow.
     */
    private void initViews() {
        startButton = findViewById(R.id.bt_sc_start);
        shareShortCodeLabel = findViewById(R.id.bt_select_language);
        startButton.setOnClickListener(this::onQrClick);
        findViewById(R.id.tv_door_image_label);
        subtitleView = findViewById(R.id.sub_title_text);
        welcomeLayout = findViewById(R.id.ll_first_section);
        titleView = findViewById(R.id.title_text);
        slideView = findViewById(R.id.iv_slide);
        contactsLabel = findViewById(R.id.tv_contacts_label);
        shareLabel = findViewById(R.id.tv_share_label);
        skipLabel = findViewById(R.id.tv_skip);
        skipLabel.setText(localContext.getString(R.string.btn_skip_for_now));
        profileView = findViewById(R.id.user_profile);
        nameLabel = findViewById(R.id.user_walk_in);
        companyLabel = findViewById(R.id.user_company);
        phoneLabel = findViewById(R.id.user_phone);
        checkIcon = findViewById(R.id.check_icon);
        doubleCheckIcon = findViewById(R.id.double_check_icon);
        altPhoneLabel = findViewById(R.id.user_alternate_phone);
        roleLabel = findViewById(R.id.user_role);
        titleView.setText(localContext.getString(R.string.your_qr_code_is_ready));
        shareShortCodeLabel.setText(localContext.getString(R.string.btn_language));
        // Built through HtmlCompat so markup in these string resources renders instead of showing
        // as raw tags.
        subtitleView.setText(HtmlCompat.fromHtml(localContext.getString(R.string.place_it_at_front_door), HtmlCompat.FROM_HTML_MODE_COMPACT));
        contactsLabel.setText(HtmlCompat.fromHtml(localContext.getString(R.string.today_wait_to_shop), HtmlCompat.FROM_HTML_MODE_COMPACT));
        shareLabel.setText(HtmlCompat.fromHtml(localContext.getString(R.string.record_all_visits_online), HtmlCompat.FROM_HTML_MODE_COMPACT));
        audioToggleIcon = findViewById(R.id.btn_more_info);
        findViewById(R.id.logout_button);
        autoReplyButton = findViewById(R.id.bt_auto_reply);
        audioToggleIcon.setOnClickListener(this::onAudioToggleClick);
        headerView = findViewById(R.id.fl_profile_header);
        avatarImage = findViewById(R.id.iv_share_profile);
        animatedContainer = findViewById(R.id.share_profile_container);
        autoReplyButton.setOnClickListener(this::onAutoReplyClick);
        skipLabel.setOnClickListener(this::onContactsClick);
    }

    /**
     * The dialog's language button restarts the screen in the other language while keeping the
     * audio position.
     */
    private void onLanguageOptionClick(AlertDialog dialog, View v) {
        restartWithAudioState();
        dialog.dismiss();
    }

    private void onContinueClick(AlertDialog dialog, View v) {
        restartWithAudioState();
        dialog.dismiss();
    }

    /**
     * Unlike the other two handlers, this uses restartActivity, which passes no extras, so the new
     * screen replays the intro and plays the clip from the start.
     */
    private void onSetupClick(AlertDialog dialog, View v) {
        restartActivity();
        dialog.dismiss();
    }

    /**
     * Toggles the language, changes it through LocaleHelper.changeLanguage and restarts this
     * screen with no extras.
     */
    private void restartActivity() {
        displayLanguage = AppUtils.toggleLanguage(displayLanguage);
        LanguageSetting ls = new LanguageSetting();
        ls.languageCode = displayLanguage;
        LocaleHelper.changeLanguage(this, ls, "PostLoginOnBoarding", "App");
        // Cleared before the new instance starts; its onCreate sets the flag again.
        isActive = false;
        Intent newIntent = new Intent(this, PostLoginOnBoardingActivityLatest.class);
        // NEW_TASK with CLEAR_TASK finishes this instance along with the rest of the task, so the
        // new screen is the only one left.
        startActivity(newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // No transition, so the restart looks like an in-place language switch.
        overridePendingTransition(0, 0);
    }

    /**
     * Restarts the activity in the toggled language without the intro animation, keeping the
     * position of the welcome audio.
     */
    private void restartWithAudioState() {
        // Only posts the new language setting here; the language reaches the new instance through
        // the "display_language" extra.
        displayLanguage = AppUtils.toggleLanguage(displayLanguage);
        LocaleHelper.postLanguageSetting("PostLoginOnBoarding", displayLanguage, "Page");
        isActive = false;
        Intent intent = new Intent(this, PostLoginOnBoardingActivityLatest.class);
        intent.putExtra("display_language", displayLanguage);
        intent.putExtra("EXTRA_SHOULD_ANIMATE", false);
        // Before startWelcomeAudio has run the player is null, so the call throws and is
        // swallowed; the intent then has no audio extra and the new screen plays from 0.
        try {
            if (welcomePlayer.isPlaying()) {
                // Example: playing at 12.5 seconds puts 12500 in the extra, and the new instance
                // seeks to 12500 before starting.
                intent.putExtra("EXTRA_AUDIO_MILLISECONDS", welcomePlayer.getCurrentPosition());
            } else {
                // -1 tells the new instance to prepare the clip but leave it paused with the play
                // icon.
                intent.putExtra("EXTRA_AUDIO_MILLISECONDS", -1);
            }
        } catch (Exception e) {
            // Ignore.
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(0, 0);
    }

    /**
     * Observes the location pair count and then sets the query that loads it; the result goes to
     * onLocationCountLoaded, which leaves this screen. It is reached from the 8 second timeout or
     * from dismissing the set-to-go dialog.
     */
    private void observeAdminLocation() {
        if (isFinishing()) {
            return;
        }
        profileViewModel.getLocationPairCount().observe(this, this::onLocationCountLoaded);
        profileViewModel.setQuery("hi");
    }

    /**
     * Opens welcome.mp3 from the assets, prepares it synchronously and starts it according to
     * audioPosition. Any failure is swallowed, and the icon is hidden only when no player was
     * created; completion resets the icon to play.
     */
    private void startWelcomeAudio() {
        if (isFinishing()) {
            return;
        }
        try {
            AssetFileDescriptor afd = getAssets().openFd("welcome.mp3");
            welcomePlayer = new MediaPlayer();
            welcomePlayer.setOnCompletionListener(player -> resetPlayIcon(player));
            // Offset and length are needed because the asset descriptor can span a larger file,
            // and the clip is only that slice.
            welcomePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            welcomePlayer.prepare();
            welcomePlayer.setVolume(1f, 1f);
            welcomePlayer.setLooping(false);

            // A paused clip from the previous instance stays paused; the icon shows play so a tap
            // resumes it.
            if (audioPosition == -1) {
                audioToggleIcon.setImageResource(R.drawable.ic_play_arrow);
            } else {
                if (audioPosition > 0) {
                    welcomePlayer.seekTo(audioPosition);
                }
                welcomePlayer.start();
            }
        } catch (Exception ex) {
            // Ignore.
        }

        // The player is non-null once constructed, even if a later setup step threw, so the icon
        // can still be shown in that case.
        audioToggleIcon.setVisibility(welcomePlayer == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Writes two 160 by 160 QR images into the QR image directory, one for the plain text and one
     * with "#map" appended. Each is rewritten only when its file is missing or its stored
     * timestamp is an hour or more away from now.
     */
    private void generateQrImages() {
        SharedPrefsManager config = AppController.getAppConfig();
        // Current time, used both for the age comparison and as the new stored stamp.
        long didSet = System.currentTimeMillis();
        long qrTime = config.getLong("DEFAULT_STORE", "qr_image", 0L);
        long qrMapTime = config.getLong("DEFAULT_STORE", "qr_map_image", 0L);

        // The encoded text is a fixed prefix followed by the shop slug from the app preferences.
        String shortId = "qrshop.example/" + AppController.getAppPreferences().getShopSlug();

        // Save the QR image locally, at most once an hour.
        String qrText = shortId;
        File qrFile = new File(AppUtils.getQrImageDir(), "qr_image.jpg");
        // Math.abs also regenerates when the stored stamp lies in the future. Example: stored
        // 1,000,000 and now 4,540,000 gives 3,540,000 ms, below 3,600,000, so the file is kept; at
        // 4,600,000 it is regenerated.
        if (!qrFile.exists() || Math.abs(qrTime - didSet) >= 3600000L) {
            AppController.getMediaRepository().saveQrImage(qrText, qrFile, 160, 160);
            config.putLong("DEFAULT_STORE", "qr_image", didSet);
        }

        // Save the QR map image locally, at most once an hour.
        qrText = shortId + "#map";
        File qrMapFile = new File(AppUtils.getQrImageDir(), "qr_map_image.jpg");
        if (!qrMapFile.exists() || Math.abs(qrMapTime - didSet) >= 3600000L) {
            AppController.getMediaRepository().saveQrImage(qrText, qrMapFile, 160, 160);
            config.putLong("DEFAULT_STORE", "qr_map_image", didSet);
        }
    }

    /**
     * The first request goes to the system prompt with request code 3, which
     * onRequestPermissionsResult handles; once a result has come back without the permissions, the
     * custom explanation dialog is shown instead.
     */
    private void requestContactsPermission(String[] permissions) {
        if (isFinishing()) {
            return;
        }
        if (!contactsPermissionDenied) {
            ActivityCompat.requestPermissions(this, permissions, 3);
        } else {
            showContactsPermissionDialog();
        }
    }

    private void onQrClick(View view) {
        showShareDialog(displayLanguage);
    }

    /**
     * Starts the animated path: 700 ms wait, welcome fade 400, 300 wait, subtitle fade 400, title
     * fade 400, 700 wait, container slide 4500, 300 wait, the slide animation, then 8000 until the
     * location query, which adds up to about 15.7 seconds plus the slide's own length.
     */
    private void runDiyaAnimation() {
        if (isFinishing()) {
            return;
        }
        Logger.log("AnimationTiming", "runDiyaAnimation : " + Calendar.getInstance().getTimeInMillis());
        // This handler is not uiHandler, so onDestroy cannot remove the callback; the isFinishing
        // check at the top of every step stops the chain instead.
        new Handler().postDelayed(() -> animateWelcomeIn(), 700);
    }

    /**
     * Makes the layout visible before fading its alpha from 0 to 1. The end listener schedules the
     * subtitle and starts the audio, so the clip begins only once the welcome text is fully shown.
     */
    private void animateWelcomeIn() {
        if (isFinishing()) {
            return;
        }
        welcomeLayout.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(welcomeLayout, View.ALPHA, 0f, 1f);

        // This local set is separate from the animatorSet field, so repeatListener does not apply
        // to it.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishing()) {
                    return;
                }
                scheduleSubtitleAnimation();
                startWelcomeAudio();
            }
        });
        animatorSet.playTogether(fadeIn);
        animatorSet.start();
    }

    /**
     * Waits 300 ms after the welcome fade before showing the subtitle.
     */
    private void scheduleSubtitleAnimation() {
        if (isFinishing()) {
            return;
        }
        new Handler().postDelayed(() -> animateSubtitleIn(), 300);
    }

    /**
     * Fades the subtitle in over 400 ms, then moves on to the title.
     */
    private void animateSubtitleIn() {
        if (isFinishing()) {
            return;
        }
        subtitleView.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(subtitleView, View.ALPHA, 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishing()) {
                    return;
                }
                animateManageContactsIn();
            }
        });
        animatorSet.playTogether(fadeIn);
        animatorSet.start();
    }

    /**
     * Shared by both paths: 300 ms after the container slide, or after the static layout is shown,
     * the slide animation starts.
     */
    private void scheduleOtherAnimations() {
        if (isFinishing()) {
            return;
        }
        new Handler().postDelayed(() -> startSlideAnimation(), 300);
    }

    /**
     * Fades the title in over 400 ms; its end listener has no finishing check, but the next step
     * has one.
     */
    private void animateManageContactsIn() {
        if (isFinishing()) {
            return;
        }
        titleView.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(titleView, View.ALPHA, 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleRunOtherAnimations();
            }
        });
        animatorSet.playTogether(fadeIn);
        animatorSet.start();
    }

    /**
     * Holds the title on screen for 700 ms before the container starts moving.
     */
    private void scheduleRunOtherAnimations() {
        if (isFinishing()) {
            return;
        }
        new Handler().postDelayed(() -> runOtherAnimations(), 700);
    }

    /**
     * Animates the container's top margin linearly from 0 to contentHeight over 4500 ms. Example:
     * a height of 900 px moves about 200 px per second, so at 2250 ms the margin is 450. At the
     * end the container is hidden, the start button shown and the slide scheduled.
     */
    private void runOtherAnimations() {
        if (isFinishing()) {
            return;
        }
        animatedContainer.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, contentHeight);
        animator.setDuration(4500);
        animator.addUpdateListener(this::updateTopMargin);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Ignore.
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFinishing()) {
                    return;
                }
                Logger.log("AnimationTiming", "runOtherAnimations : " + Calendar.getInstance().getTimeInMillis());
                animatedContainer.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                scheduleOtherAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Ignore.
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Ignore.
            }
        });

        animator.setStartDelay(0);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * Plays slide_left_rtl on the slide view; when it ends it marks the animations done and posts
     * the 8 second timeout on uiHandler, which onDestroy can cancel.
     */
    private void startSlideAnimation() {
        if(isFinishing()) {
            return;
        }
        slideView.setVisibility(View.VISIBLE);
        Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_rtl);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isFinishing()) {
                    return;
                }
                animationsDone = true;
                uiHandler.postDelayed(delayedTimeoutRunnable, 8000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        slideView.startAnimation(slideAnimation);

    }

    /**
     * Logs the open, then launches the auto reply setup screen with request code 501;
     * onActivityResult checks the outcome.
     */
    private void onAutoReplyClick(View view) {
        onboardingViewModel.logAutoReplyOpen("AppOnBoarding");
        Intent autoReplyIntent = new Intent(this, SetUpAutoReplyDialogActivity.class);
        autoReplyIntent.putExtra("EXTRA_ORIGIN", "AppOnBoarding");
        startActivityForResult(autoReplyIntent, 501);
        overridePendingTransition(0, 0);
    }

    /**
     * The skip label asks for both contacts permissions when any is missing; with both granted it
     * goes straight to the manual share sheet.
     */
    private void onContactsClick(View view) {
        if (!PermissionChecker.hasPermissions(this, CONTACT_PERMISSIONS)) {
            requestContactsPermission(CONTACT_PERMISSIONS);
        } else {
            navViewModel.postAction("sendManually");
        }
    }

    /**
     * Routing through the view model means dialogs and sheets open from a LiveData observer, which
     * is called only while this activity is at least started.
     */
    private void onClickEvent(String event) {
        Logger.log("PostLoginOnBoardingActivityLatest clickObserver :" + event);
        if ("showSetToGoDialog".equals(event)) {
            // Dismissing the set-to-go dialog queries the location count at once, so routing can
            // happen before the 8 second timeout.
            SetToGoDialogFragment setToGo = new SetToGoDialogFragment(this::onSetToGoDismissed);
            setToGo.show(getSupportFragmentManager(), setToGo.getTag());
        } else if ("sendManually".equals(event)) {
            ChatHeadData chatHeadData = new ChatHeadData();
            chatHeadData.settings = null;
            chatHeadData.label = null;
            chatHeadData.message = "basic";
            // The sheet is not dismissible when the package from getWhatsAppBusinessPackage
            // contains the checked package name.
            chatHeadData.dismissible = !AppUtils.getWhatsAppBusinessPackage(AppController.getInstance()).contains("com.whatsapp");
            chatHeadData.chatHeadName = "AppOnBoarding";
            chatHeadData.subtitle = "AppOnBoarding";
            ShareBottomSheetFragment shareBottomSheetFragment = new ShareBottomSheetFragment(chatHeadData);
            shareBottomSheetFragment.show(getSupportFragmentManager(), shareBottomSheetFragment.getTag());
        }
    }

    /**
     * Runs 8 seconds after the slide ends and starts the location-based routing.
     */
    private void onDelayedTimeout() {
        if (isFinishing()) {
            return;
        }
        observeAdminLocation();
    }

    private void onSetToGoDismissed(DialogInterface dialogInterface) {
        observeAdminLocation();
    }

    @Subscribe
    public void onEvent(CountHolder event) {

    }

    /**
     * Called on the main thread; forwards the count to the listing view model unless finishing.
     * Registration happens in onCreate and unregistration in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountHolder event) {
        if (event != null && !isFinishing()) {
            profileViewModel.setCount(event.count);
        }
    }

    /**
     * Runs on every animation frame; the cast requires the container to sit in a ConstraintLayout,
     * and resetting the params makes the new margin take effect.
     */
    private void updateTopMargin(ValueAnimator animation) {
        if (isFinishing()) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) animatedContainer.getLayoutParams();
        params.topMargin = (int) animation.getAnimatedValue();
        animatedContainer.setLayoutParams(params);
    }

    /**
     * Only sets a flag; the set-to-go dialog is posted from onResume, once the activity is in the
     * foreground again.
     */
    private void onShareSheetDismissed() {
        if (isFinishing()) {
            return;
        }
        pendingDismissAction = true;
    }

    /**
     * After the auto reply setup screen returns, the set-to-go dialog is posted after 200 ms only
     * if auto reply is now active; other request codes are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            SmartAlertPrefs smartAlertPrefs = SmartAlertPrefs.getInstance(AppController.getInstance());
            if (smartAlertPrefs.isAutoReplyActive()) {
                uiHandler.postDelayed(setToGoRunnable, 200);
            }
        }
    }

    /**
     * Does nothing when no player exists; the icon is chosen from the state after the toggle, so
     * it shows pause while playing.
     */
    private void onAudioToggleClick(View view) {
        if (welcomePlayer != null) {
            if (welcomePlayer.isPlaying()) {
                welcomePlayer.pause();
            } else {
                welcomePlayer.start();
            }

            audioToggleIcon.setImageResource(welcomePlayer.isPlaying()
                    ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        }
    }

    // --------------------------------------------------------------------------------
    // Share dialogs etc.
    // --------------------------------------------------------------------------------

    /**
     * Pops up the dialog with the share, language and privacy options.
     */
    private void showShareDialog(String language) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ShareDialogTheme);
        LayoutInflater factory = getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.dialog_post_display, null);
        builder.setView(textEntryView);

        View container = textEntryView.findViewById(R.id.container);
        RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        // Applies the end margin read in onCreate to the dialog's container.
        cp.setMarginEnd(shareMarginEnd);
        container.setLayoutParams(cp);

        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        View contentView = textEntryView;
        // Only the close icon, the language button and the privacy label get listeners in this
        // dialog.
        TextView allow = contentView.findViewById(R.id.tv_dialog_title);
        TextView deny = contentView.findViewById(R.id.bt_dialog_secondary);
        TextView cancel = contentView.findViewById(R.id.alert_cancel);

        allow.setText(localContext.getString(R.string.share));
        deny.setText(localContext.getString(R.string.txt_later));
        cancel.setText(localContext.getString(R.string.privacy_policy));

        View closeIcon = contentView.findViewById(R.id.close_img);
        closeIcon.setOnClickListener(v -> dialog.dismiss());

        // The language button restarts the screen in the other language and dismisses this dialog.
        contentView.findViewById(R.id.bt_toggle_language).setOnClickListener(v -> onLanguageOptionClick(dialog, v));
        cancel.setOnClickListener(v -> onPrivacyInfoClick(dialog, v));

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copies the dialog window's current attributes and stretches it to fill the screen in
        // both dimensions.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Pops up a dialog for allowing/denying access to contacts.
     */
    private void showContactsPermissionDialog() {
        // Dismisses a previous contacts dialog so repeated requests do not stack dialogs.
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception ex) {
                // Ignore.
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ShareDialogTheme);
        LayoutInflater factory = getLayoutInflater();

        // This dialog starts in the device language, not displayLanguage; the one-element array
        // lets the language row keep toggling from the last value across clicks.
        String language = DeviceLocale.getLanguage();
        LanguageSetting languageCode = new LanguageSetting();
        final String[] dontToggleCode = {language};
        languageCode.languageCode = language;
        final Context localisedContext = LocaleHelper.applyLocale(this, languageCode);

        final View textEntryView = factory.inflate(R.layout.dialog_avail_sharing, null);
        builder.setView(textEntryView);
        builder.setCancelable(true);
        currentDialog = builder.create();

        TextView enableCameraAccessLabel = textEntryView.findViewById(R.id.tv_enable_camera_access);
        enableCameraAccessLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.wish_to_access_contacts_only),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
        TextView enableContactsAccessLabel = textEntryView.findViewById(R.id.tv_enable_contact_access);
        enableContactsAccessLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.wish_to_access_contacts),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        TextView contactsNotToAccessLabel = textEntryView.findViewById(R.id.tv_dont_allow);
        contactsNotToAccessLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.txt_not_now),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        TextView allWillContinueLabel = textEntryView.findViewById(R.id.tv_continue);
        allWillContinueLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.txt_similar_allow),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        // A temporary listener that the allow listener below replaces.
        allWillContinueLabel.setOnClickListener(this::onDialogDismissClick);

        // Permanently denied: a permission is missing and no rationale may be shown any more.
        boolean isDenied = false;
        // On API 23 and above, a missing permission with no rationale to show is treated as
        // permanently denied; below 23 the flag stays false. Example: read granted and write
        // missing with no rationale gives true.
        for (int i = 0; i < CONTACT_PERMISSIONS.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !PermissionChecker.hasPermission(this, CONTACT_PERMISSIONS[i])
                    && !shouldShowRequestPermissionRationale(CONTACT_PERMISSIONS[i])) {
                isDenied = true;
                break;
            }
        }

        final boolean isPermanentlyDenied = isDenied;
        // The tv_continue label, which shows txt_similar_allow, records both permissions as accepted.
        // This replaces the listener set on the same label above. It then requests them, or opens
        // settings with request code 505 when they are permanently denied. The flag is computed
        // once, when the dialog is built.
        allWillContinueLabel.setOnClickListener((View l) -> onAllowContactsClick(isPermanentlyDenied, l));

        // The tv_dont_allow label, which shows txt_not_now, records a denial
        // and moves on to the manual share sheet.
        contactsNotToAccessLabel.setOnClickListener(this::onDenyContactsClick);

        TextView language_btn = textEntryView.findViewById(R.id.bt_select_language);
        View select_package = textEntryView.findViewById(R.id.rl_select_package);
        // The language row toggles this dialog's texts between languages without restarting the
        // screen.
        select_package.setOnClickListener((View k) -> populateContactsPopup(dontToggleCode, language_btn, textEntryView, k));

        // Cancelling by back or outside touch counts as a denial and continues to the manual share
        // sheet.
        currentDialog.setOnCancelListener(this::onDialogCancelled);

        try {
            currentDialog.show();
        } catch (Exception ex) {
            // Ignore.
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = currentDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Unlike the share and privacy dialogs, this one keeps full width but wraps its height.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Pops up the privacy information dialog.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ShareDialogTheme);
        LayoutInflater factory = getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.dialog_privacy_info, null);
        builder.setView(textEntryView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        View contentView = textEntryView;
        TextView askConsentLabel = contentView.findViewById(R.id.tv_dialog_title);
        TextView youCanLabel = contentView.findViewById(R.id.tv_security_message);
        TextView getRidLabel = contentView.findViewById(R.id.alert_cancel);
        TextView gotItLabel = contentView.findViewById(R.id.bt_dialog_secondary);

        askConsentLabel.setText(localContext.getString(R.string.ask_consent_every_method));
        youCanLabel.setText(localContext.getString(R.string.you_can_share_qr_code));
        getRidLabel.setText(localContext.getString(R.string.Get_rid_of));
        gotItLabel.setText(localContext.getString(R.string.got_it));

        getRidLabel.setOnClickListener(v -> onSetupClick(dialog, v));
        gotItLabel.setOnClickListener(v -> onContinueClick(dialog, v));
        View closeIcon = contentView.findViewById(R.id.close_img);

        closeIcon.setOnClickListener((View v) -> dialog.dismiss());

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
    /**
     * Dismisses the contacts dialog; only in use until the allow listener replaces it.
     */
    private void onDialogDismissClick(View v) {
        currentDialog.dismiss();
    }

    /**
     * Logs both permissions as accepted before the real outcome is known, then opens app settings
     * with code 505 when permanently denied, or asks the system with code 3.
     */
    private void onAllowContactsClick(boolean isPermanentlyDenied, View l) {
        currentDialog.dismiss();
        recordPermissionRequests(CONTACT_PERMISSIONS, true);

        if (isPermanentlyDenied) {
            PermissionChecker.openAppSettings(this, 505);
        } else {
            ActivityCompat.requestPermissions(this, CONTACT_PERMISSIONS, 3);
        }
    }

    /**
     * Logs both permissions as refused, closes the dialog and continues to the manual share sheet.
     */
    private void onDenyContactsClick(View l) {
        recordPermissionRequests(CONTACT_PERMISSIONS, false);
        currentDialog.dismiss();
        navViewModel.postAction("sendManually");
    }

    /**
     * Only request code 3 is handled. Each permission is logged with its actual granted state as 1
     * or 0; if either is still missing, the denied flag is set and requestContactsPermission shows
     * the custom dialog again, otherwise the manual share sheet opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 3) {
            // Log the result of each requested permission.
            if (permissions != null) {
                for (String permission : permissions) {
                    onboardingViewModel.logPermissionResult(
                            "PostLoginOnBoarding",
                            permission,
                            "",
                            PermissionChecker.hasPermission(this, permission) ? 1 : 0
                    );
                }
            }

            if (!PermissionChecker.hasPermissions(this, CONTACT_PERMISSIONS)) {
                contactsPermissionDenied = true;
                requestContactsPermission(CONTACT_PERMISSIONS);
            } else {
                navViewModel.postAction("sendManually");
            }
        }
    }

    /**
     * Removes listeners and callbacks, unregisters from the event bus and releases the player;
     * delays posted on the other handlers stay queued but stop at their isFinishing checks.
     */
    @Override
    protected void onDestroy() {
        animatorSet.removeListener(repeatListener);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        isActive = false;

        // Clear handlers.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(delayedTimeoutRunnable);
            uiHandler.removeCallbacks(setToGoRunnable);
        }

        try {
            if (welcomePlayer != null) {
                welcomePlayer.stop();
                welcomePlayer.release();
                // Nulling the player makes later toggle and pause calls do nothing.
                welcomePlayer = null;
            }
        } catch (Exception ex) {
            // Ignore.
        }
    }

    /**
     * Order matters here: localContext must exist before initViews, uiHandler before anything
     * posts to it, and the observers are attached last so the first listing finds bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_on_boarding_new);
        onboardingViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        profileViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        navViewModel = new ViewModelProvider(this).get(ActionViewModel.class);
        // Records onboarding, login and profile flags in DeviceLocale and sets the onboarding and
        // login steps to 1; onLocationCountLoaded later sets the onboarding step to 0.
        DeviceLocale.setOnboardingStarted(true);
        isActive = true;
        getResources().getDimensionPixelSize(R.dimen.cue_width_and_height);
        getResources().getDimensionPixelSize(R.dimen.side_margin_qr);
        shareMarginEnd = getResources().getDimensionPixelSize(R.dimen.secondary_data_screen_margin);
        DeviceLocale.setLoggedIn(true);
        DeviceLocale.setProfileComplete(true);
        DeviceLocale.setOnboardingStep(1);
        DeviceLocale.setLoginStep(1);

        // Get arguments.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().hasExtra("display_language")) {
            Bundle bundle = getIntent().getExtras();
            displayLanguage = bundle.getString("display_language");
        }

        // Falls back to the device language when no extra was given or it was empty.
        if (TextUtils.isEmpty(displayLanguage)) {
            displayLanguage = DeviceLocale.getLanguage();
        }

        // Should the screen show an animation?
        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHOULD_ANIMATE")) {
            shouldAnimate = getIntent().getBooleanExtra("EXTRA_SHOULD_ANIMATE", true);
        }

        // Any previously playing audio?
        if (getIntent() != null && getIntent().hasExtra("EXTRA_AUDIO_MILLISECONDS")) {
            audioPosition = getIntent().getIntExtra("EXTRA_AUDIO_MILLISECONDS", 0);
        }

        LanguageSetting languageCode = new LanguageSetting();
        languageCode.languageCode = displayLanguage;
        // All strings on this screen come from this context, which has displayLanguage applied.
        localContext = LocaleHelper.applyLocale(this, languageCode);
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "On Boarding");
        uiHandler = new Handler();

        initViews();

        onboardingViewModel.logScreenOpen("AppOnBoarding");

        generateQrImages();
        profileViewModel.getListing().observe(this, shopObserver);
        navViewModel.getActions().observe(this, clickObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The player is paused whenever the screen leaves the foreground, so the icon is set
            // back to play.
            if (welcomePlayer != null) {
                welcomePlayer.pause();
                audioToggleIcon.setImageResource(R.drawable.ic_play_arrow);
            }
        } catch (Exception ex) {
            // Ignore.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag first makes each share sheet dismissal post the set-to-go dialog once.
        if (pendingDismissAction) {
            pendingDismissAction = false;
            uiHandler.postDelayed(setToGoRunnable, 200);
        }
    }

    /**
     * Sets the onboarding step to 0, then routes on the pair's second value: above 0 opens the
     * main tabs, otherwise it resets the last update time and sync time to 0 and opens the splash
     * screen with UI type 4. Both routes clear the task.
     */
    private void onLocationCountLoaded(Pair stringIntegerPair) {
        Logger.log("Admin location count " + stringIntegerPair);
        DeviceLocale.setOnboardingStep(0);
        if ((Integer) stringIntegerPair.second > 0) {
            Intent newIntent = new Intent(this, MainActivityWithTabs.class);
            startActivity(newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            overridePendingTransition(0, 0);
        } else {
            DeviceLocale.setLastUpdateTime(0L);
            AppController.getChatRepository().getSyncTime().postValue(0L);
            Intent newIntent = new Intent(this, SplashActivityNew.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            newIntent.putExtra("EXTRA_UI_TYPE", 4);

            startActivity(newIntent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Every attached share sheet, including those opened through "sendManually", gets the
     * dismissal hook that sets pendingDismissAction.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof ShareBottomSheetFragment) {
            ((ShareBottomSheetFragment) fragment).setDismissListener(this::onShareSheetDismissed);
        }
    }

    /**
     * Compares the last press with now minus 2 seconds. Example: pressing at 0 s shows the toast,
     * a press at 1.5 s leaves, but a press at 2.5 s shows the toast again; the stamp updates on
     * every press.
     */
    @Override
    public void onBackPressed() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, -2);

        if (lastBackPressTime != null && lastBackPressTime.after(now)) {
            super.onBackPressed();
        } else {
            AppUtils.showToast(this, localContext
                    .getString(R.string.press_again_to_leave_sq));
        }

        lastBackPressTime = Calendar.getInstance();
    }

    /**
     * Record the answer given for each of the permissions shown in the dialog.
     */
    public void recordPermissionRequests(String[] permissions, boolean accepted) {
        if (permissions != null) {
            for (String permission : permissions) {
                // Record the answer.
                onboardingViewModel.logPermissionRequest("PostLoginOnBoarding", permission, accepted);
            }
        }
    }
    /**
     * Toggles the stored code, builds a context in that language, posts the setting with the
     * "popup" source and rewrites the button and the four labels; the activity's displayLanguage
     * is left unchanged.
     */
    private void populateContactsPopup(String[] dontToggleCode, TextView language_btn, View textEntryView, View k) {
        dontToggleCode[0] = AppUtils.toggleLanguage(dontToggleCode[0]);
        LanguageSetting languageSettings = new LanguageSetting();
        languageSettings.languageCode = dontToggleCode[0];
        Context localisedContext = LocaleHelper.applyLocale(PostLoginOnBoardingActivityLatest.this, languageSettings);
        LocaleHelper.postLanguageSetting("AppOnBoarding", dontToggleCode[0] , "popup");
        language_btn.setText(localisedContext.getString(R.string.btn_language));

        TextView enableCameraAccessLabel = textEntryView.findViewById(R.id.tv_enable_camera_access);
        enableCameraAccessLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.wish_to_access_contacts_only),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        TextView enableContactsAccessLabel = textEntryView.findViewById(R.id.tv_enable_contact_access);
        enableContactsAccessLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.wish_to_access_contacts),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        TextView contactsNotToAccessLabel = textEntryView.findViewById(R.id.tv_dont_allow);
        contactsNotToAccessLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.txt_not_now),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
        TextView allWillContinueLabel = textEntryView.findViewById(R.id.tv_continue);
        allWillContinueLabel.setText(HtmlCompat.fromHtml(
                localisedContext.getString(R.string.txt_similar_allow),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Cancelling is logged as a refusal of both permissions, and the manual share sheet still
     * follows.
     */
    private void onDialogCancelled(DialogInterface dialogInterface) {
        // Record all as getting denied on cancel.
        recordPermissionRequests(CONTACT_PERMISSIONS, false);
        navViewModel.postAction("sendManually");
    }
    /**
     * Opens the privacy dialog first, then dismisses the share dialog behind it.
     */
    private void onPrivacyInfoClick(AlertDialog dialog, View v){
        showInfoDialog();
        dialog.dismiss();
    }
    /**
     * Completion listener of the welcome player: once the clip ends, the icon shows play again.
     */
    private void resetPlayIcon(MediaPlayer mp) {
        audioToggleIcon.setImageResource(R.drawable.ic_play_arrow);
    }
}
