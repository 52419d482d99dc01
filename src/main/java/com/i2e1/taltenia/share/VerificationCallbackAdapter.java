package com.i2e1.taltenia.share;

import com.sinch.verification.c_2;
import com.sinch.verification.h_2;

/**
 * Maps the callbacks a to e of h_2 onto the named methods of VerificationListener, passing each
 * argument through unchanged. The listener must be non-null, since every callback calls it
 * directly.
 */
public class VerificationCallbackAdapter implements h_2 {

    private VerificationListener listener;

    public VerificationCallbackAdapter(VerificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(c_2 verification) {
        listener.onVerified(verification);
    }

    @Override
    public void b(Exception e) {
        listener.onInitiationFailed(e);
    }

    @Override
    public void c() {
        listener.onInitiated();
    }

    @Override
    public void d(Exception e) {
        listener.onVerificationFailed(e);
    }

    @Override
    public void e() {
        listener.onVerificationStarted();
    }

    public interface VerificationListener {

        void onVerified(c_2 verification);

        void onInitiationFailed(Exception e);

        void onInitiated();

        void onVerificationFailed(Exception e);

        void onVerificationStarted();
    }
}
