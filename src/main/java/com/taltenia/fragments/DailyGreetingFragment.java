/*
 * Drives a daily-thought card whose look and click target depend on the time of day and on whether
 * a daily greeting reminder is set. refreshDailyGreeting decides this; onResume, LoadStub and
 * SyncStub events, the end of the CountDownTimer and the handler's END message all call it. Inside
 * the 6 to 9 AM window the image is in colour, a tap opens the carousel, and a per-second
 * CountDownTimer counts down to 9 AM. Outside it the image is greyed, a tap opens the reminder
 * guide, and messageHandler posts itself messages that count down to the next 6 AM with coarser
 * steps further out. Separately, an observer fills name, link and profile from the listing and
 * tints the card background.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DailyGreetReminderGuideActivity;
import com.i2e1.taltenia.activities.FestivalCarouselCardActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.LoadStub;
import com.i2e1.taltenia.events.SyncStub;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BannerData;
import com.i2e1.taltenia.cards.model.BannerGroup;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.cards.model.GreetingsBundle;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DailyGreetings;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.ProfilePicOrNameView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DailyGreetingFragment extends BaseFragment {
    /**
     * Root of the card; refreshDailyGreeting shows or hides it.
     */
    private View cardView;
    private TextView countdownText;
    private ImageView photoImage;
    private TextView greetingText;
    private View cardClickArea;

    private View cardBackground;
    private TextView urlText;
    private TextView nameText;
    private ProfilePicOrNameView profileView;

    /**
     * Starting multiply tint for the card background, replaced by the palette's dominant colour
     * once the listing image loads, and used as the fallback when no dominant colour is found.
     */
    private int tintColor = Color.parseColor("#607888");
    /**
     * Present only while counting down inside the greeting window; it is replaced or cancelled
     * through startCountdown and stopCountdown.
     */
    private CountDownTimer countDownTimer;
    private ListingViewModel viewModel;


    /**
     * Fills the card footer each time the listing changes. The footer link is built from the
     * session's phone number, while the profile view gets the primary phone, with an empty string
     * in place of null.
     */
    private Observer<Shop> dataObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop listing) {

            nameText.setText(AppUtils.toTitleCase(listing.getBusiness().getName()));
            urlText.setText("www.shoplink.example/" + appSession.getPhoneNumber());
            String phoneNumber=listing.getPrimaryPhone()!=null?listing.getPrimaryPhone():"";
            profileView.updateData(phoneNumber,listing.getBusiness().getName());
            if (!TextUtils.isEmpty(listing.getSecondaryPhone())) {
                // The value of getSecondaryPhone is loaded as a bitmap only to sample its colours;
                // it is never put in a view.
                Glide.with(requireContext()).asBitmap().load(listing.getSecondaryPhone()).listener(new RequestListener<Bitmap>() {
                    private void applyPalette(Palette palette) {
                        if(palette != null) {
                            // getDominantColor returns its argument when the palette has no
                            // dominant swatch, so the current tint is kept in that case.
                            tintColor = palette.getDominantColor(DailyGreetingFragment.this.tintColor);
                            // Multiply mode blends the new colour with the background drawable,
                            // the same way bindViews applies the starting tint.
                            cardBackground.getBackground().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                        }
                    }
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Palette generation runs asynchronously and calls applyPalette when done;
                        // returning true keeps Glide from also delivering the bitmap to the empty
                        // CustomTarget.
                        if(resource != null) {
                            Palette.from(resource).generate(palette -> applyPalette(palette));
                        }
                        return true;
                    }
                }).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        // We don't display the image
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        }
    };

    /**
     * True while the per-second countdown must not run or write text; set by stopCountdown and by
     * the outside-window branch, and cleared only when the window branch starts a new timer.
     */
    private boolean countdownStopped = false;
    /**
     * True while the CountDownTimer owns the countdown text; scheduleCountdownUpdate does nothing
     * while it is set.
     */
    private boolean inGreetingWindow = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_daily_greeting_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is tied to the view's lifetime and undone in onDestroyView, which matters
        // because EventBus rejects a second register of the same subscriber.
        EventBus.getDefault().register(this);

        // Scoped to this fragment, so the same ListingViewModel instance survives view
        // re-creation.
        viewModel = new ViewModelProvider(this).get(ListingViewModel.class);

        bindViews(view);

        // Views must be bound first, because the observer writes to them as soon as the listing
        // has a value.
        viewModel.getListing().observe(getViewLifecycleOwner(), dataObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both load and sync events trigger a refresh on the main thread, and only while the view is
     * attached, since the refresh touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadStub stub) {
        if(stub != null && isViewAttached()){
            refreshDailyGreeting();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncStub stub) {
        if(stub != null && isViewAttached()){
            refreshDailyGreeting();
        }
    }

    @Subscribe
    public void onEvent(LoadStub stub) {
    }

    @Subscribe
    public void onEvent(SyncStub stub) {
    }

    /**
     * Recomputes visibility, click target, image styling and which countdown runs. Both boundaries
     * are today's 06:00:00 and 09:00:00 in the device's default time zone, and both are inclusive.
     * For example, at 10:30 with a reminder set the card is hidden; without one it is shown
     * greyed, with a countdown to tomorrow's 6 AM.
     */
    private synchronized void refreshDailyGreeting() {
        Logger.logFatal("updateDailyGreetingData");
        Calendar currentTime = Calendar.getInstance();
        Calendar sixAM = Calendar.getInstance();
        sixAM.set(Calendar.HOUR_OF_DAY, 6);
        sixAM.set(Calendar.MINUTE, 0);
        sixAM.set(Calendar.SECOND, 0);

        Calendar greetingThreshold = Calendar.getInstance();
        greetingThreshold.set(Calendar.HOUR_OF_DAY, 9);
        greetingThreshold.set(Calendar.MINUTE, 0);
        greetingThreshold.set(Calendar.SECOND, 0);

        // The greeting is open between 6 AM and 9 AM
        boolean enabled = currentTime.getTimeInMillis() >= sixAM.getTimeInMillis() && currentTime.getTimeInMillis() <= greetingThreshold.getTimeInMillis();

        // Outside the window the card is shown only when no daily greeting reminder is set.
        if(!enabled){
            AppPreferences appPreferences = AppPreferences.getInstance(AppController.getInstance());
            enabled = !appPreferences.isDailyGreetingReminderSet();
        }

        BoardCard dailyThoughtCard = DailyGreetings.getTodayThought();

        // Only a valid card of type DAILY_THOUGHTS_CAROUSEL is shown; in any other case, or with
        // no card for today, the card is hidden.
        if(enabled && dailyThoughtCard != null && dailyThoughtCard.hasValidType() && dailyThoughtCard.type == ActionType.DAILY_THOUGHTS_CAROUSEL){

            cardView.setVisibility(View.VISIBLE);

            // templateData is expected to be a CardContent for this card type; the title is parsed
            // as HTML and kept as it was when empty.
            CardContent content = (CardContent) dailyThoughtCard.templateData;
            if(!TextUtils.isEmpty(content.title)) {
                greetingText.setText(HtmlCompat.fromHtml(content.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }

            // Load Card Image
            loadCardImage(dailyThoughtCard);

            // Tests the window again because enabled may be true only because the reminder is not
            // set.
            if(currentTime.getTimeInMillis() >= sixAM.getTimeInMillis() && currentTime.getTimeInMillis() <= greetingThreshold.getTimeInMillis()) {
                clearGrayscale(photoImage);
                cardClickArea.setOnClickListener(view -> openCarousel(dailyThoughtCard, view));

                // Must be cleared before startCountdown, which returns early while it is true, for
                // example after onPause set it.
                countdownStopped = false;
                inGreetingWindow = true;
                countdownText.setTextColor(Color.RED);

                // Time left until 9 AM; for example, at 07:15:00 this is 6,300,000 ms, shown as
                // 01:45:00. Because now is at or before the threshold here, abs only returns that
                // difference.
                long miliSeconds = Math.abs(currentTime.getTimeInMillis()-greetingThreshold.getTimeInMillis());
                startCountdown(miliSeconds);
            } else {
                setGrayscale(photoImage);
                cardClickArea.setOnClickListener(view -> openReminderGuide(view));

                // Setting this makes a CountDownTimer still running from the window stop writing
                // text; its onTick checks the flag.
                countdownStopped = true;
                inGreetingWindow = false;
                // inGreetingWindow must be false first, otherwise scheduleCountdownUpdate returns
                // without posting.
                scheduleCountdownUpdate();
            }
        } else {
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the image URL: the first banner of the card's BannerGroup, falling back to the
     * CardContent background URL. If both are empty the view is cleared.
     */
    private void loadCardImage(BoardCard card) {
        if(!isViewAttached()) {
            return;
        }

        String bannerUrl = "";
        BannerGroup group = (BannerGroup) card.getData();
        if(group.banners != null && group.banners.size() > 0) {
            bannerUrl = group.banners.get(0).bannerUrl;
        }

        if(TextUtils.isEmpty(bannerUrl)) {
            CardContent content = (CardContent) card.templateData;
            bannerUrl = content.backgroundImageUrl;
        }

        if(!TextUtils.isEmpty(bannerUrl)) {
            // A placeholder resource of 0 means no placeholder drawable is shown while loading.
            RequestOptions options = new RequestOptions().placeholder(0);
            Glide.with(getContext())
                    .load(bannerUrl)
                    .apply(options)
                    .into(photoImage);
        } else {
            photoImage.setImageResource(0);
        }
    }

    private void bindViews(View view) {
        cardView = view.findViewById(R.id.tile_view);
        countdownText = view.findViewById(R.id.countdown);
        photoImage = view.findViewById(R.id.greeting_photo);
        greetingText = view.findViewById(R.id.greeting);
        cardClickArea = view.findViewById(R.id.card_click_area);
        cardBackground = view.findViewById(R.id.card_view);
        urlText = view.findViewById(R.id.url);
        nameText = view.findViewById(R.id.name);
        profileView =view.findViewById(R.id.img_profile_pic);
        nameText.setTextColor(Color.WHITE);
        urlText.setTextColor(Color.WHITE);
        // Applies the starting tint before any listing arrives; the palette callback later
        // replaces it.
        cardBackground.getBackground().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Runs the per-second countdown for the greeting window. Any earlier timer is cancelled first
     * so that only one timer writes the text, and nothing starts while countdownStopped is set.
     */
    private void startCountdown(long duration) {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        if(countdownStopped) {
            return;
        }

        countDownTimer = new CountDownTimer(duration, 1000) {
            private SimpleDateFormat timeFormat;
            private Calendar calendar;

            {
                // The remaining milliseconds are formatted as if they were a time on the epoch
                // day; UTC keeps the time zone offset from being added. For example, 6,300,000 ms
                // prints as 01:45:00, which stays correct for spans under 24 hours.
                timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                calendar = Calendar.getInstance();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks can still arrive after a stop or a detach; they are ignored so no text is
                // written to a view that should not change.
                if(countdownStopped || !isViewAttached() || countdownText == null) {
                    return;
                }

                calendar.setTimeInMillis(millisUntilFinished);
                countdownText.setText(new StringBuilder()
                        .append(timeFormat.format(calendar.getTime()))
                        .append(" Left").toString());
            }

            @Override
            public void onFinish() {
                if(!isViewAttached()){
                    return;
                }
                // When the timer ends at 9 AM, a refresh picks the outside-window state or hides
                // the card.
                refreshDailyGreeting();
            }
        };

        countDownTimer.start();

    }

    /**
     * Starts the handler-driven countdown toward the next 6 AM with an immediate UPDATE message;
     * it is skipped while the greeting-window timer owns the text.
     */
    private void scheduleCountdownUpdate() {
        if(inGreetingWindow) {
            return;
        }

        messageHandler.sendEmptyMessage(UPDATE_COUNTDOWN_TEXT);
    }

    /**
     * Packs the card's banners into a GreetingsBundle, with one "Daily Greeting" id per banner so
     * items and ids line up by index, and opens the carousel for a result.
     */
    private void openCarousel(BoardCard card, View view) {
        GreetingsBundle bundle = new GreetingsBundle();
        bundle.cardId = card.cardId;
        bundle.clientCardId = card.clientCardId;
        bundle.greetingType = "DailyGreeting";

        BannerGroup group = (BannerGroup) card.getData();
        ArrayList<BannerData> bannerData = group.banners;
        // addAll needs group.banners to be non-null here; the list is cleared first so items from
        // an earlier open never remain.
        bundle.items.clear();
        bundle.items.addAll(bannerData);

        bundle.itemIds.clear();
        for(int i = 0; i < bundle.items.size(); i++) {
            bundle.itemIds.add("Daily Greeting");
        }

        Intent intent = new Intent(getContext(), FestivalCarouselCardActivity.class);
        intent.putExtra("EXTRA_FESTIVAL_ITEM", bundle);
        intent.putExtra("EXTRA_ORIGIN", "MagicBox");

        // The request code lets onActivityResult offer the reminder guide when the carousel
        // closes.
        startActivityForResult(intent, CAROUSEL_RC);

        // The slide transition can only be overridden through an Activity context, so it is
        // skipped otherwise.
        if(getContext() instanceof Activity) {
            int enterAnimation = R.anim.slide_in_right2;
            int exitAnimation = R.anim.slide_out_left2;

            ((Activity)getContext()).overridePendingTransition(enterAnimation, exitAnimation);
        }
    }

    private void openReminderGuide(View view) {
        Intent intent = new Intent(getContext(), DailyGreetReminderGuideActivity.class);
        intent.putExtra("EXTRA_ORIGIN","MagicBox");
        startActivity(intent);
        // A 0/0 transition opens the guide without animation.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume recomputes the card, which restarts the countdown that onPause stopped.
        refreshDailyGreeting();
    }

    private void setGrayscale(ImageView imageView) {
        // Zero saturation turns the image grey and alpha 128 makes it about half transparent;
        // clearGrayscale undoes both.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        imageView.setColorFilter(filter);
        imageView.setImageAlpha(128);
    }

    private void clearGrayscale(ImageView imageView) {
        imageView.setColorFilter(null);
        imageView.setImageAlpha(255);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the CountDownTimer is stopped here; the handler's messages are removed in
        // onDestroy.
        stopCountdown();
    }

    private void stopCountdown() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        // The flag also blocks a later startCountdown until refreshDailyGreeting clears it again
        // in the window branch.
        countdownStopped = true;
    }

    private static final int CAROUSEL_RC = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the carousel closes, the reminder guide opens only if no reminder has been set.
        if(requestCode == CAROUSEL_RC) {
            if(!appSession.isDailyGreetingReminderSet()) {
                Intent intent = new Intent(getContext(), DailyGreetReminderGuideActivity.class);
                intent.putExtra("EXTRA_ORIGIN","MagicBox");

                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    private static final int UPDATE_COUNTDOWN_TEXT = 2001;
    private static final int END_COUNTDOWN_TEXT = 2002;

    /**
     * Self-rescheduling countdown toward the next 6 AM. Each UPDATE removes any pending UPDATE
     * before posting the next one, so only one is ever queued. The step tightens as the target
     * nears: hourly, then per minute, per second, every 500 ms, every 200 ms, and finally an END
     * that refreshes the card.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case UPDATE_COUNTDOWN_TEXT:
                    // Both calendars start at 6 AM today; the target moves to tomorrow once
                    // today's 6 AM has passed. For example, at 10:30 the target is tomorrow at
                    // 06:00, 19.5 hours away.
                    Calendar currentTime = Calendar.getInstance();
                    Calendar sixAM = Calendar.getInstance();
                    sixAM.set(Calendar.HOUR_OF_DAY, 6);
                    sixAM.set(Calendar.MINUTE, 0);
                    sixAM.set(Calendar.SECOND, 0);

                    Calendar greetingThreshold = Calendar.getInstance();
                    greetingThreshold.set(Calendar.HOUR_OF_DAY, 6);
                    greetingThreshold.set(Calendar.MINUTE, 0);
                    greetingThreshold.set(Calendar.SECOND, 0);

                    if(currentTime.getTimeInMillis() > sixAM.getTimeInMillis()) {
                        // Set next day's 6am
                        greetingThreshold.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // Every setSpan below covers characters 0 to 2, so each formatted string must
                    // be at least two characters long.
                    long timeRemaining = greetingThreshold.getTimeInMillis() - currentTime.getTimeInMillis();
                    // From two hours out, whole hours are shown; 19.5 h shows as 19, since toHours
                    // truncates.
                    if(timeRemaining >= 2*60*60*1000 ){
                        String formatText = getString(R.string.countdown_text_period, TimeUnit.MILLISECONDS.toHours(timeRemaining));

                        SpannableString countdownString = new SpannableString(formatText);
                        countdownString.setSpan(new RelativeSizeSpan(2f), 0, 2, 0);
                        countdownString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 1);

                        countdownText.setText(countdownString);
                        // Waits until the next whole hour of remaining time. For 19.5 h, remainder
                        // 30 min gives nextUpdate 30 min, after which exactly 19 h remain.
                        long nextUpdate = 3600*1000 - timeRemaining%(3600*1000);

                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(UPDATE_COUNTDOWN_TEXT,nextUpdate);
                    } else if(timeRemaining >= 60*60*1000 ){
                        String formatText = getString(R.string.countdown_text, TimeUnit.MILLISECONDS.toHours(timeRemaining));

                        SpannableString countdownString = new SpannableString(formatText);
                        countdownString.setSpan(new RelativeSizeSpan(2f), 0, 2, 0);
                        countdownString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 1);

                        countdownText.setText(countdownString);

                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(UPDATE_COUNTDOWN_TEXT,60*1000);
                    }else if(timeRemaining >= 2*60*1000 ){
                        String formatText = getString(R.string.countdown_text_minutes, TimeUnit.MILLISECONDS.toMinutes(timeRemaining));

                        SpannableString countdownString = new SpannableString(formatText);
                        countdownString.setSpan(new RelativeSizeSpan(2f), 0, 2, 0);
                        countdownString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 1);

                        countdownText.setText(countdownString);

                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(UPDATE_COUNTDOWN_TEXT,60*1000);
                    }else if(timeRemaining >= 60*1000 ){
                        String formatText = getString(R.string.countdown_text, TimeUnit.MILLISECONDS.toMinutes(timeRemaining));

                        SpannableString countdownString = new SpannableString(formatText);
                        countdownString.setSpan(new RelativeSizeSpan(2f), 0, 2, 0);
                        countdownString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 1);

                        countdownText.setText(countdownString);

                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(UPDATE_COUNTDOWN_TEXT,1000);
                    }else if(timeRemaining > 2000 ){
                        String formatText = getString(R.string.countdown_seconds, TimeUnit.MILLISECONDS.toSeconds(timeRemaining));

                        SpannableString countdownString = new SpannableString(formatText);
                        countdownString.setSpan(new RelativeSizeSpan(2f), 0, 2, 0);
                        countdownString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 1);

                        countdownText.setText(countdownString);

                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(UPDATE_COUNTDOWN_TEXT,500);
                    }else if(timeRemaining > 1000 ){
                        String formatText = getString(R.string.countdown_second, TimeUnit.MILLISECONDS.toSeconds(timeRemaining));

                        SpannableString countdownString = new SpannableString(formatText);
                        countdownString.setSpan(new RelativeSizeSpan(2f), 0, 2, 0);
                        countdownString.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 1);

                        countdownText.setText(countdownString);

                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(UPDATE_COUNTDOWN_TEXT,200);
                    } else {
                        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                        messageHandler.sendEmptyMessageDelayed(END_COUNTDOWN_TEXT,1000);
                    }
                    break;
                case END_COUNTDOWN_TEXT:
                    // Removes any queued messages of both kinds before refreshing, so a loop left
                    // over from an earlier state cannot keep posting.
                    messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
                    messageHandler.removeMessages(END_COUNTDOWN_TEXT);
                    if(isViewAttached()) {
                        refreshDailyGreeting();
                    }
                    break;
            }

            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCountdown();
        // Removes messages still queued on the main looper so the handler does not keep running
        // after the fragment is destroyed.
        messageHandler.removeMessages(UPDATE_COUNTDOWN_TEXT);
        messageHandler.removeMessages(END_COUNTDOWN_TEXT);
    }

}
