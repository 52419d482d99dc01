/*
 * Wraps one TimedRecord reference in a public mutable field.
 */
package com.i2e1.taltenia.events;

import com.i2e1.taltenia.cards.model.TimedRecord;

public class ItemHolder {
    public TimedRecord item;

    public ItemHolder(TimedRecord item) {
        this.item = item;
    }
}
