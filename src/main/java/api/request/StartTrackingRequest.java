/*
 * Collects the ids of the active listings into a JSON array at construction and sends it as the
 * POST body. The phone number, app id and stored fcmId go in the URL.
 */
package api.request;

import com.taltenia.application.AppController;
import com.i2e1.taltenia.model.ShopInfo;
import com.i2e1.taltenia.share.AppUtils;
import com.i2e1.taltenia.share.Logger;
import com.i2e1.taltenia.share.UrlHelper;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;

public class StartTrackingRequest {

    private JSONArray events = new JSONArray();

    public StartTrackingRequest() {
        super();

        // getActiveListings must not return null, since the loop iterates it directly; an empty
        // list sends []. The ids are fixed here, so listings activated later need a new request.
        ArrayList<ShopInfo> arrayList = AppUtils.getActiveListings();
        for (ShopInfo shop : arrayList) events.put(shop.getListingId());
    }

    public RequestBody getBody() {
        Logger.log("fatal", "Event payload" + events);
        return RequestBody.create(MediaType.parse("application/json"), events.toString());
    }

    public String getUrl() {
        return UrlHelper.appendTalteniaParams("/api/LinqApi/StartTrackingV2")
                + "&mobile=" + AppController.getAppPreferences().getPhoneNumber()
                + "&appId=" + AppController.getAppPreferences().getUuid()
                + "&fcmId=" + AppController.getAppPreferences().getFcmId();
    }

}
