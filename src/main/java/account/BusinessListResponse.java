/*
 * Holds a response's list of ShopInfo businesses, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.ShopInfo;

import java.util.ArrayList;

public class BusinessListResponse extends BaseResponse {
    public ArrayList<ShopInfo> businesses = new ArrayList<>();
}
