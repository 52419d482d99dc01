/*
 * Collects a phone number and an optional name, then hands the number on to
 * ClientCommunicationActivity, saving it first as a hidden contact in one case. onCreate picks the
 * target app package from the intent or AppUtils and finishes at once when none is found. It then
 * reads the origin and channel flags, builds a localized context from the stored language code and
 * binds the views. A text watcher trims the number and shows the next button once it has ten
 * characters. Tapping that button checks the number, builds a Contact, and either adds it through
 * ContactViewModel or goes straight to the next screen. A RESULT_OK from that screen is passed
 * back to this activity's caller.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.ContactViewModel;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;

public class ShareToNumberActivity extends BaseActivity {

    private ContactViewModel contactViewModel;
    private EventLoggerViewModel shareViewModel;
    private TextInputLayout phoneInputLayout;
    private EditText phoneInput, messageInput;
    private TextView footerText, titleText, headerText;
    private FloatingActionButton fab;
    /**
     * Starts true and is first replaced by the "isWhatsAppOrigin" extra. At the end of onCreate,
     * updateWhatsAppToggle replaces it again based on whether the package name contains
     * "com.whatsapp".
     */
    private boolean isWhatsApp = true;
    /**
     * Every visible string is read from this context, so a language toggle can re-render the text
     * without recreating the activity.
     */
    private Context localizedContext;
    private ImageView appIcon;
    private String languageCode = "";
    private CheckBox optInCheckBox;

    private String selectedApp, origin;

    /**
     * Set by each submitContact and read later in onContactAdded to decide whether the contact
     * update is logged.
     */
    private boolean isNameEmpty = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1212 is the request code used by openClientCommunication. When that screen succeeds,
        // this one also returns RESULT_OK and closes, so its caller sees the whole flow as done.
        if (requestCode == 1212 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHARE_SELECTED_APP")) {
            selectedApp = getIntent().getStringExtra("EXTRA_SHARE_SELECTED_APP");
        }

        if (TextUtils.isEmpty(selectedApp)) {
            selectedApp = AppUtils.getWhatsAppBusinessPackage(AppController.getInstance());
        }

        // If the WhatsApp Business lookup also gives nothing, the activity finishes before
        // setContentView, so no views are ever bound.
        if (TextUtils.isEmpty(selectedApp)) {
            finish();
            return;
        }

        setContentView(2131558543);

        contactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        shareViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
        }

        if (getIntent() != null && getIntent().hasExtra("isWhatsAppOrigin")) {
            isWhatsApp = getIntent().getBooleanExtra("isWhatsAppOrigin", true);
        }

        if (TextUtils.isEmpty(origin)) {
            origin = "ShareOptions";
        }

        languageCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        // The locale is applied to a separate context rather than to the activity itself. The
        // texts are then drawn from that context in updateTexts.
        localizedContext = LocaleHelper.applyLocale(this, setting);

        //Init view
        bindViews();
        // updateTexts runs before updateWhatsAppToggle, so the title follows the intent's
        // isWhatsAppOrigin extra. The toggle then overwrites isWhatsApp from the package name,
        // with event logging turned off.
        updateTexts();
        updateWhatsAppToggle(selectedApp.contains("com.whatsapp"), false);
    }

    private void bindViews() {
        setupToolbar();
        footerText = findViewById(R.id.footer);
        fab = findViewById(R.id.fab);
        headerText = findViewById(R.id.tv_header);
        titleText = findViewById(R.id.tv_title);
        optInCheckBox = findViewById(R.id.optInCheckBox);
        appIcon = findViewById(R.id.iv_app);
        phoneInputLayout = findViewById(R.id.phone_layout);
        phoneInput = findViewById(R.id.phone_num);
        messageInput = findViewById(R.id.phone_msg);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.logFatal("afterTextChanged " + s);
                // Only input longer than 10 characters is rewritten. For example, "98765 43210"
                // (11 characters) loses its space to become "9876543210". With a country code,
                // "919876543210" keeps its last 10 digits.
                if (!TextUtils.isEmpty(s) && s.length() > 10) {
                    String phoneNumber = s.toString().replaceAll(" ", "");
                    if (phoneNumber.length() > 10) {
                        phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                    }
                    // setText fires this watcher again. The new text is at most 10 characters, so
                    // the second pass skips this block and only updates the button.
                    phoneInput.setText(phoneNumber);
                }
                // The next button appears at 10 or more characters. Spaces still count here, so
                // "98765 4321" shows it even though it holds only 9 digits.
                if (phoneInput.length() >= 10) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });
        phoneInput.requestFocus();

        fab.setOnClickListener(this::onNextClick);
        findViewById(R.id.language_click).setOnClickListener(this::onLanguageClick);
    }

    private void onNextClick(View view) {
        // The number is cleaned again because the watcher keeps short input with spaces. For
        // example, "98765 4321" becomes 9 digits here and is rejected by the check below.
        String phoneNumber = phoneInput.getText().toString().replaceAll(" ", "");
        if (phoneNumber.length() > 10) {
            phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
        }
        if (!AppUtils.isTenDigits(phoneNumber)) {
            AppUtils.showToast(this, "Invalid Phone Number");
            phoneInput.requestFocus();
            return;
        }
        // submitContact and openClientCommunication read the raw field text, not the cleaned
        // number built here.
        submitContact();
    }

    private void onLanguageClick(View view) {
        // Switches to the other language code, rebuilds the localized context and redraws every
        // text in place.
        languageCode = AppUtils.toggleLanguage(languageCode);
        LanguageSetting setting = new LanguageSetting();
        setting.languageCode = languageCode;
        localizedContext = LocaleHelper.applyLocale(this, setting);

        updateTexts();
    }

    private void openClientCommunication() {
        Intent intent = new Intent(this, ClientCommunicationActivity.class);
        // The origin is fixed as "number". The request code must match the check in
        // onActivityResult for the success result to be passed back.
        intent.putExtra("EXTRA_MOBILE_NO", phoneInput.getText().toString());
        intent.putExtra("EXTRA_ORIGIN", "number");
        startActivityForResult(intent, 1212);
    }

    private void updateTexts() {
        if (!isWhatsApp) {
            titleText.setText(localizedContext.getString(2131952624));
        } else {
            titleText.setText(localizedContext.getString(2131952757));
        }
        // Header and footer strings are parsed as HTML in compact mode, so markup in them is
        // rendered rather than shown as text.
        headerText.setText(HtmlCompat.fromHtml(localizedContext.getString(2131952262), HtmlCompat.FROM_HTML_MODE_COMPACT));
        footerText.setText(HtmlCompat.fromHtml(localizedContext.getString(2131953684), HtmlCompat.FROM_HTML_MODE_COMPACT));
        phoneInputLayout.setHint(localizedContext.getString(2131951961));
        optInCheckBox.setText(localizedContext.getString(2131952553));
    }

    private void setupToolbar() {
        //Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is blank and the up arrow is enabled. Pressing the arrow is handled in
        // onOptionsItemSelected, which just finishes without a result.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateWhatsAppToggle(boolean isSelected, boolean shouldLogEvent) {
        isWhatsApp = isSelected;
        // The icon follows the flag. The send-channel event is logged only when shouldLogEvent is
        // true, and onCreate passes false.
        appIcon.setImageResource(isWhatsApp ? 2131231817 : 2131231441);
        if (shouldLogEvent) {
            shareViewModel.logSendChannel("number", isWhatsApp);
        }
    }

    private void submitContact() {
        // Splits on whitespace or apostrophes. "A B C" gives first name "A" and last name "B C "
        // with a trailing space. Empty input splits to one empty string, so the first name falls
        // back to the phone number below.
        String[] name = messageInput.getText().toString().split("[\\s']");
        String firstName = "";
        String lastName = "";
        StringBuilder builder = new StringBuilder();
        if (name.length > 1) {
            firstName = name[0];
            for (int i = 1; i < name.length; i++) {
                builder.append(name[i]).append(" ");
            }
            lastName = builder.toString();
        } else if (name.length == 1) {
            firstName = name[0];
        }

        Contact contact = new Contact();
        // With no first name, the phone text becomes the first name and the contact is marked
        // hidden.
        if (TextUtils.isEmpty(firstName)) {
            firstName = phoneInput.getText().toString();
            isNameEmpty = true;
        } else {
            isNameEmpty = false;
        }

        contact.setPhoneNumber(phoneInput.getText().toString());
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setBlocked(false);
        contact.setVerified(false);
        // The whole text of the name field is also stored as the contact's address.
        contact.setAddress(messageInput.getText().toString());
        contact.setHidden(isNameEmpty);

        // The contact is saved only when no name was typed and the opt-in box is checked. In every
        // other case the next screen opens without saving anything.
        if (isNameEmpty && optInCheckBox.isChecked()) {
            contactViewModel.addContact(contact).observe(this, addContactObserver);

        } else {
            openClientCommunication();
        }
    }

    /**
     * Held as one final observer so every addContact result goes through onContactAdded.
     */
    private final Observer<Integer> addContactObserver = integer -> onContactAdded(integer);

    private void onContactAdded(Integer integer) {
        Logger.logFatal("Add to contacts status : " + integer);
        // A status of 100 clears isNameEmpty. The next screen opens whatever the status is.
        if (integer == 100 && this.isNameEmpty) {
            this.isNameEmpty = false;
        }
        openClientCommunication();
        // The flag is cleared above only for status 100. The update is logged only when the flag
        // is false and the name field has text.
        if (!isNameEmpty && shareViewModel != null && messageInput != null && !TextUtils.isEmpty(messageInput.getText())) {

            shareViewModel.logUpdateContact("SmartReplyCRM", messageInput.getText().toString(), true, integer == 100 ? 1 : 0);
        }
    }
}
