/*
 * Opens the invite screen through GhostActivity with the INVITE code, taps the first app row and
 * reads the WhatsApp intent the app sends. The text is cut at two fixed labels to get the invite
 * link and the link to the user's own listing, and each link is fetched from the test server to
 * prove it resolves.
 */
package com.i2e1.taltenia.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.GhostActivity;
import com.i2e1.taltenia.activities.UrlInviteActivity;
import com.i2e1.taltenia.data.FeatureAction;
import com.i2e1.taltenia.share.NotificationHelper;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Inviting businesses (J35): the invite notification hands WhatsApp the user's invite link. */
@RunWith(AppTestRunner.class)
public class InviteTest {

    @Test
    public void inviteGoesToWhatsAppWithTheInviteLinkAndTheUsersLinq() {
        TestSession.installWhatsApp();
        TestSession.signIn("9000000994");
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        runner.start(new Intent(AppRunner.app(), GhostActivity.class)
                .putExtra(NotificationHelper.TYPE_EXTRA, "" + FeatureAction.INVITE.getCode()));
        runner.settle(1500);
        assertEquals(UrlInviteActivity.class, runner.top().getClass());
        assertTrue(runner.texts().contains("Invite businesses with"));
        RecyclerView apps = runner.top().findViewById(R.id.rv_apps);
        // Only WhatsApp was installed, so the first row is expected to send to it; the intent
        // filter below fails if it did not.
        apps.getChildAt(0).findViewById(R.id.row).performClick();
        runner.settle(2000);

        Intent send = runner.outside().stream().filter(i -> "com.whatsapp".equals(i.getPackage())).findFirst().orElse(null);
        assertNotNull(runner.outside().toString(), send);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // the invite link as the stand-in resolved it, and a short link to the user's own Linq
        String invite = text.substring(text.indexOf("Get it free: ") + 13).split("\\s")[0];
        assertTrue(text, invite.startsWith(TestSession.server().baseUrl() + "/"));
        assertTrue(TestSession.page(invite, null).contains("Invite code"));
        String linq = text.substring(text.indexOf("See my shop: ") + 13).split("\\s")[0];
        assertTrue(TestSession.page(linq, null).contains("<h1>Asha Stores</h1>"));
    }
}
