package com.i2e1.taltenia.widget.stackview;

public enum SwipeMode {
    AutomaticAndManual,
    Automatic,
    Manual;

    boolean allowsAutomatic() {
        return this != Manual;
    }

    boolean allowsManual() {
        return this != Automatic;
    }
}
