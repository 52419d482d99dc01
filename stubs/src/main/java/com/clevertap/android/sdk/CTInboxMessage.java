// Stand-in for the CleverTap SDK's CTInboxMessage: one App Inbox message.
package com.clevertap.android.sdk;

import java.util.ArrayList;
import java.util.List;

/** An inbox message: date (seconds), contents, tags and read state. */
public class CTInboxMessage {

    private final long date;
    private final ArrayList<CTInboxMessageContent> contents;
    private final List<String> tags;
    private final boolean read;

    /**
     * The SDK builds each message from its JSON payload, while this stub takes the fields
     * directly.
     */
    CTInboxMessage(long date, ArrayList<CTInboxMessageContent> contents, List<String> tags, boolean read) {
        this.date = date;
        this.contents = contents;
        this.tags = tags;
        this.read = read;
    }

    /** Creation time in seconds since the epoch. */
    public long getDate() {
        return date;
    }

    public ArrayList<CTInboxMessageContent> getInboxMessageContents() {
        return contents;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isRead() {
        return read;
    }
}
