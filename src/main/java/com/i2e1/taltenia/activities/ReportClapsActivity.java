/*
 * Shows three claps counters read from the session (the model's now, today and total values) and a
 * button that opens another app screen under the name Claps. onCreate first saves the current
 * total as the session's last seen count. initViews then sets up the toolbar, counters and button
 * and fills the counters once.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.ViewStats;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class ReportClapsActivity extends BaseActivity
{

	CustomFontTextView firstCounter;
	CustomFontTextView secondCounter;
	CustomFontTextView thirdCounter;

	View clapsButton;

	private void onClapsClick(View v)
	{
		AppUtils.openTalteNiaScreen(this, "Claps");
	}

	/**
	 * When total is zero or less, all three fields show the emoji_zero string. Otherwise each
	 * value is padded to two digits, so 7 shows as 07 and 123 stays 123.
	 */
	private synchronized void showCounts()
	{
		ViewStats clapsTracking = session.getClapsTracking();
		if (clapsTracking.total <= 0)
		{
			firstCounter.setText(getString(R.string.emoji_zero));
			secondCounter.setText(getString(R.string.emoji_zero));
			thirdCounter.setText(getString(R.string.emoji_zero));
		}
		else
		{
			firstCounter.setText((clapsTracking.now < 10 ? "0" : "") + clapsTracking.now + "");
			secondCounter.setText((clapsTracking.today < 10 ? "0" : "") + clapsTracking.today + "");
			thirdCounter.setText((clapsTracking.total < 10 ? "0" : "") + clapsTracking.total + "");

		}
	}

	public void initViews()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.title_claps_tracker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		firstCounter = findViewById(R.id.unique_count);
		secondCounter = findViewById(R.id.today_counter);
		thirdCounter = findViewById(R.id.total_counter);
		clapsButton = findViewById(R.id.share_button_view);
		clapsButton.setOnClickListener((v) -> onClapsClick(v));
		showCounts();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_claps);
		// Runs before initViews, so the stored last count is the same total that the screen then
		// displays.
		session.setClapsLastCount(session.getClapsTracking().total);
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
