/*
 * Mutable holder pairing an ActionType with an enabled flag and an optional label. The
 * two-argument constructor leaves label null.
 */
package com.i2e1.taltenia.events;

import com.i2e1.taltenia.cards.model.ActionType;

public class Choice {
    public boolean enabled;
    public ActionType choice;
    public String label;

    public Choice(boolean enabled, ActionType choice) {
        this.enabled = enabled;
        this.choice = choice;
    }

    public Choice(boolean enabled, ActionType choice, String label) {
        this.enabled = enabled;
        this.choice = choice;
        this.label = label;
    }
}
