/*
 * Runs contact operations on AppController's thread pool and returns a MutableLiveData that
 * receives one result later through postValue. It bridges two stores: ContactSync, which saves,
 * deletes, searches and loads contacts, and LocalDataStore, which saveContact writes to and
 * getContactByNumber and getContactsPage read from. getContactsPage pairs one page of ContactSync
 * search results with the stored contacts found for their normalized numbers, in a MessageStore.
 */
package com.i2e1.taltenia.repository;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import app.database.LocalDataStore;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.ItemRef;
import com.i2e1.taltenia.model.MessageStore;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.ContactSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ContactRepository {

    /**
     * Assigned once inside the locked block of getInstance; volatile so the unlocked fast-path
     * read sees a complete object.
     */
    private static volatile ContactRepository instance;

    private ContactRepository() {}

    public static ContactRepository getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ContactRepository.class) {
            if (instance == null) {
                instance = new ContactRepository();
            }
            return instance;
        }
    }

    /**
     * The sync status is posted before the local save runs, so an observer may react while
     * LocalDataStore is still being written, and a failure in that save cannot change the status
     * already delivered.
     */
    public MutableLiveData<Integer> saveContact(final Contact contact) {
        final MutableLiveData<Integer> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            Integer status = ContactSync.syncAccountContact(contact);
            callbackLiveData.postValue(status);
            final com.i2e1.taltenia.message.Contact contactModel =
                    com.i2e1.taltenia.message.Contact.fromProfile(contact);
            LocalDataStore.getInstance(AppController.getInstance())
                    .saveUserAndGetId(contactModel);
        });
        return callbackLiveData;
    }


    /**
     * Removes only through ContactSync; LocalDataStore is not changed by this method.
     */
    public MutableLiveData<Integer> deleteContact(final Contact contact) {
        final MutableLiveData<Integer> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            // Matched by the display name that syncAccountContact writes for the contact.
            Integer status = ContactSync.deleteContactByName(contact.getFirstName() + " " + contact.getLastName(), contact.getPhoneNumber());
            callbackLiveData.postValue(status);
        });
        return callbackLiveData;
    }

    /**
     * The argument is passed unchanged to hasWhatsappContact; the String half of the posted pair
     * is fixed here, so only the Boolean carries a result.
     */
    public MutableLiveData<Pair<Boolean, String>> checkNumberExists(final String countryCode) {
        final MutableLiveData<Pair<Boolean, String>> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            boolean status = ContactSync.hasWhatsappContact(countryCode);
            callbackLiveData.postValue(new Pair<>(status, ""));
        });
        return callbackLiveData;
    }

    /**
     * Both halves of the posted pair come from lookupContactName, which gets the application
     * context and the argument unchanged.
     */
    public MutableLiveData<Pair<Boolean, String>> lookupContactInfo(final String countryCode) {
        final MutableLiveData<Pair<Boolean, String>> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            Pair<Boolean, String> pair = ContactSync.lookupContactName(AppController.getInstance(),
                    countryCode);
            callbackLiveData.postValue(pair);
        });
        return callbackLiveData;
    }

    /**
     * Reads only LocalDataStore, returning the message Contact type, while loadContact asks
     * ContactSync and returns the profile Contact type.
     */
    public MutableLiveData<com.i2e1.taltenia.message.Contact> getContactByNumber(final String number) {
        final MutableLiveData<com.i2e1.taltenia.message.Contact> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            final com.i2e1.taltenia.message.Contact contact =
                    LocalDataStore.getInstance(AppController.getInstance())
                    .getUser(number);
            callbackLiveData.postValue(contact);
        });
        return callbackLiveData;
    }

    public MutableLiveData<Contact> loadContact(final String number) {
        final MutableLiveData<Contact> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            Contact contact =
                    ContactSync.loadContact(number);
            callbackLiveData.postValue(contact);
        });
        return callbackLiveData;
    }

    /**
     * pageOffset goes straight to searchContacts; numbers are normalized only for the store
     * lookup, while the items keep their raw values and itemsByKey holds only the numbers that
     * were found.
     */
    public MutableLiveData<MessageStore> getContactsPage(final String query, final int pageOffset) {
        final MutableLiveData<MessageStore> callbackLiveData = new MutableLiveData<>();
        AppController.getThreadPool().submit(() -> {
            HashSet<String> numbers = new HashSet<>();
            ArrayList<ItemRef> iterItems = ContactSync.searchContacts(query, pageOffset);
            for (ItemRef itemRef : iterItems) {
                numbers.add(AppUtils.normalizePhoneNumber(itemRef.value));
            }
            HashMap<String, com.i2e1.taltenia.message.Contact> contacts =
                    LocalDataStore.getInstance(AppController.getInstance())
                    .getContactsByNumbers(numbers);
            MessageStore conversationStore = new MessageStore();
            conversationStore.items.addAll(iterItems);
            conversationStore.itemsByKey.putAll(contacts);
            callbackLiveData.postValue(conversationStore);
        });
        return callbackLiveData;
    }
}
