/*
 * Opens a sharing dialog for a chosen messaging app and reports back whether the share flow
 * completed. onCreate fills a ShareOptionsViewModel from intent extras, applying defaults, and
 * normalises the phone numbers. setupViews then shows an OnBoardingLinqSharingFragment built from
 * those values. The result starts as RESULT_CANCELED; only a dismiss callback from a share sheet,
 * wired in onAttachFragment, switches it to RESULT_OK, while the cancel button and back press
 * finish with the cancelled result.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ChatHeadData;
import com.taltenia.fragments.OnBoardingLinqSharingFragment;
import com.taltenia.fragments.ShareBottomSheetFragment;
import com.taltenia.fragments.OnboardingShareSheet;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.Callback;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.viewmodel.ShareOptionsViewModel;
import com.i2e1.taltenia.R;

import java.util.ArrayList;

public class LinqSharingActivity extends BaseActivity {

    private ShareOptionsViewModel viewModel;
    private String phoneNumber;
    private ArrayList<String> smsPhoneNumbers;

    private void setStatusBarTransparent(boolean setTransparent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(setTransparent ? Color.TRANSPARENT : androidx.core.content.ContextCompat.getColor(this,
                    getThemeColor(R.attr.colorPrimaryDark)));
        }
    }

    private int getThemeColor(int colorAttrib) {
        TypedArray arr = getTheme().obtainStyledAttributes(new int[]{colorAttrib});
        int resId = arr.getResourceId(0, 0);
        arr.recycle();
        return resId;
    }

    /**
     * Share sheets call this when they close, which is the only path that sets RESULT_OK.
     */
    private Callback dismissCallback = () -> {
        finishWithResult();
    };

    private void onDismissClick(View v) {
        dismiss("dismiss");
    }

    private void finishWithResult() {
        // The isFinishing check stops a second callback from setting the result and calling finish
        // again once the activity is already closing.
        if (!isFinishing()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void dismiss(String type) {
        TextUtils.isEmpty(type);
        finish();
    }

    private void setupViews() {
        findViewById(R.id.tv_cancel).setOnClickListener(v -> onDismissClick(v));
        // If a DialogFragment is already attached, for example one restored by the fragment
        // manager after the activity was recreated, no second dialog is shown; the cancel listener
        // is still set first.
        for (Fragment existing : getSupportFragmentManager().getFragments()) {
            if (existing instanceof DialogFragment) {
                return;
            }
        }
        ChatHeadData data = new ChatHeadData();
        data.chatHeadName = viewModel.getOrigin();
        data.subtitle = viewModel.getParentOrigin();
        data.settings = viewModel.getQuickReply();
        data.label = phoneNumber;
        data.options = smsPhoneNumbers;
        // Dialog dismissal is disabled for any package name starting with "com.whatsapp", and
        // allowed for every other app.
        data.dismissible = !viewModel.getSelectedApp().startsWith("com.whatsapp");
        OnBoardingLinqSharingFragment fragment = new OnBoardingLinqSharingFragment();
        Bundle b = new Bundle();
        b.putParcelable("options", data);
        b.putString("type", "Static");
        fragment.setArguments(b);
        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.log("fatal", "onAttachFragment : " + fragment);
        // Runs for every fragment attached, including restored ones, so a recreated share sheet is
        // reconnected to this activity's dismiss callback.
        if (fragment instanceof OnboardingShareSheet) {
            ((OnboardingShareSheet) fragment).setDismissListener(dismissCallback);
        } else if (fragment instanceof ShareBottomSheetFragment) {
            ((ShareBottomSheetFragment) fragment).setDismissListener(dismissCallback);
        }
    }

    @Override
    public void onBackPressed() {
        dismiss("back");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTransparent(true);
        // Set first so that every exit other than the dismiss callback reports a cancelled result.
        setResult(Activity.RESULT_CANCELED);
        viewModel = new ViewModelProvider(this).get(ShareOptionsViewModel.class);
        // Missing or empty origins fall back to "ShareOptions", both here and for the parent
        // origin below.
        viewModel.setOrigin(getIntent().getStringExtra("EXTRA_ORIGIN"));
        if (TextUtils.isEmpty(viewModel.getOrigin())) {
            viewModel.setOrigin("ShareOptions");
        }
        viewModel.setParentOrigin(getIntent().getStringExtra("EXTRA_PARENT_ORIGIN"));
        if (TextUtils.isEmpty(viewModel.getParentOrigin())) {
            viewModel.setParentOrigin("ShareOptions");
        }
        viewModel.setQuickReply(getIntent().getParcelableExtra("EXTRA_QUICK_REPLY"));
        phoneNumber = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        smsPhoneNumbers = getIntent().getStringArrayListExtra("EXTRA_PHONE_NUMBER_FOR_SMS");
        viewModel.setSelectedApp(getIntent().getStringExtra("EXTRA_SHARE_SELECTED_APP"));

        // With no app in the intent, the WhatsApp Business package from AppUtils is used; if that
        // is empty too, the activity finishes before any layout is set.
        if (TextUtils.isEmpty(viewModel.getSelectedApp())) {
            viewModel.setSelectedApp(AppUtils.getWhatsAppBusinessPackage(AppController.getInstance()));
        }
        if (TextUtils.isEmpty(viewModel.getSelectedApp())) {
            finish();
            return;
        }
        // Keep the last 10 digits, or the last 11 for 1800/1860 numbers
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Removes everything except digits and dots. For example, "+91 98765 43210" becomes
            // "919876543210", which is 12 characters, so the last 10, "9876543210", are kept;
            // "18001234567" is 11 characters starting with 1800 and is kept whole.
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
            // Numbers of 10 characters or fewer are left as they are after stripping.
            if (phoneNumber.length() > 10) {
                if (phoneNumber.startsWith("1800") || phoneNumber.startsWith("1860")) {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 11).trim();
                } else {
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 10).trim();
                }
            }
        }

        if (smsPhoneNumbers != null && !smsPhoneNumbers.isEmpty()) {
            for (int i = 0; i < smsPhoneNumbers.size(); i++) {
                // Each SMS number goes through the same cleaning and trimming as phoneNumber
                // above.
                String number = smsPhoneNumbers.get(i).replaceAll("[^\\d.]", "");
                if (number.length() > 10) {
                    if (number.startsWith("1800") || number.startsWith("1860")) {
                        number = number.substring(number.length() - 11).trim();
                    } else {
                        number = number.substring(number.length() - 10).trim();
                    }
                }
                // The cleaned number replaces the entry in place, so the list read from the intent
                // is changed directly.
                smsPhoneNumbers.set(i, number);
            }
        }
        setContentView(R.layout.marker_options_root_layout);
        setupViews();
    }
}
