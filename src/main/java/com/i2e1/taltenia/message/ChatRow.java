/*
 * Pairs a customer with a message and an index for one chat list row, and tests the row against a
 * search query.
 */
package com.i2e1.taltenia.message;

import android.text.TextUtils;

public class ChatRow {

    public Contact customer;
    public MessageItem message;
    public int index;

    public ChatRow(Contact customer, MessageItem message, int index) {
        this.customer = customer;
        this.message = message;
        this.index = index;
    }

    /**
     * Does a case-insensitive substring match on the customer's name, then the mobile. Neither the
     * query nor customer may be null.
     */
    public boolean matchesQuery(String query) {
        boolean result = false;
        query = query.toLowerCase();
        if (!TextUtils.isEmpty(customer.name)) {
            result = customer.name.toLowerCase().contains(query);
        }
        if (result) {
            return true;
        }
        if (!TextUtils.isEmpty(customer.mobile)) {
            result = customer.mobile.toLowerCase().contains(query);
        }
        return result;
    }
}
