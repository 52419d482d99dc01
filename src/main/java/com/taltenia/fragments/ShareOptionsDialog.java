/*
 * Shows a bottom sheet that lets the user send a ChatHeadData item either to a new catalogue or to
 * an existing one. The arguments supply the item under "options" and an id under "linqId". Either
 * choice passes these to the next activity, finishes the host activity and logs the choice through
 * EventLoggerViewModel. A toggle switches the sheet's language by getting a localized Context from
 * LocaleHelper and re-reading every label from it.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CatalogueProductDetailActivity2;
import com.i2e1.taltenia.activities.SendProductActivity;
import com.i2e1.taltenia.model.ChatHeadData;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;

public class ShareOptionsDialog extends BaseBottomSheetFragment {
    private View existingCatalogRow;
    private View newCatalogRow;

    private TextView existingCatalogLabel;
    private TextView newCatalogLabel;

    private View shareButton;
    private View closeButton;
    private View existingCatalogButton;
    private View newCatalogButton;

    private TextView headerText;
    private TextView footerText;

    /**
     * Holds the localized Context from the last language toggle. setLabels reads its strings from
     * whichever Context it is given.
     */
    private Context context;
    private ChatHeadData shareOption;
    /**
     * Stays 0 when the arguments lack "linqId". Only the new-catalogue path forwards it.
     */
    private int linqId;
    /**
     * A one-element array holding the sheet's current language code. It is seeded from the
     * inherited appSession in onViewCreated and replaced on each toggle.
     */
    final String languageCodeHolder[] = new String[1];
    private EventLoggerViewModel viewModel;

    /**
     * Starts the product detail screen with the id and the item, then finishes the host activity
     * so Back does not return to it. The choice is logged as "new_catalog" under the item's
     * chatHeadName.
     */
    private void openNewCatalog() {
        Intent intent = new Intent(getActivity(), CatalogueProductDetailActivity2.class);
        intent.putExtra("EXTRA_LINQ_ID", linqId);
        intent.putExtra("EXTRA_SHARE_OPTION", shareOption);
        startActivity(intent);
        requireActivity().finish();
        viewModel.logChatHeadAction(shareOption.chatHeadName, "new_catalog");
    }

    /**
     * Works like openNewCatalog but sends no id and logs "existing_catalog".
     */
    private void openExistingCatalog() {
        Intent intent = new Intent(getContext(), SendProductActivity.class);
        intent.putExtra("EXTRA_SHARE_OPTION", shareOption);
        startActivity(intent);
        requireActivity().finish();
        viewModel.logChatHeadAction(shareOption.chatHeadName, "existing_catalog");
    }

    /**
     * The button, row and label of each option all route to the same open method, so a tap
     * anywhere on an option behaves the same. shareButton acts as the language toggle.
     */
    private void bindViews(View view) {
        newCatalogLabel = view.findViewById(R.id.new_catalog_label);
        existingCatalogLabel = view.findViewById(R.id.existing_catalog_label);
        footerText = view.findViewById(R.id.footer_text);
        headerText = view.findViewById(R.id.header_text);
        newCatalogButton = view.findViewById(R.id.new_catalog_button);
        newCatalogRow = view.findViewById(R.id.new_catalog_row);
        existingCatalogRow=view.findViewById(R.id.existing_catalog_row);
        existingCatalogButton=view.findViewById(R.id.existing_catalog_button);
        shareButton = view.findViewById(R.id.share_button);
        closeButton = view.findViewById(R.id.close_button);

        shareButton.setOnClickListener(this::onLanguageToggleClick);
        closeButton.setOnClickListener(this::onCloseClicked);
        newCatalogButton.setOnClickListener(this::onNewCatalogClicked);
        newCatalogRow.setOnClickListener(this::onNewCatalogRowClicked);
        newCatalogLabel.setOnClickListener(this::onNewCatalogLabelClicked);
        existingCatalogRow.setOnClickListener(this::onExistingCatalogRowClicked);
        existingCatalogButton.setOnClickListener(this::onExistingCatalogButtonClicked);
        existingCatalogLabel.setOnClickListener(this::onExistingCatalogLabelClicked);
    }

    // Switches the dialog's language and refreshes its labels.
    private void onLanguageToggleClick(View v) {
        // Replaces the held code with the result of AppUtils.toggleLanguage, wraps it in a
        // LanguageSetting, gets a Context from LocaleHelper.applyLocale for the host activity and
        // redraws the labels from it.
        languageCodeHolder[0] = AppUtils.toggleLanguage(languageCodeHolder[0]);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = languageCodeHolder[0];
        context = LocaleHelper.applyLocale(requireActivity(), languageSetting);
        setLabels(context);
    }

    private void onCloseClicked(View v) {

        dismiss();
    }

    private void onNewCatalogClicked(View v) {
        openNewCatalog();
    }

    private void onNewCatalogRowClicked(View v) {
        openNewCatalog();
    }

    private void onNewCatalogLabelClicked(View v) {
        openNewCatalog();
    }

    private void onExistingCatalogRowClicked(View v) {
        openExistingCatalog();
    }

    private void onExistingCatalogButtonClicked(View v) {
        openExistingCatalog();
    }

    private void onExistingCatalogLabelClicked(View v) {
        openExistingCatalog();
    }

    /**
     * Must run after bindViews, because it writes to the four bound text views.
     */
    public void setLabels(Context context) {
        headerText.setText(context.getString(R.string.select_catalog));
        newCatalogLabel.setText(context.getString(R.string.new_catalog));
        existingCatalogLabel.setText(context.getString(R.string.existing_catalog));
        footerText.setText(context.getString(R.string.can_share_only_single_catalog_at_a_time));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because a DialogFragment's style must be fixed before its dialog is
        // created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog_Bottomsheet_SlideUp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_outcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing bundle or missing keys leave shareOption null and linqId 0.
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.containsKey("options")) {
                this.shareOption = bundle.getParcelable("options");
            }
            if (bundle.containsKey("linqId")) {
                this.linqId = bundle.getInt("linqId");
            }
        }
        // Requests dismissal when no item arrived. The rest of the method still runs.
        if (null == shareOption) {
            this.dismiss();
        }
        // The ViewModel is scoped to this fragment, so it is kept across configuration changes of
        // the sheet.
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        languageCodeHolder[0] = appSession.getLanguageCode();
        bindViews(view);
        // Labels start from the fragment's own context. Only later toggles switch them to a
        // localized one.
        setLabels(requireContext());
    }


}
