/*
 * Shows a flyout for one call entry and lets the user reply, dial, add the contact, share or
 * change overlay settings. Its data comes from three activity-scoped view models: the
 * share-options model supplies the call item, origin, subtitle, call count and source package, the
 * listing model supplies business details, and the contact model supplies saved contact data for a
 * number. onViewCreated sets up the view models and binds the views before it registers the
 * observers, because each observer writes into bound views. A state or listing change runs
 * refreshUi, which asks the contact model for the current number's data, and the reply fills the
 * picture and title through contactObserver. Most click handlers log an event, start another
 * activity and finish the host activity; the others open a bottom sheet or an options dialog.
 */
package com.taltenia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddContactActivity;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.ShareActivityNew;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.ConfigData;
import com.i2e1.taltenia.message.Contact;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.DynamicBoardLoader;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.ShareOptionsViewModel;
import com.i2e1.taltenia.widget.CircleImageView;
import com.i2e1.taltenia.widget.StackBackgroundView;
import com.i2e1.taltenia.widget.avatar.AvatarUser;
import com.i2e1.taltenia.widget.avatar.AvatarView;

import java.io.File;

public class SmartReplyFragment extends BaseFragment {

    private ConstraintLayout chatHeadLayout;
    private ImageView sendButton;
    private ImageView toggleButton;
    private ImageView menuButton;
    private Group avatarGroup;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView iconImage;
    private TextView headerText;
    private Group countGroup;
    private TextView countText;
    private FloatingActionButton fab;
    private CircleImageView profileImage;
    private TextView secondaryLabel;
    private TextView primaryLabel;
    private View replyInfoOption;
    private View basicOption;
    private StackBackgroundView stackBackground;
    private ShareOptionsViewModel smartReplyModel;
    private ListingViewModel contactModel;
    private ContactViewModel chatHeadModel;
    private EventLoggerViewModel analyticsModel;
    private CallItem currentContact;
    /**
     * Starts true and is set false in onViewCreated when the source package lacks the checked
     * package name; the options dialog flips it. Every ChatHeadData built here sends its inverse
     * as the dismissible flag, and it picks the toggle button icon.
     */
    private boolean chatHeadEnabled = true;
    private String language;
    private StackBackgroundView overlayStack;
    /**
     * Set in onViewCreated to a context carrying the language saved in app preferences; all string
     * lookups go through it so labels follow that language.
     */
    private Context appContext;
    private ImageView avatarImage;
    private AvatarView avatarView;
    private TextView nameText;

    /**
     * The state value is only logged; any new value simply triggers refreshUi.
     */
    private void onStateChanged(String state){
        Logger.logFatal("updateStateObserver state : " + state);
        refreshUi();
    }

    /**
     * Passing true makes setChatHeadEnabled log the new value to analytics before the dialog
     * closes.
     */
    private void toggleChatHead(AlertDialog dialog, View view) {
        setChatHeadEnabled(!chatHeadEnabled, true);
        dialog.dismiss();
    }

