/*
 * Shows an onboarding bottom sheet that waits for the selected listing, an optional contact
 * lookup, a generated share image and a two-second minimum delay, then sends one share message and
 * closes. When the listing value arrives, the labels are refreshed. If the sheet has a number, the
 * contact is looked up before prepareShare starts the image build and the timer. Each of those two
 * completions sets its flag and posts "callShare" through ActionViewModel, and performShare acts
 * only once both flags are set. It then routes to a call-reply message by SMS or WhatsApp, a
 * greeting share, or a plain WhatsApp chat, and finally calls the dismiss listener; only the
 * call-reply path records a delivery and logs an event.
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.Delivery;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.GreetingTemplates;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.DynamicBoardLoader;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ShareUtils;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.share.GreetingShareCard;
import com.i2e1.taltenia.viewmodel.ActionViewModel;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.UserDataViewModel;

import app.database.LocalDataStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state lives in fields shared by the asynchronous callbacks below. shareData must be non-null
 * before the view is created, so the sheet has to come from the two-argument constructor or from
 * saved state.
 */
public class OnboardingShareSheet extends BottomSheetDialogFragment {

    /**
     * Context wrapped with the chosen app language; every label and message string is read from
     * it. It is null until the end of onViewCreated, and shareGreeting returns early while it is
     * null.
     */
    private Context shareContext;
    /**
     * Its selected index comes from the stored listing id; its listing value supplies the message
     * text, the listing id and the business name.
     */
    private ListingViewModel onboardingViewModel;

    private ContactViewModel contactViewModel;
    private ActionViewModel actionViewModel;
    private EventLoggerViewModel shareTrackingViewModel;
    private GreetingType greetingType;
    private ChatHeadData shareData;
    /**
     * Read once at construction from the application instance; supplies the per-call-type reply
     * texts and the stored listing id.
     */
    private SmartAlertPrefs callPreferences = SmartAlertPrefs.getInstance(AppController.getInstance());
    /**
     * Set only by the contact lookup. When true, WhatsApp gets a direct ACTION_SEND carrying a
     * jid; when false, it gets a wa.me link instead.
     */
    private boolean contactExists = false;
    /**
     * Empty means there is no direct recipient: the generic titles are shown and a greeting goes
     * to the share screen instead of a chat.
     */
    private String phoneNumber = "";
    /**
     * Called after dismiss() at the end of each completed share path.
     */
    private Callback dismissListener;
    private ImageView rightImage;
    private ImageView leftImage;
    private ImageView headerImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView footerText;
    private ConstraintLayout rootLayout;
    /**
     * Chosen in resolveTargetPackage. It decides SMS versus WhatsApp in the call path and is the
     * package set on every chat intent.
     */
    private String targetPackage;
    /**
     * This flag and the next are set once and never cleared; whichever of the image build or the
     * timer finishes second is the one that triggers the share.
     */
    private boolean imageReady;
    private boolean delayElapsed;

    /**
     * Stays null when the cached image file is missing, and shares then go out as text/plain.
     */
    private Uri imageUri = null;
    private String languageCode = "";

    /**
     * Assigned in prepareShare before the image callback or the timer can fire; shareGreeting
     * casts its data to GreetingTemplates.
     */
    private BoardCard loadingTask = null;

    /**
     * A null greetingType falls back to THANK_YOU. Sheets built this way therefore never reach the
     * plain-chat branch of performShare when settings is null.
     */
    OnboardingShareSheet(GreetingType greetingType, ChatHeadData shareData) {
        this.greetingType = greetingType;
        this.shareData = shareData;
        if (greetingType == null) {
            this.greetingType = GreetingType.THANK_YOU;
        }
    }

