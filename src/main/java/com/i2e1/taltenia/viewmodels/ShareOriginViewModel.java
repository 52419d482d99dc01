/*
 * Holds the share screen's origin string across configuration changes; it is null until setOrigin
 * is called and keeps the last value set.
 */
package com.i2e1.taltenia.viewmodels;

import androidx.lifecycle.ViewModel;

/**
 * Kept in a ViewModel so the origin survives a configuration change of ShareActivityNew.
 * Starts null until setOrigin runs.
 */
public class ShareOriginViewModel extends ViewModel {

    private String origin;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
