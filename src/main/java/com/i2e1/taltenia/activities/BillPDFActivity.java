/*
 * Builds a bill as HTML from an asset template, previews it in a WebView, and prints it to a PDF
 * whose path is returned to the caller. All state flows through the placeholders map: the name and
 * amount inputs, the intent images and the shop profile from ListingViewModel each write keys, and
 * renderTemplate substitutes them on every change. When upiId or paytmId is known,
 * updatePaymentLink builds a payment URL. After a one-second debounce a QR image of that URL is
 * saved to the cache, and after a further half-second debounce it appears in the preview. If the
 * profile has no payment method, a dialog asks for the ids.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ContactSync;
import com.i2e1.taltenia.share.UrlHelper;
import com.i2e1.taltenia.listing.Shop;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.viewmodel.ListingViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import media.picker.model.ImageResult;
import pdf.print.PdfPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class BillPDFActivity extends BaseActivity {

    private EditText nameInput;
    private EditText amountInput;
    /**
     * The whole asset HTML, with its lines joined without newlines. It is assigned near the end of
     * onCreate.
     */
    private String template;
    private WebView previewWebView;

    /**
     * Key-to-value map read by renderTemplate. AMOUNT and CUSTOMER_NAME start as empty strings, so
     * updateSendButton begins disabled instead of reading null.
     */
    private HashMap<String, String> placeholders;
    private CardView sendCard;

    private ChatHeadData billOptions;

    private EventLoggerViewModel billViewModel;

    private String phoneNumber;
    private String upiId;
    private String paytmId;
    private AlertDialog upiDialog;
    /**
     * Raw amount text, copied into the payment link query.
     */
    private String amount;
    private ListingViewModel paymentViewModel;
    private Handler handler;

    /**
     * These runnables are removed before each delayed repost, so a burst of updates leads to a
     * single run.
     */
    private Runnable refreshRunnable = () -> refreshPreview();

    private Runnable paymentLinkRunnable = () -> generateQrCode();
    private String paymentLink;

    /**
     * Send is enabled only when both the name and amount placeholders are non-empty. For example,
     * name "A" with amount "" keeps the card grey and disabled.
     */
    private void updateSendButton() {

        int colorEnabled = Color.parseColor("#1da1f2");
        int colorDisabled = Color.parseColor("#999999");

        String name = this.placeholders.get("CUSTOMER_NAME");
        String amount = this.placeholders.get("AMOUNT");
        boolean isValid = !TextUtils.isEmpty(name) && !TextUtils.isEmpty(amount);

        if (isValid) {
            this.sendCard.setCardBackgroundColor(colorEnabled);
            this.sendCard.setEnabled(true);
        } else {
            this.sendCard.setCardBackgroundColor(colorDisabled);
            this.sendCard.setEnabled(false);
        }

    }

    /**
     * Runs each time the listing LiveData emits. Payment ids from the profile start a payment
     * link; otherwise the id dialog opens. Then the shop keys are filled and the template is
     * re-rendered.
     */
    private Observer<Shop> profileObserver = new Observer<Shop>() {
        @Override
        public void onChanged(Shop profile) {

            phoneNumber = profile.getName();
            if (profile.getPayment().hasPaymentMethod()) {
                upiId = profile.getPayment().getUpiId();
                paytmId = profile.getPayment().getPaytmNumber();
                updatePaymentLink();
            } else {
                showUpiDialog();
            }

            placeholders.put("PHONE_NUMBER", phoneNumber);
            placeholders.put("BRAND_NAME", profile.getBusiness().getBusinessNameOrDefault());
            placeholders.put("PROFILE_PHOTO", profile.getPrimaryPhone());

            renderTemplate();
        }
    };

    private void refreshPreview() {

        renderTemplate();
    }

    /**
     * Writes a 160 by 160 image to the same cache file each time, so a new QR replaces the old
     * one. The callback receives a result string.
     */
    private void generateQrCode() {
        // the QR image of the payment link is written to the cache directory
        final File imageFile = new File(getCacheDir().getPath(), "payment_qr_temp.jpg");
        AppController.getMediaRepository().saveQrImageAsync(paymentLink, imageFile, 160, 160,
                (result) -> onQrGenerated(imageFile, result));
    }

    private void onQrGenerated(File file, String result){

        // Only the result "success" sets PAYMENT_QR; any other result leaves the preview without a
        // QR. The file URL can load because the WebView allows file access.
        if (result.equals("success")) {
            placeholders.put("PAYMENT_QR", "file://" + file.getAbsolutePath());
            // The half-second delay merges a QR update and nearby text updates into one render.
            this.handler.removeCallbacks(refreshRunnable);
            this.handler.postDelayed(refreshRunnable, 500);
        }
    }

    private void onBackClicked(View view){

        finish();
    }

    /**
     * Checks the raw inputs, not the placeholders, with a separate toast for each missing field.
     * The PDF always goes to cache/bills/Bill.pdf, and any old file there is deleted first.
     */
    private void onSendClicked(View view){

        if (TextUtils.isEmpty(this.nameInput.getText()) && TextUtils.isEmpty(this.amountInput.getText())) {
            AppUtils.showToast(this, "Add Name and Total Payable amount before sending the Bill");
            return;
        }

        if (TextUtils.isEmpty(this.nameInput.getText())) {
            AppUtils.showToast(this, "Add Name before sending the Bill");
            return;
        }

        if (TextUtils.isEmpty(this.amountInput.getText())) {
            AppUtils.showToast(this, "Add Total Payable amount before sending the Bill");
            return;
        }

        final File pdfStore = new File(getCacheDir().getPath() + File.separator + "bills");
        if (!pdfStore.exists()) {
            pdfStore.mkdirs();
        }

        final File pdfFile = new File(pdfStore, "Bill.pdf");
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait");
        progressDialog.show();

        // Prints whatever the WebView shows at this moment. On success the path goes back as the
        // "path" extra with RESULT_OK; on failure a toast is shown and RESULT_CANCELED is set. The
        // progress dialog is dismissed in both cases.
        PdfPrinter.printToPdf(previewWebView, pdfStore, "Bill.pdf", new PdfPrinter.Callback() {
            @Override
            public void onSuccess(String path) {
                progressDialog.dismiss();
                Intent result = new Intent();
                result.putExtra("path", path);
                setResult(Activity.RESULT_OK, result);
                finish();
                billViewModel.logBillAdded("Bills", nameInput.getText().toString(), amountInput.getText().toString());
            }

            @Override
            public void onFailure() {
                AppUtils.showToast(BillPDFActivity.this, getString(R.string.bill_failed));
                progressDialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * An empty field gives an empty id, which updatePaymentLink treats as absent, so no link is
     * made.
     */
    private void onUpiDialogConfirm(EditText upi, EditText paytm, View view){

        upiDialog.dismiss();
        upiId = upi.getText().toString();
        paytmId = paytm.getText().toString();
        updatePaymentLink();
        renderTemplate();
    }

    private void onUpiDialogCancel(View view){

        upiDialog.dismiss();
    }

    /**
     * Replaces each $$KEY$$ with its HTML-encoded value. Example: "Hi $$CUSTOMER_NAME$$" with
     * "A&B" gives "Hi A&amp;B". A key with no value appends the text "null". Markers must come in
     * pairs.
     */
    private void renderTemplate() {

        StringBuilder stringBuilder = new StringBuilder();
        int start = 0;
        while(true){

            // Each pass copies the text up to the next opening marker, then reads the key up to
            // the closing marker. When no opening marker remains, the tail is appended. For
            // example, "A $$X$$ B" with X="1": "A " is copied, key "X" appends "1", start moves
            // past the closing marker, no marker is found, and " B" is appended.
            int indexStart = template.indexOf("$$", start);

            if(indexStart < 0){
                break;
            }

            stringBuilder.append(template.substring(start, indexStart));

            start = indexStart + 2;

            int indexEnd = template.indexOf("$$", start);
            String key = template.substring(start, indexEnd);

            String value = this.placeholders.get(key);
            stringBuilder.append(value != null ? TextUtils.htmlEncode(value) : null);

            start = indexEnd + 2;

        }

        stringBuilder.append(template.substring(start));

        // Replaces the whole preview on each call. JavaScript is enabled in onCreate, so template
        // scripts run again on every render.
        previewWebView.loadDataWithBaseURL(null, stringBuilder.toString(), "text/HTML", "UTF-8", null);
    }

    /**
     * upiId wins over paytmId when both are set. With neither, paymentLink stays null and
     * PAYMENT_LINK keeps its last value. For example, with upiId set, phone P and amount "250",
     * the query carries the upi id, mobile=P and amount=250.
     */
    private void updatePaymentLink() {


        this.paymentLink = null;
        if (!TextUtils.isEmpty(this.upiId)) {
            this.paymentLink = UrlHelper.onServer("https://cdn.payments.example/payment.html?upi=" + upiId + "&mobile=" + phoneNumber + "&amount=" + this.amount);
        } else if (!TextUtils.isEmpty(this.paytmId)) {
            this.paymentLink = UrlHelper.onServer("https://cdn.payments.example/payment.html?paytm=" + paytmId + "&mobile=" + phoneNumber + "&amount=" + this.amount);
        }

        if (!TextUtils.isEmpty(this.paymentLink)) {
            this.placeholders.put("PAYMENT_LINK", this.paymentLink);
            // Debounced by one second, so while an amount is being typed the QR is regenerated
            // only once typing pauses.
            this.handler.removeCallbacks(paymentLinkRunnable);
            this.handler.postDelayed(paymentLinkRunnable, 1000);
        }
    }

    /**
     * Dismisses any earlier dialog first, so only one is shown at a time. The height is set to
     * wrap content only after show() has been called.
     */
    private void showUpiDialog(){

        if (this.upiDialog != null) {
            try {
                this.upiDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        AlertDialog.Builder ll = new AlertDialog.Builder(this, R.style.BillDialogTheme);
        View chooserView = getLayoutInflater().inflate(R.layout.payment_select_layout, null);
        ll.setView(chooserView);
        ll.setCancelable(true);
        this.upiDialog = ll.create();

        CustomFontTextView heading = (CustomFontTextView) chooserView.findViewById(R.id.payment_dialog_heading);
        EditText upiInputEdit = (EditText) chooserView.findViewById(R.id.payment_dialog_edit_upi);
        EditText paytmInputEt = (EditText) chooserView.findViewById(R.id.payment_dialog_edit_paytm);
        View okClicked = chooserView.findViewById(R.id.payment_dialog_btn_ok);
        View cancelClicked = chooserView.findViewById(R.id.payment_dialog_btn_cancel);

        okClicked.setOnClickListener(view -> onUpiDialogConfirm(upiInputEdit, paytmInputEt, view));
        cancelClicked.setOnClickListener(v -> onUpiDialogCancel(v));

        try {
            this.upiDialog.show();
        } catch (Exception ignored) {
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = this.upiDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill_pdf);

        findViewById(R.id.bills_back_button).setOnClickListener(view -> onBackClicked(view));

        this.billViewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        this.handler = new Handler();

        // Created before anything reads it, because the watchers and updateSendButton read these
        // keys.
        this.placeholders = new HashMap<>();
        this.placeholders.put("AMOUNT", "");
        this.placeholders.put("CUSTOMER_NAME", "");

        this.billOptions = getIntent().getParcelableExtra("OPTIONS");

        // Each image becomes IMAGE1, IMAGE2 and so on in list order, so the template can refer to
        // them by position.
        ArrayList<ImageResult> images = getIntent().getParcelableArrayListExtra("MODEL_LIST");
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                ImageResult result = images.get(i);
                this.placeholders.put("IMAGE" + (i + 1), result.uri.toString());
            }
        }

        StringBuilder template = new StringBuilder();
        try {
            // A missing asset is only logged, leaving the template empty, so the preview renders
            // nothing.
            InputStream inputStream = getAssets().open("bill_template.html");

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                template.append(mLine);
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


        this.sendCard = (CardView) findViewById(R.id.bills_send_button_card);

        this.previewWebView = (WebView) findViewById(R.id.bills_preview_webview);
        this.previewWebView.setBackgroundColor(Color.TRANSPARENT);
        this.previewWebView.setBackgroundResource(R.color.pdf_preview_background);
        this.previewWebView.getSettings().setJavaScriptEnabled(true);
        this.previewWebView.getSettings().setAllowFileAccess(true);
        this.previewWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.previewWebView.setScrollbarFadingEnabled(false);

        this.nameInput = (EditText) findViewById(R.id.bills_customer_name_edit);
        this.amountInput = (EditText) findViewById(R.id.bills_amount_payable_edit);

        // Prefill order is the settings name, then a contact name looked up for the number, then
        // the number itself. Without settings, the label is used as the number.
        if (this.billOptions != null) {
            String phoneNumber = null;
            String name = null;

            if (this.billOptions.settings != null) {
                phoneNumber = this.billOptions.settings.getNumber();
                name = this.billOptions.settings.getName();
            } else {
                phoneNumber = this.billOptions.label;
            }

            if (!TextUtils.isEmpty(name)) {
                this.nameInput.setText(name);

            } else if (!TextUtils.isEmpty(phoneNumber)) {
                // look up a name for the number
                Pair<Boolean, String> contactData = ContactSync.lookupContactName(null, phoneNumber);
                if (TextUtils.isEmpty(contactData.second)) {
                    this.nameInput.setText(phoneNumber);
                } else {
                    this.nameInput.setText(contactData.second);
                }
            }

            // The prefill setText runs before the watcher is attached, so the key is copied over
            // by hand here.
            this.placeholders.put("CUSTOMER_NAME", this.nameInput.getText().toString());
        }


        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Every keystroke rewrites the key, re-renders the template and rechecks the send
                // button.
                placeholders.put("CUSTOMER_NAME", charSequence.toString());
                renderTemplate();

                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        this.amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                amount = charSequence.toString();
                placeholders.put("AMOUNT", amount);
                // An amount change also rebuilds the payment link, because the amount is part of
                // its query.
                updatePaymentLink();
                renderTemplate();

                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // renderTemplate reads this field. No render runs earlier in onCreate, because the prefill
        // text is set before the watchers are attached.
        this.template = template.toString();

        this.sendCard.setOnClickListener(v -> onSendClicked(v));
        updateSendButton();

        this.paymentViewModel = new ViewModelProvider(this).get(ListingViewModel.class);
        // Observing last means the observer's render sees the loaded template. The observer runs
        // again whenever the listing changes.
        this.paymentViewModel.getListing().observe(this, this.profileObserver);
    }
}
