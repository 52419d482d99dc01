package com.i2e1.taltenia.widget.scratch.listener;

import com.i2e1.taltenia.widget.scratchcardlayout.ui.ScratchCardLayout;

/**
 * Called on the main thread while the user scratches the cover of a ScratchCardLayout.
 */
public interface ScratchCallback {

    /** The first stroke on a fresh cover. */
    void onScratchStarted();

    /** The share of the cover scratched away so far, 0 to 100. */
    void onScratchProgress(ScratchCardLayout layout, int percent);

    /** The cover reached the reveal percentage and was removed. */
    void onScratchRevealed();
}
