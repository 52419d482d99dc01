/*
 * Plays one video URL on a SurfaceView with ExoPlayer, building the player in onStart and
 * releasing it in onStop or onDestroyView. The playback position and play/pause state live in two
 * fields. releasePlayer fills them from the player and initializePlayer passes them back, so
 * stopping and starting resumes at the same point. onSaveInstanceState and onCreate carry the same
 * pair across recreation.
 */
package com.i2e1.exoplayer;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Arguments: "data" the video URL, "showAudioVideoControls" whether a tap on the video pauses and
 * resumes it. Playback starts by itself when the fragment starts and stops when it stops,
 * keeping the position. At the end of the video the PlayerEndListener is called.
 */
public class VideoPlayerFragment extends Fragment {

    private SimpleExoPlayer player;
    private SurfaceView surfaceView;
    private PlayerEndListener playerEndListener;
    private String videoUrl;
    private boolean showControls;
    /**
     * These defaults make a first start play at once from the beginning.
     */
    private boolean playWhenReady = true;
    private long playbackPosition = 0;

    /**
     * Only the ended state is passed on; buffering, ready and idle changes are ignored.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED && playerEndListener != null) {
                playerEndListener.onPlayerEnd();
            }
        }
    };

    public void setPlayerEndListener(PlayerEndListener listener) {
        this.playerEndListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            videoUrl = args.getString("data");
            // Without arguments the URL stays null, and initializePlayer then never builds a
            // player.
            showControls = args.getBoolean("showAudioVideoControls", false);
        }
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            playbackPosition = savedInstanceState.getLong("playback_position", 0);
            playWhenReady = savedInstanceState.getBoolean("play_when_ready", true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(inflater.getContext());
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Without controls the root has no click listener, so taps on the video do nothing.
        if (showControls) {
            root.setOnClickListener(v -> togglePlayback());
        }
        return root;
    }

    private void togglePlayback() {
        if (player != null) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    private void initializePlayer() {
        // Returns early when a player already exists, such as on a repeated onStart, when the URL
        // is empty, or when the fragment has no context.
        if (player != null || TextUtils.isEmpty(videoUrl) || getContext() == null) {
            return;
        }
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(playerListener);
        // The saved position is passed along with the media item, so playback begins there once
        // prepared.
        player.setMediaItem(MediaItem.fromUri(videoUrl), playbackPosition);
        player.setPlayWhenReady(playWhenReady);
        player.prepare();
    }

    private void releasePlayer() {
        if (player != null) {
            // Read before the player is released and the field cleared; these two fields then hold
            // the only record until the next initializePlayer.
            playbackPosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initializePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live player if there is one, and otherwise the values kept by the last
        // release.
        outState.putLong("playback_position", player != null ? player.getCurrentPosition() : playbackPosition);
        outState.putBoolean("play_when_ready", player != null ? player.getPlayWhenReady() : playWhenReady);
    }

    @Override
    public void onDestroyView() {
        // releasePlayer does nothing when onStop has already released the player.
        releasePlayer();
        surfaceView = null;
        super.onDestroyView();
    }
}
