/*
 * A LinearLayoutManager that sizes its RecyclerView to its content unless both measure specs are
 * exact. onMeasure measures items in turn through measureChild, sums their sizes along the
 * orientation, and takes the cross size from the first item. It then adds padding and clamps to
 * the spec. childSizes is shared across these steps: cacheChildSize seeds it, measureChild
 * overwrites it per item, and setOrientation clears it. markInsetsDirty uses reflection on
 * RecyclerView.LayoutParams around each measurement.
 */
package com.i2e1.taltenia.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

public class MyLinearLayoutManager extends LinearLayoutManager
{
  /**
   * Static, so one failed reflection lookup turns marking off for every instance.
   */
  private static boolean   reflectionEnabled = true;
  private static Field     insetsDirtyField;
  /**
   * {width, height} of the last item measured; any item that isn't measured reuses whatever is
   * left here.
   */
  private int[]            childSizes = new int[2];
  private boolean          skipChildMeasure;
  private int              overScrollMode;
  private int              unsetSize;
  private RecyclerView     recyclerView;
  private Rect             tempRect = new Rect();

  protected MyLinearLayoutManager()
  {
    super(null);
  }

  @Override
  public void setOrientation(int orientation)
  {
    // If the value passed differs from getOrientation(), the cached child sizes are zeroed so that
    // cacheChildSize fills them again.
    if (this.childSizes != null && this.getOrientation() != orientation)
    {
      // childSizes is null if setOrientation runs from the superclass constructor, before this
      // class's field initialisers; the null check covers that case.
      this.childSizes[0] = 0;
      this.childSizes[1] = 0;
    }
    super.setOrientation(orientation);
  }

  @Override
  public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
  {
    final int widthMode = View.MeasureSpec.getMode(widthSpec);
    final int heightMode = View.MeasureSpec.getMode(heightSpec);
    final int widthSize = View.MeasureSpec.getSize(widthSpec);
    final int heightSize = View.MeasureSpec.getSize(heightSpec);
    final boolean hasWidthMax = widthMode != View.MeasureSpec.UNSPECIFIED;
    final boolean hasHeightMax = heightMode != View.MeasureSpec.UNSPECIFIED;
    final boolean widthIsExact = widthMode == View.MeasureSpec.EXACTLY;
    final boolean heightIsExact = heightMode == View.MeasureSpec.EXACTLY;
    int unspecified = makeUnspecifiedSpec();
    // Exact in both directions needs no content sizing, so the stock measurement is used.
    if (widthIsExact && heightIsExact)
    {
      super.onMeasure(recycler, state, widthSpec, heightSpec);
      return;
    }
    final boolean isVertical = this.getOrientation() == VERTICAL;
    this.cacheChildSize(widthSize, heightSize, isVertical);
    // Drops scrapped and cached views before items are fetched for measuring.
    recycler.clear();
    int adapterItemCount = state.getItemCount();
    final int layoutElementCount = this.getItemCount();
    int height = 0;
    int width = 0;
    // Example: vertical, with an AT_MOST height of 500 and items 120 tall. The loop stops after
    // the fifth item at 600, padding of 16 makes 616, and the clamp below gives 500.
    for (int i = 0; i < layoutElementCount; i++)
    {
      if (isVertical)
      {
        // Positions at or past the adapter's item count, or every position when skipChildMeasure
        // is set, add the size already in childSizes.
        if (!this.skipChildMeasure && i < adapterItemCount)
          this.measureChild(recycler, i, widthSize, unspecified, this.childSizes);
        height += this.childSizes[1];
        if (i == 0)
          width = this.childSizes[0];
        if (hasHeightMax && height >= heightSize)
          break;
      }
      else
      {
        if (!this.skipChildMeasure && i < adapterItemCount)
          this.measureChild(recycler, i, unspecified, heightSize, this.childSizes);
        width += this.childSizes[0];
        if (i == 0)
          height = this.childSizes[1];
        if (hasWidthMax && width >= widthSize)
          break;
      }
    }
    // An exact dimension wins; otherwise padding is added and the total is clamped to any AT_MOST
    // limit.
    if (widthIsExact)
      width = widthSize;
    else
    {
      width += getPaddingLeft() + getPaddingRight();
      if (hasWidthMax)
        width = Math.min(width, widthSize);
    }
    if (heightIsExact)
      height = heightSize;
    else
    {
      height += getPaddingTop() + getPaddingBottom();
      if (hasHeightMax)
        height = Math.min(height, heightSize);
    }
    this.setMeasuredDimension(width, height);
    final RecyclerView lv = this.recyclerView;
    // Runs only when recyclerView is set and overScrollMode is OVER_SCROLL_IF_CONTENT_SCROLLS:
    // content that fits turns over-scroll off, and content reaching the limit turns it on.
    if (lv != null && this.overScrollMode == RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS)
    {
      final boolean fittingSizeX = isVertical ? !hasHeightMax || height < heightSize : !hasWidthMax || width < widthSize;
      boolean fittingSizeY = isVertical ? !hasHeightMax || height < heightSize : !hasWidthMax || width < widthSize;
      lv.setOverScrollMode(fittingSizeX && fittingSizeY ? RecyclerView.OVER_SCROLL_NEVER : RecyclerView.OVER_SCROLL_ALWAYS);
    }
  }

