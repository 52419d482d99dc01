/*
 * Mirrors an app contact into the Android contacts provider as two raw contacts and links them so
 * the provider shows one person. The first raw contact has no account and holds the name, phone
 * and photo. The second belongs to the app's own account type and adds an address, a note, a
 * custom profile row with flags, and an organization row. saveContact drives the write path:
 * loadContact reads back the two raw contact ids (kept in createdTime and updatedTime, where 0
 * means not yet inserted), then syncAccountContact, addContact, addContactDetails and
 * mergeRawContacts run in that order. Results are int codes: 100 for success and 101, 102 or 103
 * for failures, depending on the method. The remaining public methods are read-only lookups and a
 * delete by phone lookup.
 */
package com.i2e1.taltenia.share;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.ItemRef;

import app.file.PermissionChecker;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds no instance state; every method is static and gets its context, resolver, preferences and
 * account manager from AppController.
 */
public class ContactSync {

    /**
     * Account type used both to create the app's account and to find it again in findLinqAccount,
     * so the two must stay equal.
     */
    private static final String ACCOUNT_TYPE = "com.i2e1.taltenia";

    /**
     * Both permissions are checked together before any write, because the write paths also query
     * the provider first.
     */
    private final static String[] contactPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Returns 103 when the phone is not verified or a contacts permission is missing. Returns 102
     * when the account cannot be found or created, or when writing the contact fails. Returns 100
     * when addContact reports success.
     */
    public static int syncAccountContact(Contact contact) {

        AppPreferences localParams = AppController.getAppPreferences();

        boolean status = false;
        if (localParams.isPhoneVerified() && PermissionChecker.hasPermissions(AppController.getInstance(), contactPermissions)) {
            AccountManager accountManager = (AccountManager) AppController.getInstance().getSystemService(Context.ACCOUNT_SERVICE);

            // Reuses an existing account whose name equals the stored phone number. Otherwise it
            // registers a new one named after that number, with no password and no user data.
            Account account = findLinqAccount();
            if (account == null) {
                account = new Account(localParams.getPhoneNumber(), ACCOUNT_TYPE);
                // addAccountExplicitly returns false when the account could not be added, and that
                // case leads to code 102 below.
                status = accountManager.addAccountExplicitly(account, null, null);
                Logger.logFatal("account created " + status);
            } else {
                status = true;
                Logger.logFatal("account exists " + account);
            }

            // Only reached with an account in hand, which addContact passes on to
            // addContactDetails for the account raw contact.
            if (status) {
                status = addContact(AppController.getInstance(), account, contact);
            } else {
                Logger.logFatal("Account creation failed. Look at previous logs to investigate");
                return 102;
            }
        } else {
            Logger.logFatal("Either user not logged in or permissions not given.");
            return 103;
        }

        // status here is the result of addContact, so a failed provider batch also maps to 102.
        return status ? 100 : 102;
    }

