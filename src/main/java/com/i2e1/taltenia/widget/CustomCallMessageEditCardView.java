/*
 * Builds a card with a checkbox that, when checked, reveals a call message the user can either
 * read as plain text or edit in a field with a segment counter. initView inflates the layout once
 * and binds the child views. It then posts the checkbox, icon and text listener setup, so these
 * listeners attach only after the initial texts are set. Edits flow through CharCountWatcher,
 * which mirrors the field into the display text, refreshes the counter and forwards each callback
 * to an optional outer TextWatcher. Checkbox changes go through updateVisibility, which shows or
 * hides the options and notifies an optional outer listener.
 */
package com.i2e1.taltenia.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.i2e1.taltenia.R;
import com.i2e1.taltenia.share.AppUtils;

import java.util.Locale;

/**
 * Also acts as its own click listener, which setupIconClickListener registers on the toggle icon.
 */
public class CustomCallMessageEditCardView extends FrameLayout implements View.OnClickListener {

    private FrameLayout inflatedLayout;

    private ConstraintLayout optionsLayout;

    private CheckBox checkBox;
    private ImageView toggleIcon;
    private CustomFontTextView linkText;
    private EditText messageEdit;
    private CustomFontTextView messageText;
    private CustomFontTextView counterText;
    /**
     * Kept from initView for the color lookups in the two theme methods.
     */
    private Context context;

