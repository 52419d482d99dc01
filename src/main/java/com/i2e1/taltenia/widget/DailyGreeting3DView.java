/*
 * Shows a greeting card made of a banner image loaded with Glide and an HTML message, filled in by
 * bind from a CardContent. setWillNotDraw(false) makes the framework call onDraw for this
 * FrameLayout, which then skews and shifts the canvas. The first draw also posts a one-time
 * rotation animation through AppUtils.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

public class DailyGreeting3DView extends FrameLayout
{

  private ImageView bannerImage;
  private TextView  messageText;
  private boolean   rotatePosted = false;
  private int       offsetX;

  public DailyGreeting3DView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.initViews();
  }

  private void initViews()
  {
    // Horizontal shift used in onDraw: 24dp converted to pixels for the screen density.
    this.offsetX = AppUtils.dpToPx(24.0f, getContext());
    this.setWillNotDraw(false);
    final View _root = FrameLayout.inflate(getContext(), R.layout.ui_linq_daily_greeting_3d, null);
    this.addView(_root);
    this.bannerImage = (ImageView) this.findViewById(R.id.bannerImage);
    this.messageText = (TextView) this.findViewById(R.id.messageText);
  }

  private void onRotate()
  {
    Logger.logFatal("DailyGreeting3DView onRotate");
    AppUtils.startRotateAnimation(this);
  }

  /**
   * Empty fields leave the current text or colour unchanged. Color.parseColor throws
   * IllegalArgumentException for a colour string it cannot parse. With no image URL, the banner is
   * cleared by setting resource 0.
   */
  public void bind(CardContent content)
  {
    if (!TextUtils.isEmpty(content.title))
      this.messageText.setText(HtmlCompat.fromHtml(content.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
    if (!TextUtils.isEmpty(content.titleColor))
      this.messageText.setTextColor(Color.parseColor(content.titleColor));

    if (!TextUtils.isEmpty(content.backgroundImageUrl))
    {
      final RequestOptions _options = new RequestOptions().placeholder(0);
      Glide.with(getContext()).load(content.backgroundImageUrl).apply(_options).into(this.bannerImage);
    }
    else
      this.bannerImage.setImageResource(0);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    Logger.logFatal("DailyGreeting3DView onDraw");
    canvas.skew(-0.2f, 0f);
    canvas.translate(this.offsetX, 0);
    // rotatePosted limits the animation to the first draw, and post defers it until after the
    // current draw pass.
    if (!this.rotatePosted)
    {
      this.rotatePosted = true;
      this.post(() -> onRotate());
    }
  }
}
