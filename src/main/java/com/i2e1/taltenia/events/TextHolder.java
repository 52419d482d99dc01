/*
 * Wraps a mutable text string; the constructor overwrites the initial default.
 */
package com.i2e1.taltenia.events;

public class TextHolder {
    public String text = "none";

    public TextHolder(String text) {
        this.text = text;
    }
}
