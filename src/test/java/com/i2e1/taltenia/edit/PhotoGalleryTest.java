/*
 * Runs the photo editor end to end against the test server in three rounds on one listing. Two
 * device pictures are picked, cropped and saved; then one is captioned and the two are reordered;
 * then one is removed. Each round reopens AddBusinessPhotosActivity from the "Photos" tile, and
 * after every submit the server's imageInfo is read, so each round depends on the state the
 * previous one saved.
 */
package com.i2e1.taltenia.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddBusinessPhotosActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.i2e1.taltenia.widget.touch.ItemTouchListener;
import com.theartofdev.edmodo.cropper.EditImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * J11: pictures picked from the device's gallery are cropped, uploaded to the stand-in and listed
 * on the listing; reordering and removing reach the stand-in too.
 */
@RunWith(AppTestRunner.class)
public class PhotoGalleryTest {

    @Test
    public void pickedPhotosAreUploadedReorderedAndRemoved() throws Exception {
        // The listing id is the first one the server holds for the signed-in number.
        AppRunner runner = EditFlow.openHub("9000000751", "Das Studio");
        long id = TestSession.server().listingIds("9000000751").get(0);
        EditFlow.putPicturesOnDevice(Color.RED, Color.BLUE);

        EditFlow.openTile(runner, "Photos");
        Activity photosScreen = runner.top();
        assertEquals(AddBusinessPhotosActivity.class, photosScreen.getClass());
        EditFlow.click(runner, R.id.add_layout);
        // After picking and cropping 2 pictures, control must come back to the same photos screen,
        // which the next assert checks.
        EditFlow.pickAndCrop(runner, photosScreen, 2);
        assertEquals(photosScreen, runner.top());
        EditFlow.click(runner, R.id.submit_card);
        JSONArray saved = photoIds(id);
        assertEquals(2, saved.length());
        // Both ids are kept so that later rounds can check order and removal against them; index 0
        // is what the test calls newest.
        long newest = saved.getLong(0), oldest = saved.getLong(1);

        EditFlow.openTile(runner, "Photos");
        photosScreen = runner.top();
        RecyclerView photos = photosScreen.findViewById(R.id.recycler_view);
        assertEquals(2, photos.getChildCount());
        // The edit button of the first row opens the caption screen; the 1500 ms settle gives it
        // time to come up.
        photos.getChildAt(0).findViewById(R.id.edit).performClick();
        runner.settle(1500);
        Activity captionScreen = runner.top();
        assertEquals(EditImageActivity.class, captionScreen.getClass());
        EditFlow.type(runner, R.id.gallery_info_edit_text, "Our counter");
        shadowOf(captionScreen).clickMenuItem(R.id.action_done);
        runner.settle(300);
        // The caption screen's result is delivered to the photos screen explicitly before the
        // reorder starts.
        TestSession.deliverResult(photosScreen, captionScreen);
        ItemTouchListener dragged = (ItemTouchListener) photos.getAdapter();
        // onItemMove(0, 1) swaps the two rows as a drag would and onItemClear ends the drag; after
        // the save the server order flips from [newest, oldest] to [oldest, newest].
        dragged.onItemMove(0, 1);
        dragged.onItemClear();
        runner.settle(300);
        EditFlow.click(runner, R.id.submit_card);
        assertEquals("[" + oldest + "," + newest + "]", photoIds(id).toString());
        // The caption was typed for the row holding newest, which is now second, so captions move
        // with their photos and the untouched photo keeps an empty string.
        assertEquals("[\"\",\"Our counter\"]", new JSONObject(TestSession.server().listingJson(id))
                .getJSONObject("imageInfo").getJSONArray("captions").toString());

        EditFlow.openTile(runner, "Photos");
        photos = runner.top().findViewById(R.id.recycler_view);
        // Row 0 now holds oldest; removing it and confirming through the dialog's secondary button
        // leaves only newest on the server.
        photos.getChildAt(0).findViewById(R.id.remove).performClick();
        runner.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.secondary).performClick();
        runner.settle(300);
        EditFlow.click(runner, R.id.submit_card);
        assertEquals("[" + newest + "]", photoIds(id).toString());
    }

    private static JSONArray photoIds(long listingId) throws Exception {
        return new JSONObject(TestSession.server().listingJson(listingId)).getJSONObject("imageInfo").getJSONArray("photoIds");
    }
}
