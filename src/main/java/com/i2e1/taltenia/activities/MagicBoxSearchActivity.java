/*
 * Shows a template category screen: on creation it inflates the search layout and puts a new
 * TemplateCategoryFragment into its container.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.fragments.TemplateCategoryFragment;

public class MagicBoxSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_search);

        TemplateCategoryFragment fragment = new TemplateCategoryFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment the container already holds before adding the new one.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }
}
