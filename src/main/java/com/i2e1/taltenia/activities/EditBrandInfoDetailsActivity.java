/*
 * Shows a brand-info editing screen by placing a new BrandInfoFragment in the container view. Once
 * that fragment attaches, back presses go to it. On each creation the activity stores a local
 * event and sends an analytics event, both built from fixed strings.
 */
package com.i2e1.taltenia.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.taltenia.fragments.BrandInfoFragment;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;

import app.database.LocalDataStore;

import java.util.HashMap;

public class EditBrandInfoDetailsActivity extends BaseActivity {
    /**
     * This stays null until onAttachFragment sees a BrandInfoFragment. While it is null, back
     * presses fall through to the default handling.
     */
    BrandInfoFragment brandInfoFragment = null;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal","onAttachFragment : "+fragment);
        if (fragment instanceof BrandInfoFragment){
            brandInfoFragment = (BrandInfoFragment)fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Once the fragment is known, it gets the back press and super.onBackPressed is not
        // called, so the fragment alone decides whether the screen closes.
        if (brandInfoFragment!=null)
            brandInfoFragment.handleBackPress();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558466);

        BrandInfoFragment fragment = new BrandInfoFragment();
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in R.id.container before adding the new instance,
        // so only one BrandInfoFragment sits in it after this transaction.
        fragTransaction.replace(R.id.container, fragment);
        fragTransaction.commit();

        // The record's fields carry event labels: the address becomes the analytics "Origin"
        // property and the city becomes the event name.
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("TalteNia");
        locationRecord.setCity("brand_info_edit");
        locationRecord.setCountry("brand_info_edit");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        HashMap<String, String> props = new HashMap<>();
        props.put("Origin", locationRecord.getAddress());
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), props);
    }
}
