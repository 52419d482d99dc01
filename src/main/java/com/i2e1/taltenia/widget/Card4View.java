/*
 * Renders a fourth-template board card as two tappable cards. The upper card shows a title,
 * subtitle, background color and top image. The lower card shows a footer image and caption. The
 * layout is inflated once, and its original text and background colors are captured so bind can
 * restore them. bind must run on every reuse of the view: each field either applies the card's
 * value or falls back to a default.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.RichCard;
import com.i2e1.taltenia.cards.model.TemplateType;

public class Card4View extends FrameLayout {
    private CardView mainCard;
    private CustomFontTextView titleView;
    private CustomFontTextView subtitleView;
    private ImageView topImage;
    private CardView footerCard;
    private CustomFontTextView captionView;
    private ImageView footerImage;
    private BoardCard item;
    /**
     * These colors are read from the freshly inflated layout before any bind, and are the fallback
     * whenever a card leaves a color empty.
     */
    private ColorStateList defaultTitleColors, defaultSubtitleColors, defaultCaptionColors, defaultCardBackground;

    public Card4View(Context context){
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflating with a null root and then adding the result makes the layout a child of this
        // FrameLayout, so the lookups below search that subtree.
        addView(inflate(getContext(), R.layout.card_str_4, null));

        mainCard = (CardView) findViewById(R.id.card_top);

        titleView = (CustomFontTextView) findViewById(R.id.title);
        subtitleView = (CustomFontTextView) findViewById(R.id.subtitle);
        topImage = (ImageView) findViewById(R.id.top_image);
        footerCard = (CardView) findViewById(R.id.card_bottom);
        captionView = (CustomFontTextView) findViewById(R.id.caption);
        footerImage = (ImageView) findViewById(R.id.footer_image);
        defaultTitleColors = titleView.getTextColors();
        defaultSubtitleColors = subtitleView.getTextColors();
        defaultCaptionColors = captionView.getTextColors();
        defaultCardBackground = mainCard.getCardBackgroundColor();
    }

    public void bind(final BoardCard item, final OnClickListener cardClickListener){
        // The reference is stored before the checks, so after a null item the field is null while
        // the views still show the previous card.
        this.item = item;

        if(item == null){
            return;
        }

        // A card of any other template returns here and leaves every view exactly as it was.
        if(item.template != TemplateType.TEMPLATE_CARD_4){
            return;
        }

        // The template data is cast without a check; for this template it must be a RichCard, or
        // the cast throws ClassCastException.
        RichCard template = (RichCard) item.getTemplateData();
        if(!TextUtils.isEmpty(template.title)){
            // The title and subtitle are parsed as HTML in compact mode, so markup renders styled,
            // while the caption below is set as plain text.
            titleView.setText(HtmlCompat.fromHtml(template.title, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }else{
            titleView.setText("");
        }

        if(!TextUtils.isEmpty(template.titleColor)){
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; an unparseable string
            // throws IllegalArgumentException and stops the bind partway through.
            titleView.setTextColor(Color.parseColor(template.titleColor));
        }else{
            titleView.setTextColor(defaultTitleColors);
        }

        if(!TextUtils.isEmpty(template.subtitle)){
            subtitleView.setText(HtmlCompat.fromHtml(template.subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }else{
            subtitleView.setText("");
        }

        if(!TextUtils.isEmpty(template.subtitleColor)){
            subtitleView.setTextColor(Color.parseColor(template.subtitleColor));
        }else{
            subtitleView.setTextColor(defaultSubtitleColors);
        }

        if(!TextUtils.isEmpty(template.backgroundColor)){
            mainCard.setCardBackgroundColor(Color.parseColor(template.backgroundColor));
        }else{
            mainCard.setCardBackgroundColor(defaultCardBackground);
        }

        if(!TextUtils.isEmpty(template.topImageUrl)){
            RequestOptions options = new RequestOptions().placeholder(0);
            Glide.with(getContext()).load(template.topImageUrl).apply(options).into(topImage);
        }else{
            // Resource id 0 clears whatever image a previous card left in the view.
            topImage.setImageResource(0);
        }

        if(!TextUtils.isEmpty(template.footerImageUrl)){
            RequestOptions options = new RequestOptions().placeholder(0);
            Glide.with(getContext()).load(template.footerImageUrl).apply(options).into(footerImage);
        }else{
            footerImage.setImageResource(0);
        }

        if(!TextUtils.isEmpty(template.caption)){
            captionView.setText(template.caption);
        }else{
            captionView.setText("");
        }

        if(!TextUtils.isEmpty(template.captionColor)){
            captionView.setTextColor(Color.parseColor(template.captionColor));
        }else{
            captionView.setTextColor(defaultCaptionColors);
        }

        // Both halves share one listener, so a tap on either card reaches the caller the same way.
        mainCard.setOnClickListener(cardClickListener);
        footerCard.setOnClickListener(cardClickListener);
    }
}
