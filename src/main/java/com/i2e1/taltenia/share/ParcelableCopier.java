/*
 * copy delegates to copyWithLoader, which obtains one Parcel per call and recycles it.
 */
package com.i2e1.taltenia.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Copies a Parcelable by writing it to a Parcel and reading it back.
 */
public class ParcelableCopier {

    /**
     * Uses the original's own class loader to read it back.
     */
    public static Parcelable copy(Parcelable original) {
        return copyWithLoader(original, original.getClass().getClassLoader());
    }

    public static Parcelable copyWithLoader(Parcelable original, ClassLoader loader) {
        Parcel p = null;
        try {
            p = Parcel.obtain();
            p.writeParcelable(original, 0);
            // Rewinds so the read starts at what was just written.
            p.setDataPosition(0);
            return p.readParcelable(loader);
        } finally {
            // Recycling in finally returns the Parcel to the pool even if the write or read
            // throws.
            if (p != null) {
                p.recycle();
            }
        }
    }
}
