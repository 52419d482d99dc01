/*
 * Hosts a SelectSingleLinqFragment and returns the ShopInfo chosen in it. Any such fragment that
 * attaches gets this activity as its listener. onSelect hides the progress view, posts a
 * SettingsHolder on the default EventBus, sets RESULT_OK with the shop under EXTRA_SHARED_MARKER
 * and finishes, while onCancel finishes with RESULT_CANCELED. The activity registers with EventBus
 * in onCreate and unregisters in onDestroy. The status bar is made transparent before the layout
 * is set.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.events.SettingsHolder;
import com.i2e1.taltenia.events.TimerStub;
import com.i2e1.taltenia.model.ShopInfo;
import com.taltenia.fragments.SelectSingleLinqFragment;
import com.i2e1.taltenia.share.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectSingleLinqActivity
        extends BaseActivity
        implements SelectSingleLinqFragment.SelectionListener
{
    private View loadingView;

    /**
     * Resolves a theme attribute to the resource it points to, returning 0 when the theme does not
     * set it, and recycles the TypedArray afterwards.
     */
    private int getThemeResourceId(int attrResId) {
        TypedArray attrs = getTheme().obtainStyledAttributes(new int[]{attrResId});
        int attributeResourceId = attrs.getResourceId(0, 0);
        attrs.recycle();
        return attributeResourceId;
    }

    /**
     * The status bar color can only be set on Lollipop and later; false restores the theme's
     * colorPrimaryDark.
     */
    private void applyStatusBarColor(boolean transparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .setStatusBarColor(transparent ? Color.TRANSPARENT
                                                   : ContextCompat.getColor(this,
                                                                               getThemeResourceId(R.attr.colorPrimaryDark)));
        }
    }

    @Override
    public void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSelect(ShopInfo markerInfo) {
        loadingView.setVisibility(View.GONE);

        // The event is posted before finish so subscribers receive the chosen shop even when they
        // do not read the activity result.
        EventBus.getDefault().post(new SettingsHolder(markerInfo));

        Intent resultIntent = new Intent();
        resultIntent.putExtra("EXTRA_SHARED_MARKER", markerInfo);
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal","onAttachFragment : " + fragment);

        if (fragment instanceof SelectSingleLinqFragment) {
            SelectSingleLinqFragment galleryFragment = (SelectSingleLinqFragment) fragment;
            galleryFragment.setListener(this);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStatusBarColor(true);

        setContentView(R.layout.activity_select_single_linq);

        loadingView = findViewById(R.id.view_progress);

        // EventBus refuses to register an object that has no @Subscribe methods; the two TimerStub
        // handlers below give it some.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        // Unregister errors are swallowed so that super.onDestroy still runs.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(TimerStub aEvent) {
    }

    /**
     * The first handler runs on the posting thread and this one on the main thread; both do
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimerStub aEvent) {
    }
}
