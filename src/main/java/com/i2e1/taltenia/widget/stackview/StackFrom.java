// Side toward which the cards behind the top card of a card stack peek out.
package com.i2e1.taltenia.widget.stackview;

/**
 * None stacks the cards exactly behind each other; Right shifts each lower card to the right.
 */
public enum StackFrom {
    None,
    Right
}
