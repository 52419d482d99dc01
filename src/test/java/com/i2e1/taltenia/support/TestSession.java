package com.i2e1.taltenia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.i2e1.taltenia.activities.DeviceLocale;
import com.taltenia.application.AppController;

import org.junit.Assert;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import account.BaseResponse;
import account.NameResponse;
import account.ProfileResponse;
import account.ResponseParser;
import api.ApiCallback;
import api.request.SignInRequest;
import api.request.VerifyUserRequest;
import stubs.server.StubServer;

/**
 * Test support: waits for the app's asynchronous work, and signs a number in through the app's own
 * sign-in requests against the backend stand-in (the same three calls VerificationActivity makes),
 * storing the session the way VerificationActivity does.
 */
public final class TestSession {

    private TestSession() {
    }

    public static StubServer server() {
        return StubServer.shared();
    }

    /** Runs the main looper (and gives background threads time) until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The raw answer of one ApiRequests call, waited for. */
    public static String call(java.util.function.Consumer<ApiCallback.ResultListener> request) {
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept(new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String result) {
                answer.set(result);
            }

            @Override
            public void onError(BaseResponse error) {
                answer.set("error:" + error.status + ":" + error.message);
            }
        });
        until(() -> answer.get() != null);
        return answer.get();
    }

    /** Signs the number in with the OTP the stand-in issued; afterwards the app holds a session. */
    public static void signIn(String mobile) {
        ProfileResponse first = (ProfileResponse) ResponseParser.parse("RequestOtpParam", call(l ->
                AppController.getSettingsStore().requestOtp(new SignInRequest(mobile, "91", "", 0), l)));
        assertEquals("OTP_VERIFICATION_REQUIRED", first.message);
        String otp = server().lastOtp(mobile);
        assertNotNull(otp);

        NameResponse verified = (NameResponse) ResponseParser.parse("SubmitOtpParam", call(l ->
                AppController.getSettingsStore().submitOtp(new VerifyUserRequest(mobile, "91", otp), l)));
        assertEquals(0, verified.status);

        ProfileResponse signedIn = (ProfileResponse) ResponseParser.parse("RequestOtpParam", call(l ->
                AppController.getSettingsStore().requestOtp(new SignInRequest(mobile, "91", verified.title, 0), l)));
        assertEquals("USER_VERIFIED", signedIn.message);

        DeviceLocale.setMobileNumber(mobile);
        DeviceLocale.setCountryCode("91");
        DeviceLocale.setLoggedIn(true);
        if (signedIn.address != null && !signedIn.address.isEmpty()) {
            DeviceLocale.setAddress(signedIn.address);
        }
        assertTrue(AppController.getLocationProvider().isPhoneVerified());
    }
}
