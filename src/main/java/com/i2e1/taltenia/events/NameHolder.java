/*
 * Wraps a mutable name string; the constructor overwrites the empty default.
 */
package com.i2e1.taltenia.events;

public class NameHolder {
    public String name = "";

    public NameHolder(String name) {
        this.name = name;
    }
}
