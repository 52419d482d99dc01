/*
 * Handles phone-state broadcasts by turning the textual state extra into a TelephonyManager
 * call-state constant. It then hands that constant, with the incoming number, to AppController to
 * show a call reminder. Broadcasts that carry no extras, no state or no number produce no
 * reminder.
 */
package com.i2e1.taltenia.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.taltenia.application.AppController
import com.i2e1.taltenia.share.Logger

class PhoneCallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PhoneCallReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.log(TAG, "PhoneCallReceiver onReceiver before")
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED == intent.action) {

            if (intent.extras != null) {
                Logger.log(TAG, "PhoneCallReceiver.onReceive READ_PHONE_STATE : " + intent.extras!!.getString(
                    "state"
                )!!)

                val state = intent.extras!!.getString(TelephonyManager.EXTRA_STATE)
                val phoneNumber = intent.extras!!.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)

                // The state and the number must both be non-empty before anything is forwarded.
                // Otherwise the broadcast is dropped silently.
                if (state.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) {
                    return
                }

                // For example, EXTRA_STATE_RINGING maps to CALL_STATE_RINGING. Any unrecognised
                // state string becomes -1 and is still forwarded.
                val callState = when (state) {
                    TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                    TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                    else -> -1
                }
                Logger.log(TAG, "PhoneCallReceiver onReceiver after")
                AppController.getInstance().showCallReminder(context, callState, phoneNumber)
            }
        }
    }
}
