// Stand-in for the Sinch Verification SDK's VerificationListener: the five outcomes of a verification.
package com.sinch.verification;

/** Callbacks of a verification, on the main thread. */
public interface VerificationListener {

    void onInitiated(InitiationResult result);

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);

    void onVerificationFallback();
}
