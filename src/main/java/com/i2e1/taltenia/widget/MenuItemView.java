/*
 * Menu row that shows an Item's title and icon, with an optional arrow, and reports clicks
 * together with the Item currently bound. Call setArrowVisibility after bind, because bind always
 * hides the arrow.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.i2e1.taltenia.R;

public class MenuItemView extends FrameLayout {

    private View container;

    public interface OnItemClickListener {
        public void onItemClick(MenuItemView v, Item item);
    }

    /**
     * Plain holder with public fields. bind reads only title and icon; badge and actionUrl start
     * null and value starts empty.
     */
    public static class Item {

        public String title;

        public String description;

        public String summary;

        public Drawable icon;

        public String note;

        public String badge = null;

        public String actionUrl = null;

        public String value = "";

        /** text shared with this option */
        public String shareText;

        /** the share target's name, e.g. "Facebook" */
        public String hint;

    }

    private CustomFontTextView titleView;
    private ImageView iconView;
    private ImageView arrowView;

    private Item item;

    public MenuItemView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The Item is read from the field at click time, so a row that is bound again reports its
     * newest Item. A null listener ignores the click.
     */
    private void notifyClick(OnItemClickListener obj, View view) {
        if (obj != null) {
            obj.onItemClick(this, item);
        }
    }

    public void initViews(Context context) {

        if (null == container) {
            container = MenuItemView.this.inflate(getContext(), R.layout.menu_item_2, null);
            MenuItemView.this.addView(container);
        }

        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (CustomFontTextView) findViewById(R.id.title);
        arrowView = (ImageView) findViewById(R.id.next);
        setVisibility(View.VISIBLE);

    }

    /**
     * Only 1 shows the arrow. Any other value hides it but keeps its space.
     */
    public void setArrowVisibility(int options) {
        if (options == 1) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.INVISIBLE);
        }
    }

    public void bind(final Item item, final OnItemClickListener click) {

        this.item = item;

        titleView.setText(item.title);

        // Without an icon the previous drawable stays, which matters when a row is bound again.
        if (item.icon != null) {
            iconView.setImageDrawable(item.icon);
        }

        arrowView.setVisibility(View.INVISIBLE);

        setOnClickListener((view) -> MenuItemView.this.notifyClick(click, view));

    }

}
