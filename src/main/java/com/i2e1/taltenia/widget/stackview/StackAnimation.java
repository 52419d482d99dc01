package com.i2e1.taltenia.widget.stackview;

/**
 * Left and Right name the side a card is dragged or swiped to; DEFAULT is the stack animation
 * that scales and shifts the cards behind the top one.
 */
public enum StackAnimation {
    Left,
    Right,
    DEFAULT
}
