/*
 * Wraps one ShopInfo reference in a public mutable field.
 */
package com.i2e1.taltenia.events;

import com.i2e1.taltenia.model.ShopInfo;

public class SettingsHolder {
    public ShopInfo settings;

    public SettingsHolder(ShopInfo settings) {
        this.settings = settings;
    }
}
