/*
 * Bottom sheet base that loads the shared app preferences into appSession on create and offers a
 * check for a live, attached view.
 */
package com.taltenia.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppPreferences;

public class BaseBottomSheetFragment extends BottomSheetDialogFragment {

    AppPreferences appSession;

    /**
     * Requires a window token as well as a view before UI work counts as allowed.
     */
    public final boolean isViewAttached() {
        return isAdded() && getView() != null && getView().getWindowToken() != null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSession = AppController.getAppPreferences();
    }
}
