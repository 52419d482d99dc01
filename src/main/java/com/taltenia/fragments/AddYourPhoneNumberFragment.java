/*
 * Drives the onboarding screen where the user enters a ten-digit phone number, either to create a
 * new entry (create mode, the default from the launching intent) or to look up an existing one.
 * The number can be typed, filled from the Play services hint picker that opens a second after the
 * view is created, or returned by the contact-picker dialog, and these paths converge on
 * lookupBrand. lookupBrand asks the server for brand details, then opens a confirmation dialog or
 * the verification screen. A global layout listener infers keyboard visibility from the visible
 * window frame and shrinks or restores the card, with keyboardShown and cardExpanded preventing
 * repeated animations. Language changes arrive through an activity-scoped view model and re-apply
 * every text through a localized context.
 */
package com.taltenia.fragments;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.dialog.DialogHelper;
import com.i2e1.taltenia.activities.NotificationWebViewActivity;
import com.i2e1.taltenia.activities.VerificationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.BrandInfo;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.viewmodel.LoginViewModel;
import com.i2e1.taltenia.viewmodel.LanguageViewModel;
import com.i2e1.taltenia.viewmodel.SelectionViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import api.ApiCallback;
import api.request.GetBrandRequest;
import account.BaseResponse;
import account.DetailResponse;
import account.ResponseParser;

/**
 * Besides the separate callback object, the fragment implements the dialog's completion listener
 * itself, and both routes end in the same handling.
 */
public class AddYourPhoneNumberFragment extends BaseFragment implements AddNumbersDialogFragment.OnCompleteListener {
    private FloatingActionButton nextButton;

    private TextView headingText, subheadingText;
    private ConstraintLayout cardLayout;

    private CustomFontTextView termsText, footerText, privacyPolicyText;
    private EditText phoneInput;
    private LanguageViewModel languageViewModel;
    private SelectionViewModel onboardingViewModel;

    private RelativeLayout formContainer;
    private LinearLayout statusLayout, contentLayout;
    private ProgressBar progressBar;
    private CustomFontTextView errorText;
    private CustomFontTextView titleText;
    private CustomFontTextView hintText;
    /**
     * True unless the launching intent passes EXTRA_SHOULD_CREATE as false. It decides the
     * heading, whether the subheading shows, whether Next opens the contact picker or looks up at
     * once, and which branch lookupBrand takes. The already-exists dialog can switch it to true at
     * runtime.
     */
    private boolean createMode = true;
    /**
     * errorText shows both error and loading messages, so these two colors are what tell the two
     * states apart.
     */
    private int errorColor, loadingColor;
    private ImageView closeButton;

    private ViewGroup rootLayout;
    private LoginViewModel tracker;
    /**
     * Top margin of the form in pixels while the card is expanded, computed from 24dp in onCreate;
     * both card animations scale it between zero and this value.
     */
    private int marginTopPx;
    /**
     * Number filled in from the hint picker, empty until then. Submissions that equal it are
     * tracked as Auto, others as Manual.
     */
    private String detectedNumber = "";
    /**
     * Receives the title state from the activity-scoped view model. On the language-change state
     * it re-localizes this page and reports "completed". Any other state is passed straight
     * through, tagged with the current language and this page's name.
     */
    private Observer<String> pageLangObserver = new Observer<String>() {

        @Override
        public void onChanged(String state) {
            Logger.logFatal("AddYourPhoneNumberFragment getPageLangLiveData state : " + state +
                    " page lang : " + languageViewModel.getLanguage());
            if ("PageLanguageChanged".equals(state)) {
                onLanguageChanged();
                onboardingViewModel.setItems(new String[]{"completed", languageViewModel.getLanguage(), "AddPhoneNumber"});
            } else {
                onboardingViewModel.setItems(new String[]{state, languageViewModel.getLanguage(), "AddPhoneNumber"});
            }
        }
    };

    /**
     * Set the first time the input differs from detectedNumber, so the typing-started event is
     * tracked at most once per fragment instance.
     */
    private boolean numberEdited = false;


