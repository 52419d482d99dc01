package com.i2e1.taltenia.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.feedbackui.FeedbackActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J55: feedback with a picture reaches the stand-in. */
@RunWith(AppTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HelpFeedbackTest {

    @Test
    public void feedbackWithAPictureReachesTheStandIn() throws Exception {
        TestSession.signIn("9000005501");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        ProfileSettingsTest.openSetting(runner, "Feedback");
        Activity feedback = runner.top();
        assertEquals(FeedbackActivity.class, feedback.getClass());
        ((EditText) feedback.findViewById(R.id.feedback)).setText("Please add a dark theme");

        // The picture comes back from the cropper the app opens, as its result.
        feedback.findViewById(R.id.tv_favourite).performClick();
        Intent crop = shadowOf(AppRunner.app()).getNextStartedActivity();
        shadowOf(feedback).receiveResult(crop, Activity.RESULT_OK, TestSession.croppedPicture("shop.jpg"));
        TestSession.until(() -> feedback.findViewById(R.id.upload_image_progressbar).getVisibility() != android.view.View.VISIBLE
                && ((android.widget.TextView) feedback.findViewById(R.id.tv_favourite)).getText().toString().equals("Remove picture")
                && TestSession.server().requestLog().stream().anyMatch(r -> r.startsWith("PUT /upload/")));
        runner.settle(500);

        feedback.findViewById(R.id.toolbar_profile_picture).performClick();
        TestSession.until(() -> TestSession.server().userJson("9000005501").contains("dark theme"));
        JSONObject sent = new JSONObject(TestSession.server().userJson("9000005501")).getJSONArray("feedback").getJSONObject(0);
        assertEquals("Please add a dark theme", sent.getString("feedback"));
        assertTrue(sent.toString(), sent.getJSONArray("images").getString(0).contains("/upload/feedback/"));
    }

    @Test
    public void faqQuestionOpensItsScriptedChat() {
        TestSession.signIn("9000005502");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        ProfileSettingsTest.openSetting(runner, "FAQs");
        androidx.recyclerview.widget.RecyclerView questions = runner.top().findViewById(R.id.rv_list);
        questions.measure(0, 0);
        questions.layout(0, 0, 480, 1600);
        questions.getChildAt(0).findViewById(R.id.cv_2).performClick();
        runner.settle(3000);
        assertEquals(com.i2e1.taltenia.activities.FAQChatActivity.class, runner.top().getClass());
        assertTrue(runner.texts().toString(), runner.texts().contains(runner.top().getString(R.string.faq_answer_1)));
    }
}
