/*
 * Turns telephony call-state changes into one of five finished-call kinds (missed, declined,
 * answered incoming, picked-up outgoing, unanswered outgoing) and decides whether to offer an
 * automatic reply. onCallStateChanged is the entry point, and the fields persist between its calls
 * so that an IDLE report can be read against the states before it. When the call log may be read,
 * ring-then-idle and outgoing endings are settled 800 ms later from the newest log entry. Each
 * notify method posts a DialogStub event, records the call type and calls
 * SmartAlertPrefs.checkBusinessOpen, whose callback runs the matching handle method. The handle
 * methods run a chain of filters before starting SmartReplyTranslucentActivity: business open,
 * number check, auto-reply active, contact rule, daily limit, enabled call type and non-empty
 * text.
 */
package com.taltenia.application;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.activities.AutoReplySuggestionActivity;
import com.i2e1.taltenia.activities.SmartReplyTranslucentActivity;
import com.i2e1.taltenia.events.DialogStub;
import com.i2e1.taltenia.model.CallLogEntry;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.CallLogReader;
import com.i2e1.taltenia.share.ContactSync;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.share.SmartAlertPrefs;

import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

class PhoneCallHandler {


    /**
     * Time of the latest RINGING or OFFHOOK transition. The delayed call-log runnables read it
     * when they run, not when they are posted.
     */
    private Date startTime;
    /**
     * Number of the call in progress. It is set on RINGING and on an OFFHOOK that did not follow
     * RINGING, and kept on RINGING to OFFHOOK, so an answered call keeps the number that rang.
     */
    private String phoneNumber;

    /**
     * Starts as IDLE, so the idle state reported at registration is dropped as a repeat rather
     * than taken as the end of a call.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set true on RINGING and on an answered call, false on an outgoing OFFHOOK. At IDLE, when the
     * last state was not RINGING, it chooses between the incoming-ended and outgoing-ended paths.
     */
    private boolean isIncoming = false;

    /**
     * Fetched once here; the handle methods read the recipient rule, enabled call types and
     * message texts from it, while isAutoReplyActive and checkBusinessOpen go through a fresh
     * getInstance call.
     */
    private final SmartAlertPrefs settings;

    PhoneCallHandler() {
        SmartAlertPrefs.SendMode.AUTOMATICALLY.name();
        settings = SmartAlertPrefs.getInstance(AppController.getInstance());
    }

    // Incoming call was just declined;
    private void notifyDeclinedCall(Context context, String phoneNumber, Date callStartTime) {
        // Posted before the business-hours check, so it goes out for every declined call whatever
        // the later filters decide.
        EventBus.getDefault().post(new DialogStub());

        AppController.getEventTracker().setLastCallType(SmartAlertPrefs.CallType.Declined.name());
        Logger.logFatal("PhoneCallHandler onDeclinedCall : " + phoneNumber);
        // checkBusinessOpen reports through a string callback; handleDeclined runs only when that
        // callback fires, and any value other than exactly "true" counts as closed.
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkBusinessOpen(new CompletionListener() {
            @Override
            public void onComplete(String isOpenStr) {
                handleDeclined(phoneNumber, context, isOpenStr);
            }
        });

    }

