// Stand-in for the Xiaomi Mi Push SDK's MiPushMessage: a received push (content and its target).
package com.xiaomi.mipush.sdk;

/** One Mi Push message. */
public class MiPushMessage {

    private String alias;
    private String content;
    private String topic;
    private String userAccount;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }
}
