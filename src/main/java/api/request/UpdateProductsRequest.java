/*
 * Sends a listing's products as a JSON array POST body, with the phone number, app id and listing
 * id appended to the URL.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.listing.Product;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateProductsRequest {

    private ArrayList<Product> products;
    private long listingId;

    public UpdateProductsRequest(long listingId, ArrayList<Product> products) {
        super();

        this.listingId = listingId;
        this.products = products;
    }

    public RequestBody getBody() {

        JSONArray jsonArray = new JSONArray();
        try {
            // products must be non-null. Each product is placed at its own index, 0 to size minus
            // 1, so the array order matches the list order; two products give a two-element array.
            for (int i = 0; i < products.size(); i++) jsonArray.put(i, products.get(i).toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonArray.toString());
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/UpdateProducts")
                + "&mobile=" + AppController.getAppPreferences().getPhoneNumber()
                + "&appId=" + AppController.getAppPreferences().getUuid()
                + "&listingId=" + listingId;
    }

}
