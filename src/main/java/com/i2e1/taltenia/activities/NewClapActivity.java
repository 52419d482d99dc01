/*
 * Shows invite-and-earn texts and lets the user switch them between languages. onCreate finds the
 * views, reads the saved language code from app preferences and builds a context localized to that
 * code. updateTexts then fills five texts from that context. Tapping the share holder does not
 * share anything: it switches clapCode through AppUtils.toggleLanguage, rebuilds the localized
 * context and refreshes the texts.
 */
package com.i2e1.taltenia.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;

public class NewClapActivity extends BaseActivity {

    /**
     * Language code currently shown; it starts from the saved preference and changes on each tap.
     */
    private String clapCode = "";
    /**
     * Localized context that supplies every shown string. It has to be set before updateTexts
     * runs, because updateTexts reads only from it and not from the activity's own resources.
     */
    private Context context;

    TextView headerText;
    TextView subtitleText;
    TextView messageText;
    TextView actionText;
    TextView labelText;
    View shareButton;

    private void updateTexts() {
        labelText.setText(context.getString(R.string.your_cl_ap_code));
        headerText.setText(context.getString(R.string.invite_and_earn));
        subtitleText.setText(context.getString(R.string.invite_and_earn_description));
        actionText.setText(context.getString(R.string.invite_action));
        // The tile title format takes one argument, filled with an empty string here.
        messageText.setText(context.getString(R.string.invite_and_earn_tile_title,""));
    }

    private void initViews() {

        headerText = findViewById(R.id.user_point_text);
        TextView userPrizeLabelText = findViewById(R.id.user_prize_label_text);
        TextView userPrizeValueText = findViewById(R.id.user_prize_value_text);
        subtitleText = findViewById(R.id.user_point_sub_text);
        TextView pointTextView = findViewById(R.id.user_point_label_text);
        labelText = findViewById(R.id.text_value_label);
        ImageView bannerImage = findViewById(R.id.banner_image);
        messageText = findViewById(R.id.text_value);
        actionText = findViewById(R.id.text_value_action);
        ImageView iconNext = findViewById(R.id.next_icon);
        ImageView iconWhatsapp = findViewById(R.id.whatsapp_icon);
        shareButton = findViewById(R.id.text_holder);
        View actionHolder = findViewById(R.id.action_holder);
        View proBannerHolder = findViewById(R.id.pro_banner_holder);

        // This is the only listener set here; the other views looked up above are not stored or
        // changed.
        shareButton.setOnClickListener(this::onShareClick);
    }

    private void onShareClick(View view) {
        clapCode = AppUtils.toggleLanguage(clapCode);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = clapCode;
        context = LocaleHelper.applyLocale(getApplicationContext(), languageSetting);
        updateTexts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_clap);
        // initViews has to run first so the text view fields exist before updateTexts writes to
        // them.
        initViews();

        clapCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = clapCode;
        context = LocaleHelper.applyLocale(getApplicationContext(), languageSetting);
        updateTexts();

    }
}