    /** For the system's recreation of the sheet; both fields come back from the saved state. */
    public OnboardingShareSheet() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, which restores both values after
        // the system recreates the sheet.
        outState.putSerializable("greetingType", greetingType);
        outState.putParcelable("shareData", shareData);
    }

    /**
     * Fires on every listing emission. Each one starts a new contact lookup or prepareShare, and
     * so a new image build and timer.
     */
    private Observer<Shop> shareStatusObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop event) {
            updateLabels();
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Observed with the view lifecycle so the lookup stops with the view. prepareShare
                // runs from onContactChecked, which means contactExists is known before any share
                // can start.
                contactViewModel.lookupContactInfo(phoneNumber).observe(getViewLifecycleOwner(), contactObserver);
            } else {
                prepareShare();
            }
        }
    };
    private Observer<Pair<Boolean, String>> contactObserver = pair -> onContactChecked(pair);
    /**
     * Both onImageReady and onDelayElapsed post to this LiveData, so performShare runs once per
     * completion.
     */
    private Observer<String> actionObserver = s1 -> onActionReceived(s1);


    private void onActionReceived(final String action) {
        Logger.logFatal("OnBoardingLinqSharing clickObserver :" + action);
        // Only "callShare" is acted on. The first of its two posts finds one flag still unset and
        // does nothing; the second proceeds.
        if ("callShare".equals(action)) {
            performShare();
        }
    }

    /**
     * Builds the reply for a call entry. It sends the reply by SMS or WhatsApp, logs a tracking
     * event, then closes the sheet.
     */
    private void sendCallShareMessage(CallItem item, String message) {
        String custom;
        // Name of the SmartAlertPrefs call type, used only in the tracking event. Because it
        // starts as Missed, any call type not matched below is texted and logged as a missed call.
        String deliveryGuess = SmartAlertPrefs.CallType.Missed.name();
        String missed12 = "" + callPreferences.getMissedText(shareContext);
        custom = missed12;

        if (CallItem.CallType.DECLINED == item.getCallType()) {
            String decline = callPreferences.getDeclinedText(shareContext);
            custom = decline;
            deliveryGuess = SmartAlertPrefs.CallType.Declined.name();
        } else if (CallItem.CallType.ANSWERED == item.getCallType()) {
            String incoming = callPreferences.getIncomingText(shareContext);
            custom = incoming;
            deliveryGuess = SmartAlertPrefs.CallType.Incoming.name();
        } else if (CallItem.CallType.PICKED_UP == item.getCallType()) {
            String pickedUpText = callPreferences.getPickedUpText(shareContext);
            custom = pickedUpText;
            deliveryGuess = SmartAlertPrefs.CallType.PickedUp.name();
        } else if (CallItem.CallType.DID_NOT_PICKUP == item.getCallType()) {
            String didNot = callPreferences.getDidNotPickUpText(shareContext);
            custom = didNot;
            deliveryGuess = SmartAlertPrefs.CallType.DidnotPickUp.name();
        }

        // The result is the per-type reply text, a blank line, then the card message built for
        // targetPackage and the current listing.
        String shareMessage = custom + "\n\n" + ShareUtils.buildShareMessageForCard(shareContext, message, targetPackage, onboardingViewModel.getListingValue());
        if (!TextUtils.isEmpty(shareMessage)) {
            // The link depends on contactExists and the message. formatOrKeep may already place it
            // in the text, and the check below appends it only if it is absent, so it appears
            // once.
            String linqUrl = AppUtils.getLinqShareUrl(contactExists, message);
            shareMessage = AppUtils.formatOrKeep(shareMessage, linqUrl);
            if (!shareMessage.contains(linqUrl)) {
                shareMessage += "\n" + linqUrl;
            }
            // Keep the last ten digits and prefix the Indian country code
            String formattedMobileNumber = item.getNumber();
            // Example: "+919876543210" has 13 characters, keeps "9876543210" and becomes
            // "919876543210". A short "98765" is kept whole and becomes "9198765".
            if (!TextUtils.isEmpty(formattedMobileNumber) && formattedMobileNumber.length() > 10) {
                formattedMobileNumber = formattedMobileNumber.substring(formattedMobileNumber.length() - 10);
                formattedMobileNumber = "91" + formattedMobileNumber;
            } else {
                formattedMobileNumber = "91" + formattedMobileNumber;
            }
            // Any package other than the two WhatsApp ones takes the SMS path, which gets a
            // powered-by line added.
            if (!targetPackage.equalsIgnoreCase("com.whatsapp")
                    && !targetPackage.equalsIgnoreCase("com.whatsapp.w4b")) {
                String brandName = shareContext.getString(R.string.linq_brand_name);
                shareMessage = shareMessage + "\n" + shareContext.getString(R.string.get_powered_by_linq, brandName);
                boolean sent = AppUtils.sendSms(AppController.getInstance(), formattedMobileNumber, shareMessage);
                // The delivery record and count are written only when sendSms reports success.
                if (sent) {
                    Delivery delivery = new Delivery(item.getNumber(), Delivery.DeliveryStatus.SENT, Calendar.getInstance().getTimeInMillis());
                    LocalDataStore.getInstance(AppController.getInstance()).saveSentMessageWithUrl(delivery, linqUrl);
                    item.setCount(1);
                }
            } else {
                Intent intent = null;
                // Unknown contacts reach the chat through a link, so they get an extra line about
                // saving the contact.
                if (!contactExists) {
                    shareMessage += "\n" + shareContext.getString(R.string.save_contact_share_url_label);
                }
                String brandName = shareContext.getString(R.string.linq_brand_name);
                shareMessage = shareMessage + "\n" + shareContext.getString(R.string.target_for_share_label, brandName);
                // ACTION_SEND limited to the package, with the jid extra, opens the known
                // contact's chat; the image is attached when one exists.
                if (contactExists) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage(targetPackage);
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    if (imageUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        intent.setType("image/jpeg");
                    } else {
                        intent.setType("text/plain");
                    }
                    intent.putExtra("jid", formattedMobileNumber + "@s.whatsapp.net");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(targetPackage);
                    try {
                        // UTF-8 is always supported by Java, so this catch does not run in
                        // practice.
                        intent.setData(Uri.parse("https://wa.me/" + formattedMobileNumber + "?text=" + URLEncoder.encode(shareMessage, "UTF-8")));
                    } catch (UnsupportedEncodingException ignore) {
                    }
                }

                // Resolving first confirms the app can handle the intent. Only then is the
                // delivery saved, and it is saved before the launch.
                ComponentName componentName = intent.resolveActivity(AppController.getInstance().getPackageManager());
                if (componentName != null && !TextUtils.isEmpty(componentName.getPackageName())) {
                    Delivery delivery = new Delivery(item.getNumber(), Delivery.DeliveryStatus.SENT, Calendar.getInstance().getTimeInMillis());
                    LocalDataStore.getInstance(AppController.getInstance()).saveSentMessageWithUrl(delivery, linqUrl);
                    item.setCount(1);

                    // Launches from the fragment while its activity is alive. Otherwise it uses
                    // the application context, which needs FLAG_ACTIVITY_NEW_TASK outside an
                    // activity.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppController.getInstance().startActivity(intent);
                    }
                } else {
                    String text = String.format(AppController.getInstance().getString(R.string.app_redirect_error_msg), "WhatsApp");
                    AppUtils.showToast(AppController.getInstance(), text);
                }
            }

            String contactName;
            // The tracking event gets "N/A" as the contact name when the contact is unknown.
            if (!contactExists) {
                contactName = "N/A";
            } else {
                contactName = item.getName().trim();
            }
            // The tracking event records the current listing's id and business name.
            String tapIdString = "" + onboardingViewModel.getListingValue().getId();
            String tapName = onboardingViewModel.getListingValue().getBusiness().getName();
            shareTrackingViewModel.logChatHeadSend(shareData.chatHeadName, deliveryGuess, message,
                    shareData.subtitle, tapIdString, formattedMobileNumber, shareMessage,
                    contactExists, targetPackage, contactName,
                    tapName);
        }

        // The sheet closes and the listener runs whether or not a message was actually sent.
        dismiss();
        if (dismissListener != null) {
            dismissListener.onDone();
        }
    }

    /**
     * The header image and title depend on dismissible and on whether a number is present. Strings
     * come from shareContext, so calling this again after a language switch re-localizes them;
     * titles are parsed as HTML.
     */
    private void updateLabels() {
        if (shareData.dismissible) {
            headerImage.setImageResource(R.drawable.ic_best_linq_craetor);
            String title = shareContext.getString(!TextUtils.isEmpty(phoneNumber) ? R.string.share_your_number_linq_title : R.string.share_linq_title);
            titleText.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            headerImage.setImageResource(R.drawable.ic_best_linq_master);
            String title = shareContext.getString(!TextUtils.isEmpty(phoneNumber) ? R.string.share_your_number_linq_title_bg : R.string.share_linq_title_bg);
            titleText.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        // With a number, the subtitle has the number formatted into it.
        if (TextUtils.isEmpty(phoneNumber)) {
            String subTitle = shareContext.getString(R.string.share_app_linq_sub_title);
            subtitleText.setText(HtmlCompat.fromHtml(subTitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            String subTitle = shareContext.getString(R.string.share_your_number_linq_sub_title, phoneNumber);
            subtitleText.setText(HtmlCompat.fromHtml(subTitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }

        String footer = shareContext.getString(R.string.change_app_language);
        footerText.setText(HtmlCompat.fromHtml(footer, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    private void shareGreeting() {
        // Also returns when shareContext is null, because every message string is read from it.
        if (getActivity() == null || shareContext == null || !isVisible()) {
            return;
        }

        if (delayElapsed && imageReady) {
            GreetingTemplates template = (GreetingTemplates) loadingTask.getData();
            String textToShare;
            String type;
            // The greeting type picks the template text and the type key stored in the share
            // extras.
            if (greetingType == GreetingType.GREETING_1) {
                textToShare = template.greetingOneText;
                type = "greeting1";
            } else if (greetingType == GreetingType.GREETING_2) {
                textToShare = template.greetingTwoText;
                type = "greeting2";
            } else if (greetingType == GreetingType.THANK_YOU) {
                textToShare = template.thankYouText;
                type = "thank_you";
            } else if (greetingType == GreetingType.BIRTHDAY) {
                textToShare = template.birthdayText;
                type = "birthday";
            } else if (greetingType == GreetingType.CONGRATULATIONS) {
                textToShare = template.congratulationsText;
                type = "congratulations";
            } else if (greetingType == GreetingType.ANNIVERSARY) {
                textToShare = template.anniversaryText;
                type = "anniversary";
            } else {
                textToShare = template.introductionText;
                type = "introduction";
            }

            // The message is built for the "whatsapp" channel whatever targetPackage is.
            String shareMessage = ShareUtils.buildWhatsappMessage(shareContext, "whatsapp", textToShare.trim(), onboardingViewModel.getListingValue());
            // The map and the JSON below carry the same three keys; both are used only by the
            // share-screen branch.
            HashMap<String, String> hintData = new HashMap<>();
            hintData.put("linq_id", "-2");
            hintData.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
            hintData.put("type", type);
            LocationRecord mediaRecord = new LocationRecord();
            mediaRecord.setAddress("AppOnBoarding");
            mediaRecord.setCity("share");
            mediaRecord.setCountry("share");
            JSONObject json = new JSONObject();
            try {
                json.put("linq_id", "-2");
                json.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
                json.put("type", type);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            mediaRecord.setExtrasJson(json.toString());
            // With a number, this opens the chat directly, as the call path does, but without a
            // delivery record or tracking event. The number is normalized the same way, e.g.
            // "+919876543210" becomes "919876543210".
            if (!TextUtils.isEmpty(phoneNumber)) {
                String formattedMobileNumber = phoneNumber;
                if (!TextUtils.isEmpty(formattedMobileNumber) && formattedMobileNumber.length() > 10) {
                    formattedMobileNumber = formattedMobileNumber.substring(formattedMobileNumber.length() - 10);
                    formattedMobileNumber = "91" + formattedMobileNumber;
                } else {
                    formattedMobileNumber = "91" + formattedMobileNumber;
                }
                Intent intent = null;
                if (contactExists) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage(targetPackage);
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    if (imageUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        intent.setType("image/jpeg");
                    } else {
                        intent.setType("text/plain");
                    }
                    intent.putExtra("jid", formattedMobileNumber + "@s.whatsapp.net");
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(targetPackage);
                    try {
                        intent.setData(Uri.parse("https://wa.me/" + formattedMobileNumber + "?text=" + URLEncoder.encode(shareMessage, "UTF-8")));
                    } catch (UnsupportedEncodingException ignore) {
                    }
                }

                ComponentName componentName = intent.resolveActivity(AppController.getInstance().getPackageManager());
                if (componentName != null && !TextUtils.isEmpty(componentName.getPackageName())) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppController.getInstance().startActivity(intent);
                    }
                } else {
                    String text = String.format(AppController.getInstance().getString(R.string.app_redirect_error_msg), "WhatsApp");
                    AppUtils.showToast(AppController.getInstance(), text);
                }
            } else {
                // Without a number, the greeting goes to the generic share screen. postId -2
                // matches the "-2" linq_id in the extras, and linkText receives phoneNumber, which
                // is empty on this branch.
                MediaPost mediaPost = new MediaPost();
                mediaPost.postId = -2L;
                mediaPost.description = shareMessage;
                mediaPost.tag = "$textWithoutUrl$";
                mediaPost.mediaUri = imageUri;
                mediaPost.extras = null;
                mediaPost.thumbnail = "";
                mediaPost.audience = MediaPost.PostAudience.DIRECT;
                mediaPost.type = MediaPost.PostType.OTHER;
                mediaPost.params = hintData;
                mediaPost.media = mediaRecord;
                mediaPost.location = null;
                mediaPost.enabled = false;
                mediaPost.linkText = phoneNumber;

                AppUtils.openShareScreen(getContext(), mediaPost);
            }

            // Closes even when no chat app resolved and only the error toast was shown.
            dismiss();
            if (dismissListener != null) {
                dismissListener.onDone();
            }
        }
    }

    private void startAnimations() {
        // Each side image gets its own animation, loaded with the activity context.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.smooth_1s_infinte_left);
        leftImage.startAnimation(animation);
        Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.smooth_1s_infinte_right);
        rightImage.startAnimation(animation1);
    }

    /**
     * Must be set before the share completes; it is called once after dismiss() on every share
     * path.
     */
    public void setDismissListener(Callback dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation restores both values here, before onViewCreated reads them.
        setStyle(STYLE_NORMAL, R.style.BottomSheetStyle);
        if (savedInstanceState != null) {
            greetingType = (GreetingType) savedInstanceState.getSerializable("greetingType");
            shareData = savedInstanceState.getParcelable("shareData");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_share_onboarding, container, false);
        return view;
    }

    /**
     * Binds the views and fetches the view models. It then starts the observers that drive the
     * share flow.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view model is scoped to this fragment, so every sheet gets its own instances.
        shareTrackingViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        actionViewModel = new ViewModelProvider(this).get(ActionViewModel.class);
        onboardingViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        UserDataViewModel userDataViewModel = new ViewModelProvider(this).get(UserDataViewModel.class);
        long listingId = callPreferences.getWhatListingId();
        // The stored listing id is a long narrowed to an int index.
        onboardingViewModel.setSelectedIndex((int) listingId);
        // settings' number takes precedence over label, e.g. a call entry wins over a plain label.
        if (shareData.settings != null || !TextUtils.isEmpty(shareData.label)) {
            phoneNumber = shareData.settings != null ? shareData.settings.getNumber() : shareData.label;
        }
        bindViews(view);
        resolveTargetPackage();
        // LiveData delivers only once the fragment is started, which is after this method returns,
        // so shareContext from the last line is ready by the first callback.
        onboardingViewModel.getListing().observe(this, shareStatusObserver);
        actionViewModel.getAction().observe(this, actionObserver);
        languageCode = AppController.getAppPreferences().getAppLanguage();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        shareContext = LocaleHelper.applyLocale(getActivity(), setting);
    }

    /**
     * Looks up the views, shows the subtitle only when no number is present, and starts the side
     * animations.
     */
    private void bindViews(View view) {
        titleText = view.findViewById(R.id.tv_linq_label_0);
        subtitleText = view.findViewById(R.id.tv_linq_label_1);
        headerImage = view.findViewById(R.id.iv_demo);
        leftImage = view.findViewById(R.id.iv_left);
        rightImage = view.findViewById(R.id.iv_right);
        rootLayout = view.findViewById(R.id.root_layout);
        footerText = view.findViewById(R.id.tv_footer_language);
        String sub;
        if (shareData.settings != null || !TextUtils.isEmpty(shareData.label)) {
            sub = shareData.settings != null ? shareData.settings.getNumber() : shareData.label;
        } else {
            sub = "";
        }
        // The subtitle stays visible only when there is no number; updateLabels still sets its
        // text in both cases.
        subtitleText.setVisibility(TextUtils.isEmpty(sub) ? View.VISIBLE : View.GONE);

        // Same id as headerImage, so both names refer to one view.
        ImageView logo = view.findViewById(R.id.iv_demo);
        logo.setImageResource(shareData.dismissible ? R.drawable.ic_best_linq_craetor : R.drawable.ic_best_linq_master);
        // This button switches the app language; it does not share.
        view.findViewById(R.id.fb_share).setOnClickListener(view1 -> onLanguageToggleClick(view1));
        // CHANGING transitions animate size changes inside the root, such as text reflowing after
        // a language switch.
        rootLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        startAnimations();
    }

    // Runs only once both the share image and the minimum delay are ready
    private void performShare() {
        // Callbacks may arrive after the sheet has closed, so nothing happens unless it is still
        // attached and visible.
        if (getActivity() == null || !isVisible()) {
            return;
        }
        if (delayElapsed && imageReady) {
            // Precedence: a call entry in settings first, then a greeting, then a plain chat
            // opened with label as the number.
            if (shareData.settings != null) {
                sendCallShareMessage(shareData.settings, shareData.message);
            } else if (greetingType != null) {
                shareGreeting();
            } else {
                AppUtils.openWhatsAppChat(getActivity(), shareData.label, "");
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDone();
                }
            }
        }
    }

    private void prepareShare() {
        // The board is loaded before either callback can fire, since shareGreeting reads its data.
        loadingTask = DynamicBoardLoader.getOnboardingBoard();
        // The card builds the share image and calls back into onImageReady when done.
        new GreetingShareCard(getActivity(), greetingType, onboardingViewModel.getListingValue(), () -> onImageReady());
        // Runs on the main thread's looper, since this is reached from a LiveData observer; it
        // guarantees the sheet stays up for at least two seconds.
        new Handler().postDelayed(() -> onDelayElapsed(), 2000L);
    }

    private void resolveTargetPackage() {
        // Dismissible sheets target the default SMS app; the others target the WhatsApp Business
        // package.
        if (shareData.dismissible) {
            targetPackage = AppUtils.getDefaultSmsPackage(AppController.getInstance());
        } else {
            targetPackage = AppUtils.getWhatsAppBusinessPackage(AppController.getInstance());
        }
    }

    private void onLanguageToggleClick(View view) {
        // The new code goes only into this field and into the rebuilt context, then the labels are
        // refreshed.
        languageCode = AppUtils.toggleLanguage(languageCode);
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        shareContext = LocaleHelper.applyLocale(getActivity(), setting);
        updateLabels();
    }

    private void onImageReady() {
        // The flag is set before the guard, so the image counts as ready even if the sheet is
        // hidden at that moment.
        imageReady = true;
        if (getActivity() == null || !isVisible()) {
            return;
        }
        File shareImage = new File(getActivity().getCacheDir().getPath() + File.separator + "share_whatsapp.jpg");
        if (shareImage.exists()) {
            // The authority must match a FileProvider declared in the manifest. The URI is set
            // only when the cached image exists.
            imageUri = FileProvider.getUriForFile(getActivity(), "com.i2e1.taltenia", shareImage);
        }
        actionViewModel.postAction("callShare");
    }

    private void onDelayElapsed() {
        // There is no visibility check here; performShare does that check when the action arrives.
        delayElapsed = true;
        actionViewModel.postAction("callShare");
    }

    private void onContactChecked(Pair<Boolean, String> contact) {
        Logger.logFatal("OnBoardingLinqSharing contactExists :" + contact);
        // first is the existence flag. The share starts only after it is stored.
        contactExists = contact.first;
        String contactDetail = contact.second;
        prepareShare();
    }

    /**
     * Restored by serialization from the saved state. shareGreeting maps each value to a template
     * text.
     */
    public enum GreetingType {
        GREETING_1, GREETING_2, THANK_YOU, CONGRATULATIONS, BIRTHDAY, ANNIVERSARY
    }
}
