/*
 * Reads the device call log through the ContentResolver into CallLogEntry lists, newest call
 * first. getRecentCalls pages inside the provider query with a limit and offset. The two range
 * methods select calls between two timestamps, optionally restricted to a number substring, and
 * then page in memory 20 entries at a time. Both query helpers return null without the
 * READ_CALL_LOG permission, which leaves the public methods returning an empty list.
 */
package com.i2e1.taltenia.share;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.i2e1.taltenia.model.CallLogEntry;

import java.util.ArrayList;

public class CallLogReader {

    /**
     * Unlike the range methods, the number is stored as read, without normalizing.
     */
    public static ArrayList<CallLogEntry> getRecentCalls(Context context, int size, int offset) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<CallLogEntry> callLogEntries = new ArrayList<>();
        Cursor managedCursor = queryRecentCalls(cr, context, size, offset);
        if (managedCursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            managedCursor.moveToFirst();
            while (!managedCursor.isAfterLast()) {
                CallLogEntry callLog = new CallLogEntry();
                callLog.setNumber(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER)));
                callLog.type = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                callLog.date = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                callLog.id = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls._ID));
                callLog.duration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                callLogEntries.add(callLog);
                managedCursor.moveToNext();
            }
            managedCursor.close();
        }
        return callLogEntries;
    }

    /**
     * offset is not passed to the query; every call in the range is read and the page is cut out
     * afterwards.
     */
    public static ArrayList<CallLogEntry> getCallsInRange(Context context, long fromTime, long toTime, int offset) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<CallLogEntry> callLogEntries = new ArrayList<>();
        Cursor managedCursor = queryCallsInRange(cr, context, fromTime, toTime, null);
        if (managedCursor != null) {
            managedCursor.moveToFirst();
            while (!managedCursor.isAfterLast()) {
                CallLogEntry entry = new CallLogEntry();
                entry.setNumber(AppUtils.normalizePhoneNumber(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER))));
                entry.type = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                entry.date = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                entry.id = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls._ID));
                entry.duration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                // A call is dropped when the previous kept entry's number contains its number.
                // Newest-first calls A, A, B, A become A, B, A. A shorter number that is a
                // substring of the previous one, such as 3210 after 9876543210, is dropped too.
                boolean shouldAdd = true;
                if (callLogEntries.size() > 0) {
                    if (callLogEntries.get(callLogEntries.size() - 1).number.contains(entry.number)) {
                        shouldAdd = false;
                    }
                }
                if (shouldAdd) {
                    callLogEntries.add(entry);
                }
                managedCursor.moveToNext();
            }
            managedCursor.close();
        }
        // A non-negative offset returns up to 20 entries from that index. With 45 entries, offset
        // 40 gives indices 40 to 44, and offset 60 gives an empty list. A negative offset returns
        // everything.
        if (offset >= 0) {
            ArrayList<CallLogEntry> newEntries = new ArrayList<>();
            for (int i = offset; i < Math.min(callLogEntries.size(), offset + 20); i++) {
                newEntries.add(callLogEntries.get(i));
            }
            return newEntries;
        }
        return callLogEntries;
    }

    /**
     * Same paging as getCallsInRange, but without dropping repeated numbers.
     */
    public static ArrayList<CallLogEntry> getCallsInRangeFiltered(Context context, long fromTime, long toTime, int offset, String phonePattern) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<CallLogEntry> callLogEntries = new ArrayList<>();
        Cursor managedCursor = queryCallsInRange(cr, context, fromTime, toTime, phonePattern);
        if (managedCursor != null) {
            managedCursor.moveToFirst();
            while (!managedCursor.isAfterLast()) {
                CallLogEntry callLog = new CallLogEntry();
                callLog.setNumber(AppUtils.normalizePhoneNumber(managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER))));
                callLog.type = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                callLog.date = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
                callLog.id = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls._ID));
                callLog.duration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
                callLogEntries.add(callLog);
                managedCursor.moveToNext();
            }
            managedCursor.close();
        }
        if (offset >= 0) {
            ArrayList<CallLogEntry> newEntries = new ArrayList<>();
            for (int i = offset; i < Math.min(callLogEntries.size(), offset + 20); i++) {
                newEntries.add(callLogEntries.get(i));
            }
            return newEntries;
        }
        return callLogEntries;
    }


    /**
     * Returns null when READ_CALL_LOG is not granted. From Android Q the limit, offset and sort
     * order go in a query-argument Bundle.
     */
    private static Cursor queryRecentCalls(ContentResolver cr, Context context, int size, int offset) {
        Cursor cursor = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle bundle = new Bundle();
                bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, size);
                bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, CallLog.Calls.DATE + " DESC");
                cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls._ID, CallLog.Calls.DURATION},
                        bundle, null);
            }
            else {
                // Before Q the limit and offset ride on the sort string. Size 20 and offset 40
                // give "date DESC limit 20 offset 40".
                String sb = CallLog.Calls.DATE + " DESC limit " + size + " offset " + offset;
                cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls._ID, CallLog.Calls.DURATION},
                        null, null, sb);
            }
        }
        return cursor;
    }

    /**
     * The timestamps are concatenated as numbers into an inclusive BETWEEN. With a pattern of
     * 98765 the clause reads "number like ? and date between <from> and <to>", and the argument is
     * "%98765%".
     */
    private static Cursor queryCallsInRange(ContentResolver cr, Context context, long fromTime, long toTime, String phonePattern) {
        Cursor cursor = null;
        String where = "";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(phonePattern)) {
            // The number pattern is bound as an argument, not spliced into the SQL
            where = where + CallLog.Calls.NUMBER + " like ? and ";
            whereArgs = new String[]{"%" + AppUtils.normalizePhoneNumber(phonePattern) + "%"};
        }
        where += CallLog.Calls.DATE + " between " + fromTime + " and " + toTime;
        // The selection is built first, but the query runs only with the permission granted;
        // otherwise null is returned.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls._ID, CallLog.Calls.DURATION},
                    where, whereArgs, CallLog.Calls.DATE + " DESC");
        }
        return cursor;
    }

}
