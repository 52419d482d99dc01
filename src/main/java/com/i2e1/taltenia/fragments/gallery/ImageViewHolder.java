/*
 * Holder for one gallery image cell. bind stores the shared listener and the item, then sizes the
 * cell and loads the image. A cell's size is computed once from the total image count and the
 * adapter position, as fractions of the screen size. That size is cached in the ImageItem and
 * reused on every later rebind, so a recycled holder restores the item's own size. Glide loads the
 * URL with a broken-image placeholder. A tap reports the item's stored index, so bind must have
 * run before any click.
 */
package com.i2e1.taltenia.fragments.gallery;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;

class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView imageView;
    private ImageItem item;
    private ImageClickListener listener;

    ImageViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.image_view);
        imageView.setOnClickListener(this);
    }

    /**
     * Chooses the cell size from the image count. Two images each take the full width and half the
     * screen height. Three and four images share half-height cells. The first cell is full width,
     * the second is width/2.5 and the third is width/2; with four images the fourth is full width
     * again. On a 1080-pixel-wide screen, cells two and three are 432 and 540 pixels wide, which
     * fit on one row, and flex grow spreads the leftover width between them.
     */
    private void sizeImage(FlexboxLayoutManager.LayoutParams flexItems) {

        int count = listener.getCount();

        float width = AppUtils.getScreenWidth();
        float height = AppUtils.getScreenHeight();

        switch (count) {
            case 2:
                flexItems.width = (int) width;
                flexItems.height = (int) (height / 2);
                break;
            case 3:
                flexItems.height = (int) (height / 2);

                switch (getAdapterPosition()) {
                    case 0:
                        flexItems.width = (int) width;
                        break;
                    case 1:
                        flexItems.width = (int) (width / 2.5);
                        break;
                    case 2:
                        flexItems.width = (int) (width / 2);
                        break;
                }
                break;
            case 4:
                flexItems.height = (int) (height / 2);

                switch (getAdapterPosition()) {
                    case 0:
                        flexItems.width = (int) width;
                        break;
                    case 1:
                        flexItems.width = (int) (width / 2.5);
                        break;
                    case 2:
                        flexItems.width = (int) (width / 2);
                        break;
                    case 3:
                        flexItems.width = (int) width;
                        break;
                }
                break;
            // Covers one image and five or more. For 1 image, rowCount is 1, so the cell is full
            // screen height, 540 pixels wide on a 1080 screen, and then grown to fill the row.
            default:
                // display max 9 images
                count = count > 9 ? 9 : count;
                // find row count
                double rowCount = Math.ceil((float) count / 2);

                // Positions 0, 3, 6 and so on get half the width and all others a third. On a 1080
                // screen that is 540 or 360 pixels before flex grow.
                flexItems.width = (int) (width / (getAdapterPosition() % 3 == 0 ? 2 : 3));
                flexItems.height = (int) Math.ceil(height / rowCount);
                break;
        }

    }

    private void loadImage() {
        imageView.setVisibility(View.VISIBLE);

        // When the params are null, sizing is skipped and only the image load below runs.
        FlexboxLayoutManager.LayoutParams flexItems = (FlexboxLayoutManager.LayoutParams) imageView.getLayoutParams();

        if (flexItems != null) {
            // Grow 1 with shrink 0 lets cells stretch to fill a row but never squeezes them below
            // the computed size.
            flexItems.setFlexGrow(1.0F);
            flexItems.setFlexShrink(0.0F);

            // On first bind the size is computed and written back to the item. On later binds the
            // cached size is reapplied, so the layout stays stable while scrolling.
            if (item.getHeight() == 0 && item.getWidth() == 0) {
                sizeImage(flexItems);
                item.setWidth(flexItems.width);
                item.setHeight(flexItems.height);
            } else {
                flexItems.width = item.getWidth();
                flexItems.height = item.getHeight();
            }
        }

        // A null or empty URL skips the Glide request.
        if (!TextUtils.isEmpty(item.getUrl())) {
            Glide.with(imageView.getContext())
                    .load(item.getUrl())
                    .apply(new RequestOptions().placeholder(R.drawable.ic_broken_image))
                    .into(imageView);
        }
    }

    public void bind(ImageClickListener listener, ImageItem item) {
        this.listener = listener;
        this.item = item;
        loadImage();
    }

    @Override
    public void onClick(View v) {
        // Reports the index stored in the item, which equals its place in the adapter's URL list.
        listener.onItemClick(item.getPosition());
    }
}
