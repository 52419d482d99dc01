// Stand-in for the Sinch Verification SDK's ConfigBuilder: collects the application key, app hash
// and context into a Config.
package com.sinch.verification;

import android.content.Context;

/** Builder of the verification Config. */
public class ConfigBuilder {

    private String applicationKey;
    private String appHash;
    private Context context;

    ConfigBuilder() {
    }

    public ConfigBuilder applicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
        return this;
    }

    public ConfigBuilder appHash(String appHash) {
        this.appHash = appHash;
        return this;
    }

    public ConfigBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public Config build() {
        return new Config(applicationKey, appHash, context);
    }
}
