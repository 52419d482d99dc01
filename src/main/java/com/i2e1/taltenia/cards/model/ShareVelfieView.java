/*
 * Shows a share-velfie card. bind fills a subtitle from the card's ColoredTextItem, wires click
 * handlers, and embeds a VideoPlayerFragment in the container to play the action's video. The card
 * data is an ActionTemplate built by LinqAction.fromJson. The view's own handlers read it from the
 * template field that bind sets, so bind must run before any click. Clicking the title either
 * shares the listing or, when priority is 0, opens a dialog that leads to the listing editor;
 * clicking the content area opens the editor directly. Both paths look up the listing by the
 * action's linqId and fall back to the latest active listing.
 */
package com.i2e1.taltenia.cards.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.i2e1.taltenia.R;
import com.i2e1.exoplayer.VideoPlayerFragment;
import com.i2e1.taltenia.activities.EditLinqActivity;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.LocationRecord;
import com.i2e1.taltenia.model.MediaPost;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.widget.CustomFontTextView;

import app.database.LocalDataStore;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareVelfieView extends FrameLayout {

    private CustomFontTextView titleView;
    private CustomFontTextView subtitleView;
    private ConstraintLayout contentLayout;
    private CardView cardView;
    /**
     * The card last passed to bind. The click handlers read its data at click time, not at bind
     * time.
     */
    private BoardCard template;

    boolean pending = false;
    private FrameLayout container;
    private FragmentManager fragmentManager;

    /**
     * The FragmentManager is kept for bind, which uses it to commit the video fragment into the
     * container.
     */
    public ShareVelfieView(Context context, int template, FragmentManager fragmentManager) {
        super(context);
        this.fragmentManager = fragmentManager;
        initViews();
    }

    /**
     * Resolves which listing to edit: the one stored locally under the action's linqId, otherwise
     * the latest active listing. The id goes into the intent as a string, so listing 42 is sent as
     * "42".
     */
    private void openEditLinq() {
        ActionTemplate actionTemplate = (ActionTemplate) template.getData();

        ShopInfo info = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(actionTemplate.linqId);
        if (info == null) {
            info = AppUtils.getLatestActiveListing();
        }
        Intent intent = new Intent(getContext(), EditLinqActivity.class);
        intent.putExtra("EXTRA_ORIGIN", "ShareVelfie");
        intent.putExtra("EXTRA_LISTING_ID", "" + info.getListingId());
        getContext().startActivity(intent);
    }

    /**
     * Inflates the card layout, adds it as a child of this view and caches the child views that
     * bind uses later.
     */
    private void initViews() {
        View view = inflate(getContext(), 2131558862, null);
        addView(view);
        titleView = view.findViewById(2131362878);
        contentLayout = view.findViewById(2131362207);

        subtitleView = view.findViewById(2131364140);
        cardView = view.findViewById(2131362311);
        container = (FrameLayout) view.findViewById(R.id.container);
    }

    public void bind(BoardCard template, OnClickListener listener) {
        this.template = template;
        // Text, colour and click handlers are set only for the share-velfie template type. Any
        // other non-null template leaves them as they were, but the video below is still loaded.
        if (template != null && template.template == TemplateType.TEMPLATE_CARD_SHARE_VELFIE) {
            ColoredTextItem item = (ColoredTextItem) template.getTemplateData();
            // Empty text or colour leaves the view's current text or colour unchanged. The text is
            // rendered as compact HTML.
            if (!TextUtils.isEmpty(item.text)) {
                subtitleView.setText(HtmlCompat.fromHtml(item.text, HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
            if (!TextUtils.isEmpty(item.textColor)) {
                subtitleView.setTextColor(Color.parseColor(item.textColor));
            }

            cardView.setOnClickListener(listener);
            container.setOnClickListener(listener);

            titleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // priority holds the JSON "isShareable" value. 0 sends the user through the
                    // share dialog; any other value shares right away.
                    if (((ActionTemplate) ShareVelfieView.this.template.getData()).priority == 0) {
                        showShareDialog();
                    } else {
                        shareLinq();
                    }
                }
            });

            contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEditLinq();
                }
            });
        }
        // A null card leaves everything unbound and skips loading the video.
        if (template == null) {
            return;
        }
        ActionTemplate actionTemplate = (ActionTemplate) template.getData();

        // The player receives the video URL from the action's media item, with audio and video
        // controls turned off.
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_ORIGIN", "ShareVelfie");
        bundle.putString("action", "com.i2e1.taltenia.action.VIEW");
        bundle.putString("data", actionTemplate.media.videoUrl);
        bundle.putBoolean("showAudioVideoControls", false);
        fragment.setArguments(bundle);

        // replace removes any fragment already in the container, so rebinding shows only the new
        // player.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    /**
     * Builds a velfie MediaPost for the share screen. The listing id and name travel both in
     * params and as a JSON string in the LocationRecord's extras. That record carries fixed
     * strings as its address, city and country.
     */
    private void shareLinq() {
        ActionTemplate actionTemplate = (ActionTemplate) template.getData();
        ShopInfo info = LocalDataStore.getInstance(AppController.getInstance()).getMarkerByListingId(actionTemplate.linqId);
        if (info == null) {
            info = AppUtils.getLatestActiveListing();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("linq_id", "" + info.getListingId());
        params.put("shop_name", info.getName());

        LocationRecord location = new LocationRecord();
        location.setAddress("ShareVelfie");
        location.setCity("share");
        location.setCountry("share");

        JSONObject extrasObject = new JSONObject();
        try {
            extrasObject.put("linq_id", "" + info.getListingId());
            extrasObject.put("shop_name", info.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        location.setExtrasJson(extrasObject.toString());

        // actionUrl holds the JSON "shareText" and is used as a format string whose first argument
        // is the referral code. For example, "Join with %s" and code ABC give "Join with ABC".
        // caption holds "shareUrl" and becomes the post name.
        String shareMessage = String.format(actionTemplate.actionUrl, AppController.getAppPreferences().getReferralCode());
        MediaPost post = new MediaPost();
        post.postId = info.getListingId();
        post.name = actionTemplate.caption;
        post.description = shareMessage;
        post.mediaUri = null;
        post.extras = null;
        post.thumbnail = "";
        post.audience = MediaPost.PostAudience.ALL_TYPE;
        post.type = MediaPost.PostType.VELFIE;
        post.params = params;
        post.media = location;
        post.location = null;
        AppUtils.openShareScreen(getContext(), post);
    }

    /**
     * Shows a cancelable dialog with two click targets: one closes it and opens the listing
     * editor, the other only closes it.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 2132017164);
        View dialogView = LayoutInflater.from(getContext()).inflate(2131558663, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        dialogView.findViewById(2131362298).setOnClickListener(v -> dismissAndEdit(alertDialog, v));
        dialogView.findViewById(2131362932).setOnClickListener(view -> alertDialog.dismiss());

        // Any exception from show() is ignored, and the window resize below still runs.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
        // Copies the window's current attributes so that only width and height change: full width,
        // with height fitting the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    /**
     * Closes the dialog, then opens the listing editor for the same card.
     */
    private void dismissAndEdit(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
        openEditLinq();
    }
}
