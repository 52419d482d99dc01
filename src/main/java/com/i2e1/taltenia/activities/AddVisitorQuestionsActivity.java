/*
 * Hosts QuestionEditFragment for editing a listing's visitor questions and passes the linq id
 * (default -1), origin, section and option extras to it as arguments. Back presses go to the
 * fragment's handleBackPress through the reference captured in onAttachFragment, and the toolbar
 * home button takes the same path. Default back behaviour applies only when no such fragment is
 * attached.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.QuestionEditFragment;
import com.i2e1.taltenia.share.Logger;

public class AddVisitorQuestionsActivity extends BaseActivity {

	/**
	 * Assigned in onAttachFragment, so after recreation it points to the restored fragment rather
	 * than the one built in onCreate.
	 */
	QuestionEditFragment contentFragment = null;
	
	/**
	 * Also runs for restored fragments, which keeps back handling working after recreation, when
	 * onCreate adds nothing.
	 */
	@Override
	public void onAttachFragment(Fragment fragment){
		super.onAttachFragment(fragment);
		Logger.log("fatal","onAttachFragment : " + fragment);
		if(fragment instanceof QuestionEditFragment){
			contentFragment = (QuestionEditFragment) fragment;
		}
	}
	
	@Override
	public void onBackPressed() {
		if(contentFragment != null){
			// handleBackPress decides whether the screen closes; super is not called on this path.
			contentFragment.handleBackPress();
		}else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(2131558438);
		String origin = "";
		String section = "";
		String option = "";
		// -1 marks that no linq id was given; if extras exist but a string key is missing, that
		// string comes back null.
		int openLinqId = -1;
		if(getIntent() != null && getIntent().getExtras() != null){
			openLinqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1); 
			origin = getIntent().getStringExtra("EXTRA_ORIGIN");
			section = getIntent().getStringExtra("EXTRA_SECTION");
			option = getIntent().getStringExtra("EXTRA_OPTION");
		}

    	QuestionEditFragment contentFragment = new QuestionEditFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_LINQ_ID", openLinqId);
		bundle.putString("EXTRA_ORIGIN", origin);
		bundle.putString("EXTRA_SECTION", section);
		bundle.putString("EXTRA_OPTION", option);
		contentFragment.setArguments(bundle);
    	FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace discards any fragment already in the container, so it runs only on first
        // creation; a restored fragment is kept.
        if (savedInstanceState == null) {
        ft.replace(R.id.container, contentFragment);
        ft.commit();
        }
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes through onBackPressed so the fragment can intercept it.
		if (item != null && item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
