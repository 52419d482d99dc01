/*
 * Shows a translucent share screen holding an OccasionShareFragment bottom sheet. onCreate copies
 * the intent extras into ShareOptionsViewModel, defaults origin and parent origin to
 * "ORIGIN_NOTIFICATION", and finishes at once if no share app can be chosen. It also trims phone
 * numbers to their last 10 or 11 digits before the sheet is built. Every way out (tap outside,
 * back, sheet callback) goes through dismissWithAction, which logs a share event with the action
 * and finishes. The result stays RESULT_CANCELED, since it is set in onCreate and not changed in
 * this class.
 */
package com.i2e1.taltenia.activities;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.BrandPrefs;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.SmartAlertPrefs;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ShareOptionsViewModel;
import com.taltenia.application.AppController;
import com.taltenia.fragments.OccasionShareFragment;
import com.i2e1.taltenia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareGreetingsTranslucentActivity extends BaseActivity {

    /**
     * Held by a ViewModel, so the options survive recreation along with the restored sheet.
     */
    private ShareOptionsViewModel shareOptions;
    private EventLoggerViewModel shareViewModel;
    /**
     * Normalized in onCreate before the sheet receives it as its label.
     */
    private String phoneNumber;
    private ArrayList<String> smsPhoneNumbers;

    private static final String SHARE_SHEET_TAG = "share_sheet";

    /**
     * Kept in a field so the same listener is attached to both new and restored sheets.
     */
    private CompletionListener sheetCallback = this::onSheetCallback;

    private void onSheetCallback(String callback) {
        Logger.logFatal("callback : " + callback);
        dismissWithAction(callback);
    }

    private void setStatusBarTheme(boolean isTransparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isTransparent) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, resolveThemeAttr(R.attr.colorPrimaryDark)));
            }
        }
    }

    private void dismissWithAction(String action) {
        // A null or empty action is logged as "dismiss".
        if(TextUtils.isEmpty(action)){
            action = "dismiss";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", shareOptions.getOrigin());
        // The listing id and shop name come from the shared preferences, not from the intent.
        params.put("linq_id", "" + SmartAlertPrefs.getInstance(AppController.getInstance()).getWhatListingId());
        params.put("action", action);
        params.put("parent", shareOptions.getParentOrigin());
        params.put("shop_name", BrandPrefs.getInstance(AppController.getInstance()).getBrandName());
        shareViewModel.logShare(shareOptions.getOrigin(), params);
        finish();
    }

    private void showShareSheet() {
        findViewById(R.id.view_outside).setOnClickListener(this::onDismissClicked);
        // After recreation the fragment manager restores the sheet under this tag; only its
        // callback is attached again, so a second sheet is not shown.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(SHARE_SHEET_TAG);
        if (restored instanceof OccasionShareFragment) {
            ((OccasionShareFragment) restored).setCompletionCallback(sheetCallback);
            return;
        }
        ChatHeadData data = new ChatHeadData();
        data.chatHeadName= shareOptions.getOrigin();
        data.subtitle = shareOptions.getParentOrigin();
        data.settings = shareOptions.getQuickReply();
        data.label = phoneNumber;
        data.options = smsPhoneNumbers;
        data.message = "basic";
        // The sheet can't be dismissed when the selected package starts with "com.whatsapp";
        // onCreate makes sure the selected app is non-empty before this runs.
        data.dismissible = !shareOptions.getSelectedApp().startsWith("com.whatsapp");

        OccasionShareFragment nextFrag = new OccasionShareFragment(data);
        // EXTRA_SHOW_MORE is passed on only when present, defaulting to true.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHOW_MORE")) {
            Bundle param = new Bundle();
            param.putBoolean("EXTRA_SHOW_MORE", getIntent().getBooleanExtra("EXTRA_SHOW_MORE", true));
            nextFrag.setArguments(param);
        }
        nextFrag.show(getSupportFragmentManager(), SHARE_SHEET_TAG);
        // The callback is attached after show() so every new sheet reports back through
        // onSheetCallback.
        nextFrag.setCompletionCallback(sheetCallback);
    }

    private int resolveThemeAttr(int attr) {
        // Returns the resource id the current theme gives the attribute, or 0 when the theme does
        // not set it.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{attr});
        int attributeResourceId = a.getResourceId(0, 0);
        a.recycle();
        return attributeResourceId;
    }

    private void onDismissClicked(View view) {
        dismissWithAction("dismiss");
    }

    @Override
    public void onBackPressed() {
        dismissWithAction("back");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTheme(true);
        // Preset so every finish, including the early one below, reports cancellation.
        setResult(RESULT_CANCELED);
        shareOptions = new ViewModelProvider(this).get(ShareOptionsViewModel.class);
        shareViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        shareOptions.setOrigin(getIntent().getStringExtra("EXTRA_ORIGIN"));
        if(TextUtils.isEmpty(shareOptions.getOrigin())){
            shareOptions.setOrigin("ORIGIN_NOTIFICATION");
        }
        shareOptions.setParentOrigin(getIntent().getStringExtra("EXTRA_PARENT_ORIGIN"));
        if(TextUtils.isEmpty(shareOptions.getParentOrigin())){
            shareOptions.setParentOrigin("ORIGIN_NOTIFICATION");
        }
        shareOptions.setQuickReply(getIntent().getParcelableExtra("EXTRA_QUICK_REPLY"));
        phoneNumber = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        smsPhoneNumbers = getIntent().getStringArrayListExtra("EXTRA_PHONE_NUMBER_FOR_SMS");
        shareOptions.setSelectedApp(getIntent().getStringExtra("EXTRA_SHARE_SELECTED_APP"));
        if(TextUtils.isEmpty(shareOptions.getSelectedApp())){
            // Falls back to the package from getWhatsAppBusinessPackage; if that is empty too, the
            // check below closes the screen.
            shareOptions.setSelectedApp(AppUtils.getWhatsAppBusinessPackage(AppController.getInstance()));
        }
        //finish for unknown share application or package not installed.
        if(TextUtils.isEmpty(shareOptions.getSelectedApp())){
            finish();
            return;
        }

        if(!TextUtils.isEmpty(phoneNumber)) {
            // Strips everything except digits and dots. Example: "+1 (234) 567-8901" becomes
            // "12345678901" (11 chars), which does not start with 1800, so the last 10 are kept:
            // "2345678901". Numbers starting with 1800 or 1860 keep their last 11 digits; numbers
            // of 10 or fewer are kept as they are.
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
            if(phoneNumber.length() > 10){
                if(phoneNumber.startsWith("1800") || phoneNumber.startsWith("1860")) {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 11).trim();
                }else {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 10).trim();
                }
            }
        }

        if (smsPhoneNumbers != null && !smsPhoneNumbers.isEmpty()) {
            for (int i = 0; i < smsPhoneNumbers.size(); i++) {
                // The same trimming rule is applied to each SMS number, and the result replaces
                // the element in the list.
                String customerAddress = smsPhoneNumbers.get(i).replaceAll("[^\\d.]", "");
                if (customerAddress.length() >10) {
                    if (customerAddress.startsWith("1800") || customerAddress.startsWith("1860")) {
                        customerAddress = customerAddress.substring(customerAddress.length() - 11).trim();
                    } else {
                        customerAddress = customerAddress.substring(customerAddress.length() - 10).trim();
                    }
                }
                smsPhoneNumbers.set(i, customerAddress);
            }
        }

        // The layout is inflated only after validation passes; showShareSheet needs view_outside
        // from it.
        setContentView(R.layout.activity_share_greetings_translucent);
        showShareSheet();
    }
}
