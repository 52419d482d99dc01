/*
 * Frame that inflates its item layout once, adds it as a child and makes itself visible.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.i2e1.taltenia.R;

public class CustomFlexItemView extends FrameLayout {

    private View containerView;

    public CustomFlexItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void initView(Context context) {
        // The null check stops a repeat call from adding a second copy of the layout.
        if (containerView == null) {
            containerView = FrameLayout.inflate(getContext(), 2131558731, null);
            addView(containerView);
        }
        CustomFontTextView title = findViewById(R.id.item_title);
        ImageView icon = findViewById(R.id.brand_icon);
        setVisibility(VISIBLE);
    }
}
