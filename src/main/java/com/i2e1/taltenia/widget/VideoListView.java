/*
 * Shows a preview of a selected video above a horizontal list of video thumbnails. It plays the
 * selection in a VideoPlayerFragment added to videoContainer through the given FragmentManager.
 * The outer view and its adapter share one items list and the selectedItem field: setItems refills
 * the list in place and selects the first entry, and the adapter highlights the row whose videoId
 * matches the selection. A tap on the play area or on a row opens the player. removeVideoFragment
 * takes the player out and shows the preview and play area again.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.fragments.VideoPlayerFragment;
import com.i2e1.taltenia.cards.model.VideoItem;
import com.i2e1.taltenia.share.AppUtils;

import java.util.ArrayList;

public class VideoListView extends FrameLayout {

    private View placeholderView;
    private TextView titleView;
    private RelativeLayout playArea;
    private RecyclerView itemList;
    private VideoAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so setItems clears and refills it rather
     * than replacing it.
     */
    private ArrayList<VideoItem> items = new ArrayList<>();
    /**
     * Shared with the adapter, which reads it to mark the selected row and writes it when a row is
     * tapped.
     */
    private VideoItem selectedItem;
    private FragmentManager parentFragment;
    private VideoPlayerFragment videoFragment;
    private ImageView thumbnail;

    public VideoListView(Context context, FragmentManager fr) {
        super(context);
        parentFragment = fr;
        inflateLayout();
    }

    private void inflateLayout() {
        View layout = FrameLayout.inflate(getContext(), R.layout.layout_video_list_view, null);
        addView(layout);
        setupViews(layout);
    }

    private void onPlayAreaClick(View view) {
        showVideoFragment();
    }

    private synchronized void hidePlayArea() {
        try {
            if(playArea != null) {
                // GONE makes the play area take no space while the player is shown.
                playArea.setVisibility(View.GONE);
            }
        } catch (Exception ex) {}
    }

    /**
     * Refreshes the preview for selectedItem and rebinds every row so the selected icon follows
     * the selection; with no selection the preview is hidden.
     */
    private void updateViews() {
        if(selectedItem != null) {
            placeholderView.setVisibility(View.VISIBLE);
            titleView.setText(selectedItem.title);

            // fall back to the YouTube thumbnail when no explicit one is set
            String thumbUrl = selectedItem.thumbnail;
            if(TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = AppUtils.getYoutubeThumbnailUrl(selectedItem.videoId);
            }
            if(!TextUtils.isEmpty(thumbUrl)) {
                Glide.with(getContext())
                        .load(thumbUrl)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.video_placeholder))
                        .into(thumbnail);
            } else {
                thumbnail.setImageResource(R.drawable.video_placeholder);
            }

        } else {
            placeholderView.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    private void setupViews(View layout) {
        placeholderView = layout.findViewById(R.id.placeholderView);
        titleView = layout.findViewById(R.id.titleView);
        playArea = layout.findViewById(R.id.playArea);
        itemList = layout.findViewById(R.id.itemList);
        thumbnail = layout.findViewById(R.id.thumbnail);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        itemList.setLayoutManager(layoutManager);
        adapter = new VideoAdapter(items);
        itemList.setAdapter(adapter);

        playArea.setOnClickListener((view) -> onPlayAreaClick(view));
        // At construction the list is still empty, so selectedItem stays null and updateViews
        // hides the preview until setItems runs.
        if(!items.isEmpty()) {
            selectedItem = items.get(0);
        }
        updateViews();
    }

    public void showVideoFragment() {
        if(selectedItem != null) {
            // The player fragment is created and added once; later calls reuse it and only switch
            // the video.
            if(videoFragment == null) {
                FragmentTransaction transaction = parentFragment.beginTransaction();
                videoFragment = new VideoPlayerFragment();
                videoFragment.setLoadNext(true);
                videoFragment.setAutoplay(true);
                transaction.add(R.id.videoContainer, videoFragment, "Video");
                // commitAllowingStateLoss lets the transaction run even after the host has saved
                // its state, but the change is lost if that saved state is later restored.
                transaction.commitAllowingStateLoss();
            }
            hidePlayArea();
            videoFragment.selectVideo(selectedItem.videoId);
        }
    }

    public synchronized void removeVideoFragment() {
        updateViews();
        playArea.setVisibility(View.VISIBLE);
        try {
            if(videoFragment != null) {
                FragmentTransaction transaction = parentFragment.beginTransaction();
                transaction.remove(videoFragment);
                transaction.commitAllowingStateLoss();
                // Clearing videoFragment makes the next showVideoFragment create and add a fresh
                // player.
                videoFragment = null;
            }
        } catch (Exception ex) {}
    }

    /**
     * With an empty list, selectedItem keeps its earlier value and updateViews shows it.
     */
    public void setItems(ArrayList<VideoItem> videoList) {
        if(items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        items.addAll(videoList);

        if(!items.isEmpty()) {
            selectedItem = items.get(0);
        }

        updateViews();
    }

    public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoItemViewHolder> {

        private ArrayList<VideoItem> items;

        public VideoAdapter(ArrayList<VideoItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public VideoItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_content_item, parent, false);
            return new VideoItemViewHolder(view);
        }

        /**
         * Selecting a row opens or reuses the player for that video, sets the preview title, and
         * rebinds all rows to move the selected icon.
         */
        private void onItemClick(int pos, View v) {
            selectedItem = items.get(pos);
            showVideoFragment();
            titleView.setText(items.get(pos).title);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull VideoItemViewHolder holder, int position) {
            String thumbUrl = items.get(position).thumbnail;
            if(TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = AppUtils.getYoutubeThumbnailUrl(items.get(position).videoId);
            }
            if(!TextUtils.isEmpty(thumbUrl)) {
                Glide.with(getContext())
                        .load(thumbUrl)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.video_placeholder))
                        .into(holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(R.drawable.video_placeholder);
            }
            // With no selection the comparison is against an empty string, and a row with a null
            // videoId is never shown as selected.
            String selectedVideoId = "";
            if(selectedItem != null) {
                selectedVideoId = selectedItem.videoId;
            }
            // normalIcon and selectedIcon always take opposite visibility, so the matching row
            // shows only selectedIcon.
            holder.normalIcon.setVisibility((items.get(position).videoId != null && items.get(position).videoId.equals(selectedVideoId)) ? View.GONE : View.VISIBLE);
            holder.selectedIcon.setVisibility((items.get(position).videoId != null && items.get(position).videoId.equals(selectedVideoId)) ? View.VISIBLE : View.GONE);

            // The lambda keeps the position from this bind; notifyDataSetChanged after each change
            // rebinds the rows, which refreshes the captured positions.
            holder.clickTarget.setOnClickListener((v) -> onItemClick(position, v));
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        protected class VideoItemViewHolder extends RecyclerView.ViewHolder {

            private final View normalIcon;
            private final View selectedIcon;
            private final ImageView thumbnail;
            private final View clickTarget;

            public VideoItemViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.thumbnail);
                normalIcon = itemView.findViewById(R.id.normalIcon);
                selectedIcon = itemView.findViewById(R.id.selectedIcon);
                View overlayView = itemView.findViewById(R.id.overlayView);
                clickTarget = itemView.findViewById(R.id.placeholderView);
            }
        }
    }
}
