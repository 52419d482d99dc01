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
import com.i2e1.taltenia.cards.form.InputOption;
import com.i2e1.taltenia.cards.form.OptionListener;

public class InputFieldView extends FrameLayout {
    private View contentView;
    private ImageView leftIcon;
    private ImageView clearIcon;
    private CustomFontTextView labelView;
    private EditText inputField;
    private EditText idField;

    public InputOption option;
    public OptionListener listener;

    public InputFieldView(Context context){
        super(context);
        init(context);
    }

    public void init(Context context){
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
            if(option != null) {
                option.value = s.toString();
            }
            refresh();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The listener is notified only after the option has already been updated.
            if(listener != null){
                listener.onOptionChanged();
            }
        }
    };

    TextWatcher idWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While the id field is hidden, its text is not copied into option.id.
            if(option != null && !option.hideIdField) {
                option.id = s.toString();
            }
            refresh();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(listener != null){
                listener.onOptionChanged();
            }
        }
    };

    /**
     * The option must be non-null, because its input type and filter are read directly.
     */
    public void bind(InputOption option, OptionListener listener){
        this.option = option;
        this.listener = listener;

        inputField.setInputType(option.inputType);
        inputField.addTextChangedListener(inputWatcher);

        InputFilter.LengthFilter lengthFilter = option.lengthFilter;
        // setFilters replaces any filters already on the field. Without a lengthFilter, the
        // existing ones stay.
        if(lengthFilter != null)
            inputField.setFilters(new InputFilter[] {lengthFilter});

        idField.addTextChangedListener(idWatcher);
        refresh();
    }

    public void refresh(){
        if(option != null) {
            labelView.setText(option.label);
            labelView.setFont(TextUtils.isEmpty(option.value) ? "lato_regular" : "lato_bold");

            inputField.setHint(option.hint);

            if(option.hideIdField)
                idField.setVisibility(GONE);
            else
                idField.setVisibility(VISIBLE);

            // Keep text clear of the clear icon
            float rightPadDp = 44.0F;
            int rightPadPixels = AppUtils.dpToPx(rightPadDp, getContext());
            if(option.hideClearIcon) {
                clearIcon.setVisibility(GONE);
            }
            else {
                clearIcon.setVisibility(VISIBLE);

                // The padding goes on whichever field sits beside the clear icon: the id field
                // when shown, otherwise the input field.
                if(idField.getVisibility() == VISIBLE)
                    idField.setPadding(0, 0, rightPadPixels, 0);
                else
                    inputField.setPadding(0, 0, rightPadPixels, 0);
            }

            leftIcon.setImageResource(TextUtils.isEmpty(option.value)? option.inactiveIcon : option.activeIcon);
            leftIcon.setBackgroundResource(TextUtils.isEmpty(option.value)? R.drawable.rounded_rect_hollow : R.drawable.rounded_rect_filled);

            // A new click listener is set on every refresh. A tap only reports option.key to the
            // bound listener and leaves the text as it is.
            clearIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClearClicked(option.key);
                }
            });
        }
    }

    /**
     * Setting text fires the watchers, so option.id and the listener update just as for typed
     * input.
     */
    public void setId(String id){
        this.idField.setText(id);
    }

    public void setText(String text){
        this.inputField.setText(text);
    }
}
