/*
 * LinqAction subclass with no fields of its own. Parceling writes and reads only the superclass
 * state, and CREATOR rebuilds the concrete PlainTemplate type from it.
 */
package com.i2e1.taltenia.cards.model;

public class PlainTemplate extends LinqAction {
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private PlainTemplate(android.os.Parcel in) {
        super(in);
    }

    PlainTemplate() {

    }

    public static final Creator<PlainTemplate> CREATOR = new Creator<PlainTemplate>() {
        @Override
        public PlainTemplate createFromParcel(android.os.Parcel source) {
            return new PlainTemplate(source);
        }

        @Override
        public PlainTemplate[] newArray(int size) {
            return new PlainTemplate[size];
        }
    };
}
