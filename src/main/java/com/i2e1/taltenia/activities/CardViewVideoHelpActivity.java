/*
 * Shows a video help page for a board card passed in the intent, then hands the card on to
 * CardsTaskHandlerActivity. onCreate reads the card and origin, and closes unless the help type is
 * VIDEO and the help data is a VideoCard with a video id. showVideoCard repeats the data checks,
 * fills the title, step and message texts, hides empty ones, and shows a thumbnail. Tapping the
 * play layout removes it and plays the video in a VideoPlayerFragment. The done text closes this
 * page and opens the task handler with the same card and origin.
 */
package com.i2e1.taltenia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.HelpType;
import com.i2e1.taltenia.cards.model.VideoCard;
import com.taltenia.fragments.VideoPlayerFragment;
import com.i2e1.taltenia.share.AppUtils;

public class CardViewVideoHelpActivity extends BaseActivity {


    /**
     * Null until play is tapped; onBackPressed uses it to leave fullscreen first.
     */
    private VideoPlayerFragment videoFragment;
    private BoardCard cardItem;
    private String originTag;

    private void onCloseButton(View view){

        finish();
    }

    private void onBackButton(View view){

        finish();
    }

    /**
     * Transparent when true, otherwise a dark color. It applies only from Lollipop on, because
     * setStatusBarColor does not exist before that.
     */
    private void setStatusBarTransparent(boolean isActive){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(isActive ? Color.TRANSPARENT : AppUtils.getCompatColor(this, R.color.colorTransparentDark));
        }
    }

    /**
     * The layout is set only after the checks pass, so a rejected card never inflates the page.
     */
    private synchronized void showVideoCard(){

        if (this.cardItem == null ||
                this.cardItem.getHelpData() == null ||
                !(this.cardItem.getHelpData() instanceof VideoCard) ||
                TextUtils.isEmpty(((VideoCard) this.cardItem.getHelpData()).videoId)) {
            finish();
            return;
        }


        VideoCard videoCard = (VideoCard) this.cardItem.getHelpData();

        setContentView(R.layout.card_view_help_video_layout);


        if (!TextUtils.isEmpty(videoCard.title)) {
            TextView title = (TextView) findViewById(R.id.card_view_help_video_title);
            title.setText(videoCard.title);
        } else {
            findViewById(R.id.card_view_help_video_title).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(videoCard.stepFirst)) {
            TextView stepfirst = (TextView) findViewById(R.id.card_view_help_video_step_first);
            stepfirst.setText(videoCard.stepFirst);
        } else {
            findViewById(R.id.card_view_help_video_step_first).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(videoCard.stepSecond)) {
            TextView stepSecond = (TextView) findViewById(R.id.card_view_help_video_step_second);
            stepSecond.setText(videoCard.stepSecond);
        } else {
            findViewById(R.id.card_view_help_video_step_second).setVisibility(View.GONE);
        }

        // Unlike the other texts, an empty extra message keeps its view visible with whatever text
        // the layout holds.
        if (!TextUtils.isEmpty(videoCard.extraMessage)) {
            TextView extraMessage = (TextView) findViewById(R.id.card_view_help_extra_message);
            extraMessage.setText(videoCard.extraMessage);
        }


        //Setting up video thumbnail

        ImageView thumbnail = (ImageView) findViewById(R.id.card_view_help_video_thumbnail);
        String thumbnailUrl = ((VideoCard) this.cardItem.getHelpData()).thumbnail;
        // Same fallback chain as the auto reply help: the card's thumbnail, then the URL derived
        // from the id, then the bundled drawable, which is also the loading placeholder.
        if (TextUtils.isEmpty(thumbnailUrl)) {
            thumbnailUrl = AppUtils.getYoutubeThumbnailUrl(((VideoCard) this.cardItem.getHelpData()).videoId);
        }

        if (!TextUtils.isEmpty(thumbnailUrl)) {
            Glide.with(this).load(thumbnailUrl).apply(new RequestOptions().placeholder(R.drawable.auto_reply_welcome_message)).into(thumbnail);
        } else {
            thumbnail.setImageResource(R.drawable.auto_reply_welcome_message);
        }

        View playButtonLayout = findViewById(R.id.card_view_help_play_button_layout);
        playButtonLayout.setOnClickListener(view -> hideThumbnailAndShowVideo(playButtonLayout, view));

        findViewById(R.id.card_view_help_done_text).setOnClickListener(view -> openTaskHandler(view));

        findViewById(R.id.card_view_help_close_button).setOnClickListener(view -> onCloseButton(view));
        findViewById(R.id.card_view_help_back_button).setOnClickListener(view1 -> onBackButton(view1));

    }

    /**
     * The play layout is removed from its parent, so play can be tapped only once and no second
     * fragment is added. selectVideo runs right after the asynchronous commit. Exceptions are
     * swallowed and leave the page as it is.
     */
    private void hideThumbnailAndShowVideo(View thumbLayout, View view){

        try{
            thumbLayout.setVisibility(View.GONE);
            ((ViewGroup) thumbLayout.getParent()).removeView(thumbLayout);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            this.videoFragment = new VideoPlayerFragment();

            this.videoFragment.setLoadNext(true);

            // disable autoplay on Android O
            boolean shouldAutoplay = Build.VERSION.SDK_INT != Build.VERSION_CODES.O;
            this.videoFragment.setAutoplay(shouldAutoplay);

            transaction.add(R.id.card_view_help_video_fragment, this.videoFragment, "Video");
            transaction.commitAllowingStateLoss();

            this.videoFragment.selectVideo(((VideoCard) this.cardItem.getHelpData()).videoId);


        }catch (Exception e){


        }
    }

    /**
     * Calling finish() before startActivity still starts the task handler. The card and origin are
     * passed on, so the card does not have to be looked up again.
     */
    private void openTaskHandler(View view){

        try{

            finish();
            Intent taskIntent = new Intent(this, CardsTaskHandlerActivity.class);
            taskIntent.putExtra("EXTRA_CARD_ITEM", this.cardItem);
            taskIntent.putExtra("EXTRA_ORIGIN", this.originTag);
            startActivity(taskIntent);

        }catch (Exception e){

        }
    }


    @Override
    public void onBackPressed() {

        if ((this.videoFragment != null) && this.videoFragment.exitFullscreenIfNeeded()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setStatusBarTransparent(true);

        // Missing extras leave cardItem and originTag null. A null cardItem closes the page below,
        // while a null origin is passed on unchanged.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_CARD_ITEM")) {
            this.cardItem = getIntent().getParcelableExtra("EXTRA_CARD_ITEM");
        }

        if (getIntent() != null && getIntent().hasExtra("EXTRA_ORIGIN")) {
            this.originTag = getIntent().getStringExtra("EXTRA_ORIGIN");
        }


        // Each branch rejects one case. Only a VIDEO help type whose data is a VideoCard with a
        // non-empty video id reaches showVideoCard.
        boolean shouldShow = true;
        if (this.cardItem == null) {
            shouldShow = false;
        } else if (this.cardItem.help == HelpType.UNKNOWN) {
            shouldShow = false;
        } else if (this.cardItem.getHelpData() == null) {
            shouldShow = false;
        } else if (!(this.cardItem.help == HelpType.VIDEO) ) {
            shouldShow = false;
        } else if (!(this.cardItem.getHelpData() instanceof VideoCard)) {
            shouldShow = false;
        } else if (TextUtils.isEmpty(((VideoCard) this.cardItem.getHelpData()).videoId)) {
            shouldShow = false;
        }

        if (shouldShow) {
            showVideoCard();
        } else {
            finish();
        }

    }
}
