/*
 * Shows page view counts from the session for the last two hours, for today and in total, plus a
 * share button that opens ShareActivityNew with Views as the origin. onCreate records the total
 * page views as the last seen count. initViews then builds the toolbar and fills the counters
 * once.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.PageViewStats;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class ReportViewsActivity extends BaseActivity
{

	CustomFontTextView firstCounter;
	CustomFontTextView secondCounter;
	CustomFontTextView thirdCounter;

	View shareButton;

	private void openShareActivity(View v)
	{

		Intent shareActivity = new Intent(ReportViewsActivity.this, ShareActivityNew.class);
		shareActivity.putExtra("EXTRA_ORIGIN", "Views");
		startActivity(shareActivity);
	}

	/**
	 * Only the total decides the empty state: zero or less shows emoji_zero in the first two
	 * fields and emoji_none in the third. Otherwise, values under 10 are padded, so 4 views today
	 * shows 04.
	 */
	private synchronized void showCounts()
	{
		PageViewStats pageViewsTracking = session.getViewsTracking();
		if (pageViewsTracking.pageViews <= 0)
		{
			firstCounter.setText(getString(R.string.emoji_zero));
			secondCounter.setText(getString(R.string.emoji_zero));
			thirdCounter.setText(getString(R.string.emoji_none));
		}
		else
		{
			firstCounter.setText((pageViewsTracking.pageViewsLast2Hours < 10 ? "0" : "") + pageViewsTracking.pageViewsLast2Hours + "");
			secondCounter.setText((pageViewsTracking.pageViewsToday < 10 ? "0" : "") + pageViewsTracking.pageViewsToday + "");
			thirdCounter.setText((pageViewsTracking.pageViews < 10 ? "0" : "") + pageViewsTracking.pageViews + "");
		}
	}

	public void initViews()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.title_views_tracker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		firstCounter = (CustomFontTextView) findViewById(R.id.unique_count);
		secondCounter = findViewById(R.id.today_counter);
		thirdCounter = findViewById(R.id.total_counter);
		shareButton = findViewById(R.id.share_button_view);
		shareButton.setOnClickListener((v) -> openShareActivity(v));
		showCounts();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_views);
		// Done before initViews. The saved count is the pageViews total, not the two-hour or today
		// value.
		session.setViewsLastCount(session.getViewsTracking().pageViews);
		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		int id = item.getItemId();
		// The toolbar's up arrow closes this screen.
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
