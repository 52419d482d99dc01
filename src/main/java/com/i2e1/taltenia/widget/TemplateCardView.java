/*
 * Renders one TEMPLATE_CARD board card in the same way as the template-3 view. It adds a status
 * icon chosen from the card's iconType and an optional fixed-width layout. The constructor stores
 * the layout type before inflating, because initViews reads it to resize and re-margin the
 * inflated views when it equals 1. bind fills text, colors and images, wires the caller's click
 * listener to both card areas, and keeps the card for openCardItem. openCardItem runs when the
 * help icon is tapped; it logs the tap and then opens a video screen or views a URI.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.activities.CardViewVideoHelpActivity;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CardContent;
import com.i2e1.taltenia.cards.model.HelpButtonData;
import com.i2e1.taltenia.cards.model.HelpType;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.cards.model.VideoCard;
import com.i2e1.taltenia.share.Analytics;
import com.i2e1.taltenia.share.AppUtils;

/**
 * Card built from a template card item: title, subtitle, background and side
 * images, a status icon and an optional help button.
 */
public class TemplateCardView extends FrameLayout {

    private RelativeLayout frameLayout;
    private RelativeLayout contentLayout;
    private CardView thumbCard;
    private TextView titleView;
    private ImageView coverImage;

    private RelativeLayout bodyLayout;
    private CardView actionCard;

    private ImageView statusIcon;
    private TextView subtitleView;
    private ImageView helpIcon;
    private ImageView rightImage;

    private BoardCard cardItem;
    /**
     * 0 keeps the XML sizes; 1 makes initViews apply the fixed width and margins.
     */
    private int layoutType = 0;

    public TemplateCardView(Context context, int helperId, FragmentManager fragment) {
        super(context);
        // Set before initViews because initViews branches on it; the FragmentManager argument is
        // not kept.
        this.layoutType = helperId;
        initViews();
    }

    private void initViews() {
        // Inflated without a parent, so the root's XML layout_ sizes are dropped and addView falls
        // back to FrameLayout defaults; the lookups below only find views after this addView.
        View view = FrameLayout.inflate(getContext(), R.layout.widget_card_view, null);
        addView(view);

        frameLayout = findViewById(R.id.layout_frame);
        contentLayout = findViewById(R.id.layout_content);
        thumbCard = findViewById(R.id.card_thumb);
        titleView = findViewById(R.id.title_text);
        coverImage = findViewById(R.id.background_image_view);

        bodyLayout = findViewById(R.id.layout_card_body);
        actionCard = findViewById(R.id.card_action);

        statusIcon = findViewById(R.id.status_icon);
        subtitleView = findViewById(R.id.subtitle_text);
        helpIcon = findViewById(R.id.help_icon);
        rightImage = findViewById(R.id.right_image_view);
        // layout type 1 uses a fixed width and adjusted margins
        if (layoutType == 1) {
            // LayoutParams widths and margins are in pixels, so each dp size is converted once
            // here and reused.
            int w320dp = AppUtils.dpToPx(320, getContext());
            int w6dp = AppUtils.dpToPx(6, getContext());
            int w28dp = AppUtils.dpToPx(28, getContext());
            int w24dp = AppUtils.dpToPx(24, getContext());

            // content layout width
            // 320dp
            LayoutParams pc = (LayoutParams) frameLayout.getLayoutParams();
            // LayoutParams in this class is FrameLayout.LayoutParams, so the cast just above holds
            // only while layout_frame's parent is a FrameLayout; the casts below need
            // RelativeLayout parents.
            pc.width = w320dp;
            // setLayoutParams requests a new layout; changing the width field alone would not
            // re-measure the view.
            frameLayout.setLayoutParams(pc);

            // The two inner containers get the same 320dp width as the outer frame.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            p.width = w320dp;
            contentLayout.setLayoutParams(p);

            p = (RelativeLayout.LayoutParams) bodyLayout.getLayoutParams();
            p.width = w320dp;
            bodyLayout.setLayoutParams(p);

            //margins
            p = (RelativeLayout.LayoutParams) thumbCard.getLayoutParams();
            // Start and end margins follow layout direction, swapping sides in right-to-left
            // locales.
            p.setMarginStart(w6dp);
            p.setMarginEnd(w6dp);
            thumbCard.setLayoutParams(p);

            p = (RelativeLayout.LayoutParams) actionCard.getLayoutParams();
            p.setMarginStart(w28dp);
            p.setMarginEnd(w28dp);
            actionCard.setLayoutParams(p);

            p = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
            // Only the start margin changes; the end margin keeps its XML value.
            p.setMarginStart(w24dp);
            rightImage.setLayoutParams(p);


        }
    }

