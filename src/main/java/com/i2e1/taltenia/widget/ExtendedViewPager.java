/*
 * A ViewPager that asks a TouchImageView child whether it can pan before taking a horizontal drag
 * as a page swipe.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager
{
  public ExtendedViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
  {
    // dx is negated before the child is asked; a true result makes ViewPager leave the drag to the
    // child instead of paging.
    if (v instanceof TouchImageView)
      return ((TouchImageView) v).canPanHorizontally(-dx);
    else
      return super.canScroll(v, checkV, dx, x, y);
  }
}
