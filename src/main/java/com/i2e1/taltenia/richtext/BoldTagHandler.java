package com.i2e1.taltenia.richtext;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StyleSpan;

import org.xml.sax.XMLReader;

/**
 * Html.TagHandler for the app's strings: Html calls it only for tags it does not handle itself,
 * and the text inside any such tag is made bold. Nested tags are matched innermost first.
 */
public class BoldTagHandler implements Html.TagHandler {

    /** Zero-length marker left at the start of an open tag until it closes. */
    private static class Mark {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            int length = output.length();
            output.setSpan(new Mark(), length, length, Spannable.SPAN_MARK_MARK);
        } else {
            Mark[] marks = output.getSpans(0, output.length(), Mark.class);
            if (marks.length == 0) {
                return;
            }
            Mark last = marks[marks.length - 1];
            int start = output.getSpanStart(last);
            output.removeSpan(last);
            int end = output.length();
            if (start != end) {
                output.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
