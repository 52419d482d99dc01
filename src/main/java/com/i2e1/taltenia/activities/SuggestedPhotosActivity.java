/*
 * Shows SuggestionFragment for the latest active listing and returns the photos the user picks to
 * the calling activity. onCreate closes at once when the listing id is negative. Otherwise it
 * passes the id and origin as fragment arguments. onAttachFragment connects any attached
 * SuggestionFragment to photosListener. The listener packs the chosen Uris into ClipData with read
 * permission and finishes with the result.
 */
package com.i2e1.taltenia.activities;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.SuggestionFragment;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;

import java.util.ArrayList;

public class SuggestedPhotosActivity extends BaseActivity {

    SuggestionFragment photosFragment = null;

    /**
     * The first Uri starts the ClipData and the rest are added in order. An empty list gives
     * RESULT_CANCELED. onError only logs and leaves the screen open.
     */
    SuggestionFragment.SelectionListener photosListener = new SuggestionFragment.SelectionListener() {
        @Override
        public void onSelected(ArrayList<Uri> suggestedImages) {
            Logger.logFatal("setList : Array of uris returned : " + suggestedImages.size());

            Intent intent = new Intent();
            if (suggestedImages.size() > 0) {

                ClipData clipData = ClipData.newRawUri("Suggested Images", suggestedImages.get(0));
                for (int i = 1; i < suggestedImages.size(); i++) {
                    clipData.addItem(new ClipData.Item(suggestedImages.get(i)));
                }
                intent.setClipData(clipData);
                // The read grant lets the receiving activity open the returned content Uris.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                setResult(RESULT_OK, intent);

            } else {
                setResult(RESULT_CANCELED);
            }

            finish();

        }

        @Override
        public void onError(String error) {
            Logger.logFatal("onEmpty : Some error occurred or suggested images empty");
        }
    };

    private void setupToolbar() {
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(2131363674);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar and enable the Up button
        getSupportActionBar().setTitle(2131952363);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        // The listener is set as the fragment attaches, so it is in place before any selection can
        // arrive.
        if (fragment instanceof SuggestionFragment) {
            photosFragment = (SuggestionFragment) fragment;
            photosFragment.setListener(photosListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558561);

        Fragment fragment;

        int linqId = AppUtils.getLatestActiveListing().getListingId();
        // Without extras, origin is "". If extras exist but lack EXTRA_ORIGIN, getStringExtra
        // returns null.
        String origin = (getIntent() != null && getIntent().getExtras() != null) ? getIntent().getStringExtra("EXTRA_ORIGIN") : "";

        // Any id of 0 or more is accepted.
        if (linqId > -1) {
            setupToolbar();
            fragment = new SuggestionFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("EXTRA_LINQ_ID", linqId);
            bundle.putString("EXTRA_ORIGIN", origin);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up returns RESULT_CANCELED, so the caller gets no images.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
