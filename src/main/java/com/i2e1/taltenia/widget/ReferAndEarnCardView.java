/*
 * Renders a refer-and-earn card from a BoardCard and opens a small positioned popup when its inner
 * container is tapped. bind copies texts, colours and an icon from the card's template data into
 * views inflated once in initViews. For the refer-earn action type it also shows the counter's
 * current value in the title. The click listener passed to bind goes on the card view. showPopup
 * builds a dialog from its own layout and places it relative to the title text's position on
 * screen.
 */
package com.i2e1.taltenia.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.CounterData;
import com.i2e1.taltenia.cards.model.ReferEarnCard;
import com.i2e1.taltenia.cards.model.TemplateType;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;

public class ReferAndEarnCardView extends FrameLayout {
    /**
     * Kept for building the popup dialog and for converting dp to px.
     */
    private Context context;
    private ImageView iconView;
    private CardView cardView;
    private CustomFontTextView headerText, subText, amountText, titleText;
    private BoardCard cardData;
    private View divider;
    private ConstraintLayout container;

    public ReferAndEarnCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View view = FrameLayout.inflate(getContext(), R.layout.layout_refer_earn, null);
        addView(view);
        titleText = view.findViewById(R.id.title_text);
        headerText = view.findViewById(R.id.header_text);
        subText = view.findViewById(R.id.sub_text);
        iconView = view.findViewById(R.id.icon_view);
        cardView = view.findViewById(R.id.card_view);
        amountText = view.findViewById(R.id.amount_label);
        divider = view.findViewById(R.id.divider);
        container = view.findViewById(R.id.card_container);
        // A tap on the container always opens the popup, separately from the listener that bind
        // sets on the card view.
        container.setOnClickListener(view1 -> {
            showPopup();
        });
    }

    private void showPopup() {
        Dialog dialog;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.layout_refer_popup, null);
            builder.setView(dialogView);
            builder.setCancelable(true);
            dialog = builder.create();
            // Must run before the dialog is shown, because window features cannot be requested
            // after that.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            ConstraintLayout container = dialogView.findViewById(R.id.container);
            int[] viewLocation = new int[2];
            titleText.getLocationOnScreen(viewLocation);
            int xPopOffset = AppUtils.dpToPx(200, context);
            // Place the popup just above the title text
            wmlp.gravity = Gravity.TOP | GravityCompat.START;
            // Puts the popup's left edge 200dp left of the title's right edge. With the title at
            // x=300px, 100px wide, and 200dp=400px: x = 300 - (400 - 100) = 0.
            wmlp.x = viewLocation[0] - (xPopOffset - titleText.getWidth());
            // Places the popup's top 110dp above the title's top, which is 220px at 2x density.
            wmlp.y = viewLocation[1] - AppUtils.dpToPx(110, context);
            container.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.popup_bg, null));
        } catch (Exception e) {
            Logger.log("fatal", e.getMessage());
            return;
        }
        try {
            dialog.show();
            // The window background is made transparent once shown, so the container's popup_bg
            // drawable frames the popup.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            // Do nothing
        }
    }

    public void bind(BoardCard card, @Nullable OnClickListener clickListener) {
        cardData = card;
        // Only refer-earn template cards fill the views. A null card or any other template keeps
        // the previous content, and only the click listener is replaced.
        if (cardData != null && cardData.template == TemplateType.TEMPLATE_REFER_EARN) {
            // The template check is what this cast relies on to treat the template data as a
            // ReferEarnCard.
            ReferEarnCard data = (ReferEarnCard) cardData.getTemplateData();
            if (!TextUtils.isEmpty(data.title)) {
                // Newlines become <br> so they survive HTML parsing, which would otherwise fold
                // them into spaces.
                headerText.setText(HtmlCompat.fromHtml(data.title.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
            if (!TextUtils.isEmpty(data.titleColor)) {
                // Color.parseColor throws IllegalArgumentException on a malformed string such as
                // "red1". The title colour is applied to the header, amount, title and divider.
                headerText.setTextColor(Color.parseColor(data.titleColor));
                amountText.setTextColor(Color.parseColor(data.titleColor));
                titleText.setTextColor(Color.parseColor(data.titleColor));
                divider.setBackgroundColor(Color.parseColor(data.titleColor));
            }
            if (!TextUtils.isEmpty(data.subTitle)) {
                subText.setText(HtmlCompat.fromHtml(data.subTitle.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
            if (!TextUtils.isEmpty(data.subTitleColor)) {
                subText.setTextColor(Color.parseColor(data.subTitleColor));
            }
            if (!TextUtils.isEmpty(data.backgroundColor)) {
                cardView.setCardBackgroundColor(Color.parseColor(data.backgroundColor));
            }
            if (!TextUtils.isEmpty(data.iconUrl)) {
                // Placeholder 0 means no placeholder image while loading.
                RequestOptions options = new RequestOptions().placeholder(0);
                Glide.with(getContext()).load(data.iconUrl).apply(options).into(iconView);
            } else {
                // Resource id 0 removes any icon left from a previous bind.
                iconView.setImageResource(0);
            }
            if (cardData.type == ActionType.REFER_EARN) {
                // For this action type the card data is treated as CounterData, and its current
                // count is shown in the title.
                CounterData data1 = (CounterData) cardData.getData();
                titleText.setText(String.valueOf(data1.current));
            }
        }
        cardView.setOnClickListener(clickListener);
    }
}
