// Stand-in for Google Play services auth's HintRequest: what the hint picker is asked to offer.
package com.google.android.gms.auth.api.credentials;

/** A request for a phone number hint. */
public final class HintRequest {

    private final boolean phoneNumberIdentifierSupported;

    private HintRequest(Builder builder) {
        this.phoneNumberIdentifierSupported = builder.phoneNumberIdentifierSupported;
    }

    /** Builds a HintRequest. */
    public static final class Builder {
        private boolean phoneNumberIdentifierSupported;

        public Builder setPhoneNumberIdentifierSupported(boolean supported) {
            this.phoneNumberIdentifierSupported = supported;
            return this;
        }

        /**
         * Nothing is checked here; Play services throws IllegalStateException when no identifier
         * type is requested.
         */
        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
