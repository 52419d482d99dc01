/*
 * Shows a bottom sheet where the user picks where catalogue images come from. onCreate reads the
 * pick count and origin from the arguments, and defaults the origin to "CatalogueSend".
 * onViewCreated seeds the language code from the session, builds a localized context, binds the
 * three option views and sets the labels. Tapping the pix view toggles the language and relabels
 * the sheet in place. The file view launches the Pix picker, the gallery view launches
 * GalleryActivity, and both pass the origin along and then dismiss the sheet.
 */
package com.taltenia.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fxn.pix.GalleryActivity;
import com.fxn.pix.Pix;
import com.fxn.pix.PickOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.AppUtils;

public class CatalogueSourceDialog extends BaseBottomSheetFragment {
    /**
     * A one-element array so that each toggle can overwrite the current code in place;
     * onViewCreated seeds it before any click can reach it.
     */
    final String[] languageCodeHolder = new String[1];
    /**
     * Upper bound on how many images either picker may return; it stays 1 unless the arguments
     * carry EXTRA_COUNT.
     */
    private int maxCount = 1;
    /**
     * The localized context last built by LocaleHelper; openPixPicker reads it for its title, so
     * it must be set in onViewCreated before any option is tapped.
     */
    private Context context;
    private View fileOption;
    private View galleryOption;
    private TextView firstOption;
    private TextView secondOption;
    private TextView thirdOption;
    private TextView title;

    private View pixOption;

    /**
     * Tag passed to both pickers; after onCreate it is never empty.
     */
    private String source = "";

    private void bindViews(View view) {
        this.firstOption = (TextView) view.findViewById(R.id.pix_option);
        this.title = (TextView) view.findViewById(R.id.title_option);
        this.secondOption = (TextView) view.findViewById(R.id.file_option);
        this.thirdOption = (TextView) view.findViewById(R.id.gallery_option);
        view.findViewById(R.id.confirm);
        this.pixOption = view.findViewById(R.id.pix_view);
        this.fileOption = view.findViewById(R.id.file_view);
        this.galleryOption = view.findViewById(R.id.gallery_view);
        this.pixOption.setOnClickListener((v -> {
            onLanguageToggleClick(v);
        }));
        this.fileOption.setOnClickListener((v -> {
            openPixPicker(v);
        }));
        this.galleryOption.setOnClickListener((v -> {
            openGalleryPicker(v);
        }));
    }

    /**
     * Flips the code with AppUtils.toggleLanguage, rebuilds the localized context from it and
     * relabels the sheet with that context; the new code is kept only in the holder, and nothing
     * here writes it back to the session.
     */
    private void onLanguageToggleClick(View v) {
        String[] holder = this.languageCodeHolder;
        holder[0] = AppUtils.toggleLanguage(holder[0]);

        LanguageSetting langSettings = new LanguageSetting();
        langSettings.languageCode = this.languageCodeHolder[0];
        Context context = LocaleHelper.applyLocale(this.requireActivity(), langSettings);
        this.context = context;
        this.setLabels(context);
    }

    /**
     * Starts the Pix picker with request code 12345, the allowed count, the camera shown, preview
     * off and a free aspect ratio (-1, -1), then closes the sheet.
     */
    private void openPixPicker(View v) {
        FragmentActivity activity = this.getActivity();
        PickOptions options = PickOptions.init();
        options.setRequestCode(12345);
        options.setCount(maxCount);
        options.setPreview(false);
        options.setShowCamera(true);
        options.setMode(1);
        options.setAspectRatio(-1, -1);
        // The title is filled only when the origin is "CatalogueEdit"; every other origin,
        // including the default "CatalogueSend", gets an empty title.
        options.setTitle("CatalogueEdit".equals(source) ? context.getString(R.string.lbl_add_more_catalogue_) : "");
        options.setType("CATALOG");
        Pix.start(activity, options, source);
        this.dismiss();
    }

    /**
     * Uses the same request code, count and type as the Pix picker but sets no title, camera or
     * preview options.
     */
    private void openGalleryPicker(View v) {
        FragmentActivity activity = this.getActivity();
        PickOptions options = PickOptions.init();
        options.setAspectRatio(-1, -1);
        options.setRequestCode(12345);
        options.setCount(maxCount);
        options.setType("CATALOG");
        GalleryActivity.startFromActivity(activity, options, source);
        this.dismiss();
    }

    /**
     * Every label is read from the given context, so passing a localized context shows the strings
     * in that locale.
     */
    private void setLabels(Context context) {
        this.title.setText(context.getString(R.string.catalogue_choose_upado_source));
        this.firstOption.setText(context.getString(R.string.dialog_pix_option));
        this.secondOption.setText(context.getString(R.string.dialog_file_option));
        this.thirdOption.setText(context.getString(R.string.dialog_gallery_option));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(0, R.style.SheetDialog);
        if (this.getArguments() != null && this.getArguments().containsKey("EXTRA_COUNT")) {
            this.maxCount = this.getArguments().getInt("EXTRA_COUNT", 1);
        }
        if (getArguments() != null && this.getArguments().containsKey("EXTRA_ORIGIN")) {
            this.source = this.getArguments().getString("EXTRA_ORIGIN");
        }
        // With no EXTRA_ORIGIN, or an empty or null value for it, the origin becomes
        // "CatalogueSend".
        if (TextUtils.isEmpty(source)) {
            this.source = "CatalogueSend";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_select_assets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        languageCodeHolder[0] = appSession.getSelectedLanguage();
        LanguageSetting langSettings = new LanguageSetting();
        langSettings.languageCode = languageCodeHolder[0];
        this.context = LocaleHelper.applyLocale(this.requireActivity(), langSettings);
        this.bindViews(view);
        this.setLabels(this.requireContext());
    }
}
