// Stand-in for Google Play services auth's CredentialsApi: the phone number hint picker, which needs
// the Play services host that this build doesn't have.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/** Credentials calls made through a GoogleApiClient. */
public interface CredentialsApi {

    /** The intent of the hint picker screen; there is none here, so this always throws. */
    default PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        // Play services instead returns a PendingIntent that opens its picker.
        throw new IllegalStateException("The Google Play services hint picker is not available here");
    }
}
