// Stand-in for the Xiaomi Mi Push SDK's MiPushMessage: a received push (content and its target).
package com.xiaomi.mipush.sdk;

/** One Mi Push message. */
public class MiPushMessage {

    /**
     * Nothing in this stub assigns these fields, so every getter gives null.
     */
    private String alias;
    private String content;
    private String topic;
    private String userAccount;

    public String getAlias() {
        return alias;
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
