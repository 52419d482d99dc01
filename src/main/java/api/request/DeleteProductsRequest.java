/*
 * Sends the ids of the products to delete as a bare JSON array body, while the listing they belong
 * to and the user identity are carried in the address.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.share.UrlHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteProductsRequest {

    private long listingId;
    private ArrayList<Integer> productIds;

    public DeleteProductsRequest(long listingId, ArrayList<Integer> productIds) {
        this.listingId = listingId;
        this.productIds = productIds;
    }

    public RequestBody toRequestBody() {

        JSONArray data = new JSONArray();
        try {
            // productIds must not be null. Each id goes to the same index it has in the list, so
            // order is kept, and an empty list yields "[]".
            for (int i = 0; i < productIds.size(); i++) {

                data.put(i, productIds.get(i));
            }
        } catch (JSONException e) {
            // On failure the array that is sent holds only the ids put before it.
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), data.toString());
    }

    public String getUrl() {

        return UrlHelper.appendAppParams("/api/LinqApi/DeleteProducts")
                + "&mobile=" + AppController.getAppPreferences().getPhoneNumber()
                + "&appId=" + AppController.getAppPreferences().getUuid()
                + "&listingId=" + listingId;
    }
}
