/*
 * Runs phone-number verification for a ten-digit mobile number, starting with a call-based flow
 * that can switch to an SMS one-time code. onCreate checks and formats the number, registers an
 * SMS Retriever receiver and shows CallVerificationFragment. From there, fragment listeners and
 * Sinch flash-call callbacks drive server requests through AppController's API client. Each reply
 * is parsed by ResponseParser and routed by status and message into one of four outcomes: the next
 * request, a callback to the visible fragment, a cancelled result, or completeVerification, which
 * stores the profile and restarts at SplashActivityNew. Flags set in onStart, onStop, onDestroy
 * and completeVerification stop late callbacks from acting twice or after teardown.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.events.TimerStub;
import com.taltenia.fragments.CallVerificationFragment;
import com.taltenia.fragments.OtpVerificationFragment;
import com.i2e1.taltenia.receivers.SMSReceiver;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.VerificationCallbackAdapter;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.i2e1.taltenia.viewmodel.VerificationViewModel;
import com.sinch.verification.Config;
import com.sinch.verification.ConfigBuilder;
import com.sinch.verification.InitiationResult;
import com.sinch.verification.PhoneNumberUtils;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import api.ApiCallback;
import api.request.ResendOtpRequest;
import api.request.SignInRequest;
import api.request.VerifyCallRequest;
import api.request.VerifyUserRequest;
import account.BaseResponse;
import account.NameResponse;
import account.ProfileResponse;
import account.ResponseParser;
import account.UrlResponse;
import app.file.PermissionChecker;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * When verification does not complete, the activity finishes with RESULT_CANCELED plus
 * EXTRA_CHANGE_NUMBER or EXTRA_ERROR_OCCURRED. On success it returns no result and instead starts
 * SplashActivityNew in a cleared task.
 */
public class VerificationActivity extends BaseActivity {

    /**
     * Country code passed into every request built here; the E.164 string built in onCreate uses
     * the literal "+91" prefix rather than this field.
     */
    private String countryCode = "91";

    private String mobileNumber;
    /**
     * Both flags are cleared only in onDestroy; verifyCall and submitOtpForNewMobile return at
     * once when theirs is false, so callbacks arriving after teardown start no new server calls.
     */
    private boolean verifyEnabled = true;
    private boolean submitEnabled = true;
    /**
     * Set by the first onRequestOtp and never reset here, so the switch to the OTP screen is
     * requested at most once, even when several Sinch callbacks or server replies ask for it.
     */
    private boolean callTriggered = false;

    /**
     * Callbacks into the attached fragments, captured in onAttachFragment; they stay null until
     * the matching fragment attaches, hence the null check before each use.
     */
    private CallVerificationListener callListener;
    private OtpListener otpListener;
    private SMSReceiver smsReceiver;
    private SmsRetrieverClient smsRetrieverClient;
    private Verification verificationRequest;
    /**
     * E.164 form of the number, used as the Sinch flash-call target and inside its custom JSON
     * payload.
     */
    private String formattedMobile;

    private VerificationViewModel viewModel;
    /**
     * True between onStart and onStop; requestWithOtpTrigger shows the OTP fragment only while
     * this is set.
     */
    private boolean started;

    /**
     * Events the activity pushes to CallVerificationFragment as the call flow progresses; the
     * fragment hands back its implementation from setListener.
     */
    public interface CallVerificationListener {
        void onVerified();

        void onFailed(BaseResponse response);

        void onError(BaseResponse response);

        void onPrompt();
    }

    /**
     * Events pushed to OtpVerificationFragment for submit, resend and auto-read results of the SMS
     * code flow.
     */
    public interface OtpListener {
        void onOtpVerified();

        void onOtpFailed(BaseResponse response);

        void onOtpError(BaseResponse response);

        void onOtpSent();

        void onOtpResendFailed(BaseResponse response);

        void onOtpResent();

        void onSmsCodeReceived(String result);
    }

