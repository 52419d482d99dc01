package app.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static helpers over the platform permission APIs.
 */
public class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every one of the permissions is granted (an empty list is granted).
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the user has denied the permission before without "don't ask again", so an
     * explanation should come before asking again.
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Opens this app's page in the system settings, where denied permissions can be granted.
     */
    public static void openAppSettings(Activity activity) {
        activity.startActivity(appSettingsIntent(activity));
    }

    /**
     * As openAppSettings(Activity), with the result delivered to onActivityResult under the code.
     */
    public static void openAppSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(appSettingsIntent(activity), requestCode);
    }

    /**
     * Opens the "display over other apps" setting for this app; the result comes to
     * onActivityResult under the code. Before Android M the permission is granted at install, so
     * there is nothing to open.
     */
    public static void requestOverlayPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static Intent appSettingsIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        return intent;
    }
}
