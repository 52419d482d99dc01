/*
 * Writes a solid-colour JPEG to the app's external files, sends it to the app as an ACTION_SEND
 * image, and follows the custom greeting screen to the share screen. It then checks the share
 * item: the photo was PUT to the server's upload path, the audience is DIRECT, and the card image
 * in the cache is mostly the photo's colour with some dark pixels. Native graphics mode gives real
 * pixels from Bitmap drawing and decoding, which the counting loop relies on.
 */
package com.i2e1.taltenia.greetings;

import static com.i2e1.taltenia.grow.GrowBoardTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CustomGreetingActivity;
import com.i2e1.taltenia.activities.UrlShareActivity;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;

/** Your own greeting: a photo shared into the app is uploaded to the stand-in and shared as a card. */
@RunWith(AppTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OwnGreetingTest {

    @Test
    public void sharedPhotoIsUploadedAndShared() throws Exception {
        TestSession.signIn("9000003101");
        TestSession.createListing("Asha Stores", "Lajpat Nagar");
        File photo = new File(AppRunner.app().getExternalFilesDir(null), "diwali.jpg");
        // A 64 by 48 bitmap filled with one colour and saved as JPEG at quality 90; JPEG can shift
        // colours slightly, which is why the check below allows a tolerance.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(240, 98, 146));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        AppRunner runner = new AppRunner();
        // setPackage limits the intent to this app's own package.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
                .setPackage(AppRunner.app().getPackageName());
        runner.start(send);
        assertEquals(CustomGreetingActivity.class, runner.top().getClass());
        settleUntil(runner, () -> runner.texts().contains("Asha Stores"));
        runner.top().findViewById(R.id.btn_add_biz_photos).performClick();
        settleUntil(runner, () -> runner.top() instanceof UrlShareActivity);

        MediaPost post = runner.top().getIntent().getParcelableExtra("EXTRA_SHARE_ITEM");
        String uploaded = post.params.get("upload_url");
        assertTrue(uploaded, uploaded.startsWith(TestSession.server().baseUrl() + "/upload/"));
        // The log records method and path, so the upload URL is cut down to its path: a base URL
        // followed by "/upload/x" gives "PUT /upload/x".
        assertTrue(TestSession.server().requestLog().contains("PUT " + uploaded.substring(TestSession.server().baseUrl().length())));
        assertEquals(MediaPost.PostAudience.DIRECT, post.audience);
        assertTrue(post.mediaUri.toString().endsWith("send_via_linq_1.jpg"));

        // The shared card holds the photo's pixels and, above it, the shop's name in dark text.
        Bitmap card = BitmapFactory.decodeFile(new File(AppRunner.app().getCacheDir(), post.mediaUri.getLastPathSegment()).getPath());
        int pink = 0, dark = 0;
        for (int y = 0; y < card.getHeight(); y++) {
            for (int x = 0; x < card.getWidth(); x++) {
                int c = card.getPixel(x, y);
                // A pixel counts as photo colour when its alpha is above 200 and each channel is
                // within 15 of (240, 98, 146); it counts as dark when all three channels are below
                // 80.
                if (Color.alpha(c) > 200 && Math.abs(Color.red(c) - 240) < 16 && Math.abs(Color.green(c) - 98) < 16
                        && Math.abs(Color.blue(c) - 146) < 16) pink++;
                if (Color.alpha(c) > 200 && Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80) dark++;
            }
        }
        // More than half the card must be photo colour; for a 64 by 48 card that would be more
        // than 1536 pixels.
        assertTrue("photo pixels: " + pink, pink > card.getWidth() * card.getHeight() / 2);
        assertTrue("text pixels: " + dark, dark > 0);
    }
}
