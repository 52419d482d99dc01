/*
 * Groups board cards for display. The list is public and mutable, so callers may add or reorder
 * entries after construction.
 */
package com.i2e1.taltenia.cards.model;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds the cards of one group in board order. Built empty, or from a JSON array in which every
 * object entry becomes a BoardCard; entries that are not objects are skipped.
 */
public class CardGroup implements Cardable {
    public ArrayList<Cardable> cards = new ArrayList<>();

    public CardGroup() {
    }

    public CardGroup(JSONArray array, boolean fixedOnly) {
        // A null array gives an empty group instead of an exception.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for entries that are not objects. For example, a string
            // at index 2 is skipped and the object after it keeps its place in the order.
            if (array.optJSONObject(i) != null) {
                cards.add(new BoardCard(array.optJSONObject(i), fixedOnly));
            }
        }
    }
}
