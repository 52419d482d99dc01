/*
 * Wraps a single content view inside a card from an inflated layout, and swaps it out whenever new
 * content is set.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.i2e1.taltenia.R;

public class StackBackgroundView extends FrameLayout {
    private CardView cardContainer;

    public StackBackgroundView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        View root = inflate(getContext(), R.layout.stack_backgound_view, null);
        addView(root);
        cardContainer = root.findViewById(R.id.stack_card_container);
    }

    public void setContent(View view) {
        // A null view is ignored and the current content stays; otherwise the card's children are
        // replaced by the new view, stretched to fill the card.
        if(view !=null){
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            cardContainer.removeAllViews();
            cardContainer.addView(view, 0);
        }
    }
}