    /**
     * Logs the settings tap with the current origin before launching the view intent, then closes
     * the dialog and finishes the host activity.
     */
    private void openDeepLinkAndFinish(AlertDialog dialog, View view) {
        analyticsModel.logChatHeadSettings(smartReplyModel.getOrigin());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("deeplink://app.example/inappmsg?type=12"));
        startActivity(intent);
        dialog.dismiss();
        requireActivity().finish();
    }

    /**
     * Only the keys "basic" and "reply_with_info" do anything; an empty or other value returns
     * without effect. Both build ChatHeadData from the share-options model, open
     * ClientCommunicationActivity and finish the host activity. They differ in three ways: "basic"
     * also stores the key as the message, passes the model's origin and sends auto-click 1, while
     * "reply_with_info" leaves the message unset, passes the fixed origin "SmartReply" and sends
     * auto-click 2.
     */
    private void openCommunication(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if ("basic".equals(message)) {
            ChatHeadData data = new ChatHeadData();
            data.settings = smartReplyModel.getCallItem();
            data.label = null;
            data.message = message;
            data.dismissible = !chatHeadEnabled;
            data.chatHeadName = smartReplyModel.getOrigin();
            data.subtitle = smartReplyModel.getSubtitle();
            Intent intent = new Intent(requireContext(), ClientCommunicationActivity.class);
            intent.putExtra("EXTRA_MOBILE_NO", smartReplyModel.getCallItem().getNumber());
            intent.putExtra("EXTRA_SHARE_OPTIONS", data);
            intent.putExtra("EXTRA_ORIGIN", smartReplyModel.getOrigin());
            intent.putExtra("EXTRA_AUTO_CLICK", 1);
            startActivity(intent);
            requireActivity().finish();
        } else if ("reply_with_info".equals(message)) {
            ChatHeadData data = new ChatHeadData();
            data.settings = smartReplyModel.getCallItem();
            data.label = null;
            data.dismissible = !chatHeadEnabled;
            data.chatHeadName = smartReplyModel.getOrigin();
            data.subtitle = smartReplyModel.getSubtitle();
            Intent intent = new Intent(requireContext(), ClientCommunicationActivity.class);
            intent.putExtra("EXTRA_MOBILE_NO", smartReplyModel.getCallItem().getNumber());
            intent.putExtra("EXTRA_SHARE_OPTIONS", data);
            intent.putExtra("EXTRA_ORIGIN", "SmartReply");
            intent.putExtra("EXTRA_AUTO_CLICK", 2);
            startActivity(intent);
            requireActivity().finish();
        }

    }

    /**
     * The stacked background view shares the basic card's action, so a tap on it equals choosing
     * the basic reply; clicks from any other id are ignored.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.crd_basic || v.getId() == R.id.stackbg) {
                openCommunication("basic");
            } else if (v.getId() == R.id.crd_reply_info) {
                openCommunication("reply_with_info");
            }
        }
    };


    private Observer<Shop> listingObserver = model -> onListingChanged(model);

    /**
     * When the contact model has no contact for the number, a Contact built from the call item's
     * number is used instead, so loadProfileImage still fills the views.
     */
    private Observer<Contact> contactObserver = new Observer<Contact>() {
        @Override
        public void onChanged(Contact contact) {
            if (contact == null) {
                String number = smartReplyModel.getCallItem().getNumber();
                contact = new Contact(number);
            }

            loadProfileImage(contact);
        }
    };

    private Observer<String> stateObserver = state -> onStateChanged(state);

    /**
     * Collects the call type label, normalised number, listing id and category, and contact name
     * for the call analytics event. Example: "9876543210" is sent as "+919876543210", while a
     * number already starting with "+" is kept as is; a null or empty name is sent as "N/A", any
     * other name is trimmed.
     */
    private void logSmartReplyEvent(CallItem contact) {

        String tag = contact.getCallType().getLabel(null);
        String number = contact.getNumber();
        // Numbers without a country code are treated as Indian numbers
        if (!number.startsWith("+")) {
            number = "+91" + number;
        }
        // Before the listing has loaded, the event goes out without its id and category, so the
        // call is still dialed.
        Shop listing = contactModel.getListingValue();
        // Appending "" turns the listing id into a string; both fields are empty strings when no
        // listing has arrived.
        String marker_id = listing != null ? listing.getId() + "" : "";
        String business_category = listing != null ? listing.getBusiness().getSubCategoryText() : "";
        String name = contact.getName();
        if (TextUtils.isEmpty(name)) {
            name = "N/A";
        }
        name = name.trim();

        analyticsModel.logChatHeadCall(smartReplyModel.getOrigin(), tag, marker_id, number, name, business_category);
    }


    /**
     * A positive customPic loads the photo file at the contact's photo URI path, with a signature
     * made of path plus last-modified time so that a changed file is not taken from Glide's cache.
     * Otherwise a resource is shown: the contact's icon when the contact has a name, or the
     * generic placeholder.
     */
    private void loadProfileImage(Contact contact) {
        if (contact.getAddressInfo().customPic > 0) {
            File file = new File(contact.getPhotoUri().getPath());
            Glide.with(profileImage.getContext()).load(file)
                    .signature(new ObjectKey(file.getPath() + file.lastModified()))
                    .placeholder(R.drawable.ic_default_profle_image).into(profileImage);
        } else {
            int resId = R.drawable.ic_profile_placeholder;
            if (!TextUtils.isEmpty(contact.name)) {
                resId = contact.getIconRes();
            }
            Glide.with(profileImage.getContext())
                    .load(resId)
                    .into(profileImage);
        }

        // Title, subtitle and icon come from currentContact, not from the contact argument, so
        // refreshUi must have set currentContact first. The number is shown, and the add-contact
        // fab appears, only when the name is empty; a named contact hides the fab.
        if (TextUtils.isEmpty(currentContact.getName())) {
            titleText.setText(currentContact.getNumber());
            fab.show();
        } else {
            titleText.setText(currentContact.getName());
            fab.hide();
        }
        subtitleText.setText(currentContact.formatTimeOfDay());
        iconImage.setImageResource(currentContact.getCallType().getIconResId());
    }

    /**
     * Strings are read through appContext so they use the language chosen in onViewCreated; the
     * header string is parsed as HTML.
     */
    private void setLabels() {
        headerText.setText(HtmlCompat.fromHtml(appContext.getString(R.string.smart_share), 63));
        primaryLabel.setText(appContext.getString(R.string.send_basic_text));
        secondaryLabel.setText(appContext.getString(R.string.send_with_info));
    }

    /**
     * Builds a full-screen dialog whose card is pushed down by yOffset pixels to line up with the
     * menu button. The overlay row appears only when the source package contains the checked
     * package name. Its text and icon show what a tap will do: tortoise and "disable" while the
     * overlay is on, hare and "enable" while it is off. The settings and cancel rows are wired in
     * every case.
     */
    private void showOptionsDialog(int yOffset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.MyAlertDialog);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_chat_head_options, null);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        TextView header = view.findViewById(R.id.tv_header);
        header.setText(appContext.getString(R.string.options));

        final View disable = view.findViewById(R.id.crd_disable_chathead);
        if (!TextUtils.isEmpty(smartReplyModel.getSourcePackage()) && smartReplyModel.getSourcePackage().contains("com.whatsapp")) {
            disable.setVisibility(View.VISIBLE);
            TextView disable_text = view.findViewById(R.id.tv_disable_chathead);
            ImageView imageView = view.findViewById(R.id.iv_disable_chathead);
            String text = appContext.getString(R.string.disable_chat_head_overlay);
            int src = R.drawable.ic_tortoise;

            if (!chatHeadEnabled) {
                text = appContext.getString(R.string.enable_chat_head_overlay);
                src = R.drawable.ic_hare;
            }
            disable_text.setText(text);
            imageView.setImageResource(src);
            disable.setOnClickListener(v -> toggleChatHead(dialog, v));
        } else {
            disable.setVisibility(View.GONE);
        }

        View settings = view.findViewById(R.id.crd_settings);
        settings.setOnClickListener(v -> openDeepLinkAndFinish(dialog, v));

        View cancel = view.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());

        View card = view.findViewById(R.id.card);

        ViewGroup.LayoutParams params = card.getLayoutParams();

        // The card must sit in a RelativeLayout in dialog_chat_head_options; any other parent
        // makes this cast throw ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;

        // Place the options card at the given vertical offset on screen
        layoutParams.topMargin = yOffset;

        card.setLayoutParams(layoutParams);

        // A failure in show is printed and swallowed, and the window attributes below are still
        // applied.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Width and height are set to match parent after show, so the dialog covers the screen and
        // the top margin set above positions the card.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Returns early before the views are bound or while the activity is missing or finishing. With
     * a call item it stores it as currentContact and requests that number's data, which reaches
     * contactObserver; without one it hides the avatar group. A call count of 3 shows as "3+";
     * zero or below hides the count group.
     */
    private void refreshUi() {
        if (avatarGroup == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (smartReplyModel.getCallItem() == null) {
            avatarGroup.setVisibility(View.GONE);
        } else {
            currentContact = smartReplyModel.getCallItem();
            chatHeadModel.requestUserData(currentContact.getNumber());
            avatarGroup.setVisibility(View.VISIBLE);
        }

        if (smartReplyModel.getCallCount() > 0) {
            countGroup.setVisibility(View.VISIBLE);
            String text = smartReplyModel.getCallCount() + "+";
            countText.setText(text);
        } else {
            countGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The hare icon shows while the overlay is on and the white tortoise while it is off.
     * Analytics are logged only when asked, so the first call from onViewCreated logs nothing.
     */
    private void setChatHeadEnabled(boolean enable, boolean sendAnalytics) {

        chatHeadEnabled = enable;

        int toggleImg = chatHeadEnabled ? R.drawable.ic_hare : R.drawable.ic_tortoise_white;
        toggleButton.setImageResource(toggleImg);

        if (sendAnalytics) {
            analyticsModel.logSendChannel("SmartReplyChatHead", chatHeadEnabled);
        }

    }

    /**
     * Passes the call item's number and the fixed origin "SmartReplyFlyOut", then finishes the
     * host activity.
     */
    private void openAddContact() {
        CallItem contact = smartReplyModel.getCallItem();
        Intent intent = new Intent(getActivity(), AddContactActivity.class);
        intent.putExtra("phone", contact.getNumber());
        intent.putExtra("EXTRA_ORIGIN", "SmartReplyFlyOut");
        startActivity(intent);
        getActivity().finish();
    }

    private void onContactAddClick(View v) {
        openAddContact();
    }

    private void onLayoutClick(View v) {
        openAddContact();
    }

    /**
     * Logs the call event, dials and finishes the host activity. Any exception is caught and
     * ignored, so a failing step leaves the flyout open and skips the steps after it.
     */
    private void onSendClick(View v) {
        try {
            CallItem contact = smartReplyModel.getCallItem();
            logSmartReplyEvent(contact);
            AppUtils.dialPhone(getContext(), contact.getNumber());
            requireActivity().finish();
        } catch (Exception e) {

        }


    }

    /**
     * Builds the same ChatHeadData as openCommunication but with an empty message, and shows it in
     * a bottom sheet on the activity's fragment manager without finishing anything.
     */
    private void onMoreClick(View v) {
        ChatHeadData data = new ChatHeadData();
        data.settings = smartReplyModel.getCallItem();
        data.label = null;
        data.message = "";
        data.dismissible = !chatHeadEnabled;
        data.chatHeadName = smartReplyModel.getOrigin();
        data.subtitle = smartReplyModel.getSubtitle();
        ShareBottomSheetFragment fragment = new ShareBottomSheetFragment(data);
        fragment.show(requireActivity().getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Example: a button whose top is at screen y 900 with measured height 60 gives an offset of
     * 840, one button height above the button's top.
     */
    private void onTripleDotClick(View v) {
        int[] location = new int[2];
        menuButton.getLocationOnScreen(location);
        int y = location[1] - menuButton.getMeasuredHeight();
        showOptionsDialog(y);
        analyticsModel.logChatHeadAction(smartReplyModel.getOrigin(), "triple_dot");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_reply_fragment, container, false);
    }

    private void openShareActivity(View view) {
        Intent shareIntent = new Intent(requireActivity(), ShareActivityNew.class);
        shareIntent.putExtra("EXTRA_ORIGIN", "SmartReplyChatHead");
        shareIntent.putExtra("EXTRA_SELECTED_UI", 0);
        startActivity(shareIntent);
        requireActivity().finish();
    }

    /**
     * The avatar layout is inflated without a parent and handed to overlayStack as its content;
     * avatarView, avatarImage and nameText come from it and are filled in onListingChanged.
     * stackBackground stays hidden until updateStackBackground finds a background tag.
     */
    private void bindViews(View view){
        chatHeadLayout = view.findViewById(R.id.constraintLayout2);
        sendButton = view.findViewById(R.id.smart_reply_switch);
        toggleButton = view.findViewById(R.id.toggle_smart_reply);
        menuButton = view.findViewById(R.id.more_options);
        avatarGroup = view.findViewById(R.id.group4);
        titleText = view.findViewById(R.id.contact_title);
        subtitleText = view.findViewById(R.id.subtitle);
        iconImage = view.findViewById(R.id.call_icon_type);
        headerText = view.findViewById(R.id.header);
        countGroup = view.findViewById(R.id.group5);
        countText = view.findViewById(R.id.w_call_count);
        fab = view.findViewById(R.id.fab);
        profileImage = view.findViewById(R.id.profile_image);
        secondaryLabel = view.findViewById(R.id.info_option_label);
        primaryLabel = view.findViewById(R.id.simple_option_label);
        replyInfoOption = view.findViewById(R.id.crd_reply_info);
        basicOption = view.findViewById(R.id.crd_basic);
        stackBackground = view.findViewById(R.id.stackbg);
        overlayStack = view.findViewById(R.id.overstack);

        View avatar_layout = LayoutInflater.from(getContext()).inflate(R.layout.flyout_avatar_layout, null);
        avatarView = avatar_layout.findViewById(R.id.iv_avatar);
        avatarImage = avatar_layout.findViewById(R.id.avatar_image);
        nameText=avatar_layout.findViewById(R.id.avatar_title_label);
        overlayStack.setContent(avatar_layout);

        basicOption.setOnClickListener(optionClickListener);
        replyInfoOption.setOnClickListener(optionClickListener);

        View addContact = view.findViewById(R.id.add_contact);
        addContact.setOnClickListener((v) -> {
                    openShareActivity(v);
                }
        );

        profileImage.setOnClickListener((v) -> {
                    onContactAddClick(v);
                }
        );
        chatHeadLayout.setOnClickListener((v) -> {
                    onLayoutClick(v);
                }
        );
        sendButton.setOnClickListener((v) -> {

                    onSendClick(v);
                }
        );
        // The toggle button opens the share bottom sheet; the overlay on/off switch lives in the
        // options dialog.
        toggleButton.setOnClickListener((v) -> {

                    onMoreClick(v);
                }
        );
        menuButton.setOnClickListener((v) -> {

                    onTripleDotClick(v);
                }
        );

        stackBackground.setOnClickListener(optionClickListener);
        stackBackground.setVisibility(View.GONE);
    }

    /**
     * Reads the onboarding board's template config. A non-empty backgroundTag puts a new
     * center-cropped ImageView, loaded from backgroundUrl, into stackBackground and shows it; an
     * empty tag hides it. Each call replaces the content with a fresh ImageView.
     */
    private void updateStackBackground(){
        ConfigData config=(ConfigData) DynamicBoardLoader.getOnboardingBoard().getTemplateData();
        if(!TextUtils.isEmpty(config.backgroundTag)) {
            ImageView backgroundImg = new ImageView(getContext());
            backgroundImg.setId(View.generateViewId());
            backgroundImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            stackBackground.setContent(backgroundImg);
            Glide.with(requireContext()).load(config.backgroundUrl).into(backgroundImg);
            stackBackground.setVisibility(View.VISIBLE);
        }else{
            stackBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the call part first, then fills the avatar from the listing. The AvatarUser takes
     * the business name and, as its image URL, the primary phone field; avatarImage loads from the
     * secondary phone field with the shop placeholder. It ends with updateStackBackground, so the
     * background follows each listing update.
     */
    private void onListingChanged(Shop listingModel) {
        Logger.logFatal("markerModelObserver listingModel : " + listingModel.getId());
        refreshUi();

        AvatarUser user=new AvatarUser();
        user.name=listingModel.getBusiness().getName();
        user.imageUrl=listingModel.getPrimaryPhone();
        avatarView.setUser(user);

        String profileImageUrl=listingModel.getSecondaryPhone();
        Glide.with(requireContext()).load(profileImageUrl)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_default_shop_image))
                .into(avatarImage);

        nameText.setText(listingModel.getBusiness().getName());

        updateStackBackground();
    }

    /**
     * View models and appContext are set up first because the click handlers, setLabels and
     * observers rely on them. With no source package the host activity finishes, and nothing is
     * bound or observed. Three view models are activity-scoped and so shared with the host; the
     * analytics model is scoped to this fragment. Observers are tied to the view lifecycle.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatHeadModel = new ViewModelProvider(requireActivity()).get(ContactViewModel.class);
        smartReplyModel = new ViewModelProvider(requireActivity()).get(ShareOptionsViewModel.class);
        contactModel = new ViewModelProvider(requireActivity()).get(ListingViewModel.class);
        analyticsModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        language = AppController.getAppPreferences().getLanguage();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = language;
        appContext = LocaleHelper.applyLocale(requireContext(), languageSetting);

        if (TextUtils.isEmpty(smartReplyModel.getSourcePackage())) {
            requireActivity().finish();
            return;
        }
        if (!TextUtils.isEmpty(smartReplyModel.getSourcePackage())) {
            // A source package without the checked name starts with the overlay off.
            if (!smartReplyModel.getSourcePackage().contains("com.whatsapp")) {
                chatHeadEnabled = false;
            }
        }

        bindViews(view);
        setChatHeadEnabled(chatHeadEnabled, false);
        setLabels();
        smartReplyModel.getState().observe(getViewLifecycleOwner(), stateObserver);
        contactModel.getListing().observe(getViewLifecycleOwner(), listingObserver);

        chatHeadModel.getUserData().observe(getViewLifecycleOwner(), contactObserver);

    }
}
