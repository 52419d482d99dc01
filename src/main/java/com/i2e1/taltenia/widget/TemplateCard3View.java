/*
 * Displays one template-3 board card. The constructor inflates the layout and caches its views
 * once. bind fills those views from a card's text, colors and two remote images, and wires the two
 * card areas to a caller's click listener. bind also stores the card in a field that openCardItem
 * reads when the help icon is tapped. openCardItem logs the tap, then either opens the in-app
 * video help screen or hands a URI to whichever activity can view it. The icon is shown only when
 * the help data passes the same type and non-empty checks that openCardItem applies.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CardViewVideoHelpActivity;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.cards.model.HelpButtonData;
import com.i2e1.taltenia.cards.model.HelpType;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.cards.model.VideoCard;
import com.i2e1.taltenia.share.Analytics;

public class TemplateCard3View extends FrameLayout {

    private CardView thumbCard;
    private TextView titleView;
    private ImageView coverImage;

    private CardView actionCard;

    private TextView subtitleView;
    private ImageView helpIcon;
    private ImageView rightImage;

    /**
     * Last card given to bind, read by openCardItem at tap time; it is set even when bind rejects
     * the card.
     */
    private BoardCard cardItem;

    public TemplateCard3View(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // With a null parent, the layout root's layout_ attributes are not applied, and addView
        // gives it this FrameLayout's default params instead.
        View view = FrameLayout.inflate(getContext(), R.layout.widget_card3_view, null);
        addView(view);

        thumbCard = findViewById(R.id.card_thumb);
        titleView = findViewById(R.id.title_text);
        coverImage = findViewById(R.id.background_image_view);
        actionCard = findViewById(R.id.card_action);
        subtitleView = findViewById(R.id.subtitle_text);
        helpIcon = findViewById(R.id.help_icon);
        rightImage = findViewById(R.id.right_image_view);
    }

    private void openCardItem(String origin, View view) {
        // These are the same checks bind makes before showing the icon; if any fails, the tap
        // neither logs nor launches anything.
        if (cardItem == null || cardItem.help == HelpType.UNKNOWN || cardItem.getHelpData() == null) {
            return;
        }
        // Logged before the URL checks, so a tap counts even when nothing opens.
        Analytics.trackCardHelp(origin, cardItem);
        switch (cardItem.help) {
            case VIDEO:
                if (cardItem.getHelpData() instanceof VideoCard) {
                    VideoCard videoCard = (VideoCard) cardItem.getHelpData();
                    if (!TextUtils.isEmpty(videoCard.videoUrl)) {

                        Intent i = new Intent(getContext(), CardViewVideoHelpActivity.class);
                        // This putExtra overload needs BoardCard to be Parcelable or Serializable;
                        // the whole card and the origin travel to the video screen.
                        i.putExtra("EXTRA_CARD_ITEM", cardItem);
                        i.putExtra("EXTRA_ORIGIN", origin);
                        getContext().startActivity(i);
                    }
                }
                break;
            case ACTIVITY:
                if (cardItem.getHelpData() instanceof HelpButtonData) {
                    HelpButtonData buttonData = (HelpButtonData) cardItem.getHelpData();
                    if (!TextUtils.isEmpty(buttonData.actionType)) {
                        Uri url = Uri.parse(buttonData.actionType);
                        Intent i = new Intent(Intent.ACTION_VIEW, url);
                        if (getContext() != null) {
                            // resolveActivity is null when no installed app handles the URI;
                            // skipping then avoids the ActivityNotFoundException that
                            // startActivity would throw.
                            if (i.resolveActivity(getContext().getPackageManager()) != null) {
                                getContext().startActivity(i);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void bind(BoardCard cardItem, View.OnClickListener mClickListener, String origin) {
        this.cardItem = cardItem;
        // Any card of another template returns here, leaving every view as it was.
        if (cardItem == null || cardItem.template != TemplateType.TEMPLATE_CARD_3) {
            return;
        }

        // Template data must be a non-null CardContent: the cast fails otherwise, and item is
        // dereferenced right after.
        CardContent item = (CardContent) cardItem.getTemplateData();
        // Empty or null fields skip their setter, so a reused view keeps the previous card's text
        // and colors; only the images are cleared.
        if (!TextUtils.isEmpty(item.title)) {
            titleView.setText(HtmlCompat.fromHtml(item.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if (!TextUtils.isEmpty(item.titleColor)) {
            // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException otherwise.
            titleView.setTextColor(Color.parseColor(item.titleColor));
        }
        if (!TextUtils.isEmpty(item.cardBackgroundColor)) {
            thumbCard.setCardBackgroundColor(Color.parseColor(item.cardBackgroundColor));
        }
        if (!TextUtils.isEmpty(item.backgroundImageUrl)) {
            // Resource id 0 means no placeholder drawable while Glide loads.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(0);
            com.bumptech.glide.Glide.with(getContext()).load(item.backgroundImageUrl).apply(options).into(coverImage);
        } else {
            // Clears an image left from an earlier bind.
            coverImage.setImageResource(0);
        }

        if (!TextUtils.isEmpty(item.rightImageUrl)) {
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(0);
            com.bumptech.glide.Glide.with(getContext()).load(item.rightImageUrl).apply(options).into(rightImage);
        } else {
            rightImage.setImageResource(0);
        }

        if (!TextUtils.isEmpty(item.subtitle)) {
            subtitleView.setText(item.subtitle);
        }
        if (!TextUtils.isEmpty(item.subtitleColor)) {
            subtitleView.setTextColor(Color.parseColor(item.subtitleColor));
        }

        thumbCard.setOnClickListener(mClickListener);
        actionCard.setOnClickListener(mClickListener);

        boolean helpIconVisible = false;
        // The icon is tinted with the title color (SRC_IN keeps its shape and replaces its color).
        // It is shown only for VIDEO help with a videoUrl or ACTIVITY help with an actionType.
        if (cardItem != null && cardItem.help != HelpType.UNKNOWN && cardItem.getHelpData() != null) {
            helpIcon.setImageResource(R.drawable.ic_help_question);
            if (!TextUtils.isEmpty(item.titleColor)) {
                helpIcon.setColorFilter(Color.parseColor(item.titleColor), PorterDuff.Mode.SRC_IN);
            }
            switch (cardItem.help) {
                case VIDEO:
                    if (cardItem.getHelpData() instanceof VideoCard) {
                        VideoCard videoCard = (VideoCard) cardItem.getHelpData();
                        if (!TextUtils.isEmpty(videoCard.videoUrl)) {
                            helpIcon.setVisibility(VISIBLE);
                            helpIconVisible = true;
                        }
                    }
                    break;
                case ACTIVITY:
                    if (cardItem.getHelpData() instanceof HelpButtonData) {
                        HelpButtonData buttonData = (HelpButtonData) cardItem.getHelpData();
                        if (!TextUtils.isEmpty(buttonData.actionType)) {
                            helpIcon.setVisibility(VISIBLE);
                            helpIconVisible = true;
                        }
                    }
                    break;
            }
        }

        // All other cases, including help types the switch does not name, hide the icon.
        if (!helpIconVisible) {
            helpIcon.setVisibility(GONE);
        }
        helpIcon.setOnClickListener(v -> openCardItem(origin, v));
    }
}
