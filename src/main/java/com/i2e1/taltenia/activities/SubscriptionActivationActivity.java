/*
 * Hosts a confirm dialog and turns the user's answer into an activity result. Only the positive
 * button yields RESULT_OK; the negative button, the back key or a tap outside the dialog all
 * finish with the cancel result that was set beforehand.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.i2e1.taltenia.R;

/**
 * Shown by AddNewOutletActivity (for a result) when the active listings have reached the plan's
 * limit. The user either goes on to activate a subscription (RESULT_OK; the caller then opens
 * SubscriptionActivity with the "type" it passed) or backs out (RESULT_CANCELED).
 */
public class SubscriptionActivationActivity extends BaseActivity {

    /** The intent extra holding where the request came from. */
    public static final String originExtraKey = "EXTRA_ORIGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.subscription_activation_title)
                .setMessage(R.string.subscription_activation_message)
                .setPositiveButton(R.string.subscription_activation_proceed, (d, which) -> {
                    // setResult has to come before finish, or the caller never sees RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.cancel, (d, which) -> finish())
                .setOnCancelListener(d -> finish())
                .create();
        dialog.show();
    }
}