    /**
     * Given to the contact dialog. It writes the returned text into the input, which re-runs the
     * text watcher, and then looks up the brand for that text.
     */
    private AddNumbersDialogFragment.OnCompleteListener contactPickCallback = new AddNumbersDialogFragment.OnCompleteListener() {

        @Override
        public void onComplete(String numbers) {
            Logger.logFatal("onComplete " + numbers);
            phoneInput.setText(numbers);
            lookupBrand(numbers);
        }
    };
    /**
     * Runs on every layout pass of the root view. The keyboard height is the root view height
     * minus the status area, the navigation bar and the visible frame height, where the status
     * area is the larger of the frame's top and the status bar dimension. Example: root 2000 px,
     * status bar 60, navigation bar 100 and visible height 1840 give 0, so the card expands. An
     * 800 px keyboard drops the visible height to 1040 and gives 800, so the card collapses.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout callbacks can still arrive while the view is not attached, and those are
            // ignored.
            if (!isViewAttached()) {
                return;
            }

            /*
                compute the keyboard height
            */

            int navBarResId = AppController.getInstance().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform has no such dimension, in which case the
            // height stays 0.
            int navBarHeight = 0;
            if (navBarResId > 0) {
                navBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(navBarResId);
            }

            int statusBarResId = AppController.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (statusBarResId > 0) {
                statusBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(statusBarResId);
            }

            Rect r = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            int screenHeight;
            if (r.top > statusBarHeight) {
                screenHeight = r.top;
            } else {
                screenHeight = statusBarHeight;
            }

            int view_height = rootLayout.getRootView().getHeight();
            int diff = view_height - (screenHeight + navBarHeight + r.height());

