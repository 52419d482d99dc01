/*
 * Binds three count views and three clickable rows in onCreate. Every onResume refills the counts
 * from the reports stored through DeviceLocale, so the numbers shown are whatever preferences hold
 * when the screen comes to the front. The toolbar's up button closes the screen rather than
 * navigating to a parent.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;

/**
 * Shows the totals of the three reports the app keeps (page views, reviews, claps); each row
 * opens its tracker (ReportViewsActivity, ReportReviewsActivity, ReportClapsActivity). Opened
 * from the menus, board cards, notifications and the "performanceAnalytics" shortcut.
 */
public class PerformanceReportsActivity extends BaseActivity {

    /** The launch intent; it carries an action because shortcuts require one. */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PerformanceReportsActivity.class);
        // The component is already explicit, so the action does not change which activity opens.
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    private TextView viewsCount;
    private TextView reviewsCount;
    private TextView clapsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance_reports);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        // Non-null because the toolbar was installed as the action bar on the line before.
        getSupportActionBar().setTitle(R.string.title_performance_reports);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewsCount = findViewById(R.id.views_count);
        reviewsCount = findViewById(R.id.reviews_count);
        clapsCount = findViewById(R.id.claps_count);
        findViewById(R.id.views_item).setOnClickListener(v -> startActivity(new Intent(this, ReportViewsActivity.class)));
        findViewById(R.id.reviews_item).setOnClickListener(v -> startActivity(new Intent(this, ReportReviewsActivity.class)));
        findViewById(R.id.claps_item).setOnClickListener(v -> startActivity(new Intent(this, ReportClapsActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return, as the trackers and pushed reports update the counts.
        viewsCount.setText(String.valueOf(DeviceLocale.getViewsReport().pageViews));
        // The views row shows the pageViews field, while reviews and claps show their total field.
        reviewsCount.setText(String.valueOf(DeviceLocale.getReviewsReport().total));
        clapsCount.setText(String.valueOf(DeviceLocale.getClapsReport().total));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever launched this screen, whether a menu, card,
            // notification or shortcut.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
