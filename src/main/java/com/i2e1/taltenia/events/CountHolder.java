/*
 * Wraps a single mutable int count in a public field.
 */
package com.i2e1.taltenia.events;

public class CountHolder {
    public int count = 0;

    public CountHolder(int count) {
        this.count = count;
    }
}