    /**
     * Receives user actions from CallVerificationFragment; onRequestOtp is also called directly by
     * requestWithCallTrigger and by the Sinch fallback callbacks.
     */
    CallVerificationFragment.CallFragmentListener callFragmentListener = new CallVerificationFragment.CallFragmentListener() {
        @Override
        public void onChangeNumber() {
            cancelForChangeNumber();
        }

        @Override
        public String getPhoneNumber() {
            return mobileNumber;
        }

        // Synchronized together with callTriggered, so concurrent triggers from a server reply and
        // Sinch callbacks produce a single OTP request, one that opens the OTP fragment.
        @Override
        public synchronized void onRequestOtp() {
            if (callTriggered)
                return;

            callTriggered = true;
            requestWithOtpTrigger(mobileNumber, "", true);
        }

        @Override
        public void onRequestCall() {
            requestWithCallTrigger(mobileNumber, "");
        }
    };

    /**
     * Receives user actions from OtpVerificationFragment; resend and submit always use the number
     * from the launching intent and the fixed country code.
     */
    OtpVerificationFragment.OtpListener otpFragmentListener = new OtpVerificationFragment.OtpListener() {
        @Override
        public void onNumberEdited() {
            cancelForChangeNumber();
        }

        @Override
        public String getPhoneNumber() {
            return mobileNumber;
        }

        @Override
        public void onResendRequested() {
            resendOtpForNewMobile(mobileNumber, countryCode);
        }

        @Override
        public void onSubmitOtp(String otp) {
            submitOtpForNewMobile(mobileNumber, countryCode, otp);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131558567);

        viewModel = new ViewModelProvider(this).get(VerificationViewModel.class);

        // The number comes only from the launching intent; if it is missing or not ten digits, a
        // toast is shown and the activity finishes before any receiver or fragment is set up.
        mobileNumber = getIntent().getStringExtra("EXTRA_MOBILE_NUMBER");

        if (!AppUtils.isTenDigits(mobileNumber)) {
            AppUtils.showToast(this, getString(2131953132));
            finish();
            return;
        }

        // Example: a ten-digit number N is passed as "+91N" for E.164 formatting; if the formatter
        // returns an empty string, that same concatenation is used directly.
        formattedMobile = PhoneNumberUtils.formatNumberToE164("+91" + mobileNumber, PhoneNumberUtils.getDefaultCountryIso(this));
        if (TextUtils.isEmpty(formattedMobile)) {
            formattedMobile = "+91" + mobileNumber;
        }

        // Tracks the onboarding start once per valid launch, before any verification request is
        // sent.
        viewModel.trackStart("AppOnBoarding");
        // Registered before any OTP request so that an SMS caught by the retriever reaches
        // smsListener; it is unregistered in onDestroy.
        registerSmsReceiver();

        // The call flow is always the first screen; the OTP fragment later replaces it in the same
        // container.
        Fragment fragment = new CallVerificationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    /**
     * Keeps the listener object each fragment returns from setListener, so a fragment is wired up
     * whenever it attaches, including after recreation or replacement.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        if (fragment instanceof CallVerificationFragment) {
            callListener = ((CallVerificationFragment) fragment).setListener(callFragmentListener);
        } else if (fragment instanceof OtpVerificationFragment) {
            otpListener = ((OtpVerificationFragment) fragment).setListener(otpFragmentListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Calls super for its side effects but always reports the item as not handled.
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity with the change-number result instead of popping fragments.
        cancelForChangeNumber();
    }

    private void reportCallError(BaseResponse response) {
        if (callListener != null)
            callListener.onError(response);
    }

    private void reportCallPrompt() {
        if (callListener != null)
            callListener.onPrompt();
    }

    private void handleCallRegistrationError(BaseResponse response) {
        // Records the failure along with whether READ_CALL_LOG is granted, then tells the call
        // fragment; handleOtpRegistrationError does the same for the OTP fragment.
        viewModel.trackFailure(PermissionChecker.hasPermission(this, Manifest.permission.READ_CALL_LOG));

        Logger.logFatal("Registration failed : " + response);
        if (callListener != null)
            callListener.onFailed(response);
    }

    private void handleOtpRegistrationError(BaseResponse response) {
        viewModel.trackFailure(PermissionChecker.hasPermission(this, Manifest.permission.READ_CALL_LOG));

        Logger.logFatal("Registration failed : " + response);
        if (otpListener != null)
            otpListener.onOtpFailed(response);
    }

    /**
     * Guards completeVerification so that a success reported by both the call and OTP flows logs
     * in only once.
     */
    private boolean finished = false;

    /**
     * Synchronized with finished: the first caller stores the profile and moves on, and any later
     * caller returns without doing anything.
     */
    private synchronized void completeVerification(String number, ProfileResponse profileResponse, String verificationType) {
        if (finished)
            return;
        finished = true;

        // Both flows can have requests in flight at once; cancelling them keeps late replies from
        // acting on a finishing activity.
        AppController.getApiClient().cancelAllRequests();
        Analytics.getInstance(AppController.getInstance()).trackUserLogin();

        DeviceLocale.setMobileNumber(number);
        DeviceLocale.setCountryCode(countryCode);
        DeviceLocale.setLoggedIn(true);

        // Profile fields are written only when non-empty, so missing values do not overwrite what
        // DeviceLocale already holds; the pre-verified flag is always written.
        if (!TextUtils.isEmpty(profileResponse.nasId))
            DeviceLocale.setNasId(profileResponse.nasId);
        if (!TextUtils.isEmpty(profileResponse.appId))
            DeviceLocale.setAppId(profileResponse.appId);
        if (!TextUtils.isEmpty(profileResponse.userName)) {
            DeviceLocale.setUserName(profileResponse.userName);
            DeviceLocale.setProfileLastUpdatedName(profileResponse.userName);
        }
        if (!TextUtils.isEmpty(profileResponse.email))
            DeviceLocale.setEmail(profileResponse.email);
        DeviceLocale.setPreVerified(profileResponse.isSalesPerson);

        AppUtils.setCrashlyticsKeys();
        // Posts a TimerStub event on the default EventBus for any subscriber listening for login.
        EventBus.getDefault().post(new TimerStub());

        viewModel.trackSuccess(PermissionChecker.hasPermission(this, Manifest.permission.READ_CALL_LOG), verificationType);

        // Sends the stored FCM id, if one exists, now that the user is logged in.
        if (DeviceLocale.getFcmId() != null) {
            WebRequestUtils.updateFcmId(this, DeviceLocale.getFcmId());
        }

        // Keyboard handling is wrapped so any exception is ignored and the navigation below still
        // runs; "otpFragment" is the tag requestWithOtpTrigger uses when it shows the OTP screen.
        try {
            if (getCurrentFocus() != null)
                AppUtils.hideKeyboard(this, getCurrentFocus());
            else
                AppUtils.toggleKeyboard(this);

            Fragment otpFragment = getSupportFragmentManager().findFragmentByTag("otpFragment");
            if (otpFragment != null && otpFragment instanceof OtpVerificationFragment) {
                ((OtpVerificationFragment) otpFragment).hideKeyboard();
            }
        } catch (Exception e) {
        }

        // Clearing the task means back cannot return to this screen; transitions are zeroed for
        // both the start and the finish.
        Intent intent = new Intent(this, SplashActivityNew.class);
        intent.putExtra("EXTRA_UI_TYPE", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Counts as success only when the reply has status 0 and message OTP_VERIFICATION_REQUIRED;
     * any other reply or a network error goes to onOtpResendFailed.
     */
    private void resendOtpForNewMobile(final String number, String countryCode) {

        Logger.logFatal("resendOtpForNewMobile : " + DeviceLocale.getSessionInfo());
        ResendOtpRequest request = new ResendOtpRequest(number, countryCode);
        Logger.logFatal("resendOtpForNewMobile : " + request);

        AppController.getApiClient().resendOtp(request, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String result) {
                // The isFinishing checks in these callbacks drop replies that arrive after the
                // activity began closing.
                if (isFinishing())
                    return;

                Logger.logFatal("resendOtpForNewMobile : " + result);
                BaseResponse response = ResponseParser.parse("ResendOtpParam", result);
                if (response.status == 0 && "OTP_VERIFICATION_REQUIRED".equals(response.message)) {
                    // A new retriever session is started so that the resent SMS can be delivered
                    // to SMSReceiver.
                    startSmsRetriever();
                    if (otpListener != null) {
                        otpListener.onOtpResent();
                    }
                } else {
                    notifyOtpResendError(response);
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                notifyOtpResendError(error);
            }
        });
    }

    /**
     * Listens for SmsRetriever.SMS_RETRIEVED_ACTION broadcasts; codes extracted by SMSReceiver go
     * to smsListener.
     */
    private void registerSmsReceiver() {
        smsReceiver = new SMSReceiver();
        smsReceiver.setOtpListener(smsListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter);
    }

    /**
     * Final step of the call flow: verificationCode is the password returned by verifyCall, and
     * type 1 matches requestWithCallTrigger. Only status 0 with USER_VERIFIED completes; any other
     * reply or error is reported as a call failure.
     */
    private void signInWithCall(final String mobile, final String countryCode, String verificationCode) {
        final SignInRequest signInRequest = new SignInRequest(mobile, countryCode, verificationCode,
                1);

        Logger.log("fatal", "signIn : " + signInRequest);
        AppController.getApiClient().requestOtp(signInRequest, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String result) {
                Logger.log("fatal", "signIn : " + result);
                BaseResponse response = ResponseParser.parse("RequestOtpParam", result);
                if (VerificationActivity.this == null || isFinishing())
                    return;

                if (response.status == 0) {
                    // Relies on ResponseParser returning a ProfileResponse for "RequestOtpParam"
                    // whenever status is 0.
                    ProfileResponse profileResponse = (ProfileResponse) response;
                    if ("USER_VERIFIED".equals(profileResponse.message)) {
                        if (callListener != null)
                            callListener.onVerified();
                        completeVerification(mobile, profileResponse, "call");
                    } else {
                        handleCallRegistrationError(response);
                    }
                } else {
                    handleCallRegistrationError(response);
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                Logger.log("fatal", "signIn : " + error.toString());
                handleCallRegistrationError(error);
            }

        });
    }

    /**
     * Final step of the OTP flow, mirroring signInWithCall but with type 0 and the password from
     * submitOtpForNewMobile; success is recorded with verification type "otp".
     */
    private void signInWithOtp(final String mobile, final String countryCode, String verificationCode) {
        final SignInRequest signInRequest = new SignInRequest(mobile, countryCode, verificationCode,
                0);

        Logger.logFatal("signInForSMS : " + signInRequest);
        AppController.getApiClient().requestOtp(signInRequest, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String result) {
                Logger.logFatal("signInForSMS : " + result);
                BaseResponse response = ResponseParser.parse("RequestOtpParam", result);
                if (VerificationActivity.this == null || isFinishing())
                    return;

                if (response.status == 0) {
                    ProfileResponse profileResponse = (ProfileResponse) response;
                    if ("USER_VERIFIED".equals(profileResponse.message)) {
                        if (otpListener != null)
                            otpListener.onOtpVerified();
                        completeVerification(mobile, profileResponse, "otp");
                    } else {
                        handleOtpRegistrationError(response);
                    }
                } else {
                    handleOtpRegistrationError(response);
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                Logger.logFatal("requestOtp : " + error.toString());
                handleOtpRegistrationError(error);
            }

        });
    }

