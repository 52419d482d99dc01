/*
 * Runs a screen that adds or edits a contact for one phone number, taken from the launching intent
 * as a "phone" extra, an edit URI or a shared vCard. Once both contact permissions are held, it
 * asks ContactViewModel for the user contact. userObserver then fills the form and starts watching
 * the stored contact for the same number, and that stored contact becomes the object saved. Two
 * check boxes set the pinned and starred flags on the loaded contact, and these flags drive the
 * avatar, the highlight colors and the status text. A picked photo is copied through
 * AnswersViewModel, and its copy progress marks the custom picture. Saving builds a Contact from
 * the form, and the save result opens a success dialog whose dismissal finishes the activity.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.fxn.pix.Pix;
import com.fxn.pix.PickOptions;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ContactSync;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.AnswersViewModel;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CircleImageView;
import app.file.PermissionChecker;
import media.picker.model.ImageResult;

import vcard.ContactCard;
import vcard.VcardReader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class AddContactActivity extends BaseActivity {

    /**
     * Requested together with request code 2 and checked as a pair by hasPermissions, so user data
     * is requested only when both are granted.
     */
    public static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};
    /**
     * Shown while a save runs and dismissed by uploadObserver whatever the result; saveContact
     * dismisses any older one before making a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Used here only to copy a picked photo file and to publish the copy progress that
     * copyObserver receives.
     */
    private AnswersViewModel imageViewModel;
    private EventLoggerViewModel analyticsViewModel;
    /**
     * Context carrying the chosen language; every label in refreshLabels is read from it. onCreate
     * sets it before the first refreshLabels, and onRefreshClick replaces it.
     */
    private Context themeContext;
    private ContactViewModel contactViewModel;
    private View closeButton, expandButton, saveButton, refreshButton;
    private TextView phoneLabel, toggleText, statusText, cancelButton;
    private TextView titleText, nameLabel, secondaryLabel, detailsLabel, detailsHintLabel;
    private TextView subtitleText, footerText;
    private ConstraintLayout detailsLayout, extraDetailsLayout;
    private EditText nameEdit, notesEdit, companyEdit, emailEdit;
    private LinearLayout backgroundLayout;
    private CircleImageView avatarImage;
    private CheckBox primaryCheckBox, secondaryCheckBox;
    //dialog popup
    private AlertDialog dialog;
    //data members
    private String phoneNumber, countryCode = "";
    /**
     * Set in onUserLoaded and null until then. Its pinned, starred and custom picture values are
     * read by the check box handlers, updateAvatar and saveContact.
     */
    private com.i2e1.taltenia.message.Contact contact = null;
    /**
     * Stored contact found by phone number; saveContact reuses it when present and creates a new
     * Contact only when it is still null.
     */
    private Contact localContact = null;
    private int defaultColor = AppUtils.getCompatColor(AppController.getInstance(), R.color.screen_background);
    private int highlightColor = AppUtils.getCompatColor(AppController.getInstance(), R.color.primary_color_input);
    /**
     * Set in onUserLoaded to true when the loaded contact has no name; onDestroy reports it with
     * the add-contact event.
     */
    private boolean isNewContact = true;
    /**
     * Turns true only when a save reports 100, and onDestroy reports it as 1 or 0.
     */
    private boolean contactPhotoChanged = false;
    /**
     * Analytics origin, read from EXTRA_ORIGIN; onCreate falls back to "AddContacts" when that is
     * empty.
     */
    private String origin = "";

    /**
     * Must run right after setContentView, because every other method reads these fields. It also
     * wires each view to its handler; a toggle label and an arrow both open or close the details
     * block.
     */
    private void bindViews() {
        backgroundLayout = findViewById(R.id.widget_main);
        avatarImage = findViewById(R.id.widget_icon);
        phoneLabel = findViewById(R.id.text_mobile_number);
        nameEdit = findViewById(R.id.text_name);
        notesEdit = findViewById(R.id.text_notes);
        companyEdit = findViewById(R.id.text_company);
        emailEdit = findViewById(R.id.text_email);
        toggleText = findViewById(R.id.text_toggle_details);
        expandButton = findViewById(R.id.image_expand_toggle);
        saveButton = findViewById(R.id.button_save);
        statusText = findViewById(R.id.text_status);
        cancelButton = findViewById(R.id.button_cancel);
        detailsLayout = findViewById(R.id.widget_details_header);
        extraDetailsLayout = findViewById(R.id.widget_details_main);
        refreshButton = findViewById(R.id.button_refresh);
        titleText = findViewById(R.id.label_title);
        nameLabel = findViewById(R.id.label_name);
        secondaryLabel = findViewById(R.id.label_notes);
        detailsLabel = findViewById(R.id.label_details_title);
        detailsHintLabel = findViewById(R.id.label_details_hint);
        primaryCheckBox = findViewById(R.id.checkbox_primary);
        secondaryCheckBox = findViewById(R.id.checkbox_secondary);
        subtitleText = findViewById(R.id.label_subtitle);
        footerText = findViewById(R.id.label_footer);
        closeButton = findViewById(R.id.button_close);
        toggleText.setOnClickListener(v -> onToggleClick(v));
        expandButton.setOnClickListener(v -> onHeaderClick(v));
        saveButton.setOnClickListener(v -> onSaveClick(v));
        avatarImage.setOnClickListener(v -> onPhotoClick(v));
        primaryCheckBox.setOnCheckedChangeListener((b, c) -> onPrimaryChecked(b, c));
        secondaryCheckBox.setOnCheckedChangeListener((b, c) -> onSecondaryChecked(b, c));
        // Redraws on every keystroke, because notes that are not empty switch the avatar to gold
        // and turn the highlight on, and emptying them switches both back.
        notesEdit.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(android.text.Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAvatar();
            }
        });
        refreshButton.setOnClickListener(v -> onRefreshClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        closeButton.setOnClickListener(v -> onCloseClick(v));
    }

    /**
     * Shows "not set" when both boxes share a state, whether both are off or both are on, and
     * "partial" when exactly one is on. Example: secondary on and primary off gives partial;
     * checking primary as well gives not set.
     */
    private void updateCheckBoxStatus() {
        if (!primaryCheckBox.isChecked() && !secondaryCheckBox.isChecked()) {
            statusText.setText(themeContext.getString(R.string.status_not_set));
        } else {
            if (primaryCheckBox.isChecked() && secondaryCheckBox.isChecked()) {
                statusText.setText(themeContext.getString(R.string.status_not_set));
            } else {
                statusText.setText(themeContext.getString(R.string.status_partial_set));
            }
        }
    }

    /**
     * Reads each label again from themeContext, so a language switch updates the screen without
     * recreating the activity. Detail labels and their hints are refreshed only while the details
     * block is visible, hints are set only on empty fields, and the status follows the same rule
     * as updateCheckBoxStatus but is parsed as HTML.
     */
    private void refreshLabels() {
        titleText.setText(HtmlCompat.fromHtml(themeContext.getString(R.string.label_main_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        nameLabel.setText(themeContext.getString(R.string.field_name_label));
        secondaryLabel.setText(themeContext.getString(R.string.field_memo));
        toggleText.setText(themeContext.getString(R.string.show_details));
        if (detailsLabel.getVisibility() == View.VISIBLE) {
            detailsLabel.setText(themeContext.getString(R.string.header_details));
            detailsHintLabel.setText(themeContext.getString(R.string.hint_details));
            if (companyEdit.getText().toString().isEmpty()) {
                companyEdit.setHint(themeContext.getString(R.string.field_address_label));
            }
            if (emailEdit.getText().toString().isEmpty()) {
                emailEdit.setHint(themeContext.getString(R.string.field_contact_info_text));
            }
        }
        cancelButton.setText(themeContext.getString(R.string.button_cancel));
        if (notesEdit.getText().toString().isEmpty()) {
            notesEdit.setHint(themeContext.getString(R.string.hint_memo));
        }
        phoneLabel.setText(phoneNumber);
        footerText.setText(themeContext.getString(R.string.info_add));
        subtitleText.setText(themeContext.getString(R.string.header_status));
        if (!primaryCheckBox.isChecked() && !secondaryCheckBox.isChecked()) {
            statusText.setText(HtmlCompat.fromHtml(themeContext.getString(R.string.status_not_set), HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            if (primaryCheckBox.isChecked() && secondaryCheckBox.isChecked()) {
                statusText.setText(HtmlCompat.fromHtml(themeContext.getString(R.string.status_not_set), HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                statusText.setText(HtmlCompat.fromHtml(themeContext.getString(R.string.status_partial_set), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }
    }

    /**
     * Uses the header's visibility as the open or closed state. Closing makes the header
     * INVISIBLE, so it keeps its space, while the extra block becomes GONE; the arrow turns 180
     * degrees when closed and back to 0 when open.
     */
    private void toggleDetails() {
        if (detailsLayout.getVisibility() == View.VISIBLE) {
            detailsLayout.setVisibility(View.INVISIBLE);
            extraDetailsLayout.setVisibility(View.GONE);
            expandButton.setRotation(180);
            toggleText.setText(themeContext.getString(R.string.show_details));
        } else {
            detailsLayout.setVisibility(View.VISIBLE);
            extraDetailsLayout.setVisibility(View.VISIBLE);
            expandButton.setRotation(0);
            toggleText.setText(themeContext.getString(R.string.hide_details));
        }
    }

    /**
     * Reads only the first card from the stream. The first whitespace-separated word of the
     * formatted name becomes the first name, and the rest become the last name. Any exception,
     * such as an unreadable URI or a card with no telephone, is printed and leaves phoneNumber as
     * it was. When it stays empty, onCreate shows the invalid-number toast and finishes.
     */
    private void importVCard(Uri contactUri) {
        try {
            String firstName = "";
            String lastName = "";
            InputStream fileInputStream = getContentResolver().openInputStream(contactUri);
            ContactCard vcf = VcardReader.parse(fileInputStream).first();
            if (!vcf.getFormattedName().getValue().isEmpty())
                firstName = vcf.getFormattedName().getValue().split("\\s")[0];
            // Example: "Ana Maria Lopez" gives first "Ana" and last "Maria Lopez ", each word
            // followed by a space, so the name field shows "Ana Maria Lopez ". A one-word name
            // leaves lastName empty, and the field gets a trailing space.
            if (!vcf.getFormattedName().getValue().isEmpty() && vcf.getFormattedName().getValue().split("\\s").length > 1) {
                String[] split = vcf.getFormattedName().getValue().split("\\s");
                StringBuilder s = new StringBuilder();
                for (int i = 1; i < split.length; i++) {
                    s.append(split[i]).append(" ");
                }
                lastName = s.toString();
            }
            // Only the first telephone entry is used; an empty list throws before the name is
            // shown and ends in the catch.
            phoneNumber = vcf.getTelephoneNumbers().get(0).getText();
            nameEdit.setText(firstName + " " + lastName);
            phoneLabel.setText(phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highlighted: the background turns highlightColor and checked boxes are tinted primary_color.
     * Otherwise: defaultColor background and checked boxes in accent_gold. Unchecked boxes get
     * secondary_color_input in both cases.
     */
    public void applyHighlight(boolean applyHighlight) {
        if (applyHighlight) {
            backgroundLayout.setBackgroundColor(highlightColor);
            if (primaryCheckBox.isChecked())
                CompoundButtonCompat.setButtonTintList(primaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.primary_color, null)));
            else
                CompoundButtonCompat.setButtonTintList(primaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.secondary_color_input, null)));
            if (secondaryCheckBox.isChecked())
                CompoundButtonCompat.setButtonTintList(secondaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.primary_color, null)));
            else
                CompoundButtonCompat.setButtonTintList(secondaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.secondary_color_input, null)));
        } else {
            backgroundLayout.setBackgroundColor(defaultColor);
            if (primaryCheckBox.isChecked())
                CompoundButtonCompat.setButtonTintList(primaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.accent_gold, null)));
            else
                CompoundButtonCompat.setButtonTintList(primaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.secondary_color_input, null)));
            if (secondaryCheckBox.isChecked())
                CompoundButtonCompat.setButtonTintList(secondaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.accent_gold, null)));
            else
                CompoundButtonCompat.setButtonTintList(secondaryCheckBox, ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.secondary_color_input, null)));
        }
    }

    private void onToggleClick(View v) {
        toggleDetails();
    }

    private void onHeaderClick(View v) {
        toggleDetails();
    }

    /**
     * The name is the only required field; an empty name shows a toast and nothing is saved.
     */
    private void onSaveClick(View v) {
        if (!nameEdit.getText().toString().isEmpty()) {
            saveContact();

        } else {
            Toast.makeText(getApplicationContext(), "Please, enter customer name", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the picker for one square profile image, with camera and preview. The result returns
     * through onActivityResult under request code 503, which must match the check there.
     */
    private void onPhotoClick(View v) {
        PickOptions options = PickOptions.init();
        options.setRequestCode(503);
        options.setCount(1);
        options.setPreview(true);
        options.setShowCamera(true);
        options.setMode(1);
        options.setAspectRatio(1, 1);
        options.setType("PROFILE");
        Pix.start(this, options, "AddContacts");
    }

    /**
     * Unchecking clears the notes, and the text watcher then redraws the avatar. pinned is set
     * before secondaryCheckBox.setChecked, because that call runs onSecondaryChecked, which reads
     * pinned for the highlight. Checking primary always checks secondary too, so pinned implies
     * starred.
     */
    private void onPrimaryChecked(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            notesEdit.setText(null);
        }
        contact.pinned = isChecked ? 1 : 0;
        updateAvatar();
        if (contact.pinned > 0) {
            secondaryCheckBox.setChecked(true);
        }
        updateCheckBoxStatus();
        applyHighlight(contact.pinned > 0);
    }

    /**
     * Unchecking secondary unchecks primary as well. Example: both on, the user unchecks
     * secondary, starred becomes 0, primary is unchecked, onPrimaryChecked clears the notes and
     * sets pinned to 0, and back here the highlight is turned off. The highlight follows pinned,
     * not starred.
     */
    private void onSecondaryChecked(CompoundButton buttonView, boolean isChecked) {
        contact.starred = isChecked ? 1 : 0;
        updateAvatar();
        if (contact.starred <= 0) {
            primaryCheckBox.setChecked(false);
        }
        updateCheckBoxStatus();
        applyHighlight(contact.pinned > 0);
    }

    /**
     * Flips the language code through AppUtils.toggleLanguage, builds a new themeContext from the
     * application context, and redraws every label with it.
     */
    private void onRefreshClick(View v) {
        countryCode = AppUtils.toggleLanguage(countryCode);
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = countryCode;
        themeContext = LocaleHelper.applyLocale(getApplicationContext(), setting);
        refreshLabels();
    }

    /**
     * Cancel and close both leave without saving; onDestroy still logs the event if a name was
     * typed.
     */
    private void onCancelClick(View v) {
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Receives the user contact for phoneNumber and starts watching the stored contact for the
     * same number, so localContact can be filled before a save. A null result is replaced by a new
     * contact holding only the number. A contact without a name counts as new and starts starred,
     * so the secondary box opens checked. The details block is opened when the address or notes
     * from its address info are present.
     */
    private void onUserLoaded(com.i2e1.taltenia.message.Contact contact) {
        Logger.logFatal("AddContactActivity userObserver :" + contact);
        contactViewModel.getContactByPhone(phoneNumber).observe(this, contactObserver);
        if (contact == null)
            contact = new com.i2e1.taltenia.message.Contact(phoneNumber, 0L);
        isNewContact = TextUtils.isEmpty(contact.name);
        this.contact = contact;
        if (TextUtils.isEmpty(contact.name)) {
            this.contact.starred = 1;
        }
        String name = "";
        if (!TextUtils.isEmpty(this.contact.name)) {
            name = this.contact.name;
            statusText.setText(HtmlCompat.fromHtml(getString(R.string.status_not_set), HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        nameEdit.setText(name);
        notesEdit.setText(this.contact.note);
        String city_name = this.contact.getAddressInfo().address;
        String email = this.contact.getAddressInfo().notes;
        companyEdit.setText(city_name);
        emailEdit.setText(email);
        if (!TextUtils.isEmpty(city_name) || !TextUtils.isEmpty(email)) {
            toggleDetails();
        }
        // Check box listeners fire only when the state changes, so these calls run the handlers
        // again and can rewrite starred and pinned. Secondary is set first; a pinned contact then
        // ends up starred, because checking primary also checks secondary.
        secondaryCheckBox.setChecked(this.contact.starred > 0);
        primaryCheckBox.setChecked(this.contact.pinned > 0);
        updateAvatar();
    }

    /**
     * Only progress value 1 is acted on: it marks the custom picture and reloads the avatar.
     * Clearing the URI first matters because ImageView skips setImageURI for the URI it already
     * shows, and the photo path does not change between copies.
     */
    private void onCopyProgress(Integer integer) {
        Logger.logFatal("copyProgress : " + integer);
        if (integer == 1) {
            contact.getAddressInfo().customPic = 1;
            avatarImage.setImageURI(null);
            avatarImage.setImageURI(contact.getPhotoUri());
        }
    }

    /**
     * Any value other than 100 counts as a failed save and shows the error toast. The progress
     * dialog is dismissed first in both cases, and only success opens the success dialog.
     */
    private Observer<Integer> uploadObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer uploadProgress) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (uploadProgress == 100) {
                contactPhotoChanged = true;
                AppUtils.showToast(AddContactActivity.this, getString(R.string.profile_saved));
                showSuccessDialog();
            } else {
                AppUtils.showToast(AddContactActivity.this, getString(R.string.profile_save_error));
            }
        }
    };

    /**
     * localContact may become null here when no stored contact matches, and saveContact then
     * creates one.
     */
    private Observer<Contact> contactObserver = contact -> onContactLoaded(contact);

    private void onContactLoaded(Contact contactExists) {
        Logger.logFatal("AddContactActivity contactExists :" + contactExists);
        localContact = contactExists;
    }

    private Observer<com.i2e1.taltenia.message.Contact> userObserver = contact -> onUserLoaded(contact);

    /**
     * The first request goes to the system prompt. Once permissionRequested is true after a
     * refusal, this screen's own dialog is shown instead, and it offers a retry or the app
     * settings.
     */
    private void requestContactPermission() {
        if (permissionRequested) {
            showPermissionDialog();
        } else {
            ActivityCompat.requestPermissions(AddContactActivity.this, CONTACT_PERMISSIONS, 2);
        }
    }

    /**
     * The dialog field is shared with the success dialog, so any open one is closed before it is
     * replaced. Texts are drawn in the language from DeviceLocale.
     */
    private void showPermissionDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        // A one-element array, so the toggle lambda can change the current language code between
        // clicks.
        String[] languageCode = {DeviceLocale.getLanguageCode()};
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCode[0];
        Context dialogContext = LocaleHelper.applyLocale(AddContactActivity.this, languageSetting);
        View view = inflater.inflate(R.layout.dialog_permission, null);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(true);
        dialog = alertDialogBuilder.create();
        ((TextView) view.findViewById(R.id.dialog_title)).setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.label_permission_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.dialog_desc)).setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.label_taltenia_android_permission_description), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.button_later)).setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.label_dialog_later), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.button_allow)).setText(HtmlCompat.fromHtml(dialogContext.getString(R.string.go_to_settings), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.button_later)).setOnClickListener(v -> onPermissionGrantClick(v));
        // Below Android M permissions are granted at install, so settings are never needed there.
        // Otherwise settings are needed only while the permission is missing and no rationale is
        // offered.
        boolean goToSettings = true;
        // settings are only needed when the permission was denied for good
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PermissionChecker.hasPermissions(AddContactActivity.this, new String[]{Manifest.permission.READ_CONTACTS}) ||
                this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            goToSettings = false;
        }
        // A lambda may capture only an effectively final local, so the final result is copied
        // here.
        final boolean finalGoToSettings = goToSettings;
        ((TextView) view.findViewById(R.id.button_allow)).setOnClickListener(v -> onPermissionRequestClick(finalGoToSettings, v));
        TextView title = (TextView) view.findViewById(R.id.label_title);
        ((TextView) view.findViewById(R.id.button_toggle)).setOnClickListener(v -> onPopupClick(languageCode, title, view, dialogContext, v));
        // The dialog is cancelable, so back or a tap outside lands here and counts as a refusal.
        dialog.setOnCancelListener(c -> onPopupCancel(c));
        try {
            dialog.show();
        } catch (Exception e) {
        }
        ;

        // Widens the window to the screen width after show; getWindow works because create has
        // already run.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Bound to the later button: it logs each contact permission as declined and closes the
     * screen.
     */
    private void onPermissionGrantClick(View v) {
        dialog.dismiss();
        AppUtils.showToast(AddContactActivity.this, getString(R.string.settings_request_msg));
        logPermissions(CONTACT_PERMISSIONS, false);
        finish();
    }

    /**
     * val chooses between opening app settings, whose return under 501 is checked again in
     * onActivityResult, and a new system request under code 2.
     */
    private void onPermissionRequestClick(boolean val, View v) {
        logPermissions(CONTACT_PERMISSIONS, true);
        if (val) {
            PermissionChecker.openAppSettings(this, 501);
        } else {
            ActivityCompat.requestPermissions(AddContactActivity.this, CONTACT_PERMISSIONS, 2);
        }
        dialog.dismiss();
    }

    /**
     * Flips the dialog language in place, posts the choice as a setting from the popup, and
     * rewrites the dialog texts. It also sets the view found under label_title inside the dialog.
     */
    private void onPopupClick(String[] languageCode, TextView title, View view, Context dialogContext, View v) {
        languageCode[0] = AppUtils.toggleLanguage(languageCode[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCode[0];
        Context applyLocale = LocaleHelper.applyLocale(AddContactActivity.this, languageSetting);
        LocaleHelper.postLanguageSetting("AppOnBoarding", languageCode[0], "popup");
        title.setText(applyLocale.getString(R.string.label_main_title));
        ((TextView) view.findViewById(R.id.dialog_title)).setText(HtmlCompat.fromHtml(applyLocale.getString(R.string.label_permission_title), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.dialog_desc)).setText(HtmlCompat.fromHtml(applyLocale.getString(R.string.label_taltenia_android_permission_description), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.button_allow)).setText(HtmlCompat.fromHtml(applyLocale.getString(R.string.go_to_settings), HtmlCompat.FROM_HTML_MODE_COMPACT));
        ((TextView) view.findViewById(R.id.button_later)).setText(HtmlCompat.fromHtml(applyLocale.getString(R.string.label_dialog_later), HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Behaves like the later button: logs a refusal, shows the settings toast and finishes.
     */
    private void onPopupCancel(DialogInterface c) {
        dialog.dismiss();
        logPermissions(CONTACT_PERMISSIONS, false);
        AppUtils.showToast(AddContactActivity.this, getString(R.string.settings_request_msg));
        finish();
    }

    /**
     * With no loaded contact it just finishes. Otherwise it records in app preferences that a
     * contact was added and shows a success dialog that cannot be cancelled. Its dismiss listener
     * finishes the activity, so every button ends the screen.
     */
    private void showSuccessDialog() {
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
        }
        if (contact == null) {
            finish();
        } else {
            AppController.getAppPreferences().setContactAdded(true);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_successful, null);
            alertDialogBuilder.setView(view);
            dialog = alertDialogBuilder.create();
            dialog.setCancelable(false);
            ((TextView) view.findViewById(R.id.text_success_desc)).setText(HtmlCompat.fromHtml(getString(R.string.label_taltenia_android_dialog_desc_we_can_use_both_numbers_to_deliver_your_message_quickly), HtmlCompat.FROM_HTML_MODE_COMPACT));
            view.findViewById(R.id.button_share).setOnClickListener(v -> onShareClick(v));
            view.findViewById(R.id.button_disable).setOnClickListener(v -> onDismissClick(v));
            view.findViewById(R.id.button_success_later).setOnClickListener(v -> onLaterClick(v));
            dialog.setOnCancelListener(c -> onDialogCancel(c));
            dialog.setOnDismissListener(d -> onDialogDismiss(d));
            try {
                dialog.show();
            } catch (Exception e) {
            }
            ;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    /**
     * Opens the sharing screen with the contact's mobile number and origin "contact". Dismissing
     * the dialog also finishes through the dismiss listener.
     */
    private void onShareClick(View v) {
        Intent intent = new Intent(AddContactActivity.this, LinqSharingActivity.class);
        intent.putExtra("EXTRA_PHONE_NUMBER", contact.mobile);
        intent.putExtra("EXTRA_ORIGIN", "contact");
        intent.putExtra("EXTRA_PARENT_ORIGIN", "contact");
        startActivity(intent);
        dialog.dismiss();
        finish();
    }

    /**
     * Both the disable and later buttons only dismiss, and the dismiss listener then finishes the
     * activity.
     */
    private void onDismissClick(View v) {
        dialog.dismiss();
    }

    private void onLaterClick(View v) {
        dialog.dismiss();
    }

    private void onDialogCancel(DialogInterface c) {
        finish();
    }

    private void onDialogDismiss(DialogInterface d) {
        finish();
    }

    private Observer<Integer> copyObserver = progress -> onCopyProgress(progress);

    /**
     * Replaces any open progress dialog. The name is split on whitespace or apostrophes: the first
     * piece becomes the first name, and the rest are joined with trailing spaces. Example: "Jo
     * O'Neil" gives first "Jo" and last "O Neil ". onSaveClick has already checked that the name
     * is not empty.
     */
    private void saveContact() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(AddContactActivity.this);
        progressDialog.setMessage(getString(R.string.profile_saving));
        progressDialog.setCancelable(true);
        if (progressDialog != null)
            progressDialog.show();
        String username[] = nameEdit.getText().toString().split("[\\s']");
        StringBuilder last1 = new StringBuilder();
        String first = "", last = "";
        if (username.length > 1) {
            first = username[0];
            for (int i = 1; i < username.length; i++) {
                last1.append(username[i]).append(" ");
            }
            last = last1.toString();
        } else {
            first = username[0];
        }
        String note = notesEdit.getText().toString();
        if (localContact == null)
            localContact = new Contact();
        // Each form field is copied into localContact through the setters below, and the full name
        // text is passed to setAddress.
        localContact.setFirstName(first);
        localContact.setLastName(last);
        localContact.setAddress(nameEdit.getText().toString());
        localContact.setMobile(emailEdit.getText().toString());
        localContact.setDisplayName(companyEdit.getText().toString());
        localContact.setPhoneNumber(phoneNumber);
        localContact.setHidden(false);
        // Blocked follows pinned and verified follows starred, but a note that is not empty sets
        // blocked to true below even when the primary box is off.
        localContact.setBlocked(this.contact.pinned > 0);
        localContact.setVerified(this.contact.starred > 0);
        if (!note.isEmpty()) {
            localContact.setInterest(note);
            localContact.setBlocked(true);
        } else {
            localContact.setInterest("");
        }
        // customPic is set only after a photo copy finishes, so only then is the contact's photo
        // URI kept.
        if (contact.getAddressInfo().customPic > 0) {
            localContact.setMuted(true);
            localContact.setPhotoUri(contact.getPhotoUri());
        } else {
            localContact.setMuted(false);
            localContact.setPhotoUri(null);
        }
        // The save result arrives in uploadObserver; this screen finishes only after the success
        // dialog is dismissed.
        contactViewModel.saveContact(localContact).observe(this, uploadObserver);
        Logger.log("fatalContact", "contact added");
    }

    /**
     * Copies the picked file onto the contact's own photo path, so the reload in onCopyProgress
     * reads the same URI. The copy result reaches onCopyProgress through copyObserver.
     */
    private void copyPhotoFile(Uri imageUri) {
        Logger.logFatal("File:" + imageUri.getPath());
        File source = new File(imageUri.getPath());
        File destination = new File(contact.getPhotoUri().getPath());
        imageViewModel.copyFile(source, destination);
    }

    /**
     * Priority: a custom picture wins, then pinned or notes that are not empty give gold, then
     * starred gives green, and anything else gets the default image. Example: starred only with
     * empty notes gives the green avatar with an accent_gold border and no highlight. The custom
     * picture branch leaves the border as it was.
     */
    private void updateAvatar() {
        if (contact.getAddressInfo().customPic > 0)
            avatarImage.setImageURI(contact.getPhotoUri());
        else if (contact.pinned > 0 || !TextUtils.isEmpty(notesEdit.getText())) {
            avatarImage.setImageResource(R.drawable.ic_avatar_gold);
            avatarImage.setBorderColor(getResources().getColor(R.color.primary_color));
        } else if (contact.starred > 0) {
            avatarImage.setImageResource(R.drawable.ic_avatar_green);
            avatarImage.setBorderColor(getResources().getColor(R.color.accent_gold));
        } else {
            avatarImage.setImageResource(R.drawable.ic_avatar_default);
            avatarImage.setBorderColor(getResources().getColor(R.color.primary_color));
        }
        applyHighlight(contact.pinned > 0 || !TextUtils.isEmpty(notesEdit.getText()));
    }

    /**
     * Code 501 is the return from app settings: while permissions are still missing, the retry
     * dialog comes back. Code 503 is the photo picker, which uses the last image of MODEL_LIST and
     * skips results without a path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            if (!PermissionChecker.hasPermissions(AddContactActivity.this, CONTACT_PERMISSIONS)) {
                permissionRequested = true;
                requestContactPermission();
            } else {
                //permissions were granted
                contactViewModel.requestUserData(phoneNumber);
            }
        } else {
            if (requestCode == 503 && resultCode == RESULT_OK) {
                ArrayList<ImageResult> images = data.getParcelableArrayListExtra("MODEL_LIST");
                if (images != null && images.size() > 0) {
                    Uri imageUri = images.get(images.size() - 1).uri;
                    if (imageUri != null && !TextUtils.isEmpty(imageUri.getPath())) {
                        copyPhotoFile(imageUri);
                    }
                }
            }
        }
    }

    /**
     * bindViews must come first, and the view models must exist before the number is read, because
     * importVCard and the observers use them. Both observers are registered before
     * requestUserData, and the language context is built last, just before the first
     * refreshLabels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        bindViews();
        analyticsViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        imageViewModel = new ViewModelProvider(AddContactActivity.this).get(AnswersViewModel.class);
        if (getIntent() != null) {
            // The number comes from the first matching source: a "phone" extra, then an edit
            // intent's contact URI, then a vCard in a view intent.
            if (getIntent().hasExtra("phone")) {
                phoneNumber = getIntent().getStringExtra("phone");
            } else if (Objects.equals(getIntent().getAction(), Intent.ACTION_EDIT)) {
                phoneNumber = ContactSync.getNumberFromContactUri(getIntent().getData());
            } else if (Objects.equals(getIntent().getAction(), Intent.ACTION_VIEW)) {
                importVCard(getIntent().getData());
                Logger.log("fatalContacts", getIntent().getData().getPath());
            }

        }
        // The return is needed because every later step depends on the number.
        if (TextUtils.isEmpty(phoneNumber)) {
            AppUtils.showToast(this, getString(R.string.invalid_mobile));
            finish();
            return;
        }
        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN"))
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        if (TextUtils.isEmpty(origin))
            origin = "AddContacts";
        // onUserLoaded starts from here; it then registers the stored-contact lookup.
        contactViewModel.getUserContact().observe(this, userObserver);
        imageViewModel.getCopyProgress().observe(this, copyObserver);
        if (PermissionChecker.hasPermissions(AddContactActivity.this, CONTACT_PERMISSIONS)) {
            contactViewModel.requestUserData(phoneNumber);
        } else {
            requestContactPermission();
        }
        // The saved language preference sets the starting language, which onRefreshClick can later
        // flip for this screen.
        countryCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = countryCode;
        themeContext = LocaleHelper.applyLocale(getApplicationContext(), setting);
        refreshLabels();
    }

    /**
     * Logs the add-contact event only when a name was typed, including after cancel, with the
     * new-contact flag and photo change as 1 or 0.
     */
    @Override
    protected void onDestroy() {
        if (analyticsViewModel != null && nameEdit != null && !TextUtils.isEmpty(nameEdit.getText())) {
            analyticsViewModel.logAddContact(origin, nameEdit.getText().toString(), isNewContact, contactPhotoChanged ? 1 : 0);
        }
        super.onDestroy();
    }

    /**
     * Logs each permission as 1 or 0 from its current state, not from grantResults. It then
     * follows the same branch as the return from settings: retry until granted, or load the user
     * data.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (permissions != null) {
                    for (String permission : permissions) {
                        analyticsViewModel.logPermissionResult("contact", permission, "",
                                PermissionChecker.hasPermission(AddContactActivity.this, permission) ? 1 : 0);
                    }
                }
                if (!PermissionChecker.hasPermissions(AddContactActivity.this, CONTACT_PERMISSIONS)) {
                    permissionRequested = true;
                    requestContactPermission();
                } else {
                    //permissions were granted
                    contactViewModel.requestUserData(phoneNumber);
                }
            }
        }
    }

    /**
     * Turns true after the first refusal and switches requestContactPermission from the system
     * prompt to this screen's own dialog.
     */
    private boolean permissionRequested = false;

    /**
     * val is true when the user chose to allow or retry, and false when they declined.
     */
    public void logPermissions(String[] permissions, boolean val) {
        if (permissions != null) {
            for (String permission : permissions) {
                analyticsViewModel.logPermissionRequest("contact", permission, val);
            }
        }
    }
}
