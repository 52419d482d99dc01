// Stand-in for Google Play services auth's Auth entry point (credentials part). The hint picker is
// a Play services screen, which this build doesn't have: a client for CREDENTIALS_API can't be built.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/** The credentials Api to add to a GoogleApiClient, and the credentials calls. */
public final class Auth {

    private static final Api.ClientKey<Api.Client> CREDENTIALS_CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> CREDENTIALS_CLIENT_BUILDER =
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                                              OnConnectionFailedListener failedListener) {
                    // This stub always throws on building a client, unlike Play services, where
                    // CREDENTIALS_API gives a working credentials client.
                    throw new IllegalStateException("The Google Play services credentials service is not available here");
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API =
            new Api<>("Auth.CREDENTIALS_API", CREDENTIALS_CLIENT_BUILDER, CREDENTIALS_CLIENT_KEY);

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
    };

    private Auth() {
    }
}
