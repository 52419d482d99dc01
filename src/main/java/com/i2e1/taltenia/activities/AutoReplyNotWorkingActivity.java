/*
 * Shows a troubleshooting screen when auto reply is not working, with a transparent status bar, an
 * HTML message and the owner's image. Its button opens SetUpAutoReplyDialogActivity with a
 * permission-check flag and a fixed array of permission ids, then closes this screen. The screen
 * is registered with EventBus for its whole lifetime and also closes itself whenever a ToastStub
 * event is posted.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.ToastStub;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shown when auto reply is not working; lets the user check the permissions again.
 */
public class AutoReplyNotWorkingActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_auto_reply_not_working);
    // Paired with the unregister call in onDestroy, so events reach this screen only while it
    // exists.
    EventBus.getDefault().register(this);
    updateStatusBarColor(true);
    setupViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Applies only on Lollipop and later. Passing true makes the bar transparent, and false uses the
   * theme's colorPrimaryDark.
   */
  private void updateStatusBarColor(boolean transparent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final Window window = getWindow();
      window.setStatusBarColor(transparent? Color.TRANSPARENT
              : ContextCompat.getColor(this, resolveThemeAttrId(R.attr.colorPrimaryDark)));
    }
  }

  /**
   * Resolves a theme attribute to its resource id, returning 0 when the theme does not set it. The
   * TypedArray must be recycled after reading.
   */
  private int resolveThemeAttrId(int attr) {
    TypedArray typedArray = getTheme().obtainStyledAttributes(new int[] {attr});
    int resourceId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return resourceId;
  }

  private void setupViews() {
    TextView messageTv = (TextView)findViewById(R.id.message_tv);
    // The string resource holds HTML markup, converted to styled text in compact mode.
    messageTv.setText(HtmlCompat.fromHtml(getString(R.string.auto_reply_troubleshoot_messgae), HtmlCompat.FROM_HTML_MODE_COMPACT));
    findViewById(R.id.back_button).setOnClickListener(v -> {onCloseClicked(v);});
    ImageView helpMeStoreImage = (ImageView) findViewById(R.id.help_me_store_asset);
    ShopInfo shopInfo = AppUtils.getShopInfo();
    // Loads the owner's image when a URL exists, and otherwise shows the same white placeholder
    // used while loading.
    if (!TextUtils.isEmpty(shopInfo.getOwnerInfo().getImageUrl())) {
      Glide.with(helpMeStoreImage.getContext())
              .load(shopInfo.getOwnerInfo().getImageUrl())
              .apply(new RequestOptions().placeholder(R.drawable.white_rect_bg))
              .into(helpMeStoreImage);
    } else {
      helpMeStoreImage.setImageResource(R.drawable.white_rect_bg);
    }

    findViewById(R.id.check_permissions_btn).setOnClickListener(v -> openSetupDialog(v));
  }

  private void openSetupDialog(View view) {
    Intent intent = new Intent(this, SetUpAutoReplyDialogActivity.class);
    intent.putExtra("EXTRA_SHOULD_CHECK_FOR_PERMISSION", true);
    // The setup screen receives these four ids in this exact order.
    int[] permissionIds = new int[] {101, 104, 103, 102};
    intent.putExtra("EXTRA_PERMISSION_ARRAY", permissionIds);
    startActivity(intent);
    // Closes this screen so that going back from setup skips it.
    finish();
  }

  private void onCloseClicked(View view) {
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ToastStub toastStub) {
    // Any ToastStub posted on the bus closes this screen on the main thread, unless it is already
    // finishing.
    if(isFinishing()) {
      return;
    }
    finish();
  }

  /**
   * A second subscriber for the same event, run on the posting thread, that does nothing.
   */
  @Subscribe
  public void onEvent(ToastStub toastStub) {
  }
}
