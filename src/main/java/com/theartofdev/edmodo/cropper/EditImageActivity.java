/*
 * Shows one image with an editable caption, taking a source URI string and the initial text from
 * the launch intent, and returns both to the caller. onCreate cancels at once when no source URI
 * is given. Otherwise ImageInfoView displays the image and reports every edit through
 * textListener, which keeps the latest text. The Done action returns RESULT_OK with result_source
 * and result_text, while home and back return RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.i2e1.taltenia.activities.BaseActivity;

/**
 * Activity to show an image and edit the text attached to it.
 */
public class EditImageActivity extends BaseActivity {

  /**
   * Start as empty strings; onCreate overwrites them with the intent extras, which can be null.
   */
  private String text, sourceUri;
  private ImageInfoView imageInfoView;


  private void showImage() {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("");
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    imageInfoView = findViewById(R.id.image_info);
    // Position 0 is fixed because only one image is shown. Passing a listener makes the text
    // container visible and pushes the initial text back through the listener.
    imageInfoView.setImageInfo(0, Uri.parse(sourceUri), text, textListener);
  }

  TextChangeListener textListener = new TextChangeListener() {
    @Override
    public void onTextChanged(int position, String text) {
      EditImageActivity.this.text = text;
    }
  };

  public EditImageActivity() {
    text = "";
    sourceUri = "";
  }

  /**
   * Default back handling runs first, then the cancelled result is set and the activity finished.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finishCancelled();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.screen_edit_image);

    if (getIntent() != null) {
      sourceUri = getIntent().getStringExtra("source_uri");
      text = getIntent().getStringExtra("text");
    }

    if (!TextUtils.isEmpty(sourceUri)) {
      showImage();
    } else {
      finishCancelled();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_image, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_done) {
      finishWithResult(sourceUri, text);
      return true;
    }

    if (item.getItemId() == android.R.id.home) {
      finishCancelled();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  protected void finishCancelled() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Result with the image source and the edited text.
   */
  protected void finishWithResult(String source, String text) {
    Intent intent = new Intent();
    intent.putExtra("result_source", source);
    intent.putExtra("result_text", text);
    setResult(RESULT_OK, intent);
    finish();
  }
}
