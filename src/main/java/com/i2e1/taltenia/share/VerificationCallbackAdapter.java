package com.i2e1.taltenia.share;

import com.sinch.verification.InitiationResult;

/**
 * Maps the callbacks of the Sinch VerificationListener onto the named methods of VerificationListener, passing each
 * argument through unchanged. The listener must be non-null, since every callback calls it
 * directly.
 */
public class VerificationCallbackAdapter implements com.sinch.verification.VerificationListener {

    private VerificationListener listener;

    public VerificationCallbackAdapter(VerificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInitiated(InitiationResult verification) {
        listener.onVerified(verification);
    }

    @Override
    public void onInitiationFailed(Exception e) {
        listener.onInitiationFailed(e);
    }

    @Override
    public void onVerified() {
        listener.onInitiated();
    }

    @Override
    public void onVerificationFailed(Exception e) {
        listener.onVerificationFailed(e);
    }

    @Override
    public void onVerificationFallback() {
        listener.onVerificationStarted();
    }

    public interface VerificationListener {

        void onVerified(InitiationResult verification);

        void onInitiationFailed(Exception e);

        void onInitiated();

        void onVerificationFailed(Exception e);

        void onVerificationStarted();
    }
}
