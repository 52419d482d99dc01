/*
 * Follows one session across three board cards. The business-card PDF must be written to external
 * storage, the Magic QR "download all" must queue requests with the system DownloadManager, and
 * buying prints must open SubscriptionActivity's web page. It reuses openBoard, tap and
 * settleUntil from GrowBoardTest and inspects the results through Robolectric shadows and
 * TestSession's server calls. Each screen is finished before the next card, so the test is back on
 * the main tabs for each tap.
 */
package com.i2e1.taltenia.grow;

import static com.i2e1.taltenia.grow.GrowBoardTest.openBoard;
import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static com.i2e1.taltenia.grow.GrowBoardTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DownloadFreeAssetsActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.SubscriptionActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import api.request.GetPaidUserDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Print assets and Magic QR: the stand-in's PDFs are saved to the phone, the Magic QR codes are
 * handed to the download manager, and buying prints opens the paid page.
 */
@RunWith(AppTestRunner.class)
public class PrintAssetsTest {

    @Test
    public void assetsSavedQrCodesDownloadedPrintsOpenThePaidPage() throws Exception {
        TestSession.signIn("9000003401");
        long listing = TestSession.createListing("Asha Stores", "Lajpat Nagar");
        // Granted before the runner starts, because the PDF checked below is written under the
        // external storage directory.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        AppRunner runner = new AppRunner();
        openBoard(runner);

        assertTrue(tap(runner.top().getWindow().getDecorView(), "Print your business card"));
        settleUntil(runner, () -> runner.top() instanceof DownloadFreeAssetsActivity && runner.texts().contains("Business card"));
        assertTrue(tap(runner.top().getWindow().getDecorView(), "Business card"));
        File pdfs = new File(Environment.getExternalStorageDirectory(), "My Linq/My Linq PDFs");
        // pdfs.list() is null until the folder exists; waiting for exactly one entry also lets the
        // reads below take index 0 as the new PDF.
        settleUntil(runner, () -> pdfs.list() != null && pdfs.list().length == 1);
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text
        // without decoding errors; the listing name is looked for as a PDF string literal in
        // parentheses.
        String pdf = new String(Files.readAllBytes(pdfs.listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdfs.list()[0], pdfs.list()[0].startsWith("Business Card") && pdfs.list()[0].endsWith(".pdf"));
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Asha Stores)"));
        runner.top().finish();

        settleUntil(runner, () -> runner.top() instanceof MainActivityWithTabs);
        assertTrue(tap(runner.top().getWindow().getDecorView(), runner.top().getString(R.string.magic_qr_download_all)));
        DownloadManager downloads = (DownloadManager) AppRunner.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // One "download all" tap must queue five requests; request 0 must point at the PNG named
        // after the listing id under /files/qr-menu/.
        settleUntil(runner, () -> shadowOf(downloads).getRequestCount() == 5);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().endsWith("/files/qr-menu/" + listing + ".png"));

        assertTrue(tap(runner.top().getWindow().getDecorView(), runner.top().getString(R.string.prints_buy)));
        settleUntil(runner, () -> runner.top() instanceof SubscriptionActivity);
        ShadowWebView web = shadowOf((WebView) runner.top().findViewById(R.id.webView));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("pid=10002"));
        // The page is fetched again with the same extra headers the WebView sent, so the check
        // covers what the screen actually loaded.
        String page = TestSession.page(web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders());
        assertTrue(page, page.contains("Printed assets"));
        // Paid-user data still reports UNPAID, so opening the purchase page alone leaves the
        // user's plan status unchanged.
        assertTrue(TestSession.call(l -> AppController.getApiClient().getPaidUserData(new GetPaidUserDataRequest(), l))
                .contains("\"UNPAID\""));
    }
}
