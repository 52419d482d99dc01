/*
 * Builds analytics events for the app's screens and hands them to the EventTracker taken from
 * AppController when the model is created. Most methods fill a fresh HashMap of string properties,
 * usually including "Origin", and call sendEvent with a fixed or given event name. logPhotosAdd
 * and logAnalyticsEvent instead call sendPreparedEvent with a LocationRecord, and a few methods
 * pass their arguments straight to a dedicated tracker call. The methods after logGiveOrCancel
 * only delegate to the earlier ones. No state is kept beyond the tracker reference.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.model.UpiTransaction;
import com.i2e1.taltenia.repository.EventTracker;
import com.i2e1.taltenia.share.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLoggerViewModel extends AndroidViewModel {

    private EventTracker repository;

    public EventLoggerViewModel(Application application) {
        super(application);
        // Looked up once here; every log call below goes through this one tracker.
        repository = AppController.getEventTracker();
    }
    public void logUpiPaymentStatus(String eventName, String origin, ShopInfo shopInfo, UpiTransaction transaction) {
        // A null transaction sends nothing at all.
        if (transaction == null) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("VPA", transaction.payeeAddress);
        map.put("AppName", transaction.appName);
        map.put("PackageName", transaction.packageName);
        map.put("txnRef", transaction.transactionRef);
        // Added after the fixed keys, so a key of the same name in the shop map replaces them.
        // shopInfo must be non-null because toMap is called on it.
        map.putAll(shopInfo.toMap());
        // Only the status event carries result fields, and each one only when it is neither null
        // nor empty, so a missing field is left out rather than sent blank.
        if ("UPI_PAYMENT_STATUS".equals(eventName)) {
            if (!TextUtils.isEmpty(transaction.transactionId))
                map.put("txnId", transaction.transactionId);
            if (!TextUtils.isEmpty(transaction.status))
                map.put("Status", transaction.status);
            if (!TextUtils.isEmpty(transaction.approvalRefNo))
                map.put("ApprovalRefNo", transaction.approvalRefNo);
            if (!TextUtils.isEmpty(transaction.responseCode))
                map.put("responseCode", transaction.responseCode);
        }
        repository.sendEvent(eventName, origin, map);
    }

    public void logBillAdded(String origin, String nameOnBill, String amount) {
        repository.sendBillAdded(origin, nameOnBill, amount);
    }

    public void logChatHeadAction(String origin, String action) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("action", action);
        repository.sendEvent("Chat_head_action", origin, map);
    }

    public void logChatHeadCall(String origin, String option, String id, String number, String savedNumber, String shopName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("Option", option);
        // The concatenation turns a null id into the text "null" instead of failing.
        map.put("linq_id", "" + id);
        map.put("number", number);
        map.put("contactName", savedNumber);
        if (!TextUtils.isEmpty(shopName))
            map.put("Shop_Name", shopName);
        repository.sendEvent("Chat_Head_Call", origin, map);
    }

    public void logChatHeadSend(String origin, String option, String type, String delayType, String shopId, String number, String template, boolean isContactSaved, String packageName, String savedNumber, String shopName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("Option", option);
        map.put("type", type);
        map.put("parent", delayType);
        // String.valueOf on a null String also gives "null".
        map.put("linq_id", String.valueOf(shopId));
        map.put("Sent_To", number);
        map.put("Message_Text", template);
        // Flattens the flag to "1" or "0".
        map.put("hasContact", isContactSaved?"1":"0");
        map.put("packageName", packageName);
        map.put("contactName", savedNumber);
        if (!TextUtils.isEmpty(shopName))
            map.put("Shop_Name", shopName);
        repository.sendEvent("Chat_Head_Send", origin, map);
    }

    public void logShareOptions(String origin, String where, String data) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("shop_name", where);
        map.put("type", data);
        repository.sendEvent("share_options", origin, map);
    }

    public void logShare(String origin, HashMap<String, String> map) {
        // A given map is changed in place, and the fixed keys below replace any keys of the same
        // name already in it.
        if (map == null)
            map = new HashMap<>();
        map.put("Origin", origin);
        map.put("utm_source", "appshare");
        map.put("utm_medium", "none");
        map.put("package", "none");
        map.put("share_url", "none");
        map.put("status", "cancel");
        repository.sendEvent("share", origin, map);
    }

    public void logOnboardingEducation(String origin, String action) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", action);
        // The map holds only action. Origin travels only as sendEvent's second argument.
        repository.sendEvent("onboarding_education", origin, map);
    }

    public void logChatHeadSettings(String origin) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        repository.sendEvent("chat_head_settings", origin, map);
    }

    public void logSendChannel(String from, boolean isWhatsApp) {
        // true reports "WhatsApp" and false reports "SMS".
        String send = isWhatsApp ? "WhatsApp" : "SMS";
        repository.sendToggleMedium(from, send);
    }

    public void logChatHeadSkip(String event, String origin, long shopId, String mShopName, String number, String hasContact, String contactNames, String savedNumbers, String mOptions, String shopName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        // A shopId of 42 is sent as "42".
        map.put("linq_id", shopId + "");
        // Only the event named Chat_Head_Skip gets an action key, filled from mShopName. Other
        // event names skip it.
        if ("Chat_Head_Skip".equals(event))
            map.put("action", mShopName);
        map.put("Sent_To", number);
        map.put("hasContact", hasContact);
        map.put("contactStatusList", contactNames);
        map.put("contactNameList", savedNumbers);
        map.put("Options", mOptions);
        if (!TextUtils.isEmpty(shopName))
            map.put("Shop_Name", shopName);
        repository.sendEvent(event, origin, map);
    }

    public void logUpdateContact(String origin, String name,boolean isNew, int status) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        map.put("name", name);
        // Booleans become "true" or "false", and a status of 1 becomes "1".
        map.put("isNew", isNew+"");
        map.put("status", status+"");
        repository.sendEvent("update_contact",origin, map);
    }

    public void logEventIfValid(String eventName, String id, HashMap<String, String> map) {
        // A null or empty event name drops the event. A given map is changed in place, with Origin
        // set to id.
        if (!TextUtils.isEmpty(eventName)) {
            if (map == null)
                map = new HashMap<>();
            map.put("Origin", id);
            repository.sendEvent(eventName, id, map);
        }
    }

    public void logScreenView(String screen) {
        repository.trackSmartReplyClick(screen);
    }

    public void logEventDetails(String eventName, String origin, String details) {
        repository.sendPhotosSkip(eventName, origin, details);
    }

    public void logPhotosAdd(String origin, int count, String type, String packageName, String source) {
        LocationRecord record = new LocationRecord();
        record.setAddress(origin);//origin
        record.setCity("photos_add");
        record.setCountry("photos_add");
        // The extras JSON and the map below carry the same four fields, with count as a string, so
        // 3 becomes "3".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("count", count + "");
            jsonObject.put("type", type);
            jsonObject.put("package", packageName);
            jsonObject.put("source", source);
        } catch (JSONException e) {
            // A JSON failure is only printed. The record is still sent with whatever fields were
            // put before the failure.
            e.printStackTrace();
        }
        Logger.logFatal("logPhotosAddEvent jsonObject " + jsonObject.toString());
        record.setExtrasJson(jsonObject.toString());
        HashMap<String, String> map = new HashMap<>();
        // Origin is read back from the record rather than taken from the parameter.
        map.put("Origin", record.getAddress());
        map.put("count", count + "");
        map.put("type", type);
        map.put("package", packageName);
        map.put("source", source);
        repository.sendPreparedEvent(map, record);
    }

    public void logAnalyticsEvent(HashMap<String, String> map, LocationRecord record) {
        repository.sendPreparedEvent(map, record);
    }

    public void logPostLoginOnboarding(String origin) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", origin);
        repository.sendEvent("post_login_onboarding", origin, map);
    }

    public void logMainTabChanged(String tab) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Origin", "MainTab");
        map.put("changedTab", tab);
        // The fixed origin "MainTab" is used both in the map and as the origin argument.
        repository.sendEvent("MainScreenTabChanged", "MainTab", map);
    }

    public void logEventWithValue(String eventName, String utmSource, String utmMedium, int utmCamp) {
        repository.sendPermissionAsk(eventName, utmSource, utmMedium, utmCamp);
    }

    public void logGiveOrCancel(String eventName, String origin, boolean value) {
        // true sends the action "give" and false sends "cancel".
        String action = value? "give":"cancel";
        repository.sendPermissionReminder(eventName, origin, action);
    }

    // The screens call some of the events above by other names.

    /** A permission answer: same event as logEventWithValue (status 1 granted, 0 denied). */
    public void logPermissionResult(String origin, String permission, String option, int status) {
        // Forwards its four arguments in order, so origin fills the eventName slot and status the
        // int slot.
        logEventWithValue(origin, permission, option, status);
    }

    /** A permission prompt answered give or cancel: same event as logGiveOrCancel. */
    public void logPermissionRequest(String origin, String permission, boolean granted) {
        // Arguments pass in order: origin as eventName and permission as origin, and granted picks
        // "give" or "cancel".
        logGiveOrCancel(origin, permission, granted);
    }

    public void logPermissionChoice(String origin, String permission, boolean granted) {
        // Same forwarding as logPermissionRequest.
        logGiveOrCancel(origin, permission, granted);
    }

    public void logPermissionDialogAction(String origin, String permission, boolean granted) {
        // Same forwarding as logPermissionRequest.
        logGiveOrCancel(origin, permission, granted);
    }

    public void logAddContact(String origin, String name, boolean isNew, int status) {
        // Sends update_contact with the same properties as logUpdateContact.
        logUpdateContact(origin, name, isNew, status);
    }

    /** The auto-reply entry was opened: the smart_reply_click event of logScreenView. */
    public void logAutoReplyOpen(String origin) {
        logScreenView(origin);
    }

    /** The post-login onboarding screen was opened. */
    public void logScreenOpen(String origin) {
        // Sends post_login_onboarding with origin as its only property.
        logPostLoginOnboarding(origin);
    }

}
