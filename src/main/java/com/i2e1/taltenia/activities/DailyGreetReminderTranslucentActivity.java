/*
 * Shows a full-screen daily-greeting reminder that plays the alarm sound, binds today's carousel
 * card and counts down toward 9:00. Its static helpers post and cancel the matching system
 * notification. onCreate starts the ringtone and inflates the layout, then calls refreshContent,
 * which either starts the countdown or shows a fallback message, and wires the greet button. The
 * ringtone stops on the first user interaction or after 60 seconds, whichever comes first. The
 * home or recents key, back, skip and greet each record an analytics action and finish the
 * activity; the home or recents reason comes from a receiver registered only between onResume and
 * onPause.
 */
package com.i2e1.taltenia.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.model.NotificationConfig;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DailyGreetings;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.receivers.SmartReplyReceiver;
import com.i2e1.taltenia.widget.DailyGreeting3DView;
import com.i2e1.taltenia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DailyGreetReminderTranslucentActivity extends BaseActivity {

    // Indexed by Calendar.DAY_OF_WEEK (1 = Sunday); index 0 is unused.
    private static int[] dayNameIds = {
            R.string.Sun,
            R.string.Sun,
            R.string.Mon,
            R.string.Tue,
            R.string.Wed,
            R.string.Thu,
            R.string.Fri,
            R.string.Sat,
    };

    private RelativeLayout bottomSheetLayout;
    private BottomSheetBehavior<RelativeLayout> bottomSheet;
    private TextView countdownView;
    private TextView greetingView;
    private DailyGreeting3DView carousel3DView;
    /**
     * Created once in onCreate, then registered in every onResume and unregistered in every
     * onPause.
     */
    private SystemDialogReceiver systemDialogReceiver;
    private View greetButton;
    /**
     * Read from the EXTRA_ORIGIN extra in onCreate and set to "TalteNia" when that extra is absent
     * or empty.
     */
    private String origin = "";

    /**
     * Kept so that startCountDown can cancel a previous timer before starting a new one, and
     * onDestroy can stop further ticks.
     */
    CountDownTimer countDownTimer;
    Ringtone ringtone;
    /**
     * One-way flag set by the first stopRingtone call; later calls do nothing, even if the
     * ringtone was not playing at the time.
     */
    private boolean ringtoneSilenced = false;

    /**
     * Must run after setContentView because every lookup reads the inflated layout. The greet
     * button gets its click listener later, in refreshContent, and only when a valid card exists.
     */
    private void initViews() {
        bottomSheetLayout = (RelativeLayout) findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        countdownView = (TextView) findViewById(R.id.countdown);
        greetingView = (TextView) findViewById(R.id.greeting_text);
        carousel3DView = (DailyGreeting3DView) findViewById(R.id.carousel);
        greetButton = findViewById(R.id.proceed);

        findViewById(R.id.message_settings).setOnClickListener(view -> onSettingsClick(view));
        findViewById(R.id.skip_button).setOnClickListener(view -> onDismissClick(view));

    }

    /**
     * Cancels notification ID 1002, the same value showNotification passes to setRequestCode and
     * postNotification uses as the notify ID, then logs a dismiss counter event.
     */
    public static void dismissNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1002);
        AppController.getEventTracker().sendCounterEvent("Notification_Dismiss",
                "DAILY_GREET_NOTIFICATION", 0,"");
    }

    /**
     * Resolves a theme attribute to the resource ID it points at, or to 0 when the attribute holds
     * no resource; the TypedArray is recycled before returning.
     */
    private int resolveAttrResId(int attr) {
        TypedArray typeArray = getTheme().obtainStyledAttributes(new int[]{attr});
        int styleId = typeArray.getResourceId(0, 0);
        typeArray.recycle();
        return styleId;
    }

    private void startCountDown(long millisInFuture) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Ticks once per second until millisInFuture elapses.
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {

            // The remaining milliseconds are formatted as an instant in UTC so that the duration
            // reads as HH:mm:ss; for example 5,400,000 ms becomes "01:30:00". A duration of 24
            // hours or more would wrap, but refreshContent passes at most three hours.
            private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            private Calendar calendar = Calendar.getInstance();

            {
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            @Override
            public void onTick(long l) {
                Logger.logFatal("initDailyThoughtTimer.onTick");
                // Skips ticks once the activity is finishing, or if the countdown view is not yet
                // bound.
                if (!isFinishing() && countdownView != null) {
                    calendar.setTimeInMillis(l);
                    countdownView.setText(formatter.format(calendar.getTime()) + " Left");
                }
            }

            @Override
            public void onFinish() {
                // After 9:00 the refresh takes the fallback branch, so the countdown is replaced
                // rather than restarted.
                if (!isFinishing()) {
                    refreshContent();
                }
            }
        };

        countDownTimer.start();
    }

    private void onSettingsClick(View view) {
        startActivity(new Intent(this, NotificationSettingsActivity.class));
    }

    private void onDismissClick(View view) {
        dismissWithReason("dismiss");
    }

    /**
     * Written by SystemDialogReceiver and read then cleared by handleLeaveHint.
     */
    private String closeReason = "";

    class SystemDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                // Only these two reasons are stored; any other close-dialogs reason leaves
                // closeReason unchanged.
                if ("recentapps".equals(reason) || "homekey".equals(reason)) {
                    closeReason = reason;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The 200 ms delay lets a close-system-dialogs broadcast that arrives just after the hint
        // set closeReason before it is read.
        new Handler().postDelayed(() -> handleLeaveHint(), 200);
    }

    /**
     * Home or recents dismisses the popup. With no reason, only a pause is logged and the activity
     * stays. Clearing closeReason at the end stops a stale reason from affecting the next leave.
     */
    private void handleLeaveHint() {
        if ("recentapps".equals(closeReason) || "homekey".equals(closeReason)) {
            dismissWithReason(closeReason);
        } else if (TextUtils.isEmpty(closeReason)) {
            Analytics.trackAction("alarm_popup_pause",
                    "DAILY_GREETING",
                    closeReason);
        }
        closeReason = "";
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Logger.logFatal("onUserInteraction");
        // Any touch or key press silences the alarm sound.
        stopRingtone();
    }

    @Override
    public void onBackPressed() {
        dismissWithReason("back");
    }

    /**
     * Skip, back, home and recents all end here, with the reasons "dismiss", "back", "homekey" or
     * "recentapps".
     */
    private void dismissWithReason(String reason) {
        Analytics.trackAction("alarm_popup_skip",
                "DAILY_GREETING",
                reason);
        finish();
    }

    private void stopRingtone() {
        if (ringtoneSilenced)
            return;

        ringtoneSilenced = true;
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    /**
     * Hands off to GhostActivity, passing the carousel feature code as a string TYPE_EXTRA, then
     * closes the popup without going through dismissWithReason.
     */
    private void onGreetClick(View view) {
        Analytics.trackAction("alarm_popup_send",
                "DAILY_GREETING",
                "");
        Intent ghostIntent = new Intent(this, GhostActivity.class);
        ghostIntent.putExtra(NotificationHelper.TYPE_EXTRA, ""+FeatureAction.DAILY_GREETING_CAROUSEL.getCode());
        startActivity(ghostIntent);
        finish();
    }

    /**
     * Runs 60 seconds after startRingtone. It does nothing once the activity is finishing, and any
     * exception is ignored.
     */
    private void onRingtoneTimeout() {
        try {
            if (!isFinishing()) {
                stopRingtone();
            }
        } catch (Exception ex) {
        }
    }

    private void startRingtone() {
        // Falls back to the default notification sound when no default alarm sound is set. If
        // getRingtone returns null, nothing plays but the 60-second timeout is still posted.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            // alert is null, using backup
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        ringtone = RingtoneManager.getRingtone(AppController.getInstance(), alert);
        if (ringtone != null) {
            ringtone.play();
        }
        new Handler()
                .postDelayed(() -> onRingtoneTimeout(), 60000);
    }

    /**
     * Static, so it can post without this activity running. The title uses today's day name, and
     * request code 1002 is also the ID that dismissNotification cancels.
     */
    public static void showNotification(Context context) {
        NotificationConfig config = new NotificationConfig(AppController.getInstance(), "channel_id_smreply");

        Intent defaultPropagate = new Intent(context, SmartReplyReceiver.class);
        defaultPropagate.putExtra("action", "daily_greeting_more");

        Intent proceed = new Intent(context, SmartReplyReceiver.class);
        proceed.putExtra("action", "daily_greeting_send");

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK returns 1 to 7, which matches the dayNameIds indexing.
        int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
        config.setTitle(context.getString(R.string.thoughts_title, context.getString(dayNameIds[dayIndex])));
        config.setText("Click here to greet your customers");
        config.setRequestCode(1002);

        // The proceed intent ("daily_greeting_send") becomes the action taken when the
        // notification is tapped.
        postNotification(config,
                proceed,
                defaultPropagate);
        AppController.getEventTracker().sendCounterEvent("Notification_Sent",
                "DAILY_GREET_NOTIFICATION", 0,"");
    }

    private void setupBottomSheetCallback() {
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * A tap sends actionIntent as a broadcast to SmartReplyReceiver through a PendingIntent with
     * request code 1002. FLAG_UPDATE_CURRENT makes a repeat post replace the extras of the
     * existing PendingIntent. Auto-cancel follows config.isEnabled().
     */
    private static void postNotification(NotificationConfig config, Intent actionIntent, Intent primaryIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(config.getContext(), config.getChannelId())
                .setSmallIcon(config.getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(config.getContext().getResources(), R.drawable.ic_big))
                .setColor(-14835214)
                .setContentTitle(config.getTitle())
                .setChannelId(config.getChannelId())
                .setContentText(config.getText())
                .setAutoCancel(config.isEnabled());

        builder.setContentIntent(PendingIntent.getBroadcast(AppController.getInstance(), 1002,
                actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        ((NotificationManager) config.getContext().getSystemService(NOTIFICATION_SERVICE))
                .notify(config.getRequestCode(), builder.build());
    }

    /**
     * Applies only on API 21 and above: true gives a transparent status bar, false gives the
     * theme's colorPrimaryDark.
     */
    private void setStatusBar(boolean isTranslucent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(isTranslucent ? Color.TRANSPARENT : androidx.core.content.ContextCompat.getColor(this,
                    resolveAttrResId(R.attr.colorPrimaryDark)));
        }
    }

    /**
     * Synchronized because both onCreate and the timer's onFinish call it. Only a thought of type
     * DAILY_THOUGHTS_CAROUSEL is shown; for any other result the greet button is hidden and the
     * countdown view is left as it is.
     */
    private synchronized void refreshContent() {
        BoardCard thought = DailyGreetings.getTodayThought();
        if (thought != null && thought.hasValidType() && thought.type == ActionType.DAILY_THOUGHTS_CAROUSEL) {
            // For this card type, templateData is cast straight to CardContent.
            CardContent cardContent = (CardContent) thought.templateData;
            carousel3DView.bind(cardContent);

            // Both bounds come from today's local calendar with only the hour, minute and second
            // changed.
            Calendar nowCalendar = Calendar.getInstance();
            Calendar morningAlertTimeCalendar = Calendar.getInstance();
            morningAlertTimeCalendar.set(Calendar.HOUR_OF_DAY, 6);
            morningAlertTimeCalendar.set(Calendar.MINUTE, 0);
            morningAlertTimeCalendar.set(Calendar.SECOND, 0);

            Calendar autoSlideTimeCalendar = Calendar.getInstance();
            autoSlideTimeCalendar.set(Calendar.HOUR_OF_DAY, 9);
            autoSlideTimeCalendar.set(Calendar.MINUTE, 0);
            autoSlideTimeCalendar.set(Calendar.SECOND, 0);

            // Between 6:00 and 9:00 a countdown to 9:00 is shown
            if (nowCalendar.getTimeInMillis() >= morningAlertTimeCalendar.getTimeInMillis() &&
                    nowCalendar.getTimeInMillis() <= autoSlideTimeCalendar.getTimeInMillis()) {
                countdownView.setTextColor(Color.RED);
                // At 07:30:00 the countdown gets 5,400,000 ms. Because now is no later than 9:00
                // in this branch, the absolute value equals 9:00 minus now.
                startCountDown(Math.abs(nowCalendar.getTimeInMillis() - autoSlideTimeCalendar.getTimeInMillis()));
            } else {
                // Outside 6:00 to 9:00 no timer runs, and a static HTML message is shown in the
                // theme text colour.
                countdownView.setTextColor(AppUtils.getCompatColor(this, R.color.wtsapp_swipable_text));
                countdownView.setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.directory_empty_title), 63));
            }
            int dayIndex = nowCalendar.get(Calendar.DAY_OF_WEEK);

            // Uses the same title string and day name as the notification.
            greetingView.setText(getString(R.string.thoughts_title, getString(dayNameIds[dayIndex])));
            greetButton.setOnClickListener(view -> onGreetClick(view));
            greetButton.setVisibility(View.VISIBLE);

        } else {
            greetButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is made transparent before the layout is set.
        setStatusBar(true);

        // The alarm starts before the layout inflates, so it sounds even if the content is slow to
        // appear.
        startRingtone();

        if (getIntent() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "TalteNia";
        }

        // Created here but registered only in onResume.
        systemDialogReceiver = new SystemDialogReceiver();

        setContentView(R.layout.carousel3d_daily_greet_reminder);
        initViews();
        setupBottomSheetCallback();
        // The popup replaces any pending daily-greeting notification.
        AppController.getInstance().cancelDailyGreetingNotification();
        Analytics.trackAction("alarm_popup_show",
                "DAILY_GREETING",
                "");
        // Must come last, since it writes to views bound in initViews.
        refreshContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops onTick and onFinish from running against a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Any exception is ignored, for example when the registration in onResume did not
            // succeed.
            unregisterReceiver(systemDialogReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter s_intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(systemDialogReceiver, s_intentFilter);
        } catch (Exception ex) {
        }
    }

}
