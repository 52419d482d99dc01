/*
 * Lists the kinds of help a card can carry, each mapped to the string used in JSON and in parcels.
 */
package com.i2e1.taltenia.cards.model;

public enum HelpType {
    VIDEO(1, "video"),
    ACTIVITY(2, "activity"),
    UNKNOWN(-1, "unknown");

    private String value;

    HelpType(int position, String v) {
        this.value = v;
    }

    /**
     * Matches by exact, case-sensitive string. Null or unmatched input returns UNKNOWN; for
     * example, "Video" gives UNKNOWN.
     */
    public static HelpType fromValue(String v) {
        for (HelpType c : HelpType.values()) {
            if (c.getValue().equals(v)) {
                return c;
            }
        }
        return HelpType.UNKNOWN;
    }

    public String getValue() {
        return value;
    }
}