    private void openCardItem(String origin, View view) {
        if (cardItem == null || cardItem.help == HelpType.UNKNOWN || cardItem.getHelpData() == null) {
            return;
        }
        // The tap is logged once the guard passes, before any URL check, so it counts even if
        // nothing opens.
        Analytics.trackCardHelp(origin, cardItem);
        switch (cardItem.help) {
            case VIDEO:
                if (cardItem.getHelpData() instanceof VideoCard) {
                    VideoCard videoCard = (VideoCard) cardItem.getHelpData();
                    if (!TextUtils.isEmpty(videoCard.videoUrl)) {
                        Intent i = new Intent(getContext(), CardViewVideoHelpActivity.class);
                        // CardViewVideoHelpActivity receives the full card and the origin under
                        // these keys; this overload needs BoardCard to be Parcelable or
                        // Serializable.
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
                            // Skipping when no app resolves the URI avoids the
                            // ActivityNotFoundException that startActivity would throw.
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
        // A card of another template is still stored above, so openCardItem acts on it on a later
        // tap.
        if (cardItem == null || cardItem.template != TemplateType.TEMPLATE_CARD) {
            return;
        }

        // The cast requires TEMPLATE_CARD data to be a non-null CardContent.
        CardContent item = (CardContent) cardItem.getTemplateData();
        // Each empty field skips its setter, so a reused view keeps the earlier card's value; the
        // images and the status icon are reset instead.
        if (!TextUtils.isEmpty(item.title)) {
            titleView.setText(HtmlCompat.fromHtml(item.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if (!TextUtils.isEmpty(item.titleColor)) {
            // parseColor throws IllegalArgumentException on strings it cannot read as a color.
            titleView.setTextColor(Color.parseColor(item.titleColor));
        }
        if (!TextUtils.isEmpty(item.cardBackgroundColor)) {
            thumbCard.setCardBackgroundColor(Color.parseColor(item.cardBackgroundColor));
        }
        if (!TextUtils.isEmpty(item.backgroundImageUrl)) {
            // Glide loads the URL asynchronously with no placeholder drawable (id 0).
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().placeholder(0);
            com.bumptech.glide.Glide.with(getContext()).load(item.backgroundImageUrl).apply(options).into(coverImage);
        } else {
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
        // Matching ignores case, so "Check" or "CHECK" shows the check icon. A null or
        // unrecognized iconType fails all three tests and hides the icon, because
        // equalsIgnoreCase(null) returns false. Each match sets VISIBLE again, since a previous
        // bind may have hidden the icon.
        if ("check".equalsIgnoreCase(item.iconType)) {
            statusIcon.setVisibility(VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_check);
        } else if ("unlock".equalsIgnoreCase(item.iconType)) {
            statusIcon.setVisibility(VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_unlock);
        } else if ("flight".equalsIgnoreCase(item.iconType)) {
            statusIcon.setVisibility(VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_flight);
        } else {
            statusIcon.setVisibility(GONE);
        }

        // Both card areas report to the caller's single listener.
        thumbCard.setOnClickListener(mClickListener);
        actionCard.setOnClickListener(mClickListener);

        boolean helpIconVisible = false;
        // VIDEO help needs a VideoCard with a non-empty videoUrl, and ACTIVITY help needs a
        // HelpButtonData with a non-empty actionType; when set, the title color tints the icon.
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

        // Every case that did not set the flag hides the icon, which also frees its space.
        if (!helpIconVisible) {
            helpIcon.setVisibility(GONE);
        }
        // origin is captured now, but cardItem is read from the field when the icon is tapped, so
        // a later bind changes what opens.
        helpIcon.setOnClickListener(v -> openCardItem(origin, v));
    }
}
