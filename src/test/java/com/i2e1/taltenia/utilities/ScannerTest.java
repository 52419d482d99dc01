package com.i2e1.taltenia.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import com.google.android.gms.vision.barcode.Barcode;
import com.i2e1.barcodereader.BarcodeCaptureActivity;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J52: what the scanner does with a scanned value. No camera or vision module is here, so each
 * value is handed to the scanner the way its barcode tracker does (onBarcodeDetected).
 */
@RunWith(AppTestRunner.class)
public class ScannerTest {

    @Before
    public void deviceWithCamera() {
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    static Barcode barcode(String raw) {
        Barcode b = new Barcode();
        b.rawValue = raw;
        b.displayValue = raw;
        return b;
    }

    @Test
    public void scannedUrlOpensThePage() {
        TestSession.signIn("9000005201");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToManage(runner).findViewById(R.id.qr_card).performClick();
        runner.settle(1000);
        BarcodeCaptureActivity scanner = (BarcodeCaptureActivity) runner.top();

        Barcode url = barcode("https://shop.example/menu");
        url.url = new Barcode.UrlBookmark();
        url.url.url = url.rawValue;
        scanner.onBarcodeDetected(url);

        Intent opened = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/menu", opened.getDataString());
        assertTrue(scanner.isFinishing());
    }

    static void installApp(String pkg, String action, String scheme, String type) throws Exception {
        android.content.ComponentName app = new android.content.ComponentName(pkg, pkg + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(AppRunner.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(AppRunner.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The value shown by the scanner's result dialog with this title. */
    static String resultDialog(String title) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView t = d.findViewById(R.id.dialogTitle);
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) {
                return ((android.widget.TextView) d.findViewById(R.id.dialogBody)).getText().toString();
            }
        }
        throw new AssertionError("no result dialog " + title);
    }

    static Intent chosen() {
        Intent chooser = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void upiPhoneAndContactGoToTheirAppsAndTextToTheResultDialog() throws Exception {
        installApp("com.example.upi", Intent.ACTION_VIEW, "upi", null);
        installApp("com.example.dialer", Intent.ACTION_DIAL, "tel", null);
        installApp("com.example.contacts", Intent.ACTION_INSERT, null, ContactsContract.Contacts.CONTENT_TYPE);
        TestSession.signIn("9000005202");
        AppRunner runner = new AppRunner();
        BarcodeCaptureActivity scanner = (BarcodeCaptureActivity) runner.start(BarcodeCaptureActivity.createIntent(AppRunner.app()));

        Barcode phone = barcode("tel:9811111111");
        phone.phone = new Barcode.Phone();
        phone.phone.number = "9811111111";
        scanner.onBarcodeDetected(phone);
        assertEquals("tel:9811111111", chosen().getDataString());

        scanner.onBarcodeDetected(barcode("Fresh sweets daily"));
        runner.settle(300);
        assertEquals("Fresh sweets daily", resultDialog("type : Text"));

        Barcode card = barcode("BEGIN:VCARD\nFN:Ravi Kumar\nEND:VCARD");
        card.contactInfo = new Barcode.ContactInfo();
        card.contactInfo.name = new Barcode.PersonName();
        card.contactInfo.name.formattedName = "Ravi Kumar";
        scanner.onBarcodeDetected(card);
        assertEquals("Ravi Kumar", chosen().getStringExtra(ContactsContract.Intents.Insert.NAME));

        scanner.onBarcodeDetected(barcode("upi://pay?pa=asha@upi&pn=Asha"));
        assertEquals("upi://pay?pa=asha@upi&pn=Asha", chosen().getDataString());
        assertTrue(scanner.isFinishing());
    }
}
