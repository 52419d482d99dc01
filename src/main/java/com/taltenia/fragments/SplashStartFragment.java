/*
 * Shows a start screen whose button asks the host SplashActivityNew to reset and reload. When the
 * fragment sits in any other activity, the tap does nothing.
 */
package com.taltenia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.SplashActivityNew;

public class SplashStartFragment extends BaseFragment {

    public SplashStartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash_start, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup
        setupViews(view);
    }

    private void setupViews(View rootView) {

        rootView.findViewById(R.id.btn_start).setOnClickListener(this::startSplash);
    }

    /**
     * The instanceof check also covers a detached fragment, since getActivity() would then be
     * null.
     */
    private void startSplash(View view) {

        Activity activity = getActivity();
        if ( activity instanceof SplashActivityNew ) {
            ((SplashActivityNew) activity).resetAndReload();
        }

    }


}
