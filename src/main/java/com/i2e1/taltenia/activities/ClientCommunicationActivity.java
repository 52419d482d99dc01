/*
 * Opens a CommunicationFragment for one mobile number taken from the launching intent, and closes
 * with a toast when no number is given. The fragment is built on the first create and rebuilt on
 * every new intent, so a later launch replaces the current conversation target.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.CommunicationFragment;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.share.AppUtils;

public class ClientCommunicationActivity extends BaseActivity
{


	/**
	 * Each extra is read only if present; absent ones stay null, and the auto-click value stays 0.
	 */
	private void loadFragment(Intent intent)
	{
		String origin = null;
		String mobileNo = null;
		ChatHeadData shareOption = null;
		int autClick = 0;
		if (intent != null && intent.getExtras() != null)
		{
			if (intent.hasExtra("EXTRA_ORIGIN")) origin = intent.getStringExtra("EXTRA_ORIGIN");
			if (intent.hasExtra("EXTRA_MOBILE_NO"))
				mobileNo = intent.getStringExtra("EXTRA_MOBILE_NO");
			if (intent.hasExtra("EXTRA_SHARE_OPTIONS"))
				shareOption = intent.getParcelableExtra("EXTRA_SHARE_OPTIONS");
			if(intent.hasExtra("EXTRA_AUTO_CLICK")) autClick = intent.getIntExtra("EXTRA_AUTO_CLICK",0);
		}

		// This covers both a missing and an empty number; the activity shows a message and closes
		// without adding a fragment.
		if (TextUtils.isEmpty(mobileNo))
		{
			AppUtils.showToast(this, getString(2131952429));
			finish();
			return;
		}

		Fragment fragment = new CommunicationFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_ORIGIN", origin);
		// The number is normalised before the fragment sees it.
		args.putString("EXTRA_MOBILE_NO", AppUtils.normalizePhoneNumber(mobileNo));
		args.putParcelable("EXTRA_SHARE_OPTIONS", shareOption);
		args.putInt("EXTRA_AUTO_CLICK",autClick);
		fragment.setArguments(args);

		FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.container, fragment);
		fm.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(2131558433);
		// On recreation the fragment manager restores the existing fragment, so it is only built
		// when there is no saved state.
		if(savedInstanceState ==null)
			loadFragment(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The fragment is rebuilt from the new intent; getIntent() still returns the original one.
		loadFragment(intent);
	}


}
