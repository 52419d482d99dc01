/*
 * Checks the text and attachments that the app's share screens hand to WhatsApp: a share
 * notification for a card, a multi-image post, a post text with a percent sign, and a greeting
 * sent to a caller from today's call log. Every path ends in an intent captured by
 * runner.outside(), which lastWhatsApp picks out. shortPath finds the short link in the text so
 * the link can be fetched from the test server. The wording is also checked, so that no line is
 * just a string resource's name turned into words.
 */
package com.i2e1.taltenia.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.activities.UrlMultipleShareActivity;
import com.i2e1.taltenia.activities.UrlShareRecentCallsActivity;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.grow.GrowBoardTest;
import com.i2e1.taltenia.model.Banner;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Sharing a post (J27): the share screens hand WhatsApp the images and the short link the stand-in made. */
@RunWith(AppTestRunner.class)
public class ShareToManyTest {

    /**
     * Scans all captured intents and keeps the last one bound for WhatsApp, so a later send wins
     * over an earlier one; fails the test, showing the captured list, if there is none.
     */
    private static Intent lastWhatsApp(AppRunner runner) {
        Intent found = null;
        for (Intent i : runner.outside()) {
            if ("com.whatsapp".equals(i.getPackage())) found = i;
        }
        assertNotNull(runner.outside().toString(), found);
        return found;
    }

    /** The host-relative short link in the text, e.g. "127.0.0.1:8080/9000000991/ab12cd" gives "/9000000991/ab12cd". */
    private static String shortPath(String text, String firstSegment) {
        // Matching the host together with the first path segment finds the link whatever scheme
        // comes before it; the result runs from the slash after the host to the next whitespace.
        String host = TestSession.server().baseUrl().replaceFirst("^https?://", "");
        int at = text.indexOf(host + "/" + firstSegment + "/");
        assertTrue(text, at >= 0);
        return text.substring(at + host.length()).split("\\s")[0];
    }

    @Test
    public void shareNotificationSendsTheCardLinkTheStandInShortened() {
        TestSession.installWhatsApp();
        // the user let the app save shared images earlier
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSession.signIn("9000000991");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        // the tap on a "share" notification
        runner.start(new Intent(AppRunner.app(), GhostActivity.class)
                .putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.SHARE.getCode())
                .putExtra("card_name", "offer"));
        runner.settle(3000);

