/*
 * Bottom sheet that offers two actions for the ChatHeadData passed in the "options" argument: go
 * to payment, or attach a bill photo. Payment logs the choice and reports "payment" to the
 * listener. Bill opens the Pix picker for one image under request code 12345. If images were
 * picked, BillPDFActivity is started under 12346, and its OK result reports "bill_payment". The
 * listener must be set with setListener; without it neither completion dismisses the sheet.
 */
package com.taltenia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.fxn.pix.Pix;
import com.fxn.pix.PickOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.i2e1.taltenia.activities.BillPDFActivity;
import com.i2e1.taltenia.callbacks.CompletionListener;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.R;

import java.util.ArrayList;

public class PaymentOptionsSheet extends BottomSheetDialogFragment {
    private ChatHeadData options;
    private EventLoggerViewModel viewModel;

    private View paymentOption, billOption;

    private CompletionListener listener;

    private void onBillClicked(View v) {
        launchBillPicker();
    }

    /**
     * Dismisses only when a listener receives the result; otherwise the sheet stays open after
     * logging.
     */
    private void onPaymentClicked(View v) {
        viewModel.logChatHeadAction(options.chatHeadName, "Payment");
        if (listener != null) {
            listener.onComplete("payment");
            dismiss();
        }
    }

    /**
     * Configures the picker for a single image, with camera allowed and no preview. The local
     * options shadows the field, so this.options is used for logging.
     */
    private void launchBillPicker() {
        PickOptions options = PickOptions.init();
        options.setRequestCode(12345);
        options.setCount(1);
        options.setPreview(false);
        options.setShowCamera(true);
        options.setMode(1);
        options.setAspectRatio(-1, -1);
        options.setTitle(getString(2131953507));
        options.setType("PAYMENT");
        Pix.start(PaymentOptionsSheet.this, options, "CatalogueEdit");
        viewModel.logChatHeadAction(this.options.chatHeadName, "Bill");
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The picker result and the PDF screen result are told apart by
        // their request codes.
        if (requestCode == 12345 && resultCode == -1) {
            // A missing or empty source is logged as "linqgallery".
            String source = data != null && data.hasExtra("source") ? data.getStringExtra("source") : "";
            if (TextUtils.isEmpty(source)) {
                source = "linqgallery";
            }
            ArrayList items = data.getParcelableArrayListExtra("MODEL_LIST");
            int count = 0;
            // BillPDFActivity is started only for a non-empty selection. The photo count is still
            // logged, as 0 when nothing came back.
            if (items != null && items.size() > 0) {
                count = items.size();
                Intent intent = new Intent(getActivity(), BillPDFActivity.class);
                intent.putParcelableArrayListExtra("MODEL_LIST", items);
                intent.putExtra("OPTIONS", options);
                startActivityForResult(intent, 12346);
            }
            viewModel.logPhotosAdd("Bills", count, "Bill", "com.i2e1.taltenia", source);
        } else if (requestCode == 12346 && resultCode == -1) {
            if (listener != null) {
                listener.onComplete("bill_payment");
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 2132017425);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558646, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // options is needed for logging and for the PDF screen, so the sheet dismisses itself when
        // the argument is absent.
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("options")) {
                options = extras.getParcelable("options");
            }
            if (extras.containsKey("linqId")) {
                extras.getInt("linqId");
            }
        }
        if (options == null) {
            dismiss();
        }
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        TextView title = (TextView) view.findViewById(2131364009);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        paymentOption = view.findViewById(R.id.payment_option);
        billOption = view.findViewById(R.id.bill_option);

        billOption.setOnClickListener(v -> onBillClicked(v));
        paymentOption.setOnClickListener(v -> onPaymentClicked(v));
    }
}
