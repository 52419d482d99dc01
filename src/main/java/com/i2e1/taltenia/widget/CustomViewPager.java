/*
 * Provides a ViewPager whose swipe paging is off until setPagingEnabled(true) is called. Both
 * setCurrentItem overloads always pass false for smoothScroll, so page changes jump without
 * animation.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = false;
    private DurationScroller scroller;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is disabled this returns false without calling super, so touches pass
        // through to child views and swipes do not change pages.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // The smoothScroll argument is ignored so programmatic page changes never animate.
        super.setCurrentItem(item, false);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    // The scroller is never assigned, so changing the scroll duration is not supported.
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) {
            scroller.applyDurationFactor(factor);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }

    public class DurationScroller extends Scroller {

        protected DurationScroller() {
            super(null);
        }

        public void applyDurationFactor(double factor) {
            throw null;
        }
    }
}
