package com.i2e1.taltenia.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.CallLogReader;
import com.i2e1.taltenia.share.Logger;

import java.util.ArrayList;

/**
 * Worker that reads the most recent call-log entry using CallLogReader and logs it.
 */
public class CallLogService extends Worker {


    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public CallLogService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        // Context and parameters are passed straight to Worker.
        super(appContext, workerParams);
    }

    /**
     * On start, pulls the last call (max 1) and logs it.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Logs on every run, before the call log is read.
        Logger.logFatal("CallLogService onStart job " + getId() + getTags());

        // Asks CallLogReader for at most one entry.
        ArrayList<?> details = CallLogReader.getRecentCalls(AppController.getInstance(), 1, 0);
        // With an empty list nothing is logged, and the worker returns the same result as when a
        // call is found.
        if (details.size() > 0) {
            Logger.logFatal("Type: " + details.get(0));
        }
        return ListenableWorker.Result.success();
    }
}