        Intent send = lastWhatsApp(runner);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String path = shortPath(text, "9000000991");
        // the link comes after a sentence, and no line is a resource's name read back ("Share text whatsapp", "Tag share text: ...")
        String beforeLink = text.substring(0, text.indexOf(path)).replaceFirst("\\S*$", "").trim();
        assertTrue(text, beforeLink.split("\\s+").length >= 5 && beforeLink.matches("(?s).*[a-z].*"));
        for (String line : text.split("\n")) {
            // Each line loses its *, _ and ~ marks and everything from its first colon on, then is
            // compared with every R.string field name with underscores read as spaces; a match
            // means a resource's name was sent instead of its text.
            String words = line.replaceAll("[*_~]", "").replaceFirst(":.*$", "").trim();
            for (java.lang.reflect.Field f : R.string.class.getFields()) assertTrue(text, !words.equalsIgnoreCase(f.getName().replace('_', ' ')));
        }
        // A logged request ending in /Shorten shows that the link was made by the server's
        // shortener.
        assertTrue(TestSession.server().requestLog().stream().anyMatch(r -> r.endsWith("/Shorten")));
        String page = TestSession.page(TestSession.server().baseUrl() + path, null);
        assertTrue(page.contains("<h1>Asha Stores</h1>"));
        // The share completes while the main screen stays on top.
        assertTrue(runner.top() instanceof MainActivityWithTabs);
    }

    /**
     * Writes a four-byte file into the cache directory for each name and returns FileProvider URIs
     * under the app's authority, which the share intent must carry unchanged.
     */
    private static ArrayList<Uri> images(Activity main, String... names) throws IOException {
        ArrayList<Uri> images = new ArrayList<>();
        for (String name : names) {
            File file = new File(main.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
            images.add(FileProvider.getUriForFile(main, "com.i2e1.taltenia", file));
        }
        return images;
    }

    /** Hands the images over as the greeting screens do, and picks WhatsApp on the share screen. */
    private static Intent sendToWhatsApp(AppRunner runner, String description, ArrayList<Uri> images) {
        Banner post = new Banner();
        post.description = description;
        post.link = "diwali";
        post.setImageUris(images);
        // The first row of the target list is clicked, and it must be WhatsApp for lastWhatsApp to
        // find the send.
        AppUtils.openMultiShare(runner.top(), post);
        runner.settle(500);
        assertEquals(UrlMultipleShareActivity.class, runner.top().getClass());
        RecyclerView targets = runner.top().findViewById(R.id.recycler_view);
        targets.getChildAt(0).findViewById(R.id.container).performClick();
        runner.settle(1000);
        return lastWhatsApp(runner);
    }

    /** WhatsApp installed, signed in with Asha Stores listed, on the main screen. */
    private static AppRunner startOnMain(String mobile) {
        TestSession.installWhatsApp();
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        return runner;
    }

    @Test
    public void multipleImagesGoToWhatsAppWithTheShortLink() throws IOException {
        AppRunner runner = startOnMain("9000000992");
        ArrayList<Uri> images = images(runner.top(), "offer1.jpg", "offer2.jpg");
        Intent send = sendToWhatsApp(runner, "Diwali offers", images);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Several images go out as ACTION_SEND_MULTIPLE carrying exactly the URI list that was
        // handed in, in the same order.
        assertEquals(images, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // The footer check below takes the last line of the stripped text and requires an optional
        // _ or * mark, a capitalised word and at least five more words, which a "Label: text" line
        // with its colon cannot match.
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Diwali offers"));
        assertTrue(text, text.contains(TestSession.server().baseUrl()));
        // the app's footer is a sentence, not "Tag share text: Shared using app"
        assertTrue(text, text.strip().lines().reduce((x, y) -> y).orElse("").matches("[_*]?[A-Z][a-z]*( [A-Za-z]+){5,}[_*]?"));
    }

    @Test
    public void aPercentSignInThePostTextIsSentAsWrittenWithTheLink() throws IOException {
        AppRunner runner = startOnMain("9000000994");
        String text = sendToWhatsApp(runner, "Flat 50% off on Diwali", images(runner.top(), "offer1.jpg")).getStringExtra(Intent.EXTRA_TEXT);
        // The description must arrive verbatim, with "50%" kept as written, alongside the server
        // link.
        assertTrue(text, text.contains("Flat 50% off on Diwali"));
        assertTrue(text, text.contains(TestSession.server().baseUrl()));
    }

    @Test
    public void todaysCallersGetTheGreetingSignedWithTheShopsName() {
        TestSession.installWhatsApp();
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSession.signIn("9000000993");
        TestSession.createListing("Asha Stores");
        // One incoming call from a minute ago is seeded into the call log so it counts among
        // today's calls on the recent-calls screen.
        TestSession.callLog(new Object[]{"9811122255", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000, 30L});
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        MediaPost greeting = new MediaPost();
        greeting.type = MediaPost.PostType.GREETING;
        // The greeting holds a %s, and the text sent must still contain the short link, which
        // shortPath asserts below.
        greeting.description = "Happy Diwali! See our offers: %s";
        AppUtils.openShareScreen(runner.top(), greeting);
        runner.settle(1000);
        assertTrue(GrowBoardTest.tap(runner.top().getWindow().getDecorView(), "Recent calls"));
        runner.settle(1000);
        assertEquals(UrlShareRecentCallsActivity.class, runner.top().getClass());

        RecyclerView calls = runner.top().findViewById(R.id.list_calls);
        // Tapping the action on the first call row sends the greeting to that caller; the text
        // taken from the intent's data URI must carry the short link and the "~ *Asha Stores*"
        // signature.
        TestSession.row(calls, 0).findViewById(R.id.image_action).performClick();
        runner.settle(500);
        String text = Uri.parse(lastWhatsApp(runner).getDataString()).getQueryParameter("text");
        shortPath(text, "9000000993");
        assertTrue(text, text.contains("~ *Asha Stores*"));
    }
}
