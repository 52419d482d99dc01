/*
 * Tests what the barcode scanner does with decoded values. deviceWithCamera runs before each test
 * and gives the shadow device a camera feature, camera permission and one back-facing camera, so
 * the scanner can open its camera source. One test draws a real QR code into an NV21 preview frame
 * and expects a VIEW intent for the URL. The other registers fake apps for upi, tel and contact
 * insert, then calls onBarcodeDetected directly with built Barcode objects. It checks the chooser
 * intents and the text result dialog.
 */
package com.i2e1.taltenia.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.i2e1.barcodereader.BarcodeCaptureActivity;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * J52: what the scanner does with a scanned value. The job's test shows the camera (Robolectric's)
 * a QR code, which the vision stand-in decodes; the rules' test hands values to the scanner the
 * way its barcode tracker does (onBarcodeDetected).
 */
@RunWith(AppTestRunner.class)
public class ScannerTest {

    @Before
    public void deviceWithCamera() {
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The shadow camera list is filled from added infos, and this registers id 0 as
        // back-facing so the scanner has a rear camera to open.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Shows the scanner's camera one preview frame (NV21) holding the text as a QR code. */
    static void showCamera(BarcodeCaptureActivity scanner, String text) throws Exception {
        // The helper reads the private fields preview.surfaceView and cameraSource.camera by
        // reflection, so renaming those fields in the scanner breaks it.
        SurfaceView surface = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "preview"), "surfaceView");
        SurfaceHolder holder = surface.getHolder();
        // Calling surfaceCreated on every registered callback marks the preview surface as ready,
        // and the camera field is read only after this step.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is rendered at the preview size, so each matrix cell maps to one pixel of the
        // frame.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 stores a full-size luma plane followed by interleaved chroma at a quarter of the
        // resolution, so the buffer holds width*height*3/2 bytes; for example, 640x480 gives
        // 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma, so the colour bytes describe gray and only luma
        // carries the code.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written, with dark QR cells set to 0 and light cells to
                // 255.
                nv21[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The frame is delivered as if the camera produced it, and the assertions right after this
        // call rely on detection having happened by the time it returns.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * Only rawValue and displayValue are set, so typed fields such as phone or contactInfo stay
     * null unless a test fills them in.
     */
    static Barcode barcode(String raw) {
        Barcode b = new Barcode();
        b.rawValue = raw;
        b.displayValue = raw;
        return b;
    }

    @Test
    public void scannedUrlOpensThePage() throws Exception {
        TestSession.signIn("9000005201");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToManage(runner).findViewById(R.id.qr_card).performClick();
        runner.settle(1000);
        BarcodeCaptureActivity scanner = (BarcodeCaptureActivity) runner.top();

        showCamera(scanner, "https://shop.example/menu");

        // A URL must open with a VIEW intent carrying exactly that URL, and the scanner must
        // finish itself.
        Intent opened = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/menu", opened.getDataString());
        assertTrue(scanner.isFinishing());
    }

    /**
     * Adds a fake activity with one intent filter, so intents with that action and scheme or MIME
     * type resolve to an app. A null scheme or type leaves that part out of the filter.
     * CATEGORY_DEFAULT is added because implicit activity intents only match filters that declare
     * it.
     */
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
            // Only dialogs still showing whose title matches exactly are considered, so a
            // dismissed dialog from an earlier scan is skipped, and the first match in shown order
            // wins.
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) {
                return ((android.widget.TextView) d.findViewById(R.id.dialogBody)).getText().toString();
            }
        }
        throw new AssertionError("no result dialog " + title);
    }

    static Intent chosen() {
        // Each call consumes the next started activity, which must be a chooser, and returns the
        // intent wrapped in its EXTRA_INTENT.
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
        // The scanner is started directly rather than through the Manage screen, because this test
        // feeds detections itself.
        BarcodeCaptureActivity scanner = (BarcodeCaptureActivity) runner.start(BarcodeCaptureActivity.createIntent(AppRunner.app()));

        Barcode phone = barcode("tel:9811111111");
        phone.phone = new Barcode.Phone();
        phone.phone.number = "9811111111";
        scanner.onBarcodeDetected(phone);
        // A value carrying a phone must reach the chooser as an intent with the tel data.
        assertEquals("tel:9811111111", chosen().getDataString());

        // Plain text opens no app. It appears in the dialog titled "type : Text" after a short
        // settle.
        scanner.onBarcodeDetected(barcode("Fresh sweets daily"));
        runner.settle(300);
        assertEquals("Fresh sweets daily", resultDialog("type : Text"));

        Barcode card = barcode("BEGIN:VCARD\nFN:Ravi Kumar\nEND:VCARD");
        card.contactInfo = new Barcode.ContactInfo();
        card.contactInfo.name = new Barcode.PersonName();
        card.contactInfo.name.formattedName = "Ravi Kumar";
        scanner.onBarcodeDetected(card);
        // The contact's formattedName must become the NAME extra of the insert intent.
        assertEquals("Ravi Kumar", chosen().getStringExtra(ContactsContract.Intents.Insert.NAME));

        scanner.onBarcodeDetected(barcode("upi://pay?pa=asha@upi&pn=Asha"));
        assertEquals("upi://pay?pa=asha@upi&pn=Asha", chosen().getDataString());
        // After the upi link has been handed to its app, the scanner finishes.
        assertTrue(scanner.isFinishing());
    }
}
