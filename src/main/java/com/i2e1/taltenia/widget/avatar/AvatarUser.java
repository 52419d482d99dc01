/*
 * Holds an avatar's name and image source, and derives the letter shown when no image exists: the
 * first character of the name, or "U" when the name is empty.
 */
package com.i2e1.taltenia.widget.avatar;

import android.text.TextUtils;

public class AvatarUser {
    public String name = "";
    public String imageUrl = "";
    public int imageResId = 0;

    public String initial() {
        if (!TextUtils.isEmpty(name)) {
            return name.charAt(0) + "";
        }
        return "U";
    }
}
