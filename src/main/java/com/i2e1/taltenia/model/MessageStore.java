/*
 * Holds ItemRef entries in a list and contacts mapped by string key; the initializer creates both
 * empty.
 */
package com.i2e1.taltenia.model;

import com.i2e1.taltenia.message.Contact;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageStore {

    public ArrayList<ItemRef> items;
    public HashMap<String, Contact> itemsByKey;

    {
        items = new ArrayList<>();
        itemsByKey = new HashMap<>();
    }
}
