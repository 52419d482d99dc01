// Stand-in for the Sinch Verification SDK's Config: the settings a verification is created with.
package com.sinch.verification;

import android.content.Context;

/** Application key, app hash and context of the verifications. */
public class Config {

    final String applicationKey;
    final String appHash;
    final Context context;

    Config(String applicationKey, String appHash, Context context) {
        this.applicationKey = applicationKey;
        this.appHash = appHash;
        this.context = context;
    }
}
