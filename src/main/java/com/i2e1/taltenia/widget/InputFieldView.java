/*
 * Presents one editable option as a row with an icon, a label, a main input, an optional id input
 * and a clear icon, and copies both inputs into the bound EditOption. bind applies the option's
 * input type and length limit and attaches text watchers. Each text change stores the text in the
 * option, calls refresh to restyle the row, and then calls the SelectionListener's onReset.
 * Tapping the clear icon reports the option's index through onIndexSelected.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;
import com.renritia.taltenia.model.callback.EditOption;
import com.renritia.taltenia.model.callback.SelectionListener;

public class InputFieldView extends FrameLayout {
    private View contentView;
    private ImageView leftIcon;
    private ImageView clearIcon;
    private CustomFontTextView labelView;
    private EditText inputField;
    private EditText idField;

    public EditOption inputItem;
    public SelectionListener listener;

    public InputFieldView(Context context){
        super(context);
        init(context);
    }

    public void init(Context context){
        // The layout is inflated once; repeat calls only redo the view lookups.
        if(contentView == null) {
            contentView = inflate(getContext(), R.layout.input_field_view, null);
            addView(contentView);
        }

        findViewById(R.id.row);
        leftIcon = (ImageView)findViewById(R.id.icon);
        clearIcon = (ImageView) findViewById(R.id.clear_icon);
        labelView = (CustomFontTextView)findViewById(R.id.label);
        inputField = (EditText) findViewById(R.id.input_field);
        idField = (EditText) findViewById(R.id.input_id_field);
        setVisibility(View.VISIBLE);
    }

    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(inputItem != null) {
                // onTextChanged stores the text and restyles the row before afterTextChanged
                // notifies the listener, so the listener already sees the updated value.
                inputItem.value = s.toString();
            }
            refresh();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(listener != null){
                listener.onReset();
            }
        }
    };

    TextWatcher idWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While the id field is hidden its text is not copied, so inputItem.id keeps whatever
            // it held before.
            if(inputItem != null && !inputItem.hideIdField) {
                inputItem.id = s.toString();
            }
            refresh();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(listener != null){
                listener.onReset();
            }
        }
    };

    public void bind(EditOption inputItem, SelectionListener listener){
        this.inputItem = inputItem;
        this.listener = listener;

        inputField.setInputType(inputItem.inputType);
        inputField.addTextChangedListener(inputWatcher);

        InputFilter.LengthFilter lengthFilter = inputItem.lengthFilter;
        // With no length filter the field keeps the filters it already has; a given filter
        // replaces all existing ones.
        if(lengthFilter != null)
            inputField.setFilters(new InputFilter[] {lengthFilter});

        idField.addTextChangedListener(idWatcher);
        refresh();
    }

    public void refresh(){
        if(inputItem != null) {
            labelView.setText(inputItem.label);
            // An empty value gives the regular font, a hollow icon background and inactiveIcon;
            // any text switches to bold, filled and activeIcon.
            labelView.setFont(TextUtils.isEmpty(inputItem.value) ? "lato_regular" : "lato_bold");

            inputField.setHint(inputItem.hint);

            if(inputItem.hideIdField)
                idField.setVisibility(GONE);
            else
                idField.setVisibility(VISIBLE);

            // Keep text clear of the clear icon
            float rightPadDp = 44.0F;
            // The 44dp padding is converted to pixels through AppUtils.dpToPx, so the gap beside
            // the clear icon follows screen density.
            int rightPadPixels = AppUtils.dpToPx(rightPadDp, getContext());
            if(inputItem.hideClearIcon) {
                clearIcon.setVisibility(GONE);
            }
            else {
                clearIcon.setVisibility(VISIBLE);

                // Only the field lying beside the clear icon gets the padding: the id field when
                // it is shown, otherwise the main input.
                if(idField.getVisibility() == VISIBLE)
                    idField.setPadding(0, 0, rightPadPixels, 0);
                else
                    inputField.setPadding(0, 0, rightPadPixels, 0);
            }

            leftIcon.setImageResource(TextUtils.isEmpty(inputItem.value)? inputItem.inactiveIcon : inputItem.activeIcon);
            leftIcon.setBackgroundResource(TextUtils.isEmpty(inputItem.value)? R.drawable.rounded_rect_hollow : R.drawable.rounded_rect_filled);

            // A new listener replaces the previous one on every refresh, and it reads the index
            // from whichever option is bound when tapped.
            clearIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onIndexSelected(inputItem.index);
                }
            });
        }
    }

    /**
     * setId and setText go through the EditTexts, so the watchers fire as for typing: the option
     * is updated, the row is restyled and onReset is called.
     */
    public void setId(String id){
        this.idField.setText(id);
    }

    public void setText(String text){
        this.inputField.setText(text);
    }
}
