/*
 * Wraps a single mutable int value in a public field.
 */
package com.i2e1.taltenia.events;

public class ValueHolder {
    public int value;

    public ValueHolder(int value) {
        this.value = value;
    }
}
