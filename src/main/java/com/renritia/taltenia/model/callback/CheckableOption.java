package com.renritia.taltenia.model.callback;

/**
 * key and label of the option, whether it is checked, the icons for both states, and whether it
 * is saved as a boolean (true) or as "1"/"0" in a facility list (false).
 */
public class CheckableOption {
    public String key;
    public String label;
    public boolean checked;
    public int checkedIcon;
    public int uncheckedIcon;
    public boolean boolOption;
}
