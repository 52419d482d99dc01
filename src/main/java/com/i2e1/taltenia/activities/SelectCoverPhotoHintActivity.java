/*
 * Hosts a CoverSuggestionFragment and returns the user's choice to the caller. onCreate puts the
 * fragment in the container, and onAttachFragment wires its selection listener. A selection sets
 * RESULT_OK with the item, both positions and a source tag, or RESULT_CANCELED when the item is
 * null, and then the activity finishes.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.LocalizedText;
import com.taltenia.fragments.CoverSuggestionFragment;
import com.i2e1.taltenia.share.Logger;

public class SelectCoverPhotoHintActivity extends BaseActivity {

	/**
	 * Set whenever a CoverSuggestionFragment attaches, including one recreated by the fragment
	 * manager, so the listener is wired again after recreation.
	 */
	CoverSuggestionFragment galleryFragment = null;

	CoverSuggestionFragment.OnSuggestionSelectedListener galleryListener =
			(positionV, positionH, item) -> returnResult(positionV, positionH, item);

	/**
	 * A null item means nothing was chosen, so no extras are sent and the result is canceled.
	 */
	private void returnResult(int positionV, int positionH, LocalizedText item) {
		Intent intent = new Intent();

		if (item != null) {
			intent.putExtra("item", item);
			intent.putExtra("positionV", positionV);
			intent.putExtra("positionH", positionH);
			intent.putExtra("source", "linqgallery");
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		Logger.log("fatal","onAttachFragment : " + fragment);

		if (fragment instanceof CoverSuggestionFragment) {
			galleryFragment = (CoverSuggestionFragment) fragment;
			galleryFragment.setSuggestionListener(galleryListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_cover_photo_tips);

		CoverSuggestionFragment fragment = new CoverSuggestionFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace clears anything already in the container, so the new fragment is the only one
		// there.
		fragmentTransaction.replace(R.id.container, fragment);
		fragmentTransaction.commit();
	}
}
