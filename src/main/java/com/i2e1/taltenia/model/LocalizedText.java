/*
 * Holds one text in a default form, an English form, a Hindi form and a list of alternates, and
 * picks among the three forms by language code. It is Parcelable, with the parcel constructor
 * reading fields in the order writeToParcel writes them.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LocalizedText implements Parcelable {

    /**
     * All four fields start null with the no-arg constructor.
     */
    private String defaultText;
    private String englishText;
    private String hindiText;
    private ArrayList<String> alternates;

    public LocalizedText() {

    }

    /**
     * "hi" returns the Hindi text and "en" the English text; any other code, including null,
     * returns the default text. The chosen field is returned even when null, with no fallback to
     * another form.
     */
    public String getTextForLanguage(String code){
        if("hi".equals(code)){
            return getHindiText();
        }
        else if("en".equals(code)) {
            return getEnglishText();
        }
        return getDefaultText();
    }

    public String getDefaultText() {
        return defaultText;
    }

    public String getEnglishText() {
        return englishText;
    }

    public String getHindiText() {
        return hindiText;
    }

    public ArrayList<String> getAlternates() {
        return alternates;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setEnglishText(String englishText) {
        this.englishText = englishText;
    }

    public void setHindiText(String hindiText) {
        this.hindiText = hindiText;
    }

    public void setAlternates(ArrayList<String> alternates) {
        this.alternates = alternates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(defaultText);
        parcel.writeString(englishText);
        parcel.writeString(hindiText);
        parcel.writeStringList(alternates);
    }

    protected LocalizedText(Parcel in) {
        defaultText = in.readString();
        englishText = in.readString();
        hindiText = in.readString();
        // A null alternates list written by writeStringList reads back as null.
        alternates = in.createStringArrayList();
    }

    public static final Creator<LocalizedText> CREATOR = new Creator<LocalizedText>() {
        @Override
        public LocalizedText createFromParcel(Parcel in) {
            return new LocalizedText(in);
        }

        @Override
        public LocalizedText[] newArray(int size) {
            return new LocalizedText[size];
        }
    };
}
