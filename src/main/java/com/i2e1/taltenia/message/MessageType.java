/*
 * Lists the message kinds, each tied to the string key used in message JSON and in Parcels.
 */
package com.i2e1.taltenia.message;

public enum MessageType {
    ENQUIRY("enquiry"),
    ORDER("order"),
    CLAP("clap"),
    REVIEW("review"),
    BOOKMARK("bookmark"),
    SEND_BASIC("send_basic"),
    SEND_MAP("send_map"),
    SEND_PRODUCT("send_product"),
    SEND_PAYMENT("send_payment"),
    CALL("call"),
    UNKNOWN("unknown");

    private String key;

    MessageType(String key) {
        this.key = key;
    }

    /**
     * Does an exact, case-sensitive scan over all values: "clap" gives CLAP, while "Clap", null or
     * an unknown key gives UNKNOWN.
     */
    public static MessageType fromKey(String key) {
        MessageType[] allTypes = MessageType.values();
        for (MessageType type : allTypes) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String getKey() {
        return key;
    }
}
