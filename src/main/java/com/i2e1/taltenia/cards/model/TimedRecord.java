/*
 * A Parcelable record of a time span with a count, the time it was created and a dismissed flag.
 */
package com.i2e1.taltenia.cards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class TimedRecord implements Parcelable {
  public long startTime;
  public long endTime;

  public int count;

  public long createdAt;
  public boolean dismissed;

  /**
   * createdAt is set from the current wall-clock time in milliseconds since the epoch, and
   * dismissed starts false. startTime and endTime are stored as given, with no check that start
   * precedes end.
   */
  public TimedRecord(long startTime, long endTime, int count) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.count = count;
    this.createdAt = Calendar.getInstance().getTimeInMillis();
    this.dismissed = false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.startTime);
    dest.writeLong(this.endTime);
    dest.writeInt(this.count);
    dest.writeLong(this.createdAt);
    // dismissed travels as a single byte, 1 or 0, and the reader treats any nonzero byte as true.
    dest.writeByte((byte) (this.dismissed ? 1 : 0));
  }

  /**
   * Reads the fields in write order. createdAt comes from the parcel rather than the clock, so a
   * round trip keeps the original creation time.
   */
  protected TimedRecord(Parcel in) {
    this.startTime = in.readLong();
    this.endTime = in.readLong();
    this.count = in.readInt();
    this.createdAt = in.readLong();
    this.dismissed = in.readByte() != 0;
  }

  public static final Creator<TimedRecord> CREATOR = new Creator<TimedRecord>() {
    @Override
    public TimedRecord createFromParcel(Parcel source) {
      return new TimedRecord(source);
    }

    @Override
    public TimedRecord[] newArray(int size) {
      return new TimedRecord[size];
    }
  };
}
