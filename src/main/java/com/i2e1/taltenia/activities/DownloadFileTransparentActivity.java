/*
 * Downloads or copies a list of files passed in the launching intent, after making sure storage
 * read and write permissions are held, then finishes itself. onCreate reads the items and origin
 * and calls processDownloads, which either asks for permissions or does the work. Each permission
 * outcome calls processDownloads again: a system result, a return from settings, Deny, or
 * cancelling the dialog. The first attempt uses the system prompt; later attempts use an
 * explanation dialog whose Grant button retries the prompt or opens app settings. Once
 * permissionState drops to NONE, the next processDownloads downloads if permissions are held and
 * otherwise shows a failure toast.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.ViewModelProvider;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.DownloadItem;
import com.i2e1.taltenia.model.NotificationConfig;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.viewmodel.EventLoggerViewModel;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.file.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadFileTransparentActivity extends BaseActivity {

    /**
     * Requested, checked and logged together as one set.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Label sent with every logged permission event; it defaults to "Download" when the intent
     * gives none.
     */
    private String origin;
    /**
     * Items from the intent; a missing or empty list finishes the activity in onCreate.
     */
    private ArrayList<DownloadItem> downloadItems;

    private EventLoggerViewModel viewModel;
    /**
     * The explanation dialog currently on screen, kept so a new one can dismiss it and the button
     * handlers can close it.
     */
    AlertDialog dialog;
    /**
     * ASK_ALL_PERMISSIONS keeps processDownloads asking while permissions are missing; NONE stops
     * asking, so the next call either downloads or reports failure.
     */
    private PermissionState permissionState = PermissionState.ASK_ALL_PERMISSIONS;
    /**
     * Becomes true after the first system permission result. While it is false, that first result
     * leaves permissionState at ASK_ALL_PERMISSIONS, so the user gets one more round through the
     * explanation dialog.
     */
    private boolean permissionRequested = false;

    private enum PermissionState{
        NONE,
        ASK_ALL_PERMISSIONS
    }

    /**
     * Runs when the dialog is cancelled, for example by the back key, and is handled exactly like
     * Deny: the refusal is logged and asking stops.
     */
    private void onPermissionDialogCancelled(DialogInterface dialog) {
        setPermissionsRecorded(PERMISSIONS, false);
        setPermissionState(PermissionState.NONE);
        processDownloads();
    }

    private void requestStoragePermissions(String[] permissions) {
        if (PermissionChecker.hasPermissions(this, permissions)) {
            showPermissionDialog();
        } else {
            // The system prompt is used only while the explanation dialog has never been shown
            // (stored in app preferences) and no system result has come back yet; after that,
            // every request goes through showPermissionDialog.
            if (!AppController.getAppPreferences().isPermissionDialogShown() && !permissionRequested) {
                ActivityCompat.requestPermissions(this, permissions
                        , 2);
            } else {
                showPermissionDialog();
            }
        }
    }

    private void setPermissionState(PermissionState permissionState) {
        this.permissionState = permissionState;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and links. The separator is
     * appended so that a sibling such as "/a/bc" does not count as inside "/a/b". Example: dir
     * "/x/My Linq PDFs" with fileName "../f.pdf" resolves to "/x/f.pdf", giving false. An
     * IOException also gives false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void showPermissionDialog(){
        // Only one explanation dialog is kept; a previous one is dismissed first, and any failure
        // while doing so is ignored.
        if(dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {}
        }
        // Recording the dialog as shown makes later requestStoragePermissions calls skip the
        // system prompt.
        AppController.getAppPreferences().setPermissionDialogShown(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_SD);
        View tenStepPermission = getLayoutInflater().inflate(R.layout.overlay_permission_request, null);
        builder.setView(tenStepPermission);
        ((CustomFontTextView) tenStepPermission.findViewById(R.id.sub_title))
                .setText(HtmlCompat.fromHtml(getString(R.string.storage_instruction), HtmlCompat.FROM_HTML_MODE_COMPACT));

        // A permission without a rationale to show has been denied permanently
        boolean blocked = false;
        // blocked becomes true when, on API 23 or later, any missing permission has no rationale
        // to show; Grant then opens app settings instead of requesting again.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (Build.VERSION.SDK_INT >= 23 && !PermissionChecker.hasPermission(this, PERMISSIONS[i])
                    && !shouldShowRequestPermissionRationale(PERMISSIONS[i])) {
                blocked = true;
                break;
            }
        }

        builder.setCancelable(false);

        dialog = builder.create();
        // The dialog-level flag set after create overrides the builder's false, so the back key
        // cancels the dialog and reaches onPermissionDialogCancelled.
        dialog.setCancelable(true);

        // Copied into an effectively final local so the click lambda can capture it.
        boolean finalBlocked = blocked;
        tenStepPermission.findViewById(R.id.grant).setOnClickListener(view -> onGrantClicked(finalBlocked, view));

        tenStepPermission.findViewById(R.id.deny).setOnClickListener(view -> onDenyClicked(view));

        dialog.setOnCancelListener(dialog -> onPermissionDialogCancelled(dialog));
        try {
            dialog.show();
        } catch (Exception ignored){}
        // The window size is applied after show so the dialog spans the full screen width, with
        // its height fitting the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Logs acceptance for both permissions when Grant is tapped, before the outcome is known. The
     * settings screen returns through onActivityResult with code 501, and the system prompt
     * through onRequestPermissionsResult with code 2. dismiss does not fire the cancel listener,
     * so a tap here is not also counted as a denial.
     */
    private void onGrantClicked(boolean blocked, View view) {
        setPermissionsRecorded(PERMISSIONS, true);
        if (blocked) {
            PermissionChecker.openAppSettings(this, 501);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 2);
        }
        dialog.dismiss();
    }

    /**
     * Logs refusal and stops asking, so processDownloads ends with the failure toast if
     * permissions are still missing.
     */
    private void onDenyClicked(View view) {
        setPermissionsRecorded(PERMISSIONS, false);
        setPermissionState(PermissionState.NONE);
        processDownloads();
        dialog.dismiss();
    }

    /**
     * Logs one event per permission under origin; a null array logs nothing.
     */
    public void setPermissionsRecorded(String[] permissions, boolean accepted) {
        if (permissions != null) {
            for (String permission : permissions) {
                viewModel.logGiveOrCancel(origin, permission, accepted);
            }
        }
    }

    /**
     * Called on return from the app settings screen opened when a permission
     * was denied permanently.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the settings screen is handled the same way: asking stops, and
        // processDownloads acts on whatever permissions are now held.
        if(requestCode == 501){
            setPermissionState(PermissionState.NONE);
            processDownloads();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN");
            downloadItems = getIntent().getParcelableArrayListExtra("EXTRA_DOWNLOAD_ITEM_LIST");
        }
        // With no items there is nothing to do, so the activity closes before creating the view
        // model or asking for permissions.
        if(downloadItems == null || downloadItems.isEmpty()) {
            finish();
            return;
        }
        if(TextUtils.isEmpty(origin)) {
            origin = "Download";
        }
        // The view model must exist before processDownloads runs, because the dialog handlers and
        // permission results log through it.
        viewModel = new ViewModelProvider(this)
                .get(EventLoggerViewModel.class);
        processDownloads();
    }

    /**
     * Logs the outcome of each requested storage permission and continues the downloads.
     *
     * @param requestCode  The request code passed when requesting the permissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (permissions != null) {
                    for (String permission : permissions) {
                        // The logged value comes from re-checking each permission (1 held, 0 not)
                        // rather than from grantResults.
                        viewModel.logEventWithValue(origin, permission, "", PermissionChecker.hasPermission(this, permission) ? 1 : 0);
                    }
                }

                // Trace: the first result sets permissionRequested and keeps asking, so a
                // still-missing permission leads to the explanation dialog. A later result sets
                // NONE, so processDownloads either downloads or fails.
                if(permissionRequested) {
                    setPermissionState(PermissionState.NONE);
                } else {
                    permissionRequested = true;
                }
                processDownloads();
                break;
            default:
                break;
        }
    }

    private void processDownloads() {
        // Asks while in ASK_ALL_PERMISSIONS and something is missing; otherwise permissions are
        // checked again to choose between downloading and failing.
        if(permissionState == PermissionState.ASK_ALL_PERMISSIONS && !PermissionChecker.hasPermissions(this, PERMISSIONS)) {
            requestStoragePermissions(PERMISSIONS);
        } else {
            // There is already Permissions given then we are allowed to read
            if(PermissionChecker.hasPermissions(this, PERMISSIONS)) {
                AppUtils.showToast(AppController.getInstance(), "Downloading Started");
                for(DownloadItem item : downloadItems) {
                    // A url takes priority over filePath; an item with neither is skipped.
                    if(!TextUtils.isEmpty(item.url)) {
                        AppUtils.downloadFile(this, item.url
                                , item.title, item.description
                                , item.fileName, item.mimeType);
                    } else if(!TextUtils.isEmpty(item.filePath)) {
                        File from_file = new File(item.filePath);
                        Logger.logFatal("DownloadFileTransparentActivity : " + item.fileName);
                        // The destination depends on mime type: "application/pdf" goes to the PDFs
                        // folder and anything else to the images folder, both under "My Linq" on
                        // external storage.
                        String folder_name = item.mimeType.equals("application/pdf") ? "My Linq PDFs" : "My Linq Images";
                        File dir = new File(Environment.getExternalStorageDirectory(),
                                File.separator + "My Linq" + File.separator + folder_name + File.separator);
                        if (!dir.exists())
                            dir.mkdirs();
                        File to_file = new File(dir, item.fileName);
                        // A fileName that resolves outside dir is skipped with no copy and no
                        // notification.
                        if (!isInsideDirectory(dir, to_file)) {
                            continue;
                        }
                        // The inner try closes the output before the notification is built, so the
                        // file is complete when it is offered. read returns -1 at end of stream,
                        // which ends the loop. A failed read or write skips the rest of this item,
                        // and the loop moves on.
                        try (InputStream in = new FileInputStream(from_file)) {
                            try (OutputStream out = new FileOutputStream(to_file)) {
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = in.read(buf)) > 0) {
                                    out.write(buf, 0, len);
                                }
                            }
                            NotificationConfig notificationConfig = new NotificationConfig(this, "channel_id_vhlinq");
                            notificationConfig.setAction(item.title);
                            notificationConfig.setText(item.description);
                            notificationConfig.setEnabled(false);

                            // The authority string must match the FileProvider authority the app
                            // declares, or no content URI is produced.
                            Uri imageUri = FileProvider.getUriForFile(AppController.getInstance(),
                                    "com.i2e1.taltenia", to_file);

                            Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The viewer type is application/pdf for PDFs and image/jpeg for every
                            // other mime type.
                            if(item.mimeType.equals("application/pdf")) {
                                resultIntent.setDataAndType(imageUri, "application/pdf");
                            } else {
                                resultIntent.setDataAndType(imageUri, "image/jpeg");
                            }
                            // Need this to access the imageUri
                            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            NotificationHelper.showWithIntent(notificationConfig, resultIntent);
                            // Asks the media scanner to index the new file so other apps can see
                            // it.
                            Intent mediaStoreUpdateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaStoreUpdateIntent.setData(Uri.fromFile(to_file));
                            sendBroadcast(mediaStoreUpdateIntent);
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Finishes after every item has been handled, whether or not each one succeeded.
                finish();
            } else {
                // Reached only with state NONE while permissions are still missing.
                AppUtils.showToast(AppController.getInstance(), getString(R.string.download_failed));
                finish();
            }
        }
    }
}
