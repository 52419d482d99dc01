/*
 * Holds call log entries in a list and contacts mapped by string key; the initializer creates both
 * empty, so neither starts null.
 */
package com.i2e1.taltenia.model;

import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.message.Contact;

import java.util.ArrayList;
import java.util.HashMap;

public class ConversationStore {

    public ArrayList<CallItem> entries;
    public HashMap<String, Contact> entriesByKey;

    {
        entries = new ArrayList<>();
        entriesByKey = new HashMap<>();
    }
}
