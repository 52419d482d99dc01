package com.i2e1.taltenia.model;

/**
 * A call-log row: the row id, the number, the CallLog.Calls type, the call date in milliseconds
 * and the duration in seconds.
 */
public class CallLogEntry {
    public String id;
    public String number;
    public int type;
    public long date;
    public long duration;

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "CallLogEntry{id=" + id + ", number=" + number + ", type=" + type
                + ", date=" + date + ", duration=" + duration + "}";
    }
}
