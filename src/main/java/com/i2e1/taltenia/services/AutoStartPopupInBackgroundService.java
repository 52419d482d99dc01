/*
 * Runs as a foreground service that puts a draggable overlay window on top of other apps. The
 * window holds permission instructions picked by Build.BRAND and shown in the language stored in
 * app preferences. onCreate does all setup in a fixed order: foreground notification, localized
 * context, layout inflation, adding the window, drag handling, then text. A short tap on the
 * window fires the in-app message deep link and stops the service, and onDestroy then removes the
 * window. The static isRunning flag is set in onCreate and cleared in onDestroy so other code can
 * check whether the popup is up.
 */
package com.i2e1.taltenia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.CustomFontTextView;

/**
 * Shows a small draggable popup with auto-start/secure app permission instructions.
 * Touch to open in-app message on clicking inside popup.
 */
public class AutoStartPopupInBackgroundService extends Service {

    /**
     * True from onCreate until onDestroy; it is a plain static field, so it only describes this
     * process and starts out false again in a new process.
     */
    public static boolean isRunning = false;

    /**
     * Set in onCreate and read later by the drag listener and onDestroy, so neither of those may
     * run before onCreate has assigned it.
     */
    private WindowManager windowManager;
    /**
     * Stays null until onCreate inflates a layout; onDestroy checks it before calling removeView.
     */
    @Nullable
    private View popupView;

