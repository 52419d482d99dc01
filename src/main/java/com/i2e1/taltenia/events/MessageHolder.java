/*
 * Takes a string at construction but keeps no fields or state.
 */
package com.i2e1.taltenia.events;

public class MessageHolder {
    public MessageHolder(String msg) {
    }
}
