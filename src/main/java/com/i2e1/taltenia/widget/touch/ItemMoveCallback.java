package com.i2e1.taltenia.widget.touch;

/**
 * Drag-reorder callback for an ItemTouchListener adapter. Callers subclass it to narrow
 * isLongPressDragEnabled.
 */
public class ItemMoveCallback extends ItemTouchCallback {

    public ItemMoveCallback(ItemTouchListener listener) {
        super(listener);
    }
}
