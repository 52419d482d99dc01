/*
 * Provides a full-area status overlay that shows either a loading state or an error state with
 * retry and report actions. showLoading shows a spinner and posts a delayed swap to a generic
 * loading message; showRetry cancels that swap, starts a one-time background reachability check
 * and shows the error controls. The reachability result is shared through reachabilityStatus and
 * goes into every error record. trackError both stores a LocationRecord locally and logs an
 * analytics event with the same fields.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ConnectivityChecker;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import app.database.LocalDataStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomProgressBarView extends FrameLayout {

    private View rootView;
    private CustomFontTextView messageText;
    private CustomFontTextView secondaryText;
    private ImageView iconView;
    private CardView retryCard;
    private CardView reportCard;
    private ProgressBar progressBar;

    private Handler handler;
    /**
     * Origin label sent with every tracked error; setAnalyticsOrigin ignores null or empty values.
     */
    private String analyticsOrigin = "ErrorPage";
    /**
     * Reset to UNKNOWN by each showLoading and updated by the background check, so a report
     * reflects the latest check that finished.
     */
    private ConnectivityChecker.ConnectivityStatus reachabilityStatus = ConnectivityChecker.ConnectivityStatus.UNKNOWN;

    /**
     * Posted by showLoading with an 8000 ms delay. It replaces the caller's message with the
     * generic loading text only if the message is still visible by then.
     */
    private Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (messageText != null && messageText.getVisibility() == VISIBLE) {
                messageText.setText(R.string.msg_loading);
            }
        }
    };

    public CustomProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void cancelHideMessage() {
        if (handler != null) {
            handler.removeCallbacks(hideMessageRunnable);
        }
    }

    /**
     * Returns the default SMS app's package, or an empty string when none can be found. Before
     * KitKat, the package is taken from the activity that the settings-named package's launch
     * intent resolves to.
     */
    public static String getDefaultSmsPackage(Context context) {

        String defaultApplication = "";
        String packageName;

        // Devices with KitKat and up can directly retrieve the default
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            packageName = Telephony.Sms.getDefaultSmsPackage(context);
            if (packageName == null) {
                return defaultApplication;
            }
        }
        // Poor unsuspecting pre KitKat users
        else {
            String defaultApplicationClassName = Settings.Secure.getString(context.getContentResolver(), "sms_default_application");
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Intent launchIntent = defaultApplicationClassName == null ? null : pm.getLaunchIntentForPackage(defaultApplicationClassName);
            ResolveInfo resolveInfo = launchIntent == null ? null : pm.resolveActivity(launchIntent, 0);
            packageName = resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
            if (packageName == null) {
                return defaultApplication;
            }
        }
        defaultApplication = packageName;
        return defaultApplication;
    }

    private boolean checkingReachability = false;

    /**
     * A Thread object can be started only once. A second start throws, and the catch in showRetry
     * absorbs it, so each view instance runs the reachability check at most once.
     */
    private Thread reachabilityThread = new Thread(() -> {
        updateReachability();
    });

    private void updateReachability() {
        // checkingReachability stops showRetry from calling start while the check is running. If the check
        // throws, the previous status is kept.
        checkingReachability = true;
        try {
            reachabilityStatus = ConnectivityChecker.checkInternetStatus();
        }catch (Exception ignored){}
        checkingReachability = false;
    }

    /**
     * With a retry callback, both the retry and report cards are shown, and a retry tap runs the
     * callback before logging "Try". Passing null hides both cards and the secondary text.
     */
    public void showRetry(String message, final OnClickListener onRetry) {
        try {
            if (!checkingReachability) {
                reachabilityThread.start();
            }
        }catch (Exception ignored){}
        cancelHideMessage();
        messageText.setText(message);
        if (onRetry != null) {
            secondaryText.setVisibility(VISIBLE);
            retryCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry.onClick(v);
                    trackError(analyticsOrigin, "Try", "");
                }
            });
            retryCard.setVisibility(VISIBLE);
            reportCard.setVisibility(VISIBLE);
        } else {
            secondaryText.setVisibility(GONE);
            retryCard.setOnClickListener(null);
            retryCard.setVisibility(GONE);
            reportCard.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        messageText.setVisibility(VISIBLE);
        iconView.setVisibility(VISIBLE);
    }

    /**
     * handler is created at the end of initViews, so this must not be called before initialization
     * finishes. Any pending swap is cancelled before the new one is posted, so only one is pending
     * at a time.
     */
    public void showLoading(String message) {
        reachabilityStatus = ConnectivityChecker.ConnectivityStatus.UNKNOWN;
        cancelHideMessage();
        messageText.setText(message);
        handler.postDelayed(hideMessageRunnable, 8000);
        setVisibility(VISIBLE);
        secondaryText.setVisibility(GONE);
        messageText.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        iconView.setVisibility(GONE);
        retryCard.setVisibility(GONE);
        reportCard.setVisibility(GONE);
    }

    public void hideMessage() {
        cancelHideMessage();
        setVisibility(GONE);
    }

    public void setAnalyticsOrigin(String origin) {
        if (!TextUtils.isEmpty(origin)) {
            analyticsOrigin = origin;
        }
    }

    /**
     * The null check on secondaryText only covers calls made before initViews has assigned the
     * text views.
     */
    public void setTextColor(int color) {
        if (secondaryText != null) {
            secondaryText.setTextColor(color);
            messageText.setTextColor(color);
        }
    }

    /**
     * Inflation is guarded by rootView, but the child lookups run on every call. The view starts
     * visible with the spinner, icon and both cards hidden.
     */
    public void initViews(Context context) {
        if (rootView == null) {
            rootView = FrameLayout.inflate(getContext(), R.layout.progess_bar_custom, null);
            addView(rootView);
        }
        messageText = findViewById(R.id.text_progress_title);
        secondaryText = findViewById(R.id.text_progress_description);
        iconView = findViewById(R.id.icon_progress);
        retryCard = findViewById(R.id.card_retry);
        reportCard = findViewById(R.id.card_report);

        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getCompatColor(context, R.color.colorBlue500), android.graphics.PorterDuff.Mode.MULTIPLY);

        setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        iconView.setVisibility(GONE);
        retryCard.setVisibility(GONE);
        reportCard.setVisibility(GONE);

        reportCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries to open a chat with the report message first. If that returns false, it
                // sends an SMS to the support contact and records the default SMS app's package;
                // the chat route records the chat app's package instead.
                String shop = AppPreferences.getInstance(AppController.getInstance()).getShopSlug();
                String message = getResources().getString(R.string.report_issue_message_format, shop);
                String packageName = "";
                if (!AppUtils.openWhatsAppChat(getContext(), getResources().getString(R.string.whatsapp_package_name), message)) {
                    AppUtils.sendSms(AppController.getInstance(), getResources().getString(R.string.support_contact), message);
                    packageName = getDefaultSmsPackage(getContext());
                } else {
                    packageName = "com.whatsapp";
                }
                trackError(analyticsOrigin, "Report", packageName);
            }
        });

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The same fields go to two places: a LocationRecord saved locally, with origin as address and
     * "page_error" as city and country, and an analytics event whose name is that city value.
     */
    public void trackError(String origin, String option, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = "";
        }
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);
        record.setCity("page_error");
        record.setCountry("page_error");
        JSONObject extras = new JSONObject();
        try {
            extras.put("packagename", packageName);
            extras.put("option", option);
            extras.put("NetworkStatus", UrlHelper.isNetworkConnected(getContext()));
            extras.put("ReachabilityStatus", reachabilityStatus.getLabel());

            record.setExtrasJson(extras.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LocalDataStore.getInstance(AppController.getInstance()).saveRecord(record);

        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", record.getAddress());
        params.put("packagename", "" + packageName);
        params.put("option", option);
        params.put("NetworkStatus", "" + UrlHelper.isNetworkConnected(getContext()));
        params.put("ReachabilityStatus", reachabilityStatus.getLabel());

        Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), params);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.logFatal("CustomrProgressBarView onDetachedFromWindow");
        // Removes a pending message swap so it does not run after the view leaves the window.
        cancelHideMessage();
    }
}
