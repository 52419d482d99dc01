// Stand-in for the Razorpay SDK's PaymentData: the data that comes with a checkout result.
package com.razorpay;

import org.json.JSONObject;

/** The data of one checkout result (empty for a cancelled checkout). */
public class PaymentData {

    private final JSONObject data;

    PaymentData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
