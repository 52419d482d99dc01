package com.i2e1.taltenia.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.i2e1.taltenia.share.Logger;
import com.taltenia.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import account.BaseResponse;
import account.ResponseParser;
import api.ApiCallback;
import api.request.CaptureEventsRequest;
import app.database.LocalDataStore;

/**
 * Scheduled by AppUtils.scheduleBackgroundWork ("com_i2e1_linq_events", every 15 minutes, on a
 * network). Sends the unsynced rows of t_events through CaptureEventsRequest and, once the server
 * accepts them, removes exactly the rows that were sent. A failed upload keeps the rows and asks
 * WorkManager to retry.
 */
public class SyncJobService extends Worker {

    public SyncJobService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        CaptureEventsRequest request = new CaptureEventsRequest(context);
        if (request.getEventCount() == 0) {
            return ListenableWorker.Result.success();
        }

        // The ids are taken from the events actually put in this request, so events stored while
        // the upload runs stay for the next run.
        final ArrayList<Integer> ids = new ArrayList<>();
        JSONArray events = request.getEvents();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && event.has("id")) {
                ids.add(event.optInt("id"));
            }
        }

        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] synced = {false};
        AppController.getApiClient().captureEvents(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                BaseResponse result = ResponseParser.parse("SyncEventsParam", response);
                synced[0] = result.status == 0;
                done.countDown();
            }

            @Override
            public void onError(BaseResponse response) {
                Logger.logFatal("SyncJobService upload failed " + response);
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

        if (!synced[0]) {
            return ListenableWorker.Result.retry();
        }
        LocalDataStore.getInstance(context).deleteEvents(ids, true);
        Logger.logFatal("SyncJobService uploaded events: " + ids.size());
        return ListenableWorker.Result.success();
    }
}
