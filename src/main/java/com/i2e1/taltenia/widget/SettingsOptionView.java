/*
 * A settings row assembled without XML: a horizontal line of icon, title and trailing arrow, with
 * a thin divider underneath, stacked vertically. initViews builds and keeps the four views, and
 * setup fills the icon and title and shows or hides the arrow and divider. The row itself is
 * clickable and uses the theme's selectable background as touch feedback.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.i2e1.taltenia.share.AppUtils;

/**
 * A clickable settings row built in code. setup fills it; the caller sets the click listener.
 */
public class SettingsOptionView extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private ImageView arrowView;
    private View dividerView;

    public SettingsOptionView(Context context) {
        super(context);
        initViews();
    }

    public SettingsOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setClickable(true);
        TypedValue ripple = new TypedValue();
        // The background is set only when the theme defines selectableItemBackground; otherwise
        // the row has none.
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            setBackgroundResource(ripple.resourceId);
        }
        // 16 dp is used both as the row padding and as the gap between icon and title; icon and
        // arrow are 24 dp squares.
        int pad = AppUtils.dpToPx(16, getContext());
        int iconSize = AppUtils.dpToPx(24, getContext());

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);

        iconView = new ImageView(getContext());
        row.addView(iconView, new LayoutParams(iconSize, iconSize));

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(Color.BLACK);
        // Zero width with weight 1 lets the title take all space left by the icon and arrow, which
        // pushes the arrow to the end.
        LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(pad);
        row.addView(titleView, titleParams);

        arrowView = new ImageView(getContext());
        // The arrow uses the platform's ic_media_play drawable.
        arrowView.setImageResource(android.R.drawable.ic_media_play);
        row.addView(arrowView, new LayoutParams(iconSize, iconSize));

        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dividerView = new View(getContext());
        dividerView.setBackgroundColor(Color.LTGRAY);
        // The divider is at least 1 px tall even when 1 dp rounds down to 0 px.
        addView(dividerView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, AppUtils.dpToPx(1, getContext()))));
    }

    /**
     * Sets the title and icon; showArrow shows the trailing arrow, showDivider the line under
     * the row.
     */
    public void setup(String title, int iconRes, boolean showArrow, boolean showDivider) {
        // setup can be called again at any time, since every view already exists after
        // construction.
        titleView.setText(title);
        iconView.setImageResource(iconRes);
        arrowView.setVisibility(showArrow ? VISIBLE : GONE);
        dividerView.setVisibility(showDivider ? VISIBLE : GONE);
    }
}
