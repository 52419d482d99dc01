/*
 * Holds a position, title and value that can be passed through a Parcel, written and read in the
 * same int, string, string order.
 */
package com.i2e1.taltenia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemRef implements Parcelable
{
     /**
      * -1 marks a position that has not been set. Both strings start empty rather than null.
      */
     public int position = -1;
     public String title = "";
     public String value = "";

     public ItemRef()
     {

     }

    @Override
    public int describeContents()
    {
        // No special contents such as file descriptors are written, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(position);
        dest.writeString(title);
        dest.writeString(value);
    }

    protected ItemRef(Parcel in)
    {
        position = in.readInt();
        title = in.readString();
        value = in.readString();
    }

    public static final Parcelable.Creator<ItemRef> CREATOR = new Parcelable.Creator<ItemRef>()
    {
        @Override
        public ItemRef createFromParcel(Parcel source)
        {
            return new ItemRef(source);
        }

        @Override
        public ItemRef[] newArray(int size)
        {
            return new ItemRef[size];
        }
    };
}
