// Stand-in for the Sinch Verification SDK's InitiationResult: what a successful initiation reports
// (never produced here, since no initiation succeeds).
package com.sinch.verification;

/** The result of an initiated verification; the app only prints it. */
public interface InitiationResult {
}
