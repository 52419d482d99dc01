/*
 * Hosts AddOffersFragment in R.id.container and passes the origin, section, option and linq id
 * extras to it as arguments. When the intent has no extras bundle, these stay as empty strings and
 * 0. Back presses and the toolbar home button go to the fragment through the reference captured in
 * onAttachFragment. Default back handling is used only when no such fragment has attached.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.AddOffersFragment;
import com.i2e1.taltenia.share.Logger;

public class AddOffersNativeActivity extends BaseActivity {
	
	/**
	 * Set by onAttachFragment, not by the local variable of the same name in onCreate.
	 */
	AddOffersFragment contentFragment = null;
	
	/**
	 * Captures any AddOffersFragment that attaches, including one the system recreates.
	 */
	@Override
	public void onAttachFragment(Fragment fragment){
		super.onAttachFragment(fragment);
		Logger.log("fatal","onAttachFragment : " + fragment);
		if(fragment instanceof AddOffersFragment){
			contentFragment = (AddOffersFragment) fragment;
		}
	}
	
	@Override
	public void onBackPressed() {
		// While a fragment is held, the fragment decides what back does and super is not called
		// here.
		if(contentFragment != null){
			contentFragment.onBackPressed();
		}else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(2131558437);
		String origin = "";
		String section = "";
		String option = "";
		int openLinqId = 0;
		// If an extras bundle exists but a key is missing, the strings come back null rather than
		// "" and the id comes back 0.
		if(getIntent() != null && getIntent().getExtras() != null){
			origin = getIntent().getStringExtra("EXTRA_ORIGIN");
			section = getIntent().getStringExtra("EXTRA_SECTION");
			option = getIntent().getStringExtra("EXTRA_OPTION");
			openLinqId = getIntent().getIntExtra("EXTRA_LINQ_ID", 0);
		}

    	Fragment contentFragment = new AddOffersFragment();
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_ORIGIN", origin);
		bundle.putString("EXTRA_SECTION", section);
		bundle.putString("EXTRA_OPTION", option);
		bundle.putInt("EXTRA_LINQ_ID", openLinqId);
		contentFragment.setArguments(bundle);
    	FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, contentFragment);
        ft.commit();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button behaves exactly like the back button.
		if (item != null && item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
