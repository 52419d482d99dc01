package com.renritia.taltenia.model.callback;

import com.i2e1.taltenia.cards.form.InputOption;

/**
 * An InputOption built by an edit screen, with whether it must be filled and a per-screen flag.
 */
public class EditOption extends InputOption {
    public boolean required;
    public boolean flag;
}
