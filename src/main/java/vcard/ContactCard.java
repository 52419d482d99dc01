/*
 * Model of one parsed vCard with its display name and telephone entries; the mutators are
 * package-private, so only code in this package, such as the reader, fills a card.
 */
package vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed vCard. getFormattedName() is null when the card has no FN property; the telephone list
 * is in card order and empty when there is no TEL property.
 */
public class ContactCard {
    private FormattedName formattedName;
    /**
     * Created once and appended to; getTelephoneNumbers hands out this same list.
     */
    private final List<Telephone> telephoneNumbers = new ArrayList<>();

    public FormattedName getFormattedName() {
        return formattedName;
    }

    public List<Telephone> getTelephoneNumbers() {
        return telephoneNumbers;
    }

    void setFormattedName(String value) {
        // Each call replaces the name, so the last FN line of a card wins.
        this.formattedName = new FormattedName(value);
    }

    void addTelephone(String text) {
        // Duplicates are kept: each TEL line adds one entry.
        telephoneNumbers.add(new Telephone(text));
    }

    /**
     * The FN property: the name as it is displayed.
     */
    public static class FormattedName {
        private final String value;

        FormattedName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A TEL property; getText() is the number as written (a "tel:" URI prefix removed).
     */
    public static class Telephone {
        private final String text;

        Telephone(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
