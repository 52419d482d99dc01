/*
 * Shows three review counters from the session's reviews tracking, plus buttons to open the review
 * list and to share. onCreate stores the current total as the last seen count. initViews then
 * builds the toolbar, wires both buttons and fills the counters once.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.Stats;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class ReportReviewsActivity extends BaseActivity
{

	CustomFontTextView firstCounter;
	CustomFontTextView secondCounter;
	CustomFontTextView thirdCounter;

	View reviewsButton;
	View shareButton;

	/**
	 * A total of zero or less shows emoji_zero in every field. Otherwise, values under 10 get a
	 * leading 0, so 3 becomes 03.
	 */
	private synchronized void showCounts()
	{
		Stats reviewsTracking = session.getReviewsTracking();
		if (reviewsTracking.total <= 0)
		{
			firstCounter.setText(getString(R.string.emoji_zero));
			secondCounter.setText(getString(R.string.emoji_zero));
			thirdCounter.setText(getString(R.string.emoji_zero));
		}
		else
		{
			firstCounter.setText((reviewsTracking.now < 10 ? "0" : "") + reviewsTracking.now + "");
			secondCounter.setText((reviewsTracking.today < 10 ? "0" : "") + reviewsTracking.today + "");
			thirdCounter.setText((reviewsTracking.total < 10 ? "0" : "") + reviewsTracking.total + "");

		}
	}

	/**
	 * Does nothing when there is no latest active listing. Otherwise it opens LinqReviewsActivity
	 * with that listing's id, widened to long for the extra, and Reviews as the origin.
	 */
	private void openReviews(View v)
	{
		ShopInfo shopInfo = AppUtils.getLatestActiveListing();
		if (shopInfo != null)
		{
			Intent reviews = new Intent(this, LinqReviewsActivity.class);
			reviews.putExtra("EXTRA_LINQ_ID", (long) shopInfo.getListingId());
			reviews.putExtra("EXTRA_ORIGIN", "Reviews");
			startActivity(reviews);

		}
	}

	/**
	 * Shows the review popup from AppUtils with Reviews as the origin.
	 */
	private void shareReviews(View v)
	{
		AppUtils.showReviewPopup(this, "Reviews", -1);
	}

	public void initViews()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.title_reviews_tracker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		firstCounter = findViewById(R.id.unique_count);
		secondCounter = findViewById(R.id.today_counter);
		thirdCounter = findViewById(R.id.total_counter);
		reviewsButton = findViewById(R.id.reviews_button);
		shareButton = findViewById(R.id.share_button_view);
		reviewsButton.setOnClickListener((v) -> openReviews(v));
		shareButton.setOnClickListener((v) -> shareReviews(v));
		showCounts();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_reviews);
		// Runs before initViews, so the last seen count is stored from the same total the counters
		// then show.
		session.setReviewsLastCount(session.getReviewsTracking().total);
		initViews();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