    /**
     * Writes or updates the account-less raw contact whose id is contact.createdTime, then hands
     * off to addContactDetails for the account raw contact. Returns false if the batch throws or
     * yields no results; otherwise it returns whatever addContactDetails returns. When it inserts
     * a new raw contact, createdTime is set on the passed Contact as a side effect.
     */
    private static boolean addContact(Context context, Account account, Contact contact) {

        Logger.logFatal("Adding contact: " + contact.getFirstName() + " " + contact.getLastName() + " phoneNumber : "+ contact.getPhoneNumber());

        ArrayList<ContentProviderOperation> operationList;
        operationList = new ArrayList<>();

        // The same normalizer is used by loadContact when it looks numbers up, so stored and
        // searched numbers take the same form.
        String mobile = AppUtils.normalizePhoneNumber(contact.getPhoneNumber());

        // An existing photo is reused only when the contact is muted. loadContact sets muted and
        // the photo URI together when the device contact already has a picture. A read failure
        // just falls through to the badge images below.
        Bitmap bmp = null;
        if (contact.getPhotoUri() != null && contact.isMuted()) {
            try {
                bmp = MediaStore.Images.Media.getBitmap(AppController.getInstance().getContentResolver(), contact.getPhotoUri());
            } catch (IOException e) {
                bmp = null;
            }
        }

        // Badge choice when no photo was read: blocked wins over verified, and anything else gets
        // the unverified badge. saveContact marks blocked contacts as verified as well, so the
        // blocked check has to come first.
        if (bmp == null) {
            if(contact.isBlocked()) {
                Drawable myLinkActive = context.getResources().getDrawable(R.drawable.linq_contact_blocked);
                bmp = AppUtils.drawableToBitmap(myLinkActive) ;
            } else if(contact.isVerified()) {
                Drawable myLinkActive = context.getResources().getDrawable(R.drawable.linq_contact_verified);
                bmp = AppUtils.drawableToBitmap(myLinkActive) ;
            } else {
                Drawable myLinkActive = context.getResources().getDrawable(R.drawable.linq_contact_unverified);
                bmp = AppUtils.drawableToBitmap(myLinkActive);
            }
        }

        // bmp is normally non-null here, since either the photo or a badge was decoded; the null
        // check guards a failed conversion.
        byte[] photoByte = null;
        if (bmp != null) {
            photoByte = AppUtils.bitmapToWebpBytes(bmp);
        }

        // A createdTime of 0 means no account-less raw contact is known yet, so one is inserted.
        // Any other value is treated as an existing raw contact id to update.
        if (contact.createdTime == 0) {

            // Null account name and type create a local device raw contact. This insert must stay
            // first in the list, because the rows below refer back to its result by index 0.
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                    .build());

            // withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id produced by
            // operation 0 of this same batch, so all rows attach to the raw contact inserted
            // above.
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFirstName() + " " + contact.getLastName())
                    .build());

            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());

            // A photo row is added only when encoding produced bytes; an empty array adds no row.
            if (photoByte != null && photoByte.length > 0) {
                operationList.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoByte)
                        .build());
            }

        } else {

            // Rewrites the name row of the existing raw contact, selected by raw contact id plus
            // mimetype. The given, middle and family parts are set to empty strings so the row
            // holds only the new display name, for example first A and last B give "A B".
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?",
                            new String[]{contact.createdTime + "", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFirstName() + " " + contact.getLastName())
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "")
                    .build());

            if (photoByte != null && photoByte.length > 0) {
                // hasPhoto comes from loadContact and means the raw contact already has a photo
                // row to update. Without it a new photo row is inserted instead.
                if (contact.hasPhoto) {
                    operationList.add(ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?",
                                    new String[]{contact.createdTime + "", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoByte)
                            .build());
                } else {
                    // The raw contact already exists, so its id is set directly instead of through
                    // a back reference.
                    operationList.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.createdTime)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoByte)
                            .build());
                }
            }
        }

        try {
            // Runs the whole operation list through one applyBatch call on the contacts authority.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            if (results.length > 0) {
                boolean isInserted = false;
                if (contact.createdTime == 0) {
                    // Only the insert path reads back an id: results[0] is the raw contact insert,
                    // and its URI ends in the new id, so a URI ending in /42 stores 42 in
                    // createdTime.
                    contact.createdTime = Long.parseLong(results[0].uri.getLastPathSegment());
                    isInserted = true;
                }
                // isInserted tells addContactDetails to link the two raw contacts even when the
                // account raw contact already existed.
                return addContactDetails(context, account, contact, isInserted);
            }
        } catch (Exception e) {
            // Any provider or parse failure ends the write here, and addContactDetails is not
            // called.
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Writes or updates the raw contact under the app's account, whose id is contact.updatedTime,
     * then links it to the account-less raw contact. insert is true when addContact has just
     * created that local raw contact in this call. Returns true once the batch produced results; a
     * thrown exception or an empty result gives false.
     */
    private static boolean addContactDetails(Context context, Account account, Contact contact, boolean insert) {

        Logger.logFatal("Adding details in contact: " + contact.getFirstName() + " " + contact.getLastName() + " phoneNumber : "+ contact.getPhoneNumber());

        ArrayList<ContentProviderOperation> operationList;
        operationList = new ArrayList<>();

        String phoneNumber = AppUtils.normalizePhoneNumber(contact.getPhoneNumber());

        // A zero updatedTime means no account raw contact exists yet, so the full set of rows is
        // inserted. Any other value selects the update path below.
        if (contact.updatedTime == 0) {
            // This raw contact is owned by the app's account, unlike the account-less one from
            // addContact. It is operation 0, which all following rows back-reference.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
            builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
            builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
            operationList.add(builder.build());

            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFirstName() + " " + contact.getLastName())
                    .build());

            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());

            // The address goes into FORMATTED_ADDRESS with a fixed label. On update only the
            // address is rewritten.
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.getAddress())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "LINQ")
                    .build());

            // The note row carries contact.getMobile(). loadContact reads it back into setMobile.
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.Note.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contact.getMobile())
                    .build());

            // The custom profile row is how loadContact finds this raw contact again: it matches
            // on this mimetype and on DATA1 equal to the normalized phone number. Flags in DATA11
            // to DATA14 are stored as "YES" or an empty string.
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.i2e1.taltenia.profile")
                    .withValue(ContactsContract.Data.DATA1, phoneNumber)
                    .withValue(ContactsContract.Data.DATA2, "Send Linq to ")
                    .withValue(ContactsContract.Data.DATA3, "Send Linq to " + phoneNumber)
                    .withValue(ContactsContract.Data.DATA11, contact.isMuted() ? "YES" : "")
                    .withValue(ContactsContract.Data.DATA12, contact.isVerified() ? "YES" : "")
                    .withValue(ContactsContract.Data.DATA13, contact.isBlocked() ? "YES" : "")
                    .withValue(ContactsContract.Data.DATA14, contact.isHidden() ? "YES" : "")
                    .build());

            // Adding Interests
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getInterestLabel())
                    .build());


        } else {

            // Each update selects the row by raw contact id and mimetype. A row that was never
            // inserted is simply not matched, and no new row is created.
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?",
                            new String[]{contact.updatedTime + "", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFirstName() + " " + contact.getLastName())
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "")
                    .build());

            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?",
                            new String[]{contact.updatedTime + "", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.getAddress())
                    .build());

            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Note.MIMETYPE + " = ?",
                            new String[]{contact.updatedTime + "", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.Note.NOTE, contact.getMobile())
                    .build());

            // Only the four flag columns are rewritten. DATA1 to DATA3 keep the values written at
            // insert time.
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{contact.updatedTime + "", "vnd.android.cursor.item/vnd.com.i2e1.taltenia.profile"})
                    .withValue(ContactsContract.Data.DATA11, contact.isMuted() ? "YES" : "")
                    .withValue(ContactsContract.Data.DATA12, contact.isVerified() ? "YES" : "")
                    .withValue(ContactsContract.Data.DATA13, contact.isBlocked() ? "YES" : "")
                    .withValue(ContactsContract.Data.DATA14, contact.isHidden() ? "YES" : "")
                    .build());

            // Adding Interests
            operationList.add(ContentProviderOperation
                    .newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{contact.updatedTime + "", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getInterestLabel())
                    .build());
        }

        try {
            // Runs the whole operation list through one applyBatch call on the contacts authority.
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            if (results.length > 0) {

                // This runs when the account raw contact was inserted here or addContact has just
                // inserted the local one. Only an inserted account raw contact has its id parsed
                // from results[0]. Any exception makes the method return false.
                if (contact.updatedTime == 0 || insert) {
                    if (contact.updatedTime == 0) {
                        // results[0] is the account raw contact insert, and its URI's last segment
                        // is the new id.
                        contact.updatedTime = Long.parseLong(results[0].uri.getLastPathSegment());
                    }
                    // createdTime is non-zero here because addContact set or already had it.
                    // Linking is skipped when both raw contacts already existed, since they were
                    // linked on an earlier save.
                    mergeRawContacts(context.getContentResolver(), contact.createdTime, contact.updatedTime);
                } else {
                    return true;
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Returns the app-type account whose name equals the stored verified phone number. Returns
     * null when the phone is not verified, when no account of the type exists, or when none
     * matches. Accounts of the same type but a different number are ignored.
     */
    private static Account findLinqAccount() {
        // The lookup relies on getAccountsByType, which is available from API 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {

            AppPreferences localParams = AppController.getAppPreferences();
            // Without a verified number there is no name to match, so no account is returned.
            if (!localParams.isPhoneVerified()) {
                return null;
            }

            AccountManager accountManager = (AccountManager) AppController.getInstance().getSystemService(Context.ACCOUNT_SERVICE);

            // Every account of the type is logged before matching, which helps when the matching
            // number is missing.
            Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                for (Account acount : accounts) {
                    Logger.logFatal("Account : " + acount);
                }
            } else {
                return null;
            }

            // Null entries are skipped. The first account whose name equals the stored number is
            // returned.
            for (Account acount : accounts) {
                if (acount != null) {
                    if (localParams.getPhoneNumber().equals(acount.name)) {
                        return acount;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Saves an app contact to the device contacts and returns a status code. The code is 101 when
     * the phone is not verified or a contacts permission is missing; otherwise it is the code from
     * syncAccountContact (100, 102 or 103). mContact may be changed: its ids are filled from the
     * stored contact, and blocking marks it verified.
     */
    public static int saveContact(Contact mContact) {

        AppPreferences localParams = AppController.getAppPreferences();
        if (!localParams.isPhoneVerified() || !PermissionChecker.hasPermissions(AppController.getInstance(), contactPermissions)) {
            return 101;
        }

        // A blocked contact is also marked verified, which makes the profile row carry both flags.
        if (mContact.isBlocked()) {
            mContact.setVerified(true);
        }

        Contact contact = null;
        // loadContact returns null only for a missing permission or an empty number. Otherwise it
        // returns a Contact whose ids show which raw contacts already exist.
        contact = loadContact(mContact.getPhoneNumber());

        if (contact != null) {
            // Copying both raw contact ids onto mContact makes addContact and addContactDetails
            // update existing rows instead of inserting duplicates.
            mContact.updatedTime = contact.updatedTime;
            mContact.createdTime = contact.createdTime;
            // When the device already has a name, the loaded contact is kept so its name, note and
            // address are written back unchanged. Only the blocked, verified and interest values
            // come from the caller. Without a name, the caller's contact is used and its full name
            // is built from first and last name.
            if (!contact.isNameEmpty()) {
                contact.setBlocked(mContact.isBlocked());
                contact.setVerified(mContact.isVerified());
                contact.setInterest(mContact.getInterest());
            } else {
                contact = mContact;
                contact.setFullName(contact.getFirstName() + " " + contact.getLastName());
            }
        } else {
            contact = mContact;
        }

        // At most one placeholder contact is remembered, by the phone number stored in
        // preferences. Before a different placeholder is saved, the old one is deleted, but only
        // if it still loads as a placeholder. The preference is cleared only when that delete
        // returns 100.
        String placeholder = AppController.getAppPreferences().getPhoneNumberForGreeting();
        if (!TextUtils.isEmpty(placeholder) && !placeholder.equals(contact.getPhoneNumber())) {
            if(contact.isPlaceholder()) {
                boolean canDelete = false;
                Contact phContact = loadContact(placeholder);
                if (phContact != null && phContact.isPlaceholder()) {
                    canDelete = true;
                }
                int status = 101;
                if (canDelete) {
                    // The placeholder number is passed as both name and number, so
                    // deleteContactByName removes the contact whose display name is the number
                    // itself.
                    status = deleteContactByName(placeholder, placeholder);
                }
                if (status == 100) {
                    AppController.getAppPreferences().setPhoneNumberForGreeting("");
                }
            }
        }

        int response = syncAccountContact(contact);
        // A successfully synced placeholder becomes the new remembered placeholder number.
        if(contact.isPlaceholder() && response == 100) {
            AppController.getAppPreferences().setPhoneNumberForGreeting(contact.getPhoneNumber());
        }
        return response;
    }

    /**
     * Reports whether a contact row with a phone number containing the normalized number belongs
     * to a WhatsApp or WhatsApp Business account. Returns false without READ_CONTACTS or for an
     * empty number.
     */
    public static boolean hasWhatsappContact(String phoneNumber) {

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{Manifest.permission.READ_CONTACTS})) {
            return false;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        // Find contacts for multiple accounts
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " like ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET + " in ('com.whatsapp', 'com.whatsapp.w4b')";
        // The surrounding % signs make this a substring match, so a stored "+91 12345 67890" style
        // number matches a normalized query only if the normalized digits appear in it as written.
        String[] selectionArgs = {"%" + AppUtils.normalizePhoneNumber(phoneNumber) + "%"};

        Cursor cur = AppController.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, null);
        try {
            if (cur != null) {
                // Only the first matching row is looked at, and it is only logged. A single row is
                // enough to return true, and the cursor is closed in the finally block on every
                // path.
                if (cur.moveToFirst()) {
                    int displayNameIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int mimeTypeIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
                    int accountIndex = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET);

                    String displayName = cur.getString(displayNameIndex);
                    String mimeType = cur.getString(mimeTypeIndex);
                    String account = cur.getString(accountIndex);
                    Logger.logFatal("displayName : " + displayName + " mimeType : " + mimeType + " account: " + account);
                    return true;
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }

    /**
     * Tells whether the provider's phone lookup finds any contact for the number. Returns false
     * without READ_CONTACTS, or when the number is empty before or after cleaning.
     */
    public static boolean contactExists(Context context, String number) {

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{Manifest.permission.READ_CONTACTS})) {
            return false;
        }

        if (TextUtils.isEmpty(number)) {
            return false;
        }

        // Spaces are removed, then a leading +91 is stripped, so "+91 12345 67890" becomes
        // "1234567890" before the lookup.
        number = number.replaceAll(" ", "");
        if (number.startsWith("+91")) {
            number = number.replace("+91", "").trim();
        }

        if (TextUtils.isEmpty(number)) {
            return false;
        }

        // PhoneLookup's filter URI lets the provider match the number with its own phone matching
        // rules rather than an exact string compare.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = AppController.getInstance().getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    Logger.logFatal("Name : " + cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) + ", number : " + cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)));
                    return true;
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }

    /**
     * Returns (true, display name) for the first contact the phone lookup finds. Every other path
     * returns (false, ""): no READ_CONTACTS, an empty number before or after normalizing, or no
     * match.
     */
    public static Pair<Boolean /* success */, String /* display name */> lookupContactName(Context context, String mobile) {

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{Manifest.permission.READ_CONTACTS})) {
            return new Pair<>(false, "");
        }

        if (TextUtils.isEmpty(mobile)) {
            return new Pair<>(false, "");
        }

        // Normalizing can leave nothing, so emptiness is checked again afterwards.
        mobile = AppUtils.normalizePhoneNumber(mobile);

        if (TextUtils.isEmpty(mobile)) {
            return new Pair<>(false, "");
        }

        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(mobile));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };
        Cursor cur = AppController.getInstance().getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    Logger.logFatal("Name : " + name + ", number : " + cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER)));
                    return new Pair<>(true, name);
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return new Pair<>(false, "");
    }

    /**
     * Deletes the first contact found by phone lookup of mNumber whose display name equals mName,
     * ignoring case. Returns 100 when a contact was deleted, 101 when none matched, and 102 when
     * the phone is not verified or a permission is missing.
     */
    public static int deleteContactByName(String mName, String mNumber) {

        AppPreferences localParams = AppController.getAppPreferences();
        if (!localParams.isPhoneVerified() || !PermissionChecker.hasPermissions(AppController.getInstance(), contactPermissions)) {
            return 102;
        }

        boolean notDeleted = true;
        ContentResolver cr = AppController.getInstance().getContentResolver();
        // The lookup rows carry the display name and lookup key of each aggregated contact that
        // matches the number.
        Cursor cur = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(mNumber)), null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                Logger.logFatal("nameFound : " + name + " for name : " + mName + " , number : " + mNumber);
                // Deleting through the lookup URI removes the aggregated contact, and with it its
                // raw contacts. Only the first name match is deleted, then the loop stops.
                if (name.equalsIgnoreCase(mName)) {
                    String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    cr.delete(uri, null, null);
                    notDeleted = false;
                    break;
                }
            } while (cur.moveToNext());
        }

        if (cur != null) {
            cur.close();
        }

        // notDeleted stays true when the cursor was null, empty, or had no name match.
        if(notDeleted) {
            return 101;
        }

        return 100;
    }

    /**
     * Rebuilds a Contact for a phone number from two provider queries. It returns null only
     * without READ_CONTACTS or when the number is empty before or after normalizing; otherwise a
     * Contact is always returned. If nothing matches, its ids and fields stay as a new Contact
     * leaves them.
     */
    public static Contact loadContact(String phoneNumber) {

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{Manifest.permission.READ_CONTACTS})) {
            return null;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        phoneNumber = AppUtils.normalizePhoneNumber(phoneNumber);

        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        // Load verification, interests and block status of Taltenia
        Contact contact = new Contact();
        // hasContact records whether the app's profile row was found, and decides below whether an
        // existing photo may be reused.
        boolean hasContact = false;

        // Finds the profile row written by addContactDetails by its custom mimetype and an exact
        // DATA1 match. This match works because both sides store and search the normalized number.
        Cursor cur = AppController.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.Data.MIMETYPE + " = ? AND " +
                        ContactsContract.Data.DATA1 + " = ? ", new String[]{"vnd.android.cursor.item/vnd.com.i2e1.taltenia.profile", phoneNumber}, null);
        if (cur != null && cur.moveToFirst()) {

            int rawContactId = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID);

            int isMuted = cur.getColumnIndex(ContactsContract.Data.DATA11);
            int isVerified = cur.getColumnIndex(ContactsContract.Data.DATA12);
            int isBlocked = cur.getColumnIndex(ContactsContract.Data.DATA13);
            int isHidden = cur.getColumnIndex(ContactsContract.Data.DATA14);

            // Flags were written as "YES" or an empty string, and the case-insensitive compare
            // turns them back into booleans.
            contact.setMuted("Yes".equalsIgnoreCase(cur.getString(isMuted)));
            contact.setVerified("Yes".equalsIgnoreCase(cur.getString(isVerified)));
            contact.setBlocked("Yes".equalsIgnoreCase(cur.getString(isBlocked)));
            contact.setHidden("Yes".equalsIgnoreCase(cur.getString(isHidden)));

            // The raw contact owning the profile row is the app account raw contact, so its id
            // goes into updatedTime, which addContactDetails uses to select rows.
            contact.updatedTime = cur.getLong(rawContactId);
            hasContact = true;

            cur.close();

            // Reads every data row of that raw contact and copies fields back according to each
            // row's mimetype.
            cur = AppController.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null, ContactsContract.Data.RAW_CONTACT_ID + " = ? ", new String[]{"" + contact.updatedTime}, null);
            while (cur != null && cur.moveToNext()) {

                String mimetype = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE));
                // The note's DATA1 goes to setMobile, the postal DATA1 goes to setDisplayName, and
                // the name's DATA1 goes to both setAddress and setFullName. The organization
                // company is copied into the interest only when the contact is blocked and the
                // company is not empty.
                switch (mimetype) {
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        contact.setMobile(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1)));
                        break;

                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contact.setDisplayName(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1)));
                        break;

                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        String displayName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1));
                        contact.setAddress(displayName);
                        contact.setFullName(displayName);
                        break;

                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        String companyName = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        if (contact.isBlocked() && !TextUtils.isEmpty(companyName)) {
                            contact.setBlocked(true);
                            contact.setInterest(companyName);
                        }
                        break;
                    default:
                        break;
                }
            }

            cur.close();
        } else {
            if (cur != null) {
                cur.close();
            }
            hasContact = false;
        }

        // Load contact name and photo
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?";
        // Second query: phone rows whose number contains the normalized number, for the
        // account-less contact's id, name and photo. Only the first row is examined.
        cur = AppController.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, new String[]{"%" + phoneNumber + "%"}, null);

        Logger.logFatal("selection : " + selection + " cursor : " + (cur != null));

        if (cur != null && cur.moveToFirst()) {
            int rawContactId = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
            int userNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int userNumber = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int photo_id = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
            int mimeFType = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);

            String userNameFound = cur.getString(userNameColumn);
            String mimeType = cur.getString(mimeFType);
            Logger.logFatal("displayName : " + userNameFound + " mimeType : " + mimeType);

            // The row is used only if it is a phone row with a non-empty display name.
            if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && !TextUtils.isEmpty(userNameFound)) {

                String mobile = cur.getString(userNumber);
                if (mobile != null && !mobile.trim().isEmpty()) {
                    mobile = AppUtils.normalizePhoneNumber(mobile);
                    // The substring match is confirmed by an exact compare after normalizing the
                    // stored number. For example, a query for 12345 would also match a stored
                    // 9912345, but that row fails here.
                    if (phoneNumber.equalsIgnoreCase(mobile) && !mobile.isEmpty()) {

                        // This raw contact id becomes createdTime, which addContact treats as the
                        // existing account-less raw contact to update.
                        contact.createdTime = cur.getInt(rawContactId);

                        // The device name is only used when no name came from the profile raw
                        // contact, so the app-written name takes precedence.
                        if (TextUtils.isEmpty(contact.getFirstName())) {
                            contact.setAddress(userNameFound);
                            contact.setFullName(userNameFound);
                        }
                        contact.setPhoneNumber(mobile);

                        String photoUri = cur.getString(photo_id);
                        // A device photo sets hasPhoto, so addContact updates the photo row
                        // instead of inserting one. The photo is adopted, and the contact marked
                        // muted, only when no profile row was found or the contact was already
                        // muted. That is the condition under which addContact reuses the photo
                        // instead of a badge.
                        if (!TextUtils.isEmpty(photoUri)) {
                            contact.hasPhoto = true;
                            if (!hasContact || contact.isMuted()) {
                                contact.setMuted(true);
                                contact.setPhotoUri(Uri.parse(photoUri));
                            }
                        }
                    }
                }
            }
            cur.close();
        }
        // Callers tell found from not found by the ids set on this Contact, not by null.
        return contact;
    }

    /**
     * Returns one ItemRef per contact, taken from the first phone row seen for it. position is the
     * raw contact id, title the display name and value the number without spaces. Without
     * READ_CONTACTS it returns an empty list.
     */
    public static ArrayList<ItemRef> searchContacts(String searchString, int start) {

        ArrayList<ItemRef> contactList = new ArrayList<>();

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{Manifest.permission.READ_CONTACTS})) {
            return contactList;
        }

        String[] mPhoneNumberProjection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Data.MIMETYPE
        };

        // Only phone data rows of contacts that have a number are selected. The sort order carries
        // "LIMIT queryStart , 100", which SQLite reads as offset then count, so one call reads at
        // most 100 rows.
        String whereCondition = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0 AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereConditionArgs = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        // A search always queries from the first row
        int queryStart = start;
        if (!TextUtils.isEmpty(searchString)) {
            queryStart = 0;
            whereCondition += " AND (" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?)";
            whereConditionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "%" + searchString + "%", "%" + searchString + "%"};
        }

        // Querying the table ContactsContract.CommonDataKinds.Phone to get the list of contacts
        Cursor cur = AppController.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mPhoneNumberProjection, whereCondition, whereConditionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC LIMIT " + queryStart + " , 100");

        String lastLookup = "";
        // The number column index is checked so that a cursor lacking it yields an empty list
        // rather than reads at index -1.
        int phoneNumberIndex = cur != null ? cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) : -1;

        if (cur != null && cur.moveToFirst() && phoneNumberIndex != -1) {

            int rawContactId = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
            int userNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int userLookupKey = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
            int mimeFType = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);

            // LOOPING THROUGH ALL THE ROWS, ONE NAME PER LOOKUP KEY
            do {
                String displayname = cur.getString(phoneNumberIndex);
                String userNameFound = null;
                String lookup = cur.getString(userLookupKey);
                // Rows are sorted by display name, so a contact's phone rows arrive together. The
                // name is taken only on the first row of each lookup key, and later rows of the
                // same contact get a null name and are skipped below.
                if (!lastLookup.equals(lookup)) {
                    userNameFound = cur.getString(userNameColumn);
                    lastLookup = lookup;
                }

                // SKIPPING ROWS WITHOUT A NEW NAME OR WITHOUT A NUMBER
                if (!TextUtils.isEmpty(userNameFound) && !TextUtils.isEmpty(displayname)) {

                    // Spaces inside the number are removed, so "123 456" is returned as "123456";
                    // a number made only of spaces is dropped.
                    displayname = displayname.replaceAll(" ", "");
                    displayname = displayname.trim();

                    if (!displayname.isEmpty()) {
                        ItemRef item = new ItemRef();
                        item.position = cur.getInt(rawContactId);
                        item.title = userNameFound;
                        item.value = displayname;
                        contactList.add(item);
                    }
                }
            } while (cur.moveToNext());
        }

        if (cur != null) {
            cur.close();
        }

        if (contactList.size() > 100) {
            // Return at most 100 contacts, starting at start
            ArrayList<ItemRef> tList = new ArrayList<>(100);
            for (int i = start; i < contactList.size() && i < start + 100; i++) {
                tList.add(contactList.get(i));
            }
            return tList;
        }

        return contactList;
    }

    /**
     * Resolves a contact URI whose last path segment is a contact id to the normalized number of
     * that contact's first phone row. Returns null without READ_CONTACTS, for a null URI, or when
     * no phone row is found.
     */
    public static String getNumberFromContactUri(Uri uri) {

        if (!PermissionChecker.hasPermissions(AppController.getInstance(), new String[]{Manifest.permission.READ_CONTACTS})) {
            return null;
        }

        if (uri != null) {

            // CONTACT_ID is the aggregated contact id, so a contact with several numbers returns
            // whichever phone row the provider lists first.
            Cursor cur = AppController.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", new String[]{uri.getLastPathSegment()}, null);

            if (cur != null && cur.moveToFirst()) {
                String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));//Phone Number
                number = AppUtils.normalizePhoneNumber(number);

                cur.close();
                return number;
            }
        }

        return null;
    }

    /**
     * Tells the provider to keep the two raw contacts in one aggregated contact. saveContact's
     * path calls it with the account-less raw contact id first and the account raw contact id
     * second. Failures are only printed, and nothing is returned to the caller.
     */
    public static void mergeRawContacts(ContentResolver resolver, long rawContactId, long linqRawContactId) {

        Logger.logFatal("Merging RawContactId: " + rawContactId + " LinqRawContactId:" + linqRawContactId);

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Aggregation exceptions are written with an update on their URI; TYPE_KEEP_TOGETHER
        // forces the pair to merge regardless of how the provider would otherwise match them.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId)
                .withValue(ContactsContract.AggregationExceptions. RAW_CONTACT_ID2, linqRawContactId)
                .build());

        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
