// Stand-in for the Xiaomi Mi Push SDK's MiPushClient. There is no Mi Push service here: registering
// does nothing and no registration id is ever assigned.
package com.xiaomi.mipush.sdk;

import android.content.Context;

/** Registration with the Mi Push service. */
public final class MiPushClient {

    private MiPushClient() {
    }

    /** Asks the Mi Push service for a registration; there is none to ask here. */
    public static void registerPush(Context context, String appId, String appKey) {
    }

    /** The registration id assigned to this app, or null while none has been assigned. */
    public static String getRegId(Context context) {
        return null;
    }
}
