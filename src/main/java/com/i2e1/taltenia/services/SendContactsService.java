package com.i2e1.taltenia.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.i2e1.taltenia.share.Logger;
import com.taltenia.application.AppController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import account.BaseResponse;
import account.ResponseParser;
import api.ApiCallback;
import api.request.SyncContactsRequest;

/**
 * Scheduled by AppUtils.scheduleBackgroundWork ("com_i2e1_linq_sync_contacts_v2", every 3 days,
 * on a network). Reads the phone numbers of the Contacts provider, one entry per distinct number,
 * and sends them with SyncContactsRequest. Without the contacts permission or with no contacts
 * there is nothing to send. A failed upload is retried by WorkManager.
 */
public class SendContactsService extends Worker {

    public SendContactsService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.logFatal("SendContactsService: no contacts permission");
            return ListenableWorker.Result.success();
        }

        HashMap<String, Map<String, String>> contacts = readContacts(context);
        if (contacts.isEmpty()) {
            return ListenableWorker.Result.success();
        }

        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] synced = {false};
        AppController.getApiClient().syncContacts(new SyncContactsRequest(contacts), new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                synced[0] = ResponseParser.parse("SyncContactsParam", response).status == 0;
                done.countDown();
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.logFatal("SendContactsService upload failed " + response);
                done.countDown();
            }
        });

        try {
            if (!done.await(2, TimeUnit.MINUTES)) {
                return ListenableWorker.Result.retry();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ListenableWorker.Result.retry();
        }
        return synced[0] ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }

    /**
     * Keyed by the number with spaces and dashes removed, so a number saved twice is sent once.
     */
    private HashMap<String, Map<String, String>> readContacts(Context context) {
        HashMap<String, Map<String, String>> contacts = new HashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (cursor.moveToNext()) {
                String number = cursor.getString(numberIndex);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String key = number.replaceAll("[\\s-]", "");
                HashMap<String, String> entry = new HashMap<>();
                entry.put("name", cursor.getString(nameIndex) == null ? "" : cursor.getString(nameIndex));
                entry.put("mobile", key);
                contacts.put(key, entry);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }
}
