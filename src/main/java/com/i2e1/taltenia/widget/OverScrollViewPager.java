/*
 * Detects a mostly horizontal fling to the right made while the pager rests on its first page, and
 * reports it through a swipe-out listener while normal paging stays with ViewPager. Every touch
 * event seen during interception or regular touch handling is fed to a GestureDetector, and its
 * FlingListener makes the decision. onPageScrolled keeps the first-page offset that tells the
 * listener whether the pager is at rest. A swipe-out is reported only when a listener is set and
 * an adapter is attached.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.i2e1.taltenia.share.Logger;

public class OverScrollViewPager extends ViewPager {

    private GestureDetector gestureDetector;
    /**
     * Pixel offset past page 0. It is updated only while the scroll position is 0, so a value of 0
     * means the pager sits exactly on the first page.
     */
    float scrollOffsetPixels = 0;


    public interface SwipeOutListener {
        void onSwipeOut();
    }

    SwipeOutListener swipeOutListener;

    public OverScrollViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector's result is discarded, so ViewPager's own interception decision is
        // unchanged.
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (position == 0)
            scrollOffsetPixels = positionOffsetPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(@Nullable MotionEvent motionEvent, @NonNull MotionEvent motionEvent1, float velocityX, float velocityY) {
            Logger.log("GestureDetector","onFling : "+velocityX+", "+velocityY);
            // Vertical flings are rejected. With velocityX 1200 and velocityY 300 the fling counts
            // as horizontal; with 300 and 1200 it is dropped.
            if (getAdapter() == null || swipeOutListener == null || !(Math.abs(velocityX) > Math.abs(velocityY)))
                return false;
            // A horizontal fling to the right while resting on the first page means the user swipes out
            if (getCurrentItem() == 0 && velocityX > 0 && scrollOffsetPixels == 0) {
                Logger.log("GestureDetector","scrollX : "+getScaleX());
                swipeOutListener.onSwipeOut();
            }
            // Returns false on every path. Neither touch method uses the detector's result anyway.
            return false;
        }
    }

    public void setOnSwipeOutListener(SwipeOutListener listener) {
        swipeOutListener = listener;
    }
}