    /**
     * Starts a Play services SMS Retriever session; both result listeners are empty, so a failed
     * start is not reported and the code must then arrive through onSubmitOtp.
     */
    private void startSmsRetriever() {

        smsRetrieverClient = SmsRetriever.getClient(this);

        Task<Void> task = smsRetrieverClient.startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    // Starts the Sinch verification for the formatted number
    public void startSinchVerification() {
        // Builds a Sinch flash-call verification for formattedMobile, carrying a JSON custom
        // payload of mobile, app id and an empty mac; results arrive in sinchListener.
        ConfigBuilder configBuilder = SinchVerification.config();
        configBuilder.applicationKey("YOUR_SINCH_APPLICATION_KEY");
        configBuilder.appHash("enter-app-hash");
        configBuilder.context(getApplicationContext());

        Config config = configBuilder.build();
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", formattedMobile);
            json.put("appId", DeviceLocale.getAppId());
            json.put("mac", "");
        } catch (Exception e) {
        }

        verificationRequest =
                SinchVerification.createFlashCallVerification(config,
                        formattedMobile,
                        json.toString(),
                        sinchListener,
                        true);
        verificationRequest.initiate();
    }

    public void cancelForChangeNumber() {
        // RESULT_CANCELED with EXTRA_CHANGE_NUMBER lets the caller tell that the user wants to
        // edit the number; cancelWithError instead sets EXTRA_ERROR_OCCURRED for server or network
        // failures.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_CHANGE_NUMBER", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void cancelWithError() {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ERROR_OCCURRED", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Both notify helpers skip the callback when no OTP fragment has attached.
     */
    void notifyOtpResendError(BaseResponse error) {
        if (otpListener != null)
            otpListener.onOtpResendFailed(error);
    }

    void notifyOtpRegistrationError(BaseResponse error) {
        if (otpListener != null)
            otpListener.onOtpError(error);
    }

    /**
     * A code read from SMS is shown through onSmsCodeReceived and submitted at once without user
     * input; a timeout does nothing.
     */
    SMSReceiver.OtpListener smsListener = new SMSReceiver.OtpListener() {

        @Override
        public void onOtpReceived(String otp) {
            if (otpListener != null)
                otpListener.onSmsCodeReceived(otp);

            submitOtpForNewMobile(mobileNumber, countryCode, otp);
        }

        @Override
        public void onTimeout() {
        }
    };

    /**
     * Entry point of the call flow, sending type 1 and branching on the server message.
     * OTP_VERIFICATION_REQUIRED switches to the OTP screen, and VERIFICATION_REQUIRED starts a
     * Sinch flash call while also requesting an OTP. USER_VERIFIED logs in straight away, and
     * anything else cancels with an error.
     */
    public synchronized void requestWithCallTrigger(final String mobile, String verificationCode) {

        Logger.logFatal("requestWithCallTrigger : " + DeviceLocale.getSessionInfo());
        SignInRequest request = new SignInRequest(mobile, countryCode, verificationCode,
                1);

        Logger.logFatal("requestWithCallTrigger : " + request);
        AppController.getApiClient().requestOtp(request, new ApiCallback.ResultListener() {

            @Override
            public void onSuccess(String result) {
                if (isFinishing())
                    return;

                Logger.logFatal("requestWithCallTrigger : " + result);
                BaseResponse response = ResponseParser.parse("RequestOtpParam", result);
                if (response.status == 0) {
                    ProfileResponse profileResponse = (ProfileResponse) response;
                    if ("OTP_VERIFICATION_REQUIRED".equals(profileResponse.message)) {
                        callFragmentListener.onRequestOtp();
                    } else if ("VERIFICATION_REQUIRED".equals(profileResponse.message)) {
                        startSinchVerification();
                        // openOtpFragment is false here, so the SMS code is requested and the
                        // retriever started while the call screen stays visible; callTriggered is
                        // not set, so a later Sinch fallback can still open the OTP screen.
                        requestWithOtpTrigger(mobile, verificationCode, false);
                    } else if ("USER_VERIFIED".equals(profileResponse.message)) {
                        completeVerification(mobile, profileResponse, "call");
                    } else {
                        cancelWithError();
                    }
                } else {
                    cancelWithError();
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                cancelWithError();
            }
        });
    }

    /**
     * Requests an SMS code with type 0. On OTP_VERIFICATION_REQUIRED it starts the retriever and,
     * when asked and the activity is started, replaces the call screen with the OTP fragment
     * tagged "otpFragment".
     */
    public synchronized void requestWithOtpTrigger(final String mobile, String verificationCode, final boolean openOtpFragment) {
        Logger.logFatal("requestWithOTPTrigger : " + DeviceLocale.getSessionInfo());
        SignInRequest request = new SignInRequest(mobile, countryCode, verificationCode,
                0);

        Logger.logFatal("requestWithOTPTrigger : " + request);
        AppController.getApiClient().requestOtp(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                if (isFinishing())
                    return;

                Logger.logFatal("requestWithOTPTrigger : " + result);
                BaseResponse response = ResponseParser.parse("RequestOtpParam", result);
                if (response.status == 0) {
                    ProfileResponse profileResponse = (ProfileResponse) response;
                    if ("OTP_VERIFICATION_REQUIRED".equals(profileResponse.message)) {
                        startSmsRetriever();
                        // The swap is skipped while the activity is stopped;
                        // commitAllowingStateLoss lets the commit go through even if instance
                        // state was already saved.
                        if (openOtpFragment && VerificationActivity.this != null && VerificationActivity.this.started) {
                            Fragment fragment = new OtpVerificationFragment();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, fragment, "otpFragment");
                            transaction.commitAllowingStateLoss();
                        }
                    } else if ("USER_VERIFIED".equals(profileResponse.message)) {
                        completeVerification(mobile, profileResponse, "otp");
                    } else {
                        cancelWithError();
                    }
                } else {
                    cancelWithError();
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                cancelWithError();
            }
        });
    }

