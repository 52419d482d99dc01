package com.i2e1.taltenia.events;

import com.i2e1.taltenia.model.ListingConstants;

/**
 * Keeps the given record reference itself; nothing is copied.
 */
public class ItemHolder {
    public ListingConstants.TimedRecord item;

    public ItemHolder(ListingConstants.TimedRecord item) {
        this.item = item;
    }
}
