/*
 * Carries a call log entry, in a field of its own, where a message payload is expected.
 */
package com.i2e1.taltenia.message;

import com.i2e1.taltenia.model.CallLogEntry;

public class MessageWrapper extends MessagePayload {
    public CallLogEntry payload;

    public MessageWrapper(CallLogEntry callLogEntry) {
        this.payload = callLogEntry;
    }
}
