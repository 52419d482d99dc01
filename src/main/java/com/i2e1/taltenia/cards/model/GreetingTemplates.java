/*
 * Parcelable holder of greeting banners and share texts, layered on LinqAction, with thirteen
 * string fields that all start empty. The private Parcel constructor can be reached only through
 * CREATOR, which is how an instance crosses an intent or bundle. It reads the LinqAction part
 * first and then the fields, in the order writeToParcel writes them.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SHARE_ONBOARDING action data. For each greeting (greeting 1 and 2, thank you, congratulations,
 * birthday, anniversary) the banner image url and the text shared with it, plus the text of the
 * introduction share. Every greeting is optional and stays "" when absent.
 */
public class GreetingTemplates extends LinqAction {
    public String greeting1Url = "";
    public String greetingOneText = "";
    public String greeting2Url = "";
    public String greetingTwoText = "";
    public String thankYouUrl = "";
    public String thankYouText = "";
    public String congratulationsUrl = "";
    public String congratulationsText = "";
    public String birthdayUrl = "";
    public String birthdayText = "";
    public String anniversaryUrl = "";
    public String anniversaryText = "";
    public String introductionText = "";

    /**
     * Package-private no-argument constructor; outside this package, instances come from CREATOR.
     */
    GreetingTemplates() {
        super();
    }

    /**
     * Private, so CREATOR is the only way to rebuild one. A read left out shifts every later
     * field: skipping greeting2Url would load that url into greetingTwoText and move each
     * following value up by one.
     */
    private GreetingTemplates(Parcel in) {
        super(in);
        greeting1Url = in.readString();
        greetingOneText = in.readString();
        greeting2Url = in.readString();
        greetingTwoText = in.readString();
        thankYouUrl = in.readString();
        thankYouText = in.readString();
        congratulationsUrl = in.readString();
        congratulationsText = in.readString();
        birthdayUrl = in.readString();
        birthdayText = in.readString();
        anniversaryUrl = in.readString();
        anniversaryText = in.readString();
        introductionText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The LinqAction part goes first; the order below must match GreetingTemplates(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(greeting1Url);
        dest.writeString(greetingOneText);
        dest.writeString(greeting2Url);
        dest.writeString(greetingTwoText);
        dest.writeString(thankYouUrl);
        dest.writeString(thankYouText);
        dest.writeString(congratulationsUrl);
        dest.writeString(congratulationsText);
        dest.writeString(birthdayUrl);
        dest.writeString(birthdayText);
        dest.writeString(anniversaryUrl);
        dest.writeString(anniversaryText);
        // introductionText has no image of its own and goes last, matching the last read in the
        // constructor.
        dest.writeString(introductionText);
    }

    public static final Parcelable.Creator<GreetingTemplates> CREATOR = new Parcelable.Creator<GreetingTemplates>() {
        @Override
        public GreetingTemplates createFromParcel(Parcel p) {
            return new GreetingTemplates(p);
        }

        @Override
        public GreetingTemplates[] newArray(int i) {
            return new GreetingTemplates[i];
        }
    };
}
