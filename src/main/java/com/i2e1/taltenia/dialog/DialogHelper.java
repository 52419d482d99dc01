/*
 * Builds and shows the app's modal popups: four info popups, a remove confirmation, a
 * bad-connection retry popup and a generic two-button popup. Each static method inflates its own
 * layout into an AlertDialog with DialogTheme, fills its text views, wires its buttons and then
 * widens the shown window to full screen width. The info popups and the confirmation keep the
 * current language code in a one-element array. Their tap handler rewrites that array on each tap,
 * gets a localized Context from LocaleHelper and reloads every translated text from it. No state
 * is kept between calls, and each call creates a new dialog.
 */
package com.i2e1.taltenia.dialog;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.widget.CustomFontTextView;

public class DialogHelper {

    /**
     * Shows the general info popup with HTML content, a link-style line, a close view that only
     * dismisses, and a language area that re-renders these texts. source is used only when a
     * language change is reported.
     */
    public static void showInfoPopup(Context context,String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Held in a one-element array because the tap lambda below must change it, and Java
        // lambdas can only capture effectively final locals. Each tap toggles from the value the
        // previous tap left, not from the stored preference.
        final String[] language = {AppController.getAppPreferences().getLanguage()};
        // Inflated with a null parent because the AlertDialog supplies the container, so layout
        // params on the XML root are not applied.
        View dialogView = inflater.inflate(R.layout.v_info_popup, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        // The dialog is created before the listeners are set so the close lambda can capture it.
        final AlertDialog alertDialog = builder.create();

        // Set content text
        TextView tvContent = dialogView.findViewById(R.id.tvContent);
        // FROM_HTML_MODE_COMPACT turns the markup in the string resource into styled spans, with
        // single line breaks between block elements.
        Spanned spannedText = HtmlCompat.fromHtml(context.getString(R.string.infopopup_content), HtmlCompat.FROM_HTML_MODE_COMPACT);
        tvContent.setText(spannedText);

        TextView tvRedirectToWeb = dialogView.findViewById(R.id.tvRedirectToWeb);
        Spanned spannedText2 = HtmlCompat.fromHtml(context.getString(R.string.infopopup_click_here), HtmlCompat.FROM_HTML_MODE_COMPACT);
        tvRedirectToWeb.setText(spannedText2);


        TextView tvClose = dialogView.findViewById(R.id.tvClose);
        tvClose.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        TextView tvChooseLanguage = dialogView.findViewById(R.id.tvChooseLanguage);

        // Tapping this area switches the popup's text in place, without recreating the dialog.
        dialogView.findViewById(R.id.viewSpaceForChangeLanguage).setOnClickListener(v -> {

            // Only this dialog's array changes here; no code in this method writes the preference
            // read above.
            language[0] = AppUtils.toggleLanguage(language[0]);

            LanguageSetting languageSetting = new LanguageSetting();
            languageSetting.languageCode = language[0];

            // The strings below are read from the Context returned here, which is built from the
            // toggled code, rather than from context.
            Context context2 = LocaleHelper.applyLocale(context, languageSetting);
            // Reports the change with the caller's source and the fixed tag "popup", before any
            // text is replaced.
            LocaleHelper.postLanguageSetting(source, language[0], "popup");

            // The language area's label is set to the confirm string, not to a language name.
            tvChooseLanguage.setText(context2.getString(R.string.lbl_confirm));

            Spanned spannedContent = HtmlCompat.fromHtml(context2.getString(R.string.infopopup_content), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvContent2 = dialogView.findViewById(R.id.tvContent);
            tvContent2.setText(spannedContent);

            Spanned spannedRedirectToWeb = HtmlCompat.fromHtml(context2.getString(R.string.infopopup_click_here), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvRedirectToWeb2 = dialogView.findViewById(R.id.tvRedirectToWeb);
            tvRedirectToWeb2.setText(spannedRedirectToWeb);



            tvClose.setText(context2.getString(R.string.lbl_close));
        });

        // show() is wrapped so an exception while showing does not reach the caller; the window
        // sizing below runs either way.
        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        // Sizing is applied after show(). The current window attributes are copied and only width
        // and height are replaced, giving full screen width and a height that fits the content.
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }

    /**
     * Shows the promo info popup from v_info_popup4 with a title and a description. Its language
     * tap also refreshes two contact lines, which the code does not set before that.
     */
    public static void showInfoPopupWithPromo(Context context,String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        final String[] language = {AppController.getAppPreferences().getLanguage()};
        View dialogView = inflater.inflate(R.layout.v_info_popup4, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();


        Spanned tvTitleText = HtmlCompat.fromHtml(context.getString(R.string.pr_pumpaway_enjoy_f1cashback), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        tvTitle.setText(tvTitleText);

        Spanned spannedText2 = HtmlCompat.fromHtml(context.getString(R.string.pp_info_popup_desc), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvContent2 = dialogView.findViewById(R.id.tvContent2);
        tvContent2.setText(spannedText2);

        TextView tvClose = dialogView.findViewById(R.id.tvClose);
        tvClose.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        TextView tvChooseLanguage = dialogView.findViewById(R.id.tvChooseLanguage);

        // Same toggle-and-report sequence as the other info popups, written as an anonymous class;
        // the array and views it uses are captured final locals.
        dialogView.findViewById(R.id.viewSpaceForChangeLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                language[0] = AppUtils.toggleLanguage(language[0]);

                LanguageSetting languageSetting = new LanguageSetting();
                languageSetting.languageCode = language[0];

                Context context2 = LocaleHelper.applyLocale(context, languageSetting);

                LocaleHelper.postLanguageSetting(source, language[0], "popup");


                tvChooseLanguage.setText(context2.getString(R.string.lbl_confirm));

                Spanned txt2 = HtmlCompat.fromHtml(context2.getString(R.string.pr_pumpaway_enjoy_f1cashback), HtmlCompat.FROM_HTML_MODE_COMPACT);
                TextView tvTitle2 = dialogView.findViewById(R.id.tvTitle);
                tvTitle2.setText(txt2);

                Spanned txt3 = HtmlCompat.fromHtml(context2.getString(R.string.pp_info_popup_desc), HtmlCompat.FROM_HTML_MODE_COMPACT);
                TextView tvContent22 = dialogView.findViewById(R.id.tvContent2);
                tvContent22.setText(txt3);


                // The contact label and hotline text are set only here, so they keep the layout's
                // text until the first language tap.
                String contact = context2.getString(R.string.lbl_contact_info);
                TextView tvContactNo2 = dialogView.findViewById(R.id.tvContactNo2);
                tvContactNo2.setText(contact);

                String contactInfoText = context2.getString(R.string.lbl_hotline_number);
                TextView tvContactInfoText2 = dialogView.findViewById(R.id.tvContactInfoText2);
                tvContactInfoText2.setText(contactInfoText);

                tvClose.setText(context2.getString(R.string.lbl_close));
            }
        });

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }


    /**
     * Shows the popup from v_info_popup_green_routine with a title and the two descriptions
     * gr_descP1 and gr_descP3. Its language area has the id viewChangeLanguage, not the
     * viewSpaceForChangeLanguage id the other popups use.
     */
    public static void showInfoPopupWithThreeLines(Context context, String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        final String[] language = {AppController.getAppPreferences().getLanguage()};
        View dialogView = inflater.inflate(R.layout.v_info_popup_green_routine, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        // Set content text
        Spanned spannedText1 = HtmlCompat.fromHtml(context.getString(R.string.gr_title), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvTitle1 = dialogView.findViewById(R.id.tvGreenRoutineTitle);
        tvTitle1.setText(spannedText1);

        Spanned spannedText2 = HtmlCompat.fromHtml(context.getString(R.string.gr_descP1), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvContent1 = dialogView.findViewById(R.id.tvContent1);
        tvContent1.setText(spannedText2);

        Spanned spannedText3 = HtmlCompat.fromHtml(context.getString(R.string.gr_descP3), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvContent3 = dialogView.findViewById(R.id.tvContent3);
        tvContent3.setText(spannedText3);

        dialogView.findViewById(R.id.tvClose).setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        TextView tvChooseLanguage = dialogView.findViewById(R.id.tvChooseLanguage);

        dialogView.findViewById(R.id.viewChangeLanguage).setOnClickListener(v -> {

            language[0] = AppUtils.toggleLanguage(language[0]);

            LanguageSetting languageSetting = new LanguageSetting();
            languageSetting.languageCode = language[0];

            Context context2 = LocaleHelper.applyLocale(context, languageSetting);
            LocaleHelper.postLanguageSetting(source, language[0], "popup");

            tvChooseLanguage.setText(context2.getString(R.string.lbl_confirm));

            Spanned spannedText12 = HtmlCompat.fromHtml(context2.getString(R.string.gr_title), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvTitle12 = dialogView.findViewById(R.id.tvGreenRoutineTitle);
            tvTitle12.setText(spannedText12);

            Spanned spannedText22 = HtmlCompat.fromHtml(context2.getString(R.string.gr_descP1), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvContent12 = dialogView.findViewById(R.id.tvContent1);
            tvContent12.setText(spannedText22);


            Spanned spannedText32 = HtmlCompat.fromHtml(context2.getString(R.string.gr_descP3), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvContent32 = dialogView.findViewById(R.id.tvContent3);
            tvContent32.setText(spannedText32);

            // The close view is looked up again inside the handler, because no local for it is
            // kept outside.
            TextView tvClose = dialogView.findViewById(R.id.tvClose);
            tvClose.setText(context2.getString(R.string.lbl_close));
        });

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }


    /**
     * Shows the coupon notice from v_info_popup3 with an HTML title and content line, a close view
     * that only dismisses, and the same language toggle as the other info popups.
     */
    public static void showInfoPopupWithTwoLines(Context context, String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        final String[] language = {AppController.getAppPreferences().getLanguage()};
        View dialogView = inflater.inflate(R.layout.v_info_popup3, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        // Set content text
        Spanned sTitle = HtmlCompat.fromHtml(context.getString(R.string.coupon_cancel_uncollected), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvTitle = dialogView.findViewById(R.id.tvCouponTitle);
        tvTitle.setText(sTitle);

        Spanned sContent = HtmlCompat.fromHtml(context.getString(R.string.coupon_push_failed_due_to_full), HtmlCompat.FROM_HTML_MODE_COMPACT);
        TextView tvContent = dialogView.findViewById(R.id.tvCouponContent);
        tvContent.setText(sContent);


        // Named tvOkay but bound to the tvClose id; a language tap gives it the close label.
        TextView tvOkay = dialogView.findViewById(R.id.tvClose);
        tvOkay.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        TextView tvChooseLanguage = dialogView.findViewById(R.id.tvChooseLanguage);

        dialogView.findViewById(R.id.viewSpaceForChangeLanguage).setOnClickListener(v -> {

            language[0] = AppUtils.toggleLanguage(language[0]);

            LanguageSetting languageSetting = new LanguageSetting();
            languageSetting.languageCode = language[0];

            Context context2 = LocaleHelper.applyLocale(context, languageSetting);
            LocaleHelper.postLanguageSetting(source, language[0], "popup");

            tvChooseLanguage.setText(context2.getString(R.string.lbl_confirm));

            Spanned sContent2 = HtmlCompat.fromHtml(context2.getString(R.string.coupon_cancel_uncollected), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvTitle2 = dialogView.findViewById(R.id.tvCouponTitle);
            tvTitle2.setText(sContent2);

            Spanned sContent3 = HtmlCompat.fromHtml(context2.getString(R.string.coupon_push_failed_due_to_full), HtmlCompat.FROM_HTML_MODE_COMPACT);
            TextView tvContent2 = dialogView.findViewById(R.id.tvCouponContent);
            tvContent2.setText(sContent3);


            tvOkay.setText(context2.getString(R.string.lbl_close));
        });

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }


    /**
     * Shows a remove confirmation. Both listeners are required, because a null one throws when its
     * button is tapped or when the dialog is cancelled.
     */
    public static void showConfirmDialog(Context context, View.OnClickListener clickYes, View.OnClickListener clickNO) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.v_info_confirm, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        // Language state for this dialog only, kept in an array so the tap handler below can
        // replace it.
        final String[] language = {AppController.getAppPreferences().getLanguage()};
        TextView tvTitle = dialogView.findViewById(R.id.tvConfirmTitle);
        TextView tvContent = dialogView.findViewById(R.id.tvConfirmContent);
        TextView tvSubContent = dialogView.findViewById(R.id.tvSubContent);

        TextView tvNo = dialogView.findViewById(R.id.tvNo);

        TextView tvChooseLanguage = dialogView.findViewById(R.id.tvChooseLanguage);
        View viewSpaceForChangeLanguage = dialogView.findViewById(R.id.viewSpaceForChangeLanguage);

        View viewYes = dialogView.findViewById(R.id.viewYes);

        // These four texts come from the caller's context at first; the toggle below reloads the
        // same four from the localized context.
        tvTitle.setText(context.getString(R.string.lbl_confirm_remove));

        Spanned sSubContent = HtmlCompat.fromHtml(context.getString(R.string.lbl_confirm_remove_desc), HtmlCompat.FROM_HTML_MODE_COMPACT);
        tvContent.setText(sSubContent);
        tvSubContent.setText(context.getString(R.string.lbl_are_you_sure));

        tvNo.setText(context.getString(R.string.lbl_cancel));

        // clickYes runs before dismiss(). Dismissing this way does not run clickNO.
        viewYes.setOnClickListener(v -> {

            clickYes.onClick(v);
            alertDialog.dismiss();
        });

        // clickNO always gets a null view, so it must not use its argument. A No tap runs it once,
        // here.
        tvNo.setOnClickListener(v -> {
            clickNO.onClick(null);
            alertDialog.dismiss();
        });

        // Runs when the dialog is cancelled by back press or outside tap, since the dialog is
        // cancelable. Yes and No taps dismiss without cancelling, so clickNO runs at most once.
        alertDialog.setOnCancelListener(dialog -> {

            clickNO.onClick(null);
            alertDialog.dismiss();
        });


        // Unlike the info popups, this toggle does not call postLanguageSetting and only relabels
        // the dialog; the code sets no text on the Yes view.
        viewSpaceForChangeLanguage.setOnClickListener(v -> {
            language[0] = AppUtils.toggleLanguage(language[0]);

            LanguageSetting languageSetting = new LanguageSetting();
            languageSetting.languageCode = language[0];

            Context context2 = LocaleHelper.applyLocale(context, languageSetting);

            tvChooseLanguage.setText(context2.getString(R.string.lbl_confirm));

            tvTitle.setText(context2.getString(R.string.lbl_confirm_remove));

            Spanned tContent2 = HtmlCompat.fromHtml(context2.getString(R.string.lbl_confirm_remove_desc), HtmlCompat.FROM_HTML_MODE_COMPACT);
            tvContent.setText(tContent2);
            tvSubContent.setText(context2.getString(R.string.lbl_are_you_sure));


            tvNo.setText(context2.getString(R.string.lbl_cancel));

        });


        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }


    /**
     * Shows a bad-connection popup whose title depends on source, with a retry view that runs
     * onClickListener and a cancel view that only dismisses. Closing it by back press or an
     * outside tap runs no listener.
     */
    public static void showPaymentOrCataloguePopup(Context context,String source, View.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.v_info_payment_catalogue, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        CustomFontTextView tvTitle = dialogView.findViewById(R.id.tvConnectionTitle);
        // Only the exact strings "payment" and "catalogue" choose a title; any other value,
        // including null, leaves the layout's title. equals is called on the literal, so a null
        // source does not throw.
        if ("payment".equals(source)) {
            tvTitle.setText(context.getString(R.string.payments_is_experiencing_bad_connecton));

        } else if ("catalogue".equals(source)) {
            tvTitle.setText(context.getString(R.string.catalogue_is_experiencing_bad_connecton));

        }
        final AlertDialog alertDialog = builder.create();
        // onClickListener gets the retry view and runs before dismiss(). It is called without a
        // null check, so it must be given.
        dialogView.findViewById(R.id.tvRetry).setOnClickListener(v -> {
            onClickListener.onClick(v);
            alertDialog.dismiss();

        });

        dialogView.findViewById(R.id.tvCancel).setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }

    /**
     * Shows a two-button popup from v_info_popup_two_button with no language toggle. tvLogin runs
     * clickYes and tvCancel runs clickNO, each with the tapped view and before dismiss().
     * Cancelling by back press or an outside tap runs neither.
     */
    public static void showTwoButtonDialog(Context context, View.OnClickListener clickYes, View.OnClickListener clickNO) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.v_info_popup_two_button, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();
        dialogView.findViewById(R.id.tvLogin).setOnClickListener(v -> {

            clickYes.onClick(v);
            alertDialog.dismiss();
        });

        dialogView.findViewById(R.id.tvCancel).setOnClickListener(v -> {
            clickNO.onClick(v);
            alertDialog.dismiss();
        });


        try {
            alertDialog.show();
        } catch (Exception e) {

        }
        WindowManager.LayoutParams wmProp = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        wmProp.copyFrom(window.getAttributes());
        wmProp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmProp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmProp);
    }

}
