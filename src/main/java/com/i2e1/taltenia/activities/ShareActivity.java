/*
 * Receives a contacts data URI, looks up that row and forwards its phone number to
 * ClientCommunicationActivity with origin phonebook, then closes without showing any layout.
 */
package com.i2e1.taltenia.activities;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.i2e1.taltenia.share.Logger;
import app.file.PermissionChecker;

public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the contact uri arrives from intent data.
        final Uri uri = getIntent().getData();
        final String path = uri.getPath();
        // The row id is the last path segment; for example, a path ending in /data/42 yields 42,
        // which becomes the _ID selection argument.
        final String id = path.substring(path.lastIndexOf('/') + 1);
        // Without READ_CONTACTS the lookup is skipped and the activity just finishes.
        if (PermissionChecker.hasPermission(ShareActivity.this, Manifest.permission.READ_CONTACTS)) {
            final Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null, ContactsContract.Data._ID + " = ?",
                    new String[]{id}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Data._ID));
                    cursor
                            .getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                    // Phone.NUMBER is the row's data1 column; its value is logged and passed on as
                    // the mobile number.
                    final String data1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    Logger.logFatal("DATA1:" + data1);
                    final Intent clientCommunicationIntent = new Intent(ShareActivity.this, ClientCommunicationActivity.class);
                    clientCommunicationIntent.putExtra("EXTRA_MOBILE_NO", data1);
                    clientCommunicationIntent.putExtra("EXTRA_ORIGIN", "phonebook");
                    startActivity(clientCommunicationIntent);
                }
                // The cursor is closed whether or not a row matched.
                cursor.close();
            }
        }
        // finish runs whether or not a contact was forwarded, so this activity does not stay open.
        finish();

    }
}