    /**
     * Builds the ongoing notification that startForeground needs, on the "Chathead" channel;
     * tapping it opens the in-app message deep link in a new task.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Chathead");
        builder.setOngoing(true);
        builder.setSmallIcon(2131231476);
        builder.setColor(-14835214);
        builder.setContentTitle(getString(2131952745));
        builder.setChannelId("Chathead");
        builder.setContentText(getString(2131952745));
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinq://taltenia.in/inappmsg"));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. Request code 1012 keeps this
        // PendingIntent apart from the one using 1011 with the same deep link, and
        // FLAG_UPDATE_CURRENT makes rebuilding it replace the existing one instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getActivity(AppController.getInstance(), 1012, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; older
     * releases fall back to TYPE_PHONE. Both need the draw-over-other-apps permission.
     */
    private int getOverlayType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /** Opens in-app message screen (same as notification tap) and stops this service. */
    private void launchInAppMessageAndStop() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinq://taltenia.in/inappmsg"));
        // NEW_TASK is required because the activity is started from a Service context, which has
        // no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Stopping leads to onDestroy, which removes the overlay and clears isRunning.
        stopSelf();
    }

    /**
     * Puts one touch listener on the layout's parent view that both moves the window and detects
     * taps. It changes the same params object that was passed to addView, so each update starts
     * from the current position. popupView must already be inflated and added.
     */
    private void makeDraggable(WindowManager.LayoutParams params) {
        View draggableView = popupView.findViewById(R.id.parent);
        draggableView.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw touch point are recorded on ACTION_DOWN. Each MOVE is
            // measured from these values, not from the previous MOVE, so int truncation does not
            // build up across moves.
            private int startX;
            private int startY;
            private float startRawX;
            private float startRawY;
            private long pressTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        // Elapsed realtime is monotonic, so a wall-clock change between DOWN and
                        // UP cannot distort the tap timing.
                        pressTime = SystemClock.elapsedRealtime();
                        // Returning true for DOWN is what makes this view receive the later MOVE
                        // and UP events.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A short press is treated as a tap and opens the message screen
                        if (SystemClock.elapsedRealtime() - pressTime < 200) {
                            // Press time alone decides a tap, so movement does not matter. For
                            // example, 150 ms from down to up opens the screen, while 250 ms only
                            // ends the gesture.
                            launchInAppMessageAndStop();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are used because the window moves under the finger, so
                        // view-relative coordinates would shift on every update. For example,
                        // press at rawX 500 and move to 530: deltaX is 30 and params.x becomes
                        // startX - 30, since with END gravity x counts from the right edge.
                        int deltaX = (int) (event.getRawX() - startRawX);
                        int deltaY = (int) (event.getRawY() - startRawY);
                        params.x = startX - deltaX;
                        // TOP gravity counts y downward from the top edge, so the vertical delta
                        // is added as is. Moving down 20 px from y 80 gives 100.
                        params.y = startY + deltaY;
                        windowManager.updateViewLayout(popupView, params);
                        return true;
                }
                // Other actions, such as CANCEL, are not consumed.
                return false;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logFatal("AutoStartPopupInBackgroundService onCreate");

        isRunning = true;

        // Size and top offset are fixed dp values converted to pixels for the device density. For
        // example, 311 dp at density 2.0 gives 622 px.
        int width = AppUtils.dpToPx(311, AppController.getInstance());
        int height = AppUtils.dpToPx(248, AppController.getInstance());
        int marginTop = AppUtils.dpToPx(40, AppController.getInstance());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Start as foreground service with a small notification
        startForeground(10123, buildNotification());

        // Localize to user's preferred language
        LanguageSetting setting = new LanguageSetting();
        // The stored language code goes into LocaleHelper, and the resulting context is used both
        // to inflate the layout and for every getString in the text switch below.
        String languageCode = AppController.getAppPreferences().getSelectedLanguage();
        setting.languageCode = languageCode;
        Context localizedContext = LocaleHelper.applyLocale(AutoStartPopupInBackgroundService.this, setting);

        // Inflate a Brand-specific layout for permission guide
        String brand = Build.BRAND.toLowerCase();
        // The lowercase brand selects one of four layouts here, and the same key selects the
        // strings later. The findViewById results below are used without null checks, so every one
        // of these layouts must contain parent, tvPermTitle, tvPermDesc, tvPermDesc1,
        // tvOpenAppInfo and imgHand.
        switch (brand) {
            case "honor":
                popupView = LayoutInflater.from(localizedContext).inflate(2131558642, null);
                break;
            case "oppo":
                popupView = LayoutInflater.from(localizedContext).inflate(2131558643, null);
                height = AppUtils.dpToPx(248, AppController.getInstance());
                break;
            case "vivo":
                popupView = LayoutInflater.from(localizedContext).inflate(2131558644, null);
                height = AppUtils.dpToPx(248, AppController.getInstance());
                break;
            default:
                popupView = LayoutInflater.from(localizedContext).inflate(2131558645, null);
                break;
        }

        // System overlay parameters
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // END gravity measures x from the right edge, so x 0 places the window flush right, and y
        // marginTop puts it 40 dp below the top. FLAG_NOT_FOCUSABLE above sends key input to the
        // app underneath while the window still receives touches.
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = 0;
        params.y = marginTop;

        // The view must be attached before any drag happens, because the listener calls
        // updateViewLayout on this same view.
        windowManager.addView(popupView, params);

        // Enable touch + drag
        makeDraggable(params);

        // Populate localized text
        CustomFontTextView tvPermTitle = popupView.findViewById(R.id.tvPermTitle);
        CustomFontTextView tvPermDesc = popupView.findViewById(R.id.tvPermDesc);
        CustomFontTextView tvPermDesc1 = popupView.findViewById(R.id.tvPermDesc1);
        CustomFontTextView tvOpenAppInfo = popupView.findViewById(R.id.tvOpenAppInfo);

        ImageView imgHand = popupView.findViewById(R.id.imgHand);
        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.popup_fade_in);
        // The fade-in starts once, when the popup is created.
        imgHand.startAnimation(animFadeIn);

        // Uses the same brand key as the layout switch. Honor and vivo share one title string, and
        // only honor and the default case set tvOpenAppInfo; oppo and vivo keep whatever text
        // their layout defines.
        switch (brand) {
            case "honor":
                tvPermTitle.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953486), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952878), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc1.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952885), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvOpenAppInfo.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953483), HtmlCompat.FROM_HTML_MODE_COMPACT));
                break;
            case "oppo":
                tvPermTitle.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953487), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952879), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc1.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952886), HtmlCompat.FROM_HTML_MODE_COMPACT));
                break;
            case "vivo":
                tvPermTitle.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953486), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952880), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc1.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952887), HtmlCompat.FROM_HTML_MODE_COMPACT));
                break;
            default:
                tvPermTitle.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953488), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952881), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvPermDesc1.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952888), HtmlCompat.FROM_HTML_MODE_COMPACT));
                tvOpenAppInfo.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953483), HtmlCompat.FROM_HTML_MODE_COMPACT));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null guard covers a destroy that happens before onCreate inflated a layout.
        if (popupView != null) {
            windowManager.removeView(popupView);
        }
        // Cleared only after the window is removed, so isRunning is still true while removal
        // happens.
        isRunning = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; it does not support binding.
        return null;
    }
}
