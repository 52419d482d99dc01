/*
 * Single-method callback that hands one string result back to its caller.
 */
package com.i2e1.taltenia.callbacks;

public interface CompletionListener {
    public void onComplete(String arg);
}
