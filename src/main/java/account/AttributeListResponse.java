package account;

import lib.core.api.response.GetAssetsResponse;

/**
 * The asset list starts empty rather than null.
 */
public class AttributeListResponse extends GetAssetsResponse {
}
