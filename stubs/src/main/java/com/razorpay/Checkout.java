// Stand-in for the Razorpay Checkout SDK. There is no payment gateway here: open() takes no payment
// and reports the checkout as cancelled (unpaid) to the activity. Only a test may set another result.
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Opens a checkout for the options the app passes. The result goes to the activity, which must
 * implement PaymentResultWithDataListener, on the main looper after open() has returned.
 */
public class Checkout {

    /** Error code reported when the checkout ends without a payment. */
    public static final int PAYMENT_CANCELED = 0;

    /** The result the next open() reports instead of cancellation; set by tests only. */
    private static Result nextResult;

    private final String keyId;
    private final int image;

    private Checkout(Builder builder) {
        this.keyId = builder.keyId;
        this.image = builder.image;
    }

    /** Warms up the checkout. There is nothing to fetch here. */
    public static void preload(Context context) {
    }

    /**
     * Starts the checkout. Without a gateway it ends unpaid: onPaymentError(PAYMENT_CANCELED,
     * ..., data {}) unless a test set the next result.
     */
    public void open(final Activity activity, JSONObject options) {
        // The options are never read, and keyId and image go unused; Razorpay's SDK opens its
        // checkout screen with them.
        if (!(activity instanceof PaymentResultWithDataListener)) {
            throw new IllegalArgumentException("The activity must implement PaymentResultWithDataListener");
        }
        final PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        final Result result;
        synchronized (Checkout.class) {
            result = nextResult;
            nextResult = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result != null && result.paymentId != null) {
                listener.onPaymentSuccess(result.paymentId, new PaymentData(result.data));
            } else if (result != null) {
                listener.onPaymentError(result.errorCode, result.description, new PaymentData(result.data));
            } else {
                listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled", new PaymentData(new JSONObject()));
            }
        });
    }

    /**
     * For tests only: the next open() reports onPaymentSuccess(paymentId, data) when paymentId is
     * not null, otherwise onPaymentError(errorCode, description, data). It is used once.
     */
    public static synchronized void setNextResultForTest(String paymentId, int errorCode, String description, JSONObject data) {
        nextResult = new Result(paymentId, errorCode, description, data != null ? data : new JSONObject());
    }

    private static final class Result {
        final String paymentId;
        final int errorCode;
        final String description;
        final JSONObject data;

        Result(String paymentId, int errorCode, String description, JSONObject data) {
            this.paymentId = paymentId;
            this.errorCode = errorCode;
            this.description = description;
            this.data = data;
        }
    }

    /** Builds a Checkout for a key id and the logo shown on the checkout screen. */
    public static class Builder {
        private String keyId;
        private int image;

        public Builder setKeyId(String keyId) {
            this.keyId = keyId;
            return this;
        }

        public Builder setImage(int image) {
            this.image = image;
            return this;
        }

        public Checkout build() {
            return new Checkout(this);
        }
    }
}
