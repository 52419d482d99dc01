/*
 * Holds an expanded flag and shows or hides this layout itself. setExpanded only records the flag.
 * toggle applies it, making the layout VISIBLE when the flag is true and GONE when it is false,
 * without changing the flag.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.i2e1.taltenia.share.Logger;

public class ExpandableLinearLayout extends LinearLayout
{
  private boolean expanded;

  public ExpandableLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.readAttributes(attrs);
  }

  private void readAttributes(AttributeSet attrs)
  {
  }

  private void expand(final View view)
  {
    view.setVisibility(View.VISIBLE);
  }

  private void collapse(final View view)
  {
    view.setVisibility(View.GONE);
  }

  public boolean isExpanded()
  {
    return this.expanded;
  }

  public void toggle()
  {
    if (this.expanded)
      this.expand(this);
    else
      this.collapse(this);
  }

  public void setExpanded(final boolean expand)
  {
    Logger.log("layout", "" + expand);
    this.expanded = expand;
  }
}
