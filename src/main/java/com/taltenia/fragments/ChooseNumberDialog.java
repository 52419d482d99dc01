/*
 * Shows a dialog that offers two phone numbers as radio options and reports the chosen one to a
 * NumberSelectedListener. newInstance puts the numbers in the arguments and the listener in a
 * field. onCreate takes the listener from the target fragment when none was given. onViewCreated
 * reads the numbers and the saved language, then bindViews wires the views. Tapping the card calls
 * onComplete with the selected number and dismisses, the close icon only dismisses, and the
 * contact button flips the language and re-renders the title, header, subtitle and footer in it.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppPreferences;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontRadioButton;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class ChooseNumberDialog extends DialogFragment {


    /**
     * Called from the card click with the chosen number, just before the dialog dismisses.
     */
    public interface NumberSelectedListener {
        public void onComplete(String dialNumber);
    }

    /**
     * Read from the EXTRA_ORIGIN argument in onCreate; it falls back to "AppOnBoarding" when that
     * argument is absent or empty.
     */
    private String origin;
    private CardView cardView;
    private CustomFontRadioButton selectedRadio = null;
    private ImageView closeIcon;
    /**
     * Filled from the arguments in onViewCreated and left as empty strings when there are no
     * arguments. Both must hold their final values before bindViews formats the option labels.
     */
    private String number1 = "";
    private String number2 = "";
    TextView titleText;
    View contactButton;
    /**
     * Index of the picked option: -1 before any pick, 0 for number1 and 1 for number2. bindViews
     * preselects the first option, so it is already 0 once the view exists.
     */
    private int selectedIndex = -1;
    AppPreferences appPreferences;
    /**
     * A one-element array, so the anonymous click listener in bindViews can replace the current
     * language code. It is seeded from the preferences in onViewCreated.
     */
    final String[] languageCodeHolder = new String[1];
    /**
     * Not part of the saved state, so after the dialog is recreated it is null until onCreate
     * takes it from the target fragment.
     */
    private NumberSelectedListener callback = null;

    /**
     * Looks up every view, formats both option labels with the numbers and installs the click and
     * check handlers. It reads number1 and number2, so they must be set first.
     */
    private void bindViews(View view) {

        cardView = (CardView) view.findViewById(R.id.choose_number_dialog_card);

        TextView headerText = (TextView) view.findViewById(R.id.title);
        headerText.setText(HtmlCompat.fromHtml(getString(R.string.mobile_select_subtitle),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
        TextView subtitleText = (TextView) view.findViewById(R.id.subtitle);
        TextView footerText = (TextView) view.findViewById(R.id.footer);
        View numberOption1 = view.findViewById(R.id.number_option_1);
        View numberOption2 = view.findViewById(R.id.number_option_2);
        CustomFontTextView cartText1 = (CustomFontTextView) numberOption1.findViewById(R.id.option_title);
        CustomFontTextView cartText2 = (CustomFontTextView) numberOption2.findViewById(R.id.option_title);
        titleText = (TextView) view.findViewById(R.id.title_text);
        closeIcon = (ImageView) view.findViewById(R.id.action_button);
        contactButton = view.findViewById(R.id.contact_button);
        cartText1.setText(HtmlCompat.fromHtml(getString(R.string.mobile_select_option, number1),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
        cartText2.setText(HtmlCompat.fromHtml(getString(R.string.mobile_select_option, number2),
                HtmlCompat.FROM_HTML_MODE_COMPACT));
        CustomFontRadioButton radioButtonA = (CustomFontRadioButton) numberOption1.findViewById(R.id.choose_option_radio);
        // Each row toggles its own radio button. The check handlers uncheck the previous one, so
        // the two radios act as one group even though they sit in separate rows.
        radioButtonA.setOnCheckedChangeListener((buttonView, isChecked) -> onFirstChecked(buttonView, isChecked));
        CustomFontRadioButton radioButtonB = (CustomFontRadioButton) numberOption2.findViewById(R.id.choose_option_radio);
        radioButtonB.setOnCheckedChangeListener((buttonView, isChecked) -> onSecondChecked(buttonView, isChecked));
        numberOption1.setOnClickListener(v -> radioButtonA.toggle());
        numberOption2.setOnClickListener(v -> radioButtonB.toggle());
        // Simulates a tap on the first row, which checks radio A and runs onFirstChecked, so the
        // dialog opens with number1 selected.
        numberOption1.performClick();
        cardView.setOnClickListener(v -> onConfirmClick(v));
        closeIcon.setOnClickListener(v -> onCloseClick(v));
        // Switches the dialog texts to the toggled language.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current code to AppUtils.toggleLanguage and stores the result back,
                // so the next tap starts from the new code.
                languageCodeHolder[0] = AppUtils.toggleLanguage(languageCodeHolder[0]);
                LanguageSetting languageSetting = new LanguageSetting();
                languageSetting.languageCode = languageCodeHolder[0];
                // The texts below are read from the context that applyLocale returns rather than
                // from getContext(), so they appear in the chosen language. The two option labels
                // are not re-read and keep their first text.
                Context selectedContext = LocaleHelper.applyLocale(getContext(), languageSetting);
                LocaleHelper.postLanguageSetting("AddContactsPopup2", languageCodeHolder[0], "popup");
                titleText.setText(selectedContext.getString(R.string.mobile_select_title));
                headerText.setText(HtmlCompat.fromHtml(selectedContext.getString(R.string.mobile_select_subtitle),
                        HtmlCompat.FROM_HTML_MODE_COMPACT));
                subtitleText.setText(HtmlCompat.fromHtml(selectedContext.getString(R.string.mobile_select_drescription),
                        HtmlCompat.FROM_HTML_MODE_COMPACT));
                footerText.setText(HtmlCompat.fromHtml(selectedContext.getString(R.string.else_still_confirm),
                        HtmlCompat.FROM_HTML_MODE_COMPACT));
            }

        });


    }

    /**
     * Unchecks the previously selected radio and records option 0. isChecked is not read, so this
     * also runs while a radio is being unchecked.
     */
    private void onFirstChecked(CompoundButton buttonView, boolean isChecked) {
        if (selectedRadio != null) {
            selectedRadio.setChecked(false);
        }
        selectedIndex = 0;
        selectedRadio = (CustomFontRadioButton) buttonView;
    }

    /**
     * Trace with A checked when row 2 is tapped: B becomes checked, this handler unchecks A, and
     * that re-enters onFirstChecked, which sets index 0 and A. Back here, the values are
     * overwritten with 1 and B, which is the final state.
     */
    private void onSecondChecked(CompoundButton buttonView, boolean isChecked) {
        if (selectedRadio != null) {
            selectedRadio.setChecked(false);
        }
        selectedIndex = 1;
        selectedRadio = (CustomFontRadioButton) buttonView;
    }

    /**
     * Does nothing, and leaves the dialog open, while there is no callback or no selection. Any
     * index other than 1 maps to number1.
     */
    private void onConfirmClick(View v) {
        if (callback != null) {
            if (selectedIndex >= 0) {
                String number = selectedIndex == 1 ? number2 : number1;
                callback.onComplete(number);
                dismiss();
            }
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * The numbers go into the arguments bundle; the callback is held in a field, and a recreated
     * dialog takes it from its target fragment.
     */
    public static ChooseNumberDialog newInstance(String number1, String number2, NumberSelectedListener completeListener) {

        ChooseNumberDialog chooseNumberDialog = new ChooseNumberDialog();
        chooseNumberDialog.callback = completeListener;
        Bundle args = new Bundle();
        // A null number comes back as "" because onViewCreated reads it with getString(key, ""),
        // which returns the default for a missing or null value.
        args.putString("number1", number1);
        args.putString("number2", number2);
        chooseNumberDialog.setArguments(args);
        return chooseNumberDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Only used when newInstance got no listener and the target fragment implements the
        // interface; otherwise confirming stays inert.
        if (callback == null && getTargetFragment() instanceof NumberSelectedListener) {
            callback = (NumberSelectedListener) getTargetFragment();
        }
        appPreferences = AppController.getAppPreferences();
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_ORIGIN")) {
                origin = getArguments().getString("EXTRA_ORIGIN");
            }
        }
        if (TextUtils.isEmpty(origin)) {
            origin = "AppOnBoarding";
        }
        Analytics.getInstance(AppController.getInstance()).trackScreen(getActivity(), "Choose between numbers");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.choose_number_dialog, container, false);
    }

    @Override
    public void onResume() {
        // Copies the current window attributes first, so only the size changes: full screen width,
        // with the height fitting the content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getDialog().getWindow();
        if (window != null) {
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before bindViews, so the language toggle starts from the saved preference and the
        // option labels see the argument numbers.
        languageCodeHolder[0] = appPreferences.getSelectedLanguage();
        if (getArguments() != null) {
            number1 = getArguments().getString("number1", "");
            number2 = getArguments().getString("number2", "");
        }
        bindViews(view);
    }


}
