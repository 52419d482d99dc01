// Stand-in for the Sinch Verification SDK's Verification: one verification of a phone number.
package com.sinch.verification;

/** Started with initiate(); the outcome goes to its VerificationListener. */
public interface Verification {

    void initiate();
}
