/*
 * Shows an expanded bottom sheet for editing one offer's settings: a start date, an end date,
 * seven checkboxes and the text fields of a single template. onCreate reads the date settings, the
 * offer, its list position and its template type from Intent extras, and creates defaults for any
 * that are missing. initViews then binds the views, attaches length counters, makes only the
 * matching template section visible and prefills it from the offer. The date pickers write through
 * the DateRange setters and refresh the date labels. Saving validates the inputs, copies the
 * checkbox states and edited fields back into the same objects, and returns them with the position
 * as the result; the other three buttons only finish.
 */
package com.i2e1.taltenia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.DateRange;
import com.i2e1.taltenia.model.Discount;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Only onSaveClick sets RESULT_OK. The extra keys it writes (EXTRA_ADVANCE_SETTINGS, EXTRA_DATA,
 * EXTRA_POSITION, EXTRA_TYPE) are the same keys onCreate reads, so a caller can send its objects
 * in and get the edited ones back under the same names.
 */
public class OfferAdvancedSettingsTranslucentActivity extends BaseActivity {
    private RelativeLayout bottomSheetLayout;
    /**
     * Created from bottomSheetLayout inside initViews, so setupBottomSheet must run after
     * initViews or this is still null.
     */
    private BottomSheetBehavior<RelativeLayout> bottomSheetBehavior;
    private AppCompatAutoCompleteTextView bogoInput, percentageCodeInput, percentageTitleInput, textDescriptionInput, textTitleInput;
    private EditText percentageValueInput, percentage2ValueInput;
    private AppCompatAutoCompleteTextView percentage2TitleInput;
    private CustomFontTextView bogoTitle, percentageLabel, textLabel, textTitle, percentageTitle, percentage2Label, percentage2Title;
    /**
     * Decides which section is shown, which fields are prefilled, which are validated and which
     * are written back. It is never null after onCreate: without EXTRA_TYPE it becomes URL, which
     * shows no section, checks no field and adds no template data to the result.
     */
    private OfferTemplate type;
    private TextView bogoCounter, percentageCodeCounter, percentageValueCounter, percentageTitleCounter, percentage2ValueCounter, percentage2TitleCounter, textDescriptionCounter, textTitleCounter, startDateText, endDateText;
    private CustomFontTextView percentSignTwo, percentSignOne, bogoLabel;
    /**
     * The seven slots follow the order of the checkboxes bound in initViews. onSaveClick copies
     * them into highlightDays by the same index.
     */
    private CheckBox[] checkBoxes = new CheckBox[7];
    private String origin;
    /**
     * Edited in place by both date listeners and by onSaveClick, then returned under the key it
     * arrived with. When the caller sends none, a new DateRange is created so the rest of the
     * class can use it without null checks.
     */
    private DateRange advancedSettings;
    /**
     * Changed both during prefill, where empty texts are replaced with default strings, and on
     * save. A default that the user leaves untouched therefore ends up in the returned offer.
     */
    private Discount offerData;
    /**
     * Read from EXTRA_POSITION, defaulting to 0, and only echoed back in the result.
     */
    private int position;
    /**
     * The 00 pattern pads each count to at least two digits: 5 becomes 05 and 120 stays 120. It is
     * created in onCreate before initViews because the watchers attached there call it.
     */
    private DecimalFormat decimalFormat;

