package com.i2e1.taltenia.cards.model;

/**
 * Marker interface implemented by card items.
 */
public interface Cardable {
}
