/*
 * Reads a list of image URLs and an optional title from the intent, then hosts an
 * ImageListFragment that shows those URLs under a toolbar. Empty strings and nulls are removed
 * first. If nothing is left, the user sees a toast and the screen closes without adding the
 * fragment.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.fragments.gallery.ImageListFragment;
import com.i2e1.taltenia.share.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageCollageActivity extends BaseActivity {


    private ArrayList<String> imageUrls = null;
    private String title;

    private void setupToolbar() {

        Toolbar toolbar = findViewById(2131363674);
        setSupportActionBar(toolbar);
        // Falls back to the default title string when none is set, the same fallback onCreate
        // applies.
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ?
                getString(2131952482) : title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    private void showCollageFragment() {

        setupToolbar();
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        // Passes the cleaned list on under the same key it arrived with.
        args.putStringArrayList("EXTRA_IMAGE_URL_LIST", imageUrls);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // replace swaps out any fragment already in the container.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131558478);

        if (getIntent() != null) {
            imageUrls = getIntent().getStringArrayListExtra("EXTRA_IMAGE_URL_LIST");
            title = getIntent().getStringExtra("EXTRA_TITLE");
        }

        if (imageUrls != null) {
            // Removes every empty string and every null in place, not only the first of each, so
            // ["a", "", null, ""] becomes ["a"].
            imageUrls.removeAll(Arrays.asList("", null));
        }

        if (imageUrls == null || imageUrls.isEmpty()) {
            AppUtils.showToast(AppController.getInstance(), getString(2131953123));
            finish();
        } else {

            if (TextUtils.isEmpty(title)) {
                title = getString(2131952482);
            }

            showCollageFragment();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes the activity and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
