/*
 * Builds an invite link, lists installed share apps for a fixed set of channels, and sends the
 * link through the one picked, recording the outcome as an event. onCreate reads the origin, an
 * optional package to pick automatically and a referrer id, and seeds the LocationRecord event and
 * the tracking map. It then calls showShareDialog, which resolves the invite URL behind a progress
 * dialog and passes either the redirected URL or a Play Store fallback to showShareChooser. That
 * method fills the grid or, when no known app is installed, opens the system chooser directly. A
 * tap or auto-click runs recordAndShare, which stamps the tracking data, shares, logs, saves and
 * finishes; the close button logs a cancel instead.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlInviteActivity extends BaseActivity {
    /**
     * Package to select without user input once the grid is built. It is matched exactly against
     * ShareTarget.packageName in showShareChooser.
     */
    String autoClickPackage = "";
    String refererId = "";
    RecyclerView appRecycler;
    private UrlInviteAdapter adapter;
    View closeButton;
    View progressView;
    /**
     * Set once the first background download of the invite image finishes. This way shareToTarget
     * retries at most once and then shares without an image if the file is still absent.
     */
    boolean imageDownloadAttempted = false;
    /**
     * Progress dialog shown while the link resolves. showShareChooser dismisses it, and
     * shareToTarget checks it again.
     */
    androidx.appcompat.app.AlertDialog dialog = null;

    /**
     * Event record written to the local store. Its address holds the origin, its city and country
     * are "invite", and its extras JSON collects the share details.
     */
    private LocationRecord session2 = new LocationRecord();
    /**
     * Key-value pairs sent with the analytics event. Later calls overwrite keys with the same
     * name, so the refererId set in onCreate stays alongside the latest share fields.
     */
    private HashMap<String, String> trackingParams = new HashMap<>();

    /**
     * One grid entry: the app's icon and label, the package used to target the share, the link to
     * send, the channel name used as utm_medium, and an optional image URI attached for some
     * channels.
     */
    private static class ShareTarget {
        public Drawable icon;
        public String label;
        public String packageName;
        public String shareUrl;
        public String channel;
        public Uri imageUri;
    }

    /**
     * Returns an empty string below API 19, where the default SMS lookup is not available.
     */
    private String getDefaultSmsPackage(Context context) {
        String defaultPackage = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
        }
        return defaultPackage;
    }

    /**
     * A positive listingId gives the path "/L<id>/<code>"; otherwise the path is
     * "/<userId>/<code>". The code is six characters from AppUtils.generateRandomString using the
     * user key. The callers here pass -2, so for user id 42 the path is "/42/" plus the random
     * part. The server is told about the path and query, but the returned link is only base plus
     * path, without the query.
     */
    private String buildShareLink(long listingId, String queryParams) {
        String baseUrl = UrlHelper.getTalteniaWebUrl();
        String shareCode;

        if (listingId > 0) {
            shareCode = "/L" + listingId + "/" + AppUtils.generateRandomString(AppController.getAppPreferences().getUserKey(), 6);
        } else {
            shareCode = "/" + AppController.getAppPreferences().getUserId() + "/" + AppUtils.generateRandomString(AppController.getAppPreferences().getUserKey(), 6);
        }

        WebRequestUtils.notifyShortenUrl(baseUrl, shareCode, queryParams, null);

        return baseUrl + shareCode;
    }

    private int getThemeResourceId(int resourceId) {
        TypedArray mTypedArray = getTheme().obtainStyledAttributes(new int[]{resourceId});
        int mThemeId = mTypedArray.getResourceId(0, 0);
        mTypedArray.recycle();
        return mThemeId;
    }

    /**
     * Works in order: fills the tracking map, merges the share fields into the record's extras
     * JSON, builds a second short link, shares, then logs analytics, saves the record and
     * finishes. The "Others" entry skips shareToTarget and opens the system chooser with the
     * invite template instead.
     */
    private void recordAndShare(ShareTarget target) {

        if (trackingParams == null) {
            trackingParams = new HashMap<>();
        }
        trackingParams.put("Origin", session2.getAddress());
        trackingParams.put("utm_source", "invite");
        trackingParams.put("utm_medium", target.channel);
        trackingParams.put("package", target.packageName);
        trackingParams.put("share_url", target.shareUrl);
        trackingParams.put("status", "sent");

        // Existing extras are kept and the share keys are added on top. Empty or unparsable JSON
        // starts from an empty object instead.
        JSONObject eventData = null;
        String jsonString = session2.getExtrasJson();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                eventData = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (eventData == null) {
            eventData = new JSONObject();
        }

        try {
            eventData.put("utm_source", "invite");
            eventData.put("utm_medium", target.channel);
            eventData.put("package", target.packageName);
            eventData.put("share_url", target.shareUrl);
            eventData.put("status", "sent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        session2.setExtrasJson(eventData.toString());

        // -2 is not positive, so the short link uses the user-id path; its query tags the channel
        // for the server.
        String linqShareUrl = buildShareLink(-2, "utm_medium=" + target.channel + "&utm_source=invite");
        if (!"Others".equals(target.channel))
            shareToTarget(this, target, target.shareUrl, linqShareUrl);
        else {
            Intent msgIntent = new Intent();
            msgIntent.setAction(Intent.ACTION_SEND);
            msgIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_template_invite, target.shareUrl, linqShareUrl));
            msgIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_label));
            msgIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_label));
            msgIntent.setType("text/plain");
            startActivity(Intent.createChooser(msgIntent, getString(R.string.app_label)));
        }

        Analytics.getInstance(AppController.getInstance()).logEvent(session2.getCity(), trackingParams);
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(session2);

        finish();
    }


    /**
     * Uses the Play Store URL, with the stored referral code packed into an encoded referrer
     * parameter when one exists. That URL is used when no invite URL is configured and also when
     * resolving the redirect fails. The non-cancelable dialog stays up until showShareChooser
     * dismisses it.
     */
    private void showShareDialog() {
        String baseUrl = AppController.getAppPreferences().getInviteUrl();
        String referrerUrl = "http://play.google.com/store/apps/details?id=com.i2e1.taltenia";
        if (!TextUtils.isEmpty(AppController.getAppPreferences().getReferralCode()))
            referrerUrl = "http://play.google.com/store/apps/details?id=com.i2e1.taltenia&referrer=utm_source%3Dinvite%26utm_medium%3Dapp%26utm_campaign%3D" + AppController.getAppPreferences().getReferralCode();

        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = referrerUrl;
        }
        final String fallbackUrl = referrerUrl;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.LinqDailogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar, null, false);
        TextView status = dialogView.findViewById(R.id.label_status);
        status.setText(getString(R.string.status_generating_link));
        builder.setView(dialogView);
        builder.setCancelable(false);

        // Any exception from creating or showing the dialog is ignored, so the link fetch still
        // starts.
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception ignored) {
        }

        // The fetch reports back through onSuccess with the redirected URL or through onFailure;
        // both paths go to showShareChooser, onFailure with the fallback link.
        WebRequestUtils.fetchRedirectUrlWithProgress(this, baseUrl, getString(R.string.status_generating_link), new WebRequestUtils.UrlCallback() {
            @Override
            public void onSuccess(String redirectedUrl) {
                showShareChooser(redirectedUrl, null);
            }

            @Override
            public void onFailure() {
                showShareChooser(fallbackUrl, null);
            }
        }, false);
    }


    /**
     * Closing counts as a cancelled invite: the cancel event is logged and saved before the
     * activity finishes.
     */
    private void onCloseClicked(View v) {
        recordCancel();
        finish();
    }

    /**
     * The position is checked against the adapter's size, so a position outside the list does
     * nothing.
     */
    private void performAutoClick(int position) {
        if (adapter != null && adapter.getItemCount() > position) {
            recordAndShare(adapter.targets.get(position));
        }
    }

    /**
     * Mirrors recordAndShare, with "none" for the share fields and status "cancel". It logs and
     * saves the event but neither shares nor finishes.
     */
    private void recordCancel() {
        if (session2 != null) {

            if (trackingParams == null) {
                trackingParams = new HashMap<>();
            }
            trackingParams.put("Origin", session2.getAddress());
            trackingParams.put("utm_source", "invite");
            trackingParams.put("utm_medium", "none");
            trackingParams.put("package", "none");
            trackingParams.put("share_url", "none");
            trackingParams.put("status", "cancel");

            JSONObject eventData = null;
            String jsonString = session2.getExtrasJson();
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    eventData = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (eventData == null) {
                eventData = new JSONObject();
            }

            try {
                eventData.put("utm_source", "invite");
                eventData.put("utm_medium", "none");
                eventData.put("package", "none");
                eventData.put("share_url", "none");
                eventData.put("status", "cancel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            session2.setExtrasJson(eventData.toString());

            Analytics.getInstance(AppController.getInstance()).logEvent(session2.getCity(), trackingParams);

            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(session2);
        }
    }

    private void applyStatusBarColor(boolean hideTop) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(hideTop ? Color.TRANSPARENT : ContextCompat.getColor(this, getThemeResourceId(R.attr.colorPrimaryDark)));
        }
    }

    /**
     * Sets up a four-column grid; the adapter is attached later, in showShareChooser. The progress
     * view starts hidden.
     */
    private void initViews() {

        TextView textView = findViewById(R.id.titleBar_text);
        textView.setText(getString(R.string.title_select_app));

        appRecycler = findViewById(R.id.rv_apps);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        appRecycler.setLayoutManager(layoutManager);

        closeButton = findViewById(R.id.imgBtn_leftAction);

        progressView = findViewById(R.id.progress_view);
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds each ShareTarget to the dialog_list_item layout. A row tap goes straight to
     * recordAndShare.
     */
    private class UrlInviteAdapter extends RecyclerView.Adapter<UrlInviteAdapter.UrlInviteViewHolder> {

        private List<ShareTarget> targets;

        class UrlInviteViewHolder extends RecyclerView.ViewHolder {
            private final View rowView;
            private final TextView labelView;
            private final ImageView iconView;

            UrlInviteViewHolder(View view) {
                super(view);
                rowView = view.findViewById(R.id.row);
                labelView = view.findViewById(R.id.label_view);
                iconView = view.findViewById(R.id.icon);
            }
        }

        UrlInviteAdapter(List<ShareTarget> targets) {
            this.targets = targets;
        }

        @Override
        public int getItemCount() {
            return targets != null ? targets.size() : 0;
        }

        private void onTargetClicked(ShareTarget target, View v) {
            recordAndShare(target);
        }

        @Override
        public void onBindViewHolder(UrlInviteViewHolder holder, int position) {
            final ShareTarget target = targets.get(position);
            holder.labelView.setText(target.label);
            holder.iconView.setImageDrawable(target.icon);
            holder.rowView.setOnClickListener((View v) -> onTargetClicked(target, v));
        }

        @Override
        public UrlInviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_list_item, parent, false);

            return new UrlInviteViewHolder(itemView);
        }
    }

    /**
     * Keeps only apps that answer a text/plain send intent and whose package maps to a known
     * channel; the SMS channel is found through the default SMS package. When any app matches, an
     * "Others" entry is appended last, so the grid then has at least two entries.
     */
    private void showShareChooser(String shareUrl, Uri imageUri) {

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        String defaultSmsPackage = getDefaultSmsPackage(this);
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType("text/plain");
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        List<ResolveInfo> resList = pm.queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < resList.size(); i++) {
            ResolveInfo info = resList.get(i);
            // Branches are tried top to bottom and the first hit wins. Packages that get no
            // channel are left out of the grid.
            String channel = "";
            if (info.activityInfo.packageName.contains("com.whatsapp")) {
                channel = "WhatsApp";
            } else if (info.activityInfo.packageName.contains("com.linkedin")) {
                channel = "Linkedin";
            } else if (info.activityInfo.packageName.contains("com.facebook.orca") ||
                    info.activityInfo.packageName.contains("com.facebook.mlite")) {
                channel = "Messenger";
            } else if (info.activityInfo.packageName.contains("com.facebook.katana") ||
                    info.activityInfo.packageName.contains("com.facebook.lite")) {
                channel = "Facebook";
            } else if (info.activityInfo.packageName.contains("com.google.android.talk")) {
                channel = "Hangouts";
            } else if (info.activityInfo.packageName.equals("com.instagram.android")) {
                channel = "Instagram";
            } else if (info.activityInfo.packageName.contains("com.twitter.android")) {
                channel = "Twitter";
            } else if (info.activityInfo.packageName.equals(defaultSmsPackage)) {
                channel = "SMS";
            } else if (info.activityInfo.packageName.contains("com.whatsapp.w4b")) {
                channel = "WhatsApp_Business";
            }
            if (!TextUtils.isEmpty(channel)) {
                ShareTarget target = new ShareTarget();
                target.icon = info.loadIcon(pm);
                target.label = info.loadLabel(pm).toString();
                target.packageName = info.activityInfo.packageName;
                target.shareUrl = shareUrl;
                target.channel = channel;
                target.imageUri = imageUri;
                targets.add(target);
            }
        }
        // The progress view is shown only when no auto-click is scheduled.
        boolean showProgress = true;
        if (!targets.isEmpty()) {
            ShareTarget target = new ShareTarget();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                target.icon = getResources().getDrawable(R.drawable.ic_more, getTheme());
            } else {
                target.icon = getResources().getDrawable(R.drawable.ic_more);
            }
            target.label = getString(R.string.title_others);
            target.packageName = "others";
            target.shareUrl = shareUrl;
            target.channel = "Others";
            target.imageUri = imageUri;
            targets.add(target);
            adapter = new UrlInviteAdapter(targets);
            appRecycler.setAdapter(adapter);

            // If autoClickPackage matches an entry, that entry is shared 100 ms later through
            // performAutoClick, after the adapter has been attached. With no match, the grid waits
            // for the user.
            if (!TextUtils.isEmpty(autoClickPackage)) {
                int position = -1;
                for (int i = 0; i < targets.size(); i++) {
                    if (targets.get(i).packageName.equals(autoClickPackage)) {
                        position = i;
                        break;
                    }
                }

                if (position >= 0 && position <= targets.size() - 1) {
                    final int finalPositon = position;
                    Handler handler = new Handler();
                    handler.postDelayed(() -> performAutoClick(finalPositon), 100);
                    showProgress = false;
                }
            }

            if (showProgress) {
                progressView.setVisibility(View.VISIBLE);
            }
        } else {
            // With no known app installed, the system chooser opens with the invite template and
            // the activity finishes. Nothing is logged or saved on this path.
            String linqShareUrl = buildShareLink(-2, "utm_medium=Others&utm_source=invite");
            Intent msgIntent = new Intent();
            msgIntent.setAction(Intent.ACTION_SEND);
            msgIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_template_invite, shareUrl, linqShareUrl));
            msgIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_label));
            msgIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_label));
            msgIntent.setType("text/plain");
            startActivity(Intent.createChooser(msgIntent, getString(R.string.app_label)));
            finish();
        }
    }


    /**
     * Returns without sharing when the link is empty. Other packages get the plain invite
     * template. The packages checked in the condition, including the default SMS app, get the
     * other template and, if the target has no image yet, the cached invite.gif through a
     * FileProvider URI. If that file is missing and no download has run yet, the image is fetched
     * in the background and this method calls itself again; the flag set by then stops a second
     * download.
     */
    private void shareToTarget(final Context context, final ShareTarget target, final String shareUrl, final String additionalText) {

        if (TextUtils.isEmpty(shareUrl))
            return;

        String template;
        if (!target.packageName.contains("com.whatsapp") && !target.packageName.contains("com.whatsapp.w4b") && !target.packageName.equals(getDefaultSmsPackage(context))) {
            template = context.getString(R.string.msg_template_invite, shareUrl, additionalText);
        } else {
            if (target.imageUri == null) {
                File cacheFile = new File(getCacheDir().getPath() + File.separator + "invite.gif");

                Uri fileUri = null;
                if (cacheFile.exists()) {
                    // The authority must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    fileUri = FileProvider.getUriForFile(context, "com.i2e1.taltenia", cacheFile);
                }

                if (fileUri != null) {
                    target.imageUri = fileUri;
                } else if (!imageDownloadAttempted) {
                    // Download the invite image once, then share again
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            AppUtils.downloadToCache(UrlInviteActivity.this, UrlHelper.onServer("https://cdn.example/assets/invite_2.gif"), "invite.gif");
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            imageDownloadAttempted = true;
                            shareToTarget(context, target, shareUrl, additionalText);
                        }
                    };
                    task.execute();
                    return;
                }
            }

            template = context.getString(R.string.msg_template_invite_whatsapp, shareUrl, additionalText);
        }

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        // The default SMS app is always sent the text without the image.
        if (!target.packageName.equals(getDefaultSmsPackage(context))) {
            AppUtils.shareToPackage(context, template, target.packageName, target.label, target.imageUri);
        } else {
            AppUtils.shareToPackage(context, template, target.packageName, target.label, null);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarColor(true);
        setContentView(R.layout.activity_invite_url);

        String origin = "";
        // The extras may be absent, leaving autoClickPackage and refererId empty. A missing string
        // extra returns null, so origin falls back to "More" and refererId to an empty string
        // below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            autoClickPackage = getIntent().getStringExtra("EXTRA_AUTO_CLICK_PACKAGE");
            refererId = getIntent().getStringExtra("EXTRA_REFERER_ID");
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "More";
        }
        if (refererId == null) {
            refererId = "";
        }
        session2 = new LocationRecord();
        session2.setAddress(origin);
        session2.setCity("invite");
        session2.setCountry("invite");

        // A fresh map is created on each onCreate, seeded with Origin and refererId, which the
        // later analytics events include.
        trackingParams = new HashMap<>();

        trackingParams.put("Origin", session2.getAddress());
        trackingParams.put("refererId", refererId);
        initViews();

        closeButton.setOnClickListener(v -> onCloseClicked(v));

        // Starts the flow at once; the share grid appears only after the link resolves.
        showShareDialog();

    }
}
