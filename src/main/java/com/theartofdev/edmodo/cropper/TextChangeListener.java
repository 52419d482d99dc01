// Told the new text of an image caption each time the user edits it.
package com.theartofdev.edmodo.cropper;

/**
 * position identifies the image whose caption changed.
 */
public abstract class TextChangeListener {

    public abstract void onTextChanged(int position, String text);
}