    /**
     * Runs after Sinch reports the flash call initiated. On status 0, the password in the reply is
     * passed to signInWithCall; otherwise the call fragment gets onError. It does nothing once
     * onDestroy has run.
     */
    private void verifyCall(String mobileNumber, String countryCode, String verificationCode) {
        if (!verifyEnabled)
            return;
        VerifyCallRequest request = new VerifyCallRequest(mobileNumber, countryCode, verificationCode);
        AppController.getApiClient().verifyCall(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                if (VerificationActivity.this == null || isFinishing())
                    return;

                Logger.log("fatal", "verifyCall : " + result);
                BaseResponse response = ResponseParser.parse("VerifyCallParam", result);
                if (response.status == 0) {
                    UrlResponse urlResponse = (UrlResponse) response;
                    reportCallPrompt();
                    signInWithCall(VerificationActivity.this.mobileNumber, countryCode, urlResponse.password);
                } else {
                    reportCallError(response);
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                Logger.log("fatal", "verifyCall : " + error.toString());
                reportCallError(error);
            }
        });
    }

    /**
     * Submits a code typed by the user or read from SMS. On status 0, the fragment is told through
     * onOtpSent and the returned password completes sign-in through signInWithOtp; otherwise
     * onOtpError is raised. It is ignored after onDestroy.
     */
    private synchronized void submitOtpForNewMobile(final String mobile, final String countryCode, String verificationCode) {
        if (!submitEnabled)
            return;

        Logger.logFatal("submitOtpForNewMobile : " + DeviceLocale.getSessionInfo());
        VerifyUserRequest request = new VerifyUserRequest(mobile, countryCode, verificationCode);
        AppController.getApiClient().submitOtp(request, new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                if (isFinishing())
                    return;

                Logger.logFatal("submitOtpForNewMobile : " + result);
                BaseResponse response = ResponseParser.parse("SubmitOtpParam", result);
                if (response.status == 0) {
                    NameResponse nameResponse = (NameResponse) response;
                    if (otpListener != null)
                        otpListener.onOtpSent();
                    signInWithOtp(mobile, countryCode, nameResponse.password);
                } else {
                    notifyOtpRegistrationError(response);
                }
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing())
                    return;

                notifyOtpRegistrationError(error);
            }
        });

    }

    /**
     * onInitiated continues the call flow through verifyCall. onVerificationStarted,
     * onInitiationFailed and onVerificationFailed each track a failure and fall back to the OTP
     * screen, while onVerified only logs.
     */
    private VerificationListener sinchListener =
            new VerificationCallbackAdapter(new VerificationCallbackAdapter.VerificationListener() {

                @Override
                public void onVerified(InitiationResult result) {
                    Logger.log("fatal", result.toString());
                }

                @Override
                public void onVerificationStarted() {
                    Logger.log("fatal", "onVerificationFallback");
                    viewModel.trackStatus("AppOnBoarding", "failed");
                    callFragmentListener.onRequestOtp();
                }

                @Override
                public void onInitiated() {
                    Logger.log("fatal", "onVerified");

                    viewModel.trackStatus("AppOnBoarding", "verified");
                    verifyCall(mobileNumber, countryCode, "");
                }

                @Override
                public void onInitiationFailed(Exception ex) {
                    Logger.log("fatal", ex.toString());
                    viewModel.trackStatus("AppOnBoarding", "failed");
                    callFragmentListener.onRequestOtp();
                }

                @Override
                public void onVerificationFailed(Exception exception) {
                    Logger.log("fatal", "onVerificationFailed");
                    viewModel.trackStatus("AppOnBoarding", "failed");
                    callFragmentListener.onRequestOtp();
                }

            });

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop so that a late OTP reply does not try to swap fragments once
        // the activity is stopped.
        started = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The flags first block further verify and submit calls; then the receiver is detached
        // from smsListener before unregistering, and any exception from unregistering is ignored.
        verifyEnabled = false;
        submitEnabled = false;
        sinchListener = null;
        if (smsReceiver != null) {
            try {
                smsReceiver.setOtpListener(null);
                unregisterReceiver(smsReceiver);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }
}
