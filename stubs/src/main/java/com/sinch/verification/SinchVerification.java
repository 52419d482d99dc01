// Stand-in for the Sinch Verification SDK's entry point. There is no flash-call service here: a
// verification's initiate() reports the initiation as failed, so the app falls back to OTP.
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;

/** Creates the config builder and flash-call verifications. */
public final class SinchVerification {

    private SinchVerification() {
    }

    public static ConfigBuilder config() {
        return new ConfigBuilder();
    }

    /**
     * A flash-call verification of phoneNumber (E.164). Its outcome goes to listener on the main
     * looper.
     */
    public static Verification createFlashCallVerification(Config config, String phoneNumber, String custom,
                                                           VerificationListener listener, boolean honoursEarlyReject) {
        // This stub ignores config, custom and honoursEarlyReject; the Sinch SDK passes them on to
        // its verification service.
        return new FlashCallVerification(phoneNumber, listener);
    }

    /** A flash call that cannot be placed: no Sinch service is reachable from this build. */
    private static final class FlashCallVerification implements Verification {
        private final String phoneNumber;
        private final VerificationListener listener;

        FlashCallVerification(String phoneNumber, VerificationListener listener) {
            this.phoneNumber = phoneNumber;
            this.listener = listener;
        }

        @Override
        public void initiate() {
            final Exception failure = new Exception("Flash-call verification of " + phoneNumber
                    + " could not be initiated: no Sinch verification service is available");
            // Only onInitiationFailed is ever called here, so onInitiated, onVerified and the
            // other callbacks never fire.
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitiationFailed(failure));
        }
    }
}
