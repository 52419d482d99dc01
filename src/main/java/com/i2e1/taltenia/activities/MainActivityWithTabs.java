/*
 * Main two-tab screen, shown only to a logged-in user whose setup is complete and whose listing
 * count from TabCountViewModel is positive. onCreate only wires the view models and observers. The
 * layout, EventBus registration and views are built later, by the listing-count observer on its
 * first accepted emission, so several observers and handlers must cope with views that do not
 * exist yet. The selected tab index lives in TabCountViewModel and is read back by the search,
 * more-menu, empty-state and tab-icon code. The tabs are surrounded by a double-press back exit, a
 * flexible in-app update flow, a delayed auto-reply reminder, call-log refreshes and several share
 * entry points.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.NameHolder;
import com.i2e1.taltenia.events.MenuStub;
import com.i2e1.taltenia.events.ReplyStub;
import com.i2e1.taltenia.events.DialogStub;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.message.ChatRow;
import com.taltenia.fragments.CustomerListFragment;
import com.taltenia.fragments.ShareFragment;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.CallLogViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.UserDataViewModel;
import com.i2e1.taltenia.viewmodel.TabCountViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.callbacks.DismissListener;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.widget.OverScrollViewPager;
import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityWithTabs extends BaseActivity {

    /**
     * Time of the previous back press, compared in onBackPressed to decide whether this press is
     * the second one within two seconds.
     */
    private Calendar lastBackPressTime;
    private ImageView searchButton;
    private ImageView moreButton;
    private TabLayout tabLayout;
    private TextView badgeView;
    /**
     * Holds the two tab fragments. It is created in initViews, so it is null until the
     * listing-count observer has built the screen.
     */
    private TabsPagerAdapter pagerAdapter;
    private OverScrollViewPager viewPager;
    private View sendLayout;
    /**
     * Assigned only when checkForAppUpdate runs, which is why onDestroy checks it for null: the
     * activity can be finished before the screen is ever built.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Empty-state view. It is visible only while tab 0 is selected and the user list has zero
     * entries.
     */
    private View emptyView;
    /**
     * Created in onCreate only for a logged-in user. It posts the auto-reply prompt, and onDestroy
     * removes that prompt from it.
     */
    private Handler handler;


    /**
     * Source of the selected tab index, the first-tab badge count and the listing-count stream
     * that gates this whole screen.
     */
    private TabCountViewModel tabViewModel;
    private CallLogViewModel callLogViewModel;
    private UserDataViewModel userViewModel;     //Only for showing empty state on board
    private EventLoggerViewModel eventTracker;
    private ListingViewModel configViewModel;

    /**
     * Becomes true once initializeMainScreen runs and false in onDestroy. It is public and static,
     * so it can be read without a reference to this activity.
     */
    public static boolean isVisible = false;

    /**
     * Both flags start true and are overwritten by refreshSessionState on each listing-count
     * emission, before the redirect check reads them.
     */
    boolean hasAccount = true;
    boolean hasCompletedSetup = true;

    /**
     * Gates the whole screen. If there is no login, setup is not complete, or the count is zero or
     * negative, the task is cleared and restarted at the splash screen. Otherwise, on the first
     * emission only, the layout is inflated, EventBus is registered, and the views are built.
     */
    private Observer<Integer> locationCountObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer count) {
            Logger.logFatal("Admin location count " + count);

            // Refreshing first makes the check below see current preferences rather than values
            // from an earlier emission. This call also triggers the config, category and profile
            // loads.
            refreshSessionState();

            if (!hasAccount || !hasCompletedSetup || count <= 0) {

                // Reached for example with a valid login but a count of 0. Clearing the task
                // removes this screen and anything beneath it, so back cannot return here from the
                // splash screen.
                Intent redirectIntent = new Intent(MainActivityWithTabs.this, SplashActivityNew.class);
                redirectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(redirectIntent);
                finish();
            } else if (hasAccount && hasCompletedSetup
                    && !EventBus.getDefault().isRegistered(MainActivityWithTabs.this)) {
                // The EventBus registration check works as a run-once guard: later positive counts
                // only refresh session state and do not inflate the layout again. Extras are
                // handled before initializeMainScreen because selectDefaultTab inside it clears
                // them.
                setContentView(R.layout.activity_main_with_tabs);

                EventBus.getDefault().register(MainActivityWithTabs.this);
                handleIntentExtras(getIntent());
                initializeMainScreen();
            }
        }
    };

    private Observer<Shop> configObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop stub) {
        }
    };

    private InstallStateUpdatedListener installStateListener = state -> onInstallStateChanged(state);

    /**
     * Attached in initializeMainScreen, after emptyView exists. Tab 0 with an empty list shows the
     * empty view; any non-empty list, or tab 1, hides it.
     */
    private Observer<ArrayList<ChatRow>> userListObserver = new Observer<ArrayList<ChatRow>>() {
        @Override
        public void onChanged(ArrayList<ChatRow> userList) {
            Logger.logFatal("MQTTViewModel userListObserver onChanged : " + userList.size());
            if (tabViewModel.getTabIndex() == 0) {
                emptyView.setVisibility(userList.size() == 0 ? View.VISIBLE : View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Hindi is the positive button and English the negative one. Each handler switches language
     * only when the chosen code differs from the current setting's code. The window is resized
     * after show() so the full-width override is applied to the dialog's window.
     */
    private void showLanguageDialog() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(getString(R.string.choose_language));
        alertDialogBuilder.setPositiveButton(getString(R.string.hindi),
                (arg0, arg1) -> {

                    setLanguageHindi(arg0, arg1);

                });


        alertDialogBuilder.setNegativeButton(getString(R.string.english), (dialog, id) -> setLanguageEnglish(dialog, id));

        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();

        try {
            alertDialog.show();
        } catch (Exception e) {
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Asks the Play Core manager for update info asynchronously, and only a successful result
     * reaches onAppUpdateInfo. The manager is kept in a field so that completeUpdate and onDestroy
     * use the same instance that had the listener registered.
     */
    private void checkForAppUpdate() {
        // Creates instance of the manager.

        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Requests the current update info from the store.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onAppUpdateInfo(appUpdateInfo));


    }

    /**
     * Each extra must be present and also true. The notification share is checked first, so when
     * both extras are set only that one runs. A null intent does nothing.
     */
    private void handleIntentExtras(Intent intent) {

        if (intent != null) {
            if (intent.hasExtra("EXTRA_SHOULD_SHARE")
                    && intent.getBooleanExtra("EXTRA_SHOULD_SHARE", false)) {
                // The card name can be null here; launchShareFlow then falls through to its
                // generic branch.
                launchShareFlow("ORIGIN_NOTIFICATION", intent.getStringExtra("EXTRA_SHARE_CARD_NAME"));
            } else if (intent.hasExtra("EXTRA_SHARE_APP_ONBOARDING")
                    && intent.getBooleanExtra("EXTRA_SHARE_APP_ONBOARDING", false)) {
                launchShareFlow("AppOnBoarding", "basic");
            }

        }

    }


    /**
     * Views are initialised first because selectDefaultTab and the user-list observer both touch
     * the pager and the empty view.
     */
    private void initializeMainScreen() {
        isVisible = true;

        initViews();

        // The pending flag is consumed here, so only the first board load after login logs
        // "AppOnBoarding" and every later one logs "Board".
        if (DeviceLocale.isPostLoginOnboardingPending()) {
            DeviceLocale.setPostLoginOnboardingPending(false);
            eventTracker.logEventIfValid("board_load", "AppOnBoarding", null);
        } else {
            eventTracker.logEventIfValid("board_load", "Board", null);
        }

        // 0 is only the fallback; an EXTRA_DEFAULT_TAB value in the launch intent takes
        // precedence.
        selectDefaultTab(0);
        refreshCallLogs(this);
        checkForAppUpdate();
        AppController.getInstance().registerXiaomiPush(this);

        // The prompt runs 200 ms after setup. onDestroy removes it so it cannot fire on a
        // destroyed activity.
        handler.postDelayed(autoReplyPromptRunnable, 200);

        userViewModel.getUsersInsights().observe(this, userListObserver);
    }

    /**
     * Reads the stored flag: only value 1 leads to the prompt. Value 2 is written once the user
     * answers either way, or when auto-reply is already active, which stops the prompt from
     * appearing again. Value 0, the default, does nothing.
     */
    private Runnable autoReplyPromptRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppController.getAppConfig().getInt("DEFAULT_STORE", "wasAutoReplyEnabled", 0) == 1) {
                if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
                    DialogHelper.showConfirmDialog(MainActivityWithTabs.this,
                            view -> onReEnableConfirmed(view),
                            view -> AppController.getAppConfig().putInt("DEFAULT_STORE",
                                    "wasAutoReplyEnabled", 2));

                    eventTracker.logEventIfValid("ar_popup", "ARSuggestion_ReEnable", null);
                } else {
                    AppController.getAppConfig().putInt("DEFAULT_STORE", "wasAutoReplyEnabled", 2);
                }
            }
        }

        // Opens the auto-reply screen and marks the prompt as answered, so it is not shown again
        // on the next launch.
        private void onReEnableConfirmed(View v) {
            openAutoReplySettings();
            AppController.getAppConfig().putInt("DEFAULT_STORE", "wasAutoReplyEnabled", 2);
        }
    };

    /**
     * Uses an empty listing name when the listing view model has no value yet, so the share event
     * is still logged.
     */
    private void trackBoardEvent(String action) {
        String listingName = configViewModel.getListingValue() != null ? configViewModel.getListingValue().getBusiness().getName() : "";
        eventTracker.logShareOptions("Board", listingName, action);
    }

    /**
     * Reads the login and setup flags that locationCountObserver checks right after this returns.
     */
    private void refreshSessionState() {

        hasAccount = AppController.getAppPreferences().isLoggedIn();
        hasCompletedSetup = AppPreferences.getInstance(this).isSharedMarkerFresh();

        runPeriodicChecks();
    }

    /**
     * Each load is requested only when its data is missing. Config loading is passed null, so
     * nothing waits here for its result.
     */
    private void runPeriodicChecks() {
        if (!AppController.getBrandPrefs().isConfigLoaded()) {
            WebRequestUtils.loadConfig(null);
        }

        if (!AppController.getAppPreferences().areCategoriesLoaded()) {
            WebRequestUtils.loadCategories();
        }

        //Update profile fields if more than 4 hrs have been elapsed
        if (AppPreferences.getInstance(AppController.getInstance()).getUserDetailsUpdatedTime() + 14400000L < System.currentTimeMillis()) {
            // 14400000 ms is 4 × 60 × 60 × 1000. For example, details updated at 08:00 are
            // refreshed by the first check after 12:00. Shortcuts are removed before the profile
            // update is requested.
            AppController.getShortcutManagerHelper().removeAllShortcuts();
            WebRequestUtils.updateUserProfile(this);
        }

    }

    /**
     * 192 is the request code that onAppUpdateInfo passes to startUpdateFlowForResult. Its result
     * is only logged here; download progress is followed by installStateListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Logger.log("fatal", "main requestCode : " + requestCode + " resultCode : " + resultCode);

        switch (requestCode) {
            case 192: {
                Log.d("fatal", "Update flow Result code : " + resultCode);
            }
        }
    }

    /**
     * The snackbar is indefinite, so it stays until its RESTART action calls completeUpdate. It
     * anchors to layout_container, which exists only after the count observer has set the content
     * view.
     */
    private void showUpdateDownloadedSnackbar() {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.layout_container), HtmlCompat.fromHtml("<font color=" + "\"#ffffff\"" + "> An update has just been downloaded.</font>", HtmlCompat.FROM_HTML_MODE_COMPACT),
                Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction("RESTART", view -> completeUpdate(view));
        snackbar.setActionTextColor(getResources().getColor(R.color.colorWhite));
        snackbar.show();
    }

    /**
     * getItem returns the instance stored in the adapter list rather than creating one. Only
     * fragments implementing DismissListener react. This is called when the current tab is tapped
     * again.
     */
    private void refreshTabFragment(int tabPosition) {
        Fragment fragment = pagerAdapter.getItem(tabPosition);
        if (fragment instanceof DismissListener) {
            DismissListener listener = (DismissListener) fragment;
            listener.onDismiss();
        }
    }

    /**
     * Static, so it can build shortcut intents without an activity instance. The main intent
     * carries EXTRA_DEFAULT_TAB 0, which selectDefaultTab reads on a cold start and onNewIntent
     * reads on a warm one.
     */
    public static Intent[] createShortcutIntents(Context context) {

        Intent mainFrameIntent = new Intent(context, MainActivityWithTabs.class);
        mainFrameIntent.setAction(Intent.ACTION_VIEW);
        mainFrameIntent.putExtra("EXTRA_DEFAULT_TAB", 0);

        //need to set FLAGs to override the home screen ^back button from returning to the same activity in the same task
        mainFrameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // The sharing screen is addressed by its class-name string and a custom action, and its
        // origin is marked as an app shortcut.
        Intent sharingIntent = new Intent();
        sharingIntent.setClassName(context, "com.i2e1.taltenia.activities.LinqSharingActivity");
        sharingIntent.setAction("com.i2e1.linq.shareLinqAction");
        sharingIntent.putExtra("EXTRA_ORIGIN", "ORIGIN_APP_SHORTCUT");

        return new Intent[]{mainFrameIntent, sharingIntent};
    }

    /**
     * Without READ_CALL_LOG permission nothing is fetched. The window runs from the later of the
     * last sync time and today's midnight up to now. For example, a sync at 09:00 today and a call
     * at 14:00 fetch 09:00–14:00, while a last sync at 22:00 yesterday fetches from 00:00 today.
     */
    public void refreshCallLogs(Context c) {
        if (!PermissionChecker.hasPermission(c, Manifest.permission.READ_CALL_LOG)) {
            return;
        }

        Calendar requestedDate = Calendar.getInstance();
        long endTimestamp = requestedDate.getTimeInMillis();
        // Hours, minutes and seconds are zeroed after endTimestamp has been read, so the same
        // Calendar gives both "now" and the start of today.
        requestedDate.set(Calendar.HOUR_OF_DAY, 0);
        requestedDate.set(Calendar.MINUTE, 0);
        requestedDate.set(Calendar.SECOND, 0);

        long todayStartTimestamp = requestedDate.getTimeInMillis();
        long lastSyncTimestamp = DeviceLocale.getLastCallLogSyncTime();

        long startTimestamp = lastSyncTimestamp > todayStartTimestamp ? lastSyncTimestamp : todayStartTimestamp;
        callLogViewModel.fetchCallLogs(new Pair<>(startTimestamp, endTimestamp));
    }


    /**
     * Only the first tab shows a count; every other position returns 0, which hides its badge.
     */
    private int getTabBadgeCount(int position) {
        return position == 0 ? tabViewModel.getBadgeCountValue() : 0;
    }

    /**
     * The intent extra wins over the parameter. All extras are then replaced with an empty bundle,
     * so neither the tab extra nor the share flags are acted on again by a later read of
     * getIntent().
     */
    private void selectDefaultTab(int defaultTabIndex) {
        if (getIntent() != null && getIntent().hasExtra("EXTRA_DEFAULT_TAB")) {
            defaultTabIndex = getIntent().getIntExtra("EXTRA_DEFAULT_TAB", defaultTabIndex);
        }

        // Guards calls made before initViews has assigned the pager.
        if (viewPager != null) {
            viewPager.setCurrentItem(defaultTabIndex);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            getIntent().replaceExtras(new Bundle());
        }

    }

    /**
     * The badge starts hidden until unreadCountObserver reports a positive count.
     */
    private void initViews() {

        moreButton = (ImageView) findViewById(R.id.iv_more);
        searchButton = (ImageView) findViewById(R.id.iv_search);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        badgeView = (TextView) findViewById(R.id.badge_txt_android);
        badgeView.setVisibility(View.INVISIBLE);

        viewPager = (OverScrollViewPager) findViewById(R.id.pager);
        sendLayout = findViewById(R.id.layout_send);
        emptyView = findViewById(R.id.textview_nouser_mainhome);


        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        // Order matters: index 0 is the customer list and index 1 is share, and the tab-index
        // checks throughout this class rely on that.
        pagerAdapter.addFragment(new CustomerListFragment(), getString(R.string.customers));
        pagerAdapter.addFragment(new ShareFragment(), getString(R.string.share));


        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        // Behaves the same as the recent-calls button: it opens the share screen on UI 0 with a
        // slide transition and logs the same two events.
        viewPager.setOnSwipeOutListener(new OverScrollViewPager.SwipeOutListener() {

            @Override
            public void onSwipeOut() {
                Intent intent = new Intent(MainActivityWithTabs.this, ShareActivityNew.class);
                intent.putExtra("EXTRA_SELECTED_UI", 0);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                eventTracker.logMainTabChanged("RecentCalls");
                trackBoardEvent("RecentCall");
            }
        });


        searchButton.setOnClickListener(v -> onSearchClicked(v));

        moreButton.setOnClickListener(v -> onMoreClicked(v));

        findViewById(R.id.fab_add).setOnClickListener(view -> onFloatButtonClicked(view));

        emptyView.setOnClickListener(view -> onEmptyViewClicked(view));

        findViewById(R.id.fab_recent_call).setOnClickListener(view -> onRecentCallsClicked(view));
    }

    /**
     * The index is stored before anything else because refreshTabIcons and the visibility branches
     * read it back from the view model.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            Logger.logFatal("onTabSelected : " + tab.getPosition());
            tabViewModel.setTabIndex(tab.getPosition());
            refreshTabIcons();


            if (tabViewModel.getTabIndex() == 0) {
                eventTracker.logMainTabChanged("Send");
                sendLayout.setVisibility(View.VISIBLE);
                // No list has been emitted yet, so the value is null and the empty view is hidden
                // instead of being shown for a list that has not loaded.
                if (userViewModel.getUsersInsights().getValue() != null) {
                    emptyView.setVisibility(userViewModel.getUsersInsights().getValue().size() == 0 ? View.VISIBLE : View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

            } else if (tabViewModel.getTabIndex() == 1) {
                eventTracker.logMainTabChanged("Grow");
                sendLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            refreshUi();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            Logger.logFatal("onTabUnselected : " + tab.getPosition());
        }

        // A tap on the already selected tab asks that fragment to refresh itself through
        // refreshTabFragment.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Logger.logFatal("onTabReselected : " + tab.getPosition());
            refreshTabFragment(tab.getPosition());
        }
    };

    /**
     * The params map and the JSON extras carry the same linq_id and brand name. The LocationRecord
     * is used as the post's media, with the event category stored in its address field. There are
     * three branches. For example, the onboarding call ("AppOnBoarding", "basic") takes the first.
     * A notification with card "x" takes the second. A notification with a null or empty card
     * takes the third, the generic widget with ALL_TYPE audience and an empty thumbnail.
     */
    private void launchShareFlow(String onboardingEventCategory, String shareCard) {

        HashMap<String, String> qrAttrsShareOnboardApp = new HashMap<>();
        qrAttrsShareOnboardApp.put("linq_id", "-2");
        qrAttrsShareOnboardApp.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());

        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(onboardingEventCategory);
        locationRecord.setCity("share");
        locationRecord.setCountry("share");

        JSONObject extraParameters = new JSONObject();
        try {
            extraParameters.put("linq_id", "-2");
            extraParameters.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        locationRecord.setExtrasJson(extraParameters.toString());
        if ("AppOnBoarding".equals(onboardingEventCategory)) {

            // Same as the card branch below, except that this post also sets linkText and enabled
            // = false.
            MediaPost mediaPost = new MediaPost();
            mediaPost.postId = -2L;
            mediaPost.description = "";
            mediaPost.mediaUri = null;
            mediaPost.extras = null;
            mediaPost.thumbnail = shareCard;
            mediaPost.audience = MediaPost.PostAudience.DIRECT;
            mediaPost.type = MediaPost.PostType.OTHER;
            mediaPost.params = qrAttrsShareOnboardApp;
            mediaPost.media = locationRecord;
            mediaPost.location = null;
            mediaPost.linkText = "5550100100";
            mediaPost.enabled = false;

            AppUtils.openMultiShare(this, mediaPost);
        } else if (!TextUtils.isEmpty(shareCard)) {
            MediaPost mediaPost = new MediaPost();
            mediaPost.postId = -2L;
            mediaPost.description = "";
            mediaPost.mediaUri = null;
            mediaPost.extras = null;
            mediaPost.thumbnail = shareCard;
            mediaPost.audience = MediaPost.PostAudience.DIRECT;
            mediaPost.type = MediaPost.PostType.OTHER;
            mediaPost.params = qrAttrsShareOnboardApp;
            mediaPost.media = locationRecord;
            mediaPost.location = null;

            AppUtils.openMultiShare(this, mediaPost);
        } else {
            //Open share widget
            MediaPost postItem = new MediaPost();
            postItem.postId = -2L;
            postItem.description = "";
            postItem.mediaUri = null;
            postItem.extras = null;
            postItem.thumbnail = "";
            postItem.audience = MediaPost.PostAudience.ALL_TYPE;
            postItem.type = MediaPost.PostType.OTHER;
            postItem.params = qrAttrsShareOnboardApp;
            postItem.media = locationRecord;
            postItem.location = null;
            AppUtils.openMultiShare(this, postItem);
        }

    }

    /**
     * Every tab gets a freshly inflated view on each call. Clearing with null first detaches the
     * previous custom view before the new one is set. The selected tab is orange and the others
     * are gray.
     */
    private void refreshTabIcons() {

        for (int i = 0; i < tabLayout.getTabCount(); i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(null);
                tab.setCustomView(i == tabViewModel.getTabIndex() ? pagerAdapter.getSelectedTabView(i) : pagerAdapter.getUnselectedTabView(i));
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Logger.logFatal("onPageSelected : " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Observed from onCreate, so it can fire before initViews. The null check skips that case, and
     * rebuilding the icons picks up the new count through getTabBadgeCount.
     */
    private Observer<Integer> tabBadgeObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer badgeCount) {

            if (tabLayout != null) {
                refreshTabIcons();
            }
        }
    };

    private void refreshUi() {

    }

    /**
     * Menu for tab 0. Each item performs its action and then dismisses the dialog; tapping the
     * shadow view only dismisses it. measuredHeight is used as the top margin of the divider line.
     */
    private void showChatMenu(int measuredHeight) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MoreInfoMenu);
        View popupView = getLayoutInflater().inflate(R.layout.layout_manu_chat, null);
        alertDialogBuilder.setView(popupView);
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();


        popupView.findViewById(R.id.textview_menu_retrieveregister).setOnClickListener(view -> onManageItemClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_changelang).setOnClickListener(view -> onLanguageMenuClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_report).setOnClickListener(view -> onReportViewsClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_share).setOnClickListener(view -> onGrowShareClicked(alertDialog, view));
        popupView.findViewById(R.id.view_chat_shaddow).setOnClickListener(view -> alertDialog.dismiss());

        View grayLine = popupView.findViewById(R.id.view_menu_linedivision_botton);

        // place the menu just below the more button
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) grayLine.getLayoutParams();
        // For example, with the value 72 from onMoreClicked, the divider starts 72 px from the top
        // of the dialog content.
        params.topMargin = measuredHeight;
        grayLine.setLayoutParams(params);

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Both dimensions fill the screen here, unlike the language dialog, which wraps its
        // height.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

    }


    /**
     * Observed from onCreate, so badgeView may still be null. A positive count shows the number. A
     * zero or negative count hides the badge and records the current time as the last counter-icon
     * click time.
     */
    private Observer<Integer> unreadCountObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer count) {
            if (count > 0) {
                if (badgeView != null) {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setText(String.valueOf(count));
                }
            } else {
                if (badgeView != null) {
                    badgeView.setVisibility(View.INVISIBLE);
                }
                AppPreferences.getInstance(AppController.getInstance()).setLastCounterIconClickedTime(Calendar.getInstance().getTimeInMillis());
            }
        }
    };

    /**
     * Menu for tab 1, with six actions plus the dismissing shadow. It is positioned and sized the
     * same way as the chat menu.
     */
    private void showGrowMenu(int measuredHeight) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MoreInfoMenu);
        View popupView = getLayoutInflater().inflate(R.layout.layout_menu_grow, null);
        alertDialogBuilder.setView(popupView);
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = alertDialogBuilder.create();


        popupView.findViewById(R.id.textview_menu_subscription_grow).setOnClickListener(view -> onSubscriptionClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_retrieveregister).setOnClickListener(view -> onManageOptionsClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_taltenia_grow).setOnClickListener(view -> onTalteNiaClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_autoreply_grow).setOnClickListener(view -> onAutoReplyClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_changelang).setOnClickListener(view -> onLanguageOptionClicked(alertDialog, view));
        popupView.findViewById(R.id.textview_menu_sharetofriends_grow).setOnClickListener(view -> onShareClicked(alertDialog, view));
        popupView.findViewById(R.id.view_chat_shaddow).setOnClickListener(view -> alertDialog.dismiss());

        View grayLine = popupView.findViewById(R.id.view_menu_linedivision_botton);

        // place the menu just below the more button
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) grayLine.getLayoutParams();
        params.topMargin = measuredHeight;
        grayLine.setLayoutParams(params);

        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

    }


    private void onAutoReplyClicked(AlertDialog alertDialog, View view) {
        openAutoReplySettings();
        alertDialog.dismiss();
    }

    /**
     * Shared by the grow menu and the auto-reply prompt. An active auto-reply opens its
     * configuration screen; otherwise the setup dialog activity opens with dialog type 1.
     */
    private void openAutoReplySettings() {
        if (SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            startActivity(new Intent(this, SmartReplyConfigActivity.class));
        } else {
            Intent dialogIntent = new Intent(this, SetUpAutoReplyDialogActivity.class);
            dialogIntent.putExtra("EXTRA_DIALOG_TYPE", 1);
            startActivity(dialogIntent);
        }
    }

    private void onLanguageOptionClicked(AlertDialog alertDialog, View view) {
        showLanguageDialog();
        alertDialog.dismiss();
    }

    private void onShareClicked(AlertDialog alertDialog, View view) {
        Intent shareLinkActivity = new Intent(MainActivityWithTabs.this, ShareActivityNew.class);
        startActivity(shareLinkActivity);
        alertDialog.dismiss();
    }

    private void onSubscriptionClicked(AlertDialog alertDialog, View view) {
        Intent subscriptionActivity = new Intent(MainActivityWithTabs.this, SubscriptionPlanActivity.class);
        startActivity(subscriptionActivity);
        alertDialog.dismiss();
    }


    private void onManageOptionsClicked(AlertDialog alertDialog, View view) {
        Intent manageOptionsActivity = new Intent(MainActivityWithTabs.this, ManageOptionsActivity.class);
        startActivity(manageOptionsActivity);
        alertDialog.dismiss();
    }

    /**
     * The language changes only when the current setting's code is not already "en". GhostActivity
     * is then started with the SELECT_TAB_ON_MAIN code as a string and tab_name "manage". Clearing
     * the task drops every screen built in the old language.
     */
    private void setLanguageEnglish(DialogInterface dialog, int id) {

        LanguageSetting currentLang = new LanguageSetting();
        if (!"en".equals(currentLang.languageCode)) {
            currentLang.languageCode = "en";
            LocaleHelper.changeLanguage(AppController.getInstance(), currentLang, "More", "App");

            Intent updateIntent = new Intent(MainActivityWithTabs.this, GhostActivity.class);
            updateIntent.putExtra(NotificationHelper.TYPE_EXTRA, FeatureAction.SELECT_TAB_ON_MAIN.getCode() + "");
            updateIntent.putExtra("tab_name", "manage");
            startActivity(updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    /**
     * Same flow as setLanguageEnglish, but with the code "hi".
     */
    private void setLanguageHindi(DialogInterface arg0, int arg1) {

        LanguageSetting currentLang = new LanguageSetting();
        if (!"hi".equals(currentLang.languageCode)) {
            currentLang.languageCode = "hi";
            LocaleHelper.changeLanguage(AppController.getInstance(), currentLang, "More", "App");

            Intent updateIntent = new Intent(MainActivityWithTabs.this, GhostActivity.class);
            updateIntent.putExtra(NotificationHelper.TYPE_EXTRA, FeatureAction.SELECT_TAB_ON_MAIN.getCode() + "");
            updateIntent.putExtra("tab_name", "manage");
            startActivity(updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }


    /**
     * Receives install-state updates after onAppUpdateInfo registers the listener. Only the
     * DOWNLOADED state leads to an action; every other state is just logged.
     */
    private void onInstallStateChanged(InstallState installState) {

        Log.d("fatal", "Update state: " + installState);
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification
            // and request user confirmation to restart the app.
            showUpdateDownloadedSnackbar();
        }
    }

    /**
     * Installs the downloaded update through the same manager instance that started the flow.
     */
    private void completeUpdate(View view) {
        appUpdateManager.completeUpdate();
    }

    /**
     * An update already downloaded, for example in an earlier session, gets the restart snackbar
     * straight away. Otherwise an available update starts the flexible flow with request code 192,
     * and the listener is registered afterwards to catch DOWNLOADED. A SendIntentException is only
     * printed.
     */
    private void onAppUpdateInfo(AppUpdateInfo appUpdateInfo) {

        try {

            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // After the update is downloaded, show a notification
                // and request user confirmation to restart the app.
                showUpdateDownloadedSnackbar();
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 192);
                appUpdateManager.registerListener(installStateListener);
            }

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same navigation and event as the floating add button: the share screen opens on UI 1 with
     * origin "Board".
     */
    private void onEmptyViewClicked(View view) {

        Intent intent = new Intent(MainActivityWithTabs.this, ShareActivityNew.class);
        intent.putExtra("EXTRA_SELECTED_UI", 1);
        intent.putExtra("EXTRA_ORIGIN", "Board");
        startActivity(intent);
        trackBoardEvent("FloatButton");
    }


    /**
     * Opens the search screen for the current tab. Any index other than 0 or 1 does nothing.
     */
    private void onSearchClicked(View view) {
        if (tabViewModel.getTabIndex() == 0) {
            Intent chatSearchIntent = new Intent(this, CustomerSearchActivity.class);
            startActivity(chatSearchIntent);

        } else if (tabViewModel.getTabIndex() == 1) {
            Intent magicBoxSearchIntent = new Intent(this, MagicBoxSearchActivity.class);
            startActivity(magicBoxSearchIntent);
        }
    }

    /**
     * The offset is the button's top on screen minus its height. For example, a top of 120 px and
     * a height of 48 px give 72, which the menu uses as the divider's top margin.
     */
    private void onMoreClicked(View moreButtonVIew) {

        int[] topLocation = new int[2];
        moreButton.getLocationOnScreen(topLocation);

        if (tabViewModel.getTabIndex() == 0) {
            showChatMenu(topLocation[1] - moreButton.getMeasuredHeight());
        } else if (tabViewModel.getTabIndex() == 1) {
            showGrowMenu(topLocation[1] - moreButton.getMeasuredHeight());
        }

    }

    private void onFloatButtonClicked(View view) {
        Intent shareIntent = new Intent(this, ShareActivityNew.class);
        shareIntent.putExtra("EXTRA_SELECTED_UI", 1);
        shareIntent.putExtra("EXTRA_ORIGIN", "Board");
        startActivity(shareIntent);
        trackBoardEvent("FloatButton");
    }

    /**
     * Opens the share screen on UI 0 with a right-to-left slide, then logs both the tab change and
     * the board action.
     */
    private void onRecentCallsClicked(View view) {
        Intent recentCallIntent = new Intent(MainActivityWithTabs.this, ShareActivityNew.class);
        recentCallIntent.putExtra("EXTRA_SELECTED_UI", 0);
        startActivity(recentCallIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        eventTracker.logMainTabChanged("RecentCalls");
        trackBoardEvent("RecentCall");
    }


    /// MENU LISTENERS FOR BOARD......

    private void onManageItemClicked(AlertDialog alertDialog, View view) {
        Intent retrieveIntent = new Intent(this, ManageOptionsActivity.class);
        startActivity(retrieveIntent);

        alertDialog.dismiss();
    }

    private void onLanguageMenuClicked(AlertDialog alertDialog, View view) {
        showLanguageDialog();
        alertDialog.dismiss();
    }

    private void onReportViewsClicked(AlertDialog alertDialog, View view) {
        Intent reportIntent = new Intent(this, ReportViewsActivity.class);
        startActivity(reportIntent);

        alertDialog.dismiss();
    }


    private void onGrowShareClicked(AlertDialog alertDialog, View view) {
        Intent shareIntent = new Intent(this, ShareActivityNew.class);
        shareIntent.putExtra("EXTRA_SELECTED_UI", 1);
        shareIntent.putExtra("EXTRA_ORIGIN", "Grow");
        startActivity(shareIntent);
        alertDialog.dismiss();
    }

    /**
     * Opens TalteNiaActivity from the grow menu and then dismisses the menu.
     */
    private void onTalteNiaClicked(AlertDialog alertDialog, View view) {
        Intent talteNiaActivity = new Intent(MainActivityWithTabs.this, TalteNiaActivity.class);
        startActivity(talteNiaActivity);
        alertDialog.dismiss();
    }

    /**
     * The reference point is now minus two seconds. For example, a first press at t=0 only shows
     * the toast; a second press at t=1.5 s is after the reference point and exits; a second press
     * at t=3 s shows the toast again.
     */
    @Override
    public void onBackPressed() {

        final Calendar today = Calendar.getInstance();
        today.add(Calendar.SECOND, -2);

        if (lastBackPressTime == null || !lastBackPressTime.after(today)) {
            AppUtils.showToast(this, getString(R.string.msg_back_pressed));
        } else {

            // On API 21+ the task root finishes with finishAfterTransition; otherwise the default
            // back handling runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isTaskRoot()) {
                finishAfterTransition();
            } else {
                super.onBackPressed();
            }
        }
        // Updated on every press, so each toast restarts the two-second window.
        lastBackPressTime = Calendar.getInstance();
    }


    /**
     * A user who is not logged in only gets finish(). handler, appUpdateManager and the views then
     * stay null, which the null checks in onDestroy account for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!DeviceLocale.isLoggedIn()) {
            finish();
        } else {
            handler = new Handler();
            tabViewModel = new ViewModelProvider(this).get(TabCountViewModel.class);
            callLogViewModel = new ViewModelProvider(this).get(CallLogViewModel.class);
            userViewModel = new ViewModelProvider(this).get(UserDataViewModel.class);
            eventTracker = new ViewModelProvider(this).get(EventLoggerViewModel.class);
            configViewModel = new ViewModelProvider(this).get(ListingViewModel.class);


            // The listing-count observer decides between redirecting and building the screen. The
            // badge and unread observers can emit before the views exist.
            tabViewModel.observeListingCount().observe(this, locationCountObserver);
            tabViewModel.getBadgeCount().observe(this, tabBadgeObserver);
            callLogViewModel.getUnreadCount().observe(this, unreadCountObserver);
            configViewModel.getListing().observe(this, configObserver);
        }


    }

    /**
     * Unregisters from EventBus, detaches the update listener and cancels a pending auto-reply
     * prompt, then clears isVisible after the superclass call.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (appUpdateManager != null)
            appUpdateManager.unregisterListener(installStateListener);

        if (handler != null) {
            handler.removeCallbacks(autoReplyPromptRunnable);
        }

        super.onDestroy();
        isVisible = false;
    }


    /**
     * Keeps its fragments and titles in two parallel lists filled by addFragment, so index i of
     * each list belongs to the same tab.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private ArrayList<String> titles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the fragment on the current page reaches the resumed state;
            // the other one is held at started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Replaces any existing arguments with a bundle whose origin is "Board", so every tab
         * fragment receives the same origin.
         */
        public void addFragment(Fragment fragment, String title) {
            Bundle args = new Bundle();
            args.putString("origin", "Board");
            fragment.setArguments(args);
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Same as getUnselectedTabView except for the orange title. A badge count of 0 leaves the
         * badge invisible while keeping its space in the layout.
         */
        public View getSelectedTabView(int position) {

            View tabView = LayoutInflater.from(MainActivityWithTabs.this).inflate(R.layout.view_custom_tab, null);

            CustomFontTextView tabTitle = (CustomFontTextView) tabView.findViewById(R.id.textview_tabitem_tabname);
            tabTitle.setText(getPageTitle(position));
            tabTitle.setTextColor(ContextCompat.getColor(MainActivityWithTabs.this, R.color.colorOrange));

            CustomFontTextView badgeCount = (CustomFontTextView) tabView.findViewById(R.id.textview_tabitem_badgecount);
            int count = getTabBadgeCount(position);
            badgeCount.setText("" + count);
            badgeCount.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);

            return tabView;
        }

        public View getUnselectedTabView(int position) {
            View tabView = LayoutInflater.from(MainActivityWithTabs.this).inflate(R.layout.view_custom_tab, null);

            CustomFontTextView tabTitle = (CustomFontTextView) tabView.findViewById(R.id.textview_tabitem_tabname);
            tabTitle.setText(getPageTitle(position));
            tabTitle.setTextColor(ContextCompat.getColor(MainActivityWithTabs.this, R.color.colorGray));

            CustomFontTextView badgeCount = (CustomFontTextView) tabView.findViewById(R.id.textview_tabitem_badgecount);
            int count = getTabBadgeCount(position);
            badgeCount.setText("" + count);
            badgeCount.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);

            return tabView;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * A position beyond the title list returns "Unknown" instead of throwing.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return titles != null && titles.size() > position ? titles.get(position) : "Unknown";
        }
    }


    /**
     * setIntent comes first so that handleIntentExtras and selectDefaultTab read the new intent
     * rather than the launch one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        handleIntentExtras(intent);

        //Reopen/selecting a tab while app is running - usually done via system shortcuts
        if (intent != null && intent.hasExtra("EXTRA_DEFAULT_TAB")) {
            // Passing the current index as the fallback keeps the current tab if the extra cannot
            // be read as an int.
            selectDefaultTab(tabViewModel.getTabIndex());
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, including returns from the auto-reply screens opened above.
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkPreconditions();
    }


    @Subscribe
    public void onEvent(NameHolder numberList) {
    }

    /**
     * Delivered on the main thread. A non-null event calls refreshUi.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameHolder numberList) {
        if (numberList != null) {
            refreshUi();
        }
    }

    @Subscribe
    public void onEvent(ReplyStub replyStatus) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReplyStub replyStatus) {
        if (replyStatus != null) {
            refreshUi();
        }
    }

    @Subscribe
    public void onEvent(DialogStub dialogStub) {
    }

    /**
     * Refreshes call logs unless the activity is already finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DialogStub dialogStub) {
        if (dialogStub != null && !isFinishing()) {
            refreshCallLogs(this);
        }
    }


    @Subscribe
    public void onEvent(MenuStub guideAction) {
    }

    /**
     * Any MenuStub event finishes this screen, whatever it contains.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuStub guideAction) {
        finish();
    }

}
