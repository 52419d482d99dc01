// Stand-in for the CleverTap SDK's CTInboxMessageContent: the title, text, icon and action URL of
// an inbox message.
package com.clevertap.android.sdk;

/** One content block of an inbox message. */
public class CTInboxMessageContent {

    private final String title;
    private final String message;
    private final String icon;
    private final String actionUrl;

    CTInboxMessageContent(String title, String message, String icon, String actionUrl) {
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.actionUrl = actionUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getIcon() {
        return icon;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
