package com.i2e1.taltenia.widget.stackview.internal;

/**
 * Read through CardStackLayoutManager.getSwipeStatus(); phase is Idle while no card moves.
 */
public class SwipeStatus {

    public enum SwipePhase {
        Idle,
        Dragging,
        ManualSwipeAnimating,
        AutomaticSwipeAnimating,
        Canceling
    }

    public SwipePhase phase = SwipePhase.Idle;
}
