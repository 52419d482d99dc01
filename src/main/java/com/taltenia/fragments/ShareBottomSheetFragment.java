/*
 * Shows a bottom sheet that sends a shop listing to one phone number or a list of numbers, through
 * a WhatsApp package or SMS, or passes it to a share screen when there is no recipient.
 * onViewCreated resolves the recipient and target package, then observes the listing; each listing
 * update redraws the texts and, directly or after a contact lookup, calls initShare. initShare
 * renders the share image or PDF and starts a 2-second timer. Each of these sets one of two flags
 * and posts "callSend" through ActionViewModel. Only when both flags are true does dispatchShare
 * pick the send routine, which opens the app, logs the send and dismisses the sheet.
 */
package com.taltenia.fragments;

import android.animation.LayoutTransition;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.Delivery;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.message.MessageType;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.PaymentShareView;
import com.i2e1.taltenia.share.ShareCardPresenter;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.WhatsappShareImage;
import com.i2e1.taltenia.share.WhatsappShareView;
import com.i2e1.taltenia.viewmodel.ActionViewModel;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.UserDataViewModel;

import app.database.LocalDataStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareBottomSheetFragment extends BottomSheetDialogFragment {

    private TextView titleView;

    private TextView subtitleView;

    private TextView footerView;

    private TextView extraView;

    private TextView actionView;

    private ImageView iconView;

    /**
     * Turned clockwise by startAnimations, while bottomImage turns anti-clockwise.
     */
    private ImageView topImage;

    private ImageView bottomImage;

    /**
     * Settings supplied by the one-argument constructor, with no null check before use. message
     * selects the card kind ("map", "basic", "catalogue", "payment", "bill_payment" or empty),
     * settings carries a call, and label holds a number typed for a direct send. dismissible
     * selects the package and the button texts.
     */
    private ChatHeadData shareArgs;

    private EventLoggerViewModel eventLogger;

    private ActionViewModel actionViewModel;

    private ContactViewModel contactViewModel;

    private ListingViewModel listingViewModel;

    private UserDataViewModel userDataViewModel;

    private ConstraintLayout container;

    /**
     * Content URI of the rendered image or bill PDF, attached as EXTRA_STREAM when WhatsApp is
     * synced; it stays null when the cache file does not exist.
     */
    private Uri shareUri = null;

    /**
     * Set only on the bill PDF path; when empty, an attached stream is sent as "image/jpeg".
     */
    private String shareMimeType = null;

    private String languageCode = "";


    /**
     * Set by the 2-second timer in initShare. It gates dispatchShare, and in onClick it also
     * decides whether the WhatsApp number check runs first.
     */
    private boolean sendReady;

    /**
     * Set once the share image is ready, or at once for card kinds that need no image.
     * dispatchShare also requires it.
     */
    private boolean viewReady;

    /**
     * Supplies the per-call-type message texts and, in onViewCreated, the selected listing id.
     */
    private SmartAlertPrefs callTextProvider = SmartAlertPrefs.getInstance(AppController.getInstance());
    /**
     * Package of the messaging app chosen by initPackage; the send methods match it against the
     * two WhatsApp package names and otherwise fall back to SMS.
     */
    private String sharePackage = "";

    /**
     * Computed in updateTexts for map cards and passed to buildShareTemplate, so it must be set
     * before a map message is built.
     */
    private boolean inCity = false;

    /**
     * First value of the contact lookup pair; it picks the share URL form and the logged contact
     * name.
     */
    private boolean contactSaved = false;

    /**
     * Result of checkNumberExists; when true, WhatsApp gets an ACTION_SEND with a jid extra,
     * otherwise a wa.me link.
     */
    private boolean whatsAppSynced = false;

    /**
     * Second value of the contact lookup pair. recordSend writes it as the user and contact name.
     */
    private String displayName = "";

    /**
     * Taken from the call's number or from the label in onViewCreated. When it is empty, the
     * lookups are skipped and the sheet shows the texts for sending without a recipient.
     */
    private String phoneNumber = "";

    /**
     * Localized context built in onViewCreated and rebuilt by onLanguageToggleClick; texts and
     * messages are read from it.
     */
    private Context context;

    /**
     * Stored contact loaded for phoneNumber, or null; recordSend creates one when no record has
     * arrived.
     */
    private Contact contact = null;

    /**
     * Remote user record for phoneNumber, or null; recordSend creates one from the number if
     * needed.
     */
    private com.i2e1.taltenia.message.Contact appUser = null;

    /**
     * Called with onDone right after the sheet dismisses itself following a send.
     */
    private Callback dismissListener;

    public void setDismissListener(Callback listener) {
        dismissListener = listener;
    }

    public ShareBottomSheetFragment() {
    }

    /**
     * Every lifecycle method reads shareArgs directly, so the sheet is created through this
     * constructor.
     */
    public ShareBottomSheetFragment(ChatHeadData args) {
        shareArgs = args;
    }

    /**
     * Runs 2 seconds after initShare. Posting "callSend" sends control back through onClick, which
     * may first check WhatsApp for the number before dispatching.
     */
    private void onCallReady() {
        sendReady = true;
        actionViewModel.postAction("callSend");
    }

    /**
     * The isVisible check comes after viewReady is set, so a hidden sheet keeps the flag but posts
     * nothing. The image is expected at the fixed cache path share_whatsapp.jpg; the FileProvider
     * URI lets the target app read it.
     */
    private void onMapImageReady() {
        viewReady = true;
        if (getActivity() == null || !isVisible()) return;
        File jpgFile = new File(getActivity().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (jpgFile.exists()) {
            shareUri = FileProvider.getUriForFile(getActivity(), "com.i2e1.taltenia", jpgFile);
        }
        actionViewModel.postAction("callSend");
    }

    /**
     * Same steps as onMapImageReady, called when the basic card image is done.
     */
    private void onBasicImageReady() {
        viewReady = true;
        if (getActivity() == null || !isVisible()) return;
        File jpgFile = new File(getActivity().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (jpgFile.exists()) {
            shareUri = FileProvider.getUriForFile(getActivity(), "com.i2e1.taltenia", jpgFile);
        }
        actionViewModel.postAction("callSend");
    }

    /**
     * Same steps as onMapImageReady, for the catalogue image.
     */
    private void onCatalogueImageReady() {
        Logger.log("ShareCatalogImageUtils onViewReady");
        viewReady = true;
        if (getActivity() == null || !isVisible()) return;
        File jpgFile = new File(getActivity().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (jpgFile.exists()) {
            shareUri = FileProvider.getUriForFile(getActivity(), "com.i2e1.taltenia", jpgFile);
        }
        actionViewModel.postAction("callSend");
    }

    /**
     * Same steps as onMapImageReady, for the payment card image.
     */
    private void onPaymentImageReady() {
        viewReady = true;
        if (getActivity() == null || !isVisible()) return;
        File jpgFile = new File(getActivity().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (jpgFile.exists()) {
            shareUri = FileProvider.getUriForFile(getActivity(), "com.i2e1.taltenia", jpgFile);
        }
        actionViewModel.postAction("callSend");
    }

    /**
     * Keeps the loaded record so that recordSend updates it instead of creating a new one.
     */
    private void onContactExists(Contact data) {
        Logger.log("LocationShareBottomSheetFragment contactExists :" + data);
        contact = data;
    }

    private void onUserExists(com.i2e1.taltenia.message.Contact data) {
        Logger.log("LocationShareBottomSheetFragment userExists :" + data);
        appUser = data;
    }

    /**
     * The pair is (is saved, display name). This is the only path to initShare when a phone number
     * is set, so image rendering waits for the lookup.
     */
    private void onContactSaved(Pair<Boolean, String> data) {
        Logger.log("LocationShareBottomSheetFragment contactExists :" + data);
        contactSaved = data.first;
        displayName = data.second;
        initShare();
    }

    /**
     * Runs after the "callSend" check for the number. dispatchShare still needs both readiness
     * flags, so an early result sends nothing.
     */
    private void onWhatsAppSynced(Pair<Boolean, String> data) {
        Logger.log("LocationShareBottomSheetFragment whatsAppSync :" + data);
        whatsAppSynced = data.first;
        dispatchShare();
    }

    /**
     * Each "callSend" post ends here. Until the timer has fired, it only tries dispatchShare,
     * which returns while sendReady is false; after that, a known number triggers the WhatsApp
     * check and the send happens in onWhatsAppSynced.
     */
    private void onClick(String pos) {
        Logger.log("LocationShareBottomSheetFragment clickObserver :" + pos);
        if ("callSend".equals(pos)) {
            if (!TextUtils.isEmpty(phoneNumber) && sendReady) {
                contactViewModel.checkNumberExists(phoneNumber).observe(getViewLifecycleOwner(), whatsAppSyncObserver);
            } else {
                dispatchShare();
            }
        }
    }

    /**
     * Opens a chat with the number without message text, or sends an empty SMS, then dismisses and
     * logs. Only dispatchShare calls it, and only when the card message is empty.
     */
    private void sendToPhoneNumber(String contactNumber) {
        String number = contactNumber;
        // The number is reduced to its last 10 characters and prefixed with "91". For example
        // "00919876543210" becomes "91" + "9876543210"; a 10-digit or shorter value is simply
        // prefixed.
        if (!TextUtils.isEmpty(contactNumber) && contactNumber.length() > 10) {
            number = "91" + contactNumber.substring(contactNumber.length() - 10);
        } else {
            number = "91" + contactNumber;
        }

        if (sharePackage.equalsIgnoreCase("com.whatsapp") || sharePackage.equalsIgnoreCase("com.whatsapp.w4b")) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW);
            appIntent.setPackage(sharePackage);
            try {
                String urlParams = "?text=" + URLEncoder.encode("", "UTF-8");
                String url = "https://wa.me/" + number + urlParams;
                appIntent.setData(Uri.parse(url));
            } catch (UnsupportedEncodingException e) {
            }
            // Resolves the target before launching, so a missing or disabled package shows the
            // pkg_fail toast instead of throwing.
            ComponentName name = appIntent.resolveActivity(AppController.getInstance().getPackageManager());
            if (name != null && !TextUtils.isEmpty(name.getPackageName())) {
                // When the activity is gone or finishing, the intent is started from the
                // application context, which needs FLAG_ACTIVITY_NEW_TASK.
                if (getActivity() == null || getActivity().isFinishing()) {
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppController.getInstance().startActivity(appIntent);
                } else {
                    startActivity(appIntent);
                }
                AppUtils.showBackToAppChatHead(AppController.getInstance());
            } else {
                AppUtils.showToast(AppController.getInstance(), String.format(AppController.getInstance().getString(R.string.pkg_fail), "WhatsApp"));
            }
        } else {
            String text = "";
            AppUtils.sendSms(AppController.getInstance(), number, text);
        }

        dismiss();
        if (dismissListener != null) {
            dismissListener.onDone();
        }
        if (shareArgs.settings == null && TextUtils.isEmpty(shareArgs.label)) {

            Pair<HashMap<String, String>, LocationRecord> data = buildEventData("chat");
            eventLogger.logAnalyticsEvent(data.first, data.second);
        } else {
            // Maps the call's type to a logged mode; a call of any other type stays Missed, and
            // without settings the mode is None.
            String mode = SmartAlertPrefs.CallType.None.name();
            if (shareArgs.settings != null) {
                mode = SmartAlertPrefs.CallType.Missed.name();
                if (CallItem.CallType.DECLINED == shareArgs.settings.getCallType()) {
                    mode = SmartAlertPrefs.CallType.Declined.name();
                } else if (CallItem.CallType.ANSWERED == shareArgs.settings.getCallType()) {
                    mode = SmartAlertPrefs.CallType.Incoming.name();
                } else if (CallItem.CallType.PICKED_UP == shareArgs.settings.getCallType()) {
                    mode = SmartAlertPrefs.CallType.PickedUp.name();
                } else if (CallItem.CallType.DID_NOT_PICKUP == shareArgs.settings.getCallType()) {
                    mode = SmartAlertPrefs.CallType.DidnotPickUp.name();
                }
            }

            String contactName = "N/A";
            if (contactSaved) {
                contactName = contactNumber;
            }

            String linqId = "" + listingViewModel.getListingValue().getId();
            String bizName = listingViewModel.getListingValue().getBusiness().getName();
            eventLogger.logChatHeadSend(shareArgs.chatHeadName, mode, "chat", shareArgs.subtitle, "" + linqId, contactNumber, "", contactSaved, sharePackage, contactName, bizName);
        }
    }

    /**
     * Builds and sends the listing message for a call. The call-type text comes first, then the
     * card or map template, the share URL and a footer. The message goes through WhatsApp or SMS,
     * the sent message is stored, the send is recorded and logged, and the sheet dismisses.
     */
    private void sendShareMessage(CallItem callItem, String tag) {
        // Missed text and status are the defaults for any call type not matched below.
        String status = SmartAlertPrefs.CallType.Missed.name();
        String text = "" + callTextProvider.getMissedText(context);
        if (CallItem.CallType.DECLINED == callItem.getCallType()) {
            text = callTextProvider.getDeclinedText(context);
            status = SmartAlertPrefs.CallType.Declined.name();
        } else if (CallItem.CallType.ANSWERED == callItem.getCallType()) {
            text = callTextProvider.getIncomingText(context);
            status = SmartAlertPrefs.CallType.Incoming.name();
        } else if (CallItem.CallType.PICKED_UP == callItem.getCallType()) {
            text = callTextProvider.getPickedUpText(context);
            status = SmartAlertPrefs.CallType.PickedUp.name();
        } else if (CallItem.CallType.DID_NOT_PICKUP == callItem.getCallType()) {
            text = callTextProvider.getDidNotPickUpText(context);
            status = SmartAlertPrefs.CallType.DidnotPickUp.name();
        }

        String msgText = "";
        // Map cards use the template that depends on inCity; every other tag gets a card message
        // for that tag.
        if ("map".equals(tag)) {
            msgText = text + "\n\n" + ShareUtils.buildShareTemplate(context, sharePackage, listingViewModel.getListingValue(), inCity);

        } else {
            msgText = text + "\n\n" + ShareUtils.buildShareMessageForCard(context, tag, sharePackage, listingViewModel.getListingValue());

        }
        if (!TextUtils.isEmpty(msgText)) {

            String paramStr = buildUtmParams(sharePackage);


            // The URL carries the listing id, the tag, the contactSaved choice and the utm string,
            // so the same link is stored, sent and logged.
            String url = AppUtils.buildShareUrl(contactSaved, tag, listingViewModel.getListingValue().getId(), paramStr);
            String messageText = AppUtils.formatOrKeep(msgText, url);


            // formatOrKeep may not place the URL in the text, so it is appended on a new line when
            // missing; this keeps the link in every message.
            if (!messageText.contains(url)) {
                messageText += "\n" + url;
            }

            // Same last-10-characters rule as sendToPhoneNumber, here applied to the call's
            // number.
            String number = callItem.getNumber();
            if (!TextUtils.isEmpty(number) && number.length() > 10) {
                number = "91" + number.substring(number.length() - 10);
            } else {
                number = "91" + number;
            }

            if (sharePackage.equalsIgnoreCase("com.whatsapp") || sharePackage.equalsIgnoreCase("com.whatsapp.w4b")) {
                // The via_whatsapp line is added only when the number was not found on WhatsApp,
                // that is, when the wa.me link route is used.
                if (!whatsAppSynced) {
                    messageText = messageText + "\n" + context.getString(R.string.via_whatsapp);
                }
                messageText = messageText + "\n" + context.getString(R.string.share_footer, context.getString(R.string.call_shared_by));

                Intent appIntent;
                if (whatsAppSynced) {
                    appIntent = new Intent(Intent.ACTION_SEND);
                    appIntent.setPackage(sharePackage);
                    appIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    if (shareUri != null) {
                        appIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        if (!TextUtils.isEmpty(shareMimeType)) {
                            appIntent.setType(shareMimeType);
                        } else {
                            appIntent.setType("image/jpeg");
                        }
                    } else {
                        appIntent.setType("text/plain");
                    }
                    // The jid extra is the normalized number followed by "@s.whatsapp.net", given
                    // alongside the ACTION_SEND content.
                    appIntent.putExtra("jid", number + "@s.whatsapp.net");
                } else {
                    appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.setPackage(sharePackage);
                    try {
                        // Without a synced number, the full message is URL-encoded into the wa.me
                        // link, and no image is attached on this route.
                        String urlParams = "?text=" + URLEncoder.encode(messageText, "UTF-8");
                        String urlAm = "https://wa.me/" + number + urlParams;
                        appIntent.setData(Uri.parse(urlAm));
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                ComponentName name = appIntent.resolveActivity(AppController.getInstance().getPackageManager());
                if (name != null && !TextUtils.isEmpty(name.getPackageName())) {
                    // The Delivery record and setCount(1) are written before the launch, and only
                    // when the intent resolves; a failed resolve stores nothing.
                    Delivery msg = new Delivery(callItem.getNumber(), Delivery.DeliveryStatus.SENT, Calendar.getInstance().getTimeInMillis());
                    LocalDataStore.getInstance(AppController.getInstance()).saveSentMessageWithUrl(msg, url);
                    callItem.setCount(1);
                    if (getActivity() == null || getActivity().isFinishing()) {
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppController.getInstance().startActivity(appIntent);
                    } else {
                        startActivity(appIntent);
                    }
                    AppUtils.showBackToAppChatHead(AppController.getInstance());
                    recordSend(number, tag, "");
                } else {
                    AppUtils.showToast(AppController.getInstance(), String.format(AppController.getInstance().getString(R.string.pkg_fail), "WhatsApp"));
                }
            } else {
                messageText = messageText + "\n" + context.getString(R.string.share_footer_sms, context.getString(R.string.call_shared_by));

                // Only a successful sendSms stores the Delivery record, but recordSend runs either
                // way.
                boolean sent = AppUtils.sendSms(AppController.getInstance(), number, messageText);
                if (sent) {
                    Delivery msg = new Delivery(callItem.getNumber(), Delivery.DeliveryStatus.SENT, Calendar.getInstance().getTimeInMillis());
                    LocalDataStore.getInstance(AppController.getInstance()).saveSentMessageWithUrl(msg, url);
                    callItem.setCount(1);
                }
                recordSend(number, tag, "");
            }


            // The logged name is the call's trimmed name only for a saved contact; otherwise it is
            // "N/A".
            String contactName = "N/A";
            if (contactSaved) {
                contactName = callItem.getName().trim();
            }

            String linqId = "" + listingViewModel.getListingValue().getId();
            String bizName = listingViewModel.getListingValue().getBusiness().getName();
            eventLogger.logChatHeadSend(shareArgs.chatHeadName, status, tag, shareArgs.subtitle,
                    linqId, number, messageText, contactSaved, sharePackage, contactName, bizName);
        }

        dismiss();
        if (dismissListener != null) {
            dismissListener.onDone();
        }

    }

    /**
     * Fills the sheet's texts from the localized context. Map cards get the map title, subtitle
     * and extra line, shown only in a listed city. Other cards show a title and a subtitle that
     * includes the phone number when there is one. Both kinds choose icon and wording by
     * dismissible. Runs on each listing update and on each language toggle.
     */
    private void updateTexts() {
        boolean mapView = "map".equalsIgnoreCase(shareArgs.message);
        if (mapView) {
            // Computed here so that the map message built later uses the same city result as the
            // visible extra line.
            inCity = isInCity();
            titleView.setText(HtmlCompat.fromHtml(context.getString(R.string.send_map_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
            subtitleView.setText(HtmlCompat.fromHtml(context.getString(R.string.send_map_subtitle), HtmlCompat.FROM_HTML_MODE_COMPACT));
            extraView.setText(HtmlCompat.fromHtml(context.getString(R.string.send_map_extra), HtmlCompat.FROM_HTML_MODE_COMPACT));

            if (inCity) {
                extraView.setVisibility(View.VISIBLE);
            } else {
                extraView.setVisibility(View.GONE);
            }

            if (shareArgs.dismissible) {
                iconView.setImageResource(R.drawable.ic_share_w);
                // The "_send" wording is used only when a recipient number is known.
                String buttonText = context.getString(TextUtils.isEmpty(phoneNumber) ? R.string.send_map_button_message : R.string.send_map_button_message_send);
                actionView.setText(HtmlCompat.fromHtml(buttonText, HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                iconView.setImageResource(R.drawable.ic_emoji_events_24px);
                String buttonText = context.getString(TextUtils.isEmpty(phoneNumber) ? R.string.send_map_button_point : R.string.send_map_button_point_send);
                actionView.setText(HtmlCompat.fromHtml(buttonText, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        } else {
            if (shareArgs.dismissible) {
                iconView.setImageResource(R.drawable.ic_share_w);
                String buttonText = context.getString(TextUtils.isEmpty(phoneNumber) ? R.string.send_map_button_message : R.string.send_map_button_message_send);
                titleView.setText(HtmlCompat.fromHtml(buttonText, HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                iconView.setImageResource(R.drawable.ic_emoji_events_24px);
                String buttonText = context.getString(TextUtils.isEmpty(phoneNumber) ? R.string.send_map_button_point : R.string.send_map_button_point_send);
                titleView.setText(HtmlCompat.fromHtml(buttonText, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                subtitleView.setText(HtmlCompat.fromHtml(context.getString(R.string.send_share_subtitle), HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                String subtitle = context.getString(R.string.send_share_subtitle_send, phoneNumber);
                subtitleView.setText(HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }
        footerView.setText(HtmlCompat.fromHtml(context.getString(R.string.powered_by), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Sends when no call is attached. A label sends to that number through WhatsApp or SMS,
     * options send one SMS to all numbers, and otherwise a MediaPost is opened in the share
     * screen. The sheet then dismisses.
     */
    private void sendDirectMessage(String type) {
        String msgText = "";
        if ("map".equals(type)) {
            msgText = ShareUtils.buildShareTemplate(context, sharePackage, listingViewModel.getListingValue(), inCity);

        } else {
            msgText = ShareUtils.buildShareMessageForCard(context, type, sharePackage, listingViewModel.getListingValue());

        }
        // The event data is built first because only the MediaPost branch uses it, as params and
        // media.
        Pair<HashMap<String, String>, LocationRecord> data = buildEventData(type);

        if (!TextUtils.isEmpty(shareArgs.label)) {
            String string1 = shareArgs.label;
            String number = string1;
            // Same last-10-characters rule and "91" prefix as the other send routines, applied to
            // the label.
            if (!TextUtils.isEmpty(string1) && string1.length() > 10) {
                number = "91" + string1.substring(string1.length() - 10);
            } else {
                number = "91" + string1;
            }
            String paramStr = buildUtmParams(sharePackage);
            String url = AppUtils.buildShareUrl(contactSaved, type, listingViewModel.getListingValue().getId(), paramStr);
            String messageText = AppUtils.formatOrKeep(msgText, url);
            if (!messageText.contains(url)) {
                messageText += "\n" + url;
            }
            if (sharePackage.equalsIgnoreCase("com.whatsapp") || sharePackage.equalsIgnoreCase("com.whatsapp.w4b")) {
                if (!whatsAppSynced) {
                    messageText = messageText + "\n" + context.getString(R.string.via_whatsapp);
                }
                messageText = messageText + "\n" + context.getString(R.string.share_footer, context.getString(R.string.shared_by));

                Intent appIntent;
                if (whatsAppSynced) {
                    appIntent = new Intent(Intent.ACTION_SEND);
                    appIntent.setPackage(sharePackage);
                    appIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                    if (shareUri != null) {
                        appIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        if (!TextUtils.isEmpty(shareMimeType)) {
                            appIntent.setType(shareMimeType);
                        } else {
                            appIntent.setType("image/jpeg");
                        }
                    } else {
                        appIntent.setType("text/plain");
                    }
                    appIntent.putExtra("jid", number + "@s.whatsapp.net");
                } else {
                    appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.setPackage(sharePackage);
                    try {
                        String urlParams = "?text=" + URLEncoder.encode(messageText, "UTF-8");
                        String urlAm = "https://wa.me/" + number + urlParams;
                        appIntent.setData(Uri.parse(urlAm));
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                ComponentName name = appIntent.resolveActivity(AppController.getInstance().getPackageManager());
                if (name != null && !TextUtils.isEmpty(name.getPackageName())) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppController.getInstance().startActivity(appIntent);
                    } else {
                        startActivity(appIntent);
                    }
                    // Unlike sendShareMessage, this route stores no Delivery record.
                    recordSend(number, type, "");
                } else {
                    AppUtils.showToast(AppController.getInstance(), String.format(AppController.getInstance().getString(R.string.pkg_fail), "WhatsApp"));
                }
            } else {
                messageText = messageText + "\n" + AppController.getInstance().getString(R.string.share_footer_sms, AppController.getInstance().getString(R.string.shared_by));

                AppUtils.sendSms(AppController.getInstance(), number, messageText);
                recordSend(number, type, "");
            }
            eventLogger.logChatHeadSend(shareArgs.chatHeadName, SmartAlertPrefs.CallType.None.name(),
                    type, shareArgs.subtitle, "" + listingViewModel.getSelectedIndex(), number, messageText, contactSaved, sharePackage, displayName, listingViewModel.getListingValue().getBusiness().getName());
        } else {
            if (shareArgs.options != null && !shareArgs.options.isEmpty()) {
                // Options are joined with ';' and passed as one recipient string to sendSms, for
                // example ["a", "", "b"] gives "a;b".
                String tags = joinTags(';');
                String paramStr = buildUtmParams(sharePackage);
                String url = AppUtils.buildShareUrl(contactSaved, type, listingViewModel.getListingValue().getId(), paramStr);
                String messageText = AppUtils.formatOrKeep(msgText, url);
                if (!messageText.contains(url)) {
                    messageText += "\n" + url;
                }
                messageText = messageText + "\n" + AppController.getInstance().getString(R.string.share_footer_sms, AppController.getInstance().getString(R.string.shared_by));
                AppUtils.sendSms(AppController.getInstance(), tags, messageText);
                eventLogger.logChatHeadSend(shareArgs.chatHeadName, SmartAlertPrefs.CallType.None.name(),
                        type, shareArgs.subtitle, "" + listingViewModel.getSelectedIndex(), tags, messageText, contactSaved, sharePackage, displayName, listingViewModel.getListingValue().getBusiness().getName());
            } else {
                // Without any recipient, the message, image URI and event data go into a direct
                // post, and the share screen takes over the send; postId is the listing id and
                // thumbnail is the card type.
                MediaPost post = new MediaPost();
                post.postId = listingViewModel.getListingValue().getId();
                post.description = msgText;
                post.mediaUri = shareUri;
                post.extras = shareArgs.extras;
                post.thumbnail = type;
                post.audience = MediaPost.PostAudience.DIRECT;
                post.type = MediaPost.PostType.OTHER;
                post.params = data.first;
                post.media = data.second;
                post.location = null;
                post.enabled = false;
                AppUtils.openShareScreen(AppController.getInstance(), post);
            }
        }
        dismiss();
        if (dismissListener != null) {
            dismissListener.onDone();
        }
    }

    private void startAnimations() {
        Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.clock_wise_rotation);
        topImage.startAnimation(aniRotate);

        Animation aniRotate2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anti_clock_wise_rotation);
        bottomImage.startAnimation(aniRotate2);
    }

    /**
     * Records the send against the recipient: saves the contact with the card's title as interest,
     * then logs a user event with origin, type, user, payload and time. It returns early for an
     * empty number, or for a card type that ShareUtils maps to null or UNKNOWN.
     */
    private void recordSend(String number, String cardType, String templateKey) {
        if (TextUtils.isEmpty(number)) return;
        MessageType type = ShareUtils.getSendType(cardType);
        if (type == null || type == MessageType.UNKNOWN) return;

        // Falls back to a record made from the number when the user data never arrived; the name
        // is always overwritten with displayName.
        if (appUser == null) {
            appUser = new com.i2e1.taltenia.message.Contact(number);
        }
        appUser.name = displayName;

        if (contact == null) {
            contact = new Contact();
            contact.setFullName(displayName);
        }
        // Flags are set on every save, whether the contact was loaded or newly created. The muted
        // flag follows the customPic value of appUser's address info.
        contact.setBlocked(true);
        contact.setVerified(true);
        contact.setMuted(appUser.getAddressInfo().customPic > 0);

        contact.setInterest(ShareUtils.getTitleForType(cardType));

        contactViewModel.saveContact(contact);

        JSONObject eventData = new JSONObject();
        try {
            eventData.put("origin", "app");
            eventData.put("type", type.getKey());

            JSONObject user = new JSONObject();
            user.put("mobile", number);
            user.put("name", appUser.name);
            eventData.put("user", user);

            JSONObject payload = new JSONObject();
            payload.put("listId", listingViewModel.getListingValue().getId());
            payload.put("tag", cardType);
            payload.put("url", templateKey);
            eventData.put("payload", payload);

            eventData.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException the partly built object is still logged, since the exception is only
        // printed.
        userDataViewModel.logUserEvent(appUser, eventData, 1);

    }

    /**
     * Runs for each listing value. With a phone number it starts contact and user lookups, and
     * initShare then waits for the contact-saved answer; without one, initShare runs at once.
     */
    private Observer<Shop> resultObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop listing) {
            updateTexts();

            if (!TextUtils.isEmpty(phoneNumber)) {
                contactViewModel.lookupContactInfo(phoneNumber).observe(getViewLifecycleOwner(), contactSavedObserver);
                contactViewModel.loadContact(phoneNumber).observe(getViewLifecycleOwner(), contactObserver);
                contactViewModel.getUserData().observe(getViewLifecycleOwner(), userObserver);
                contactViewModel.requestUserData(phoneNumber);
            } else {
                initShare();
            }
        }
    };

    private Observer<Contact> contactObserver = data -> onContactExists(data);

    private Observer<com.i2e1.taltenia.message.Contact> userObserver = data -> onUserExists(data);

    private Observer<Pair<Boolean, String>> contactSavedObserver = pair -> onContactSaved(pair);

    private Observer<Pair<Boolean, String>> whatsAppSyncObserver = pair -> onWhatsAppSynced(pair);

    private Observer<String> clickObserver = pos -> onClick(pos);

    /**
     * Also wires the language toggle button and enables CHANGING layout transitions, so the
     * container animates when text lengths change.
     */
    private void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_title);
        subtitleView = view.findViewById(R.id.tv_subtitle);
        extraView = view.findViewById(R.id.tv_subtitle2);
        actionView = view.findViewById(R.id.bt_sh_view);
        iconView = view.findViewById(R.id.iv_share);
        topImage = view.findViewById(R.id.img_soft_circle_square);
        bottomImage = view.findViewById(R.id.img_medium_circle_square);
        container = view.findViewById(R.id.container);
        footerView = view.findViewById(R.id.tv_footnote1);
        view.findViewById(R.id.bt_reset).setOnClickListener(v -> onLanguageToggleClick(v));
        container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        startAnimations();
    }

    // Sends only once both the delay has passed and the share image is ready.
    private void dispatchShare() {
        // getActivity and isVisible guard against sending after the sheet was dismissed or
        // detached.
        if (getActivity() != null && isVisible() && sendReady && viewReady) {
            // An empty message means a plain chat or empty SMS; a non-empty message is a card,
            // sent as a call message when settings exist.
            if (TextUtils.isEmpty(shareArgs.message)) {
                CallItem callItem = shareArgs.settings;
                if (callItem != null) {
                    sendToPhoneNumber(callItem.getNumber());
                } else if (!TextUtils.isEmpty(shareArgs.label)) {
                    sendToPhoneNumber(shareArgs.label);
                }
            } else {
                CallItem callItem = shareArgs.settings;
                if (callItem != null) {
                    sendShareMessage(callItem, shareArgs.message);
                } else {
                    sendDirectMessage(shareArgs.message);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the custom bottom sheet theme before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogThemeCustom);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Map cards use their own layout, which the map branch of updateTexts fills, including the
        // extra line.
        if ("map".equalsIgnoreCase(shareArgs.message)) {
            return inflater.inflate(R.layout.fragment_map_share_dialog_list_dialog, container, false);
        }
        return inflater.inflate(R.layout.fragment_share_dialog_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All view models are scoped to this fragment, so "callSend" posts and listing data are
        // not shared with other screens.
        eventLogger = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);

        actionViewModel = new ViewModelProvider(this).get(ActionViewModel.class);
        listingViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        userDataViewModel = new ViewModelProvider(this).get(UserDataViewModel.class);
        // The stored id is narrowed to int for setSelectedIndex, which drives the listing that
        // resultObserver receives.
        long whatList = callTextProvider.getWhatListingId();
        listingViewModel.setSelectedIndex((int) whatList);
        // A call's number takes precedence over the label.
        if (shareArgs.settings != null || !TextUtils.isEmpty(shareArgs.label)) {
            if (shareArgs.settings != null) {
                phoneNumber = shareArgs.settings.getNumber();
            } else {
                phoneNumber = shareArgs.label;
            }
        }

        bindViews(view);
        initPackage();

        // LiveData delivers values only once this fragment is started, after the context below has
        // been set, so updateTexts can read it.
        listingViewModel.getListing().observe(this, resultObserver);
        actionViewModel.getAction().observe(this, clickObserver);

        // languageCode is the language of the localized context that every user-facing
        // string in this sheet is read from.
        languageCode = AppController.getAppPreferences().getUserId();
        LanguageSetting lang = new LanguageSetting();
        lang.languageCode = languageCode;
        context = LocaleHelper.applyLocale(getActivity(), lang);
    }

    /**
     * Builds the query string for the share URL. For a non-WhatsApp package, message "map" and
     * extras {a=1}, it gives "utm_medium=sms&utm_source=appshare&utm_campaign=map&a=1#map".
     */
    private String buildUtmParams(String packageName) {
        StringBuilder stats = new StringBuilder();
        if (packageName.contains("com.whatsapp")) {
            stats.append("utm_medium=whatsapp");
        } else if (packageName.contains("com.whatsapp.w4b")) {
            stats.append("utm_medium=whatsapp_business");
        } else {
            stats.append("utm_medium=sms");
        }
        stats.append("&utm_source=appshare");
        if (!TextUtils.isEmpty(shareArgs.message)) {
            stats.append("&utm_campaign=").append(shareArgs.message);
        }
        StringBuilder extras = new StringBuilder();
        if (shareArgs.extras != null && !shareArgs.extras.isEmpty()) {
            final Set<String> keys = shareArgs.extras.keySet();
            for (String key : keys) {
                if (extras.length() > 0) extras.append("&");
                String val = shareArgs.extras.get(key);
                if (!TextUtils.isEmpty(val)) {
                    extras.append(key).append("=").append(val);
                }
            }
        }
        if (!TextUtils.isEmpty(extras)) {
            stats.append("&").append(extras);
        }
        if (!TextUtils.isEmpty(shareArgs.message)) {
            stats.append("#").append(shareArgs.message);
        }
        return stats.toString();
    }

    /**
     * Builds the analytics payload twice, as a flat string map and as a LocationRecord whose
     * extras JSON repeats the same fields. Address holds the chat head name, city and country are
     * "share", and package and SentTo are added only when non-empty.
     */
    private Pair<HashMap<String, String>, LocationRecord> buildEventData(String TYPE) {

        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", shareArgs.chatHeadName);
        params.put("linq_id", "" + listingViewModel.getListingValue().getId());
        params.put("type", TYPE);
        params.put("parent", shareArgs.subtitle);
        params.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        params.put("status", "sent");
        if (!TextUtils.isEmpty(sharePackage)) {
            params.put("package", sharePackage);
        }
        if (!TextUtils.isEmpty(shareArgs.label)) {
            params.put("SentTo", shareArgs.label);
        }

        LocationRecord loc = new LocationRecord();
        loc.setAddress(shareArgs.chatHeadName);
        loc.setCity("share");
        loc.setCountry("share");
        JSONObject extras = new JSONObject();

        try {
            extras.put("linq_id", listingViewModel.getListingValue().getId() + "");
            extras.put("type", TYPE);
            extras.put("parent", shareArgs.subtitle);
            extras.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
            extras.put("status", "sent");
            if (!TextUtils.isEmpty(shareArgs.label)) {
                extras.put("SentTo", shareArgs.label);
            }
            if (!TextUtils.isEmpty(sharePackage)) {
                extras.put("package", sharePackage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loc.setExtrasJson(extras.toString());

        return new Pair<>(params, loc);
    }

    /**
     * Joins the non-empty options with c, skipping empty entries so no empty recipient is created;
     * no options give "".
     */
    private String joinTags(char c) {
        StringBuilder sb = new StringBuilder();
        if (shareArgs.options == null || shareArgs.options.isEmpty()) return "";

        for (String opt : shareArgs.options) {
            if (TextUtils.isEmpty(opt)) continue;
            if (sb.length() > 0) sb.append(c);
            sb.append(opt);
        }
        return sb.toString();
    }

    /**
     * Starts rendering the share media for the card kind. Each renderer calls back to set
     * viewReady and post "callSend", and kinds without media do so at once. It also schedules the
     * 2-second timer that sets sendReady, so sending needs both the timer and the media.
     */
    private void initShare() {
        if ("map".equalsIgnoreCase(shareArgs.message)) {
            new WhatsappShareView(getActivity(), listingViewModel.getListingValue(), () -> onMapImageReady());
        } else if ("basic".equalsIgnoreCase(shareArgs.message)) {
            new ShareCardPresenter(getActivity(), listingViewModel.getListingValue(), () -> onBasicImageReady());

        } else if ("catalogue".equalsIgnoreCase(shareArgs.message)) {
            Logger.log("ShareCatalogImageUtils initShare CARD_CATALOGUE");
            // The catalogue image needs a non-empty product list in the fragment arguments;
            // without one the message is sent with no image.
            if (getArguments() != null && getArguments().containsKey("EXTRA_PRODUCT_LIST")) {
                ArrayList prods = getArguments().getParcelableArrayList("EXTRA_PRODUCT_LIST");

                boolean isFullCatalog = getArguments() != null && getArguments().containsKey("EXTRA_IS_FULL_CATALOG") ?
                        getArguments().getBoolean("EXTRA_IS_FULL_CATALOG", false) : false;
                if (prods != null && !prods.isEmpty()) {
                    Logger.log("ShareCatalogImageUtils initShare CARD_CATALOGUE have product");
                    new WhatsappShareImage(getActivity(), listingViewModel.getListingValue(), prods
                            , () -> onCatalogueImageReady(), isFullCatalog);
                } else {
                    Logger.log("ShareCatalogImageUtils initShare CARD_CATALOGUE no product");
                    viewReady = true;
                    actionViewModel.postAction("callSend");
                }
            } else {
                Logger.log("ShareCatalogImageUtils initShare CARD_CATALOGUE no product 2");
                viewReady = true;
                actionViewModel.postAction("callSend");
            }


        } else if ("payment".equalsIgnoreCase(shareArgs.message)) {
            Logger.log("SharePayByScanImageUtils initShare CARD_PAYMENT");
            new PaymentShareView(getActivity(), listingViewModel.getListingValue(), () -> onPaymentImageReady());
        } else if ("bill_payment".equalsIgnoreCase(shareArgs.message)) {
            Logger.log("SharePayByScanImageUtils initShare CARD_BILL_PAYMENT");
            viewReady = true;
            // When the sheet is hidden, viewReady is still set but no URI is made and no
            // "callSend" is posted.
            if (getActivity() != null && isVisible()) {
            // The bill is read from bills/Bill.pdf in the app cache, and its MIME type replaces
            // the image/jpeg default.
            File pdfFile = new File(AppController.getInstance().getCacheDir().getPath() + File.separator + "bills" + File.separator + "Bill.pdf");
            if (pdfFile.exists()) {
                shareUri = FileProvider.getUriForFile(getActivity(), "com.i2e1.taltenia", pdfFile);
                shareMimeType = "application/pdf";
            }
            actionViewModel.postAction("callSend");
            }
        } else {
            viewReady = true;
            actionViewModel.postAction("callSend");
        }
        // Handler() binds to the calling thread's looper, so onCallReady runs on that thread after
        // 2000 ms, even if the sheet has closed by then.
        new Handler().postDelayed(() -> onCallReady(), 2000L);
    }

    private void initPackage() {
        // Non-dismissible sheets target the WhatsApp Business package found by AppUtils;
        // dismissible ones target the default SMS app.
        if (!shareArgs.dismissible) {
            sharePackage = AppUtils.getWhatsAppBusinessPackage(AppController.getInstance());
        } else {
            sharePackage = AppUtils.getDefaultSmsPackage(AppController.getInstance());
        }
    }

    /**
     * Returns true when the listing's city matches an entry in the asset city.json, ignoring case,
     * so "Springfield" matches "SPRINGFIELD". An empty city, no match or unreadable JSON gives
     * false.
     */
    private boolean isInCity() {
        String city = listingViewModel.getListingValue().getAddress().getCity();
        try {
            if (!TextUtils.isEmpty(city)) {

                JSONArray cities = new JSONArray(AppUtils.readAssetText(AppController.getInstance(), "city.json"));
                for (int pos = 0; pos < cities.length(); pos++) {
                    String name = cities.optString(pos, "");
                    if (name.toLowerCase().equals(city.toLowerCase())) return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Switches the language, rebuilds the localized context and redraws the texts; messages built
     * after this also use the new language.
     */
    private void onLanguageToggleClick(View v) {
        languageCode = AppUtils.toggleLanguage(languageCode);
        LanguageSetting lang = new LanguageSetting();
        lang.languageCode = languageCode;
        context = LocaleHelper.applyLocale(getActivity(), lang);
        updateTexts();
    }
}
