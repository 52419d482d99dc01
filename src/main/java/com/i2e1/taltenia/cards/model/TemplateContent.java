/*
 * LinqAction subclass carrying a content string, a type that starts as "text", and an optional
 * string map of extras. It parcels the superclass state first, then content, type and extras, and
 * reads them back in that same order.
 */
package com.i2e1.taltenia.cards.model;

import java.util.HashMap;

public class TemplateContent extends LinqAction {
    public String content = "";
    public String type = "text";
    /**
     * Has no initializer, so it stays null until set. Parcel's serializable write and read carry a
     * null through unchanged.
     */
    public HashMap<String, String> extras;

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.content);
        dest.writeString(this.type);
        dest.writeSerializable(extras);
    }

    public TemplateContent() {
    }

    private TemplateContent(android.os.Parcel in) {
        super(in);
        this.content = in.readString();
        this.type = in.readString();
        // The unchecked cast relies on writeToParcel having stored a HashMap<String, String> at
        // this position.
        this.extras = (HashMap<String, String>) in.readSerializable();
    }

    public static final Creator<TemplateContent> CREATOR = new Creator<TemplateContent>() {
        @Override
        public TemplateContent createFromParcel(android.os.Parcel source) {
            return new TemplateContent(source);
        }

        @Override
        public TemplateContent[] newArray(int size) {
            return new TemplateContent[size];
        }
    };
}