    @SuppressLint("SetTextI18n")
    private void initViews() {
        textTitle = findViewById(R.id.text_label_template_text_translucent_text_title);
        textTitle.setText(HtmlCompat.fromHtml(getString(R.string.label), 63));

        percentSignOne = findViewById(R.id.text_label_template_percentage_translucent_percent);
        percentSignOne.setText(HtmlCompat.fromHtml(getString(R.string.percentage_template_label), 63));

        percentSignTwo = findViewById(R.id.text_label_template_percentage_2_translucent_percent);
        percentSignTwo.setText(HtmlCompat.fromHtml(getString(R.string.percent_sign), 63));

        percentageTitle = findViewById(R.id.text_label_template_percentage_translucent_text_title);
        percentageTitle.setText(HtmlCompat.fromHtml(getString(R.string.label), 63));

        percentage2Title = findViewById(R.id.text_label_template_percentage_2_translucent_text);
        percentage2Title.setText(HtmlCompat.fromHtml(getString(R.string.percent_sign), 63));

        percentage2Label = findViewById(R.id.text_label_template_percentage_2_translucent_text_title);
        percentage2Label.setText(HtmlCompat.fromHtml(getString(R.string.label), 63));

        bogoTitle = findViewById(R.id.text_label_template_bogo_translucent_text);
        bogoTitle.setText(HtmlCompat.fromHtml(getString(R.string.buy_one_get_one_free), 63));

        bogoLabel = findViewById(R.id.text_label_template_bogo_translucent_text_title);
        bogoLabel.setText(HtmlCompat.fromHtml(getString(R.string.label), 63));

        bogoInput = findViewById(R.id.edit_bogo_template_translucent_input);
        bogoCounter = findViewById(R.id.text_bogo_template_translucent_count);

        percentageCodeInput = findViewById(R.id.edit_percentage_template_translucent_offer_code);
        percentageCodeCounter = findViewById(R.id.text_offer_code_percentage_template_translucent_count);

        percentageValueInput = findViewById(R.id.edit_percentage_template_translucent_percentage);
        percentage2ValueInput = findViewById(R.id.edit_percentage_2_template_translucent_percentage);
        percentageLabel = findViewById(R.id.text_percentage_template_translucent_offer_label);
        // Tapping the percent label moves focus into the value field. The soft keyboard is
        // requested only if requestFocus reports that focus was actually taken, and only when the
        // input service is available.
        percentageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (percentageValueInput.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(percentageValueInput, 1);
                }
            }
        });
        textLabel = findViewById(R.id.text_percentage_2_template_translucent_offer_label);
        // Does the same as the label above, for the second percentage template's value field.
        textLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (percentage2ValueInput.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(percentage2ValueInput, 1);
                }
            }
        });
        percentageValueCounter = findViewById(R.id.text_percentage_template_translucent_count);
        percentageTitleInput = findViewById(R.id.edit_percentage_template_translucent_title);
        percentageTitleCounter = findViewById(R.id.text_percentage_template_translucent_title_count);
        percentage2ValueCounter = findViewById(R.id.text_percentage_2_template_translucent_count);

        percentage2TitleInput = findViewById(R.id.edit_percentage_2_template_translucent_input);
        percentage2TitleCounter = findViewById(R.id.text_percentage_2_template_translucent_title_count);

        textDescriptionInput = findViewById(R.id.edit_text_template_translucent_label);
        textDescriptionCounter = findViewById(R.id.text_text_template_translucent_label_count);

        textTitleInput = findViewById(R.id.edit_text_template_translucent_title);
        textTitleCounter = findViewById(R.id.text_text_template_translucent_title_count);

        bottomSheetLayout = findViewById(R.id.layout_offer_advanced_settings_information_translucent);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // 3: expanded
        bottomSheetBehavior.setState(3);

        startDateText = findViewById(R.id.text_add_offers_translucent_expire_date);
        endDateText = findViewById(R.id.text_add_offers_translucent_end_date);
        checkBoxes[0] = findViewById(R.id.checkbox_advanced_settings_translucent_paytm);
        checkBoxes[1] = findViewById(R.id.checkbox_advanced_settings_translucent_alexa);
        checkBoxes[2] = findViewById(R.id.checkbox_advanced_settings_translucent_amazon_pay);
        checkBoxes[3] = findViewById(R.id.checkbox_advanced_settings_translucent_ola_money);
        checkBoxes[4] = findViewById(R.id.checkbox_advanced_settings_translucent_airtel_money);
        checkBoxes[5] = findViewById(R.id.checkbox_advanced_settings_translucent_freecharge);
        checkBoxes[6] = findViewById(R.id.checkbox_advanced_settings_translucent_mobikwik);

        // These are starting counter texts. For the section that receives text, the prefill at the
        // end of this method replaces them through the watchers.
        bogoCounter.setText("00 / 50");
        percentageCodeCounter.setText("00 / 15");
        percentageValueCounter.setText("00 / 02");
        percentageTitleCounter.setText("00 / 50");
        percentage2ValueCounter.setText("00 / 02");
        percentage2TitleCounter.setText("00 / 50");
        textDescriptionCounter.setText("00 / 50");
        textTitleCounter.setText("00 / 50");

        // Each watcher redraws its counter from the new length on every change. The figure after
        // the slash is fixed text; for example, 7 characters show as 07 / 50.
        bogoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                bogoCounter.setText(decimalFormat.format(charSequence.length()) + " / 50");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        percentageCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                percentageCodeCounter.setText(decimalFormat.format(charSequence.length()) + " / 15");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        percentageValueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Swaps the hint for a trailing " %" label as soon as the field holds any text,
                // and restores the hint when it is cleared. Typing 2 then 5 shows 25 with " %"
                // beside it and the counter reads 02 / 02.
                if (!TextUtils.isEmpty(percentageValueInput.getText().toString())) {
                    percentageValueInput.setHint("");
                    percentageLabel.setText(" %");
                } else {
                    percentageLabel.setText("");
                    percentageValueInput.setHint(getString(R.string.hint_percentage));
                }
                percentageValueCounter.setText(decimalFormat.format(charSequence.length()) + " / 02");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        percentageTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                percentageTitleCounter.setText(decimalFormat.format(charSequence.length()) + " / 50");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        percentage2ValueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Does the same hint and percent-label swap for the second percentage template,
                // using textLabel as its percent label.
                if (!TextUtils.isEmpty(percentage2ValueInput.getText().toString())) {
                    percentage2ValueInput.setHint("");
                    textLabel.setText(" %");
                } else {
                    textLabel.setText("");
                    percentage2ValueInput.setHint(getString(R.string.hint_percentage));
                }
                percentage2ValueCounter.setText(decimalFormat.format(charSequence.length()) + " / 02");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        percentage2TitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                percentage2TitleCounter.setText(decimalFormat.format(charSequence.length()) + " / 50");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        textDescriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textDescriptionCounter.setText(decimalFormat.format(charSequence.length()) + " / 50");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        textTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textTitleCounter.setText(decimalFormat.format(charSequence.length()) + " / 50");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The fallback date is only displayed. startCalendar itself stays null until the start
        // picker sets it.
        Calendar startDate = advancedSettings.startCalendar;
        if (startDate == null) {
            startDate = Calendar.getInstance();
        }
        startDateText.setText(startDate.get(Calendar.DAY_OF_MONTH)
                + " " + startDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                + " " + startDate.get(Calendar.YEAR));

        // With no stored end date, the label shows the start date plus 30 days, but endCalendar
        // stays null. validateInputs therefore refuses to save until an end date is picked.
        Calendar endDate = advancedSettings.endCalendar;
        if (endDate == null) {
            endDate = Calendar.getInstance();
            // The start time is copied first so that the 30-day offset is measured from the start
            // date being shown, which may be a stored date rather than today.
            endDate.setTime(startDate.getTime());
            endDate.add(Calendar.DATE, 30);
        }
        endDateText.setText(endDate.get(Calendar.DAY_OF_MONTH)
                + " " + endDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                + " " + endDate.get(Calendar.YEAR));

        // Every option starts checked, whatever advancedSettings.highlightDays held when the
        // screen opened.
        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i].setChecked(true);
        }

        findViewById(R.id.layout_add_offers_advanced_settings_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartDatePicker(view);
            }
        });


        findViewById(R.id.layout_add_offers_advanced_settings_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndDatePicker(view);
            }
        });

        findViewById(R.id.text_add_offers_advanced_settings_translucent_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });

        findViewById(R.id.button_add_offers_advanced_settings_translucent_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick(view);
            }
        });

        findViewById(R.id.image_add_offers_advanced_settings_translucent_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDismissClick(view);
            }
        });

        findViewById(R.id.button_offer_advanced_settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClick(view);
            }
        });

        // Makes at most one section visible. PHOTOS, URL and UNKNOWN match no case, so none of
        // these four sections is made visible for them.
        switch (type) {
            case BOGO:
                findViewById(R.id.layout_bogo_template).setVisibility(View.VISIBLE);
                break;
            case PERCENTAGE:
                findViewById(R.id.layout_percentage_template).setVisibility(View.VISIBLE);
                break;
            case PERCENTAGE_2:
                findViewById(R.id.layout_percentage_2_template).setVisibility(View.VISIBLE);
                break;
            case TEXT:
                findViewById(R.id.layout_text_template).setVisibility(View.VISIBLE);
                break;
        }

        // Runs after the watchers are attached, so each setText also updates its counter and
        // percent label. Empty texts are replaced in offerData itself with default strings, and
        // each field's cursor is moved to the end of its text.
        switch (type) {
            case BOGO:
                if (offerData.additionalDetails.isEmpty()) {
                    offerData.additionalDetails = getString(R.string.dummy_bogo_template_title);
                }
                bogoInput.setText(offerData.additionalDetails);
                bogoInput.setSelection(offerData.additionalDetails.length());
                break;
            case PERCENTAGE:
                if (offerData.additionalDetails.isEmpty()) {
                    // The percentage, second percentage and text templates all use the same
                    // default string as BOGO for their title field.
                    offerData.additionalDetails = getString(R.string.dummy_bogo_template_title);
                }
                percentageTitleInput.setText(offerData.additionalDetails);
                percentageTitleInput.setSelection(offerData.additionalDetails.length());
                if (offerData.label.isEmpty()) {
                    offerData.label = getString(R.string.dummy_percentage_template_title);
                }
                percentageCodeInput.setText(offerData.label);
                percentageCodeInput.setSelection(offerData.label.length());
                // A discount of 0 or less shows the zero string instead. For a positive discount
                // such as 15, the cursor goes to position 2, the length of "15".
                if (offerData.discount > 0) {
                    percentageValueInput.setText(String.valueOf(offerData.discount));
                } else {
                    percentageValueInput.setText(getString(R.string.zero));
                }
                percentageValueInput.setSelection(String.valueOf(offerData.discount).length());
                break;
            case PERCENTAGE_2:
                if (offerData.additionalDetails.isEmpty()) {
                    offerData.additionalDetails = getString(R.string.dummy_bogo_template_title);
                }
                percentage2TitleInput.setText(offerData.additionalDetails);
                percentage2TitleInput.setSelection(offerData.additionalDetails.length());
                if (offerData.discount > 0) {
                    percentage2ValueInput.setText(String.valueOf(offerData.discount));
                } else {
                    percentage2ValueInput.setText(getString(R.string.zero));
                }
                percentage2ValueInput.setSelection(String.valueOf(offerData.discount).length());
                break;
            case TEXT:
                if (offerData.additionalDetails.isEmpty()) {
                    offerData.additionalDetails = getString(R.string.dummy_bogo_template_title);
                }
                textTitleInput.setText(offerData.additionalDetails);
                textTitleInput.setSelection(offerData.additionalDetails.length());
                if (offerData.label.isEmpty()) {
                    offerData.label = getString(R.string.dummy_text_template_title);
                }
                textDescriptionInput.setText(offerData.label);
                textDescriptionInput.setSelection(offerData.label.length());
                break;
        }
    }

    /**
     * Looks up one attribute in the current theme and returns the resource id it refers to, or 0
     * when the theme does not define it. The TypedArray is recycled before returning, and it must
     * not be used after that.
     */
    private int resolveThemeResourceId(int theme_attr_id) {
        TypedArray typedArray;
        int resId;

        typedArray = getTheme().obtainStyledAttributes(new int[]{theme_attr_id});
        resId = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        return resId;
    }

    /**
     * DatePicker months are zero-based, so month 0 is sent as 1 in the year-month-day string
     * passed to setStartDate. The label changes only if startCalendar is non-null after that call;
     * it then shows the picked day and year with that calendar's short English month name. The
     * listener reads advancedSettings only when it fires, so building it before onCreate is
     * harmless.
     */
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            advancedSettings.setStartDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);

            if (startDateText != null && advancedSettings.startCalendar != null) {
                startDateText.setText(dayOfMonth + " " + advancedSettings.startCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + year);
            }
        }
    };

    /**
     * Same flow as startDateListener, using setEndDate, endCalendar and the end date label.
     */
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            advancedSettings.setEndDate(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);

            if (endDateText != null && advancedSettings.endCalendar != null) {
                endDateText.setText(dayOfMonth + " " + advancedSettings.endCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + year);
            }
        }
    };

    /**
     * Opens on the stored start date, or today when there is none. Selection runs from now up to
     * the stored end date, or up to this time tomorrow when no end is stored, so the start cannot
     * be picked past a chosen end. The stored calendar is only read here, never changed.
     */
    private void showStartDatePicker(View textView) {
        Calendar c = Calendar.getInstance();
        if (advancedSettings != null && advancedSettings.startCalendar != null) {
            c = advancedSettings.startCalendar;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                startDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        if (advancedSettings != null && advancedSettings.endCalendar != null) {
            endDate = advancedSettings.endCalendar;
        }
        datePickerDialog.getDatePicker().setMaxDate(endDate.getTimeInMillis());
        Calendar startDate = Calendar.getInstance();
        datePickerDialog.getDatePicker().setMinDate(startDate.getTimeInMillis());

        try {
            datePickerDialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Opens on the stored end date, or tomorrow when there is none. The earliest selectable moment
     * is the later of now and the stored start, so an end before the start or before today cannot
     * be picked. No maximum is set.
     */
    private void showEndDatePicker(View textView) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        if (advancedSettings != null && advancedSettings.endCalendar != null) {
            c = advancedSettings.endCalendar;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                endDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        Calendar startDate = Calendar.getInstance();
        if (advancedSettings != null && advancedSettings.startCalendar != null) {
            startDate = advancedSettings.startCalendar;
        }
        Calendar today = Calendar.getInstance();
        datePickerDialog.getDatePicker().setMinDate(Math.max(today.getTimeInMillis(), startDate.getTimeInMillis()));

        try {
            datePickerDialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Back, close and dismiss all finish without calling setResult, so the caller receives
     * RESULT_CANCELED with no data.
     */
    private void onBackClick(View view) {
        finish();
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onDismissClick(View view) {
        finish();
    }

    /**
     * Nothing is written back until validation passes. highlightDays is indexed in the same order
     * as checkBoxes, so it needs at least 7 entries.
     */
    private void onSaveClick(View view) {
        // Nothing is written or returned unless every check passes; a failed check leaves the
        // screen open after its toast.
        if (validateInputs()) {
            for (int i = 0; i < checkBoxes.length; i++) {
                advancedSettings.highlightDays[i] = checkBoxes[i].isChecked();
            }
            Intent data = new Intent();
            data.putExtra("EXTRA_ADVANCE_SETTINGS", advancedSettings);
            data.putExtra("EXTRA_POSITION", position);

            // Reads the template fields back into offerData according to the type. PHOTOS, URL and
            // UNKNOWN add neither EXTRA_DATA nor EXTRA_TYPE, so their results carry only the
            // settings and the position.
            switch (type) {
                case BOGO:
                    offerData.additionalDetails = bogoInput.getText().toString();
                    data.putExtra("EXTRA_DATA", offerData);
                    data.putExtra("EXTRA_TYPE", type);
                    break;
                case PERCENTAGE:
                    offerData.additionalDetails = percentageTitleInput.getText().toString();
                    offerData.label = percentageCodeInput.getText().toString();
                    // This is reached only after validateInputs has confirmed that the value field
                    // is not blank.
                    offerData.discount = Integer.valueOf(percentageValueInput.getText().toString());
                    data.putExtra("EXTRA_DATA", offerData);
                    data.putExtra("EXTRA_TYPE", type);
                    break;
                case PERCENTAGE_2:
                    offerData.additionalDetails = percentage2TitleInput.getText().toString();
                    // When the field is empty, the previous discount is kept; validateInputs
                    // already rejects an empty field for this type before this point.
                    if (!TextUtils.isEmpty(percentage2ValueInput.getText().toString()))
                        offerData.discount = Integer.valueOf(percentage2ValueInput.getText().toString());
                    data.putExtra("EXTRA_DATA", offerData);
                    data.putExtra("EXTRA_TYPE", type);
                    break;
                case TEXT:
                    offerData.additionalDetails = textTitleInput.getText().toString();
                    offerData.label = textDescriptionInput.getText().toString();
                    data.putExtra("EXTRA_DATA", offerData);
                    data.putExtra("EXTRA_TYPE", type);
                    break;
            }

            // RESULT_OK is set only here, just before finishing, so the caller sees the data only
            // on a successful save.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    private void setupBottomSheet() {

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }
        });
    }

    /**
     * Passing true makes the status bar transparent over the translucent sheet; passing false sets
     * the theme's colorPrimaryDark. On versions before Lollipop this does nothing.
     */
    private void setStatusBarMode(boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(light ? Color.TRANSPARENT : ContextCompat.getColor(this, resolveThemeResourceId(R.attr.colorPrimaryDark)));
        }
    }

    private void checkAdvancedSettings() {
        if (advancedSettings == null) {

        }
    }

    private boolean validateInputs() {
        // year holds today at 00:00:00.000. An end date at any time today passes, because before
        // is strict; a day before today fails, and so does a missing end date. The checks run in
        // order and stop at the first failure with a single toast.
        Calendar year = Calendar.getInstance();
        year.set(Calendar.HOUR_OF_DAY, 0);
        year.set(Calendar.MINUTE, 0);
        year.set(Calendar.SECOND, 0);
        year.set(Calendar.MILLISECOND, 0);

        if (advancedSettings.endCalendar == null || advancedSettings.endCalendar.before(year)) {
            AppUtils.showToast(this, getString(R.string.error_date));
            return false;
        }

        // BOGO has no case here, so its text is saved even when empty. PHOTOS, URL and UNKNOWN
        // also go straight on to the checkbox check.
        switch (type) {
            case PERCENTAGE:
                if (TextUtils.isEmpty(percentageCodeInput.getText().toString().trim())) {
                    AppUtils.showToast(this, getString(R.string.error_all_values_required));
                    return false;
                }
                if (TextUtils.isEmpty(percentageValueInput.getText().toString().trim())) {
                    AppUtils.showToast(this, getString(R.string.error_all_values_required));
                    return false;
                }
                break;
            case PERCENTAGE_2:
                if (TextUtils.isEmpty(percentage2ValueInput.getText().toString().trim())) {
                    AppUtils.showToast(this, getString(R.string.error_all_values_required));
                    return false;
                }
                break;
            case TEXT:
                if (TextUtils.isEmpty(textDescriptionInput.getText().toString().trim())) {
                    AppUtils.showToast(this, getString(R.string.error_all_values_required));
                    return false;
                }
                break;
        }
        // At least one of the seven boxes must stay checked. Because initViews checks all of them,
        // this fails only after the user has cleared every one.
        boolean isSomethingSelected = false;
        for (int i = 0; i < checkBoxes.length; i++) {
            if (checkBoxes[i].isChecked()) {
                isSomethingSelected = true;
                break;
            }
        }
        if (!isSomethingSelected) {
            AppUtils.showToast(this, getString(R.string.error_offer_required_settings_max_limit));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the window's status bar colour changes here, so this can run before setContentView.
        setStatusBarMode(true);

        // Defaults are filled in here, before initViews, because initViews reads advancedSettings,
        // offerData and type without null checks.
        advancedSettings = getIntent().getParcelableExtra("EXTRA_ADVANCE_SETTINGS");
        decimalFormat = new DecimalFormat("00");
        if (advancedSettings == null) {
            advancedSettings = new DateRange();
        }

        offerData = getIntent().getParcelableExtra("EXTRA_DATA");

        if (offerData == null) {
            offerData = new Discount();
        }

        if (getIntent() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            position = getIntent().getIntExtra("EXTRA_POSITION", 0);
            type = (OfferTemplate) getIntent().getSerializableExtra("EXTRA_TYPE");
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "AddOffers";
        }

        // Without a type, URL is used: no template section is shown, no template field is
        // validated and none is returned.
        if (type == null) {
            type = OfferTemplate.URL;
        }

        // The layout must be inflated before initViews, because every findViewById there depends
        // on it.
        setContentView(R.layout.activity_offer_advanced_settings_translucent);

        initViews();
        setupBottomSheet();
        checkAdvancedSettings();
    }

    /**
     * Each template maps to the name that fromTemplateName compares against. PHOTOS, URL and
     * UNKNOWN share one name.
     */
    public enum OfferTemplate {
        BOGO("template_bogo"),
        PERCENTAGE("template_x_off"),
        PERCENTAGE_2("template_x_off_2"),
        TEXT("template_text"),
        PHOTOS(""),
        URL(""),
        UNKNOWN("");

        private String templateName;

        OfferTemplate(String s) {
            templateName = s;
        }

        public String getTemplateName() {
            return templateName;
        }

        /**
         * Searches in declaration order and returns the first match. A null or unmatched name
         * returns UNKNOWN. A name equal to the shared value returns PHOTOS, the first of the three
         * that carry it, so URL and UNKNOWN are never returned as a match.
         */
        public static OfferTemplate fromTemplateName(String name) {
            for (OfferTemplate template : OfferTemplate.values()) {
                if (template.getTemplateName().equals(name)) {
                    return template;
                }
            }
            return OfferTemplate.UNKNOWN;
        }
    }
}
