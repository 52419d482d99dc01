/*
 * Hosts a TemplateGridFragment of cards under a pull-to-refresh layout and prepares three QR code
 * images for sharing. Pull-to-refresh and main-thread LimitHolder events both run refreshData,
 * which refetches cards and records a sync. On start, the sync runs only when appSession reports
 * the saved report as not fresh. The child's load callbacks drive the refresh spinner and start a
 * carousel load that announces itself with a LoadStub event. EventBus registration spans onCreate
 * to onDestroy, longer than the view, so view-touching handlers check isViewAttached.
 */
package com.taltenia.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.LimitHolder;
import com.i2e1.taltenia.events.LoadStub;
import com.i2e1.taltenia.callbacks.DismissListener;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SharedPrefsManager;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;

import java.io.File;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareFragment extends BaseFragment implements DismissListener {
    private SwipeRefreshLayout swipeRefresh;
    private NestedScrollView scrollView;
    private TemplateGridFragment contentFragment;
    /**
     * Created in onViewCreated before setupViews, which posts the start-up sync to it.
     */
    private Handler handler = null;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }
    };

    private TemplateGridFragment.CardsLoadListener contentListener = new TemplateGridFragment.CardsLoadListener() {
        @Override
        public void onLoadStart() {
            // Load callbacks can arrive after the view is gone, so the spinner is touched only
            // while the view is attached.
            if (isViewAttached()) {
                swipeRefresh.setRefreshing(true);
            }

            // The carousel response is not used here. Success only posts a LoadStub event, and
            // failure is ignored.
            WebRequestUtils.loadDailyThoughtsCarousel(new WebRequestUtils.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    EventBus.getDefault().post(new LoadStub());
                }

                @Override
                public void onFailure(String message) {
                }
            });
        }

        @Override
        public void onLoadEnd() {
            if (isViewAttached()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    private void setupViews(View rootView) {
        rootView.findViewById(R.id.dummy_fucus).requestFocus();

        scrollView = rootView.findViewById(R.id.scrollView);
        View cardContainer = rootView.findViewById(R.id.container);
        View headerContainer = rootView.findViewById(R.id.headerContainer);
        View refreshingView = rootView.findViewById(R.id.toparea);

        // SwipeRefresh
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(refreshListener);

        // The load listener is set before the commit, so the child's first load already drives the
        // spinner.
        contentFragment = new TemplateGridFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_UI_TYPE", 2);
        contentFragment.setArguments(args);
        contentFragment.setLoadListener(contentListener);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container, contentFragment);
        transaction.commit();

        // sync on start only if the saved report is not fresh
        handler.postDelayed(() -> refreshOnStart(), 100);
    }

    /**
     * Each board card type is reloaded only when preferences mark it as not fresh.
     */
    private void generateQrCodes() {
        // refresh share cards that are not fresh
        String shareCardType = ActionType.SHARE_ONBOARDING.getValue();
        if (!AppController.getAppPreferences().isBoardCardTypeFresh(shareCardType)) {
            WebRequestUtils.loadOnboardingCarousel(AppController.getAppPreferences().getSelectedLanguage(), null);
        }

        shareCardType = ActionType.SHARE_GREETINGS_LIST.getValue();
        if (!AppController.getAppPreferences().isBoardCardTypeFresh(shareCardType)) {
            WebRequestUtils.loadBoardCardsByType(shareCardType, null);
        }

        SharedPrefsManager appConfig = AppController.getAppConfig();
        long now = System.currentTimeMillis();

        // Each QR file is regenerated when it is missing or its stored timestamp differs from now
        // by at least 3600000 ms. For example, a timestamp 30 minutes old keeps the file, while
        // one 61 minutes old rewrites it and stores now. Math.abs makes a future timestamp count
        // too, and the default 0 always forces regeneration.
        long time1 = appConfig.getLong("DEFAULT_STORE", "qr_image", 0L);
        long time2 = appConfig.getLong("DEFAULT_STORE", "qr_map_image", 0L);
        long time3 = appConfig.getLong("DEFAULT_STORE", "qr_pay_image", 0L);

        // All three images encode this base string, the map and payment ones with "#map" or
        // "#payment" appended, each at 160 by 160.
        String content = "share.example/" + AppController.getAppPreferences().getPhoneNumber();

        File file;
        file = new File(AppUtils.getRawImagesDir(), "qr_image.jpg");
        if (!file.exists() || Math.abs(time1 - now) >= 3600000L) {
            AppController.getMediaRepository().saveQrImage(content, file, 160, 160);
            appConfig.putLong("DEFAULT_STORE", "qr_image", now);
        }

        // map qr code
        String contentMapQr = content + "#map";
        file = new File(AppUtils.getRawImagesDir(), "qr_map_image.jpg");
        if (!file.exists() || Math.abs(time2 - now) >= 3600000L) {
            AppController.getMediaRepository().saveQrImage(contentMapQr, file, 160, 160);
            appConfig.putLong("DEFAULT_STORE", "qr_map_image", now);
        }

        // payment qr code
        String contentPayQr = content + "#payment";
        file = new File(AppUtils.getRawImagesDir(), "qr_pay_image.jpg");
        if (!file.exists() || Math.abs(time3 - now) >= 3600000L) {
            AppController.getMediaRepository().saveQrImage(contentPayQr, file, 160, 160);
            appConfig.putLong("DEFAULT_STORE", "qr_pay_image", now);
        }

    }

    private void refreshOnStart() {
        syncIfNeeded();
    }

    /**
     * Unlike syncIfNeeded, this records a sync every time, regardless of freshness.
     */
    private void refreshData() {
        if (contentFragment != null) {
            contentFragment.fetchCards();
        }
        recordSync();
    }


    private void recordSync() {
        // The language is captured before the request, so the stored report info pairs the success
        // time with the language in use when the request started.
        String lang = appSession.getSelectedLanguage();

        WebRequestUtils.startTrackingV2(new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ShareFragment.this.appSession.setReportSavedInfo(Calendar.getInstance().getTimeInMillis(), lang);
            }

            @Override
            public void onFailure(String errorMessage) {
                // do nothing
            }
        });
    }

    /**
     * Runs from the handler post made 100 ms after setupViews.
     */
    private synchronized void syncIfNeeded() {
        if (!appSession.isReportFresh()) {
            recordSync();
        }
    }

    @Override
    public void onDismiss() {
        // Scrolls back to the top, but only while the view exists.
        if (scrollView != null && isViewAttached()) {
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        Logger.log("fatal", "onAttachFragment : " + childFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // Registered for the whole fragment lifetime and unregistered in onDestroy before super.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_share_android, container, false);
        return view;
    }

    /**
     * Both subscriber methods receive each LimitHolder. This posting-thread one does nothing, and
     * the main-thread one does the refresh.
     */
    @Subscribe
    public void onEvent(LimitHolder stub) {
        // empty body to avoid any action
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LimitHolder stub) {
        if (isViewAttached()) {
            refreshData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewModelProvider vp = new ViewModelProvider(this);
        EventLoggerViewModel vm = vp.get(EventLoggerViewModel.class);

        // Must exist before setupViews posts to it.
        handler = new Handler();
        setupViews(view);
        generateQrCodes();
    }
}
