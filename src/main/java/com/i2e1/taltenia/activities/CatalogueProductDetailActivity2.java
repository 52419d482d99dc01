/*
 * Shows the detail/edit screen for one catalogue listing by hosting a CatalogueEditFragment and
 * handing it the extras of the launching intent. onCreate reads the linqId and finishes at once if
 * it is missing or negative. It then picks up the optional product and share option, and
 * loadDetailFragment packs everything into the fragment's arguments. onAttachFragment keeps a
 * reference to the attached fragment so that onActivityResult can forward results to it.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.taltenia.fragments.CatalogueEditFragment;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.share.Analytics;

public class CatalogueProductDetailActivity2 extends BaseActivity
{
    /**
     * Null unless the intent carried EXTRA_PRODUCT; it is passed to the fragment as is, even when
     * null.
     */
    private Product        product     = null;
    /**
     * -1 means no listing; onCreate finishes for any value <= -1, so loadDetailFragment only ever
     * sees 0 or more.
     */
    private int            linqId      = -1;

    private ChatHeadData   shareOption = null;

    /**
     * Set by onAttachFragment, not by loadDetailFragment, because the commit is asynchronous; it
     * stays null until the fragment actually attaches.
     */
    CatalogueEditFragment  detailFragment = null;

    private void loadDetailFragment()
    {
        // Empty defaults apply only when the intent has no extras; if extras exist but a key is
        // absent, getStringExtra yields null and null is passed on.
        String origin = "";
        String section = "";
        String option = "";
        Intent intent = getIntent();
        if (intent != null && getIntent().getExtras() != null)
        {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            section = getIntent().getStringExtra("EXTRA_SECTION");
            option = getIntent().getStringExtra("EXTRA_OPTION");
        }
        Fragment fragment = new CatalogueEditFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_LINQ_ID", this.linqId);
        args.putString("EXTRA_ORIGIN", origin);
        args.putString("EXTRA_SECTION", section);
        args.putString("EXTRA_OPTION", option);

        args.putParcelable("EXTRA_PRODUCT", this.product);
        args.putParcelable("EXTRA_SHARE_OPTION", this.shareOption);
        // Put only when present, so the fragment can tell an absent flag apart from an explicit
        // false.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHOULD_SHOW_BROCHURE"))
            args.putBoolean("EXTRA_SHOULD_SHOW_BROCHURE", getIntent().getBooleanExtra("EXTRA_SHOULD_SHOW_BROCHURE", false));
        fragment.setArguments(args);

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        fm.replace(R.id.container, fragment);
        fm.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded explicitly; before any CatalogueEditFragment has attached there is
        // nowhere to send them and they are dropped after the super call.
        if(detailFragment!=null)
        {
            detailFragment.onActivityResult(requestCode, resultCode,data);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if(fragment instanceof CatalogueEditFragment)
        {
            detailFragment = (CatalogueEditFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(2131558453);
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Catalogue Detail");

        // Without extras linqId keeps -1. For example, an intent lacking EXTRA_LINQ_ID yields -1
        // and the activity finishes, while 0 passes the check.
        if(getIntent()!=null && getIntent().getExtras()!=null)
        {
            this.linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -1);
        }

        if(this.linqId <= -1)
        {
            finish();
            // Returning here skips loading the fragment for an activity that is already finishing.
            return;
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHARE_OPTION"))
            this.shareOption = getIntent().getParcelableExtra("EXTRA_SHARE_OPTION");

        if (getIntent() != null && getIntent().hasExtra("EXTRA_PRODUCT"))
            this.product= getIntent().getParcelableExtra("EXTRA_PRODUCT");

        loadDetailFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The toolbar up arrow behaves exactly like the back button.
        if(menuItem!=null && menuItem.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
