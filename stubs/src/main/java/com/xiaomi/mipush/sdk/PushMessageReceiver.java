// Stand-in for the Xiaomi Mi Push SDK's PushMessageReceiver: the callbacks a Mi Push receiver
// overrides. No Mi Push service sends its broadcasts here, so onReceive has nothing to decode.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Base of the app's Mi Push receiver. */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    /**
     * This is empty here, so none of the callbacks below is ever called; the Mi Push SDK's
     * onReceive passes each broadcast on to them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
