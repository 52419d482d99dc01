/*
 * List row showing an icon, a label, a check mark and a divider, all set together by setContent.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.i2e1.taltenia.R;

public class IconTextView extends FrameLayout {

    private View container;
    private CustomFontTextView textView;
    private ImageView iconView;
    private ImageView checkIcon;
    private View dividerView;


    public IconTextView(Context context) {
        super(context);
        initViews(context);
    }

    public void initViews(Context context) {

        // The null check stops repeated initViews calls from adding a second copy of the layout,
        // and the lookups below then find the same views again.
        if (null == container) {
            container = IconTextView.this.inflate(getContext(), R.layout.checkbox_item, null);
            IconTextView.this.addView(container);
        }

        iconView = (ImageView) findViewById(R.id.icon);
        checkIcon = (ImageView) findViewById(R.id.check);
        textView = (CustomFontTextView) findViewById(R.id.text);
        dividerView = findViewById(R.id.divider);
        setVisibility(View.VISIBLE);

    }

    public void setContent(String text, int iconRes, boolean checked, boolean divider) {
        iconView.setImageResource(iconRes);
        textView.setText(text);
        // INVISIBLE rather than GONE keeps the space of the check mark and divider, so checked and
        // unchecked rows line up.
        checkIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        dividerView.setVisibility(divider ? View.VISIBLE : View.INVISIBLE);
    }

}
