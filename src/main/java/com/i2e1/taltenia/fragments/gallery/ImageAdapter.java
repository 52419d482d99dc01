/*
 * Adapter that shows a list of image URLs as gallery rows, wrapping each URL in an ImageItem that
 * carries its list index. The context is captured when the adapter is attached to a RecyclerView
 * and cleared when it is detached. A single shared click listener uses that context to open the
 * scaled image viewer with the whole URL list and the tapped index. The same listener also reports
 * the URL count, which each holder uses to size its image.
 */
package com.i2e1.taltenia.fragments.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.ScaledImageViewActivity;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> urls;
    private Context context;
    /**
     * One item per URL, built once in the constructor with positions 0, 1, 2 and so on. Each item
     * also caches the size it is first laid out with.
     */
    private ArrayList<ImageItem> items = new ArrayList<>();

    private ImageClickListener clickListener = new ImageClickListener() {
        @Override
        public void onItemClick(int position) {
            // The context is only set between attach and detach, so a click is expected while the
            // adapter is attached.
            context.startActivity(ScaledImageViewActivity.newIntent(context, urls, position));
        }

        @Override
        public int getCount() {
            return urls.size();
        }
    };

    public ImageAdapter(ArrayList<String> list) {
        urls = list;

        // A null list leaves items empty, and getItemCount then reports 0 rows.
        if (urls == null) {
            return;
        }
        int counter = 0;
        for (String url : urls) {
            ImageItem item = new ImageItem(url);
            item.setPosition(counter);
            ++counter;
            items.add(item);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from urls, and items holds one entry per URL.
        return urls != null ? urls.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ImageViewHolder) holder).bind(clickListener, items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        context = null;
    }

}
