/*
 * Confirms and then deletes one listing, identified by the EXTRA_LINQ_ID extra, using dialogs
 * shown over this activity. onCreate checks the ID and shows a confirm dialog. OK leads to
 * performDelete, which shows a wait dialog and sends the delete request. The callback routes to
 * onDeleteSucceeded or onDeleteFailed according to the parsed status. Cancel, failure and success
 * are each recorded through trackResult, both as a stored event and as an analytics event, before
 * the activity finishes.
 */
package com.i2e1.taltenia.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.LimitHolder;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.R;

import app.database.LocalDataStore;
import api.ApiCallback;
import api.request.DeleteListingRequest;
import account.BaseResponse;
import account.ResponseParser;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteLinqDialogActivity extends BaseActivity {

    /**
     * -3 means the extra was missing; onCreate stops at that value.
     */
    private int linqId;
    private String origin;

    private void onConfirmClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        performDelete();
    }

    /**
     * Runs on back press or an outside touch: the activity finishes with no transition and no
     * tracking, unlike the cancel button.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
        overridePendingTransition(0, 0);
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
        overridePendingTransition(0, 0);
        trackResult("no", "canceled");
    }

    /**
     * Builds a LocationRecord whose address is origin and whose city and country are the fixed
     * value "logout". The record is saved with option and status as JSON extras, and the city
     * value becomes the analytics event name. If a JSONException occurs, the stored extras lack
     * those keys.
     */
    public void trackResult(String option, String status) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);
        record.setCity("logout");
        record.setCountry("logout");
        JSONObject objToSend = new JSONObject();
        try {
            objToSend.put("option", option);
            objToSend.put("status", status);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        record.setExtrasJson(objToSend.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(record);

        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Origin", record.getAddress());
        eventParams.put("option", option);
        eventParams.put("status", status);
        Analytics.getInstance(AppController.getInstance()).logEvent(record.getCity(), eventParams);
    }

    /**
     * The toast and finish are skipped if the activity is already finishing, but the failure is
     * tracked in every case.
     */
    public void onDeleteFailed() {
        if (!isFinishing()) {
            AppUtils.showToast(AppController.getInstance(), getString(R.string.delete_error));
            finish();
        }
        trackResult("yes", "failed");
    }

    /**
     * Removes the local marker and resets the sync state to 0 under the current sync key. It then
     * posts a LimitHolder event carrying the ID for EventBus subscribers, before the toast and
     * finish.
     */
    public void onDeleteSucceeded() {
        LocalDataStore.getInstance(this).deleteMarker(linqId);
        String from = AppController.getAppPreferences().getSyncKey();
        AppController.getAppPreferences().saveSyncState(0L, from, 2);
        EventBus.getDefault().post(new LimitHolder(linqId));
        if (!isFinishing()) {
            AppUtils.showToast(AppController.getInstance(), getString(R.string.delete_success));
            finish();
        }
        trackResult("yes", "success");
    }

    /**
     * The window is set to full width and wrapped height after show(), so the resize applies to
     * the dialog that is already shown.
     */
    public void showConfirmDialog(int linqId, HashMap<String, String> records, LocationRecord marker) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.TalteniaAlertDialog);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.delete_event));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onCancelClick(dialog, which));
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onConfirmClick(dialog, which));
        builder.setOnCancelListener((dialog) -> onDialogDismissed(dialog));
        final Dialog dialog = builder.create();
        try {
            // An exception from show() is ignored.
            dialog.show();
        } catch (Exception ex) {
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        linqId = getIntent().getIntExtra("EXTRA_LINQ_ID", -3);

        if (linqId == -3) {
            AppUtils.showToast(this, getString(R.string.went_wrong));
            finish();
            return;
        }

        // Falls back to "DeleteLinq" below when the extra is absent or empty.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "DeleteLinq";
        }

        showConfirmDialog(linqId, null, null);
    }

    /**
     * The wait dialog cannot be cancelled, so it stays up until a callback dismisses it. If create
     * or show throws, waitDialog may stay null, which both callbacks check.
     */
    public void performDelete() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.TalteniaAlertDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater
                .inflate(R.layout.activity_wait_dialog, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.info_text);
        textView.setText(R.string.delete_progress);
        builder.setView(dialogView);
        builder.setCancelable(false);
        androidx.appcompat.app.AlertDialog waitDialog = null;
        try {
            waitDialog = builder.create();
            waitDialog.show();
        } catch (Exception ex) {
        }

        DeleteListingRequest paramRequest = new DeleteListingRequest(linqId);
        // An effectively final copy, so the anonymous listener can capture it.
        androidx.appcompat.app.AlertDialog finalWaitDialog = waitDialog;

        ApiCallback.ResultListener listener = new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String message) {
                try {
                    if (finalWaitDialog != null && finalWaitDialog.isShowing()) {
                        finalWaitDialog.dismiss();
                    }
                } catch (Exception ex) {
                }

                // Only status 0 counts as success; any other status is treated as a failure and
                // the raw message is logged.
                if (ResponseParser.parse("DeleteLinqByIdParam", message).status == 0) {
                    onDeleteSucceeded();
                } else {
                    Logger.log("fatal", "error : " + message);
                    onDeleteFailed();
                }
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.log("fatal", "error : " + response);
                try {
                    if (finalWaitDialog != null && finalWaitDialog.isShowing()) {
                        finalWaitDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                onDeleteFailed();
            }
        };


        AppController.getApiClient().deleteListing(paramRequest, listener);
    }

}
