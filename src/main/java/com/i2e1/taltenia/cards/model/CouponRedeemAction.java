/*
 * A coupon-redemption action. It adds a referrer count, an id, and a type and value string pair to
 * the common LinqAction fields. LinqAction.fromJson fills it for COUPON_REDEEM.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;

public class CouponRedeemAction extends LinqAction {

    /**
     * Defaults to 0, the same value fromJson falls back to. When their keys are absent, id keeps
     * the Java default 0, and type and value stay null.
     */
    public int referrers = 0;
    public int id;
    public String type;
    public String value;

    /**
     * The parent's fields are written first, then referrers, id, type and value. The Parcel
     * constructor reads them back in exactly this order after super(p).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(referrers);
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(value);
    }

    public CouponRedeemAction() {
        super();
    }

    private CouponRedeemAction(Parcel p) {
        super(p);
        referrers = p.readInt();
        id = p.readInt();
        type = p.readString();
        value = p.readString();
    }

    public static final Creator<CouponRedeemAction> CREATOR = new Creator<CouponRedeemAction>() {
        @Override
        public CouponRedeemAction createFromParcel(Parcel parcel) {
            return new CouponRedeemAction(parcel);
        }

        @Override
        public CouponRedeemAction[] newArray(int i) {
            return new CouponRedeemAction[i];
        }
    };
}