    /**
     * Outer watcher that CharCountWatcher forwards to after doing its own work; while null,
     * nothing is forwarded.
     */
    private TextWatcher textWatcher;
    /**
     * Outer checkbox listener, called from updateVisibility rather than directly by the checkbox.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener;


    /**
     * Delegates with customViewStyle as the default style attribute, so theme values under that
     * attribute feed the styled attributes read in initView.
     */
    public CustomCallMessageEditCardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.customViewStyle);
    }

    private void setupCheckBoxListener() {
        checkBox.setOnCheckedChangeListener(this::onCheckBoxChanged);
    }

    private void setupIconClickListener() {
        toggleIcon.setOnClickListener(this);
    }

    private void setupMessageWatcher() {
        messageEdit.addTextChangedListener(new CharCountWatcher(linkText, counterText));
    }

    /**
     * Ignores the passed state; updateVisibility reads it from the checkbox again.
     */
    private void onCheckBoxChanged(CompoundButton compoundButton, boolean b) {
        updateVisibility();
    }

    /**
     * Chooses by the field's current visibility. Edit mode shows the field and counter and hides
     * the plain text; display mode does the reverse. The icon image is swapped, and both branches
     * apply the same tint.
     */
    private void toggleMessageMode() {
        if (messageEdit.getVisibility() == VISIBLE) {
            toggleIcon.setImageResource(2131231345);
            toggleIcon.setColorFilter(ContextCompat.getColor(getContext(), 2131099712), PorterDuff.Mode.SRC_IN);
            messageEdit.setVisibility(GONE);
            counterText.setVisibility(GONE);
            messageText.setVisibility(VISIBLE);
        } else {
            toggleIcon.setImageResource(2131231307);
            toggleIcon.setColorFilter(ContextCompat.getColor(getContext(), 2131099712), PorterDuff.Mode.SRC_IN);
            messageEdit.setVisibility(VISIBLE);
            counterText.setVisibility(VISIBLE);
            messageText.setVisibility(GONE);
        }
    }

    /**
     * Replaces any earlier outer watcher; callbacks reach it only once the posted
     * setupMessageWatcher has run.
     */
    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    /**
     * Tints the checkbox button, every text and the icon with one color.
     */
    public void applyPrimaryTheme() {
        CompoundButtonCompat.setButtonTintList(checkBox,
                ColorStateList.valueOf(ResourcesCompat.getColor(this.getResources(), 2131099978, null)));
        checkBox.setTextColor(AppUtils.getCompatColor(context, 2131099978));
        counterText.setTextColor(AppUtils.getCompatColor(context, 2131099978));
        linkText.setTextColor(AppUtils.getCompatColor(context, 2131099978));
        messageText.setTextColor(AppUtils.getCompatColor(context, 2131099978));
        messageEdit.setTextColor(AppUtils.getCompatColor(context, 2131099978));
        toggleIcon.setColorFilter(ContextCompat.getColor(context, 2131099978), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Uses one color for the checkbox button, link text and icon, and a second color for the
     * checkbox label, counter and both message views.
     */
    public void applyDefaultTheme() {
        CompoundButtonCompat.setButtonTintList(checkBox,
                ColorStateList.valueOf(ResourcesCompat.getColor(this.getResources(), 2131099712, null)));
        checkBox.setTextColor(AppUtils.getCompatColor(context, 2131099960));
        counterText.setTextColor(AppUtils.getCompatColor(context, 2131099960));
        linkText.setTextColor(AppUtils.getCompatColor(context, 2131099712));
        messageText.setTextColor(AppUtils.getCompatColor(context, 2131099960));
        messageEdit.setTextColor(AppUtils.getCompatColor(context, 2131099960));
        toggleIcon.setColorFilter(ContextCompat.getColor(context, 2131099712), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Only passes the message field to AppUtils.hideKeyboard; nothing here requests focus.
     */
    public void focusMessageInput() {
        AppUtils.hideKeyboard(this.getContext(), messageEdit);
    }

    /**
     * Public and callable again: the null check below stops a second inflation, while the views
     * are rebound and the texts reset on each call.
     */
    public void initView(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;
        String cbText = "";
        String msgText = "";

        // Without attrs, the checkbox label and message stay empty.
        if (attrs != null) {
            TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomCallMessageEditCardView, defStyle, 0);
            cbText = customAttrs.getString(3);
            msgText = customAttrs.getString(2);
        }

        if (inflatedLayout == null) {
            inflatedLayout = (FrameLayout) FrameLayout.inflate(getContext(), 2131558610, null);
            addView(inflatedLayout);
        }

        // Lookups run on this view, so they find children of the inflated layout.
        ConstraintLayout container = this.findViewById(R.id.container);
        toggleIcon = this.findViewById(R.id.edit_icon);
        optionsLayout = this.findViewById(R.id.options_layout);
        FrameLayout messageHolder = this.findViewById(R.id.cb_message_holder);
        messageEdit = this.findViewById(R.id.call_message_edit);
        messageText = this.findViewById(R.id.call_message_text);
        linkText = this.findViewById(R.id.call_message_link);
        checkBox = this.findViewById(R.id.cb_send_message);
        counterText = this.findViewById(R.id.call_message_count);

        // Both message views start with the same text, so display mode and edit mode agree.
        messageEdit.setText(msgText);
        messageText.setText(msgText);
        checkBox.setText(cbText);

        // Posting defers each setup until the message queue runs. As a result, the setText calls
        // above fire neither the watcher nor the checkbox listener, and the counter is not filled
        // here.
        checkBox.post(this::setupCheckBoxListener);
        toggleIcon.post(this::setupIconClickListener);
        messageEdit.post(this::setupMessageWatcher);

    }

    /**
     * Reads the display text, which CharCountWatcher keeps equal to the field, so edits show here
     * in either mode; before the views are bound it returns an empty string.
     */
    public String getMessageText() {
        if (messageText != null) {
            return messageText.getText().toString();
        }
        return "";
    }

    public boolean isChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_icon) {
            toggleMessageMode();
        }
    }

    /**
     * When checked, the options and icon are shown, and the counter is shown only in edit mode;
     * when unchecked, all three are hidden. The outer listener gets the current state on every
     * call, whether or not it changed.
     */
    public void updateVisibility() {
        if (checkBox != null) {
            if (checkBox.isChecked()) {
                optionsLayout.setVisibility(VISIBLE);
                toggleIcon.setVisibility(VISIBLE);
                if (messageEdit.getVisibility() == VISIBLE) {
                    counterText.setVisibility(VISIBLE);
                } else {
                    counterText.setVisibility(GONE);
                }
            } else {
                optionsLayout.setVisibility(GONE);
                counterText.setVisibility(GONE);
                toggleIcon.setVisibility(GONE);
            }
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(checkBox, checkBox.isChecked());
            }
        }
    }

    /**
     * Runs updateVisibility even when the state is unchanged. Once the posted listener is
     * attached, a real change also reaches updateVisibility through onCheckBoxChanged.
     */
    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
        updateVisibility();
    }

    public void setLinkText(String linkStr) {
        if (linkText != null) {
            linkText.setText(linkStr);
            // Counts message plus link. For example, 161 characters gives 161 % 160 = 1 and (160 /
            // 160) + 1 = 2, so "1/2"; exactly 160 gives "160/1".
            int charCount = messageEdit.getText().length() + linkText.getText().length();
            // characters in the current 160-char segment / number of segments
            counterText.setText(String.format(Locale.ENGLISH, "%d/%d",
                    (charCount % 160 == 0 ? 160 : charCount % 160),
                    ((charCount - 1) / 160) + 1));
            // Caps the typed message so message plus link stays within 480 characters; a
            // 30-character link leaves 450 for the message.
            messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(480 - linkStr.length())});
        }
    }

    /**
     * Sets both views directly. If the watcher is already attached, setText runs it too, and the
     * counter is recomputed here either way.
     */
    public void setMessageText(String message) {
        if (messageText != null) {
            messageText.setText(message);
        }
        if (messageEdit != null) {
            messageEdit.setText(message);
            // With an empty message and link, 0 % 160 == 0 picks 160, and (-1 / 160) + 1 = 1
            // because Java division truncates toward zero, so the counter shows "160/1".
            int charCount = messageEdit.getText().length() + linkText.getText().length();
            counterText.setText(String.format(Locale.ENGLISH, "%d/%d",
                    (charCount % 160 == 0 ? 160 : charCount % 160),
                    ((charCount - 1) / 160) + 1));
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * Every construction path ends here and binds the views through initView.
     */
    public CustomCallMessageEditCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Inner class so it can reach messageText and the outer textWatcher; sourceText is the text
     * counted alongside the edited text, which is linkText as set up in setupMessageWatcher.
     */
    private class CharCountWatcher implements TextWatcher {

        CustomFontTextView sourceText;
        CustomFontTextView counterText;

        public CharCountWatcher(CustomFontTextView source, CustomFontTextView counter) {
            sourceText = source;
            counterText = counter;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Same segment arithmetic as setLinkText, using the edited text plus the source text.
            int charCount = editable.length() + sourceText.getText().length();
            counterText.setText(String.format(Locale.ENGLISH, "%d/%d",
                    (charCount % 160 == 0 ? 160 : charCount % 160),
                    ((charCount - 1) / 160) + 1));
            // The outer watcher runs after the counter is updated.
            if (textWatcher != null) {
                textWatcher.afterTextChanged(editable);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (textWatcher != null) {
                textWatcher.beforeTextChanged(charSequence, i, i1, i2);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Mirrors each change into the display text, so getMessageText and display mode see
            // the typed message.
            messageText.setText(charSequence);
            if (textWatcher != null) {
                textWatcher.onTextChanged(charSequence, i, i1, i2);
            }
        }
    }
}
