/*
 * Shows a bottom sheet of greeting occasions: two greeting tiles and four extra ones (thank-you,
 * congratulations, birthday, anniversary). Each occasion has an image and an HTML caption taken
 * from the onboarding board config, and tapping one opens an OnboardingShareSheet for that
 * occasion. onViewCreated binds the views and posts "callFlow" to ActionViewModel. Its observer
 * reads the language code and config, binds the captions, and queues image loading. When shareData
 * names an individual (settings or a non-empty label), a tap first requests contact permissions
 * and adds a hidden contact before the child sheet opens. pendingOccasion carries the chosen
 * occasion across the permission request and the contact insertion.
 */
package com.taltenia.fragments;

import app.file.PermissionChecker;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.ConfigData;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.DynamicBoardLoader;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.ActionViewModel;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.StackBackgroundView;

public class OccasionShareFragment extends BottomSheetDialogFragment {

    /**
     * Read and write are requested together under request code 100, the code
     * onRequestPermissionsResult matches before resuming the pending occasion.
     */
    private final String[] contactPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    private ContactViewModel contactsViewModel;
    // Views
    private StackBackgroundView greeting1Stack, greeting2Stack, thankYouStack, congratulationsStack,
            birthdayStack, anniversaryStack;
    private TextView greetingTitle, greeting1Label, greeting2Label, thankYouLabel,
            congratulationsLabel, birthdayLabel, anniversaryLabel, shareTitle, moreOptionsButton;
    private View dividerTop, dividerBottom;

    /**
     * Empty until prepareShare reads it from preferences; onLanguageToggleClick passes the current
     * value to AppUtils.toggleLanguage.
     */
    private String languageCode = "";
    private ActionViewModel onboardingViewModel;
    private EventLoggerViewModel eventViewModel;

    /**
     * Localized context built by prepareShare; bindOccasionText reads the share title string
     * through it, so prepareShare must run first.
     */
    private Context context;
    private CompletionListener completionCallback;

    /**
     * Non-null only after bindDismissCallback; showOccasionSheet then passes it to the child sheet
     * instead of dismissing this one at once.
     */
    private Callback dismissCallback;
    private BoardCard configLoader = null;
    private ConfigData occasionConfig = null;
    /**
     * Set from the EXTRA_SHOW_MORE argument in onCreate; false hides the more-options button in
     * bindViews.
     */
    private boolean showMoreOption = true;

    /**
     * Set by the constructor or restored from saved state in onCreate; startOccasion and
     * fetchContactThenShow read its fields, so it must be set before any tile is tapped.
     */
    private ChatHeadData shareData;

    public OccasionShareFragment(ChatHeadData currentShareData) {
        shareData = currentShareData;
    }

