// Told when the video of a VideoPlayerFragment has played to its end.
package com.i2e1.exoplayer;

public interface PlayerEndListener {
    void onPlayerEnd();
}
