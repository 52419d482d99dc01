/*
 * Feeds push messages and links to the app and checks what follows. TestSession.push delivers
 * key/value pairs. A push with a title and body must post a notification whose content intent
 * opens a screen. A push with an action key must change stored config, the reward balance, board
 * cards or clap counts. Deep links are started on the runner as VIEW intents, one by a custom
 * scheme and one aimed at DLTalteniaActivity, and the landing activity is asserted. launched()
 * gives tests a signed-in user with a listing, already on the main screen.
 */
package com.i2e1.taltenia.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.DLTalteniaActivity;
import com.i2e1.taltenia.activities.LinqReviewsActivity;
import com.i2e1.taltenia.activities.NotificationWebViewActivity;
import com.i2e1.taltenia.activities.PerformanceReportsActivity;
import com.i2e1.taltenia.share.SendCounter;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.database.LocalDataStore;

/** J53: pushes change what the app stores or post a notification that opens its screen; deep links open theirs. */
@RunWith(AppTestRunner.class)
public class PushAndLinksTest {

    static AppRunner launched(String mobile) {
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        return runner;
    }

    @Test
    public void notificationPushOpensItsScreenThroughGhostActivity() {
        AppRunner runner = launched("9000005301");
        TestSession.push("gcm.n.title", "New review", "gcm.n.body", "Ravi wrote a review", "type", "38");

        NotificationManager manager = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test takes the first posted notification, so it assumes nothing else was posted
        // earlier in the test.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ravi wrote a review", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Starting the PendingIntent's saved intent plays the part of the user's tap, and after
        // settling the review screen must be on top.
        runner.start(shadowOf(posted.contentIntent).getSavedIntent());
        runner.settle(1000);
        assertEquals(LinqReviewsActivity.class, runner.top().getClass());
    }

    @Test
    public void deepLinksOpenTheirScreens() {
        AppRunner runner = launched("9000005302");
        runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("deeplinq://taltenia.in/inappmsg?type=19")));
        runner.settle(1000);
        assertEquals(PerformanceReportsActivity.class, runner.top().getClass());

        // The http link is sent straight to DLTalteniaActivity by component, and that activity
        // must hand it on to the web view screen.
        runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storefront.example/linq/42"))
                .setComponent(new ComponentName(AppRunner.app(), DLTalteniaActivity.class)));
        runner.settle(1000);
        assertEquals(NotificationWebViewActivity.class, runner.top().getClass());
        WebView web = runner.top().findViewById(R.id.web_view);
        // The loaded URL is the same link with https in place of http, so the app changes the
        // scheme before loading.
        assertEquals("https://www.storefront.example/linq/42", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void dataPushesChangeWhatTheAppStores() {
        // No runner is started here, so these pushes are handled without any screen showing.
        TestSession.signIn("9000005303");
        TestSession.push("action", "update_get_config", "support_number", "9800000000");
        TestSession.push("action", "update_reward_balance", "rewards", "7");
        // The data field is a JSON array of card operations. A single ADD for card 77 on board 1
        // must leave exactly one card on that board.
        TestSession.push("action", "update_linq_board", "boardType", "1", "updated_time", "2030-01-01T00:00:00.000",
                "data", "[{\"operation\":\"ADD\",\"card_id\":77,\"data\":{\"cardId\":77,\"type\":\"tip\",\"boardType\":1,\"position\":0}}]");
        TestSession.push("action", "update_clap_count", "now", "1", "today", "2", "total", "9");

        assertEquals("9800000000", AppController.getBrandPrefs().getConfigDetails().optString("support_number"));
        assertEquals(7, SendCounter.getInstance(AppRunner.app()).getSendValue());
        // The board update may be applied off the test thread, so the test polls the local
        // database until the card appears before reading its id.
        TestSession.until(() -> LocalDataStore.getInstance(AppRunner.app()).getBoardCards(1).size() == 1);
        assertEquals(77, LocalDataStore.getInstance(AppRunner.app()).getBoardCards(1).get(0).optLong("cardId"));
        assertEquals(9, AppController.getAppPreferences().getClapsTracking().total);

        // A new push token is kept and sent to the backend.
        org.robolectric.Robolectric.buildService(com.i2e1.taltenia.services.MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1")).create().startCommand(0, 1);
        TestSession.until(() -> TestSession.server().userJson("9000005303").contains("fcm-token-1"));
    }
}
