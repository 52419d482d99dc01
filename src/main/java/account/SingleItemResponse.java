/*
 * Holds a single ShopInfo item, which is null until assigned.
 */
package account;

import com.i2e1.taltenia.model.ShopInfo;

public class SingleItemResponse extends BaseResponse {
    public ShopInfo item;
}
