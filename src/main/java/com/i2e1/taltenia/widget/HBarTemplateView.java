/*
 * Horizontal-bar card view that inflates its layout once. bind fills the title, action text and
 * colours from HorizontalBarCard data, but only for TEMPLATE_H_BAR_1 cards; any other card, or
 * null, is stored and leaves the views untouched.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.cards.model.BoardCard;
import com.i2e1.taltenia.cards.model.HorizontalBarCard;
import com.i2e1.taltenia.cards.model.TemplateType;

public class HBarTemplateView extends FrameLayout {

    private RelativeLayout container;

    private View accentView;

    private TextView titleView;

    private TextView subtitleView;

    private View bgView;

    public HBarTemplateView(Context context) {
        super(context);

        initViews();

    }

    private void initViews() {

        View root = HBarTemplateView.this.inflate(getContext(), R.layout.hbar_template_1, null);

        HBarTemplateView.this.addView(root);

        container = (RelativeLayout) findViewById(R.id.parent);

        accentView = findViewById(R.id.accent);

        titleView = (TextView) findViewById(R.id.title);

        subtitleView = (TextView) findViewById(R.id.subtitle);

        bgView = findViewById(R.id.icon_bg);

    }

    private BoardCard data;

    public void bind(BoardCard card, View.OnClickListener click) {

        data = card;

        if (data != null && data.template == TemplateType.TEMPLATE_H_BAR_1) {

            // The cast relies on cards of this template carrying HorizontalBarCard data.
            final HorizontalBarCard t = (HorizontalBarCard) data.getTemplateData();

            // Empty fields are skipped, so a view that is bound again keeps its previous card's
            // text or colour for those fields.
            if (!TextUtils.isEmpty(t.titleText)) {
                titleView.setText(HtmlCompat.fromHtml(t.titleText, 63));
            }

            if (!TextUtils.isEmpty(t.actionText)) {
                subtitleView.setText(t.actionText);
            }

            if (!TextUtils.isEmpty(t.backgroundColor)) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // backgroundColor must be in a form it accepts.
                container.setBackgroundColor(Color.parseColor(t.backgroundColor));
            }

            // The icon background is reset to white on every bind, while the accent stripe takes
            // the container's colour.
            bgView.setBackgroundColor(Color.parseColor("#ffffff"));

            if (!TextUtils.isEmpty(t.backgroundColor)) {
                accentView.setBackgroundColor(Color.parseColor(t.backgroundColor));
            }

            // The click listener goes on the inner container, not on this view.
            container.setOnClickListener(click);

        }

    }

}