            // Zero or less means no screen space is taken by a keyboard. Both handlers check
            // keyboardShown, so repeated layout passes in the same state do nothing.
            if (diff <= 0) {
                scheduleShowKeyboardIfNeeded();
            } else {
                collapseCard(diff);
            }
        }
    };
    /**
     * Prevents registering the layout listener twice, and tells onDestroyView whether there is one
     * to remove.
     */
    private boolean listenerAttached = false;
    /**
     * True while the card is in its collapsed, keyboard-open state. Only collapseCard and
     * scheduleShowKeyboardIfNeeded change it, apart from the reset in onDestroyView.
     */
    private boolean keyboardShown = false;
    /**
     * Starts true and is cleared by animateCardOut. No method here sets it back, so only the first
     * collapse snaps instantly and every later one animates.
     */
    private boolean cardExpanded = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (getActivity().getIntent() != null) {
            // An intent without the extra means create mode.
            createMode = getActivity().getIntent().getBooleanExtra("EXTRA_SHOULD_CREATE", true);
        }
        // Density-dependent, e.g. 48 px at density 2.
        marginTopPx = AppUtils.dpToPx(24f, getActivity());
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Add your phone number");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_your_phone_number, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("rowan", "on view destroyed");
        // Resetting these flags lets a recreated view register a fresh listener on its own root
        // layout and start in the keyboard-hidden state.
        keyboardShown = false;
        if (listenerAttached) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        listenerAttached = false;
        // Detaches the shared title observer together with the view, matching the observe call in
        // onViewCreated.
        onboardingViewModel.getTitle().removeObserver(pageLangObserver);
    }

    /**
     * Restores the card: scales it back to full size from its top centre and, in the same 200 ms
     * set, grows the form's top margin from 0 to marginTopPx through applyExpandFrame. The content
     * section is made visible at once, not after the animation ends.
     */
    private void animateCardIn() {
        // Pivot at the top centre keeps the card's top edge in place while it scales.
        cardLayout.setPivotY(0);
        cardLayout.setPivotX(cardLayout.getMeasuredWidth() / 2.0f);
        ObjectAnimator antiScaleXObj = ObjectAnimator.ofFloat(cardLayout, View.SCALE_X, 1);
        ObjectAnimator antiScaleYObj = ObjectAnimator.ofFloat(cardLayout, View.SCALE_Y, 1);


        ValueAnimator expandAnimator = ValueAnimator.ofFloat(0f, 1f);

        expandAnimator.setDuration(200);
        expandAnimator.addUpdateListener(valueAnimator -> applyExpandFrame(valueAnimator));

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(antiScaleXObj, antiScaleYObj, expandAnimator);

        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();

        contentLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Shrinks the card to 80%, removes the form's top margin and hides the content section. While
     * cardExpanded is still true it jumps straight to the end state; otherwise it animates over
     * 200 ms using applyCollapseFrame.
     */
    private void animateCardOut() {
        if (cardExpanded) {
            cardLayout.setPivotY(0);
            cardLayout.setPivotX(cardLayout.getMeasuredWidth() / 2.0f);
            cardLayout.setScaleX(0.80f);
            cardLayout.setScaleY(0.80f);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formContainer.getLayoutParams();
            params.topMargin = 0;
            formContainer.setLayoutParams(params);

        } else {
            cardLayout.setPivotY(0);
            cardLayout.setPivotX(cardLayout.getMeasuredWidth() / 2.0f);

            ObjectAnimator antiScaleXObj = ObjectAnimator.ofFloat(cardLayout, View.SCALE_X, 0.80f);
            ObjectAnimator antiScaleYObj = ObjectAnimator.ofFloat(cardLayout, View.SCALE_Y, 0.80f);

            ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(0f, 1f);
            shrinkAnimator.setDuration(200);
            shrinkAnimator.addUpdateListener(valueAnimator -> applyCollapseFrame(valueAnimator));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(antiScaleXObj, antiScaleYObj, shrinkAnimator);
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.start();
        }
        cardExpanded = false;
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * Views are bound before texts and listeners are set up, because applyTexts and setupListeners
     * use the fields that bindViews fills. The language model is scoped to this fragment, while
     * the selection model is shared through the activity.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        languageViewModel = new ViewModelProvider(this).get(LanguageViewModel.class);
        languageViewModel.loadLanguage();
        onboardingViewModel = new ViewModelProvider(requireActivity()).get(SelectionViewModel.class);
        tracker = new ViewModelProvider(this).get(
                LoginViewModel.class);

        bindViews(view);
        applyTexts(requireContext());
        setupListeners(view);

        onboardingViewModel.setTitle("init");
        // Observing with the view lifecycle owner ties the observer to the current view, not to
        // the fragment instance.
        onboardingViewModel.getTitle().observe(getViewLifecycleOwner(), pageLangObserver);

        // Opens the hint picker one second later, and only if the fragment still has an activity
        // and is visible at that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && isVisible()) {
                    requestPhoneHint();
                }
            }
        }, 1000);
    }


    /**
     * Asks the server which brand, if any, belongs to the number and routes the user by the
     * answer. Without a network connection it only shows an error. On status 0 it stores the
     * details, or null, and then chooses: outside create mode with no brand, the already-exists
     * dialog; in create mode with a brand, the brand dialog; in both other combinations,
     * verification. Other statuses and transport errors show a generic error when the fragment is
     * visible.
     */
    private void lookupBrand(final String phoneNumber) {
        if (!UrlHelper.isNetworkConnected(getActivity())) {
            showError(getString(R.string.internet_connection_mise));
            return;
        }

        Logger.logFatal("getBrandForPhoneNumber : " + SessionHelper.getSessionInfo());
        Logger.logFatal("getBrandForPhoneNumber : " + phoneNumber);
        // The loading message depends on the mode and stays in the status area until a response
        // arrives.
        showLoading(getString(createMode ? R.string.phone_verify_status : R.string.view_linq_verify_status));
        final GetBrandRequest request = new GetBrandRequest(phoneNumber);
        AppController.getApiClient().getBrand(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                // Loading is cleared before parsing, so each success-path outcome starts from the
                // plain hint.
                hideStatus();
                final BaseResponse response = ResponseParser.parse("GetBrandParam", result);
                if (response.status == 0) {
                    final BrandInfo info = ((DetailResponse) response).details;
                    // Stored before the view check, so the details are saved even when the screen
                    // is no longer attached.
                    AppController.getBrandPrefs().saveBrandDetails(info == null ? null : info.toJson());
                    // Dialogs and navigation need an attached view; without one the result is only
                    // stored.
                    if (isViewAttached()) {
                        if (!createMode && info == null) {
                            showAlreadyExistsDialog(phoneNumber);
                        } else if (createMode && info != null) {
                            showBrandDialog(phoneNumber, info);
                        } else {
                            openVerification(phoneNumber);
                        }
                    }
                } else if (isVisible()) {
                    showError(getString(R.string.error_occurred));
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isVisible()) {
                    showError(getString(R.string.error_occurred));
                }
            }
        });
    }

    /**
     * Returns the status area to idle with the hint visible. This undoes both showError and
     * showLoading.
     */
    private void hideStatus() {
        hintText.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Margin for one expand frame: the animated value v runs from 0 to 1 and the margin is
     * marginTopPx times v, so 48 px at v = 0.5 gives 24 px.
     */
    private void applyExpandFrame(ValueAnimator valueAnimator) {
        float v = (float) valueAnimator.getAnimatedValue();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formContainer.getLayoutParams();
        params.topMargin = (int) (marginTopPx * v);
        formContainer.setLayoutParams(params);
    }

    /**
     * Mirror of applyExpandFrame, taking the margin from marginTopPx down to 0. With 48 px and v =
     * 0.25 the margin is 36 px.
     */
    private void applyCollapseFrame(ValueAnimator collapseAnimator) {
        float v = (float) collapseAnimator.getAnimatedValue();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formContainer.getLayoutParams();
        params.topMargin = (int) (marginTopPx * (1 - v));
        formContainer.setLayoutParams(params);
    }

    /**
     * Focuses the input and opens the soft keyboard. Any exception is swallowed, so a failure here
     * has no visible effect.
     */
    private void showKeyboard() {
        try {
            if (isViewAttached()) {
                phoneInput.requestFocus();
                AppUtils.showKeyboard(getActivity(), phoneInput);
            }
        } catch (Exception e) {
        }
    }

    private void onCloseClicked(View v) {
        DialogHelper.showInfoPopupWithThreeLines(getContext(), "AddPhoneNumber");
        tracker.trackOnboardingEducation("AddPhoneNumber", "click");
    }

    /**
     * Wired to the brand dialog's continue button: it tracks the choice, closes the dialog and
     * goes on to verification with the same number.
     */
    private void onContinueSignIn(AlertDialog dialog, String phoneNumber, View view) {
        tracker.trackLoginOption("Continue With SignIn");
        dialog.dismiss();
        openVerification(phoneNumber);
    }

    /**
     * Toggles the page language, builds a context for that locale and re-applies all texts through
     * it.
     */
    private void onLanguageChanged() {
        if (isViewAttached()) {
            Logger.logFatal("Observed language change");
            languageViewModel.toggleLanguage();
            LanguageSetting setting = new LanguageSetting();
            setting.languageCode = languageViewModel.getLanguage();
            Context localizedContext = LocaleHelper.applyLocale(getContext(), setting);
            applyTexts(localizedContext);
        }
    }

    /**
     * Waits 300 ms before showing the keyboard. Used when the hint picker is cancelled or returns
     * no usable number.
     */
    private void scheduleShowKeyboard() {
        try {
            if (isViewAttached()) {
                new Handler().postDelayed(this::showKeyboard, 300);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs only when Play services report success. It builds a hint request for phone number
     * identifiers and a credentials client auto-managed by the activity, then launches the picker
     * with request code 1002, which onActivityResult handles. Failures are only printed, and the
     * user can still type the number.
     */
    private void requestPhoneHint() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                HintRequest.Builder hintRequest = new HintRequest.Builder();
                hintRequest.setPhoneNumberIdentifierSupported(true);
                HintRequest hint = hintRequest.build();
                GoogleApiClient mClient = new GoogleApiClient.Builder(getContext())
                        .addApi(Auth.CREDENTIALS_API)
                        .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                Logger.logFatal("Client connection failed: " + connectionResult
                                        .getErrorMessage());
                            }
                        })
                        .build();
                PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mClient, hint);
                startIntentSenderForResult(
                        intent.getIntentSender(), 1002,
                        null, 0, 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupListeners(final View view) {
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                if (s != null) {
                    // Exactly ten characters enables Next in blue, and any other length disables
                    // it with the disabled tint. The click handler checks again with
                    // AppUtils.isTenDigits on the trimmed text.
                    if (s.toString().length() == 10) {
                        nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), R.color.blue)));
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), R.color.main_button_disabled)));
                        nextButton.setEnabled(false);

                    }
                    // Non-empty input shows the verify hint, with the number formatted into the
                    // HTML string resource.
                    if (s.toString().length() > 0) {
                        hintText.setText(HtmlCompat.fromHtml(getString(R.string.we_ll_use_it_to_verify_your_phone, s.toString()), HtmlCompat.FROM_HTML_MODE_COMPACT));
                    } else {
                        hintText.setText("");
                    }
                    // Larger type once something is entered, smaller while only the hint shows.
                    phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, (s.length() != 0) ? 22 : 14);
                } else {
                    phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // Editing clears the status area whenever errorText is visible, whether it shows
                // an error or a loading message.
                if (errorText.getVisibility() == View.VISIBLE) {
                    hideStatus();
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {

                // Fires on the first change whose text differs from the hint-picked number.
                if (!numberEdited && !detectedNumber.equalsIgnoreCase(s.toString())) {
                    numberEdited = true;
                    tracker.trackTypingStarted("AppOnBoarding","PhoneNumber");
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String phoneNumber = phoneInput.getText().toString().trim();
                // Example: "5551234567" passes, and it is tracked as Auto if it equals
                // detectedNumber or as Manual if typed by hand.
                if (AppUtils.isTenDigits(phoneNumber)) {
                    String eventAction=phoneNumber.equalsIgnoreCase(detectedNumber) ? "Auto" : "Manual";

                    tracker.trackEnterMobile(eventAction);
                    // In create mode the contact picker comes first, and its callback then calls
                    // lookupBrand; otherwise the lookup runs at once.
                    if (createMode) {
                        showContactPicker(phoneNumber);
                    } else {
                        lookupBrand(phoneNumber);
                    }
                } else {
                    showError(getString(R.string.invalid_phone_number));
                }
            }
        });
    }

    /**
     * Binds the footer texts. The privacy and terms texts each open the in-app web view with an
     * origin tag, an address resolved through UrlHelper and a title, and then record the tap.
     */
    private void initLinks(final View rootView) {
        titleText = rootView.findViewById(R.id.txt_title);
        termsText = rootView.findViewById(R.id.txt_terms_and_conditions);
        footerText = rootView.findViewById(R.id.txt_we_ll_never);
        privacyPolicyText = rootView.findViewById(R.id.txt_privacy_policy);
        privacyPolicyText.setOnClickListener(view -> {
            final Intent intent = new Intent(getActivity(), NotificationWebViewActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "PrivacyPolicy");
            intent.putExtra("url", UrlHelper.onServer("https://cdn.app.example/privacy_policy.html"));
            intent.putExtra("title", getString(R.string.privacy_policy));
            startActivity(intent);
            tracker.trackLoginPolicy("AppOnBoarding");
        });
        termsText.setOnClickListener(view -> {
            final Intent intent = new Intent(getActivity(), NotificationWebViewActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "TermAndCondition");
            intent.putExtra("url", UrlHelper.onServer("https://web.app.example/assets/termsandconditions.html"));
            intent.putExtra("title", getString(R.string.terms_and_conditions));
            startActivity(intent);
            tracker.trackLoginTerms("AppOnBoarding");
        });
    }

    /**
     * Takes the context to read strings from, so onLanguageChanged can pass a localized one. In
     * create mode the heading's bold tags go through BoldTagHandler. The hint text is reset to
     * empty, so re-localizing drops the current verify hint until the input changes again.
     */
    private void applyTexts(Context context) {
        if (createMode) {
            headingText.setText(HtmlCompat.fromHtml(context.getString(R.string.what_is_the_name_of_your_linq), HtmlCompat.FROM_HTML_MODE_COMPACT, null, new BoldTagHandler()));
        } else {
            headingText.setText(HtmlCompat.fromHtml(context.getString(R.string.have_you_created_a_linq_already), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        subheadingText.setText(context.getString(R.string.sub_title));
        hintText.setText("");
        phoneInput.setHint(context.getString(R.string.hint));
        titleText.setText(context.getString(R.string.text_enter_your_phone_number));
        termsText.setText(context.getString(R.string.terms_and_cond));
        footerText.setText(context.getString(R.string.text_we_ll_never));
        privacyPolicyText.setText(context.getString(R.string.privacy_policy));
    }

    /**
     * Binds the views and sets their starting state: Next disabled, status area hidden, and
     * subheading hidden in create mode. It ends by registering the keyboard listener, which reads
     * views bound here.
     */
    private void bindViews(final View rootView) {
        rootView.findViewById(R.id.root_layout).requestFocus();
        nextButton = rootView.findViewById(R.id.btn_next);
        hintText = rootView.findViewById(R.id.text_status);
        AppUtils.getCompatColor(getActivity(), R.color.blue);
        AppUtils.getCompatColor(getActivity(), R.color.text_field_line_faded);
        AppUtils.getCompatColor(getActivity(), R.color.text_field_line);
        AppUtils.getCompatColor(getActivity(), R.color.main_button_disabled);
        errorColor = AppUtils.getCompatColor(getActivity(), R.color.default_error_color);
        loadingColor = AppUtils.getCompatColor(getActivity(), R.color.default_loading_color);
        cardLayout = rootView.findViewById(R.id.card_layout);
        headingText = rootView.findViewById(R.id.heading_text);

        formContainer = rootView.findViewById(R.id.container_form);
        RelativeLayout container = rootView.findViewById(R.id.card_container);
        closeButton = rootView.findViewById(R.id.close_button);
        subheadingText = rootView.findViewById(R.id.subheading_text);
        if (createMode) {
            subheadingText.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(this::onCloseClicked);
        nextButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getActivity(), R.color.main_button_disabled)));
        nextButton.setEnabled(false);

        phoneInput = rootView.findViewById(R.id.edit_phone);

        errorText = rootView.findViewById(R.id.text_error);
        progressBar = rootView.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(AppUtils.getCompatColor(getActivity(), R.color.default_loading_color), PorterDuff.Mode.MULTIPLY);

        statusLayout = rootView.findViewById(R.id.layout_status);
        statusLayout.setVisibility(View.GONE);
        contentLayout = rootView.findViewById(R.id.content_layout_top);
        initLinks(rootView);

        ((ViewGroup) cardLayout).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        registerKeyboardListener();
    }

    /**
     * The dialog can also reach this fragment as its listener. This forwards to the same callback,
     * so both routes behave alike.
     */
    @Override
    public void onComplete(String numbers) {
        contactPickCallback.onComplete(numbers);
    }

    /**
     * Shows the frameless contact dialog seeded with the number. The dialog gets the callback
     * directly and this fragment as its target, with request code 300.
     */
    private void showContactPicker(final String number) {
        final FragmentManager fm = getParentFragmentManager();
        AddNumbersDialogFragment builderFragment = AddNumbersDialogFragment.newInstance(number, contactPickCallback);
        builderFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_NoActionBar);
        builderFragment.setTargetFragment(this, 300);
        builderFragment.show(fm, "fragment_contacts");
    }

    /**
     * Uses the same errorText as showLoading: it swaps the hint for the message, hides the spinner
     * and applies the error color.
     */
    private void showError(final String error) {
        hintText.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);

        errorText.setText(error);
        errorText.setTextColor(errorColor);
    }

    /**
     * Records in app preferences that a dialog was shown, then shows a cancelable dialog naming
     * the detected brand. Continue goes on to verification, and the other button only closes the
     * dialog so another number can be entered. An exception from show is ignored, and the window
     * is then widened to full width with wrapped height.
     */
    private void showBrandDialog(final String number, final BrandInfo info) {
        AppController.getAppPreferences().setDialogShown(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_NoActionBar);
        final View layout = getLayoutInflater().inflate(R.layout.brand_detection, null);
        builder.setView(layout);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        final TextView text = (TextView) layout.findViewById(R.id.text_brand_continue);
        text.setText(getString(R.string.phone_brand_detected, info.getBrandName()));
        layout.findViewById(R.id.btn_brand_continue).setOnClickListener(view -> onContinueSignIn(dialog, number, view));
        layout.findViewById(R.id.btn_use_different).setOnClickListener(view -> {
            tracker.trackLoginOption("Use Different Number");
            dialog.dismiss();
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Reached outside create mode when no brand was found. Creating a new one switches the
     * fragment into create mode and opens the contact picker with the same number, and the other
     * button only closes the dialog. Preferences, window sizing and the ignored show failure work
     * as in showBrandDialog.
     */
    private void showAlreadyExistsDialog(final String phoneNumber) {
        Logger.log("CameraPermission", "showLinqAlreadyExistsDialog");
        AppController.getAppPreferences().setDialogShown(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_NoActionBar);
        final View layout = getLayoutInflater().inflate(R.layout.linq_already_exists, null);
        builder.setView(layout);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        final TextView name = (TextView) layout.findViewById(R.id.text_linq_already_exists);
        name.setText(getString(R.string.use_another_number, phoneNumber));

        layout.findViewById(R.id.btn_create_new_linq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.trackLoginOption("Create New Linq");
                dialog.dismiss();
                createMode = true;
                showContactPicker(phoneNumber);
            }
        });


        layout.findViewById(R.id.btn_use_different).setOnClickListener(view -> {
            tracker.trackLoginOption("Use Different Number");
            dialog.dismiss();
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Uses the same area as showError, but with the spinner visible and the loading color.
     */
    private void showLoading(String message) {
        hintText.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        errorText.setTextColor(loadingColor);
        errorText.setText(message);
    }

    /**
     * Stores a brand label, "Brand " plus the number in create mode and empty otherwise, then
     * opens verification with request code 1001.
     */
    private void openVerification(final String number) {
        AppController.getBrandPrefs().setBrandLabel(createMode ? "Brand " + number : "");
        final Intent intent = new Intent(getActivity(), VerificationActivity.class);
        intent.putExtra("EXTRA_MOBILE_NUMBER", number);
        startActivityForResult(intent, 1001);
    }


    /**
     * Does nothing while listenerAttached is set. It finds the root layout through getView, so it
     * works only once the view exists; bindViews calls it from onViewCreated.
     */
    protected void registerKeyboardListener() {
        if (listenerAttached) {
            return;
        }
        rootLayout = (ViewGroup) getView().findViewById(R.id.main_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        listenerAttached = true;
    }

    /**
     * Called when no keyboard space is taken. If the card was collapsed, it clears the flag and
     * animates the card back. This method and collapseCard both synchronize on the fragment, so
     * each flag check and update runs as one step.
     */
    protected synchronized void scheduleShowKeyboardIfNeeded() {
        if (!keyboardShown) {
            return;
        }
        keyboardShown = false;
        animateCardIn();
    }


    /**
     * Called with a positive height. The first call while the card is expanded collapses it, and
     * repeats are ignored until the card expands again. The height argument is not used.
     */
    protected synchronized void collapseCard(int keyboardHeight) {
        if (keyboardShown) {
            return;
        }
        keyboardShown = true;
        animateCardOut();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        boolean dataNotNull = data != null;

        // Verification result: an error flag shows a generic error, unless the user chose to
        // change the number.
        if ((requestCode == 1001) & dataNotNull) {

            if (!data.getBooleanExtra("EXTRA_CHANGE_NUMBER", false)
                    && data.getBooleanExtra("EXTRA_ERROR_OCCURRED", false)) {
                showError("Some error occurred.");
            }

        } else if (requestCode == 1002) {
            // Hint picker result. The last ten characters are kept, so an id with a country prefix
            // such as "+15551234567" becomes "5551234567". That number is stored as detectedNumber
            // and submitted through Next. Shorter ids, cancellation or missing data fall back to
            // showing the keyboard.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                Logger.logFatal("getId : " + credential.getId());
                if (credential.getId().length() >= 10) {
                    phoneInput.setText(credential.getId()
                            .substring(credential.getId().length() - 10));
                    detectedNumber = phoneInput.getText().toString();
                    nextButton.performClick();
                } else {
                    scheduleShowKeyboard();
                }
            } else {
                scheduleShowKeyboard();
            }
        }
    }


}
