// Stand-in for Google Play services' SMS Retriever API: its broadcast action and extras, and the
// client that starts listening. Nothing arrives unless an SMS_RETRIEVED broadcast is sent.
package com.google.android.gms.auth.api.phone;

import android.app.Activity;

/** Entry point of the SMS Retriever API. */
public final class SmsRetriever {

    /** Broadcast action of a retrieved SMS (or of a timeout). */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";

    /** Extra holding the com.google.android.gms.common.api.Status of the retrieval. */
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    /** Extra holding the full text of the retrieved SMS. */
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    /**
     * The activity is ignored in this stub, unlike Play services, whose client is tied to it.
     */
    public static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient();
    }
}
