/*
 * Goes from the main screen's send button to the send-to-number screen, types a number and submits
 * it. Each test then either sends the listing to that chat on WhatsApp or is stopped by the number
 * check. typeNumber returns the runner on whatever screen the submit led to, so each test asserts
 * where it ended. A sent message is checked in the WhatsApp intent, on the test server and in the
 * app's local message store.
 */
package com.i2e1.taltenia.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.ClientCommunicationActivity;
import com.i2e1.taltenia.activities.ShareActivityNew;
import com.i2e1.taltenia.activities.ShareToNumberActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import app.database.LocalDataStore;

/** Quick-send (J26): the listing to a typed number over WhatsApp, from the main screen's send button. */
@RunWith(AppTestRunner.class)
public class QuickSendTest {

    /** Main screen, "Send Linq", then "send to a number": the number screen with the number typed. */
    private static AppRunner typeNumber(String mobile, String number) {
        TestSession.installWhatsApp();
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        AppRunner runner = new AppRunner();
        TestSession.launchToMain(runner);
        runner.top().findViewById(R.id.fab_add).performClick();
        runner.settle(1000);
        assertEquals(ShareActivityNew.class, runner.top().getClass());
        runner.top().findViewById(R.id.inviteButton).performClick();
        runner.settle(500);
        assertEquals(ShareToNumberActivity.class, runner.top().getClass());
        ((EditText) runner.top().findViewById(R.id.phone_num)).setText(number);
        runner.top().findViewById(R.id.fab).performClick();
        runner.settle(1500);
        return runner;
    }

    @Test
    public void typedNumberGetsTheListingLinkOnWhatsAppAndTheSendIsRecorded() {
        // The number is typed with a country code and spaces and is still accepted, since
        // ClientCommunicationActivity opens.
        AppRunner runner = typeNumber("9000000981", "+91 98123 45678");
        assertEquals(ClientCommunicationActivity.class, runner.top().getClass());
        runner.top().findViewById(R.id.button_left).performClick();
        runner.settle(3000);

        Intent whatsApp = runner.outside().stream().filter(i -> "com.whatsapp".equals(i.getPackage())).findFirst().orElse(null);
        assertNotNull(runner.outside().toString(), whatsApp);
        Uri chat = whatsApp.getData();
        // The chat path carries 91 plus the ten digits, so "+91 98123 45678" becomes
        // "/919812345678".
        assertEquals("/919812345678", chat.getPath());
        String text = chat.getQueryParameter("text");
        String link = TestSession.server().baseUrl() + "/9000000981";
        assertTrue(text, text.startsWith("*Visit our shop online") && text.contains(link));
        assertTrue(TestSession.page(link, null).contains("<h1>Asha Stores</h1>"));
        // The send is recorded in the local store under the bare ten-digit number 9812345678,
        // without the 91.
        assertFalse(LocalDataStore.getInstance(AppRunner.app()).getMessages("9812345678").isEmpty());
    }

    @Test
    public void aNumberThatIsNotTenDigitsGoesNoFurther() {
        // "98123-4567" has only nine digits, so a toast is shown, the number screen stays on top
        // and nothing goes to WhatsApp.
        AppRunner runner = typeNumber("9000000982", "98123-4567");
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());
        assertEquals(ShareToNumberActivity.class, runner.top().getClass());
        assertTrue(runner.outside().stream().noneMatch(i -> "com.whatsapp".equals(i.getPackage())));
    }
}
