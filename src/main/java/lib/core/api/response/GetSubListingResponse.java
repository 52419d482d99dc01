package lib.core.api.response;

import org.json.JSONObject;

import account.BaseResponse;

/**
 * The parser fills it as account.ListingDetails, which extends it; the menu section is kept here.
 */
public class GetSubListingResponse extends BaseResponse {
    public JSONObject menuInfo = new JSONObject();
}
