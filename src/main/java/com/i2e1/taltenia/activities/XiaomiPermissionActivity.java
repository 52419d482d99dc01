/*
 * Activity with no layout. It requests the permissions passed under the permissions extra on API
 * 23 and above, then registers push through AppController. Registration happens at once when every
 * permission is already held or the platform is older; otherwise it waits for the permission
 * result. The activity finishes in every path.
 */
package com.i2e1.taltenia.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.Logger;

public class XiaomiPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            // The first permission not yet held triggers one request for the whole array under
            // code 1. onCreate then returns without finishing and waits for the result.
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 1);
                    return;
                }
            }
        }
        AppController.getInstance().registerXiaomiPush(this);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            boolean granted = true;
            // A single denial skips registration. The activity finishes whether or not the
            // permissions were granted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                Logger.info("PermissionActivity Permissions granted:");
                AppController.getInstance().registerXiaomiPush(this);
            }
            finish();
        }
    }
}
