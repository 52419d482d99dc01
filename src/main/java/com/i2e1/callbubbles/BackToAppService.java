/*
 * Runs as a foreground service that puts a small draggable bubble over other apps. Tapping the
 * bubble opens the app through a deep link and stops the service; otherwise the service stops
 * itself 10 s after onCreate. Dragging moves the bubble with the finger, and a press shorter than
 * 200 ms counts as a tap. The static running flag is true from onCreate until onDestroy, which
 * also removes the bubble and the pending stop.
 */
package com.i2e1.callbubbles;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

public class BackToAppService extends Service {

    /**
     * Static, so other code can check it without binding; it is set in onCreate and cleared in
     * onDestroy.
     */
    public static boolean running;

    private View bubbleView;
    private WindowManager windowManager;

    private Handler handler = new Handler();
    /**
     * Posted 10 s after onCreate; onDestroy removes it in case the service stopped earlier through
     * a tap.
     */
    private Runnable stopRunnable = () -> {
        stopSelfSafely();
    };

    /**
     * Builds the ongoing notification that startForeground needs, on the "Chathead" channel.
     * Tapping it opens the same deep link as the bubble, and FLAG_UPDATE_CURRENT with request code
     * 1012 reuses a single PendingIntent.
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
     * Both starting the activity from a service and the NEW_TASK flag are needed here; the service
     * stops right after.
     */
    private void launchAppAndStop() {
        Intent openApp = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplink://app.example/inappmsg"));
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(openApp);
        stopSelf();
    }

    private void stopSelfSafely() {
        try {
            stopSelf();
        }
        catch (Exception ex) { }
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
     * The new position is the position saved at ACTION_DOWN plus the finger's raw screen delta;
     * for example, with x at 0 and the finger moving from 50 to 130, x becomes 80.
     */
    private void makeDraggable(final WindowManager.LayoutParams layoutParams) {
        View touchable = bubbleView.findViewById(R.id.rootLayout);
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
                        layoutParams.x = startX + (int) (event.getRawX() - touchStartRawX);
                        layoutParams.y = startY + (int) (event.getRawY() - touchStartRawY);
                        windowManager.updateViewLayout(bubbleView, layoutParams);
                        break;
                    // Other actions, such as cancel, are not consumed.
                    default:
                        return false;

                }
                return true;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logFatal("BackToAppService onCreate");

        running = true;

        final int width = AppUtils.dpToPx(80f, AppController.getInstance());
        final int height = AppUtils.dpToPx(60f, AppController.getInstance());
        final int yOffset = AppUtils.dpToPx(100f, AppController.getInstance());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Promotes the service before the overlay is added; notification id 10123 is the same one
        // the Xiaomi popup service uses.
        startForeground(10123, createNotification());

        bubbleView = LayoutInflater.from(this).inflate(R.layout.view_backtoapp_window, null);

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                width, height,
                getWindowType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        // Mid-screen minus the bubble height, but never above 100 dp. For example, a 2000 px
        // screen with a 150 px bubble gives 850, and a very short screen falls back to yOffset.
        layoutParams.y = Math.max(AppUtils.getScreenHeight() / 2 - height, yOffset);

        windowManager.addView(bubbleView, layoutParams);

        makeDraggable(layoutParams);

        handler.postDelayed(stopRunnable, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view was added to the WindowManager, so it must be removed explicitly or it stays on
        // screen.
        if (bubbleView != null) {
            windowManager.removeView(bubbleView);
        }

        try {
            handler.removeCallbacks(stopRunnable);
        }
        catch (Exception ex) { }

        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
