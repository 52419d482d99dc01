/*
 * Shows the customer version of the invite-and-earn texts, with an optional customer name placed
 * in the tile title. onCreate finds the views, reads the name from the intent, then builds a
 * context localized to the saved language code. updateTexts fills five texts from that context.
 * Tapping the share holder switches the language through AppUtils.toggleLanguage and refreshes the
 * texts in the new language.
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

public class NewCustomerActivity extends BaseActivity {

    private String clapCode = "";
    private Context context;
    /**
     * Name placed in the tile title. It stays "" when the intent has no customer_name extra.
     */
    private String customerName = "";

    TextView headerText;
    TextView subtitleText;
    TextView messageText;
    TextView actionText;
    TextView labelText;
    View shareButton;

    private void updateTexts() {
        labelText.setText(context.getString(R.string.your_cl_ap_code));
        headerText.setText(context.getString(R.string.invite_and_earn));
        subtitleText.setText(context.getString(R.string.invite_and_earn_customer_description));
        actionText.setText(context.getString(R.string.invite_customer_action));
        // The customer name is the format argument, so it has to be read from the intent before
        // this first runs in onCreate.
        messageText.setText(context.getString(R.string.invite_and_earn_client_tile_title,customerName));
    }

    private void initViews() {

        headerText = findViewById(R.id.user_point_text);
        TextView userPrizeLabelText = findViewById(R.id.user_prize_label_text);
        TextView userPrizeValueText = findViewById(R.id.user_prize_value_text);
        subtitleText = findViewById(R.id.user_point_sub_text);
        TextView pointTextView = findViewById(R.id.user_point_label_text);
        labelText = findViewById(R.id.text_value_label);
        // Message and action use the customer-specific view ids of this layout.
        messageText = findViewById(R.id.text_value_customer);
        actionText = findViewById(R.id.text_value_action_customer);
        ImageView bannerImage = findViewById(R.id.banner_image);
        ImageView iconNext = findViewById(R.id.next_icon);
        ImageView iconWhatsapp = findViewById(R.id.whatsapp_icon);
        shareButton = findViewById(R.id.text_holder);
        View actionHolder = findViewById(R.id.action_holder);
        View proBannerHolder = findViewById(R.id.pro_banner_holder);

        shareButton.setOnClickListener(this::onShareClick);
    }

    private void onShareClick(View view) {
        // Each tap flips the shown language and rebuilds the localized context. The customer name
        // is kept, so the refreshed title still includes it.
        clapCode = AppUtils.toggleLanguage(clapCode);
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = clapCode;
        context = LocaleHelper.applyLocale(getApplicationContext(), languageSetting);
        updateTexts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_customer);
        // Views are looked up before updateTexts is called, so their fields are set by the time
        // text is written.
        initViews();

        if(getIntent() != null && getIntent().hasExtra("customer_name")) {
            customerName = getIntent().getStringExtra("customer_name");
        }
        clapCode = AppController.getAppPreferences().getLanguageCode();
        LanguageSetting languageSetting = new LanguageSetting();
        languageSetting.languageCode = clapCode;
        context = LocaleHelper.applyLocale(getApplicationContext(), languageSetting);
        updateTexts();

    }
}
