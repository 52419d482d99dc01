/*
 * Runs the parent digits filter first, then rejects any edit that would leave too many decimals by
 * returning an empty string.
 */
package com.i2e1.taltenia.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Accepts unsigned decimal input with at most {@code maxDecimals} digits after the point.
 */
public class DecimalDigitsInputFilter extends DigitsKeyListener {

    private int maxDecimals = 2;

    public DecimalDigitsInputFilter() {
        super(false, true); // NO SIGN,  DECIMAL
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // When the parent filter changed the input, the checks below work on its result instead of
        // the raw source.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        if (out != null) {

            source = out;

            start = 0;

            end = out.length();

        }

        int length = end - start;

        // An empty insertion, as in a deletion, passes unchanged.
        if (length == 0) return source;

        int destLength = dest.length();

        for (int i = 0; i < dstart; i++) {

            if (dest.charAt(i) == '.') {

                int cursorPositionAfterDecimal = i;

                // This counts the decimals after the edit: the existing ones, minus the replaced
                // range, plus the inserted characters. Example: typing "4" at the end of "12.3"
                // gives 4 - 3 - 0 + 1 = 2, which is allowed.
                int digitLenAfterDecimal = destLength - (cursorPositionAfterDecimal + 1) - (dend - dstart) + length;

                if (digitLenAfterDecimal <= maxDecimals) {

                    return new SpannableStringBuilder(source, start, end);

                }

                return "";

            }

        }

        for (int i = start; i < end; i++) {

            if (source.charAt(i) == '.') {

                // Example: typing "." at position 1 of "1234" gives 4 - 1 + 0 = 3, which is
                // rejected.
                int digitLenAfterDecimal = destLength - dend + (end - (i + 1));

                if (digitLenAfterDecimal > maxDecimals) return "";

                break;

            }

        }

        return new SpannableStringBuilder(source, start, end);

    }

}
