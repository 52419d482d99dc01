/*
 * Holds a list of Question offers, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.Question;

import java.util.ArrayList;

public class OfferListResponse extends BaseResponse {
    public ArrayList<Question> offers = new ArrayList<>();
}
