/*
 * Pairs an offer attribute's type string with its parsed discount data.
 */
package com.i2e1.taltenia.model;

//attributes for an offer
public class Attribute {
    public String type;
    public Discount data;
    public Attribute(String type, Discount data) {
        this.type = type;
        this.data = data;
    }
}
