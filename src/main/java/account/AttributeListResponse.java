/*
 * Holds a response's list of Asset values, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.Asset;

import java.util.ArrayList;

public class AttributeListResponse extends BaseResponse {
    public ArrayList<Asset> attributes = new ArrayList<>();
}
