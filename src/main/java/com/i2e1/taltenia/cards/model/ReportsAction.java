// Action data of a REPORTS_ACTION card: which report to open.
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The report type ("view" unless the card names another) after the LinqAction fields.
 */
public class ReportsAction extends LinqAction {
    public String reportType = "view";

    ReportsAction() {
        super();
    }

    private ReportsAction(Parcel in) {
        super(in);
        reportType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(reportType);
    }

    public static final Parcelable.Creator<ReportsAction> CREATOR = new Parcelable.Creator<ReportsAction>() {
        @Override
        public ReportsAction createFromParcel(Parcel p) {
            return new ReportsAction(p);
        }

        @Override
        public ReportsAction[] newArray(int i) {
            return new ReportsAction[i];
        }
    };
}
