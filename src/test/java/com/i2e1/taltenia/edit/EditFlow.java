/*
 * Shared steps for the edit tests. openHub signs in, creates one listing, can run prior edits,
 * then launches the app and reaches EditLinqActivity. tile, openTile, click, type and clickText
 * act on the top activity and then settle the runner, so pending UI and network work finish before
 * the next assertion. putPicturesOnDevice writes PNG files and registers DeviceGallery as the
 * media store, and it must run before any tap that opens the picker. pickAndCrop then works
 * through the picker and the cropper and passes their results back by hand.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fxn.pix.Pix;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.i2e1.taltenia.activities.MainActivityWithTabs;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.support.TestSession;
import com.theartofdev.edmodo.cropper.CropImagesActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start these tests share: a signed-in user with one listing launches the app, reaches the
 * main screen, and opens the listing's edit hub the way the app's "my businesses" shortcut does
 * (AppUtils.openTalteNiaScreen: one active listing goes straight to EditLinqActivity). Also the
 * device's gallery, and the user's steps through the app's picker and cropper.
 */
final class EditFlow {

    /**
     * Only static helpers are offered; no instance is ever made.
     */
    private EditFlow() {
    }

    static AppRunner openHub(String mobile, String name) {
        return openHub(mobile, name, null);
    }

    /** As openHub; before the launch, prior edits of the listing run through the app's requests. */
    static AppRunner openHub(String mobile, String name, Runnable priorEdits) {
        // Sign-in and the listing must exist before launch, so the app starts signed in with
        // exactly one listing.
        TestSession.signIn(mobile);
        TestSession.createListing(name);
        // Prior edits run after the listing exists, so they can address it, and before launch, so
        // the hub shows them on its first load.
        if (priorEdits != null) {
            priorEdits.run();
        }
        AppRunner runner = new AppRunner();
        runner.launch();
        // Three seconds of settling lets the launch reach the main screen before it is checked.
        runner.settle(3000);
        assertEquals(MainActivityWithTabs.class, runner.top().getClass());
        AppUtils.openTalteNiaScreen(runner.top(), "Claps");
        runner.settle(1500);
        assertEquals(EditLinqActivity.class, runner.top().getClass());
        return runner;
    }

    /** The hub's tile with this title. */
    static View tile(AppRunner runner, String title) {
        // Only the grid's laid-out children are searched, so a tile that is not currently bound to
        // a view is not found and the test fails.
        RecyclerView grid = runner.top().findViewById(R.id.edit_sections_recycler);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.section_title)).getText().toString())) {
                return child;
            }
        }
        // fail throws, so the null return is never reached; the message lists the screen's texts
        // to show what was there.
        fail("no tile " + title + " in " + runner.texts());
        return null;
    }

    static void openTile(AppRunner runner, String title) {
        // The click goes to the tile's section_click_area, not to the tile root.
        tile(runner, title).findViewById(R.id.section_click_area).performClick();
        runner.settle(1500);
    }

    static void click(AppRunner runner, int id) {
        // A missing id gives null here and the click throws, which fails the test.
        runner.top().findViewById(id).performClick();
        runner.settle(1500);
    }

    static void type(AppRunner runner, int id, String text) {
        ((TextView) runner.top().findViewById(id)).setText(text);
        runner.settle(200);
    }

    static void clickText(AppRunner runner, String text) {
        // Searches the top activity's whole view tree and clicks the first TextView whose text is
        // exactly equal.
        View view = find(runner.top().getWindow().getDecorView(), text);
        if (view == null) {
            fail("no " + text + " in " + runner.texts());
        }
        view.performClick();
        runner.settle(1500);
    }

    /**
     * Depth-first in child order, so when several views show the same text, the first one met
     * wins; the match is exact and case-sensitive.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Plain pictures of these colours in the device's gallery, readable by the app. */
    static void putPicturesOnDevice(int... colors) throws IOException {
        String[] paths = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Each picture is a 640 by 640 bitmap filled with one colour; for PNG the quality 100
            // has no effect because PNG is lossless.
            Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            // Files are named picture0.png, picture1.png and so on in the app's external files
            // dir, so a later call overwrites files at the same index.
            File file = new File(AppRunner.app().getExternalFilesDir(null), "picture" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths[i] = file.getPath();
        }
        // The provider reads this static array on every query, so the paths must be set before the
        // picker queries, not before registration.
        DeviceGallery.pictures = paths;
        // Registering DeviceGallery under MediaStore.AUTHORITY sends the app's media store queries
        // to it.
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        // Granting READ_MEDIA_IMAGES up front means the picker can read the gallery without a
        // permission prompt.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * After a tap that opened the app's cropper (and its picker): the user taps the first count
     * pictures (and Done when more than one may be picked), then Done on each crop. The picker's
     * and the cropper's results go back as Android hands them back.
     */
    static void pickAndCrop(AppRunner runner, Activity caller, int count) {
        // The cropper sits below the picker in the stack; both are needed because each one's
        // result must be delivered by hand.
        Activity cropper = runner.find(CropImagesActivity.class);
        Activity picker = runner.top();
        assertEquals(Pix.class, picker.getClass());
        // The picture grid is the first RecyclerView in the picker's window.
        RecyclerView pictures = TestSession.find(picker.getWindow().getDecorView(), RecyclerView.class);
        // Child 0 is skipped; the taps go to children 1 through count.
        for (int i = 1; i <= count; i++) {
            pictures.getChildAt(i).performClick();
        }
        runner.settle(300);
        // If the picker is still on top after the taps, it needs a Done tap. Its label is "Done
        // (count/…" when it shows a count, and plain "Done" otherwise.
        if (runner.top() == picker) {
            clickText(runner, runner.texts().stream().filter(t -> t.startsWith("Done (" + count + "/")).findFirst().orElse("Done"));
        }
        // The picker's result is handed to the cropper, which then shows one crop per picture.
        TestSession.deliverResult(cropper, picker);
        runner.settle(1500);
        // One Done tap is made for each crop, count times.
        for (int i = 0; i < count; i++) {
            clickText(runner, "Done");
        }
        // The cropper's result goes to the caller, which then saves or uploads it.
        TestSession.deliverResult(caller, cropper);
        runner.settle(2000);
    }

    /** The device's media store as the picker queries it: the pictures the test put there. */
    public static class DeviceGallery extends ContentProvider {
        /**
         * The field is static because the provider instance is created by Robolectric and cannot
         * be given the paths any other way; the empty default means an empty gallery.
         */
        static String[] pictures = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection and sort are ignored; every picture is one row with its file
            // path and the bucket "Camera".
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            for (String path : pictures) {
                cursor.addRow(new Object[] {path, "Camera"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png, matching the PNG files written by putPicturesOnDevice.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing can be written: insert returns null, and delete and update return 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
