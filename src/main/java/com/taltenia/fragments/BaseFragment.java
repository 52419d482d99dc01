/*
 * Fragment base that loads the shared app preferences into appSession on create, reports whether
 * its view is attached to a window, and passes hidden changes on to its child fragments.
 */
package com.taltenia.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;

import java.util.List;

public class BaseFragment extends Fragment {

    AppPreferences appSession;

    public final boolean isViewAttached() {
        return isAdded() && getView() != null && getView().getWindowToken() != null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = AppController.getAppPreferences();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the flag so each current child fragment sees the same hidden state as this one.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragChild : fragmentList) fragChild.onHiddenChanged(hidden);
        }
    }
}
