/*
 * Shows a help screen with two fixed help videos. onCreate builds two JSON strings from localized
 * titles and fixed video ids, and parses each one into a VideoCard. setupViews then fills a title
 * and thumbnail for each card, hides the block of any card whose parse failed, and closes the
 * screen when both failed. Tapping a card's layout hides that layout, shows the other one, and
 * plays that card's video in a VideoPlayerFragment inside its own container. One fragment is kept
 * at a time, in videoFragment, and the back press uses it to leave fullscreen first.
 */
package com.i2e1.taltenia.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.CardParser;
import com.i2e1.taltenia.cards.model.VideoCard;
import com.taltenia.fragments.VideoPlayerFragment;
import com.i2e1.taltenia.share.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoReplyVideoHelpActivity extends BaseActivity {

    /**
     * The fragment that is playing now. It is replaced on each tap and checked by onBackPressed.
     */
    private VideoPlayerFragment videoFragment;
    /**
     * Raw JSON set by buildVideoJson and parsed in onCreate, so buildVideoJson has to run before
     * parsing.
     */
    private String autoReplyJsonFirst;
    private String autoReplyJsonSecond;

    /**
     * Null when parsing failed, which makes setupViews hide that card's block.
     */
    private VideoCard firstVideo;
    private VideoCard secondVideo;


    /**
     * Mirror of showFirstVideo: it re-shows the first card so it can be tapped, hides the second,
     * and plays the second video in its own container. Any exception is swallowed, so a failed tap
     * leaves the screen as it was.
     */
    private void showSecondVideo(View firstVideoLayout, View secondVideoLayout, View view){

        try{

            firstVideoLayout.setVisibility(View.VISIBLE);
            secondVideoLayout.setVisibility(View.GONE);

            showVideoFragment(R.id.auto_reply_video_second_fragment, secondVideo.videoId);

        }catch (Exception e){


        }
    }

    private void onCloseClicked(View view){

        finish();
    }


    /**
     * Removes the earlier fragment before adding a new one, so only one player exists. Both
     * commits use commitAllowingStateLoss, so they do not throw after the activity state is saved.
     * The commit is asynchronous, so selectVideo reaches the fragment before it is attached.
     */
    private void showVideoFragment(int id, String videoId) {


        if (this.videoFragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(videoFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception ignored) {
            }


        }


        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            this.videoFragment = new VideoPlayerFragment();

            this.videoFragment.setLoadNext(true);

            // disable autoplay on Android O
            boolean shouldAutoplay = Build.VERSION.SDK_INT != Build.VERSION_CODES.O;
            this.videoFragment.setAutoplay(shouldAutoplay);


            transaction.add(id, this.videoFragment, "Video");
            transaction.commitAllowingStateLoss();

            this.videoFragment.selectVideo(videoId);


        } catch (Exception e) {


        }
    }

    /**
     * Fills each card from its VideoCard, or hides the card's block when it is null. The two
     * layouts are captured as finals so that each click handler can toggle both of them.
     */
    private synchronized void setupViews() {

        //handle to be closed case
        if (this.firstVideo == null && this.secondVideo == null) {
            finish();
            return;
        }


        final View firstVideoLayout = findViewById(R.id.auto_follow_play_help_layout_first);
        final View secondVideoLayout = findViewById(R.id.auto_follow_play_help_layout_second);

        //First Video

        if (this.firstVideo == null) {

            findViewById(R.id.auto_reply_help_first_layout).setVisibility(View.GONE);

        } else {

            TextView title = (TextView) findViewById(R.id.autoreply_help_title_first);
            title.setText(this.firstVideo.title);

            ImageView thumbnail = (ImageView) findViewById(R.id.autoreply_help_thumbnail_first);
            String thumbnailUrl = this.firstVideo.thumbnail;
            // When the card has no thumbnail, one is derived from the video id. If that is empty
            // too, the bundled drawable is shown; the same drawable is also Glide's placeholder
            // while loading.
            if (TextUtils.isEmpty(thumbnailUrl)) {
                thumbnailUrl = AppUtils.getYoutubeThumbnailUrl(this.firstVideo.videoId);
            }

            if (!TextUtils.isEmpty(thumbnailUrl)) {
                Glide.with(this).load(thumbnailUrl).apply(new RequestOptions().placeholder(R.drawable.auto_reply_welcome_message)).into(thumbnail);
            } else {
                thumbnail.setImageResource(R.drawable.auto_reply_welcome_message);
            }

            firstVideoLayout.setOnClickListener(view -> showFirstVideo(firstVideoLayout, secondVideoLayout, view));
        }


        //Second Video

        if (this.secondVideo == null) {

            findViewById(R.id.auto_reply_help_second_layout).setVisibility(View.GONE);

        } else {

            TextView title = (TextView) findViewById(R.id.autoreply_help_title_second);
            title.setText(this.secondVideo.title);

            ImageView thumbnail = (ImageView) findViewById(R.id.autoreply_help_thumbnail_second);
            String thumbnailUrl = this.secondVideo.thumbnail;
            // Same thumbnail fallback chain as the first card.
            if (TextUtils.isEmpty(thumbnailUrl)) {
                thumbnailUrl = AppUtils.getYoutubeThumbnailUrl(this.secondVideo.videoId);
            }
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                Glide.with(this).load(thumbnailUrl).apply(new RequestOptions().placeholder(R.drawable.auto_reply_welcome_message)).into(thumbnail);
            } else {
                thumbnail.setImageResource(R.drawable.auto_reply_welcome_message);
            }

            secondVideoLayout.setOnClickListener(view -> showSecondVideo(firstVideoLayout, secondVideoLayout, view));
        }


        findViewById(R.id.auto_reply_video_close).setOnClickListener(v -> onCloseClicked(v));


    }


    /**
     * The titles from string resources are spliced into the JSON without escaping. A title with a
     * double quote or backslash therefore fails to parse, and that card is hidden.
     */
    private void buildVideoJson() {


        String welcomeText = getString(R.string.auto_follow_play_help_title_first);
        String followupText = getString(R.string.auto_follow_play_help_title_second);


        String jsonFirst = "{\n" +
                "    \"title\":\"" + welcomeText + "\",\n" +
                "    \"video_id\":\"IeNsEO7D9zU\",\n" +
                "    \"thumbnail\":\"https://img.youtube.com/vi/IeNsEO7D9zU/0.jpg\",\n" +
                "    \"video_url\":\"https://www.youtube.com/watch?v=IeNsEO7D9zU\"\n" +
                "}";

        String jsonSecond = "{\n" +
                "    \"title\":\"" + followupText + "\",\n" +
                "    \"video_id\":\"NIZaYcA9bhI\",\n" +
                "    \"thumbnail\":\"https://img.youtube.com/vi/NIZaYcA9bhI/0.jpg\",\n" +
                "    \"video_url\":\"https://www.youtube.com/watch?v=NIZaYcA9bhI\"\n" +
                "}";


        this.autoReplyJsonFirst = jsonFirst;
        this.autoReplyJsonSecond = jsonSecond;

    }

    /**
     * Hides the first card's layout while its video plays in the first container, and re-shows the
     * second card so it can be tapped next.
     */
    private void showFirstVideo(View firstVideoLayout, View secondVideoLayout, View view){

        try{

            firstVideoLayout.setVisibility(View.GONE);
            secondVideoLayout.setVisibility(View.VISIBLE);

            showVideoFragment(R.id.auto_reply_video_first_fragment, this.firstVideo.videoId);

        }catch (Exception e){

        }
    }


    @Override
    public void onBackPressed() {

        // Back first leaves fullscreen playback. The activity closes only when the fragment
        // reports nothing to exit, or when no fragment exists yet.
        if ((this.videoFragment != null) && this.videoFragment.exitFullscreenIfNeeded()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_reply_video_help_lauout);

        // Must come before parsing, because both JSON fields are null until this runs.
        buildVideoJson();

        try {
            // A JSONException leaves firstVideo null, and setupViews treats that as a missing
            // card.
            this.firstVideo = CardParser.parseVideoCard(new JSONObject(this.autoReplyJsonFirst));
        } catch (JSONException e) {

        }

        try {
            this.secondVideo = CardParser.parseVideoCard(new JSONObject(this.autoReplyJsonSecond));
        } catch (JSONException e) {

        }


        setupViews();
    }
}
