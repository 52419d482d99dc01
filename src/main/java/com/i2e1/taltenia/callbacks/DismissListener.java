/*
 * Single-method callback with no arguments, invoked through onDismiss.
 */
package com.i2e1.taltenia.callbacks;

public interface DismissListener {
    abstract public void onDismiss();
}
