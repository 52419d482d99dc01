package com.i2e1.taltenia.model;

import com.i2e1.callbubbles.calllog.CallItem;
import com.i2e1.taltenia.model.entity.ContactEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds call entries in a list and contacts keyed by string; both start empty.
 */
public class ConversationStore {

    public ArrayList<CallItem> entries;
    public HashMap<String, ContactEntity> entriesByKey;

    {
        entries = new ArrayList<>();
        entriesByKey = new HashMap<>();
    }
}
