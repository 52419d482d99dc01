/*
 * Shows one selectable option as a row with an icon, a label and a checkbox, and mirrors the
 * checkbox state into the bound CheckableOption. A row tap toggles the checkbox. The checkbox's
 * change listener then writes the state to the option and redraws the row, and the tap finally
 * tells the SelectionListener to reset. bind must run before any tap.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.i2e1.taltenia.R;
import com.renritia.taltenia.model.callback.CheckableOption;
import com.renritia.taltenia.model.callback.SelectionListener;

public class CheckableItemView extends FrameLayout {
    private View contentView;
    private View clickArea;
    private ImageView iconView;
    private CustomFontTextView labelView;
    private CustomFontCheckBox checkBox;

    public CheckableOption item;
    public SelectionListener listener;

    public CheckableItemView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        // The layout is inflated only once, so calling init again only repeats the view lookups.
        if (contentView == null) {
            contentView = inflate(getContext(), R.layout.normal_checkable_list_item, null);
            addView(contentView);
        }

        clickArea = (View) findViewById(R.id.row);
        iconView = (ImageView) findViewById(R.id.icon);
        labelView = (CustomFontTextView) findViewById(R.id.label);
        checkBox = (CustomFontCheckBox) findViewById(R.id.checkbox);
        setVisibility(View.VISIBLE);
    }

    OnClickListener rowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row toggles through the checkbox rather than the option, so there is one path:
            // checkChangeListener updates item.checked and refreshes before onReset is called.
            setCheck(!item.checked);
            if (listener != null) {
                listener.onReset();
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (item != null) {
                item.checked = checked;
            }
            refresh();
        }
    };

    public void bind(CheckableOption option, SelectionListener listener) {
        this.item = option;
        this.listener = listener;

        clickArea.setOnClickListener(rowClickListener);
        // The checked state is set before this bind's listener is attached. On a rebind, the
        // listener left from the earlier bind is the same instance and only writes the option's
        // own value back.
        checkBox.setChecked(option.checked);
        checkBox.setOnCheckedChangeListener(checkChangeListener);
        refresh();
    }

    public void refresh() {
        if (item != null) {
            labelView.setText(item.label);
            // A checked option gets the bold font, checkedIcon and a filled background; an
            // unchecked one gets the regular font, uncheckedIcon and a hollow background.
            labelView.setFont(item.checked ? "lato_bold" : "lato_regular");

            iconView.setImageResource(item.checked ? item.checkedIcon : item.uncheckedIcon);
            iconView.setBackgroundResource(item.checked ? R.drawable.rounded_rect_filled : R.drawable.rounded_rect_hollow);
        }
    }

    public void setCheck(boolean checked) {
        checkBox.setChecked(checked);
    }
}
