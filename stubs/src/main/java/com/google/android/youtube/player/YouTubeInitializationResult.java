// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: why a player could not
// be initialized.
package com.google.android.youtube.player;

/** Outcome of a failed initialization. */
public enum YouTubeInitializationResult {
    /** The YouTube service that plays the videos is not on this device. */
    SERVICE_MISSING
}
