/*
 * Builds paged query parameters and the URL for listing the products of one listing.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.HashMap;

public class GetProductsRequest {

    private int listingId;
    private int pageNumber = 1;
    /**
     * The page size is fixed at 50 and has no setter. pageNumber's default of 1 is always
     * overwritten by the constructor.
     */
    private int pageSize = 50;

    public GetProductsRequest(int listingId, int pageNumber) {
        super();

        this.listingId = listingId;

        this.pageNumber = pageNumber;
    }

    public HashMap<String, String> getParams() {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("mobile", AppController.getAppPreferences().getPhoneNumber());
        hashMap.put("appId", AppController.getAppPreferences().getUuid());
        hashMap.put("listingId", "" + listingId);
        // Page numbers are passed through without a range check, so zero or negative values are
        // sent as given.
        hashMap.put("pageNumber", "" + pageNumber);
        hashMap.put("pageSize", "" + pageSize);

        return hashMap;
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/GetProducts");
    }

}
