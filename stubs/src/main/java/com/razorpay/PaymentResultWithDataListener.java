// Stand-in for the Razorpay SDK's PaymentResultWithDataListener: how a checkout reports its result.
package com.razorpay;

/** Implemented by the activity that opens a checkout. */
public interface PaymentResultWithDataListener {

    void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData);

    void onPaymentError(int code, String description, PaymentData paymentData);
}
