/*
 * Receives SMS Retriever broadcasts and forwards the result to the single registered OtpListener.
 * On success it pulls the first run of four digits from the message text and passes it on; on
 * timeout it calls onTimeout. The listener must be set with setOtpListener before a broadcast
 * arrives, otherwise the result is dropped.
 */
package com.i2e1.taltenia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {
    public interface OtpListener{
        void onOtpReceived(String otp);
        void onTimeout();
    }

    private OtpListener otpListener;

    /**
     * Returns the first four consecutive digits in mes, or an empty string when mes is null or
     * holds none. For example, "Code 123456 expires" yields "1234", since the pattern has no word
     * boundaries.
     */
    public String extractOtp(String mes){
        // OK this block will even see "Your annual weight is 1024 kgs" and put
        // "1024" in OTP.
        String otp = "";
        if(mes != null){
            Pattern p = Pattern.compile("(\\d{4})");
            Matcher m = p.matcher(mes);
            while (m.find()) {
                otp = m.group(0);
                break;
            }
        }
        return otp;
    }

    public void setOtpListener(OtpListener listener){
        this.otpListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null){

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

                if(intent.getExtras() == null){
                    return;
                }
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Status codes other than SUCCESS and TIMEOUT match no case, and nothing is
                // reported to the listener.
                switch(status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:

                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        if(this.otpListener != null)
                            otpListener.onOtpReceived(extractOtp(message));
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        // Waiting for SMS timed out
                        if(this.otpListener != null)
                            otpListener.onTimeout();
                        break;
                }
            }
        }
    }
}
