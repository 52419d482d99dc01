/*
 * Holds a list of Review sections, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.Review;

import java.util.ArrayList;

public class SectionListResponse extends BaseResponse {
    public ArrayList<Review> sections = new ArrayList<>();
}
