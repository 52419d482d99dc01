/*
 * Acts as a screen with no content of its own that launches the gallery picker and hands the
 * picked images on. On a fresh start, onCreate opens the picker with request code 20122 and logs
 * the create_greeting event. On recreation it skips both and waits for the earlier picker's
 * result. onActivityResult gathers the returned images into a share intent aimed at
 * CustomGreetingActivity, carrying the same origin, and then closes this screen.
 */
package com.i2e1.taltenia.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.fxn.pix.GalleryActivity;
import com.fxn.pix.PickOptions;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;

import java.io.File;
import java.util.ArrayList;

import media.picker.model.ImageResult;

public class CreateYourOwnGreetingActivity extends AppCompatActivity {

    /**
     * Defaults to "common". It is replaced by the launching intent's EXTRA_ORIGIN, then passed to
     * the picker and the event log, and forwarded as EXTRA_ORIGIN.
     */
    private String origin = "common";
    private EventLoggerViewModel viewModel;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20122 is the same value passed to options.setRequestCode in onCreate, so keep the two in step.
        if(requestCode == 20122){ // Create greeting
            if (resultCode == RESULT_OK) {
                boolean activityAvailable = false;
                // The picker returns its picks as parcelables under MODEL_LIST. A missing list
                // skips straight to finish without starting anything.
                ArrayList<ImageResult> images = data.getParcelableArrayListExtra("MODEL_LIST");
                if (images != null) {
                    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
                    for (ImageResult image : images) {
                        if (image != null && image.uri != null) {
                            File sourceFile = new File(image.uri.getPath());
                            Uri uri = null;

                            // The content URI is built only to confirm that the file exists and
                            // the provider can map it. The stream added below is the picker's own
                            // URI.
                            if (sourceFile.exists()) {
                                uri = FileProvider.getUriForFile(CreateYourOwnGreetingActivity.this, "com.i2e1.taltenia", sourceFile);
                            }
                            if (uri != null && uri.getPath() != null) {
                                activityAvailable = true;
                                builder.addStream(image.uri);
                            }
                        }
                    }
                    // Component and package pin the share intent to this app, so the streams go to
                    // CustomGreetingActivity and no chooser is shown.
                    builder.getIntent().setComponent(new ComponentName(this, CustomGreetingActivity.class));
                    builder.getIntent().setPackage("com.i2e1.taltenia");
                    builder.getIntent().putExtra("EXTRA_ORIGIN", origin);

                    // Nothing is launched unless at least one image passed the check above. An
                    // empty selection, or one whose files are all gone, just closes the screen.
                    if (activityAvailable && builder.getIntent().resolveActivity(getPackageManager()) != null) {
                        startActivity(builder.getIntent());
                    }
                }
            }
            // Runs for every result code, so backing out of the picker also closes this screen.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_ORIGIN")) {
                origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            }
        }

        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);

        // After recreation the picker opened earlier is still showing and will deliver its result here.
        if (savedInstanceState != null) {
            return;
        }

        PickOptions options = PickOptions.init();
        options.setAspectRatio(-1,-1);
        options.setRequestCode(20122);
        options.setType("CREATE_YOUR_OWN");

        GalleryActivity.startFromActivity(CreateYourOwnGreetingActivity.this, options, origin);

        viewModel.logEventIfValid("create_greeting", origin, null);
    }
}
