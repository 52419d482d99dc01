package com.i2e1.taltenia.widget.stackview;

import android.view.View;

/**
 * All methods are called on the main thread; each has an empty default.
 */
public interface CardStackListener {

    /** The top card is being moved toward direction; ratio is its offset over the stack width. */
    default void onCardDragging(StackAnimation direction, float ratio) {
    }

    /** The top card left the stack toward direction. */
    default void onCardSwiped(StackAnimation direction) {
    }

    default void onCardRewound() {
    }

    /** A drag ended short of the swipe threshold and the card went back. */
    default void onCardCanceled() {
    }

    /** The card at position became the top card. */
    default void onCardAppeared(View view, int position) {
    }

    /** The card at position was swiped off the stack. */
    default void onCardDisappeared(View view, int position) {
    }

    /** A swipe of the top card began. */
    default void onCardSwipeStart() {
    }
}
