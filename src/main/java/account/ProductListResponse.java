/*
 * Holds a list of ServiceCategory products, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.ServiceCategory;

import java.util.ArrayList;

public class ProductListResponse extends BaseResponse {
    public ArrayList<ServiceCategory> products = new ArrayList<>();
}
