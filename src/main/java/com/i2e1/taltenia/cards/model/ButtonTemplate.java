/*
 * A BaseTemplate for a titled button card with text and button color strings, a default button
 * label and a list of GreetingItem buttons. It is parceled as four strings followed by the list,
 * and the Parcel constructor reads the four strings in the order writeToParcel writes them before
 * filling the list.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

import java.util.ArrayList;

public class ButtonTemplate extends BaseTemplate {
    public String title = "";
    public String textColor = "#ffffff";
    public String buttonText = "Click Here";
    public String buttonColor = "#3d6ceb";

    /**
     * Initialized at declaration, so the Parcel constructor can readList straight into it and
     * neither constructor leaves it null.
     */
    public ArrayList<GreetingItem> buttons = new ArrayList<>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.textColor);
        dest.writeString(this.buttonText);
        dest.writeString(this.buttonColor);
        dest.writeList(this.buttons);
    }

    protected ButtonTemplate(Parcel in) {
        super(in);
        this.title = in.readString();
        this.textColor = in.readString();
        this.buttonText = in.readString();
        this.buttonColor = in.readString();
        // readList appends the parceled items to the empty list created by the field initializer.
        in.readList(this.buttons, ButtonTemplate.class.getClassLoader());
    }

    ButtonTemplate() { }

    public static final Creator<ButtonTemplate> CREATOR = new Creator<ButtonTemplate>() {
        @Override
        public ButtonTemplate createFromParcel(Parcel source) {
            return new ButtonTemplate(source);
        }

        @Override
        public ButtonTemplate[] newArray(int size) {
            return new ButtonTemplate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
