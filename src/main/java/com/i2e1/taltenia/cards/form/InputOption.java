/*
 * A mutable holder passed between a form and its field views, with public fields that are set
 * directly. value and id start empty rather than null, so reading them needs no null check.
 */
package com.i2e1.taltenia.cards.form;

import android.text.InputFilter;

/**
 * Describes a form field and holds what the user typed: value from the main input, id from the
 * optional second input (shown unless hideIdField). label is shown above the field, hint is a
 * string resource shown while it is empty, and the left icon is activeIcon once a value is
 * entered, inactiveIcon before. Tapping the field's right icon reports index to the listener.
 */
public class InputOption {
    public String key;
    public int index;
    public String id = "";
    public String label;
    public int hint;
    public String value = "";
    public int inputType;
    public InputFilter.LengthFilter lengthFilter;
    public boolean hideIdField = true;
    public boolean hideClearIcon = false;
    public int activeIcon;
    public int inactiveIcon;
}
