/*
 * Binds a horizontal banner card: an optional HTML title with its own colour, a card background
 * colour, and an image scale type chosen by name. It also loads an image with Glide after filling
 * in a density placeholder in the image URL. Nothing changes unless the card has the banner
 * template type, and only in that case is the click listener attached to the background card.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.HBannerCard;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.share.AppUtils;

public class HBannerView extends FrameLayout {

    private TextView titleView;
    private BoardCard template;
    private android.widget.ImageView bannerImage;
    private CardView titleCard;
    private CardView backgroundCard;

    public HBannerView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View v = FrameLayout.inflate(getContext(), R.layout.layout_board_card_h_banner, null);
        addView(v);
        backgroundCard = findViewById(R.id.cvContainer);
        titleCard = findViewById(R.id.titleContainer);
        titleView = findViewById(R.id.title);
        bannerImage = findViewById(R.id.image);
    }

    public void bind(BoardCard template, View.OnClickListener clickListener) {
        this.template = template;

        if((template != null) && (template.template == TemplateType.TEMPLATE_CARD_H_BANNER)) {
            HBannerCard item = (HBannerCard) template.getTemplateData();

            if(!TextUtils.isEmpty(item.titleText)) {
                // The title is parsed as HTML in compact mode, so markup such as bold tags
                // renders.
                titleView.setText(HtmlCompat.fromHtml(item.titleText, HtmlCompat.FROM_HTML_MODE_COMPACT));
                if(!TextUtils.isEmpty(item.titleColor)) {
                    titleView.setTextColor(Color.parseColor(item.titleColor));
                }
                titleCard.setVisibility(VISIBLE);
            } else {
                // INVISIBLE keeps the title container's space in the layout, so the banner keeps
                // its height when it has no title.
                titleCard.setVisibility(INVISIBLE);
            }

            if(!TextUtils.isEmpty(item.backgroundColor)) {
                backgroundCard.setCardBackgroundColor(Color.parseColor(item.backgroundColor));
            } else {
                // Fully transparent ARGB, so a card with no background colour shows whatever lies
                // behind it.
                backgroundCard.setCardBackgroundColor(Color.parseColor("#00000000"));
            }

            // An empty scale type leaves the previous one in place, which matters when the view is
            // rebound; an unrecognised name falls back to FIT_CENTER.
            if (!TextUtils.isEmpty(item.imageScaleType)) {
                switch (item.imageScaleType) {
                    case "fitCenter":
                        bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;

                    case "fitXY":
                        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        break;

                    case "fitStart":
                        bannerImage.setScaleType(ImageView.ScaleType.FIT_START);
                        break;

                    case "fitEnd":
                        bannerImage.setScaleType(ImageView.ScaleType.FIT_END);
                        break;

                    case "centerCrop":
                        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;

                    case "centerInside":
                        bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;

                    case "matrix":
                        bannerImage.setScaleType(ImageView.ScaleType.MATRIX);
                        break;

                    case "center":
                        bannerImage.setScaleType(ImageView.ScaleType.CENTER);
                        break;

                    default:
                        bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        break;
                }
            }

            // the image url may carry a density placeholder
            if(!TextUtils.isEmpty(item.image) && item.image.contains("xxdpixx")) {
                // The substituted URL is written back into the model, so a later bind of the same
                // card finds no placeholder and loads the same URL.
                item.image = item.image.replace("xxdpixx", AppUtils.getDensityBucket(getContext()));
            }

            if(!TextUtils.isEmpty(item.image)) {
                // A placeholder of 0 means no placeholder drawable is shown while the image loads.
                RequestOptions options = new RequestOptions().placeholder(0);

                Glide.with(getContext())
                        .load(item.image)
                        .apply(options)
                        .into(bannerImage);
            } else {
                // Resource 0 clears any image left from an earlier bind.
                bannerImage.setImageResource(0);
            }

            backgroundCard.setOnClickListener(clickListener);
        }
    }
}
