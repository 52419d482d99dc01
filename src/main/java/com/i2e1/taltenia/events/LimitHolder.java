/*
 * Takes an int at construction but stores nothing, so instances carry no state.
 */
package com.i2e1.taltenia.events;

public class LimitHolder {
    public LimitHolder(int limit) {
    }
}
