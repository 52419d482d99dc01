package support.dex;

import android.content.Context;

/**
 * Would load the app's secondary dex files (classes2.dex, ...) into its class loader, as the
 * multidex support library does on old devices. From Android 5.0 (API 21) the platform's ART
 * runtime loads every dex file of the APK itself, and the app's minimum SDK is 21 (manifest), so
 * there is nothing to install.
 */
public class DexInstaller {

    /**
     * Does nothing: on API 21 and above the platform has already loaded all dex files.
     */
    public static void install(Context context) {
    }
}