    /** For the system's recreation of the sheet; shareData comes back from the saved state. */
    public OccasionShareFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "shareData" key that onCreate restores, so a recreated sheet keeps
        // its target.
        outState.putParcelable("shareData", shareData);
    }

    /**
     * Held in a field so one observer instance is registered on the action LiveData; each emitted
     * value goes to onFlowTriggered.
     */
    private Observer<String> clickObserver = flow -> OccasionShareFragment.this.onFlowTriggered(flow);

    /**
     * Remembers the tapped occasion while a permission request or a contact insertion is in
     * progress; showOccasionSheet clears it once the child sheet is shown.
     */
    private OnboardingShareSheet.GreetingType pendingOccasion = null;

    private Observer<Integer> contactObserver = status -> OccasionShareFragment.this.onContactStatusChanged(status);

    /**
     * Each image stack and its caption call startOccasion with the same GreetingType, so tapping
     * either opens the same occasion.
     */
    private void onGreeting1StackClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.GREETING_1);
    }

    private void onGreeting1LabelClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.GREETING_1);
    }

    private void onGreeting2StackClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.GREETING_2);
    }

    private void onGreeting2LabelClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.GREETING_2);
    }

    private void onThankYouStackClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.THANK_YOU);
    }

    private void onThankYouLabelClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.THANK_YOU);
    }

    private void onCongratulationsStackClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.CONGRATULATIONS);
    }

    private void onCongratulationsLabelClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.CONGRATULATIONS);
    }

    private void onBirthdayStackClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.BIRTHDAY);
    }

    private void onBirthdayLabelClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.BIRTHDAY);
    }

    private void onAnniversaryStackClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.ANNIVERSARY);
    }

    private void onAnniversaryLabelClick(View v) {
        startOccasion(OnboardingShareSheet.GreetingType.ANNIVERSARY);
    }

    /**
     * Bound to share_button in bindViews. On a successful carousel load it posts "callFlow" again,
     * which reruns onFlowTriggered and rebinds all text and images; a failed load changes nothing
     * on screen.
     */
    private void onLanguageToggleClick(View v) {
        languageCode = AppUtils.toggleLanguage(languageCode);
        LocaleHelper.postLanguageSetting("ShareOptions", languageCode, "Page");
        WebRequestUtils.loadOnboardingCarousel(languageCode, new WebRequestUtils.ResponseCallback() {
            @Override
            public void onSuccess(String url) {
                onboardingViewModel.setAction("callFlow");
            }

            @Override
            public void onFailure(String message) {

            }
        });

    }

    private void onMoreClick(View v) {
        expandMoreOptions();
    }


    // ---------- MVVM Observers ----------

    private void onFlowTriggered(String flow) {
        Logger.logFatal("OnBoardingLinqSharingOccasionFragment clickObserver :" + flow);
        // Order matters: prepareShare sets occasionConfig and context, which postLoadImages and
        // bindOccasionText both read.
        if ("callFlow".equals(flow)) {
            prepareShare();
            postLoadImages();
            bindOccasionText();
        }
    }

    /**
     * The status is only logged; any emitted value, whatever it means, moves on to opening the
     * sheet for pendingOccasion.
     */
    private void onContactStatusChanged(Integer status) {
        Logger.logFatal("Add to contacts status : " + status);
        showOccasionSheet(pendingOccasion);

    }

    // ---------- Core Logic ----------


    private void loadStackImages() {
        // An empty first greeting text hides both greeting tiles and the more-options button;
        // otherwise both greeting images load. The text must be non-null for isEmpty.
        if (!occasionConfig.greeting1Text.isEmpty()) {
            // A new ImageView with a generated id is built on every run, so each "callFlow"
            // creates fresh image views for every stack.
            ImageView greeting1Image = new ImageView(getContext());
            greeting1Image.setId(View.generateViewId());
            greeting1Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            greeting1Stack.setContent(greeting1Image);
            Glide.with(requireContext()).load(occasionConfig.greeting1Image).into(greeting1Image);
            ImageView greeting2Image = new ImageView(getContext());
            greeting2Image.setId(View.generateViewId());
            greeting2Image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            greeting2Stack.setContent(greeting2Image);
            Glide.with(requireContext()).load(occasionConfig.greeting2Image).into(greeting2Image);
            // A visible more button means the extra four occasions should start hidden, so they
            // are collapsed. Otherwise they are already shown or the button was hidden by
            // argument, and the sheet is expanded instead. A missing view or a parent without
            // BottomSheetBehavior throws, and the catch ignores it.
            if (moreOptionsButton.getVisibility() == View.VISIBLE) {
                collapseMoreOptions();
            } else {
                try {
                    BottomSheetBehavior.from((View) getView().getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
                } catch (Exception e) {
                }
            }
        } else {
            hideStacks();
        }

        // The four extra occasions load their images whether or not the greeting tiles are shown.
        ImageView thankYouImage = new ImageView(getContext());
        thankYouImage.setId(View.generateViewId());
        thankYouImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thankYouStack.setContent(thankYouImage);
        Glide.with(requireContext()).load(occasionConfig.thankYouImage).into(thankYouImage);


        ImageView congratulationsImage = new ImageView(getContext());
        congratulationsImage.setId(View.generateViewId());
        congratulationsImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        congratulationsStack.setContent(congratulationsImage);
        Glide.with(requireContext()).load(occasionConfig.congratulationsImage).into(congratulationsImage);


        ImageView birthdayImage = new ImageView(getContext());
        birthdayImage.setId(View.generateViewId());
        birthdayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        birthdayStack.setContent(birthdayImage);
        Glide.with(requireContext()).load(occasionConfig.birthdayImage).into(birthdayImage);


        ImageView anniversaryImage = new ImageView(getContext());
        anniversaryImage.setId(View.generateViewId());
        anniversaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        anniversaryStack.setContent(anniversaryImage);
        Glide.with(requireContext()).load(occasionConfig.anniversaryImage).into(anniversaryImage);
    }

    /**
     * The individual check is true when settings is set or label is non-empty. For example, with
     * settings null and label "" a tap goes straight to fetchContactThenShow, which shows the
     * sheet directly. With label "12345" and no contact permission, the type is stored and
     * permissions are requested.
     */
    private void startOccasion(OnboardingShareSheet.GreetingType type) {
        if (getActivity() == null) return;

        boolean isIndividual = shareData.settings != null || !TextUtils.isEmpty(shareData.label);

        if (isIndividual) {
            if (!PermissionChecker.hasPermissions(requireContext(), contactPermissions)) {
                pendingOccasion = type;
                requestPermissions(contactPermissions, 100);
            } else {
                fetchContactThenShow(type);
            }
        } else {
            fetchContactThenShow(type);
        }
    }

    /**
     * Called both from a tap and from the permission result, so it repeats the activity and
     * individual checks itself. The contact label prefers settings.getNumber() over label, and the
     * same value fills both the first name and the phone number of a hidden contact.
     */
    private void fetchContactThenShow(OnboardingShareSheet.GreetingType type) {
        if (getActivity() == null) return;

        boolean isIndividual = shareData.settings != null || !TextUtils.isEmpty(shareData.label);

        if (!isIndividual) {
            showOccasionSheet(type);
        } else {
            String label = shareData.settings != null ? shareData.settings.getNumber() : shareData.label;

            pendingOccasion = type;
            Contact newContact = new Contact();
            newContact.setFirstName(label);
            newContact.setLastName("");
            newContact.setPhoneNumber(label);
            newContact.setHidden(true);

            // Observed with the fragment as lifecycle owner. Every tap on an individual share adds
            // a contact and registers contactObserver on the returned LiveData.
            contactsViewModel.addContact(newContact).observe(this, contactObserver);
        }

    }

    /**
     * Copies six fields into a new ChatHeadData, so the child sheet gets its own object rather
     * than shareData itself.
     */
    private void showOccasionSheet(OnboardingShareSheet.GreetingType type) {
        if (getActivity() == null) return;

        ChatHeadData _data = new ChatHeadData();
        _data.settings = shareData.settings;
        _data.label = shareData.label;
        _data.message = shareData.message;
        _data.dismissible = shareData.dismissible;
        _data.chatHeadName = shareData.chatHeadName;
        _data.subtitle = shareData.subtitle;

        OnboardingShareSheet sheet = new OnboardingShareSheet(type, _data);
        sheet.show(requireActivity().getSupportFragmentManager(), sheet.getTag());
        pendingOccasion = null;
        // With a dismiss callback, this sheet stays open until the child sheet is dismissed.
        // Without one, it closes right after showing the child.
        if (dismissCallback != null)
            sheet.setDismissListener(dismissCallback);
        else
            dismiss();
    }

    private void prepareShare() {
        // The value stored under the SHARE_ONBOARDING key is used as the language code. It
        // overwrites whatever onLanguageToggleClick toggled.
        languageCode = AppController.getAppPreferences().getString(ActionType.SHARE_ONBOARDING.getValue());

        // Wraps the language code in a LanguageSetting so LocaleHelper can return a context whose
        // resources follow that language.
        LanguageSetting currentSetting = new LanguageSetting();
        currentSetting.languageCode = languageCode;
        context = LocaleHelper.applyLocale(getActivity(), currentSetting);


        configLoader = DynamicBoardLoader.getOnboardingBoard();
        // The template data is cast to ConfigData; any other template type throws
        // ClassCastException here.
        occasionConfig = (ConfigData) configLoader.getTemplateData();


    }

    /**
     * Each config string is parsed as compact HTML so inline markup in the captions renders as
     * styled text.
     */
    private void bindOccasionText() {
        greetingTitle.setText(HtmlCompat.fromHtml(occasionConfig.greetingTitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
        greeting1Label.setText(HtmlCompat.fromHtml(occasionConfig.greeting1Text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        greeting2Label.setText(HtmlCompat.fromHtml(occasionConfig.greeting2Text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        thankYouLabel.setText(HtmlCompat.fromHtml(occasionConfig.thankYouText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        congratulationsLabel.setText(HtmlCompat.fromHtml(occasionConfig.congratulationsText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        birthdayLabel.setText(HtmlCompat.fromHtml(occasionConfig.birthdayText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        anniversaryLabel.setText(HtmlCompat.fromHtml(occasionConfig.anniversaryText, HtmlCompat.FROM_HTML_MODE_COMPACT));
        shareTitle.setText(HtmlCompat.fromHtml(context.getString(R.string.txt_share_onboarding), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * thankYouStack's visibility stands for the whole extra group: the group and dividers are
     * shown and the more button hidden only when it is not visible. The sheet is expanded either
     * way.
     */
    private void expandMoreOptions() {
        if (thankYouStack.getVisibility() != View.VISIBLE) {
            thankYouStack.setVisibility(View.VISIBLE);
            thankYouLabel.setVisibility(View.VISIBLE);
            birthdayStack.setVisibility(View.VISIBLE);
            birthdayLabel.setVisibility(View.VISIBLE);
            anniversaryStack.setVisibility(View.VISIBLE);
            anniversaryLabel.setVisibility(View.VISIBLE);
            congratulationsStack.setVisibility(View.VISIBLE);
            congratulationsLabel.setVisibility(View.VISIBLE);
            dividerTop.setVisibility(View.VISIBLE);
            dividerBottom.setVisibility(View.VISIBLE);
            moreOptionsButton.setVisibility(View.GONE);
        }
        try {
            BottomSheetBehavior.from((View) getView().getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
        }
    }

    /**
     * View.post defers loadStackImages to the UI message queue, so it runs after the current pass
     * with the view attached. It needs that because it looks up the sheet's parent and the more
     * button's visibility.
     */
    private void postLoadImages() {
        thankYouStack.post(() -> loadStackImages());
    }

    /**
     * Must run before the first "callFlow" is handled, since loadStackImages, bindOccasionText and
     * the toggles all use these fields.
     */
    private void bindViews(View view) {
        greeting1Stack = view.findViewById(R.id.greeting1_stack);
        greeting1Label = view.findViewById(R.id.greeting1_label);
        greeting2Stack = view.findViewById(R.id.greeting2_stack);
        greeting2Label = view.findViewById(R.id.greeting2_label);
        dividerTop = view.findViewById(R.id.divider_top);
        dividerBottom = view.findViewById(R.id.divider_bottom);
        thankYouStack = view.findViewById(R.id.thankyou_stack);
        congratulationsStack = view.findViewById(R.id.congratulations_stack);
        birthdayStack = view.findViewById(R.id.birthday_stack);
        anniversaryStack = view.findViewById(R.id.anniversary_stack);
        greetingTitle = view.findViewById(R.id.greeting_title);
        thankYouLabel = view.findViewById(R.id.thankyou_label);
        congratulationsLabel = view.findViewById(R.id.congratulations_label);
        birthdayLabel = view.findViewById(R.id.bday_label);
        anniversaryLabel = view.findViewById(R.id.anniversary_label);
        shareTitle = view.findViewById(R.id.share_title);
        greeting1Stack.setOnClickListener(v -> onGreeting1StackClick(v));
        greeting1Label.setOnClickListener(v -> onGreeting1LabelClick(v));
        greeting2Stack.setOnClickListener(v -> onGreeting2StackClick(v));
        greeting2Label.setOnClickListener(v -> onGreeting2LabelClick(v));
        thankYouStack.setOnClickListener(v -> onThankYouStackClick(v));
        thankYouLabel.setOnClickListener(v -> onThankYouLabelClick(v));
        congratulationsStack.setOnClickListener(v -> onCongratulationsStackClick(v));
        congratulationsLabel.setOnClickListener(v -> onCongratulationsLabelClick(v));
        birthdayStack.setOnClickListener(v -> onBirthdayStackClick(v));
        birthdayLabel.setOnClickListener(v -> onBirthdayLabelClick(v));
        anniversaryStack.setOnClickListener(v -> onAnniversaryStackClick(v));
        anniversaryLabel.setOnClickListener(v -> onAnniversaryLabelClick(v));
        view.findViewById(R.id.share_button).setOnClickListener(v -> onLanguageToggleClick(v));
        moreOptionsButton = view.findViewById(R.id.more_options_button);
        // Hiding the button here makes loadStackImages take the expand path instead of collapsing
        // the extra occasions.
        if (!showMoreOption) moreOptionsButton.setVisibility(View.GONE);
        moreOptionsButton.setOnClickListener(v -> onMoreClick(v));
    }

    /**
     * Hides only the two greeting tiles and the more button; the four extra occasions keep their
     * current visibility.
     */
    private void hideStacks() {
        greeting1Stack.setVisibility(View.GONE);
        greeting1Label.setVisibility(View.GONE);
        greeting2Stack.setVisibility(View.GONE);
        greeting2Label.setVisibility(View.GONE);
        moreOptionsButton.setVisibility(View.GONE);
    }

    /**
     * Inverse of expandMoreOptions, guarded by the same thankYouStack check, and it leaves the
     * sheet's height state alone.
     */
    private void collapseMoreOptions() {
        if (thankYouStack.getVisibility() == View.VISIBLE) {
            thankYouStack.setVisibility(View.GONE);
            thankYouLabel.setVisibility(View.GONE);
            birthdayStack.setVisibility(View.GONE);
            birthdayLabel.setVisibility(View.GONE);
            anniversaryStack.setVisibility(View.GONE);
            anniversaryLabel.setVisibility(View.GONE);
            congratulationsStack.setVisibility(View.GONE);
            congratulationsLabel.setVisibility(View.GONE);
            dividerTop.setVisibility(View.GONE);
            dividerBottom.setVisibility(View.GONE);
            moreOptionsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setting a completion listener also binds the dismiss callback. A child sheet's dismissal
     * then closes this sheet, which in turn reports "dismiss" to the listener from onDismiss.
     */
    public void setCompletionCallback(CompletionListener completionListener) {
        this.completionCallback = completionListener;
        bindDismissCallback();
    }

    /**
     * Public and usable on its own; calling it without a completion listener still makes this
     * sheet wait for the child and close with it.
     */
    public void bindDismissCallback() {
        dismissCallback = () -> {
            dismiss();
        };
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the theme to apply.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        // Restores the value saved in onSaveInstanceState; the no-argument constructor relies on
        // this path for shareData.
        if (savedInstanceState != null) {
            shareData = savedInstanceState.getParcelable("shareData");
        }
        // The show-more flag defaults to true when the argument is absent.
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_SHOW_MORE")) {
                showMoreOption = getArguments().getBoolean("EXTRA_SHOW_MORE", true);
            }

        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_occasion_share_sheet, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three ViewModels are scoped to this fragment, so they live as long as this sheet and
        // not the activity.
        contactsViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        onboardingViewModel = new ViewModelProvider(this).get(ActionViewModel.class);
        eventViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        // Observe events

        onboardingViewModel.getAction().observe(this, clickObserver);

        // LiveData delivers to a lifecycle-bound observer only once the fragment is at least
        // started, so the value set below is handled after the views are bound.
        bindViews(view);

        onboardingViewModel.setAction("callFlow");
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, including the immediate one in showOccasionSheet, so the
        // listener gets "dismiss" each time.
        super.onDismiss(dialog);
        if (completionCallback != null) {
            completionCallback.onComplete("dismiss");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logs each requested permission with 1 if now held and 0 if not, then resumes the stored
        // occasion whether or not the permissions were granted.
        if (requestCode == 100) {
            for (String perm : permissions) {
                boolean granted = PermissionChecker.hasPermission(getActivity(), perm);

                eventViewModel.logEventWithValue("ShareOptions", perm, "", granted ? 1 : 0);

            }
            fetchContactThenShow(pendingOccasion);
        }
    }
}
