/*
 * Displays the restart dialog layout as a full activity and gives its close view a click listener.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import com.i2e1.taltenia.R;

public class RestartAppActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_restart);
		if(getIntent() != null && getIntent().getExtras() != null)
		{
			getIntent().getStringExtra("EXTRA_ORIGIN");
		}
		// Clicks are consumed without any further action
		findViewById(R.id.close).setOnClickListener((v) -> {});
	}

}