    /**
     * Filter order: closed or rejected number stops at once. When auto-reply is off, a number not
     * in contacts is handed to scheduleSmartReplyIfNeeded instead; for example, a saved contact
     * with auto-reply off gets nothing.
     */
    private void handleDeclined(String phoneNumber, Context context, String isOpen) {
        if (!"true".equals(isOpen)) {
            return;
        }
        if (AppUtils.isNotIndianMobile(phoneNumber))
            return;
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            if (!ContactSync.contactExists(context, phoneNumber)) {
                AppController.getInstance().scheduleSmartReplyIfNeeded(new CallItem(phoneNumber, CallItem.CallType.DECLINED));
            }
            return;
        }
        // With recipient setting 302, numbers already saved in contacts get no reply; other
        // settings let contacts through.
        if (settings.getWhomToSendSms() == 302 && ContactSync.contactExists(context, phoneNumber)) {
            Logger.log("PhoneCallHandler", "onDeclinedCall : " + phoneNumber + ", not contact");
            return;
        }
        // Per-number daily cap held in LocalDataStore; once reached, this number gets no reply
        // screen.
        if (!LocalDataStore.getInstance(AppController.getInstance()).isUnderDailyLimit(phoneNumber))
            return;
        Logger.log("PhoneCallHandler", "onDeclinedCall : " + phoneNumber);
        // Enabled call types are integer codes. This handler needs 103; the answered, missed,
        // did-not-pick-up and picked-up handlers check 104, 102, 106 and 105.
        if (settings.getWhichCallTypes().contains(103)) {
            String message = settings.getDeclinedText(context);
            Logger.log("PhoneCallHandler", "onDeclinedCall message to be sent : " + message);
            // TextUtils.isEmpty is true for both null and "", so a blank configured text opens no
            // reply screen.
            if (!TextUtils.isEmpty(message)) {
                SmartReplyTranslucentActivity.start(context, new CallItem(phoneNumber, CallItem.CallType.DECLINED));
            }
        }
    }

    // Incoming call was answered
    private void onIncomingCallAnswered(String phoneNumber, Date callAnswerTime) {
        Logger.log("PhoneCallHandler", "onIncomingCallAnswered : " + phoneNumber);
    }

    // Incoming call just ended
    private void notifyIncomingCallEnded(final Context context, final String phoneNumber, Date callStartTime, Date callEndTime) {
        // As with the other notify methods, the event and call-type record happen before and
        // regardless of the business-hours answer.
        EventBus.getDefault().post(new DialogStub());

        AppController.getEventTracker().setLastCallType(SmartAlertPrefs.CallType.Incoming.name());
        Logger.logFatal("PhoneCallHandler onIncomingCallEnded : " + phoneNumber);
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkBusinessOpen(new CompletionListener() {
            @Override
            public void onComplete(String isOpenStr) {
                handleAnswered(phoneNumber, context, isOpenStr);
            }
        });

    }

    /**
     * Same filter chain as handleDeclined, but it uses the ANSWERED call type, code 104 and the
     * incoming text.
     */
    private void handleAnswered(String phoneNumber, Context context, String isOpen) {
        if (!"true".equals(isOpen)) {
            return;
        }
        if (AppUtils.isNotIndianMobile(phoneNumber))
            return;
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            if (!ContactSync.contactExists(context, phoneNumber)) {
                AppController.getInstance().scheduleSmartReplyIfNeeded(new CallItem(phoneNumber, CallItem.CallType.ANSWERED));
            }
            return;
        }
        if (settings.getWhomToSendSms() == 302 && ContactSync.contactExists(context, phoneNumber)) {
            Logger.log("PhoneCallHandler", "onIncomingCallEnded : " + phoneNumber + ", not contact");
            return;
        }
        if (!LocalDataStore.getInstance(AppController.getInstance()).isUnderDailyLimit(phoneNumber))
            return;
        Logger.log("PhoneCallHandler", "onIncomingCallEnded : " + phoneNumber);
        if (settings.getWhichCallTypes().contains(104)) {
            String message = settings.getIncomingText(context);
            Logger.log("PhoneCallHandler", "onIncomingCallEnded message to be sent : " + message);
            if (!TextUtils.isEmpty(message)) {
                SmartReplyTranslucentActivity.start(context, new CallItem(phoneNumber, CallItem.CallType.ANSWERED));
            }
        }
    }

    // Incoming call just received
    private void onIncomingCallReceived(String phoneNumber, Date callStartTime) {
        Logger.log("PhoneCallHandler", "onIncomingCallReceived : " + phoneNumber);
    }

    // Incoming call missed.
    private void notifyMissedCall(final Context context, final String phoneNumber, Date callStartTime) {
        // Reached both from RINGING to IDLE without call-log permission and from the delayed log
        // check.
        EventBus.getDefault().post(new DialogStub());

        AppController.getEventTracker().setLastCallType(SmartAlertPrefs.CallType.Missed.name());
        Logger.logFatal("PhoneCallHandler onMissedCall : " + phoneNumber);
        SmartAlertPrefs.getInstance(AppController.getInstance()).checkBusinessOpen(new CompletionListener() {
            @Override
            public void onComplete(String isOpenStr) {
                handleMissed(phoneNumber, context, isOpenStr);
            }
        });

    }

    /**
     * Unlike the other handlers, the number check runs before the business-hours check, and with
     * auto-reply off the suggestion popup path ignores business hours entirely.
     */
    private void handleMissed(String phoneNumber, Context context, String isOpen) {
        if (AppUtils.isNotIndianMobile(phoneNumber))
            return;
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            // optBoolean defaults to true, so the popup is allowed when the brand config lacks
            // "showMissedCallPopUp". If the flag or the popup rules say no, it falls back to
            // scheduling, which still requires business hours.
            if (AppController.getBrandPrefs().getConfigDetails().optBoolean("showMissedCallPopUp", true) && shouldShowMissedCallPopup()) {
                AutoReplySuggestionActivity.launchIfNotRunning(context);
            } else {
                if (!"true".equals(isOpen)) {
                    return;
                }
                if (!ContactSync.contactExists(context, phoneNumber)) {
                    AppController.getInstance().scheduleSmartReplyIfNeeded(new CallItem(phoneNumber, CallItem.CallType.MISSED));
                }
            }
            return;
        }

        // With auto-reply on, business hours gate the remaining filters as in the other handlers.
        if (!"true".equals(isOpen)) {
            return;
        }

        if (settings.getWhomToSendSms() == 302 && ContactSync.contactExists(context, phoneNumber)) {
            Logger.log("PhoneCallHandler", "onMissedCall : " + phoneNumber + ", not contact");
            return;
        }
        if (!LocalDataStore.getInstance(AppController.getInstance()).isUnderDailyLimit(phoneNumber))
            return;
        Logger.log("PhoneCallHandler", "onMissedCall : " + phoneNumber);
        if (settings.getWhichCallTypes().contains(102)) {
            String message = settings.getMissedText(context);
            Logger.log("PhoneCallHandler", "onMissedCall message to be sent : " + message);
            if (!TextUtils.isEmpty(message)) {
                SmartReplyTranslucentActivity.start(context, new CallItem(phoneNumber, CallItem.CallType.MISSED));
            }
        }
    }

    // Outgoing call did not connect
    private void notifyDidNotPickUp(final Context context, final String phoneNumber, Date callStartTime, Date callEndTime) {
        // Reached only from the delayed log check, when the newest entry matches the dialled
        // number with zero duration.
        EventBus.getDefault().post(new DialogStub());
        AppController.getEventTracker().setLastCallType(SmartAlertPrefs.CallType.DidnotPickUp.name());
        Logger.logFatal("PhoneCallHandler onOutgoingCallDidNotPickedUp : " + phoneNumber);

        SmartAlertPrefs.getInstance(AppController.getInstance()).checkBusinessOpen(new CompletionListener() {
            @Override
            public void onComplete(String isOpenStr) {
                handleDidNotPickUp(phoneNumber, context, isOpenStr);
            }
        });

    }

    /**
     * Same filter chain with the DID_NOT_PICKUP call type, code 106 and the did-not-pick-up text.
     */
    private void handleDidNotPickUp(String phoneNumber, Context context, String isOpen) {
        if (!"true".equals(isOpen)) {
            return;
        }
        if (AppUtils.isNotIndianMobile(phoneNumber))
            return;
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            if (!ContactSync.contactExists(context, phoneNumber)) {
                AppController.getInstance().scheduleSmartReplyIfNeeded(new CallItem(phoneNumber, CallItem.CallType.DID_NOT_PICKUP));
            }
            return;
        }
        if (settings.getWhomToSendSms() == 302 && ContactSync.contactExists(context, phoneNumber)) {
            Logger.log("PhoneCallHandler", "onOutgoingCallDidNotPickedUp : " + phoneNumber + ", not contact");
            return;
        }
        if (!LocalDataStore.getInstance(AppController.getInstance()).isUnderDailyLimit(phoneNumber))
            return;
        Logger.log("PhoneCallHandler", "onOutgoingCallDidNotPickedUp : " + phoneNumber);
        if (settings.getWhichCallTypes().contains(106)) {
            String message = settings.getDidNotPickUpText(context);
            Logger.log("PhoneCallHandler", "onOutgoingCallDidNotPickedUp message to be sent : " + message);
            if (!TextUtils.isEmpty(message)) {
                SmartReplyTranslucentActivity.start(context, new CallItem(phoneNumber, CallItem.CallType.DID_NOT_PICKUP));
            }
        }
    }

    // Outgoing call that was picked up has ended
    private void notifyPickedUp(final Context context, final String phoneNumber, Date callStartTime, Date callEndTime) {
        // Also the fallback for outgoing calls when the call log is unreadable or empty, so those
        // calls are counted as picked up.
        EventBus.getDefault().post(new DialogStub());
        AppController.getEventTracker().setLastCallType(SmartAlertPrefs.CallType.PickedUp.name());
        Logger.logFatal("PhoneCallHandler onOutgoingCallPickedUp : " + phoneNumber);

        SmartAlertPrefs.getInstance(AppController.getInstance()).checkBusinessOpen(new CompletionListener() {
            @Override
            public void onComplete(String isOpenStr) {
                handlePickedUp(phoneNumber, context, isOpenStr);
            }
        });

    }

    /**
     * Same filter chain with the PICKED_UP call type, code 105 and the picked-up text.
     */
    private void handlePickedUp(String phoneNumber, Context context, String isOpen) {
        if (!"true".equals(isOpen)) {
            return;
        }
        if (AppUtils.isNotIndianMobile(phoneNumber))
            return;
        if (!SmartAlertPrefs.getInstance(AppController.getInstance()).isAutoReplyActive()) {
            if (!ContactSync.contactExists(context, phoneNumber)) {
                AppController.getInstance().scheduleSmartReplyIfNeeded(new CallItem(phoneNumber, CallItem.CallType.PICKED_UP));
            }
            return;
        }
        if (settings.getWhomToSendSms() == 302 && ContactSync.contactExists(context, phoneNumber)) {
            Logger.log("PhoneCallHandler", "onOutgoingCallPickedUp : " + phoneNumber + ", not contact");
            return;
        }
        if (!LocalDataStore.getInstance(AppController.getInstance()).isUnderDailyLimit(phoneNumber))
            return;
        Logger.log("PhoneCallHandler", "onOutgoingCallPickedUp : " + phoneNumber);
        if (settings.getWhichCallTypes().contains(105)) {
            String message = settings.getPickedUpText(context);
            Logger.log("PhoneCallHandler", "onOutgoingCallPickedUp message to be sent : " + message);
            if (!TextUtils.isEmpty(message)) {
                SmartReplyTranslucentActivity.start(context, new CallItem(phoneNumber, CallItem.CallType.PICKED_UP));
            }
        }
    }

    // Outgoing call just started
    private void onOutgoingCallStarted(String phoneNumber, Date callStartTime) {
        Logger.log("PhoneCallHandler", "onOutgoingCallStarted : " + phoneNumber);
    }

    // Popup is shown at most 3 times, once a day, between 15:00 and 18:00, and only if markers exist
    private boolean shouldShowMissedCallPopup() {
        AppPreferences shardPref = AppController.getAppPreferences();

        // Lifetime cap: after 3 showings, the popup never returns.
        if (shardPref.getAutoReplySuggestionShownCount() >= 3)
            return false;
        // Start of today; milliseconds are not cleared, so it sits within a second after midnight.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);

        Calendar lastShownTime = Calendar.getInstance();
        lastShownTime.setTimeInMillis(shardPref.getAutoReplySuggestionLastShownTime());

        // Example: last shown at 09:30 today is after midnight, so false; last shown yesterday at
        // 17:00 passes on.
        if (lastShownTime.after(today)) {
            return false;
        }

        // The same calendar is reused as the 15:00 lower bound; its minutes and seconds are
        // already zero.
        today.set(Calendar.HOUR_OF_DAY, 15);

        Calendar maxTime = Calendar.getInstance();
        maxTime.set(Calendar.HOUR_OF_DAY, 18);
        maxTime.set(Calendar.MINUTE, 0);
        maxTime.set(Calendar.SECOND, 0);

        Calendar now = Calendar.getInstance();
        // Example: 14:59 is before 15:00 and 18:00:30 is after 18:00, so both give false; 16:20
        // passes.
        if (now.before(today) || now.after(maxTime)) {
            return false;
        }

        LocalDataStore dataStore = LocalDataStore.getInstance(AppController.getInstance());

        // Counts t_shared_marker rows of type 6 or 1; with none, the popup is not shown.
        int missedCount = dataStore.getMarkerCount("select count(*) from t_shared_marker where type in (6,1)");
        return missedCount != 0;
    }

    /**
     * Deals with actual events
     * <p/>
     * Incoming events: RINGING -> OFFHOOK -> IDLE Outgoing events: OFFHOOK ->
     * IDLE Missed call: RINGING -> IDLE
     *
     * @param context       Context
     * @param callState     new Call State
     * @param incomingPhone incoming phone number
     */
    void onCallStateChanged(final Context context, int callState, String incomingPhone) {
        Logger.log("PhoneCallHandler", "onCallStateChanged : " + lastState + "->" + callState);

        // lastState is assigned only at the end, so a repeated report returns before any field
        // changes.
        if (lastState == callState) {
            // No change, debounce extras
            return;
        }
        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                startTime = new Date();
                phoneNumber = incomingPhone;
                onIncomingCallReceived(incomingPhone, startTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Transition of ringing->offhook are pickups of incoming calls.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    startTime = new Date();
                    this.phoneNumber = incomingPhone;
                    onOutgoingCallStarted(phoneNumber, startTime);
                } else {
                    // Answered incoming call; phoneNumber is left as the ringing number and only
                    // the start time is reset.
                    isIncoming = true;
                    startTime = new Date();
                    onIncomingCallAnswered(phoneNumber, startTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Went to idle-  this is the end of a call. What type depends
                // on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Ring but no pickup-  a miss or a decline
                    if (PermissionChecker.hasPermission(AppController.getInstance(), Manifest.permission.READ_CALL_LOG)) {
                        // The runnable reads phoneNumber and startTime when it fires 800 ms later
                        // on the main thread, so a new call within that window would change what
                        // it reports.
                        Handler handler = new Handler(AppController.getInstance().getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<CallLogEntry> recentCalls = CallLogReader.getRecentCalls(AppController.getInstance(), 1, 0);
                                if (recentCalls.size() > 0) {
                                    Logger.log("PhoneCallHandler", "Type: " + recentCalls.get(0));
                                    // Newest entry with the same number and a type other than 3
                                    // means declined. A type of 3, a different number or an empty
                                    // log all give missed.
                                    if (recentCalls.get(0).number.equals(phoneNumber) && recentCalls.get(0).type != 3) {
                                        notifyDeclinedCall(context, phoneNumber, startTime);
                                    } else {
                                        notifyMissedCall(context, phoneNumber, startTime);
                                    }
                                } else {
                                    notifyMissedCall(context, phoneNumber, startTime);
                                }
                            }
                        }, 800);
                    } else {
                        notifyMissedCall(context, phoneNumber, startTime);
                    }
                } else if (isIncoming) {
                    notifyIncomingCallEnded(context, phoneNumber, startTime, new Date());
                } else {
                    // Outgoing call ended; without READ_CALL_LOG it is always treated as picked
                    // up.
                    if (PermissionChecker.hasPermission(AppController.getInstance(), Manifest.permission.READ_CALL_LOG)) {
                        Handler handler = new Handler(AppController.getInstance().getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<CallLogEntry> recentCalls = CallLogReader.getRecentCalls(AppController.getInstance(), 1, 0);
                                if (recentCalls.size() > 0) {
                                    Logger.log("PhoneCallHandler", "Type: " + recentCalls.get(0));
                                    // Example: the dialled number with duration 0 gives
                                    // did-not-pick-up; the same number with duration 42 gives
                                    // picked up.
                                    if (recentCalls.get(0).number.equals(phoneNumber) && recentCalls.get(0).duration == 0) {
                                        Logger.log("PhoneCallHandler", "did not pick up");
                                        notifyDidNotPickUp(context, phoneNumber, startTime, new Date());
                                    } else {
                                        notifyPickedUp(context, phoneNumber, startTime, new Date());
                                    }
                                } else {
                                    notifyPickedUp(context, phoneNumber, startTime, new Date());
                                }
                            }
                        }, 800);
                    } else {
                        notifyPickedUp(context, phoneNumber, startTime, new Date());
                    }
                }
                break;
        }
        // Updated after the switch, so every case above sees the previous state; states outside
        // the three cases are stored too.
        lastState = callState;
    }
}
