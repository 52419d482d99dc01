/*
 * Dispatches taps on notification actions. onReceive reads an action string, an optional CallItem
 * and a counter from the intent extras, then routes to one of four screen-opening methods. Each
 * method starts activities from a receiver context, using FLAG_ACTIVITY_NEW_TASK or a
 * TaskStackBuilder, and every method except openShareScreen records a Notification_Clicked event.
 * Empty or unknown actions do nothing.
 */
package com.i2e1.taltenia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.TaskStackBuilder;

import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.NotificationHandlerTransparentActivity;
import com.i2e1.taltenia.activities.ShareActivityNew;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;

public class SmartReplyReceiver extends BroadcastReceiver {
    public void showDailyGreetingNotification(Context context, String action) {
        // homeIntent is the bottom of the rebuilt back stack. It opens on tab 1 and clears any
        // existing task, so pressing back from the greeting handler lands on the home tabs.
        Intent homeIntent = new Intent(context, MainActivityWithTabs.class);
        homeIntent.putExtra("EXTRA_DEFAULT_TAB", 1);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent dailyGreetingNotification = new Intent(context, NotificationHandlerTransparentActivity.class);
        dailyGreetingNotification.putExtra("EXTRA_NOTIFICATION_TYPE",
                ActionType.DAILY_THOUGHTS_CAROUSEL.getValue());

        // addNextIntentWithParentStack also adds any parents declared for MainActivityWithTabs in
        // the manifest. The greeting handler is added last, so it is the activity on top.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(homeIntent);
        stackBuilder.addNextIntent(dailyGreetingNotification);
        stackBuilder.startActivities();

        // track event
        AppController.getEventTracker().sendCounterEvent("Notification_Clicked", "DAILY_GREET_NOTIFICATION", 0, action);
        Analytics.trackAction("alarm_popup_send", "DAILY_GREETING", "");
    }

    /**
     * Opens the share screen tagged with the AR_NOTIFICATION origin and reports the click with the
     * caller's counter. openShareScreen starts the same screen without reporting anything.
     */
    public void openArNotification(Context context, int counter, String action) {
        Intent shareScreenIntent = new Intent(context, ShareActivityNew.class);
        shareScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareScreenIntent.putExtra("EXTRA_ORIGIN",
                "AR_NOTIFICATION");

        context.startActivity(shareScreenIntent);

        AppController.getEventTracker()
                .sendCounterEvent("Notification_Clicked", "AR_NOTIFICATION", counter, action);
    }

    public void openShareScreen(Context context) {
        Intent shareScreenIntent = new Intent(context, ShareActivityNew.class);
        shareScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareScreenIntent.putExtra("EXTRA_ORIGIN",
                "AR_NOTIFICATION");

        context.startActivity(shareScreenIntent);
    }

    public void openCommunicationScreen(Context context, String action, CallItem item, int counter) {
        // Only ar_user_linq gets the "basic" share option and auto-click type 1. ar_user_info gets
        // type 2, while ar_user_chat keeps type 0 and an empty option.
        String shareOption = "ar_user_linq".equals(action) ? "basic" : "";

        int autoClickType = 0;
        if ("ar_user_linq".equals(action)) {
            autoClickType = 1;
        } else if ("ar_user_info".equals(action)) {
            autoClickType = 2;
        }

        // Requires a non-null item, since item.getNumber() is read below. The item travels to
        // ClientCommunicationActivity both inside this ChatHeadData as settings and as the mobile
        // number extra.
        ChatHeadData chatHeadData = new ChatHeadData();
        chatHeadData.settings = item;
        chatHeadData.label = null;
        chatHeadData.message = shareOption;
        chatHeadData.dismissible = false;
        chatHeadData.chatHeadName = "AR_NOTIFICATION";
        chatHeadData.subtitle = "AR_NOTIFICATION";

        Intent communicationIntent = new Intent(context, ClientCommunicationActivity.class);
        communicationIntent.putExtra("EXTRA_MOBILE_NO",
                item.getNumber());
        communicationIntent.putExtra("EXTRA_SHARE_OPTIONS",
                chatHeadData);
        communicationIntent.putExtra("EXTRA_ORIGIN",
                "AR_NOTIFICATION");
        communicationIntent.putExtra("EXTRA_AUTO_CLICK",
                autoClickType);
        communicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(communicationIntent);

        AppController.getEventTracker()
                .sendCounterEvent("Notification_Clicked", "AR_NOTIFICATION", counter, action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        CallItem item = intent.getParcelableExtra("item");
        // counter defaults to 1 when the extra is absent, and it is forwarded unchanged to the
        // click events.
        int counter = intent.getIntExtra("counter", 1);

        // The log line runs only when a CallItem is present; the routing below does not check for
        // it.
        if (item != null) {
            Logger.logFatal("SmartReplyReceiver action : " + action
                    + " count : " + counter
                    + " item : (" + item.getNumber() + ", " + item.getCallType().getLabel(null) + ")");
        }

        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "ar_user_linq":
                case "ar_user_chat":
                case "ar_user_info":
                    openCommunicationScreen(context, action, item, counter);
                    break;
                case "more":
                    openArNotification(context, counter, action);
                    break;
                case "sample":
                    openShareScreen(context);
                    break;
                case "daily_greeting_send":
                    showDailyGreetingNotification(context, action);
                    break;
            }
        }
    }
}
