/*
 * Shows a card for the phone number passed in the arguments, fills it from the listing the view
 * model emits, and opens a share sheet or a reply dialog from its buttons, its banner or
 * automatically. onCreate reads the arguments and builds a context in the app's chosen language.
 * onViewCreated then sets the origin filter, builds the share-options template, binds the views
 * and starts the observers. It ends by saving the number as a hidden contact, whose result can
 * open a dialog without a tap, depending on autoClickMode. Each dialog gets a copy of
 * shareOptions, and the enabled-state observer keeps that template's dismissible flag current.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.ConfigData;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.share.DynamicBoardLoader;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.viewmodel.SharedViewModel;
import com.i2e1.taltenia.widget.StackBackgroundView;
import com.i2e1.taltenia.widget.avatar.AvatarUser;
import com.i2e1.taltenia.widget.avatar.AvatarView;

public class ContactShareFragment extends BaseFragment {

    /**
     * Hosts the avatar card inflated in bindViews, which the listing observer fills.
     */
    private StackBackgroundView avatarStack;

    /**
     * Hosts the banner image; it stays GONE until loadBanner finds a bannerId.
     */
    private StackBackgroundView actionStack;
    private AvatarView avatarView;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView userNameText;
    private TextView subtitleText;
    private TextView descriptionText;
    /**
     * Read from EXTRA_MOBILE; it is null when that argument is absent, and it is used both for the
     * saved contact and as the default share label.
     */
    private String mobile;
    /**
     * Template for every dialog: taken from EXTRA_SHARE_OPTIONS, or built by ensureShareOptions
     * when that argument is missing.
     */
    private ChatHeadData shareOptions;

    private ListingViewModel shareViewModel;
    private EventLoggerViewModel analyticsViewModel;
    private ContactViewModel contactViewModel;
    private SharedViewModel sharedViewModel;
    private String languageCode;
    /**
     * Taken from the "type" argument and set to "FloatButton" when that is missing or empty.
     */
    private String type;
    /**
     * Localized context from onCreate; setLabels reads its strings through it so they follow the
     * app language rather than the system one.
     */
    private Context context;

    /**
     * From EXTRA_AUTO_CLICK: 1 opens the "basic" share sheet and 2 opens the "reply_with_info"
     * dialog once the contact save reports back; 0 or any other value opens nothing.
     */
    private int autoClickMode = 0;

    /**
     * One listener serves both buttons and the banner; onActionClick tells them apart by view id.
     */
    private final View.OnClickListener onClickListener = v -> {
        onActionClick(v);
    };

    private final Observer<Integer> observeContacts = relations -> {
        onContactStatusChanged(relations);
    };

    /**
     * An enabled state of true makes later dialogs non-dismissible, and false makes them
     * dismissible. Dialogs already open keep the flag they copied.
     */
    private final Observer<Boolean> shareStatusObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean aBoolean) {
            shareOptions.dismissible = !aBoolean;
        }
    };

    /**
     * Runs on every listing emission, so the card and banner are rebuilt each time the listing
     * changes. It expects the shop and its business to be non-null.
     */
    private final Observer<Shop> onContactLoaded = new Observer<Shop>() {
        @Override
        public void onChanged(Shop shop) {

            // The avatar takes the business name, with the value of getPrimaryPhone as its image
            // URL.
            AvatarUser details = new AvatarUser();
            details.name = shop.getBusiness().getName();
            details.imageUrl = shop.getPrimaryPhone();
            avatarView.setUser(details);

            // The shop_default drawable shows in the background image until Glide has loaded the
            // URL.
            Glide.with(requireContext())
                    .load(shop.getSecondaryPhone())
                    .apply(new RequestOptions().placeholder(R.drawable.shop_default))
                    .into(avatarImage);

            userNameText.setText(shop.getBusiness().getOwnerName());

            // The banner is only decided once listing data has arrived, so the banner stack stays
            // hidden before the first emission.
            loadBanner();
        }
    };

    /**
     * The number serves as both first name and phone number, and the contact is stored hidden,
     * unverified and unblocked. The result goes to onContactStatusChanged and is bound to the view
     * lifecycle, so it stops arriving once the view is destroyed.
     */
    private void queryContactStatus() {

        Contact contact = new Contact();
        contact.setFirstName(mobile);
        contact.setLastName("");
        contact.setPhoneNumber(mobile);
        contact.setBlocked(false);
        contact.setVerified(false);
        contact.setHidden(true);
        contact.setInterest("");

        contactViewModel
                .saveContact(contact)
                .observe(getViewLifecycleOwner(), observeContacts);

    }

    /**
     * Must run before the observers start, because every one of them writes into the views found
     * here.
     */
    private void bindViews(View view) {

        nameText = view.findViewById(R.id.field_title);
        actionStack = view.findViewById(R.id.action_stack);
        avatarStack = view.findViewById(R.id.icon_background_stack);

        descriptionText = view.findViewById(R.id.description_text);
        subtitleText = view.findViewById(R.id.subtitle);

        // Inflated with no parent, so the card is not attached here; avatarStack takes ownership
        // of it next.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_avatar_default, null);
        avatarView = contentView.findViewById(R.id.icon);
        avatarImage = contentView.findViewById(R.id.background_img);
        userNameText = contentView.findViewById(R.id.field_subtitle);

        avatarStack.setContent(contentView);

        view.findViewById(R.id.button_left).setOnClickListener(onClickListener);
        view.findViewById(R.id.button_right).setOnClickListener(onClickListener);
        actionStack.setOnClickListener(onClickListener);
        actionStack.setVisibility(View.GONE);
    }

    /**
     * The presence of bannerId decides visibility, while bannerUrl is the image loaded. Each call
     * hands actionStack a new CENTER_CROP ImageView with a generated id.
     */
    private void loadBanner() {

        ConfigData config = (ConfigData) DynamicBoardLoader.getOnboardingBoard().getTemplateData();

        if (!TextUtils.isEmpty(config.bannerId)) {

            ImageView polyImageView = new ImageView(getContext());
            polyImageView.setId(View.generateViewId());
            polyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            actionStack.setContent(polyImageView);

            Glide.with(requireContext())
                    .load(config.bannerUrl)
                    .into(polyImageView);

            actionStack.setVisibility(View.VISIBLE);

        } else {
            actionStack.setVisibility(View.GONE);
        }
    }

    /**
     * Both the left button and the banner open the "basic" share sheet, and the right button opens
     * the reply dialog; clicks from any other id do nothing.
     */
    private void onActionClick(View v) {

        if (v.getId() == R.id.button_left || v.getId() == R.id.action_stack) {
            showOptionsDialog("basic");
        } else if (v.getId() == R.id.button_right) {
            showOptionsDialog("reply_with_info");
        }

    }

    /**
     * Called for each emission of the contact-save result, so with autoClickMode 1 or 2 every
     * emission opens another dialog.
     */
    private void onContactStatusChanged(Integer relations) {

        Logger.logFatal("Add to contacts status : " + relations);

        // the status is only unboxed here, it does not change what follows
        relations.intValue();

        if (autoClickMode == 1) {

            showOptionsDialog("basic");

        } else if (autoClickMode == 2) {

            showOptionsDialog("reply_with_info");
        }

    }

    /**
     * Each branch copies the template fields into a new ChatHeadData, so a dialog never holds
     * shareOptions itself. Only "reply_with_info" goes to the activity-level dialog and is logged.
     * Every other string becomes the message of a share sheet shown on the parent fragment
     * manager.
     */
    private void showOptionsDialog(String option) {

        if ("reply_with_info".equals(option)) {

            ChatHeadData options = new ChatHeadData();
            options.settings = shareOptions.settings;
            options.label = shareOptions.label;
            options.dismissible = shareOptions.dismissible;
            options.chatHeadName = shareOptions.chatHeadName;
            options.subtitle = shareOptions.subtitle;

            MarkerActionsDialogFragment barDialog = new MarkerActionsDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("options", options);
            barDialog.setArguments(arguments);
            barDialog.show(requireActivity().getSupportFragmentManager(), barDialog.getTag());

            // Logged as "business_info" under the current location filter, for example
            // "ShareOptions" when no origin was passed.
            analyticsViewModel.logChatHeadAction(shareViewModel.getLocationFilter(), "business_info");

        } else {

            // In this branch the option string itself is the message, so "basic" reaches the sheet
            // as its text.
            ChatHeadData options = new ChatHeadData();
            options.settings = shareOptions.settings;
            options.label = shareOptions.label;
            options.message = option;
            options.dismissible = shareOptions.dismissible;
            options.chatHeadName = shareOptions.chatHeadName;
            options.subtitle = shareOptions.subtitle;

            ShareBottomSheetFragment barDialog = new ShareBottomSheetFragment(options);
            barDialog.show(getParentFragmentManager(), barDialog.getTag());
        }
    }

    /**
     * Only builds a template when none came in the arguments. It reads the location filter, so it
     * must run after onViewCreated has settled that filter.
     */
    private void ensureShareOptions() {

        if (shareOptions == null) {
            shareOptions = new ChatHeadData();
            shareOptions.settings = null;
            shareOptions.label = mobile;
            shareOptions.chatHeadName = shareViewModel.getLocationFilter();
        }

    }

    private void setLabels() {

        nameText.setText(context.getString(R.string.label_missing_number_title));
        subtitleText.setText(context.getString(R.string.label_missing_number));

        descriptionText.setText(context.getString(R.string.label_missing_number_description));
    }

    /**
     * Reads the arguments that the later steps rely on; a missing key leaves its field at the
     * default (null, or 0 for autoClickMode).
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("EXTRA_MOBILE")) {
            mobile = getArguments().getString("EXTRA_MOBILE");
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_SHARE_OPTIONS")) {
            shareOptions = getArguments().getParcelable("EXTRA_SHARE_OPTIONS");
        }

        if (getArguments() != null && getArguments().containsKey("EXTRA_AUTO_CLICK")) {
            autoClickMode = getArguments().getInt("EXTRA_AUTO_CLICK", 0);
        }

        languageCode = AppController.getAppPreferences().getLanguage();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCode;

        // texts of this screen use the app's chosen language
        context = LocaleHelper.applyLocale(requireContext(), languageSetting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_share_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three view models are scoped to this fragment, while SharedViewModel is scoped to the
        // activity, so the enabled state comes from an activity-wide holder.
        shareViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        if (getArguments() != null && getArguments().containsKey("EXTRA_ORIGIN")) {
            shareViewModel.setLocationFilter(getArguments().getString("EXTRA_ORIGIN", ""));
        }

        // "origin" is read after EXTRA_ORIGIN, so it wins when both are present; for example
        // EXTRA_ORIGIN "Home" with origin "Chat" leaves "Chat".
        Bundle args = getArguments();
        if (args != null && args.containsKey("origin")) {
            shareViewModel.setLocationFilter(args.getString("origin", ""));
        }

        // An empty or missing origin falls back to "ShareOptions", which ensureShareOptions may
        // then use as the chat head name.
        if (TextUtils.isEmpty(shareViewModel.getLocationFilter())) {
            shareViewModel.setLocationFilter("ShareOptions");
        }

        if (args != null && args.containsKey("type")) {
            type = args.getString("type");
        }

        if (TextUtils.isEmpty(type)) {
            type = "FloatButton";
        }

        ensureShareOptions();

        // Overwrites any subtitle passed in the arguments. "SmartReply" or "AR_NOTIFICATION" gives
        // "SmartReplyFlyOut"; every other name, null included, gives "SmartReplyCRM".
        if("SmartReply".equals(shareOptions.chatHeadName) || "AR_NOTIFICATION".equals(shareOptions.chatHeadName)) {
            shareOptions.subtitle = "SmartReplyFlyOut";
        }else{
            shareOptions.subtitle = "SmartReplyCRM";
        }

        bindViews(view);
        setLabels();

        // The view lifecycle is the owner here, so both observers stop receiving updates once
        // the view is destroyed.
        shareViewModel
                .getListing()
                .observe(getViewLifecycleOwner(), onContactLoaded);

        sharedViewModel.getEnabledState().observe(getViewLifecycleOwner(), shareStatusObserver);

        // Runs last, so any dialog that auto-click opens already sees the finished template.
        queryContactStatus();
    }
}
