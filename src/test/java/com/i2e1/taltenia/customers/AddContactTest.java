/*
 * Drives the add-contact screen end to end and checks what lands in the phone's captured contacts.
 * start signs in, creates a listing, grants the contact permissions and launches the app, and this
 * must happen before any screen is opened. One test reaches the screen from a customer message
 * published over MQTT to the user's chat topic. The other opens a vCard file with a view intent.
 * Both find the saved contact by scanning the captured rows for the app's own data row that
 * carries the number.
 */
package com.i2e1.taltenia.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.AddContactActivity;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.start.MqttBroker;
import com.i2e1.taltenia.support.TestSession;
import com.taltenia.application.AppController;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.database.LocalDataStore;

/** J39: a customer saved from the add-contact screen, or read from a vCard, is stored with the app's own row. */
@RunWith(AppTestRunner.class)
public class AddContactTest {

    /**
     * Mimetype of the custom data row the app writes into a contact; appRow uses it to tell the
     * app's row apart from name and phone rows.
     */
    private static final String PROFILE_ROW = "vnd.android.cursor.item/vnd.com.i2e1.taltenia.profile";

    /**
     * Returns the first captured row that has the app's mimetype and the given number in DATA1, or
     * null if the save wrote none.
     */
    private static ContentValues appRow(List<ContentValues> rows, String number) {
        return rows.stream().filter(r -> PROFILE_ROW.equals(r.getAsString(ContactsContract.Data.MIMETYPE))
                && number.equals(r.getAsString(ContactsContract.Data.DATA1))).findFirst().orElse(null);
    }

    private static AppRunner start(String mobile) {
        TestSession.signIn(mobile);
        TestSession.createListing("Asha Stores");
        // Both contact permissions are granted on the shadow application so the save step can
        // write to the contacts provider.
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppRunner runner = new AppRunner();
        runner.launch();
        // Gives the launched activity's startup work time to finish before the test acts.
        runner.settle(2000);
        return runner;
    }

    @Test
    public void customerFromTheInboxIsSavedToThePhonesContactsWithTheAppsRow() throws Exception {
        // Port of the shared local MQTT broker that the app connects to.
        int port = MqttBroker.shared();
        List<ContentValues> contacts = TestSession.phoneContactsProvider();
        AppRunner runner = start("9000000391");
        MqttClient web = new MqttClient("tcp://127.0.0.1:" + port, "listing-page-2", new MemoryPersistence());
        web.connect();
        // The message goes to the signed-in user's chat topic, and the user object with a mobile
        // and a name is what the inbox lists.
        web.publish("chats/" + AppController.getAppPreferences().getUserId(), new MqttMessage(("{\"type\":\"clap\","
                + "\"time\":\"2024-05-01T10:00:00.000Z\",\"user\":{\"mobile\":\"9811122244\",\"name\":\"Meena\"},\"payload\":{}}").getBytes()));
        web.disconnect();
        // The message arrives asynchronously through the broker, so the test polls until the inbox
        // shows the customer's name.
        TestSession.until(() -> {
            runner.settle(200);
            return runner.texts().contains("Meena");
        });

        // Row 1 of the inbox list holds the customer; tapping its avatar opens the add-contact
        // screen prefilled with the sender's name.
        TestSession.row(runner.top().findViewById(R.id.recycler_view), 1).findViewById(R.id.avatar).performClick();
        runner.settle(1000);
        assertEquals(AddContactActivity.class, runner.top().getClass());
        EditText name = runner.top().findViewById(R.id.text_name);
        assertEquals("Meena", name.getText().toString());
        // the words sit on the views that the screen taps, not beside them
        assertEquals("Save customer", TestSession.find(runner.top().findViewById(R.id.button_save), TextView.class).getText().toString());
        assertEquals("Cancel", TestSession.find(runner.top().findViewById(R.id.button_close), TextView.class).getText().toString());
        // The name is edited before saving, so the stored user checked below must carry the edited
        // value, not the one from the message.
        name.setText("Meena Devi");
        runner.top().findViewById(R.id.button_save).performClick();
        runner.settle(1000);

        ContentValues row = appRow(contacts, "9811122244");
        // DATA3 of the app's row holds the action label that names the number.
        assertEquals("Send Linq to 9811122244", row.getAsString(ContactsContract.Data.DATA3));
        // Saving also creates exactly one account of the app's type.
        assertEquals(1, AccountManager.get(AppRunner.app()).getAccountsByType("com.i2e1.taltenia").length);
        // The local store's user for the number is compared after trimming its name.
        assertEquals("Meena Devi", LocalDataStore.getInstance(AppRunner.app()).getUser("9811122244").name.trim());
    }

    @Test
    public void aVCardOpenedWithTheAppGivesTheNumberToSave() throws Exception {
        List<ContentValues> contacts = TestSession.phoneContactsProvider();
        AppRunner runner = start("9000000392");
        File card = new File(AppRunner.app().getCacheDir(), "ravi.vcf");
        // A vCard with the number written with the country code and spaces, placed in the cache
        // directory so that a file URI can point at it.
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ravi Kumar\r\nTEL;TYPE=CELL:+91 98111 22255\r\nEND:VCARD\r\n");
        runner.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(card), "text/x-vcard"));
        runner.settle(1000);
        assertEquals(AddContactActivity.class, runner.top().getClass());
        // The screen shows the number exactly as the card wrote it.
        assertTrue(runner.texts().contains("+91 98111 22255"));
        ((EditText) runner.top().findViewById(R.id.text_name)).setText("Ravi Kumar");
        runner.top().findViewById(R.id.button_save).performClick();
        runner.settle(1000);

        // The app's row holds the bare ten digits, so "+91 98111 22255" is saved as 9811122255.
        assertTrue(appRow(contacts, "9811122255") != null);
    }
}
