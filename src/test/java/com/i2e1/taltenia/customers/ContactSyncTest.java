/*
 * Checks the path from saving a customer to syncing contacts. A vCard is opened and saved, which
 * must create the app's account named after the signed-in mobile. The contact-sync work queued
 * under its unique name is then run and must upload the saved contact, and the test server's JSON
 * for the user is the final check.
 */
package com.i2e1.taltenia.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.start.AppRunner;
import com.i2e1.taltenia.start.AppTestRunner;
import com.i2e1.taltenia.support.TestSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

/** J40: once a customer is saved the app's account exists, and the contact-sync work sends the phone's contacts to the stand-in. */
@RunWith(AppTestRunner.class)
public class ContactSyncTest {

    @Test
    public void savedCustomerGetsTheAppAccountAndReachesTheStandIn() throws Exception {
        // The captured contacts provider is set up first so the save has somewhere to write; the
        // list it returns is not needed here.
        TestSession.phoneContactsProvider();
        TestSession.signIn("9000000401");
        TestSession.createListing("Asha Stores");
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.settle(2000);

        File card = new File(AppRunner.app().getCacheDir(), "sunil.vcf");
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Sunil\r\nTEL:9811122266\r\nEND:VCARD\r\n");
        runner.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(card), "text/x-vcard"));
        ((EditText) runner.top().findViewById(R.id.text_name)).setText("Sunil Sharma");
        // Saving creates the account, and the name typed before it replaces the card's name.
        runner.top().findViewById(R.id.button_save).performClick();
        runner.settle(1000);

        Account[] accounts = AccountManager.get(AppRunner.app()).getAccountsByType("com.i2e1.taltenia");
        // The account is named after the signed-in owner's mobile, not the customer's number.
        assertEquals("9000000401", accounts[0].name);

        // Runs the work queued under this unique name and expects success; the test itself never
        // enqueued it.
        assertEquals(androidx.work.ListenableWorker.Result.success(), TestSession.runEnqueued("com_i2e1_linq_sync_contacts_v2"));
        JSONObject synced = new JSONObject(TestSession.server().userJson("9000000401")).getJSONObject("contacts");
        // The server's user record keys contacts by number, and startsWith allows extra text after
        // the saved name.
        assertTrue(synced.getJSONObject("9811122266").getString("name").startsWith("Sunil Sharma"));
    }
}
