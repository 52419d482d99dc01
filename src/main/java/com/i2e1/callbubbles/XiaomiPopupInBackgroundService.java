/*
 * Runs as a foreground service that shows a popup card at the top right, over other apps. The card
 * has a spinning refresh icon and a title and message in the app's language. Tapping the card
 * opens the app through a deep link and stops the service, which is the only place the service
 * stops itself. Dragging moves the card, and a press shorter than 200 ms counts as a tap. The
 * static running flag is true from onCreate until onDestroy, which removes the popup.
 */
package com.i2e1.callbubbles;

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
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class XiaomiPopupInBackgroundService extends Service {

    /**
     * Static, so other code can check it without binding; it is set in onCreate and cleared in
     * onDestroy.
     */
    public static boolean running;

    private View popupView;
    private WindowManager windowManager;

    /**
     * Builds the ongoing notification that startForeground needs, on the "Chathead" channel.
     * Tapping it opens the in-app deep link, and request code 1012 with FLAG_UPDATE_CURRENT reuses
     * a single PendingIntent.
     */
    private Notification createNotification() {
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Chathead");
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.notif_icon);
        mBuilder.setColor(-14835214); //#1DA1F2
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setChannelId("Chathead");
        mBuilder.setContentText(getString(R.string.app_name));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplink://app.example/inappmsg"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent mPendingIntent = PendingIntent.getActivity(
                AppController.getInstance(), 1012,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(mPendingIntent);

        return mBuilder.build();
    }

    /**
     * Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O, and TYPE_PHONE before
     * that.
     */
    private int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else {
            return WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * NEW_TASK is needed to start an activity from a service; the service then stops, and
     * onDestroy removes the popup.
     */
    private void launchAppAndStop() {
        Intent openApp = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplink://app.example/inappmsg"));
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(openApp);
        stopSelf();
    }

    /**
     * The popup moves by the finger's raw screen delta since ACTION_DOWN, applied to the x and y
     * stored at that moment; x counts from the right edge, so the horizontal delta is subtracted.
     */
    private void makeDraggable(final WindowManager.LayoutParams layoutParams) {
        View touchable = popupView.findViewById(R.id.rootLayout);
        touchable.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float touchStartRawX;
            private float touchStartRawY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchStartRawX = event.getRawX();
                        touchStartRawY = event.getRawY();
                        touchStartTime = SystemClock.elapsedRealtime();
                        break;
                    case MotionEvent.ACTION_UP:
                        long touchEndTime = SystemClock.elapsedRealtime();
                        //A short press counts as a tap
                        if ((touchEndTime - touchStartTime) < 200) {
                            launchAppAndStop();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // For example, with x at 0 and the finger moving 60 px to the left, x
                        // becomes 60 and the popup sits 60 px from the right edge.
                        layoutParams.x = startX - (int) (event.getRawX() - touchStartRawX);
                        layoutParams.y = startY + (int) (event.getRawY() - touchStartRawY);
                        windowManager.updateViewLayout(popupView, layoutParams);
                        break;
                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;

                }
                return true;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logFatal("XiaomiPopupInBackgroundService onCreate");

        running = true;

        // A 320 by 196 dp card placed 40 dp below the top.
        final int width = AppUtils.dpToPx(320f, AppController.getInstance());
        final int height = AppUtils.dpToPx(196f, AppController.getInstance());

        final int yOffset = AppUtils.dpToPx(40f, AppController.getInstance());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Promotes the service before the overlay is added; notification id 10123 is the same one
        // BackToAppService uses.
        startForeground(10123, createNotification());

        popupView = LayoutInflater.from(this).inflate(R.layout.popup_permission_xiaomi, null);

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                width, height,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With END gravity, x counts inward from the right edge, which is why the drag code
        // subtracts the horizontal delta.
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.x = 0;
        layoutParams.y = yOffset;
        windowManager.addView(popupView, layoutParams);

        makeDraggable(layoutParams);

        final TextView tvHead = (CustomFontTextView) popupView.findViewById(R.id.textPopupTitle);
        final TextView tvStep1 = (CustomFontTextView) popupView.findViewById(R.id.textPopupMessage);

        ImageView imageActivate = popupView.findViewById(R.id.imageRefresh);
        // Starts the rotate animation on the refresh icon for as long as the popup is shown.
        Animation startRotateAnimation =
                AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        imageActivate.startAnimation(startRotateAnimation);


        // The text follows the language code stored in app preferences rather than the service's
        // own locale.
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = AppController.getAppPreferences().getLanguageCode();
        Context popupContext = LocaleHelper.applyLocale(this, languageSetting);

        tvHead.setText(HtmlCompat.fromHtml(popupContext.getString(R.string.xiaomi_chat_head_popup_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        tvStep1.setText(HtmlCompat.fromHtml(popupContext.getString(R.string.xiaomi_chat_head_popup_msg), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view was added to the WindowManager, so it must be removed explicitly or it stays on
        // screen after the service ends.
        if (popupView != null) {
            windowManager.removeView(popupView);
        }

        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
