/*
 * Application subclass that builds the process-wide services and hands them out through static
 * getters. Some are set in onCreate (preferences, brand settings, shortcut helper, key store,
 * lifecycle tracker); the rest are created on first request under a class-level lock. onCreate
 * stores the instance and sets up a Handler that turns delayed messages into smart-reply or
 * daily-greeting notifications. It then registers a phone-state receiver on API 26+ and queues
 * deferred analytics and preference upkeep. It also assembles the media data-source chain (an HTTP
 * upstream behind an on-disk SimpleCache) and keeps the last known location in memory, backed by
 * preferences.
 */
package com.taltenia.application;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.activities.DailyGreetReminderTranslucentActivity;
import com.i2e1.taltenia.activities.SmartReplyTranslucentActivity;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.repository.ApiRequests;
import com.i2e1.taltenia.repository.EventTracker;
import com.i2e1.taltenia.repository.ChatRepository;
import com.i2e1.taltenia.repository.MediaRepository;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.share.KeyStoreHelper;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationChannels;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.SharedPrefsManager;
import com.i2e1.taltenia.share.ShortcutManagerHelper;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.TypefaceCache;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.receivers.PhoneCallReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.file.PermissionChecker;
import support.dex.DexInstaller;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppController extends Application {
    /**
     * Set in onCreate; until then getAppPreferences returns null, and setLastLocation,
     * getLocationOrDefault and runStartupTasks dereference it.
     */
    private static AppPreferences appPreferences;

    private static BrandPrefs brandPrefs;

    /**
     * Assigned in onCreate after the missing-splits check, so it stays null when that check
     * returns early.
     */
    private static AppController instance;

    private static ShortcutManagerHelper shortcutManagerHelper;

    private static TypefaceCache typefaceCache;

    private static ChatRepository chatRepository;

    private static AppLifecycleTracker lifecycleTracker;

    private static EventTracker eventTracker;

    private static SharedPrefsManager appConfig;

    public static KeyStoreHelper keyStoreHelper;

    private static ApiRequests apiClient;

    private static MediaRepository mediaRepository;

    private static ExecutorService threadPool;

    /**
     * In-memory copy of the user location, written by setLastLocation and filled from preferences
     * the first time getLocationOrDefault finds it null.
     */
    private static LatLng lastLocation;

    /**
     * Set in onCreate; createHttpDataSourceFactory reads whatever value it holds at call time.
     */
    protected String userAgent;
    private Cache downloadCache;
    private File downloadDir;

    /**
     * Handler message codes; the cancel methods remove messages by code, so all pending messages
     * of one kind go together.
     */
    private static int MSG_SMART_REPLY = 1001;
    private static int MSG_DAILY_GREETING = 1002;
    /**
     * Created in onCreate; showCallReminder drops calls while it is still null.
     */
    private PhoneCallHandler callReminderScheduler;
    /**
     * Built in onCreate without an explicit Looper, so it binds to the thread running onCreate,
     * the main thread for an Application; the schedule and cancel methods dereference it and fail
     * if called before then.
     */
    private Handler handler;

    private DatabaseProvider databaseProvider;

    public static AppLifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    public static SharedPrefsManager getAppConfig() {
        // Double-checked locking on the class monitor: the outer check skips locking once the
        // field is set, and the inner check stops two racing threads from both assigning it. The
        // other lazy getters below follow the same pattern.
        if (appConfig == null) {
            synchronized (AppController.class) {
                if (appConfig == null) {
                    appConfig = SharedPrefsManager.getInstance();
                }
            }
        }
        return appConfig;
    }

    public static ApiRequests getApiClient() {
        if (apiClient == null) {
            synchronized (AppController.class) {
                if (apiClient == null) {
                    apiClient = ApiRequests.getInstance();
                }
            }
        }
        return apiClient;
    }

    public static ShortcutManagerHelper getShortcutManagerHelper() {
        return shortcutManagerHelper;
    }

    public static BrandPrefs getBrandPrefs() {
        return brandPrefs;
    }

    /**
     * Created on first use and reused; its only caller is the synchronized getDownloadCache, so
     * creation happens under that lock.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(this);
        }
        return databaseProvider;
    }

    /**
     * Prefers the app-specific external files directory; getExternalFilesDir returns null when
     * shared storage is unavailable, and the internal files directory is used instead. The choice
     * is cached for the life of the process.
     */
    private File getDownloadDir() {
        if (downloadDir == null) {
            downloadDir = getExternalFilesDir(null);
            if (downloadDir == null) {
                downloadDir = getFilesDir();
            }
        }

        return downloadDir;
    }

    public static EventTracker getEventTracker() {
        if (eventTracker == null) {
            synchronized (AppController.class) {
                if (eventTracker == null) {
                    eventTracker = EventTracker.getInstance();
                }
            }
        }
        return eventTracker;
    }

    public static ExecutorService getThreadPool() {
        if (threadPool == null) {
            synchronized (AppController.class) {
                if (threadPool == null) {
                    // Pool size is the core count with a floor of four: 2 cores give 4 threads, 8
                    // cores give 8.
                    int nThreads = Runtime.getRuntime().availableProcessors();
                    Logger.logFatal("get async ExecutorService newFixedThreadPool count " + Math.max(nThreads, 4));
                    threadPool = Executors.newFixedThreadPool(Math.max(nThreads, 4));
                }
            }
        }
        return threadPool;
    }

    public static TypefaceCache getTypefaceCache() {
        if (typefaceCache == null) {
            synchronized (AppController.class) {
                if (typefaceCache == null) {
                    typefaceCache = TypefaceCache.getInstance();
                }
            }
        }
        return typefaceCache;
    }

    public static AppController getInstance() {
        return instance;
    }

    /** The application as a Context (null until onCreate() has run). */
    public static Context getAppContext() {
        return instance;
    }

    public static ChatRepository getChatRepository() {
        if (chatRepository == null) {
            synchronized (AppController.class) {
                if (chatRepository == null) {
                    chatRepository = ChatRepository.getInstance();
                }
            }
        }
        return chatRepository;
    }

    /**
     * Null input is ignored, so an earlier location survives; a non-null value updates both the
     * memory copy and preferences. The method synchronizes on the same class monitor as the lazy
     * getters.
     */
    public static synchronized void setLastLocation(LatLng chatLocation) {
        if (chatLocation != null) {
            AppController.lastLocation = chatLocation;
            getAppPreferences().setUserLocation(chatLocation);
        }
    }

    public static LatLng getDefaultLocation() {
        // These coordinates are the fallback when neither memory nor preferences hold a location.
        return getLocationOrDefault(new LatLng(28.632831573486328, 77.21945190429688));
    }

    /**
     * Lookup order is memory, then preferences (cached into memory when found), then the given
     * default. The default is never stored, so a later call checks preferences again.
     */
    public static LatLng getLocationOrDefault(LatLng defLatLng) {
        LatLng latlng = AppController.lastLocation;
        if (latlng == null) {
            latlng = getAppPreferences().getUserLocation();
            if (latlng == null) {
                return defLatLng;
            } else {
                AppController.lastLocation = latlng;
            }
        }
        return latlng;
    }

    public static AppPreferences getAppPreferences() {
        return appPreferences;
    }

    public static MediaRepository getMediaRepository() {
        if (mediaRepository == null) {
            synchronized (AppController.class) {
                if (mediaRepository == null) {
                    mediaRepository = MediaRepository.getInstance();
                }
            }
        }
        return mediaRepository;
    }

    public void scheduleSmartReplyIfNeeded(CallItem item) {
        // Schedules only when the phone is verified, brand prefs hold a positive list id, and the
        // item has a non-empty number; the notification then fires 2000 ms later through the
        // handler.
        if (getAppPreferences().isPhoneVerified() && getBrandPrefs().getListId() > 0 &&
                item != null && !TextUtils.isEmpty(item.getNumber())) {
            scheduleSmartReplyNotification(item, 2000L);
        }
    }

    public void scheduleSmartReplyNotification(CallItem smsNumberCall, long delay) {
        Logger.logFatal("scheduleSmartReplyNotification ");
        // obtainMessage binds the message to this handler; the CallItem travels in obj and is cast
        // back in handleMessage.
        Message msg = handler.obtainMessage();
        msg.what = MSG_SMART_REPLY;
        msg.obj = smsNumberCall;
        handler.sendMessageDelayed(msg, delay);
    }

    public void runStartupTasks() {
        // new Handler() binds to the calling thread's Looper, which is the main thread when called
        // from onCreate; the 200 ms delay makes the work run after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.setCrashlyticsKeys();

                AppPreferences appPreferences = getAppPreferences();
                appPreferences.setFirstStart(AppUtils.getCurrentTimestamp());
                // The stored FCM id is sent only when it is not yet marked as sent, is non-empty,
                // and the phone is verified.
                if (!appPreferences.isFcmIdUpdated() && !TextUtils.isEmpty(appPreferences.getFcmId())
                        && appPreferences.isPhoneVerified()) {
                    WebRequestUtils.updateFcmId(getInstance(), appPreferences.getFcmId());
                }

                LatLng preLatLng = appPreferences.getUserLocation();
                // A stored location with either coordinate exactly 0 does not count as set; for
                // example, (0, 77.2) leaves the flag untouched.
                if (preLatLng != null && preLatLng.longitude != 0 && preLatLng.latitude != 0) {
                    appPreferences.setLocationSetOnce(true);
                }

                // One-time back-fill of identity properties keyed on the phone number; the flag is
                // set after the push so later starts skip it.
                if (!appPreferences.isIdentityBackFilled() && appPreferences.isPhoneVerified()) {
                    HashMap<String, String> userProps = new HashMap<>();
                    String number = appPreferences.getPhoneNumber();
                    userProps.put("Mobile_number", number);
                    userProps.put("Phone", number);
                    userProps.put("Identity", number);
                    Analytics.getInstance(getInstance()).setUserProperties(userProps);
                    appPreferences.setIdentityBackFilled(true);
                }

                if (appPreferences.isPhoneVerified()) {
                    // Email is read from the device account only when none is stored and either
                    // GET_ACCOUNTS or WRITE_CONTACTS is granted; an empty result stores nothing,
                    // so the lookup is retried on the next start.
                    if (TextUtils.isEmpty(appPreferences.getEmail()) && (PermissionChecker.hasPermission(getInstance(), Manifest.permission.GET_ACCOUNTS)
                            || PermissionChecker.hasPermission(getInstance(), Manifest.permission.WRITE_CONTACTS))) {
                        String email = AppUtils.getGoogleAccountName(getInstance());
                        if (!TextUtils.isEmpty(email)) {
                            appPreferences.setEmail(email);
                        }
                    }

                    Analytics.getInstance(getInstance()).syncMerchantProfile();
                }

                // These properties are sent on every start. Some are "1"/"0" strings; others are
                // "true"/"false" from string concatenation. Permission_DOA is "true" when overlay
                // permission is not needed, and Permission_BO is "true" when battery optimisation
                // is off.
                HashMap<String, String> userProps = new HashMap<>();
                userProps.put("App_Version", "2.2.7");
                userProps.put("App_Version_Code", "436");

                userProps.put("Daily_Greeting", appPreferences.isDailyGreetingReminderSet() ? "1" : "0");

                userProps.put("Permission_DOA", "" + !AppUtils.needsOverlayPermission(getInstance()));
                userProps.put("Permission_BO", "" + !AppUtils.isBatteryOptimized(getInstance()));

                userProps.put("os", "" + Build.VERSION.SDK_INT);
                userProps.put("App_language", new LanguageSetting(getInstance()).languageCode);

                SmartAlertPrefs smapp = SmartAlertPrefs.getInstance(getInstance());
                // AR_Banner reports the banner-shown flag only while auto-reply is active;
                // otherwise it is always "0".
                if (smapp.isAutoReplyActive()) {
                    userProps.put("AR_Banner", smapp.isArBannerShown() ? "1" : "0");
                } else {
                    userProps.put("AR_Banner", "0");
                }

                Analytics.getInstance(getInstance()).setUserProperties(userProps);

                // UTM profile push runs once; the flag is set right after the call, whatever the
                // call did.
                if (!appPreferences.isReferrerUpdated()) {
                    Analytics.getInstance(getInstance()).pushUtmProfile();
                    appPreferences.setReferrerUpdated(true);
                }

                // No flag is set here, so this push repeats on every start while both conditions
                // hold.
                if (!appPreferences.isSubscriptionPropertyUpdated() && appPreferences.isPremiumDetailsFresh()) {
                    Analytics.getInstance(getInstance()).pushPremiumProfile();
                }


                // One-time step: verified users with a listing id get auto-reply switched on, and
                // the handled flag is set in every case so the step never runs again.
                if (!smapp.isNewFlowHandled()) {
                    if (appPreferences.isPhoneVerified() && smapp.hasListingId()) {
                        smapp.setAutoReplyActive(true);
                    }
                    smapp.setNewFlowHandled(true);
                }
            }
        }, 200);
    }

    public DataSource.Factory createDataSourceFactory() {
        // The cache sits in front of a DefaultDataSourceFactory, which serves local, asset and
        // content URIs itself and uses the HTTP factory for network URIs.
        DefaultDataSourceFactory upstreamFactory
                = new DefaultDataSourceFactory(this, createHttpDataSourceFactory());
        return createCacheDataSourceFactory(upstreamFactory, getDownloadCache());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the stored locale before attaching, so resources
        // resolved through the application use that language; DexInstaller then runs on the
        // attached application.
        super.attachBaseContext(LocaleHelper.applyStoredLocale(base));

        DexInstaller.install(this);
    }

    public HttpDataSource.Factory createHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(userAgent);
    }

    public void cancelDailyGreetingNotification() {
        // A greeting that is still pending only needs its message removed; otherwise it has
        // already fired, and the shown notification is dismissed instead.
        if (handler.hasMessages(MSG_DAILY_GREETING)) {
            Logger.logFatal("cancelDailyGreetingNotification removeMessages");
            handler.removeMessages(MSG_DAILY_GREETING);
        } else {
            Logger.logFatal("cancelDailyGreetingNotification removeNotification");
            DailyGreetReminderTranslucentActivity.dismissNotification(getInstance());
        }
    }

    public void cancelSmartReplyNotification(CallItem smsNumberCall) {
        // removeMessages by code drops every pending smart-reply message, not only the one for
        // this item; the item is used only to dismiss a notification that is already shown.
        if (handler.hasMessages(MSG_SMART_REPLY)) {
            Logger.logFatal("cancelSmartReplyNotification removeMessages");
            handler.removeMessages(MSG_SMART_REPLY);
        } else {
            Logger.logFatal("cancelSmartReplyNotification removeNotification");
            SmartReplyTranslucentActivity.dismissNotification(smsNumberCall);
        }
    }

    protected synchronized Cache getDownloadCache() {
        // Synchronized so concurrent callers share one SimpleCache in <downloadDir>/downloads;
        // NoOpCacheEvictor never removes entries, and the database provider holds the cache index.
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDir(), "downloads");
            downloadCache =
                    new SimpleCache(
                            downloadContentDirectory,
                            new NoOpCacheEvictor(),
                            getDatabaseProvider());
        }
        return downloadCache;
    }

    @Override
    public void onCreate() {
        // Stop here when required APK splits are missing and the app gets disabled.
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            return;
        }

        ActivityLifecycleCallback.register(this);

        super.onCreate();

        // Set early so getInstance() and getAppContext() return this application to the code that
        // follows, including AppPreferences.getInstance(getInstance()).
        instance = this;
        callReminderScheduler = new PhoneCallHandler();

        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Logger.logFatal("handleMessage what :" + msg.what);

                if (msg.what == MSG_SMART_REPLY) {
                    CallItem smsNumberCall = (CallItem) msg.obj;
                    SmartReplyTranslucentActivity.showNotification(getInstance(), smsNumberCall);
                } else if (msg.what == MSG_DAILY_GREETING) {
                    DailyGreetReminderTranslucentActivity.showNotification(getInstance());
                }
                return false;
            }
        });

        appPreferences = AppPreferences.getInstance(this);

        brandPrefs = BrandPrefs.getInstance(this);
        shortcutManagerHelper = ShortcutManagerHelper.getInstance();

        keyStoreHelper = KeyStoreHelper.getInstance(this);

        userAgent = Util.getUserAgent(this, "My Linq");

        Logger.logFatal("AppController onCreate");
        // Gives each install a stable id: a random UUID is generated and persisted when the stored
        // value is missing or blank, and reused afterwards.
        String uuid = AppPreferences.getInstance(this).getUuid();
        if (null == uuid || uuid.trim().isEmpty()) {
            UUID newUniqueId = UUID.randomUUID();
            uuid = newUniqueId.toString();
            AppPreferences.getInstance(getInstance()).setUuid(uuid);
        }
        Analytics.getInstance(this);

        // The phone-state receiver is registered in code only on API 26+, on the Application
        // itself, so it stays registered for the life of the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.log("PhoneCall", "AppClient.onApplicationCreated");
            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                filter.addAction(Manifest.permission.READ_CALL_LOG);
            }
            filter.setPriority(999);
            registerReceiver(new PhoneCallReceiver(), filter);
        }

        // Created after super.onCreate; only activity callbacks from this point on count toward
        // foreground and background detection.
        lifecycleTracker = new AppLifecycleTracker();
        registerActivityLifecycleCallbacks(lifecycleTracker);

        NotificationChannels.getInstance(getInstance()).createChannels();

        // Runs last, so the deferred work can rely on every field set above.
        runStartupTasks();
    }

    /**
     * Register Xiaomi Push
     */
    public void registerXiaomiPush(Context context) {
        // Runs only when the lower-cased device brand is exactly "xiaomi".
        String brand = Build.BRAND.toLowerCase();
        if (!TextUtils.isEmpty(brand) && "xiaomi".equals(brand)) {
            Context ctx = context.getApplicationContext();
            String XM_APP_ID = "YOUR_XIAOMI_APP_ID";
            String XM_APP_KEY = "YOUR_XIAOMI_APP_KEY";
            // Registration happens only in the main process, but every process reads the
            // registration id and passes it to CleverTap when an API instance exists.
            if (isMainProcess()) {
                MiPushClient.registerPush(ctx, XM_APP_ID, XM_APP_KEY);
            }
            String token = MiPushClient.getRegId(ctx);
            CleverTapAPI cleverTapAPI = Analytics.getInstance(ctx).getCleverTapApi();
            if (cleverTapAPI != null) {
                cleverTapAPI.pushXiaomiRegistrationId(token, true);
            }
        }
    }

    private boolean isMainProcess() {
        // Finds this pid among the running processes and checks that its name equals the package
        // name, the default main process name; returns false when no entry matches.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (Object info : processInfos) {
            ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) info;
            if (processInfo.pid == myPid && mainProcessName.equals(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    public void showCallReminder(Context context, int state, String number) {
        // Forwards call-state changes to the PhoneCallHandler created in onCreate.
        if (callReminderScheduler != null) {
            callReminderScheduler.onCallStateChanged(context, state, number);
        }
    }

    public void scheduleDailyGreetingNotification() {
        // The greeting fires 2000 ms after scheduling; cancelDailyGreetingNotification can remove
        // it before then.
        Logger.logFatal("scheduleDailyGreetingNotification ");
        Message msg = handler.obtainMessage();
        msg.what = MSG_DAILY_GREETING;
        handler.sendMessageDelayed(msg, 2000L);
    }

    protected static CacheDataSourceFactory createCacheDataSourceFactory(DataSource.Factory upstreamFactory, Cache cache) {
        // A null cacheWriteDataSinkFactory makes the cache read-only: cached content is served,
        // but upstream data is not written into it. FLAG_IGNORE_CACHE_ON_ERROR makes the rest of a
        // read bypass the cache after a cache error, and the final null means no event listener.
        return new CacheDataSourceFactory(
                cache,
                /* upstreamFactory= */ upstreamFactory,
                /* cacheReadDataSourceFactory= */ new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */
                null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
    }
}
