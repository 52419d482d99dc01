/*
 * Holds two public, mutable strings set together by the constructor.
 */
package com.i2e1.taltenia.model;

public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
