/*
 * Keeps the launcher's app shortcuts in line with the user's state. The singleton watches the
 * USER_PREFS store and rebuilds the shareLinq shortcut when LAST_TIME_USER_DETAILS_UPDATED
 * changes, while publishDynamicShortcuts sets up the performanceAnalytics and scanQrCode
 * shortcuts. Both paths act only on API 25 and up for a phone-verified user. The user counts as a
 * merchant when the marker query counts at least one row or the app preferences say so, and
 * non-merchants have the merchant shortcut removed and disabled.
 */
package com.i2e1.taltenia.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.i2e1.barcodereader.BarcodeCaptureActivity;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.taltenia.application.AppController;

import app.database.LocalDataStore;

import java.util.ArrayList;
import java.util.Arrays;

public class ShortcutManagerHelper {

    private static ShortcutManagerHelper instance;
    /**
     * Held so the change listener registered on it stays attached to this store.
     */
    private SharedPreferences userPrefs;

    private ShortcutManagerHelper() {
        userPrefs = AppController.getInstance().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
        // The listener field is initialised before the constructor body runs, so it is non-null
        // here; SharedPreferences keeps listeners only weakly, so the field is what keeps this one
        // alive.
        userPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Creates the instance on the first call, which also registers the preference listener.
     */
    public static ShortcutManagerHelper getInstance() {
        if (instance == null) {
            instance = new ShortcutManagerHelper();
        }
        return instance;
    }

    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> ShortcutManagerHelper.this.onPrefsChanged(prefs, key);

    private void onPrefsChanged(SharedPreferences prefs, String key) {
        // Only this key triggers a rebuild; changes to other USER_PREFS keys are ignored.
        if ("LAST_TIME_USER_DETAILS_UPDATED".equals(key)) {
            // ShortcutManager exists from API 25 (N_MR1), so older devices skip all shortcut work.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
                    Context context = AppController.getInstance();
                    if (context != null) {
                        int rc = LocalDataStore.getInstance(AppController.getInstance()).getMarkerCount("select count(*) from t_shared_marker where type in (6,1)");
                        // For example, a count of 2 marks the user a merchant even when the
                        // preference is false, and a count of 0 leaves the decision to the
                        // preference.
                        boolean isMerchant = (rc > 0) || AppController.getAppPreferences().isMerchant();
                        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                        // add shortcut here
                        ArrayList<ShortcutInfo> list = new ArrayList<>();
                        if (isMerchant) {
                            ShortcutInfo share = new ShortcutInfo.Builder(context, "shareLinq")
                                    .setShortLabel(AppController.getInstance().getResources().getString(R.string.add_discount))
                                    .setLongLabel(context.getResources().getString(R.string.shortcut_help_user_title_share_linq))
                                    .setDisabledMessage(context.getResources().getString(R.string.shortcut_help_disable_title_share_discount_msg))
                                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_add_discount_static))
                                    .setIntents(MainActivityWithTabs.createShortcutIntents(context))
                                    .build();
                            list.add(share);
                        } else {
                            // For a non-merchant the list stays empty, so the add below publishes
                            // nothing.
                            removeAndDisableShortcuts("shareLinq");
                        }
                        if (shortcutManager != null) {
                            // addDynamicShortcuts updates shortcuts whose ids already exist and
                            // adds the rest.
                            shortcutManager.addDynamicShortcuts(list);
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes scanQrCode for every verified user and performanceAnalytics only for merchants;
     * the shortcut list is rebuilt on each call.
     */
    public void publishDynamicShortcuts() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (AppPreferences.getInstance(AppController.getInstance()).isPhoneVerified()) {
                Context context = AppController.getInstance();
                if (context != null) {

                    int rc = LocalDataStore.getInstance(AppController.getInstance()).getMarkerCount("select count(*) from t_shared_marker where type in (6,1)");
                    boolean isMerchant = (rc > 0) || AppController.getAppPreferences().isMerchant();
                    ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                    // add shortcut here
                    ArrayList<ShortcutInfo> list = new ArrayList<>();
                    if (isMerchant) {
                        ShortcutInfo share = new ShortcutInfo.Builder(context, "performanceAnalytics")
                                .setShortLabel(context.getResources().getString(R.string.shortcut_help_user_title_performance_analytics_short))
                                .setLongLabel(context.getResources().getString(R.string.shortcut_help_user_title_performance_analytics))
                                .setDisabledMessage(context.getResources().getString(R.string.shortcut_help_disable_title_performance_analytics_msg))
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_report_static))
                                .setIntent(PerformanceReportsActivity.newIntent(context))
                                .build();
                        list.add(share);
                    } else {
                        removeAndDisableShortcuts("performanceAnalytics");
                    }

                    // Added for merchants and non-merchants alike.
                    list.add(new ShortcutInfo.Builder(context, "scanQrCode")
                            .setShortLabel(context.getResources().getString(R.string.shortcut_help_user_title_scan_qr_code))
                            .setLongLabel(context.getResources().getString(R.string.shortcut_help_user_title_scan_qr_code))
                            .setDisabledMessage(context.getResources().getString(R.string.shortcut_help_disable_title_scan_qr_code_msg))
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_qr_code_scan_static))
                            .setIntent(BarcodeCaptureActivity.createIntent(context))
                            .build());

                    // addBusiness is removed and disabled on every publish, so any pinned copy
                    // stops launching.
                    removeAndDisableShortcuts("addBusiness");

                    if (shortcutManager != null) {
                        shortcutManager.addDynamicShortcuts(list);
                    }
                }
            }
        }
    }

    /**
     * Clears every dynamic shortcut and disables the three listed ids so pinned copies of them
     * stop working; the ShortcutManager is touched only on API 25 and up.
     */
    public void removeAllShortcuts() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Context context = AppController.getInstance();
            if (context != null) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if (shortcutManager != null) {
                    shortcutManager.removeAllDynamicShortcuts();
                    shortcutManager.disableShortcuts(Arrays.asList("performanceAnalytics", "scanQrCode", "addBusiness"));
                }
            }
        }
    }

    /**
     * Takes any number of ids; each is removed from the dynamic shortcuts and then disabled, which
     * also makes pinned copies unusable. Does nothing below API 25.
     */
    public void removeAndDisableShortcuts(String... id) {
        Context context = AppController.getInstance();
        if (context != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.removeDynamicShortcuts(Arrays.asList(id));
                shortcutManager.disableShortcuts(Arrays.asList(id));
            }
        }
    }
}
