/*
 * Lets the user crop one of several suggested cover images, cycling through the alternate URLs of
 * a parcelled hint with a Next control. onCreate reads the hint and its vertical and horizontal
 * positions from the intent, then loads the cached file named after those positions into the crop
 * view, asking for storage permission first when needed. Each Next click downloads the following
 * alternate with Glide, writes it as a JPEG to the app cache under the same naming scheme and
 * reloads the view. Saving crops the image to an output URI and returns a result intent, while
 * cancel, back and unsupported files return RESULT_CANCELED. The crop view listeners are attached
 * in onStart and cleared in onStop.
 */
package com.theartofdev.edmodo.cropper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.i2e1.taltenia.activities.BaseActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LanguageSetting;
import com.i2e1.taltenia.model.LocalizedText;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.LocaleHelper;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.file.PermissionChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity to crop a suggested cover image.
 */
public class CropSampleCoverActivity extends BaseActivity
    implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
  /**
   * mimeTypes and extensions are parallel arrays: setImageFromUri uses the index of a matching
   * extension as an index into mimeTypes, so both must keep the same order and length.
   */
  private final String[] mimeTypes = {"image/jpeg", "image/jpg", "image/png", "image/webp"};
  private final String[] extensions = {".jpeg", ".jpg", ".png", ".webp"};
  private LocalizedText coverHint;
  /**
   * V is the hint's position and H the current alternate within it. Both come from the launching
   * intent and together name the cached file, e.g. V=2 and H=0 give 2_0_suggestion.jpg. A value of
   * -1 means missing and makes onCreate cancel.
   */
  private int hintPositionV = -1, hintPositionH = -1;
  private EventLoggerViewModel viewModel;
  /** the options that were set for the crop image */
  private CropImageOptions cropOptions;

  /** the crop image view library widget used in the activity */
  private CropImageView cropImageView;

  private View leftButton, infoButton, doneButton;
  private CustomFontTextView titleText, rotateText, cancelText, saveText, pageText, nextText;

  /**
   * Source name used when logging permission results; defaults to CropImages when the intent gives
   * none.
   */
  private String origin;
  /**
   * Current language code, toggled by the info button and used to pick the hint's page text.
   */
  private String userKey;

  private ContentResolver contentResolver;
  /**
   * Content URI of the cached suggestion file, always rebuilt from V and H by getSuggestionUri.
   */
  private Uri coverUri;
  /**
   * Replaced with a new dialog on every loadCoverImage call; the Glide listener dismisses
   * whichever dialog is current.
   */
  private ProgressDialog progressDialog;

  /**
   * Advances H cyclically: with 3 alternates and H=2, H becomes (2+1)%3=0, so Next wraps back to
   * the first. The hint needs at least one alternate, since a modulo by zero throws
   * ArithmeticException.
   */
  private void showNextSuggestion() {
    hintPositionH = ((hintPositionH + 1) % coverHint.getAlternates().size());
    loadCoverImage(coverHint.getAlternates().get(hintPositionH), hintPositionV + "_" + hintPositionH);
  }

  /**
   * Returns the index of the first extension that source ends with, or -1 for empty input or no
   * match. The test is case-sensitive, so a name ending in .JPG gives -1.
   */
  private int indexOfExtension(String source) {
    if (!TextUtils.isEmpty(source)) {
      for (int i = 0; i < extensions.length; ++i) {
        if (source.endsWith(extensions[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Rebuilds the cache path from the current V and H and wraps it as a FileProvider content URI.
   * It does not check that the file exists, so the name must stay in step with what
   * saveBitmapToCache writes.
   */
  private Uri getSuggestionUri() {
    File cacheDir = AppController.getInstance().getCacheDir();
    File file = new File(cacheDir.getPath() + File.separator + hintPositionV + "_" + hintPositionH + "_suggestion.jpg");
    return FileProvider.getUriForFile(AppController.getInstance(), "com.i2e1.taltenia", file);
  }

  /**
   * Exact, case-sensitive match against the listed types; null or empty input gives false.
   */
  private boolean isSupportedMimeType(String mime) {
    if (!TextUtils.isEmpty(mime)) {
      for (String mimeType : mimeTypes) {
        if (mimeType.equals(mime)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Flips userKey to the other language, derives a Context for it from LocaleHelper and re-reads
   * each label from that Context, so the page changes language without recreating the activity.
   * The page text is taken from the hint for the new key.
   */
  private void showCoverInfo(View view) {
    userKey = AppUtils.toggleLanguage(userKey);

    LanguageSetting setting = new LanguageSetting();
    setting.languageCode = userKey;
    Context context = LocaleHelper.applyLocale(this, setting);
    LocaleHelper.postLanguageSetting("CropCover", userKey, "Page");
    titleText.setText(context.getString(R.string.title_activity_crop_preview));
    saveText.setText(context.getString(R.string.action_save));
    rotateText.setText(context.getString(R.string.rotate));
    cancelText.setText(context.getString(R.string.cancel));
    pageText.setText(coverHint.getTextForLanguage(userKey));
    nextText.setText(context.getString(R.string.next));
  }

  private void onLeftButtonClick(View view) {
    cancel();
  }

  private void onCancelTextClick(View view) {
    cancel();
  }

  private void onDoneClick(View view) {
    applyCrop();
  }

  private void onNextClick(View view) {
    showNextSuggestion();
  }

  /**
   * The download runs asynchronously. On success the bitmap is cached as fileName_suggestion.jpg,
   * coverUri is rebuilt from V and H and the crop view is reloaded. Both listener methods return
   * true, which tells Glide the event is handled, so the CustomTarget below is not given the
   * resource and only serves as the request's target.
   */
  private void loadCoverImage(final String url, final String fileName) {
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.fetching_cover));
    progressDialog.setCancelable(true);

    if (null != progressDialog)
      progressDialog.show();

    RequestBuilder<Bitmap> request = Glide.with(this)
        .asBitmap();
    request.load(url);
    request.addListener(new RequestListener<Bitmap>() {
      @Override
      public boolean onLoadFailed(GlideException e, Object model,
          Target<Bitmap> target, boolean isFirstResource) {

        // On failure only the dialog is dismissed and the current image stays. H has already been
        // advanced, so the next Next moves past the failed alternate.
        Logger.log("fatal", "onLoadFailed cover");
        try {
          if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        } catch (Exception e1) {
        }

        return true;
      }

      @Override
      public boolean onResourceReady(Bitmap resource, Object model,
          Target<Bitmap> target, DataSource dataSource,
          boolean isFirstResource) {

        Logger.log("fatal", "onResourceReady cover listener");
        boolean status = saveBitmapToCache(resource, fileName);
        if (status) {
          coverUri = getSuggestionUri();
          setImageFromUri();
        }

        try {
          if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        } catch (Exception e1) {
        }

        return true;
      }
    });

    request.into(new CustomTarget<Bitmap>() {

      @Override
      public void onResourceReady(Bitmap resource,
          Transition<? super Bitmap> transition) {
        Logger.log("fatal", "onResourceReady cover");
      }

      @Override
      public void onLoadCleared(Drawable placeholder) {
        Logger.log("fatal", "onLoadCleared cover");
      }
    });
  }

  /**
   * Uses the type the ContentResolver reports when it is listed. Otherwise it falls back to the
   * URI's extension: a URI ending in .png maps through index 2 to image/png, and that mapped type
   * is only logged. If neither matches, a toast is shown and the whole activity is cancelled. The
   * crop view load is asynchronous and completes in onSetImageUriComplete.
   */
  private void setImageFromUri() {
    String mime = contentResolver.getType(coverUri);
    Log.d("fatal", "MimeType : " + mime);
    if (isSupportedMimeType(mime)) {
      cropImageView.setImageUriAsync(coverUri);
    } else {
      int index = indexOfExtension(coverUri.toString());
      if (index >= 0 && index < mimeTypes.length) {
        mime = mimeTypes[index];
        Log.d("fatal", "MimeType : " + mime);
        cropImageView.setImageUriAsync(coverUri);
      } else {
        Log.d("fatal", "MimeType : blank");
        Toast.makeText(this, "Selected file is not supported.", Toast.LENGTH_SHORT)
                .show();
        cancel();
      }
    }
  }

  /**
   * Compresses the bitmap to JPEG at quality 90 in memory, then writes the bytes into the cache
   * directory under fileName plus _suggestion.jpg. The .jpg suffix matches getSuggestionUri and
   * lets the extension fallback in setImageFromUri succeed. Returns false only when bitmap is
   * null.
   */
  private boolean saveBitmapToCache(Bitmap bitmap, String fileName) {
    if (bitmap != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

      File cacheDir = AppController.getInstance().getCacheDir();
      File file = new File(
          cacheDir.getPath() + File.separator + fileName + "_suggestion.jpg");
      FileOutputStream fo;
      try {
        fo = new FileOutputStream(file);
        fo.write(bytes.toByteArray());
        fo.flush();
        fo.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return true;
    }
    return false;
  }

  /** Apply the cropping the current image.<br>
   * If {@link CropImageOptions#noOutputImage} is TRUE then no output image is saved, otherwise the cropped image
   * is saved to the uri from {@link #createOutputUri()}. */
  protected void applyCrop() {
    // With no output image wanted, the activity finishes at once with no URI and a sample size of
    // 1.
    if (cropOptions.noOutputImage) {
      finishWithResult(null, null, 1);
    } else {
      // The save runs asynchronously; its result arrives in onCropImageComplete, which finishes
      // the activity.
      Uri outputUri = createOutputUri();
      cropImageView.saveCroppedImageAsync(outputUri,
          cropOptions.outputCompressFormat, cropOptions.outputCompressQuality,
          cropOptions.outputRequestWidth, cropOptions.outputRequestHeight, cropOptions.outputRequestSizeOptions);
    }
  }

  /** Create Uri from where the cropped image will be saved based on the options provided.<br>
   * If {@link CropImageOptions#outputUri} is provided then use it, if not then create a new temp file. */
  protected Uri createOutputUri() {
    // A null or empty configured URI triggers a new temp file named cropped plus a random part in
    // the activity's cache directory. JPEG gives .jpg, PNG gives .png and any other format .webp.
    // A failure to create the file is rethrown unchecked.
    Uri outputUri = cropOptions.outputUri;
    if (outputUri == null || outputUri.equals(Uri.EMPTY)) {
      try {
        String ext = cropOptions.outputCompressFormat == Bitmap.CompressFormat.JPEG ? ".jpg"
            : cropOptions.outputCompressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        outputUri = Uri.fromFile(File.createTempFile("cropped", ext, getCacheDir()));
      } catch (IOException e) {
        throw new RuntimeException("Failed to create temp file for output image", e);
      }
    }
    return outputUri;
  }

  /** Result with cropped image data or error if failed. */
  protected Intent buildResultIntent(Uri uri, Exception error, int sampleSize) {
    // Reads the source URI, crop points, rect, rotation and whole-image rect from the view at this
    // moment. The launching intent's extras are copied in first, so the caller gets its own extras
    // back, and then the crop result and the same two fixed tags that cancel sets are added.
    CropImage.ActivityResult result =
        new CropImage.ActivityResult(
            cropImageView.getImageUri(),
            uri,
            error,
            cropImageView.getCropPoints(),
            cropImageView.getCropRect(),
            cropImageView.getRotatedDegrees(),
            cropImageView.getWholeImageRect(),
            sampleSize);
    Intent intent = new Intent();
    intent.putExtras(getIntent());
    intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result);

    intent.putExtra("CROP_PACKAGE_NAME_RESULT", "com.i2e1.taltenia");
    intent.putExtra("CROP_SOURCE_RESULT", "linqgallery");
    return intent;
  }

  /** Finish the activity with the given result and error. */
  protected void finishWithResult(Uri uri, Exception error, int sampleSize) {
    // Any error gives result code 204 instead of RESULT_OK; the intent is built the same way in
    // both cases.
    setResult(error == null ? RESULT_OK : 204,
        buildResultIntent(uri, error, sampleSize));
    finish();
  }

  /** Cancel the crop operation. */
  protected void cancel() {

    // Carries only the two fixed tags, with no crop result.
    Intent i = new Intent();
    i.putExtra("CROP_PACKAGE_NAME_RESULT", "com.i2e1.taltenia");
    i.putExtra("CROP_SOURCE_RESULT", "linqgallery");

    setResult(RESULT_CANCELED, i);
    finish();
  }

  /**
   * Apply the initial crop rect and rotation once the image is set, or finish with the error.
   */
  @Override
  public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
    // On success, applies the optional initial crop rect and rotation, where a rotation below 0
    // means none. On error, finishes with a result that carries the error.
    if (error == null) {
      if (cropOptions.initialCropWindowRectangle != null) {
        cropImageView.setCropRect(cropOptions.initialCropWindowRectangle);
      }
      if (cropOptions.initialRotation > -1) {
        cropImageView.setRotatedDegrees(cropOptions.initialRotation);
      }
    } else {
      finishWithResult(null, error, 1);
    }
  }

  @Override
  public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
    finishWithResult(result.getUri(), result.getError(), result.getSampleSize());
  }

  /**
   * Sets the cancelled result and finishes before the default back handling runs.
   */
  @Override
  public void onBackPressed() {
    cancel();
    super.onBackPressed();
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop);

    if (getIntent() != null) {
      if (getIntent().hasExtra("EXTRA_ORIGIN")) {
        origin = getIntent().getStringExtra("EXTRA_ORIGIN");
      }
    }

    if (TextUtils.isEmpty(origin)) {
      origin = "CropImages";
    }

    viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
    cropImageView = (CropImageView) findViewById(R.id.cropImageView);
    leftButton = findViewById(R.id.left_button);
    infoButton = findViewById(R.id.info_button);
    doneButton = findViewById(R.id.done_button);

    cancelText = findViewById(R.id.cancel_text);
    titleText = findViewById(R.id.title_text);
    rotateText = findViewById(R.id.rotate_text);
    saveText = findViewById(R.id.save_text);
    pageText = findViewById(R.id.page_text);
    nextText = findViewById(R.id.next_text);
    userKey = AppController.getAppPreferences().getLanguage();

    contentResolver = this.getContentResolver();
    // Missing positions default to -1, which makes the validity check below fail and cancel.
    Bundle bundle = getIntent().getBundleExtra("cover_hint");
    coverHint = bundle.getParcelable("cover_hint_item");
    hintPositionV = bundle.getInt("cover_hint_position_v", -1);
    hintPositionH = bundle.getInt("cover_hint_position_h", -1);

    // Proceeds only when the hint exists, V is non-negative and H indexes a real alternate, e.g.
    // with 4 alternates H must be 0 to 3.
    if (coverHint != null && hintPositionV >= 0 && (hintPositionH >= 0 &&
        hintPositionH < coverHint.getAlternates().size())) {

      Bundle bundleData = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE);
      // Nothing is downloaded here: the first cover is read from the cache file for the starting
      // positions.
      coverUri = getSuggestionUri();

      cropOptions = bundleData.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);

      // The image is loaded only on a fresh start, not when a saved instance state is present.
      if (savedInstanceState == null) {
        if (coverUri != null && !coverUri.equals(Uri.EMPTY)) {
          // Request code 201 is matched in onRequestPermissionsResult, which loads the image once
          // permission is granted.
          if (CropImage.isReadExternalStoragePermissionsRequired(this, coverUri)) {
            requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
                201);
          } else {
            setImageFromUri();
          }
        } else {
          cancel();
        }
      }

      pageText.setText(coverHint.getTextForLanguage(userKey));
      infoButton.setOnClickListener(this::showCoverInfo);
      leftButton.setOnClickListener(this::onLeftButtonClick);
      cancelText.setOnClickListener(this::onCancelTextClick);

      doneButton.setOnClickListener(this::onDoneClick);
      nextText.setOnClickListener(this::onNextClick);
    } else {
      cancel();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Logs each requested permission with 1 if it is now held and 0 if not, before the request
    // code is checked.
    for (String permission : permissions) {
      viewModel.logEventWithValue(origin, permission, "",
          PermissionChecker.hasPermission(this, permission) ? 1 : 0);
    }

    if (requestCode == 201) {
      // Loads only if the first result is a grant; a denial or an empty result shows a toast and
      // cancels.
      if (coverUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setImageFromUri();
      } else {
        Toast.makeText(this, R.string.required_permissions, Toast.LENGTH_LONG).show();
        cancel();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    cropImageView.setOnSetImageUriCompleteListener(this);
    cropImageView.setOnCropImageCompleteListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    cropImageView.setOnSetImageUriCompleteListener(null);
    cropImageView.setOnCropImageCompleteListener(null);
  }
}
