/*
 * Wraps a mutable int index; the constructor argument replaces the -1 default.
 */
package com.i2e1.taltenia.events;

public class IndexHolder {
    public int index = -1;

    public IndexHolder(int index) {
        this.index = index;
    }
}
