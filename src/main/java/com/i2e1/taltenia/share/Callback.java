/*
 * Single-method callback interface whose onDone signals that some work has finished.
 */
package com.i2e1.taltenia.share;

public interface Callback {

    void onDone();
}
