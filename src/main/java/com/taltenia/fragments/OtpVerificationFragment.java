/*
 * Drives the screen where the user enters a four-character verification code. The host calls
 * setListener with an OtpListener, which supplies the phone number and receives the submit, resend
 * and edit-number actions. In return the host gets verificationCallback, through which it reports
 * send, resend and verification results. A status row of text and a progress bar shows progress, a
 * 20-second countdown or an error, and showInfo and showError cancel the countdown first. A global
 * layout listener detects the soft keyboard and animates the content panel between a compact and a
 * full state on each change.
 */
package com.taltenia.fragments;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.VerificationActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.richtext.BoldTagHandler;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.viewmodel.OtpViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import account.BaseResponse;

public class OtpVerificationFragment extends  BaseFragment {

    private EditText otpInput;
    private CustomFontTextView resendLink;
    private CustomFontTextView timerText;
    private LinearLayout statusLayout;
    private ProgressBar progressBar;
    private FloatingActionButton submitButton;
    private CustomFontTextView editNumberLink;
    private CustomFontTextView phoneText;
    private CustomFontTextView termsText;
    private RelativeLayout animatedLayout;
    /**
     * The top margin in pixels that the panel animations move animatedLayout between. It is 24dp
     * converted in onCreate, for example 72px at a density of 3.
     */
    private int maxMarginPx;
    private ConstraintLayout contentLayout;

    private OtpViewModel viewModel;
    private ImageView topIcon;
    private ImageView bottomIcon;
    private RelativeLayout bottomBar;
    private ViewGroup rootContainer;
    /**
     * The ink color used for error text; showInfo uses dark blue instead.
     */
    private int defaultTextColor;

    /**
     * Set by setListener and used without a null check in bindViews and the click handlers, so it
     * must be set before the view is created.
     */
    private OtpListener listener;

    /**
     * Implemented by the host. getPhoneNumber fills the header, and the other three methods are
     * called from the submit, resend and edit-number clicks.
     */
    public interface OtpListener {
        String getPhoneNumber();

        void onSubmitOtp(String otpValue);

        void onResendRequested();

        void onNumberEdited();

    }

    /**
     * Counts 20 seconds in 1-second ticks. Each tick shows the whole seconds left by integer
     * division; for example, 19400 ms left shows (19). When the countdown ends, the status row is
     * hidden.
     */
    private CountDownTimer resendTimer = new CountDownTimer(20000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

            timerText.setText(getString(R.string.otp_info) + " " + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            hideStatus();
        }
    };
    /**
     * Makes the OTP typing event fire only once per fragment instance. Any text change sets it,
     * including text set in code such as an SMS code or the clear done on resend.
     */
    private boolean otpTyped;

