/*
 * Holds a list of Product variants, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.Product;

import java.util.ArrayList;

public class VariantListResponse extends BaseResponse {
    public ArrayList<Product> variants = new ArrayList<>();
}
