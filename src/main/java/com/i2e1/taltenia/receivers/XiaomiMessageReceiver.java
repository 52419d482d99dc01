/*
 * Receives Xiaomi push callbacks and keeps the latest registration id, alias, topic, user account,
 * message content and accept-time window in instance fields. Command results update a field only
 * when the result code is 0. Notification callbacks store the content plus the first non-empty of
 * topic, alias and user account. Pass-through messages are also parsed from JSON into a Bundle and
 * handed to CleverTap to build a notification. Permission requests open XiaomiPermissionActivity
 * on API 23 and above when the app targets 23 or higher.
 */
package com.i2e1.taltenia.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.Utils;
import com.i2e1.taltenia.activities.XiaomiPermissionActivity;
import com.i2e1.taltenia.share.Logger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;

public class XiaomiMessageReceiver extends PushMessageReceiver {
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mMessage;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    private String mReason;
    private String mCommand;
    private long mResultCode = -1;

    /**
     * Joins the items with single spaces and also pads both ends, so {"a","b"} becomes " a b ". A
     * null array throws NullPointerException in the loop.
     */
    public String arrayToString(String[] array) {
        String s = " ";
        for (String str : array) {
            s = s + str + " ";
        }
        return s;
    }


    @Override
    public void onCommandResult(Context context, MiPushCommandMessage commandMessage) {
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        // Missing or short argument lists give null instead of throwing. For example, a register
        // result with one argument sets cmdArg1 to that argument and cmdArg2 to null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A field changes only when commandMessage.getResultCode() returns 0. Otherwise the
            // earlier value stays.
            if (commandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        mMessage = message.getContent();
        // Only the first non-empty of getTopic(), getAlias() and getUserAccount() is stored. For
        // example, when getTopic() is non-empty, getAlias() and getUserAccount() are not read into
        // fields.
        if(!TextUtils.isEmpty(message.getTopic())){
            mTopic = message.getTopic();
        }else if(!TextUtils.isEmpty(message.getAlias())){
            mAlias = message.getAlias();
        }else if(!TextUtils.isEmpty(message.getUserAccount())){
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // Makes the same field updates as onNotificationMessageArrived; this method opens no
        // screen.
        mMessage = message.getContent();
        if(!TextUtils.isEmpty(message.getTopic())){
            mTopic = message.getTopic();
        }else if(!TextUtils.isEmpty(message.getAlias())){
            mAlias = message.getAlias();
        }else if(!TextUtils.isEmpty(message.getUserAccount())){
            mUserAccount = message.getUserAccount();
        }

    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // The same getContent() string stored in mMessage is parsed into the bundle below.
        mMessage = message.getContent();
        if(!TextUtils.isEmpty(message.getTopic())){
            mTopic = message.getTopic();
        }else if(!TextUtils.isEmpty(message.getAlias())){
            mAlias = message.getAlias();
        }else if(!TextUtils.isEmpty(message.getUserAccount())){
            mUserAccount = message.getUserAccount();
        }
        // Utils.stringToBundle throws JSONException when the content is not valid JSON. In that
        // case the trace is printed and no notification is created, while the fields above are
        // already updated.
        try {
            CleverTapAPI.createNotification(context, Utils.stringToBundle(message.getContent()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage commandMessage) {
        String command = commandMessage.getCommand();
        List<String> arguments = commandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Repeats the register branch of onCommandResult, so mRegId is set by whichever of the two
        // callbacks arrives with result code 0.
        if ("register".equals(command)) {
            if (commandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        // The superclass handler runs first, then the requested permissions are logged
        // space-separated before any UI starts.
        super.onRequirePermissions(context, permissions);
        Logger.logFatal("onRequirePermissions is called. need permission" + arrayToString(permissions));
        // Xiaomi push SDK需要开发者自行处理向用户申请权限。
        // 大多系统在targetSDK>=23时，申请权限的API是有变化的。
        // 注意：由于以下代码是调用动态权限，所以只在android6.0以上版本运行。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getApplicationInfo().targetSdkVersion >= 23) {
            // The permissions array goes to XiaomiPermissionActivity as the "permissions" extra.
            // NEW_TASK is needed to start an activity from a receiver context, and
            // EXCLUDE_FROM_RECENTS keeps it out of the recents list. Below API 23 nothing is
            // started.
            Intent mIntent = new Intent(context, XiaomiPermissionActivity.class);
            mIntent.putExtra("permissions", permissions);
            mIntent.addFlags(
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            context.startActivity(mIntent);
        }
    }
}
