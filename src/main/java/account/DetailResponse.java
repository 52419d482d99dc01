/*
 * Holds one BrandInfo details object, which is null until assigned.
 */
package account;

import com.i2e1.taltenia.model.BrandInfo;

public class DetailResponse extends BaseResponse {
    public BrandInfo details;
}
