/*
 * Shows the calls logged since local midnight today, one row per distinct number, and sends a
 * caller a message carrying a short URL through a WhatsApp wa.me link or by SMS. onCreate reads
 * the share item and short URL from the intent and finishes if either is missing or no WhatsApp
 * package is found. It then builds the list and asks for READ_CALL_LOG. A grant leads to
 * loadRecentCalls, and a refusal shows a dialog that asks again or opens app settings. Tapping a
 * row's action icon runs shareToContact, which builds the text with buildShareMessage, starts the
 * share, marks the row and hands off to recordShare for analytics and local storage.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.CallLogEntry;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.CallLogReader;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlShareRecentCallsActivity extends BaseActivity {
    /**
     * Backing list that the adapter reads directly. loadRecentCalls clears and refills it, keeping
     * the first entry it meets for each number.
     */
    private ArrayList<CallItem> recentCalls = new ArrayList<>();
    private RecentCallsAdapter adapter;
    private RecyclerView callsList;

    /**
     * Set in onCreate and never empty once views exist. It picks both the signature style and the
     * share route: only "com.whatsapp" or "com.whatsapp.w4b" (any case) use wa.me, and any other
     * value falls back to SMS.
     */
    private String whatsAppPackage;
    private CustomFontTextView statusText;
    /**
     * Non-empty whenever the activity gets past onCreate; it is put into every message and every
     * logged share.
     */
    private String shortUrl = "";
    private MediaPost shareItem;
    private EventLoggerViewModel shareViewModel;

    private void initViews() {
        findViewById(R.id.fl_popup_content).requestFocus();
        statusText = findViewById(R.id.text_status);
        callsList = findViewById(R.id.list_calls);
        findViewById(R.id.prev_btn).setOnClickListener(view -> onCloseClicked(view));
        adapter = new RecentCallsAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        callsList.setLayoutManager(layoutManager);
        callsList.setAdapter(adapter);
    }


    /**
     * The description doubles as a format string, and shortUrl fills its placeholder. For example
     * "Watch %s" becomes "Watch <url>\n\n~ *<display name>*". A description with no placeholder comes
     * back unchanged, so the URL is then appended on its own line.
     */
    private String buildShareMessage(String strDescription) {
        // The "$blank$" marker counts as no description, so the message starts directly with the
        // signature.
        if(TextUtils.isEmpty(strDescription) || strDescription.equals("$blank$"))
            strDescription="";
        if (!TextUtils.isEmpty(strDescription))
            strDescription = strDescription+"\n\n";
        String signature;
        // The contains check covers both the standard and business packages; the asterisks are
        // WhatsApp bold markup, and the SMS-style signature stays plain.
        if (whatsAppPackage.contains("com.whatsapp")) {
            signature = "~ *" + AppController.getBrandPrefs().getDisplayName() + "*";
        } else {
            signature = "~ " + AppController.getBrandPrefs().getDisplayName();
        }
        String strShareMsg = AppUtils.formatOrKeep(strDescription, shortUrl) + signature;
        // Example with an empty description: formatOrKeep yields "" plus "~ *Name*", which lacks
        // the URL, so the result is "~ *Name*\n<url>".
        if (!strShareMsg.contains(shortUrl)) {
            strShareMsg = strDescription + signature + "\n" + shortUrl;
        }
        return strShareMsg;
    }


    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Logs the user's intent to grant before acting. permanentlyDenied comes from
     * shouldShowRequestPermissionRationale returning false, so asking again would show nothing;
     * the user is sent to app settings and this screen closes instead.
     */
    private void onGivePermissionClicked(boolean permanentlyDenied, AlertDialog alertDialog, View v) {
        Logger.logFatal("btnGivePermission click : " + permanentlyDenied);
        logPermissionState(new String[]{Manifest.permission.READ_CALL_LOG}, true);
        if (permanentlyDenied) {
            PermissionChecker.openAppSettings(this);
            finish();
        } else {
            requestCallLogPermission();
        }
        alertDialog.dismiss();
    }

    /**
     * Reject closes the screen, since the list cannot be filled without call-log access.
     */
    private void onPermissionDeniedClicked(AlertDialog alertDialog, View v) {
        logPermissionState(new String[]{Manifest.permission.READ_CALL_LOG}, false);
        alertDialog.dismiss();
        finish();
    }

    /**
     * Cancelling the dialog with back or an outside tap only logs the refusal; the activity stays
     * open with no rows.
     */
    private void onPermissionDialogCancelled(DialogInterface dialog) {
        logPermissionState(new String[]{Manifest.permission.READ_CALL_LOG}, false);
    }

    /**
     * Request code 1002 must match the check in onRequestPermissionsResult. When the permission is
     * already held, no callback comes, so the calls load directly here.
     */
    private void requestCallLogPermission() {
        String permission = Manifest.permission.READ_CALL_LOG;
        if (!PermissionChecker.hasPermission(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1002);
        } else {
            loadRecentCalls();
        }
    }


    private void shareToContact(CallItem item) {
        // A row with no name counts as an unsaved contact, and its WhatsApp message gets the extra
        // first-time-installation line.
        boolean isContactSaved = !TextUtils.isEmpty(item.getName());
        boolean isShareInitiated = false;
        String strCallShareMsg = buildShareMessage(shareItem.description);
        String sharePackage = "";

        if (!TextUtils.isEmpty(strCallShareMsg)) {
            String phoneNumber = item.getNumber();
            // Numbers without a leading plus get "+91" in front; for example "5551234" becomes
            // "+915551234". Numbers that already start with "+" are left unchanged.
            if (!phoneNumber.startsWith("+"))
                phoneNumber = "+91" + phoneNumber;
            if (whatsAppPackage.equalsIgnoreCase("com.whatsapp") || whatsAppPackage.equalsIgnoreCase("com.whatsapp.w4b")) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setPackage(whatsAppPackage);
                sharePackage = whatsAppPackage;
                try {
                    String strNewShareMsg = isContactSaved ? strCallShareMsg : strCallShareMsg + "\n" + (getString(R.string.share_first_time_installation));
                    strNewShareMsg = strNewShareMsg + "\n" + (getString(R.string.share_watermark, getString(R.string.app_name)));
                    // The whole message, watermark included, is UTF-8 URL-encoded into the text
                    // query of the wa.me link.
                    sendIntent.setData(Uri.parse("https://wa.me/" + phoneNumber + "?text=" + URLEncoder.encode(strNewShareMsg, "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Resolving first confirms that an app in the chosen package handles the link, so
                // startActivity is only called when a target exists; otherwise a not-installed
                // toast is shown and nothing is recorded.
                ComponentName componentName = sendIntent.resolveActivity(getPackageManager());
                if (componentName != null && !TextUtils.isEmpty(componentName.getPackageName())) {
                    startActivity(sendIntent);
                    isShareInitiated = true;
                } else {
                    AppUtils.showToast(this, String.format(getString(R.string.pop_app_not_install), "WhatsApp"));
                }
            } else {
                // The SMS route uses its own watermark string. The share counts only when sendSms
                // returns true, and "com.sms" labels this channel in the logged data.
                String strSmsMsg = strCallShareMsg + "\n" + (getString(R.string.share_watermark_sms, getString(R.string.app_name)));
                if (AppUtils.sendSms(this, phoneNumber, strSmsMsg)) {
                    isShareInitiated = true;
                    sharePackage = "com.sms";
                }
            }
        }
        if (isShareInitiated) {
            // A count of 1 switches the row icon to the selected check when onItemShareClicked
            // rebinds it.
            item.setCount(1);
            // Daily greeting shares store the current time as the last greeting share time.
            if (shareItem != null && shareItem.type == MediaPost.PostType.DAILY_GREETING) {
                Calendar calendar = Calendar.getInstance();
                AppController.getAppPreferences().setLastGreetingShareTime(calendar.getTimeInMillis());
            }

            recordShare(sharePackage, "Recent Calls", shortUrl);
        }
    }


    private void showPermissionsRequiredDialog(boolean permanentlyDenied) {
        Logger.logFatal("showPermissionsRequiredDialog : " + permanentlyDenied);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialogStyle);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_required, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // Both button handlers close over this dialog instance so that each one can dismiss it.
        dialogView.findViewById(R.id.btn_permit).setOnClickListener(v -> this.onGivePermissionClicked(permanentlyDenied, dialog, v));
        dialogView.findViewById(R.id.btn_reject).setOnClickListener(v -> this.onPermissionDeniedClicked(dialog, v));
        dialog.setOnCancelListener(dialog1 -> this.onPermissionDialogCancelled(dialog1));
        try {
            dialog.show();
        } catch (Exception e) {
        }
        // The window attributes are copied first so other settings are kept. Only the width is
        // stretched to the screen, and the height stays fitted to the content.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }


    /**
     * Builds the time window from local 00:00:00 today up to now. The millisecond field is not
     * reset, so the start keeps the current millisecond remainder.
     */
    private void loadRecentCalls() {
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startTimeStamp = calendar.getTimeInMillis();
        Logger.logFatal("Start Time : " + startTimeStamp + " CurrentTime : " + currentTimeMillis);
        ArrayList<CallLogEntry> callLog = CallLogReader.getCallsInRange(this, startTimeStamp, currentTimeMillis, -1);
        recentCalls.clear();
        // With no calls, only the status text changes; recentCalls was already cleared above.
        if (callLog.size() == 0) {
            Logger.logFatal("Size is 0");
            statusText.setText(getString(R.string.no_recent_calls));
        } else {
            statusText.setText(getString(R.string.select_recent_call_below));
            // Deduplicates by number, so the entry CallLogReader returns first wins. For example,
            // two calls from one number at 09:00 and 11:00 give a single row timed as whichever
            // came first in the result.
            HashSet<String> prevShownNumbers = new HashSet<>();
            for (CallLogEntry entry : callLog) {
                Logger.logFatal("" + entry);
                if (!prevShownNumbers.contains(entry.number)) {
                    // The row's call type comes from the entry's type together with its duration.
                    CallItem callItem = new CallItem(entry.number, CallItem.CallType.fromCallState(entry.type,entry.duration));
                    callItem.setTime(entry.date);
                    recentCalls.add(callItem);
                    prevShownNumbers.add(entry.number);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns silently when there is no share item or media. Otherwise it records the share twice:
     * as analytics params and as fields in the media's extras JSON, which is then stored.
     */
    public void recordShare(String sharePackage, String utmMedium, String strShortUrl) {
        if (shareItem == null || shareItem.media == null) {
            return;
        }

        // When the item carries its own params map, that same map is written into, so these keys
        // stay on shareItem.params afterwards.
        HashMap<String, String> params = shareItem.params != null ? shareItem.params : new HashMap<>();
        params.put("Origin", shareItem.media.getAddress());
        params.put("utm_source", "appshare");
        params.put("utm_medium", utmMedium);
        params.put("package", sharePackage);
        params.put("share_url", strShortUrl);
        params.put("status", "sent");

        // Empty or malformed extras give way to a fresh JSON object, so unparsable existing extras
        // are replaced rather than merged.
        String extrasJsonStr = shareItem.media.getExtrasJson();
        JSONObject jsonExtras = null;
        if (!TextUtils.isEmpty(extrasJsonStr)) {
            try {
                jsonExtras = new JSONObject(extrasJsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (jsonExtras == null) {
            jsonExtras = new JSONObject();
        }

        try {
            jsonExtras.put("utm_source", "appshare");
            jsonExtras.put("utm_medium", utmMedium);
            jsonExtras.put("package", sharePackage);
            jsonExtras.put("share_url", strShortUrl);
            jsonExtras.put("status", "sent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The updated extras are written back before saveEvent so that the stored event carries
        // the share fields.
        shareItem.media.setExtrasJson(jsonExtras.toString());
        Analytics.getInstance(AppController.getAppContext()).logEvent(shareItem.media.getCity(), params);
        LocalDataStore.getInstance(AppController.getAppContext()).saveEvent(shareItem.media);
        // A card event is added only when the item has a location.
        if (shareItem.location != null) {
            LocalDataStore.getInstance(AppController.getAppContext()).addCardEvent(shareItem.location);
        }
    }


    /**
     * Logs one give-or-cancel event under "SmartReply" per permission name; a null array logs
     * nothing.
     */
    public void logPermissionState(String[] strArray, boolean isGranted) {
        if (strArray != null) {
            for (String str : strArray) {
                shareViewModel.logGiveOrCancel("SmartReply", str, isGranted);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra may return null; the isEmpty check below treats that the same as a
        // missing URL.
        if (getIntent() != null && getIntent().getExtras() != null) {
            shareItem = getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
            shortUrl = getIntent().getStringExtra("EXTRA_SHORT_URL");
        }
        if (TextUtils.isEmpty(shortUrl) || shareItem == null) {
            AppUtils.showToast(this, getString(R.string.invalid_url));
            finish();
            return;
        }
        // The view model has to exist before the permission flow starts, because both
        // logPermissionState and onRequestPermissionsResult use it.
        shareViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        // This check runs before setContentView, so a device without WhatsApp finishes without
        // inflating the layout.
        whatsAppPackage = AppUtils.getWhatsAppBusinessPackage(AppController.getAppContext());
        if (TextUtils.isEmpty(whatsAppPackage)) {
            AppUtils.showToast(this, String.format(getString(R.string.pop_app_not_install), "WhatsApp"));
            finish();
            return;
        }
        setContentView(R.layout.activity_prev_share_incoming);
        initViews();
        requestCallLogPermission();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs, for each requested permission, whether it is now held (1 or 0). An empty
        // grantResults, as from an interrupted request, is handled as a denial; 0 is
        // PackageManager.PERMISSION_GRANTED.
        if (requestCode == 1002) {
            for (String permission : permissions) {
                shareViewModel.logEventWithValue("Share", permission, "", PermissionChecker.hasPermission(this, permission) ? 1 : 0);
            }
            if (grantResults.length == 0 || grantResults[0] != 0) {
                // After a denial, a false rationale flag means the system will not prompt again,
                // so the dialog takes the settings route.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALL_LOG)) {
                    showPermissionsRequiredDialog(true);
                } else {
                    showPermissionsRequiredDialog(false);
                }
            } else {
                loadRecentCalls();
            }
        }
    }


    private class RecentCallsAdapter extends RecyclerView.Adapter<RecentCallsAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return recentCalls.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            CallItem item = recentCalls.get(position);
            if (TextUtils.isEmpty(item.getName())) {
                viewHolder.titleView.setText(item.getNumber());
            } else {
                viewHolder.titleView.setText(item.getName() + " (" + item.getNumber() + ")");
            }
            viewHolder.subtitleView.setText(item.formatTimeOfDay());
            viewHolder.timeView.setText(item.getDateLabel());
            viewHolder.avatarView.setImageResource(item.getCallType().getIconResId());
            // Count 2 shows the success check and count 1 the selected check. Any other count
            // shows the WhatsApp icon on a circle, even when the share would go by SMS.
            if (item.getCount() == 2) {
                viewHolder.actionIcon.setImageResource(R.drawable.ic_check_success);
                viewHolder.actionIcon.setBackgroundResource(0);
            } else if (item.getCount() == 1) {
                viewHolder.actionIcon.setImageResource(R.drawable.ic_check_selected);
                viewHolder.actionIcon.setBackgroundResource(0);
            } else {
                viewHolder.actionIcon.setImageResource(R.drawable.ic_whatsapp);
                viewHolder.actionIcon.setBackgroundResource(R.drawable.bg_small_circle);
            }
            // The listener captures the bind-time position; loadRecentCalls' full refresh rebinds
            // every row, so captured positions are renewed with the list.
            viewHolder.actionIcon.setOnClickListener(v -> onItemShareClicked(position, v));

        }

        /**
         * Exceptions from the lookup or the share are swallowed. notifyItemChanged redraws the row
         * so that the count set by shareToContact shows.
         */
        private void onItemShareClicked(int position, View v) {
            try {
                CallItem item = recentCalls.get(position);
                shareToContact(item);
                notifyItemChanged(position);
            } catch (Exception e) {
            }

        }

        @Override
        public RecentCallsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_call_log, viewGroup, false);
            return new RecentCallsAdapter.ViewHolder(itemView);
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView subtitleView;
            private final TextView timeView;
            private final ImageView avatarView;
            private final ImageView actionIcon;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.findViewById(R.id.iv_layout);
                titleView = itemView.findViewById(R.id.text_title);
                subtitleView = itemView.findViewById(R.id.text_subtitle);
                timeView = itemView.findViewById(R.id.text_time);
                avatarView = itemView.findViewById(R.id.image_avatar);
                actionIcon = itemView.findViewById(R.id.image_action);
            }
        }

    }

}
