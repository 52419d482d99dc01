package com.i2e1.taltenia.widget.stackview;

/**
 * None stacks the cards exactly behind each other; Right shifts each lower card to the right.
 */
public enum StackFrom {
    None,
    Right
}
