/*
 * Collects a feedback message, a category and an optional cropped picture, sends them in one
 * request, then closes with a success animation. onCreate binds the views in a fixed order. The
 * attach control either opens the cropper or removes the picture, and it decides which by reading
 * its own label text. A cropped image goes to ImageUploader, whose state callbacks drive the image
 * progress bar, the retry icon and the attach label. The send button sends the text, the chosen
 * category and the uploader's remote URL, and the visibility of the two progress bars serves as
 * the busy flags that validateInput checks.
 */
package com.i2e1.taltenia.activities.feedbackui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.i2e1.taltenia.activities.BaseActivity;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.WebRequestUtils;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.widget.CustomFontTextView;
import com.i2e1.taltenia.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import api.ApiCallback;
import account.BaseResponse;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click listener for the attach icon and label, the retry icon and the toolbar send
 * button, and onClick tells them apart by view id.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private ProgressBar imageProgress, sendProgress;
    private Spinner categorySpinner;
    private ImageView attachButton, imagePreview, uploadStatusIcon, submitButton;
    private EditText feedbackInput;
    private CustomFontTextView attachLabel;
    private View successOverlay, formLayout, sendButtonView, checkIconView;
    private TextView attachStatusText;
    private AnimatedVectorDrawableCompat checkAnimation;
    private Toast toast;
    private ImageUploader imageUploader;
    /**
     * Local file path of the last cropped image, kept so the retry icon can restart the upload.
     * The uploader's own imageUrl holds the remote address instead.
     */
    private String imageUrl;
    /**
     * Maps each uploader state to the image progress bar and the retry icon. The retry icon shows
     * only after FAILED or CANCEL, and only UPLOADED switches the attach control to its remove
     * state.
     */
    private ImageUploader.UploadListener uploadListener = new ImageUploader.UploadListener() {
        @Override
        public synchronized void onUploadStateChanged(int state) {
            switch (state) {
                case ImageUploader.INITIAL:
                    imageProgress.setVisibility(View.GONE);
                    uploadStatusIcon.setVisibility(View.GONE);
                    break;
                case ImageUploader.FAILED:
                    imageProgress.setVisibility(View.GONE);
                    uploadStatusIcon.setVisibility(View.VISIBLE);
                    break;
                case ImageUploader.UPLOADING:
                    imageProgress.setVisibility(View.VISIBLE);
                    uploadStatusIcon.setVisibility(View.GONE);
                    break;
                case ImageUploader.UPLOADED:
                    imageProgress.setVisibility(View.GONE);
                    uploadStatusIcon.setVisibility(View.GONE);
                    showRemoveAttachState();
                    break;
                case ImageUploader.CANCEL:
                    imageProgress.setVisibility(View.GONE);
                    uploadStatusIcon.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    private void bindViews() {
        successOverlay = findViewById(R.id.success_overlay);
        formLayout = findViewById(R.id.form_layout);
        sendButtonView = findViewById(R.id.submit_button);
        checkIconView = findViewById(R.id.check_icon);
        attachStatusText = (TextView) findViewById(R.id.attach_button_text);
        // The animated tick is created once here and started again by playSuccessAnimation.
        checkAnimation=AnimatedVectorDrawableCompat.create(this, R.drawable.avd_check);
        // If setting the animated drawable throws, the static check icon is shown instead, so the
        // success overlay still has a tick.
        try {
            //noinspection RestrictedApi
            ((ImageView) findViewById(R.id.animated_check)).setImageDrawable(checkAnimation);
        } catch (Exception e) {
            ((ImageView) findViewById(R.id.animated_check)).setImageResource(R.drawable.ic_check_black_24dp);
        }
        uploadStatusIcon = (ImageView) findViewById(R.id.upload_status_icon);
        attachButton = (ImageView) findViewById(R.id.favourite);
        attachLabel = (CustomFontTextView) findViewById(R.id.tv_favourite);
        imagePreview = (ImageView) findViewById(R.id.image_preview);
        feedbackInput = (EditText) findViewById(R.id.feedback);
        categorySpinner = (Spinner) findViewById(R.id.feedback_spinner);
        imageProgress = (ProgressBar) findViewById(R.id.upload_image_progressbar);
        sendProgress = (ProgressBar) findViewById(R.id.upload_progressbar);
    }

    private boolean validateInput() {
        // Only exactly empty text is rejected, so whitespace-only feedback passes.
        if (feedbackInput.getText() != null && feedbackInput.getText().toString().equals("")) {
            showToast("please enter feedback");
            return false;
        }
        // A visible image progress bar means an upload is still running, and sending now would
        // carry no image URL.
        if (imageProgress.getVisibility() == View.VISIBLE) {
            showToast("please wait for image to load");
            return false;
        }
        // A visible send progress bar means a request is already in flight. Returning false
        // without a toast silently blocks a double tap on send.
        if (sendProgress.getVisibility() == View.VISIBLE) {
            return false;
        }
        return true;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    private ArrayAdapter<String> createCategoryAdapter() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, buildCategoryLabels());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return dataAdapter;
    }

    /**
     * The order here is the order of the spinner items. The selected label's text, not its
     * position, is what sendFeedback puts in the subject line.
     */
    private ArrayList<String> buildCategoryLabels() {
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(getString(R.string.Overall));
        labels.add(getString(R.string.iai));
        labels.add(getString(R.string.chatlink));
        labels.add(getString(R.string.linqpage));
        labels.add(getString(R.string.myplaces));
        labels.add(getString(R.string.menuorders));
        labels.add(getString(R.string.other));

        return labels;
    }

    private void sendFeedback() {
        sendProgress.setVisibility(View.VISIBLE);
        // The list always has exactly one entry, the uploader's current remote URL. That entry is
        // null when no upload has completed or the picture was removed.
        ArrayList<String> images = new ArrayList<>();
        images.add(imageUploader.getImageUrl());
        // The second argument becomes the subject, formatted as "<app name> : <category label>"
        // with a fixed English locale.
        WebRequestUtils.sendUserListRequest(feedbackInput.getText().toString(), String.format(Locale.ENGLISH, "%s : %s",
                getResources().getString(R.string.app_name), categorySpinner.getSelectedItem().toString()), images,
                new ApiCallback.ResultListener() {
            @Override
            public void onSuccess(String response) {
                // The response can arrive after the user has left the screen, so finishing
                // activities skip all view updates.
                if (isFinishing()) {
                    return;
                }
                // Clears the attachment both in the UI and in the uploader, so a stale URL is not
                // sent again.
                resetAttachState();
                imageUploader.setImageUrl(null);
                feedbackInput.setText("");
                imagePreview.setVisibility(View.GONE);
                sendProgress.setVisibility(View.GONE);
                playSuccessAnimation();
            }

            @Override
            public void onError(BaseResponse error) {
                if (isFinishing()) {
                    return;
                }
                sendProgress.setVisibility(View.GONE);
                showToast("failed to send feedback, try again");
            }

        });
    }

    private void setClickListeners() {
        attachLabel.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        // submitButton is bound in setupToolbar, not bindViews, so this call needs setupToolbar to
        // have run first.
        submitButton.setOnClickListener(this);
        uploadStatusIcon.setOnClickListener(this);
    }

    private void createImageUploader() {
        imageUploader = new ImageUploader(this, uploadListener);
    }

    private void showImagePreview(Uri imageUri) {
        imagePreview.setVisibility(View.VISIBLE);
        imagePreview.setImageURI(imageUri);
    }

    private void setupCategorySpinner() {
        categorySpinner.setAdapter(createCategoryAdapter());
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's picture view is reused as the send button. Its id is the one onClick
        // treats as "send".
        submitButton = (ImageView) findViewById(R.id.toolbar_profile_picture);
        submitButton.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.feedback));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void resetAttachState() {
        attachButton.setImageResource(R.mipmap.ic_action_new);
        attachLabel.setText(getString(R.string.attach_picture));
    }

    /**
     * This label text is also state: onClick compares the label with remove_image to choose
     * between removing and attaching.
     */
    private void showRemoveAttachState() {
        attachButton.setImageResource(R.drawable.ic_close_black);
        attachLabel.setText(getString(R.string.remove_image));
    }

    private void showToast(String msg) {
        // Cancelling the previous toast makes a new message replace the old one at once instead of
        // queuing behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    private void playSuccessAnimation() {
        // If already animating, ignore re-trigger
        if (successOverlay.getVisibility() == View.VISIBLE) {
            return;
        }
        attachStatusText.setText(R.string.feedback_send_success);
        // Ensure form layout is in a clean state and visible
        formLayout.setVisibility(View.VISIBLE);
        formLayout.clearAnimation();
        // Reset button transient layers
        sendButtonView.setVisibility(View.VISIBLE);
        sendButtonView.clearAnimation();
        checkIconView.setVisibility(View.VISIBLE);
        checkIconView.clearAnimation();
        sendButtonView.setScaleX(1f);
        sendButtonView.setScaleY(1f);
        sendButtonView.setTranslationX(0f);
        sendButtonView.setTranslationY(0f);
        checkIconView.setAlpha(1f);

        // Show the success overlay
        successOverlay.setVisibility(View.VISIBLE);

        // Start check tick animation
        checkAnimation.start();

        // After a delay, slide the form out and finish
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Slide down and fade out the form
                try {
                    Animation exit = AnimationUtils.loadAnimation(FeedbackActivity.this, R.anim.slide_down_and_fade_out);
                    exit.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // After slide+fade ends, fade out the check icon and shrink the button, then finish
                            checkIconView.animate().alpha(0f).setDuration(140);
                            // The button's on-screen position is read only after the form
                            // animation ends, so the offset uses its final layout position.
                            int[] pos = new int[2];
                            sendButtonView.getLocationOnScreen(pos);
                            sendButtonView.animate().scaleX(0.2f).scaleY(0.2f).translationY(pos[1] + sendButtonView.getHeight() / 2).setDuration(150)
                                    .setListener(new android.animation.Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(android.animation.Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(android.animation.Animator animator) {
                                    // Views are made visible again before finish, so the activity
                                    // is left in its normal layout.
                                    successOverlay.setVisibility(View.GONE);
                                    // Restore layout before finishing
                                    formLayout.setVisibility(View.VISIBLE);
                                    sendButtonView.setVisibility(View.VISIBLE);
                                    checkIconView.setVisibility(View.VISIBLE);
                                    finish();
                                }

                                @Override
                                public void onAnimationCancel(android.animation.Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(android.animation.Animator animator) {
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // Clearing first stops any animation still running on the form, so the exit
                    // animation starts from the beginning.
                    formLayout.clearAnimation();
                    formLayout.startAnimation(exit);
                } catch (Exception ignored) {
                }
            }
        }, 1500);
    }

    private void openImageCropper() {
        // The crop screen has guidelines and auto zoom, with no rotation or flipping. It asks for
        // a 1280x1280 result and does not allow a crop window or result smaller than 480x480.
        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setAllowRotation(false);
        builder.setAllowCounterRotation(false);
        builder.setAllowFlipping(false);
        builder.setAutoZoomEnabled(true);
        builder.setRequestedSize(1280, 1280);
        builder.setMinCropResultSize(480, 480);
        builder.setMinCropWindowSize(480, 480);
        builder.setActivityMenuIconColor(AppUtils.getCompatColor(null, R.color.editorFadedColor));
        builder.start(this, "EditOutlet");
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the crop screen
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // On success the attach control switches to remove mode before the upload starts, so
            // the user can cancel at once. The local path is also stored for the retry icon.
            if (resultCode == Activity.RESULT_OK) {
                showRemoveAttachState();
                showImagePreview(result.getUri());
                setImageUrl(result.getUri().getPath());
                imageUploader.startUpload(result.getUri().getPath(), "feedback");
            } else if (resultCode == 204) {
                result.getError().printStackTrace();
                setImageUrl(null);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_status_icon:
                // Retry resends the last cropped file. It does nothing if no crop has succeeded or
                // the last crop reported an error.
                if ((imageUrl != null)) {
                    imageUploader.startUpload(imageUrl, "feedback");
                }
                break;
            case R.id.toolbar_profile_picture://send
                if (validateInput()) {
                    sendFeedback();
                }
                break;
            case R.id.favourite:
            case R.id.tv_favourite:
                // The uploader's URL is cleared before either branch, so both removing and
                // re-picking drop any earlier upload from the next send.
                imageUploader.setImageUrl(null);
                if (attachLabel.getText().equals(getString(R.string.remove_image))) {
                    resetAttachState();
                    imageProgress.setVisibility(View.GONE);
                    // Cancelling stops only the file transfer task. A pending URL request is not
                    // cancelled here, and its later result can still start an upload.
                    imageUploader.cancelUpload();
                    uploadStatusIcon.setVisibility(View.GONE);
                    imagePreview.setVisibility(View.GONE);
                    break;
                }
                // Any running upload is stopped before the cropper opens, so an old transfer
                // cannot overwrite the URL of the new picture.
                imageUploader.cancelUpload();
                openImageCropper();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        Analytics.getInstance(AppController.getInstance()).trackScreen(this, "Feedback");
        // setupToolbar must run before setClickListeners, because it binds submitButton. bindViews
        // must run before the spinner is set up and the listeners are attached.
        setupToolbar();
        bindViews();
        setupCategorySpinner();
        setClickListeners();
        // The uploader is created last. Its listener touches views that bindViews has already
        // assigned.
        createImageUploader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow just closes the screen, so an unsent message or upload is
            // dropped.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
