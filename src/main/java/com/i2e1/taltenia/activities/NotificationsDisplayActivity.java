/*
 * Shows a horizontal list of up to three notification cards, for views, reviews and claps. A card
 * appears only when the current total from DeviceLocale is higher than the count DeviceLocale
 * reports as already seen. onCreate registers with EventBus before building the list, and
 * onDestroy unregisters. Each non-null ReplyStub or NameHolder event delivered on the main thread
 * rebuilds the list through refreshList. Tapping a card opens the matching report activity, and a
 * rebuild that finds nothing makes the activity back out.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.NameHolder;
import com.i2e1.taltenia.events.ReplyStub;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationsDisplayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTransparent(true);
        // Registration here is paired with the unregister in onDestroy, so the main-thread
        // handlers below can rebuild the list for the activity's whole life.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_all_notifications);

        setupViews();
        // Must follow setupViews, because refreshList writes into adapter and recyclerView, which
        // are only assigned there.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Applies the slide animation whenever this screen pauses, both when it finishes and when
        // a report activity opens over it.
        overridePendingTransition(R.anim.slide_right_to_left_enter, R.anim.slide_right_to_left_exit);
    }

    @Subscribe
    public void onEvent(ReplyStub search) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReplyStub object) {
        // A null event is ignored rather than triggering a rebuild.
        if (object == null) {
            return;
        }

        refreshList();
    }

    @Subscribe
    public void onEvent(NameHolder search) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameHolder object) {
        if (object == null) {
            return;
        }

        refreshList();
    }

    private void refreshList() {
        // Skips the rebuild once the activity is finishing, for example after an earlier refresh
        // found no items and called onBackPressed.
        if (this.isFinishing()) {
            return;
        }

        // Refills the adapter's own list in place; adapter.items is final, so the list object is
        // never swapped.
        this.adapter.items.clear();
        this.adapter.items.addAll(this.buildNotificationItems());
        this.adapter.notifyDataSetChanged();

        // With no new counts there is nothing to show, so the screen closes itself and hides the
        // list.
        if (this.adapter.items.isEmpty()) {
            this.onBackPressed();
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupViews() {
        findViewById(R.id.toolbar_back_button)
                .setOnClickListener(this::goBack);

        this.recyclerView = findViewById(R.id.notifications_recycler_view);
        // Cards scroll sideways and in normal order, not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(layoutManager);

        this.adapter = new NotificationAdapter(new ArrayList<>());
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setHasFixedSize(true);
    }

    /**
     * Builds cards in a fixed order: views, reviews, claps. For example, 120 page views against
     * 100 seen gives a VIEWS card with count 20. A difference of zero or less adds no card.
     */
    private ArrayList<NotificationItem> buildNotificationItems() {
        ArrayList<NotificationItem> items = new ArrayList<>();

        long views = DeviceLocale.getViewsReport().pageViews;
        long prevViews = DeviceLocale.getSeenViewsCount();

        long diff = views - prevViews;
        if (diff > 0) {
            items.add(new NotificationItem(NotificationType.VIEWS, diff));
        }

        long reviews = DeviceLocale.getReviewsReport().total;
        long prevReviews = DeviceLocale.getSeenReviewsCount();

        diff = reviews - prevReviews;
        if (diff > 0) {
            items.add(new NotificationItem(NotificationType.REVIEWS, diff));
        }

        long claps = DeviceLocale.getClapsReport().total;
        long prevClaps = DeviceLocale.getSeenClapsCount();

        diff = claps - prevClaps;
        if (diff > 0) {
            items.add(new NotificationItem(NotificationType.CLAPS, diff));
        }

        return items;
    }

    private void goBack(View view) {
        this.onBackPressed();
    }

    /**
     * Returns the resource id stored in the given theme attribute, or 0 when the theme does not
     * set it; the TypedArray is recycled before returning.
     */
    private int resolveThemeAttr(int attribute) {
        TypedArray array = getTheme().obtainStyledAttributes(new int[]{attribute});
        int resourceId = array.getResourceId(0, 0);
        array.recycle();
        return resourceId;
    }

    private void setStatusBarTransparent(boolean transparent) {
        // setStatusBarColor exists only from API 21, so older devices keep their default bar.
        // Passing false restores the theme's colorPrimaryDark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .setStatusBarColor(transparent ? Color.TRANSPARENT : ContextCompat.getColor(this, resolveThemeAttr(R.attr.colorPrimaryDark)));
        }
    }

    public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The same list instance that refreshList clears and refills.
         */
        private final ArrayList<NotificationItem> items;

        NotificationAdapter(ArrayList<NotificationItem> items) {
            this.items = items;
        }

        /**
         * VIEWS opens the views report and REVIEWS the reviews report; every other type, which
         * here means CLAPS, opens the claps report.
         */
        private void onItemClicked(NotificationItem item, View view) {
            if (item.type == NotificationType.VIEWS) {
                Intent intent = new Intent(NotificationsDisplayActivity.this, ReportViewsActivity.class);
                NotificationsDisplayActivity.this.startActivity(intent);
            } else if (item.type == NotificationType.REVIEWS) {
                Intent intent = new Intent(NotificationsDisplayActivity.this, ReportReviewsActivity.class);
                NotificationsDisplayActivity.this.startActivity(intent);
            } else {
                Intent intent = new Intent(NotificationsDisplayActivity.this, ReportClapsActivity.class);
                NotificationsDisplayActivity.this.startActivity(intent);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_all_notifications, parent, false);

            return new NotificationViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final NotificationItem item = this.items.get(position);

            NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
            // The long count becomes text by concatenation, so 20 shows as "20".
            viewHolder.countText.setText(item.count + "");
            viewHolder.icon.setImageResource(item.iconRes);
            viewHolder.labelText.setText(item.label);

            // The listener is set again on every bind, so a recycled cell opens the report for the
            // item now at its position.
            viewHolder.container
                    .setOnClickListener(view -> this.onItemClicked(item, view));
        }

        @Override
        public int getItemCount() {
            return this.items == null ? 0 : items.size();
        }

        protected class NotificationViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final ImageView icon;
            private final TextView countText;
            private final TextView labelText;

            public NotificationViewHolder(View itemView) {
                super(itemView);

                this.container = itemView.findViewById(R.id.card_view);
                this.icon = itemView.findViewById(R.id.notification_icon_image);
                this.countText = itemView.findViewById(R.id.count_text);
                this.labelText = itemView.findViewById(R.id.notification_title_text);
            }
        }
    }

    /**
     * Selects which icon, label and report screen a card gets.
     */
    private enum NotificationType {
        VIEWS("Views"),
        REVIEWS("Reviews"),
        CLAPS("Claps");

        NotificationType(String label) {

        }
    }

    /**
     * Inner, non-static class, so getString resolves against the activity's resources. The icon
     * and label are fixed from type when the item is constructed.
     */
    private class NotificationItem {
        private String label;
        private int iconRes;
        private long count;
        private NotificationType type;

        NotificationItem(NotificationType type, long count) {
            this.type = type;
            this.count = count;

            switch (type) {
                case VIEWS:
                    this.iconRes = R.drawable.instant_views_notification_icon;
                    this.label = getString(R.string.views_notif_main);
                    break;

                case REVIEWS:
                    this.iconRes = R.drawable.instant_new_review_notification_icon;
                    this.label = getString(R.string.new_reviews_notif_main);
                    break;

                case CLAPS:
                    this.iconRes = R.drawable.instant_claps_notification_icon;
                    this.label = getString(R.string.claps_notif_main);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Both are assigned once in setupViews, before any refresh.
     */
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
}
