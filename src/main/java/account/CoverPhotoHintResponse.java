/*
 * Adds a list of localized texts to the shared status and message; the list is null until setHints
 * is called.
 */
package account;

import com.i2e1.taltenia.model.LocalizedText;

import java.util.ArrayList;

/**
 * Only the parser's cover photo case calls setHints, and only on status 0.
 */
public class CoverPhotoHintResponse extends BaseResponse {
    public ArrayList<LocalizedText> hints;

    public void setHints(ArrayList<LocalizedText> hints) {
        this.hints = hints;
    }
}