  /**
   * Sets the private mInsetsDirty flag so that calculateItemDecorationsForChild recomputes this
   * child's decoration insets. The field is looked up once and cached; a missing or inaccessible
   * field disables all later attempts.
   */
  private static void markInsetsDirty(final RecyclerView.LayoutParams layoutParams)
  {
    if (!reflectionEnabled) return;
    try
    {
      if (insetsDirtyField == null)
      {
        insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
        insetsDirtyField.setAccessible(true);
      }
      insetsDirtyField.set(layoutParams, Boolean.TRUE);
    }
    catch (final NoSuchFieldException e)
    {
      disableReflection();
    }
    catch (final IllegalAccessException e)
    {
      disableReflection();
    }
  }

  private static void disableReflection()
  {
    reflectionEnabled = false;
  }

  public static int makeUnspecifiedSpec()
  {
    return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
  }

  /**
   * Seeds childSizes only while both entries are zero: vertical uses the available width and
   * unsetSize as height, and horizontal does the reverse.
   */
  private void cacheChildSize(final int width, final int height, boolean isVertical)
  {
    if (this.childSizes[0] != 0 || this.childSizes[1] != 0) return;
    if (isVertical)
    {
      this.childSizes[0] = width;
      this.childSizes[1] = this.unsetSize;
    }
    else
    {
      this.childSizes[0] = this.unsetSize;
      this.childSizes[1] = height;
    }
  }

  /**
   * Measures one item the way RecyclerView lays it out. The space used is padding plus margins
   * plus decoration insets, getChildMeasureSpec builds the child's spec from that, and the result
   * written to size includes decorations and margins. For example, a child measured 100 tall with
   * insets of 4 at top and bottom and margins of 8 each gives size[1] = 124.
   */
  private void measureChild(final RecyclerView.Recycler recycler, int position, final int widthSize, final int heightSize, int[] size)
  {
    View view;
    try
    {
      view = recycler.getViewForPosition(position);
    }
    catch (IndexOutOfBoundsException e)
    {
      // no view for this position; the cached size is left as it is
      return;
    }
    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // markInsetsDirty is called before measuring and again after, around the decoration call with tempRect.
    MyLinearLayoutManager.markInsetsDirty(lp);
    this.calculateItemDecorationsForChild(view, this.tempRect);
    // The space used is padding plus margins plus the decoration widths for width, or the decoration
    // heights for height.
    int widthUsed = horizontalPadding + lp.leftMargin + lp.rightMargin + getRightDecorationWidth(view) + getLeftDecorationWidth(view);
    int heightUsed = verticalPadding + lp.topMargin + lp.bottomMargin + getTopDecorationHeight(view) + getBottomDecorationHeight(view);
    int widthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(widthSize, widthUsed, lp.width, 0, this.canScrollHorizontally());
    int heightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(heightSize, heightUsed, lp.height, 0, this.canScrollVertically());
    view.measure(widthSpec, heightSpec);
    int childWidth = this.getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
    int childHeight = this.getDecoratedMeasuredHeight(view) + lp.bottomMargin + lp.topMargin;
    size[0] = childWidth;
    size[1] = childHeight;
    // Marked dirty again so the later real layout recomputes the insets instead of keeping the
    // values from this measuring pass; the view then goes back to the recycler.
    MyLinearLayoutManager.markInsetsDirty(lp);
    recycler.recycleView(view);
  }
}
