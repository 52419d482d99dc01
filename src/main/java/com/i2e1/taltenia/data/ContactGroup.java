/*
 * Fixed set of four contact grouping values, with no extra data.
 */
package com.i2e1.taltenia.data;

public enum ContactGroup {
    CUSTOMERS,
    UNKNOWN_NUMBERS,
    MISSED_CALL,
    ALL_CONTACTS
}
