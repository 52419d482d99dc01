/*
 * Shows a swipeable preview of assets in a ViewPager2 opened from an Intent. The EXTRA_TYPE value
 * picks the mode: 0 loads each ImageAsset URL as a PNG through Glide. Any other value draws four
 * built-in shapes with the shop's name and address as an overlay. The same type field drives both
 * the inner adapter's item count and its binding, and EXTRA_POSITION selects the first page shown.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.cards.model.ImageAsset;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.widget.CustomImageViewWithOverlayText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Activity for previewing assets.
 */

public class AssetsPreviewActivity extends BaseActivity {
  private ImageView closeButton;
  private ViewPager2 viewPager;
  private PreviewAdapter adapter;
  /**
   * Zero means URL previews from magicQrList, and any other value means drawable templates with
   * the shop overlay.
   */
  private int type = 0;
  private int position = 0;
  /**
   * Starts empty but is replaced by the Intent extra, which is null when that key is missing.
   * getItemCount copes with that null.
   */
  private ArrayList<ImageAsset> magicQrList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_assets_preview);
    Logger.log("fatal" , "viewPager summoned");
    if(getIntent() !=null && getIntent().getExtras() != null){
      type = getIntent().getIntExtra("EXTRA_TYPE",0);
      position = getIntent().getIntExtra("EXTRA_POSITION",0);
      magicQrList = getIntent().getParcelableArrayListExtra("EXTRA_MAGIC_QR_ARRAYLIST");
    }
    setupViewPager();
  }

  private void setupViewPager() {
    closeButton = (ImageView)findViewById(R.id.iv_close);
    closeButton.setOnClickListener(v->{
      onCloseClicked(v);
    });
    viewPager = findViewById(R.id.view_pager);
    // The four drawables are used only when type is non-zero, one page each, in this order.
    adapter = new PreviewAdapter(magicQrList,
        new ArrayList<>(Arrays.asList(R.drawable.shape, R.drawable.shape_16_9, R.drawable.shape_1080, R.drawable.shape_album)));
    viewPager.setAdapter(adapter);
    // Every page stays bound. ViewPager2 accepts only a positive limit or its default here, so
    // the limit is set only when there is at least one item.
    if (adapter.getItemCount() > 0) {
      viewPager.setOffscreenPageLimit(adapter.getItemCount());
    }
    // Set after the adapter is attached so the position maps to a real page.
    viewPager.setCurrentItem(position);
    viewPager.setClipToPadding(false);
    viewPager.setClipChildren(false);
    // The first child of ViewPager2 is its internal RecyclerView, and turning off its over-scroll
    // hides the edge glow.
    viewPager.getChildAt(0).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

    CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
    compositePageTransformer.addTransformer(new MarginPageTransformer(40));
    // Pages shrink vertically as they move off-centre: position 0 gives scaleY 1.0, position ±0.5
    // gives 0.9, and ±1 gives 0.8, while MarginPageTransformer adds 40 pixels between pages.
    compositePageTransformer.addTransformer((page, position) -> {
      float r = 1 - Math.abs(position);
      page.setScaleY(0.8f + r * 0.2f);
    });
    viewPager.setPageTransformer(compositePageTransformer);
  }

  private void onCloseClicked(View view){
    finish();
  }

  /**
   * An inner class, so it reads the activity's type field and uses the activity as the Glide
   * context.
   */
  private class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {

    private ArrayList<ImageAsset> items;
    private ArrayList<Integer> resIds;

    PreviewAdapter( ArrayList<ImageAsset> items, ArrayList<Integer> resIds) {
      this.items = items;
      this.resIds = resIds;
      HashMap<Integer, Integer> map = new HashMap<>();

    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_assets_preview, parent, false);
      return new PreviewViewHolder(view);
    }


    @Override
    public void onBindViewHolder(PreviewAdapter.PreviewViewHolder holder, int position) {
      if(type == 0){
        holder.imageView.setVisibility(View.VISIBLE);
        holder.overlayView.setVisibility(View.GONE);
        // The URL is rewritten to a .png name before loading, and an empty result falls back to
        // the plain placeholder.
        String imageUrl = toPngFileName(items.get(position).imageUrl);
        if (!TextUtils.isEmpty(imageUrl)) {
          Glide.with(AssetsPreviewActivity.this)
              .load(imageUrl)
              .apply(
                  new RequestOptions()
                      .placeholder(R.drawable.white_rect_bg)
                      .dontTransform()
                      .format(DecodeFormat.PREFER_ARGB_8888)
                      .override(Integer.MIN_VALUE))
              .into(holder.imageView);
        } else {
          holder.imageView.setImageResource(R.drawable.white_rect_bg);
        }
      } else {
        // Uses the live shop name and address, falling back to the cached shop info and the brand
        // prefs' address, and keeps an empty string when neither fallback applies.
        ShopInfo shopInfo = AppUtils.getShopInfo();
        String shopName = "";
        String shopAddress = "";
        if (!TextUtils.isEmpty(shopInfo.getName())) {
          shopName = shopInfo.getName();
        } else if (AppUtils.getCachedShopInfo() != null) {
          shopName = AppUtils.getCachedShopInfo().getName();
        }
        if (!TextUtils.isEmpty(shopInfo.getAddress())) {
          shopAddress = shopInfo.getAddress();
        } else if (AppController.getBrandPrefs().getAddress() != null) {
          shopAddress = AppController.getBrandPrefs().getAddress();
        }
        Logger.log("width_sam",holder.itemView.getWidth()+"");
        // The width comes from the screen, not the item view, which may not be measured yet. For
        // example, a 1080-pixel screen where 32dp equals 96 pixels gives 984.
        int width = AppUtils.getScreenWidth() - AppUtils.dpToPx(32,AssetsPreviewActivity.this);
        holder.imageView.setVisibility(View.GONE);
        holder.overlayView.setVisibility(View.VISIBLE);
        // Passes the page number counting from 1, so the first template gets 1.
        holder.overlayView.applyLayout(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), resIds.get(position), null),
            position + 1, "", shopName, shopAddress, width, 18, "lato_regular", 14);
      }
    }

    @Override
    public int getItemCount() {
      // In URL mode a null list yields zero pages. Otherwise the count is the size of the drawable
      // list, four here.
      if(type == 0){
        if (items != null) {
          return items.size();
        }
        return 0;
      }
      return resIds.size();
    }

    private class PreviewViewHolder extends RecyclerView.ViewHolder {
      private ImageView imageView;
      private CustomImageViewWithOverlayText overlayView;
      public PreviewViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.iv_preview_image);
        overlayView = (CustomImageViewWithOverlayText) itemView.findViewById(R.id.custom_image_view);
      }
    }
  }

  /**
   * Cuts from the last dot in the whole string onward and appends ".png", so "img/a.jpg" becomes
   * "img/a.png" and "abc" becomes "abc.png". A null or empty name is returned unchanged.
   */
  private String toPngFileName(String fileName) {
    if (!TextUtils.isEmpty(fileName)) {
      if (fileName.contains(".")) {
        fileName = fileName.substring(0, fileName.lastIndexOf('.'));
      }
      fileName += ".png";
    }
    return fileName;
  }
}
