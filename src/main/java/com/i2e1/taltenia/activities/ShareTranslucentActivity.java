/*
 * Transparent host that cleans up share parameters from the intent and shows
 * MarkerActionsDialogFragment over an empty window. onCreate fills ShareOptionsViewModel with the
 * origin, parent origin, quick-reply item and selected app, falling back to WhatsApp Business and
 * finishing if that is also empty. It then trims the phone number and SMS numbers, and
 * showShareSheet packs everything into a ChatHeadData for the dialog. The activity finishes when
 * the dialog reports completion, or after sendDismissEvent logs an event for a dismiss tap or back
 * press. The only result set here is RESULT_CANCELED.
 */
package com.i2e1.taltenia.activities;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.callbubbles.calllog.CallItem;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.taltenia.fragments.MarkerActionsDialogFragment;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ShareOptionsViewModel;
import com.i2e1.taltenia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareTranslucentActivity extends BaseActivity {

    private ShareOptionsViewModel shareOptionsViewModel;
    private String phoneNumber;
    /**
     * Holds the numbers from the intent; they are cleaned in place and handed to the dialog as its
     * options.
     */
    private ArrayList<String> smsNumbers;
    private EventLoggerViewModel shareViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarTransparent(true);
        // Set up front so any path that finishes reports a cancelled result.
        setResult(RESULT_CANCELED);

        shareOptionsViewModel = new ViewModelProvider(this).get(ShareOptionsViewModel.class);
        shareViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        // Missing origin and parent origin both default to "ShareOptions".
        shareOptionsViewModel.setOrigin(getIntent().getStringExtra("EXTRA_ORIGIN"));
        if (TextUtils.isEmpty(shareOptionsViewModel.getOrigin())) {
            shareOptionsViewModel.setOrigin("ShareOptions");
        }

        shareOptionsViewModel.setParentOrigin(getIntent().getStringExtra("EXTRA_PARENT_ORIGIN"));
        if (TextUtils.isEmpty(shareOptionsViewModel.getParentOrigin())) {
            shareOptionsViewModel.setParentOrigin("ShareOptions");
        }

        shareOptionsViewModel.setQuickReply((CallItem) getIntent().getParcelableExtra("EXTRA_QUICK_REPLY"));
        phoneNumber = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        smsNumbers = getIntent().getStringArrayListExtra("EXTRA_PHONE_NUMBER_FOR_SMS");
        shareOptionsViewModel.setSelectedApp(getIntent().getStringExtra("EXTRA_SHARE_SELECTED_APP"));
        if (TextUtils.isEmpty(shareOptionsViewModel.getSelectedApp())) {
            shareOptionsViewModel.setSelectedApp(AppUtils.getWhatsAppBusinessPackage(AppController.getInstance()));
        }

        if (TextUtils.isEmpty(shareOptionsViewModel.getSelectedApp())) {
            finish();
            return;
        }

        //Keep digits only and cut to the last 10 digits (11 for toll-free numbers)
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Dots survive this filter along with digits. For example, "+91 98765-43210" becomes
            // "919876543210", which has 12 digits, so its last 10 are kept.
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
            if (phoneNumber.length() > 10) {
                // The prefix is checked on the whole digit string before any cut. For example,
                // "1800 123 4567" becomes "18001234567", and its last 11 digits are the whole
                // number.
                if (phoneNumber.startsWith("1800") || phoneNumber.startsWith("1860")) {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 11).trim();
                } else {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 10).trim();
                }
            }
        }

        //Same formatting for the SMS numbers
        if (smsNumbers != null && !smsNumbers.isEmpty()) {
            // Each entry goes through the same filter and cut and is written back into the same
            // list.
            for (int i = 0; i < smsNumbers.size(); i++) {
                String number = smsNumbers.get(i).replaceAll("[^\\d.]", "");
                if (number.length() > 10) {
                    if (number.startsWith("1800") || number.startsWith("1860")) {
                        number = number.substring(number.length() - 11).trim();
                    } else {
                        number = number.substring(number.length() - 10).trim();
                    }
                }
                smsNumbers.set(i, number);
            }
        }

        // Views are set only after every early finish has been passed.
        setContentView(2131558544);

        showShareSheet();
    }

    private void showShareSheet() {
        findViewById(com.i2e1.taltenia.R.id.dismiss).setOnClickListener(this::onDismissClick);

        ChatHeadData data = new ChatHeadData();
        data.chatHeadName = shareOptionsViewModel.getOrigin();
        data.subtitle = shareOptionsViewModel.getParentOrigin();
        data.settings = shareOptionsViewModel.getQuickReply();
        data.label = phoneNumber;
        data.options = smsNumbers;
        // The sheet can be dismissed unless the selected package starts with "com.whatsapp".
        data.dismissible = !shareOptionsViewModel.getSelectedApp().startsWith("com.whatsapp");

        final MarkerActionsDialogFragment dialog = new MarkerActionsDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("options", data);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
        // The listener is attached after show. When the dialog completes, the callback below
        // finishes this activity.
        dialog.setOnDismissListener(completionCallback);
    }


    private void setStatusBarTransparent(boolean transparent) {
        // The colour change applies only on API 21 and above. Passing false would use the theme's
        // colorPrimaryDark, but here it is only called with true.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(transparent ? Color.TRANSPARENT : ContextCompat.getColor(this, getThemeResourceId(R.attr.colorPrimaryDark)));
        }
    }

    private int getThemeResourceId(int attr) {
        // Resolves a theme attribute to its resource id, returning 0 when the theme does not
        // define it. The TypedArray is recycled before returning.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{attr});
        int attributeResourceId = a.getResourceId(0, 0);
        a.recycle();
        return attributeResourceId;
    }

    private void onDismissClick(View view) {
        sendDismissEvent("dismiss");
    }

    private final CompletionListener completionCallback = new CompletionListener() {

        @Override
        public void onComplete(String action) {
            Logger.logFatal("callback : " + action);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        sendDismissEvent("back");
    }

    private void sendDismissEvent(String action) {
        // An empty action is logged as "dismiss".
        if (TextUtils.isEmpty(action)) {
            action = "dismiss";
        }

        HashMap params = new HashMap<>();
        params.put("Origin", shareOptionsViewModel.getOrigin());
        // Concatenating with "" turns the listing id into a string for the event map.
        params.put("linq_id", "" + SmartAlertPrefs.getInstance(AppController.getInstance()).getWhatListingId());
        params.put("action", action);
        params.put("parent", shareOptionsViewModel.getParentOrigin());
        params.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());

        // The event is logged under the current origin before the activity finishes.
        shareViewModel.logShare(shareOptionsViewModel.getOrigin(), params);

        finish();
    }
}
