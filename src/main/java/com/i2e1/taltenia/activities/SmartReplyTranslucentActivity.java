/*
 * Presents a floating chat-head screen for recent callers and builds the related notifications.
 * The static start launches it with a CallItem. onCreate and onNewIntent push each caller through
 * addCallItem into an in-memory list kept newest-first with one entry per number. changeContent
 * then shows the head of that list through ShareOptionsViewModel and finishes when the list is
 * empty. Skip, back and leaving via home or recents all go through logAction, which sends the
 * whole list to EventLoggerViewModel and finishes on skip events. A CloseDialogReceiver,
 * registered only while resumed, records why system dialogs closed so onUserLeaveHint can tell
 * home and recents apart from other exits.
 */
package com.i2e1.taltenia.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.database.LocalDataStore;

import com.i2e1.callbubbles.calllog.CallItem;
import com.taltenia.application.AppController;
import com.taltenia.fragments.OnboardingShareSheet;
import com.taltenia.fragments.ShareBottomSheetFragment;
import com.taltenia.fragments.SmartReplyFragment;
import com.i2e1.taltenia.model.CallLogEntry;
import com.i2e1.taltenia.model.Delivery;
import com.i2e1.taltenia.model.NotificationConfig;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.receivers.SmartReplyReceiver;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.CallLogReader;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.ShareOptionsViewModel;
import com.i2e1.taltenia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class SmartReplyTranslucentActivity extends BaseActivity {
    /**
     * Created in onCreate only when a caller is present; it is registered in onResume and
     * unregistered in onPause.
     */
    private SmartReplyTranslucentActivity.CloseDialogReceiver closeReceiver;
    private ShareOptionsViewModel viewModel;
    /**
     * Callers currently queued, newest first, with at most one entry per number; index 0 is the
     * one on screen.
     */
    private ArrayList<CallItem> items = new ArrayList();
    private SmartAlertPrefs chatStatePrefs;
    private EventLoggerViewModel chatViewModel;
    private ListingViewModel replyViewModel;
    /**
     * Set by CloseDialogReceiver to "recentapps" or "homekey", and reset to empty after
     * onHomeOrRecentsLeave reads it.
     */
    private String closeReason;
    private Observer<Shop> markerModelObserver;
    private Callback replyListener;

    public SmartReplyTranslucentActivity() {
        this.chatStatePrefs = SmartAlertPrefs.getInstance(AppController.getInstance());
        this.closeReason = "";
        this.markerModelObserver = new Observer<Shop>() {
            @Override
            public void onChanged(Shop listingModel) {
                Logger.logFatal("markerModelObserver listingModel : " + listingModel.getId());
            }
        };
        // Handed to share sheets in onAttachFragment so that dismissing them finishes this
        // activity with a result.
        this.replyListener = () -> {
            this.finishWithResult();
        };
    }

    /**
     * Cancels by the hash of the formatted number, the same id buildNotifications posts under, so
     * only that caller's notification goes and the group summary is left in place.
     */
    public static void dismissNotification(CallItem item) {
        NotificationManager manager = (NotificationManager) AppController.getInstance().getSystemService("notification");
        manager.cancel(item.getFormattedNumber().hashCode());
        AppController.getEventTracker().sendCounterEvent("Notification_Dismiss", "AR_NOTIFICATION", 0, "");
    }

    /**
     * The reason is only logged. With items [A, B, C] it shows A and sets remaining to 2; an empty
     * list finishes the activity instead.
     */
    private void changeContent(String reason) {
        Logger.log("SmartReplyTranslucentActivity", "changeContent : " + reason);
        Logger.log("SmartReplyTranslucentActivity", "changeContent size : " + this.items.size());
        if (this.items.isEmpty()) {
            this.finish();
        } else {
            CallItem item = this.items.get(0);
            this.viewModel.setCallItem(item);
            this.viewModel.setRemaining(this.items.size() - 1);
            this.viewModel.setUpdateReason("refresh");
        }
    }

    // Counts distinct numbers from calls since the later of the last shown chat head and the start of today.
    private static int countTodayChats(Context context) {
        long lastShownTime = AppController.getAppPreferences().getLastChatHeadShownTime();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        Calendar cal2 = Calendar.getInstance();
        cal2.set(11, 0);
        cal2.set(12, 0);
        cal2.set(13, 0);
        long startOfDay = cal2.getTimeInMillis();
        // Clamping keeps an older chat head from widening the window past today's start. For
        // example, a head last shown at 22:00 yesterday gives a window from the start of today
        // until now.
        lastShownTime = Math.max(lastShownTime, startOfDay);
        ArrayList<CallLogEntry> entries = CallLogReader.getCallsInRange(context, lastShownTime, currentTime, -1);
        HashSet<String> tempNumbers = new HashSet();
        int counter = 0;

        // Counts distinct numbers, so calls from A, B and then A again give 2.
        for (CallLogEntry entry : entries) {
            if (!tempNumbers.contains(entry.number)) {
                ++counter;
                tempNumbers.add(entry.number);
            }
        }

        entries.clear();
        tempNumbers.clear();
        return counter;
    }

    /**
     * Reads a theme attribute's resource id and returns 0 when the theme does not define it. The
     * TypedArray is recycled before returning.
     */
    private int resolveThemeResource(int id) {
        TypedArray arr = this.getTheme().obtainStyledAttributes(new int[]{id});
        int themeResource = arr.getResourceId(0, 0);
        arr.recycle();
        return themeResource;
    }

    private void onSkipClick(View view) {
        // Logging with Chat_Head_Skip makes logAction finish the activity.
        this.logAction("dismiss", "Chat_Head_Skip");
    }

    private void finishWithResult() {
        // Skips when already finishing, so several sheet dismissals set the result and finish only
        // once.
        if (!this.isFinishing()) {
            this.setResult(-1);
            this.finish();
        }

    }

    private void onHomeOrRecentsLeave() {
        // Home or recents exits log Chat_Head_Skip, which finishes the screen. Any other exit logs
        // Chat_Head_Pause only when no reason was recorded, and logAction turns the empty action
        // into "dismiss".
        if (!"recentapps".equals(this.closeReason) && !"homekey".equals(this.closeReason)) {
            if (TextUtils.isEmpty(this.closeReason)) {
                this.logAction(this.closeReason, "Chat_Head_Pause");
            }
        } else {
            this.logAction(this.closeReason, "Chat_Head_Skip");
        }

        // Clearing the reason stops a stale home/recents value from being applied to the next
        // leave.
        this.closeReason = "";
    }

    private static void recordEvent(CallItem item, String event, String flow) {
        long listingId = SmartAlertPrefs.getInstance(AppController.getInstance()).getWhatListingId();
        // Chat_Head_Init always stores the init time, while Chat_Head_Shown stores the show time
        // only for the SmartReplyFlyOut flow.
        if ("Chat_Head_Init".equals(event)) {
            SmartAlertPrefs.getInstance(AppController.getInstance()).setLastChatHeadInitTime(Calendar.getInstance().getTimeInMillis());
        } else if ("Chat_Head_Shown".equals(event) && "SmartReplyFlyOut".equals(flow)) {
            SmartAlertPrefs.getInstance(AppController.getInstance()).setLastChatHeadShowTime(Calendar.getInstance().getTimeInMillis());
        }

        // A null item still sends the event, with an empty call type and an empty screen name.
        String callType = item != null ? item.getCallType().getLabel(null) : "";
        String screenName = "";
        if (item != null && !TextUtils.isEmpty(item.getNumber())) {
            screenName = item.getNumber();
        }

        AppController.getEventTracker().sendLinqEvent(flow, event, callType, listingId, screenName);
    }

    public static void showNotification(Context context, CallItem item) {
        NotificationConfig config = new NotificationConfig(AppController.getInstance(), "channel_id_smreply");
        // The action text uses the caller's name and falls back to the number when no name is
        // known.
        config.setAction("WhatsApp directly to " + (TextUtils.isEmpty(item.getName()) ? item.getNumber() : item.getName()));
        // This request code becomes the notify id of the group summary posted in
        // buildNotifications.
        config.setRequestCode(1001);
        // The distinct-caller count is put into both notification intents and is also sent with
        // the Notification_Sent counter event.
        int count = countTodayChats(context);
        buildNotifications(config, item, count);
        AppController.getEventTracker().sendCounterEvent("Notification_Sent", "AR_NOTIFICATION", count, "");
    }

    /**
     * Posts two notifications in one group. The per-caller one is keyed by the formatted number's
     * hash, and the summary is keyed by config's request code. Posting again for the same number
     * replaces that caller's notification, while the summary is replaced on every call.
     */
    private static void buildNotifications(NotificationConfig config, CallItem item, int counter) {
        RemoteViews expandedView = new RemoteViews("com.i2e1.taltenia", 2131558847);
        expandedView.setTextViewText(2131363195, config.getAction());
        expandedView.setTextViewText(2131363194, config.getText());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(config.getContext(), config.getChannelId());
        builder.setSmallIcon(config.getIcon());
        builder.setColor(-14835214);
        builder.setContentTitle(config.getAction());
        builder.setChannelId(config.getChannelId());
        builder.setContentText(config.getText());
        builder.setAutoCancel(config.isEnabled());
        builder.setGroup("group_smart_reply_notification");
        int notificationId = item.getFormattedNumber().hashCode();
        Intent notificationIntent = new Intent(AppController.getInstance(), SmartReplyReceiver.class);
        notificationIntent.putExtra("action", "ar_user_chat");
        notificationIntent.putExtra("item", item);
        notificationIntent.putExtra("counter", counter);
        // Request code notificationId + 1 gives each caller its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the item and counter extras when the same caller is
        // notified again.
        PendingIntent notificationClickedIntent = PendingIntent.getBroadcast(AppController.getInstance(), notificationId + 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(notificationClickedIntent);
        builder.setCustomBigContentView(expandedView);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        NotificationManager manager = (NotificationManager) config.getContext().getSystemService("notification");
        manager.notify(notificationId, builder.build());
        Intent notificationIntent1 = new Intent(AppController.getInstance(), SmartReplyReceiver.class);
        notificationIntent1.putExtra("action", "more");
        notificationIntent1.putExtra("item", item);
        notificationIntent1.putExtra("counter", counter);
        // The summary uses a fixed request code, so with FLAG_UPDATE_CURRENT its extras carry the
        // latest item and counter.
        PendingIntent notificationClickedIntent1 = PendingIntent.getBroadcast(AppController.getInstance(), 1005, notificationIntent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder moreBuilder = new NotificationCompat.Builder(config.getContext(), config.getChannelId());
        moreBuilder.setSmallIcon(config.getIcon());
        moreBuilder.setColor(-14835214);
        moreBuilder.setContentTitle("You have new customers to check");
        moreBuilder.setChannelId(config.getChannelId());
        moreBuilder.setContentText("Click to see");
        moreBuilder.setAutoCancel(config.isEnabled());
        moreBuilder.setContentIntent(notificationClickedIntent1);
        moreBuilder.setGroup("group_smart_reply_notification");
        moreBuilder.setGroupSummary(true);
        manager.notify(config.getRequestCode(), moreBuilder.build());
    }

    private void setStatusBarTransparent(boolean isTransparent) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Transparent uses color 0; otherwise the theme's colorPrimaryDark attribute is
            // resolved to a color.
            this.getWindow().setStatusBarColor(isTransparent ? 0 : ContextCompat.getColor(this, this.resolveThemeResource(R.attr.colorPrimaryDark)));
        }

    }

    private void logAction(String action, String event) {
        // A null or empty action defaults to "dismiss" and an empty event to "Chat_Head_Skip", so
        // calls with empty arguments still log and finish.
        if (action == null || TextUtils.isEmpty(action)) {
            action = "dismiss";
        }

        if (TextUtils.isEmpty(event)) {
            event = "Chat_Head_Skip";
        }

        StringBuilder flagList = new StringBuilder();
        StringBuilder nameList = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        StringBuilder calltype = new StringBuilder();
        String flag = "0";

        // Builds parallel comma-separated lists over all queued callers. For a named caller
        // followed by an unnamed one, flagList is "1,0", nameList is the trimmed name then ",N/A",
        // and flag becomes "1" because at least one caller has a name. An empty queue sends empty
        // lists and flag "0".
        for (CallItem item : this.items) {
            if (numbers.length() > 0) {
                numbers.append(",");
            }

            numbers.append(item.getNumber());
            if (flagList.length() > 0) {
                flagList.append(",");
            }

            if (nameList.length() > 0) {
                nameList.append(",");
            }

            if (TextUtils.isEmpty(item.getName())) {
                flagList.append("0");
                nameList.append("N/A");
            } else {
                flagList.append("1");
                nameList.append(item.getName().trim());
                flag = "1";
            }

            if (calltype.length() > 0) {
                calltype.append(",");
            }

            calltype.append(item.getCallType().getLabel(null));
        }

        String listingId;
        // Prefers the listing held by ListingViewModel and falls back to the brand preferences'
        // list id when none is loaded.
        if (this.replyViewModel != null && this.replyViewModel.getListingValue() != null) {
            listingId = String.valueOf(this.replyViewModel.getListingValue().getId());
        } else {
            listingId = String.valueOf(AppController.getBrandPrefs().getListId());
        }

        this.chatViewModel.logChatHeadSkip(event, this.viewModel.getOrigin(), this.chatStatePrefs.getWhatListingId(), action, numbers.toString(), flag, flagList.toString(), nameList.toString(), calltype.toString(), listingId);
        // Only skip events finish the screen; a pause event is logged and the screen stays.
        if ("Chat_Head_Skip".equals(event)) {
            this.finish();
        }

    }

    public static void start(Context context, CallItem number) {
        // The init event is recorded before validation, so a null or numberless item is still
        // counted. Only a valid item launches the activity.
        recordEvent(number, "Chat_Head_Init", "SmartReplyFlyOut");
        if (number != null && !TextUtils.isEmpty(number.getNumber())) {
            AppController.getInstance().scheduleSmartReplyIfNeeded(number);
            Intent intent = new Intent(context, SmartReplyTranslucentActivity.class);
            intent.setFlags(268566528);
            intent.putExtra("EXTRA_ORIGIN", "SmartReplyFlyOut");
            // These extras are read by onCreate on first launch and by onNewIntent when an
            // existing instance receives the intent.
            intent.putExtra("EXTRA_PHONE_NUMBER", number);
            context.startActivity(intent);
        }
    }

    private void addCallItem(CallItem item) {
        // Shown is recorded under the current origin even for an invalid item; the rest runs only
        // for a non-empty number.
        recordEvent(item, "Chat_Head_Shown", this.viewModel.getOrigin());
        if (item != null && !TextUtils.isEmpty(item.getNumber())) {
            AppController.getAppPreferences().setLastChatHeadShownTime(Calendar.getInstance().getTimeInMillis());
            // Cancels any pending smart reply notification for this caller, since the head is now
            // showing it.
            AppController.getInstance().cancelSmartReplyNotification(item);
            Logger.log("SmartReplyTranslucentActivity", "addNewCallItem");
            // recordDelivery returns a time, which is multiplied by 1000 before being set on the
            // item.
            long lastChatTime = LocalDataStore.getInstance(AppController.getInstance()).recordDelivery(new Delivery(item.getNumber(), Delivery.DeliveryStatus.DISPLAYED, Calendar.getInstance().getTimeInMillis()));
            item.setTime(lastChatTime * 1000L);
            CallItem duplicate = null;

            // Deduplicates by number. With items [B, A] and a new A, the old A is removed and the
            // new one is inserted first, giving [A, B].
            for (CallItem calllog : this.items) {
                if (calllog.getNumber() != null && calllog.getNumber().equals(item.getNumber())) {
                    duplicate = calllog;
                    break;
                }
            }

            if (duplicate != null) {
                this.items.remove(duplicate);
            }

            this.items.add(0, item);
        }

    }

    private void setupFragment() {
        this.findViewById(2131364269).setOnClickListener((view) -> {
            this.onSkipClick(view);
        });
        // Replaces the container's contents with a new SmartReplyFragment; only onCreate calls
        // this, after the layout is set.
        Fragment fragment = new SmartReplyFragment();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        // Both share sheets get replyListener, so dismissing either one finishes with a result.
        if (fragment instanceof OnboardingShareSheet) {
            ((OnboardingShareSheet) fragment).setDismissListener(this.replyListener);
        } else if (fragment instanceof ShareBottomSheetFragment) {
            ((ShareBottomSheetFragment) fragment).setDismissListener(this.replyListener);
        }

    }

    @Override
    public void onBackPressed() {
        // Back is logged with action "back" and, being a skip event, finishes the activity;
        // super.onBackPressed is not called.
        this.logAction("back", "Chat_Head_Skip");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStatusBarTransparent(true);
        this.viewModel = new ViewModelProvider(this).get(ShareOptionsViewModel.class);
        this.chatViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        this.replyViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        // Origin, call item and type come from the extras set by start, and a missing origin
        // becomes "SmartReply".
        this.viewModel.setOrigin(this.getIntent().getStringExtra("EXTRA_ORIGIN"));
        if (TextUtils.isEmpty(this.viewModel.getOrigin())) {
            this.viewModel.setOrigin("SmartReply");
        }

        this.viewModel.setCallItem((CallItem) this.getIntent().getParcelableExtra("EXTRA_PHONE_NUMBER"));
        this.viewModel.setPackageName(AppUtils.getWhatsAppBusinessPackage(AppController.getInstance()));
        this.viewModel.setRemaining(0);
        // The flow is SmartReplyFlyOut here whatever origin was passed.
        this.viewModel.setFlow("SmartReplyFlyOut");
        this.viewModel.setType(this.getIntent().getStringExtra("EXTRA_TYPE"));
        // Without a caller number the activity finishes at once, and no receiver, layout or
        // fragment is set up.
        if (this.viewModel.getCallItem() != null && !TextUtils.isEmpty(this.viewModel.getNumber())) {
            this.closeReceiver = new SmartReplyTranslucentActivity.CloseDialogReceiver();
            long listingId = this.chatStatePrefs.getWhatListingId();
            // The stored listing id is narrowed to int to serve as the selected index.
            this.replyViewModel.setSelectedIndex((int) listingId);
            this.setContentView(2131558553);
            this.setupFragment();
            // This must run after the origin is set, because addCallItem records the Shown event
            // under it. changeContent then shows the item just added.
            this.addCallItem(this.viewModel.getCallItem());
            this.changeContent("onCreate");
            // The observer is tied to this activity's lifecycle, and each listing change is only
            // logged.
            this.replyViewModel.getListing().observe(this, this.markerModelObserver);
        } else {
            this.finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("SmartReplyTranslucentActivity", "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Logger.log("SmartReplyTranslucentActivity", "onNewIntent");
            // Only an intent carrying a caller is handled. The new caller moves to the front and
            // is shown, while the origin stays as set in onCreate.
            CallItem item = (CallItem) intent.getParcelableExtra("EXTRA_PHONE_NUMBER");
            if (item != null) {
                this.viewModel.setType(intent.getStringExtra("EXTRA_TYPE"));
                this.addCallItem(item);
                this.changeContent("onNewIntent");
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistration errors are swallowed, for example when the receiver was never registered.
        try {
            this.unregisterReceiver(this.closeReceiver);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering only while resumed means close reasons are recorded only while this screen
        // is in front; registration failures are swallowed.
        try {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            this.registerReceiver(this.closeReceiver, intentFilter);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        (new Handler()).postDelayed(() -> {
            // The 200 ms delay lets a CLOSE_SYSTEM_DIALOGS broadcast delivered around the same
            // time set closeReason before onHomeOrRecentsLeave reads it.
            this.onHomeOrRecentsLeave();
        }, 200L);
    }

    /**
     * Writes into the outer activity's closeReason. Other reasons are ignored, so any earlier
     * value is kept.
     */
    class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra("reason");
                if ("recentapps".equals(reason) || "homekey".equals(reason)) {
                    SmartReplyTranslucentActivity.this.closeReason = reason;
                }
            }

        }
    }
}
