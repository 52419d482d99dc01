// Stand-in for the CleverTap SDK's CTInboxListener: inbox callbacks.
package com.clevertap.android.sdk;

/** Told when the inbox is ready and when its messages change. */
public interface CTInboxListener {

    void inboxDidInitialize();

    void inboxMessagesDidUpdate();
}
