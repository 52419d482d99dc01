/*
 * Performance report card model that parseTemplate builds for TEMPLATE_CARD_PERFORMANCE_REPORT,
 * holding a title and a sub-heading, each with its own color that starts as "#000000". The four
 * strings cross a Parcel in the same order on both sides.
 */
package com.i2e1.taltenia.cards.model;

public class PerformanceReportCard extends BaseTemplate {
    public String titleText = "";
    public String titleColor = "#000000";
    public String subHeadingText = "";
    public String subHeadingColor = "#000000";

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Base state is not written here. Reads and writes stay aligned because BaseTemplate's
        // writeToParcel writes nothing and its parcel constructor reads nothing.
        dest.writeString(this.titleText);
        dest.writeString(this.titleColor);
        dest.writeString(this.subHeadingText);
        dest.writeString(this.subHeadingColor);
    }

    protected PerformanceReportCard(android.os.Parcel in) {
        super(in);
        this.titleText = in.readString();
        this.titleColor = in.readString();
        this.subHeadingText = in.readString();
        this.subHeadingColor = in.readString();
    }

    public static final Creator<PerformanceReportCard> CREATOR = new Creator<PerformanceReportCard>() {
        @Override
        public PerformanceReportCard createFromParcel(android.os.Parcel source) {
            return new PerformanceReportCard(source);
        }

        @Override
        public PerformanceReportCard[] newArray(int size) {
            return new PerformanceReportCard[size];
        }
    };

    PerformanceReportCard() {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
