package com.taltenia.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.share.Analytics;

import app.database.LocalDataStore;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video player fragment that reports play and stop events to LocalDataStore and Analytics.
 * Both are tagged with the "Board" origin and the current video id.
 */
public final class VideoPlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

    private YouTubePlayer player;
    private boolean isFullscreen = false;
    private String currentVideoId;
    /**
     * Holds an id from selectVideo until callback onPlaying() logs its play event. While it equals
     * currentVideoId, no stop event is sent for that video, so a stop is never logged before its
     * play.
     */
    private String pendingVideoId = null;
    private boolean loadNext = false;
    private boolean autoplay = false;

    /**
     * isFullscreen changes only here. This callback is handed to player.setOnFullscreenListener only
     * when autoplay is set, so otherwise exitFullscreenIfNeeded always returns false.
     */
    private void onFullscreenChanged(boolean fullscreen){
        this.isFullscreen = fullscreen;
    }

    // Logs the start of playback for a newly selected video
    private void sendPlayEvent(String videoId) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("Board");
        locationRecord.setCity("play_video");
        locationRecord.setCountry("play_video");

        JSONObject extraJson = new JSONObject();

        // A JSONException is ignored; the event is still saved with the keys put so far.
        try {
            extraJson.put("videoId", videoId);
        } catch (JSONException e) {
        }

        locationRecord.setExtrasJson(extraJson.toString());
        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);


        // log analytics
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("videoId", videoId);

        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    /**
     * duration and total arrive in whole seconds because callers use integer division by 1000,
     * e.g. 90500 becomes 90.
     */
    private void sendStopEvent(String videoId, int duration, int total, String reason) {
        LocationRecord locationRecord = new LocationRecord();
        locationRecord.setAddress("Board");
        locationRecord.setCity("stop_video");
        locationRecord.setCountry("stop_video");

        JSONObject extraJson = new JSONObject();

        try {
            extraJson.put("videoId", videoId);
            // Numbers are stored as strings so the extras JSON and the analytics params carry the
            // same text.
            extraJson.put("duration", "" + duration);
            extraJson.put("total", "" + total);
            extraJson.put("reason", reason);
        } catch (JSONException e) {
        }

        locationRecord.setExtrasJson(extraJson.toString());

        LocalDataStore.getInstance(AppController.getInstance()).saveEvent(locationRecord);

        // log analytics
        HashMap<String, String> params = new HashMap<>();
        params.put("Origin", locationRecord.getAddress());
        params.put("videoId", videoId);
        params.put("duration", "" + duration);
        params.put("total", "" + total);
        params.put("reason", reason);

        Analytics.getInstance(AppController.getInstance()).logEvent(locationRecord.getCity(), params);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean b) {
        this.player = player;

        if (autoplay) {
            player.setOnFullscreenListener(this::onFullscreenChanged);

            try {
                this.player.setFullscreenControlFlags(2);
            } catch (Exception e) {
            }
        } else {
            player.setShowFullscreenButton(false);
        }


        // A video is loaded here only when b is false and an id was already selected. loadNext
        // picks loadVideo(...) over cueVideo(...).
        if(!b){
            if(this.currentVideoId != null){

                if (loadNext) {
                    try {
                        this.player.loadVideo(this.currentVideoId);
                    } catch (Exception e) {
                    }

                    // loadNext is one-shot; it is cleared even if the call above threw.
                    loadNext = false;
                } else {
                    try {
                        this.player.cueVideo(this.currentVideoId);
                    } catch (Exception e) {
                    }
                }
            }
        }

        this.player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {

                // The play event fires at most once per selection because pendingVideoId is
                // cleared right after logging.
                if (VideoPlayerFragment.this.currentVideoId != null && VideoPlayerFragment.this.currentVideoId.equals(pendingVideoId)) {
                    // this is new video, Player will call this method
                    sendPlayEvent(pendingVideoId);
                    pendingVideoId = null;
                }
            }

            @Override
            public void onStopped() {
                // Nothing is reported while the current video's play event is still pending.
                if (player == null || TextUtils.isEmpty(VideoPlayerFragment.this.currentVideoId) || VideoPlayerFragment.this.currentVideoId.equals(pendingVideoId)) {
                    return;
                }

                // "Video Completed" is logged only when getCurrentTimeMillis() equals getDurationMillis().
                if (VideoPlayerFragment.this.player != null && VideoPlayerFragment.this.player.getCurrentTimeMillis() == VideoPlayerFragment.this.player.getDurationMillis()) {
                    sendStopEvent(VideoPlayerFragment.this.currentVideoId, VideoPlayerFragment.this.player.getCurrentTimeMillis() / 1000, VideoPlayerFragment.this.player.getDurationMillis() / 1000, "Video Completed");
                }
            }

            @Override
            public void onBuffering(boolean z) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onSeekTo(int i) {

            }
        });
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

        // With player cleared, every player-guarded call in this class does nothing.
        this.player = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        this.initialize(getString(R.string.google_api_key), this);

    }

    @Override
    public void onDestroy() {
        // Release errors are swallowed so super.onDestroy always runs.
        if (this.player != null) {
            try {
                this.player.release();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        try {
            // Skipped when getCurrentTimeMillis() is 0, or when it equals getDurationMillis(), the
            // case onStopped reports as completed.
            if (this.player != null && !TextUtils.isEmpty(currentVideoId) && !currentVideoId.equals(pendingVideoId) && this.player.getCurrentTimeMillis() != 0 && this.player.getCurrentTimeMillis() != this.player.getDurationMillis()) {
                sendStopEvent(currentVideoId, this.player.getCurrentTimeMillis() / 1000, this.player.getDurationMillis() / 1000, "Screen Closed");
            }
        } catch (Exception e) {
        }

        super.onDestroyView();
    }

    public boolean exitFullscreenIfNeeded(){

        if(this.isFullscreen && this.player != null){
            this.player.setFullscreen(false);
        }
        return this.isFullscreen;
    }

    public void setLoadNext(boolean load) {
        this.loadNext = load;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void selectVideo(String videoId) {
        // Null or the already-current id is ignored, so reselecting logs no stop and does not
        // reload.
        if (videoId == null || videoId.equals(this.currentVideoId)) {
            // ignore
            return;
        }

        try {
            // The stop event for the previous video must be sent before the ids below are
            // overwritten.
            if (this.player != null && !TextUtils.isEmpty(this.currentVideoId) && !currentVideoId.equals(pendingVideoId) && this.player.getCurrentTimeMillis() != this.player.getDurationMillis()) {
                sendStopEvent(currentVideoId, this.player.getCurrentTimeMillis() / 1000, this.player.getDurationMillis() / 1000, "New Video Selected");
            }
        } catch (Exception e) {
        }

        // remember the new id until its playback starts
        this.pendingVideoId = videoId;
        // Both ids are set equal, so stop events stay suppressed until onPlaying() logs the play.
        this.currentVideoId = videoId;

        // Without a player, the id is only stored; onInitializationSuccess(...) loads it later when b is false.
        if (this.player != null) {
            try {
                this.player.loadVideo(videoId);
            } catch (Exception e) {
            }
        }
    }

}
