package com.i2e1.taltenia.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.i2e1.taltenia.share.Logger;

/**
 * Worker that logs each time it is run.
 */
public class MyJobService extends Worker {

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public MyJobService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        // Context and parameters are passed straight to Worker.
        super(appContext, workerParams);
    }

    /**
     * Called when a new work request is dispatched, here we return ListenableWorker.Result.success() for all tasks.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Logs on every run and does no other work.
        Logger.logFatal("MyJobService onStart job " + getId() + " , " + getTags());

        // Returns the same result on every run, regardless of input.
        return ListenableWorker.Result.success();
    }
}
