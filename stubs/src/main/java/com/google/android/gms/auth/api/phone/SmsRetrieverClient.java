// Stand-in for Google Play services' SmsRetrieverClient: starting the retriever succeeds at once;
// a matching SMS would then come as an SMS_RETRIEVED broadcast.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Starts waiting for one SMS addressed to this app. */
public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    /** Starts listening; the Task succeeds once listening has started. */
    public Task<Void> startSmsRetriever() {
        // This always succeeds at once here, while Play services' task can fail.
        return Tasks.forResult(null);
    }
}
