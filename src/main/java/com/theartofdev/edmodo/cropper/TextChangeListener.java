/*
 * Callback for caption edits: implementations receive the image position and its new text.
 */
package com.theartofdev.edmodo.cropper;

/**
 * position identifies the image whose caption changed.
 */
public abstract class TextChangeListener {

    public abstract void onTextChanged(int position, String text);
}
