/*
 * Feeds DiffUtil the old and new customer rows so that only the changed rows of the adapter are
 * rebound or animated. Sizes and positions are widened by headerCount so DiffUtil works in adapter
 * positions. areItemsTheSame matches rows by mobile number, and areContentsTheSame then decides
 * whether a matched row must be redrawn.
 */
package com.i2e1.taltenia.share;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.i2e1.taltenia.message.ChatRow;

import java.util.List;

/**
 * Compares the old and new customer rows. The adapter may show headerCount rows (0 or 1) before
 * the list, so adapter position p holds list entry p - headerCount; the header rows count as
 * unchanged. A customer is identified by mobile number; its row changed when the name, unread
 * count or last message changed.
 */
public class ListDiffCallback extends DiffUtil.Callback {

    private final List<ChatRow> oldList;
    private final List<ChatRow> newList;
    /**
     * Number of leading adapter rows that belong to no list entry; it is added to both sizes and
     * subtracted before indexing.
     */
    private final int headerCount;

    public ListDiffCallback(List<ChatRow> oldList, List<ChatRow> newList, int headerCount) {
        this.oldList = oldList;
        this.newList = newList;
        this.headerCount = headerCount;
    }

    @Override
    public int getOldListSize() {
        return oldList.size() + headerCount;
    }

    @Override
    public int getNewListSize() {
        return newList.size() + headerCount;
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Header rows match only the same position: with headerCount 1, old 0 and new 0 match, but
        // old 0 and new 3 do not.
        if (oldPosition < headerCount || newPosition < headerCount) {
            return oldPosition == newPosition;
        }
        ChatRow oldRow = oldList.get(oldPosition - headerCount);
        ChatRow newRow = newList.get(newPosition - headerCount);
        // TextUtils.equals treats two null mobile numbers as equal, so such rows count as the same
        // customer.
        return TextUtils.equals(oldRow.customer.mobile, newRow.customer.mobile);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        if (oldPosition < headerCount || newPosition < headerCount) {
            return true;
        }
        ChatRow oldRow = oldList.get(oldPosition - headerCount);
        ChatRow newRow = newList.get(newPosition - headerCount);
        // A different name or a different index value means the row must be redrawn.
        if (!TextUtils.equals(oldRow.customer.name, newRow.customer.name) || oldRow.index != newRow.index) {
            return false;
        }
        // If exactly one side has no message the row changed; if both have none it is unchanged.
        if (oldRow.message == null || newRow.message == null) {
            return oldRow.message == newRow.message;
        }
        // The message text itself is not compared; a change in the id, status or sent time is what
        // refreshes the row.
        return oldRow.message.messageId == newRow.message.messageId
                && oldRow.message.status == newRow.message.status
                && oldRow.message.sentTime == newRow.message.sentTime;
    }
}
