/*
 * Callback pair: onIndexSelected reports a chosen index, and onReset reports a reset.
 */
package com.renritia.taltenia.model.callback;

public interface SelectionListener {
    public void onIndexSelected(int index);

    public void onReset();
}
