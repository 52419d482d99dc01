/*
 * Six sort choices, including a DEFAULT ordering, with no extra data.
 */
package com.i2e1.taltenia.data;

public enum SortOrder {
    FREQUENTLY,
    RECENTLY,
    ALPHABETICAL,
    PRICE_HIGH_LOW,
    PRICE_LOW_HIGH,
    DEFAULT
}
