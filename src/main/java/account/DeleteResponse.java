/*
 * Parses a JSON response. When its "Deleted" key holds a non-null value, that value is read as an
 * object and a ShopInfo is built from it. JSON errors are printed and swallowed.
 */
package account;

import com.i2e1.taltenia.model.ShopInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteResponse extends BaseResponse {

    public void parseDeleted(String response) {
        try {
            JSONObject json = new JSONObject(response);

            if (json.has("Deleted") && !json.isNull("Deleted")) {
                JSONObject deletedObj = json.getJSONObject("Deleted");
                new ShopInfo(deletedObj);
            }
            json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
