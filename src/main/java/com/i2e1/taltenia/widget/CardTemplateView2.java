/*
 * Renders a BoardCard of template TEMPLATE_CARD_2 from its SubTitledCard data. initViews inflates
 * card_str_2 once, keeps references to its views and, for layoutMode 1, widens the card. bind then
 * fills texts, colours, the two images and the action icon, and attaches one click listener to
 * both cards. Empty template fields leave the matching view as it was, except for the images and
 * the icon, which are cleared or hidden.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.SubTitledCard;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.share.AppUtils;

/**
 * Shows a SubTitledCard. layoutMode 1 (card inside a horizontal group) gives the card a fixed
 * 320dp width; 0 keeps the layout's own width.
 */
public class CardTemplateView2 extends FrameLayout {
    private CardView mainCard;
    private CustomFontTextView titleView;
    private CustomFontTextView subtitleView;
    private ImageView topImage;
    private CardView footerCard;
    private CustomFontTextView captionView;
    private ImageView actionIcon;
    private ImageView footerImage;
    private BoardCard item;
    /**
     * Read only in initViews, so it must be set before initViews runs; only the three-argument
     * constructor does this.
     */
    private int layoutMode = 0;

    public CardTemplateView2(Context context) {
        super(context);
        initViews();
    }

    public CardTemplateView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CardTemplateView2(Context context, int layoutMode, FragmentManager fragmentManager) {
        super(context);
        this.layoutMode = layoutMode;
        initViews();
    }

    private void initViews() {
        // Inflated with no parent and then added, so the child gets this FrameLayout's layout
        // params, which initViews may then widen.
        addView(inflate(getContext(), R.layout.card_str_2, null));

        mainCard = (CardView) findViewById(R.id.card_top);
        titleView = (CustomFontTextView) findViewById(R.id.title);
        subtitleView = (CustomFontTextView) findViewById(R.id.subtitle);
        topImage = (ImageView) findViewById(R.id.top_image);
        footerCard = (CardView) findViewById(R.id.card_bottom);
        captionView = (CustomFontTextView) findViewById(R.id.caption);
        actionIcon = (ImageView) findViewById(R.id.action_icon);
        footerImage = (ImageView) findViewById(R.id.footer_image);

        if (layoutMode == 1) {
            // Child 0 is the root of the inflated card_str_2 layout.
            LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
            params.width = AppUtils.dpToPx(320, getContext());
            getChildAt(0).setLayoutParams(params);
        }
    }

    /**
     * Binds a TEMPLATE_CARD_2 item; a null item or one of another template changes nothing on
     * screen. Both cards forward taps to the listener.
     */
    public void bind(final BoardCard item, final OnClickListener cardClickListener) {
        // The item is stored even when the check below rejects it.
        this.item = item;
        if (item == null || item.template != TemplateType.TEMPLATE_CARD_2) {
            return;
        }
        // The cast relies on the template check above guaranteeing a SubTitledCard.
        SubTitledCard template = (SubTitledCard) item.getTemplateData();

        // Rendered as compact HTML; an empty title keeps whatever text the view showed before,
        // which matters when the view is bound again with another item.
        if (!TextUtils.isEmpty(template.title)) {
            titleView.setText(HtmlCompat.fromHtml(template.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if (!TextUtils.isEmpty(template.titleColor)) {
            // parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for a
            // malformed string, as in every colour field below.
            titleView.setTextColor(Color.parseColor(template.titleColor));
        }
        if (!TextUtils.isEmpty(template.subtitle)) {
            subtitleView.setText(HtmlCompat.fromHtml(template.subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }
        if (!TextUtils.isEmpty(template.subtitleColor)) {
            subtitleView.setTextColor(Color.parseColor(template.subtitleColor));
        }
        if (!TextUtils.isEmpty(template.backgroundColor)) {
            mainCard.setCardBackgroundColor(Color.parseColor(template.backgroundColor));
        }

        if (!TextUtils.isEmpty(template.topImageUrl)) {
            // placeholder(0) means no placeholder image is shown while loading.
            Glide.with(getContext()).load(template.topImageUrl).apply(new RequestOptions().placeholder(0)).into(topImage);
        } else {
            // Resource 0 clears the image, so a view bound again does not keep the previous item's
            // picture.
            topImage.setImageResource(0);
        }
        if (!TextUtils.isEmpty(template.footerImageUrl)) {
            Glide.with(getContext()).load(template.footerImageUrl).apply(new RequestOptions().placeholder(0)).into(footerImage);
        } else {
            footerImage.setImageResource(0);
        }

        if (!TextUtils.isEmpty(template.caption)) {
            // The caption is set as plain text, unlike the title and subtitle.
            captionView.setText(template.caption);
        }
        if (!TextUtils.isEmpty(template.captionColor)) {
            captionView.setTextColor(Color.parseColor(template.captionColor));
        }

        // The same icon names as TemplateCardView's status icon; anything else hides it.
        if ("check".equalsIgnoreCase(template.actionImage)) {
            actionIcon.setVisibility(VISIBLE);
            actionIcon.setImageResource(R.drawable.ic_check);
        } else if ("unlock".equalsIgnoreCase(template.actionImage)) {
            actionIcon.setVisibility(VISIBLE);
            actionIcon.setImageResource(R.drawable.ic_unlock);
        } else if ("flight".equalsIgnoreCase(template.actionImage)) {
            actionIcon.setVisibility(VISIBLE);
            actionIcon.setImageResource(R.drawable.ic_flight);
        } else {
            actionIcon.setVisibility(GONE);
        }

        // The same listener serves both cards, so a tap on either part of the card has the same
        // effect.
        mainCard.setOnClickListener(cardClickListener);
        footerCard.setOnClickListener(cardClickListener);
    }
}
