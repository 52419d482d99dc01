/*
 * Shows a review screen whose labels can switch language while the screen stays open. onCreate
 * finds the views, reads the saved language code and builds a locale-specific context from it.
 * bindLabels reads every label through that context. Each submit click toggles the code, rebuilds
 * the context and rebinds the labels, so userContext and reviewText always describe the language
 * on screen.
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

public class NewReviewActivity extends BaseActivity {

  TextView titleText;
  TextView subtitleText;
  TextView ratingText;
  TextView dateText;
  TextView descriptionText;
  View submitButton;

  /**
   * Context whose resources resolve in the chosen language; bindLabels reads strings through it,
   * so it must be assigned before any call to bindLabels.
   */
  private Context userContext;
  /**
   * Holds the current language code, not review text: it starts empty, takes the saved language in
   * onCreate and is flipped by AppUtils.toggleLanguage on each submit.
   */
  private String reviewText = "";

  private void bindLabels() {

    descriptionText.setText(userContext.getString(R.string.txt_app_review_div_desc));

    titleText.setText(userContext.getString(R.string.txt_first_launch_web_page_title));
    subtitleText.setText(userContext.getString(R.string.txt_app_review_div_sub_title));

    ratingText.setText(userContext.getString(R.string.lbl_rating));
    dateText.setText(userContext.getString(R.string.lbl_date));

  }

  private void initViews() {

    titleText = findViewById(R.id.txt_title);
    TextView description = findViewById(R.id.txt_description);
    TextView termsAndConditions = findViewById(R.id.txt_terms_conditions);

    subtitleText = findViewById(R.id.txt_sub_title);
    TextView template = findViewById(R.id.txt_template);
    dateText = findViewById(R.id.txt_date);
    ratingText = findViewById(R.id.txt_rating);
    descriptionText = findViewById(R.id.txt_desc);
    ImageView closeAction = findViewById(R.id.img_close_action);
    ImageView addAction = findViewById(R.id.img_add);
    ImageView removeAction = findViewById(R.id.img_remove);
    submitButton = findViewById(R.id.btn_submit);

    View backgroundImage = findViewById(R.id.img_background_img);
    View menuImage = findViewById(R.id.img_menu);

    // The activity only takes clicks after onCreate has set userContext, so onSubmit always has a
    // context to replace.
    submitButton.setOnClickListener(view -> onSubmit(view));

  }

  private void onSubmit(View btn) {
    reviewText = AppUtils.toggleLanguage(reviewText);

    LanguageSetting setting = new LanguageSetting();
    setting.languageCode = reviewText;
    userContext = LocaleHelper.applyLocale(getApplicationContext(), setting);
    bindLabels();

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_review);

    // Must run before bindLabels below, which writes into the fields this fills.
    initViews();

    reviewText = AppController.getAppPreferences().getLanguage();

    LanguageSetting setting = new LanguageSetting();
    setting.languageCode = reviewText;
    userContext = LocaleHelper.applyLocale(getApplicationContext(), setting);
    bindLabels();
  }
}
