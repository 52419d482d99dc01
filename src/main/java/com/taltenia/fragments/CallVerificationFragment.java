/*
 * Runs the phone-call step of number verification. Once the view exists, it works out which call
 * and phone permissions are still missing and asks for them after a one-second delay. When they
 * are granted, it asks the host to place the call and starts a 15-second countdown that animates
 * trailing dots on the dialing text. The host registers through setListener, which must happen
 * before the view is built because setup reads the phone number from it. setListener returns a
 * listener through which the host reports verification results. Timeout, denied permissions,
 * retry, failure and error each hand control back to the host's onRequestOtp path.
 */
package com.taltenia.fragments;

import android.Manifest;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.VerificationActivity;
import com.i2e1.taltenia.viewmodel.ChangeNumberViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;

import account.BaseResponse;

import app.file.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class CallVerificationFragment extends BaseFragment {

    /**
     * The full set of permissions the call flow needs; filterMissingPermissions narrows it to the
     * ones not yet held.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[] {
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE
    };

    /**
     * Starts as the full set but is replaced in onViewCreated by only the ungranted ones. The same
     * array is requested, logged and checked in onRequestPermissionsResult, so the outcome is
     * judged only on what was asked for.
     */
    public String[] pendingPermissions = {
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
    };

    private TextView loadingText;
    private View resendContainer;
    private TextView statusText;
    private View spinnerView;
    private TextView subtitleText;
    private ChangeNumberViewModel verificationStateModel;
    private EventLoggerViewModel analyticsViewModel;
    /**
     * Host callbacks, set through setListener and dereferenced without null checks in view setup,
     * clicks, the timer and permission handling.
     */
    private CallFragmentListener callbacks;

    /**
     * Stores the host callbacks and hands back this fragment's result listener, so the host can
     * push verification outcomes into it; it must be called before the view is created.
     */
    public VerificationActivity.CallVerificationListener setListener(CallFragmentListener callbacks) {
        this.callbacks = callbacks;
        return resultListener;
    }

    /**
     * Receives verification results from the host. Each handler writes to views or callbacks
     * filled in during view setup, so results should arrive only after onViewCreated.
     */
    private class CallVerificationListenerImpl implements VerificationActivity.CallVerificationListener{

        @Override
        public void onVerified() {
            // Stopping the countdown here keeps onFinish from later moving an already verified
            // user to OTP.
            if(countdownTimer != null) {
                countdownTimer.cancel();
            }
            statusText.setText(R.string.ver_success);
            statusText.setVisibility(View.VISIBLE);
            resendContainer.setVisibility(View.GONE);
        }

        @Override
        public void onFailed(BaseResponse loginStatus) {
            // A failure and an error both end the flow through onRequestOtp.
            callbacks.onRequestOtp();
        }

        @Override
        public void onError(BaseResponse response) {
            callbacks.onRequestOtp();
        }

        @Override
        public void onPrompt() {
            statusText.setText(R.string.ver_dialing_message);
            statusText.setVisibility(View.VISIBLE);
            resendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from the delayed post in onViewCreated; if the fragment has left the screen by then,
     * the request is dropped. Request code 1111 is matched in onRequestPermissionsResult.
     */
    private void requestPermissionsIfVisible() {
        if(getActivity() != null && isVisible()) {
            requestPermissions(pendingPermissions, 1111);
        }
    }

    private void onRetryClicked(View view) {
        verificationStateModel.trackUseOtp();
        callbacks.onRequestOtp();
    }

    private void onCallClicked(View view) {
        verificationStateModel.trackChangeNumber();
        callbacks.onChangeNumber();
    }
    private VerificationActivity.CallVerificationListener resultListener = new CallVerificationListenerImpl();

    /**
     * Rebuilds pendingPermissions from REQUIRED_PERMISSIONS, keeping their order. For example,
     * with only READ_PHONE_STATE granted it becomes [READ_CALL_LOG, CALL_PHONE].
     */
    private void filterMissingPermissions() {
        List<String> pendingList = new ArrayList<>();
        for(String per : REQUIRED_PERMISSIONS) {
            if(!PermissionChecker.hasPermission(getActivity(), per)) {
                pendingList.add(per);
            }
        }
        pendingPermissions = new String[pendingList.size()];
        for(int i = 0; i< pendingList.size(); i++) {
            pendingPermissions[i] = pendingList.get(i);
        }
    }

    /**
     * Binds the views and puts the screen in its waiting state: spinner hidden, status hidden,
     * resend row shown, and dialing text with three dots. Resend switches to OTP and the call
     * button switches to changing the number.
     */
    private void setupViews(View parent) {
        loadingText = parent.findViewById(R.id.loading_msg);
        resendContainer = parent.findViewById(R.id.resend_container);
        statusText = parent.findViewById(R.id.succes_msg);
        spinnerView = parent.findViewById(R.id.loading);
        subtitleText = parent.findViewById(R.id.msg);

        spinnerView.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.GONE);
        resendContainer.setVisibility(View.VISIBLE);
        loadingText.setText(HtmlCompat.fromHtml(getString(R.string.ver_dialing_call, callbacks.getPhoneNumber(), "..."), HtmlCompat.FROM_HTML_MODE_COMPACT));
        subtitleText.setText(HtmlCompat.fromHtml(getString(R.string.ver_dialing_msg), HtmlCompat.FROM_HTML_MODE_COMPACT));
        parent.findViewById(R.id.resend_btn).setOnClickListener(this::onRetryClicked);
        parent.findViewById(R.id.call_btn).setOnClickListener(this::onCallClicked);
    }

    /**
     * Casts the host to AppCompatActivity, so the fragment works only inside such an activity; the
     * up arrow it enables is handled in onOptionsItemSelected.
     */
    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // analyticsViewModel is created here, before the view, while verificationStateModel waits
        // for onViewCreated; both are scoped to this fragment.
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_call_verification, container, false);
        setupToolbar(parentView);
        setHasOptionsMenu(true);
        return parentView;
    }

    /**
     * Cancel followed by start restarts the 15-second window from zero. dotCount is not reset, so
     * the dot animation resumes from its current phase.
     */
    private void restartCountdown() {
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops ticks from writing to a destroyed view and keeps onFinish from calling
        // the host after the view is gone.
        if(countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For each requested permission, an analytics event records 1 if it is now held and 0 if
        // not. The flow then goes to the call when all are held, or straight to OTP otherwise.
        if(requestCode == 1111) {
            for(String permission : pendingPermissions) {
                analyticsViewModel.logEventWithValue("Login", permission, "", PermissionChecker.hasPermission(getActivity(), permission) ? 1 : 0);
            }
            if(PermissionChecker.hasPermissions(getActivity(),pendingPermissions)) {
                verificationStateModel.trackVerificationInitiated("Granted");
                callbacks.onRequestCall();
                restartCountdown();
            } else {
                verificationStateModel.trackVerificationInitiated("Rejected");
                callbacks.onRequestOtp();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before setupViews and the permission check because both branches below record
        // through it.
        verificationStateModel = new ViewModelProvider(this).get(ChangeNumberViewModel.class);

        setupViews(view);
        filterMissingPermissions();
        // When nothing is missing the call starts at once; otherwise the permission prompt is
        // posted one second later on the main looper.
        if(!PermissionChecker.hasPermissions(getActivity(), pendingPermissions)) {
            new Handler().postDelayed(() -> {
                requestPermissionsIfVisible();
            }, 1000);
        } else {
            verificationStateModel.trackVerificationInitiated("Granted");
            callbacks.onRequestCall();
            restartCountdown();
        }
    }

    int dotCount = 0;
    /**
     * 15000 ms in 500 ms steps gives about 30 ticks. dotCount mod 3 cycles 1, 2, 0, showing one,
     * two and three dots: ticks 1, 2 and 3 give '.', '..' and '...', and tick 4 gives '.' again.
     */
    private CountDownTimer countdownTimer = new CountDownTimer(15000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            dotCount++;
            if (dotCount % 3 == 1) {
                loadingText.setText(HtmlCompat.fromHtml(getString(R.string.ver_dialing_call, callbacks.getPhoneNumber(), "."), HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else if (dotCount % 3 == 2) {
                loadingText.setText(HtmlCompat.fromHtml(getString(R.string.ver_dialing_call, callbacks.getPhoneNumber(), ".."), HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                loadingText.setText(HtmlCompat.fromHtml(getString(R.string.ver_dialing_call, callbacks.getPhoneNumber(), "..."), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }

        @Override
        public void onFinish() {
            // Reached when 15 seconds pass without onVerified cancelling the timer, and the user
            // is moved to OTP.
            callbacks.onRequestOtp();
        }
    };

    /**
     * Implemented by the host, which supplies the number being verified and handles a change of
     * number, the call request (once permissions are granted) and the switch to OTP (timeout,
     * retry or rejected permissions).
     */
    public interface CallFragmentListener {
        String getPhoneNumber();
        void onChangeNumber();
        void onRequestCall();
        void onRequestOtp();
    }
}
