package lib.core.api.response;

import com.i2e1.taltenia.model.Asset;

import java.util.ArrayList;

import account.BaseResponse;

/**
 * The parser fills it as account.AttributeListResponse, which extends it. The asset list starts
 * empty rather than null.
 */
public class GetAssetsResponse extends BaseResponse {
    public ArrayList<Asset> attributes = new ArrayList<>();
}
