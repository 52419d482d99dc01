package com.i2e1.taltenia.events;

import com.i2e1.taltenia.model.ListingConstants;

/**
 * The two-argument constructor leaves label null. All fields are public and mutable.
 */
public class Choice {
    public boolean enabled;
    public ListingConstants.ActionType choice;
    public String label;

    public Choice(boolean enabled, ListingConstants.ActionType choice) {
        this.enabled = enabled;
        this.choice = choice;
    }

    public Choice(boolean enabled, ListingConstants.ActionType choice, String label) {
        this.enabled = enabled;
        this.choice = choice;
        this.label = label;
    }
}
