/*
 * Tracks whether a listing meets a set of per-section targets. parseJson fills sectionItems from a
 * JSON array of section targets. updateValidity then asks ListingDetails.countFilled how much of
 * each section is done. The valid flag starts true and can only be cleared, so calling
 * updateValidity again never restores it.
 */
package account;

import com.i2e1.taltenia.model.ApiResponse;
import com.i2e1.taltenia.share.ListingUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletionTracker extends BaseResponse {
    public String rawJson;
    public ArrayList<ApiResponse> sectionItems = new ArrayList<>();
    public boolean valid = true;

    public CompletionTracker() {
    }

    public CompletionTracker(String response) {
        parseJson(response);
    }

    /**
     * Every item gets its total written, even after valid has gone false. A listing load with a
     * non-zero status, or a result that is not a ListingDetails, clears valid without touching any
     * totals.
     */
    public void updateValidity(long listingId) {
        BaseResponse response = ListingUtils.loadListingParam(listingId);
        if (response.status == 0 && response instanceof ListingDetails) {
            ListingDetails listingDetails = (ListingDetails) response;
            int total;
            for (ApiResponse item : sectionItems) {
                item.total = total = listingDetails.countFilled(item.section, item.key);
                if (valid && total < item.count) {
                    valid = false;
                }
            }
        } else {
            valid = false;
        }

    }

    /**
     * Each array element is turned back into a string and handed to the ApiResponse constructor.
     * On a JSONException, items parsed so far stay in sectionItems, rawJson is left unchanged, and
     * the error is printed. Repeated calls append.
     */
    public void parseJson(String response) {
        try {
            JSONArray array = new JSONArray(response);
            JSONObject jsonObject;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);
                this.sectionItems.add(new ApiResponse(jsonObject.toString()));
            }
            this.rawJson = response;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
