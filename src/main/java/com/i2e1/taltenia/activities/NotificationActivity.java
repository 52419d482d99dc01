/*
 * Hosts NotificationFragment in R.id.container, committing the transaction only while resumed.
 * onPostResume sets isResumed and onPause clears it. A showFragment call outside that window only
 * raises hasPendingShow, and the next onPostResume replays it.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.NotificationFragment;

public class NotificationActivity extends BaseActivity {
  
  private boolean isResumed;
  private boolean hasPendingShow;
  
  /**
   * commit() throws once state is saved, so the call from onCreate, where isResumed is still
   * false, is always deferred to onPostResume.
   */
  private void showFragment() {
    if (isResumed) {
      NotificationFragment activeFragment = new NotificationFragment();
      
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.container, activeFragment);
      transaction.commit();
    } else {
      hasPendingShow = true;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notify);
    
    showFragment();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    isResumed = false;
  }
  
  @Override
  public void onPostResume() {
    super.onPostResume();
    isResumed = true;
    if (hasPendingShow) {
      hasPendingShow = false;
  
      showFragment();
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // When this runs after onPause it only marks a pending show, so the fragment is replaced again
    // on the next resume.
    showFragment();
  }
  
  
}
