/*
 * Front for the contact repository. Contact pages and stored user data each run through a request
 * LiveData and a switchMap that calls the repository with the request, so getContactPage and
 * getUserData follow the latest request. Save, delete, lookup, existence checks and single loads
 * return the repository's LiveData for that one call directly.
 */
package com.i2e1.taltenia.viewmodel;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.i2e1.taltenia.model.Contact;
import com.i2e1.taltenia.model.MessageStore;
import com.i2e1.taltenia.repository.ContactRepository;
import com.i2e1.taltenia.share.Logger;

public class ContactViewModel extends AndroidViewModel {

    private ContactRepository repository;

    private MutableLiveData<String> contactQuery;
    /**
     * Row offset of the next contact page, stepped by 100; only fetchContactPage reads it, when
     * switchMap runs after requestContactPage.
     */
    private int offset = 0;
    private LiveData<MessageStore> contactPage;



    private MutableLiveData<String> userIdRequest;
    private LiveData<com.i2e1.taltenia.message.Contact> userData;

    public ContactViewModel(Application app) {
        super(app);

        contactQuery = new MutableLiveData<>();
        contactPage = Transformations.switchMap(contactQuery, this::fetchContactPage);
        userIdRequest = new MutableLiveData<>();
        userData = Transformations.switchMap(userIdRequest, this::fetchUserData);

        repository = ContactRepository.getInstance();
    }


    private LiveData fetchContactPage(String query) {
        Logger.logFatal("Contact details Transformations called : " + query + " , offset : " + offset);
        return repository.getContactsPage(query, offset);
    }

    private LiveData fetchUserData(String userdId) {
        Logger.logFatal("fetchUserData called " + userdId);

        return repository.getContactByNumber(userdId);
    }

    public MutableLiveData<Integer> saveContact(Contact contact) {
        return repository.saveContact(contact);
    }

    /**
     * Same as saveContact; the add-contact screens call it by this name.
     */
    public MutableLiveData<Integer> addContact(Contact contact) {
        return saveContact(contact);
    }

    public MutableLiveData<Integer> deleteContact(Contact contact) {
        return repository.deleteContact(contact);
    }

    public MutableLiveData<Pair<Boolean, String>> lookupContactInfo(String phoneNumber) {
        return repository.lookupContactInfo(phoneNumber);
    }

    public MutableLiveData<Pair<Boolean, String>> checkNumberExists(String phoneNumber) {
        return repository.checkNumberExists(phoneNumber);
    }

    public void requestUserData(String userdId) {
        userIdRequest.setValue(userdId);
    }

    public MutableLiveData<Contact> loadContact(String phoneNumber) {
        return repository.loadContact(phoneNumber);
    }

    /**
     * The phone contact saved under this number (ContactSync), loaded once.
     */
    public MutableLiveData<Contact> getContactByPhone(String phoneNumber) {
        return loadContact(phoneNumber);
    }

    public LiveData<MessageStore> getContactPage() {
        return contactPage;
    }

    public LiveData<com.i2e1.taltenia.message.Contact> getUserData() {
        return userData;
    }

    /**
     * Same LiveData as getUserData: the stored user of the last requestUserData number.
     */
    public LiveData<com.i2e1.taltenia.message.Contact> getUserContact() {
        return userData;
    }

    /**
     * Only an empty or null query pages: a positive adapterPosition moves the offset 100 further,
     * and position 0 restarts it at 0. Any non-empty query resets the offset to 0, so search
     * results are always requested from offset 0. For example, query "" at positions 0, 60 and 150
     * gives offsets 0, 100 and 200, while "ann" gives 0.
     */
    public void requestContactPage(String query, int adapterPosition) {
        if(TextUtils.isEmpty(query)) {
            if (adapterPosition > 0) {
                offset += 100;
            } else {
                offset = 0;
            }
        }
        else{
            offset = 0;
        }
        // The offset is set before setValue so that fetchContactPage reads the new value. setValue
        // notifies even when the query is unchanged, which lets the same empty query fetch the
        // next page.
        contactQuery.setValue(query);
    }

}
