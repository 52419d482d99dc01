/*
 * Runs a full-screen barcode scanner and acts on what it reads. Once the camera permission is
 * held, startCamera builds a detector whose MultiProcessor gets one BarcodeTracker per barcode
 * from BarcodeTrackerFactory, and each new barcode comes back to onBarcodeDetected. That method
 * saves and logs the scan, then tries one handler per kind of content in a fixed order and
 * finishes the activity in most branches when an outside app takes the value. When no app can take
 * the value, ResultDialogRunnable shows it in a dialog that pauses the preview until dismissal.
 * The permission flow moves between requestCameraPermission, showCameraPermissionDialog and
 * onRequestPermissionsResult, and the camera itself is started by startCameraSource on each
 * onResume.
 */
package com.i2e1.barcodereader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.i2e1.barcodereader.ui.camera.CameraSource;
import com.i2e1.barcodereader.ui.camera.CameraSourcePreview;
import com.i2e1.barcodereader.ui.camera.GraphicOverlay;
import com.i2e1.taltenia.activities.BaseActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import app.database.LocalDataStore;
import app.file.PermissionChecker;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans barcodes with the camera and acts on the detected value.
 */
public final class BarcodeCaptureActivity extends BaseActivity
        implements BarcodeTracker.BarcodeUpdateListener {
    /**
     * Log tag for the detector and camera-start messages.
     */
    private static final String TAG = "Barcode-reader";

    /**
     * Request code that onRequestPermissionsResult matches to pick out the camera request; results
     * with any other code go to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code handed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Where the scan was opened from, read from EXTRA_ORIGIN and set to "ScanQR" when empty;
     * stored as the address of every LocationRecord saved here and sent as the "Origin" analytics
     * parameter.
     */
    private String origin;
    /**
     * Logs permission outcomes per permission, from onRequestPermissionsResult and
     * savePermissionState.
     */
    private EventLoggerViewModel viewModel;

    // constants used to pass extra data in the intent
    public static final String EXTRA_AUTO_FOCUS = "EXTRA_AUTO_FOCUS";
    /**
     * Like EXTRA_AUTO_FOCUS, read in onCreate and read again after a late permission grant, so
     * both launches configure the camera the same way.
     */
    public static final String EXTRA_USE_FLASH = "EXTRA_USE_FLASH";
    /**
     * Single-entry array used both to request the permission and to log the give or cancel
     * outcome.
     */
    final String[] cameraPermissions = {Manifest.permission.CAMERA};


    /**
     * Null until startCamera runs; set back to null when starting fails, after which
     * startCameraSource skips the camera until a new source is built.
     */
    private CameraSource cameraSource;
    /**
     * Package-private so the inner dialog classes can stop and restart the preview.
     */
    CameraSourcePreview preview;
    /**
     * Shared with the tracker factory, so every tracker adds and removes its graphic on this one
     * overlay.
     */
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private ImageView flashIcon;
    private ImageView scanLineView;
    private View bottomSheet;

    /**
     * Set once the custom permission dialog has been shown; a denial after that finishes the
     * activity instead of showing the dialog again.
     */
    private boolean permissionDialogShown = false;

    /**
     * Shows one detected value in a dialog; it pauses the camera while open and restarts it on
     * dismissal, so scanning resumes when the user closes it.
     */
    private class ResultDialogRunnable implements Runnable {
        final String type;
        final String value;

        ResultDialogRunnable(String type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public void run() {

            // Stopping here and restarting in DismissListener must stay paired, or the camera is
            // left stopped after the dialog closes.
            try {
                if (preview != null) {
                    preview.stop();
                }
            } catch (Exception ignored) {
            }

            try {

                final AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeCaptureActivity.this, R.style.DarkAlertDialog);
                final View dialogLayout = getLayoutInflater().inflate(R.layout.result_action_dialog_layout, null);
                builder.setView(dialogLayout);
                builder.setCancelable(true);

                final AlertDialog dialog = builder.create();


                ((TextView) dialogLayout.findViewById(R.id.dialogTitle)).setText("type : " + type);
                ((TextView) dialogLayout.findViewById(R.id.dialogBody)).setText(value);


                // The action button copies the shown value to the clipboard and leaves the dialog
                // open.
                dialogLayout.findViewById(R.id.actionBtn).setOnClickListener(new ResultActionListener());
                dialogLayout.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Any dismissal, whether from btnClose, back or a tap outside (the dialog is
                // cancelable), restarts the camera.
                dialog.setOnDismissListener(new DismissListener());

                // A failure to show is swallowed so the resize below still runs.
                try {
                    dialog.show();
                } catch (Exception ignored) {
                }

                //set dialog layout size
                WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                //make dialog take more horizontal space
                Window window = dialog.getWindow();
                // Copying the current attributes first means only width and height change;
                // MATCH_PARENT width widens the dialog to the screen.
                wmlp.copyFrom(window.getAttributes());
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wmlp);
            } catch (Exception ex) {

                // Any failure while building the dialog is only logged, which leaves the preview
                // stopped.
                Logger.log("fatal", ex.getMessage());
            }
        }


        /**
         * Restarts the camera only when a preview exists; errors from restarting are ignored.
         */
        class DismissListener implements DialogInterface.OnDismissListener {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                try {
                    if (preview != null) {
                        startCameraSource();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Copies the dialog's value and toasts whether AppUtils.copyToClipboard reported success.
         */
        class ResultActionListener implements View.OnClickListener {
            @Override
            public void onClick(final View view) {
                final boolean copySuccess = AppUtils.copyToClipboard(BarcodeCaptureActivity.this, value);
                AppUtils.showToast(BarcodeCaptureActivity.this, getString(copySuccess ? R.string.copy_text_success : R.string.copy_text_failed));

            }
        }
    }

    /**
     * Builds the launch intent with the action that onCreate checks to log a shortcut click; the
     * flags start a new task and clear any existing one.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BarcodeCaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("com.i2e1.linq.scanQrCode");
        return intent;
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_barcode);
        viewModel = new ViewModelProvider(this).get(EventLoggerViewModel.class);
        if (getIntent() != null) {
            final String action = getIntent().getAction();
            // Only launches carrying this action log the shortcut analytics event.
            if ("com.i2e1.linq.scanQrCode".equals(action)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("Button", "AppShortcut_scanQrCode");
                Analytics.getInstance(AppController.getInstance()).logEvent("TYPE_APPSHORTCUTS_ACTION_CLICK", params);
            }
            // An absent or empty extra falls back to "ScanQR".
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            if (TextUtils.isEmpty(origin))
                origin = "ScanQR";
        }


        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        scanLineView = findViewById(R.id.scanLineView);
        bottomSheet = findViewById(R.id.bottomSheet);
        flashIcon = findViewById(R.id.flash_icon);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Toggles torch: when the current mode is not torch it tries to enable it, and
        // setFlashMode returning false means unsupported, so the icon stays off and a toast shows;
        // otherwise it turns flash off.
        findViewById(R.id.flashSwitch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraSource != null) {
                    if (!cameraSource.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        if (cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashIcon.setImageResource(R.drawable.ic_flash_on);
                        } else {
                            AppUtils.showToast(BarcodeCaptureActivity.this, "Flash not supported");
                        }
                    } else {
                        cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        flashIcon.setImageResource(R.drawable.ic_flash_off);
                    }
                }
            }
        });
        // The preview reports the camera frame size once started, and the scanning layout is sized
        // from it.
        preview.setOnCameraReadyAndStartedListener(new CameraSourcePreview.OnCameraReadyListener() {
            @Override
            public void onCameraReady(Size size) {
                updateScanningLayout(size);
            }
        });


        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra(EXTRA_AUTO_FOCUS, false);
        boolean useFlash = getIntent().getBooleanExtra(EXTRA_USE_FLASH, false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        Logger.log("CameraPermission", "onCreate status : " + rc);
        // With permission already granted the source is built now; it is started later by
        // onResume. Otherwise the permission flow builds it from onRequestPermissionsResult.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }
        // Devices without flash never see the toggle.
        if (!AppUtils.hasFlash()) {
            findViewById(R.id.flashSwitch).setVisibility(View.GONE);
        }

    }

    /**
     * Builds the detector and camera source but does not start them; startCameraSource does that.
     * The tracker factory is attached only when the overlay view was found.
     */
    @SuppressLint("InlinedApi")
    private void startCamera(final boolean autoFocus, final boolean useFlash) {
        Context context = getApplicationContext();

        // The multi-processor asks the factory for a tracker for each detected barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        if (null != graphicOverlay) {
            BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay, this);
            barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());
        }

        // When the detector is not operational yet it is still used; the only extra step is a
        // low-storage warning.
        if (!barcodeDetector.isOperational()) {
            Logger.log(TAG, "Detector dependencies are not yet available.");

            // Tell the user when the device is low on storage.
            IntentFilter lowFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the sticky storage-low broadcast if one is
            // current, so a non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Logger.log(TAG, getString(R.string.low_storage_error));
            }
        }

        // Builds the camera source with a high preview resolution.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(30.0f);

        // Continuous-picture focus only when requested; null otherwise, and likewise for flash
        // below.
        builder = builder.setFocusMode(
                autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);


        builder = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null);

        cameraSource = builder.build();
    }

    /**
     * Logs a "give" outcome, then either opens the app's system settings and finishes, or asks for
     * the permission again; openSettings is true when the dialog was reached with no rationale to
     * show after an earlier request.
     */
    private void onGivePermissionClick(boolean openSettings, AlertDialog dialog, View v) {
        Logger.log("CameraPermission", "btnGivePermission on click : " + openSettings);
        savePermissionState(cameraPermissions, true);
        if (openSettings) {
            PermissionChecker.openAppSettings(BarcodeCaptureActivity.this);
            finish();
        } else {
            ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, cameraPermissions, RC_HANDLE_CAMERA_PERM);
        }
        dialog.dismiss();
    }

    /**
     * Declining in the dialog logs a refusal and closes the scanner.
     */
    private void onDenyPermissionClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        savePermissionState(cameraPermissions, false);
        finish();
    }

    /**
     * Cancelling by back or outside tap logs a refusal but keeps the activity open with no camera.
     */
    private void onPermissionDialogCancel(DialogInterface dialog) {
        savePermissionState(cameraPermissions, false);
    }

    /**
     * Requests the camera permission, or shows the permission dialog first.
     */
    private void requestCameraPermission() {
        Logger.log(TAG, "Camera permission is not granted. Requesting permission");
        final boolean showDialog = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        if (showDialog) {

            Logger.log("CameraPermission", "requestCameraPermission shouldShowRequestPermissionRationale");
            if (!AppController.getAppPreferences().isCameraPermissionAsked()) {
                ActivityCompat.requestPermissions(this, cameraPermissions, RC_HANDLE_CAMERA_PERM);
            } else {
                showCameraPermissionDialog(true);
            }
        } else {
            Logger.log("CameraPermission", "requestCameraPermission showCameraPermissionDialog");
            showCameraPermissionDialog(false);
        }

    }

    /**
     * Marks the permission as asked in app preferences, so a later requestCameraPermission takes
     * the dialog path instead of prompting directly.
     */
    private void showCameraPermissionDialog(boolean openSettings) {
        Logger.log("CameraPermission", "showCameraPermissionDialog : " + openSettings);
        AppController.getAppPreferences().setCameraPermissionAsked(true);
        permissionDialogShown = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeCaptureActivity.this, R.style.DarkAlertDialog);
        final View dialogLayout = getLayoutInflater().inflate(R.layout.one_button_alert_dialog_layout, null);
        builder.setView(dialogLayout);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        dialogLayout.findViewById(R.id.btnGivePermission).setOnClickListener(v -> onGivePermissionClick(openSettings, dialog, v));

        dialogLayout.findViewById(R.id.btnCancel).setOnClickListener(v -> onDenyPermissionClick(dialog, v));

        dialog.setOnCancelListener(dialog1 -> onPermissionDialogCancel(dialog1));

        try {
            dialog.show();
        } catch (Exception ignored) {
        }


        //set dialog layout size
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        //make dialog take more horizontal space
        Window window = dialog.getWindow();
        wmlp.copyFrom(window.getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);
    }

    /**
     * Shows the result dialog on the main thread.
     */
    private void showResultDialog(String type, String value) {
        // Posting to the main looper builds the dialog on the UI thread, whatever thread the
        // detection callback runs on.
        new Handler(Looper.getMainLooper()).post(new ResultDialogRunnable(type, value));
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When cameraSource is still null (no permission yet) this only runs the Play services
        // check.
        startCameraSource();
    }

    /**
     * Releases the camera and logs the close event.
     */
    @Override
    protected void onDestroy() {
        // After releasing the preview, records a "close_scan" event locally and in analytics; the
        // city and country fields carry the event name and the address carries the origin.
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress(origin);
        locationRecord.setCity("close_scan");
        locationRecord.setCountry("close_scan");
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }


    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * An unavailable Play services result shows its error dialog but does not stop the camera from
     * being started below.
     */
    final void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) {
                dlg.show();
            }
        }

        if (cameraSource != null) {
            try {
                // On IOException the source is released and dropped, so later calls skip starting
                // until startCamera builds a new one.
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Logger.log(TAG, "Unable to start camera source : " + e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Called for each barcode that is detected.
     *
     * @param barcode barcode which was detected.
     */
    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        // Null detections are ignored without logging.
        if (barcode == null)
            return;

        {
            // Saves a "BarcodeDetected" record with the raw value wrapped as JSON in its extras,
            // then sends the same event with the raw value and origin to analytics.
            LocationRecord locationRecord = new LocationRecord();
            locationRecord.setAddress(origin);
            locationRecord.setCity("BarcodeDetected");
            locationRecord.setCountry("BarcodeDetected");

            JSONObject obj = new JSONObject();
            try {
                obj.put("rawValue", barcode.rawValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            locationRecord.setExtrasJson(obj.toString());
            LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

            HashMap<String, String> params = new HashMap<>();
            params.put("rawValue", barcode.rawValue);
            params.put("Origin", locationRecord.getAddress());
            Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
        }

        Logger.log("CameraSourcePreview", "onBarcodeDetected : " + AppUtils.barcodeToJson(barcode));

        // The structured URL is preferred; the raw value is used only when it alone matches the
        // web URL pattern. For example a barcode with no url field whose raw text matches the
        // pattern opens that text.
        String url = null;
        if (barcode.url != null && Patterns.WEB_URL.matcher(barcode.url.url).matches()) {
            url = barcode.url.url;
        } else if (barcode.rawValue != null) {
            if (Patterns.WEB_URL.matcher(barcode.rawValue).matches()) {
                url = barcode.rawValue;
            }
        }
        if (url != null) {
            AppUtils.openWebPage(this, url.replaceAll("\\/", "/"));
            finish();
        } else if (barcode.displayValue != null && barcode.displayValue.contains("upi://pay")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(barcode.rawValue));
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.upi_chooser_title));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(chooserIntent);
                finish();
            } else {
                showResultDialog("UPI", barcode.rawValue);
            }

        } else if (barcode.email != null && barcode.email.address != null) {
            //TYPE_EMAIL
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            String emailTo = barcode.email.address;
            if (emailTo != null)
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
            String subject = barcode.email.subject;
            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            String emailText = barcode.email.body;
            if (emailText != null)
                intent.putExtra(Intent.EXTRA_TEXT, emailText);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                finish();
            } else {
                showResultDialog("Email", barcode.rawValue);
            }
        } else if (barcode.geoPoint != null) {
            // TYPE_GEO
            if (AppUtils.openMapsDirections(this, barcode.geoPoint.lat, barcode.geoPoint.lng)) {
                finish();
            } else {
                showResultDialog("Geo Point", barcode.rawValue);
            }

        } else if (barcode.calendarEvent != null && (!TextUtils.isEmpty(barcode.calendarEvent.summary) || !TextUtils.isEmpty(barcode.calendarEvent.description))
                // TYPE_CALENDAR_EVENT
                && barcode.calendarEvent.start != null && barcode.calendarEvent.end != null) {


            // Calendar.getInstance starts from the current time, so fields not set here, such as
            // milliseconds, keep their current values.
            Calendar calendarStartDate = Calendar.getInstance();
            calendarStartDate.set(Calendar.YEAR, barcode.calendarEvent.start.year);
            // Calendar months are zero-based, hence the minus one: a barcode month of 3 becomes
            // Calendar.MONTH 2, which is March.
            calendarStartDate.set(Calendar.MONTH, barcode.calendarEvent.start.month - 1);
            calendarStartDate.set(Calendar.DAY_OF_MONTH, barcode.calendarEvent.start.day);
            calendarStartDate.set(Calendar.HOUR_OF_DAY, barcode.calendarEvent.start.hours);
            calendarStartDate.set(Calendar.MINUTE, barcode.calendarEvent.start.minutes);
            calendarStartDate.set(Calendar.SECOND, barcode.calendarEvent.start.seconds);

            Calendar calendarEndDate = Calendar.getInstance();
            calendarEndDate.set(Calendar.YEAR, barcode.calendarEvent.end.year);
            calendarEndDate.set(Calendar.MONTH, barcode.calendarEvent.end.month - 1);
            calendarEndDate.set(Calendar.DAY_OF_MONTH, barcode.calendarEvent.end.day);
            calendarEndDate.set(Calendar.HOUR_OF_DAY, barcode.calendarEvent.end.hours);
            calendarEndDate.set(Calendar.MINUTE, barcode.calendarEvent.end.minutes);
            calendarEndDate.set(Calendar.SECOND, barcode.calendarEvent.end.seconds);


            // Passes the summary and location, not the description, with both times in epoch
            // milliseconds.
            if (AppUtils.addCalendarEvent(this, barcode.calendarEvent.summary, barcode.calendarEvent.location, calendarStartDate.getTimeInMillis(), calendarEndDate.getTimeInMillis())) {
                finish();
            } else {
                showResultDialog("Calendar", barcode.rawValue);
            }
        } else if (barcode.contactInfo != null) {//TYPE_VCARD
            if (AppUtils.saveContact(this, barcode.contactInfo)) {
                finish();
            } else {
                showResultDialog("VCard", barcode.rawValue);
            }
        } else if (barcode.phone != null //TYPE_PHONE
        ) {
            if (barcode.phone.number != null) {
                String phone = "tel:" + barcode.phone.number.trim();
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(phone));
                if (callIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(callIntent, "Call with"));
                } else {
                    showResultDialog("Phone", barcode.rawValue);
                }
            } else {
                showResultDialog("Phone", barcode.rawValue);
            }
        } else if (barcode.sms != null) {
            // TYPE_SMS
            if (!AppUtils.sendSms(this, barcode.sms.phoneNumber, barcode.sms.message)) {
                showResultDialog("SMS", barcode.rawValue);
            }

        } else {
            // TYPE_TEXT
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(barcode.rawValue));
            Intent chooserIntent = Intent.createChooser(intent, barcode.displayValue);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(chooserIntent);
                finish();
            } else {
                showResultDialog("Text", barcode.displayValue);
            }
        }
    }


    /**
     * Logs each permission result, then handles the result of the camera
     * permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs each requested permission's current state as 1 or 0, before and regardless of which
        // request code arrived.
        if (permissions != null)
            for (String granted : permissions) {
                viewModel.logEventWithValue("ScanQR", granted, "", PermissionChecker.hasPermission(this, granted) ? 1 : 0);
            }
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Logger.log(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        Logger.log("CameraPermission", "onRequestPermissionsResult");

        // An empty grantResults counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so create the camerasource
            Logger.log("CameraPermission", "requestCameraPermission permission granted");
            boolean autoFocus = getIntent().getBooleanExtra(EXTRA_AUTO_FOCUS, false);
            boolean useFlash = getIntent().getBooleanExtra(EXTRA_USE_FLASH, false);
            // Only builds the source; starting it is left to startCameraSource.
            startCamera(autoFocus, useFlash);
            return;
        } else {
            // A denial after the custom dialog was shown ends the scanner; a first denial shows
            // the dialog, with the settings route when there is no rationale to show.
            if (permissionDialogShown) {
                finish();
            } else {
                final boolean showDialog = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                if (showDialog) {
                    Logger.log("CameraPermission", "onRequestPermissionsResult shouldShowRequestPermissionRationale");
                    showCameraPermissionDialog(true);
                } else {
                    Logger.log("CameraPermission", "onRequestPermissionsResult showCameraPermissionDialog");
                    showCameraPermissionDialog(false);
                }
            }
        }

    }

    /**
     * Only logs a give or cancel outcome per permission; it does not change any permission state.
     */
    public void savePermissionState(final String[] permissions, final boolean granted) {
        if (permissions != null) {
            for (String permission : permissions) {
                viewModel.logGiveOrCancel("ScanQR", permission, granted);

            }
        }
    }

    /**
     * Sizes the bottom sheet to the preview area left below the camera frame and sweeps the scan
     * line over the frame. For example a preview measured at 1920 px with a 1440 px frame gives a
     * 480 px peek and minimum height.
     */
    private void updateScanningLayout(Size size) {
        Logger.log("CameraSourcePreview", "updateScanningLayout : " + size.toString());
        scanLineView.setVisibility(View.VISIBLE);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        if (behavior != null) {

            // Not hideable and skipping collapse, so the sheet stays at its peek height over the
            // strip below the camera.
            behavior.setHideable(false);
            behavior.setSkipCollapsed(true);
            behavior.setPeekHeight(preview.getMeasuredHeight() - size.getHeight());

            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        bottomSheet.setVisibility(View.VISIBLE);
        bottomSheet.setMinimumHeight(preview.getMeasuredHeight() - size.getHeight());
        // Moves the scan line up and down over the camera area.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                ((size.getHeight() - AppUtils.dpToPx(80.0f, this)) * 1f) / (preview.getMeasuredHeight()));
        // Each pass takes 1500 ms at constant speed and then reverses, forever.
        animation.setDuration(1500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        scanLineView.setAnimation(animation);

    }
}
