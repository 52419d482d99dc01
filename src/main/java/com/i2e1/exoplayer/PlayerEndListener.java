/*
 * Callback used by VideoPlayerFragment when a video reaches its end.
 */
package com.i2e1.exoplayer;

public interface PlayerEndListener {
    void onPlayerEnd();
}
