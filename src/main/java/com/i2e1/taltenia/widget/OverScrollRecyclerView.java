/*
 * A RecyclerView that reports a leftward horizontal fling to an OnSwipeOutListener. Every touch
 * event is shown to a GestureDetector before normal RecyclerView handling, and the detector's
 * result is ignored, so scrolling works as usual.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class OverScrollRecyclerView extends RecyclerView
{
  private GestureDetector   gestureDetector;
  /**
   * Package-private; while null, flings are ignored.
   */
  OnSwipeOutListener        swipeOutListener;

  public OverScrollRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.initGestureDetector(context);
  }

  private void initGestureDetector(Context context)
  {
    this.gestureDetector = new GestureDetector (context, new SwipeGestureListener ());
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e)
  {
    this.gestureDetector.onTouchEvent(e);
    return super.onInterceptTouchEvent(e);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    this.gestureDetector.onTouchEvent(e);
    return super.onTouchEvent(e);
  }

  public void setOnSwipeOutListener(final OnSwipeOutListener swipeOutListener)
  {
    this.swipeOutListener = swipeOutListener;
  }

  class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      // Fires only for a fling to the left (negative velocityX) that is faster horizontally than
      // vertically: velocities of -1200 and 300 fire, while -200 and 500 do not.
      if (OverScrollRecyclerView.this.swipeOutListener != null && velocityX < 0f && Math.abs(velocityX) - Math.abs(velocityY) > 0)
      {
        OverScrollRecyclerView.this.swipeOutListener.onSwipeOut();
        return true;
      }
      return false;
    }
  }

  public interface OnSwipeOutListener
  {
    public void onSwipeOut();
  }
}
