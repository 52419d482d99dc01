/*
 * Holds a list of Marketplace items, which starts empty rather than null.
 */
package account;

import com.i2e1.taltenia.model.Marketplace;

import java.util.ArrayList;

public class ItemListResponse extends BaseResponse {
    public ArrayList<Marketplace> items = new ArrayList<>();
}
