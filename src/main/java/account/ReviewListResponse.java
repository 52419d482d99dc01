/*
 * Holds a list of Product reviews, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.listing.Product;

import java.util.ArrayList;

public class ReviewListResponse extends BaseResponse {
    public ArrayList<Product> reviews = new ArrayList<>();
}
