package com.i2e1.taltenia.widget.touch;

/**
 * Implemented by adapters whose rows can be dragged to a new place or swiped away.
 */
public interface ItemTouchListener {

    /**
     * A dragged row passed over another one. Returns true when the adapter moved the item.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The row at this position was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * The drag or swipe of a row ended and the row is back at rest.
     */
    void onItemClear();
}