    /**
     * Moves the margin from maxMarginPx down to 0 as the animated fraction goes from 0 to 1; with
     * 72px, a fraction of 0.25 gives 54.
     */
    private void updateMarginCollapse(ValueAnimator valueAnimator) {
        float fraction = (Float) valueAnimator.getAnimatedValue();
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) animatedLayout.getLayoutParams();
        layoutParams.topMargin = (int) (maxMarginPx * (1 - fraction));
        animatedLayout.setLayoutParams(layoutParams);
    }

    /**
     * Shows the verifying message, which also stops the countdown, then hands the raw input to the
     * host. Submit is only enabled at four characters.
     */
    private void onSubmitClick(View v) {
        showInfo(getString(R.string.otp_verifying_info));
        listener.onSubmitOtp(otpInput.getText().toString());
    }

    private void onEditNumberClick(View v) {
        viewModel.logChangeNumber();
        listener.onNumberEdited();
    }

    /**
     * Clearing the input also greys out and disables submit through the text watcher before the
     * host is asked to resend.
     */
    private void onResendClick(View v) {
        viewModel.logResendOtp();
        otpInput.setText(null);
        showInfo(getString(R.string.otp_resend_info));
        listener.onResendRequested();
    }

    /**
     * Unlike showInfo, this hides the progress bar and uses the ink color, leaving only the
     * message.
     */
    private void showError(String error) {
        cancelTimer();
        statusLayout.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        timerText.setText(error);
        timerText.setTextColor(defaultTextColor);
    }

    private void setupListeners() {
        submitButton.setOnClickListener(v -> onSubmitClick(v));

        otpInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(!otpTyped){
                    otpTyped = true;
                    viewModel.logOtpEvent("AppOnBoarding","OTP");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Submit is enabled only at exactly four characters; shorter or longer input
                    // disables it. Empty input gets the 14sp size and anything else gets 22sp.
                    if (s.toString().length() == 4) {
                        submitButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getContext(),R.color.salmon_red)));
                        submitButton.setEnabled(true);
                    } else {
                        submitButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getContext(),R.color.pale_grey)));
                        submitButton.setEnabled(false);
                    }
                    otpInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.length() == 0 ? 14 : 22);

                } else {
                    otpInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }

            }
        });

        editNumberLink.setOnClickListener(v -> onEditNumberClick(v));
        resendLink.setOnClickListener(v -> onResendClick(v));
    }

    /**
     * Makes the layout's toolbar the activity's action bar, with no title and an up arrow; the
     * arrow reaches onOptionsItemSelected as android.R.id.home. The host must be an
     * AppCompatActivity for the cast to hold.
     */
    private void setupToolbar(View view) {
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Cancels the countdown first, so its next tick cannot overwrite the message, then shows the
     * text with the spinner in dark blue.
     */
    private void showInfo(String text) {
        cancelTimer();
        timerText.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        timerText.setTextColor(getResources().getColor(R.color.dark_blue));
        timerText.setText(text);
    }

    private void startIntroAnimations() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.otp_top);
        topIcon.startAnimation(animation);
        Animation animation1 = AnimationUtils.loadAnimation(getActivity(), R.anim.otp_bottom);
        bottomIcon.startAnimation(animation1);
    }

    /**
     * Cancelling before starting restarts the full 20 seconds even when a countdown is running.
     * The text stays blank until the first tick fills it.
     */
    private void startResendTimer() {
        if (resendTimer != null) {
            //kick off resend timer
            resendTimer.cancel();
            resendTimer.start();
            timerText.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            timerText.setTextColor(getResources().getColor(R.color.dark_blue));
            timerText.setText("");
        }
    }

    /**
     * Runs when the keyboard hides. It puts submit back above button_anchor, scales the panel to
     * full size, grows the top margin to maxMarginPx and shows the bottom bar, all over 200 ms.
     */
    private void expandPanel() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) submitButton.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.button_anchor);
        submitButton.setLayoutParams(layoutParams);

        // A pivot at the top centre keeps the panel's top edge fixed while it scales.
        contentLayout.setPivotY(0);
        contentLayout.setPivotX(contentLayout.getMeasuredWidth() / 2.0F);

        ObjectAnimator scalex = ObjectAnimator.ofFloat(contentLayout,
                View.SCALE_X, 1);
        ObjectAnimator scaley = ObjectAnimator.ofFloat(contentLayout,
                View.SCALE_Y, 1);

        ValueAnimator propertyValuesHolder =
                ValueAnimator.ofFloat(0f, 1f);
        propertyValuesHolder.setDuration(200);
        propertyValuesHolder.addUpdateListener(valueAnimator -> updateMarginExpand(valueAnimator));

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(scalex, scaley, propertyValuesHolder);
        animSetXY.setDuration(200);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
        bottomBar.setVisibility(View.VISIBLE);
    }


    /**
     * Runs when the keyboard shows and reverses expandPanel: the panel scales down to 80%, the
     * margin shrinks to 0 and the bottom bar is removed from the layout.
     */
    private void collapsePanel() {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) submitButton.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ABOVE);
        submitButton.setLayoutParams(layoutParams);

        contentLayout.setPivotY(0);
        contentLayout.setPivotX(contentLayout.getMeasuredWidth() / 2.0F);

        ObjectAnimator scalex = ObjectAnimator.ofFloat(contentLayout,
                View.SCALE_X, 0.8f);
        ObjectAnimator scaley = ObjectAnimator.ofFloat(contentLayout,
                View.SCALE_Y, 0.8f);


        ValueAnimator propertyValuesHolder =
                ValueAnimator.ofFloat(0f, 1f);
        propertyValuesHolder.setDuration(200);
        propertyValuesHolder.addUpdateListener(animation -> updateMarginCollapse(animation));

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(scalex, scaley, propertyValuesHolder);
        animSetXY.setDuration(200);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());

        animSetXY.start();
        bottomBar.setVisibility(View.GONE);

    }


    /**
     * Caches the views, hides the status row, disables submit, and starts the keyboard listener
     * and the intro animations. It calls listener.getPhoneNumber, so the listener must already be
     * set.
     */
    private void bindViews(View view) {
        resendLink = (CustomFontTextView) view.findViewById(R.id.code_not_received_btn);
        editNumberLink = (CustomFontTextView) view.findViewById(R.id.change_phone_btn);
        submitButton = (FloatingActionButton) view.findViewById(R.id.btn_submit);
        otpInput = (EditText) view.findViewById(R.id.otp_input);
        timerText = (CustomFontTextView) view.findViewById(R.id.status_text);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        phoneText = (CustomFontTextView) view.findViewById(R.id.phone_number_text);
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getCompatColor(getContext(),R.color.java), PorterDuff.Mode.MULTIPLY);
        statusLayout = (LinearLayout) view.findViewById(R.id.status_layout);
        termsText = (CustomFontTextView) view.findViewById(R.id.terms_text);
        animatedLayout = (RelativeLayout) view.findViewById(R.id.animated_layout);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
        bottomBar = (RelativeLayout) view.findViewById(R.id.bottom_bar);
        contentLayout = (ConstraintLayout) view.findViewById(R.id.content_layout);
        topIcon = (ImageView) view.findViewById(R.id.otp_verification_icon);
        bottomIcon = (ImageView) view.findViewById(R.id.otp_verification_icon_bottom);
        rootContainer = (ViewGroup) view.findViewById(R.id.fragment_otp_root);


        termsText.setText(HtmlCompat.fromHtml(getString(R.string.otp_hint),
                HtmlCompat.FROM_HTML_MODE_COMPACT, null, new BoldTagHandler()));
        statusLayout.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        defaultTextColor = AppUtils.getCompatColor(getContext(),R.color.ink);
        int progressColor = AppUtils.getCompatColor(getContext(),R.color.java);
        String phone = listener.getPhoneNumber();
        phoneText.setText(getString(R.string.otp_header, phone));
        submitButton.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getCompatColor(getContext(),R.color.pale_grey)));
        submitButton.setEnabled(false);
        // getLayoutTransition returns null unless content_layout declares a layout transition, so
        // the layout must provide one.
        contentLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        registerLayoutListener();
        startIntroAnimations();

    }

    /**
     * The null check lets the host call this before the view is bound.
     */
    public void hideKeyboard() {
        if (otpInput != null) {
            AppUtils.hideKeyboard(getContext(), otpInput);
            otpInput.clearFocus();
        }
    }

    private void cancelTimer() {
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    private void hideStatus() {
        timerText.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The mirror of updateMarginCollapse: the margin grows from 0 to maxMarginPx as the fraction
     * goes from 0 to 1.
     */
    private void updateMarginExpand(ValueAnimator valueAnimator) {
        float fraction = (Float) valueAnimator.getAnimatedValue();
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) animatedLayout.getLayoutParams();
        layoutParams.topMargin = (int) (maxMarginPx * fraction);
        animatedLayout.setLayoutParams(layoutParams);
    }

    /**
     * onGlobalLayout fires on every layout pass, so the flag makes expandPanel run only on a
     * change from shown to hidden. The flag starts false, so hidden reports before the keyboard
     * first shows do nothing.
     */
    protected synchronized void onKeyboardHidden() {
        if (!keyboardVisible) {
            return;
        }
        keyboardVisible = false;
        expandPanel();
    }

    /**
     * Runs collapsePanel only on a change from hidden to shown; keyboardHeight is not read.
     */
    protected synchronized void onKeyboardShown(int keyboardHeight) {
        if (keyboardVisible) {
            return;
        }
        keyboardVisible = true;
        collapsePanel();
    }

    // Detects the soft keyboard by comparing the root height with the visible window frame.
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Skips the whole check whenever isViewAttached() reports false.
            if (!isViewAttached()) {
                return;
            }

            int heightDifference = 0;

            int bottomOverlap = 0;
            // The system navigation bar and status bar heights are looked up by resource name; an
            // id of 0 leaves that height at 0.
            int bottomOverlapResId = AppController.getInstance().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (bottomOverlapResId > 0) {
                bottomOverlap = AppController.getInstance().getResources().getDimensionPixelSize(bottomOverlapResId);
            }
            int statusBarHeight = 0;
            int topOverlapResId = AppController.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (topOverlapResId > 0) {
                statusBarHeight = AppController.getInstance().getResources().getDimensionPixelSize(topOverlapResId);
            }
            Rect rect = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            // When the visible frame starts lower than the status bar height, its top offset is
            // used as the top inset instead.
            if (rect.top > statusBarHeight) {
                statusBarHeight = rect.top;
            }
            // Root height minus the bars and the visible frame. For example, 2000 - (60 + 120 +
            // 1820) = 0 reads as hidden, while a keyboard that shrinks the frame to 1000 gives 820
            // and reads as shown.
            heightDifference = rootContainer.getRootView().getHeight() - (statusBarHeight + bottomOverlap + rect.height());

            if (heightDifference <= 0) {
                onKeyboardHidden();
            } else {
                onKeyboardShown(heightDifference);
            }
        }
    };
    private boolean layoutListenerAdded = false;
    private boolean keyboardVisible = false;

    /**
     * The flag stops keyboardListener from being registered twice when this is called again.
     */
    protected void registerLayoutListener() {
        if (layoutListenerAdded) {
            return;
        }
        rootContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        layoutListenerAdded = true;
    }

    /**
     * Returns the callback the host must use to report results back to this fragment.
     */
    public VerificationActivity.OtpListener setListener(OtpListener listener) {
        this.listener = listener;
        return verificationCallback;
    }


    /**
     * Every handler except onSmsCodeReceived and onOtpVerified returns early when the fragment is
     * not visible.
     */
    VerificationActivity.OtpListener verificationCallback = new VerificationActivity.OtpListener() {
        @Override
        public void onOtpSent() {
            if (!isVisible()) return;
            hideStatus();
            // showInfo shows the row again right after hideStatus, with the spinner running.
            showInfo(getString(R.string.otp_resent));
        }


        @Override
        public void onOtpError(BaseResponse errorResponse) {
            if (!isVisible()) return;
            hideStatus();
            cancelTimer();
            // The message is checked before the status, so an INVALID_OTP response gets the
            // invalid-code text even when its status is 601.
            if ("INVALID_OTP".equals(errorResponse.message)) {
                showError(getString(R.string.otp_invalid));
            } else if (601 == errorResponse.status) {
                showError(getString(R.string.otp_sent_failed_rate_error));
            } else {
                showError(getString(R.string.otp_sent_failed_error));
            }

        }

        @Override
        public void onOtpFailed(BaseResponse errorResponse) {
            if (!isVisible()) return;
            // The network state chooses between two texts; the response itself is not read.
            if (UrlHelper.isNetworkConnected(AppController.getInstance()) == true) {
                showError(getString(R.string.otp_failed_unknown_message));
            } else {
                showError(getString(R.string.otp_validation_failure_message));
            }

        }


        @Override
        public void onOtpResent() {
            if (!isVisible()) return;
            // Restarts the countdown when the host reports that the code was sent again.
            startResendTimer();
        }

        @Override
        public void onOtpResendFailed(BaseResponse errorResponse) {
            if (!isVisible()) return;
            if (UrlHelper.isNetworkConnected(AppController.getInstance()) == true) {
                showError(getString(R.string.otp_change_number_error));
            } else {
                showError(getString(R.string.otp_resend_failed_mesage));
            }

        }

        @Override
        public void onSmsCodeReceived(String smsCode) {
            // Setting the text runs the watcher, so a four-character code enables submit; nothing
            // submits it automatically.
            otpInput.setText(smsCode);
        }

        @Override
        public void onOtpVerified() {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, and maxMarginPx is computed once per fragment
        // instance.
        viewModel = new ViewModelProvider(this).get(OtpViewModel.class);
        this.maxMarginPx = AppUtils.dpToPx(24, getActivity());
        viewModel.logOtpPageLoad("AppOnBoarding");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp_verification, container, false);
        setupToolbar(view);
        // Needed for onOptionsItemSelected to receive the up arrow.
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so no later tick writes to the views of a destroyed layout.
        if (resendTimer != null)
            resendTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like the back key; super still runs for every item.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views must be bound before listeners attach and before the countdown
        // writes to the status text.
        bindViews(view);
        setupListeners();
        startResendTimer();
    }


}
